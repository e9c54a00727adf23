/*
 * Describes a pixel layout, either by depth and channel bit masks or as an 8-bit palette whose
 * entries use a parent format, and builds converters between layouts. findConverter calls
 * addConverter, which tries specialised converters in a fixed order and reports in result[0] the
 * format reached. If that is not the target, another step runs from there, and two steps are
 * joined in a ChainedConverter. Two non-palette formats that fit no specialised converter get a
 * generic one from selectConverter, built from the masks. The identity and red/blue swap
 * converters are single shared instances.
 */
package app.io;

public class PixelFormat {
    private static IdentityConverter identityConverter;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    private static synchronized IdentityConverter sharedIdentity() {
        if (identityConverter == null) {
            identityConverter = new IdentityConverter();
        }
        return identityConverter;
    }

    private static RedBlueSwapper directConverter;

    private static synchronized RedBlueSwapper sharedDirect() {
        if (directConverter == null) {
            directConverter = new RedBlueSwapper();
        }
        return directConverter;
    }

    /**
     * Per channel, a mask's trailing zero count is its shift and the trailing one count of the
     * shifted mask is its width. r0, r1 and the like hold 32 minus shift minus width, the bits
     * above the field: 0xff0000 gives 8, 0x7c00 gives 17. dr and the like hold source width minus
     * destination width.
     */
    private static final PixelConverter selectConverter(
            PixelFormat src, PixelFormat dst, PixelFormat[] result) {
        int src_r, src_g, src_b, src_a, dst_r, dst_g, dst_b, dst_a;
        int r0 = 0, r1 = 0, g0 = 0, g1 = 0, b0 = 0, b1 = 0,
                a0 = 0, a1 = 0, dr = 0, dg = 0, db = 0, da = 0;

        src_r = src.getRedMask();
        src_g = src.getGreenMask();
        src_b = src.getBlueMask();
        src_a = src.getAlphaMask();

        dst_r = dst.getRedMask();
        dst_g = dst.getGreenMask();
        dst_b = dst.getBlueMask();
        dst_a = dst.getAlphaMask();


        int zc, oc;
        zc = CoreUtils.trailingZeroCount(src_r);
        int dst_zc = CoreUtils.trailingZeroCount(dst_r);

        // A channel is measured only when both counts are non-negative; otherwise its values stay
        // 0.
        if (zc >= 0 && dst_zc >= 0) {
            int src_x = src_r >>> zc;
            int dst_x = dst_r >>> dst_zc;
            oc = CoreUtils.trailingOneCount(src_x);
            int dst_oc = CoreUtils.trailingOneCount(dst_x);
            dr = oc - dst_oc;
            r0 = 32 - zc - oc;
            r1 = 32 - dst_zc - dst_oc;
        }

        zc = CoreUtils.trailingZeroCount(src_g);
        dst_zc = CoreUtils.trailingZeroCount(dst_g);

        if (zc >= 0 && dst_zc >= 0) {
            int src_x = src_g >>> zc;
            int dst_x = dst_g >>> dst_zc;
            oc = CoreUtils.trailingOneCount(src_x);
            int dst_oc = CoreUtils.trailingOneCount(dst_x);
            dg = oc - dst_oc;
            g0 = 32 - zc - oc;
            g1 = 32 - dst_zc - dst_oc;
        }

        zc = CoreUtils.trailingZeroCount(src_b);
        dst_zc = CoreUtils.trailingZeroCount(dst_b);

        if (zc >= 0 && dst_zc >= 0) {
            int src_x = src_b >>> zc;
            int dst_x = dst_b >>> dst_zc;
            oc = CoreUtils.trailingOneCount(src_x);
            int dst_oc = CoreUtils.trailingOneCount(dst_x);
            db = oc - dst_oc;
            b0 = 32 - zc - oc;
            b1 = 32 - dst_zc - dst_oc;
        }

        zc = CoreUtils.trailingZeroCount(src_a);
        dst_zc = CoreUtils.trailingZeroCount(dst_a);

        if (zc >= 0 && dst_zc >= 0) {
            int src_x = src_a >>> zc;
            int dst_x = dst_a >>> dst_zc;
            oc = CoreUtils.trailingOneCount(src_x);
            int dst_oc = CoreUtils.trailingOneCount(dst_x);
            da = oc - dst_oc;
            a0 = 32 - zc - oc;
            a1 = 32 - dst_zc - dst_oc;
        } else {
            // With alpha not measured on both sides, both alpha masks are zeroed before building.
            src_a = 0;
            dst_a = 0;
        }

        // All differences zero or below gives ShiftDownConverter with source masks, all zero or
        // above gives ShiftUpConverter with destination masks, and mixed signs give BitPermuter.
        // If every difference is 0 this first test wins. For example 0xff0000/0xff00/0xff into
        // 0xf800/0x7e0/0x1f gives 3, 2, 3, so ShiftUpConverter.
        if (dr <= 0 && dg <= 0 && db <= 0 && da <= 0) {
            return new ShiftDownConverter(r0, r1, g0, g1,
                    b0, b1, a0, a1, src_r, src_g, src_b, src_a);
        }

        if (dr >= 0 && dg >= 0 && db >= 0 && da >= 0) {
            return new ShiftUpConverter(r0, r1, g0, g1,
                    b0, b1, a0, a1, dst_r, dst_g, dst_b, dst_a);
        }

        return new BitPermuter(r0, r1, g0, g1,
                b0, b1, a0, a1, src_r, src_g,
                src_b, src_a, dst_r, dst_g, dst_b, dst_a);
    }

