package hob.rdp;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BitmapDecoderTest {

    private static void le32(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++)
            b[off + i] = (byte) (v >> 8 * i);
    }

    /** NSCodec 4x3, colour loss level 1, run-length coded luma plane, raw chroma, no alpha. */
    @Test
    public void decodesNsCodecBitmap() {
        byte[] luma = {0x20, 0x20, 0x05, 0x20, 0x20, 0x20, 0x30, 0x40};
        byte[] p = new byte[20 + luma.length + 12 + 12];
        le32(p, 0, luma.length);
        le32(p, 4, 12);
        le32(p, 8, 12);
        le32(p, 12, 0);
        p[16] = 1; // colour loss level
        System.arraycopy(luma, 0, p, 20, luma.length);
        p[20 + luma.length + 11] = 0x10; // orange chroma of the last pixel
        int[] argb = new int[12];
        RunLengthDecoder.decodeBitmap(p, 0, p.length, p.length, argb, 0, 4, 4, 3, false, null);
        int[] expect = new int[12];
        java.util.Arrays.fill(expect, 0xFF202020);
        expect[10] = 0xFF303030;
        expect[11] = 0xFF504030;
        assertArrayEquals(expect, argb);
    }

    /** Planar 2x2, run-length coded planes without alpha: the first coded line is the bottom one,
     *  the next line holds deltas to it. */
    static final byte[] PLANAR = {0x30,
        0x20, 0x10, 0x20, 0x20, 0x00, 0x00,
        0x20, 0x30, 0x40, 0x20, 0x02, 0x02,
        0x20, 0x50, 0x50, 0x20, 0x01, 0x01};

    @Test
    public void decodesPlanarBitmap() {
        int[] argb = new int[4];
        AlphaConverter.decodeToArgb(PLANAR, 0, PLANAR.length, argb, 0, 2, 2, 2, false, null);
        assertArrayEquals(new int[] {0xFF10314F, 0xFF20414F, 0xFF103050, 0xFF204050}, argb);
    }

    /** The same planar 2x2 decoded into a 3 pixel wide region: each row lands at the region's stride. */
    @Test
    public void decodesPlanarBitmapIntoWiderRegion() {
        int[] argb = new int[6];
        AlphaConverter.decodeToArgbRegion(PLANAR, 0, PLANAR.length, 2, 2, false, null, argb, 3, 2);
        assertArrayEquals(new int[] {0xFF10314F, 0xFF20414F, 0, 0xFF103050, 0xFF204050, 0}, argb);
    }

    /** The same planar 2x2 decoded as 3 byte pixels behind one pixel already in the buffer. */
    @Test
    public void decodesPlanarBitmapAtDestinationPosition() {
        byte[] rgb = new byte[15];
        AlphaConverter.decodeAndFlip(PLANAR, 0, PLANAR.length, rgb, 3, 2, 2, 2);
        assertArrayEquals(new byte[] {0, 0, 0, 0x4F, 0x31, 0x10, 0x4F, 0x41, 0x20,
            0x50, 0x30, 0x10, 0x50, 0x40, 0x20}, rgb);
    }

    /** Interleaved RLE, 16 bits, 4x3: colour run and image, two background runs in a row (the
     *  second starts with a foreground pixel), then a foreground/background image with a new
     *  foreground; 24 bits: dithered run, white and black. Coded rows are bottom-up. */
    @Test
    public void decodesInterleavedBitmap() {
        byte[] p = {0x62, 0x34, 0x12, (byte) 0x82, 0x01, 0x00, 0x02, 0x00, 0x02, 0x02,
            (byte) 0xD0, 0x03, (byte) 0xFF, 0x00, 0x05};
        int[] px = new int[12];
        InterleavedDecoder.decode(p, 0, p.length, px, 4, 3, 16);
        assertArrayEquals(new int[] {0x12CB, 0x1234, 0xFF01, 2, 0x1234, 0x1234, 0xFFFE, 2,
            0x1234, 0x1234, 1, 2}, px);
        byte[] q = {(byte) 0xF8, 0x01, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, (byte) 0xFD, (byte) 0xFE};
        px = new int[4];
        InterleavedDecoder.decode(q, 0, q.length, px, 4, 1, 24);
        assertArrayEquals(new int[] {0x332211, 0x665544, 0xFFFFFF, 0}, px);
    }
}
