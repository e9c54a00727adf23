/*
 * Reads protocol fields from a window of a byte array, advancing one position shared by every
 * read. Reads stay between position and end, and end can be moved anywhere from start to
 * segmentEnd, so a caller can fence off a nested structure and put back the old limit that setEnd
 * returns. Integers come in both byte orders and in BER, PER, MCS, varint and two compact signed
 * forms. Strings come as UTF-16LE, single bytes or UTF-8. Running past end throws Error, while a
 * byte that breaks an expectation throws PacketException carrying the window and the offset of the
 * bad data.
 */
package hob.rdp;

import app.io.CoreUtils;

public final class PacketBuffer {
	private byte[] buffer;
	/**
	 * Lowest offset a position or end may be set to; also the base reported in exceptions.
	 */
	private int start;
	private int position;
	/**
	 * Outer limit of the window; end never goes past it through setEnd.
	 */
	private int segmentEnd;
	/**
	 * Current read limit, at most segmentEnd; every read checks against this, not segmentEnd.
	 */
	private int end;

	/**
	 * Start, position and end all stay 0 here, so nothing can be read until setSegment or
	 * setBounds sets a window.
	 */
	public PacketBuffer(int size) {
		this.buffer = new byte[size];
	}

	public PacketBuffer(byte[] buffer, int start, int end) {
		setSegment(buffer, start, end);
	}

	public final void setSegment(byte[] buffer, int start, int end) {
		this.buffer = buffer;
		this.start = start;
		position = start;
		segmentEnd = end;
		this.end = end;
	}

	/**
	 * Keeps the current array and moves the whole window, dropping any earlier narrowing by
	 * setEnd.
	 */
	public final void setBounds(int start, int end) {
		position = start;
		this.start = start;
		this.end = end;
		segmentEnd = end;
	}

	public final byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public final int getPosition() {
		return position;
	}

	public final int getEnd() {
		return end;
	}

	public final int getStart() {
		return start;
	}

	public final int getSegmentEnd() {
		return segmentEnd;
	}

	public final int getSegmentLength() {
		return segmentEnd - start;
	}

	public final int getRemaining() {
		return end - position;
	}

	/**
	 * Returns the previous end so the caller can restore it after reading a sub-structure, for
	 * example old = setEnd(pos + 10), read, then setEnd(old).
	 */
	public int setEnd(int number) {
		if (number < start || number > segmentEnd) {
			throw new Error("read out of bounds");
		}
		int temp = end;
		end = number;
		return temp;
	}

	public void setPosition(int number) {
		if (number < start || number > segmentEnd) {
			throw new Error("read out of bounds");
		}
		position = number;
	}

	public void skip(int number) {
		if (position + number > end) {
			throw new Error("read out of bounds");
		}
		position += number;
	}

	public void skipByte() {
		if (position + 1 > end) {
			throw new Error("read out of bounds");
		}
		position += 1;
	}

	public void skipShort() {
		if (position + 2 > end) {
			throw new Error("read out of bounds");
		}
		position += 2;
	}

	public final void readBytes(byte[] destination, int offset, int number) {
		if (position + number > end) {
			throw new Error("read out of bounds");
		}
		System.arraycopy(buffer, position, destination, offset, number);
		position += number;
	}

	public final byte readByte() {
		if (position >= end)
			throw new Error("read out of bounds");
		return buffer[position++];
	}

	public final int readUnsignedByte() {
		if (position >= end)
			throw new Error("read out of bounds");
		return buffer[position++] & 0xff;
	}

	public final void expectByte(byte expectedValue) throws PacketException {
		byte value = readByte();
		if (value != expectedValue) {
			// The offset is position - 1 because readByte has already moved past the byte that
			// failed.
			throw new PacketException("Unexpected byte", this, position - 1);
		}
	}

	public final void expectBytes(byte[] expectedValues)
			throws PacketException {
		if (position + expectedValues.length > end) {
			throw new Error("read out of bounds");
		}
		// Stops at the first mismatch, leaving position just past the mismatched byte, which is
		// the offset reported.
		for (int i = 0; i < expectedValues.length; i++) {
			if (buffer[position++] != expectedValues[i]) {
				throw new PacketException("Unexpected bytes", this,
						position - 1);
			}
		}
	}

	public int readUInt16BE() {
		if (position + 2 > end)
			throw new Error("read out of bounds");
		return (buffer[position++] & 0xff) << 8 | buffer[position++] & 0xff;
	}

