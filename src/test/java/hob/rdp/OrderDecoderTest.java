package hob.rdp;

import static org.junit.Assert.assertEquals;

import image.raster.IndexedSurface;
import image.raster.IntRaster;
import image.raster.SurfaceTest;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Order streams encoded by hand after MS-RDPEGDI 2.2.2, drawn on the test's desktop or on the
 * first commit's 32 bit surface (32x32, 32 bits per pixel).
 */
public class OrderDecoderTest {

    /**
     * JUnit makes a new instance for each test, so every test draws on a fresh 32x32 surface.
     */
    private final IntRaster surface = new IntRaster(new SurfaceTest.Sink(), new FrameEncoder(), 32, 32, 4);

    /**
     * Runs after every test, a failing one too, so the surface's update is always ended.
     */
    @After
    public void endUpdate() {
        surface.endUpdate();
    }

    /** Draws the orders on the surface and returns its pixels. */
    private int[] drawOnSurface(int count, int... stream) throws Exception {
        // Bytes are written as ints so values above 0x7F need no cast; (byte) keeps the low 8
        // bits, 0xFF becoming -1.
        byte[] b = new byte[stream.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) stream[i];
        surface.resizeBitmap(surface.getCursor(), 32, 32);
        OrderDecoder orders = new OrderDecoder();
        // The settings and the last argument give the surface's 32 bits per pixel;
        // paletteIndicesOnTheEightBitSurface passes 8 for its 8 bit surface.
        orders.openCaches(surface, new RdpSettings(32, 32, 32, "localhost", null), 32);
        // count must be the number of orders the stream holds.
        orders.decode(new PacketBuffer(b, 0, b.length), count, surface, 32);
        return (int[]) surface.getCursor();
    }

    private int rgb(int c) {
        return surface.mapColor(c);
    }

    /**
     * New caches on a new desktop for each call, so nothing cached carries over between streams.
     */
    private static int[] draw(int count, int... stream) throws Exception {
        byte[] b = new byte[stream.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) stream[i];
        XrdpConnectionTest.Desktop d = new XrdpConnectionTest.Desktop(32, 32, 32);
        OrderDecoder orders = new OrderDecoder();
        orders.openCaches(d, new RdpSettings(32, 32, 32, "localhost", null), 32);
        orders.decode(new PacketBuffer(b, 0, b.length), count, d, 32);
        return d.pixels;
    }

    /** Type change, bounds (absolute, delta, zero deltas), delta coordinates, fields kept by type. */
    @Test
    public void keepsTypeBoundsAndFieldsOfEachOrderType() throws Exception {
        int[] p = draw(5,
            // OpaqueRect, bounds 0,0-15,31: rect 0,0 32x8 colour 112233
            0x0D, 0x0A, 0x7F, 0x0F, 0, 0, 0, 0, 15, 0, 31, 0, 0, 0, 0, 0, 32, 0, 8, 0, 0x11, 0x22, 0x33,
            // ScrBlt, no bounds: 16,0 8x8 from 0,0
            0x09, 0x02, 0x7F, 16, 0, 0, 0, 8, 0, 8, 0, 0xCC, 0, 0, 0, 0,
            // OpaqueRect, bounds right +8, delta coordinates: top +8, red 44; left, size, green and
            // blue are those of the last OpaqueRect
            0x1D, 0x0A, 0x12, 0x40, 8, 8, 0x44,
            // the same type and bounds: top +8
            0x35, 0x02, 8,
            // PatBlt, the first field byte only: 24,24 8x8, PATCOPY of a solid brush 556677
            0x49, 0x01, 0x7F, 24, 0, 24, 0, 8, 0, 8, 0, 0xF0, 0, 0, 0, 0x55, 0x66, 0x77);
        // The three colour bytes give 0xFF112233; the delta OpaqueRect sends only 0x44, so red
        // changes while green 22 and blue 33 stay. Bounds 0-15 stop the first rect at x 15; the
        // ScrBlt copies 0,0 8x8 to 16,0 outside them, so x 16-23 of rows 0-7 hold c1 and x 24
        // stays 0.
        int c1 = 0xFF112233, c2 = 0xFF442233;
        assertEquals(c1, p[0]);
        assertEquals(0, p[24]);
        assertEquals(c1, p[7 * 32 + 23]);
        // Right +8 makes the bounds 0-23, so the rects at top 8 and then top 16 fill only x 0-23
        // and x 24 stays 0 on rows 8 and 16.
        assertEquals(c2, p[8 * 32]);
        assertEquals(c2, p[15 * 32 + 23]);
        assertEquals(0, p[8 * 32 + 24]);
        assertEquals(c2, p[23 * 32]);
        assertEquals(0, p[16 * 32 + 24]);
        assertEquals(0, p[24 * 32]);
        // The PatBlt carries no bounds flag, so it paints 24,24-31,31 though the last bounds end
        // at x 23.
        assertEquals(0xFF556677, p[31 * 32 + 31]);
    }

