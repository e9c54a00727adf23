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
        // Bit k of each operand forms a 3-bit index into bits: the first operand adds 1, the
        // second 2 and the third 4, and bit k of the result is the bit of bits at that index.
        // Example: with bits 240 (binary 11110000) and operand bits A=1, B=0, C=1 at position 0,
        // the index is 1 + 0 + 4 = 5, and bit 5 of 240 is 1, so result bit 0 copies C. This is the
        // same truth-table reading that the ternaryRop cases spell out as expressions.
        int idxA = (selA & 1) | ((selB & 1) << 1) | ((selC & 1) << 2);
        int bit0 = (bits >>> idxA) & 1;
        // For bit 1 the first operand's bit is shifted down to weight 1, the second's already sits
        // at weight 2 and the third's is shifted up to weight 4; the pairs below repeat this for
        // bits 2 to 7 with correspondingly larger shifts.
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
        // Only eight result bits are built, so operand bits 8 and above never reach the result,
        // unlike the bitwise expressions in ternaryRop, which act on every bit of the int.
        return (bit0 << 0) | (bit1 << 1) | (bit2 << 2) | (bit3 << 3)
             | (bit4 << 4) | (bit5 << 5) | (bit6 << 6) | (bit7 << 7);
    }

    /** Evaluates a binary raster operation given by the low four bits of {@code rop2}. */
    public static int binaryRop(int rop2, int source, int target) {
        // Bit j of the 4-bit code is the result for the operand bit pair where source adds 1 and
        // target adds 2 to j: code 10 (1010) returns source and 12 (1100) returns target. Every
        // call in this file passes the destination pixel as source and the other pixel as target,
        // so 10 keeps the destination, 12 copies the other pixel and 6 XORs them. Each case is a
        // bitwise expression, so result bit k depends only on bit k of the inputs and whole packed
        // pixels can be combined in one call.
        switch (rop2 & 0xf) {
            case 0: return 0;
            // Code 1 (0001) is 1 only where both bits are 0, which is NOR; the blit loops inline
            // this as ~(dst | src).
            case 1: return ~(source | target);
            // Code 2 (0010) is 1 only for source 1 and target 0; with the destination passed first
            // this is ~src & dst, the form the blit loops inline.
            case 2: return ~target & source;
            // Code 3 (0011) depends only on target, negated; with the destination first that is
            // ~src.
            case 3: return ~target;
            case 4: return ~source & target;
            case 5: return ~source;
            // Code 6 (0110) is 1 exactly where the two bits differ, the XOR that the blit, line
            // and span loops inline.
            case 6: return source ^ target;
            case 7: return ~(source & target);
            case 8: return source & target;
            case 9: return ~(source ^ target);
            // Code 10 returns the first argument; since callers pass the destination first, this
            // leaves the destination as it is, which is why the blit loops do nothing for 10.
            case 10: return source;
            case 11: return ~target | source;
            // Code 12 returns the second argument, the source pixel or colour in this file's
            // calls; isSourceCopyRop2 tests for this code.
            case 12: return target;
            case 13: return ~source | target;
            case 14: return source | target;
            case 15: return 16777215;
            default: return source;
        }
    }

    /** Evaluates a ternary raster operation given by the low byte of {@code index}. */
    public static int ternaryRop(int index, int mask, int source, int target) {
        // Same truth-table scheme over three operands: bit j of the low byte of index is the
        // result where mask adds 1, source 2 and target 4 to j, so 170 returns mask, 204 source
        // and 240 target. The callers in this file pass destination, source and pattern in that
        // order, which makes 170 keep the destination, 204 copy the source and 240 copy the
        // pattern. Every case is a bitwise expression, so one call combines whole packed pixels
        // and per-byte calls give the same bits.
        switch (index & 0xff) {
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
            // Example of the table reading: 90 (binary 01011010) is 1 exactly where the weight-1
            // and weight-4 bits differ, so it is mask ^ target and does not depend on source.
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
            // 102 (binary 01100110) is 1 exactly where the weight-1 and weight-2 bits differ,
            // hence mask ^ source with target ignored.
            case 102: return mask ^ source;
            case 103: return source ^ (~(target | source) | mask);
            case 104: return ~(mask ^ (source ^ (~(mask | source) | target)));
            case 105: return ~(mask ^ source ^ target);
            case 106: return target & source ^ mask;
            case 107: return ~(mask & (target | source) ^ source ^ target);
            // 108 is the one ternary code the blit loops in this file inline, as (destination &
            // pattern) ^ source, which is this expression with the callers' argument order.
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
            // Only index 7, where all three operand bits are 1, is set in 128 (binary 10000000),
            // so the result is the AND of all three.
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
            // 150 (binary 10010110) has bits 1, 2, 4 and 7 set, the indices with an odd number of
            // 1 operand bits, which is the three-way XOR.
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
            // 204 is the ternary source copy; isSourceCopyRop3 tests for this code and
            // packRopIndex maps it to 0.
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
            case 255: return 16777215;
            default: return permuteBits(index, mask, source, target);
        }
    }

    /**
     * Keeps bits 0, 1, 4 and 5 of a ternary code, the table entries where the second operand's bit
     * is 0, and packs them into a 4-bit binary code with bits 4 and 5 moved down to 2 and 3; the
     * ternary first and third operands thereby become binaryRop's first and second. Example: 240
     * gives (0x30 >> 2) | 0 = 12, a copy of the second operand, and 170 gives (0x20 >> 2) | 2 =
     * 10, the first operand unchanged.
     */
    public static int packRopIndex(int rop3) { return (rop3 & 0x30) >> 2 | rop3 & 3; }

    /**
     * Keeps the low four bits, the same part of the code that binaryRop reads.
     */
    public static int lowNibble(int mix) { return mix & 15; }

    /**
     * 12 is the binary code whose result is binaryRop's second argument, the source pixel in this
     * file's calls.
     */
    public static boolean isSourceCopyRop2(int rop2) { return rop2 == 12; }

    /**
     * 204 is the ternary code whose result is ternaryRop's second operand, the source pixel in
     * this file's calls.
     */
    public static boolean isSourceCopyRop3(int rop3) { return rop3 == 204; }

    /**
     * Copies count elements one at a time in ascending index order; a count of zero or less copies
     * nothing.
     */
    public static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int count) {
        int s = srcOff;
        int d = dstOff;
        // The end is measured on the destination index; s advances in step with d, so the source
        // range is srcOff to srcOff + count - 1.
        int end = d + count;
        while (d < end) {
            dst[d] = src[s];
            d++;
            s++;
        }
    }

    /**
     * Same ascending element loop as copyBytes, for short arrays.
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
     * Same ascending element loop as copyBytes, for int arrays.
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
        // pos starts at the rectangle's top-left element and bottom is the jump from the end of
        // one row to the start of the next. Example: stride 10 and width 4 give a jump of 6 after
        // each row.
        int pos = y * stride + x;
        int bottom = stride - width;
        // Decrementing before the test makes the loop on height >= 0 run exactly height times; a
        // height of zero or less writes nothing.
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
        // i counts down the rows; each row reads its packed bytes plus padding and writes width
        // output bytes.
        int i = height;
        // Packed bytes per row, rounded up: width 20 needs (20 + 7) >>> 3 = 3 bytes.
        int varShift = (width + 7) >>> 3;
        // Padding that brings each row to an even byte count, the 16-bit row alignment: ((3 + 1) &
        // ~1) - 3 = 1 byte skipped after each row of width 20, and 0 when the byte count is
        // already even.
        int step = ((varShift + 1) & ~1) - varShift;
        // Bottom-up output starts at the first pixel of the last destination row.
        if (!ok) dstPtr += width * (height - 1);
        i--;
        while (i >= 0) {
            // One packed byte per group of up to eight pixels; l counts the pixels of the row
            // still to expand.
            for (int l = width; l > 0; l -= 8) {
                // The byte is promoted with its sign and shifted to the top of the int, so its
                // highest bit becomes the sign bit and mask < 0 tests the leftmost pixel of the
                // group; the promoted sign bits above bit 7 are shifted out.
                int mask = src[srcPtr++] << 24;
                // Pixels in this group: eight, or what is left of the row. Width 20 gives groups
                // of 8, 8 and 4, and the low bits of the last byte are not read.
                int n = l > 8 ? 8 : l;
                n--;
                while (n >= 0) {
                    // A set bit becomes -1, every bit of the output byte set; a clear bit becomes
                    // 0.
                    if (mask < 0) dst[dstPtr++] = -1;
                    else dst[dstPtr++] = 0;
                    // Moves the next pixel's bit into the sign position.
                    mask <<= 1;
                    n--;
                }
            }
            // Skips the padding byte when the row's byte count is odd.
            srcPtr += step;
            // After writing width bytes forwards, going back two widths lands on the start of the
            // row above. Example: width 10, a row starting at 20 ends at 30, and 30 - 20 = 10 is
            // the previous row.
            if (!ok) dstPtr -= width << 1;
            i--;
        }
    }

    // Sign test whose direction depends on the platform's rounding mode.
    private static boolean signTest(int value) {
        // Returns value < 0 when PlatformInfo.isSymmetricRounding() is true and value >= 0
        // otherwise, so the two modes pick opposite branches in scaledDivide and
        // scaledDivideRounded and opposite tie thresholds in the line routines. Zero counts as
        // true only in the second mode.
        if (PlatformInfo.isSymmetricRounding()) {
            return value < 0;
        }
        return value >= 0;
    }

    // Computes factor * value / divisor with rounding, keeping the sign of value.
    private static int scaledDivide(int divisor, int value, int factor) {
        // The line routines call this as scaledDivide(majorDelta, minorDelta, majorOffset) to get
        // the minor coordinate at a clipped major coordinate. The bias sets how exact halves
        // round: with divisor 4, value 7 and factor 2 the product 14 gets bias 2 and gives 16 / 4
        // = 4, or bias 1 and gives 15 / 4 = 3.
        int bias;
        if (signTest(value)) {
            bias = divisor / 2;
        } else {
            // In this file's calls the factor has the divisor's sign, since the offset runs the
            // same way as the delta; a negative divisor then gets a negative bias of the same
            // size, (divisor + 1) / 2 or divisor / 2, and the quotient rounds as in the positive
            // case.
            bias = divisor < 0 ? (divisor + 1) / 2 : (divisor - 1) / 2;
        }
        // The product is built from |value| with the bias added to that magnitude, and the sign of
        // value is restored in the division, so a negative minor delta rounds like a positive one
        // of the same size.
        int scaled = factor * (value < 0 ? -value : value) + bias;
        // Unary minus is applied to scaled before the division, and Java integer division
        // truncates toward zero.
        return value < 0 ? -scaled / divisor : scaled / divisor;
    }

    // Computes |value| * scale / |divisor| with a rounding bias taken from scale.
    private static int scaledDivideRounded(int scale, int divisor, int value) {
        // The line routines call this as scaledDivideRounded(majorDelta, minorDelta, minorOffset)
        // to map a clipped minor coordinate back to a major offset, |minorOffset| * majorDelta /
        // |minorDelta|; the sign of the result comes from scale alone. signTest on the divisor
        // picks a bias of scale / 2 or scale moved one toward zero and halved. Example: scale 6,
        // divisor 3, value 1 gives (6 + 3) / 3 = 3 or (6 + 2) / 3 = 2.
        int bias;
        if (signTest(divisor)) {
            bias = scale < 0 ? (scale + 1) / 2 : (scale - 1) / 2;
        } else {
            bias = scale / 2;
        }
        return ((value < 0 ? -value : value) * scale + bias) / (divisor < 0 ? -divisor : divisor);
    }

    public static boolean isGreater(int src, int dst) {
        // True only when the second argument is strictly larger. The line and edge routines call
        // isGreater(majorAbs, minorAbs), so equal extents are not greater and a 45-degree line
        // keeps x as its major axis.
        return dst > src;
    }

	/*
	 * Walks the closed polygon in points (pointCount x/y pairs) and records, for every row of
	 * edgeTable between minY and maxY, the x positions where an edge crosses it. Each row holds
	 * a count followed by the entries (x << 16 | flags). The u/v coordinates are x/y, or y/x
	 * when swapped, so that u is always the axis stepped one unit at a time.
	 */
	public static void clipPolygonEdges(int clipMinY, int clipMaxY, int[] points, int pointCount, int[] edgeTable, int minY, int maxY)
	{
		// Index just past the first point's pair; each edge reads its start two slots back and its
		// end at pointPos, and pointPos then moves on to the next pair.
		int pointPos = 2;
		// One count slot plus room for one entry per edge in every row.
		int rowStride = pointCount + 1;
		// Offset of the row for maxY, used to keep the padding of shallow edges inside the table.
		int lastRowOffset = (maxY - minY) * rowStride;
		for (int edge = 1; edge <= pointCount; edge++)
		{
			int u1 = points[pointPos - 2];
			int v1 = points[pointPos - 1];
			// The last edge closes the polygon by returning to point 0.
			if (edge == pointCount)
			{
				pointPos = 0;
			}
			int u2 = points[pointPos++];
			int v2 = points[pointPos++];
			// An edge whose ends have the same y crosses no row and adds nothing to the table.
			if (v1 != v2)
			{
				int du = Math.abs(u2 - u1);
				int dv = Math.abs(v2 - v1);
				// True when the edge is steep, |dy| > |dx|; after the swap u holds y, so the walk
				// visits every row it crosses.
				boolean swapped = isGreater(du, dv);
				// clipStart and clipEnd are row numbers in both cases; they are taken before the
				// swap, while v still holds y.
				int clipStart = v1;
				int clipEnd = v2;
				if (swapped)
				{
					int tmp = u1;
					u1 = v1;
					v1 = tmp;
					tmp = u2;
					u2 = v2;
					v2 = tmp;
					tmp = du;
					du = dv;
					dv = tmp;
				}
				int uStep;
				// u1 <= u2 walks u forwards. When swapped, u is y, so the row range is clipped
				// here: an edge wholly above clipMinY or wholly below clipMaxY ends with clipStart
				// > clipEnd and is skipped.
				if (u1 <= u2)
				{
					uStep = 1;
					if (swapped)
					{
						if (u1 < clipMinY)
						{
							clipStart = clipMinY;
						}
						if (u2 > clipMaxY)
						{
							clipEnd = clipMaxY;
						}
						if (clipStart > clipEnd)
						{
							continue;
						}
					}
				}
				else
				{
					// Backward walk: clipStart is the larger row, so the comparisons are mirrored
					// and an empty row range shows as clipStart < clipEnd.
					uStep = -1;
					if (swapped)
					{
						if (u1 > clipMaxY)
						{
							clipStart = clipMaxY;
						}
						if (u2 < clipMinY)
						{
							clipEnd = clipMinY;
						}
						if (clipStart < clipEnd)
						{
							continue;
						}
					}
				}
				int vStep;
				// When not swapped, v is y, so the same row clipping is applied to v instead of u.
				if (v1 <= v2)
				{
					vStep = 1;
					if (!swapped)
					{
						if (v1 < clipMinY)
						{
							clipStart = clipMinY;
						}
						if (v2 > clipMaxY)
						{
							clipEnd = clipMaxY;
						}
						if (clipStart > clipEnd)
						{
							continue;
						}
					}
				}
				else
				{
					vStep = -1;
					if (!swapped)
					{
						if (v1 > clipMaxY)
						{
							clipStart = clipMaxY;
						}
						if (v2 < clipMinY)
						{
							clipEnd = clipMinY;
						}
						if (clipStart < clipEnd)
						{
							continue;
						}
					}
				}
				// ascending is true when y increases along the edge, whichever of u and v holds y;
				// it selects flag 4 for the entries and the end-row flags below.
				boolean ascending = !swapped ? vStep >= 0 : uStep >= 0;
				int error = 0;
				// The error starts at +du/2 or -(du-1)/2 according to the step directions, which
				// shifts where the first v step falls. With du 4 and dv 1, a start of +2 steps v
				// after the first error addition and a start of -1 only after the fourth.
				int halfUp = du / 2;
				int halfDown = (du - 1) / 2;
				if (uStep > 0)
					if (vStep > 0)
					{
						if (swapped)
							error += halfUp;
						else
							error -= halfDown;
					}
					else
						error -= halfDown;
				else
					if (vStep > 0)
						error += halfUp;
					else if (swapped)
						error -= halfDown;
					else
						error += halfUp;
				if (error << 1 > du)
				{
					v1 += vStep;
					error -= du;
				}
				// Steep edge: one entry per row. u walks the rows from u1 towards u2, and v1 is
				// the x recorded in each row.
				if (swapped)
				{
					int startU = u1;
					int flags = ascending ? 4 : 0;
					// Table row of the first clipped row; rows are counted from minY, and the
					// entry count sits at the row's first slot.
					int rowOffset = (clipStart - minY) * rowStride;
					// Rows are visited downward or upward in the table as u runs.
					int rowStep = uStep >= 0 ? rowStride : -rowStride;
					// When the end is clipped, the walk stops one row past clipEnd so clipEnd
					// itself is written; when it is not, the walk stops at u2 and the row of u2 is
					// written after the loop. Example: u1 2, u2 6, clipEnd 6 gives uEnd 6, rows 2
					// to 5 in the loop and row 6 afterwards.
					int uEnd = u2 == clipEnd ? u2 : clipEnd + uStep;
					// skip the rows before the clipped start
					for (; clipStart != u1 && u1 != uEnd; u1 += uStep)
					{
						// Steps u row by row without writing until u1 reaches clipStart, keeping
						// v1 and the error in step, so the first x written is the one the
						// unclipped edge has in that row.
						error += dv;
						if (error << 1 > du)
						{
							v1 += vStep;
							error -= du;
						}
					}
					// Main walk: write the current row's x, move to the next table row, then add
					// dv and step v1 once twice the error exceeds du.
					for (; u1 != uEnd; u1 += uStep)
					{
						// The row's count is incremented first and the entry goes into the slot it
						// now names, so a row's entries occupy slots 1 to count.
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (v1 << 16 | flags);
						rowOffset += rowStep;
						error += dv;
						if (error << 1 > du)
						{
							v1 += vStep;
							error -= du;
						}
					}
					if (u2 == clipEnd)
					{
						// Adds the unclipped end row, which the loop stops short of.
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (v1 << 16 | flags);
					}
					// Marks the entry this edge put in its start row, when that row is inside the
					// table: ascending edges OR 1 into the start row and 2 into the end row,
					// descending edges the reverse. In both cases the row with the larger y gets
					// flag 2, which the span fillers skip, and the smaller-y row gets 1. The entry
					// changed is the last one in that row's list.
					if ((startU >= minY) && (startU <= maxY))
					{
						int offset = (startU - minY) * rowStride;
						int count = edgeTable[offset];
						int endFlags = ascending ? 5 : 2;
						edgeTable[(offset + count)] = (edgeTable[(offset + count)] | endFlags);
					}
					if ((u2 >= minY) && (u2 <= maxY))
					{
						int offset = (u2 - minY) * rowStride;
						int count = edgeTable[offset];
						int endFlags = ascending ? 6 : 1;
						edgeTable[(offset + count)] = (edgeTable[(offset + count)] | endFlags);
					}
					// Steep edges are complete here; the walk below handles shallow edges, where u
					// is x.
					continue;
				}
				// Shallow edge: u is x and moves every step, v is the row and moves only when the
				// error overflows, so each row gets one entry for its horizontal run of pixels.
				int startV = v1;
				int flags = ascending ? 4 : 0;
				int rowOffset = (clipStart - minY) * rowStride;
				int rowStep = vStep >= 0 ? rowStride : -rowStride;
				// When the edge begins above the clip range, walks forward without writing until v
				// reaches clipStart.
				if (v1 != clipStart)
				{
					// advance to the clipped start row
					while (u1 != u2)
					{
						error += dv;
						u1 += uStep;
						if (error << 1 > du)
						{
							v1 += vStep;
							error -= du;
							if (v1 == clipStart) break;
						}
					}
				}
				// Rightward walk: runStart is the x where the current row's run began; it is
				// written when the row changes, and the next run begins at the new x.
				if (uStep > 0)
				{
					int runStart = u1;
					while (u1 != u2)
					{
						error += dv;
						u1++;
						// No row change on this step: the run goes on.
						if (error << 1 <= du)
						{
							continue;
						}
						error -= du;
						// The row is finished, so its run's first x is recorded and the table
						// moves to the next row.
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (runStart << 16 | flags);
						rowOffset += rowStep;
						runStart = u1;
						// Stops once the clipped end row has been written.
						if (v1 == clipEnd) break;
						v1 += vStep;
					}
					// Writes the final run when it holds pixels not yet recorded.
					if (u1 != runStart)
					{
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (runStart << 16 | flags);
						rowOffset += rowStep;
					}
				}
				else
				{
					// Leftward walk: at a row change the x written is u1 before its decrement, the
					// last x reached on that row, which is the run's leftmost pixel.
					int runStart = u1;
					while (u1 != u2)
					{
						error += dv;
						if (error << 1 <= du)
						{
							u1--;
							continue;
						}
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (u1 << 16 | flags);
						rowOffset += rowStep;
						u1--;
						runStart = u1;
						error -= du;
						if (v1 == clipEnd) break;
						v1 += vStep;
					}
					// Writes the final leftward run when it holds pixels not yet recorded.
					if (u1 != runStart)
					{
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (u1 << 16 | flags);
						rowOffset += rowStep;
					}
				}
				// Rows between the last one written and v2's row still need an entry; they get the
				// final x. The end row is clamped to the table's first and last rows.
				int endOffset = (v2 - minY) * rowStride;
				if (endOffset < 0)
					endOffset = 0;
				else if (endOffset > lastRowOffset) endOffset = lastRowOffset;
				// Upward walk: offset starts at the last row written, and each pass steps one row
				// further before writing, up to and including endOffset.
				if (rowStep < 0)
				{
					int offset = rowOffset - rowStep;
					while (offset > endOffset)
					{
						offset += rowStep;
						edgeTable[(offset + ++edgeTable[offset])] = (u1 << 16 | flags);
					}
				}
				else
				{
					// Same padding for a downward walk.
					int offset = rowOffset - rowStep;
					while (offset < endOffset)
					{
						offset += rowStep;
						edgeTable[(offset + ++edgeTable[offset])] = (u1 << 16 | flags);
					}
				}
				// Same end-row marking as for steep edges, keyed on the original y of each end.
				if ((startV >= minY) && (startV <= maxY))
				{
					int offset = (startV - minY) * rowStride;
					int count = edgeTable[offset];
					int endFlags = ascending ? 5 : 2;
					edgeTable[(offset + count)] = (edgeTable[(offset + count)] | endFlags);
				}
				if ((v2 >= minY) && (v2 <= maxY))
				{
					int offset = (v2 - minY) * rowStride;
					int count = edgeTable[offset];
					int endFlags = ascending ? 6 : 1;
					edgeTable[(offset + count)] = (edgeTable[(offset + count)] | endFlags);
				}
			}
		}
	}

	/**
	 * Writes the low 8 bits of value into length bytes from dstPos; a length of zero or less
	 * writes nothing.
	 */
	public static void fillBytes(byte[] dst, int dstPos, int length, int value)
	{
		int dstEnd = dstPos + length;
		for (; dstPos < dstEnd; dstPos++)
			dst[dstPos] = (byte)value;
	}

	public static void fillRect(byte[] dst, int value, int x, int y, int w, int h, int dstWidth)
	{
		// dstWidth is the row length in bytes; dstRem is the jump from the end of one row of w
		// bytes to the start of the next.
		int dstPos = y * dstWidth + x;
		int dstRem = dstWidth - w;
		// --h >= 0 runs the body exactly h times.
		while (--h >= 0)
		{
			int dstEnd = dstPos + w;
			for (; dstPos < dstEnd; dstPos++)
				dst[dstPos] = (byte)value;
			dstPos += dstRem;
		}
	}

	/**
	 * Combines the w x h byte rectangle of src at (x2, y2) into dst at (x1, y1). Codes 1, 2, 3, 6
	 * and 12 are inlined with the results binaryRop gives when the destination comes first, 10
	 * writes nothing, and every other code goes through binaryRop.
	 */
	public static void blitRop(byte[] dst, int x1, int y1, int w, int h, int dstWidth, byte[] src, int x2, int y2, int srcWidth, int rop)
	{
		int dstPos;
		int srcPos;
		boolean forward;
		int h0 = h;
		int dstRem = dstWidth - w;
		int srcRem = srcWidth - w;
		// Walks forward when the destination starts earlier in raster order than the source,
		// otherwise backward, so with src and dst the same array and the same row width each
		// source byte is read before it is overwritten.
		if ((y1 < y2) || ((y1 == y2) && (x1 < x2)))
		{
			dstPos = y1 * dstWidth + x1;
			srcPos = y2 * srcWidth + x2;
			forward = true;
		}
		else
		{
			// Backward start: one past the last byte of the rectangle's last row, because each
			// backward step decrements before it writes.
			dstPos = (y1 + h - 1) * dstWidth + x1 + w;
			srcPos = (y2 + h - 1) * srcWidth + x2 + w;
			forward = false;
		}
		int dstEnd;
		switch (rop)
		{
			// Code 10 keeps the destination, so nothing is written.
			case 10:
				break;
			case 1:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							// Code 1: ~(dst | src).
							dst[dstPos] = (byte)(~(dst[dstPos] | src[srcPos]));
							dstPos++;
							srcPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							// The left-hand index --dstPos is evaluated before the right-hand
							// side, so dst[dstPos] on the right reads the byte being replaced;
							// --srcPos steps the source to the matching byte.
							dst[(--dstPos)] = (byte)(~(dst[dstPos] | src[(--srcPos)]));
						}
						// After a row dstPos sits on the row's first byte; subtracting dstRem, the
						// row width minus w, lands one past the end of the same columns in the row
						// above.
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
			case 2:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							// Code 2: clears in the destination the bits that are set in the
							// source.
							dst[dstPos] = (byte)(~src[srcPos] & dst[dstPos]);
							dstPos++;
							srcPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							dst[(--dstPos)] = (byte)(~src[(--srcPos)] & dst[dstPos]);
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
			case 3:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							// Code 3: the inverted source, without reading the destination.
							dst[(dstPos++)] = (byte)~src[(srcPos++)];
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							dst[(--dstPos)] = (byte)~src[(--srcPos)];
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
			case 6:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							// Code 6: XOR of destination and source.
							dst[dstPos] = (byte)(dst[dstPos] ^ src[srcPos]);
							dstPos++;
							srcPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							dst[(--dstPos)] = (byte)(dst[dstPos] ^ src[(--srcPos)]);
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
			case 12:
				// Rows of up to 32 bytes are copied byte by byte; wider rows use System.arraycopy,
				// which itself copies correctly when the two ranges of one row overlap.
				if (w <= 32)
				{
					if (forward)
					{
						while (--h0 >= 0)
						{
							dstEnd = dstPos + w;
							while (dstPos < dstEnd)
							{
								dst[(dstPos++)] = src[(srcPos++)];
							}
							dstPos += dstRem;
							srcPos += srcRem;
						}
					}
					else
					{
						while (--h0 >= 0)
						{
							dstEnd = dstPos - w;
							while (dstPos > dstEnd)
							{
								dst[(--dstPos)] = src[(--srcPos)];
							}
							dstPos -= dstRem;
							srcPos -= srcRem;
						}
					}
				}
				else
				{
					if (forward)
					{
						while (--h0 >= 0)
						{
							System.arraycopy(src, srcPos, dst, dstPos, w);
							// Whole row widths, because arraycopy does not move dstPos or srcPos.
							dstPos += dstWidth;
							srcPos += srcWidth;
						}
					}
					else
					{
						// From one past the end to the first byte of the last row; each copy then
						// moves a whole row upward.
						dstPos -= w;
						srcPos -= w;
						while (--h0 >= 0)
						{
							System.arraycopy(src, srcPos, dst, dstPos, w);
							dstPos -= dstWidth;
							srcPos -= srcWidth;
						}
					}
				}
				break;
			default:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							// The destination goes first, so binaryRop's code 10 keeps it and 12
							// takes the source byte.
							dst[dstPos] = (byte)binaryRop(rop, dst[dstPos], src[srcPos]);
							dstPos++;
							srcPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							dst[(--dstPos)] = (byte)binaryRop(rop, dst[dstPos], src[(--srcPos)]);
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
		}
	}

	/**
	 * Repeats a srcW x srcH tile, whose top-left is (srcX, srcY) in src, across a w x h
	 * destination rectangle, entering the tile at (tileX, tileY). Each destination row is cut into
	 * spans, first the tile's remaining srcW - tileX columns, then whole tile widths, the last
	 * span cut at the row's end; rows run in bands of srcH - tileY rows first, then full tile
	 * heights. Example: srcW 4, tileX 3, w 10 gives spans of 1, 4, 4 and 1 pixels.
	 */
	public static void blitRopTiled(byte[] dst, int dstX, int dstY, int w, int h, int dstWidth, byte[] src, int srcX, int srcY, int srcW, int srcH, int srcWidth, int rop, int tileX, int tileY)
	{
		int dstEnd;
		int h0 = h;
		int count;
		int dstRem = dstWidth - w;
		int dstPos = dstY * dstWidth + dstX;
		// Top-left of the tile; every band after the first restarts here.
		int srcPos0 = srcY * srcWidth + srcX;
		// Start of tile row tileY, the first tile row used.
		int srcPos = srcPos0 + tileY * srcWidth;
		// Length of the first span of every row.
		int srcRem = srcW - tileX;
		// Rows left in the tile before the first band wraps to the tile's top row.
		int tileYStep = srcH - tileY;
		switch (rop)
		{
			case 10:
				break;
			case 1:
				// Each outer pass is one band: at most tileYStep rows, fewer when the rectangle
				// ends first.
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						// The first span starts at tile column tileX; tileRowPos0 remembers the
						// tile row's start for the wrap.
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							// Span end, cut at the end of the destination row.
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								dst[dstPos] = (byte)(~(dst[dstPos] | src[srcPos2]));
								dstPos++;
								srcPos2++;
							}
							// Spans after the first are full tile widths starting at the tile
							// row's first column.
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						// The last span reset srcPos2 to the tile row's start, so adding srcWidth
						// reaches the next tile row.
						srcPos = srcPos2 + srcWidth;
					}
					// After the first band, bands are full tile heights from the tile's top row.
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			case 2:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								// Code 2 on the tile byte: ~src & dst.
								dst[dstPos] = (byte)(~src[srcPos2] & dst[dstPos]);
								dstPos++;
								srcPos2++;
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			case 3:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								// Code 3: the inverted tile byte.
								dst[dstPos] = (byte)~src[srcPos2];
								dstPos++;
								srcPos2++;
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			case 6:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								// Code 6: XOR with the tile byte.
								dst[dstPos] = (byte)(dst[dstPos] ^ src[srcPos2]);
								dstPos++;
								srcPos2++;
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			case 12:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								// Code 12: plain copy of the tile byte.
								dst[(dstPos++)] = src[(srcPos2++)];
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			default:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								// Every other code through binaryRop with the destination first.
								dst[dstPos] = (byte)binaryRop(rop, dst[dstPos], src[srcPos2]);
								dstPos++;
								srcPos2++;
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
		}
	}

	/**
	 * Same tiling as blitRopTiled, but with a copy that leaves a destination byte unchanged
	 * wherever the tile byte equals transpColor & transpMask.
	 */
	public static void blitRopTransparent(byte[] dst, int dstX, int dstY, int w, int h, int dstWidth, byte[] src, int srcX, int srcY, int srcW, int srcH, int srcWidth, int transpColor, int transpMask, int tileX, int tileY)
	{
		int dstEnd;
		int h0 = h;
		int count;
		int dstRem = dstWidth - w;
		int dstPos = dstY * dstWidth + dstX;
		int srcPos0 = srcY * srcWidth + srcX;
		int srcPos = srcPos0 + tileY * srcWidth;
		int srcRem = srcW - tileX;
		int tileYStep = srcH - tileY;
		// The cast to byte makes the key comparable with signed tile bytes: a key of 200 becomes
		// -56, the value that a tile byte of 200 reads as in the comparison.
		transpColor = (byte)(transpColor & transpMask);
		while (h0 > 0)
		{
			count = tileYStep;
			if (count > h0) count = h0;
			h0 -= count;
			while (--count >= 0)
			{
				dstEnd = dstPos + w;
				int count2 = srcRem;
				int tileRowPos0 = srcPos;
				int srcPos2 = srcPos + tileX;
				while (dstPos < dstEnd)
				{
					int count1 = dstPos + count2;
					if (count1 > dstEnd) count1 = dstEnd;
					while (dstPos < count1)
					{
						// Only non-key bytes are written; dstPos advances either way, so keyed
						// bytes leave the destination showing through.
						byte pel = src[(srcPos2++)];
						if (pel != transpColor)
						{
							dst[dstPos] = pel;
						}
						dstPos++;
					}
					count2 = srcW;
					srcPos2 = tileRowPos0;
				}
				dstPos += dstRem;
				srcPos = srcPos2 + srcWidth;
			}
			tileYStep = srcH;
			srcPos = srcPos0;
		}
	}

	/**
	 * Combines dst, src and a third array bgrat pixel by pixel with a ternary code; bgrat has its
	 * own origin and width but follows the same direction as src. Code 108 is inlined as (d & p) ^
	 * s, what ternaryRop(108, d, s, p) returns, and every other code calls ternaryRop with
	 * destination, source and bgrat in that order.
	 */
	public static void blitRopMasked(byte[] dst, int dstX, int dstY, int w, int h, int dstWidth, byte[] src, int srcX, int srcY, int srcWidth, byte[] bgrat, int bgratX, int bgratY, int bgratWidth, int rop)
	{
		boolean forward;
		int h0 = h;
		int dstRem = dstWidth - w;
		int srcRem = srcWidth - w;
		int bgratRem = bgratWidth - w;
		int dstPos;
		int srcPos;
		int bgratPos;
		// The direction is chosen from dst and src only; bgrat is walked the same way.
		if ((dstY < srcY) || ((dstY == srcY) && (dstX < srcX)))
		{
			dstPos = dstY * dstWidth + dstX;
			srcPos = srcY * srcWidth + srcX;
			bgratPos = bgratY * bgratWidth + bgratX;
			forward = true;
		}
		else
		{
			dstPos = (dstY + h - 1) * dstWidth + dstX + w;
			srcPos = (srcY + h - 1) * srcWidth + srcX + w;
			bgratPos = (bgratY + h - 1) * bgratWidth + bgratX + w;
			forward = false;
		}
		switch (rop)
		{
			case 108:
				if (forward)
				{
					while (--h0 >= 0)
					{
						int count = dstPos + w;
						while (dstPos < count)
						{
							// Java gives & precedence over ^, so this is (dst & bgrat) ^ src.
							dst[dstPos] = (byte)(dst[dstPos] & bgrat[bgratPos] ^ src[srcPos]);
							dstPos++;
							srcPos++;
							bgratPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
						bgratPos += bgratRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						int count = dstPos - w;
						while (dstPos > count)
						{
							// The left index is decremented first, then bgrat and src in reading
							// order, so all three arrays address the same pixel.
							dst[(--dstPos)] = (byte)(dst[dstPos] & bgrat[(--bgratPos)] ^ src[(--srcPos)]);
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
						bgratPos -= bgratRem;
					}
				}
				break;
			default:
				if (forward)
				{
					while (--h0 >= 0)
					{
						int count = dstPos + w;
						while (dstPos < count)
						{
							dst[dstPos] = (byte)ternaryRop(rop, dst[dstPos], src[srcPos], bgrat[bgratPos]);
							dstPos++;
							srcPos++;
							bgratPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
						bgratPos += bgratRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						int count = dstPos - w;
						while (dstPos > count)
						{
							dst[(--dstPos)] = (byte)ternaryRop(rop, dst[dstPos], src[(--srcPos)], bgrat[(--bgratPos)]);
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
						bgratPos -= bgratRem;
					}
				}
				break;
		}
	}

    // Raster-operation helpers on byte pixel buffers: masked and wrapped region copies, region tiling,
    // and clipped line and ellipse drawing.
    public static void copyMasked(
        byte[] dest, int dx, int dy,
        int size, int lines, int dpitch, byte[] source, int sx, int sy,
        int spitch, int mask, int which
    ) {
        // Copies a size x lines byte rectangle from source (sx, sy) to dest (dx, dy), leaving dest
        // bytes unchanged wherever the source byte equals (mask & which) cast to byte; dpitch and
        // spitch are the row widths.
        int ii = lines;
        int dbump = dpitch - size;
        int sbump = spitch - size;
        int pp;
        int qq;
        int xx;
        // source pixels equal to this value are transparent
        byte maskv = (byte) (mask & which);

        // Backward when the destination starts at or after the source in raster order, forward
        // otherwise; with one array and one pitch each source byte is then read before the copy
        // overwrites it.
        if (dy >= sy && (dy != sy || dx >= sx)) {
            // start from bottom so overlapping regions copy correctly
            pp = ((dy + lines - 1) * dpitch) + dx + size;
            // qq mirrors pp in the source, one past the end of its last row.
            qq = ((sy + lines - 1) * spitch) + sx + size;
            while (--ii >= 0) {
                xx = pp - size;
                while (pp > xx) {
                    pp--; qq--;
                    // Source bytes equal to maskv leave dest as it was.
                    if (source[qq] != maskv) {
                        dest[pp] = source[qq];
                    }
                }
                // pp is at the row's first byte; subtracting dbump, the pitch minus size, reaches
                // one past the end of the row above.
                pp -= dbump;
                qq -= sbump;
            }
        } else {
            // start from top
            pp = (dy * dpitch) + dx;
            qq = (sy * spitch) + sx;
            while (--ii >= 0) {
                xx = pp + size;
                while (pp < xx) {
                    // qq is advanced inside the test, so qq - 1 is the byte just compared.
                    if (source[qq++] != maskv) {
                        dest[pp] = source[qq - 1];
                    }
                    pp++;
                }
                pp += dbump;
                qq += sbump;
            }
        }
    }

    public static void copyWrapped(
        byte[] dest, int dx, int dy,
        int size, int lines, int dpitch, byte[] source, int sx, int sy,
        int spitch, int xed, int yed
    ) {
        // Width of the first pass: source columns xed to size - 1 go to destination column 0.
        // Example: size 10 and xed 3 copy 7 columns first, then columns 0 to 2 to destination
        // column 7.
        int width = size - xed;
        int destColumn = 0;
        int srcColumn = xed;
        // first pass copies the source columns from xed onward, second pass the wrapped-around columns
        while (true) {
            // Source rows yed to lines - 1 come first, then rows 0 to yed - 1 follow below them,
            // so source row yed lands on the destination's top row.
            int row = yed;
            int destPos = dy * dpitch + dx + destColumn;
            int srcPos = (sy + yed) * spitch + sx + srcColumn;
            while (row < lines) {
                System.arraycopy(source, srcPos, dest, destPos, width);
                row++;
                destPos += dpitch;
                srcPos += spitch;
            }
            if (yed > 0) {
                // rows wrapped around from the top of the source
                int wrappedRow = 0;
                int wrappedPos = sy * spitch + sx + srcColumn;
                while (wrappedRow < yed) {
                    System.arraycopy(source, wrappedPos, dest, destPos, width);
                    wrappedRow++;
                    destPos += dpitch;
                    wrappedPos += spitch;
                }
            }
            // The second pass sets srcColumn to 0, so the loop ends after it; with xed 0 the first
            // pass already starts at column 0 with the full width, and the loop ends after that
            // one pass.
            if (srcColumn == 0) {
                return;
            }
            // The second pass writes just right of the first pass's columns.
            destColumn = width;
            width = xed;
            srcColumn = 0;
        }
    }

    public static void tileRegion(
        byte[] dest, int dx, int dy,
        int size, int lines, int dpitch, byte[] source, int sx, int sy,
        int tsize, int tlines, int spitch
    ) {
        // Fills a size x lines rectangle of dest at (dx, dy) with a tsize x tlines tile from
        // source at (sx, sy); only one tile is read from source, and the rest is copied within
        // dest.
        int destStart = dy * dpitch + dx;
        int srcStart = sy * spitch + sx;
        // At most one tile height and one tile width are taken from the source; a rectangle
        // smaller than the tile takes only what fits.
        int rows = lines <= tlines ? lines : tlines;
        int remaining = rows;
        int srcPos = srcStart;
        int destPos = destStart;
        int width = size <= tsize ? size : tsize;
        // copy one tile
        while (--remaining >= 0) {
            System.arraycopy(source, srcPos, dest, destPos, width);
            srcPos += spitch;
            destPos += dpitch;
        }
        // widen horizontally by doubling what is already filled
        int filled = width;
        // Each pass copies the filled prefix of every tile row to its right, doubling the filled
        // width; the last pass is cut to what is left. Example: size 10 with tile width 3 fills 3,
        // then 6, then 4 more for 10. The source and target of one copy never overlap because
        // width never exceeds filled.
        while (filled < size) {
            if (filled + width > size) {
                width = size - filled;
            }
            int from = destStart;
            int to = destStart + filled;
            int count = rows;
            while (--count >= 0) {
                System.arraycopy(dest, from, dest, to, width);
                to += dpitch;
                from += dpitch;
            }
            filled += width;
            // The next pass may copy twice as much, since filled grew by width.
            width <<= 1;
        }
        // repeat the first tile rows downward
        if (lines > tlines) {
            // Distance in bytes between one copy of a tile row and the next.
            int blockStride = dpitch * tlines;
            int rowStart = destStart;
            int end = lines * dpitch + destStart;
            // Each of the first tlines rows is copied to rows tlines, 2 * tlines and so on below
            // it, up to lines.
            while (--tlines >= 0) {
                // end is one row past the rectangle, so a last partial band is filled too.
                for (int target = rowStart + blockStride; target < end; target += blockStride) {
                    System.arraycopy(dest, rowStart, dest, target, size);
                }
                rowStart += dpitch;
            }
            return;
        }
    }

    public static void drawLine(
        int dx, int dy, int sx, int sy,
        int clipLeft, int clipTop, int clipRight, int clipBottom, byte[] dest,
        int dpitch,
        int p0, int rule, int p1
    ) {
        // Draws the line from (dx, dy) to (sx, sy) into a byte buffer of dpitch bytes per row,
        // clipped to the inclusive clip rectangle: the major axis is clipped, the minor range
        // derived and clipped, the minor clip mapped back to the major axis, then a Bresenham walk
        // runs from the clipped start. Example: (0,0) to (3,1) unclipped sets (0,0), (1,0) and
        // (2,1) and leaves the end point (3,1) out.
        int deltaX = sx - dx;
        int deltaY = sy - dy;
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        // Steep when |deltaY| > |deltaX|; after the swap the variables named X describe the major
        // axis.
        boolean steep = isGreater(absX, absY);
        // swap the axes so that the X names denote the stepping axis
        if (steep) {
            int swap = dx;
            dx = dy;
            dy = swap;
            swap = sx;
            sx = sy;
            sy = swap;
            swap = clipLeft;
            clipLeft = clipTop;
            clipTop = swap;
            swap = clipRight;
            clipRight = clipBottom;
            clipBottom = swap;
            swap = deltaX;
            deltaX = deltaY;
            deltaY = swap;
            swap = absX;
            absX = absY;
            absY = swap;
        }
        // Unclipped end points, kept for the scaling calls and for telling a clipped end from the
        // original one.
        int startX = dx;
        int startY = dy;
        int endX = sx;
        int endY = sy;
        int stepX;
        // Clips the major range: a forward line keeps [clipLeft, clipRight], a backward one uses
        // the same bounds mirrored; an empty range returns without drawing.
        if (dx <= sx) {
            stepX = 1;
            if (dx < clipLeft) {
                dx = clipLeft;
            }
            if (sx > clipRight) {
                sx = clipRight;
            }
            if (dx > sx) {
                return;
            }
        } else {
            stepX = -1;
            if (dx > clipRight) {
                dx = clipRight;
            }
            if (sx < clipLeft) {
                sx = clipLeft;
            }
            if (dx < sx) {
                return;
            }
        }
        // Minor coordinate at the clipped major start and end, from the line's slope; an end that
        // was not clipped keeps its own value.
        int clippedStartY = dx != startX ? scaledDivide(deltaX, deltaY, dx - startX) + startY : startY;
        int clippedEndY = sx != endX ? scaledDivide(deltaX, deltaY, sx - startX) + startY : endY;
        int stepY;
        // The minor range is clipped twice: first to the values derived from the major clip, then
        // to the clip rectangle; an empty result returns.
        if (dy <= sy) {
            stepY = 1;
            if (dy < clippedStartY) {
                dy = clippedStartY;
            }
            if (sy > clippedEndY) {
                sy = clippedEndY;
            }
            if (dy < clipTop) {
                dy = clipTop;
            }
            if (sy > clipBottom) {
                sy = clipBottom;
            }
            if (dy > sy) {
                return;
            }
        } else {
            stepY = -1;
            if (dy > clippedStartY) {
                dy = clippedStartY;
            }
            if (sy < clippedEndY) {
                sy = clippedEndY;
            }
            if (dy > clipBottom) {
                dy = clipBottom;
            }
            if (sy < clipTop) {
                sy = clipTop;
            }
            if (dy < sy) {
                return;
            }
        }
        // recompute the X range from the clipped Y range
        if (dy != startY) {
            // When the minor start was clipped, the major start becomes the major position for
            // minor row dy - stepY plus one major step, then is kept inside the clip bounds.
            dx = scaledDivideRounded(deltaX, deltaY, dy - stepY - startY) + stepX + startX;
            if (startX <= endX) {
                if (dx < clipLeft) {
                    dx = clipLeft;
                }
            } else if (dx > clipRight) {
                dx = clipRight;
            }
        }
        if (sy != endY) {
            // A clipped minor end maps back to the major position of minor row sy itself.
            sx = scaledDivideRounded(deltaX, deltaY, sy - startY) + startX;
            if (startX <= endX) {
                if (sx > clipRight) {
                    sx = clipRight;
                }
            } else if (sx < clipLeft) {
                sx = clipLeft;
            }
        }
        // The walk stops at stopX, one past the last drawn column; when the line ends at its own
        // end point rather than at a clip, the stop is that end point, so its pixel is not drawn.
        int stopX = sx + stepX;
        if (startX != endX && sx == endX) {
            stopX -= stepX;
        }
        // Minor coordinate at the stop column; the walk ends when pos equals this exact index.
        int stopY = startX != endX ? scaledDivide(deltaX, deltaY, stopX - startX) + startY : sy;
        int majorStep;
        int minorStep;
        int pos;
        int stop;
        // Steep lines were swapped, so their major coordinate is the row: a major step is a whole
        // pitch and a minor step one byte.
        if (steep) {
            majorStep = stepX * dpitch;
            minorStep = stepY;
            pos = dx * dpitch + dy;
            stop = stopX * dpitch + stopY;
        } else {
            majorStep = stepX;
            minorStep = stepY * dpitch;
            pos = dy * dpitch + dx;
            stop = stopY * dpitch + stopX;
        }
        // threshold absX - 1 makes an exact tie (twice the error equal to absX) step the minor
        // axis, absX makes it not step; signTest on deltaY chooses between them.
        int threshold = signTest(deltaY) ? absX - 1 : absX;
        int error;
        if (absX != 0 && startX != dx) {
            // Error the unclipped walk carries at the clipped start: absY added once per skipped
            // major step, reduced modulo absX, and brought below the threshold as a minor step
            // would.
            error = absY * Math.abs(startX - dx) % absX;
            if (error << 1 > threshold) {
                error -= absX;
            }
        } else {
            error = 0;
        }
        // Code 12 stores p0, code 6 XORs it, and any other code goes through binaryRop with the
        // destination byte first.
        if (rule == 12) {
            for (; pos != stop; pos += majorStep) {
                dest[pos] = (byte) p0;
                error += absY;
                if (error << 1 > threshold) {
                    pos += minorStep;
                    error -= absX;
                }
            }
            return;
        }
        if (rule == 6) {
            for (; pos != stop; pos += majorStep) {
                dest[pos] ^= p0;
                error += absY;
                if (error << 1 > threshold) {
                    pos += minorStep;
                    error -= absX;
                }
            }
            return;
        }
        for (; pos != stop; pos += majorStep) {
            dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
            error += absY;
            if (error << 1 > threshold) {
                pos += minorStep;
                error -= absX;
            }
        }
    }

    public static void drawEllipse(
        int dx, int dy, int sx, int sy,
        int clipLeft, int clipTop, int clipRight, int clipBottom, byte[] dest,
        int dpitch,
        int p0, int rule, boolean fill, int p1
    ) {
        // Draws the ellipse inscribed in the inclusive box (dx, dy)-(sx, sy), outlined or filled,
        // clipped to the clip rectangle. The first loop walks outward from the middle rows, where
        // a row step shrinks the span by at most one pixel per side; the second walks inward from
        // the top and bottom rows, where x moves faster, and gathers each row's steps into one
        // run. Both loops draw a row pair mirrored about the centre.
        int width = sx - dx;
        int height = sy - dy;
        // centre coordinates are doubled so that odd sizes stay exact
        int centerX2 = (dx << 1) + width;
        // Example of the doubled centre: a box from x 0 to 5 gives centerX2 5; a span of 5 yields
        // left (5 - 5) >> 1 = 0 and right (5 + 5) >> 1 = 5, so both box edges are pixels.
        int centerY2 = (dy << 1) + height;
        // Half the squared width and height act as the squared radii in doubled units; a zero
        // extent is raised to 1.
        int radiusXSq = width * width >> 1;
        if (radiusXSq == 0) {
            radiusXSq = 1;
        }
        int radiusYSq = height * height >> 1;
        if (radiusYSq == 0) {
            radiusYSq = 1;
        }
        // first half: rows step outward from the middle while the sides are steep
        int spanX = width;
        // For an odd height the middle falls between two rows, so the first row pair is 1 apart in
        // doubled units: height 3 from dy 0 gives rows (3 - 1) >> 1 = 1 and (3 + 1) >> 1 = 2.
        int spanY = height & 1;
        // colErrorStep and rowErrorStep are the error changes for a column step and a row step;
        // each grows by its squared radius whenever it is used, the second-difference form of the
        // midpoint test.
        int colErrorStep = (radiusYSq >> 1) * (1 - width);
        int rowErrorStep = radiusXSq >> 1;
        int error = 0;
        // colSlope and rowSlope follow the curve's slope; the first loop runs while the column
        // term is not below the row term.
        int colSlope = radiusYSq * width >> 1;
        int rowSlope = 0;
        // With the half-row start the row terms begin half a step in.
        if (spanY != 0) {
            rowSlope += radiusXSq >> 1;
            error += rowErrorStep >> 1;
            rowErrorStep += radiusXSq >> 1;
        }
        // Top row of the first loop's last step; the second loop does not draw that row again,
        // which would otherwise apply a code such as XOR twice.
        int lastTop = -1;
        while (colSlope >= rowSlope) {
            int left = centerX2 - spanX >> 1;
            lastTop = centerY2 - spanY >> 1;
            int right = centerX2 + spanX >> 1;
            int bottom = centerY2 + spanY >> 1;
            // Skips the step when the row pair and its span lie wholly outside the clip rectangle.
            if (lastTop <= clipBottom && left <= clipRight && bottom >= clipTop && right >= clipLeft) {
                // Outline: up to four points, the two ends of the top and bottom rows; bottom !=
                // lastTop keeps a single middle row from being drawn twice, and right != left does
                // the same for a one-pixel span.
                if (!fill) {
                    if (left >= clipLeft) {
                        if (lastTop >= clipTop) {
                            int pos = lastTop * dpitch + left;
                            dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                        }
                        if (bottom != lastTop && bottom <= clipBottom) {
                            int pos = bottom * dpitch + left;
                            dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                        }
                    }
                    if (right != left && right <= clipRight) {
                        if (lastTop >= clipTop) {
                            int pos = lastTop * dpitch + right;
                            dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                        }
                        if (bottom != lastTop && bottom <= clipBottom) {
                            int pos = bottom * dpitch + right;
                            dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                        }
                    }
                } else {
                    // Fill: the whole clipped span of both rows.
                    if (left < clipLeft) {
                        left = clipLeft;
                    }
                    if (right > clipRight) {
                        right = clipRight;
                    }
                    if (left <= right) {
                        if (lastTop >= clipTop) {
                            int pos = lastTop * dpitch + left;
                            int end = pos + (right - left);
                            for (; pos <= end; pos++) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                            }
                        }
                        if (bottom != lastTop && bottom <= clipBottom) {
                            int pos = bottom * dpitch + left;
                            int end = pos + (right - left);
                            for (; pos <= end; pos++) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                            }
                        }
                    }
                }
            }
            // Moves one row further out on each side; the error then decides whether the span also
            // narrows by one pixel at each end.
            spanY += 2;
            rowSlope += radiusXSq;
            error += rowErrorStep;
            rowErrorStep += radiusXSq;
            if (2 * error + colErrorStep > 0) {
                spanX -= 2;
                colSlope -= radiusYSq;
                error += colErrorStep;
                colErrorStep += radiusYSq;
            }
        }
        // second half: columns step inward from the top and bottom while the curve is flat
        int lastRow = lastTop;
        // The second loop starts on the top and bottom rows with the narrowest span: 0 for an even
        // width, 1 in doubled units (the two middle pixels) for an odd width.
        int flatSpanX = width & 1;
        int flatSpanY = height;
        int flatColErrorStep = radiusYSq >> 1;
        int flatRowErrorStep = (radiusXSq >> 1) * (1 - height);
        int flatError = 0;
        int flatColSlope = 0;
        int flatRowSlope = radiusXSq * height >> 1;
        if (flatSpanX != 0) {
            flatColSlope += radiusYSq >> 1;
            flatError += flatColErrorStep >> 1;
            flatColErrorStep += radiusYSq >> 1;
        }
        // Row and span at the last row change; a row's run is drawn only when the walk leaves that
        // row or ends.
        int prevSpanY = flatSpanY;
        int prevSpanX = flatSpanX;
        // done once the column term passes the row term, the point where the first loop took over.
        boolean done = flatColSlope > flatRowSlope;
        while (!done) {
            flatColSlope += radiusYSq;
            flatError += flatColErrorStep;
            flatColErrorStep += radiusYSq;
            if ((flatError << 1) + flatRowErrorStep > 0) {
                flatSpanY -= 2;
                flatRowSlope -= radiusXSq;
                flatError += flatRowErrorStep;
                flatRowErrorStep += radiusXSq;
            }
            done = flatColSlope > flatRowSlope;
            // keep widening until the row changes or the curve ends
            if (prevSpanY == flatSpanY && !done) {
                flatSpanX += 2;
                continue;
            }
            // The finished row is prevSpanY; its span reaches out to the current flatSpanX, which
            // includes the step that changed the row.
            int left = centerX2 - flatSpanX >> 1;
            int top = centerY2 - prevSpanY >> 1;
            int right = centerX2 + flatSpanX >> 1;
            int bottom = centerY2 + prevSpanY >> 1;
            // top != lastRow keeps the second loop from drawing the first loop's last row a second
            // time.
            if (top <= clipBottom && left <= clipRight && bottom >= clipTop && right >= clipLeft && top != lastRow) {
                if (!fill) {
                    if (left < clipLeft) {
                        left = clipLeft;
                    }
                    // Outline runs go from the row's outer edge to the span it had when the walk
                    // entered it, on each side.
                    int leftEnd = centerX2 - prevSpanX >> 1;
                    if (leftEnd > clipRight) {
                        leftEnd = clipRight;
                    }
                    if (left <= leftEnd) {
                        if (top >= clipTop) {
                            int pos = top * dpitch + left;
                            int end = pos + (leftEnd - left);
                            for (; pos <= end; pos++) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                            }
                        }
                        if (bottom != top && bottom <= clipBottom) {
                            int pos = bottom * dpitch + left;
                            int end = pos + (leftEnd - left);
                            for (; pos <= end; pos++) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                            }
                        }
                    }
                    if (right > clipRight) {
                        right = clipRight;
                    }
                    int rightStart = centerX2 + prevSpanX >> 1;
                    // On a narrow row the two runs could meet; the right run starts after the left
                    // one so no pixel is combined twice.
                    if (rightStart <= leftEnd) {
                        rightStart = leftEnd + 1;
                    }
                    if (rightStart < clipLeft) {
                        rightStart = clipLeft;
                    }
                    if (rightStart <= right) {
                        if (top >= clipTop) {
                            int pos = top * dpitch + rightStart;
                            int end = pos + (right - rightStart);
                            for (; pos <= end; pos++) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                            }
                        }
                        if (bottom != top && bottom <= clipBottom) {
                            int pos = bottom * dpitch + rightStart;
                            int end = pos + (right - rightStart);
                            for (; pos <= end; pos++) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                            }
                        }
                    }
                } else if (left <= clipRight) {
                    int fillRight = centerX2 + flatSpanX >> 1;
                    int fillBottom = centerY2 + prevSpanY >> 1;
                    if (left < clipLeft) {
                        left = clipLeft;
                    }
                    if (fillRight > clipRight) {
                        fillRight = clipRight;
                    }
                    if (left <= fillRight) {
                        if (top >= clipTop) {
                            int pos = top * dpitch + left;
                            int end = pos + (fillRight - left);
                            for (; pos <= end; pos++) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                            }
                        }
                        if (fillBottom != top && fillBottom <= clipBottom) {
                            int pos = fillBottom * dpitch + left;
                            int end = pos + (fillRight - left);
                            for (; pos <= end; pos++) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                            }
                        }
                    }
                }
            }
            // The new row and the widened span become the start of the next row's run.
            prevSpanY = flatSpanY;
            flatSpanX += 2;
            prevSpanX = flatSpanX;
        }
    }

    public static void tileRect(
        int dx, int dy, int sx, int sy,
        int clipLeft, int clipTop, int clipRight, int clipBottom, byte[] dest,
        int dpitch,
        byte[] pattern, int ppitch, int pheight, int rule, int p0
    ) {
        // Same filled-ellipse walk as drawEllipse, but each pixel is combined by binaryRop with a
        // pattern byte instead of one colour. The pattern has ppitch bytes per row and repeats
        // every pheight rows counted from the box top dy; its column is the distance from dx,
        // without horizontal wrap.
        int width = sx - dx;
        int height = sy - dy;
        // centre coordinates are doubled so that odd sizes stay exact
        int centerX2 = (dx << 1) + width;
        int centerY2 = (dy << 1) + height;
        int radiusXSq = width * width >> 1;
        if (radiusXSq == 0) {
            radiusXSq = 1;
        }
        int radiusYSq = height * height >> 1;
        if (radiusYSq == 0) {
            radiusYSq = 1;
        }
        // first half: rows step outward from the middle while the sides are steep
        int spanX = width;
        int spanY = height & 1;
        int colErrorStep = (radiusYSq >> 1) * (1 - width);
        int rowErrorStep = radiusXSq >> 1;
        int error = 0;
        int colSlope = radiusYSq * width >> 1;
        int rowSlope = 0;
        if (spanY != 0) {
            rowSlope += radiusXSq >> 1;
            error += rowErrorStep >> 1;
            rowErrorStep += radiusXSq >> 1;
        }
        int lastTop = -1;
        while (colSlope >= rowSlope) {
            int left = centerX2 - spanX >> 1;
            lastTop = centerY2 - spanY >> 1;
            int right = centerX2 + spanX >> 1;
            int bottom = centerY2 + spanY >> 1;
            if (lastTop <= clipBottom && left <= clipRight && bottom >= clipTop && right >= clipLeft) {
                if (left < clipLeft) {
                    left = clipLeft;
                }
                if (right > clipRight) {
                    right = clipRight;
                }
                if (left <= right) {
                    if (lastTop >= clipTop) {
                        int pos = lastTop * dpitch + left;
                        // the pattern repeats vertically every pheight rows
                        int patternPos = (lastTop - dy) % pheight * ppitch + (left - dx);
                        int end = pos + (right - left);
                        while (pos <= end) {
                            dest[pos] = (byte) binaryRop(rule, dest[pos], pattern[patternPos]);
                            pos++;
                            patternPos++;
                        }
                    }
                    if (bottom != lastTop && bottom <= clipBottom) {
                        int pos = bottom * dpitch + left;
                        // Same pattern lookup for the mirrored bottom row.
                        int patternPos = (bottom - dy) % pheight * ppitch + (left - dx);
                        int end = pos + (right - left);
                        while (pos <= end) {
                            dest[pos] = (byte) binaryRop(rule, dest[pos], pattern[patternPos]);
                            pos++;
                            patternPos++;
                        }
                    }
                }
            }
            // Moves one row further out, then narrows the span when the error test passes.
            spanY += 2;
            rowSlope += radiusXSq;
            error += rowErrorStep;
            rowErrorStep += radiusXSq;
            if (2 * error + colErrorStep > 0) {
                spanX -= 2;
                colSlope -= radiusYSq;
                error += colErrorStep;
                colErrorStep += radiusYSq;
            }
        }
        // second half: columns step inward from the top and bottom while the curve is flat
        int lastRow = lastTop;
        int flatSpanX = width & 1;
        int flatSpanY = height;
        int flatColErrorStep = radiusYSq >> 1;
        int flatRowErrorStep = (radiusXSq >> 1) * (1 - height);
        int flatError = 0;
        int flatColSlope = 0;
        int flatRowSlope = radiusXSq * height >> 1;
        if (flatSpanX != 0) {
            flatColSlope += radiusYSq >> 1;
            flatError += flatColErrorStep >> 1;
            flatColErrorStep += radiusYSq >> 1;
        }
        int prevSpanY = flatSpanY;
        boolean done = flatColSlope > flatRowSlope;
        while (!done) {
            flatColSlope += radiusYSq;
            flatError += flatColErrorStep;
            flatColErrorStep += radiusYSq;
            if ((flatError << 1) + flatRowErrorStep > 0) {
                flatSpanY -= 2;
                flatRowSlope -= radiusXSq;
                flatError += flatRowErrorStep;
                flatRowErrorStep += radiusXSq;
            }
            done = flatColSlope > flatRowSlope;
            // draw only when the row changes or the curve ends
            if (prevSpanY != flatSpanY || done) {
                int left = centerX2 - flatSpanX >> 1;
                int top = centerY2 - prevSpanY >> 1;
                // The bounds test uses the unclipped right and bottom; top != lastRow skips the
                // row the first loop already filled.
                if (top <= clipBottom && left <= clipRight && centerY2 + prevSpanY >> 1 >= clipTop
                        && centerX2 + flatSpanX >> 1 >= clipLeft && top != lastRow && left <= clipRight) {
                    int right = centerX2 + flatSpanX >> 1;
                    int bottom = centerY2 + prevSpanY >> 1;
                    if (left < clipLeft) {
                        left = clipLeft;
                    }
                    if (right > clipRight) {
                        right = clipRight;
                    }
                    if (left <= right) {
                        if (top >= clipTop) {
                            int pos = top * dpitch + left;
                            int patternPos = (top - dy) % pheight * ppitch + (left - dx);
                            int end = pos + (right - left);
                            while (pos <= end) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], pattern[patternPos]);
                                pos++;
                                patternPos++;
                            }
                        }
                        if (bottom != top && bottom <= clipBottom) {
                            int pos = bottom * dpitch + left;
                            int patternPos = (bottom - dy) % pheight * ppitch + (left - dx);
                            int end = pos + (right - left);
                            while (pos <= end) {
                                dest[pos] = (byte) binaryRop(rule, dest[pos], pattern[patternPos]);
                                pos++;
                                patternPos++;
                            }
                        }
                    }
                }
                // Only after a row is drawn does the next row's run begin.
                prevSpanY = flatSpanY;
            }
            // The span widens on every step, also on steps that stayed on the same row.
            flatSpanX += 2;
        }
    }

    // Raster operations on byte pixel arrays: span fills over edge lists, and
    // 24-bit RGB fills and block transfers.
    // ------------------------------------------------------------------
    // Span fills (8bpp with clipping)
    // ------------------------------------------------------------------

    /**
     * Fill edge-list runs into an 8bpp destination with raster-op and
     * clipping.  The entries of each row are sorted by value before
     * they are used.
     *
     * <p>Each row of the run array takes {@code maxPoints + 1}
     * consecutive {@code int}s, of which the <em>first</em> is the
     * number of entries for that row and the rest are the entries
     * themselves.  Each entry is packed as {@code (x << 16) | flags}:
     * flag {@code 2} marks an entry that is skipped, and flag {@code 4}
     * marks an edge that raises the winding count (others lower it).
     *
     * @param run      packed run data, as above
     * @param yStart   first scanline
     * @param yEnd     last scanline (inclusive)
     * @param maxPoints maximum entries per row
     * @param clipMin  clip left edge
     * @param clipMax  clip right edge (inclusive)
     * @param pixels   destination pixel array, one byte per pixel
     * @param scanStride stride of {@code pixels} (in bytes)
     * @param pixValue pixel value to render
     * @param rop      raster op
     * @param windType wind type ({@code 2} for non-zero winding, any
     *                 other value for even/odd)
     * @param xOrigin  unused
     */
    public static void fillRuns(
            int[] run,
            int yStart, int yEnd,
            int maxPoints,
            int clipMin, int clipMax,
            byte[] pixels, int scanStride,
            int pixValue,
            int rop,
            int windType, int xOrigin)
    {
        // row indexes the count slot of the current scanline's entries in run.
        int row = 0;
        int y = yStart;
        int stride = maxPoints + 1;
        // Scratch space for the sorted entries of one row, sized for the largest allowed count.
        int[] xIndices = new int[maxPoints];

        int yOffset = y * scanStride;
        boolean irregular = (windType == 2);
        while (y <= yEnd) {
            int len = run[row];
            // A count above maxPoints would not fit xIndices, so Error is thrown instead.
            if (len > maxPoints) {
                throw new Error();
            }
            // Sort the spans for this scanline
            int xIdap = 0;
            // Insertion sort on the packed values: x sits in the high 16 bits, so entries sort by
            // x, and equal x by flags.
            for (int i = row + 1, imax = i + len; i < imax; i++) {
                int x = run[i];
                boolean doInsert = false;
                for (int j = 0; j < xIdap; j++) {
                    if (x < xIndices[j]) {
                        // Natural insertion sort (it should be pretty quick)
                        for (int k = xIdap; --k >= j;) {
                            xIndices[k+1] = xIndices[k];
                        }
                        xIndices[j] = x;
                        doInsert = true;
                        xIdap++;
                        break;
                    }
                }
                if (!doInsert) {
                    xIndices[xIdap++] = x;
                }
            }

            if (!irregular) {
                // Even/odd fill: pair up opening and closing spans and
                // emit a filled run for each interior span.
                int idx = 0;
                while (idx < xIdap) {
                    int x = xIndices[idx++];
                    // The arithmetic shift keeps a negative x negative.
                    int xLeft = (x >> 16);
                    // A skipped entry cannot open a span.
                    if ((x & 2) != 0) {
                        continue;
                    }
                    // A left entry with nothing after it opens no span.
                    if (idx < xIdap) {
                        // In do { } while (true), continue jumps to the always-true test, so a
                        // flagged entry is passed over and the next one is tried as the right end;
                        // break ends the loop after one span. Error is thrown when the entries run
                        // out first.
                        do {
                            if (idx >= xIdap) {
                                throw new Error();
                            }
                            x = xIndices[idx++];
                            int xRight = (x >> 16);
                            if ((x & 2) != 0) {
                                continue;
                            }
                            // The left end is clipped to clipMin; the right end is exclusive, so a
                            // right beyond clipMax becomes clipMax + 1 and clipMax itself is still
                            // filled.
                            if (xLeft < clipMin) {
                                xLeft = clipMin;
                            }
                            if (xRight > clipMax) {
                                xRight = clipMax + 1;
                            }
                            if (xLeft < xRight) {
                                int pIdx = yOffset+xLeft;
                                int pEnd = yOffset+xRight;
                                // Code 6 XORs, 12 stores, and any other code goes through
                                // binaryRop with the destination first; the pixel value is cut to
                                // its low byte.
                                switch (rop) {
                                case 6:
                                    while (pIdx < pEnd) {
                                        pixels[pIdx++] ^= (byte)pixValue;
                                    }
                                    break;
                                case 12:
                                    while (pIdx < pEnd) {
                                        pixels[pIdx++] = (byte)pixValue;
                                    }
                                    break;
                                default:
                                    while (pIdx < pEnd) {
                                        pixels[pIdx] = (byte)
                                                binaryRop(rop,
                                                          pixels[pIdx],
                                                          pixValue);
                                        pIdx++;
                                    }
                                    break;
                                }
                            }
                            break;
                        } while (true);
                    }
                }
            } else {
                // Nonzero fill: emit a span whenever the running winding
                // is non-zero, using the opening/closing direction bits.
                int windingcount = 0;
                // lastLeft is the x of the previous unskipped entry; the span from it to the
                // current entry is filled when the winding count is non-zero before the current
                // entry is counted.
                int lastLeft = 0;
                int idx = 0;
                while (idx < xIdap) {
                    int x = xIndices[idx++];
                    int xRight = (x >> 16);
                    if ((x & 2) != 0) {
                        continue;
                    }
                    if (windingcount != 0) {
                        if (lastLeft < clipMin) {
                            lastLeft = clipMin;
                        }
                        if (xRight > clipMax) {
                            xRight = clipMax + 1;
                        }
                        if (lastLeft < xRight) {
                            int pIdx = yOffset+lastLeft;
                            int pEnd = yOffset+xRight;
                            switch (rop) {
                            case 6:
                                while (pIdx < pEnd) {
                                    pixels[pIdx++] ^= (byte)pixValue;
                                }
                                break;
                            case 12:
                                while (pIdx < pEnd) {
                                    pixels[pIdx++] = (byte)pixValue;
                                }
                                break;
                            default:
                                while (pIdx < pEnd) {
                                    pixels[pIdx] = (byte)
                                            binaryRop(rop,
                                                      pixels[pIdx],
                                                      pixValue);
                                    pIdx++;
                                }
                                break;
                            }
                        }
                    }
                    // An entry with flag 4 raises the count and any other lowers it, so spans
                    // between entries of opposite direction cancel out.
                    if ((x & 4) != 0) {
                        // Left edge
                        windingcount++;
                    } else {
                        // Right edge
                        windingcount--;
                    }
                    lastLeft = xRight;
                }
            }
            // The next row of run is maxPoints + 1 ints further on.
            row += stride;
            y++;
            yOffset += scanStride;
        }
    }

    /**
     * Variant of {@link #fillRuns} that takes each pixel value from an
     * 8bpp source pattern instead of a solid value.  The pattern has
     * {@code maskMaxY} rows of {@code maskStride} bytes and repeats
     * vertically; destination point {@code (maskX, maskY)} maps to the
     * pattern's first byte.
     */
    public static void blendRuns(
            int[] run,
            int yStart, int yEnd,
            int maxPoints,
            int clipMin, int clipMax,
            byte[] pixels, int scanStride,
            byte[] mask, int maskStride, int maskMaxY,
            int maskX, int maskY,
            int rop,
            int windType, int xOrigin)
    {
        int row = 0;
        int y = yStart;
        int stride = maxPoints + 1;
        int[] xIndices = new int[maxPoints];

        int yOffset = y * scanStride;
        // Pattern row for the first scanline, counted from maskY and wrapped at maskMaxY rows.
        int yMaskOffset = ((y-maskY) % maskMaxY) * maskStride;
        // Offset one past the last pattern row; reaching it wraps back to row 0.
        int maskHeight = maskStride*maskMaxY;
        boolean irregular = (windType == 2);
        while (y <= yEnd) {
            int len = run[row];
            if (len > maxPoints) {
                throw new Error();
            }
            // Sort the spans for this scanline
            int xIdap = 0;
            for (int i = row + 1, imax = i + len; i < imax; i++) {
                int x = run[i];
                boolean doInsert = false;
                for (int j = 0; j < xIdap; j++) {
                    if (x < xIndices[j]) {
                        // Natural insertion sort (it should be pretty quick)
                        for (int k = xIdap; --k >= j;) {
                            xIndices[k+1] = xIndices[k];
                        }
                        xIndices[j] = x;
                        doInsert = true;
                        xIdap++;
                        break;
                    }
                }
                if (!doInsert) {
                    xIndices[xIdap++] = x;
                }
            }

            if (!irregular) {
                int idx = 0;
                while (idx < xIdap) {
                    int x = xIndices[idx++];
                    int xLeft = (x >> 16);
                    if ((x & 2) != 0) {
                        continue;
                    }
                    if (idx < xIdap) {
                        do {
                            if (idx >= xIdap) {
                                throw new Error();
                            }
                            x = xIndices[idx++];
                            int xRight = (x >> 16);
                            if ((x & 2) != 0) {
                                continue;
                            }
                            if (xLeft < clipMin) {
                                xLeft = clipMin;
                            }
                            if (xRight > clipMax) {
                                xRight = clipMax + 1;
                            }
                            if (xLeft < xRight) {
                                int pIdx = yOffset+xLeft;
                                // The pattern column is the distance from maskX, without
                                // horizontal wrap.
                                int mIdx = yMaskOffset+(xLeft-maskX);
                                int pEnd = yOffset+xRight;
                                switch (rop) {
                                case 6:
                                    while (pIdx < pEnd) {
                                        // Pattern bytes are used as they stand, one byte per
                                        // pixel.
                                        pixels[pIdx++] ^= mask[mIdx++];
                                    }
                                    break;
                                case 12:
                                    while (pIdx < pEnd) {
                                        pixels[pIdx++] = mask[mIdx++];
                                    }
                                    break;
                                default:
                                    while (pIdx < pEnd) {
                                        pixels[pIdx] = (byte)
                                                binaryRop(rop,
                                                          pixels[pIdx],
                                                          mask[mIdx]);
                                        pIdx++;
                                        mIdx++;
                                    }
                                    break;
                                }
                            }
                            break;
                        } while (true);
                    }
                }
            } else {
                int windingcount = 0;
                int lastLeft = 0;
                int idx = 0;
                while (idx < xIdap) {
                    int x = xIndices[idx++];
                    int xRight = (x >> 16);
                    if ((x & 2) != 0) {
                        continue;
                    }
                    if (windingcount != 0) {
                        if (lastLeft < clipMin) {
                            lastLeft = clipMin;
                        }
                        if (xRight > clipMax) {
                            xRight = clipMax + 1;
                        }
                        if (lastLeft < xRight) {
                            int pIdx = yOffset+lastLeft;
                            int mIdx = yMaskOffset+(lastLeft-maskX);
                            int pEnd = yOffset+xRight;
                            switch (rop) {
                            case 6:
                                while (pIdx < pEnd) {
                                    pixels[pIdx++] ^= mask[mIdx++];
                                }
                                break;
                            case 12:
                                while (pIdx < pEnd) {
                                    pixels[pIdx++] = mask[mIdx++];
                                }
                                break;
                            default:
                                while (pIdx < pEnd) {
                                    pixels[pIdx] = (byte)
                                            binaryRop(rop,
                                                      pixels[pIdx],
                                                      mask[mIdx]);
                                    pIdx++;
                                    mIdx++;
                                }
                                break;
                            }
                        }
                    }
                    if ((x & 4) != 0) {
                        // Left edge
                        windingcount++;
                    } else {
                        // Right edge
                        windingcount--;
                    }
                    lastLeft = xRight;
                }
            }
            row += stride;
            y++;
            yOffset += scanStride;
            // Moves to the next pattern row, wrapping at the end of the pattern.
            yMaskOffset += maskStride;
            if (yMaskOffset == maskHeight) {
                yMaskOffset = 0;
            }
        }
    }

    // ------------------------------------------------------------------
    // Fast 24-bit RGB fill
    // ------------------------------------------------------------------

    /**
     * Fill a row segment of 24-bit interleaved RGB pixels.
     *
     * @param pixels destination pixel array (RGB interleaved)
     * @param idx    byte offset to start at
     * @param len    number of <em>bytes</em> to fill (caller multiplies by 3)
     * @param color  packed 0x00BBGGRR color value
     */
    public static void fillRgb(byte[] pixels, int idx, int len, int color) {
        // Three bytes per pixel in the order low, middle, high byte of color: 0x00332211 writes
        // 0x11, 0x22, 0x33.
        byte r = (byte)color;
        byte g = (byte)(color >> 8);
        byte b = (byte)(color >> 16);
        int max = idx + len;
        // The end is tested only at the start of each triplet, so len is expected to be a multiple
        // of three.
        while (idx < max) {
            pixels[idx++] = r;
            pixels[idx++] = g;
            pixels[idx++] = b;
        }
    }

    /**
     * Fill a rectangle in a 24-bit interleaved RGB surface.
     *
     * @param pixels    destination pixel array (RGB interleaved)
     * @param color     packed 0x00BBGGRR color
     * @param x         start x in pixels
     * @param y         start y in pixels
     * @param w         width in pixels
     * @param h         height in pixels
     * @param scanStride stride in <em>pixels</em>
     */
    public static void fillRectRgb(byte[] pixels, int color, int x, int y,
                                    int w, int h, int scanStride)
    {
        byte r = (byte)color;
        byte g = (byte)(color >> 8);
        byte b = (byte)(color >> 16);
        // scanStride is in pixels; byte offsets are three times the pixel ones. Example: x 2, y 1,
        // stride 10 starts at byte 30 + 6 = 36.
        int strideBytes = scanStride * 3;
        int idx = y * strideBytes + x * 3;
        int wBytes = w * 3;
        // Jump from the end of one row's bytes to the start of the next.
        int stride = strideBytes - wBytes;
        while (--h >= 0) {
            int endIdx = idx + wBytes;
            while (idx < endIdx) {
                pixels[idx++] = r;
                pixels[idx++] = g;
                pixels[idx++] = b;
            }
            idx += stride;
        }
    }

    // ------------------------------------------------------------------
    // 24-bit RGB block transfer
    // ------------------------------------------------------------------

    /**
     * Combine a rectangle of 24-bit RGB source pixels into the destination
     * with a raster op.  Rows are walked forwards or backwards so that
     * overlapping source and destination areas are handled.  Plain copies
     * (rop 12) use block copy for spans wider than 32 bytes.
     */
    public static void blitBytes24(
            byte[] pixels, int sx, int sy,
            int w, int h, int strideW,
            byte[] mask, int mx, int my, int maskStrideW,
            int rop)
    {
        // General, possibly overlapping blend
        int dest = sy*(strideW*3)+sx*3;
        // strideW and maskStrideW are in pixels; these are the byte widths of the rows.
        int wdest = strideW*3;
        int src = my*(maskStrideW*3)+mx*3;
        int wsrc = maskStrideW*3;
        int wlen = w*3;
        int dstride = wdest-wlen;
        int sstride = wsrc-wlen;
        boolean moveUp;

        // Forward when the destination (sx, sy) is earlier than the source (mx, my) in raster
        // order; otherwise both indices start one past the last byte of the last row and rows are
        // walked upward.
        if ((sy < my) || ((sy == my) && (sx < mx))) {
            moveUp = true;
        } else {
            moveUp = false;
            dest += (h-1)*wdest+wlen;
            src += (h-1)*wsrc+wlen;
        }
        switch (rop) {
        case 1:
            if (moveUp) {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        // Code 1 unrolled over the three bytes of a pixel.
                        pixels[dest] = (byte)~(pixels[dest] |
                                               mask[src]); dest++; src++;
                        pixels[dest] = (byte)~(pixels[dest] |
                                               mask[src]); dest++; src++;
                        pixels[dest] = (byte)~(pixels[dest] |
                                               mask[src]); dest++; src++; i+=3;
                    }
                    dest += dstride;
                    src += sstride;
                }
            } else {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        // Backward pixel: decrement, write, decrement, write, decrement, write;
                        // the last byte written is the pixel's first, where the next pixel's
                        // decrement begins.
                        dest--; src--;
                        pixels[dest] = (byte)~(pixels[dest] |
                                               mask[src]); dest--; src--;
                        pixels[dest] = (byte)~(pixels[dest] |
                                               mask[src]); dest--; src--;
                        pixels[dest] = (byte)~(pixels[dest] |
                                               mask[src]); i+=3;
                    }
                    // dest sits at the row's first byte; subtracting dstride, the row bytes minus
                    // wlen, reaches one past the end of the row above.
                    dest -= dstride;
                    src -= sstride;
                }
            }
            break;
        case 3:
            if (moveUp) {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        // Code 3: the inverted source byte.
                        pixels[dest] = (byte)~mask[src]; dest++; src++;
                        pixels[dest] = (byte)~mask[src]; dest++; src++;
                        pixels[dest] = (byte)~mask[src]; dest++; src++; i+=3;
                    }
                    dest += dstride;
                    src += sstride;
                }
            } else {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        dest--; src--;
                        pixels[dest] = (byte)~mask[src]; dest--; src--;
                        pixels[dest] = (byte)~mask[src]; dest--; src--;
                        pixels[dest] = (byte)~mask[src]; i+=3;
                    }
                    dest -= dstride;
                    src -= sstride;
                }
            }
            break;
        case 2:
            if (moveUp) {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        // Code 2: clears in the destination the bits set in the source.
                        pixels[dest] = (byte)(~mask[src] & pixels[dest]);
                        dest++; src++;
                        pixels[dest] = (byte)(~mask[src] & pixels[dest]);
                        dest++; src++;
                        pixels[dest] = (byte)(~mask[src] & pixels[dest]);
                        dest++; src++; i+=3;
                    }
                    dest += dstride;
                    src += sstride;
                }
            } else {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        dest--; src--;
                        pixels[dest] = (byte)(~mask[src] & pixels[dest]);
                        dest--; src--;
                        pixels[dest] = (byte)(~mask[src] & pixels[dest]);
                        dest--; src--;
                        pixels[dest] = (byte)(~mask[src] & pixels[dest]);
                        i+=3;
                    }
                    dest -= dstride;
                    src -= sstride;
                }
            }
            break;
        case 6:
            if (moveUp) {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        // Code 6: XOR byte by byte.
                        pixels[dest] ^= mask[src]; dest++; src++;
                        pixels[dest] ^= mask[src]; dest++; src++;
                        pixels[dest] ^= mask[src]; dest++; src++; i+=3;
                    }
                    dest += dstride;
                    src += sstride;
                }
            } else {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        dest--; src--;
                        pixels[dest] ^= mask[src]; dest--; src--;
                        pixels[dest] ^= mask[src]; dest--; src--;
                        pixels[dest] ^= mask[src]; i+=3;
                    }
                    dest -= dstride;
                    src -= sstride;
                }
            }
            break;
        case 10:
            // As this is a NOP, no writes need to be done
            break;
        case 12:
            // Source copy with a block-copy fast path for spans
            // wider than 32 bytes
            if (wlen > 32) {
                // Rows over 32 bytes use System.arraycopy, which copies overlapping ranges of one
                // row correctly; shorter rows are copied byte by byte.
                if (moveUp) {
                    while (--h >= 0) {
                        System.arraycopy(mask, src, pixels, dest, wlen);
                        dest += wdest;
                        src += wsrc;
                    }
                } else {
                    // From one past the end to the first byte of the last row before copying whole
                    // rows upward.
                    dest -= wlen;
                    src -= wlen;
                    while (--h >= 0) {
                        System.arraycopy(mask, src, pixels, dest, wlen);
                        dest -= wdest;
                        src -= wsrc;
                    }
                }
            } else {
                if (moveUp) {
                    while (--h >= 0) {
                        for (int i = 0, endi = wlen; i < endi; ) {
                            pixels[dest] = mask[src]; dest++; src++;
                            pixels[dest] = mask[src]; dest++; src++;
                            pixels[dest] = mask[src]; dest++; src++; i+=3;
                        }
                        dest += dstride;
                        src += sstride;
                    }
                } else {
                    while (--h >= 0) {
                        for (int i = 0, endi = wlen; i < endi; ) {
                            dest--; src--;
                            pixels[dest] = mask[src]; dest--; src--;
                            pixels[dest] = mask[src]; dest--; src--;
                            pixels[dest] = mask[src]; i+=3;
                        }
                        dest -= dstride;
                        src -= sstride;
                    }
                }
            }
            break;
        default:
            // RGB binary ROP path
            if (moveUp) {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        // Packs the pixel low byte first. The high byte is not masked, so its sign
                        // fills bits 24 to 31, but binaryRop works bit by bit and only bits 0 to
                        // 23 are written back.
                        int rgb = pixels[dest] & 0xFF | ((pixels[dest+1] & 0xFF) << 8) | (pixels[dest+2] << 16);
                        rgb = binaryRop(rop, rgb, mask[src] & 0xFF | ((mask[src+1] & 0xFF) << 8) | (mask[src+2] << 16));
                        pixels[dest] = (byte)rgb; dest++; pixels[dest] = (byte)(rgb>>8); dest++; pixels[dest] = (byte)(rgb>>16); dest++;
                        src+=3; i+=3;
                    }
                    dest += dstride;
                    src += sstride;
                }
            } else {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
                        // Backward: steps to the pixel's first byte before reading all three.
                        dest-=3; src-=3;
                        int rgb = pixels[dest] & 0xFF | ((pixels[dest+1] & 0xFF) << 8) | (pixels[dest+2] << 16);
                        rgb = binaryRop(rop, rgb, mask[src] & 0xFF | ((mask[src+1] & 0xFF) << 8) | (mask[src+2] << 16));
                        pixels[dest] = (byte)rgb; pixels[dest+1] = (byte)(rgb>>8); pixels[dest+2] = (byte)(rgb>>16);
                        i+=3;
                    }
                    dest -= dstride;
                    src -= sstride;
                }
            }
            break;
        } // switch (rop)
    }

    /**
     * Bulk pixel operations on raw byte pixel arrays holding three bytes per
     * pixel, addressed by x,y coordinates and strides given in pixels.
     */
	/**
	 * Combines a destination rectangle with a source tile that is repeated
	 * across it, using a binary raster operation code. The tile is entered at
	 * (tileX,tileY) for the first column and row and wraps to its left and top
	 * edges afterwards.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array holding the tile
	 * @param srcX
	 *            the tile's X in the source
	 * @param srcY
	 *            the tile's Y in the source
	 * @param tileW
	 *            the tile width
	 * @param tileH
	 *            the tile height
	 * @param srcStride
	 *            the source pixel stride
	 * @param rop
	 *            the binary raster operation code
	 * @param tileX
	 *            the X inside the tile where the first column starts
	 * @param tileY
	 *            the Y inside the tile where the first row starts
	 */
	public static void tileBytes24(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int tileW, final int tileH, final int srcStride, final int rop, final int tileX, final int tileY) {
		int remainder = height;
		int d = dstStride*3;
		int s = srcStride*3;
		int remF = width*3;	// row length in bytes
		int dstSkip = d - remF;
		int dstP = (dstY*d) + dstX*3;
		int srcTop = (srcY*s) + srcX*3;
		// Start of tile row tileY, the first tile row used.
		int srcRow = srcTop + (tileY*s);
		int remPF = tileW*3;
		int tileXB = tileX*3;
		// Bytes of the first span of each row: the tile columns from tileX to the tile's right
		// edge.
		int firstSpan = remPF - tileXB;
		// Rows left before the first wrap to the tile's top row.
		int remPV = tileH - tileY;

		switch (rop) {
		case 1:
			// dst=~(src | dst)
			while (remainder > 0) {
				// A band of at most remPV rows, cut at the rectangle's end.
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					// Each span ends at the tile's right edge or the row's end, whichever is
					// first; all lengths are multiples of three, so spans hold whole pixels.
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							dst[dstP] =    (byte)~(dst[dstP] | src[srcP]);
							dstP++;
							srcP++;
							dst[dstP] =    (byte)~(dst[dstP] | src[srcP]);
							dstP++;
							srcP++;
							dst[dstP] =    (byte)~(dst[dstP] | src[srcP]);
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					// srcP is back at the tile row's start after the last span, so this reaches
					// the next tile row.
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				// Later bands are full tile heights.
				remPV = tileH;
			}
			break;
		case 2:
			// dst=~src & dst
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							// Code 2 on each byte of the tile pixel.
							dst[dstP] = (byte)((~src[srcP] & dst[dstP]));
							dstP++;
							srcP++;
							dst[dstP] =    (byte)((~src[srcP] & dst[dstP]));
							dstP++;
							srcP++;
							dst[dstP] =    (byte)((~src[srcP] & dst[dstP]));
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		case 3:
			// dst=~src
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							// Code 3: the inverted tile byte.
							dst[dstP] =    (byte)~src[srcP];
							dstP++;
							srcP++;
							dst[dstP] =    (byte)~src[srcP];
							dstP++;
							srcP++;
							dst[dstP] =    (byte)~src[srcP];
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		case 6:
			// dst=src ^ dst
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							// Code 6: XOR with the tile byte.
							dst[dstP] ^= src[srcP];
							dstP++;
							srcP++;
							dst[dstP] ^= src[srcP];
							dstP++;
							srcP++;
							dst[dstP] ^= src[srcP];
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		case 10:
			// dst=dst
			break;
		case 12:
			// dst=src
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							// Code 12: plain copy of the tile byte.
							dst[dstP] =    src[srcP];
							dstP++;
							srcP++;
							dst[dstP] =    src[srcP];
							dstP++;
							srcP++;
							dst[dstP] =    src[srcP];
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		default:
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							// Every other code through binaryRop, one byte at a time with the
							// destination first; binaryRop is bitwise, so per byte gives the same
							// bits as per pixel.
							dst[dstP] =    (byte)binaryRop(rop, dst[dstP], src[srcP]);
							dstP++;
							srcP++;
							dst[dstP] =    (byte)binaryRop(rop, dst[dstP], src[srcP]);
							dstP++;
							srcP++;
							dst[dstP] =    (byte)binaryRop(rop, dst[dstP], src[srcP]);
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Keyed tiled blit: repeats a source tile across the destination rectangle
	 * and copies every source pixel that does not equal the key pixel
	 * (keyMask &amp; keyValue).
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array holding the tile
	 * @param srcX
	 *            the tile's X in the source
	 * @param srcY
	 *            the tile's Y in the source
	 * @param tileW
	 *            the tile width
	 * @param tileH
	 *            the tile height
	 * @param srcStride
	 *            the source pixel stride
	 * @param keyMask
	 *            the key pixel mask
	 * @param keyValue
	 *            the key pixel value
	 * @param tileX
	 *            the X inside the tile where the first column starts
	 * @param tileY
	 *            the Y inside the tile where the first row starts
	 */
	public static void blitKeyed(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int tileW, final int tileH, final int srcStride, final int keyMask, final int keyValue, final int tileX, final int tileY) {
		int remainder = height;
		int d = dstStride*3;
		int s = srcStride*3;
		int remF = width*3;	// row length in bytes
		int dstSkip = d - remF;
		int dstP = (dstY*d) + dstX*3;
		int srcTop = (srcY*s) + srcX*3;
		int srcRow = srcTop + (tileY*s);
		int remPF = tileW*3;
		int tileXB = tileX*3;
		int firstSpan = remPF - tileXB;
		int remPV = tileH - tileY;
		// Key pixel from the masked value, split into its low, middle and high bytes to match the
		// byte order of the pixels.
		int key = keyMask&keyValue;
		final byte key0 = (byte)key;
		final byte key1 = (byte)(key >>> 8);
		final byte key2 = (byte)(key >>> 16);

		while (remainder > 0) {
			int they = remPV;
			if (they > remainder) they = remainder;
			remainder -= they;
			while (--they >= 0) {
				int lineEnd = dstP + remF;
				int span = firstSpan;
				int srcLine = srcRow;
				int srcP = srcRow + tileXB;
				while (dstP < lineEnd) {
					int spanEnd = dstP + span;
					if (spanEnd > lineEnd) spanEnd = lineEnd;
					for (; dstP < spanEnd; dstP += 3) {
						byte o0 = src[srcP++];
						byte o1 = src[srcP++];
						byte o2 = src[srcP++];
						// A pixel is skipped only when all three bytes equal the key.
						if (o0 != key0 || o1 != key1 || o2 != key2) {
							dst[dstP] = o0;
							dst[dstP+1] = o1;
							dst[dstP+2] = o2;
						}
					}
					// wrap to the tile's left edge
					srcP = srcLine;
					span = remPF;
				}
				// move to next step
				dstP += dstSkip;
				srcRow = srcP + s;
			}
			// wrap to the tile's top row
			srcRow = srcTop;
			remPV = tileH;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Ternary raster operation between destination, source and pattern. When
	 * the destination starts before the source the rows are walked forwards,
	 * otherwise backwards from the last byte, so that overlapping regions of
	 * one array are handled.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array
	 * @param srcX
	 *            the source X
	 * @param srcY
	 *            the source Y
	 * @param srcStride
	 *            the source pixel stride
	 * @param ptrn
	 *            the pattern pixel array
	 * @param tileX
	 *            the pattern X
	 * @param tileY
	 *            the pattern Y
	 * @param tileStride
	 *            the pattern pixel stride
	 * @param rop
	 *            the ternary raster operation code
	 */
	public static void blitTernaryRop(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int srcStride, final byte[] ptrn, final int tileX, final int tileY, final int tileStride, final int rop) {
		int remainder = height;
		int d = dstStride*3;
		int s = srcStride*3;
		int p = tileStride*3;
		int remF = width*3;	// row length in bytes
		int dSkip = d - remF;
		int sSkip = s - remF;
		int pSkip = p - remF;
		int dstP, srcP, ptrnP;
		boolean forward;

		// Backward when the destination is at or after the source in raster order; the pattern
		// ptrn at (tileX, tileY) is walked in the same direction with its own stride.
		if (dstY >= srcY && (dstY != srcY || dstX >= srcX)) {
			// start behind the last byte of the last row
			dstP =  ((dstY+(height-1))*d)+dstX*3+remF;
			srcP =  ((srcY+(height-1))*s)+srcX*3+remF;
			ptrnP = ((tileY+(height-1))*p)+tileX*3+remF;
			forward = false;
		}
		else {
			dstP =  (dstY*d)+dstX*3;
			srcP =  (srcY*s)+srcX*3;
			ptrnP = (tileY*p)+tileX*3;
			forward = true;
		}
		switch (rop) {
		case 108:
			// dst=(dst & ptrn) ^ src
			if (forward) {
				while (--remainder >= 0) {
					int tmp = dstP + remF;
					while (dstP < tmp) {
						// Code 108 inlined byte by byte as (d & p) ^ s.
						dst[dstP] =    (byte)((dst[dstP]  & ptrn[ptrnP]) ^ src[srcP]);
						dstP++;
						srcP++;
						ptrnP++;
						dst[dstP] =    (byte)((dst[dstP]  & ptrn[ptrnP]) ^ src[srcP]);
						dstP++;
						srcP++;
						ptrnP++;
						dst[dstP] =    (byte)((dst[dstP]  & ptrn[ptrnP]) ^ src[srcP]);
						dstP++;
						srcP++;
						ptrnP++;
					}
					// move to next step
					dstP+=dSkip;
					srcP+=sSkip;
					ptrnP+=pSkip;
				}
				break;
			}
			while (--remainder >= 0) {
				int tmp = dstP - remF;
				// Backward triplet: decrement all three indices, then write; the last write is the
				// pixel's first byte.
				while (dstP > tmp) {
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP]=    (byte)((dst[dstP] & ptrn[ptrnP]) ^ src[srcP]);
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP] =    (byte)((dst[dstP] & ptrn[ptrnP]) ^ src[srcP]);
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP] =    (byte)((dst[dstP] & ptrn[ptrnP]) ^ src[srcP]);
				}
				dstP-=dSkip;
				srcP-=sSkip;
				ptrnP-=pSkip;
			}
			break;
		default:
			if (forward) {
				while (--remainder >= 0) {
					int tmp = dstP + remF;
					while (dstP < tmp) {
						// compose whole pixels
						int value = ternaryRop(-1, dst[dstP]&0xff | (dst[dstP+1]&0xff)<<8 | dst[dstP+2]<<16,
								src[srcP]&0xff | (src[srcP+1]&0xff)<<8 | src[srcP+2]<<16,
								ptrn[ptrnP]&0xff | (ptrn[ptrnP+1]&0xff)<<8 | ptrn[ptrnP+2]<<16);
						// Writes the low, middle and high byte of the result back into the pixel.
						dst[dstP] = (byte)value;
						dstP++;
						dst[dstP] = (byte)(value>>8);
						dstP++;
						dst[dstP] = (byte)(value>>16);
						dstP++;
						srcP+=3;
						ptrnP+=3;
					}
					// move to next step
					dstP+=dSkip;
					srcP+=sSkip;
					ptrnP+=pSkip;
				}
				break;
			}
			while (--remainder >= 0) {
				int tmp = dstP - remF;
				while (dstP > tmp) {
					dstP--;
					srcP--;
					ptrnP--;
					// The backward path evaluates the code on single bytes; ternaryRop is bitwise,
					// so bytes and packed pixels give the same bits.
					dst[dstP]= (byte)ternaryRop(rop, dst[dstP], src[srcP], ptrn[ptrnP]);
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP] = (byte)ternaryRop(rop, dst[dstP], src[srcP], ptrn[ptrnP]);
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP] = (byte)ternaryRop(rop, dst[dstP], src[srcP], ptrn[ptrnP]);
				}
				dstP-=dSkip;
				srcP-=sSkip;
				ptrnP-=pSkip;
			}
			break;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Keyed blit that copies every source pixel that does not equal the key
	 * pixel (keyMask &amp; keyValue). When the destination starts before the
	 * source the rows are walked forwards, otherwise backwards, so that
	 * overlapping regions of one array are handled.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array
	 * @param srcX
	 *            the source X
	 * @param srcY
	 *            the source Y
	 * @param srcStride
	 *            the source pixel stride
	 * @param keyMask
	 *            the key pixel mask
	 * @param keyValue
	 *            the key pixel value
	 */
	public static void blitKeyedReversed(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int srcStride, final int keyMask, final int keyValue) {

		int remainder = height;
		int d = dstStride*3;
		int s = srcStride*3;
		int remF = width*3;	// row length in bytes
		int dSkip = d - remF;
		int sSkip = s - remF;
		int key = keyMask&keyValue;
		final byte key0  = (byte)key;
		final byte key1  = (byte)(key >>> 8);
		final byte key2  = (byte)(key >>> 16);

		// Backward when the destination is at or after the source in raster order; each pixel is
		// then read from its last byte down.
		if (dstY >= srcY && (dstY != srcY || dstX >= srcX)) {
			// start behind the last byte of the last row
			int dstP =  ((dstY+(height-1))*d)+dstX*3+remF;
			int srcP =  ((srcY+(height-1))*s)+srcX*3+remF;
			while (--remainder >= 0) {
				int tmp = dstP - remF;
				while (dstP > tmp) {
					// dstP moves to the pixel's first byte at once; srcP steps down one byte per
					// read, from high byte to low.
					dstP -= 3;
					srcP--;
					byte o2 = src[srcP];
					srcP--;
					byte o1 = src[srcP];
					srcP--;
					byte o0 = src[srcP];
					if (o0 == key0 && o1 == key1 && o2 == key2) {
						continue;
					}
					// Reached only when at least one byte differs from the key.
					dst[dstP] = o0;
					dst[dstP+1] = o1;
					dst[dstP+2] = o2;
				}
				dstP-=dSkip;
				srcP-=sSkip;
			}
			return;
		}
		int dstP =  (dstY*d)+dstX*3;
		int srcP =  (srcY*s)+srcX*3;
		while (--remainder >= 0) {
			int dstPF = dstP + remF;
			for (; dstP < dstPF; dstP += 3) {
				byte o0 = src[srcP++];
				byte o1 = src[srcP++];
				byte o2 = src[srcP++];
				if (o0 != key0 || o1 != key1 || o2 != key2) {
					dst[dstP] = o0;
					dst[dstP+1] = o1;
					dst[dstP+2] = o2;
				}
			}
			// move to next step
			dstP+=dSkip;
			srcP+=sSkip;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Copies a source rectangle rotated by (wrapX,wrapY): source column wrapX
	 * and row wrapY land at the destination's top-left corner, and the columns
	 * and rows before them wrap around to the right and bottom.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array
	 * @param srcX
	 *            the source X
	 * @param srcY
	 *            the source Y
	 * @param srcStride
	 *            the source pixel stride
	 * @param wrapX
	 *            the source column shown first
	 * @param wrapY
	 *            the source row shown first
	 */
	public static void copyWrapped24(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int srcStride, final int wrapX, final int wrapY) {
		int stride=dstStride*3;
		int srcS=srcStride*3;
		int remF=width*3;
		int wrapXB=wrapX*3;
		int dstXB=dstX*3;
		int srcXB=srcX*3;
		// Byte width of the first pass, the source columns wrapX to width - 1.
		int length=remF-wrapXB;
		int offset=0;
		int srcOffset=wrapXB;
		while (true) {
			int k=wrapY;
			int d=dstY*stride+dstXB+offset;
			// Source row wrapY comes first, so it lands on the destination's top row.
			int source=(srcY+wrapY)*srcS+srcXB+srcOffset;
			while (k < height) {
				System.arraycopy(src, source, dst, d, length);
				k++;
				d+=stride;
				source+=srcS;
			}
			// the rows above wrapY follow at the bottom
			if (wrapY > 0) {
				int j=0;
				int wrapSource=srcY*srcS+srcXB+srcOffset;
				while (j < wrapY) {
					System.arraycopy(src, wrapSource, dst, d, length);
					j++;
					d+=stride;
					wrapSource+=srcS;
				}
			}
			// After the second pass srcOffset is 0; with wrapX 0 the first pass already had offset
			// 0 and the full width, so the loop ends after it.
			if (srcOffset == 0) {
				return;
			}
			// second pass: the columns left of wrapX follow on the right
			offset=length;
			length=wrapXB;
			srcOffset=0;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Fills the destination rectangle with a source tile. One tile is copied
	 * first, then widened by doubling copies inside the destination, and the
	 * filled band is repeated downwards.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array holding the tile
	 * @param srcX
	 *            the tile's X in the source
	 * @param srcY
	 *            the tile's Y in the source
	 * @param tileW
	 *            the tile width
	 * @param tileH
	 *            the tile height
	 * @param srcStride
	 *            the source pixel stride
	 */
	public static void tileFill(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int tileW, int tileH, final int srcStride) {

		int stride=dstStride*3;
		int srcS=srcStride*3;
		int remainder=width*3;
		int remF=tileW*3;
		int dest=dstY*stride+dstX*3;
		int source=srcY*srcS+srcX*3;
		// At most one tile height and one tile width are read from src; the rest is copied within
		// dst.
		int h=height <= tileH ? height : tileH;
		int h2=h;
		int s=source;
		int d=dest;
		int span=remainder <= remF ? remainder : remF;
		while (--h2 >= 0) {
			System.arraycopy(src, s, dst, d, span);
			s+=srcS;
			d+=stride;
		}
		// widen the band by copying what is already filled
		int filled=span;
		// Doubles the filled band width per pass, cutting the last pass. Example: a row of 30
		// bytes with a 9-byte tile fills 9, then 18, then 12 more for 30.
		while (filled < remainder) {
			if (filled+span > remainder)
				span=remainder-filled;
			int y=dest;
			int x=dest+filled;
			int j=h;
			while (--j >= 0) {
				System.arraycopy(dst, y, dst, x, span);
				x+=stride;
				y+=stride;
			}
			filled+=span;
			span<<=1;
		}
		// repeat the band downwards
		if (height > tileH) {
			// Byte distance between copies of the same tile row.
			int sizeY=stride*tileH;
			int row=dest;
			int end=height*stride+dest;
			// Each of the first tileH rows is copied to every tileH-th row below it up to height.
			while (--tileH >= 0) {
				for (int to=row+sizeY; to < end; to+=sizeY) {
					System.arraycopy(dst, row, dst, to, remainder);
				}
				row+=stride;
			}
			return;
		}
	}

    /**
     * Drawing primitives for 24-bit pixel buffers (3 bytes per pixel, row width in
     * pixels given by the caller). Pixels are combined with the drawing colour or
     * with a source pattern through a binary raster operation.
     */
    /**
     * Draws a line from (x0, y0) to (x1, y1) clipped to the inclusive rectangle
     * (bx0, by0)-(bx1, by1).
     */
    public static void drawLine24(int x0, int y0, int x1, int y1, int bx0, int by0, int bx1, int by1,
            byte[] bpx, int ww, int lo, int opcode, int bpp) {
        // Same clipping and walk as drawLine, with indices in three-byte pixels and ww pixels per
        // row; lo holds the colour low byte first.
        int dx = x1 - x0;
        int dy = y1 - y0;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        boolean steep = isGreater(adx, ady);
        if (steep) {
            // Swap the axes so that x is always the major axis
            int tmp = x0;
            x0 = y0;
            y0 = tmp;
            tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = bx0;
            bx0 = by0;
            by0 = tmp;
            tmp = bx1;
            bx1 = by1;
            by1 = tmp;
            tmp = dx;
            dx = dy;
            dy = tmp;
            tmp = adx;
            adx = ady;
            ady = tmp;
        }
        int startX = x0;
        int startY = y0;
        int endX = x1;
        int endY = y1;
        int stepX;
        if (x0 <= x1) {
            stepX = 1;
            if (x0 < bx0) {
                x0 = bx0;
            }
            if (x1 > bx1) {
                x1 = bx1;
            }
            if (x0 > x1) {
                return;
            }
        } else {
            stepX = -1;
            if (x0 > bx1) {
                x0 = bx1;
            }
            if (x1 < bx0) {
                x1 = bx0;
            }
            if (x0 < x1) {
                return;
            }
        }
        int clippedY0 = x0 != startX ? scaledDivide(dx, dy, x0 - startX) + startY : startY;
        int clippedY1 = x1 != endX ? scaledDivide(dx, dy, x1 - startX) + startY : endY;
        int stepY;
        if (y0 <= y1) {
            stepY = 1;
            if (y0 < clippedY0) {
                y0 = clippedY0;
            }
            if (y1 > clippedY1) {
                y1 = clippedY1;
            }
            if (y0 < by0) {
                y0 = by0;
            }
            if (y1 > by1) {
                y1 = by1;
            }
            if (y0 > y1) {
                return;
            }
        } else {
            stepY = -1;
            if (y0 > clippedY0) {
                y0 = clippedY0;
            }
            if (y1 < clippedY1) {
                y1 = clippedY1;
            }
            if (y0 > by1) {
                y0 = by1;
            }
            if (y1 < by0) {
                y1 = by0;
            }
            if (y0 < y1) {
                return;
            }
        }
        if (y0 != startY) {
            x0 = scaledDivideRounded(dx, dy, y0 - stepY - startY) + stepX + startX;
            if (startX <= endX) {
                if (x0 < bx0) {
                    x0 = bx0;
                }
            } else if (x0 > bx1) {
                x0 = bx1;
            }
        }
        if (y1 != endY) {
            x1 = scaledDivideRounded(dx, dy, y1 - startY) + startX;
            if (startX <= endX) {
                if (x1 > bx1) {
                    x1 = bx1;
                }
            } else if (x1 < bx0) {
                x1 = bx0;
            }
        }
        int lastX = x1 + stepX;
        if (startX != endX && x1 == endX) {
            lastX -= stepX;
        }
        int lastY = startX != endX ? scaledDivide(dx, dy, lastX - startX) + startY : y1;
        int majorStep;
        int minorStep;
        int offset;
        int endOffset;
        if (steep) {
            // Steep lines were swapped, so a major step is a whole row of ww pixels and a minor
            // step one pixel.
            majorStep = stepX * (ww * 3);
            minorStep = stepY * 3;
            offset = (x0 * ww + y0) * 3;
            endOffset = (lastX * ww + lastY) * 3;
        } else {
            majorStep = stepX * 3;
            minorStep = stepY * (ww * 3);
            offset = (y0 * ww + x0) * 3;
            endOffset = (lastY * ww + lastX) * 3;
        }
        // Tie threshold chosen by signTest as in drawLine.
        int threshold = signTest(dy) ? adx - 1 : adx;
        int error;
        if (adx != 0 && startX != x0) {
            // Carry the error term over the clipped start
            error = ady * Math.abs(startX - x0) % adx;
            if (error << 1 > threshold) {
                error -= adx;
            }
        } else {
            error = 0;
        }
        if (opcode == 12) {
            // Plain copy of the colour
            byte mid = (byte) (lo >> 8);
            byte high = (byte) (lo >> 16);
            for (; offset != endOffset; offset += majorStep) {
                bpx[offset] = (byte) lo;
                bpx[offset + 1] = mid;
                bpx[offset + 2] = high;
                error += ady;
                if (error << 1 > threshold) {
                    offset += minorStep;
                    error -= adx;
                }
            }
            return;
        }
        if (opcode == 6) {
            // XOR with the colour
            byte mid = (byte) (lo >> 8);
            byte high = (byte) (lo >> 16);
            for (; offset != endOffset; offset += majorStep) {
                // The compound XOR with the int lo narrows to its low byte.
                bpx[offset] ^= lo;
                bpx[offset + 1] ^= mid;
                bpx[offset + 2] ^= high;
                error += ady;
                if (error << 1 > threshold) {
                    offset += minorStep;
                    error -= adx;
                }
            }
            return;
        }
        for (; offset != endOffset; offset += majorStep) {
            // Packs the pixel low byte first; the unmasked high byte only affects bits 24 to 31,
            // which binaryRop keeps apart and which are not written back.
            int value = binaryRop(opcode, bpx[offset] & 0xff | (bpx[offset + 1] & 0xff) << 8 | bpx[offset + 2] << 16, lo);
            bpx[offset] = (byte) value;
            bpx[offset + 1] = (byte) (value >> 8);
            bpx[offset + 2] = (byte) (value >> 16);
            error += ady;
            if (error << 1 > threshold) {
                offset += minorStep;
                error -= adx;
            }
        }
    }

    /**
     * Draws the ellipse inscribed in (x0, y0)-(x1, y1), clipped to the inclusive
     * rectangle (bx0, by0)-(bx1, by1). When isROP2 is set the ellipse is filled,
     * otherwise only its outline is drawn.
     */
    public static void drawEllipse2(int x0, int y0, int x1, int y1, int bx0, int by0, int bx1, int by1,
            byte[] bpx, int ww, int lo, int opcode, boolean isROP2, int bpp) {
        // Each pixel touched is read low byte first, combined with lo by binaryRop and written
        // back as three bytes; the walk itself is the one in drawEllipse.
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Doubled centre coordinates
        int cx2 = (x0 << 1) + dx;
        int cy2 = (y0 << 1) + dy;
        int a2 = dx * dx >> 1;
        if (a2 == 0) {
            a2 = 1;
        }
        int b2 = dy * dy >> 1;
        if (b2 == 0) {
            b2 = 1;
        }
        // First half: the row changes on every step
        int spanX = dx;
        int spanY = dy & 1;
        int errStepX = (b2 >> 1) * (1 - dx);
        int errStepY = a2 >> 1;
        int err = 0;
        int limitX = b2 * dx >> 1;
        int limitY = 0;
        if (spanY != 0) {
            limitY += a2 >> 1;
            err += errStepY >> 1;
            errStepY += a2 >> 1;
        }
        int lastTop = -1;
        while (limitX >= limitY) {
            int left = cx2 - spanX >> 1;
            lastTop = cy2 - spanY >> 1;
            int right = cx2 + spanX >> 1;
            int bottom = cy2 + spanY >> 1;
            if (lastTop <= by1 && left <= bx1 && bottom >= by0 && right >= bx0) {
                if (!isROP2) {
                    if (left >= bx0) {
                        if (lastTop >= by0) {
                            int pos = (lastTop * ww + left) * 3;
                            int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                            bpx[pos] = (byte) value;
                            bpx[pos + 1] = (byte) (value >> 8);
                            bpx[pos + 2] = (byte) (value >> 16);
                        }
                        if (bottom != lastTop && bottom <= by1) {
                            int pos = (bottom * ww + left) * 3;
                            int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                            bpx[pos] = (byte) value;
                            bpx[pos + 1] = (byte) (value >> 8);
                            bpx[pos + 2] = (byte) (value >> 16);
                        }
                    }
                    if (right != left && right <= bx1) {
                        if (lastTop >= by0) {
                            int pos = (lastTop * ww + right) * 3;
                            int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                            bpx[pos] = (byte) value;
                            bpx[pos + 1] = (byte) (value >> 8);
                            bpx[pos + 2] = (byte) (value >> 16);
                        }
                        if (bottom != lastTop && bottom <= by1) {
                            int pos = (bottom * ww + right) * 3;
                            int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                            bpx[pos] = (byte) value;
                            bpx[pos + 1] = (byte) (value >> 8);
                            bpx[pos + 2] = (byte) (value >> 16);
                        }
                    }
                } else {
                    if (left < bx0) {
                        left = bx0;
                    }
                    if (right > bx1) {
                        right = bx1;
                    }
                    if (left <= right) {
                        if (lastTop >= by0) {
                            int pos = (lastTop * ww + left) * 3;
                            int end = pos + (right - left) * 3;
                            // The loop header increments pos once and the body twice, so each pass
                            // covers one pixel; end is the first byte of the last pixel, making
                            // right inclusive.
                            for (; pos <= end; pos++) {
                                int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                            }
                        }
                        if (bottom != lastTop && bottom <= by1) {
                            int pos = (bottom * ww + left) * 3;
                            int end = pos + (right - left) * 3;
                            for (; pos <= end; pos++) {
                                int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                            }
                        }
                    }
                }
            }
            spanY += 2;
            limitY += a2;
            err += errStepY;
            errStepY += a2;
            if (2 * err + errStepX > 0) {
                spanX -= 2;
                limitX -= b2;
                err += errStepX;
                errStepX += b2;
            }
        }
        // Second half: the column changes on every step, rows are drawn once complete
        int prevTop = lastTop;
        int rowSpanX = dx & 1;
        int rowSpanY = dy;
        int errStepA = b2 >> 1;
        int errStepB = (a2 >> 1) * (1 - dy);
        int err2 = 0;
        int limit2 = 0;
        int limit2Max = a2 * dy >> 1;
        if (rowSpanX != 0) {
            limit2 += b2 >> 1;
            err2 += errStepA >> 1;
            errStepA += b2 >> 1;
        }
        int drawnSpanY = rowSpanY;
        int drawnSpanX = rowSpanX;
        boolean done = limit2 > limit2Max;
        while (!done) {
            limit2 += b2;
            err2 += errStepA;
            errStepA += b2;
            if ((err2 << 1) + errStepB > 0) {
                rowSpanY -= 2;
                limit2Max -= a2;
                err2 += errStepB;
                errStepB += a2;
            }
            done = limit2 > limit2Max;
            if (drawnSpanY == rowSpanY && !done) {
                rowSpanX += 2;
                continue;
            }
            int left = cx2 - rowSpanX >> 1;
            int top = cy2 - drawnSpanY >> 1;
            int right = cx2 + rowSpanX >> 1;
            int bottom = cy2 + drawnSpanY >> 1;
            // top != prevTop keeps the first loop's last row from being drawn again.
            if (top <= by1 && left <= bx1 && bottom >= by0 && right >= bx0 && top != prevTop) {
                if (!isROP2) {
                    // Outline: the left and right runs of this row
                    if (left < bx0) {
                        left = bx0;
                    }
                    // Outline: the left run from the row's outer edge to the span the row had when
                    // the walk entered it.
                    int innerLeftEnd = cx2 - drawnSpanX >> 1;
                    if (innerLeftEnd > bx1) {
                        innerLeftEnd = bx1;
                    }
                    if (left <= innerLeftEnd) {
                        if (top >= by0) {
                            int pos = (top * ww + left) * 3;
                            int end = pos + (innerLeftEnd - left) * 3;
                            for (; pos <= end; pos++) {
                                int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                            }
                        }
                        if (bottom != top && bottom <= by1) {
                            int pos = (bottom * ww + left) * 3;
                            int end = pos + (innerLeftEnd - left) * 3;
                            for (; pos <= end; pos++) {
                                int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                            }
                        }
                    }
                    if (right > bx1) {
                        right = bx1;
                    }
                    int innerRightStart = cx2 + drawnSpanX >> 1;
                    // The right run starts after the left one so no pixel is combined twice.
                    if (innerRightStart <= innerLeftEnd) {
                        innerRightStart = innerLeftEnd + 1;
                    }
                    if (innerRightStart < bx0) {
                        innerRightStart = bx0;
                    }
                    if (innerRightStart <= right) {
                        if (top >= by0) {
                            int pos = (top * ww + innerRightStart) * 3;
                            int end = pos + (right - innerRightStart) * 3;
                            for (; pos <= end; pos++) {
                                int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                            }
                        }
                        if (bottom != top && bottom <= by1) {
                            int pos = (bottom * ww + innerRightStart) * 3;
                            int end = pos + (right - innerRightStart) * 3;
                            for (; pos <= end; pos++) {
                                int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                            }
                        }
                    }
                } else if (left <= bx1) {
                    int spanRight = cx2 + rowSpanX >> 1;
                    int spanBottom = cy2 + drawnSpanY >> 1;
                    if (left < bx0) {
                        left = bx0;
                    }
                    if (spanRight > bx1) {
                        spanRight = bx1;
                    }
                    if (left <= spanRight) {
                        if (top >= by0) {
                            int pos = (top * ww + left) * 3;
                            int end = pos + (spanRight - left) * 3;
                            for (; pos <= end; pos++) {
                                int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                            }
                        }
                        if (spanBottom != top && spanBottom <= by1) {
                            int pos = (spanBottom * ww + left) * 3;
                            int end = pos + (spanRight - left) * 3;
                            for (; pos <= end; pos++) {
                                int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                            }
                        }
                    }
                }
            }
            drawnSpanY = rowSpanY;
            rowSpanX += 2;
            drawnSpanX = rowSpanX;
        }
    }

    /**
     * Fills the ellipse inscribed in (x0, y0)-(x1, y1), clipped to the inclusive
     * rectangle (bx0, by0)-(bx1, by1), combining each pixel with the pattern
     * spx32 (sww pixels wide, repeated every svh rows) anchored at (x0, y0).
     */
    public static void copyPassThrough(int x0, int y0, int x1, int y1, int bx0, int by0, int bx1, int by1,
            byte[] bpx, int ww, byte[] spx32, int sww, int svh, int px, int bpp) {
        // px is the binary code and spx32 the pattern; a pixel's pattern row is (row - y0) mod svh
        // and its column left - x0, both in three-byte pixels, with no horizontal wrap.
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Doubled centre coordinates
        int cx2 = (x0 << 1) + dx;
        int cy2 = (y0 << 1) + dy;
        int a2 = dx * dx >> 1;
        if (a2 == 0) {
            a2 = 1;
        }
        int b2 = dy * dy >> 1;
        if (b2 == 0) {
            b2 = 1;
        }
        // First half: the row changes on every step
        int spanX = dx;
        int spanY = dy & 1;
        int errStepX = (b2 >> 1) * (1 - dx);
        int errStepY = a2 >> 1;
        int err = 0;
        int limitX = b2 * dx >> 1;
        int limitY = 0;
        if (spanY != 0) {
            limitY += a2 >> 1;
            err += errStepY >> 1;
            errStepY += a2 >> 1;
        }
        int lastTop = -1;
        while (limitX >= limitY) {
            int left = cx2 - spanX >> 1;
            lastTop = cy2 - spanY >> 1;
            int right = cx2 + spanX >> 1;
            int bottom = cy2 + spanY >> 1;
            if (lastTop <= by1 && left <= bx1 && bottom >= by0 && right >= bx0) {
                if (left < bx0) {
                    left = bx0;
                }
                if (right > bx1) {
                    right = bx1;
                }
                if (left <= right) {
                    if (lastTop >= by0) {
                        int pos = (lastTop * ww + left) * 3;
                        // Pattern offset for the top row; multiplied by three like the destination
                        // offset.
                        int srcPos = ((lastTop - y0) % svh * sww + (left - x0)) * 3;
                        int end = pos + (right - left) * 3;
                        while (pos <= end) {
                            int value = binaryRop(px, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16,
                                    spx32[srcPos] & 0xff | (spx32[srcPos + 1] & 0xff) << 8 | spx32[srcPos + 2] << 16);
                            bpx[pos] = (byte) value;
                            pos++;
                            bpx[pos] = (byte) (value >> 8);
                            pos++;
                            bpx[pos] = (byte) (value >> 16);
                            pos++;
                            srcPos += 3;
                        }
                    }
                    if (bottom != lastTop && bottom <= by1) {
                        int pos = (bottom * ww + left) * 3;
                        int srcPos = ((bottom - y0) % svh * sww + (left - x0)) * 3;
                        int end = pos + (right - left) * 3;
                        while (pos <= end) {
                            int value = binaryRop(px, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16,
                                    spx32[srcPos] & 0xff | (spx32[srcPos + 1] & 0xff) << 8 | spx32[srcPos + 2] << 16);
                            bpx[pos] = (byte) value;
                            pos++;
                            bpx[pos] = (byte) (value >> 8);
                            pos++;
                            bpx[pos] = (byte) (value >> 16);
                            pos++;
                            srcPos += 3;
                        }
                    }
                }
            }
            spanY += 2;
            limitY += a2;
            err += errStepY;
            errStepY += a2;
            if (2 * err + errStepX > 0) {
                spanX -= 2;
                limitX -= b2;
                err += errStepX;
                errStepX += b2;
            }
        }
        // Second half: the column changes on every step, rows are drawn once complete
        int prevTop = lastTop;
        int rowSpanX = dx & 1;
        int rowSpanY = dy;
        int errStepA = b2 >> 1;
        int errStepB = (a2 >> 1) * (1 - dy);
        int err2 = 0;
        int limit2 = 0;
        int limit2Max = a2 * dy >> 1;
        if (rowSpanX != 0) {
            limit2 += b2 >> 1;
            err2 += errStepA >> 1;
            errStepA += b2 >> 1;
        }
        int drawnSpanY = rowSpanY;
        boolean done = limit2 > limit2Max;
        while (!done) {
            limit2 += b2;
            err2 += errStepA;
            errStepA += b2;
            if ((err2 << 1) + errStepB > 0) {
                rowSpanY -= 2;
                limit2Max -= a2;
                err2 += errStepB;
                errStepB += a2;
            }
            done = limit2 > limit2Max;
            // A row is drawn only when the walk leaves it or ends.
            if (drawnSpanY != rowSpanY || done) {
                int left = cx2 - rowSpanX >> 1;
                int top = cy2 - drawnSpanY >> 1;
                if (top <= by1 && left <= bx1 && cy2 + drawnSpanY >> 1 >= by0 && cx2 + rowSpanX >> 1 >= bx0 && top != prevTop && left <= bx1) {
                    int right = cx2 + rowSpanX >> 1;
                    int bottom = cy2 + drawnSpanY >> 1;
                    if (left < bx0) {
                        left = bx0;
                    }
                    if (right > bx1) {
                        right = bx1;
                    }
                    if (left <= right) {
                        if (top >= by0) {
                            int pos = (top * ww + left) * 3;
                            int srcPos = ((top - y0) % svh * sww + (left - x0)) * 3;
                            int end = pos + (right - left) * 3;
                            while (pos <= end) {
                                int value = binaryRop(px, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16,
                                        spx32[srcPos] & 0xff | (spx32[srcPos + 1] & 0xff) << 8 | spx32[srcPos + 2] << 16);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                                pos++;
                                srcPos += 3;
                            }
                        }
                        if (bottom != top && bottom <= by1) {
                            int pos = (bottom * ww + left) * 3;
                            int srcPos = ((bottom - y0) % svh * sww + (left - x0)) * 3;
                            int end = pos + (right - left) * 3;
                            while (pos <= end) {
                                int value = binaryRop(px, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16,
                                        spx32[srcPos] & 0xff | (spx32[srcPos + 1] & 0xff) << 8 | spx32[srcPos + 2] << 16);
                                bpx[pos] = (byte) value;
                                pos++;
                                bpx[pos] = (byte) (value >> 8);
                                pos++;
                                bpx[pos] = (byte) (value >> 16);
                                pos++;
                                srcPos += 3;
                            }
                        }
                    }
                }
                drawnSpanY = rowSpanY;
            }
            rowSpanX += 2;
        }
    }

    /**
     * Run-based and rectangular rop, copy and fill operations over pixel buffers: rows of
     * 24-bit RGB byte triples for the run-mask operations, 16-bit pixels for the rectangular
     * ones.
     */
	///////////////////////////////////////////////////////////////////////////
	// Run-mask operations.

	/**
	 * rop the given color into the 24-bit RGB rows yxlo..yxhi of dstRng, over the spans
	 * given by the run edges of each row. runs holds, per row, an edge count followed by
	 * up to lox edges (x in the high 16 bits, flags in the low bits); rows are lox + 1
	 * ints apart. mode 2 fills wherever the winding count of the edges is nonzero, any
	 * other mode pairs the edges up. Spans are clipped to [xlo, xhi].
	 */
	public static void applyRunMask(int[] runs, int yxlo, int yxhi, int lox, int xlo, int xhi,
		byte[] dstRng, int dstXBorder, int color, int rop, int mode, int yOff)
	{
		// Middle and high colour bytes; the low byte is cast where it is used.
		byte colorG = (byte)(color >> 8);
		byte colorB = (byte)(color >> 16);
		int yx = 0;
		int max = lox + 1;
		// Sorted entries of one row.
		int[] trap = new int[lox];
		boolean alignedRuns = mode == 2;
		// Pixel offset of the first row; bytes are addressed by multiplying by three.
		int dst = yxlo * dstXBorder;

		while (yxlo <= yxhi)
		{
			int count = runs[yx];
			// More entries than lox would not fit trap, so Error is thrown.
			if (count > lox)
				throw new Error();
			int e = yx + 1;
			int ylim = e + count;

			// insertion-sort the run edges of this row.
			int i, j, x, u;
			// count is reused as the sorted count; each entry goes before the first larger one, or
			// at the end.
			for (count = 0; e < ylim; e++)
			{
				x = runs[e];
				for (i = 0;; i++)
				{
					if (i >= count)
					{
						trap[count++] = x;
						break;
					}
					if (x < trap[i])
					{
						// bump up the tail.
						for (j = count; j > i; --j)
							trap[j] = trap[j - 1];
						trap[i++] = x;
						++count;
						break;
					}
				}
			}

			if (!alignedRuns)
			{
				// pair up the edges, skipping those flagged 2.
				run_loop:
				for (i = 0; i < count; )
				{
					// Left end: the next unflagged entry; when the entry read is the row's last,
					// the row stops, since no right end could follow.
					do
					{
						x = trap[i++];
						if (i >= count)
							break run_loop;
					} while ((x & 2) != 0);

					// Right end: the next unflagged entry; Error when none is left.
					do
					{
						if (i >= count)
							throw new Error();
						u = trap[i++];
					} while ((u & 2) != 0);

					int lftx = x >> 16;
					if (lftx < xlo)
						lftx = xlo;

					int rgtx = u >> 16;
					if (rgtx > xhi)
						rgtx = xhi + 1;

					if (lftx < rgtx)
					{
						// Pixel offsets to byte offsets; dlim is exclusive.
						int d = (dst + lftx) * 3;
						int dlim = (dst + rgtx) * 3;
						switch (rop)
						{
							case 12: // copy
								byte colorR = (byte)color;
								// The body's two d++ and the loop's one write three bytes per
								// pass.
								for (; d < dlim; d++)
								{
									dstRng[d] = colorR;
									d++;	// g
									dstRng[d] = colorG;
									d++;	// b
									dstRng[d] = colorB;
								}
								break;
							case 6: // xor
								for (; d < dlim; d++)
								{
									// The compound XOR narrows color to its low byte.
									dstRng[d] ^= color;
									d++;	// g
									dstRng[d] ^= colorG;
									d++;	// b
									dstRng[d] ^= colorB;
								}
								break;
							default:
								for (; d < dlim; d++)
								{
									// Packs the pixel low byte first for binaryRop; only the low
									// 24 bits go back.
									int dRop = binaryRop(rop,
										(dstRng[d] & 0xFF) | (((int)dstRng[d + 1] & 0xFF) << 8) | ((int)dstRng[d + 2] << 16),
										color);
									dstRng[d] = (byte)dRop;
									d++; // g
									dstRng[d] = (byte)(dRop >> 8);
									d++; // b
									dstRng[d] = (byte)(dRop >> 16);
								}
								break;
						}
					}
				}
			} else // alignedRuns
			{
				// qFill is the winding count and qLast the previous unskipped entry's x.
				int qFill = 0;
				int qLast = 0;
				for (i = 0; i < count; )
				{
					x = trap[i++];
					int rgtx = x >> 16;
					if ((x & 2) != 0)
						continue;
					// Fills from the previous entry to this one while the count is non-zero.
					if (qFill != 0)
					{
						int lftx = qLast;
						if (lftx < xlo)
							lftx = xlo;

						if (rgtx > xhi)
							rgtx = xhi + 1;

						if (lftx < rgtx)
						{
							int d = (dst + lftx) * 3;
							int dlim = (dst + rgtx) * 3;
							switch (rop)
							{
								case 12: // copy
									byte colorR = (byte)color;
									for (; d < dlim; d++)
									{
										dstRng[d] = colorR;
										d++;	// g
										dstRng[d] = colorG;
										d++;	// b
										dstRng[d] = colorB;
									}
									break;
								case 6: // xor
									for (; d < dlim; d++)
									{
										dstRng[d] ^= color;
										d++;	// g
										dstRng[d] ^= colorG;
										d++;	// b
										dstRng[d] ^= colorB;
									}
									break;
								default:
									for (; d < dlim; d++)
									{
										int dRop = binaryRop(rop,
											(dstRng[d] & 0xFF) | (((int)dstRng[d + 1] & 0xFF) << 8) | ((int)dstRng[d + 2] << 16),
											color);
										dstRng[d] = (byte)dRop;
										d++; // g
										dstRng[d] = (byte)(dRop >> 8);
										d++; // b
										dstRng[d] = (byte)(dRop >> 16);
									}
									break;
							}
						}
					}
					// edges flagged 4 raise the winding count, the others lower it
					if ((x & 4) != 0)
						++qFill;
					else
						--qFill;
					qLast = rgtx;
				}
			}
			yxlo++;
			yx += max;
			dst += dstXBorder;
		}
	}

	/**
	 * blend the 24-bit RGB rows yxlo..yxhi of dstRng with the repeating source tile by
	 * rop, over the spans given by the run edges of each row. runs is laid out as for
	 * applyRunMask; mode 2 fills by winding count, any other mode pairs the edges up.
	 * The tile is srcXBorder pixels wide and srcYExt rows high, with its origin at
	 * (tileLox, tileLoy).
	 */
	public static void blendRunMask(int[] runs, int yxlo, int yxhi, int lox, int xlo, int xhi,
		byte[] dstRng, int dstXBorder, byte[] srcTile, int srcXBorder, int srcYExt, int tileLox,
		int tileLoy, int rop, int mode, int yOff)
	{
		int yx = 0;
		int max = lox + 1;
		int[] trap = new int[lox];
		boolean alignedRuns = mode == 2;
		int dst = yxlo * dstXBorder;
		// Pixel offset of the tile row for the first scanline, rows counted from tileLoy and
		// wrapped at srcYExt.
		int src = (yxlo - tileLoy) % srcYExt * srcXBorder;
		// Pixels in the whole tile; src reaching this value wraps to row 0.
		int skip = srcXBorder * srcYExt;

		while (yxlo <= yxhi)
		{
			int count = runs[yx];
			if (count > lox)
				throw new Error();
			int e = yx + 1;
			int ylim = e + count;

			// insertion-sort the run edges of this row.
			int i, j, x, u;
			for (count = 0; e < ylim; e++)
			{
				x = runs[e];
				for (i = 0;; i++)
				{
					if (i >= count)
					{
						trap[count++] = x;
						break;
					}
					if (x < trap[i])
					{
						// bump up the tail.
						for (j = count; j > i; --j)
							trap[j] = trap[j - 1];
						trap[i++] = x;
						++count;
						break;
					}
				}
			}

			if (!alignedRuns)
			{
				// pair up the edges, skipping those flagged 2.
				run_loop:
				for (i = 0; i < count; )
				{
					do
					{
						x = trap[i++];
						if (i >= count)
							break run_loop;
					} while ((x & 2) != 0);

					do
					{
						if (i >= count)
							throw new Error();
						u = trap[i++];
					} while ((u & 2) != 0);

					int lftx = x >> 16;
					if (lftx < xlo)
						lftx = xlo;

					int rgtx = u >> 16;
					if (rgtx > xhi)
						rgtx = xhi + 1;

					if (lftx < rgtx)
					{
						int d = (dst + lftx) * 3;
						// The tile column is lftx - tileLox, without horizontal wrap.
						int s = (src + (lftx - tileLox)) * 3;
						int dlim = (dst + rgtx) * 3;
						switch (rop)
						{
							case 12: // copy
								while (d < dlim)
								{
									dstRng[d] = srcTile[s];
									d++;
									s++;
									dstRng[d] = srcTile[s];
									d++;
									s++;
									dstRng[d] = srcTile[s];
									d++;
									s++;
								}
								break;
							case 6: // xor
								while (d < dlim)
								{
									dstRng[d] ^= srcTile[s];
									d++;
									s++;
									dstRng[d] ^= srcTile[s];
									d++;
									s++;
									dstRng[d] ^= srcTile[s];
									d++;
									s++;
								}
								break;
							default:
								while (d < dlim)
								{
									int dRop = binaryRop(rop,
										(dstRng[d] & 0xFF) | (((int)dstRng[d + 1] & 0xFF) << 8) | ((int)dstRng[d + 2] << 16),
										(srcTile[s] & 0xFF) | (((int)srcTile[s + 1] & 0xFF) << 8) | ((int)srcTile[s + 2] << 16));
									dstRng[d] = (byte)dRop;
									d++; // g
									dstRng[d] = (byte)(dRop >> 8);
									d++; // b
									dstRng[d] = (byte)(dRop >> 16);
									// The three d increments moved to the next pixel; s follows
									// with three.
									d++;
									s++;
									s++;
									s++;
								}
								break;
						}
					}
				}
			} else // alignedRuns
			{
				int qFill = 0;
				int qLast = 0;
				for (i = 0; i < count; )
				{
					x = trap[i++];
					int rgtx = x >> 16;
					if ((x & 2) != 0)
						continue;

					if (qFill != 0)
					{
						int lftx = qLast;
						if (lftx < xlo)
							lftx = xlo;

						if (rgtx > xhi)
							rgtx = xhi + 1;

						if (lftx < rgtx)
						{
							int d = (dst + lftx) * 3;
							int s = (src + (lftx - tileLox)) * 3;
							int dlim = (dst + rgtx) * 3;
							switch (rop)
							{
								case 12: // copy
									while (d < dlim)
									{
										dstRng[d] = srcTile[s];
										d++;
										s++;
										dstRng[d] = srcTile[s];
										d++;
										s++;
										dstRng[d] = srcTile[s];
										d++;
										s++;
									}
									break;
								case 6: // xor
									while (d < dlim)
									{
										dstRng[d] ^= srcTile[s];
										d++;
										s++;
										dstRng[d] ^= srcTile[s];
										d++;
										s++;
										dstRng[d] ^= srcTile[s];
										d++;
										s++;
									}
									break;
								default:
									while (d < dlim)
									{
										int dRop = binaryRop(rop,
											(dstRng[d] & 0xFF) | (((int)dstRng[d + 1] & 0xFF) << 8) | ((int)dstRng[d + 2] << 16),
											(srcTile[s] & 0xFF) | (((int)srcTile[s + 1] & 0xFF) << 8) | ((int)srcTile[s + 2] << 16));
										dstRng[d] = (byte)dRop;
										d++; // g
										dstRng[d] = (byte)(dRop >> 8);
										d++; // b
										dstRng[d] = (byte)(dRop >> 16);
										d++;
										s++;
										s++;
										s++;
									}
									break;
							}
						}
					}
					// edges flagged 4 raise the winding count, the others lower it
					if ((x & 4) != 0)
						++qFill;
					else
						--qFill;
					qLast = rgtx;
				}
			}
			yxlo++;
			yx += max;
			dst += dstXBorder;
			src += srcXBorder;
			// wrap around to the first row of the tile
			if (src == skip)
				src = 0;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Rectangular operations.

	/**
	 * Fill the xlim entries of dst starting at xlo with the given pixel value.
	 */
	public static void fillRange(short[] dst, int xlo, int xlim, int pixel)
	{
		// xlim is a count and becomes the end index here.
		int x = xlo;
		xlim += x;
		while (x < xlim)
			dst[x++] = (short)pixel;
	}

	/**
	 * Fill the rectangle [x, y, w, h] with the given pixel in the destination.
	 */
	public static void fillRect(short[] dst, int pixel, int x, int y, int w, int h, int xBorder)
	{
		// xBorder is the row width in shorts; xskip jumps from the end of one row to the start of
		// the next.
		int d = y * xBorder + x;
		int xskip = xBorder - w;

		for (--h; h >= 0; --h)
		{
			int xlim = d + w;
			while (d < xlim)
				dst[d++] = (short)pixel;
			d += xskip;
		}
	}

	/**
	 * Combine the w x h block of srcRng at (ox, oy) into dstRng at (dx, dy) by the given
	 * rop, walking backwards when the blocks may overlap.
	 */
	public static void blitRect(short[] dstRng, int dx, int dy, int w, int h, int dstXBorder,
		short[] srcRng, int ox, int oy, int oxBorder, int rop)
	{
		int yskip = h;
		int dstXSkip = dstXBorder - w;
		int srcXSkip = oxBorder - w;
		boolean rev;
		int d, s;
		// Forward when the destination is earlier than the source in raster order; rev starts one
		// past the last element of the last row.
		if (dy < oy || (oy == dy && dx < ox))
		{
			rev = false;
			d = dy * dstXBorder + dx;
			s = oy * oxBorder + ox;
		}
		else
		{
			rev = true;
			d = (dy + h - 1) * dstXBorder + dx + w;
			s = (oy + h - 1) * oxBorder + ox + w;
		}
		switch (rop)
		{
			case 12: // copy
			// Rows of up to 32 shorts are copied element by element, wider ones with
			// System.arraycopy.
			if (w <= 32)
			{
				if (!rev)
				{
					while (--yskip >= 0)
					{
						int dlim = d + w;
						while (d < dlim)
							dstRng[d++] = srcRng[s++];
						d += dstXSkip;
						s += srcXSkip;
					}
					break;
				}
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
						dstRng[--d] = srcRng[--s];
					d -= dstXSkip;
					s -= srcXSkip;
				}
			}
			else
			{
				if (!rev)
				{
					for (; yskip > 0; yskip--)
					{
						System.arraycopy(srcRng, s, dstRng, d, w);
						d += dstXBorder;
						s += oxBorder;
					}
					break;
				}
				// dlim and slim are the first elements of the last row; each copy moves a whole
				// row upward.
				int dlim = d - w;
				int slim = s - w;
				while (--yskip >= 0)
				{
					System.arraycopy(srcRng, slim, dstRng, dlim, w);
					dlim -= dstXBorder;
					slim -= oxBorder;
				}
			}
			break;
			case 10: // leaves dst as it is
			break;
			case 6: // xor
			if (!rev)
			{
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
						dstRng[d++] ^= srcRng[s++];
					d += dstXSkip;
					s += srcXSkip;
				}
				break;
			}
			while (--yskip >= 0)
			{
				int dlim = d - w;
				while (d > dlim)
					dstRng[--d] ^= srcRng[--s];
				d -= dstXSkip;
				s -= srcXSkip;
			}
			break;
			case 3: // not src
			if (!rev)
			{
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
						dstRng[d++] = (short)~(srcRng[s++]);
					d += dstXSkip;
					s += srcXSkip;
				}
			}
			else
			{
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
						dstRng[--d] = (short)~(srcRng[--s]);
					d -= dstXSkip;
					s -= srcXSkip;
				}
			}
			break;
			case 1: // nor
			if (!rev)
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
					{
						// s advances inside the index, d after the store.
						dstRng[d] = (short)~(dstRng[d] | srcRng[s++]);
						d++;
					}
					d += dstXSkip;
					s += srcXSkip;
				}
			else
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
					{
						d--;
						s--;
						dstRng[d] = (short)~(dstRng[d] | srcRng[s]);
					}
					d -= dstXSkip;
					s -= srcXSkip;
				}
			break;
			case 2: // dst and not src
			if (!rev)
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
					{
						dstRng[d] = (short)(~srcRng[s] & dstRng[d]);
						d++;
						s++;
					}
					d += dstXSkip;
					s += srcXSkip;
				}
			else
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
					{
						d--;
						s--;
						dstRng[d] = (short)(~srcRng[s] & dstRng[d]);
					}
					d -= dstXSkip;
					s -= srcXSkip;
				}
			break;
			default:
			// all other rops go through binaryRop
			if (!rev)
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
					{
						// Every other code through binaryRop with the destination first, narrowed
						// to 16 bits.
						dstRng[d] = (short)binaryRop(rop, dstRng[d], srcRng[s]);
						d++;
						s++;
					}
					d += dstXSkip;
					s += srcXSkip;
				}
			else
			{
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
					{	--d;
						--s;
						dstRng[d] = (short)binaryRop(rop, dstRng[d], srcRng[s]);
					}
					d -= dstXSkip;
					s -= srcXSkip;
				}
			}
		}
	}

	/**
	 * Combine a tw x th tile of srcRng at (sx, sy), repeated from the offset (tx, ty)
	 * within the tile, into the w x h block of dstRng at (dx, dy) by the given rop.
	 */
	public static void blitRegion(short[] dstRng, int dx, int dy, int w, int h, int dstXBorder,
		short[] srcRng, int sx, int sy, int tw, int th, int srcXBorder, int rop,
		int tx, int ty)
	{
		// Repeats a tw x th tile of srcRng, whose top-left is (sx, sy), across the w x h block at
		// (dx, dy), entering the tile at (tx, ty); rows are cut into spans at the tile's right
		// edge and bands at its bottom, as in blitRopTiled.
		int dcount = h;
		int dstXSkip = dstXBorder - w;
		int d = dy * dstXBorder + dx;
		int s0 = sy * srcXBorder + sx;
		int osy = s0 + ty * srcXBorder;
		// First span of each row: tile columns tx to tw - 1.
		int toy = tw - tx;
		// Rows left before the first band wraps to the tile's top.
		int yfold = th - ty;
		switch (rop)
		{
			case 12: // copy
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							dstRng[d] = srcRng[oy];
							d++;
							oy++;
						}
						// Later spans start at the tile row's first element with full tile width.
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					// oy was reset to the tile row's start, so this is the next tile row.
					osy = oy + srcXBorder;
				}
				// Later bands start at the tile's top row and have full tile height.
				osy = s0;
				yfold = th;
			}
			break;
			case 10: // leaves dst as it is
			break;
			case 6: // xor
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							dstRng[d] ^= srcRng[oy];
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
			case 3: // not src
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							// Code 3: inverted tile element.
							dstRng[d] = (short)~srcRng[oy];
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
			case 1: // nor
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							// Code 1: ~(dst | tile).
							dstRng[d] = (short)~(dstRng[d] | srcRng[oy]);
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
			case 2: // dst and not src
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							dstRng[d] = (short)(~srcRng[oy] & dstRng[d]);
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
			default:
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							// Every other code through binaryRop with the destination first.
							dstRng[d] = (short)binaryRop(rop, dstRng[d], srcRng[oy]);
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
		}
	}

    // Scan conversion and raster operations on pixel buffers.
    // Copies a tiled source into the destination, skipping pixels that equal the key color.
    public static void blitTiledKeyed(short[] dstData, int dstOffset, int dstY, int copyWidth, int copyHeight,
            int dstScanWidth, short[] srcData, int srcOffset, int srcY, int srcWidth, int srcHeight,
            int srcScanWidth, int keyMask, int keyColor, int tileOffsetX, int tileOffsetY) {
        int remaining = copyHeight;
        int dstAdvance = dstScanWidth - copyWidth;
        int dstIndex = dstY * dstScanWidth + dstOffset;
        int srcBaseIndex = srcY * srcScanWidth + srcOffset;
        int srcRowIndex = srcBaseIndex + tileOffsetY * srcScanWidth;
        // First segment of each row: tile columns tileOffsetX to srcWidth - 1.
        int firstSegmentLength = srcWidth - tileOffsetX;
        int rowsRemaining = srcHeight - tileOffsetY;
        // The key is cut to a short so that a key above 0x7FFF matches the negative value such an
        // element reads as; 0xFFFF becomes -1.
        short matchValue = (short) (keyMask & keyColor);

        while (remaining > 0) {
            int rowsInTile = rowsRemaining;
            if (rowsInTile > remaining) {
                rowsInTile = remaining;
            }
            remaining -= rowsInTile;

            while (--rowsInTile >= 0) {
                int rowEnd = dstIndex + copyWidth;
                int segmentLength = firstSegmentLength;
                int segmentSrcStart = srcRowIndex;
                int srcIndex = srcRowIndex + tileOffsetX;

                while (dstIndex < rowEnd) {
                    int segmentEnd = dstIndex + segmentLength;
                    if (segmentEnd > rowEnd) {
                        segmentEnd = rowEnd;
                    }

                    for (; dstIndex < segmentEnd; dstIndex++) {
                        short srcValue = srcData[srcIndex++];
                        // Key elements leave the destination unchanged.
                        if (srcValue != matchValue) {
                            dstData[dstIndex] = srcValue;
                        }
                    }

                    srcIndex = segmentSrcStart;
                    segmentLength = srcWidth;
                }

                dstIndex += dstAdvance;
                // srcIndex was reset to the tile row's start, so this is the next tile row.
                srcRowIndex = srcIndex + srcScanWidth;
            }

            srcRowIndex = srcBaseIndex;
            rowsRemaining = srcHeight;
        }
    }

    public static void blitRasterOp(short[] dstData, int dstOffset, int dstY, int width, int height, int dstScanWidth,
            short[] srcData, int srcOffset, int srcY, int srcScanWidth, short[] patternData, int patternOffset,
            int patternY, int patternScanWidth, int rop3) {
        int rows = height;
        int dstDelta = dstScanWidth - width;
        int srcDelta = srcScanWidth - width;
        int patternDelta = patternScanWidth - width;
        int dstIndex;
        int srcIndex;
        int patternIndex;
        boolean forward = false;
        // Forward when the destination is earlier in raster order than the source; the pattern
        // follows the same direction.
        if (dstY < srcY || (dstY == srcY && dstOffset < srcOffset)) {
            forward = true;
            dstIndex = dstY * dstScanWidth + dstOffset;
            srcIndex = srcY * srcScanWidth + srcOffset;
            patternIndex = patternY * patternScanWidth + patternOffset;
        } else {
            dstIndex = (dstY + height - 1) * dstScanWidth + dstOffset + width;
            srcIndex = (srcY + height - 1) * srcScanWidth + srcOffset + width;
            patternIndex = (patternY + height - 1) * patternScanWidth + patternOffset + width;
        }

        // Code 108 inlined as (dst & pattern) ^ src.
        if (rop3 == 108) {
            if (forward) {
                while (--rows >= 0) {
                    int rowEnd = dstIndex + width;
                    while (dstIndex < rowEnd) {
                        dstData[dstIndex] = (short) ((dstData[dstIndex] & patternData[patternIndex]) ^ srcData[srcIndex]);
                        dstIndex++;
                        srcIndex++;
                        patternIndex++;
                    }
                    dstIndex += dstDelta;
                    srcIndex += srcDelta;
                    patternIndex += patternDelta;
                }
            } else {
                while (--rows >= 0) {
                    int rowStart = dstIndex - width;
                    while (dstIndex > rowStart) {
                        dstIndex--;
                        srcIndex--;
                        patternIndex--;
                        dstData[dstIndex] = (short) ((dstData[dstIndex] & patternData[patternIndex])
                                ^ srcData[srcIndex]);
                    }
                    dstIndex -= dstDelta;
                    srcIndex -= srcDelta;
                    patternIndex -= patternDelta;
                }
            }
            return;
        }

        if (forward) {
            while (--rows >= 0) {
                int rowEnd = dstIndex + width;
                while (dstIndex < rowEnd) {
                    // Every other code through ternaryRop with destination, source and pattern.
                    dstData[dstIndex] = (short) ternaryRop(rop3, dstData[dstIndex], srcData[srcIndex],
                            patternData[patternIndex]);
                    dstIndex++;
                    srcIndex++;
                    patternIndex++;
                }
                dstIndex += dstDelta;
                srcIndex += srcDelta;
                patternIndex += patternDelta;
            }
        } else {
            while (--rows >= 0) {
                int rowStart = dstIndex - width;
                while (dstIndex > rowStart) {
                    dstIndex--;
                    srcIndex--;
                    patternIndex--;
                    dstData[dstIndex] = (short) ternaryRop(rop3, dstData[dstIndex], srcData[srcIndex],
                            patternData[patternIndex]);
                }
                dstIndex -= dstDelta;
                srcIndex -= srcDelta;
                patternIndex -= patternDelta;
            }
        }
    }

    public static void blitRectKeyed(short[] dstData, int dstOffset, int dstY, int width, int height, int dstScanWidth,
            short[] srcData, int srcOffset, int srcY, int srcScanWidth, int keyMask, int keyColor) {
        int rows = height;
        int dstDelta = dstScanWidth - width;
        int srcDelta = srcScanWidth - width;
        // The key as a short, matching the form of source elements.
        short matchValue = (short) (keyMask & keyColor);

        // Forward when the destination is earlier in raster order than the source, backward from
        // one past the end otherwise.
        if (dstY < srcY || (dstY == srcY && dstOffset < srcOffset)) {
            int dstIndex = dstY * dstScanWidth + dstOffset;
            int srcIndex = srcY * srcScanWidth + srcOffset;
            while (--rows >= 0) {
                int rowEnd = dstIndex + width;
                while (dstIndex < rowEnd) {
                    short srcValue = srcData[srcIndex++];
                    if (srcValue != matchValue) {
                        dstData[dstIndex] = srcValue;
                    }
                    dstIndex++;
                }
                dstIndex += dstDelta;
                srcIndex += srcDelta;
            }
        } else {
            int dstIndex = (dstY + height - 1) * dstScanWidth + dstOffset + width;
            int srcIndex = (srcY + height - 1) * srcScanWidth + srcOffset + width;
            while (--rows >= 0) {
                int rowStart = dstIndex - width;
                while (dstIndex > rowStart) {
                    dstIndex--;
                    short srcValue = srcData[--srcIndex];
                    if (srcValue != matchValue) {
                        dstData[dstIndex] = srcValue;
                    }
                }
                dstIndex -= dstDelta;
                srcIndex -= srcDelta;
            }
        }
    }

    // Copies the source rotated by (wrapX, wrapY), wrapping around its edges.
    public static void copyRectWrapped(short[] dstData, int dstOffset, int dstY, int copyWidth, int copyHeight,
            int dstScanWidth, short[] srcData, int srcOffset, int srcY, int srcScanWidth, int wrapX, int wrapY) {
        // Width of the first pass, the source columns wrapX to copyWidth - 1.
        int firstSegmentLength = copyWidth - wrapX;
        int dstX = 0;
        int srcX = wrapX;

        while (true) {
            int rowIndex = wrapY;
            int dstIndex = dstY * dstScanWidth + dstOffset + dstX;
            int srcIndex = (srcY + wrapY) * srcScanWidth + srcOffset + srcX;

            while (rowIndex < copyHeight) {
                System.arraycopy(srcData, srcIndex, dstData, dstIndex, firstSegmentLength);
                rowIndex++;
                dstIndex += dstScanWidth;
                srcIndex += srcScanWidth;
            }

            // Rows before wrapY follow below the others.
            if (wrapY > 0) {
                rowIndex = 0;
                srcIndex = srcY * srcScanWidth + srcOffset + srcX;
                while (rowIndex < wrapY) {
                    System.arraycopy(srcData, srcIndex, dstData, dstIndex, firstSegmentLength);
                    rowIndex++;
                    dstIndex += dstScanWidth;
                    srcIndex += srcScanWidth;
                }
            }

            // The second pass has srcX 0, and with wrapX 0 the first already had it, so the loop
            // ends.
            if (srcX == 0) {
                break;
            }

            dstX = firstSegmentLength;
            firstSegmentLength = wrapX;
            srcX = 0;
        }
    }

    // Copies one tile, then doubles it across and down within the destination.
    public static void copyRectTiled(short[] dstData, int dstOffset, int dstY, int copyWidth, int copyHeight, int dstScanWidth,
            short[] srcData, int srcOffset, int srcY, int tileWidth, int tileHeight, int srcScanWidth) {
        int dstIndex = dstY * dstScanWidth + dstOffset;
        int srcIndex = srcY * srcScanWidth + srcOffset;
        // At most one tile height and width are read from the source.
        int rowsRemaining = copyHeight <= tileHeight ? copyHeight : tileHeight;
        int firstSpan = copyWidth <= tileWidth ? copyWidth : tileWidth;

        int rowIndex = rowsRemaining;
        int rowSrcIndex = srcIndex;
        int rowDstIndex = dstIndex;
        while (--rowIndex >= 0) {
            System.arraycopy(srcData, rowSrcIndex, dstData, rowDstIndex, firstSpan);
            rowSrcIndex += srcScanWidth;
            rowDstIndex += dstScanWidth;
        }

        int copiedWidth = firstSpan;
        // Doubles the filled width per pass, cutting the last pass to what is left.
        while (copiedWidth < copyWidth) {
            if (copiedWidth + firstSpan > copyWidth) {
                firstSpan = copyWidth - copiedWidth;
            }

            int sourceRow = dstIndex;
            int targetRow = dstIndex + copiedWidth;
            int rowsCount = rowsRemaining;
            while (--rowsCount >= 0) {
                System.arraycopy(dstData, sourceRow, dstData, targetRow, firstSpan);
                sourceRow += dstScanWidth;
                targetRow += dstScanWidth;
            }

            copiedWidth += firstSpan;
            firstSpan <<= 1;
        }

        if (copyHeight > tileHeight) {
            int sourceScanline = dstScanWidth * tileHeight;
            int sourceRow = dstIndex;
            // One row past the rectangle's end, where the vertical copies stop.
            int targetRow = dstIndex + copyHeight * dstScanWidth;
            int rowsCount = tileHeight;
            while (--rowsCount >= 0) {
                int destRow = sourceRow + sourceScanline;
                while (destRow < targetRow) {
                    System.arraycopy(dstData, sourceRow, dstData, destRow, copyWidth);
                    destRow += sourceScanline;
                }
                sourceRow += dstScanWidth;
            }
        }
    }

    public static void drawClippedLine(int x1, int y1, int x2, int y2, int clipLeft, int clipTop,
            int clipRight, int clipBottom, short[] dstData, int dstScanWidth, int color, int rop2, int mode) {
        // Same clipping and walk as drawLine on shorts with dstScanWidth elements per row; the
        // walk stops before the unclipped end point.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        boolean swapAxes = isGreater(adx, ady);
        if (swapAxes) {
            int tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = y2;
            y2 = tmp;
            tmp = clipLeft;
            clipLeft = clipTop;
            clipTop = tmp;
            tmp = clipRight;
            clipRight = clipBottom;
            clipBottom = tmp;
            tmp = dx;
            dx = dy;
            dy = tmp;
            tmp = adx;
            adx = ady;
            ady = tmp;
        }

        int originX = x1;
        int originY = y1;
        int originXEnd = x2;
        int originYEnd = y2;
        int xStep;

        if (x1 <= x2) {
            xStep = 1;
            if (x1 < clipLeft) {
                x1 = clipLeft;
            }
            if (x2 > clipRight) {
                x2 = clipRight;
            }
            if (x1 > x2) {
                return;
            }
        } else {
            xStep = -1;
            if (x1 > clipRight) {
                x1 = clipRight;
            }
            if (x2 < clipLeft) {
                x2 = clipLeft;
            }
            if (x1 < x2) {
                return;
            }
        }

        int yLower = originY;
        int yUpper = originYEnd;
        int yStep;

        if (x1 != originX) {
            yLower = scaledDivide(dx, dy, x1 - originX) + originY;
        }
        if (x2 != originXEnd) {
            yUpper = scaledDivide(dx, dy, x2 - originX) + originY;
        }

        if (y1 <= y2) {
            yStep = 1;
            if (y1 < yLower) {
                y1 = yLower;
            }
            if (y2 > yUpper) {
                y2 = yUpper;
            }
            if (y1 < clipTop) {
                y1 = clipTop;
            }
            if (y2 > clipBottom) {
                y2 = clipBottom;
            }
            if (y1 > y2) {
                return;
            }
        } else {
            yStep = -1;
            if (y1 > yLower) {
                y1 = yLower;
            }
            if (y2 < yUpper) {
                y2 = yUpper;
            }
            if (y1 > clipBottom) {
                y1 = clipBottom;
            }
            if (y2 < clipTop) {
                y2 = clipTop;
            }
            if (y1 < y2) {
                return;
            }
        }

        if (y1 != originY) {
            x1 = scaledDivideRounded(dx, dy, y1 - yStep - originY) + xStep + originX;
            if (originX <= originXEnd) {
                if (x1 < clipLeft) {
                    x1 = clipLeft;
                }
            } else if (x1 > clipRight) {
                x1 = clipRight;
            }
        }
        if (y2 != originYEnd) {
            x2 = scaledDivideRounded(dx, dy, y2 - originY) + originX;
            if (originX <= originXEnd) {
                if (x2 > clipRight) {
                    x2 = clipRight;
                }
            } else if (x2 < clipLeft) {
                x2 = clipLeft;
            }
        }

        // The end point of an unclipped line is not drawn
        int endX = x2 + xStep;
        if (originX != originXEnd && x2 == originXEnd) {
            endX -= xStep;
        }
        int endY = originX != originXEnd ? scaledDivide(dx, dy, endX - originX) + originY : y2;

        int majorStep;
        int minorStep;
        int startIndex;
        int endIndex;
        if (swapAxes) {
            majorStep = xStep * dstScanWidth;
            minorStep = yStep;
            startIndex = x1 * dstScanWidth + y1;
            endIndex = endX * dstScanWidth + endY;
        } else {
            majorStep = xStep;
            minorStep = yStep * dstScanWidth;
            startIndex = y1 * dstScanWidth + x1;
            endIndex = endY * dstScanWidth + endX;
        }

        int errorTerm = signTest(dy) ? adx - 1 : adx;
        int term;
        if (adx != 0 && originX != x1) {
            term = ady * Math.abs(originX - x1) % adx;
            if ((term << 1) > errorTerm) {
                term -= adx;
            }
        } else {
            term = 0;
        }

        // 0xC is code 12, a plain store of the colour.
        if (rop2 == 0xC) {
            while (startIndex != endIndex) {
                dstData[startIndex] = (short) color;
                term += ady;
                // Each pass takes one major step and, when twice the error passes the threshold,
                // also a minor step in the same move.
                if ((term << 1) <= errorTerm) {
                    startIndex += majorStep;
                } else {
                    startIndex += minorStep + majorStep;
                    term -= adx;
                }
            }
            return;
        }

        if (rop2 == 6) {
            while (startIndex != endIndex) {
                // The compound XOR narrows the int colour to 16 bits.
                dstData[startIndex] ^= color;
                term += ady;
                if ((term << 1) <= errorTerm) {
                    startIndex += majorStep;
                } else {
                    startIndex += minorStep + majorStep;
                    term -= adx;
                }
            }
            return;
        }

        while (startIndex != endIndex) {
            // Every other code through binaryRop with the destination first.
            dstData[startIndex] = (short) binaryRop(rop2, dstData[startIndex], color);
            term += ady;
            if ((term << 1) <= errorTerm) {
                startIndex += majorStep;
            } else {
                startIndex += minorStep + majorStep;
                term -= adx;
            }
        }
    }

    public static void drawEllipse(int left, int top, int right, int bottom, int clipLeft, int clipTop,
            int clipRight, int clipBottom, short[] dstData, int dstScanWidth, int color, int rop2, boolean filled,
            int mode) {
        // Same two-region ellipse walk as the byte drawEllipse, on shorts: filled spans or an
        // outline, clipped to the clip rectangle.
        int width = right - left;
        int height = bottom - top;
        // Doubled center coordinates
        int cx = (left << 1) + width;
        int cy = (top << 1) + height;
        int a2 = width * width >> 1;
        if (a2 == 0) {
            a2 = 1;
        }
        int b2 = height * height >> 1;
        if (b2 == 0) {
            b2 = 1;
        }

        // Steep part of the curve: one row per step
        int spanX = width;
        int spanY = height & 1;
        int stepX = (b2 >> 1) * (1 - width);
        int stepY = a2 >> 1;
        int error = 0;
        int limitX = b2 * width >> 1;
        int limitY = 0;
        if (spanY != 0) {
            limitY += a2 >> 1;
            error += stepY >> 1;
            stepY += a2 >> 1;
        }
        // Top row of the first region's last step; the second region does not draw it again.
        int topRow = -1;
        while (limitX >= limitY) {
            int spanLeft = cx - spanX >> 1;
            topRow = cy - spanY >> 1;
            int spanRight = cx + spanX >> 1;
            int bottomRow = cy + spanY >> 1;
            if (topRow <= clipBottom && spanLeft <= clipRight && bottomRow >= clipTop && spanRight >= clipLeft) {
                if (!filled) {
                    if (spanLeft >= clipLeft) {
                        if (topRow >= clipTop) {
                            int index = topRow * dstScanWidth + spanLeft;
                            dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                        }
                        if (bottomRow != topRow && bottomRow <= clipBottom) {
                            int index = bottomRow * dstScanWidth + spanLeft;
                            dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                        }
                    }
                    if (spanRight != spanLeft && spanRight <= clipRight) {
                        if (topRow >= clipTop) {
                            int index = topRow * dstScanWidth + spanRight;
                            dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                        }
                        if (bottomRow != topRow && bottomRow <= clipBottom) {
                            int index = bottomRow * dstScanWidth + spanRight;
                            dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                        }
                    }
                } else {
                    if (spanLeft < clipLeft) {
                        spanLeft = clipLeft;
                    }
                    if (spanRight > clipRight) {
                        spanRight = clipRight;
                    }
                    if (spanLeft <= spanRight) {
                        if (topRow >= clipTop) {
                            int index = topRow * dstScanWidth + spanLeft;
                            int end = index + (spanRight - spanLeft);
                            for (; index <= end; index++) {
                                dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                            }
                        }
                        if (bottomRow != topRow && bottomRow <= clipBottom) {
                            int index = bottomRow * dstScanWidth + spanLeft;
                            int end = index + (spanRight - spanLeft);
                            for (; index <= end; index++) {
                                dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                            }
                        }
                    }
                }
            }
            spanY += 2;
            limitY += a2;
            error += stepY;
            stepY += a2;
            if (2 * error + stepX > 0) {
                spanX -= 2;
                limitX -= b2;
                error += stepX;
                stepX += b2;
            }
        }

        // Flat part of the curve: one span per row
        int lastTopRow = topRow;
        int sideSpanX = width & 1;
        int sideSpanY = height;
        int sideStepX = b2 >> 1;
        int sideStepY = (a2 >> 1) * (1 - height);
        int sideError = 0;
        int sideLimitX = 0;
        int sideLimitY = a2 * height >> 1;
        if (sideSpanX != 0) {
            sideLimitX += b2 >> 1;
            sideError += sideStepX >> 1;
            sideStepX += b2 >> 1;
        }
        int prevSpanY = sideSpanY;
        int prevSpanX = sideSpanX;
        boolean done = sideLimitX > sideLimitY;
        while (!done) {
            sideLimitX += b2;
            sideError += sideStepX;
            sideStepX += b2;
            if ((sideError << 1) + sideStepY > 0) {
                sideSpanY -= 2;
                sideLimitY -= a2;
                sideError += sideStepY;
                sideStepY += a2;
            }
            done = sideLimitX > sideLimitY;
            // Widen the span while it stays on the same row
            if (prevSpanY == sideSpanY && !done) {
                sideSpanX += 2;
                continue;
            }
            int spanLeft = cx - sideSpanX >> 1;
            int rowTop = cy - prevSpanY >> 1;
            int spanRight = cx + sideSpanX >> 1;
            int rowBottom = cy + prevSpanY >> 1;
            // rowTop != lastTopRow keeps the first region's last row from being drawn twice.
            if (rowTop <= clipBottom && spanLeft <= clipRight && rowBottom >= clipTop && spanRight >= clipLeft
                    && rowTop != lastTopRow) {
                if (!filled) {
                    if (spanLeft < clipLeft) {
                        spanLeft = clipLeft;
                    }
                    int innerLeft = cx - prevSpanX >> 1;
                    if (innerLeft > clipRight) {
                        innerLeft = clipRight;
                    }
                    if (spanLeft <= innerLeft) {
                        if (rowTop >= clipTop) {
                            int index = rowTop * dstScanWidth + spanLeft;
                            int end = index + (innerLeft - spanLeft);
                            for (; index <= end; index++) {
                                dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                            }
                        }
                        if (rowBottom != rowTop && rowBottom <= clipBottom) {
                            int index = rowBottom * dstScanWidth + spanLeft;
                            int end = index + (innerLeft - spanLeft);
                            for (; index <= end; index++) {
                                dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                            }
                        }
                    }
                    if (spanRight > clipRight) {
                        spanRight = clipRight;
                    }
                    int innerRight = cx + prevSpanX >> 1;
                    // The right run starts after the left one so no element is combined twice.
                    if (innerRight <= innerLeft) {
                        innerRight = innerLeft + 1;
                    }
                    if (innerRight < clipLeft) {
                        innerRight = clipLeft;
                    }
                    if (innerRight <= spanRight) {
                        if (rowTop >= clipTop) {
                            int index = rowTop * dstScanWidth + innerRight;
                            int end = index + (spanRight - innerRight);
                            for (; index <= end; index++) {
                                dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                            }
                        }
                        if (rowBottom != rowTop && rowBottom <= clipBottom) {
                            int index = rowBottom * dstScanWidth + innerRight;
                            int end = index + (spanRight - innerRight);
                            for (; index <= end; index++) {
                                dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                            }
                        }
                    }
                } else if (spanLeft <= clipRight) {
                    int fillRight = cx + sideSpanX >> 1;
                    int fillBottom = cy + prevSpanY >> 1;
                    if (spanLeft < clipLeft) {
                        spanLeft = clipLeft;
                    }
                    if (fillRight > clipRight) {
                        fillRight = clipRight;
                    }
                    if (spanLeft <= fillRight) {
                        if (rowTop >= clipTop) {
                            int index = rowTop * dstScanWidth + spanLeft;
                            int end = index + (fillRight - spanLeft);
                            for (; index <= end; index++) {
                                dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                            }
                        }
                        if (fillBottom != rowTop && fillBottom <= clipBottom) {
                            int index = fillBottom * dstScanWidth + spanLeft;
                            int end = index + (fillRight - spanLeft);
                            for (; index <= end; index++) {
                                dstData[index] = (short) binaryRop(rop2, dstData[index], color);
                            }
                        }
                    }
                }
            }
            prevSpanY = sideSpanY;
            sideSpanX += 2;
            prevSpanX = sideSpanX;
        }
    }

    public static void blitEllipse(int x0A, int y0A, int x1A, int y1A,
            int clipLeft, int clipTop, int clipRight, int clipBottom,
            short[] dst, int dstScanStride,
            short[] src, int srcScanStride, int srcH,
            int rop, int blipColor) {
        // Filled ellipse on shorts combining each element with a source image by binaryRop; the
        // source row is (row - y0A) mod srcH and its column left - x0A, without horizontal wrap.
        int width = x1A - x0A;
        int height = y1A - y0A;
        // centre of the ellipse, doubled to keep half pixels
        int centerX2 = (x0A << 1) + width;
        int centerY2 = (y0A << 1) + height;
        int aSquared = width * width >> 1;
        if (aSquared == 0) {
            aSquared = 1;
        }
        int bSquared = height * height >> 1;
        if (bSquared == 0) {
            bSquared = 1;
        }

        // first pass: one step per row pair, spans shrink as the rows move away from the centre
        int spanX = width;
        int spanY = height & 1;
        int decX = (bSquared >> 1) * (1 - width);
        int incY = aSquared >> 1;
        int error = 0;
        int slopeX = bSquared * width >> 1;
        int slopeY = 0;
        if (spanY != 0) {
            slopeY += aSquared >> 1;
            error += incY >> 1;
            incY += aSquared >> 1;
        }
        // Top row of the first pass's last step, for the duplicate check in the second pass.
        int top = -1;
        while (slopeX >= slopeY) {
            int left = centerX2 - spanX >> 1;
            top = centerY2 - spanY >> 1;
            int right = centerX2 + spanX >> 1;
            int bottom = centerY2 + spanY >> 1;
            if (top <= clipBottom && left <= clipRight && bottom >= clipTop && right >= clipLeft) {
                if (left < clipLeft) {
                    left = clipLeft;
                }
                if (right > clipRight) {
                    right = clipRight;
                }
                if (left <= right) {
                    if (top >= clipTop) {
                        int dstIndex = top * dstScanStride + left;
                        int srcIndex = (top - y0A) % srcH * srcScanStride + (left - x0A);
                        int dstEnd = dstIndex + (right - left);
                        while (dstIndex <= dstEnd) {
                            dst[dstIndex] = (short) binaryRop(rop, dst[dstIndex], src[srcIndex]);
                            dstIndex++;
                            srcIndex++;
                        }
                    }
                    if (bottom != top && bottom <= clipBottom) {
                        int dstIndex = bottom * dstScanStride + left;
                        int srcIndex = (bottom - y0A) % srcH * srcScanStride + (left - x0A);
                        int dstEnd = dstIndex + (right - left);
                        while (dstIndex <= dstEnd) {
                            dst[dstIndex] = (short) binaryRop(rop, dst[dstIndex], src[srcIndex]);
                            dstIndex++;
                            srcIndex++;
                        }
                    }
                }
            }
            spanY += 2;
            slopeY += aSquared;
            error += incY;
            incY += aSquared;
            if (2 * error + decX > 0) {
                spanX -= 2;
                slopeX -= bSquared;
                error += decX;
                decX += bSquared;
            }
        }

        // second pass: step columns from the poles, drawing only when the row changes
        int lastTop = top;
        int poleSpanX = width & 1;
        int poleSpanY = height;
        int incX = bSquared >> 1;
        int decY = (aSquared >> 1) * (1 - height);
        int poleError = 0;
        int poleSlopeX = 0;
        int poleSlopeY = aSquared * height >> 1;
        if (poleSpanX != 0) {
            poleSlopeX += bSquared >> 1;
            poleError += incX >> 1;
            incX += bSquared >> 1;
        }
        int drawnSpanY = poleSpanY;
        int done = poleSlopeX > poleSlopeY ? 1 : 0;
        while (done == 0) {
            poleSlopeX += bSquared;
            poleError += incX;
            incX += bSquared;
            if ((poleError << 1) + decY > 0) {
                poleSpanY -= 2;
                poleSlopeY -= aSquared;
                poleError += decY;
                decY += aSquared;
            }
            done = poleSlopeX > poleSlopeY ? 1 : 0;
            // A row is drawn only when the walk leaves it or ends.
            if (drawnSpanY != poleSpanY || done != 0) {
                int left = centerX2 - poleSpanX >> 1;
                top = centerY2 - drawnSpanY >> 1;
                if (top <= clipBottom && left <= clipRight && centerY2 + drawnSpanY >> 1 >= clipTop
                        && centerX2 + poleSpanX >> 1 >= clipLeft && top != lastTop && left <= clipRight) {
                    int right = centerX2 + poleSpanX >> 1;
                    int bottom = centerY2 + drawnSpanY >> 1;
                    if (left < clipLeft) {
                        left = clipLeft;
                    }
                    if (right > clipRight) {
                        right = clipRight;
                    }
                    if (left <= right) {
                        if (top >= clipTop) {
                            int dstIndex = top * dstScanStride + left;
                            int srcIndex = (top - y0A) % srcH * srcScanStride + (left - x0A);
                            int dstEnd = dstIndex + (right - left);
                            while (dstIndex <= dstEnd) {
                                dst[dstIndex] = (short) binaryRop(rop, dst[dstIndex], src[srcIndex]);
                                dstIndex++;
                                srcIndex++;
                            }
                        }
                        if (bottom != top && bottom <= clipBottom) {
                            int dstIndex = bottom * dstScanStride + left;
                            int srcIndex = (bottom - y0A) % srcH * srcScanStride + (left - x0A);
                            int dstEnd = dstIndex + (right - left);
                            while (dstIndex <= dstEnd) {
                                dst[dstIndex] = (short) binaryRop(rop, dst[dstIndex], src[srcIndex]);
                                dstIndex++;
                                srcIndex++;
                            }
                        }
                    }
                }
                drawnSpanY = poleSpanY;
            }
            poleSpanX += 2;
        }
    }

    // Each row of the edge table holds a count followed by edges; an edge keeps its x in the
    // upper 16 bits, bit 2 marks an edge to skip and bit 4 an upward edge.
    public static void fillSpans(int[] edges, int startY, int endY, int maxEdges, int clipLeft, int clipRight,
            short[] dst, int dstScanStride, int color, int rop, int fillRule, int options) {
        // Count slot of the current row; rows are maxEdges + 1 ints apart.
        int edgeIndex = 0;
        int rowStride = maxEdges + 1;
        int[] sorted = new int[maxEdges];
        int nonZero = fillRule == 2 ? 1 : 0;
        int rowOffset = startY * dstScanStride;
        while (startY <= endY) {
            int count = edges[edgeIndex];
            // A count above maxEdges would not fit sorted, so Error is thrown.
            if (count > maxEdges) {
                throw new Error();
            }
            int pos = edgeIndex + 1;
            int end = pos + count;
            int sortedCount = 0;
            // insertion sort of the row's edges
            for (; pos < end; pos++) {
                int edge = edges[pos];
                int k = 0;
                while (true) {
                    if (k >= sortedCount) {
                        sorted[sortedCount++] = edge;
                        break;
                    }
                    // Inserts before the first larger packed value, shifting the tail up; equal x
                    // sort by flags.
                    if (edge < sorted[k]) {
                        int m = sortedCount;
                        while (m > k) {
                            m--;
                            sorted[m + 1] = sorted[m];
                        }
                        sorted[k++] = edge;
                        sortedCount++;
                        break;
                    }
                    k++;
                }
            }
            if (nonZero == 0) {
                // even-odd rule: fill between pairs of edges
                int k = 0;
                spans: while (k < sortedCount) {
                    int startEdge;
                    int startX;
                    do {
                        startEdge = sorted[k++];
                        startX = startEdge >> 16;
                        // A left edge that is the row's last entry ends the row.
                        if (k >= sortedCount) {
                            break spans;
                        }
                    } while ((startEdge & 2) != 0);
                    int endEdge;
                    int endX;
                    do {
                        // Right edge: the next unflagged entry; Error when none is left.
                        if (k >= sortedCount) {
                            throw new Error();
                        }
                        endEdge = sorted[k++];
                        endX = endEdge >> 16;
                    } while ((endEdge & 2) != 0);
                    if (startX < clipLeft) {
                        startX = clipLeft;
                    }
                    if (endX > clipRight) {
                        // The right end is exclusive, so clipRight + 1 still fills clipRight.
                        endX = clipRight + 1;
                    }
                    if (startX < endX) {
                        int dstIndex = rowOffset + startX;
                        int dstEnd = rowOffset + endX;
                        switch (rop) {
                            case 6:
                                for (; dstIndex < dstEnd; dstIndex++) {
                                    dst[dstIndex] ^= (short) color;
                                }
                                // continue here goes to the next iteration of the spans loop, the
                                // innermost loop around it.
                                continue;
                            case 12:
                                for (; dstIndex < dstEnd; dstIndex++) {
                                    dst[dstIndex] = (short) color;
                                }
                                continue;
                            default:
                                for (; dstIndex < dstEnd; dstIndex++) {
                                    dst[dstIndex] = (short) binaryRop(rop, dst[dstIndex], color);
                                }
                                continue;
                        }
                    }
                }
            } else {
                // non-zero winding rule
                int winding = 0;
                int lastX = 0;
                int k = 0;
                while (k < sortedCount) {
                    int edge = sorted[k++];
                    int x = edge >> 16;
                    if ((edge & 2) != 0) {
                        continue;
                    }
                    // Fills from the previous edge to this one while the winding count is
                    // non-zero.
                    if (winding != 0) {
                        if (lastX < clipLeft) {
                            lastX = clipLeft;
                        }
                        if (x > clipRight) {
                            x = clipRight + 1;
                        }
                        if (lastX < x) {
                            int dstIndex = rowOffset + lastX;
                            int dstEnd = rowOffset + x;
                            switch (rop) {
                                case 6:
                                    for (; dstIndex < dstEnd; dstIndex++) {
                                        dst[dstIndex] ^= (short) color;
                                    }
                                    break;
                                case 12:
                                    for (; dstIndex < dstEnd; dstIndex++) {
                                        dst[dstIndex] = (short) color;
                                    }
                                    break;
                                default:
                                    for (; dstIndex < dstEnd; dstIndex++) {
                                        dst[dstIndex] = (short) binaryRop(rop, dst[dstIndex], color);
                                    }
                                    break;
                            }
                        }
                    }
                    if ((edge & 4) != 0) {
                        winding++;
                    } else {
                        winding--;
                    }
                    lastX = x;
                }
            }
            startY++;
            edgeIndex += rowStride;
            rowOffset += dstScanStride;
        }
    }

    // Like fillSpans, but combines the spans with a vertically tiled source image.
    public static void fillSpansBlit(int[] edges, int startY, int endY, int maxEdges, int clipLeft, int clipRight,
            short[] dst, int dstScanStride, short[] src, int srcScanStride, int srcHeight, int srcOriginX,
            int srcOriginY, int rop, int fillRule, int options) {
        int edgeIndex = 0;
        int rowStride = maxEdges + 1;
        int[] sorted = new int[maxEdges];
        int nonZero = fillRule == 2 ? 1 : 0;
        int rowOffset = startY * dstScanStride;
        // Source row for the first scanline, counted from srcOriginY and wrapped at srcHeight.
        int srcRowOffset = (startY - srcOriginY) % srcHeight * srcScanStride;
        int srcSize = srcScanStride * srcHeight;
        while (startY <= endY) {
            int count = edges[edgeIndex];
            if (count > maxEdges) {
                throw new Error();
            }
            int pos = edgeIndex + 1;
            int end = pos + count;
            int sortedCount = 0;
            // insertion sort of the row's edges
            for (; pos < end; pos++) {
                int edge = edges[pos];
                int k = 0;
                while (true) {
                    if (k >= sortedCount) {
                        sorted[sortedCount++] = edge;
                        break;
                    }
                    if (edge < sorted[k]) {
                        int m = sortedCount;
                        while (m > k) {
                            m--;
                            sorted[m + 1] = sorted[m];
                        }
                        sorted[k++] = edge;
                        sortedCount++;
                        break;
                    }
                    k++;
                }
            }
            if (nonZero == 0) {
                // even-odd rule: fill between pairs of edges
                int k = 0;
                spans: while (k < sortedCount) {
                    int startEdge;
                    int startX;
                    do {
                        startEdge = sorted[k++];
                        startX = startEdge >> 16;
                        if (k >= sortedCount) {
                            break spans;
                        }
                    } while ((startEdge & 2) != 0);
                    int endEdge;
                    int endX;
                    do {
                        if (k >= sortedCount) {
                            throw new Error();
                        }
                        endEdge = sorted[k++];
                        endX = endEdge >> 16;
                    } while ((endEdge & 2) != 0);
                    if (startX < clipLeft) {
                        startX = clipLeft;
                    }
                    if (endX > clipRight) {
                        endX = clipRight + 1;
                    }
                    if (startX < endX) {
                        int dstIndex = rowOffset + startX;
                        // Source column is the distance from srcOriginX, without horizontal wrap.
                        int srcIndex = srcRowOffset + (startX - srcOriginX);
                        int dstEnd = rowOffset + endX;
                        switch (rop) {
                            case 6:
                                while (dstIndex < dstEnd) {
                                    dst[dstIndex] ^= src[srcIndex];
                                    dstIndex++;
                                    srcIndex++;
                                }
                                continue;
                            case 12:
                                while (dstIndex < dstEnd) {
                                    dst[dstIndex] = src[srcIndex];
                                    dstIndex++;
                                    srcIndex++;
                                }
                                continue;
                            default:
                                while (dstIndex < dstEnd) {
                                    dst[dstIndex] = (short) binaryRop(rop, dst[dstIndex], src[srcIndex]);
                                    dstIndex++;
                                    srcIndex++;
                                }
                                continue;
                        }
                    }
                }
            } else {
                // non-zero winding rule
                int winding = 0;
                int lastX = 0;
                int k = 0;
                while (k < sortedCount) {
                    int edge = sorted[k++];
                    int x = edge >> 16;
                    if ((edge & 2) != 0) {
                        continue;
                    }
                    if (winding != 0) {
                        if (lastX < clipLeft) {
                            lastX = clipLeft;
                        }
                        if (x > clipRight) {
                            x = clipRight + 1;
                        }
                        if (lastX < x) {
                            int dstIndex = rowOffset + lastX;
                            int srcIndex = srcRowOffset + (lastX - srcOriginX);
                            int dstEnd = rowOffset + x;
                            switch (rop) {
                                case 6:
                                    while (dstIndex < dstEnd) {
                                        dst[dstIndex] ^= src[srcIndex];
                                        dstIndex++;
                                        srcIndex++;
                                    }
                                    break;
                                case 12:
                                    while (dstIndex < dstEnd) {
                                        dst[dstIndex] = src[srcIndex];
                                        dstIndex++;
                                        srcIndex++;
                                    }
                                    break;
                                default:
                                    while (dstIndex < dstEnd) {
                                        dst[dstIndex] = (short) binaryRop(rop, dst[dstIndex], src[srcIndex]);
                                        dstIndex++;
                                        srcIndex++;
                                    }
                                    break;
                            }
                        }
                    }
                    if ((edge & 4) != 0) {
                        winding++;
                    } else {
                        winding--;
                    }
                    lastX = x;
                }
            }
            startY++;
            edgeIndex += rowStride;
            rowOffset += dstScanStride;
            srcRowOffset += srcScanStride;
            // Wraps to the source's first row.
            if (srcRowOffset == srcSize) {
                srcRowOffset = 0;
            }
        }
    }

    /**
     * Writes length ints from dstIndex; zero or negative length writes nothing.
     */
    public static void fillRange(int[] dst, int dstIndex, int length, int pixel) {
        for (int end = dstIndex + length; dstIndex < end; dstIndex++) {
            dst[dstIndex] = pixel;
        }
    }

    public static void fillRect(int[] dst, int pixel, int dstX, int dstY,
            int width, int height, int dstScanStride) {

        int dstOffset = dstX + (dstY * dstScanStride);
        // dstRem jumps from the end of one row to the start of the next.
        int dstRem = dstScanStride - width;

        for (int h = height; --h >= 0; dstOffset += dstRem) {
            for (int end = dstOffset + width; dstOffset < end; dstOffset++) {
                dst[dstOffset] = pixel;
            }
        }
    }

    public static void blitRect(
            int[] dst, int dstX, int dstY,
            int width, int height, int dstScanStride,
            int[] src, int srcX, int srcY,
            int srcScanStride, int rop) {

        int h = height;
        int dstRem, srcRem;
        int dstOffset, srcOffset;
        boolean reverse;

        dstRem = dstScanStride - width;
        srcRem = srcScanStride - width;

        // copy forwards unless the destination lies after the source, so overlapping areas stay intact
        if (dstY < srcY || (dstY == srcY && dstX < srcX)) {
            // reverse is set on the branch that walks forward from the top-left, used when the
            // destination is earlier than the source; the other branch starts one past the last
            // element and walks backward.
            reverse = true;
            dstOffset = dstX + (dstY * dstScanStride);
            srcOffset = srcX + (srcY * srcScanStride);
        } else {
            reverse = false;
            dstOffset = (dstX+width) + ((dstY+height-1) * dstScanStride);
            srcOffset = (srcX+width) + ((srcY+height-1) * srcScanStride);
        }

        switch (rop) {
            case 1:
                if (reverse) {
                    for (; --h >= 0; dstOffset += dstRem, srcOffset += srcRem) {
                        for (int end = dstOffset + width; dstOffset < end; dstOffset++, srcOffset++) {
                            dst[dstOffset] = ~(dst[dstOffset] | src[srcOffset]);
                        }
                    }
                } else {
                    for (; --h >= 0; dstOffset -= dstRem, srcOffset -= srcRem) {
                        for (int end = dstOffset - width; dstOffset > end;) {
                            dstOffset--;
                            srcOffset--;
                            dst[dstOffset] = ~(dst[dstOffset] | src[srcOffset]);
                        }
                    }
                }
                return;

            case 2:
                if (reverse) {
                    for (; --h >= 0; dstOffset += dstRem, srcOffset += srcRem) {
                        for (int end = dstOffset + width; dstOffset < end; dstOffset++, srcOffset++) {
                            dst[dstOffset] = ~src[srcOffset] & dst[dstOffset];
                        }
                    }
                } else {
                    for (; --h >= 0; dstOffset -= dstRem, srcOffset -= srcRem) {
                        for (int end = dstOffset - width; dstOffset > end;) {
                            dstOffset--;
                            srcOffset--;
                            dst[dstOffset] = ~src[srcOffset] & dst[dstOffset];
                        }
                    }
                }
                return;

            case 3:
                if (reverse) {
                    for (; --h >= 0; dstOffset += dstRem, srcOffset += srcRem) {
                        for (int end = dstOffset + width; dstOffset < end; dstOffset++, srcOffset++) {
                            dst[dstOffset] = (~src[srcOffset]);
                        }
                    }
                } else {
                    for (; --h >= 0; dstOffset -= dstRem, srcOffset -= srcRem) {
                        for (int end = dstOffset - width; dstOffset > end;) {
                            dstOffset--;
                            srcOffset--;
                            dst[dstOffset] = (~src[srcOffset]);
                        }
                    }
                }
                return;

            case 6:
                if (reverse) {
                    for (; --h >= 0; dstOffset += dstRem, srcOffset += srcRem) {
                        for (int end = dstOffset + width; dstOffset < end; dstOffset++, srcOffset++) {
                            dst[dstOffset] ^= src[srcOffset];
                        }
                    }
                } else {
                    for (; --h >= 0; dstOffset -= dstRem, srcOffset -= srcRem) {
                        for (int end = dstOffset - width; dstOffset > end;) {
                            dstOffset--;
                            srcOffset--;
                            dst[dstOffset] ^= src[srcOffset];
                        }
                    }
                }
                return;

            case 10:
                return;

            case 12:
                // Rows over 32 elements use System.arraycopy; shorter ones are copied element by
                // element.
                if (width > 32) {
                    if (reverse) {
                        for (; --h >= 0; dstOffset += dstScanStride,
                                    srcOffset += srcScanStride
                                ) {
                            System.arraycopy(src, srcOffset, dst, dstOffset, width);
                        }
                    } else {
                        // From one past the end to the first element of the last row.
                        dstOffset -= width;
                        srcOffset -= width;
                        for (; --h >= 0; dstOffset -= dstScanStride, srcOffset -= srcScanStride) {
                            System.arraycopy(src, srcOffset, dst, dstOffset, width);
                        }
                    }
                    return;
                }
                if (reverse) {
                    for (; --h >= 0; dstOffset += dstRem, srcOffset += srcRem) {
                        for (int end = dstOffset + width; dstOffset < end; dstOffset++, srcOffset++) {
                            dst[dstOffset] = src[srcOffset];
                        }
                    }
                } else {
                    for (; --h >= 0; dstOffset -= dstRem, srcOffset -= srcRem) {
                        for (int end = dstOffset - width; dstOffset > end;) {
                            dstOffset--;
                            srcOffset--;
                            dst[dstOffset] = src[srcOffset];
                        }
                    }
                }
                return;

            default:
                if (reverse) {
                    for (; --h >= 0; dstOffset += dstRem, srcOffset += srcRem) {
                        for (int end = dstOffset + width; dstOffset < end; dstOffset++, srcOffset++) {
                            // Every other code through binaryRop with the destination first.
                            dst[dstOffset] = binaryRop(rop, dst[dstOffset], src[srcOffset]);
                        }
                    }
                } else {
                    for (; --h >= 0; dstOffset -= dstRem, srcOffset -= srcRem) {
                        for (int end = dstOffset - width; dstOffset > end;) {
                            dstOffset--;
                            srcOffset--;
                            dst[dstOffset] = binaryRop(rop, dst[dstOffset], src[srcOffset]);
                        }
                    }
                }
                return;
        }
    }

    /**
     * Raster operations on int pixel arrays: tiled raster-op blits, key-based copies,
     * wrapped and tiled copies, and a clipped line drawing routine.
     */
    /**
     * Fills a destination rectangle with a source tile, combining each pixel with
     * the given binary raster operation. Tiling starts at (startX, startY) within the tile.
     */
    public static void tileInts(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int tileWidth, int tileHeight, int srcStride, int op, int startX, int startY) {
        // Same tiling as blitRopTiled on ints: spans cut at the tile's right edge and bands at its
        // bottom, entering the tile at (startX, startY).
        int rowsLeft = height;
        int dstSkip = dstStride - width;
        int dstPos = dstY * dstStride + dstX;
        int tileOrigin = srcY * srcStride + srcX;
        int srcRow = tileOrigin + startY * srcStride;
        // First span of each row: tile columns startX to tileWidth - 1.
        int firstSpan = tileWidth - startX;
        int rowsInTile = tileHeight - startY;
        switch (op) {
            case 1:
                while (rowsLeft > 0) {
                    int rows = rowsInTile;
                    if (rows > rowsLeft) {
                        rows = rowsLeft;
                    }
                    rowsLeft -= rows;
                    while (--rows >= 0) {
                        int rowEnd = dstPos + width;
                        int span = firstSpan;
                        int srcRowStart = srcRow;
                        int srcPos = srcRow + startX;
                        while (dstPos < rowEnd) {
                            int spanEnd = dstPos + span;
                            if (spanEnd > rowEnd) {
                                spanEnd = rowEnd;
                            }
                            while (dstPos < spanEnd) {
                                dst[dstPos] = ~(dst[dstPos] | src[srcPos]);
                                dstPos++;
                                srcPos++;
                            }
                            srcPos = srcRowStart;
                            span = tileWidth;
                        }
                        dstPos += dstSkip;
                        // srcPos was reset to the tile row's start, so this is the next tile row.
                        srcRow = srcPos + srcStride;
                    }
                    // Later bands start at the tile's top row with full height.
                    srcRow = tileOrigin;
                    rowsInTile = tileHeight;
                }
                break;
            case 2:
                while (rowsLeft > 0) {
                    int rows = rowsInTile;
                    if (rows > rowsLeft) {
                        rows = rowsLeft;
                    }
                    rowsLeft -= rows;
                    while (--rows >= 0) {
                        int rowEnd = dstPos + width;
                        int span = firstSpan;
                        int srcRowStart = srcRow;
                        int srcPos = srcRow + startX;
                        while (dstPos < rowEnd) {
                            int spanEnd = dstPos + span;
                            if (spanEnd > rowEnd) {
                                spanEnd = rowEnd;
                            }
                            while (dstPos < spanEnd) {
                                dst[dstPos] = ~src[srcPos] & dst[dstPos];
                                dstPos++;
                                srcPos++;
                            }
                            srcPos = srcRowStart;
                            span = tileWidth;
                        }
                        dstPos += dstSkip;
                        srcRow = srcPos + srcStride;
                    }
                    srcRow = tileOrigin;
                    rowsInTile = tileHeight;
                }
                break;
            case 3:
                while (rowsLeft > 0) {
                    int rows = rowsInTile;
                    if (rows > rowsLeft) {
                        rows = rowsLeft;
                    }
                    rowsLeft -= rows;
                    while (--rows >= 0) {
                        int rowEnd = dstPos + width;
                        int span = firstSpan;
                        int srcRowStart = srcRow;
                        int srcPos = srcRow + startX;
                        while (dstPos < rowEnd) {
                            int spanEnd = dstPos + span;
                            if (spanEnd > rowEnd) {
                                spanEnd = rowEnd;
                            }
                            while (dstPos < spanEnd) {
                                dst[dstPos] = ~src[srcPos];
                                dstPos++;
                                srcPos++;
                            }
                            srcPos = srcRowStart;
                            span = tileWidth;
                        }
                        dstPos += dstSkip;
                        srcRow = srcPos + srcStride;
                    }
                    srcRow = tileOrigin;
                    rowsInTile = tileHeight;
                }
                break;
            case 6:
                while (rowsLeft > 0) {
                    int rows = rowsInTile;
                    if (rows > rowsLeft) {
                        rows = rowsLeft;
                    }
                    rowsLeft -= rows;
                    while (--rows >= 0) {
                        int rowEnd = dstPos + width;
                        int span = firstSpan;
                        int srcRowStart = srcRow;
                        int srcPos = srcRow + startX;
                        while (dstPos < rowEnd) {
                            int spanEnd = dstPos + span;
                            if (spanEnd > rowEnd) {
                                spanEnd = rowEnd;
                            }
                            while (dstPos < spanEnd) {
                                dst[dstPos] ^= src[srcPos];
                                dstPos++;
                                srcPos++;
                            }
                            srcPos = srcRowStart;
                            span = tileWidth;
                        }
                        dstPos += dstSkip;
                        srcRow = srcPos + srcStride;
                    }
                    srcRow = tileOrigin;
                    rowsInTile = tileHeight;
                }
                break;
            case 10:
                // Leaves the destination unchanged.
                break;
            case 12:
                while (rowsLeft > 0) {
                    int rows = rowsInTile;
                    if (rows > rowsLeft) {
                        rows = rowsLeft;
                    }
                    rowsLeft -= rows;
                    while (--rows >= 0) {
                        int rowEnd = dstPos + width;
                        int span = firstSpan;
                        int srcRowStart = srcRow;
                        int srcPos = srcRow + startX;
                        while (dstPos < rowEnd) {
                            int spanEnd = dstPos + span;
                            if (spanEnd > rowEnd) {
                                spanEnd = rowEnd;
                            }
                            while (dstPos < spanEnd) {
                                dst[dstPos] = src[srcPos];
                                dstPos++;
                                srcPos++;
                            }
                            srcPos = srcRowStart;
                            span = tileWidth;
                        }
                        dstPos += dstSkip;
                        srcRow = srcPos + srcStride;
                    }
                    srcRow = tileOrigin;
                    rowsInTile = tileHeight;
                }
                break;
            default:
                while (rowsLeft > 0) {
                    int rows = rowsInTile;
                    if (rows > rowsLeft) {
                        rows = rowsLeft;
                    }
                    rowsLeft -= rows;
                    while (--rows >= 0) {
                        int rowEnd = dstPos + width;
                        int span = firstSpan;
                        int srcRowStart = srcRow;
                        int srcPos = srcRow + startX;
                        while (dstPos < rowEnd) {
                            int spanEnd = dstPos + span;
                            if (spanEnd > rowEnd) {
                                spanEnd = rowEnd;
                            }
                            while (dstPos < spanEnd) {
                                dst[dstPos] = binaryRop(op, dst[dstPos], src[srcPos]);
                                dstPos++;
                                srcPos++;
                            }
                            srcPos = srcRowStart;
                            span = tileWidth;
                        }
                        dstPos += dstSkip;
                        srcRow = srcPos + srcStride;
                    }
                    srcRow = tileOrigin;
                    rowsInTile = tileHeight;
                }
                break;
        }
    }

    /**
     * Fills a destination rectangle with a source tile, skipping source pixels whose
     * masked value equals the masked key.
     */
    public static void tileInts(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int tileWidth, int tileHeight, int srcStride, int key, int keyMask, int startX,
            int startY) {
        int rowsLeft = height;
        int dstSkip = dstStride - width;
        int dstPos = dstY * dstStride + dstX;
        int tileOrigin = srcY * srcStride + srcX;
        int srcRow = tileOrigin + startY * srcStride;
        int firstSpan = tileWidth - startX;
        int rowsInTile = tileHeight - startY;
        // Only the bits in keyMask are compared: a tile pixel is skipped when its masked bits
        // equal key & keyMask.
        int maskedKey = key & keyMask;
        while (rowsLeft > 0) {
            int rows = rowsInTile;
            if (rows > rowsLeft) {
                rows = rowsLeft;
            }
            rowsLeft -= rows;
            while (--rows >= 0) {
                int rowEnd = dstPos + width;
                int span = firstSpan;
                int srcRowStart = srcRow;
                int srcPos = srcRow + startX;
                while (dstPos < rowEnd) {
                    int spanEnd = dstPos + span;
                    if (spanEnd > rowEnd) {
                        spanEnd = rowEnd;
                    }
                    for (; dstPos < spanEnd; dstPos++) {
                        int pixel = src[srcPos++];
                        if ((pixel & keyMask) != maskedKey) {
                            dst[dstPos] = pixel;
                        }
                    }
                    srcPos = srcRowStart;
                    span = tileWidth;
                }
                dstPos += dstSkip;
                srcRow = srcPos + srcStride;
            }
            srcRow = tileOrigin;
            rowsInTile = tileHeight;
        }
    }

    /**
     * Combines destination, source and pattern with a ternary raster operation.
     * Rows are walked backwards when the destination may overlap the source ahead of it.
     */
    public static void blitRegion(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int srcStride, int[] pattern, int patternX, int patternY, int patternStride,
            int op) {
        int rowsLeft = height;
        int dstSkip = dstStride - width;
        int srcSkip = srcStride - width;
        int patternSkip = patternStride - width;
        int dstPos;
        int srcPos;
        int patternPos;
        boolean forward;
        // Backward when the destination is at or after the source in raster order; the pattern is
        // walked the same way.
        if (dstY >= srcY && (dstY != srcY || dstX >= srcX)) {
            dstPos = (dstY + height - 1) * dstStride + dstX + width;
            srcPos = (srcY + height - 1) * srcStride + srcX + width;
            patternPos = (patternY + height - 1) * patternStride + patternX + width;
            forward = false;
        } else {
            dstPos = dstY * dstStride + dstX;
            srcPos = srcY * srcStride + srcX;
            patternPos = patternY * patternStride + patternX;
            forward = true;
        }
        switch (op) {
            case 108:
                if (forward) {
                    while (--rowsLeft >= 0) {
                        int rowEnd = dstPos + width;
                        while (dstPos < rowEnd) {
                            // & binds tighter than ^, so this is (dst & pattern) ^ src, code 108.
                            dst[dstPos] = dst[dstPos] & pattern[patternPos] ^ src[srcPos];
                            dstPos++;
                            srcPos++;
                            patternPos++;
                        }
                        dstPos += dstSkip;
                        srcPos += srcSkip;
                        patternPos += patternSkip;
                    }
                    break;
                }
                while (--rowsLeft >= 0) {
                    int rowEnd = dstPos - width;
                    while (dstPos > rowEnd) {
                        dstPos--;
                        srcPos--;
                        patternPos--;
                        dst[dstPos] = dst[dstPos] & pattern[patternPos] ^ src[srcPos];
                    }
                    dstPos -= dstSkip;
                    srcPos -= srcSkip;
                    patternPos -= patternSkip;
                }
                break;
            default:
                if (forward) {
                    while (--rowsLeft >= 0) {
                        int rowEnd = dstPos + width;
                        while (dstPos < rowEnd) {
                            // Every other code through ternaryRop with destination, source and
                            // pattern.
                            dst[dstPos] = ternaryRop(op, dst[dstPos], src[srcPos], pattern[patternPos]);
                            dstPos++;
                            srcPos++;
                            patternPos++;
                        }
                        dstPos += dstSkip;
                        srcPos += srcSkip;
                        patternPos += patternSkip;
                    }
                    break;
                }
                while (--rowsLeft >= 0) {
                    int rowEnd = dstPos - width;
                    while (dstPos > rowEnd) {
                        dstPos--;
                        srcPos--;
                        patternPos--;
                        dst[dstPos] = ternaryRop(op, dst[dstPos], src[srcPos], pattern[patternPos]);
                    }
                    dstPos -= dstSkip;
                    srcPos -= srcSkip;
                    patternPos -= patternSkip;
                }
                break;
        }
    }

    /**
     * Copies source pixels to the destination except those whose masked value equals
     * the masked key. Rows are walked backwards when the regions may overlap.
     */
    public static void blitRect(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int srcStride, int key, int keyMask) {
        int rowsLeft = height;
        int dstSkip = dstStride - width;
        int srcSkip = srcStride - width;
        // Only the bits in keyMask are compared against the key.
        int maskedKey = key & keyMask;
        // Same overlap rule as blitRegion: backward when the destination is at or after the source
        // in raster order.
        if (dstY >= srcY && (dstY != srcY || dstX >= srcX)) {
            int dstPos = (dstY + height - 1) * dstStride + dstX + width;
            int srcPos = (srcY + height - 1) * srcStride + srcX + width;
            while (--rowsLeft >= 0) {
                int rowEnd = dstPos - width;
                while (dstPos > rowEnd) {
                    dstPos--;
                    srcPos--;
                    int pixel = src[srcPos];
                    if ((pixel & keyMask) != maskedKey) {
                        dst[dstPos] = pixel;
                    }
                }
                dstPos -= dstSkip;
                srcPos -= srcSkip;
            }
            return;
        }
        int dstPos = dstY * dstStride + dstX;
        int srcPos = srcY * srcStride + srcX;
        while (--rowsLeft >= 0) {
            int rowEnd = dstPos + width;
            for (; dstPos < rowEnd; dstPos++) {
                int pixel = src[srcPos++];
                if ((pixel & keyMask) != maskedKey) {
                    dst[dstPos] = pixel;
                }
            }
            dstPos += dstSkip;
            srcPos += srcSkip;
        }
    }

    /**
     * Copies a source rectangle to the destination, starting at (wrapX, wrapY) within the
     * source and wrapping around to its left and top edges.
     */
    public static void copyIntWrapped(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int srcStride, int wrapX, int wrapY) {
        // Width of the first pass: source columns wrapX to width - 1.
        int spanWidth = width - wrapX;
        int dstColumn = 0;
        int srcColumn = wrapX;
        while (true) {
            int row = wrapY;
            int dstPos = dstY * dstStride + dstX + dstColumn;
            int srcPos = (srcY + wrapY) * srcStride + srcX + srcColumn;
            while (row < height) {
                System.arraycopy(src, srcPos, dst, dstPos, spanWidth);
                row++;
                dstPos += dstStride;
                srcPos += srcStride;
            }
            if (wrapY > 0) {
                int wrappedRow = 0;
                int wrappedSrcPos = srcY * srcStride + srcX + srcColumn;
                while (wrappedRow < wrapY) {
                    System.arraycopy(src, wrappedSrcPos, dst, dstPos, spanWidth);
                    wrappedRow++;
                    dstPos += dstStride;
                    wrappedSrcPos += srcStride;
                }
            }
            // The second pass has srcColumn 0, and with wrapX 0 so did the first, so the loop
            // ends.
            if (srcColumn == 0) {
                return;
            }
            // Second pass copies the wrapped-around left part of the source.
            dstColumn = spanWidth;
            spanWidth = wrapX;
            srcColumn = 0;
        }
    }

    /**
     * Fills a destination rectangle with a source tile: copies one tile, then doubles
     * it horizontally and repeats the filled rows vertically.
     */
    public static void repeatIntTile(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int tileWidth, int tileHeight, int srcStride) {
        int dstOrigin = dstY * dstStride + dstX;
        int srcOrigin = srcY * srcStride + srcX;
        // At most one tile height and width are read from src; the rest is copied inside dst.
        int rows = height <= tileHeight ? height : tileHeight;
        int rowsLeft = rows;
        int srcPos = srcOrigin;
        int dstPos = dstOrigin;
        int span = width <= tileWidth ? width : tileWidth;
        while (--rowsLeft >= 0) {
            System.arraycopy(src, srcPos, dst, dstPos, span);
            srcPos += srcStride;
            dstPos += dstStride;
        }
        int filled = span;
        // Doubles the filled width per pass; a copy never overlaps its source since span never
        // exceeds filled.
        while (filled < width) {
            if (filled + span > width) {
                span = width - filled;
            }
            int fromPos = dstOrigin;
            int toPos = dstOrigin + filled;
            int rowCount = rows;
            while (--rowCount >= 0) {
                System.arraycopy(dst, fromPos, dst, toPos, span);
                toPos += dstStride;
                fromPos += dstStride;
            }
            filled += span;
            span <<= 1;
        }
        if (height > tileHeight) {
            // Distance between copies of the same tile row.
            int blockStep = dstStride * tileHeight;
            int fromRow = dstOrigin;
            int end = height * dstStride + dstOrigin;
            while (--tileHeight >= 0) {
                for (int toRow = fromRow + blockStep; toRow < end; toRow += blockStep) {
                    System.arraycopy(dst, fromRow, dst, toRow, width);
                }
                fromRow += dstStride;
            }
        }
    }

    /**
     * Draws a line from (x0, y0) to (x1, y1), clipped to the given rectangle, combining
     * each pixel with the color by the given raster operation.
     */
    public static void drawIntLine(int x0, int y0, int x1, int y1, int clipLeft, int clipTop, int clipRight,
            int clipBottom, int[] dst, int stride, int color, int op, int orMask) {
        // Same clipping and walk as drawLine on ints with stride elements per row; orMask is ORed
        // into every pixel written by the XOR and binaryRop paths, not by the plain copy.
        int dx = x1 - x0;
        int dy = y1 - y0;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        boolean steep = isGreater(absDx, absDy);
        if (steep) {
            // Swap axes so that the major axis is always x.
            int swapX0 = x0;
            x0 = y0;
            y0 = swapX0;
            int swapX1 = x1;
            x1 = y1;
            y1 = swapX1;
            int swapLeft = clipLeft;
            clipLeft = clipTop;
            clipTop = swapLeft;
            int swapRight = clipRight;
            clipRight = clipBottom;
            clipBottom = swapRight;
            int swapDx = dx;
            dx = dy;
            dy = swapDx;
            int swapAbsDx = absDx;
            absDx = absDy;
            absDy = swapAbsDx;
        }
        int startX = x0;
        int startY = y0;
        int endX = x1;
        int endY = y1;
        int stepX;
        if (x0 <= x1) {
            stepX = 1;
            if (x0 < clipLeft) {
                x0 = clipLeft;
            }
            if (x1 > clipRight) {
                x1 = clipRight;
            }
            if (x0 > x1) {
                return;
            }
        } else {
            stepX = -1;
            if (x0 > clipRight) {
                x0 = clipRight;
            }
            if (x1 < clipLeft) {
                x1 = clipLeft;
            }
            if (x0 < x1) {
                return;
            }
        }
        int clippedStartY = x0 != startX ? scaledDivide(dx, dy, x0 - startX) + startY : startY;
        int clippedEndY = x1 != endX ? scaledDivide(dx, dy, x1 - startX) + startY : endY;
        int stepY;
        if (y0 <= y1) {
            stepY = 1;
            if (y0 < clippedStartY) {
                y0 = clippedStartY;
            }
            if (y1 > clippedEndY) {
                y1 = clippedEndY;
            }
            if (y0 < clipTop) {
                y0 = clipTop;
            }
            if (y1 > clipBottom) {
                y1 = clipBottom;
            }
            if (y0 > y1) {
                return;
            }
        } else {
            stepY = -1;
            if (y0 > clippedStartY) {
                y0 = clippedStartY;
            }
            if (y1 < clippedEndY) {
                y1 = clippedEndY;
            }
            if (y0 > clipBottom) {
                y0 = clipBottom;
            }
            if (y1 < clipTop) {
                y1 = clipTop;
            }
            if (y0 < y1) {
                return;
            }
        }
        if (y0 != startY) {
            x0 = scaledDivideRounded(dx, dy, y0 - stepY - startY) + stepX + startX;
            if (startX <= endX) {
                if (x0 < clipLeft) {
                    x0 = clipLeft;
                }
            } else if (x0 > clipRight) {
                x0 = clipRight;
            }
        }
        if (y1 != endY) {
            x1 = scaledDivideRounded(dx, dy, y1 - startY) + startX;
            if (startX <= endX) {
                if (x1 > clipRight) {
                    x1 = clipRight;
                }
            } else if (x1 < clipLeft) {
                x1 = clipLeft;
            }
        }
        int stopX = x1 + stepX;
        if (startX != endX && x1 == endX) {
            stopX -= stepX;
        }
        int stopY = startX != endX ? scaledDivide(dx, dy, stopX - startX) + startY : y1;
        int majorStep;
        int minorStep;
        int pos;
        int endPos;
        if (steep) {
            majorStep = stepX * stride;
            minorStep = stepY;
            pos = x0 * stride + y0;
            endPos = stopX * stride + stopY;
        } else {
            majorStep = stepX;
            minorStep = stepY * stride;
            pos = y0 * stride + x0;
            endPos = stopY * stride + stopX;
        }
        // Tie threshold chosen by signTest as in drawLine.
        int threshold = signTest(dy) ? absDx - 1 : absDx;
        int error;
        if (absDx != 0 && startX != x0) {
            error = absDy * Math.abs(startX - x0) % absDx;
            if (error << 1 > threshold) {
                error -= absDx;
            }
        } else {
            error = 0;
        }
        if (op == 12) {
            for (; pos != endPos; pos += majorStep) {
                dst[pos] = color;
                error += absDy;
                if (error << 1 > threshold) {
                    pos += minorStep;
                    error -= absDx;
                }
            }
            return;
        }
        if (op == 6) {
            for (; pos != endPos; pos += majorStep) {
                // | binds looser than ^, so this is (dst ^ color) | orMask.
                dst[pos] = dst[pos] ^ color | orMask;
                error += absDy;
                if (error << 1 > threshold) {
                    pos += minorStep;
                    error -= absDx;
                }
            }
            return;
        }
        for (; pos != endPos; pos += majorStep) {
            dst[pos] = binaryRop(op, dst[pos], color) | orMask;
            error += absDy;
            if (error << 1 > threshold) {
                pos += minorStep;
                error -= absDx;
            }
        }
    }

    /*
     * Ellipse and span drawing routines, which write into int arrays through a
     * binary raster operation (binaryRop).
     */
    /*
     * Fills the rows y1..y2 of a spans table. Each row holds an edge count followed
     * by up to x2 edge entries: the x position in the high 16 bits, flags in the low
     * bits (2 = edge is skipped, 4 = edge raises the winding count, else lowers it).
     * The edges of each row are sorted before filling.
     */
    public static void drawSpans(int[] spans, int y1, int y2, int x2, int clipX1, int clipX2,
            int[] pm, int stride, int fgPixel, int rop, int windingRule, int base) {
        // Even-odd or non-zero fill of int rows; base is ORed into pixels written by the XOR and
        // binaryRop paths, not by the copy.
        int start = 0;
        int spanLength = x2 + 1;
        int spanCount;
        int[] xSorted = new int[x2];
        boolean edd = (windingRule != 2); // 2 selects the non-zero winding rule

        int rowOffset = y1 * stride;

        for (int y = y1; y <= y2; y++, start += spanLength, rowOffset += stride) {
            spanCount = spans[start];
            // A count above x2 would not fit xSorted, so Error is thrown.
            if (spanCount > x2) throw new Error();
            int end = start + 1 + spanCount;
            int count = 0;

            for (int s = start + 1; s < end; s++) {
                int x = spans[s];
                int i = 0;
                for (; i < count; i++) {
                    // Inserts before the first larger packed value; i == count afterwards means
                    // none was larger and the entry goes at the end.
                    if (x < xSorted[i]) {
                        for (int j = count; j > i; j--) {
                            xSorted[j] = xSorted[j-1];
                        }
                        xSorted[i] = x;
                        count++;
                        break;
                    }
                }
                if (i == count) {
                    xSorted[count++] = x;
                }
            }

            if (edd) {
                int i = 0;
                pairs:
                while (i < count) {
                    int ptr;
                    int left;
                    do {
                        ptr = xSorted[i++];
                        left = ptr >> 16;
                        // A left edge that is the row's last entry ends the row.
                        if (i >= count) {
                            break pairs;
                        }
                    } while ((ptr & 2) != 0);
                    int right;
                    do {
                        if (i >= count) {
                            throw new Error();
                        }
                        ptr = xSorted[i++];
                        right = ptr >> 16;
                    } while ((ptr & 2) != 0);
                    if (left < clipX1) {
                        left = clipX1;
                    }
                    if (right > clipX2) {
                        // The right end is exclusive, so clipX2 + 1 still fills clipX2.
                        right = clipX2 + 1;
                    }
                    if (left < right) {
                        int d = rowOffset + left;
                        int e = rowOffset + right;
                        switch(rop) {
                            case 6: // xor
                                while (d < e) {
                                    pm[d] ^= fgPixel;
                                    pm[d] |= base;
                                    d++;
                                }
                                break;
                            case 12: // copy
                                while (d < e) {
                                    pm[d++] = fgPixel;
                                }
                                break;
                            default:
                                while (d < e) {
                                    pm[d] = binaryRop(rop, pm[d], fgPixel);
                                    pm[d] |= base;
                                    d++;
                                }
                                break;
                        }
                    }
                }
            } else { // nonz
                int windingCount = 0;
                int left = 0;
                int i = 0;
                while (i < count) {
                    int ptr = xSorted[i++];
                    int right = ptr >> 16;
                    if ((ptr & 2) != 0) {
                        continue;
                    }
                    // Fills from the previous edge to this one while the winding count is
                    // non-zero.
                    if (windingCount != 0) {
                        if (left < clipX1) {
                            left = clipX1;
                        }
                        if (right > clipX2) {
                            right = clipX2 + 1;
                        }
                        if (left < right) {
                            int d = rowOffset + left;
                            int e = rowOffset + right;
                            switch(rop) {
                                case 6: // xor
                                    while (d < e) {
                                        pm[d] ^= fgPixel;
                                        pm[d] |= base;
                                        d++;
                                    }
                                    break;
                                case 12: // copy
                                    while (d < e) {
                                        pm[d++] = fgPixel;
                                    }
                                    break;
                                default:
                                    while (d < e) {
                                        pm[d] = binaryRop(rop, pm[d], fgPixel);
                                        pm[d] |= base;
                                        d++;
                                    }
                                    break;
                            }                        
                        }
                    }
                    if ((ptr & 4) != 0) {
                        windingCount++;
                    } else {
                        windingCount--;
                    }
                    // The next span starts where this edge lies.
                    left = right;
                }
            }
        }
    }

    /*
     * Same as drawSpans, but the pixels combined into the destination come from a
     * source bitmap that repeats vertically every heightSrc rows.
     */
    public static void drawSpansFromSource(
            int[] spans, int y1, int y2, int x2, int clipX1, int clipX2,
            int[] pmDest, int strideDest,
            int[] pmSrc, int strideSrc, int heightSrc, int xs, int ys,
            int rop, int windingRule, int base) {
        int start = 0;
        int spanLength = x2 + 1;
        int spanCount;
        int[] xSorted = new int[x2];
        boolean edd = (windingRule != 2); // 2 selects the non-zero winding rule
        int rowOffset = y1 * strideDest;
        // Source row for the first scanline, counted from ys and wrapped at heightSrc.
        int rowSrcOffset = ((y1 - ys) % heightSrc) * strideSrc;
        int sourceSize = strideSrc * heightSrc;

        for (int y = y1; y <= y2; y++, start += spanLength, rowOffset += strideDest) {
            int s;
            spanCount = spans[start];
            if (spanCount > x2) throw new Error();
            int end = start + 1 + spanCount;
            int count = 0;

            for (s = start + 1; s < end; s++) {
                int x = spans[s];
                int i = 0;
                for (; i < count; i++) {
                    if (x < xSorted[i]) {
                        for (int j = count; j > i; j--) {
                            xSorted[j] = xSorted[j-1];
                        }
                        xSorted[i] = x;
                        count++;
                        break;
                    }
                }
                if (i == count) {
                    xSorted[count++] = x;
                }
            }

            if (edd) {
                int i = 0;
                pairs:
                while (i < count) {
                    int ptr;
                    int left;
                    do {
                        ptr = xSorted[i++];
                        left = ptr >> 16;
                        if (i >= count) {
                            break pairs;
                        }
                    } while ((ptr & 2) != 0);
                    int right;
                    do {
                        if (i >= count) {
                            throw new Error();
                        }
                        ptr = xSorted[i++];
                        right = ptr >> 16;
                    } while ((ptr & 2) != 0);
                    if (left < clipX1) {
                        left = clipX1;
                    }
                    if (right > clipX2) {
                        right = clipX2 + 1;
                    }
                    if (left < right) {
                        int d = rowOffset + left;
                        // Source column is the distance from xs, without horizontal wrap.
                        int ds = rowSrcOffset + (left - xs);
                        int e = rowOffset + right;
                        switch(rop) {
                            case 6: // xor
                                while (d < e) {
                                    pmDest[d] ^= pmSrc[ds];
                                    pmDest[d] |= base;
                                    d++; ds++;
                                }
                                break;
                            case 12: // copy
                                while (d < e) {
                                    pmDest[d] = pmSrc[ds];
                                    d++; ds++;
                                }
                                break;
                            default:
                                while (d < e) {
                                    pmDest[d] = binaryRop(rop, pmDest[d], pmSrc[ds]);
                                    pmDest[d] |= base;
                                    d++; ds++;
                                }
                                break;
                        }
                    }
                }
            } else { // nonz
                int windingCount = 0;
                int left = 0;
                int i = 0;
                while (i < count) {
                    int ptr = xSorted[i++];
                    int right = ptr >> 16;
                    if ((ptr & 2) != 0) {
                        continue;
                    }
                    if (windingCount != 0) {
                        if (left < clipX1) {
                            left = clipX1;
                        }
                        if (right > clipX2) {
                            right = clipX2 + 1;
                        }
                        if (left < right) {
                            int d = rowOffset + left;
                            int ds = rowSrcOffset + (left - xs);
                            int e = rowOffset + right;
                            
                            switch(rop) {
                                case 6: // xor
                                    while (d < e) {
                                        pmDest[d] ^= pmSrc[ds];
                                        pmDest[d] |= base;
                                        d++; ds++;
                                    }
                                    break;
                                case 12: // copy
                                    while (d < e) {
                                        pmDest[d] = pmSrc[ds];
                                        d++; ds++;
                                    }
                                    break;
                                default:
                                    while (d < e) {
                                        pmDest[d] = binaryRop(rop, pmDest[d], pmSrc[ds]);
                                        pmDest[d] |= base;
                                        d++; ds++;
                                    }
                                    break;
                            }
                        }
                    }
                    if ((ptr & 4) != 0) {
                        windingCount++;
                    } else {
                        windingCount--;
                    }
                    left = right;
                }
            }
            rowSrcOffset += strideSrc;
            // Wraps to the source's first row.
            if (rowSrcOffset == sourceSize) {
                rowSrcOffset = 0;
            }
        }
    }

    public static void drawEllipse(int left0, int top0, int right0, int bottom0,
            int clipLeft, int clipTop, int clipRight, int clipBottom,
            int[] pm, int strideBytes, int fgPixel, int op, boolean skipFirst, int base) {

        // Midpoint ellipse walk on doubled coordinates, so that odd sized ellipses
        // keep an exact centre. skipFirst == false plots the outline only,
        // skipFirst == true fills the ellipse.
        int x0 = right0 - left0;
        // Box width and height; right and bottom are reused below as the doubled centre
        // coordinates.
        int y0 = bottom0 - top0;
        int right = (left0 << 1) + x0; // doubled centre x
        int bottom = (top0 << 1) + y0; // doubled centre y

        // Half the squared extents, at least 1, as in the other ellipse routines.
        int d0 = x0*x0 >> 1;
        if (d0 == 0) {
            d0 = 1;
        }
        int d1 = y0*y0 >> 1;
        if (d1 == 0) {
            d1 = 1;
        }

        // First region: one row per step
        int x = x0;
        int y = y0 & 1;
        int inc = (d1 >> 1) * (1 - x0);
        int xInc = d0 >> 1;
        int yInc = 0;
        int dy = d1 * x0 >> 1;
        int dx = 0;
        if (y != 0) {
            dx += (d0 >> 1);
            yInc += (xInc >> 1);
            xInc += (d0 >> 1);
        }
        // Row of the first region's last step; the second region does not draw it again.
        int lastY = -1;
        while (dy >= dx) {
            int x1 = (right - x) >> 1;
            int y1 = (bottom - y) >> 1;
            lastY = y1;
            int x2 = (right + x) >> 1;
            int y2 = (bottom + y) >> 1;

            if (y1 <= clipBottom && x1 <= clipRight && y2 >= clipTop && x2 >= clipLeft) {
                // Outline: up to four points per step, with the same duplicate checks as the byte
                // version; base is ORed into each.
                if (!skipFirst) {
                    if (x1 >= clipLeft) {
                        if (y1 >= clipTop) {
                            int pos = y1*strideBytes + x1;
                            pm[pos] = binaryRop(op, pm[pos], fgPixel);
                            pm[pos] |= base;
                        }
                        if (y2 != y1 && y2 <= clipBottom) {
                            int pos = y2*strideBytes + x1;
                            pm[pos] = binaryRop(op, pm[pos], fgPixel);
                            pm[pos] |= base;
                        }
                    }
                    if (x2 != x1 && x2 <= clipRight) {
                        if (y1 >= clipTop) {
                            int pos = y1*strideBytes + x2;
                            pm[pos] = binaryRop(op, pm[pos], fgPixel);
                            pm[pos] |= base;
                        }
                        if (y2 != y1 && y2 <= clipBottom) {
                            int pos = y2*strideBytes + x2;
                            pm[pos] = binaryRop(op, pm[pos], fgPixel);
                            pm[pos] |= base;
                        }
                    }
                } else {
                    // Draw the line
                    if (x1 < clipLeft) {
                        x1 = clipLeft;
                    }
                    if (x2 > clipRight) {
                        x2 = clipRight;
                    }
                    if (x1 <= x2) {
                        if (y1 >= clipTop) {
                            int pos = y1*strideBytes + x1;
                            int end = pos + (x2 - x1);
                            while (pos <= end) {
                                pm[pos] = binaryRop(op, pm[pos], fgPixel);
                                pm[pos] |= base;
                                pos++;
                            }
                        }
                        if (y2 != y1 && y2 <= clipBottom) {
                            int pos = y2*strideBytes + x1;
                            int end = pos + (x2 - x1);
                            while (pos <= end) {
                                pm[pos] = binaryRop(op, pm[pos], fgPixel);
                                pm[pos] |= base;
                                pos++;
                            }
                        }
                    }
                }
            }

            // One row further out; the span narrows when the error test passes.
            y += 2;
            dx += d0;
            yInc += xInc;
            xInc += d0;
            if (2*yInc + inc > 0) {
                x -= 2;
                dy -= d1;
                yInc += inc;
                inc += d1;
            }
        }

        // Second region: one column per step, a row is drawn whenever y changes
        x = x0 & 1;
        // Second region starts on the top and bottom rows with the narrowest span.
        y = y0;
        xInc = d1 >> 1;
        inc = (d0 >> 1) * (1 - y0);
        yInc = 0;
        dx = 0;
        dy = d0 * y0 >> 1;
        if (x != 0) {
            dx += (d1 >> 1);
            yInc += (xInc >> 1);
            xInc += (d1 >> 1);
        }
        int prevY = y;
        int prevX = x;
        boolean done = dx > dy;
        while (!done) {
            dx += d1;
            yInc += xInc;
            xInc += d1;
            if ((yInc << 1) + inc > 0) {
                y -= 2;
                dy -= d0;
                yInc += inc;
                inc += d0;
            }
            done = dx > dy;

            // Still on the same row: widen the run and draw nothing yet.
            if (prevY == y && !done) {
                x += 2;
                continue;
            }

            int x1 = (right - x) >> 1;
            int y1 = (bottom - prevY) >> 1;
            int x2 = (right + x) >> 1;
            int y2 = (bottom + prevY) >> 1;
            // y1 != lastY keeps the first region's last row from being drawn twice.
            if (y1 <= clipBottom && x1 <= clipRight && y2 >= clipTop && x2 >= clipLeft
                    && y1 != lastY) {
                if (!skipFirst) {
                    // Outline: from x1 to the previous left column, then from the
                    // previous right column to x2
                    if (x1 < clipLeft) {
                        x1 = clipLeft;
                    }
                    int endX = (right - prevX) >> 1;
                    if (endX > clipRight) {
                        endX = clipRight;
                    }
                    if (x1 <= endX) {
                        if (y1 >= clipTop) {
                            int pos = y1*strideBytes + x1;
                            int end = pos + (endX - x1);
                            while (pos <= end) {
                                pm[pos] = binaryRop(op, pm[pos], fgPixel);
                                pm[pos] |= base;
                                pos++;
                            }
                        }
                        if (y2 != y1 && y2 <= clipBottom) {
                            int pos = y2*strideBytes + x1;
                            int end = pos + (endX - x1);
                            while (pos <= end) {
                                pm[pos] = binaryRop(op, pm[pos], fgPixel);
                                pm[pos] |= base;
                                pos++;
                            }
                        }
                    }
                    if (x2 > clipRight) {
                        x2 = clipRight;
                    }
                    int startX = (right + prevX) >> 1;
                    // The right run starts after the left one so no pixel is combined twice.
                    if (startX <= endX) startX = endX + 1;
                    if (startX < clipLeft) startX = clipLeft;
                    if (startX <= x2) {
                        if (y1 >= clipTop) {
                            int pos = y1*strideBytes + startX;
                            int end = pos + (x2 - startX);
                            while (pos <= end) {
                                pm[pos] = binaryRop(op, pm[pos], fgPixel);
                                pm[pos] |= base;
                                pos++;
                            }
                        }
                        if (y2 != y1 && y2 <= clipBottom) {
                            int pos = y2*strideBytes + startX;
                            int end = pos + (x2 - startX);
                            while (pos <= end) {
                                pm[pos] = binaryRop(op, pm[pos], fgPixel);
                                pm[pos] |= base;
                                pos++;
                            }
                        }
                    }
                } else if (x1 <= clipRight) {
                    if (x1 < clipLeft) {
                        x1 = clipLeft;
                    }
                    if (x2 > clipRight) {
                        x2 = clipRight;
                    }
                    if (x1 <= x2) {
                        if (y1 >= clipTop) {
                            int pos = y1*strideBytes + x1;
                            int end = pos + (x2 - x1);
                            while (pos <= end) {
                                pm[pos] = binaryRop(op, pm[pos], fgPixel);
                                pm[pos] |= base;
                                pos++;
                            }
                        }
                        if (y2 != y1 && y2 <= clipBottom) {
                            int pos = y2*strideBytes + x1;
                            int end = pos + (x2 - x1);
                            while (pos <= end) {
                                pm[pos] = binaryRop(op, pm[pos], fgPixel);
                                pm[pos] |= base;
                                pos++;
                            }
                        }
                    }
                }
            }
            // The new row and widened span start the next row's run.
            prevY = y;
            x += 2;
            prevX = x;
        }
    }

    public static void drawPatternSolid(int left0, int top0, int right0, int bottom0,
            int clipLeft, int clipTop, int clipRight, int clipBottom,
            int[] pm, int strideBytes,
            int[] pmSrc, int srcStrideBytes, int heightSrc,
            int op, int base) {

        // Filled ellipse, same walk as drawEllipse; the pixels come from a source
        // bitmap that repeats vertically every heightSrc rows.
        int x0 = right0 - left0;
        // Box extents; the source pixel for (x, y) is row (y - top0) mod heightSrc, column x -
        // left0, without horizontal wrap.
        int y0 = bottom0 - top0;
        int right = (left0 << 1) + x0; // doubled centre x
        int bottom = (top0 << 1) + y0; // doubled centre y

        int d0 = x0*x0 >> 1;
        if (d0 == 0) {
            d0 = 1;
        }
        int d1 = y0*y0 >> 1;
        if (d1 == 0) {
            d1 = 1;
        }

        // First region: one row per step
        int x = x0;
        int y = y0 & 1;
        int inc = (d1 >> 1) * (1 - x0);
        int xInc = d0 >> 1;
        int yInc = 0;
        int dy = d1 * x0 >> 1;
        int dx = 0;
        if (y != 0) {
            dx += (d0 >> 1);
            yInc += (xInc >> 1);
            xInc += (d0 >> 1);
        }
        int lastY = -1;
        while (dy >= dx) {
            int x1 = (right - x) >> 1;
            int y1 = (bottom - y) >> 1;
            lastY = y1;
            int x2 = (right + x) >> 1;
            int y2 = (bottom + y) >> 1;

            if (y1 <= clipBottom && x1 <= clipRight && y2 >= clipTop && x2 >= clipLeft) {
                // Draw the line
                if (x1 < clipLeft) {
                    x1 = clipLeft;
                }
                if (x2 > clipRight) {
                    x2 = clipRight;
                }
                if (x1 <= x2) {
                    if (y1 >= clipTop) {
                        int pos = y1*strideBytes + x1;
                        // Source offset for the top row of the pair.
                        int posSrc = (y1-top0)%heightSrc*srcStrideBytes + (x1-left0);
                        int end = pos + (x2 - x1);
                        while (pos <= end) {
                            pm[pos] = binaryRop(op, pm[pos], pmSrc[posSrc]);
                            pm[pos] |= base;
                            pos++; posSrc++;
                        }
                    }
                    if (y2 != y1 && y2 <= clipBottom) {
                        int pos = y2*strideBytes + x1;
                        // Source offset for the mirrored bottom row.
                        int posSrc = (y2-top0)%heightSrc*srcStrideBytes + (x1-left0);
                        int end = pos + (x2 - x1);
                        while (pos <= end) {
                            pm[pos] = binaryRop(op, pm[pos], pmSrc[posSrc]);
                            pm[pos] |= base;
                            pos++; posSrc++;
                        }
                    }
                }
            }

            y += 2;
            dx += d0;
            yInc += xInc;
            xInc += d0;
            if (2*yInc + inc > 0) {
                x -= 2;
                dy -= d1;
                yInc += inc;
                inc += d1;
            }
        }

        // Second region: one column per step, a row is drawn whenever y changes
        x = x0 & 1;
        y = y0;
        xInc = d1 >> 1;
        inc = (d0 >> 1) * (1 - y0);
        yInc = 0;
        dx = 0;
        dy = d0 * y0 >> 1;
        if (x != 0) {
            dx += (d1 >> 1);
            yInc += (xInc >> 1);
            xInc += (d1 >> 1);
        }
        int prevY = y;
        boolean done = dx > dy;
        while (!done) {
            dx += d1;
            yInc += xInc;
            xInc += d1;
            if ((yInc << 1) + inc > 0) {
                y -= 2;
                dy -= d0;
                yInc += inc;
                inc += d0;
            }
            done = dx > dy;

            // Still on the same row: widen the span and draw nothing yet.
            if (prevY == y && !done) {
                x += 2;
                continue;
            }

            int x1 = (right - x) >> 1;
            int y1 = (bottom - prevY) >> 1;
            int x2 = (right + x) >> 1;
            int y2 = (bottom + prevY) >> 1;
            // y1 != lastY skips the row the first region already filled.
            if (y1 <= clipBottom && x1 <= clipRight && y2 >= clipTop && x2 >= clipLeft
                    && y1 != lastY) {
                if (x1 < clipLeft) {
                    x1 = clipLeft;
                }
                if (x2 > clipRight) {
                    x2 = clipRight;
                }
                if (x1 <= x2) {
                    if (y1 >= clipTop) {
                        int pos = y1*strideBytes + x1;
                        int posSrc = (y1-top0)%heightSrc*srcStrideBytes + (x1-left0);
                        int end = pos + (x2 - x1);
                        while (pos <= end) {
                            pm[pos] = binaryRop(op, pm[pos], pmSrc[posSrc]);
                            pm[pos] |= base;
                            pos++; posSrc++;
                        }
                    }
                    if (y2 != y1 && y2 <= clipBottom) {
                        int pos = y2*strideBytes + x1;
                        int posSrc = (y2-top0)%heightSrc*srcStrideBytes + (x1-left0);
                        int end = pos + (x2 - x1);
                        while (pos <= end) {
                            pm[pos] = binaryRop(op, pm[pos], pmSrc[posSrc]);
                            pm[pos] |= base;
                            pos++; posSrc++;
                        }
                    }
                }
            }
            // The next row's span starts from here; x widens on every step.
            prevY = y;
            x += 2;
        }
    }
}
