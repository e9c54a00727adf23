package hob.rdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hob.rdp.image.raster.DisplayController;
import image.raster.HostPanel;
import image.raster.IntRaster;
import image.raster.SurfaceTest;

import java.awt.Cursor;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Fast-path output (MS-RDPBCGR 2.2.9.1.2) from the test's server after the session is active:
 * a bitmap update in three fragments, and pointer updates (2.2.9.1.1.4), drawn on the test's
 * desktop (4x4, 32 bits, set by a demand active that follows the first); slow-path data PDUs
 * that follow them.
 */
public class FastPathTest {

    private final TestPeer peer;
    private XrdpConnectionTest.Desktop desktop;
    /** Slow-path frames the server sends after the fast-path ones. */
    private byte[][] slowPath = new byte[0][];

    /** The display the session draws on: the test desktop unless a test sets the session's own. */
    private DisplayFactory factory = new DisplayFactory() {
        public DisplayDriver createDisplay(int width, int height, int colorMode) {
            return desktop = new XrdpConnectionTest.Desktop(width, height, 32);
        }
        public void open() { }
        public void close() { }
    };

    public FastPathTest() throws Exception {
        peer = new TestPeer();
    }

    @After
    public void close() throws Exception {
        peer.close();
    }

    /** A fast-path output PDU without encryption holding the given updates (code, size, data). */
    static byte[] fastPath(int[][] updates) {
        // Header byte 0, then a two-byte length that is filled in once the size is known.
        ByteBuffer b = LicensingTest.buf(1000).put((byte) 0).putShort((short) 0);
        for (int[] u : updates) {
            // Each update is its code, then a 16-bit little-endian size that counts only the data
            // bytes.
            b.put((byte) u[0]).putShort((short) (u.length - 1));
            for (int i = 1; i < u.length; i++)
                b.put((byte) u[i]);
        }
        // The length goes in big-endian with bit 15 set (the two-byte form). The buffer is
        // little-endian, hence reverseBytes. A 30-byte PDU gets 80 1E.
        return Arrays.copyOf(b.putShort(1, Short.reverseBytes((short) (0x8000 | b.position()))).array(), b.position());
    }

    /** Connects as the session does and handles the demand active; the frames follow it. */
    RdpConnection connect(int[][]... frames) throws Exception {
        // The server's frames, in order: the demand active, one fast-path PDU per argument, then
        // the slow-path frames.
        byte[][] after = new byte[frames.length + 1 + slowPath.length][];
        System.arraycopy(slowPath, 0, after, frames.length + 1, slowPath.length);
        after[0] = TestPeer.demandActive(4, 4, 32);
        for (int i = 0; i < frames.length; i++)
            after[i + 1] = fastPath(frames[i]);
        peer.serve(after);
        Socket socket = peer.connect();
        RdpConnection c = new RdpConnection(new SocketConnection(socket, socket.getInputStream(), socket.getOutputStream(), 0),
                null, null);
        c.negotiate(0);
        c.connect(new RdpSettings(800, 600, 32, "127.0.0.1", null), factory);
        // Handles the demand active, which sets the 4x4 desktop.
        c.processOne();
        assertEquals(4, c.getDisplay().getWidth());
        return c;
    }

    /** The updates of code 1 (bitmap) holding data cut at the given offsets: FIRST, NEXT..., LAST. */
    static int[][] fragments(int[] data, int... cut) {
        int[][] parts = new int[cut.length + 1][];
        for (int i = 0; i <= cut.length; i++) {
            int from = i > 0 ? cut[i - 1] : 0, to = i < cut.length ? cut[i] : data.length;
            parts[i] = new int[1 + to - from];
            // Code 1 sits in the low nibble; the high nibble is 2 for FIRST, 3 for NEXT and 1 for
            // LAST.
            parts[i][0] = i == 0 ? 0x21 : i < cut.length ? 0x31 : 0x11;
            System.arraycopy(data, from, parts[i], 1, to - from);
        }
        return parts;
    }

    /**
     * FIRST, NEXT and LAST fragments (over two frames) make one bitmap update, rows bottom-up; the
     * next FIRST starts a new update.
     */
    @Test(timeout = 20000)
    public void fragmentedBitmapUpdateIsReassembled() throws Exception {
        int[] bitmap = {1, 0, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 32, 0, 0, 0, 16, 0,
            0x33, 0x33, 0x33, 0, 0x44, 0x44, 0x44, 0, 0x11, 0x11, 0x11, 0, 0x22, 0x22, 0x22, 0};
        // The cuts give a FIRST of 11 bytes, a NEXT of 14 and a LAST of the remaining 13.
        int[][] parts = fragments(bitmap, 11, 25);
        int[] again = bitmap.clone();
        // Only the lowest byte of the pixel drawn at index 9 changes.
        again[22] = 0x55;
        RdpConnection c = connect(new int[][] {parts[0]}, new int[][] {parts[1], parts[2]}, fragments(again, 30));
        c.processOne();
        // A FIRST alone draws nothing.
        assertEquals(0, desktop.pixels[5]);
        c.processOne();
        int[] p = desktop.pixels;
        // The first coded row (0x33, 0x44) lands on the lower row of the 2x2 at (1,1).
        assertArrayEquals(new int[] {0xFF111111, 0xFF222222, 0xFF333333, 0xFF444444}, new int[] {p[5], p[6], p[9], p[10]});
        // Pixels outside the 2x2 stay untouched.
        assertEquals(0, p[0] | p[3] | p[15]);
        c.processOne();
        assertEquals(0xFF333355, p[9]);
    }

