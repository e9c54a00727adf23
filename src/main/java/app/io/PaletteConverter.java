/*
 * Maps 8-bit palette indices to colours in a target format through a table built once. The
 * constructor finds a converter from the palette's parent format to dst and runs it over a copy of
 * the palette. As a result table[i] is entry i already in dst's layout, and every method indexes
 * the table with the low eight bits of each value.
 */
package app.io;

class PaletteConverter extends PixelConverter {
    /**
     * Entry i is palette colour i in the destination layout; subclasses index it too.
     */
    protected int[] table;

    public PaletteConverter(PixelFormat src, PixelFormat dst) {
        PixelConverter conv = dst.findConverter(src.getParent());
        int[] pal = src.getPalette();
        int numEntries = pal.length;

        conv.convert(pal, 0, numEntries);
        this.table = pal;
    }

    /**
     * Matches the shape given by the palette PixelFormat constructor: depth 8, a parent, and
     * combined mask exactly 0xff.
     */
    public static PixelFormat matchFormat(PixelFormat src, PixelFormat dst) {
        if (src.getDepth() == 8 && src.getParent() != null &&
                src.getCombinedMask() == 0xff) {
            return dst;
        } else {
            return null;
        }
    }

    /**
     * Only the low byte selects the entry; an index past the table length throws
     * ArrayIndexOutOfBoundsException.
     */
    public int lookup(int index) {
        return table[index & 0xff];
    }

    @Override
    public void convert(byte[] bytes, int offset, int length) {
        int[] table = this.table;

        // length is an exclusive end index, not a count, here and in the other loops.
        while (offset < length) {
            bytes[offset] = (byte) table[((int) bytes[offset]) & 0xff];
            ++offset;
        }
    }

    @Override
    public void convert(short[] shorts, int offset, int length) {
        int[] table = this.table;
        int last = length;

        while (offset < last) {
            shorts[offset] = (short) table[shorts[offset] & 0xff];
            ++offset;
        }
    }

    @Override
    public void convert(int[] pixels, int offset, int length) {
        int[] table = this.table;

        while (offset < length) {
            pixels[offset] = table[pixels[offset] & 0xff];
            ++offset;
        }
    }

    @Override
    public void convertToBytes(int[] pixels, int offset, int length,
                               byte[] bytes, int out_off) {
        int[] table = this.table;

        while (offset < length) {
            bytes[out_off++] = (byte) table[pixels[offset++] & 0xff];
        }
    }

    @Override
    public void convertToShorts(int[] pixels, int offset, int length,
                                short[] shorts, int out_off) {
        int[] table = this.table;

        while (offset < length) {
            shorts[out_off++] = (short) table[pixels[offset++] & 0xff];
        }
    }

    /**
     * Each three-byte group supplies its index from the first byte and is overwritten with the
     * entry's low 24 bits, lowest byte first; 0x123456 becomes 0x56, 0x34, 0x12.
     */
    @Override
    public void convertPacked(byte[] bytes, int offset, int length) {
        int[] table = this.table;

        while (offset < length) {
            int pixel = table[bytes[offset] & 0xff];

            bytes[offset++] = (byte) pixel;
            bytes[offset++] = (byte) (pixel >> 8);
            bytes[offset++] = (byte) (pixel >> 16);
        }
    }

    @Override
    public void convertToPacked(int[] pixels, int offset, int length,
                                byte[] bytes, int out_off) {
        int[] table = this.table;

        while (offset < length) {
            int pixel = table[pixels[offset++] & 0xff];

            bytes[out_off++] = (byte) pixel;
            bytes[out_off++] = (byte) (pixel >> 8);
            bytes[out_off++] = (byte) (pixel >> 16);
        }
    }
}
