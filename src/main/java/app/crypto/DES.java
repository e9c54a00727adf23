package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on single blocks, handed on to the JDK's cipher. setKey keeps the
 * 8 key bytes in the first two words of the schedule; a block is two
 * words holding bytes 0..3 and 4..7, least significant byte first.
 */
public final class DES {

    /**
     * Stores the key at schedule[scheduleOffset]. Returns 0, or -1 if the
     * key is too short.
     */
    public static int setKey(byte[] key, int keyOffset, int[] schedule, int scheduleOffset) {
        // Fewer than 8 bytes from keyOffset leave the schedule untouched.
        if (key.length - keyOffset < 8) {
            return -1;
        }
        // Key bytes 0..3 go into the first word, least significant byte first.
        schedule[scheduleOffset] = readLE32(key, keyOffset);
        schedule[scheduleOffset + 1] = readLE32(key, keyOffset + 4);
        return 0;
    }

    /**
     * Encrypts (mode 0) or decrypts (any other mode) the block in place
     * under the key stored by setKey.
     */
    public static void encryptBlock(int[] block, int[] schedule, int mode) {
        // Only schedule[0] and schedule[1] are read, so the key must have been stored at offset 0.
        byte[] key = new byte[8];
        byte[] data = new byte[8];
        writeLE32(key, 0, schedule[0]);
        writeLE32(key, 4, schedule[1]);
        writeLE32(data, 0, block[0]);
        writeLE32(data, 4, block[1]);
        try {
            // A new cipher per block means no state is kept between calls.
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "DES"));
            // Exactly 8 bytes are processed in place, with no padding.
            cipher.doFinal(data, 0, 8, data, 0);
        } catch (java.security.GeneralSecurityException e) {
            // Checked security exceptions become an unchecked IllegalStateException.
            throw new IllegalStateException("DES not available: " + e);
        }
        block[0] = readLE32(data, 0);
        block[1] = readLE32(data, 4);
        // The local key copy is zeroed after use; the schedule still holds the key.
        java.util.Arrays.fill(key, (byte) 0);
    }

    private static int readLE32(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    private static void writeLE32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
