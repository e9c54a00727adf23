package hob.rdp;

import hob.ui.TreeContainer;

/**
 * The panel that shows the remote screen, as the session window uses it: an endpoint whose
 * calls the session window makes under names of its own.
 */
public interface ImageSurface extends Endpoint {

    /** Sets the size of the remote screen shown. */
    default void resize(int width, int height) {
        // Each default only forwards to an Endpoint method, so overriding that Endpoint method
        // changes this call too.
        setPosition(width, height);
    }

    /** Hands over the container that surrounds the panel and takes its input. */
    default void setInputPanel(TreeContainer panel) {
        send(panel);
    }

    /** Returns the container that surrounds the panel. */
    default TreeContainer getOwner() {
        return receive();
    }

    /** Tells whether the panel takes input now. */
    default boolean isActive() {
        return isOpen();
    }

    /** Selects whether a disabled session is shown black. */
    default void setDisabledBlack(boolean black) {
        // The flag is passed to setBlocking as it is.
        setBlocking(black);
    }
}