    /** Cache glyph (orderLength + 7 bytes after the header, unicode characters past the glyphs),
     *  then GlyphIndex (text colour in BackColor) with glyph deltas and a fragment kept and used again. */
    @Test
    public void drawsCachedGlyphs() throws Exception {
        int[] p = draw(2,
            0x03, 27, 0, 0x00, 0x01, 0x03, 7, 2,
            5, 0, 0, 0, 0, 0, 3, 0, 2, 0, 0xE0, 0xA0, 0, 0,
            6, 0, 1, 0, 0xFF, 0xFF, 1, 0, 1, 0, 0x80, 0, 0, 0,
            'a', 0, 'b', 0,
            0x09, 0x1B, 0xD1, 0x03, 0x38, 7, 0x55, 0x66, 0x77, 0, 0, 0, 0, 31, 0, 31, 0, 10, 0, 20, 0,
            10, 5, 0, 6, 4, 0xFF, 1, 4, 0xFE, 1, 8);
        // Glyph 5 (3x2, rows 111 and 101) lands at 10,20, leaving 11,21 clear; glyph 6 at delta 4
        // with its offset 1,-1 sits at 15,19. 0xFF 1 4 keeps those four bytes as fragment 1, and
        // 0xFE 1 8 draws it again 8 past x 14: glyph 5 at 22,20 and glyph 6 at 27,19.
        int f = 0xFF556677;
        assertEquals(f, p[20 * 32 + 10]);
        assertEquals(0, p[21 * 32 + 11]);
        assertEquals(f, p[21 * 32 + 12]);
        assertEquals(f, p[19 * 32 + 15]);
        assertEquals(f, p[21 * 32 + 22]);
        assertEquals(f, p[19 * 32 + 27]);
    }

    /** Hatched and cached 1 bit brushes: 0 bits in the foreground colour, rows bottom-up. */
    @Test
    public void patBltWithHatchedAndCachedBrushes() throws Exception {
        int[] p = drawOnSurface(3,
            // PatBlt 0,0 16x8 PATCOPY, back 0000FF, fore FF0000, HS_VERTICAL (the line at x 4)
            0x09, 0x01, 0x7F, 0x06, 0, 0, 0, 0, 16, 0, 8, 0, 0xF0, 0, 0, 0xFF, 0xFF, 0, 0, 2, 1,
            // Cache Brush 1, 1 bit 8x8: the bottom row 0x7F, the others 0xFF
            0x03, 7, 0, 0, 0, 7, 1, 1, 8, 8, 0, 8, 0x7F, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            // PatBlt top 8 with the cached brush 1
            0x01, 0x02, 0x06, 8, 0, 0x81, 1);
        // The HS_VERTICAL line at x 4 and 12 is red and the rest blue; x 16 is outside the 16 wide
        // rect. The second PatBlt sends only top and the brush style and hatch, so left 0, size
        // 16x8 and both colours carry over. Its brush's first byte, 0x7F, is the bottom row 15:
        // the 0 bit at x 0 (and x 8) is red, the 1 bits blue.
        int red = rgb(0xFF0000), blue = rgb(0x0000FF);
        assertEquals(red, p[4]);
        assertEquals(blue, p[3 * 32 + 5]);
        assertEquals(red, p[7 * 32 + 12]);
        assertEquals(0, p[16]);
        assertEquals(blue, p[8 * 32]);
        assertEquals(red, p[15 * 32]);
        assertEquals(red, p[15 * 32 + 8]);
        assertEquals(blue, p[15 * 32 + 1]);
    }

