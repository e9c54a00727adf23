package hob.rdp;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A connection without a transport for channel tests: a channel is opened and fed as the
 * connection does it, and each packet the channel sends is kept in {@link #sent}.
 */
public class ChannelHarness extends RdpConnection {
    public final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

    public ChannelHarness() throws IOException {
        super(null, null, null);
    }

    /** The channels the session's settings hold, which the connection joins. */
    public static NamedChannel[] channels(RdpSettings settings) {
        return settings.getChannels();
    }

    /** Attaches, opens and connects the channel as the connection does when the session gets active. */
    public void open(NamedChannel channel) {
        channel.attach(this, 0);
        channel.dispatchEvent(0, null);
        channel.dispatchEvent(1, "127.0.0.1");
    }

    /** Disconnects and closes the channel as the connection does at its end. */
    public void close(NamedChannel channel) {
        channel.dispatchEvent(3, null);
        channel.dispatchEvent(4, null);
    }

    /** One chunk of a channel PDU of total bytes; flags 1 marks the first chunk, 2 the last. */
    public void receive(NamedChannel channel, byte[] chunk, int total, int flags) {
        channel.handleEvent(new PacketBuffer(chunk, 0, chunk.length), flags, total);
    }

    void queueEvent(Channel channel, int size) {
        Packet packet = channel.getQueueHead();
        McsWriter out = new McsWriter();
        int len = packet.remaining();
        try {
            packet.readInto(out, 0, len);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sent.add(Arrays.copyOfRange(out.getBuffer(), out.getStart(), out.getStart() + len));
        channel.completePacket(packet);
    }
}
