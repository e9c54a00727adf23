/*
 * Decodes little- and big-endian integers, base-128 variable-length integers, ASN.1 integers and
 * lengths, and Latin-1, UTF-16 and UTF-8 text, either through static helpers on a caller's array
 * or through an instance that reads a moving window pos..limit. An instance's window comes from a
 * fixed array or from an XmlWriter source. When a read needs more bytes than remain, fill asks the
 * source to replace the window through attach, carrying the unread tail over. base and mark let
 * position() count bytes across windows, which seekTo, rewindTo and writeRange build on, while
 * sub-readers and writeTo pass byte ranges on undecoded.
 */
package app.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public 
class   ByteReader
{
    /**
     * Refills the window when it runs out; null for a reader over a fixed array, where running
     * past limit throws "read out of bounds".
     */
    private XmlWriter source;
    /**
     * data[pos..limit) is the unread part of the current window; reads advance pos and call fill
     * when fewer bytes remain than they need.
     */
    private byte[] data;
    private int pos;
    private int limit;
    /**
     * base is the absolute position of the byte at index mark in data, so position() = base + (pos
     * - mark); attach folds each finished window into base.
     */
    private int base;
    private int mark;

    /**
     * Masking with 0xff stops sign extension, so bytes 0x34 0x12 give 0x1234 (4660) and the result
     * stays in 0..65535.
     */
    public static int
    readUint16LE(byte[] data, int pos, int limit) {
        if (pos + 2 > limit)
            throw new Error("Invalid data");
        return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
    }

    /**
     * Same as the little-endian form with the first byte high: 0x12 0x34 gives 0x1234.
     */
    public static int
    readUint16BE(byte[] data, int pos, int limit) {
        if (pos + 2 > limit)
            throw new Error("Invalid data");
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }

    /**
     * Four bytes, least significant first, into a signed int: FF FF FF FF yields -1 because the
     * top byte lands in the sign bit.
     */
    public static int
    readInt32LE(byte[] data, int pos, int limit) {
        if (pos + 4 > limit)
            throw new Error("Invalid data");
        return (data[pos] & 0xff) |
               ((data[pos + 1] & 0xff) << 8) |
               ((data[pos + 2] & 0xff) << 16) |
               ((data[pos + 3] & 0xff) << 24);
    }

    public static int
    readInt32BE(byte[] data, int pos, int limit) {
        if (pos + 4 > limit)
            throw new Error("Invalid data");
        return ((data[pos] & 0xff) << 24) |
               ((data[pos + 1] & 0xff) << 16) |
               ((data[pos + 2] & 0xff) << 8) |
               (data[pos + 3] & 0xff);
    }

    /**
     * The high half comes from pos and the low half from pos+4, each bounds-checked by
     * readInt32BE; the low half is masked with 0xFFFFFFFFL so a negative int does not sign-extend
     * over the high 32 bits.
     */
    public static long
    readInt64BE(byte[] data, int pos, int limit) {
        return ((long) readInt32BE(data, pos, limit)) << 32 |
            readInt32BE(data, pos+4, limit) & 0xFFFFFFFFL;
    }

    /**
     * @return number of bytes read (including positve last one)
    */
    public static int
    readVarIntBE(byte[] data, int offset, int limit, int[] intValue) {
        // Each byte adds 7 bits below those already read, and a byte with the high bit clear ends
        // the number: 0x81 0x00 gives 1, then (1 << 7) | 0 = 128, storing 128 in intValue[0] and
        // returning 2.
        int pos = offset;
        int value = 0;
        do {
            // The only return is on a terminating byte, so a number cut off by limit throws
            // instead of yielding a partial value.
            if (pos >= limit) {
			    throw new Error("Invalid data");
            }
            byte b = data[pos++];
            if (b >= 0/*less than 128*/) {
                value = (value << 7) | b;
                intValue[0] = value;
                return pos - offset;
            }
            value = (value << 7) | (b & 0x7f);
        } while (true);
    }

