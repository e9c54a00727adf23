/*
 * Writes a file that begins with a plain header carrying a random secret encrypted under a key
 * pair, then returns a stream that encrypts everything written after it. createEncryptedStream
 * draws 16 random bytes and passes them with the optional strings through deriveKey, which returns
 * the cipher key and fills a 20-byte check hash. It then encrypts the random bytes plus the hash
 * with Pkcs1Cipher, writes the header, and hands the same FileOutputStream to
 * EncryptingOutputStream.
 */
package crypto.sec;

import app.crypto.BigNumOps;
import app.crypto.Pkcs1Cipher;
import app.crypto.Segment;
import app.crypto.SegmentPair;
import app.io.IoUtil;
import app.io.ProtoOutput;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CryptoStreams
{
    /**
     * Only the first 16 bytes of sessionKey are hashed, so it must be at least that long. hash
     * receives the kind-2 digest of the key, p2 and pSalt, in that order, and needs room for that
     * digest from index 0; the caller passes 20 bytes. With both strings null the input array
     * itself is returned as the key. Otherwise the result is a kind-1 digest over the same inputs,
     * which does not include the hash.
     */
    public static byte[] deriveKey(byte[] sessionKey, String p2, String pSalt, byte[] hash)
    {
        ProtocolBuffer sha = IoUtil.createDigest(2);
        sha.reset();
        sha.append(sessionKey, 0, 16);

        byte[] p2bytes = null;
        if (p2 != null) {
            // Sized at two bytes per char. The encoded bytes are kept so the second digest can
            // reuse them.
            p2bytes = new byte[p2.length() * 2];
            ProtoOutput.writeUtf16(p2bytes, 0, p2);
            sha.append(p2bytes, 0, p2bytes.length);
        }

        byte[] saltBytes = null;
        if (pSalt != null) {
            saltBytes = new byte[pSalt.length() * 2];
            ProtoOutput.writeUtf16(saltBytes, 0, pSalt);
            sha.append(saltBytes, 0, saltBytes.length);
        }
        // Finishes the first digest directly into hash, so hash is written even when sessionKey
        // comes back unchanged.
        sha.appendPrefix(hash, 0);

        if (p2 == null && pSalt == null) {
            return sessionKey;
        }

        ProtocolBuffer md5 = IoUtil.createDigest(1);
        md5.reset();
        md5.append(sessionKey, 0, 16);

        if (p2 != null) {
            md5.append(p2bytes, 0, p2bytes.length);
        }
        if (pSalt != null) {
            md5.append(saltBytes, 0, saltBytes.length);
        }

        return md5.toBytes();
    }

    /**
     * After the magic text the header has three shorts (format 1, cipher 1, digest 1) and an int
     * giving the length of the block that follows. That block holds the flags, the session name,
     * the sessionKey_l2w bytes and the encrypted secret. A trailing short 0 and int 0 follow, and
     * the length does not count them. Failure to parse either key array or to encrypt throws
     * Error, which leaves the file partly written.
     */
    public static OutputStream createEncryptedStream(final File file, final String sessionName, byte[] sessionKey_l2w, byte[] symmKey_l2w,
                                                     final String p2, final String pSalt)
        throws IOException
    {
        int flags2 = 0;

        final FileOutputStream fileOutStream = new FileOutputStream(file);
        final DataOutputStream ostream = new DataOutputStream(fileOutStream);

        ostream.writeBytes("hobcrypt");
        ostream.writeShort(1);

        int cipher = 1;
        ostream.writeShort(cipher);

        int digest = 1;
        ostream.writeShort(digest);

        // Mixes the key array's identity hash into the random source before the 16 random bytes
        // are drawn.
        IoUtil.mixEntropy("", sessionKey_l2w.hashCode());

        final byte[] randomBlock = new byte[16];
        IoUtil.fillRandom(randomBlock, 0, 16);

        Segment seg1 = new Segment();
        int errno = BigNumOps.setFromBytes(seg1, sessionKey_l2w, 0, sessionKey_l2w.length);
        if (errno != 0) {
            throw new Error("failed to deserialize L2W - errno " + errno);
        }

        Segment seg2 = new Segment();
        errno = BigNumOps.setFromBytes(seg2, symmKey_l2w, 0, symmKey_l2w.length);
        if (errno != 0) {
            throw new Error("failed to deserialize L2W - errno " + errno);
        }

        // Bit 1 of flags2 marks that p2 was given and bit 2 that pSalt was given. deriveKey
        // encodes the strings itself.
        if (p2 != null) {
            ProtoOutput.writeUtf16(new byte[p2.length() * 2], 0, p2);
            flags2 |= 1;
        }

        if (pSalt != null) {
            ProtoOutput.writeUtf16(new byte[pSalt.length() * 2], 0, pSalt);
            flags2 |= 2;
        }

        // deriveKey fills these 20 bytes with the check hash. rc4Key is a fresh digest, or
        // randomBlock itself when both strings are null.
        byte[] hash = new byte[20];
        byte[] rc4Key = deriveKey(randomBlock, p2, pSalt, hash);

        // Holds 36 bytes: the random block at 0..15 and the hash at 16..35. encDest_size goes in
        // as the 288-byte capacity and comes back as the length Pkcs1Cipher wrote.
        byte[] encSource = new byte[16 + 20];
        byte[] encDest = new byte[288];
        int[] encDest_size = new int[1];
        encDest_size[0] = encDest.length;

        System.arraycopy(randomBlock, 0, encSource, 0, 16);
        System.arraycopy(hash, 0, encSource, 16, 20);

        SegmentPair seg_pair = new SegmentPair();
        seg_pair.first = seg1;
        seg_pair.second = seg2;
        errno = Pkcs1Cipher.crypt(encSource, 0, encSource.length,
                                  encDest, 0, encDest_size,
                                  seg_pair, 1);
        if (errno != 0) {
            throw new Error("RSA encrypt failed - errno " + errno);
        }

        // Counts everything from the flags to the encrypted block: 4 for flags, 4 for the name
        // length, 2 per char, 4 for the key length, the key, 4 for the block length, and the
        // block. A name "ab" with a 140-byte key and a 128-byte block gives 8+4+4+140+4+128 = 288.
        ostream.writeInt(8 + sessionName.length() * 2 + 4 +
                         sessionKey_l2w.length +
                         4 + encDest_size[0]);

        ostream.writeInt(flags2);

        ostream.writeInt(sessionName.length());
        ostream.writeChars(sessionName);

        ostream.writeInt(sessionKey_l2w.length);
        ostream.write(sessionKey_l2w);

        ostream.writeInt(encDest_size[0]);
        ostream.write(encDest, 0, encDest_size[0]);
        // These six bytes are not included in the length written above.
        ostream.writeShort(0);
        ostream.writeInt(0);

        // Pushes the header out first, because the returned stream writes ciphertext straight to
        // the same FileOutputStream and not through ostream.
        ostream.flush();

        // Closing the returned stream closes the file. ostream itself is not closed here.
        return new EncryptingOutputStream(fileOutStream, rc4Key);
    }
}
