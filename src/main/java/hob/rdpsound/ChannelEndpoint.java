/*
 * A base for endpoints bound to one channel id and one DataSink. attach() must run before send or
 * sendPacket, because both forward through channelManager using channelId. dispatchAll empties a
 * pool of endpoints, closes those in state 2 and resets every drained endpoint to state 0.
 */
package hob.rdpsound;

import hob.rdp.Codec;
import app.io.ByteReader;
import app.io.ObjectPool;
import app.io.ProtoOutput;

abstract class ChannelEndpoint {

  protected int channelId;

  int channelFlags;

  private int state;

  private String name;

  protected DataSink channelManager;

  static void dispatchAll(ObjectPool pool) {
        Object objects[];

        // Only the drain holds the pool's lock, so the close() calls below run without it.
        synchronized(pool) {
            objects = pool.drain();
        }

        for(int i=0; i<objects.length; i++) {
            ChannelEndpoint channel = (ChannelEndpoint)objects[i];
            if(channel.getState() == 2) {
                channel.close();
            }
            channel.setState(0);
        }
    }

  final void setState(int s) {
    state = s;
  }

  final int getState() {
    return state;
  }


  final void setName(String n) {
    name = n;
  }

  final String getName() {
    return name;
  }

  final void attach(int cie, DataSink cm) {
    channelId = cie;
    channelManager = cm;
  }

  final int getChannelId() {
    return channelId;
  }

  public void poll() {
  }

  /**
   * Every plain send passes true as the final write argument, and the data goes out on this
   * endpoint's channel id.
   */
  protected final void send(byte[] data, int off, int len) {
    channelManager.write(channelId, data, off, len, true);
  }

  protected final void sendPacket(ProtoOutput wto, Codec codec, int flags) {
    channelManager.dispatch(channelId, wto, codec, flags);
  }

  protected abstract boolean open(ByteReader bis, boolean bool);

  public abstract void close();

  protected abstract int read(byte[] data, int off, int len, boolean bool);
}