    /**
     * @return number of bytes read (including last non-negative one)
    */
    public static int
    readVarIntLE(byte[] data, int offset, int limit, int[] intValue) {
        // The first byte holds the lowest 7 bits and each later byte is shifted 7 more: 0x80 0x01
        // gives 0 | (1 << 7) = 128 and returns 2.
        int shift = 0;
        int value = 0;
        int pos = offset;
        do {
            if (pos >= limit) {
                throw new Error("Invalid data"); 
			}
            byte b = data[pos++];
            value |= (b & 0x7f) << shift;
            if (b >= 0/*less than 128*/) {
				break;
			}
            shift += 7;
        } while (true);
        intValue[0] = value;
        return pos - offset;
    }

    /**
     * @return number of bytes read (including last non-negative one)
    */
    public static int
    readVarLongLE(byte[] data, int offset, int limit, long[] longValue) {
        int shift = 0;
        long value = 0;
        int pos = offset;
        do {
            if (pos >= limit) {
                throw new Error("Invalid data"); 
			}
            byte b = data[pos++];
            // The cast to long comes before the shift so groups past bit 31 are kept; an int shift
            // would take its distance modulo 32.
            value |= ((long)(b & 0x7f)) << shift;
            if (b >= 0/*less than 128*/) {
				break;
			}
            shift += 7;
        } while (true);
        longValue[0] = value;
        return pos - offset;
    }

    public static String 
    readUtf16LE(byte[] data, int pos, int limit, int count) {
        // count is in 16-bit units, so the check needs count << 1 bytes; each unit is read low
        // byte first, 0x41 0x00 giving 'A'.
        StringBuffer value = new StringBuffer(count);
        if (pos + (count << 1) > limit)
            throw new Error("Invalid data");
        for (; count > 0; --count) {
            value.append((char) ( (data[pos++] & 0xff)
                                | ((data[pos++] & 0xff) << 8) ));
        }
        return value.toString();
    }

    public static String 
    readUtf16Z(byte[] data, int pos, int limit, int count) {
        // All count << 1 bytes must lie within limit even when a zero unit ends the text earlier;
        // the zero itself is not appended.
        StringBuffer value = new StringBuffer(count);
        if (pos + (count << 1) > limit)
            throw new Error("Invalid data");
        while (--count >= 0) {
            int c = (data[pos++] & 0xff) | ((data[pos++] & 0xff) << 8);
            if (c == 0)
                break;
            value.append((char) c);
        }
        return value.toString();
    }

    public static String 
    readUtf32LE(byte[] data, int pos, int limit, int count) {
        // Each 4-byte unit is assembled little-endian and then narrowed to a char by the cast.
        StringBuffer value = new StringBuffer(count);
        if (pos + (count << 2) > limit)
            throw new Error("Invalid data");
        for (; count > 0; --count) {
            value.append((char) ( (data[pos++] & 0xff)
                                | ((data[pos++] & 0xff) << 8)
                                | ((data[pos++] & 0xff) << 16)
                                | ((data[pos++] & 0xff) << 24) ));
        }
        return value.toString();
    }

    public static char
    readUtf8Char(byte[] data, int pos, int limit) {
        // pos itself must be below limit; only the following bytes are checked against it.
        byte b0 = data[pos++];
        if (b0 >= 0)
            return (char) b0;
        // The cast sign-extends the lead byte, but only its low bits survive the masks below; bit
        // 0x20 splits two-byte leads (110xxxxx) from three-byte leads (1110xxxx).
        int value = (char) b0;
        int b1;
        // A continuation byte must be negative as a byte with bit 0x40 clear, that is 10xxxxxx; C3
        // A9 gives (0x03 << 6) | 0x29 = 0xE9.
        if (pos < limit && (b1 = data[pos++]) < 0 && (b1 & 0x40) == 0) {
            if ((value & 0x20) == 0) {
                value = ((value & 0x1F) << 6) | (b1 & 0x3F);
            }
            else {
                value = ((value & 0xF) << 6) | (b1 & 0x3F);
                int b2;
                if (pos >= limit || (b2 = data[pos++]) >= 0 || (b2 & 0x40) != 0)
                    throw new Error("error in UTF-8 input");
                value = (value << 6) | (b2 & 0x3F);
            }
        }
        else
            throw new Error("error in UTF-8 input");
        return (char) value;
    }

