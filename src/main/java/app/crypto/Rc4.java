/*
 * Runs the RC4 key schedule and keystream over a 258-byte caller-owned state array that also
 * carries the i and j indices between calls. setupKey must run first; process then XORs keystream
 * into data and saves the advanced indices, so repeated calls continue one stream. Both loops are
 * unrolled, setupKey by four swaps per pass and process by seven bytes.
 */
package app.crypto;

/**
 * RC4 with the state held in a byte array: bytes 0 and 1 are the
 * i and j indices, bytes 2..257 the permutation.
 */
public final class Rc4 {
    /**
     * Fills the permutation with 0..255, clears both indices, then for each position adds its
     * value and the next key byte to y and swaps it with position y. The key is read cyclically
     * from key[offset .. offset + length), so length must be positive; a 5-byte key is used as
     * bytes 0..4 again and again.
     */
    public static void setupKey(byte[] state, byte[] key, int offset, int length) {
        int keyOffset = offset;
        int keyLimit = offset + length;
        int y = 0;

        for (int i = 0; i < 256; i++) {
            state[i + 2] = (byte)(i & 0xff);
        }

        state[0] = 0;
        state[1] = 0;

        for (int i = 0; i < 256; i += 4) {
            // a keeps the value from before the swap; & 0xff turns Java's signed byte into 0..255.
            int a = state[i + 0 + 2];

            y = (y + (a & 0xff) + (key[keyOffset] & 0xff)) & 0xff;
            keyOffset++;

            if (keyOffset == keyLimit) {
                keyOffset = offset;
            }

            state[i + 0 + 2] = state[y + 2];
            state[y + 2] = (byte)a;

            a = state[i + 1 + 2];
            y = (y + (a & 0xff) + (key[keyOffset] & 0xff)) & 0xff;
            keyOffset++;

            if (keyOffset == keyLimit) {
                keyOffset = offset;
            }

            state[i + 1 + 2] = state[y + 2];
            state[y + 2] = (byte)a;

            a = state[i + 2 + 2];
            y = (y + (a & 0xff) + (key[keyOffset] & 0xff)) & 0xff;
            keyOffset++;

            if (keyOffset == keyLimit) {
                keyOffset = offset;
            }

            state[i + 2 + 2] = state[y + 2];
            state[y + 2] = (byte)a;

            a = state[i + 3 + 2];
            y = (y + (a & 0xff) + (key[keyOffset] & 0xff)) & 0xff;
            keyOffset++;

            if (keyOffset == keyLimit) {
                keyOffset = offset;
            }

            state[i + 3 + 2] = state[y + 2];
            state[y + 2] = (byte)a;
        }
    }

    /**
     * XORs dataLength bytes with keystream into result; encrypting and decrypting are the same
     * call. Each input byte is read before its output is written, so data and result may share one
     * range.
     */
    public static void process(byte[] data, int dataOffset, int dataLength, byte[] result, int resultOffset, byte[] cipherState) {
        int limit = dataLength;
        int dataIndex = dataOffset;
        int resultIndex = resultOffset;

        if (limit == 0) {
            return;
        }

        int x = cipherState[0] & 0xff;
        int y = cipherState[1] & 0xff;

        do {
            // Each step advances x, adds S[x] to y, swaps S[x] and S[y], and outputs S[(S[x] +
            // S[y]) & 0xff]; a holds the old S[x], now in S[y].
            x = (x + 1) & 0xff;

            int a = cipherState[x + 2] & 0xff;

            y = (y + a) & 0xff;
            cipherState[x + 2] = cipherState[y + 2];
            cipherState[y + 2] = (byte)(a & 0xff);
            a += cipherState[x + 2] & 0xff;

            result[resultIndex++] = (byte)(cipherState[(a & 0xff) + 2] ^ data[dataIndex++]);

            // The count is checked after every byte; 10 bytes take one full pass of seven, then
            // three steps of the next.
            if (--limit == 0) {
                break;
            }

            x = (x + 1) & 0xff;
            a = (cipherState[x + 2] & 0xff);

            y = (y + a) & 0xff;
            cipherState[x + 2] = cipherState[y + 2];
            cipherState[y + 2] = (byte)(a & 0xff);
            a += cipherState[x + 2] & 0xff;

            result[resultIndex++] = (byte)(cipherState[(a & 0xff) + 2] ^ data[dataIndex++]);

            if (--limit == 0) {
                break;
            }

            x = (x + 1) & 0xff;
            a = cipherState[x + 2] & 0xff;

            y = (y + a) & 0xff;
            cipherState[x + 2] = cipherState[y + 2];
            cipherState[y + 2] = (byte)(a & 0xff);
            a += cipherState[x + 2] & 0xff;

            result[resultIndex++] = (byte)(cipherState[(a & 0xff) + 2] ^ data[dataIndex++]);

            if (--limit == 0) {
                break;
            }

            x = (x + 1) & 0xff;
            a = cipherState[x + 2] & 0xff;

            y = (y + a) & 0xff;
            cipherState[x + 2] = cipherState[y + 2];
            cipherState[y + 2] = (byte)(a & 0xff);
            a += cipherState[x + 2] & 0xff;

            result[resultIndex++] = (byte)(cipherState[(a & 0xff) + 2] ^ data[dataIndex++]);

            if (--limit == 0) {
                break;
            }

            x = (x + 1) & 0xff;
            a = cipherState[x + 2] & 0xff;

            y = (y + a) & 0xff;
            cipherState[x + 2] = cipherState[y + 2];
            cipherState[y + 2] = (byte)(a & 0xff);
            a += cipherState[x + 2] & 0xff;

            result[resultIndex++] = (byte)(cipherState[(a & 0xff) + 2] ^ data[dataIndex++]);

            if (--limit == 0) {
                break;
            }

            x = (x + 1) & 0xff;
            a = cipherState[x + 2] & 0xff;

            y = (y + a) & 0xff;
            cipherState[x + 2] = cipherState[y + 2];
            cipherState[y + 2] = (byte)(a & 0xff);
            a += cipherState[x + 2] & 0xff;

            result[resultIndex++] = (byte)(cipherState[(a & 0xff) + 2] ^ data[dataIndex++]);

            if (--limit == 0) {
                break;
            }

            x = (x + 1) & 0xff;
            a = cipherState[x + 2] & 0xff;

            y = (y + a) & 0xff;
            cipherState[x + 2] = cipherState[y + 2];
            cipherState[y + 2] = (byte)(a & 0xff);
            a += cipherState[x + 2] & 0xff;

            result[resultIndex++] = (byte)(cipherState[(a & 0xff) + 2] ^ data[dataIndex++]);
        } while (--limit != 0);

        // Saving x and y lets the next call continue the same keystream.
        cipherState[0] = (byte)(x & 0xff);
        cipherState[1] = (byte)(y & 0xff);
    }
}
