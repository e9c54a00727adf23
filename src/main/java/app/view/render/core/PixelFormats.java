/*
 * Maps between integer color modes, integer buffer types, AWT color models and PixelFormat
 * descriptions, and hands out converters between formats. Color modes and buffer types follow the
 * numbering noted on the class. bufferTypeFor and formatFor derive the buffer and format for a
 * mode, while formatOf and bufferTypeOf read them back from an existing ColorModel.
 * createColorModel builds the AWT model for a format, and ensureBuffer plus convertPixels pack
 * 32-bit int pixels into the byte, short or packed array a buffer type needs.
 */
package app.view.render.core;

import hob.ui.WindowSupport;
import app.io.PixelConverter;
import app.io.PixelFormat;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

// Buffer types: 0 = 8-bit, 1 = 16-bit, 2 = packed 24-bit, 3 = 32-bit.
// Color modes: 0 = palette, 1 = RGB555, 2 = RGB565, 3 = RGB24, 4 = ARGB32.
public class PixelFormats {
    /**
     * These formats differ only in depth and masks; RGB24Opaque, RGB24Copy and RGB24Buffer take
     * identical arguments but are separate instances, so toRgb24Op and formatFor hand out distinct
     * objects depending on their flags.
     */
    public static final PixelFormat RGB555 = new PixelFormat(15, 0x7C00, 0x03E0, 0x001F, 0);
    public static final PixelFormat RGB565 = new PixelFormat(16, 0xF800, 0x07E0, 0x001F, 0);
    public static final PixelFormat RGB24Opaque = new PixelFormat(24, 0xFF0000, 0x00FF00, 0x0000FF, 0);
    public static final PixelFormat RGB24Copy   = new PixelFormat(24, 0xFF0000, 0x00FF00, 0x0000FF, 0);
    public static final PixelFormat ARGB32      = new PixelFormat(32, 0xFF0000, 0x00FF00, 0x0000FF, 0xFF000000);
    /**
     * Alias of ARGB32, the target format of toDefaultOp.
     */
    private static final PixelFormat ARGB_DEFAULT = ARGB32;
    public static final PixelFormat RGB24Buffer = new PixelFormat(24, 0xFF0000, 0x00FF00, 0x0000FF, 0);
    public static final PixelFormat ARGB32Alt   = new PixelFormat(32, 0xFF0000, 0x00FF00, 0x0000FF, 0xFF000000);
    /**
     * Separate 32-bit instance used as the parent format of PALETTE_FORMAT and of each palette
     * format toPaletteOp builds.
     */
    private static PixelFormat argbCache = new PixelFormat(32, 0xFF0000, 0x00FF00, 0x0000FF, 0xFF000000);
    /**
     * Built-in palette for PALETTE_FORMAT and toPaletteOp; the array goes to the PixelFormat
     * palette constructor with 0 and its full length as the last two arguments.
     */
    private static final int[] defaultPalette = {-16777216, -8388608, -16744448, -8355840, -16777088, -8388480, -16744320, -4144960,
            -4137792, -2830136, -16514044, -16250872, -15987700, -15658735, -15329770, -14935012, -14540254, -14079703,
            -11184811, -11711155, -12434878, -13027015, -33664, -44976, -2752365, -3347201, -1059130, -1579050,
            -5396080, -13434880, -10092544, -6750208, -3407872, -16764160, -13421824, -10079488, -6737152, -3394816,
            -52480, -16751104, -13408768, -10066432, -6724096, -3381760, -39424, -16738048, -13395712, -10053376,
            -6711040, -3368704, -26368, -16724992, -13382656, -10040320, -6697984, -3355648, -13312, -10027264,
            -6684928, -3342592, -16777165, -13434829, -10092493, -6750157, -3407821, -65485, -16764109, -13421773,
            -10079437, -6737101, -3394765, -52429, -16751053, -13408717, -10066381, -6724045, -3381709, -39373,
            -16737997, -13395661, -10053325, -6710989, -3368653, -26317, -16724941, -13382605, -10040269, -6697933,
            -3355597, -13261, -13369549, -10027213, -6684877, -3342541, -205, -16777114, -13434778, -10092442, -6750106,
            -3407770, -65434, -16764058, -13421722, -10079386, -6737050, -3394714, -52378, -16751002, -13408666,
            -10066330, -6723994, -3381658, -16737946, -13395610, -10053274, -6710938, -3368602, -26266, -16724890,
            -13382554, -6697882, -3355546, -13210, -16711834, -13369498, -6684826, -3342490, -65332, -3407617,
            -16737895, -6736999, -6750055, -3407719, -16777063, -13421671, -10092391, -3394663, -65383, -16750951,
            -13408615, -10079335, -6723943, -3381607, -52327, -13395559, -10053223, -6710887, -3368551, -26215,
            -16724839, -13382503, -10040218, -6697831, -3355495, -13159, -16711783, -13369447, -10040167, -6684775,
            -3342439, -103, -16777012, -13434727, -10092340, -6750004, -3407668, -16764007, -13421620, -10079284,
            -6736948, -3394612, -52276, -16750900, -13408564, -10066279, -6723892, -3381556, -39271, -16737844,
            -13395508, -10053172, -6710836, -3368500, -26164, -16724788, -13382452, -10040116, -6697780, -3355444,
            -13108, -16711732, -13369396, -10027111, -6684724, -3342388, -52, -13434676, -10092289, -6749953, -16763956,
            -13421569, -10079233, -6736897, -3394561, -52225, -16750849, -13408513, -10066228, -6723841, -3381505,
            -39220, -16737793, -13395457, -10053121, -6710785, -3368449, -26113, -16724737, -13382401, -10040065,
            -6697729, -3355393, -13057, -13369345, -10027060, -6684673, -3342337, -39322, -10027162, -154, -10066177,
            -39169, -10027009, -5963743, -10526881, -8947849, -7960954, -6908266, -3421237, -5066062, -2631721,
            -2236963, -1842205, -1381654, -921103, -460552, -1040, -12947803, -8355712, -65536, -16711936, -256,
            -16776961, -65281, -16711681, -1};
    /**
     * Format returned by formatFor for color mode 0.
     */
    public static final PixelFormat PALETTE_FORMAT = new PixelFormat(argbCache, defaultPalette, 0, defaultPalette.length);