    /**
     * A new 1-bit pointer (3x2: XOR and AND rows bottom-up, each padded to 2 bytes) reaches the
     * first commit's driver top-down (XOR rows padded to a byte) with its hot spot and is selected;
     * the default pointer ends it, the cached one is selected again, a new one in its cache entry
     * drops it.
     */
    @Test(timeout = 20000)
    public void newAndCachedPointer() throws Exception {
        final Object[] selected = new Object[1];
        final Object[] put = new Object[4];
        factory = new DisplayFactory() {
            public DisplayDriver createDisplay(int width, int height, int colorMode) {
                // The sink records what the driver gets: putImage's arguments, the object passed
                // to releaseImage (cleared by end), and what drawObject receives.
                return new IntRaster(new SurfaceTest.Sink() {
                    public Object putImage(int d, int x, int y, int w, int h, byte[] m, int[] p, int ml, int pc, Object c) {
                        put[0] = new int[] {d, x, y, w, h};
                        put[1] = m;
                        put[2] = p;
                        return new Object();
                    }
                    public void releaseImage(Object o) { selected[0] = o; }
                    public void end() { selected[0] = null; }
                    public void drawObject(Object o) { put[3] = o; }
                }, new FrameEncoder(), width, height, 4);
            }
            public void open() { }
            public void close() { }
        };
        int[] pointer = {0x0B, 1, 0, 2, 0, 1, 0, 0, 0, 3, 0, 2, 0, 4, 0, 4, 0, 0x20, 0xFF, 0x80, 0xFF, 0x40, 0xFF, 0x20, 0xFF};
        RdpConnection c = connect(new int[][] {pointer}, new int[][] {{0x06}}, new int[][] {{0x0A, 2, 0}}, new int[][] {pointer});
        c.processOne();
        Object image = selected[0];
        assertArrayEquals(new int[] {24, 1, 0, 3, 2}, (int[]) put[0]);
        assertArrayEquals(new byte[] {0x20, (byte) 0xFF, 0x40, (byte) 0xFF}, (byte[]) put[1]);
        assertArrayEquals(new int[] {-1, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, -1}, (int[]) put[2]);
        c.processOne();
        assertNull(selected[0]);
        c.processOne();
        assertEquals(image, selected[0]);
        c.processOne();
        assertEquals(image, put[3]);
        c.getDisplay().endUpdate();
    }

    /** The Play Sound PDU has the display beep, the keyboard indicators PDU sets its mode. */
    @Test(timeout = 20000)
    public void playSoundAndKeyboardIndicatorsReachTheDisplay() throws Exception {
        // Play sound carries duration 100 and frequency 0x1B8, which is 440. The indicators PDU
        // carries 4.
        slowPath = new byte[][] {TestPeer.shareData(34, new byte[] {100, 0, 0, 0, (byte) 0xB8, 1, 0, 0}),
            TestPeer.shareData(41, new byte[] {0, 0, 4, 0})};
        RdpConnection c = connect();
        c.processOne();
        assertArrayEquals(new int[] {100, 440}, desktop.beep);
        c.processOne();
        assertEquals(4, desktop.mode);
    }

    /**
     * On the session's display (the display controller on a host panel) the new pointer becomes a
     * custom cursor of the panel, the default pointer the default cursor, the cached one custom again.
     */
    @Test(timeout = 20000)
    public void pointerBecomesPanelCursor() throws Exception {
        HostPanel panel = new HostPanel();
        factory = new DisplayController(panel, null, null, new FrameEncoder(), -1, 5, 0) {
            public DisplayDriver createDisplay(int width, int height, int colorMode) {
                return width > 0 ? super.createDisplay(width, height, colorMode) : null; // first demand active: no size
            }
        };
        RdpConnection c = connect(new int[][] {{0x0B, 1, 0, 2, 0, 1, 0, 0, 0, 3, 0, 2, 0, 4, 0, 4, 0,
            0x20, 0xFF, 0x80, 0xFF, 0x40, 0xFF, 0x20, 0xFF}}, new int[][] {{0x06}}, new int[][] {{0x0A, 2, 0}});
        int[] types = new int[3];
        for (int i = 0; i < 3; i++) {
            c.processOne();
            // The panel's cursor type is read after each of the three frames.
            types[i] = panel.getCursor().getType();
        }
        assertArrayEquals(new int[] {Cursor.CUSTOM_CURSOR, Cursor.DEFAULT_CURSOR, Cursor.CUSTOM_CURSOR}, types);
    }
}
