/*
 * Checks the crypto code against answers that can be worked out independently: RC4 output for
 * known keys, raw RSA with a tiny key, PKCS#1 v1.5 padding, and the cipher suite a secure fetch
 * names in its request. The helpers convert Java strings and longs into the library's byte arrays
 * and Segment numbers, and back again. Primes come from a Random seeded with 7, so each run uses
 * the same keys.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class CipherVectorsTest {

    /**
     * Reads two hex digits per byte, so "bbf3" gives {0xbb, 0xf3}; an odd trailing digit is
     * dropped because the length is halved with integer division.
     */
    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Encrypts in two process calls split at the given offset. The result matches a single-pass
     * vector only if the state buffer carries the keystream position from the first call into the
     * second.
     */
    static byte[] rc4(String key, String text, int split) {
        byte[] state = new byte[258];
        byte[] k = key.getBytes();
        Rc4.setupKey(state, k, 0, k.length);
        byte[] p = text.getBytes();
        byte[] out = new byte[p.length];
        Rc4.process(p, 0, split, out, 0, state);
        Rc4.process(p, split, p.length - split, out, split, state);
        return out;
    }

    /** The well-known RC4 test vectors, also with the stream cut in two calls. */
    @Test
    public void rc4Vectors() {
        // A split of 9 on a 9-byte text leaves the second call with zero bytes to process.
        assertArrayEquals(unhex("bbf316e8d940af0ad3"), rc4("Key", "Plaintext", 9));
        assertArrayEquals(unhex("1021bf0420"), rc4("Wiki", "pedia", 2));
        assertArrayEquals(unhex("4543cb48deea40ac797757fb1333"), rc4("Secret", "Attack at dawn", 9));
    }

    /**
     * toByteArray is signed big-endian and adds a leading zero byte when the top bit is set; for
     * example, 128 gives {0x00, 0x80}.
     */
    static Segment num(long v) {
        Segment s = new Segment();
        byte[] b = BigInteger.valueOf(v).toByteArray();
        assertEquals(0, BigNumOps.setFromBytes(s, b, 0, b.length));
        return s;
    }

    /**
     * len is in/out: the buffer's capacity goes in and the number of bytes written comes out;
     * those bytes are then read back as an unsigned big-endian number.
     */
    static long modPow(long m, long e, long n) {
        Segment r = BigNumOps.newBigNum(4);
        assertEquals(0, BigNumOps.modPow(r, num(m), num(e), num(n), null, null, null));
        byte[] out = new byte[8];
        int[] len = {out.length};
        assertEquals(0, BigNumOps.writeBytes(out, 0, len, r, 0));
        return new BigInteger(1, java.util.Arrays.copyOf(out, len[0])).longValue();
    }

    /** Raw RSA with the textbook key p = 61, q = 53: n = 3233, e = 17, d = 2753. */
    @Test
    public void rsaRawSmallKey() {
        assertEquals(2790, modPow(65, 17, 3233));
        assertEquals(65, modPow(2790, 2753, 3233));
    }

    /** PKCS#1 v1.5 type 2 block decrypts to 00 02 PS 00 M with no zero byte in PS. */
    @Test
    public void pkcs1EncryptionPadsAndEncrypts() {
        java.util.Random seed = new java.util.Random(7);
        BigInteger p = BigInteger.probablePrime(257, seed), q = BigInteger.probablePrime(257, seed);
        BigInteger n = p.multiply(q), e = BigInteger.valueOf(65537);
        BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
        SegmentPair key = new SegmentPair();
        key.first = new Segment();
        key.second = num(65537);
        byte[] nb = n.toByteArray();
        BigNumOps.setFromBytes(key.first, nb, 0, nb.length);
        int k = (n.bitLength() + 7) / 8;
        assertEquals(k, Pkcs1Cipher.keyLength(key));

        AesPrng.initialize();
        byte[] msg = "secret".getBytes();
        byte[] out = new byte[k];
        int[] len = {out.length};
        assertEquals(0, Pkcs1Cipher.crypt(msg, 0, msg.length, out, 0, len, key, 1));
        assertEquals(k, len[0]);
        // BigInteger drops the leading zero byte: em is 02 PS 00 M
        byte[] em = new BigInteger(1, out).modPow(d, n).toByteArray();
        assertEquals(k - 1, em.length);
        assertEquals(2, em[0]);
        // Index of the 00 separator: with k = 65 and a 6-byte message, em has 64 bytes, sep is 57,
        // and the padding spans indices 1 to 56.
        int sep = em.length - msg.length - 1;
        for (int i = 1; i < sep; i++)
            if (em[i] == 0)
                throw new AssertionError("zero padding byte at " + i);
        assertEquals(0, em[sep]);
        assertArrayEquals(msg, java.util.Arrays.copyOfRange(em, sep + 1, em.length));

        // PKCS#1 v1.5 needs 11 bytes of overhead (00 02, at least eight padding bytes, 00), so a
        // message of k - 10 bytes is one byte too long and is refused.
        byte[] tooLong = new byte[k - 10];
        assertEquals(-711, Pkcs1Cipher.crypt(tooLong, 0, tooLong.length, out, 0, len, key, 1));
    }

    /** The profile fetch takes AES when the server lists it after RC4: the request names AES-128. */
    @Test
    public void secureFetchPrefersAesOverRc4() throws Exception {
        java.util.Random seed = new java.util.Random(7);
        BigInteger n = BigInteger.probablePrime(1024, seed).multiply(BigInteger.probablePrime(1024, seed));
        String[] named = new String[1];
        com.sun.net.httpserver.HttpServer server =
            com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String q = x.getRequestURI().getQuery();
            // The request arrives hex-encoded after hobdata=0x. The loop skips as many
            // length-prefixed entries as byte 12 gives, and the next length-prefixed string is
            // taken as the suite name.
            byte[] req = unhex(q.substring(q.indexOf("hobdata=0x") + 10));
            int pos = 13;
            for (int i = 0; i < req[12]; i++)
                pos += 1 + req[pos];
            named[0] = new String(req, pos + 1, req[pos]);
            // A length of -1 sends no body, so open ends in the IOException the test swallows; by
            // then the name has been recorded.
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        try {
            app.io.PropertyMap pm = new app.io.PropertyMap(8);
            pm.put("mod", "0x" + n.toString(16));
            pm.put("exp", "0x010001");
            pm.put("cs", "RC4-128:AES-128");
            pm.put("rand", "0x00112233445566778899aabbccddeeff");
            try {
                crypto.sec.SecureFetch.open(new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort() + "/p"), pm);
            } catch (java.io.IOException expected) {
            }
            assertEquals("AES-128", named[0]);
        } finally {
            server.stop(0);
        }
    }
}