    /**
     * Each to...Op method asks the given format for a converter paired with one fixed format via
     * findConverter; whether that converter is exact is left for the caller to check.
     */
    public static PixelConverter toDefaultOp(PixelFormat aFmt) {
        return aFmt.findConverter(ARGB_DEFAULT);
    }

    public static PixelConverter toPaletteOp(PixelFormat aFmt) {
        // Builds a fresh palette format on each call, equal in arguments to PALETTE_FORMAT but a
        // different instance.
        return aFmt.findConverter(new PixelFormat(argbCache, defaultPalette, 0, defaultPalette.length));
    }

    public static PixelConverter toCustomOp(PixelFormat aFmt, int[] colors, int aShift, int aMax) {
        // The custom palette hangs off RGB24Opaque rather than the 32-bit parent of the default
        // palette; aShift and aMax go straight to the PixelFormat constructor.
        return aFmt.findConverter(new PixelFormat(RGB24Opaque,colors,aShift,aMax));
    }

    public static PixelConverter toRgb555Op(PixelFormat aFmt) {
        return aFmt.findConverter(RGB555);
    }

    public static PixelConverter toRgb565Op(PixelFormat aFmt) {
        return aFmt.findConverter(RGB565);
    }

    public static PixelConverter toRgb24Op(PixelFormat aFmt, boolean nAlpha) {
        // nAlpha true selects RGB24Opaque, false selects RGB24Copy.
        return aFmt.findConverter(nAlpha ? RGB24Opaque : RGB24Copy);
    }

    public static PixelConverter toArgbOp(PixelFormat aFmt) {
        return aFmt.findConverter(ARGB32);
    }

