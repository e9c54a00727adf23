/*
 * Adapts the static HashDigest routines to ProtocolBuffer over a 24-int state array and produces
 * 16-byte results. A new instance starts with a zeroed state, so reset must run before append or
 * readFrom; toBytes or appendPrefix then finishes the hash. duplicate returns a copy of the state
 * that setContext can copy back into this instance or another one.
 */
package crypto.sec;

import hob.comm.HashDigest;

import java.io.IOException;
import java.io.InputStream;

public class IntStateDigest16
    implements ProtocolBuffer
{
    private final int[] state;

    public IntStateDigest16()
    {
        this(new int[24]);
    }

    private IntStateDigest16(final int[] state)
    {
        this.state = state;
    }

    /**
     * Returns a new instance that has not been initialised. The state hashed so far is not carried
     * over.
     */
    public ProtocolBuffer copy()
    {
        return new IntStateDigest16();
    }

    public Object duplicate()
        throws CloneNotSupportedException
    {
        return this.state.clone();
    }

    public void reset()
    {
        HashDigest.init(this.state);
    }

    public void setContext(final Object context)
    {
        System.arraycopy((int[]) context, 0, this.state, 0, 24);
    }

    /**
     * Reads until read returns 0 or less, which includes end of stream.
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
            HashDigest.update(state, buf, 0, numRead);
        }
    }

    public void append(final byte[] buf, final int start, final int len)
    {
        HashDigest.update(this.state, buf, start, len);
    }

    public byte[] toBytes()
    {
        final byte[] buf = new byte[16];
        HashDigest.finish(this.state, buf, 0);
        return buf;
    }

    /**
     * Writes the 16-byte result into dest at destOffset, which must have that much room.
     */
    public void appendPrefix(final byte[] dest, final int destOffset)
    {
        HashDigest.finish(this.state, dest, destOffset);
    }

    public int size()
    {
        return 16;
    }
}
