package app.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary serialization buffer with a write cursor and a start/limit frame.
 * Offers static helpers for raw byte arrays as well as cursor-based writes
 * that go forward or backward (prepend).
 *
 * Integer widths are carried in the method name, not the argument. All int
 * helpers take an `int` arg; the named variant picks how the low N bits are
 * emitted.
 */
public class ProtoOutput {
	private byte[] buffer;
	private int start;
	private int limit;
	private int position;


	/**
	 * Stores the low 16 bits at offset, low byte first; higher bits of value are dropped and the
	 * caller must leave two bytes of room.
	 */
	public static void writeLE16(byte[] out, int offset, int value) {
		out[offset++] = (byte) value;
		out[offset++] = (byte) (value >> 8);
	}

	public static void writeBE16(byte[] out, int offset, int value) {
		out[offset++] = (byte) (value >> 8);
		out[offset++] = (byte) value;
	}

	public static void writeLE32(byte[] out, int offset, int value) {
		out[offset++] = (byte) value;
		out[offset++] = (byte) (value >> 8);
		out[offset++] = (byte) (value >> 16);
		out[offset++] = (byte) (value >> 24);
	}

	public static void writeLE64(byte[] out, int offset, long value) {
		out[offset++] = (byte) value;
		out[offset++] = (byte) (value >> 8);
		out[offset++] = (byte) (value >> 16);
		out[offset++] = (byte) (value >> 24);
		out[offset++] = (byte) (value >> 32);
		out[offset++] = (byte) (value >> 40);
		out[offset++] = (byte) (value >> 48);
		out[offset++] = (byte) (value >> 56);
	}

	public static void writeBE32(byte[] out, int offset, int value) {
		out[offset++] = (byte) (value >> 24);
		out[offset++] = (byte) (value >> 16);
		out[offset++] = (byte) (value >> 8);
		out[offset++] = (byte) value;
	}

	public static void zeroFill(byte[] out, int offset, int count) {
		while (count > 0) {
			out[offset++] = 0;
			count--;
		}
	}

	public static void fillBytes(byte[] out, int offset, int count, byte value) {
		while (count > 0) {
			out[offset++] = value;
			count--;
		}
	}

	// ---- varint32 size ----------------------------------------------------

	public static int computeVarint32Size(int value) {
		// Each unsigned shift tests whether the value fits in 7, 14, 21 or 28 bits; a negative int
		// always needs 5 bytes. For example, 300 needs 2 bytes.
		if ((value >>> 7) == 0) return 1;
		if ((value >>> 14) == 0) return 2;
		if ((value >>> 21) == 0) return 3;
		if ((value >>> 28) == 0) return 4;
		return 5;
	}

	/**
	 * Unsigned 7-bit groups, so a negative long always counts 10 bytes, while 0 still counts 1.
	 */
	public static int computeVarint64Size(long value) {
		int size = 1;
		value >>>= 7;
		while (value != 0) {
			size++;
			value >>>= 7;
		}
		return size;
	}

	public static int computeSInt64Size(long value) {
		return computeVarint64Size(zigzag64(value));
	}

	// ---- varint32 generic encoders ---------------------------------------

