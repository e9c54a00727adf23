package hob.rdp;

import java.util.Hashtable;

/**
 * A named virtual channel.
 */
public abstract class NamedChannel extends Channel {

    /** The channel name */
    private String   channelName;

    /** Cached channel options (bit 31 marks an opened channel) */
    private int      channelOptions;

    /** If true, the channel is active */
    private boolean active;

    private static int sizeFromFlags(int options) {
        // The highest set flag wins: 0x08000000 gives 100, 0x04000000 gives 50, 0x02000000 gives
        // 10, and no flag gives 50.
        return (((options & 0x08000000) != 0) ? 100 :
                (((options & 0x04000000) != 0) ? 50 :
                 (((options & 0x02000000) != 0) ? 10 : 50)));
    }

    /**
     * Standard constructor.
     *
     * @param name the channel name
     * @param options the channel options
     */
    protected NamedChannel(String name, int options) {
        super(true, sizeFromFlags(options));

        // The name must be at most seven characters, non-zero and ASCII.
        if ((name == null) || (name.length() > 7)) {
            throw new IllegalArgumentException("invalid channel name");
        }
        for (int i = 0, len = name.length(); i < len; ++i) {
            char chr = name.charAt(i);
            if ((chr == '\0') || (chr >= 0x80)) {
                throw new IllegalArgumentException("invalid characters");
            }
        }
        // These bits are reserved, including bit 31, which the channel itself uses to mark that it
        // is open.
        if ((options & 0x810fffff) != 0) {
            throw new IllegalArgumentException("invalid options");
        }
        // 0x400000 always implies 0x800000.
        if ((options & 0x400000) != 0) {
            options |= 0x800000;
        }

        channelName    = name;
        channelOptions = options;
    }

    /**
     * Returns the (immutable) channel name.
     *
     * @return the name
     */
    public final String getChannelName() {
        return channelName;
    }

    /**
     * Returns the bit-mask of options for this channel.
     *
     * @return the options
     */
    public final int getChannelOptions() {
        return channelOptions;
    }

    /**
     * Configures this channel with the specified properties.
     *
     * @param config the properties
     */
    public void configure(Hashtable config) {
        // Default implementation: do nothing
    }

    /**
     * Writes data to the host and waits for completion.
     *
     * @param data the source data
     * @param off the offset within the data
     * @param len the data length
     * @param flags transmit flags
     * @throws InterruptedException if the calling thread is interrupted while waiting for completion
     */
    public void writeBlocking(byte[] data, int off, int len, int flags) throws InterruptedException {
        // SENTINEL makes completion wake this thread instead of calling onReceive; a result of 2
        // means the packet was aborted.
        Packet packet = sendBuffer(data, off, len, flags, Channel.SENTINEL);
        if (packet.awaitResult() != 1) {
            throw new IllegalStateException("write cancelled");
        }
    }

    /**
     * Writes data to the host.
     *
     * @param data the source data
     * @param off the offset within the data
     * @param len the data length
     * @param flags transmit flags
     * @param tag user data to report back in completion handler
     */
    public void writeAsync(byte[] data, int off, int len, int flags, Object tag) {
        sendBuffer(data, off, len, flags, tag);
    }

    /**
     * Writes data to the host.
     *
     * @param buf the buffer holding the data
     * @param numBytes the number of bytes
     * @param flags transmit flags
     * @param tag user data to report back in completion handler
     */
    public void writeSegments(Codec buf, int numBytes, int flags, Object tag) {
        sendSegments(buf, numBytes, flags, tag);
    }

    // ------------------------------------------------------------
    //  Abstract methods
    // ------------------------------------------------------------

    /**
     * Handles data received from the remote host.
     *
     * @param sourceBuffer the buffer holding the data
     * @param sourceOffset the data offset
     * @param sourceLength the data length
     * @param flags transmit flags
     * @param destOffset the destination offset
     * @return the handler's result
     */
    protected abstract int handleData(byte[] sourceBuffer, int sourceOffset, int sourceLength, int flags, int destOffset);

    /**
     * Sends a sequence of bytes directly through the parent session.
     *
     * @param outData the data to send
     * @param outOffset the offset in the data to transmit
     * @param outLength the number of bytes to transmit
     */
    protected void sendDirect(byte[] outData, int outOffset, int outLength) {
        getScheduler().enqueueBuffer(outData, outOffset, outLength);
    }

    /**
     * Called with the event message when the channel gets connected
     * (event 1) and for event 6 without pending write notification.
     *
     * @param errorText the message
     */
    protected abstract void onStatus(String errorText);

    /**
     * Called for event 2.
     */
    protected abstract void onConnect();

    /**
     * Called when the channel is reset, before it is detached.
     */
    protected void onReset() {
    }

    /**
     * Called when the channel gets disconnected (event 3) and for
     * event 5 without pending write notification.
     */
    protected abstract void onOpen();

    /**
     * Called when the channel is opened (event 0).
     */
    protected abstract void onActivate();

    /**
     * Called when the channel is closed (event 4).
     */
    protected abstract void onDrain();

    /**
     * Called for event 5 with pending write notification.
     */
    protected abstract void onIdle();

    /**
     * Called for event 6 with pending write notification.
     */
    protected abstract void onFlush();

    // ------------------------------------------------------------
    //  Virtual channel logic
    // ------------------------------------------------------------

    /**
     * Handles incoming data.
     *
     * @param buffer the source data
     * @param flags processing flags
     * @param sentenceLen the destination offset
     * @return the result of handleData, or 0 if the channel is not active
     */
    int handleEvent(PacketBuffer buffer, int flags, int sentenceLen) {
        // Data arriving before event 1 or after event 3 is dropped.
        if (!active) {
            return 0;
        }

        byte[] data = buffer.getBuffer();
        int contentsOff = buffer.getPosition();
        int contentsLen = buffer.getRemaining();

        return handleData(data, contentsOff, contentsLen, sentenceLen, flags);
    }

    /**
     * Dispatches an event to this channel object's application
     * logic. Only event 0 is dispatched to a channel that is not opened.
     *
     * @param evType the event type
     * @param msg the message, if any
     * @see #handleEvent
     */
    void dispatchEvent(int evType, String msg) {
        // Events other than 0 are ignored until event 0 has set bit 31; event 4 clears that bit
        // again.
        if (((channelOptions & 0x80000000) != 0) || (evType == 0)) {
            switch (evType) {
                case 0:
                    onActivate();
                    channelOptions |= 0x80000000;
                    break;
                case 1:
                    // The channel is marked connected before onStatus, so the handler can already
                    // send data.
                    setConnected(true);
                    onStatus(msg);
                    active = true;
                    break;
                case 2:
                    onConnect();
                    break;
                case 3:
                    // Inactive first so that incoming data stops before the channel is
                    // disconnected.
                    active = false;
                    setConnected(false);
                    onOpen();
                    break;
                case 4:
                    channelOptions &= 0x7fffffff;
                    onDrain();
                    break;
                case 5:
                    // 0x100000: pending write notification
                    if ((channelOptions & 0x100000) != 0) {
                        onIdle();
                    } else {
                        onOpen();
                    }
                    break;
                case 6:
                    if ((channelOptions & 0x100000) != 0) {
                        onFlush();
                    } else {
                        onStatus(msg);
                    }
                    break;
            }
        }
    }

    /**
     * Performs a low-level reset on this channel.
     */
    final void reset() {
        // onReset runs while the channel is still attached.
        onReset();
        super.reset();
    }

    /**
     * Returns the connected status.
     *
     * @return true if connected
     */
    protected final boolean isConnected() {
        return super.isConnected();
    }
}
