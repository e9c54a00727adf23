/*
 * Computes an MD5 digest incrementally over a caller-owned int array, so all progress between
 * calls lives in that array. Call init first, then update any number of times with byte ranges,
 * then finish once. update packs bytes little-endian into block words and calls transform whenever
 * 64 bytes have gathered. finish reuses the same buffering to add padding and the bit length, then
 * writes sixteen digest bytes.
 */
package app.crypto;

/**
 * MD5 working on a state array: words 0..15 hold the current block,
 * 16..19 the digest, 20..21 the bit count (low, high), 22 the current
 * word index and 23 the number of bytes buffered in the block.
 */
public final class Md5Digest {
    /**
     * Round-one step: mixes in the bits of c or d chosen by b, plus the message word and constant,
     * rotates left by s and adds b. The rotation uses a signed shift, so a >> (32 - s) is masked
     * with Integer.MAX_VALUE >> (31 - s), which is 2^s - 1; for s = 7 the mask is 0x7F, keeping
     * only the bits rotated out of the top.
     */
    private static int ff(int a, int b, int c, int d, int k, int s, int ti) {
        a += (k + ti + ((b & c) | (~b & d)));
        a = (a << s) | ((a >> (32 - s)) & (Integer.MAX_VALUE >> (31 - s)));
        a += b;

        return a;
    }

    /**
     * Round-two step with the same rotate-and-add, choosing bits of b or c by d.
     */
    private static int gg(int a, int b, int c, int d, int k, int s, int ti) {
        a += (k + ti + ((b & d) | (c & ~d)));
        a = (a << s) | ((a >> (32 - s)) & (Integer.MAX_VALUE >> (31 - s)));
        a += b;

        return a;
    }

    /**
     * Round-three step using the parity b ^ c ^ d.
     */
    private static int hh(int a, int b, int c, int d, int k, int s, int ti) {
        a += (k + ti + (b ^ c ^ d));
        a = (a << s) | ((a >> (32 - s)) & (Integer.MAX_VALUE >> (31 - s)));
        a += b;

        return a;
    }

    private static int ii(int a, int b, int c, int d, int k, int s, int ti) {
        a += (k + ti + (c ^ (b | ~d)));
        a = (a << s) | ((a >> (32 - s)) & (Integer.MAX_VALUE >> (31 - s)));
        a += b;

        return a;
    }