    /** A fixed pitch font advances by ulCharInc without delta bytes; a hatched brush paints the glyphs. */
    @Test
    public void glyphIndexWithFixedPitchAndBrush() throws Exception {
        int[] p = drawOnSurface(3,
            // Cache Glyph cache 7: glyph 0 at 0,0, 2x2, all set
            0x03, 9, 0, 0, 0, 0x03, 7, 1, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0xC0, 0xC0, 0, 0,
            // GlyphIndex cache 7, ulCharInc 4, text colour 00FF00, background 0,0-31,31, at 2,4: glyphs 0 0 0
            0x09, 0x1B, 0xD5, 0x03, 0x38, 7, 4, 0, 0xFF, 0, 0, 0, 0, 0, 31, 0, 31, 0, 2, 0, 4, 0, 3, 0, 0, 0,
            // again at 3,20 with HS_VERTICAL and 0000FF for the 1 bits
            0x01, 0x20, 0x00, 0x1B, 0, 0, 0xFF, 2, 1, 3, 0, 20, 0);
        // ulCharInc 4 places glyph 0 at x 2, 6 and 10 without delta bytes, so columns 2-3, 6-7 and
        // 10-11 of rows 4-5 are set and the gaps stay 0. The third order sends only the
        // foreground, brush, X and Y and reuses the glyphs at 3, 7 and 11 on row 20. Glyph pixels
        // on the hatch line (x 4 and 12) are green and the others blue, while the gap at x 5 stays
        // 0.
        int green = rgb(0x00FF00), blue = rgb(0x0000FF);
        for (int x : new int[] {2, 3, 6, 7, 10, 11})
            assertEquals("x " + x, green, p[5 * 32 + x]);
        for (int x : new int[] {1, 4, 5, 8, 9, 12})
            assertEquals("x " + x, 0, p[4 * 32 + x]);
        assertEquals(green, p[20 * 32 + 4]);
        assertEquals(green, p[21 * 32 + 12]);
        assertEquals(blue, p[20 * 32 + 3]);
        assertEquals(blue, p[21 * 32 + 11]);
        assertEquals(0, p[20 * 32 + 5]);
    }

