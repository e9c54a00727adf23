/*
 * Runs a Licensing client through two connections against a server simulated in the test. Server
 * builds the licence request. From the client's reply it recovers the premaster secret with a test
 * RSA key and derives a MAC key and an RC4 key. It then uses those keys to encrypt the challenge
 * and the licence, and to check the client's encrypted fields and signatures. A map inside the
 * event handler holds the licence the client hands over. The second Licensing object, built on the
 * same settings, finds that licence and sends it back instead of asking for a new one.
 */
package hob.rdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The licensing exchange as a server runs it: a new licence is requested, the platform challenge
 * answered, the issued licence kept, and on the next connection presented again.
 */
public class LicensingTest {

    /**
     * A throwaway 512 bit RSA key, made afresh each time the class loads. The loop redraws the
     * primes until neither p-1 nor q-1 shares a factor with E, since otherwise modInverse would
     * throw for lack of an inverse.
     */
    static final BigInteger N, D, E = BigInteger.valueOf(65537);
    static {
        SecureRandom r = new SecureRandom();
        BigInteger p, q;
        do {
            p = BigInteger.probablePrime(256, r);
            q = BigInteger.probablePrime(256, r);
        } while (!p.subtract(BigInteger.ONE).gcd(E).equals(BigInteger.ONE) || !q.subtract(BigInteger.ONE).gcd(E).equals(BigInteger.ONE));
        N = p.multiply(q);
        D = E.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
    }

    /**
     * Writes v as exactly size bytes, least significant first, by reversing toByteArray's
     * big-endian bytes. Higher bytes are dropped and missing ones stay zero. For example 0x0102
     * with size 4 gives 02 01 00 00, and a 512 bit N, whose array carries a leading zero sign
     * byte, fits in 64.
     */
    static byte[] le(BigInteger v, int size) {
        byte[] be = v.toByteArray();
        byte[] out = new byte[size];
        for (int i = 0; i < size && i < be.length; i++)
            out[i] = be[be.length - 1 - i];
        return out;
    }

    /**
     * Reads len little-endian bytes as a non-negative number. The bytes are reversed into a
     * big-endian array one byte longer, whose first byte stays zero as a sign byte. So 01 02 gives
     * 0x0201, and a top byte of 0x80 or more still reads as positive.
     */
    static BigInteger fromLe(byte[] b, int off, int len) {
        byte[] be = new byte[len + 1];
        for (int i = 0; i < len; i++)
            be[len - i] = b[off + i];
        return new BigInteger(be);
    }

    static ByteBuffer buf(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The NUL is appended before encoding, so "A02" becomes 8 bytes.
     */
    static byte[] utf16(String s) {
        return (s + "\0").getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * Prefixes body with a four byte header: the type, a fixed second byte, and the 16-bit length
     * counting the header itself.
     */
    static byte[] pdu(int type, byte[] body) {
        return buf(4 + body.length).put((byte) type).put((byte) 0x83).putShort((short) (4 + body.length)).put(body).array();
    }

    /**
     * A new cipher per call, so every call starts the keystream at its beginning. Applying it
     * twice with the same key restores the data, which is how the test both encrypts and decrypts.
     */
    static byte[] rc4(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return c.doFinal(data);
    }

    /**
     * SHA-1 runs over key, 40 bytes of 0x36, the data length as four little-endian bytes and the
     * data. MD5 then runs over key, 48 bytes of 0x5C and that SHA-1 digest. The 16-byte result is
     * what the client's signatures are compared with.
     */
    static byte[] mac(byte[] key, byte[] data) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1"), md5 = MessageDigest.getInstance("MD5");
        byte[] pad1 = new byte[40], pad2 = new byte[48];
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5C);
        sha1.update(key);
        sha1.update(pad1);
        sha1.update(buf(4).putInt(data.length).array());
        sha1.update(data);
        md5.update(key);
        md5.update(pad2);
        md5.update(sha1.digest());
        return md5.digest();
    }

    /**
     * Reads one blob and advances b past it: a 16-bit type that is skipped, a 16-bit length masked
     * to stay unsigned, then that many bytes.
     */
    static byte[] blob(ByteBuffer b) {
        b.getShort();
        byte[] data = new byte[b.getShort() & 0xFFFF];
        b.get(data);
        return data;
    }

