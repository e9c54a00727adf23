/*
 * Drives the 8, 16, 24 and 32 bit pixel surfaces directly on 8x4 buffers and reads pixels back
 * from each surface's own array: rectangle fills, screen copies, pattern fills and ternary ROPs,
 * bitmap updates, a saved area restored against the clip, clipped glyphs and lines, and the
 * producer path to an ImageConsumer. A minimal sink accepts whatever format a surface offers.
 * Helpers convert expected values into each layout and build protocol objects by reflection, so
 * the drawing code runs without a connection.
 */
package image.raster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.io.PixelFormat;
import app.view.render.DisplaySink;
import app.view.render.Region;
import app.view.render.ScreenUpdater;
import hob.rdp.Bitmap;
import hob.rdp.BitmapCacheSlot;
import hob.rdp.CacheEntry;
import hob.rdp.FrameEncoder;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

public class SurfaceTest {

    /**
     * Every surface is W by H, and pixel() and array() index with y * W + x, so they take rows as
     * exactly W pixels wide.
     */
    private static final int W = 8, H = 4;

    /** Sink that takes the surface's pixel array and agrees to the format it is offered. */
    public static class Sink extends DisplaySink {
        /**
         * Holds the last format passed to selectFormat; getSurface returns it, so a surface always
         * sees its own proposal accepted.
         */
        PixelFormat format;
        public void close() {}
        public void begin() {}
        public void end() {}
        public Object putImage(int d, int x, int y, int w, int h, byte[] m, int[] p, int ml, int pc, Object c) { return null; }
        public void beepOrBell(int x, int y) {}
        public void drawObject(Object o) {}
        public void releaseImage(Object o) {}
        public int getWidth() { return 0; }
        public void drawRegion(Object pixels, int w, int h) {}
        public PixelFormat getSurface() { return format; }
        public PixelFormat selectFormat(PixelFormat f) { format = f; return f; }
        public void handleOrder(Region r, ScreenUpdater u) {}
    }

    // colour modes 0, 2, 3 and 4 give the 8, 16, 24 and 32 bit surfaces
    private static PixelBufferProducer surface(int colorMode, DisplaySink sink) {
        // Mode 4 and any mode not listed fall to IntRaster; each surface is then given
        // resizeBitmap on its own getCursor buffer at the same W by H before it is returned.
        PixelBufferProducer s = colorMode == 0 ? new IndexedSurface(sink, new FrameEncoder(), W, H, 0)
                : colorMode == 2 ? new ShortSurface(sink, new FrameEncoder(), W, H, 2)
                : colorMode == 3 ? new RgbSurface(sink, new FrameEncoder(), W, H, 3)
                : new IntRaster(sink, new FrameEncoder(), W, H, 4);
        s.resizeBitmap(s.getCursor(), W, H);
        return s;
    }

    /**
     * Returns the raw stored value, not an RGB colour: the 24 bit surface's three bytes read low
     * byte first, and byte or short elements are masked so they come back unsigned, e.g. a short
     * 0xf800 reads as 63488.
     */
    private static int pixel(PixelBufferProducer s, int x, int y) {
        Object b = s.getCursor();
        int i = y * W + x;
        if (s instanceof RgbSurface)
            return ((byte[]) b)[3 * i] & 0xff | (((byte[]) b)[3 * i + 1] & 0xff) << 8 | (((byte[]) b)[3 * i + 2] & 0xff) << 16;
        return b instanceof byte[] ? ((byte[]) b)[i] & 0xff
                : b instanceof short[] ? ((short[]) b)[i] & 0xffff : ((int[]) b)[i];
    }

