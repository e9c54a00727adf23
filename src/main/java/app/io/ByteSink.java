/*
 * Receives byte ranges with a flag value, and chunk-buffer events.
 */
package app.io;

public interface ByteSink {
	public void onData(byte[] dt, int oft, int ln, int flc);
	public void onEvent(ChunkBuffer bu);
}
