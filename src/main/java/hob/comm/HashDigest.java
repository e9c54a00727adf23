/*
 * Computes an MD4 digest incrementally in a caller-owned int array that holds both the block being
 * filled and the running state, so no object is allocated. Callers run init once, then update any
 * number of times with byte ranges, then finish, which pads the message, appends the 64-bit bit
 * length and writes the 16-byte result. Input bytes are packed little-endian into sixteen block
 * words, and each full 64-byte block is folded into the four state words by transform. After
 * finish the array holds a spent state, so it must go through init again before reuse.
 */
package hob.comm;

// data layout: [0..15] block words, [16..19] digest state, [20..21] bit count,
// [22] word index in block, [23] bytes in block
public final class HashDigest {

    // one MD4 compression over the 16 buffered words
    private static void transform(int data[]) {
        // Works on local copies of the four state words and adds them back at the end, so block
        // words 0..15 are only read. Round one uses the selection function written as ((y ^ z) &
        // x) ^ z, round two the majority function with 0x5a827999, and round three the parity
        // function with 0x6ed9eba1.
        int a = data[16];
        int b = data[17];
        int c = data[18];
        int d = data[19];
        a += data[0];
        a += 0x0 + ((c ^ d) & b ^ d);
        // a << 3 | a >>> 29 is a 32-bit rotate left by 3; the unsigned shift keeps the sign bit
        // from spreading into the low bits.
        a = a << 3 | a >>> 29;
        d += data[1];
        d += 0x0 + ((b ^ c) & a ^ c);
        d = d << 7 | d >>> 25;
        c += data[2];
        c += 0x0 + ((a ^ b) & d ^ b);
        c = c << 11 | c >>> 21;
        b += data[3];
        b += 0x0 + ((d ^ a) & c ^ a);
        b = b << 19 | b >>> 13;
        a += data[4];
        a += 0x0 + ((c ^ d) & b ^ d);
        a = a << 3 | a >>> 29;
        d += data[5];
        d += 0x0 + ((b ^ c) & a ^ c);
        d = d << 7 | d >>> 25;
        c += data[6];
        c += 0x0 + ((a ^ b) & d ^ b);
        c = c << 11 | c >>> 21;
        b += data[7];
        b += 0x0 + ((d ^ a) & c ^ a);
        b = b << 19 | b >>> 13;
        a += data[8];
        a += 0x0 + ((c ^ d) & b ^ d);
        a = a << 3 | a >>> 29;
        d += data[9];
        d += 0x0 + ((b ^ c) & a ^ c);
        d = d << 7 | d >>> 25;
        c += data[10];
        c += 0x0 + ((a ^ b) & d ^ b);
        c = c << 11 | c >>> 21;
        b += data[11];
        b += 0x0 + ((d ^ a) & c ^ a);
        b = b << 19 | b >>> 13;
        a += data[12];
        a += 0x0 + ((c ^ d) & b ^ d);
        a = a << 3 | a >>> 29;
        d += data[13];
        d += 0x0 + ((b ^ c) & a ^ c);
        d = d << 7 | d >>> 25;
        c += data[14];
        c += 0x0 + ((a ^ b) & d ^ b);
        c = c << 11 | c >>> 21;
        b += data[15];
        b += 0x0 + ((d ^ a) & c ^ a);
        b = b << 19 | b >>> 13;
        // Round two reads the words column by column: 0, 4, 8, 12, then 1, 5, 9, 13, and so on.
        a += data[0];
        a += 0x5a827999 + (b & c | b & d | c & d);
        a = a << 3 | a >>> 29;
        d += data[4];
        d += 0x5a827999 + (a & b | a & c | b & c);
        d = d << 5 | d >>> 27;
        c += data[8];
        c += 0x5a827999 + (d & a | d & b | a & b);
        c = c << 9 | c >>> 23;
        b += data[12];
        b += 0x5a827999 + (c & d | c & a | d & a);
        b = b << 13 | b >>> 19;
        a += data[1];
        a += 0x5a827999 + (b & c | b & d | c & d);
        a = a << 3 | a >>> 29;
        d += data[5];
        d += 0x5a827999 + (a & b | a & c | b & c);
        d = d << 5 | d >>> 27;
        c += data[9];
        c += 0x5a827999 + (d & a | d & b | a & b);
        c = c << 9 | c >>> 23;
        b += data[13];
        b += 0x5a827999 + (c & d | c & a | d & a);
        b = b << 13 | b >>> 19;
        a += data[2];
        a += 0x5a827999 + (b & c | b & d | c & d);
        a = a << 3 | a >>> 29;
        d += data[6];
        d += 0x5a827999 + (a & b | a & c | b & c);
        d = d << 5 | d >>> 27;
        c += data[10];
        c += 0x5a827999 + (d & a | d & b | a & b);
        c = c << 9 | c >>> 23;
        b += data[14];
        b += 0x5a827999 + (c & d | c & a | d & a);
        b = b << 13 | b >>> 19;
        a += data[3];
        a += 0x5a827999 + (b & c | b & d | c & d);
        a = a << 3 | a >>> 29;
        d += data[7];
        d += 0x5a827999 + (a & b | a & c | b & c);
        d = d << 5 | d >>> 27;
        c += data[11];
        c += 0x5a827999 + (d & a | d & b | a & b);
        c = c << 9 | c >>> 23;
        b += data[15];
        b += 0x5a827999 + (c & d | c & a | d & a);
        b = b << 13 | b >>> 19;
        // Round three reads the words in the order 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11,
        // 7, 15.
        a += data[0];
        a += 0x6ed9eba1 + (b ^ c ^ d);
        a = a << 3 | a >>> 29;
        d += data[8];
        d += 0x6ed9eba1 + (a ^ b ^ c);
        d = d << 9 | d >>> 23;
        c += data[4];
        c += 0x6ed9eba1 + (d ^ a ^ b);
        c = c << 11 | c >>> 21;
        b += data[12];
        b += 0x6ed9eba1 + (c ^ d ^ a);
        b = b << 15 | b >>> 17;
        a += data[2];
        a += 0x6ed9eba1 + (b ^ c ^ d);
        a = a << 3 | a >>> 29;
        d += data[10];
        d += 0x6ed9eba1 + (a ^ b ^ c);
        d = d << 9 | d >>> 23;
        c += data[6];
        c += 0x6ed9eba1 + (d ^ a ^ b);
        c = c << 11 | c >>> 21;
        b += data[14];
        b += 0x6ed9eba1 + (c ^ d ^ a);
        b = b << 15 | b >>> 17;
        a += data[1];
        a += 0x6ed9eba1 + (b ^ c ^ d);
        a = a << 3 | a >>> 29;
        d += data[9];
        d += 0x6ed9eba1 + (a ^ b ^ c);
        d = d << 9 | d >>> 23;
        c += data[5];
        c += 0x6ed9eba1 + (d ^ a ^ b);
        c = c << 11 | c >>> 21;
        b += data[13];
        b += 0x6ed9eba1 + (c ^ d ^ a);
        b = b << 15 | b >>> 17;
        a += data[3];
        a += 0x6ed9eba1 + (b ^ c ^ d);
        a = a << 3 | a >>> 29;
        d += data[11];
        d += 0x6ed9eba1 + (a ^ b ^ c);
        d = d << 9 | d >>> 23;
        c += data[7];
        c += 0x6ed9eba1 + (d ^ a ^ b);
        c = c << 11 | c >>> 21;
        b += data[15];
        b += 0x6ed9eba1 + (c ^ d ^ a);
        b = b << 15 | b >>> 17;
        // Feed-forward: the new state is the old state plus the round output, modulo 2^32 through
        // int wraparound.
        data[16] += a;
        data[17] += b;
        data[18] += c;
        data[19] += d;
    }