	public int readUInt16LE() {
		if (position + 2 > end)
			throw new Error("read out of bounds");
		return buffer[position++] & 0xff | (buffer[position++] & 0xff) << 8;
	}

	public int readInt16LE() {
		if (position + 2 > end)
			throw new Error("read out of bounds");
		// The high byte is not masked, so it sign-extends: bytes 0xFE 0xFF give -2.
		return buffer[position++] & 0xff | buffer[position++] << 8;
	}

	public void expectUInt16LE(int expectedValue) throws PacketException {
		int value = readUInt16LE();
		if (value != expectedValue) {
			throw new PacketException("Unexpected", this, position - 2);
		}
	}

	public int readUInt24LE() {
		if (position + 3 > end) {
			throw new Error("read out of bounds");
		}
		return buffer[position++] & 0xff
				| (buffer[position++] & 0xff) << 8
				| (buffer[position++] & 0xff) << 16;
	}

	public int readUInt24BE() {
		if (position + 3 > end)
			throw new Error("read out of bounds");
		return (buffer[position++] & 0xff) << 16
				| (buffer[position++] & 0xff) << 8 | buffer[position++] & 0xff;
	}

	public int readInt32LE() {
		if (position + 4 > end) {
			throw new Error("read out of bounds");
		}
		return buffer[position++] & 0xff
				| (buffer[position++] & 0xff) << 8
				| (buffer[position++] & 0xff) << 16
				| (buffer[position++] & 0xff) << 24;
	}

	public final int readBerLength() throws PacketException {
		if (position >= end)
			throw new Error("read out of bounds");
		int firstByte = buffer[position++];
		if (firstByte < 0) {
			// long form: low 7 bits give the number of big-endian length bytes
			if (position + (firstByte & 0x7f) > end) {
				throw new Error("read out of bounds");
			}
			// A first byte of 0x80 has zero length bytes and more than four are not handled; both
			// reach the PacketException below, for example 0x82 0x01 0x2C gives 300.
			switch (firstByte & 0x7f) {
			case 1:
				return buffer[position++] & 0xff;
			case 2:
				return (buffer[position++] & 0xff) << 8
						| buffer[position++] & 0xff;
			case 3:
				return (buffer[position++] & 0xff) << 16
						| (buffer[position++] & 0xff) << 8
						| buffer[position++] & 0xff;
			case 4:
				return (buffer[position++] & 0xff) << 24
						| (buffer[position++] & 0xff) << 16
						| (buffer[position++] & 0xff) << 8
						| buffer[position++] & 0xff;
			}
			throw new PacketException("Unsupported ASN.1 len", buffer, start,
					getSegmentLength(), position);
		}

		return firstByte & 0xff;
	}

	/**
	 * Unlike readBerLength, the first byte is always a count of big-endian length bytes from 1 to
	 * 4, with no short form.
	 */
	public final int readDerLength() throws PacketException {
		if (position >= end || position + (buffer[position] & 0xff) >= end) {
			throw new Error("read out of bounds");
		}
		switch (buffer[position++] & 0xff) {
		case 1:
			return buffer[position++] & 0xff;
		case 2:
			return (buffer[position++] & 0xff) << 8 | buffer[position++] & 0xff;
		case 3:
			return (buffer[position++] & 0xff) << 16
					| (buffer[position++] & 0xff) << 8 | buffer[position++]
					& 0xff;
		case 4:
			return (buffer[position++] & 0xff) << 24
					| (buffer[position++] & 0xff) << 16
					| (buffer[position++] & 0xff) << 8 | buffer[position++]
					& 0xff;
		}
		throw new PacketException("Unsupported ASN.1 len", buffer, start,
				getSegmentLength(), position);
	}

	public final byte[] readBerOctets() throws PacketException {
		int len = readBerLength();
		byte[] result = new byte[len];
		readBytes(result, 0, result.length);

		return result;
	}

	/**
	 * The length is in one byte below 128, else in 14 bits over two bytes, the form McsWriter
	 * writes; a first byte with bit 6 set is refused.
	 */
	public int readMcsUserDataLength() {
		if (position >= end) {
			throw new Error("read out of bounds");
		}

		int firstByte = buffer[position++];

		if (firstByte >= 0)
			return firstByte;
		if ((firstByte & 0x40) != 0) {
			throw new Error("unsupported MCS user data length encoding");
		}
		if (position >= end) {
			throw new Error("read out of bounds");
		}
		return (firstByte & 0x3f) << 8 | buffer[position++] & 0xff;
	}