    /** An offscreen bitmap drawn on, then blitted to the screen (MemBlt) and with a brush (Mem3Blt). */
    @Test
    public void offscreenBitmapDrawnBackToTheScreen() throws Exception {
        int[] p = drawOnSurface(6,
            // Create Offscreen Bitmap 1, 8x8; Switch Surface 1
            0x06, 1, 0, 8, 0, 8, 0, 0x02, 1, 0,
            // OpaqueRect 0,0 4x4 FF0000 on it; Switch Surface to the screen
            0x09, 0x0A, 0x7F, 0, 0, 0, 0, 4, 0, 4, 0, 0xFF, 0, 0, 0x02, 0xFF, 0xFF,
            // MemBlt of offscreen bitmap 1 (cache 0xFF) to 16,16 8x8
            0x09, 0x0D, 0xFF, 0x01, 0xFF, 0, 16, 0, 16, 0, 8, 0, 8, 0, 0xCC, 0, 0, 0, 0, 1, 0,
            // Mem3Blt of it to 0,24 8x8, MERGECOPY (P & S), HS_VERTICAL white on black, brush origin x 4
            0x09, 0x0E, 0xFF, 0xB7, 0x00, 0xFF, 0, 0, 0, 24, 0, 8, 0, 8, 0, 0xC0, 0, 0, 0, 0,
            0, 0, 0, 0xFF, 0xFF, 0xFF, 4, 2, 1, 1, 0);
        // The red 4x4 at 0,0 of the offscreen bitmap arrives at 16-19,16-19. The bitmap's undrawn
        // pixels come through as rgb(0), while untouched screen pixels read 0. Brush origin x 4
        // moves the HS_VERTICAL line to x 0, where the white line keeps the red source; the black
        // at x 1 masks it.
        int red = rgb(0xFF0000);
        assertEquals(0, p[16]);
        assertEquals(red, p[16 * 32 + 16]);
        assertEquals(red, p[19 * 32 + 19]);
        assertEquals(rgb(0), p[20 * 32 + 19]);
        assertEquals(red, p[24 * 32]);
        assertEquals(rgb(0) & red, p[24 * 32 + 1]);
    }

    /** Ellipses (filled, outlined, with a hatched brush) and polygons (solid, with a hatched brush). */
    @Test
    public void ellipsesAndPolygons() throws Exception {
        int[] p = drawOnSurface(3,
            // EllipseSC 0,0-15,15 R2_COPYPEN filled FF0000; then 16,0-31,15 outlined
            0x09, 0x19, 0x7F, 0, 0, 0, 0, 15, 0, 15, 0, 13, 1, 0xFF, 0, 0,
            0x01, 0x25, 16, 0, 31, 0, 0,
            // EllipseCB 0,16-15,31 filled, HS_VERTICAL 00FF00 on 0000FF
            0x09, 0x1A, 0xFF, 0x0C, 0, 0, 16, 0, 15, 0, 31, 0, 13, 1, 0, 0, 0xFF, 0, 0xFF, 0, 2, 1);
        // The second ellipse sends only left, right and a fill mode of 0, which outlines it: its
        // left edge 16,8 is red and its inside 24,8 stays 0. The hatched ellipse's line falls at x
        // 4 in green with blue beside it, and its corner 0,16 lies outside.
        int red = rgb(0xFF0000);
        assertEquals(red, p[8 * 32 + 8]);
        assertEquals(0, p[0]);
        assertEquals(red, p[8 * 32 + 16]);
        assertEquals(0, p[8 * 32 + 24]);
        assertEquals(rgb(0x00FF00), p[24 * 32 + 4]);
        assertEquals(rgb(0x0000FF), p[24 * 32 + 5]);
        assertEquals(0, p[16 * 32]);

        // Fills the surface with colour 0, which reads back as rgb(0) between the polygons at
        // 14,8.
        surface.fillRectBlend(0, 0, 32, 32, 0, true);
        // 0x78 is -8 as a one byte delta, so the squares span x 4-12 and 16-24 over y 4-12; x 20
        // lies on the hatch line.
        p = drawOnSurface(2,
            // PolygonSC from 4,4: +8,0 0,+8 -8,0, filled FF0000
            0x09, 0x14, 0x7F, 4, 0, 4, 0, 13, 1, 0xFF, 0, 0, 3, 4, 0x64, 8, 8, 0x78,
            // PolygonCB from 16,4, the same deltas, HS_VERTICAL 00FF00 on 0000FF
            0x09, 0x15, 0x3F, 0x1B, 16, 0, 4, 0, 13, 1, 0, 0, 0xFF, 0, 0xFF, 0, 2, 1, 3, 4, 0x64, 8, 8, 0x78);
        assertEquals(red, p[8 * 32 + 8]);
        assertEquals(rgb(0), p[8 * 32 + 14]);
        assertEquals(rgb(0x00FF00), p[8 * 32 + 20]);
        assertEquals(rgb(0x0000FF), p[8 * 32 + 21]);
    }