    /**
     * Mode 3 is the only mode whose buffer depends on alpha: RGB24 with alpha needs the 32-bit int
     * buffer (3), without it the packed 24-bit one (2), and modes 1 and 2 share the short buffer
     * (1). Example: bufferTypeFor(3, false) gives 2, and bitsForBufferType(2) then gives 24.
     */
    public static int bufferTypeFor(int colorMode, boolean hasAlpha) {
        return switch(colorMode) {
            case 0 -> 0;
            case 1, 2 -> 1;
            case 3 -> hasAlpha ? 3 : 2;
            case 4 -> 3;
            default -> throw new IllegalArgumentException("unsupported color mode " + colorMode);
        };
    }

    /**
     * Bits per pixel for each buffer type; any other value throws IllegalArgumentException.
     */
    public static int bitsForBufferType(int bufferType) {
        return switch(bufferType) {
            case 0 -> 8;
            case 1 -> 16;
            case 2 -> 24;
            case 3 -> 32;
            default -> throw new IllegalArgumentException("unsupported buffer type " + bufferType);
        };
    }

    public static PixelFormat formatFor(int colorMode, int bufferType) {
        return switch(colorMode) {
            case 0 -> PALETTE_FORMAT;
            case 1 -> RGB555;
            case 2 -> RGB565;
            // RGB24 held in a 32-bit buffer uses RGB24Opaque, any other buffer type RGB24Copy.
            case 3 -> (bufferType == 3) ? RGB24Opaque : RGB24Copy;
            case 4 -> ARGB32;
            default -> throw new IllegalArgumentException("unsupported color mode " + colorMode);
        };
    }

    /**
     * Direct models keep their pixel size and four masks; indexed models copy their color map into
     * a new array that becomes a palette under ARGB32Alt. Any other model, and anything thrown
     * while reading the model, reaches the caller unchanged through rethrowUnchecked, checked
     * exceptions included, so callers catch Exception or Throwable rather than a declared type.
     */
    public static PixelFormat formatOf(ColorModel cm) {
        try {
            if(cm instanceof DirectColorModel) {
                DirectColorModel dcm = (DirectColorModel) cm;
                int redMask = dcm.getRedMask();
                int greenMask = dcm.getGreenMask();
                int blueMask = dcm.getBlueMask();
                int alphaMask = dcm.getAlphaMask();
                return new PixelFormat(cm.getPixelSize(), redMask, greenMask, blueMask, alphaMask);
            } else if(cm instanceof IndexColorModel) {
                IndexColorModel idx = (IndexColorModel) cm;
                int[] colors = new int[idx.getMapSize()];
                // The array is sized to the map size before the copy fills it.
                WindowSupport.getInstance().copyColorMap(idx,colors);
                return new PixelFormat(ARGB32Alt,colors,0,colors.length);
            } else
                throw new Exception("not supported");
        } catch(Throwable x) {
            // Written as a throw so the compiler sees this path end; rethrowUnchecked itself never
            // returns.
            throw rethrowUnchecked(x);
        }
    }

    /**
     * Same as createColorModel with alpha off.
     */
    public static ColorModel colorModelFor(PixelFormat fmt, int bufferType) {
        return createColorModel(fmt,bufferType,false);
    }

