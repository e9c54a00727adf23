package hob.rdpsound;

/**
 * Native interface to the platform's window integration: opens the connection to it, passes
 * messages and drawing data both ways and reads the records it keeps. Its native library is
 * loaded on first use; without the library no instance is handed out.
 */
public class JSSEWIC1 {

    private static final String LIBRARY = "jssewic1";

    /**
     * -1 until loading is tried, then 1 if the library loaded and 0 if not. A failure is
     * remembered, so loading is never retried.
     */
    private static int available = -1;

    protected JSSEWIC1() {
    }

    /**
     * Synchronized so that only one thread tries to load the library and the others see its
     * result.
     */
    private static synchronized boolean isAvailable() {
        if (available < 0) {
            try {
                System.loadLibrary(LIBRARY);
                available = 1;
            } catch (Throwable t) {
                available = 0;
            }
        }
        return available == 1;
    }

    /**
     * Returns a new instance for the given client, or null without the native library.
     */
    public static JSSEWIC1 create(Object client) {
        // The client is not used; every instance is alike.
        return isAvailable() ? new JSSEWIC1() : null;
    }

    /**
     * Returns the instance that reads the records of the given client, or null without the
     * native library.
     */
    public static JSSEWIC1 fromSession(Object client) {
        // Same as create, so no instance is tied to the client's records here.
        return create(client);
    }

    /** Opens the connection with the given kind and arguments. */
    public native void m_00_0000(int kind, int[] args);

    /** Closes the connection. */
    public native void m_00_0001();

    /** Writes a message; returns the number of bytes taken. */
    public native int m_00_0002(byte[] buffer, int offset, int length);

    /** Fills a rectangle with one colour. */
    public native void m_00_0003(int x, int y, int w, int h, int color, int[] palette);

    /** Calls a function by index; returns the kind on success. */
    public native int m_00_0004(int kind, int index, int[] data);

    /** Draws a rectangle of byte pixels. */
    public native void m_00_0005(int x, int y, int w, int h, byte[] pixels, int[] palette);

    /** Draws a rectangle of int pixels. */
    public native void m_00_0006(int x, int y, int w, int h, int[] pixels);

    /** Waits for the next event and stores its words. */
    public native void m_00_0007(int[] event);

    /** Sets the cursor image. */
    public native void m_00_0008(int[] params, byte[] data, int[] extra);

    /** Commits the drawing done so far. */
    public native void m_00_0009();

    /** Draws a rectangle of short pixels. */
    public native void m_00_0010(int x, int y, int w, int h, short[] pixels);

    /** Returns the record following the given one, 0 after the last. */
    public native long m_00_0011(long uid);

    /** Returns a text field of a record. */
    public native String m_00_0012(long uid, int field);

    /** Returns a number field of a record. */
    public native int m_00_0013(long uid, int field);

    /** Returns the instance that owns a record. */
    public native JSSEWIC1 m_00_0014(long uid, int field);

    /** Activates a record. */
    public native void m_00_0015(long uid);

    /** Returns a data field of a record. */
    public native byte[] m_00_0017(long uid, int field);
}
