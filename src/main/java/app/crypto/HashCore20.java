/*
 * Computes a SHA-1 digest over bytes fed in pieces, in the same pattern as EntropyPool. A
 * caller-owned state array carries all progress; update counts bits and buffers bytes through
 * putByte, with transform run on each full 64-byte block. finish pads, appends the bit count and
 * writes 20 digest bytes big endian. init must run before the first update, and again before the
 * array is reused.
 */
package app.crypto;

/**
 * SHA-1 (FIPS 180) working on a state array: words 0..15 hold the current
 * block, 16..20 the digest, 21..22 the bit count (low, high) and 23 the
 * number of bytes buffered in the block.
 */
public final class HashCore20 {

    public static void init(int[] state) {
        state[16] = 0x67452301;
        state[17] = 0xefcdab89;
        state[18] = 0x98badcfe;
        state[19] = 0x10325476;
        state[20] = 0xc3d2e1f0;
        state[21] = 0;
        state[22] = 0;
        state[23] = 0;
    }

    public static void update(int[] state, byte[] buffer, int offset, int length) {
        int bits = length << 3;
        // Unsigned carry of the low bit count into the high word; the three bits lost by length <<
        // 3 are added through length >>> 29.
        if ((state[21] & 0xffffffffL) + (bits & 0xffffffffL) > 0xffffffffL) {
            state[22]++;
        }
        state[21] += bits;
        state[22] += length >>> 29;
        for (int i = 0; i < length; i++) {
            putByte(state, buffer[offset + i]);
        }
    }

    public static void finish(int[] state, byte[] digestBuffer, int digestOffset) {
        int low = state[21];
        int high = state[22];
        putByte(state, (byte) 0x80);
        // Pads to 56 buffered bytes so that the last block ends with the 64-bit count; when fewer
        // than 8 bytes are free after 0x80, transform runs on the way.
        while (state[23] != 56) {
            putByte(state, (byte) 0);
        }
        state[14] = high;
        state[15] = low;
        transform(state);
        state[23] = 0;
        for (int i = 0; i < 5; i++) {
            int w = state[16 + i];
            digestBuffer[digestOffset + 4 * i] = (byte) (w >> 24);
            digestBuffer[digestOffset + 4 * i + 1] = (byte) (w >> 16);
            digestBuffer[digestOffset + 4 * i + 2] = (byte) (w >> 8);
            digestBuffer[digestOffset + 4 * i + 3] = (byte) w;
        }
    }

    // adds one byte to the block, big-endian within each word
    private static void putByte(int[] state, byte b) {
        int n = state[23];
        // Clears a word when its first byte arrives, as it still holds the previous block.
        if ((n & 3) == 0) {
            state[n >> 2] = 0;
        }
        state[n >> 2] |= (b & 0xff) << (24 - 8 * (n & 3));
        if (++n == 64) {
            transform(state);
            n = 0;
        }
        state[23] = n;
    }

    private static void transform(int[] state) {
        int[] w = new int[80];
        System.arraycopy(state, 0, w, 0, 16);
        // Each further schedule word is the XOR of four earlier ones, rotated left by one bit.
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }
        int a = state[16];
        int b = state[17];
        int c = state[18];
        int d = state[19];
        int e = state[20];
        for (int t = 0; t < 80; t++) {
            int f;
            // The 80 rounds fall into four groups of 20, each with its own mixing function and
            // added constant.
            if (t < 20) {
                f = ((b & c) | (~b & d)) + 0x5a827999;
            } else if (t < 40) {
                f = (b ^ c ^ d) + 0x6ed9eba1;
            } else if (t < 60) {
                f = ((b & c) | (b & d) | (c & d)) + 0x8f1bbcdc;
            } else {
                f = (b ^ c ^ d) + 0xca62c1d6;
            }
            int tmp = (a << 5 | a >>> 27) + f + e + w[t];
            e = d;
            d = c;
            // b is rotated left by 30 as it moves into c.
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }
        // Adding onto the previous digest chains each block to the ones before it.
        state[16] += a;
        state[17] += b;
        state[18] += c;
        state[19] += d;
        state[20] += e;
    }
}
