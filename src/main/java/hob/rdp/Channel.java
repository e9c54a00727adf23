package hob.rdp;

import app.io.CoreUtils;

/**
 * Encapsulates a logical channel.
 */
public abstract class Channel {

    /** Tag for packets whose sender waits for completion */
    static final Object SENTINEL = new Object();

    /** Attach index (-1 indicates detached) */
    private int attachIndex;

    /** The RDP connection */
    private RdpConnection scheduler;

    /** The keep-alive flag */
    private boolean keepAlive;

    /** The current free packet list */
    private Packet freePackets;

    /** Lock for packet free list */
    private final Object     freeLock = new Object();

    /** The connected status */
    private boolean connected;

    /** Lock for packet output queue */
    private final Object     queueLock = new Object();

    /** Output queue head */
    private Packet    queueHead;

    /** Output queue tail entry */
    private Packet    queueTail;

    /** Linked channel */
    Channel                  linkedChannel;

    /** Window size */
    private final int        windowSize;

    /** Pending credit */
    private int              pendingCredit;

    /**
     * Standard constructor.
     *
     * @param keepAliveFlag the keep-alive flag
     * @param credit the window size
     */
    protected Channel(boolean keepAliveFlag, int credit) {
        keepAlive  = keepAliveFlag;
        attachIndex = -1;
        // The window size is clamped to 0..100; computeCredit treats 100 as the point where output
        // is always allowed.
        windowSize  = CoreUtils.clamp(credit, 0, 100);
    }

    /**
     * Returns the attach index for this channel.
     *
     * @return the attach index (-1 for detached)
     */
    final int getAttachIndex() {
        return attachIndex;
    }

    /**
     * Returns the scheduler for this channel.
     *
     * @return the scheduler
     */
    final RdpConnection getScheduler() {
        return scheduler;
    }

    /**
     * Returns the keep-alive flag.
     *
     * @return true if keep alive
     */
    final boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Attaches this channel.
     *
     * @param mgr the scheduler
     * @param index the attach index
     */
    final void attach(RdpConnection mgr, int index) {
        scheduler   = mgr;
        attachIndex = index;
    }

    /**
     * Detaches this channel.
     */
    void reset() {
        attachIndex = -1;
    }

    /**
     * Returns true if this channel is attached.
     *
     * @return true if attached
     */
    final boolean isAttached() {
        return (attachIndex != -1);
    }

    /**
     * Returns the connected status.
     *
     * @return true if connected
     */
    protected boolean isConnected() {
        return connected;
    }

    /**
     * Sets the connected status.
     *
     * @param flag true if connected
     */
    final void setConnected(boolean flag) {
        // Written under freeLock so that obtainPacket sees a consistent connected flag while
        // taking a packet.
        synchronized (freeLock) {
            connected = flag;
        }
    }

    /**
     * Returns a free packet.
     *
     * @return the packet
     */
    private Packet obtainPacket() {
        synchronized (freeLock) {
            // Packets can only be obtained while connected; a disconnected channel throws instead
            // of queueing data that will not be sent.
            if (!connected) {
                throw new IllegalStateException("not connected");
            }
            Packet packet = freePackets;
            if (packet != null) {
                freePackets = packet.next;
                return packet;
            }
        }

        // A packet is allocated outside the lock when the free list is empty; it joins the list
        // later through releasePacket.
        return new Packet(this);
    }

    /**
     * Releases a packet.
     *
     * @param packet the packet
     */
    void releasePacket(Packet packet) {
        synchronized (freeLock) {
            packet.next = freePackets;
            freePackets = packet;
        }
    }

    /**
     * Returns the output queue head (read-only access).
     *
     * @return the queue head
     * @see #getWindowSize
     */
    final Packet getQueueHead() {
        return queueHead;
    }

    /**
     * Returns the default window (credit) size.
     *
     * @return the window size
     */
    final int getWindowSize() {
        return windowSize;
    }

    /**
     * Computes the current credit for the specified time difference.
     * Returns a negative value when no output should be performed.
     *
     * @param timeDiff the time difference
     * @return the computed credit
     */
    final int computeCredit(int timeDiff) {
        // Credit accumulates across calls while output is denied. With window 10, pending 0 and
        // timeDiff 25, the first call stores 10 and returns -1; the second sees credit 20, still
        // below 25, and stores 20; the third sees 30 and allows output.
        int size = windowSize;
        int credit = pendingCredit + size;
        if ((credit < timeDiff) && (credit < 100)) {

            // No output allowed
            pendingCredit = credit;
            return -1;

        }

        // Keep only the remainder of the pending credit
        if (size > 0) {
            // Only the remainder modulo the window size is kept. With window 10 and pending 20
            // this leaves 0, so unused credit does not pile up without bound.
            pendingCredit %= size;
        } else {
            pendingCredit = 0;
        }

        // Compute and return output credit
        credit = timeDiff - getWindowSize();
        return (credit > 0) ? credit : 0;
    }