	// Most significant group first; continuation bit set on all but the last byte.
	public static int writeVarint32(byte[] out, int offset, int value) {
		// Emits the high group first, unlike writeVarint32Loop, so the same value gives different
		// bytes from the two methods once it is 128 or more. For example, 300 becomes 0x82 0x2C
		// here.
		if ((value >>> 7) == 0) {
			out[offset] = (byte) value;
			return 1;
		}
		if ((value >>> 14) == 0) {
			out[offset++] = (byte) ((value >> 7) | 0x80);
			out[offset] = (byte) (value & 0x7F);
			return 2;
		}
		if ((value >>> 21) == 0) {
			out[offset++] = (byte) ((value >> 14) | 0x80);
			out[offset++] = (byte) ((value >> 7) | 0x80);
			out[offset] = (byte) (value & 0x7F);
			return 3;
		}
		if ((value >>> 28) == 0) {
			out[offset++] = (byte) ((value >> 21) | 0x80);
			out[offset++] = (byte) ((value >> 14) | 0x80);
			out[offset++] = (byte) ((value >> 7) | 0x80);
			out[offset] = (byte) (value & 0x7F);
			return 4;
		}
		// The unsigned shift keeps sign bits out of the top group of a negative value.
		out[offset++] = (byte) ((value >>> 28) | 0x80);
		out[offset++] = (byte) ((value >> 21) | 0x80);
		out[offset++] = (byte) ((value >> 14) | 0x80);
		out[offset++] = (byte) ((value >> 7) | 0x80);
		out[offset] = (byte) (value & 0x7F);
		return 5;
	}

	/**
	 * Writes the value as a varint32 that ends just before the given offset,
	 * filling bytes backward. Returns the number of bytes written.
	 *
	 * @see #writeVarint32(byte[], int, int)
	 */
	public static int writeVarint32Reverse(byte[] out, int offset, int value) {
		// Writes the same bytes as writeVarint32 but ends just before offset, so offset minus the
		// return value is the first byte written.
		if ((value >>> 7) == 0) {
			out[--offset] = (byte) value;
			return 1;
		}
		if ((value >>> 14) == 0) {
			out[--offset] = (byte) (value & 0x7F);
			out[--offset] = (byte) ((value >> 7) | 0x80);
			return 2;
		}
		if ((value >>> 21) == 0) {
			out[--offset] = (byte) (value & 0x7F);
			out[--offset] = (byte) ((value >> 7) | 0x80);
			out[--offset] = (byte) ((value >> 14) | 0x80);
			return 3;
		}
		if ((value >>> 28) == 0) {
			out[--offset] = (byte) (value & 0x7F);
			out[--offset] = (byte) ((value >> 7) | 0x80);
			out[--offset] = (byte) ((value >> 14) | 0x80);
			out[--offset] = (byte) ((value >> 21) | 0x80);
			return 4;
		}
		out[--offset] = (byte) (value & 0x7F);
		out[--offset] = (byte) ((value >> 7) | 0x80);
		out[--offset] = (byte) ((value >> 14) | 0x80);
		out[--offset] = (byte) ((value >> 21) | 0x80);
		out[--offset] = (byte) ((value >>> 28) | 0x80);
		return 5;
	}

	/**
	 * Loop version of the varint encoder, least significant group first.
	 */
	public static int writeVarint32Loop(byte[] out, int offset, int value) {
		// Low 7-bit group first with the continuation bit on every byte but the last. For example,
		// 300 gives 0xAC 0x02.
		int position = offset;
		while (true) {
			int bits = value & 0x7F;
			value >>>= 7;
			if (value == 0) {
				out[position++] = (byte) bits;
				return position - offset;
			}
			out[position++] = (byte) (bits | 0x80);
		}
	}

	// ---- varint64 / ZigZag -----------------------------------------------

	private static long zigzag64(long value) {
		// Maps signed to unsigned so small magnitudes stay short: 0 becomes 0, -1 becomes 1, 1
		// becomes 2 and -2 becomes 3.
		return value < 0 ? (~value << 1) | 1L : value << 1;
	}

	/**
	 * Writes an unsigned long as a varint encoded value.
	 */
	public static int writeVarint64(byte[] out, int offset, long value) {
		// Values that fit in 32 bits go through the int encoder.
		if ((value >>> 32) != 0L) {
			// Only values with bits above 31 take this loop, because the int loop's unsigned shift
			// would lose them.
			int position = offset;
			while (true) {
				int bits = ((int) value) & 0x7F;
				value >>>= 7;
				if (value == 0L) {
					out[position++] = (byte) bits;
					return position - offset;
				}
				out[position++] = (byte) (bits | 0x80);
			}
		}
		// The high 32 bits are zero here, so the cast keeps the whole value.
		return writeVarint32Loop(out, offset, (int) value);
	}