    /**
     * Runs 64 steps over block words 0..15 and adds the result into chaining words 16..19. The
     * local k plays the first register, and each group of four calls shifts which register is
     * updated, so argument order matters. Words 20..23 are left alone; callers reset the buffer
     * positions themselves.
     */
    private static void transform(int[] state) {
        int[] data = state;

        int a = data[16];
        int b = data[17];
        int c = data[18];
        int d = data[19];
        int k;

        k = ff(a, b, c, d, data[0], 7, 0xd76aa478);
        d = ff(d, k, b, c, data[1], 12, 0xe8c7b756);
        c = ff(c, d, k, b, data[2], 17, 0x242070db);
        b = ff(b, c, d, k, data[3], 22, 0xc1bdceee);

        k = ff(k, b, c, d, data[4], 7, 0xf57c0faf);
        d = ff(d, k, b, c, data[5], 12, 0x4787c62a);
        c = ff(c, d, k, b, data[6], 17, 0xa8304613);
        b = ff(b, c, d, k, data[7], 22, 0xfd469501);

        k = ff(k, b, c, d, data[8], 7, 0x698098d8);
        d = ff(d, k, b, c, data[9], 12, 0x8b44f7af);
        c = ff(c, d, k, b, data[10], 17, 0xffff5bb1);
        b = ff(b, c, d, k, data[11], 22, 0x895cd7be);

        k = ff(k, b, c, d, data[12], 7, 0x6b901122);
        d = ff(d, k, b, c, data[13], 12, 0xfd987193);
        c = ff(c, d, k, b, data[14], 17, 0xa679438e);
        b = ff(b, c, d, k, data[15], 22, 0x49b40821);

        k = gg(k, b, c, d, data[1], 5, 0xf61e2562);
        d = gg(d, k, b, c, data[6], 9, 0xc040b340);
        c = gg(c, d, k, b, data[11], 14, 0x265e5a51);
        b = gg(b, c, d, k, data[0], 20, 0xe9b6c7aa);

        k = gg(k, b, c, d, data[5], 5, 0xd62f105d);
        d = gg(d, k, b, c, data[10], 9, 0x2441453);
        c = gg(c, d, k, b, data[15], 14, 0xd8a1e681);
        b = gg(b, c, d, k, data[4], 20, 0xe7d3fbc8);

        k = gg(k, b, c, d, data[9], 5, 0x21e1cde6);
        d = gg(d, k, b, c, data[14], 9, 0xc33707d6);
        c = gg(c, d, k, b, data[3], 14, 0xf4d50d87);
        b = gg(b, c, d, k, data[8], 20, 0x455a14ed);

        k = gg(k, b, c, d, data[13], 5, 0xa9e3e905);
        d = gg(d, k, b, c, data[2], 9, 0xfcefa3f8);
        c = gg(c, d, k, b, data[7], 14, 0x676f02d9);
        b = gg(b, c, d, k, data[12], 20, 0x8d2a4c8a);

        k = hh(k, b, c, d, data[5], 4, 0xfffa3942);
        d = hh(d, k, b, c, data[8], 11, 0x8771f681);
        c = hh(c, d, k, b, data[11], 16, 0x6d9d6122);
        b = hh(b, c, d, k, data[14], 23, 0xfde5380c);

        k = hh(k, b, c, d, data[1], 4, 0xa4beea44);
        d = hh(d, k, b, c, data[4], 11, 0x4bdecfa9);
        c = hh(c, d, k, b, data[7], 16, 0xf6bb4b60);
        b = hh(b, c, d, k, data[10], 23, 0xbebfbc70);

        k = hh(k, b, c, d, data[13], 4, 0x289b7ec6);
        d = hh(d, k, b, c, data[0], 11, 0xeaa127fa);
        c = hh(c, d, k, b, data[3], 16, 0xd4ef3085);
        b = hh(b, c, d, k, data[6], 23, 0x4881d05);

        k = hh(k, b, c, d, data[9], 4, 0xd9d4d039);
        d = hh(d, k, b, c, data[12], 11, 0xe6db99e5);
        c = hh(c, d, k, b, data[15], 16, 0x1fa27cf8);
        b = hh(b, c, d, k, data[2], 23, 0xc4ac5665);

        k = ii(k, b, c, d, data[0], 6, 0xf4292244);
        d = ii(d, k, b, c, data[7], 10, 0x432aff97);
        c = ii(c, d, k, b, data[14], 15, 0xab9423a7);
        b = ii(b, c, d, k, data[5], 21, 0xfc93a039);

        k = ii(k, b, c, d, data[12], 6, 0x655b59c3);
        d = ii(d, k, b, c, data[3], 10, 0x8f0ccc92);
        c = ii(c, d, k, b, data[10], 15, 0xffeff47d);
        b = ii(b, c, d, k, data[1], 21, 0x85845dd1);

        k = ii(k, b, c, d, data[8], 6, 0x6fa87e4f);
        d = ii(d, k, b, c, data[15], 10, 0xfe2ce6e0);
        c = ii(c, d, k, b, data[6], 15, 0xa3014314);
        b = ii(b, c, d, k, data[13], 21, 0x4e0811a1);

        k = ii(k, b, c, d, data[4], 6, 0xf7537e82);
        d = ii(d, k, b, c, data[11], 10, 0xbd3af235);
        c = ii(c, d, k, b, data[2], 15, 0x2ad7d2bb);
        b = ii(b, c, d, k, data[9], 21, 0xeb86d391);

        // Adding rather than assigning carries the chaining value forward, so the digest depends
        // on every earlier block.
        data[16] += k;
        data[17] += b;
        data[18] += c;
        data[19] += d;
    }