    // pixels in the surface's own layout
    private static Object array(int colorMode, int[] v) {
        // Inverse of pixel(): packs each int into the mode's layout, cutting to 8 or 16 bits or
        // splitting into three bytes low first; for mode 4 it returns a copy.
        if (colorMode == 4) return v.clone();
        if (colorMode == 3) {
            byte[] b = new byte[3 * v.length];
            for (int i = 0; i < v.length; i++) {
                b[3 * i] = (byte) v[i];
                b[3 * i + 1] = (byte) (v[i] >> 8);
                b[3 * i + 2] = (byte) (v[i] >> 16);
            }
            return b;
        }
        if (colorMode == 2) {
            short[] s = new short[v.length];
            for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
            return s;
        }
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    // patterns, cache entries and glyphs are built by the protocol side; set their fields here
    private static <T> T make(Class<T> type, Object[] ctorArgs, Class<?>[] ctorTypes, Object... fields) throws Exception {
        // Finds the constructor by the given parameter types and opens it, so non-public ones
        // work, then sets fields from name, value pairs; names are looked up on type itself, so an
        // inherited field throws NoSuchFieldException.
        Constructor<T> c = type.getDeclaredConstructor(ctorTypes);
        c.setAccessible(true);
        T t = c.newInstance(ctorArgs);
        for (int i = 0; i < fields.length; i += 2) {
            Field f = type.getDeclaredField((String) fields[i]);
            f.setAccessible(true);
            f.set(t, fields[i + 1]);
        }
        return t;
    }

    // the value a ternary ROP gives bit by bit: bit (P<<2 | S<<1 | D) of the code
    private static int rop3(int rop, int p, int s, int d, int mask) {
        // For each of the 32 bits it builds the index from the p, s and d bits and copies that bit
        // of the code, e.g. code 0xB8 with p=1, s=0, d=1 gives index 5, and bit 5 of 0xB8 (1011
        // 1000) is 1.
        int r = 0;
        for (int bit = 0; bit < 32; bit++) {
            int idx = ((p >>> bit & 1) << 2) | ((s >>> bit & 1) << 1) | (d >>> bit & 1);
            r |= (rop >>> idx & 1) << bit;
        }
        return r & mask;
    }

    @Test
    public void fillCopyPatternAndTernaryRopOnEachDepth() throws Exception {
        for (int cm : new int[] {0, 2, 3, 4}) {
            PixelBufferProducer s = surface(cm, new Sink());
            int mask = cm == 0 ? 0xff : cm == 2 ? 0xffff : cm == 3 ? 0xffffff : -1;
            // This value is ORed into every expected result of a copy or ROP and then masked to
            // the depth; plain fills are compared with mapColor's values instead.
            int alpha = s.paletteSize;
            s.setClipRectangle(0, 0, W, H);
            // d and c are the stored forms of the two fill colours, taken from mapColor so
            // expectations match what fills write on each depth.
            int d = s.mapColor(0x21), c = s.mapColor(0x5c);
            s.fillRectBlend(0, 0, W, H, 0x21, true);
            // The 3x2 fill at (1,1) covers x 1..3 and y 1..2; the checks probe both sides of its
            // edges, so (0,1) and (4,2) keep d.
            s.fillRectBlend(1, 1, 3, 2, 0x5c, true);
            assertEquals(d, pixel(s, 0, 1));
            assertEquals(c, pixel(s, 1, 1));
            assertEquals(c, pixel(s, 3, 2));
            assertEquals(d, pixel(s, 4, 2));

            // screen to screen copy with SRCINVERT: (1,1)..(2,2) onto (5,0)..(6,1)
            s.copyArea(5, 0, 2, 2, 0x66, 1, 1);
            // 0x66 gives destination xor source; the source block at (1,1) is all c and the target
            // at (5,0) all d, so each copied pixel is c ^ d, and (7,0) just past the copy keeps d.
            assertEquals("cm " + cm, ((c ^ d) | alpha) & mask, pixel(s, 5, 0));
            assertEquals(((c ^ d) | alpha) & mask, pixel(s, 6, 1));
            assertEquals(d, pixel(s, 7, 0));

            // PATINVERT with a 2x2 pattern anchored at the origin over the two lower rows
            int[] p = {0x11, 0x22, 0x33, 0x44};
            Bitmap pat = make(Bitmap.class, new Object[0], new Class<?>[0], "data", array(cm, p),
                    "width", 2, "height", 2, "bitsPerPixel", cm == 0 ? 8 : cm == 2 ? 16 : cm == 3 ? 24 : 32);
            // The lower rows are refilled with d first so the result depends only on d and the
            // pattern.
            s.fillRectBlend(0, 2, W, 2, 0x21, true);
            // 0x5A xors pattern and destination; anchored at (0,0), pixel (x,y) takes p[x % 2 + y
            // % 2 * 2], e.g. (3,2) takes p[1] = 0x22.
            s.fillPattern(0, 2, W, 2, 0x5A, pat, 0, 0);
            for (int x = 0; x < W; x++)
                for (int y = 2; y < 4; y++)
                    assertEquals("cm " + cm, ((p[x % 2 + y % 2 * 2] ^ d) | alpha) & mask, pixel(s, x, y));

            // ternary ROP 0xB8 (PSDPxax) of a cached 4x2 source, the pattern and the screen
            int[] src = {0x0f, 0xf0, 0x3c, 0x55, 0xaa, 0x99, 0x00, 0xff};
            CacheEntry e = make(CacheEntry.class, new Object[] {4, 2}, new Class<?>[] {int.class, int.class},
                    "value", array(cm, src));
            // The whole surface is refilled with d so every destination bit is known; source pixel
            // (x,y) is src[y * 4 + x] of the 4-wide entry, and (4,0), outside the 4x2 target,
            // keeps d.
            s.fillRectBlend(0, 0, W, H, 0x21, true);
            s.drawRasterPattern(0, 0, 4, 2, 0xB8, e, 0, 0, pat, 0, 0);
            for (int x = 0; x < 4; x++)
                for (int y = 0; y < 2; y++)
                    assertEquals("cm " + cm, (rop3(0xB8, p[x % 2 + y % 2 * 2], src[y * 4 + x], d, mask) | alpha) & mask,
                            pixel(s, x, y));
            assertEquals(d, pixel(s, 4, 0));
        }
    }

    @Test
    public void bitmapUpdateLandsInTheSurfaceFormat() {
        // a 2x2 uncompressed bitmap, rows bottom-up: 16 bit colours on the 16 bit surface, 32 bit
        // ones (alpha byte 0) on the 32 bit surface
        for (int cm : new int[] {2, 4}) {
            PixelBufferProducer s = surface(cm, new Sink());
            int[] c = cm == 2 ? new int[] {0xf800, 0x07e0, 0x001f, 0xffff} : new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffffff};
            // Rows are stored bottom-up, so the array starts with the lower row c[2], c[3]; drawn
            // at (5,2) that row lands at y 3.
            int[] rows = {c[2], c[3], c[0], c[1]};
            int bytes = cm == 2 ? 2 : 4;
            // Each pixel is written low byte first in 2 or 4 bytes; k < 3 leaves the fourth byte
            // of a 32 bit pixel 0, e.g. 0xff0000 becomes 00 00 ff 00.
            byte[] data = new byte[4 * bytes];
            for (int i = 0; i < 4; i++)
                for (int k = 0; k < bytes && k < 3; k++)
                    data[i * bytes + k] = (byte) (rows[i] >> 8 * k);
            s.fillRectBlend(0, 0, W, H, 0, true);
            s.drawBitmap(data, 0, data.length, 2, 2, cm == 2 ? 16 : 32, 5, 2, 2, 2);
            assertEquals("cm " + cm, s.mapColor(c[0]), pixel(s, 5, 2));
            assertEquals(s.mapColor(c[1]), pixel(s, 6, 2));
            assertEquals(s.mapColor(c[2]), pixel(s, 5, 3));
            assertEquals(s.mapColor(c[3]), pixel(s, 6, 3));
            // (4,2), just left of the bitmap, keeps the black fill.
            assertEquals(s.mapColor(0), pixel(s, 4, 2));
        }
    }