	/**
	 * Writes a ZigZag encoded signed long as a varint value.
	 */
	public static int writeSInt64(byte[] out, int offset, long value) {
		return writeVarint64(out, offset, zigzag64(value));
	}

	// Length plus the size of its own varint prefix.
	private static int lengthPrefixSize(int value) {
		// Returns value plus the byte count of its own prefix. The limits sit just under 127,
		// 16382, 2097149 and 268435452 so that the sum still fits the prefix width; for example,
		// 126 gives 127, which takes one varint byte. Negative input takes the 5-byte branch.
		if (value >= 0) {
			if (value < 127) return 1 + value;
			if (value < 16382) return 2 + value;
			if (value < 2097149) return 3 + value;
			if (value < 268435452) return 4 + value;
		}
		return 5 + value;
	}

	// ---- string helpers --------------------------------------------------

	/** Writes one byte per char; chars outside ASCII become '?'. */
	public static void writeAsciiRange(byte[] out, int offset, String s,
			int firstIndex, int length) {
		// firstIndex indexes the string, and offset independently indexes out.
		int endIndex = firstIndex + length;
		int position = firstIndex;

		while (position < endIndex) {
			char character = s.charAt(position++);
			out[offset++] = character < 128 ? (byte) character : (byte) '?';
		}
	}

	public static void writeAscii(byte[] out, int offset, String s) {
		writeAsciiRange(out, offset, s, 0, s.length());
	}

	/** Little-endian UTF-16 (Java char is u16 anyway). */
	public static void writeUtf16Range(byte[] out, int offset, String s,
			int firstIndex, int length) {
		// Two bytes per char, low byte first, with no surrogate handling; a pair is written as its
		// two units.
		for (int i = firstIndex, endIndex = firstIndex + length; i < endIndex; i++) {
			char character = s.charAt(i);

			out[offset++] = (byte) character;
			out[offset++] = (byte) (character >> 8);
		}
	}

	public static void writeUtf16(byte[] out, int offset, String s) {
		writeUtf16Range(out, offset, s, 0, s.length());
	}

	/**
	 * Returns 2 * s.length() + 2 bytes, the string followed by a 16-bit zero terminator. For
	 * example, "ab" gives 6.
	 */
	public static int writeUtf16Nul(byte[] out, int offset, String s) {
		int offsetBeforeWrite = offset;

		writeUtf16(out, offset, s);

		// writeUtf16 leaves offset unchanged, so it is moved here by two bytes per char.
		offset += s.length() << 1;
		writeLE16(out, offset, 0);
		offset += 2;
		return offset - offsetBeforeWrite;
	}

	public static int computeUtf8Size(String s) {
		return computeUtf8Size(s, 0, s.length());
	}

	public static int computeUtf8Size(String s, int firstIndex, int length) {
		int size = 0;
		int endIndex = firstIndex + length;

		for (int i = firstIndex; i < endIndex; i++) {
			char character = s.charAt(i);

			// Counts per UTF-16 unit, so each half of a surrogate pair counts 3 bytes; this
			// matches writeUtf8 exactly.
			if (character < 0x80) {
				size++;
			} else if (character < 0x800) {
				size += 2;
			} else {
				size += 3;
			}
		}

		return size;
	}

