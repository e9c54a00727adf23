package hob.image;

/**
 * Unpacks uncompressed little-endian bitmap data into one array element per pixel:
 * 8-bit indices, 15/16-bit values, 24-bit values as 0xRRGGBB and 32-bit values as 0xAARRGGBB.
 * <p>
 * The forms with a source size read a bitmap stored bottom-up, each row padded to an even
 * number of bytes, and write it top-down, cut to the smaller of both sizes. The forms with an
 * end position read pixels in stored order into out[outPos..outEnd), rows of rowWidth pixels
 * each, and stop where the data ends.
 */
public final class PixelExpander {

    private PixelExpander() {
    }

    /**
     * Little-endian, so the byte at pos is the lowest: 0x11 0x22 0x33 gives 0x332211.
     */
    private static int pixel(byte[] data, int pos, int bytes) {
        int v = data[pos] & 0xff;
        if (bytes > 1)
            v |= (data[pos + 1] & 0xff) << 8;
        if (bytes > 2)
            v |= (data[pos + 2] & 0xff) << 16;
        if (bytes > 3)
            v |= (data[pos + 3] & 0xff) << 24;
        return v;
    }

    private static void expand(byte[] data, int start, int end, Object out, int outPos,
            int w, int h, int srcW, int srcH, int bytes) {
        // Rows are padded to an even byte count: width 5 at 3 bytes is 15 bytes, stored as 16.
        int rowBytes = (srcW * bytes + 1) & ~1;
        // Only the overlap of both sizes is copied. Output rows keep the stride w.
        int cw = w < srcW ? w : srcW;
        int ch = h < srcH ? h : srcH;
        for (int row = 0; row < ch; row++) {
            // The data is stored bottom-up, so output row 0 comes from the last stored row.
            int in = start + (srcH - 1 - row) * rowBytes;
            // A row that does not lie wholly inside [start, end) is skipped, and its output is
            // left untouched.
            if (in < start || in + cw * bytes > end)
                continue;
            int o = outPos + row * w;
            for (int x = 0; x < cw; x++, in += bytes)
                store(out, o + x, pixel(data, in, bytes));
        }
    }

    private static void expandRows(byte[] data, int start, int end, Object out, int outPos,
            int outEnd, int rowWidth, int bytes) {
        int in = start;
        int o = outPos;
        // Stops at the first pixel that would read past end or write past outEnd. A partial pixel
        // at the end is dropped.
        while (o < outEnd && in + bytes <= end) {
            int n = rowWidth;
            while (--n >= 0 && o < outEnd && in + bytes <= end) {
                store(out, o++, pixel(data, in, bytes));
                in += bytes;
            }
        }
    }

    /**
     * Narrower arrays keep only the low bits: a 16-bit value stored into byte[] loses its high
     * byte. Anything but int[] or short[] is cast to byte[].
     */
    private static void store(Object out, int pos, int value) {
        if (out instanceof int[])
            ((int[]) out)[pos] = value;
        else if (out instanceof short[])
            ((short[]) out)[pos] = (short) value;
        else
            ((byte[]) out)[pos] = (byte) value;
    }

    public static void expand8(byte[] data, int start, int end, Object out, int outPos, int w, int h, int srcW, int srcH) {
        expand(data, start, end, out, outPos, w, h, srcW, srcH, 1);
    }

    public static void expand16(byte[] data, int start, int end, Object out, int outPos, int w, int h, int srcW, int srcH) {
        expand(data, start, end, out, outPos, w, h, srcW, srcH, 2);
    }

    public static void expand24(byte[] data, int start, int end, Object out, int outPos, int w, int h, int srcW, int srcH) {
        expand(data, start, end, out, outPos, w, h, srcW, srcH, 3);
    }

    public static void expand32(byte[] data, int start, int end, Object out, int outPos, int w, int h, int srcW, int srcH) {
        expand(data, start, end, out, outPos, w, h, srcW, srcH, 4);
    }

    public static void expand8(byte[] data, int start, int end, Object out, int outPos, int outEnd, int rowWidth) {
        expandRows(data, start, end, out, outPos, outEnd, rowWidth, 1);
    }

    public static void expand16(byte[] data, int start, int end, Object out, int outPos, int outEnd, int rowWidth) {
        expandRows(data, start, end, out, outPos, outEnd, rowWidth, 2);
    }

    public static void expand24(byte[] data, int start, int end, Object out, int outPos, int outEnd, int rowWidth) {
        expandRows(data, start, end, out, outPos, outEnd, rowWidth, 3);
    }

    public static void expand32(byte[] data, int start, int end, Object out, int outPos, int outEnd, int rowWidth) {
        expandRows(data, start, end, out, outPos, outEnd, rowWidth, 4);
    }
}
