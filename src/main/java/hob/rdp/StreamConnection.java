package hob.rdp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * Abstraction for RDP transport connections.
 */
public abstract class StreamConnection {

    /**
     * Returns the input stream for this connection.
     *
     * @return the input stream
     * @throws IOException if an I/O error occurs
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Returns the output stream for this connection.
     *
     * @return the output stream
     * @throws IOException if an I/O error occurs
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Sets the timeout for reads on this connection.
     *
     * @param timeout the timeout in milliseconds
     * @throws SocketException if an I/O error occurs
     */
    public abstract void setTimeout(int timeout) throws SocketException;

    /**
     * Closes the connection.
     *
     * @throws IOException if an I/O error occurs
     */
    public abstract void close() throws IOException;
}