	/**
	 * Encodes a String value into byte[] starting at the given offset, returns
	 * the number of bytes written to encode the given String.
	 */
	public static int writeUtf8(byte[] out, int offset, String s) {
		// Every char, surrogates included, is encoded alone in at most 3 bytes. The total equals
		// computeUtf8Size over the whole string.
		int position = offset;
		int firstIndex = 0;
		int length = s.length();
		int endIndex = firstIndex + length;

		for (int i = firstIndex; i < endIndex;) {
			char character = s.charAt(i++);

			// This diagram details UTF-8 encoding scheme:
			// [Unicode Value] [UTF-8 Encoding]
			// U+000000-U+00007F 0xxxxxxx
			// U+000080-U+0007FF 110xxxxx 10xxxxxx
			// U+000800-U+00FFFF 1110xxxx 10xxxxxx 10xxxxxx
			if (character < 0x80) {
				out[position++] = (byte) character;
			} else if (character < 0x800) {
				out[position++] = (byte) (0xC0 | ((character >> 6)));
				out[position++] = (byte) (0x80 | ((character) & 0x3F));
			} else {
				out[position++] = (byte) (0xE0 | ((character >> 12)));
				out[position++] = (byte) (0x80 | ((character >> 6) & 0x3F));
				out[position++] = (byte) (0x80 | ((character) & 0x3F));
			}
		}
		return position - offset;
	}

	public static int computeUtf16Size(String s, int firstIndex, int length) {
		int byteCount = 0;
		int character = 0;
		int endIndex = firstIndex + length;

		for (int i = firstIndex; i < endIndex; i++) {
			character = s.charAt(i);

			// The boundaries 0x80 and 0x4000 match the varint32 sizes of the char value, so this
			// counts what writeUtf8Chars writes, not UTF-8.
			if (character < 0x80) {
				byteCount++;
			} else if (character < 0x4000) {
				byteCount += 2;
			} else {
				byteCount += 3;
			}
		}

		return byteCount;
	}

	// Writes each char as varint32 (one byte for chars below 128).
	public static int writeUtf8Chars(byte[] out, int offset, char[] chars, int firstIndex,
			int length) {
		int offsetBeforeWrite = offset;

		for (int i = firstIndex, endIndex = firstIndex + length; i < endIndex; i++) {
			// Uses the high-group-first encoder, one to three bytes per char.
			offset += writeVarint32(out, offset, chars[i]);
		}

		return offset - offsetBeforeWrite;
	}


	protected ProtoOutput() {}

	public ProtoOutput(int capacity) {
		buffer = new byte[capacity];
	}

