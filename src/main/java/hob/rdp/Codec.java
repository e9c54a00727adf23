package hob.rdp;

/**
 * A codec.
 */
public interface Codec {

    /**
     * Decodes the specified number of bytes into the specified destination buffer.
     *
     * @param dst the destination buffer
     * @param off the offset in the destination buffer
     * @param len the number of bytes to decode
     * @param flags the packet flags (passed through from {@link Packet#readInto})
     * @return the resulting flags
     */
    public abstract int decode(byte[] dst, int off, int len, int flags);

    /**
     * Releases the buffer.
     *
     * @param canceled true if the data was not successfully transmitted
     */
    public abstract void release(boolean canceled);
}
