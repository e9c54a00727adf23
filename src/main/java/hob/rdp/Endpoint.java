package hob.rdp;

import hob.ui.TreeContainer;

/**
 * An endpoint connected to a remote host.
 */
public interface Endpoint {

    /**
     * Updates the position.
     *
     * @param absX the absolute x offset
     * @param absY the absolute y offset
     */
    public abstract void setPosition(int absX, int absY);

    /**
     * Sends a tree.
     *
     * @param root the tree to send
     */
    public abstract void send(TreeContainer root);

    /**
     * Receives a tree.
     *
     * @return the received tree
     */
    public abstract TreeContainer receive();

    /**
     * Tests if this endpoint is open.
     *
     * @return true if open
     */
    public abstract boolean isOpen();

    /**
     * Tests if this endpoint is ready.
     *
     * @return true if ready
     */
    public abstract boolean isReady();

    /**
     * Enables or disables blocking I/O.
     *
     * @param enable true for blocking I/O
     */
    public abstract void setBlocking(boolean enable);
}
