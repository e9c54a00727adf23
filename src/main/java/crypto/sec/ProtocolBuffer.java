package crypto.sec;

import java.io.IOException;
import java.io.InputStream;

/**
 * A message digest: bytes are appended, the digest of size() bytes is taken
 * out with toBytes or appendPrefix. duplicate/setContext save and restore
 * the running state, copy makes a fresh digest of the same algorithm.
 */
public interface ProtocolBuffer
{
    ProtocolBuffer copy();

    Object duplicate()
        throws CloneNotSupportedException;

    void reset();

    /**
     * Takes a state returned by duplicate and puts the digest back to that point.
     */
    void setContext(Object context);

    void readFrom(InputStream input)
        throws IOException;

    void append(byte[] buf, int start, int len);

    byte[] toBytes();

    /**
     * Writes the size() digest bytes into dest, starting at destOffset.
     */
    void appendPrefix(byte[] dest, int destOffset);

    int size();
}
