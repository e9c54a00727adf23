/*
 * Queues byte arrays that one thread passes to enqueue and feeds them, in order, to a ByteReader
 * on another thread, which calls writeHeader when its window runs dry and writeTo to stream bytes
 * straight out. Queued chunks form a list from head to tail, and the reading side blocks in wait
 * until enqueue or finish calls notify. Once the reader has moved past a chunk, its array goes
 * back to the sink through onData and the chunk object is kept on a free list for reuse. flush
 * returns everything to the sink and makes later enqueues pass straight through.
 */
package app.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public
class   ChunkBuffer
extends XmlWriter
{
    private ByteSink sink;
    /**
     * Cap on bytes accepted and readable; Integer.MAX_VALUE is treated as a total not yet known,
     * which getFormat waits out and finish replaces with written.
     */
    private int limit;
    private int written;
    /**
     * Bytes handed to the reader, counting a chunk's whole remainder as soon as the reader is
     * attached to it.
     */
    private int readCount;
    private ByteChunk freeChunks;
    private ByteChunk head;
    private ByteChunk tail;
    /**
     * Chunk whose array the reader's window points into; it goes to the sink only at the next
     * writeHeader, writeTo or flush.
     */
    private ByteChunk pending;
    /**
     * Set by a waiting reader so enqueue and finish know to notify.
     */
    private boolean waiting;
    private boolean closed;
    /**
     * Reused buffer in which writeHeader assembles reads spanning the carried-over tail and
     * several chunks.
     */
    private byte[] scratch;
    private Object attachment;

    public static final ByteSink nullSink = new NullSink();

    public ChunkBuffer(ByteSink sink, int limit)
    {
        this.sink = sink;
        this.limit = limit;
    }

    /**
     * Only counters and the closed flag are reset; the chunk lists are not touched.
     */
    public void reset(int limit) {
        this.limit = limit;
        this.written = 0;
        this.readCount = 0;
        this.closed = false;
    }

    public void setAttachment(Object att) {
        this.attachment = att;
    }
    public Object getAttachment() {
        return this.attachment;
    }

    public void enqueue(byte[] data, int start, int length, int position)
    {
        int totalWritten;
        ByteChunk chunk;
        totalWritten = this.written + length;
        // Exceeding the limit throws before anything is queued.
        if (totalWritten > this.limit)
            throw new Error("Too much data");

        synchronized (this) {
            if (this.closed) {
                this.written = totalWritten;
                this.sink.onData(data, start, length, position);
                return;
            }

            chunk = this.freeChunks;
            if (chunk != null) {
                this.freeChunks = chunk.next;
                chunk.next = null;
            }
            else
                chunk = new ByteChunk();

            // start is where the data begins, end is the read cursor, and length holds the
            // exclusive end index start + length rather than a count.
            chunk.data = data;
            chunk.end = start;
            chunk.start = start;
            chunk.length = start + length;
            chunk.position = position;

            if (this.head == null) {
                this.head = chunk;
                this.tail = chunk;
            }
            else {
                this.tail.next = chunk;
                this.tail = chunk;
            }
            this.written = totalWritten;
            if (this.waiting) {
                notify();
                this.waiting = false;
            }
        }
    }

    public synchronized void finish() {
        this.limit = this.written;
        if (this.waiting) {
            notify();
            this.waiting = false;
        }
    }

    /**
     * The sink always receives the chunk's full range, however much the reader consumed.
     */
    private void flushChunk(ByteChunk chunk)
    {
        ByteSink sink = this.sink;
        sink.onData(chunk.data, chunk.start,
                     chunk.length - chunk.start, chunk.position);
        chunk.data = null;
        synchronized (this) {
            chunk.next = this.freeChunks;
            this.freeChunks = chunk;
        }
    }

    void writeHeader(ByteReader reader, int headerSize, int need)
    {
        ByteChunk chunk;
        int needTail;
        byte[] data;
        byte[] tmp;
        int start;

        data = null;
        start = 0;
        // headerSize is the reader's unread tail, copied to scratch first; needTail is what must
        // still come from chunks.
        needTail = need - headerSize;
        if (headerSize != 0) {
            tmp = this.scratch;
            if (tmp == null || tmp.length < need) {
                this.scratch = tmp = new byte[need];
            }
            byte[] headerData = reader.getData();
            int headerPosition = reader.getPos();
            do {
                tmp[start++] = headerData[headerPosition++];
            } while (--headerSize != 0);
            data = tmp;
        }

        // The previous chunk is released only after its tail has been copied out of its array.
        if ((chunk = this.pending) != null) {
            flushChunk(chunk);
        }

        do {
            if ((chunk = this.head) == null) {
                synchronized (this) {
                    // Throws when the limit can never supply needTail more bytes; otherwise waits
                    // and re-checks head.
                    if (this.readCount + needTail > this.limit)
                        throw new Error("read out of bounds");
                    if ((chunk = this.head) == null) {
                        this.waiting = true;
                        try {
                            wait();
                        }
                        catch (InterruptedException ex) {
                            this.waiting = false;
                            ex.printStackTrace();
                        }
                        continue;
                    }
                }
            }

            byte[] chunkData = chunk.data;
            int cend = chunk.end;
            int clength = chunk.length;
            int cend2 = cend + needTail;
            int avail = clength;
            // With nothing carried over, the reader is attached to the chunk's whole remainder
            // without copying. Otherwise only needTail bytes are taken and end advances, leaving
            // the chunk at head.
            if (cend2 < avail) {
                if (data == null) {
                    reader.attach(chunkData, cend, avail);
                    synchronized (this) {
                        this.head = chunk.next;
                    }
                    this.pending = chunk;
                    this.readCount += avail - cend;
                    return;
                }
                chunk.end = cend2;
                avail = cend2;
            }
            else {
                synchronized (this) {
                    this.head = chunk.next;
                }
            }
            this.readCount += avail - cend;
            if (cend < avail) {
                if (data == null) {
                    data = this.scratch;
                    if (data == null || data.length < need) {
                        this.scratch = data = new byte[need];
                    }
                }
                do {
                    data[start++] = chunkData[cend++];
                } while (cend < avail);
            }

            // Example: need 4 with 1 byte carried gives needTail 3; a 2-byte chunk is copied and
            // flushed, leaving 1 to take from the next chunk.
            needTail = need - start;
            if (needTail == 0) {
                // A partly copied chunk stays queued with its end advanced.
                if (avail == clength)
                    flushChunk(chunk);
                break;
            }

            flushChunk(chunk);
        } while (needTail != 0);
        // The reader now reads from scratch, so no chunk is pending.
        reader.attach(data, 0, start);
        this.pending = null;
    }

    /**
     * Bytes not yet handed to a reader, once finish has replaced the Integer.MAX_VALUE limit.
     */
    synchronized int getFormat() {
        while (this.limit == Integer.MAX_VALUE) {
            this.waiting = true;
            try {
                wait();
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return this.limit - this.readCount;
    }

    synchronized boolean accepts(ByteReader reader) {
        return this.limit == Integer.MAX_VALUE ||
            this.limit - this.readCount > 0;
    }

    /**
     * Returns the pending and queued chunks to the sink, marks the buffer closed, then reports
     * through onEvent.
     */
    void flush()
    {
        ByteChunk chunk;

        synchronized (this) {
            if ((chunk = this.pending) != null) {
                flushChunk(chunk);
                this.pending = null;
            }
            this.closed = true;
            chunk = this.head;
            this.head = null;
            this.tail = null;
            while (chunk != null) {
                ByteChunk next = chunk.next;
                flushChunk(chunk);
                chunk = next;
            }
        }
        this.sink.onEvent(this);
    }

    void writeTo(ByteReader reader, OutputStream out, int need)
        throws IOException
    {
        int glength;

        // readCount is charged for need up front; a chunk holding more than need has its remainder
        // attached to the reader and charged too, as in writeHeader.
        if (this.readCount + need > this.limit)
            throw new Error("read out of bounds");
        ByteChunk chunk = this.pending;
        if (chunk != null) {
            flushChunk(chunk);
            this.pending = null;
        }
        this.readCount += need;
        while (need > 0) {
            if ((chunk = this.head) == null) {
                synchronized (this) {
                    if ((chunk = this.head) == null) {
                        this.waiting = true;
                        try {
                            wait();
                        }
                        catch (InterruptedException ex) {
                            this.waiting = false;
                            ex.printStackTrace();
                        }
                        continue;
                    }
                }
            }

            byte[] gdata = chunk.data;
            int gpos = chunk.end;
            glength = chunk.length;
            if (glength - gpos > need) {
                out.write(gdata, gpos, need);
                chunk.end = gpos + need;
                reader.attach(gdata, gpos + need, glength);
                this.readCount += glength - gpos - need;
                this.pending = chunk;
                synchronized (this) {
                    this.head = chunk.next;
                }
                return;
            }
            out.write(gdata, gpos, glength - gpos);
            need -= (glength - gpos);
            // The written chunk goes back to the sink and onto the free list, as flushChunk would,
            // removed from head under the same lock.
            this.sink.onData(gdata, chunk.start,
                        chunk.length - chunk.start, chunk.position);
            chunk.data = null;
            synchronized (this) {
                this.head = chunk.next;
                chunk.next = this.freeChunks;
                this.freeChunks = chunk;
            }
        }
    }

    void writeTo(ByteReader reader, DataOutput out, int need)
        throws IOException
    {
        int glength;

        // Same as the OutputStream form, writing to a DataOutput.
        if (this.readCount + need > this.limit)
            throw new Error("read out of bounds");
        ByteChunk chunk = this.pending;
        if (chunk != null) {
            flushChunk(chunk);
            this.pending = null;
        }
        this.readCount += need;
        while (need > 0) {
            if ((chunk = this.head) == null) {
                synchronized (this) {
                    if ((chunk = this.head) == null) {
                        this.waiting = true;
                        try {
                            wait();
                        }
                        catch (InterruptedException ex) {
                            this.waiting = false;
                            ex.printStackTrace();
                        }
                        continue;
                    }
                }
            }

            byte[] gdata = chunk.data;
            int gpos = chunk.end;
            glength = chunk.length;
            if (glength - gpos > need) {
                out.write(gdata, gpos, need);
                chunk.end = gpos + need;
                reader.attach(gdata, gpos + need, glength);
                this.readCount += glength - gpos - need;
                this.pending = chunk;
                synchronized (this) {
                    this.head = chunk.next;
                }
                return;
            }
            out.write(gdata, gpos, glength - gpos);
            need -= (glength - gpos);
            this.sink.onData(gdata, chunk.start,
                        chunk.length - chunk.start, chunk.position);
            chunk.data = null;
            synchronized (this) {
                this.head = chunk.next;
                chunk.next = this.freeChunks;
                this.freeChunks = chunk;
            }
        }
    }
}
