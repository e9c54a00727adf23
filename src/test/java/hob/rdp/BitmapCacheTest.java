package hob.rdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.io.TraceWriter;
import hob.rdp.image.raster.DisplayController;
import hob.rdpsound.InputEventsTest;
import image.raster.HostPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.Test;

/** The bitmap caches: bitmaps kept and drawn by the session's surface, the persistent cache. */
public class BitmapCacheTest {

    /**
     * Only the low byte of each value is kept, so multi-byte fields are passed as shifted parts,
     * low byte first.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    private static void decode(OrderDecoder orders, DisplayDriver d, int count, byte[] stream) throws Exception {
        // count is the number of orders in the stream.
        orders.decode(new PacketBuffer(stream, 0, stream.length), count, d, 32);
    }

    /** Cache Bitmap v2, uncompressed, 32 bits, cache 0: w x h pixels of colour c, with key k unless 0. */
    private static byte[] cacheBitmap(int index, int w, int h, int c, int k) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A key adds the 0x100 flag and eight bytes: k little-endian, then four zeros.
        int flags = 0x30 | (k != 0 ? 0x100 : 0);
        b.writeBytes(bytes(0x03, 0, 0, flags, flags >> 8, 4));
        if (k != 0)
            b.writeBytes(bytes(k, k >> 8, k >> 16, k >> 24, 0, 0, 0, 0));
        // Width, height, length and index are one byte each, so all must fit a byte. A 2x2 bitmap
        // has length 16.
        b.writeBytes(bytes(w, h, 4 * w * h, index));
        for (int i = 0; i < w * h; i++)
            b.writeBytes(bytes(c, c >> 8, c >> 16, 0));
        byte[] o = b.toByteArray();
        // The length field is patched after building. For a 2x2 bitmap: 6 + 4 + 16 = 26 bytes, so
        // 26 - 13 = 13.
        o[1] = (byte) (o.length - 13);
        return o;
    }

    /** Cache Bitmap v3, 32 bits, cache 0: w x h pixels of the NSCodec bitmap stream nsc (codec id 1). */
    private static byte[] cacheBitmapV3(int index, int w, int h, byte[] nsc) {
        byte[] o = concat(bytes(0x03, 0, 0, 0x30, 0, 8, index, 0), new byte[8],
                bytes(32, 0, 0, OrderDecoder.NSCODEC, w, 0, h, 0, nsc.length, 0, 0, 0), nsc);
        o[1] = (byte) (o.length - 13);
        return o;
    }

    /** An NSCodec bitmap stream: luma, orange and green chroma planes, no alpha plane, colour loss level 1. */
    private static byte[] nsCodec(boolean subsampled, byte[] y, byte[] co, byte[] cg) {
        // The plane lengths are one byte each, so every plane stays under 256 bytes.
        return concat(bytes(y.length, 0, 0, 0, co.length, 0, 0, 0, cg.length, 0, 0, 0), new byte[4],
                bytes(1, subsampled ? 1 : 0, 0, 0), y, co, cg);
    }

    /**
     * A 16 x 8 surface. getCursor() returns its pixels as an int[], row-major, 16 per row.
     */
    private static DisplayDriver surface() {
        DisplayDriver d = new DisplayController(new HostPanel(), null, null, new FrameEncoder(), -1, 5, 0)
                .createDisplay(16, 8, 4);
        d.resizeBitmap(d.getCursor(), 16, 8);
        return d;
    }

    /** MemBlt from cache 0 at index to x,y, w x h, SRCCOPY. */
    private static byte[] memBlt(int index, int x, int y, int w, int h) {
        // x, y, w and h are one byte each. The index is little-endian in the last two bytes.
        return bytes(0x09, 0x0D, 0xFF, 0x01, 0, 0, x, 0, y, 0, w, 0, h, 0, 0xCC, 0, 0, 0, 0, index, index >> 8);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts)
            b.writeBytes(p);
        return b.toByteArray();
    }

    /** Cache slot 1 gets a 2x2 bitmap, drawn, then a 4x1 one in its place, drawn: each is drawn as it was. */
    @Test
    public void cachedBitmapIsDrawnAfterItsSlotWasReused() throws Exception {
        DisplayDriver d = surface();
        OrderDecoder orders = new OrderDecoder();
        orders.openCaches(d, new RdpSettings(16, 8, 32, "localhost", null), 32);
        decode(orders, d, 4, concat(cacheBitmap(1, 2, 2, 0x112233, 0), memBlt(1, 0, 0, 2, 2),
                cacheBitmap(1, 4, 1, 0x445566, 0), memBlt(1, 0, 4, 4, 1)));
        int[] p = (int[]) d.getCursor();
        // (1,1) lies inside the first 2x2 and (2,0) just outside it. (3,4) is the last pixel of
        // the 4x1, and row 5 is never drawn.
        assertEquals(0x112233, p[16 + 1] & 0xFFFFFF);
        assertEquals(0, p[2] & 0xFFFFFF);
        assertEquals(0x445566, p[4 * 16 + 3] & 0xFFFFFF);
        assertEquals(0, p[5 * 16] & 0xFFFFFF);
        orders.close();
    }

    /** A Cache Bitmap v2 with CBR2_DO_NOT_CACHE (its index field 0x7FFF) goes to the waiting list and is drawn from it. */
    @Test
    public void waitingListBitmapIsDrawn() throws Exception {
        DisplayDriver d = surface();
        OrderDecoder orders = new OrderDecoder();
        orders.openCaches(d, new RdpSettings(16, 8, 32, "localhost", null), 32);
        // The pixel bytes 0x33, 0x22, 0x11 read back as 0x112233.
        byte[] order = bytes(0x03, 2, 0, 0x30, 0x08, 4, 1, 1, 4, 0xFF, 0xFF, 0x33, 0x22, 0x11, 0);
        // Index 0x7FFF draws from the waiting list, to (2,2), which is p[2 * 16 + 2].
        decode(orders, d, 2, concat(order, memBlt(0x7FFF, 2, 2, 1, 1)));
        assertEquals(0x112233, ((int[]) d.getCursor())[2 * 16 + 2] & 0xFFFFFF);
        orders.close();
    }

    /**
     * Cache Bitmap v3 orders with 4x2 NSCodec bitmaps (rows bottom-up), one with its luma plane
     * run-length coded, one with its chroma subsampled, are drawn by MemBlt in the colours coded,
     * and so again on the next connection from the persistent cache's file.
     */
    @Test
    public void nsCodecBitmapsAreDrawnFromTheCache() throws Exception {
        File dir = Files.createTempDirectory("bmc").toFile();
        RdpSettings settings = new RdpSettings(16, 8, 32, "localhost", null);
        // The cache files go in the temporary directory, which is emptied in the finally block.
        settings.setCertificateHandler(new PersistentCacheFactory(4000, new File(dir, "cache%1;.bmc").getPath(), false));
        // a grey bottom row (a run of luma 128), four colours above it
        byte[] plain = nsCodec(false, bytes(128, 128, 2, 112, 100, 150, 180), bytes(0, 0, 0, 0, 32, -20, 0, 40),
                bytes(0, 0, 0, 0, -48, 10, 60, -20));
        // two 2x2 blocks of one chroma each; the planes padded to 8 luma, 4 chroma samples a row
        byte[] subsampled = nsCodec(true, bytes(112, 116, 100, 104, 0, 0, 0, 0, 120, 124, 108, 96, 0, 0, 0, 0),
                bytes(32, -20, 0, 0), bytes(-48, 10, 0, 0));
        byte[] blts = concat(memBlt(0, 0, 0, 4, 2), memBlt(1, 0, 4, 4, 2));
        // The first eight pixels come from plain and the last eight from subsampled, each bitmap's
        // top row first.
        int[] expected = {0xC04080, 0x466E6E, 0x5AD25A, 0xF0A0A0, 0x808080, 0x808080, 0x808080, 0x808080,
                0xC84888, 0xCC4C8C, 0x4E7676, 0x426A6A, 0xC04080, 0xC44484, 0x466E6E, 0x4A7272};
        try {
            for (int run = 0; run < 2; run++) {
                DisplayDriver d = surface();
                OrderDecoder orders = new OrderDecoder();
                orders.openCaches(d, settings, 32);
                // Run 0 sends two cache orders and two blits. Run 1 sends only the blits, so the
                // bitmaps must come from the files written when run 0 closed.
                decode(orders, d, 4 - 2 * run, run == 0
                        ? concat(cacheBitmapV3(0, 4, 2, plain), cacheBitmapV3(1, 4, 2, subsampled), blts) : blts);
                int[] p = (int[]) d.getCursor();
                for (int i = 0; i < expected.length; i++)
                    assertEquals("pixel " + i, expected[i], p[(i / 8 * 4 + i / 4 % 2) * 16 + i % 4] & 0xFFFFFF);
                orders.close();
            }
        } finally {
            for (File f : dir.listFiles())
                f.delete();
            dir.delete();
        }
    }

    /**
     * Bitmaps cached with keys are kept in the cache files; the next connection (to xrdp, TLS) reads
     * their keys and offers them in a Persistent Key List PDU, and draws a bitmap of the file.
     */
    @Test(timeout = 120000)
    public void persistentCacheKeysAreOfferedOnTheNextConnect() throws Exception {
        File dir = Files.createTempDirectory("bmc").toFile();
        RdpSettings settings = new RdpSettings(800, 600, 32, "127.0.0.1", null);
        settings.setCertificateHandler(new PersistentCacheFactory(4000, new File(dir, "cache%1;.bmc").getPath(), false));
        XrdpConnectionTest.Desktop desktop = new XrdpConnectionTest.Desktop(16, 8, 32);
        OrderDecoder orders = new OrderDecoder();
        orders.openCaches(desktop, settings, 32);
        // Keys 0x0A0B0C0D and 0x01020304 are kept as 8 bytes each, low byte first.
        decode(orders, desktop, 2, concat(cacheBitmap(0, 2, 2, 0x778899, 0x0A0B0C0D), cacheBitmap(1, 1, 1, 0x102030, 0x01020304)));
        orders.close();

        orders = new OrderDecoder();
        orders.openCaches(desktop, settings, 32);
        // Cache 0's keys appear in slot order.
        assertArrayEquals(bytes(0x0D, 0x0C, 0x0B, 0x0A, 0, 0, 0, 0, 0x04, 0x03, 0x02, 0x01, 0, 0, 0, 0),
                orders.persistentKeys[0]);
        decode(orders, desktop, 1, memBlt(0, 3, 3, 2, 2));
        // (4,4) lies inside the 2x2 drawn at (3,3). This surface stores alpha 0xFF.
        assertEquals(0xFF778899, desktop.pixels[4 * 16 + 4]);
        orders.close();

        XrdpServer xrdp = XrdpServer.start("tls");
        try {
            Socket s = new Socket("127.0.0.1", xrdp.port);
            // The timeout makes a stalled server fail the read instead of hanging the test.
            s.setSoTimeout(10000);
            SocketConnection sc = new SocketConnection(s, s.getInputStream(), s.getOutputStream(), 0);
            final ByteArrayOutputStream wire = new ByteArrayOutputStream();
            // Collects every byte given to writeOut. It is searched below for the key list.
            RdpConnection c = new RdpConnection(sc, new TraceWriter(OutputStream.nullOutputStream()) {
                public void writeOut(byte[] data, int off, int len) {
                    wire.write(data, off, len);
                }
            }, RdpSettings.buildRoutingCookie("test", null));
            // Negotiation comes before TLS, and TLS before connect.
            c.negotiate(1);
            xrdp.startTls(sc, s);
            final XrdpConnectionTest.Desktop[] screen = new XrdpConnectionTest.Desktop[1];
            c.connect(settings, new DisplayFactory() {
                public DisplayDriver createDisplay(int width, int height, int colorMode) {
                    return screen[0] = new XrdpConnectionTest.Desktop(width, height, 32);
                }
                public void open() { }
                public void close() { }
            });
            // Up to 500 PDUs are processed, until the login screen has drawn more than one colour.
            for (int i = 0; i < 500 && screen[0].uniform(); i++)
                c.processOne();
            assertTrue("the login screen is all one colour", !screen[0].uniform());
            c.close();
            // numEntries and totalEntries of cache 0, first and last PDU, the two keys
            byte[] list = concat(bytes(43), new byte[3], bytes(2, 0), new byte[8], bytes(2, 0), new byte[8],
                    bytes(3, 0, 0, 0),
                    bytes(0x0D, 0x0C, 0x0B, 0x0A, 0, 0, 0, 0, 0x04, 0x03, 0x02, 0x01, 0, 0, 0, 0));
            assertTrue("no persistent key list sent", InputEventsTest.contains(wire.toByteArray(), list));
        } finally {
            // The server stops and the cache files are deleted even when the test fails.
            xrdp.stop();
            for (File f : dir.listFiles())
                f.delete();
            dir.delete();
        }
    }
}
