/*
 * Base type for converting pixels between formats over int, short, byte and packed three-byte
 * arrays. The exact flag marks whether a conversion keeps every value, and
 * PixelFormat.findConverter ends a chain at an inexact step. The widening helpers here are built
 * on the subclass's lookup.
 */
package app.io;

public abstract class PixelConverter {
    /**
     * True unless a subclass passes false.
     */
    private boolean exact;

    protected PixelConverter() {
        this.exact = true;
    }

    protected PixelConverter(boolean exact) {
        this.exact = exact;
    }

    public final boolean isExact() {
        return exact;
    }

    public abstract int lookup(int index);

    public abstract void convert(int[] pixels, int offset, int numPixels);

    public abstract void convert(short[] shorts, int offset, int length);

    public abstract void convert(byte[] bytes, int offset, int length);

    public abstract void convertPacked(byte[] bytes, int offset, int length);

    public abstract void convertToBytes(
            int[] pixels, int offset, int length, byte[] bytes, int out_off);

    public abstract void convertToShorts(
            int[] pixels, int offset, int length, short[] shorts, int out_off);

    public abstract void convertToPacked(
            int[] pixels, int offset, int length, byte[] packed, int out_off);

    public void convertShortsToInts(short[] shorts, int offset, int length,
                                    int[] pixels, int out_off) {
        while (offset < length) {
            pixels[out_off++] = lookup(shorts[offset++]);
        }
    }

    public void convertBytesToInts(byte[] bytes, int offset, int length,
                                   int[] pixels, int out_off) {
        // Bytes reach lookup as signed values; a lookup that masks the low byte, as
        // PaletteConverter does, picks the same entry either way.
        while (offset < length) {
            pixels[out_off++] = lookup(bytes[offset++]);
        }
    }

    public void convertPackedToInts(byte[] bytes, int offset, int length,
                                    int[] pixels, int out_off) {
        // Each group of three bytes is joined lowest first, so 0x56, 0x34, 0x12 gives 0x123456
        // before lookup; offset moves by 3 and length is an exclusive end.
        while (offset < length) {
            pixels[out_off++] = lookup((bytes[offset + 0] & 0xff) |
                    ((bytes[offset + 1] & 0xff) << 8) |
                    (bytes[offset + 2] << 16));
            offset += 3;
        }
    }
}