    /**
     * Must be called before update. data needs at least 24 ints.
     */
    public static void init(int data[]) {
        // update treats words 20..23 as running totals, so they must start at zero along with the
        // four MD4 starting words.
        data[16] = 0x67452301;
        data[17] = 0xefcdab89;
        data[18] = 0x98badcfe;
        data[19] = 0x10325476;
        data[21] = data[20] = 0;
        data[22] = data[23] = 0;
    }

    public static void update(int data[], byte buffer[], int offset, int size) {
        // An empty range changes nothing, not even the bit count.
        if (size == 0) {
            return;
        } else {
            // Adds the length in bits to the 64-bit count held as low word data[20] and high word
            // data[21]. A carry shows up when the unsigned low word shrinks: for example,
            // 0xFFFFFFF8 plus 16 bits gives 0x00000008, so the high word gains one.
            int bits = size << 3;
            if (((long) data[20] & 0xffffffffL) > ((long) data[20] + (long) bits & 0xffffffffL))
                data[21]++;
            data[20] += bits;
            int pos = offset;
            do {
                // idx is the block word being filled, and data[23] counts the bytes in the block
                // (0..63). The low two bits of data[23] give the bytes already used in word idx.
                int idx = data[22] + 0;
                int used = data[23] & 3;
                // First tops up a partly filled word so that later bytes land on word boundaries.
                // The word's unused high bytes are zero because it was first written by plain
                // assignment, which is what makes the OR below correct.
                if (used != 0) {
                    // fill is the number of bytes that completes the word: used 1 gives 3 and used
                    // 3 gives 1, then it is clipped to the input left.
                    int fill = 4 - used & 3;
                    if (fill > size)
                        fill = size;
                    data[23] += fill;
                    size -= fill;
                    int part = 0;
                    // The cases fall through on purpose, gathering bytes little-endian: with fill
                    // 2, buffer[pos + 1] goes to bits 8..15 and buffer[pos] to bits 0..7.
                    switch (fill) {
                        case 0:
                            part |= ((short) buffer[pos + 3] & 0xff) << 8 << 16;
                        case 3:
                            part |= ((short) buffer[pos + 2] & 0xff) << 8 << 8;
                        case 2:
                            part |= ((short) buffer[pos + 1] & 0xff) << 8 & 0xffff;
                        case 1:
                            part |= (short) buffer[pos] & 0xff & 0xffff;
                            break;
                    }
                    if (fill == 0)
                        pos += 4;
                    else
                        pos += fill;
                    // Places the new bytes above the used ones; with used 2 and fill 2 they occupy
                    // bits 16..31.
                    data[0 + idx] |= part << used * 8;
                    if ((data[23] & 3) == 0) {
                        idx++;
                        data[22]++;
                    }
                    // If the input ends exactly as the sixteenth word is completed, the block is
                    // compressed now so the counters return to zero.
                    if (size == 0) {
                        if (idx < 16) {
                            break;
                        } else {
                            data[22] = 0;
                            data[23] = 0;
                            transform(data);
                            break;
                        }
                    }
                }
                // space is what the block can still take; count is the part of the input copied in
                // this pass.
                int space = 64 - data[23];
                int count = space;
                if (space > size)
                    count = size;
                int words = count / 4;
                int rest = count & 3;
                // Whole words are built with buffer[pos] as the least significant byte and stored
                // by plain assignment, overwriting stale block contents.
                while (words > 0) {
                    int word = buffer[pos + 3] & 0xff;
                    word <<= 8;
                    word |= buffer[pos + 2] & 0xff;
                    word <<= 8;
                    word |= buffer[pos + 1] & 0xff;
                    word <<= 8;
                    word |= buffer[pos] & 0xff;
                    pos += 4;
                    data[0 + idx] = word;
                    idx++;
                    words--;
                }
                // Up to three trailing bytes go into a fresh word with zero high bytes, which the
                // partial path completes on the next call.
                if (rest != 0) {
                    int tail = 0;
                    switch (rest) {
                        case 0:
                            tail |= ((short) buffer[pos + 3] & 0xff) << 8 << 16;
                        case 3:
                            tail |= ((short) buffer[pos + 2] & 0xff) << 8 << 8;
                        case 2:
                            tail |= ((short) buffer[pos + 1] & 0xff) << 8 & 0xffff;
                        case 1:
                            tail |= (short) buffer[pos] & 0xff & 0xffff;
                            break;
                    }
                    if (rest == 0)
                        pos += 4;
                    else
                        pos += rest;
                    data[0 + idx] = tail;
                }
                // Input that does not fill the block is only recorded: idx is stored back and the
                // byte count grows. Nothing is compressed until 64 bytes are present.
                if (count < space) {
                    data[22] = idx & 0xffff;
                    data[23] += count;
                    break;
                }
                // Block full: reset the counters, compress, and loop over the rest. Subtracting
                // space is correct here because count equals space.
                data[22] = 0;
                data[23] = 0;
                transform(data);
                size -= space;
            } while (size != 0);
            return;
        }
    }