    /**
     * Tries converters in a fixed order, adds the first that applies and returns the new count,
     * with the format reached left in result[0]. Most matches count only if that format equals
     * dst, but the 555 and 565 expansions accept any non-null result, so findConverter may
     * continue from it. The plain palette converter must be tried before the shifted one, which
     * accepts every palette source.
     */
    private static int addConverter(
            PixelFormat src, PixelFormat dst, PixelFormat[] result,
            PixelConverter[] list, int numConv) {
        result[0] = IdentityConverter.matchFormat(src, dst);

        if (result[0] != null && dst.sameFormat(result[0])) {
            list[numConv++] = sharedIdentity();
            return numConv;
        }

        result[0] = OpaqueAlphaConverter.matchOpaqueAlpha(src, dst);

        if (result[0] != null && dst.sameFormat(result[0])) {
            list[numConv++] = new OpaqueAlphaConverter(result[0]);
            return numConv;
        }

        result[0] = Rgb555ToRgb888.expandRgb555(src, dst);

        if (result[0] != null) {
            list[numConv++] = new Rgb555ToRgb888();
            return numConv;
        }

        result[0] = Rgb565ToRgb888.expandRgb565(src, dst);

        if (result[0] != null) {
            list[numConv++] = new Rgb565ToRgb888();
            return numConv;
        }

        result[0] = RedBlueSwapper.swapRedBlue(src, dst);

        if (result[0] != null && dst.sameFormat(result[0])) {
            list[numConv++] = sharedDirect();
            return numConv;
        }

        result[0] = Rgb888ToRgb555.compressRgb555(src, dst);

        if (result[0] != null && dst.sameFormat(result[0])) {
            list[numConv++] = new Rgb888ToRgb555();
            return numConv;
        }

        result[0] = Rgb888ToRgb565.compressRgb565(src, dst);

        if (result[0] != null && dst.sameFormat(result[0])) {
            list[numConv++] = new Rgb888ToRgb565();
            return numConv;
        }

        result[0] = PaletteConverter.matchFormat(src, dst);

        if (result[0] != null && dst.sameFormat(result[0])) {
            list[numConv++] = new PaletteConverter(src, result[0]);
            return numConv;
        }

        result[0] = ShiftedPaletteConverter.matchShifted(src, dst);

        if (result[0] != null && dst.sameFormat(result[0])) {
            list[numConv++] = new ShiftedPaletteConverter(src, result[0]);
            return numConv;
        }

        result[0] = NearestColorConverter.matchFormat(src, dst);

        if (result[0] != null && dst.sameFormat(result[0])) {
            list[numConv++] = new NearestColorConverter(src, result[0]);
            return numConv;
        }

        // With no table-based converter matched, a palette on either side is an error.
        if (src.isPalette() || dst.isPalette()) {
            throw new Error("No matching converter could be found, "
                    + "source " + src + ", destination " + dst);
        } else {
            // The generic converter always reaches dst in this one step.
            list[numConv++] = selectConverter(src, dst, result);
            result[0] = dst;
        }

        return numConv;
    }

    private int depth;
    private int redMask;
    private int greenMask;
    private int blueMask;
    private int alphaMask;
    /**
     * OR of all four masks for a mask format; 0xff for a palette format.
     */
    private int colorMask;
    private int[] palette;
    /**
     * Set only for palette formats: the format the palette entries are stored in.
     */
    private PixelFormat parent;