	/**
	 * Each char is one UTF-16LE code unit read through readUInt16LE, so every pair is
	 * bounds-checked and zero chars give "".
	 */
	public final String readUnicodeString(int numChars) {
		StringBuffer buf = new StringBuffer(numChars);

		for (; numChars > 0; numChars--)
			buf.append((char) readUInt16LE());
		return buf.toString();
	}

	/**
	 * Reads lengthWithNul - 1 chars and skips the two-byte terminator without looking at its
	 * value.
	 */
	public final String readUnicodeNullString(int lengthWithNul) {
		if (lengthWithNul <= 0) {
			return "";
		}
		String result = readUnicodeString(lengthWithNul - 1);
		skipShort();

		return result;
	}

	/**
	 * Maps each byte to the char of the same value 0 to 255 and consumes the NUL, so a window with
	 * no NUL ends in an Error.
	 */
	public final String readCString() {
		StringBuffer result = new StringBuffer(64);
		byte b;
		while ((b = readByte()) != 0) {
			result.append((char) (b & 0xFF));
		}
		return result.toString();
	}

	public final String readAsciiString(int numChars) {
		if (numChars < 0 || position + numChars > end) {
			throw new Error("read out of bounds");
		}
		// This String constructor decodes with the platform default charset.
		String result = new String(buffer, position, numChars);
		position += numChars;
		return result;
	}

	public final String readAsciiNullString(int lengthWithNul) {
		if (lengthWithNul <= 0) {
			return "";
		}
		// As with the UTF-16 form, the final byte is skipped rather than checked.
		String result = readAsciiString(lengthWithNul - 1);
		skipByte();
		return result;
	}

	public String readUtf8(int numBytes) {
		return readUtf8Chars(numBytes, false);
	}

	// decodes up to numBytes bytes of UTF-8 (one to three bytes per char)
	private String readUtf8Chars(int numBytes, boolean breakOnNul) {
		// numBytes counts input bytes, not chars, and each continuation byte read also uses one
		// up.
		StringBuffer buf = new StringBuffer(numBytes);
		while (--numBytes >= 0) {
			byte b0 = readByte();
			// A negative byte starts a multi-byte sequence; each continuation byte must be
			// negative with bit 6 clear, that is 10xxxxxx.
			if (b0 < 0) {
				char ch1 = (char) b0;
				byte b1;
				if (--numBytes < 0 || (b1 = readByte()) >= 0
						|| (b1 & 0x40) != 0) {
					throw new Error("error in UTF-8 input");
				}
				// With bit 5 of the lead clear this is a two-byte form: 0xC3 0xA9 gives (3 << 6) |
				// 0x29 = 233.
				if ((ch1 & 0x20) == 0) {
					buf.append((char) ((char) ((char) (ch1 & 0x1f) << 6) | b1 & 0x3f));
					continue;
				}
				// Otherwise a three-byte form: four bits from the lead and six from this byte,
				// shifted again below.
				char ch2 = (char) ((char) ((char) (ch1 & 0xf) << 6) | b1 & 0x3f);
				byte b2;
				if (--numBytes < 0 || (b2 = readByte()) >= 0
						|| (b2 & 0x40) != 0) {
					throw new Error("error in UTF-8 input");
				}
				buf.append((char) ((char) (ch2 << 6) | b2 & 0x3f));
			} else {
				// readUtf8 passes false, so through it a NUL byte is kept as a char rather than
				// ending the string.
				if (breakOnNul && b0 == 0)
					break;
				buf.append((char) b0);
			}
		}
		return buf.toString();
	}

	/**
	 * Below 128 the length is the byte itself, else 15 bits over two bytes: 0x81 0x00 gives 256.
	 */
	public final int readPerLength() {
		if (position >= end)
			throw new Error("read out of bounds");
		byte firstByte = buffer[position++];
		if (firstByte < 0) {
			if (position >= end) {
				throw new Error("read out of bounds");
			}
			return (firstByte & 0x7f) << 8 | buffer[position++] & 0xff;
		}

		return firstByte;
	}

	// top two bits of the first byte give the number of extra bytes
	public final int readPerInteger() {
		if (position >= end)
			throw new Error("read out of bounds");
		byte[] temp = buffer;
		byte firstByte = temp[position++];
		// For example 0x41 0x02 has one extra byte, giving (1 << 8) | 2 = 258.
		int limit = position + (firstByte >> 6 & 0x3);
		if (limit > end)
			throw new Error("read out of bounds");
		int result = firstByte & 63;
		while (position < limit) {
			result = result << 8 | temp[position] & 0xff;
			position += 1;
		}

		return result;
	}

