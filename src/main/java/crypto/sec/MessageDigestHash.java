/*
 * Implements ProtocolBuffer on a JCA MessageDigest chosen by a numeric code: 1 for MD5, 2 for
 * SHA-1 and 3 for MD4. The saved context here is a cloned MessageDigest rather than an int array.
 * setContext casts to MessageDigest, so contexts from the int-state classes cannot be passed to
 * it.
 */
package crypto.sec;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestHash
    implements ProtocolBuffer
{
    /**
     * Not final because setContext replaces it with a clone.
     */
    private MessageDigest digest;

    private final int algorithm;
    private final int digestLength;

    public MessageDigestHash(final int algorithm)
        throws NoSuchAlgorithmException
    {
        String algoName;
        int length;

        switch (algorithm) {
        case 3:
            algoName = "MD4";
            length = 16;
            break;
        case 1:
            algoName = "MD5";
            length = 16;
            break;
        case 2:
            algoName = "SHA-1";
            length = 20;
            break;
        default:
            // Any other code fails here. MessageDigest.getInstance also throws this when no
            // installed provider offers the name.
            throw new NoSuchAlgorithmException("unsupported algorithm");
        }

        this.digest = MessageDigest.getInstance(algoName);
        this.algorithm = algorithm;
        this.digestLength = length;
    }

    /**
     * Cloning lets the saved digest and the live digest advance independently. A provider whose
     * digest cannot be cloned causes an IllegalStateException here.
     */
    private static MessageDigest cloneDigest(MessageDigest original)
    {
        try {
            return (MessageDigest) original.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /**
     * Creates a new digest of the same algorithm with an empty state. Nothing hashed so far is
     * copied.
     */
    public ProtocolBuffer copy()
    {
        try {
            return new MessageDigestHash(this.algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
    }

    public Object duplicate()
    {
        return cloneDigest(this.digest);
    }

    public int size()
    {
        return this.digestLength;
    }

    public void reset()
    {
        this.digest.reset();
    }

    public void setContext(final Object context)
    {
        this.digest = cloneDigest((MessageDigest) context);
    }

    public void readFrom(final InputStream input)
        throws IOException
    {
        final byte[] buf = new byte[1024];
        for (;;) {
            final int numRead = input.read(buf, 0, 1024);
            if (numRead <= 0) {
                break;
            }
            this.digest.update(buf, 0, numRead);
        }
    }

    public void append(final byte[] buf, final int start, final int len)
    {
        this.digest.update(buf, start, len);
    }

    public byte[] toBytes()
    {
        // digest() finishes and resets the MessageDigest, so the next append starts a new hash.
        return this.digest.digest();
    }

    public void appendPrefix(final byte[] dest, final int destOffset)
    {
        // dest needs digestLength bytes, 16 or 20, starting at destOffset.
        System.arraycopy(this.digest.digest(), 0, dest, destOffset, this.digestLength);
    }
}
