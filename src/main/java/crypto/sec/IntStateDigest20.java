/*
 * Adapts the static HashCore20 routines to ProtocolBuffer over a 24-int state array, producing
 * 20-byte results. Because a new instance holds only zeros, reset has to run before hashing
 * starts. toBytes and appendPrefix finish the hash. duplicate and setContext save and restore the
 * 24-int state as a plain array copy.
 */
package crypto.sec;

import app.crypto.HashCore20;

import java.io.IOException;
import java.io.InputStream;

public class IntStateDigest20
    implements ProtocolBuffer
{
    private final int[] state;

    public IntStateDigest20()
    {
        this(new int[24]);
    }

    private IntStateDigest20(final int[] state)
    {
        this.state = state;
    }

    /**
     * Returns a new instance, not yet reset, that shares no state with this one.
     */
    public ProtocolBuffer copy()
    {
        return new IntStateDigest20();
    }

    public Object duplicate()
        throws CloneNotSupportedException
    {
        return this.state.clone();
    }

    public void reset()
    {
        HashCore20.init(this.state);
    }

    public void setContext(final Object context)
    {
        System.arraycopy((int[]) context, 0, this.state, 0, 24);
    }

    /**
     * Hashes the stream in 1024-byte chunks until read returns 0 or less.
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
            HashCore20.update(state, buf, 0, numRead);
        }
    }

    public void append(final byte[] buf, final int start, final int len)
    {
        HashCore20.update(this.state, buf, start, len);
    }

    public byte[] toBytes()
    {
        final byte[] buf = new byte[20];
        HashCore20.finish(this.state, buf, 0);
        return buf;
    }

    /**
     * Writes 20 bytes into dest starting at destOffset, so dest needs that much room.
     */
    public void appendPrefix(final byte[] dest, final int destOffset)
    {
        HashCore20.finish(this.state, dest, destOffset);
    }

    public int size()
    {
        return 20;
    }
}