    /**
     * Removes all packets from the output queue and possibly waking up
     * threads blocked for completion.
     */
    final void clearQueue() {
        // The queue is walked without queueLock; callers must ensure no concurrent enqueue or
        // completion runs at the same time.
        Packet packet = queueHead;
        while (packet != null) {
            Packet next = packet.next;
            abortPacket(packet);
            packet = next;
        }
        queueHead = null;
        queueTail = null;
    }

    /**
     * Enqueues the specified packet.
     *
     * @param packet the packet to enqueue
     */
    private void enqueue(Packet packet) {
        boolean isEmpty;
        synchronized (queueLock) {
            isEmpty = (queueHead == null);
            if (isEmpty) {
                queueHead = packet;
            } else {
                queueTail.next = packet;
            }
            queueTail = packet;
        }
        // The scheduler is only notified on the empty to non-empty transition; later packets are
        // picked up through completePacket.
        if (isEmpty) {
            scheduler.queueEvent(this, getWindowSize());
        }
    }

    /**
     * Queues the specified data buffer for output.
     *
     * @param buffer buffer to copy
     * @param index index to copy from
     * @param len length to copy
     * @param flags flags for packet
     * @param tag packet tag
     * @return the packet
     */
    final Packet sendBuffer(byte[] buffer, int index, int len, int flags, Object tag) {

        // Queue data packet for output
        Packet result = obtainPacket();
        result.initBuffer(buffer, index, len, flags, tag);
        enqueue(result);

        // Return the queued packet
        return result;
    }

    /**
     * Queues the specified buffer segments for output.
     *
     * @param buffer the data buffer
     * @param length the data length
     * @param flags the packet flags
     * @param tag the packet tag
     * @return the packet
     */
    final Packet sendSegments(Codec buffer, int length, int flags, Object tag) {

        // Queue data packet for output
        Packet result = obtainPacket();
        result.initSegments(buffer, length, flags, tag);
        enqueue(result);

        // Return the queued packet
        return result;
    }

    /**
     * Callback method invoked when a queued packet has been transmitted
     * completely.
     *
     * @param data the transmitted data
     * @param userTag the packet's user tag
     * @see #onSent
     */
    protected void onReceive(byte[] data, Object userTag) {
        // Default implementation: do nothing
    }

    /**
     * Callback method invoked when a queued packet has been aborted
     * before its transmission was complete.
     *
     * @param data the canceled data
     * @param userTag the packet's user tag
     * @see #onReceive
     */
    protected void onSent(byte[] data, Object userTag) {
        // Default implementation: do nothing
    }

    /**
     * Completes a packet.
     *
     * @param packet the packet to complete
     */
    final void completePacket(Packet packet) {
        // A packet still holding bytes stays at the head, so it is sent again from its current
        // offset.
        boolean partial = (packet.remaining() > 0);
        boolean pending;
        synchronized (queueLock) {
            // Completion must always happen in queue order; any other packet is a list corruption.
            if (queueHead != packet) {
                throw new IllegalStateException("unexpected state in packet list");
            }
            if (!partial) {
                queueHead = packet.next;
            }
            pending = (queueHead != null);
        }
        // Another scheduler event is queued while data remains, including the partially sent head.
        if (pending) {
            scheduler.queueEvent(this, getWindowSize());
        }
        if (partial) {
            return;
        }

        Object tag = packet.takeTag();
        // SENTINEL packets belong to a blocked writer, which releases the packet itself after
        // awaitResult returns.
        if (tag != SENTINEL) {

            byte[] data = packet.takeData(false);
            if (data != null) {
                onReceive(data, tag);
            }
            releasePacket(packet);

        } else {

            // Just awake the waiting thread
            packet.setResult(1);

        }
    }

    /**
     * Aborts the specified packet and awakes a thread waiting for its
     * completion.
     *
     * @param packet the packet to abort
     */
    final void abortPacket(Packet packet) {
        // Here the codec is released with the canceled flag set, unlike completePacket.
        Object tag = packet.takeTag();
        if (tag != SENTINEL) {

            byte[] data = packet.takeData(true);
            if (data != null) {
                onSent(data, tag);
            }
            releasePacket(packet);

        } else {

            // Just awake the waiting thread
            packet.setResult(2);

        }
    }

    // -------------------------------------------------------------
    //  Utility methods
    // -------------------------------------------------------------

    /**
     * Displays a warning message.
     *
     * @param msg the message
     */
    void warn(String msg) {
        System.err.println("warning: " + msg);
    }

    /**
     * Creates an exception for the specified error code through the
     * scheduler.
     *
     * @param code the error code
     * @param data additional error specific data
     * @param title error title
     * @return the exception object
     */
    PacketException openHandle(int code, int data, String title) {
        return scheduler.createProtocolError(code, data, title);
    }
}