    public static String
    readUtf8(byte[] data, int pos, int limit) {
        // limit - pos bounds the character count since each character takes at least one byte;
        // decoding follows readUtf8Char and throws on a sequence cut off by limit.
        StringBuffer buffer = new StringBuffer(limit - pos);
        while (pos < limit) {
            byte b0 = data[pos++];
            if (b0 >= 0)
                buffer.append((char) b0);
            else {
                char c = (char) b0;
                int b1;
                if (pos < limit && (b1 = data[pos++]) < 0 && (b1 & 0x40) == 0) {
                    if ((c & 0x20) == 0) {
                        c = (char) (((c & 0x1F) << 6) | (b1 & 0x3F));
                        buffer.append(c);
                    }
                    else {
                        c = (char) (((c & 0xF) << 6) | (b1 & 0x3F));
                        int b2;
                        if (pos >= limit || (b2 = data[pos++]) >= 0 || (b2 & 0x40) != 0)
                            throw new Error("error in UTF-8 input");
                        c = (char) ((c << 6) | (b2 & 0x3F));
                        buffer.append(c);
                    }
                }
                else
                    throw new Error("error in UTF-8 input");
            }
        }
        return buffer.toString();
    }

    public static String
    readLatin1(byte[] data, int start, int limit, int count) {
        StringBuffer buffer = new StringBuffer(count);
        // One char per byte, 0..255 after masking, so 0xE9 becomes U+00E9.
        if (start + count > limit)
            throw new Error("Invalid data");
        while (--count >= 0) {
            buffer.append((char) (data[start++] & 0xff));
        }
        return buffer.toString();
    }

    /**
     * With no array yet, pos and limit are both 0, so the first read calls fill and the source
     * supplies the first window.
     */
    public
    ByteReader(XmlWriter source) {
        this.source = source;
    }

    public
    ByteReader(byte[] data, int position, int limit) {
        this.data = data;
        this.pos = position;
        this.limit = limit;
        // mark equal to the start position makes position() begin at 0.
        this.mark = position;
    }

    public 
    ByteReader(ByteReader reader, int length) {
        // Without a source the parent's array is shared and the parent skips ahead; if length
        // exceeds what remains, that skip reaches fill and throws. With a source the bytes may
        // span several windows, so they are copied into a fresh array.
        if (reader.source == null) {
            this.data = reader.data;
            this.pos = reader.pos;
            this.limit = reader.pos + length;
            this.mark = reader.pos;
            reader.skip(length);
        }
        else {
            byte[] copy = new byte[length];
            reader.readBytes(copy, 0, length);
            this.data = copy;
            this.pos = 0;
            this.limit = length;
            this.mark = 0;
        }
    }

    /**
     * Used by a source's writeHeader, which copies the unread bytes starting at getPos() out of
     * getData().
     */
    int getPos() {
        return this.pos;
    }

    byte[] getData() {
        return this.data;
    }

    /**
     * Keeps position() continuous across windows: with mark 0 and pos 10, base grows by 10 and
     * mark restarts at the new pos, so position() reads the same before and after.
     */
    void attach(byte[] data, int pos, int limit) {
        this.base += (this.pos - this.mark);
        this.mark = pos;
        this.data = data;
        this.pos = pos;
        this.limit = limit;
    }

    /**
     * Passes limit - pos so the unread tail can be carried into the new window; callers then read
     * need bytes from this.pos, re-reading pos and data because attach replaces both.
     */
    private void fill(int need)
    {
        XmlWriter src;

        if ((src = this.source) == null)
            throw new Error("read out of bounds");
        src.writeHeader(this, this.limit - this.pos, need);
    }

