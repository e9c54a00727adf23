package hob.rdp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Order streams encoded by hand after MS-RDPEGDI 2.2.2, drawn on the test's desktop (32 bits). */
public class OrderDecoderTest {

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
        int c1 = 0xFF112233, c2 = 0xFF442233;
        assertEquals(c1, p[0]);
        assertEquals(0, p[24]);
        assertEquals(c1, p[7 * 32 + 23]);
        assertEquals(c2, p[8 * 32]);
        assertEquals(c2, p[15 * 32 + 23]);
        assertEquals(0, p[8 * 32 + 24]);
        assertEquals(c2, p[23 * 32]);
        assertEquals(0, p[16 * 32 + 24]);
        assertEquals(0, p[24 * 32]);
        assertEquals(0xFF556677, p[31 * 32 + 31]);
    }

    /** Cache glyph (orderLength + 7 bytes after the header, unicode characters past the glyphs),
     *  then GlyphIndex with glyph deltas and a fragment kept and used again. */
    @Test
    public void drawsCachedGlyphs() throws Exception {
        int[] p = draw(2,
            0x03, 27, 0, 0x00, 0x01, 0x03, 7, 2,
            5, 0, 0, 0, 0, 0, 3, 0, 2, 0, 0xE0, 0xA0, 0, 0,
            6, 0, 1, 0, 0xFF, 0xFF, 1, 0, 1, 0, 0x80, 0, 0, 0,
            'a', 0, 'b', 0,
            0x09, 0x1B, 0xE1, 0x03, 0x38, 7, 0x55, 0x66, 0x77, 0, 0, 0, 0, 31, 0, 31, 0, 10, 0, 20, 0,
            10, 5, 0, 6, 4, 0xFF, 1, 4, 0xFE, 1, 8);
        int f = 0xFF556677;
        assertEquals(f, p[20 * 32 + 10]);
        assertEquals(0, p[21 * 32 + 11]);
        assertEquals(f, p[21 * 32 + 12]);
        assertEquals(f, p[19 * 32 + 15]);
        assertEquals(f, p[21 * 32 + 22]);
        assertEquals(f, p[19 * 32 + 27]);
    }
}
