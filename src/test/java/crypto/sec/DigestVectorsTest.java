/*
 * Checks the MD5 and SHA-1 digest classes against the published test vectors. Each input is fed in
 * pieces of several sizes, so 4-byte word and 64-byte block borders fall both inside and between
 * append calls. One instance is reused for every vector at a given piece size, so the vectors also
 * check that reset clears earlier input.
 */
package crypto.sec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestVectorsTest {

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Appends the text in pieces of the given size, crossing word and block borders. */
    static String digest(ProtocolBuffer d, String text, int piece) {
        byte[] b = text.getBytes();
        // Clears what the previous vector left in the same instance.
        d.reset();
        for (int i = 0; i < b.length; i += piece)
            d.append(b, i, Math.min(piece, b.length - i));
        return hex(d.toBytes());
    }

    static final String DIGITS =
        "12345678901234567890123456789012345678901234567890123456789012345678901234567890";

    /** RFC 1321, appendix A.5. */
    @Test
    public void md5TestSuite() {
        for (int piece : new int[] {1, 3, 7, 64, 100}) {
            ProtocolBuffer md5 = new IntStateDigest16Alt();
            assertEquals("d41d8cd98f00b204e9800998ecf8427e", digest(md5, "", piece));
            assertEquals("900150983cd24fb0d6963f7d28e17f72", digest(md5, "abc", piece));
            assertEquals("d174ab98d277d9f5a5611c2c9f419d9f", digest(md5,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", piece));
            // 80 bytes: with piece 64 the first append fills exactly one block and the second adds
            // 16 bytes.
            assertEquals("57edf4a22be3c955ac49da2e2107b67a", digest(md5, DIGITS, piece));
        }
    }

    /** FIPS 180 examples: one block, two blocks, one million 'a'. */
    @Test
    public void sha1Examples() {
        for (int piece : new int[] {1, 5, 64}) {
            ProtocolBuffer sha = new IntStateDigest20();
            assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", digest(sha, "abc", piece));
            assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", digest(sha,
                "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq", piece));
        }
        char[] a = new char[1000000];
        java.util.Arrays.fill(a, 'a');
        // 4099 is not a multiple of 4 or 64, so pieces end mid-word and mid-block: 243 pieces of
        // 4099 cover 996057 bytes and a last piece of 3943 ends the input.
        assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f",
            digest(new IntStateDigest20(), new String(a), 4099));
    }
}
