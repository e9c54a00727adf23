package hob.rdp;

import java.io.IOException;

/**
 * A stream for reading from or writing to a channel.
 */
public abstract class ChannelStream {

    /**
     * Sets the timeout for read operations.
     *
     * @param timeout the timeout in milliseconds
     * @throws IOException if an I/O error occurs
     */
    public abstract void setTimeout(int timeout) throws IOException;

    /**
     * Reads data from the stream.
     *
     * @param b the buffer for reading data
     * @param off the offset in the buffer
     * @param len the number of bytes to read into the buffer
     * @return the number of bytes read
     * @throws IOException if an I/O error occurs
     */
    public abstract int read(byte[] b, int off,int len) throws IOException;

    /**
     * Writes data to the stream.
     *
     * @param b the buffer containing data to write
     * @param off the offset in the buffer
     * @param len the number of bytes to write from the buffer
     * @throws IOException if an I/O error occurs
     */
    public abstract void write(byte[] b, int off, int len) throws IOException;

    /**
     * Returns the current position.
     *
     * @return the position
     * @throws IOException if an I/O error occurs
     */
    public abstract long getPosition() throws IOException;

    /**
     * Flushes the stream.
     *
     * @throws IOException if an I/O error occurs
     */
    public abstract void flush() throws IOException;
}
