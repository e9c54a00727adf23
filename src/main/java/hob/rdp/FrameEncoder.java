package hob.rdp;

import app.view.render.DisplaySink;

import java.io.IOException;

/**
 * Encodes keyboard and mouse input into input events and hands each one to the attached
 * listener as a rectangle record: left is the event time, top the message type, right the
 * event flags, bottom the first and flags the second parameter.
 * Keys given as codes above 0xff are extended keys.
 */
public class FrameEncoder extends BitmapCache {

    /** Message types */
    public static final int EVENT_SYNC = 0;
    public static final int EVENT_SCANCODE = 4;
    public static final int EVENT_UNICODE = 5;
    public static final int EVENT_MOUSE = 0x8001;
    public static final int EVENT_MOUSEX = 0x8002;

    private static final int KBD_EXTENDED = 0x0100;
    private static final int KBD_RELEASE = 0x8000;
    private static final int PTR_WHEEL = 0x0200;
    private static final int PTR_MOVE = 0x0800;
    private static final int PTR_DOWN = 0x8000;
    private static final int INPUT_UNICODE = 0x0010;

    /**
     * A single record is reused; send keeps the lock through onRects, so listeners must not hold
     * on to the array.
     */
    private final Rect[] event = { new Rect() };

    /** Keys held down, by code */
    private final boolean[] pressed = new boolean[512];

    /** Lock keys held down: num, caps, scroll */
    private final boolean[] lockDown = new boolean[3];

    /** Lock state as sent in the last synchronize event */
    private int state;

    private DisplaySink override;

    /**
     * Merges lock flags with indicator flags: the result holds the bits of both.
     *
     * @param flags the lock flags
     * @param indicators the indicator flags
     * @return the merged flags
     */
    public static int transformFlags(int flags, int indicators) {
        return flags | indicators;
    }

    /**
     * Returns the indicator flags assumed before the server sent any.
     *
     * @return the flags
     */
    public static int defaultFlags() {
        return 0;
    }

    /**
     * Sets the display sink of the display driver this encoder belongs to.
     *
     * @param sink the sink
     */
    public void setOverride(DisplaySink sink) {
        this.override = sink;
    }

    /**
     * Returns the lock state sent last.
     *
     * @return the flags (1 scroll lock, 2 num lock, 4 caps lock)
     */
    public int getState() {
        return state;
    }

    /**
     * Tests whether a key is held down.
     *
     * @param code the key code
     * @return true while down
     */
    public boolean isSet(int code) {
        // Codes outside 0..511 always read as released.
        return code >= 0 && code < pressed.length && pressed[code];
    }

    /**
     * Returns which of the given lock bits would change if the state became value.
     *
     * @param mask the lock bits of interest (1 num, 2 caps, 4 scroll lock)
     * @param value the new state, in the same bits
     * @return the bits that differ, 0 if none would change
     */
    public int lookupFlags(int mask, int value) {
        // With num lock on (state 2), mask 1 and value 0 give 2: num lock would change.
        return (state ^ lockBits(value)) & lockBits(mask);
    }

    /** Moves lock bits as the keyboards name them (1 num, 2 caps, 4 scroll) to the state's. */
    private static int lockBits(int bits) {
        // Num 1 becomes 2, caps 2 becomes 4 and scroll 4 becomes 1, as in getState.
        return ((bits & 3) << 1) | ((bits & 4) >> 2);
    }

    /**
     * Tracks a lock key: a press while the key is already down repeats and is consumed; a first
     * press toggles the lock bit.
     *
     * @param index the lock key (0 num, 1 caps, 2 scroll)
     * @param bit the lock bit it toggles (1 num, 2 caps, 4 scroll lock)
     * @param down true for a press
     * @return true if the event must not be sent
     */
    public boolean consumeFlag(int index, int bit, boolean down) {
        synchronized (this) {
            if (!down) {
                lockDown[index] = false;
                return false;
            }
            if (lockDown[index])
                return true;
            lockDown[index] = true;
            state ^= lockBits(bit);
            return false;
        }
    }

    /**
     * Tells whether the server accepts unicode characters.
     *
     * @return true if supported
     */
    public boolean supportsUnicode() {
        // Bit 0x10 of the input flags agreed with the server.
        return (inputFlags & INPUT_UNICODE) != 0;
    }

    private void send(int time, int type, int flags, int param1, int param2) throws IOException {
        synchronized (this) {
            BatchListener l = listener;
            // Without a listener the event is dropped without an error.
            if (l == null)
                return;
            Rect r = event[0];
            r.left = time;
            r.top = type;
            r.right = flags;
            r.bottom = param1;
            r.flags = param2;
            l.onRects(event, 1);
        }
    }

    /** Sends a synchronize event with the given lock state. */
    public void writeLevel(int time, int flags) throws IOException {
        // Only the low 16 bits are kept and sent.
        state = flags & 0xffff;
        send(time, EVENT_SYNC, 0, state, 0);
    }

    /** Sends a key press. */
    public void recordByte(int time, int code) throws IOException {
        if (code >= 0 && code < pressed.length)
            pressed[code] = true;
        // A code above 0xff adds the extended flag and sends the low byte: 0x11D sends 0x1D.
        send(time, EVENT_SCANCODE, code > 0xff ? KBD_EXTENDED : 0, code & 0xff, 0);
    }

    /** Sends a key release. */
    public void clearByte(int time, int code) throws IOException {
        if (code >= 0 && code < pressed.length)
            pressed[code] = false;
        send(time, EVENT_SCANCODE, KBD_RELEASE | (code > 0xff ? KBD_EXTENDED : 0), code & 0xff, 0);
    }

    /** Sends a unicode character as a press. */
    public void sendUnicodeChar(int time, char ch) throws IOException {
        send(time, EVENT_UNICODE, 0, ch, 0);
    }

    /** Sends a mouse move. */
    public void writeSimple(int time, int x, int y) throws IOException {
        send(time, EVENT_MOUSE, PTR_MOVE, x, y);
    }

    /** Sends a downward wheel rotation; amount is negative. */
    public void writeSigned(int time, int x, int y, int amount) throws IOException {
        // Nine bits keep the sign bit 0x100: -120 gives 0x188, so the flags are 0x388.
        send(time, EVENT_MOUSE, PTR_WHEEL | (amount & 0x1ff), x, y);
    }

    /** Sends an upward wheel rotation; amount is positive. */
    public void writePositive(int time, int x, int y, int amount) throws IOException {
        // Only 8 bits are sent, so amounts up to 255: 120 gives flags 0x278.
        send(time, EVENT_MOUSE, PTR_WHEEL | (amount & 0xff), x, y);
    }

    /** Sends a button press (0x1000 left, 0x2000 right, 0x4000 middle). */
    public void writeWithFlags(int time, int x, int y, int buttons) throws IOException {
        send(time, EVENT_MOUSE, PTR_DOWN | buttons, x, y);
    }

    /** Sends a button release. */
    public void writeAndFlush(int time, int x, int y, int buttons) throws IOException {
        // A release is the same event without PTR_DOWN.
        send(time, EVENT_MOUSE, buttons, x, y);
    }

    /** Sends an extra button press (1 or 2). */
    public void writeMarker(int time, int x, int y, int buttons) throws IOException {
        send(time, EVENT_MOUSEX, PTR_DOWN | buttons, x, y);
    }

    /** Sends an extra button release. */
    public void writeFlagged(int time, int x, int y, int buttons) throws IOException {
        send(time, EVENT_MOUSEX, buttons, x, y);
    }
}
