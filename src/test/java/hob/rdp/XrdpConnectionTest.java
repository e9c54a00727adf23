/*
 * Connects to an xrdp server started by XrdpServer in two modes: standard RDP security (protocol
 * 0, 16 bits per pixel) and TLS (protocol 1, 32 bits). Desktop is an in-memory display that paints
 * every drawing call into an int array, always through its clip rectangle. connect drives an
 * RdpConnection until the screen stops being one colour, writes to a clipboard channel, then types
 * a key and checks that the screen changes and a pointer shape arrives. drawsAsTheServerSends
 * renders twice through a ProtocolLayer, once into the session's display controller and once into
 * a Desktop, and compares the results. Each path negotiates first, starts TLS only when protocol 1
 * was selected, and only then initializes and reads PDUs until the socket times out.
 */
package hob.rdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hob.hltc.compress.ProtocolLayer;
import hob.rdp.image.raster.DisplayController;
import image.raster.HostPanel;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;


import org.junit.Test;

/**
 * Connects to xrdp, started on 127.0.0.1 by the test server scripts, with standard RDP
 * security (16 bits per pixel, run-length coded bitmaps) and with TLS (32 bits, planar coded
 * bitmaps), and decodes the server's first screen updates; once more through a protocol layer
 * into the surface the session window's display factory makes, compared with the first (the
 * session's own joining is hob.rdpsound.SessionConnectionTest).
 */
public class XrdpConnectionTest {

    /** A display keeping the decoded desktop in an int array; it draws the orders xrdp sends. */
    static final class Desktop extends DisplayDriver {
        /**
         * Row-major ARGB pixels, indexed y * width + x; every drawing method writes them only
         * through plot.
         */
        final int[] pixels;
        final int bpp;
        /**
         * Clip bounds are inclusive; orders counts the drawing calls that paint (fill, copy,
         * raster, glyph and put); mode stays -1 until setMode is called.
         */
        int clipLeft, clipTop, clipRight, clipBottom, orders, mode = -1;
        /**
         * beep keeps the last setOffset arguments; pointer keeps width, height, x and y from
         * putBitmapEx, which connect uses to check that a pointer shape arrived.
         */
        int[] beep, pointer;
        Object table;
        /**
         * Each setTimeoutHint value is appended as decimal text, so the hints 1 and 23 read "123".
         */
        String hints = "";

        Desktop(int width, int height, int bpp) {
            super(new FrameEncoder(), width, height);
            pixels = new int[width * height];
            this.bpp = bpp;
            // Resets the clip to the whole desktop so that pixels drawn before the server sets a
            // clip are kept.
            sync();
        }

        void plot(int x, int y, int argb) {
            // Both ends inclusive: on an 800-pixel-wide desktop x = 799 is drawn, while x = 800 or
            // x = -1 is dropped and never indexes the array.
            if (x >= clipLeft && x <= clipRight && y >= clipTop && y <= clipBottom)
                pixels[y * width + x] = argb;
        }

        public void sync() {
            clipLeft = clipTop = 0;
            clipRight = width - 1;
            clipBottom = height - 1;
        }

        public void setClipBounds(int left, int top, int right, int bottom) {
            // Clamped to the desktop, so setClipBounds(-5, 0, 900, 599) on 800 x 600 clips to
            // 0..799 by 0..599.
            clipLeft = Math.max(0, left);
            clipTop = Math.max(0, top);
            clipRight = Math.min(width - 1, right);
            clipBottom = Math.min(height - 1, bottom);
        }

        public void fillRectBlend(int x, int y, int w, int h, int color, boolean blend) {
            // The blend flag is ignored; the colour goes through toRgb at the desktop's depth and
            // is made opaque.
            orders++;
            for (int j = y; j < y + h; j++)
                for (int i = x; i < x + w; i++)
                    plot(i, j, 0xff000000 | toRgb(color, bpp));
        }