    /**
     * Loads the starting chaining words and clears the bit count and both buffer positions; finish
     * does not reset them, so a new message needs init again.
     */
    public static void init(int[] state) {
        state[16] = 0x67452301;
        state[17] = 0xefcdab89;
        state[18] = 0x98badcfe;
        state[19] = 0x10325476;

        state[20] = 0;
        state[21] = 0;

        state[23] = 0;
        state[22] = 0;
    }

    public static void update(int[] state, byte[] buffer, int offset, int length) {
        int nByteCountHigh = 21;
        int nByteCountLow = 20;
        int nCurrentWord = 22;
        int iByteInWord = 23;
        int nBytesRemaining = length;

        // A zero length returns before the bit count is touched.
        if (nBytesRemaining == 0) {
            return;
        }

        int countLow = state[nByteCountLow];

        // The bit count grows by length * 8. Comparing old and new low words as unsigned longs
        // shows a wrap past 32 bits, which then carries into the high word.
        int countNew = countLow + (nBytesRemaining << 3);

        // carry into the high word of the bit count
        if ((countLow & 0xFFFFFFFFL) > (countNew & 0xFFFFFFFFL)) {
            state[nByteCountHigh]++;
        }

        state[nByteCountLow] += (nBytesRemaining << 3);

        do {
            int currentWord = state[nCurrentWord];
            // The low two bits of the buffered byte count tell how many bytes of the current word
            // are already filled.
            int byteInWord = state[iByteInWord] & 3;

            // first fill up a partially written word
            if (byteInWord != 0) {
                // Bytes needed to complete the word, capped by the input left; with one byte
                // buffered this is 3.
                int i = (4 - byteInWord) & 3;

                if (i > nBytesRemaining) {
                    i = nBytesRemaining;
                }

                state[iByteInWord] += i;
                nBytesRemaining -= i;

                int w = 0;

                // The cases fall through, so case i reads i bytes and places them little-endian in
                // w.
                switch (i) {
                case 0:
                    w |= (buffer[offset + 3] & 0xff) << 24;

                case 3:
                    w |= (buffer[offset + 2] & 0xff) << 16;

                case 2:
                    w |= (buffer[offset + 1] & 0xff) << 8;

                case 1:
                    w |= (buffer[offset] & 0xff);
                }

                if (i == 0) {
                    offset += 4;
                } else {
                    offset += i;
                }

                // Shifting by byteInWord * 8 puts the new bytes above those already held. OR is
                // enough because a partial word is always stored with zero high bytes.
                state[currentWord + 0] |= (w << byteInWord * 8);

                if ((state[iByteInWord] & 3) == 0) {
                    currentWord++;
                    state[nCurrentWord]++;
                }

                // If the input ends just as word 16 is reached, the block is processed now and the
                // positions restart at zero.
                if (nBytesRemaining == 0) {
                    if (currentWord < 16) {
                        return;
                    }

                    state[nCurrentWord] = 0;
                    state[iByteInWord] = 0;
                    Md5Digest.transform(state);

                    return;
                }
            }

            // Bytes still missing from the 64-byte block; with 10 buffered, 54 are copied before
            // the next transform.
            int nFirstStop = 64 - state[iByteInWord];
            int nCurrentLength = nFirstStop;

            if (nFirstStop > nBytesRemaining) {
                nCurrentLength = nBytesRemaining;
            }

            int nWordsRemaining = nCurrentLength / 4;
            int nBytesRemainder = (nCurrentLength & 3);

            for (int iCurrent = nWordsRemaining; iCurrent > 0;) {
                int idx0 = (buffer[offset + 3] & 0xff) << 24 | (buffer[offset + 2] & 0xff) << 16 | (buffer[offset + 1] & 0xff) << 8 | (buffer[offset + 0] & 0xff);

                offset += 4;
                state[currentWord + 0] = idx0;
                iCurrent--;

                currentWord++;
            }

            if (nBytesRemainder != 0) {
                int w = 0;

                switch (nBytesRemainder) {
                case 0:
                    w |= (buffer[offset + 3] & 0xff) << 24;

                case 3:
                    w |= (buffer[offset + 2] & 0xff) << 16;

                case 2:
                    w |= (buffer[offset + 1] & 0xff) << 8;

                case 1:
                    w |= (buffer[offset] & 0xff);
                }

                if (nBytesRemainder == 0) {
                    offset += 4;
                } else {
                    offset += nBytesRemainder;
                }

                // The tail becomes a new word with zero high bytes; currentWord is not advanced
                // because the word is incomplete.
                state[currentWord + 0] = w;
            }

            // block not full yet: remember the position and wait for more data
            if (nCurrentLength < nFirstStop) {
                state[nCurrentWord] = currentWord & 0xFFFF;
                state[iByteInWord] += nCurrentLength;

                return;
            }

            // Block full: reset both positions, transform, and take the bytes used off the
            // remaining count.
            state[nCurrentWord] = 0;
            state[iByteInWord] = 0;

            Md5Digest.transform(state);

            nBytesRemaining -= nFirstStop;
        } while (nBytesRemaining != 0);
    }

