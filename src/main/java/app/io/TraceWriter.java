/*
 * Writes a binary trace to an OutputStream. A header is written once, followed by records of a tag
 * byte, a varint32 payload length and a payload. Text goes through ProtoOutput in bounded chunks,
 * and timed records carry the milliseconds since the previous timed record. Interned strings map
 * to ids in an ObjectPool until a reference record removes them. Public writers share one scratch
 * buffer and are synchronized, and most of them drop IOExceptions.
 */
package app.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class TraceWriter {
	private static final byte[] HEADER = { 'h', 'o', 'b', 't', 'r', 'a', 'c',
			'e', // magic
			0x01, 0x00,
			0x05, 0x01 };

	/**
	 * The scratch buffer and chars are reused by every record, which is why the public methods
	 * that fill them are synchronized.
	 */
	private OutputStream out;
	private PrintStream printer;
	private byte[] buffer;
	private char[] chars;
	private long lastTimestamp;
	private final ObjectPool strings;

	public TraceWriter(OutputStream out) {
		this(out, null, HEADER);
	}

	/**
	 * A null header skips header writing; an IOException while writing it is ignored.
	 */
	protected TraceWriter(final OutputStream out, final PrintStream printer,
			final byte[] header) {
		this.out = out;
		this.printer = printer;
		this.buffer = new byte[1024];
		this.chars = new char[1024];

		if (out != null && header != null) {
			try {
				out.write(header);
			} catch (IOException e) {
			}
		}

		this.strings = new ObjectPool(256);
	}

	/**
	 * Chunk size is (1024 - 0) / 3 = 341 chars, so even at three bytes per char a chunk needs at
	 * most 1023 bytes of the buffer.
	 */
	private void writeChunked(final String str, final int len)
			throws IOException {
		final byte[] buffer = this.buffer;
		final int totalLen = str.length();
		int off = 0;
		int offset = 0;

		while (off < totalLen) {
			int remain = totalLen - off;

			// each char takes at most three bytes
			int l = (buffer.length - offset) / 3;
			if (remain > l)
				remain = l;
			str.getChars(off, off + remain, chars, 0);
			off += remain;

			int pos = offset;

			int n = ProtoOutput.writeUtf8Chars(buffer, pos, chars, 0, remain);
			pos += n;

			out.write(buffer, 0, pos);

			offset = 0;
		}
		if (offset > 0)
			out.write(buffer, 0, offset);
	}

	/**
	 * A null string is written as an empty one. The length prefix comes from computeUtf16Size
	 * before the chars are streamed.
	 */
	private void writeTagged(final byte tag, String str) throws IOException {
		if (str == null)
			str = "";

		final byte[] buffer = this.buffer;
		int offset = 0;
		buffer[offset++] = tag;
		int lengthHead = ProtoOutput
				.computeUtf16Size(str, 0, str.length());
		offset += ProtoOutput.writeVarint32(buffer, offset, lengthHead);
		int pos = offset;
		out.write(buffer, 0, pos);
		writeChunked(str, lengthHead);
	}

	/**
	 * An end marker of tag 0xB with zero length. Unlike most writers, it lets IOException
	 * propagate.
	 */
	public synchronized void writeEnd() throws IOException {
		byte[] buffer = this.buffer;
		int pos = 0;
		buffer[pos++] = (byte) 0xB;
		pos += ProtoOutput.writeVarint32(buffer, pos, 0);
		out.write(buffer, 0, pos);
	}

	/**
	 * Returns the pool id and emits a tag 8 record whose length counts the id varint plus the
	 * string bytes.
	 */
	public synchronized int internString(final String str) {
		final int id = strings.add(str);
		try {
			byte[] buffer = this.buffer;
			int pos = 0;
			buffer[pos++] = 8;
			int lengthWithoutId = ProtoOutput.computeUtf16Size(str, 0,
					str.length());
			int lengthWithId = lengthWithoutId
					+ ProtoOutput.computeVarint32Size(id);
			pos += ProtoOutput.writeVarint32(buffer, pos, lengthWithId);
			pos += ProtoOutput.writeVarint32(buffer, pos, id);
			out.write(buffer, 0, pos);
			writeChunked(str, lengthWithoutId);
		} catch (IOException e) {
		}
		return id;
	}

	/**
	 * Removes the id from the pool, so each interned id can be referenced once. A string other
	 * than the pooled one throws IllegalStateException.
	 */
	public synchronized void writeStringRef(final int id, final String str) {
		final Object s = strings.remove(id);
		if (!str.equals(s))
			throw new IllegalStateException("invalid id");

		try {
			writeIdRecord((byte) 9, id);
		} catch (IOException e) {
		}
	}

	public synchronized void writePair(final String key, final String value) {
		try {
			writeTagged((byte) 0, key);
			writeTagged((byte) 1, value);
		} catch (IOException e) {
		}
	}

	/**
	 * Builds the record backwards from index 11, which fits a tag plus two varints of up to five
	 * bytes each. Example: id 300 takes two bytes at 9–10, length 2 goes at 8 and the tag at 7, so
	 * four bytes are written.
	 */
	private void writeIdRecord(final byte tag, final int id)
			throws IOException {
		final byte[] buf = this.buffer;
		int end = 11;
		int pos = end;
		pos -= ProtoOutput.writeVarint32Reverse(buf, pos, id);
		pos -= ProtoOutput.writeVarint32Reverse(buf, pos, end - pos);
		buf[--pos] = tag;

		out.write(buf, pos, end - pos);
	}

	/**
	 * A tag 10 id record followed by a tag 1 value record carrying the new string.
	 */
	public synchronized void writeRebind(final int id, final String str) {
		try {
			final String s = (String) strings.get(id);
			writeIdRecord((byte) 10, id);
			writeTagged((byte) 1, str);
		} catch (IOException e) {
		}
	}

	/**
	 * The name is a tag 0 record, then a tag 7 record with the raw bytes.
	 */
	public synchronized void writeNamedBytes(final String name,
			final byte[] data, final int offset, final int len) {
		try {
			writeTagged((byte) 0, name);
			byte[] buffer = this.buffer;
			int pos = 0;
			buffer[pos++] = (byte) 7;
			int lengthHead = len;
			pos += ProtoOutput.writeVarint32(buffer, pos, lengthHead);
			out.write(buffer, 0, pos);
			out.write(data, offset, len);
		} catch (IOException e) {
		}
	}

	public synchronized void writeLine(final String str) {
		try {
			writeTagged((byte) 2, str + "\r\n");
		} catch (IOException e) {
		}
	}

	/**
	 * The payload is the time delta followed by the data, and the length counts both.
	 */
	private void writeTimedBytes(final byte tag, final byte[] data,
			final int offset, final int len) throws IOException {
		final OutputStream out = this.out;
		final byte[] buffer = this.buffer;
		int pos = 0;
		long dt = elapsedSinceLast();
		buffer[pos++] = tag;
		int lengthHead = ProtoOutput.computeSInt64Size(dt) + len;
		pos += ProtoOutput.writeVarint32(buffer, pos, lengthHead);

		pos += ProtoOutput.writeSInt64(buffer, pos, dt);

		out.write(buffer, 0, pos);
		out.write(data, offset, len);
	}

	public synchronized void writeOut(final byte[] data, final int offset,
			final int len) {
		try {
			writeTimedBytes((byte) 4, data, offset, len);
		} catch (IOException e) {
		}
	}

	public synchronized void writeErr(final byte[] data, final int offset,
			final int len) {
		try {
			writeTimedBytes((byte) 3, data, offset, len);
		} catch (IOException e) {
		}
	}

	/**
	 * The payload is the delta, then a four-byte stream id written by writeLE32, then the data.
	 */
	public synchronized void writeStreamBytes(final int streamId,
			final byte[] data, final int offset, final int len) {
		try {
			final OutputStream out = this.out;
			final byte[] buffer = this.buffer;
			int pos = 0;
			buffer[pos++] = 5;

			long dt = elapsedSinceLast();

			int lengthHead = ProtoOutput.computeSInt64Size(dt) + 4 + len;
			pos += ProtoOutput.writeVarint32(buffer, pos, lengthHead);

			pos += ProtoOutput.writeSInt64(buffer, pos, dt);
			ProtoOutput.writeLE32(buffer, pos, streamId);
			pos += 4;
			out.write(buffer, 0, pos);
			out.write(data, offset, len);
		} catch (IOException e) {
		}
	}

	protected long now() {
		return System.currentTimeMillis();
	}

	/**
	 * lastTimestamp starts at 0, so the first timed record carries the full current time.
	 */
	private long elapsedSinceLast() {
		final long currTimeStamp = now();
		final long elapsed = currTimeStamp - lastTimestamp;
		lastTimestamp = currTimeStamp;
		return elapsed;
	}
}
