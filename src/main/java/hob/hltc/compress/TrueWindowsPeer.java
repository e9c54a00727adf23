/*
 * Operations a surface offers its caller: flushing, forwarding a message given its id and
 * remaining byte count, checking whether a JSSEWIC1 is its own client, committing, resizing and
 * syncing.
 */
package hob.hltc.compress;

import app.io.ByteReader;
import hob.rdpsound.JSSEWIC1;

public interface TrueWindowsPeer {

	public abstract void flush();

	public abstract void readMessage(byte id, int left, ByteReader stream);

	public abstract boolean isActiveClient(JSSEWIC1 client);

	public abstract void commit();

	public abstract void resize(int width, int height);

	public abstract void sync();

}