    /** The server's side: its random, and the keys derived from the client's premaster secret. */
    static final class Server {
        /**
         * Each Server gets its own random, and readClientKey mixes it into both derived keys.
         */
        final byte[] random = new byte[32];
        byte[] macKey, key;

        Server() {
            new SecureRandom().nextBytes(random);
        }

        byte[] licenseRequest() {
            byte[] company = utf16("Example Co"), product = utf16("A02"), scope = "example.test\0".getBytes(StandardCharsets.US_ASCII);
            // The size is exact: 32 for the random, four per length or count field, 8 for the
            // first blob with its four byte value, 4 for the empty blob and 4 for the scope blob's
            // header.
            ByteBuffer b = buf(32 + 4 + 4 + company.length + 4 + product.length + 8 + 4 + 4 + 4 + scope.length);
            b.put(random).putInt(0x60000).putInt(company.length).put(company).putInt(product.length).put(product);
            b.putShort((short) 0x0D).putShort((short) 4).putInt(1).putShort((short) 3).putShort((short) 0);
            b.putInt(1).putShort((short) 0x0E).putShort((short) scope.length).put(scope);
            return pdu(Licensing.LICENSE_REQUEST, b.array());
        }

        /** Reads the client's key exchange fields and derives the licensing keys. */
        ByteBuffer readClientKey(byte[] reply, int type) throws Exception {
            assertEquals(type, reply[0] & 0xFF);
            ByteBuffer b = ByteBuffer.wrap(reply, 4, reply.length - 4).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(1, b.getInt());
            assertEquals(0x04010000, b.getInt());
            byte[] clientRandom = new byte[32];
            b.get(clientRandom);
            byte[] enc = blob(b);
            // Decrypts the premaster secret. Everything in the blob but its last 8 bytes is taken
            // as a little-endian number, raised to D mod N, and written back as 48 little-endian
            // bytes.
            byte[] preMaster = le(fromLe(enc, 0, enc.length - 8).modPow(D, N), 48);
            String[] salts = {"A", "BB", "CCC"};
            // The master secret takes the client random before the server random, and the key
            // block the reverse order. Bytes 0 to 15 of the key block become the MAC key, and an
            // MD5 of bytes 16 to 31 with both randoms becomes the RC4 key.
            byte[] master = RdpConnection.saltedHash(preMaster, clientRandom, random, salts);
            byte[] keys = RdpConnection.saltedHash(master, random, clientRandom, salts);
            macKey = Arrays.copyOf(keys, 16);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(keys, 16, 16);
            md5.update(clientRandom);
            md5.update(random);
            key = md5.digest();
            // Returned positioned after the encrypted secret so the caller can read the fields
            // that follow. macKey and key are set only by this call, so rc4 and mac with them must
            // come after it.
            return b;
        }
    }

