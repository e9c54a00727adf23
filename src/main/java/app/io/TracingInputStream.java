/*
 * Wraps an InputStream and copies each successfully read byte into the trace under its stream id.
 * Skips, marks and resets go straight to the wrapped stream untraced.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

public class TracingInputStream extends InputStream {
	private InputStream input;
	private TraceWriter trace;
	private int streamId;

	public TracingInputStream(InputStream in, TraceWriter tr, int id) {
		input = in;
		trace = tr;
		streamId = id;
	}

	public int read() throws IOException {
		int ch = input.read();
		// End of stream (-1) is returned without a trace record.
		if (ch >= 0) {
			final byte[] v = new byte[1];
			v[0] = (byte) ch;
			trace.writeStreamBytes(streamId, v, 0, 1);
		}
		return ch;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = input.read(b, off, len);
		if (n > 0)
			trace.writeStreamBytes(streamId, b, off, n);
		return n;
	}

	public long skip(long n) throws IOException {
		return input.skip(n);
	}

	public int available() throws IOException {
		return input.available();
	}

	public void close() throws IOException {
		input.close();
	}

	public void mark(int readLimit) {
		input.mark(readLimit);
	}

	public void reset() throws IOException {
		input.reset();
	}

	public boolean markSupported() {
		return input.markSupported();
	}
}