    /** A saved area restored wholly left of the clip changes nothing, on each depth. */
    @Test
    public void savedAreaLeftOfTheClipIsNotRestored() {
        for (int cm : new int[] {0, 2, 3, 4}) {
            PixelBufferProducer s = surface(cm, new Sink());
            s.setCursor(16);
            s.setClipRectangle(0, 0, W, H);
            s.fillRectBlend(0, 0, W, H, 0x21, true);
            s.drawArea(0, 0, 0, 1, 1);
            s.fillRectBlend(0, 0, W, H, 0x5c, true);
            // The clip now starts at x 4, so the saved 1x1 area at x 0 lies wholly left of it and
            // (0,0) must keep the second fill's 0x5c, not the saved 0x21.
            s.setClipRectangle(4, 0, 4, H);
            s.fillArea(0, 0, 0, 1, 1);
            assertEquals("cm " + cm, s.mapColor(0x5c), pixel(s, 0, 0));
        }
    }

    @Test
    public void glyphAndLineAreClipped() throws Exception {
        PixelBufferProducer s = surface(4, new Sink());
        int bg = s.mapColor(0), fg = s.mapColor(0xff0000);
        s.setClipRectangle(0, 0, W, H);
        s.fillRectBlend(0, 0, W, H, 0, true);
        // 3x3 glyph "X", one byte per row; drawn at (6,2) it is cut by the right and bottom edges
        BitmapCacheSlot g = make(BitmapCacheSlot.class, new Object[] {1}, new Class<?>[] {int.class},
                "bitmap", new byte[] {(byte) 0xa0, 0x40, (byte) 0xa0}, "width", 3, "height", 3);
        // Rows 0xa0, 0x40, 0xa0 read leftmost bit first are 101, 010, 101; at (6,2) only columns 6
        // and 7 and rows 2 and 3 fit, so (6,2) and (7,3) are set while (7,2) and (6,3) stay
        // background.
        s.drawGlyphRun(0, 0, W - 1, H - 1, 6, 2, 0xff0000, g, true);
        assertEquals(fg, pixel(s, 6, 2));
        assertEquals(bg, pixel(s, 7, 2));
        assertEquals(fg, pixel(s, 7, 3));
        assertEquals(bg, pixel(s, 6, 3));

        // a line from (-2,0) to (5,0), clipped to x 1..3 of row 0
        s.fillRectBlend(0, 0, W, H, 0, true);
        s.setClipBounds(1, 0, 3, H - 1);
        // The line runs from x -2 to 5 on row 0, partly off the surface; only x 1..3 may be drawn,
        // so both ends are cut.
        s.drawSolidLine(-2, 0, 5, 0, 0xff0000, 12);
        int[] row = new int[W];
        for (int x = 0; x < W; x++) row[x] = pixel(s, x, 0);
        assertArrayEquals(new int[] {bg, fg, fg, fg, bg, bg, bg, bg}, row);
    }