    public void close() {
        XmlWriter src = this.source;
        if (src != null)
            src.flush();
        this.data = null;
    }

    /**
     * Adds what the source reports through getFormat; a ChunkBuffer source blocks there until its
     * total is known.
     */
    public int available() {
        int count = this.limit - this.pos;
        if (this.source != null)
            count += this.source.getFormat();
        return count;
    }

    public int position()
    {
        return this.base + (this.pos - this.mark);
    }

    public boolean hasMore()
    {
        return this.pos < this.limit ||
            (this.source != null && this.source.accepts(this));
    }

    /**
     * While the window is empty or shorter than what is left, it is used up whole and fill(1)
     * loads the next: with 3 bytes left and count 10, pos moves 3, and a new 20-byte window then
     * takes the last 7.
     */
    public void skip(int count)
    {
        int rc;

        if (count <= 0)
            return;
        while ((rc = this.limit - this.pos) == 0 ||
               (rc < count)) {
            this.pos += rc;
            count -= rc;
            fill(1);
        }
        this.pos += count;
    }

    /**
     * Forward only, to an absolute position() value; a target behind the current position throws.
     */
    public void seekTo(int position)
    {
        int need = position - position();
        if (need < 0)
            throw new IllegalArgumentException("bad position");
        skip(need);
    }

    public void rewindTo(int position)
    {
        if (position < this.base)
            throw new IllegalArgumentException("bad position");
        // The absolute position becomes an index in data: with base 100 and mark 20, position 105
        // maps to index 25; below pos it is set directly, above pos the gap is skipped.
        position = position - this.base + this.mark;
        int need = position - this.pos;
        if (need > 0)
            skip(need);
        else
            this.pos = position;
    }

    public byte readByte()
    {
        if (this.pos == this.limit) {
            fill(1);
        }
        return this.data[this.pos++];
    }

    public char readChar()
    {
        byte[] bytes;
        int pos;

        // Two bytes, low first; pos is re-read after fill because attach moves the window into
        // another array.
        pos = this.pos;
        if (pos + 2 > this.limit) {
            fill(2);
            pos = this.pos;
        }
        bytes = this.data;
        this.pos += 2;
        return (char) ( (bytes[pos] & 0xff)
                      | ((bytes[pos+1] & 0xff)  << 8) );
    }

    public short readShort()
    {
        byte[] data;

        // Same layout as readChar but signed, so FF FF gives -1.
        if (this.pos + 2 > this.limit) {
            fill(2);
        }
        data = this.data;

        return (short) ( (data[this.pos++] & 0xff)
                       | ((data[this.pos++] & 0xff) << 8) );
    }

    public int readUnsignedByte()
    {
        byte[] data;
        if (this.pos >= this.limit) {
            fill(1);
        }
        data = this.data;
        return data[this.pos++] & 0xff;
    }

    public int readUint16LEAt()
    {
        int start = this.pos;
        if (this.pos + 2 > this.limit) {
            fill(2);
            start = this.pos;
        }
        byte[] data = this.data;
        this.pos += 2;
        return (data[start] & 0xff) |
               ((data[start + 1] & 0xff) << 8);
    }

    public int readUint16BEAt()
    {
        int start = this.pos;
        if (this.pos + 2 > this.limit) {
            fill(2);
            start = this.pos;
        }
        byte[] data = this.data;
        this.pos += 2;
        return ((data[start] & 0xff) << 8) |
               (data[start + 1] & 0xff);
    }

    public int readInt32LEAt()
    {
        int start = this.pos;
        if (start + 4 > this.limit) {
            fill(4);
            start = this.pos;
        }
        byte[] data = this.data;
        this.pos += 4;
        return (data[start] & 0xff) |
               ((data[start + 1] & 0xff) << 8) |
               ((data[start + 2] & 0xff) << 16) |
               ((data[start + 3] & 0xff) << 24);
    }

