package app.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that hands out its internal array without copying. Only the first
 * getCount() (or size()) bytes of that array are valid.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {
	public ByteArrayBuffer() {
		super();
	}

	public ByteArrayBuffer(int size) {
		// available() hints may be 0; ByteArrayOutputStream grows as needed.
		super(Math.max(size, 0));
	}

	/**
	 * The array is shared, so growing the stream replaces it and earlier references go stale.
	 */
	public byte[] getBuffer() {
		return buf;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Like getBuffer, this may be longer than count.
	 */
	public byte[] toBytes() {
		return buf;
	}
}