    @Test
    public void producerHandsPixelsToConsumer() {
        // Here the surface draws into an IntImageProducer on a HostPanel instead of the test sink,
        // and startProduction hands its current pixels to the consumer.
        IntImageProducer producer = new IntImageProducer(new HostPanel());
        PixelBufferProducer s = new IntRaster(producer, new FrameEncoder(), W, H, 4);
        s.resizeBitmap(s.getCursor(), W, H);
        s.setClipRectangle(0, 0, W, H);
        // black first: without a display the panel's colour model has alpha, and 0 is transparent
        s.fillRectBlend(0, 0, W, H, 0, true);
        s.fillRectBlend(2, 1, 1, 1, 0x00ff00, true);
        final int[] got = new int[W * H];
        final ColorModel[] model = new ColorModel[1];
        final int[] size = new int[2];
        producer.startProduction(new ImageConsumer() {
            public void setDimensions(int w, int h) { size[0] = w; size[1] = h; }
            public void setProperties(Hashtable props) {}
            public void setColorModel(ColorModel m) { model[0] = m; }
            public void setHints(int hints) {}
            public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] p, int off, int scan) {}
            // Each delivered int goes through the model passed with it, so got holds ARGB colours;
            // only the int overload records data.
            public void setPixels(int x, int y, int w, int h, ColorModel m, int[] p, int off, int scan) {
                for (int j = 0; j < h; j++)
                    for (int i = 0; i < w; i++)
                        got[(y + j) * W + x + i] = m.getRGB(p[off + j * scan + i]);
            }
            public void imageComplete(int status) {}
        });
        assertEquals(W, size[0]);
        assertEquals(H, size[1]);
        assertTrue(model[0] instanceof DirectColorModel);
        // The one green pixel at (2,1) comes back opaque as 0xff00ff00 and the black fill as
        // opaque 0xff000000.
        assertEquals(0xff00ff00, got[1 * W + 2]);
        assertEquals(0xff000000, got[0]);
    }
}