	public ProtoOutput(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * The frame fields and position are kept, so callers must reset them after a reallocation.
	 */
	public void ensureCapacity(int capacity) {
		// Allocates a fresh, empty array if none exists or the current one is
		// too small; old contents are not copied.
		if (this.buffer == null || this.buffer.length < capacity) {
			this.buffer = new byte[capacity];
		}
	}

	public int capacity() {
		return buffer != null ? buffer.length : 0;
	}

	/**
	 * Also moves the cursor to start, for forward writing.
	 */
	public void setStart(int start) {
		this.start = start;
		this.position = start;
	}

	/**
	 * Also moves the cursor to limit, for backward writing from the end of the frame.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
		this.position = limit;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * Position starts at start; limit is stored as given and is not checked against the array.
	 */
	public void reset(byte[] buffer, int start, int limit) {
		this.buffer = buffer;
		this.start = start;
		this.position = start;
		this.limit = limit;
	}

	/**
	 * Marks the start of a section of bytes at the current write position
	 */
	public void markStart() {
		start = position;
	}

	/**
	 * Marks the end of a section of bytes from the current write position
	 */
	public void markLimit() {
		limit = position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Advances the current position by the given length.
	 */
	public void advance(int length) {
		// There is no bounds check; a negative length moves the cursor back.
		this.position += length;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getStart() {
		return start;
	}

	public int getPosition() {
		return position;
	}

	public int getLimit() {
		return limit;
	}

	// number of bytes currently in the frame: [start..end[
	public int size() {
		// Counts the bytes in the frame from start up to, but not including, limit. Cursor writes
		// do not change it until markStart or markLimit is called.
		return limit - start;
	}


	// ---- integer primitives -----------------------------------------------

	public void writeRawByte(int value) {
		buffer[position++] = (byte) value;
	}

	/** Writes a single byte at the current position. */
	public void writeByte(byte value) {
		buffer[position++] = value;
	}

	public void writeInt16BE(int value) {
		buffer[position++] = (byte) (value >> 8);
		buffer[position++] = (byte) value;
	}

	public void writeInt16LE( int value) {
		buffer[position++] = (byte) value;
		buffer[position++] = (byte) (value >> 8);
	}

	public void writeInt24LE(int value) {
		buffer[position++] = (byte) value;
		buffer[position++] = (byte) (value >> 8);
		buffer[position++] = (byte) (value >> 16);
	}

	public void writeInt32LE(int value) {
		buffer[position++] = (byte) value;
		buffer[position++] = (byte) (value >> 8);
		buffer[position++] = (byte) (value >> 16);
		// The top byte is the same with either shift; masking by the cast keeps only 8 bits.
		buffer[position++] = (byte) (value >>> 24);
	}

	/** LE 64: u64-LE with sign carried naturally by `long`. */
	public void writeInt64LE(long value) {
		buffer[position++] = (byte) value;
		buffer[position++] = (byte) (value >> 8);
		buffer[position++] = (byte) (value >> 16);
		buffer[position++] = (byte) (value >> 24);
		buffer[position++] = (byte) (value >> 32);
		buffer[position++] = (byte) (value >> 40);
		buffer[position++] = (byte) (value >> 48);
		buffer[position++] = (byte) (value >> 56);
	}

	// ---- numeric array blasts -----------------------------------------------

	public void writeZeros(int length) {
		while (length > 0) {
			buffer[position++] = 0x00;
			length--;
		}
	}

	/** 16-bit little-endian per element. */
	public void writeShortArray(short[] values, int fromIndex, int count) {
		for (int i = fromIndex, endIndex = fromIndex + count; i < endIndex; i++) {
			short value = values[i];

			buffer[position++] = (byte) value;
			buffer[position++] = (byte) (value >> 8);
		}
	}

	/** Low 24 bits little-endian per element. */
	public void writeInt24Array(int[] values, int fromIndex, int count) {
		for (int i = fromIndex, endIndex = fromIndex + count; i < endIndex; i++) {
			int value = values[i];

			buffer[position++] = (byte) value;
			buffer[position++] = (byte) (value >> 8);
			buffer[position++] = (byte) (value >> 16);
		}
	}

	/** 32-bit little-endian per element. */
	public void writeInt32Array(int[] values, int fromIndex, int count) {
		for (int i = fromIndex, endIndex = fromIndex + count; i < endIndex; i++) {
			int value = values[i];

			buffer[position++] = (byte) value;
			buffer[position++] = (byte) (value >> 8);
			buffer[position++] = (byte) (value >> 16);
			buffer[position++] = (byte) (value >>> 24);
		}
	}




	// ---- string array blasts ----------------------------------------------

	public void writeChars(String value, int firstIndex, int length) {
		for (int i = firstIndex, endIndex = firstIndex + length; i < endIndex; i++) {
			writeInt16LE(value.charAt(i));
		}
	}

	public void writeCharsReverse(String value, int firstIndex, int length) {
		int endIndex = firstIndex + length;

		// Prepends from the last char to the first, so the chars end up in forward order. Each
		// char's low byte lands first in memory.
		while (--endIndex >= firstIndex) {
			prependInt16BE(value.charAt(endIndex));
		}
	}

	public void writeCharsReverseAll(String value) {
		writeCharsReverse(value, 0, value.length());
	}

	public void writeCharsAll(String value) {
		writeChars(value, 0, value.length());
	}

	public void writeCharsNul(String value) {
		writeCharsAll(value);
		writeInt16LE(0);
	}

	public void writeFixedUtf16Nul(String value, int fixedLength) {
		int length = value.length();
		if (length > fixedLength) {
			length = fixedLength;
		}

		writeChars(value, 0, length);
		// Pads the string out to fixedLength chars, then adds a 2-byte zero terminator. For
		// example, "ab" with fixedLength 4 gives 4 chars plus 4 zero bytes and a 2-byte
		// terminator, 10 bytes in total.
		writeZeros( (fixedLength - length << 1) + 2);
	}

	public void writeFixedUtf16(String value, int fixedLength) {
		int length = value.length();
		if (length > fixedLength) {
			length = fixedLength;
		}

		writeChars(value, 0, length);
		// Shift binds looser than minus, so this is (fixedLength - length) * 2 zero bytes.
		writeZeros(fixedLength - length << 1);
	}

	public void writeUtf16Span(String value, int firstIndex, int length) {
		int endIndex = firstIndex + length;

		while (firstIndex < endIndex) {
			writeInt16BE(value.charAt(firstIndex++));
		}
	}

	public void writeUtf16All(String value) {
		writeUtf16Span(value, 0, value.length());
	}

	public void writeAsciiSpan(String value, int firstIndex, int length) {
		int endIndex = firstIndex + length;

		while (firstIndex < endIndex) {
			char character = value.charAt(firstIndex++);

			// Non-ASCII chars become '?'.
			buffer[position++] = character < 128 ? (byte) character : (byte) '?';
		}
	}

	public void writeAsciiAll(String value) {
		writeAsciiSpan(value, 0, value.length());
	}

	public void writeAsciiNul(String value) {
		writeAsciiAll(value);
		writeByte((byte) 0);
	}

	public void writeFixedAscii(String value, int fixedLength) {
		int length = value.length();
		if (length > fixedLength) {
			length = fixedLength;
		}

		writeAsciiSpan(value, 0, length);
		// The extra zero byte is a terminator, so fixedLength + 1 bytes are always written.
		writeZeros(fixedLength - length + 1);
	}

	public int writeUtf8Counted(String value) {
		int written = writeUtf8(buffer, position, value);

		position += written;
		return written;
	}

	public void writeLengthPrefixedUtf8(String value) {
		// The prefix holds the UTF-8 byte count, not s.length(). For example, "é" gives a prefix
		// of 2.
		writeVarint32Direct(computeUtf8Size(value));
		writeUtf8Counted(value);
	}

	public int prependUtf8(String value) {
		// The cursor is moved back first, then the bytes are written forward and end at the old
		// position.
		position -= computeUtf8Size(value);
		return writeUtf8(buffer, position, value);
	}


	// ---- var-int ----------------------------------------------------------

	public void unwriteVarint32(int value) {
		// The position moves back by the encoded length, so the varint sits directly before the
		// previous cursor.
		position -= writeVarint32Reverse(buffer, position, value);
	}

	public void writeVarint32Direct(int value) {
		position += writeVarint32(buffer, position, value);
	}

	public void writeLengthPrefix(int length) {
		// Writes the prefix value as length plus the prefix's own size, not the bare length.
		writeVarint32Direct(lengthPrefixSize(length));
	}

	public void prependLengthPrefix(int length) {
		unwriteVarint32(lengthPrefixSize(length));
	}


	// ---- fixed bytes ------------------------------------------------------

	public void writeBytes(byte[] value) {
		System.arraycopy(value, 0, buffer, position, value.length);
		position += value.length;
	}

	public void writeBytesRange(byte[] value, int sourceOffset, int sourceLength) {
		System.arraycopy(value, sourceOffset, buffer, position, sourceLength);
		position += sourceLength;
	}


	/** Prepends two bytes before the current position, low byte nearest to it. */
	public void prependInt16LE(int value) {
		buffer[--position] = (byte) value;
		// The low byte ends up nearest the old position, so memory holds high byte then low byte.
		buffer[--position] = (byte) (value >> 8);
	}

	public void prependInt16BE(int value) {
		buffer[--position] = (byte) (value >> 8);
		// Memory holds the low byte first, so the result reads as little-endian.
		buffer[--position] = (byte) value;
	}

	public void prependInt32BE(int value) {
		// Writes from the top byte down, so memory holds the bytes low byte first.
		buffer[--position] = (byte) (value >>> 24);
		buffer[--position] = (byte) (value >> 16);
		buffer[--position] = (byte) (value >> 8);
		buffer[--position] = (byte) value;
	}

	public void prependTaggedInt(int value) {
		// Because writing is backward, the marker (-127 to -124, byte 0x81 to 0x84) ends up before
		// the big-endian bytes, giving 1 to 4 bytes. Values up to 127 take a single plain byte,
		// and negative values also go this way, truncated.
		if (value <= 127) {
			buffer[--position] = (byte) value;
		} else if (value <= 255) {
			buffer[--position] = (byte) value;
			buffer[--position] = -127;
		} else if (value <= 65535) {
			buffer[--position] = (byte) value;
			buffer[--position] = (byte) (value >> 8);
			buffer[--position] = -126;
		} else if (value <= 16777215) {
			buffer[--position] = (byte) value;
			buffer[--position] = (byte) (value >> 8);
			buffer[--position] = (byte) (value >> 16);
			buffer[--position] = -125;
		} else {
			buffer[--position] = (byte) value;
			buffer[--position] = (byte) (value >> 8);
			buffer[--position] = (byte) (value >> 16);
			buffer[--position] = (byte) (value >>> 24);
			buffer[--position] = -124;
		}
	}

	/** Prepends the value's minimal big-endian bytes, a byte count, and a leading tag byte 2. */
	public void prependSizedInt(int value) {
		if (value <= 255) {
			buffer[--position] = (byte) value;
			buffer[--position] = 1;
		} else if (value <= 65535) {
			buffer[--position] = (byte) value;
			buffer[--position] = (byte) (value >> 8);
			buffer[--position] = 2;
		} else if (value <= 16777215) {
			buffer[--position] = (byte) value;
			buffer[--position] = (byte) (value >> 8);
			buffer[--position] = (byte) (value >> 16);
			buffer[--position] = 3;
		} else {
			buffer[--position] = (byte) value;
			buffer[--position] = (byte) (value >> 8);
			buffer[--position] = (byte) (value >> 16);
			buffer[--position] = (byte) (value >>> 24);
			buffer[--position] = 4;
		}

		// After the loop the layout reads: 2, count, then big-endian value bytes.
		buffer[--position] = 2;
	}

	/** Prepends one byte, or two with the high marker bit set for values of 128 and above. */
	public void prependVarint16(int value) {
		// Values of 128 and above must stay below 0x8000, or the marker bit overlaps the data. For
		// example, 300 becomes 0x81 0x2C.
		buffer[--position] = (byte) value;

		if (value >= 128) {
			buffer[--position] = (byte) ((value >> 8) | 0x80);
		}
	}

	public void prependLength16(int length) {
		// Counts the bytes taken by the prefix itself.
		if (length >= 127) {
			// Adds 1 for the one-byte prefix, plus 1 more when a two-byte prefix is needed. For
			// example, 10 stores 11, and 200 stores 202.
			++length;
		}

		prependVarint16(++length);
	}


	// ---- prepend primitives -----------------------------------------------

	/** Writes a single byte just before the current position. */
	public void prependByte(byte value) {
		buffer[--position] = value;
	}

	public void prependRawByte(int value) {
		buffer[--position] = (byte) value;
	}

	public void prependBytes(byte[] value) {
		prependBytesRange(value, 0, value.length);
	}

	/** Writes a raw byte range at negative offset; the cursor must have room. */
	public void prependBytesRange(byte[] value, int sourceOffset, int sourceLength) {
		// The cursor must be at least sourceLength, or the copy starts at a negative index.
		position -= sourceLength;
		System.arraycopy(value, sourceOffset, buffer, position, sourceLength);
	}

	public void writeTo(OutputStream output) throws IOException {
		// Writes only the frame from start to limit; any bytes written by the cursor outside it
		// are not sent.
		output.write(getBuffer(), getStart(), size());
	}



}