    /**
     * Depth 8 yields an indexed model built from the format's palette; any other depth yields a
     * direct model from the format's masks. Example: ARGB32 with buffer type 3 passes size 32, the
     * three color masks and 0xFF000000, while a 24-bit format passes 0 as alpha mask because only
     * depths above 24 forward it.
     */
    public static ColorModel createColorModel(PixelFormat fmt, int bufferType, boolean nAlpha) {
        int size = fmt.getDepth();
        if(size == 8) {
            int[] colors =fmt.getPalette();
            PixelFormat sFormat = fmt.getParent();
            try {
                // The palette array returned by getPalette is converted in place only when the
                // converter between the default RGB format and the palette's parent reports itself
                // exact; otherwise the colors reach the model as stored.
                PixelConverter pConv = formatOf(ColorModel.getRGBdefault()).findConverter(sFormat);
                if(pConv.isExact())
                    pConv.convert(colors,0,colors.length);
                return WindowSupport.getInstance().createIndexColorModel(size, colors.length, colors,0,false,-1,0);
            } catch(Exception x) {
                // Any exception here, including one rethrown by formatOf, becomes an Error
                // carrying only its message.
                throw new Error(x.getLocalizedMessage());
            }
        } else {
            // A format without alpha never requests an alpha model, whatever nAlpha says.
            if(!fmt.hasAlpha()) nAlpha = false;
            int use3;
            // Buffer types 0, 1 and 3 pass through unchanged to createDirectColorModel; packed
            // 24-bit (2) is rejected with an Error.
            switch(bufferType) {
                case 0 -> use3 = 0;
                case 1 -> use3 = 1;
                case 2 -> throw new Error("not supported");
                case 3 -> use3 = 3;
                default -> throw new IllegalArgumentException("unsupported buffer type " + bufferType);
            }
            return WindowSupport.getInstance().createDirectColorModel(size,fmt.getRedMask(),fmt.getGreenMask(),fmt.getBlueMask(),
                    size>24?fmt.getAlphaMask():0,nAlpha,use3);
        }
    }

    /**
     * Reads a buffer type back from a model by pixel size: a direct model above 16 bits gives 3, 9
     * to 16 bits gives 1, 8 or fewer gives 0, and an indexed model gives 0. Type 2 never comes
     * out, so a 24-bit direct model maps to the int buffer, 3.
     */
    public static int bufferTypeOf(ColorModel cm) {
        if(cm instanceof DirectColorModel) {
            int pixelSize = cm.getPixelSize();
            if(pixelSize > 16) return 3;
            if(pixelSize > 8)  return 1;
            return 0;
        } else if(cm instanceof IndexColorModel) {
            return 0;
        }
        else throw new IllegalArgumentException("unsupported color model " + cm + " pixelsize=" + cm.getPixelSize());
    }

    // reuses the given buffer when it has the right type and is large enough
    public static Object ensureBuffer(int bufferType, int n, Object buf) {
        // A buffer of the wrong array class is replaced, never cast, so a short[] offered for type
        // 0 yields a new byte[].
        return switch(bufferType) {
            case 0 -> buf instanceof byte[] && n <= ((byte[]) buf).length ? buf : new byte[n];
            case 1 -> buf instanceof short[] && n <= ((short[]) buf).length ? buf : new short[n];
            // Packed 24-bit needs three bytes per pixel: for n = 10 a byte array of at least 30 is
            // reused, anything shorter is replaced by a new one of 30.
            case 2 -> buf instanceof byte[] && n*3 <= ((byte[]) buf).length ? buf : new byte[n*3];
            case 3 -> buf instanceof int[] && n <= ((int[]) buf).length ? buf : new int[n];
            default -> throw new IllegalArgumentException("unsupported buffer type " + bufferType);
        };
    }

    /**
     * Type 3 is already int pixels, so the input array itself comes back and op, buf and n are not
     * used; other types convert the first n pixels into the array from ensureBuffer, which may be
     * buf itself. Callers must keep the returned object, since it differs from buf whenever buf
     * was too small or of the wrong class.
     */
    public static Object convertPixels(int[] pixels, PixelConverter op, int bufferType, Object buf, int n) {
        if(bufferType == 3)
            return pixels;
        Object dest = ensureBuffer(bufferType,n,buf);
        switch(bufferType) {
            case 0 -> op.convertToBytes(pixels,0,n,(byte[]) dest,0);
            case 1 -> op.convertToShorts(pixels,0,n,(short[]) dest,0);
            case 2 -> op.convertToPacked(pixels,0,n,(byte[]) dest,0);
            default -> throw new IllegalArgumentException("unsupported buffer type " + bufferType);
        }
        return dest;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts checked
        // throwables; the cast is unchecked and has no effect at run time, and the return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