    /** SaveBitmap keeps an area in the save bitmap and restores it. */
    @Test
    public void savedAndRestoredArea() throws Exception {
        int[] p = drawOnSurface(4,
            // OpaqueRect 4,4 4x4 FF0000; SaveBitmap 4,4-7,7 at 10 (SV_SAVEBITS)
            0x09, 0x0A, 0x7F, 4, 0, 4, 0, 4, 0, 4, 0, 0xFF, 0, 0,
            0x09, 0x0B, 0x3F, 10, 0, 0, 0, 4, 0, 4, 0, 7, 0, 7, 0, 0,
            // OpaqueRect 0,0 16x16 0000FF; SaveBitmap SV_RESTOREBITS
            0x09, 0x0A, 0x7F, 0, 0, 0, 0, 16, 0, 16, 0, 0, 0, 0xFF,
            0x09, 0x0B, 0x20, 1);
        // The restore sends only the operation, so position 10 and 4,4-7,7 carry over. The red
        // square comes back over the blue, while 3,3 and 8,8 outside it stay blue.
        int red = rgb(0xFF0000), blue = rgb(0x0000FF);
        assertEquals(red, p[4 * 32 + 4]);
        assertEquals(red, p[7 * 32 + 7]);
        assertEquals(blue, p[8 * 32 + 8]);
        assertEquals(blue, p[3 * 32 + 3]);
    }

    /** A stream bitmap becomes a nine grid bitmap, drawn stretched into the bounds of DrawNineGrid. */
    @Test
    public void nineGridStretchedIntoItsBounds() throws Exception {
        // Written low byte first as B, G, R, b gives R FF and shows red, while r shows blue. The
        // grid has red corners, green edges and a blue centre, and it is symmetric, so the
        // bitmap's row order doesn't matter.
        int r = 0xFF, g = 0xFF00, b = 0xFF0000; // blue, green, red as B, G, R, A
        int[] rows = {b, g, b, g, r, g, b, g, b};
        int[] head = {
            // Stream Bitmap First: end, 32 bits, nine grid, 3x3, 36 bytes in a block of 36
            0x0A, 0x01, 32, 1, 0, 3, 0, 3, 0, 36, 0, 36, 0};
        int[] tail = {
            // Create NineGrid Bitmap 0, 32 bits, 3x3, DSDNG_STRETCH, edges of 1, no transparent colour
            0x12, 32, 0, 0, 3, 0, 3, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0,
            // DrawNineGrid into the bounds 10,10-18,18 from the source 0,0-3,3
            0x0D, 0x07, 0x1F, 0x0F, 10, 0, 10, 0, 18, 0, 18, 0, 0, 0, 0, 0, 3, 0, 3, 0, 0, 0};
        // 36 = 3x3 pixels of 4 bytes; the fourth byte of each stays 0.
        int[] stream = Arrays.copyOf(head, head.length + 36 + tail.length);
        for (int i = 0; i < 9; i++)
            for (int k = 0; k < 3; k++)
                stream[head.length + 4 * i + k] = rows[i] >> 8 * k & 0xFF;
        System.arraycopy(tail, 0, stream, head.length + 36, tail.length);
        int[] p = drawOnSurface(3, stream);
        int red = rgb(0xFF0000), green = rgb(0x00FF00), blue = rgb(0x0000FF);
        // The 9x9 bounds 10-18 keep 1 pixel corners and edges, and the blue centre stretches over
        // 11-17.
        assertEquals(red, p[10 * 32 + 10]);
        assertEquals(red, p[18 * 32 + 18]);
        assertEquals(green, p[10 * 32 + 14]);
        assertEquals(green, p[14 * 32 + 18]);
        assertEquals(blue, p[11 * 32 + 11]);
        assertEquals(blue, p[17 * 32 + 17]);
        assertEquals(0, p[9 * 32 + 9]);
        assertEquals(0, p[19 * 32 + 14]);
    }

