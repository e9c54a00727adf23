/*
 * Adapts the static Md5Digest routines to ProtocolBuffer over a 24-int state array and produces
 * 16-byte results. The state starts zeroed, so reset must come before any append or readFrom, and
 * toBytes or appendPrefix finishes the hash. The int array returned by duplicate can be loaded
 * back by setContext, which copies all 24 ints.
 */
package crypto.sec;

import app.crypto.Md5Digest;

import java.io.IOException;
import java.io.InputStream;

public class IntStateDigest16Alt
    implements ProtocolBuffer
{
    private final int[] state;

    public IntStateDigest16Alt()
    {
        this(new int[24]);
    }

    private IntStateDigest16Alt(final int[] state)
    {
        this.state = state;
    }

    /**
     * Returns a new instance with an empty, uninitialised state. Nothing hashed so far is copied.
     */
    public ProtocolBuffer copy()
    {
        return new IntStateDigest16Alt();
    }

    public Object duplicate()
        throws CloneNotSupportedException
    {
        return this.state.clone();
    }

    public void reset()
    {
        Md5Digest.init(this.state);
    }

    public void setContext(final Object context)
    {
        System.arraycopy((int[]) context, 0, this.state, 0, 24);
    }

    /**
     * Feeds the stream in 1024-byte reads until read returns 0 or less.
     */
    public void readFrom(final InputStream input)
        throws IOException
    {
        final int[] state = this.state;
        final byte[] buf = new byte[1024];
        for (;;) {
            final int numRead = input.read(buf, 0, 1024);
            if (numRead <= 0) {
                break;
            }
            Md5Digest.update(state, buf, 0, numRead);
        }
    }

    public void append(final byte[] buf, final int start, final int len)
    {
        Md5Digest.update(this.state, buf, start, len);
    }

    public byte[] toBytes()
    {
        final byte[] buf = new byte[16];
        Md5Digest.finish(this.state, buf, 0);
        return buf;
    }

    /**
     * dest needs 16 free bytes starting at destOffset.
     */
    public void appendPrefix(final byte[] dest, final int destOffset)
    {
        Md5Digest.finish(this.state, dest, destOffset);
    }

    public int size()
    {
        return 16;
    }
}
