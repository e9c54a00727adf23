/*
 * Ignores every data and event callback, for callers that need a ByteSink but no output.
 */
package app.io;

public class NullSink implements ByteSink {
	public void onData(byte[] dt, int oft, int ln, int flc) {
	}
	public void onEvent(ChunkBuffer bu) {
	}
}
