/*
 * Wraps an OutputStream and records every written byte in the trace under a stream id before
 * forwarding it.
 */
package app.io;

import java.io.IOException;
import java.io.OutputStream;

public class TracingOutputStream extends OutputStream {
	private OutputStream out;
	private TraceWriter trace;
	private int streamId;

	public TracingOutputStream(OutputStream out, TraceWriter tr, int id) {
		this.out = out;
		trace = tr;
		streamId = id;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// Tracing runs first, so the bytes are recorded even if the forwarded write then fails.
		trace.writeStreamBytes(streamId, b, off, len);
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
