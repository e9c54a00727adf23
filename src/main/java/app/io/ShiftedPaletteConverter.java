/*
 * Palette converter for sources whose 8-bit index sits above zero bits in the combined mask. The
 * shift is that mask's trailing zero count, taken once in the constructor. Every method moves each
 * value right by it and keeps the low eight bits before indexing the table built by
 * PaletteConverter.
 */
package app.io;

class ShiftedPaletteConverter extends PaletteConverter {
    /**
     * Trailing zero count of the source's combined mask; 0xff00 gives 8.
     */
    private int shift;

    public ShiftedPaletteConverter(PixelFormat src, PixelFormat dst) {
        super(src, dst);
        this.shift = CoreUtils.trailingZeroCount(src.getCombinedMask());
    }

    /**
     * Accepts any 8-bit palette source; it is tried after PaletteConverter, which already takes
     * the unshifted 0xff case.
     */
    public static PixelFormat matchShifted(PixelFormat src, PixelFormat dst) {
        if (src.getDepth() == 8 && src.getParent() != null) {
            return dst;
        } else {
            return null;
        }
    }

    @Override
    public int lookup(int index) {
        // With shift 8, index 0x3400 selects entry 0x34.
        return table[(index >>> shift) & 0xff];
    }

    @Override
    public void convert(int[] pixels, int offset, int length) {
        int shift = this.shift;
        int[] table = this.table;

        // length is an exclusive end index, as in the parent class.
        while (offset < length) {
            pixels[offset] = table[(pixels[offset] >>> shift) & 0xff];
            ++offset;
        }
    }

    @Override
    public void convertToShorts(int[] pixels, int offset, int length,
                                short[] shorts, int out_off) {
        int shift = this.shift;
        int[] table = this.table;

        while (offset < length) {
            shorts[out_off++] = (short) table[(pixels[offset++] >>> shift) & 0xff];
        }
    }

    @Override
    public void convert(byte[] bytes, int offset, int length) {
        int shift = this.shift;
        int[] table = this.table;

        while (offset < length) {
            // The byte is taken as an unsigned value before the shift, so only its own eight bits
            // enter the masked index; for example byte 0x80 with shift 4 gives 0x08.
            bytes[offset] = (byte) table[((bytes[offset] & 0xff) >>> shift) & 0xff];
            ++offset;
        }
    }

    @Override
    public void convert(short[] shorts, int offset, int length) {
        int shift = this.shift;
        int[] table = this.table;
        int last = length;

        while (offset < last) {
            // Shorts are sign-extended before the unsigned shift and the mask keeps eight bits of
            // the result; 0x1200 with shift 8 gives 0x12.
            shorts[offset] = (short) table[(shorts[offset] >>> shift) & 0xff];
            ++offset;
        }
    }

    @Override
    public void convertToBytes(int[] pixels, int offset, int length,
                               byte[] bytes, int out_off) {
        int shift = this.shift;
        int[] table = this.table;

        while (offset < length) {
            bytes[out_off++] = (byte) table[(pixels[offset++] >>> shift) & 0xff];
        }
    }

    @Override
    public void convertPacked(byte[] bytes, int offset, int length) {
        int shift = this.shift;
        int[] table = this.table;

        while (offset < length) {
            // The index comes from the first byte of each three-byte group, which is then
            // overwritten with the entry's low 24 bits, lowest byte first.
            int pixel = table[(bytes[offset] >>> shift) & 0xff];

            bytes[offset++] = (byte) pixel;
            bytes[offset++] = (byte) (pixel >> 8);
            bytes[offset++] = (byte) (pixel >> 16);
        }
    }

    @Override
    public void convertToPacked(int[] pixels, int offset, int length,
                                byte[] bytes, int out_off) {
        int shift = this.shift;
        int[] table = this.table;

        while (offset < length) {
            // Each entry is written as three bytes, lowest first, so out_off moves by 3 for each
            // pixel.
            int pixel = table[(pixels[offset++] >>> shift) & 0xff];

            bytes[out_off++] = (byte) pixel;
            bytes[out_off++] = (byte) (pixel >> 8);
            bytes[out_off++] = (byte) (pixel >> 16);
        }
    }
}
