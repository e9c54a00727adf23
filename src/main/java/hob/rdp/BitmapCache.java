package hob.rdp;

/**
 * The part of the input encoder that a display driver holds: the listener that receives the
 * encoded input events, the input flags agreed with the server and the keyboard indicator
 * flags last set by the server.
 */
public class BitmapCache {

    /** Receives the encoded events; null until attached */
    protected BatchListener listener;

    /** Input flags agreed with the server */
    protected int inputFlags;

    /** Keyboard indicator flags set by the server */
    private int indicators;

    /**
     * Attaches the listener that receives the encoded events.
     *
     * @param listener the listener
     * @param flags the input flags agreed with the server
     */
    protected void attach(BatchListener listener, int flags) {
        // FrameEncoder.send reads the listener under this same lock, so an event never sees a new
        // listener with old input flags.
        synchronized (this) {
            this.listener = listener;
            this.inputFlags = flags;
        }
    }

    /**
     * Attaches the listener on behalf of a display driver.
     *
     * @param listener the listener
     * @param flags the input flags agreed with the server
     */
    public void process(BatchListener listener, int flags) {
        // Only a public entry to attach; the listener and flags are replaced together.
        attach(listener, flags);
    }

    /**
     * Stores the keyboard indicator flags the server sent.
     *
     * @param indicators the flags (1 scroll lock, 2 num lock, 4 caps lock, 8 kana)
     */
    public void setColorMode(int indicators) {
        // Kept apart from the lock state that FrameEncoder sends.
        this.indicators = indicators;
    }

    /**
     * Returns the keyboard indicator flags the server sent last.
     *
     * @return the flags
     */
    public int queryDefaults() {
        return indicators;
    }
}