    public int readInt32BEAt()
    {
        int start = this.pos;
        if (start + 4 > this.limit) {
            fill(4);
            start = this.pos;
        }
        byte[] data = this.data;
        this.pos += 4;
        return ((data[start] & 0xff) << 24) |
               ((data[start + 1] & 0xff) << 16) |
               ((data[start + 2] & 0xff) << 8) |
               (data[start + 3] & 0xff);
    }

    /**
     * The low four bytes are masked with 0xFFFFFFFFL so their sign bit stays out of the high half,
     * which is built as an int and shifted 32: 01 00 00 00 00 00 00 80 gives 0x8000000000000001.
     */
    public long readInt64LE()
    {
        int start = this.pos;
        if (start + 8 > this.limit) {
            fill(8);
            start = this.pos;
        }
        byte[] data = this.data;
        this.pos += 8;
        return (((data[start] & 0xff) |
                 ((data[start + 1] & 0xff) << 8) |
                 ((data[start + 2] & 0xff) << 16) |
                 ((data[start + 3] & 0xff) << 24)) & 0xFFFFFFFFL) |
               ((long) ((data[start + 4] & 0xff) |
                        ((data[start + 5] & 0xff) << 8) |
                        ((data[start + 6] & 0xff) << 16) |
                        (data[start + 7] << 24))) << 32;
    }

    /**
     * Big-endian base-128 as in readVarIntBE, refilling one byte at a time: 0x81 0x00 gives 128.
     */
    public int readVarInt()
    {
        int value = 0;
        byte[] data;
        do {
            if (this.pos >= this.limit) {
                fill(1);
            }
            data = this.data;
            byte b = data[this.pos++];
            if (b >= 0/*less than 128*/) {
                value = (value << 7) | b;
                break;
            }
            value = (value << 7) | (b & 0x7f);
        } while (true);
        return value;
    }

    // value of the var int minus the number of bytes it occupied
    public int readVarIntSpan()
    {
        // Example: 0x81 0x00 decodes to 128 over two bytes, so the result is 126.
        int startPosition = position();
        return readVarInt() - (position() - startPosition);
    }

    public int readAsn1Integer()
    {
        byte[] data;

        if (this.pos >= this.limit) {
            fill(1);
        }
        data = this.data;

        // Tag byte 2 is the ASN.1 INTEGER type; one length byte and 1 to 4 content bytes follow.
        if (data[this.pos++] != 2) { // 2 id integer
            throw new Error("Invalid ASN1 type");
        }

        if (this.pos >= this.limit) {
            fill(1);
        }
        data = this.data;
        // Only a single length byte is taken; a long-form length byte masks to 128 or more and
        // ends in the default error.
        int tsize = data[this.pos++] & 0xff;
        if (this.pos + tsize > this.limit) {
            fill(tsize);
        }
        data = this.data;

        // Content bytes are not sign-extended: 02 01 FF gives 255, and only a 4-byte value can
        // come out negative.
        switch (tsize) {
        case 1:
                return data[this.pos++] & 0xff;

        case 2:
                return ((data[this.pos++] & 0xff) << 8) |
                        (data[this.pos++] & 0xff);

        case 3:
                return ((data[this.pos++] & 0xff) << 16) |
                       ((data[this.pos++] & 0xff) << 8) |
                        (data[this.pos++] & 0xff);

        case 4:
                return ((data[this.pos++] & 0xff) << 24) |
                       ((data[this.pos++] & 0xff) << 16) |
                       ((data[this.pos++] & 0xff) << 8) |
                        (data[this.pos++] & 0xff);

        default:
                throw new Error("Unsupported ASN.1 integer size " + tsize);
        }
    }

