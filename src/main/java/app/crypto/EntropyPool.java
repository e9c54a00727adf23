/*
 * Computes a SHA-256 digest over bytes fed in pieces, keeping all progress in a caller-owned int
 * array so that the static methods share nothing else. init sets the starting digest and clears
 * the counts. update adds to the 64-bit bit count and passes bytes one at a time to putByte, which
 * runs transform whenever a 64-byte block fills. finish pads, appends the length and writes the
 * digest big endian. finish leaves the digest words in place, so a new digest needs init again.
 */
package app.crypto;

/**
 * Condenses gathered entropy into 32 bytes with SHA-256 (FIPS 180), working
 * on a state array of 27 words: 0..15 hold the current block, 16..23 the
 * digest, 24..25 the bit count (low, high) and 26 the number of bytes
 * buffered in the block.
 */
public final class EntropyPool {
    /**
     * Round constants, one added in each of the 64 rounds of transform.
     */
    private static final int[] K = {
        0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
        0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
        0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
        0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
    };

    public static void init(int[] pool) {
        pool[16] = 0x6a09e667;
        pool[17] = 0xbb67ae85;
        pool[18] = 0x3c6ef372;
        pool[19] = 0xa54ff53a;
        pool[20] = 0x510e527f;
        pool[21] = 0x9b05688c;
        pool[22] = 0x1f83d9ab;
        pool[23] = 0x5be0cd19;
        pool[24] = 0;
        pool[25] = 0;
        pool[26] = 0;
    }

    public static void update(int[] pool, byte[] buffer, int offset, int length) {
        // length << 3 drops the top three bits of length, which reach the high word through length
        // >>> 29; for example, length 0x20000000 gives bits 0 and adds 1 to pool[25].
        int bits = length << 3;
        // Compared as unsigned longs: a sum above 0xffffffff means the low word wrapped, so it
        // carries one into the high word.
        if ((pool[24] & 0xffffffffL) + (bits & 0xffffffffL) > 0xffffffffL) {
            pool[25]++;
        }
        pool[24] += bits;
        pool[25] += length >>> 29;
        for (int i = 0; i < length; i++) {
            putByte(pool, buffer[offset + i]);
        }
    }

    /**
     * Writes the 32-byte digest to output[offset].
     */
    public static void finish(int[] pool, byte[] output, int offset) {
        // The count is saved before padding because padding bytes must not be counted.
        int low = pool[24];
        int high = pool[25];
        putByte(pool, (byte) 0x80);
        // With 3 bytes buffered, 0x80 makes 4 and 52 zeros reach 56; with 60 buffered, the zeros
        // fill the block, transform runs and 56 more zeros follow.
        while (pool[26] != 56) {
            putByte(pool, (byte) 0);
        }
        // Bytes 56..63 of the last block take the bit count, high word first.
        pool[14] = high;
        pool[15] = low;
        transform(pool);
        pool[26] = 0;
        for (int i = 0; i < 8; i++) {
            int w = pool[16 + i];
            output[offset + 4 * i] = (byte) (w >> 24);
            output[offset + 4 * i + 1] = (byte) (w >> 16);
            output[offset + 4 * i + 2] = (byte) (w >> 8);
            output[offset + 4 * i + 3] = (byte) w;
        }
    }

    // adds one byte to the block, big-endian within each word
    private static void putByte(int[] pool, byte b) {
        int n = pool[26];
        // The first byte of a word clears it, since the word still holds data from the previous
        // block.
        if ((n & 3) == 0) {
            pool[n >> 2] = 0;
        }
        // For example, byte 5 of the block lands in word 1 at shift 16.
        pool[n >> 2] |= (b & 0xff) << (24 - 8 * (n & 3));
        if (++n == 64) {
            transform(pool);
            n = 0;
        }
        pool[26] = n;
    }

    private static void transform(int[] pool) {
        // Expands the 16 block words into 64 schedule words, one for each round.
        int[] w = new int[64];
        System.arraycopy(pool, 0, w, 0, 16);
        for (int t = 16; t < 64; t++) {
            int x = w[t - 15];
            int y = w[t - 2];
            int s0 = (x >>> 7 | x << 25) ^ (x >>> 18 | x << 14) ^ (x >>> 3);
            int s1 = (y >>> 17 | y << 15) ^ (y >>> 19 | y << 13) ^ (y >>> 10);
            w[t] = w[t - 16] + s0 + w[t - 7] + s1;
        }
        int a = pool[16];
        int b = pool[17];
        int c = pool[18];
        int d = pool[19];
        int e = pool[20];
        int f = pool[21];
        int g = pool[22];
        int h = pool[23];
        for (int t = 0; t < 64; t++) {
            int s1 = (e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7);
            int t1 = h + s1 + ((e & f) ^ (~e & g)) + K[t] + w[t];
            int s0 = (a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10);
            int t2 = s0 + ((a & b) ^ (a & c) ^ (b & c));
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        // Adding the round results onto the previous digest chains this block to all earlier ones.
        pool[16] += a;
        pool[17] += b;
        pool[18] += c;
        pool[19] += d;
        pool[20] += e;
        pool[21] += f;
        pool[22] += g;
        pool[23] += h;
    }
}