    public PixelFormat(int depth, int redMask, int greenMask,
                       int blueMask, int alphaMask) {
        this.depth = depth;
        this.redMask = redMask;
        this.greenMask = greenMask;
        this.blueMask = blueMask;
        this.alphaMask = alphaMask;

        this.colorMask = redMask | greenMask | blueMask | alphaMask;
    }

    /**
     * Copies numEntries entries from data at offset; all channel masks stay 0.
     */
    public PixelFormat(PixelFormat parent, int[] data, int offset, int numEntries) {
        this.parent = parent;
        int[] palette = new int[numEntries];

        System.arraycopy(data, offset, palette, 0, numEntries);

        this.palette = palette;
        this.depth = 8;
        this.colorMask = 0xff;
    }

    /**
     * Palettes are not compared, so any two formats from the palette constructor match here;
     * paletteEquals compares entries.
     */
    public boolean sameFormat(PixelFormat other) {
        return (this.getDepth() == other.getDepth() &&
                this.getRedMask() == other.getRedMask() &&
                this.getGreenMask() == other.getGreenMask() &&
                this.getBlueMask() == other.getBlueMask() &&
                this.getAlphaMask() == other.getAlphaMask());
    }

    public int getDepth() {
        return depth;
    }

    public int getRedMask() {
        return redMask;
    }

    public int getGreenMask() {
        return greenMask;
    }

    public int getBlueMask() {
        return blueMask;
    }

    public int getAlphaMask() {
        return alphaMask;
    }

    public boolean hasAlpha() {
        return getAlphaMask() != 0;
    }

    public int getCombinedMask() {
        return colorMask;
    }

    public int getRgbMask() {
        return getRedMask() | getGreenMask() | getBlueMask();
    }

    /**
     * Checks red, green, blue and alpha in that order and returns 0 to 3 for the first equal mask,
     * or -1.
     */
    int indexOf(int mask) {
        if (mask == redMask) {
            return 0;
        } else if (mask == greenMask) {
            return 1;
        } else if (mask == blueMask) {
            return 2;
        } else if (mask == alphaMask) {
            return 3;
        } else {
            return -1;
        }
    }

    public final boolean isPalette() {
        return palette != null;
    }

    public final PixelFormat getParent() {
        return parent;
    }

    /**
     * A clone is returned so callers may convert it in place; on a non-palette format the
     * NullPointerException is rethrown as is.
     */
    public final int[] getPalette() {
        try {
            return (int[]) palette.clone();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    public final int getPaletteSize() {
        return palette.length;
    }

    /**
     * False if either is not a palette or the lengths differ; otherwise the parents must share a
     * format and every entry must match.
     */
    public final boolean paletteEquals(PixelFormat other) {
        int[] pal1 = this.palette;
        int[] pal2 = other.palette;

        if (pal1 == null || pal2 == null) {
            return false;
        } else {
            int len = pal1.length;

            if (len != pal2.length) {
                return false;
            } else {
                if (!parent.sameFormat(other.parent)) {
                    return false;
                }

                for (int i = 0; i < len; ++i) {
                    if (pal1[i] != pal2[i]) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Each pass adds one step from the current format toward this one. An inexact step ends the
     * loop, and if it is not the first it is dropped, leaving the chain up to the last exact step.
     * One step is returned as is, two are wrapped, and any other count throws.
     */
    public PixelConverter findConverter(PixelFormat src) {
        int numConv = 0;
        PixelFormat[] result = new PixelFormat[1];
        PixelConverter[] converters = new PixelConverter[3];
        PixelFormat cur = src;

        // chain converters until this format is reached or a lossy step ends the chain
        for (; ; ) {
            numConv = addConverter(cur, this, result, converters, numConv);

            if (!converters[numConv - 1].isExact()) {
                if (numConv >= 2) {
                    --numConv;
                }

                break;
            }

            if (this.sameFormat(cur = result[0])) {
                break;
            }
        }

        if (numConv == 1) {
            return converters[0];
        } else if (numConv == 2) {
            return new ChainedConverter(converters[0], converters[1]);
        } else {
            throw new Error("todo: " + numConv);
        }
    }

    public String toString() {
        return "depth=" + getDepth() +
                " redmask=" + getRedMask() +
                " greenmask=" + getGreenMask() +
                " bluemask=" + getBlueMask() +
                " alphamask=" + getAlphaMask();
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, escape without a throws clause;
     * the return type lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