    public int readAsn1Length()
    {
        byte b;

        if (this.pos >= this.limit) {
            fill(1);
        }

        // Below 0x80 the byte is the length itself; otherwise its low 7 bits count the big-endian
        // length bytes that follow, 1 to 4 supported, so 0x82 0x01 0x00 gives 256.
        if ((b = this.data[this.pos++]) < 0) {
            int tsize = b & 0x7f;
            if (this.pos + tsize > this.limit) {
                fill(tsize);
            }

            switch (tsize) {
            case 1: return this.data[this.pos++] & 0xff;

            case 2: return ((this.data[this.pos++] & 0xff) << 8) |
                            (this.data[this.pos++] & 0xff);

            case 3: return ((this.data[this.pos++] & 0xff) << 16) |
                           ((this.data[this.pos++] & 0xff) << 8) |
                            (this.data[this.pos++] & 0xff);

            case 4: return ((this.data[this.pos++] & 0xff) << 24) |
                           ((this.data[this.pos++] & 0xff) << 16) |
                           ((this.data[this.pos++] & 0xff) << 8) |
                            (this.data[this.pos++] & 0xff);

            default: throw new Error("Unsupported ASN.1 len " + tsize);
            }
        }
        return b & 0xff;
    }

    public
    void readBytes(byte[] data, int offset, int count)
    {
        int rc;

        if (count <= 0)
            return;

        // Copies what the window holds, up to count, then fill(1) loads the next window until
        // count bytes are delivered; without a source, running out throws.
        for (;;) {
            if ((rc = this.limit - this.pos) != 0) {
                if (rc > count)
                    rc = count;
                System.arraycopy(this.data, this.pos, data, offset, rc);
                this.pos += rc;
                offset += rc;
                count -= rc;
                if (count == 0)
                    return;
            }
            fill(1);
        }
    }

    /**
     * Returns false when slice can point straight into the window and true when the bytes had to
     * be copied.
     */
    public 
    boolean fillSlice(ByteSlice slice, int offset, int count)
    {
        int glength;
        byte[] buffer;

        if ((glength = this.limit - this.pos) == 0) {
            fill(1);
            glength = this.limit - this.pos;
        }

        // A negative count accepts whatever the window holds. In this zero-copy case the slice
        // ends at limit rather than after count bytes, and pos is not advanced.
        if (count < 0 || glength >= count) {
            if (this.pos >= offset) {
                slice.bytes = this.data;
                slice.offset = this.pos;
                slice.end = this.limit;
                return false;
            }
        }

        // The slice's own backing array is reused when it fits offset + count; readBytes then
        // consumes the bytes, so pos moves by count.
        if ((buffer = slice.backing) == null ||
            offset + count > buffer.length) {
            slice.backing = buffer = new byte[offset + count];
        }
        readBytes(buffer, offset, count);
        slice.bytes = buffer;
        slice.offset = offset;
        slice.end = offset + count;
        return true;
    }

    public String readUtf16(int length)
    {
        StringBuffer value = new StringBuffer(length);
        // length counts characters of two bytes each.
        while (--length >= 0) {
            value.append(readChar());
        }
        return value.toString();
    }

    public String readUtf16Z(int length)
    {
        StringBuffer value = new StringBuffer(length);
        // Stops after the first zero unit, which is consumed; the rest of the field is left
        // unread.
        while (--length >= 0) {
            char c = readChar();
            if (c == 0)
                break;
            value.append(c);
        }
        return value.toString();
    }

    public String readLatin1Chars(int length)
    {
        StringBuffer value = new StringBuffer(length);
        while (--length >= 0) {
            value.append((char) readUnsignedByte());
        }
        return value.toString();
    }

    public String readLatin1Z(int length)
    {
        StringBuffer value = new StringBuffer(length);
        while (--length >= 0) {
            char c = (char) readUnsignedByte();
            if (c == 0)
                break;
            value.append(c);
        }
        return value.toString();
    }