    @Test
    public void issuedLicenceIsKeptAndPresentedAgain() throws Exception {
        // The handler stores and looks up licences under one composed string of scope, company,
        // product and hardware id. A lookup with nothing stored returns null, and the test expects
        // a new licence request on that first connection.
        final Map<String, byte[]> kept = new HashMap<>();
        byte[] hwid = new byte[20];
        hwid[0] = 2;
        hwid[7] = 0x55;
        RdpSettings settings = new RdpSettings(800, 600, 16, "127.0.0.1", null);
        settings.setUsername("user");
        settings.setHardwareId(hwid, 0xFF00, "machine");
        settings.setClientCapabilities(0x04010000, 0);
        settings.setEventHandler(new Handshaker() {
            public byte[] computeDigest(String scope, String company, String productId, byte[] hardwareId) {
                return kept.get(scope + "|" + company + "|" + productId + "|" + Arrays.toString(hardwareId));
            }

            public void sendMessage(String scope, String company, String productId, byte[] licence, int off, int len, byte[] hardwareId) {
                // Keeps a copy of just the off to off+len range, so later changes to the client's
                // array leave the stored licence as it was.
                kept.put(scope + "|" + company + "|" + productId + "|" + Arrays.toString(hardwareId), Arrays.copyOfRange(licence, off, off + len));
            }
        });
        // The server's public key as the client receives it: the modulus in 64 and the exponent in
        // 4 little-endian bytes.
        byte[] modulus = le(N, 64), exponent = le(E, 4);

        // First connection: nothing kept, so a new licence is requested.
        Server server = new Server();
        Licensing client = new Licensing(settings, modulus, exponent);
        byte[] request = server.licenseRequest();
        byte[] reply = client.process(new PacketBuffer(request, 0, request.length));
        ByteBuffer b = server.readClientKey(reply, Licensing.NEW_LICENSE_REQUEST);
        // After the encrypted secret come the user and machine names as NUL-terminated ASCII
        // blobs.
        assertEquals("user\0", new String(blob(b), StandardCharsets.US_ASCII));
        assertEquals("machine\0", new String(blob(b), StandardCharsets.US_ASCII));

        byte[] challenge = utf16("TEST");
        byte[] encChallenge = rc4(server.key, challenge);
        // The challenge message is a zero four byte field, then the encrypted challenge as a blob,
        // then 16 trailing bytes that allocate leaves zero.
        byte[] msg = pdu(Licensing.PLATFORM_CHALLENGE, buf(4 + 4 + encChallenge.length + 16).putInt(0)
                .putShort((short) 0).putShort((short) encChallenge.length).put(encChallenge).array());
        reply = client.process(new PacketBuffer(msg, 0, msg.length));
        assertEquals(Licensing.PLATFORM_CHALLENGE_RESPONSE, reply[0] & 0xFF);
        b = ByteBuffer.wrap(reply, 4, reply.length - 4).order(ByteOrder.LITTLE_ENDIAN);
        byte[] response = rc4(server.key, blob(b));
        // Expected plaintext of the response: three 16-bit values, the middle one being the 0xFF00
        // passed to setHardwareId, then the challenge as a length-prefixed field.
        byte[] expected = buf(8 + challenge.length).putShort((short) 0x100).putShort((short) 0xFF00).putShort((short) 3)
                .putShort((short) challenge.length).put(challenge).array();
        assertArrayEquals(expected, response);
        // The hardware id follows as its own blob, decrypted from the keystream's start.
        assertArrayEquals(hwid, rc4(server.key, blob(b)));
        // The signature covers the decrypted response followed by the hardware id.
        byte[] signed = Arrays.copyOf(response, response.length + 20);
        System.arraycopy(hwid, 0, signed, response.length, 20);
        byte[] sig = new byte[16];
        b.get(sig);
        assertArrayEquals(mac(server.macKey, signed), sig);
        assertTrue(!client.isDone());

        byte[] licence = "a licence".getBytes(StandardCharsets.US_ASCII);
        byte[] scope = "example.test\0".getBytes(StandardCharsets.US_ASCII), company = utf16("Example Co"), product = utf16("A02");
        // The licence info holds a four byte value, then scope, company, product and licence, each
        // after a four byte length. Scope, company and product are the same as in the request.
        byte[] info = buf(4 + 4 + scope.length + 4 + company.length + 4 + product.length + 4 + licence.length).putInt(0x10002)
                .putInt(scope.length).put(scope).putInt(company.length).put(company).putInt(product.length).put(product)
                .putInt(licence.length).put(licence).array();
        byte[] encInfo = rc4(server.key, info);
        // The encrypted info goes in as a blob, followed by the MAC of the plain info.
        msg = pdu(Licensing.NEW_LICENSE, buf(4 + encInfo.length + 16).putShort((short) 9).putShort((short) encInfo.length)
                .put(encInfo).put(mac(server.macKey, info)).array());
        // The client sends nothing back for a new licence, and only now reports itself done.
        assertNull(client.process(new PacketBuffer(msg, 0, msg.length)));
        assertTrue(client.isDone());

        // Next connection: the kept licence goes back to the server with the hardware id.
        server = new Server();
        client = new Licensing(settings, modulus, exponent);
        request = server.licenseRequest();
        reply = client.process(new PacketBuffer(request, 0, request.length));
        b = server.readClientKey(reply, Licensing.LICENSE_INFO);
        // The kept licence is sent as a plain blob, unlike the hardware id that follows, and the
        // MAC covers the hardware id alone.
        assertArrayEquals(licence, blob(b));
        assertArrayEquals(hwid, rc4(server.key, blob(b)));
        b.get(sig);
        assertArrayEquals(mac(server.macKey, hwid), sig);
    }
}
