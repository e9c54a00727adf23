/*
 * Turns uncompressed bitmap bytes into one int per pixel; each public entry point passes its byte
 * count (1 to 4) to the shared decode loop. The first source row is written to the last
 * destination row, which flips the bottom-up data upright.
 */
package hob.rdp;

/**
 * Unpacks uncompressed bitmap data into one int per pixel. Source rows are stored bottom-up,
 * little-endian, each padded to a multiple of the given alignment in bytes.
 */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    public static void decode8(byte[] src, int off, int end, int[] dst, int dstPos,
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, int align) {
        decode(src, off, end, dst, dstPos, srcWidth, srcHeight, dstWidth, dstHeight, align, 1);
    }

    public static void decode16(byte[] src, int off, int end, int[] dst, int dstPos,
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, int align) {
        decode(src, off, end, dst, dstPos, srcWidth, srcHeight, dstWidth, dstHeight, align, 2);
    }

    public static void decode24(byte[] src, int off, int end, int[] dst, int dstPos,
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, int align) {
        decode(src, off, end, dst, dstPos, srcWidth, srcHeight, dstWidth, dstHeight, align, 3);
    }

    public static void decode32(byte[] src, int off, int end, int[] dst, int dstPos,
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, int align) {
        decode(src, off, end, dst, dstPos, srcWidth, srcHeight, dstWidth, dstHeight, align, 4);
    }

    private static void decode(byte[] src, int off, int end, int[] dst, int dstPos,
            int srcWidth, int srcHeight, int dstWidth, int dstHeight, int align, int bytes) {
        int stride = srcWidth * bytes;
        // Rounds the row length up to the alignment, e.g. width 5 at 3 bytes is 15 bytes, padded
        // to 16 with align 4.
        if (align > 1)
            stride = (stride + align - 1) / align * align;
        // Only the overlap of the source and destination sizes is copied.
        int w = srcWidth < dstWidth ? srcWidth : dstWidth;
        int h = srcHeight < dstHeight ? srcHeight : dstHeight;
        for (int row = 0; row < h; row++) {
            int s = off + row * stride;
            // Stops at the first row that would read past end; lower destination rows keep their
            // contents.
            if (s + w * bytes > end)
                break;
            // Source row 0 lands in destination row dstHeight - 1.
            int d = dstPos + (dstHeight - 1 - row) * dstWidth;
            for (int x = 0; x < w; x++, s += bytes) {
                // Bytes are combined little-endian, so 24-bit pixels keep a zero top byte.
                int v = src[s] & 0xff;
                if (bytes > 1)
                    v |= (src[s + 1] & 0xff) << 8;
                if (bytes > 2)
                    v |= (src[s + 2] & 0xff) << 16;
                if (bytes > 3)
                    v |= (src[s + 3] & 0xff) << 24;
                dst[d++] = v;
            }
        }
    }
}