    private String readUtf8Text(int length, boolean forever)
    {
        StringBuffer value = new StringBuffer(length);
        // length counts bytes, not characters: each continuation byte is charged against it, and a
        // sequence running past it throws. With forever true a zero byte ends the text and is
        // consumed. Bytes 41 C3 A9 with length 3 give "Aé".
        while (--length >= 0) {
            byte b0 = readByte();
            if (b0 >= 0) {
                if (forever && b0 == 0)
                    break;
                value.append((char) b0);
            }
            else {
                char c = (char) b0;
                int b1;

                if (--length < 0 || (b1 = readByte()) >= 0 || (b1 & 0x40) != 0)
                    throw new Error("error in UTF-8 input");
                if ((c & 0x20) == 0) {
                    c = (char) (((c & 0x1F) << 6) | (b1 & 0x3F));
                    value.append(c);
                }
                else {
                    c = (char) (((c & 0xF) << 6) | (b1 & 0x3F));
                    int b2;
                    if (--length < 0 || (b2 = readByte()) >= 0 || (b2 & 0x40) != 0)
                        throw new Error("error in UTF-8 input");
                    c = (char) ((c << 6) | (b2 & 0x3F));
                    value.append(c);
                }
            }
        }
        return value.toString();
    }

    public String readUtf8Fixed(int length)
    {
        return readUtf8Text(length, false);
    }

    public String readUtf8Z(int length)
    {
        return readUtf8Text(length, true);
    }

    public String readPrefixedUtf8()
    {
        // The byte count comes first as a big-endian base-128 number.
        int length = readVarInt();
        return readUtf8Fixed(length);
    }

    public
    void writeTo(OutputStream out, int count)
        throws IOException
    {
        // Streams count bytes undecoded: first what the window holds, then the source delivers the
        // rest directly; with no source and bytes still owed it throws.
        if (count <= 0)
            return;

        int rc;

        if ((rc = this.limit - this.pos) != 0) {
            if (rc > count)
                rc = count;
            out.write(this.data, this.pos, rc);
            this.pos += rc;
            count -= rc;
            if (count == 0)
                return;
        }

        XmlWriter src;
        if ((src = this.source) == null)
            throw new Error("read out of bounds");
        src.writeTo(this, out, count);
    }

    public
    void writeTo(DataOutput out, int count)
        throws IOException
    {
        // Same as the OutputStream form, for a DataOutput.
        if (count <= 0)
            return;

        int rc;

        if ((rc = this.limit - this.pos) != 0) {
            if (rc > count)
                rc = count;
            out.write(this.data, this.pos, rc);
            this.pos += rc;
            count -= rc;
            if (count == 0)
                return;
        }

        XmlWriter src;
        if ((src = this.source) == null)
            throw new Error("read out of bounds");
        src.writeTo(this, out, count);
    }

    public
    void writeRange(int offset, int length, OutputStream out)
        throws IOException
    {
        int startPosition;
        ByteSlice slice;
        int bounds;
        boolean offset0;
        byte[] data;
        int position;
        int base;
        int rc;

        // Writes the bytes from offset to offset + length past the current position while leaving
        // the reader where it was; when the window already holds bounds bytes, fillSlice points
        // into it and nothing moves.
        slice = new ByteSlice();
        bounds = offset + length;
        startPosition = position();
        offset0 = fillSlice(slice, 0/*offset*/, bounds);
        data = slice.getBytes();
        position = slice.getOffset();
        base = slice.getLength();
        out.write(data, position + offset, length);

        // In the copy path readBytes consumed bounds bytes, so the window must be rebuilt to start
        // with them.
        if (!offset0)
            return;
        // keep the copied bytes readable again, followed by what is still unread
        if ((rc = this.limit - this.pos) > 0) {
            // Example: with bounds 10 and 14 bytes left in the window, the new array holds 24
            // bytes, the 10 copied ones first.
            byte[]  newData = new byte[base + rc];
            System.arraycopy(data, position, newData, 0, base);
            System.arraycopy(this.data, this.pos, newData, base, rc);
            data = newData;
            position = 0;
            base += rc;
        }
        // base takes the position from before the call and mark the window start, so position()
        // and rewindTo see the copied bytes as unread.
        this.data = data;
        this.pos = position;
        this.limit = base;
		this.base = startPosition;
		this.mark = position;
    }
}