	/**
	 * Big-endian groups of seven bits, with the top bit set on every byte but the last: 0x81 0x00
	 * gives 128.
	 */
	public int readVarint() {
		int result = 0;
		// Bounded by segmentEnd rather than end, so this read can pass a limit set by setEnd.
		int limit = segmentEnd;
		byte[] temp = buffer;
		byte firstByte;
		do {
			if (position >= limit)
				throw new Error("read out of bounds");
			firstByte = temp[(position++)];
			if (firstByte >= 0)
				break;
			result = result << 7 | firstByte & 0x7F;
		} while (true);
		return result << 7 | firstByte;
	}

	/**
	 * Bit 7 selects two bytes, bit 6 is a sign flag over a magnitude of 6 or 14 bits: 0x41 gives
	 * -1, 0xC1 0x00 gives -256.
	 */
	public final int readCompactSigned() {
		if (position >= end)
			throw new Error("read out of bounds");
		byte firstByte = buffer[position++];
		if (firstByte < 0) {
			if (position >= end) {
				throw new Error("read out of bounds");
			}
			if ((firstByte & 0x40) != 0) {
				return -((firstByte & 0x3f) << 8 | buffer[position++] & 0xff);
			}

			return (firstByte & 0x3f) << 8 | buffer[position++] & 0xff;
		}

		if ((firstByte & 0x40) != 0) {
			return -(firstByte & 0x3f);
		}
		return firstByte;
	}

	// like readCompactSigned, but bit 6 is treated as a two's complement sign bit
	public final int readCompactSignedExt() {
		if (position >= end)
			throw new Error("read out of bounds");
		byte firstByte = buffer[position++];
		if (firstByte < 0) {
			if (position >= end) {
				throw new Error("read out of bounds");
			}
			if ((firstByte & 0x40) != 0) {
				// Shifting left 25 puts bit 6 on the sign, and shifting right 17 sign-extends it
				// above bits 8 to 13, so 0xFF 0xFF gives -1.
				return firstByte << 25 >> 17 | buffer[position++] & 0xff;
			}

			return (firstByte & 0x3f) << 8 | buffer[position++] & 0xff;
		}

		if ((firstByte & 0x40) != 0) {
			// A 7-bit two's complement value: 0x7F gives -1 and 0x3F gives 63.
			return firstByte << 25 >> 25;
		}
		return firstByte;
	}

	/**
	 * Below 3 the 24-bit value is read little-endian, otherwise big-endian.
	 */
	public int readInt24Versioned(int bpp) {
		if (bpp < 3) {
			return readUInt24LE();
		}
		return readUInt24BE();
	}

	/**
	 * The raw readers check bounds and assemble bytes as the little-endian readers above do.
	 */
	public int readRawByte() {
		if (position >= end) {
			throw new Error("read out of bounds");
		}
		return (buffer[position++] & 0xff) << 0;
	}

	public int readRawUInt16LE() {
		if (position + 2 > end) {
			throw new Error("read out of bounds");
		}
		return (buffer[position++] & 0xff) << 0
				| (buffer[position++] & 0xff) << 8;
	}

	public int readRawUInt24LE() {
		if (position + 3 > end) {
			throw new Error("read out of bounds");
		}
		return (buffer[position++] & 0xff) << 0
				| (buffer[position++] & 0xff) << 8
				| (buffer[position++] & 0xff) << 16;
	}

	public int readRawInt32LE() {
		if (position + 4 > end) {
			throw new Error("read out of bounds");
		}
		return (buffer[position++] & 0xff) << 0
				| (buffer[position++] & 0xff) << 8
				| (buffer[position++] & 0xff) << 16
				| (buffer[position++] & 0xff) << 24;
	}

	/* Nothing calls this and the helper it named is in no class of the tree; it reverses the
	   byte order of each element of method bytes, which is only a reading of its name. */
	public void transformBuffer(int offset, int length, int method) {
		// Steps in whole elements of method bytes and skips a trailing partial one: offset 0,
		// length 10, method 4 touches offsets 0 and 4 only.
		for (int i = offset; i + method <= offset + length; i += method)
			CoreUtils.reverseBytes(buffer, i, method);
	}
}