    public static void finish(int data[], byte buffer[], int offset) {
        // Appends the 0x80 marker right after the last message byte, either into the partial word
        // at byte position used or as a fresh word.
        int idx = data[22] + 0;
        int used = data[23] & 3;
        if (used != 0)
            data[0 + idx] |= 128 << used * 8;
        else
            data[0 + idx] = 128;
        idx++;
        // pad is the number of zero bytes needed so the length fits in words 14 and 15. Example:
        // with 5 bytes buffered, 0x80 goes to byte 5 of word 1 and idx becomes 2; pad is 56 - 5 -
        // 3 = 48, giving twelve zero words at 2..13.
        int pad = 56 - data[23];
        // With 56 or more bytes buffered the length no longer fits, so this block is zero-filled
        // and compressed, and a block of 56 zero bytes follows. Example: 56 bytes leave word 15
        // free, and pad is 64 - 56 - 4 = 4, which is one zero word.
        if (pad <= 0) {
            pad = 64 - data[23] - (4 - used);
            pad /= 4;
            while (pad != 0) {
                data[0 + idx] = 0;
                idx++;
                pad--;
            }
            transform(data);
            idx = 0;
            pad = 56;
        } else {
            pad -= 4 - used;
        }
        pad /= 4;
        while (pad != 0) {
            data[0 + idx] = 0;
            idx++;
            pad--;
        }

        // Words 14 and 15 receive the low and high halves of the bit count, followed by the last
        // compression.
        data[0 + idx] = data[20];
        idx++;
        data[0 + idx] = data[21];
        transform(data);
        // Writes the four state words little-endian as 16 bytes, so buffer needs room up to offset
        // + 16.
        buffer[offset] = (byte) (data[16] & 0xff);
        buffer[offset + 1] = (byte) (data[16] >> 8 & 0xff);
        buffer[offset + 2] = (byte) (data[16] >> 16 & 0xff);
        buffer[offset + 3] = (byte) (data[16] >> 24 & 0xff);
        buffer[offset + 4] = (byte) (data[17] & 0xff);
        buffer[offset + 4 + 1] = (byte) (data[17] >> 8 & 0xff);
        buffer[offset + 4 + 2] = (byte) (data[17] >> 16 & 0xff);
        buffer[offset + 4 + 3] = (byte) (data[17] >> 24 & 0xff);
        buffer[offset + 8] = (byte) (data[18] & 0xff);
        buffer[offset + 8 + 1] = (byte) (data[18] >> 8 & 0xff);
        buffer[offset + 8 + 2] = (byte) (data[18] >> 16 & 0xff);
        buffer[offset + 8 + 3] = (byte) (data[18] >> 24 & 0xff);
        buffer[offset + 12] = (byte) (data[19] & 0xff);
        buffer[offset + 12 + 1] = (byte) (data[19] >> 8 & 0xff);
        buffer[offset + 12 + 2] = (byte) (data[19] >> 16 & 0xff);
        buffer[offset + 12 + 3] = (byte) (data[19] >> 24 & 0xff);
    }
}
