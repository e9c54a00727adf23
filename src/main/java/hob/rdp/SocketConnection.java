package hob.rdp;

import app.io.IoUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Default TCP socket connection.
 */
public class SocketConnection extends StreamConnection {

    /** The original socket */
    private Socket socket;

    /** The current socket */
    private Socket currentSocket;

    /** The input stream */
    private InputStream input;

    /** The output stream */
    private OutputStream output;

    /**
     * Standard constructor.
     * @param sock the socket
     * @param in the input stream
     * @param out the output stream
     * @param recvBufSize the receive buffer size
     */
    public SocketConnection(Socket sock, InputStream in, OutputStream out, int recvBufSize) {
        // The constructor's streams are cached, so getInputStream and getOutputStream return them
        // instead of the socket's own until detachStreams clears them.
        socket = sock;
        currentSocket = sock;
        input = in;
        output = out;

        // Disable Nagle's algorithm
        try {
            // Nagle's algorithm is disabled so that small protocol messages are sent at once;
            // failure is only logged and the connection still works.
            sock.setTcpNoDelay(true);
        } catch (SocketException e) {
            System.err.println("failed to disable Nagle algorithm in TCP socket");
        }

        // Set the receive buffer size if it differs
        if (recvBufSize > 0) {
            IoUtil io = IoUtil.getInstance();
            try {
                // The socket is reconfigured only when its current hint differs, which avoids a
                // redundant configuration call.
                if (io.getSocketHint(sock) != recvBufSize) {
                    io.configureSocket(sock, recvBufSize);
                }
            } catch (RuntimeException e) {
                System.err.println("failed to set receive buffer size in TCP socket");
            }
        }
    }

    /**
     * Restores the original socket and drops the cached streams.
     *
     * @see #setStreams
     */
    public void detachStreams() {
        // Falls back to the socket given to the constructor; the next stream request fetches fresh
        // streams from it.
        currentSocket = socket;
        input = null;
        output = null;
    }

    /**
     * Closes the streams and the current socket.
     *
     * @throws IOException if an I/O error occurs
     */
    public void close() throws IOException {
        InputStream in = input;
        OutputStream out = output;
        // The fields are cleared before closing, so a later getInputStream fetches new streams
        // rather than returning closed ones.
        input = null;
        output = null;

        if (in != null) {
            in.close();
        }
        if (out != null) {
            out.close();
        }
        // Only the current socket is closed; after setStreams the original socket stays open.
        currentSocket.close();
    }

    /**
     * Returns the input stream for this connection, taking it from the
     * current socket if none is set.
     *
     * @return the input stream
     * @throws IOException if an I/O error occurs
     */
    public InputStream getInputStream() throws IOException {
        InputStream in = input;
        if (in != null) {
            return in;
        } else {
            // The stream is fetched once and cached for all later calls.
            InputStream result = currentSocket.getInputStream();
            input = result;
            return result;
        }
    }

    /**
     * Returns the output stream for this connection, taking it from the
     * current socket if none is set.
     *
     * @return the output stream
     * @throws IOException if an I/O error occurs
     */
    public OutputStream getOutputStream() throws IOException {
        OutputStream out = output;
        if (out != null) {
            return out;
        } else {
            OutputStream result = currentSocket.getOutputStream();
            output = result;
            return result;
        }
    }

    /**
     * Sets the timeout for reads on this connection.
     *
     * @param timeout the timeout in milliseconds
     * @throws SocketException if an I/O error occurs
     */
    public void setTimeout(int timeout) throws SocketException {
        currentSocket.setSoTimeout(timeout);
    }

    /**
     * Returns the current socket.
     *
     * @return the socket
     */
    public Socket getCurrentSocket() {
        return currentSocket;
    }

    /**
     * Sets the current socket and its streams.
     *
     * @param sock the socket
     * @param in the input stream
     * @param out the output stream
     * @see #detachStreams
     */
    public void setStreams(Socket sock, InputStream in, OutputStream out) {
        // Replaces socket and streams together; passing null streams makes the getters fetch them
        // from the new socket.
        currentSocket = sock;
        input = in;
        output = out;
    }
}