    /** At 8 bits a solid fill and a glyph in palette index N show that entry of the server's palette (3-3-2, as xrdp's). */
    @Test
    public void paletteIndicesOnTheEightBitSurface() throws Exception {
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++)
            palette[i] = ((i & 7) * 255 + 3) / 7 << 16 | ((i >> 3 & 7) * 255 + 3) / 7 << 8 | (i >> 6) * 85;
        SurfaceTest.Sink sink = new SurfaceTest.Sink();
        IndexedSurface s = new IndexedSurface(sink, new FrameEncoder(), 32, 32, 0);
        s.resizeBitmap(s.getCursor(), 32, 32);
        s.setPalette(palette);
        int[] stream = {
            // Cache Glyph cache 7: glyph 0 at 0,0, 2x2, all set
            0x03, 9, 0, 0, 0, 0x03, 7, 1, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0xC0, 0xC0, 0, 0,
            // GlyphIndex cache 7, text colour 246 (DBDBFF), at 2,4: glyph 0
            0x09, 0x1B, 0xD5, 0x03, 0x38, 7, 4, 246, 0, 0, 0, 0, 0, 0, 31, 0, 31, 0, 2, 0, 4, 0, 1, 0,
            // OpaqueRect 0,16 32x8 colour 160 (0092AA)
            0x09, 0x0A, 0x7F, 0, 0, 16, 0, 32, 0, 8, 0, 160, 0, 0};
        byte[] b = new byte[stream.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) stream[i];
        OrderDecoder orders = new OrderDecoder();
        orders.openCaches(s, new RdpSettings(32, 32, 8, "localhost", null), 8);
        orders.decode(new PacketBuffer(b, 0, b.length), 3, s, 8);
        byte[] p = (byte[]) s.getCursor();
        int[] shown = sink.getSurface().getPalette();
        // Indices are read through the palette the sink received, and & 0xFF undoes the signed
        // byte (246 is stored as -10). 3,5 lies in the 2x2 glyph at 2,4, and 8,20 lies in the
        // rect.
        assertEquals(0xDBDBFF, shown[p[5 * 32 + 3] & 0xFF]);
        assertEquals(0x0092AA, shown[p[20 * 32 + 8] & 0xFF]);
        s.endUpdate();
    }

    /** Frame markers begin and end a frame; at 8 bits a memory blit selects its cached colour table. */
    @Test
    public void frameMarkersAndColourTable() throws Exception {
        // Frame Marker begin; Cache Color Table 2 of 256 colours (blue, green, red, pad)
        int[] head = {0x36, 0, 0, 0, 0, 0x03, 0xFC, 0x03, 0, 0, 1, 2, 0, 1};
        // MemBlt from bitmap cache 0 with colour table 2; Frame Marker end
        int[] tail = {0x09, 0x0D, 0x01, 0x00, 0x00, 0x02, 0x36, 1, 0, 0, 0};
        // 1024 = 256 entries of 4 bytes, all zero except entry 1.
        byte[] b = new byte[head.length + 1024 + tail.length];
        for (int i = 0; i < head.length; i++)
            b[i] = (byte) head[i];
        b[head.length + 4] = 0x11; // colour 1: 332211
        b[head.length + 5] = 0x22;
        b[head.length + 6] = 0x33;
        for (int i = 0; i < tail.length; i++)
            b[head.length + 1024 + i] = (byte) tail[i];
        XrdpConnectionTest.Desktop d = new XrdpConnectionTest.Desktop(32, 32, 8);
        new OrderDecoder().decode(new PacketBuffer(b, 0, b.length), 4, d, 8);
        // hints holds the begin action 0 and then the end action 1. The MemBlt's cache id 0x0200
        // selects colour table 2 in its high byte.
        assertEquals("01", d.hints);
        assertEquals(0x332211, ((int[]) d.table)[1]);
    }
}
