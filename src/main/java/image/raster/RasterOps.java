package image.raster;

import app.io.PlatformInfo;

/**
 * Raster operation helpers: evaluation of binary and ternary raster
 * operations on packed pixel values, and copy, fill and bit-expansion loops.
 */
public final class RasterOps {
    // Builds a result byte where each bit is looked up in the operation code,
    // indexed by the matching bits of the three operands.
    private static int permuteBits(int bits, int selA, int selB, int selC) {
        // Bit i of the result picks operation bit (A_i | B_i<<1 | C_i<<2), so each operand bit
        // position selects one of the eight bits of the code.
        int idxA = (selA & 1) | ((selB & 1) << 1) | ((selC & 1) << 2);
        int bit0 = (bits >>> idxA) & 1;
        int idxA2 = ((selA & 2) >>> 1) | (selB & 2) | ((selC & 2) << 1);
        int bit1 = (bits >>> idxA2) & 1;
        int idxA3 = ((selA & 4) >>> 2) | ((selB & 4) >>> 1) | (selC & 4);
        int bit2 = (bits >>> idxA3) & 1;
        int idxA4 = ((selA & 8) >>> 3) | ((selB & 8) >>> 2) | ((selC & 8) >>> 1);
        int bit3 = (bits >>> idxA4) & 1;
        int idxA5 = ((selA & 16) >>> 4) | ((selB & 16) >>> 3) | ((selC & 16) >>> 2);
        int bit4 = (bits >>> idxA5) & 1;
        int idxA6 = ((selA & 32) >>> 5) | ((selB & 32) >>> 4) | ((selC & 32) >>> 3);
        int bit5 = (bits >>> idxA6) & 1;
        int idxA7 = ((selA & 64) >>> 6) | ((selB & 64) >>> 5) | ((selC & 64) >>> 4);
        int bit6 = (bits >>> idxA7) & 1;
        int idxA8 = ((selA & 128) >>> 7) | ((selB & 128) >>> 6) | ((selC & 128) >>> 5);
        int bit7 = (bits >>> idxA8) & 1;
        // Only the low eight bits of the operands are looked at, so the result always lies in
        // 0..255.
        return (bit0 << 0) | (bit1 << 1) | (bit2 << 2) | (bit3 << 3)
             | (bit4 << 4) | (bit5 << 5) | (bit6 << 6) | (bit7 << 7);
    }

    /** Evaluates a binary raster operation given by the low four bits of {@code rop2}. */
    public static int binaryRop(int rop2, int source, int target) {
        // Only the low four bits select the operation, so 12 and 28 act the same.
        switch (rop2 & 0xf) {
            case 0: return 0;
            // The complemented forms set all 32 bits, including the top byte, unlike case 15.
            case 1: return ~(source | target);
            case 2: return ~target & source;
            case 3: return ~target;
            case 4: return ~source & target;
            case 5: return ~source;
            case 6: return source ^ target;
            case 7: return ~(source & target);
            case 8: return source & target;
            case 9: return ~(source ^ target);
            case 10: return source;
            case 11: return ~target | source;
            case 12: return target;
            case 13: return ~source | target;
            case 14: return source | target;
            // All ones in the low 24 bits only (0xFFFFFF), leaving the top byte clear, unlike the
            // complemented cases.
            case 15: return 16777215;
            default: return source;
        }
    }

