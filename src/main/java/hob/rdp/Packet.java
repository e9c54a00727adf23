package hob.rdp;

import java.io.IOException;

/**
 * Encapsulates a network packet.
 */
final class Packet {

    /** Link for free list and output queue */
    protected Packet next;

    /** The owning channel */
    private Channel owner;

    /** Packet data */
    private byte[] data;

    /** Current offset */
    private int offset;

    /** End offset */
    private int end;

    /** Total packet length */
    private int length;

    /** Optional buffer segment container */
    private Codec codec;

    /** Flags for packet transmission */
    private int flags;

    /** The user tag to report back in callback method */
    private Object tag;

    /** Completion result (0 while pending, 1 when sent, 2 when aborted) */
    private int result;

    /**
     * Standard constructor.
     *
     * @param owner the owner channel
     */
    public Packet(Channel owner) {
        // The owner receives this packet back in releasePacket once it is done.
        this.owner = owner;
    }

    /**
     * Initializes the packet for buffered output.
     *
     * @param codec buffer segment container
     * @param end end offset
     * @param flags packet flags
     * @param tag user's packet tag
     */
    public final void initSegments(Codec codec, int end, int flags, Object tag) {
        this.next   = null;
        this.data   = null;
        this.offset = 0;
        this.end    = end;
        this.codec  = codec;
        this.length = end;
        this.flags  = flags;
        this.tag    = tag;
        this.result = 0;
    }

    /**
     * Initializes the packet for data output.
     *
     * @param buffer buffer to copy
     * @param off start offset in buffer
     * @param len length of data chunk (in bytes)
     * @param packetFlags packet flags
     * @param userTag user's packet tag
     */
    public final void initBuffer(byte[] buffer, int off, int len,
            int packetFlags, Object userTag) {
        this.next   = null;
        this.data   = buffer;
        this.codec  = null;
        this.offset = off;
        // end is an absolute index into the buffer, while length is the byte count. With off 4 and
        // len 10, end is 14 and length is 10.
        this.end    = off + len;
        this.length = len;
        this.flags  = packetFlags;
        this.tag    = userTag;
        this.result = 0;
    }

    /**
     * Returns the packet data and clears the buffer reference.
     *
     * @param release true if the packet was aborted
     * @return the packet data or null
     */
    final byte[] takeData(boolean release) {
        byte[] result = data;
        // Clearing the references lets a pooled packet avoid keeping the caller's buffer or codec
        // alive.
        data = null;

        Codec codec = this.codec;
        if (codec != null) {
            this.codec = null;
            codec.release(release);
        }

        return result;
    }

    /**
     * Returns the tag and clears its reference.
     *
     * @return the tag
     */
    final Object takeTag() {
        Object result = tag;
        tag = null;
        return result;
    }

    /**
     * Sets the result of the send operation and notifies the waiting thread.
     *
     * @param result the result
     */
    final synchronized void setResult(int result) {
        this.result = result;
        // Wakes the single thread blocked in awaitResult.
        notify();
    }

    /**
     * Returns the original packet length.
     *
     * @return the packet length
     */
    final int getLength() {
        return length;
    }

    /**
     * Returns the number of remaining bytes.
     *
     * @return the number of remaining bytes
     */
    final int remaining() {
        return (end - offset);
    }

    /**
     * Waits for the result of the send operation, releases the packet
     * and returns the result.
     *
     * @return the result
     */
    final int awaitResult() throws InterruptedException {
        try {
            int result;
            synchronized (this) {
                // Loops because wait can return spuriously; 0 means still pending.
                while ((result = this.result) == 0) {
                    wait();
                }
            }
            return result;
        } finally {
            // The packet is returned to the free list even if the wait is interrupted.
            owner.releasePacket(this);
        }
    }

    /**
     * Copies data from the packet into the specified writer.
     *
     * @param out the writer
     * @param off the offset in the writer's buffer
     * @param len the length to copy
     * @return the flags
     * @throws IOException if fewer than len bytes remain
     */
    public int readInto(McsWriter out, int off, int len) throws IOException {
        int flags = this.flags;
        if (len == 0) {
            // A zero-length read returns the flags with the low two bits cleared and leaves the
            // offset unchanged.
            return (flags & ~0x03);
        }

        if (end - offset < len) {
            throw new IOException("bad length");
        }

        Codec codec = this.codec;
        if (codec == null) {
            // Without a codec the writer views the packet's own array directly, with no copy made,
            // and the flags are returned unmasked.
            out.reset(data, offset, offset + len);
        } else {
            out.ensureCapacity(off + len);
            // The codec may alter the flags; its low two bits are cleared afterwards.
            flags = codec.decode(out.getBuffer(), off, len, flags);
            out.reset(out.getBuffer(), off, off + len);
            flags &= ~0x03;
        }
        offset += len;

        return flags;
    }
}
