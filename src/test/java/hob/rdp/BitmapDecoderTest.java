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
    @Test
    public void decodesPlanarBitmap() {
        byte[] p = {0x30,
            0x20, 0x10, 0x20, 0x20, 0x00, 0x00,
            0x20, 0x30, 0x40, 0x20, 0x02, 0x02,
            0x20, 0x50, 0x50, 0x20, 0x01, 0x01};
        int[] argb = new int[4];
        AlphaConverter.decodeToArgb(p, 0, p.length, argb, 0, 2, 2, 2, false, null);
        assertArrayEquals(new int[] {0xFF10314F, 0xFF20414F, 0xFF103050, 0xFF204050}, argb);
    }
}
