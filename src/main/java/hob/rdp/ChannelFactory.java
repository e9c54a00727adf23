package hob.rdp;

import java.io.IOException;

/**
 * A factory class for creating channel streams.
 */
public abstract class ChannelFactory {

    /** The channel identifier */
    private int id;

    /**
     * Standard constructor.
     *
     * @param id the channel identifier
     */
    protected ChannelFactory(int id) {
        // The identifier is fixed for the life of the factory.
        this.id = id;
    }

    /**
     * Returns the channel identifier.
     *
     * @return the channel identifier
     */
    public int getId() {
        return id;
    }

    /**
     * Opens the stream associated with this channel.
     *
     * @param bufferedLimit the buffer size
     * @return the stream
     * @throws IOException if an I/O error occurs
     */
    public abstract ChannelStream openStream(int bufferedLimit) throws IOException;
}