    /** Evaluates a ternary raster operation given by the low byte of {@code index}. */
    public static int ternaryRop(int index, int mask, int source, int target) {
        // Only the low byte selects the operation, so 204 and 460 both return the source.
        switch (index & 0xff) {
            // Each case number is the truth table of its expression over (mask, source, target).
            // For example 204 returns source, 240 returns target and 170 returns mask.
            case 0: return 0;
            case 1: return ~(mask | target | source);
            case 2: return mask & ~(target | source);
            case 3: return ~(target | source);
            case 4: return source & ~(mask | target);
            case 5: return ~(mask | target);
            case 6: return ~(target | ~(mask ^ source));
            case 7: return ~(target | mask & source);
            case 8: return ~target & mask & source;
            case 9: return ~(mask ^ source | target);
            case 10: return mask & ~target;
            case 11: return ~(source & ~mask | target);
            case 12: return ~target & source;
            case 13: return ~(mask & ~source | target);
            case 14: return ~(~(mask | source) | target);
            case 15: return ~target;
            case 16: return ~(mask | source) & target;
            case 17: return ~(mask | source);
            case 18: return ~(source | ~(mask ^ target));
            case 19: return ~(source | mask & target);
            case 20: return ~(~(target ^ source) | mask);
            case 21: return ~(mask | target & source);
            case 22: return target ^ (source ^ mask & ~(target & source));
            case 23: return ~((source ^ target) & (mask ^ source) ^ source);
            case 24: return (source ^ target) & (target ^ mask);
            case 25: return ~(source ^ ~(target & source) & mask);
            case 26: return (mask | source & target) ^ target;
            case 27: return ~((target ^ source) & mask ^ source);
            case 28: return (source | mask & target) ^ target;
            case 29: return ~((target ^ mask) & source ^ mask);
            case 30: return target ^ (mask | source);
            case 31: return ~((mask | source) & target);
            case 32: return mask & target & ~source;
            case 33: return ~(mask ^ target | source);
            case 34: return ~source & mask;
            case 35: return ~(target & ~mask | source);
            case 36: return (source ^ target) & (source ^ mask);
            case 37: return ~(target ^ ~(target & source) & mask);
            case 38: return (mask | source & target) ^ source;
            case 39: return (~(target ^ source) | mask) ^ source;
            case 40: return (target ^ source) & mask;
            case 41: return ~((target & source | mask) ^ source ^ target);
            case 42: return mask & ~(target & source);
            case 43: return ~(source ^ (source ^ target) & (target ^ mask));
            case 44: return (mask | source) & target ^ source;
            case 45: return (~mask | source) ^ target;
            case 46: return (mask ^ target | source) ^ target;
            case 47: return ~((~mask | source) & target);
            case 48: return ~source & target;
            case 49: return ~(~target & mask | source);
            case 50: return (mask | target | source) ^ source;
            case 51: return ~source;
            case 52: return (mask & source | target) ^ source;
            case 53: return (~(mask ^ source) | target) ^ source;
            case 54: return (mask | target) ^ source;
            case 55: return ~((mask | target) & source);
            case 56: return (mask | target) & source ^ target;
            case 57: return (~mask | target) ^ source;
            case 58: return (mask ^ source | target) ^ source;
            case 59: return ~((~mask | target) & source);
            case 60: return target ^ source;
            case 61: return (~(mask | source) | target) ^ source;
            case 62: return (~source & mask | target) ^ source;
            case 63: return ~(target & source);
            case 64: return ~mask & source & target;
            case 65: return ~(target ^ source | mask);
            case 66: return (source ^ mask) & (target ^ mask);
            case 67: return ~(~(mask & source) & target ^ source);
            case 68: return ~mask & source;
            case 69: return ~(~source & target | mask);
            case 70: return (target & mask | source) ^ mask;
            case 71: return ~((target ^ mask) & source ^ target);
            case 72: return source & (target ^ mask);
            case 73: return ~((source | target & mask) ^ mask ^ target);
            case 74: return (source | mask) & target ^ mask;
            case 75: return (~source | mask) ^ target;
            case 76: return source & ~(mask & target);
            case 77: return ~((source ^ target | source ^ mask) ^ source);
            case 78: return (source ^ target | mask) ^ target;
            case 79: return ~((~source | mask) & target);
            case 80: return ~mask & target;
            case 81: return ~(~target & source | mask);
            case 82: return (source & mask | target) ^ mask;
            case 83: return ~((source ^ mask) & target ^ source);
            case 84: return ~(~(target | source) | mask);
            case 85: return ~mask;
            case 86: return (target | source) ^ mask;
            case 87: return ~((target | source) & mask);
            case 88: return mask & (target | source) ^ target;
            case 89: return (~source | target) ^ mask;
            case 90: return mask ^ target;
            case 91: return mask ^ (~(mask | source) | target);
            case 92: return (target | mask ^ source) ^ mask;
            case 93: return ~((~source | target) & mask);
            case 94: return mask ^ (~mask & source | target);
            case 95: return ~(mask & target);
            case 96: return (mask ^ source) & target;
            case 97: return ~(mask ^ ((mask & source | target) ^ source));
            case 98: return source & (target | mask) ^ mask;
            case 99: return (~target | mask) ^ source;
            case 100: return mask & (target | source) ^ source;
            case 101: return (~target | source) ^ mask;
            case 102: return mask ^ source;
            case 103: return source ^ (~(target | source) | mask);
            case 104: return ~(mask ^ (source ^ (~(mask | source) | target)));
            case 105: return ~(mask ^ source ^ target);
            case 106: return target & source ^ mask;
            case 107: return ~(mask & (target | source) ^ source ^ target);
            case 108: return mask & target ^ source;
            case 109: return ~(source & (target | mask) ^ mask ^ target);
            case 110: return source ^ (~source | target) & mask;
            case 111: return ~(~(mask ^ source) & target);
            case 112: return ~(mask & source) & target;
            case 113: return ~(source ^ (source ^ mask) & (target ^ mask));
            case 114: return (mask | target ^ source) ^ source;
            case 115: return ~((~target | mask) & source);
            case 116: return (target ^ mask | source) ^ mask;
            case 117: return ~((~target | source) & mask);
            case 118: return source ^ (~source & target | mask);
            case 119: return ~(mask & source);
            case 120: return target ^ mask & source;
            case 121: return ~(mask ^ (target & (mask | source) ^ source));
            case 122: return mask ^ (~mask | source) & target;
            case 123: return ~(source & ~(target ^ mask));
            case 124: return target & (mask | ~source) ^ source;
            case 125: return ~(~(target ^ source) & mask);
            case 126: return target ^ source | mask ^ source;
            case 127: return ~(mask & target & source);
            case 128: return mask & target & source;
            case 129: return ~(source ^ target | mask ^ source);
            case 130: return ~(target ^ source) & mask;
            case 131: return ~(target & (mask | ~source) ^ source);
            case 132: return ~(mask ^ target) & source;
            case 133: return ~(mask & (~target | source) ^ target);
            case 134: return mask ^ (target & (mask | source) ^ source);
            case 135: return ~(target ^ mask & source);
            case 136: return mask & source;
            case 137: return ~((mask | target & ~source) ^ source);
            case 138: return (~target | source) & mask;
            case 139: return ~((source | target ^ mask) ^ mask);
            case 140: return (~target | mask) & source;
            case 141: return ~((target ^ source | mask) ^ source);
            case 142: return (mask ^ source) & (target ^ mask) ^ source;
            case 143: return ~(~(mask & source) & target);
            case 144: return ~(mask ^ source) & target;
            case 145: return ~(mask & (target | ~source) ^ source);
            case 146: return mask ^ (source & (target | mask) ^ target);
            case 147: return ~(target & mask ^ source);
            case 148: return target ^ (mask & (target | source) ^ source);
            case 149: return ~(target & source ^ mask);
            case 150: return mask ^ target ^ source;
            case 151: return target ^ (source ^ (~(target | source) | mask));
            case 152: return ~(source ^ (~(target | source) | mask));
            case 153: return ~(mask ^ source);
            case 154: return ~source & target ^ mask;
            case 155: return ~(mask & (target | source) ^ source);
            case 156: return target & ~mask ^ source;
            case 157: return ~(source & (target | mask) ^ mask);
            case 158: return mask ^ ((target | mask & source) ^ source);
            case 159: return ~(target & (mask ^ source));
            case 160: return mask & target;
            case 161: return ~((mask | ~target & source) ^ target);
            case 162: return (target | ~source) & mask;
            case 163: return ~((target | mask ^ source) ^ mask);
            case 164: return ~(target ^ (~(target | source) | mask));
            case 165: return ~(target ^ mask);
            case 166: return mask ^ source & ~target;
            case 167: return ~(mask & (target | source) ^ target);
            case 168: return mask & (target | source);
            case 169: return ~((target | source) ^ mask);
            case 170: return mask;
            case 171: return mask | ~(target | source);
            case 172: return target & (mask ^ source) ^ source;
            case 173: return ~((target | mask & source) ^ mask);
            case 174: return mask | source & ~target;
            case 175: return mask | ~target;
            case 176: return target & (mask | ~source);
            case 177: return ~((mask | source ^ target) ^ target);
            case 178: return source ^ (target ^ source | mask ^ source);
            case 179: return ~(~(mask & target) & source);
            case 180: return target ^ source & ~mask;
            case 181: return ~(target & (mask | source) ^ mask);
            case 182: return mask ^ ((source | mask & target) ^ target);
            case 183: return ~(source & (mask ^ target));
            case 184: return source & (mask ^ target) ^ target;
            case 185: return ~((target & mask | source) ^ mask);
            case 186: return target & ~source | mask;
            case 187: return ~source | mask;
            case 188: return source ^ ~(mask & source) & target;
            case 189: return ~((source ^ mask) & (target ^ mask));
            case 190: return mask | target ^ source;
            case 191: return mask | ~(target & source);
            case 192: return target & source;
            case 193: return ~(source ^ (mask & ~source | target));
            case 194: return ~(source ^ (~(mask | source) | target));
            case 195: return ~(target ^ source);
            case 196: return (target | ~mask) & source;
            case 197: return ~((target | mask ^ source) ^ source);
            case 198: return mask & ~target ^ source;
            case 199: return ~(source & (mask | target) ^ target);
            case 200: return source & (mask | target);
            case 201: return ~((target | mask) ^ source);
            case 202: return mask ^ target & (mask ^ source);
            case 203: return ~((target | mask & source) ^ source);
            case 204: return source;
            case 205: return source | ~(target | mask);
            case 206: return mask & ~target | source;
            case 207: return source | ~target;
            case 208: return (source | ~mask) & target;
            case 209: return ~((source | mask ^ target) ^ target);
            case 210: return mask & ~source ^ target;
            case 211: return ~(target & (mask | source) ^ source);
            case 212: return source ^ (source ^ target) & (target ^ mask);
            case 213: return ~(~(target & source) & mask);
            case 214: return target ^ ((mask | target & source) ^ source);
            case 215: return ~(mask & (target ^ source));
            case 216: return mask & (source ^ target) ^ target;
            case 217: return ~((mask | target & source) ^ source);
            case 218: return mask ^ ~(mask & source) & target;
            case 219: return ~((target ^ source) & (mask ^ source));
            case 220: return target & ~mask | source;
            case 221: return ~mask | source;
            case 222: return source | mask ^ target;
            case 223: return ~(mask & target) | source;
            case 224: return (source | mask) & target;
            case 225: return ~((source | mask) ^ target);
            case 226: return source & (target ^ mask) ^ mask;
            case 227: return ~((source | mask & target) ^ target);
            case 228: return mask & (target ^ source) ^ source;
            case 229: return ~((mask | target & source) ^ target);
            case 230: return source ^ ~(target & source) & mask;
            case 231: return ~((target ^ source) & (target ^ mask));
            case 232: return source ^ (target ^ source) & (source ^ mask);
            case 233: return ~(mask ^ (source ^ ~(mask & source) & target));
            case 234: return mask | target & source;
            case 235: return mask | ~(target ^ source);
            case 236: return source | mask & target;
            case 237: return source | ~(mask ^ target);
            case 238: return mask | source;
            case 239: return source | mask | ~target;
            case 240: return target;
            case 241: return target | ~(mask | source);
            case 242: return target | mask & ~source;
            case 243: return target | ~source;
            case 244: return target | source & ~mask;
            case 245: return target | ~mask;
            case 246: return target | mask ^ source;
            case 247: return target | ~(mask & source);
            case 248: return target | mask & source;
            case 249: return target | ~(mask ^ source);
            case 250: return target | mask;
            case 251: return target | mask | ~source;
            case 252: return target | source;
            case 253: return target | source | ~mask;
            case 254: return target | source | mask;
            // Like binary case 15, this sets only the low 24 bits.
            case 255: return 16777215;
            default: return permuteBits(index, mask, source, target);
        }
    }

