package hob.rdpsound;

import hob.rdp.Codec;

/**
 * Sends the data a codec produces on one channel of a {@link HobChannel}: in chunks of at most
 * 1568 bytes, each behind a header byte with the channel number and bit 7 set while more chunks
 * follow. When the last chunk is out, the channel is released and the stream queued behind this
 * one (its parent) is sent next.
 */
final class EncodingStream implements Codec
{
    private static final int CHUNK = 1568;

    private final Codec source;
    private final int channel;
    private final HobChannel owner;
    private final int length;
    private int sent;
    /** The stream to send once this one is done. */
    EncodingStream parent;

    EncodingStream(Codec source, int channel, HobChannel owner, int length, int sent)
    {
        this.source = source;
        this.channel = channel;
        this.owner = owner;
        this.length = length;
        this.sent = sent;
    }

    /** Returns the size of the next chunk with its header byte. */
    int nextPacketSize()
    {
        // Plus 1 for the header byte. For example, 4000 bytes with 3136 sent gives 865.
        return Math.min(length - sent, CHUNK) + 1;
    }

    public int decode(byte[] dst, int off, int len, int flags)
    {
        int chunk = Math.min(length - sent, CHUNK);
        int header = channel | 128;
        // Bit 7 is cleared only on the chunk that reaches the end.
        if(sent + chunk >= length) {
            header &= -129;
        }
        dst[off] = (byte)header;
        if(len > 1) {
            flags = source.decode(dst, off + 1, len - 1, flags);
        }
        return flags;
    }

    public void release(boolean canceled)
    {
        // The chunk counts as sent even when canceled. More data queues the next chunk; otherwise
        // the slot passes to the parent.
        sent += Math.min(length - sent, CHUNK);
        if(!canceled && sent < length) {
            owner.writeSegments(this, nextPacketSize(), 0, null);
            return;
        }
        source.release(canceled);
        EncodingStream next = owner.releaseChannel(channel, this);
        if(next != null) {
            owner.writeSegments(next, next.nextPacketSize(), 0, null);
        }
    }
}