    /**
     * Pads the buffered block, appends the 64-bit bit count and writes the four chaining words as
     * 16 little-endian bytes at digestOffset.
     */
    public static void finish(int[] state, byte[] digestBuffer, int digestOffset) {
        int nCurrentWord = 22;
        int iByteInWord = 23;

        int i1 = state[nCurrentWord];
        int i2 = state[iByteInWord] & 3;

        // append the 0x80 padding byte
        if (i2 != 0) {
            // 0x80 goes in the first free byte of the partly filled word; with i2 = 0 it starts a
            // fresh word.
            state[i1 + 0] |= 0x80 << (i2 * 8);
        } else {
            state[i1 + 0] = 0x80;
        }

        i1 += 1;

        int i0 = 56 - state[iByteInWord];

        if (i0 <= 0) {
            // no room left for the length: pad out this block and start a new one
            for (int n = (64 - state[iByteInWord] - (4 - i2)) / 4; n != 0; n--) {
                state[i1 + 0] = 0;
                i1 += 1;
            }

            Md5Digest.transform(state);

            i1 = 0;
            i0 = 56;
        } else {
            // With 10 bytes buffered, i2 = 2 and i1 = 3, so i0 = 46 - 2 = 44: eleven zero words
            // (3..13), then the length in words 14 and 15.
            i0 -= 4 - i2;
        }

        i0 /= 4;

        for (; i0 != 0; i0--) {
            state[i1 + 0] = 0;
            i1 += 1;
        }

        // message length in bits, low word first
        state[i1 + 0] = state[20];
        i1 += 1;
        state[i1 + 0] = state[21];

        Md5Digest.transform(state);

        int offset = digestOffset;
        int w0 = state[16];

        digestBuffer[offset + 0] = (byte)w0;
        digestBuffer[offset + 1] = (byte)(w0 >> 8);
        digestBuffer[offset + 2] = (byte)(w0 >> 16);
        digestBuffer[offset + 3] = (byte)(w0 >> 24);

        w0 = state[17];
        digestBuffer[offset + 4 + 0] = (byte)w0;
        digestBuffer[offset + 4 + 1] = (byte)(w0 >> 8);
        digestBuffer[offset + 4 + 2] = (byte)(w0 >> 16);
        digestBuffer[offset + 4 + 3] = (byte)(w0 >> 24);

        w0 = state[18];
        digestBuffer[offset + 8 + 0] = (byte)w0;
        digestBuffer[offset + 8 + 1] = (byte)(w0 >> 8);
        digestBuffer[offset + 8 + 2] = (byte)(w0 >> 16);
        digestBuffer[offset + 8 + 3] = (byte)(w0 >> 24);

        w0 = state[19];
        digestBuffer[offset + 12 + 0] = (byte)w0;
        digestBuffer[offset + 12 + 1] = (byte)(w0 >> 8);
        digestBuffer[offset + 12 + 2] = (byte)(w0 >> 16);
        digestBuffer[offset + 12 + 3] = (byte)(w0 >> 24);
    }
}