    /**
     * Moves bits 4-5 down to bits 2-3 and keeps bits 0-1, giving a value in 0..15. For example 60
     * (0x3C) gives 48 >> 2 | 0 = 12, and 204 (0xCC) gives 0.
     */
    public static int packRopIndex(int rop3) { return (rop3 & 0x30) >> 2 | rop3 & 3; }

    public static int lowNibble(int mix) { return mix & 15; }

    /**
     * Code 12 is the binary operation that returns the target operand unchanged.
     */
    public static boolean isSourceCopyRop2(int rop2) { return rop2 == 12; }

    /**
     * Code 204 is the ternary operation that returns the source operand unchanged.
     */
    public static boolean isSourceCopyRop3(int rop3) { return rop3 == 204; }

    /**
     * Copies count elements in ascending index order. A count of zero or less copies nothing.
     */
    public static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int count) {
        int s = srcOff;
        int d = dstOff;
        int end = d + count;
        while (d < end) {
            dst[d] = src[s];
            d++;
            s++;
        }
    }

    /**
     * Same ascending element-by-element copy as copyBytes, for shorts.
     */
    public static void copyShorts(short[] src, int srcOff, short[] dst, int dstOff, int count) {
        int s = srcOff;
        int d = dstOff;
        int end = d + count;
        while (d < end) {
            dst[d] = src[s];
            d++;
            s++;
        }
    }

    /**
     * Same ascending element-by-element copy as copyBytes, for ints.
     */
    public static void copyInts(int[] src, int srcOff, int[] dst, int dstOff, int count) {
        int s = srcOff;
        int d = dstOff;
        int end = d + count;
        while (d < end) {
            dst[d] = src[s];
            d++;
            s++;
        }
    }

    /** ORs {@code mask} into a {@code width} x {@code height} rectangle at
     *  ({@code x}, {@code y}) of an integer raster with {@code stride} entries per row. */
    public static void orMaskRows(int[] data, int mask, int x, int y, int width, int height, int stride) {
        // Index of the top-left cell of the rectangle in the flat array.
        int pos = y * stride + x;
        // Distance from the end of one rectangle row to the start of the next. For example stride
        // 100 and width 30 give a skip of 70.
        int bottom = stride - width;
        // Pre-decrementing makes the loop run exactly height times. A height of zero or less
        // writes nothing.
        height--;
        while (height >= 0) {
            int end = pos + width;
            while (pos < end) data[pos++] |= mask;
            pos += bottom;
            height--;
        }
    }

    /** Expands 1-bit packed scanlines of {@code width} pixels, rows padded to
     *  16-bit boundaries, into one {@code 0} or {@code -1} byte per pixel.
     *  When {@code ok} is false the rows are written bottom-up. */
    public static void expandBitsToBytes(byte[] src, int srcPtr, byte[] dst, int dstPtr, int width, int height, boolean ok) {
        int i = height;
        // Number of source bytes that hold one row of bits. For example width 20 needs 3 bytes.
        int varShift = (width + 7) >>> 3;
        // Padding that rounds the row up to an even byte count. Width 20 needs 3 bytes, rounded up
        // to 4, so step is 1. Width 10 needs 2 bytes, so step is 0.
        int step = ((varShift + 1) & ~1) - varShift;
        // For bottom-up output, writing starts at the first byte of the last destination row.
        if (!ok) dstPtr += width * (height - 1);
        i--;
        while (i >= 0) {
            // Consumes one source byte per group of up to eight pixels. A final partial byte reads
            // only its top l bits.
            for (int l = width; l > 0; l -= 8) {
                // Shifting the byte to the top of the int puts its bit 7 in the sign position, so
                // the test below reads the pixels most significant bit first. Sign extension of
                // the byte does not affect that bit.
                int mask = src[srcPtr++] << 24;
                // The last group of a row may hold fewer than eight pixels. For example width 20
                // ends with a group of 4.
                int n = l > 8 ? 8 : l;
                n--;
                while (n >= 0) {
                    // Set bits become -1 (all ones), clear bits become 0.
                    if (mask < 0) dst[dstPtr++] = -1;
                    else dst[dstPtr++] = 0;
                    mask <<= 1;
                    n--;
                }
            }
            // Skips the padding byte so the next row starts on a 16-bit boundary.
            srcPtr += step;
            // The row just written advanced dstPtr by width. Going back two widths lands on the
            // start of the row above.
            if (!ok) dstPtr -= width << 1;
            i--;
        }
    }

    // Sign test whose direction depends on the platform's rounding mode.
    private static boolean matchesRoundingSign(int value) {
        // When the platform rounds symmetrically the test is value < 0. Otherwise it is value >=
        // 0, so exactly one sign class gets the larger rounding bias.
        if (PlatformInfo.isSymmetricRounding()) {
            return value < 0;
        }
        return value >= 0;
    }

    // Computes factor * value / divisor with rounding, keeping the sign of value.
    private static int roundedDivide(int divisor, int value, int factor) {
        // The magnitude is scaled and biased, then the sign of value is applied after the
        // division, so the rounding is the same for v and -v.
        int bias;
        // A full half-divisor bias rounds halves up. The (divisor - 1) / 2 form rounds them down.
        if (matchesRoundingSign(value)) {
            bias = divisor / 2;
        } else {
            // The +1 keeps the bias at floor(|divisor| / 2) for negative divisors under Java's
            // truncating division.
            bias = divisor < 0 ? (divisor + 1) / 2 : (divisor - 1) / 2;
        }
        // Example without symmetric rounding: divisor 4, value 7, factor 1 gives bias 2 and (7 +
        // 2) / 4 = 2. Value -7 gives bias 1 and -(7 + 1) / 4 = -2.
        int scaled = factor * (value < 0 ? -value : value) + bias;
        // Integer division truncates toward zero, so negating before or after the division gives
        // the same result. factor * |value| may overflow an int for large inputs.
        return value < 0 ? -scaled / divisor : scaled / divisor;
    }

    // Computes |value| * scale / |divisor| with a rounding bias taken from scale.
    private static int roundedScale(int scale, int divisor, int value) {
        // Here the bias comes from scale, not the divisor, and the choice depends on the sign of
        // divisor.
        int bias;
        if (matchesRoundingSign(divisor)) {
            // Half of scale minus one, with the +1 keeping the truncation symmetric when scale is
            // negative.
            bias = scale < 0 ? (scale + 1) / 2 : (scale - 1) / 2;
        } else {
            bias = scale / 2;
        }
        // Example without symmetric rounding: scale 10, divisor 4, value 3 gives bias (10 - 1) / 2
        // = 4 and (30 + 4) / 4 = 8. The result is never negative when scale is positive.
        return ((value < 0 ? -value : value) * scale + bias) / (divisor < 0 ? -divisor : divisor);
    }

    /**
     * The arguments are compared in reverse order: the method is true only when dst is strictly
     * greater than src. Equal values give false.
     */
    public static boolean isGreater(int src, int dst) {
        return dst > src;
    }
}