        public void copyArea(int x, int y, int w, int h, int rop, int srcX, int srcY) {
            orders++;
            // Reads from a copy so an overlapping copy sees the pixels from before it: scrolling
            // down one row would otherwise repeat the first row. Source pixels outside the desktop
            // are skipped.
            int[] copy = pixels.clone();
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++)
                    if (srcX + i >= 0 && srcX + i < width && srcY + j >= 0 && srcY + j < height)
                        plot(x + i, y + j, copy[(srcY + j) * width + srcX + i]);
        }

        public Object createImage(byte[] data, int off, int end, int w, int h, int depth, Object ref) {
            int[] image = new int[w * h];
            // Bytes per pixel round up (15 bits give 2, 24 give 3), and each row is padded to an
            // even byte count: w = 3 at 24 bits is 9 bytes, padded to 10.
            int bytes = (depth + 7) / 8, rowBytes = (w * bytes + 1) & ~1;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    // Rows are stored bottom-up, so image row y reads source row h - 1 - y; the
                    // pixel's bytes are then combined little-endian.
                    int p = off + (h - 1 - y) * rowBytes + x * bytes, v = 0;
                    for (int k = 0; k < bytes; k++)
                        v |= (data[p + k] & 0xff) << 8 * k;
                    image[y * w + x] = 0xff000000 | toRgb(v, depth);
                }
            return image;
        }

        public void drawRaster(int x, int y, int w, int h, int rop, CacheEntry bitmap, int srcX, int srcY) {
            orders++;
            // The cached value is the int array from createImage; getKeyA serves as its row stride
            // and column limit, getKeyB as its row limit, so reads never pass the cached image.
            int[] image = (int[]) bitmap.getValue();
            for (int j = 0; j < h && srcY + j < bitmap.getKeyB(); j++)
                for (int i = 0; i < w && srcX + i < bitmap.getKeyA(); i++)
                    plot(x + i, y + j, image[(srcY + j) * bitmap.getKeyA() + srcX + i]);
        }

        public void drawGlyphRun(int left, int top, int right, int bottom, int x, int y, int color, BitmapCacheSlot glyph, boolean flag) {
            orders++;
            byte[] bits = (byte[]) glyph.getBitmap();
            // Glyph rows hold one bit per pixel, most significant bit first, padded to whole
            // bytes: width 10 gives a stride of 2.
            int stride = (glyph.getWidth() + 7) / 8;
            // Bit i of a row is tested by shifting its byte left by i & 7 and masking 0x80; set
            // bits are drawn only inside the left..right, top..bottom box and then the desktop
            // clip.
            for (int j = 0; j < glyph.getHeight(); j++)
                for (int i = 0; i < glyph.getWidth(); i++)
                    if ((bits[j * stride + i / 8] << (i & 7) & 0x80) != 0 && x + i >= left && x + i <= right && y + j >= top && y + j <= bottom)
                        plot(x + i, y + j, 0xff000000 | toRgb(color, bpp));
        }

        boolean uniform() {
            return XrdpConnectionTest.uniform(pixels);
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }
        /**
         * The query methods return fixed values, and most other overrides do nothing; only the
         * calls the tests check record state.
         */
        public boolean isReady() { return false; }
        public int getDepth() { return 0; }
        public void setMode(int mode) { this.mode = mode; }
        public void flush() { }
        public void endUpdate() { }
        public void clear() { }
        public boolean isRunning() { return false; }
        public Object getCursor() { return null; }
        public int getMouseX() { return 0; }
        public int getMouseY() { return 0; }
        public void setCursor(int cursorIndex) { }
        public Object putImage(int x, int y, byte[] buffer, int off, int lineLen, Object ref, int flags) { return null; }
        /**
         * Keeps the last selected image reference.
         */
        public void selectImage(Object ref) { table = ref; }
        public void resizeBitmap(Object ref, int width, int height) { }
        public Object createBrush(int[] data) { return data; }
        public void selectBrush(Object brush) { }
        public void freeBrush(Object brush) { }
        public void copyRect(int x, int y, int width, int height) { }
        public void fillRect(int x, int y, int width, int height) { }
        public void drawRasterSimple(int x, int y, int width, int height, int rop) { }
        public void drawBitmap(byte[] data, int off, int end, int w, int h, int depth, int x, int y, int cw, int ch) {
            // Decodes the whole w x h image, but only its top-left cw x ch part is drawn at x, y.
            put((int[]) createImage(data, off, end, w, h, depth, null), w, x, y, cw, ch);
        }
        /** Planar coded bitmaps (32 bits, codec 0). */
        public void drawBitmapEx(byte[] data, int off, int end, int w, int h, int rowWidth, int extent, int depth, int codec, int x, int y, int cw, int ch) {
            // createPixmap here ignores rowWidth, extent, depth and codec and decodes w x h pixels
            // with AlphaConverter.
            put((int[]) createPixmap(data, off, end, w, h, rowWidth, extent, depth, codec, null), w, x, y, cw, ch);
        }
        void put(int[] image, int w, int x, int y, int cw, int ch) {
            orders++;
            // Reads the image with stride w and counts as one drawing order, whatever its size.
            for (int j = 0; j < ch; j++)
                for (int i = 0; i < cw; i++)
                    plot(x + i, y + j, image[j * w + i]);
        }
        public Object createSurface(int width, int height, Object ref) { return null; }
        public Object createPixmap(byte[] data, int off, int end, int w, int h, int rowWidth, int extent, int depth, int codec, Object ref) {
            int[] image = new int[w * h];
            AlphaConverter.decodeToArgb(data, off, end, image, 0, w, w, h, false, null);
            return image;
        }
        public void freeImage(Object ref) { }
        public Object createGlyph(int x, int y, int width, int height, byte[] data, int off, int len, Glyph font) { return null; }
        public void drawGlyphs(Glyph font, int x, int y, int width, int height, int fg, int bg, int offX, int offY, GlyphRect[] glyphs, int len) { }
        public void freeGlyph(Object ref) { }
        public void setCursorPos(int x, int y) { }
        public void setTimeoutHint(int hint) { hints += hint; }
        public void setOffset(int x, int y) { beep = new int[] {x, y}; }
        public void endBatch() { }
        public Object putBitmapEx(int x, int y, int width, int height, int bpp, int format, int lineLen, byte[] buffer, int off, Object ref, boolean flag) {
            return pointer = new int[] {width, height, x, y};
        }
        public void freeBitmap(Object ref) { }
        public void selectBitmap(Object ref) { }
        public void flushCache() { }
        public void drawArea(int x, int y, int width, int height, int value) { }
        public void fillArea(int x, int y, int width, int height, int value) { }
        public Object createPolygon(int x, int y, int width, int height, int mode, byte[] data, int off, boolean flag, int[] first, Object ref, int[] second) { return null; }
        public Object combinePatterns(Bitmap first, int[] firstData, Bitmap second, int[] secondData) { return null; }
        public void releasePattern(Bitmap pattern) { }
        public void fillPattern(int x, int y, int width, int height, int rop, Bitmap pattern, int originX, int originY) { }
        public void drawRasterPattern(int x, int y, int width, int height, int rop, CacheEntry bitmap, int srcX, int srcY, Bitmap pattern, int originX, int originY) { }
        public void drawSolidLine(int startX, int startY, int endX, int endY, int color, int rop) { }
        public void drawShape(int left, int top, int right, int bottom, int rop, int color) { }
        public void fillShape(int left, int top, int right, int bottom, int rop, int color) { }
        public void drawPatternRect(int x, int y, int width, int height, int rop, Bitmap pattern, int originX, int originY) { }
        public void fillPolygon(int startX, int startY, Span[] deltas, int count, int mode, int color, int rop) { }
        public void fillPolygonPattern(int startX, int startY, Span[] deltas, int count, int mode, int rop, Bitmap pattern, int originX, int originY) { }
    }

    /** A virtual channel that only counts what arrives, and sees its end. */
    public static final class Clipboard extends NamedChannel {
        /**
         * received sums the lengths handed in; handleData always returns 0. ended turns true when
         * onDrain is called.
         */
        int received;
        public boolean ended;

        public Clipboard() {
            // Registered under the name "cliprdr" with flags 0.
            super("cliprdr", 0);
        }

        protected int handleData(byte[] data, int off, int len, int flags, int total) {
            received += len;
            return 0;
        }

        protected void onStatus(String text) { }
        protected void onConnect() { }
        protected void onOpen() { }
        protected void onActivate() { }
        protected void onDrain() { ended = true; }
        protected void onIdle() { }
        protected void onFlush() { }
    }

    public static boolean uniform(int[] pixels) {
        // Compares each pixel with the first, so an array of zero or one pixel counts as uniform.
        for (int i = 1; i < pixels.length; i++)
            if (pixels[i] != pixels[0])
                return false;
        return true;
    }


    private static DisplayFactory desktopFactory(final Desktop[] desktop, final int bpp) {
        return new DisplayFactory() {
            // Stores the new display in desktop[0] so the caller can read it after connecting; the
            // one-element array lets the anonymous class hand it back.
            public DisplayDriver createDisplay(int width, int height, int colorMode) {
                return desktop[0] = new Desktop(width, height, bpp);
            }
            public void open() { }
            public void close() { }
        };
    }

    /**
     * xrdp's login screen drawn through a protocol layer initialized as the session window does, on
     * its display controller and panel, equals in and around the login box the screen the test's
     * desktop decodes of what the server sends (at 16 bits up to the colour bits the server has).
     */
    private static void drawsAsTheServerSends(String security, int requested, int bpp) throws Exception {
        XrdpServer xrdp = XrdpServer.start(security);
        try {
            // screens[0] comes from the session's display controller, screens[1] from the test's
            // Desktop.
            int[][] screens = new int[2][];
            for (int round = 0; round < 2; round++) {
                Socket s = new Socket("127.0.0.1", xrdp.port);
                s.setSoTimeout(10000);
                SocketConnection sc = new SocketConnection(s, s.getInputStream(), s.getOutputStream(), 0);
                ProtocolLayer layer = new ProtocolLayer(sc, null, RdpSettings.buildRoutingCookie("test", null), null);
                // negotiate returns the protocol the server selected, which must be the requested
                // one; TLS starts before initialize so the rest of the connection runs over it.
                assertEquals(requested, layer.negotiate(requested));
                if (requested == 1)
                    xrdp.startTls(sc, s);
                Desktop[] desktop = new Desktop[1];
                // Round 0 draws through a DisplayController on a HostPanel, round 1 through
                // desktopFactory.
                layer.initialize(new RdpSettings(800, 600, bpp, "127.0.0.1", null), round == 0
                        ? new DisplayController(new HostPanel(), null, null, new FrameEncoder(), -1, 5, 0)
                        : desktopFactory(desktop, bpp), null, false);
                // The loop ends only by SocketTimeoutException, that is, once the server has been
                // quiet for 1.5 seconds.
                s.setSoTimeout(1500);
                try {
                    while (true)
                        layer.processOne();
                } catch (SocketTimeoutException x) {
                }
                // The surface keeps its pixels in its own format: ints of the panel's colour model here.
                screens[round] = round == 0 ? ((int[]) layer.getDisplay().getCursor()).clone() : desktop[0].pixels;
                layer.close();
            }
            // At 16 bits the mask keeps the top 5, 6 and 5 bits of red, green and blue, so a
            // difference in a colour's low bits, such as 0x000004, is not counted.
            int mask = bpp == 16 ? 0xF8FCF8 : 0xFFFFFF, differ = 0;
            // The login-box region spans x 200..599 and y 60..299; it must not be all one colour,
            // so a match between two blank screens does not pass.
            int[] region = new int[400 * 240];
            for (int y = 60; y < 300; y++)
                for (int x = 200; x < 600; x++) {
                    region[(y - 60) * 400 + x - 200] = screens[0][y * 800 + x] & mask;
                    if (((screens[0][y * 800 + x] ^ screens[1][y * 800 + x]) & mask) != 0)
                        differ++;
                }
            assertEquals("pixels that differ", 0, differ);
            assertTrue("the region is all one colour", !uniform(region));
        } finally {
            xrdp.stop();
        }
    }

    private static void connect(String security, int requested, final int bpp) throws Exception {
        XrdpServer xrdp = XrdpServer.start(security);
        int port = xrdp.port;
        try {
            Socket s = new Socket("127.0.0.1", port);
            s.setSoTimeout(10000);
            SocketConnection sc = new SocketConnection(s, s.getInputStream(), s.getOutputStream(), 0);
            // Uses RdpConnection directly, without a protocol layer, and passes a routing cookie
            // built from "test".
            RdpConnection c = new RdpConnection(sc, null, RdpSettings.buildRoutingCookie("test", null));
            assertEquals(requested, c.negotiate(requested));
            if (requested == 1) {
                xrdp.startTls(sc, s);
            }
            RdpSettings settings = new RdpSettings(800, 600, bpp, "127.0.0.1", null);
            Clipboard clipboard = new Clipboard();
            settings.addChannel(clipboard);
            final Desktop[] desktop = new Desktop[1];
            c.connect(settings, desktopFactory(desktop, bpp));
            assertTrue(c.isSessionActive());
            // Bit 2 of the encryption method must be set with RDP security and clear with TLS.
            assertEquals(requested == 1 ? 0 : 2, c.getEncryptionMethod() & 2);
            // Reads at most 500 PDUs, stopping once the desktop shows more than one colour.
            for (int i = 0; i < 500 && desktop[0].uniform(); i++)
                c.processOne();
            assertTrue("the login screen is all one colour", !desktop[0].uniform());
            assertTrue("no drawing orders", desktop[0].orders > 0);
            // Data of a virtual channel goes out in chunks (the login screen drops it).
            assertTrue(clipboard.isConnected());
            // 3000 bytes, more than one chunk, as the comment above says.
            clipboard.writeBlocking(new byte[3000], 0, 3000, 0);

            // Once the screen is complete, a key typed into the user name field changes it.
            s.setSoTimeout(1000);
            // Drains the updates until one quiet second, so the snapshot below is the complete
            // screen.
            try {
                while (true)
                    c.processOne();
            } catch (SocketTimeoutException x) {
            }
            int[] before = desktop[0].pixels.clone();
            // recordByte and then clearByte with the same code 0x1E, on the encoder returned by
            // getBitmapCache, make the key typed into the field.
            FrameEncoder keys = (FrameEncoder) desktop[0].getBitmapCache();
            keys.recordByte(0, 0x1E);
            keys.clearByte(0, 0x1E);
            try {
                // Reads up to 100 PDUs until the pixels change; a timeout only ends the loop, and
                // the assertion below decides the result.
                for (int i = 0; i < 100 && Arrays.equals(before, desktop[0].pixels); i++)
                    c.processOne();
            } catch (SocketTimeoutException x) {
            }
            assertTrue("typing did not change the screen", !Arrays.equals(before, desktop[0].pixels));
            // pointer is set only by putBitmapEx, and its width must be more than one pixel.
            assertTrue("no pointer shape", desktop[0].pointer != null && desktop[0].pointer[0] > 1);
            c.close();
        } finally {
            xrdp.stop();
        }
    }

    @Test
    public void connectsWithRdpSecurity() throws Exception {
        // Standard RDP security: protocol 0 requested, 16 bits per pixel.
        connect("rdp", 0, 16);
    }

    @Test
    public void connectsWithTls() throws Exception {
        // TLS: protocol 1 requested, 32 bits per pixel.
        connect("tls", 1, 32);
    }

    @Test
    public void drawsIntoTheSessionSurface() throws Exception {
        // Both modes run in turn, each on its own xrdp server started and stopped inside the call.
        drawsAsTheServerSends("rdp", 0, 16);
        drawsAsTheServerSends("tls", 1, 32);
    }
}
