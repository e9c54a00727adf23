package hob.rdp;

import app.io.ProtoOutput;

/**
 * Bulk-data decompressor. The low nibble of the descriptor byte selects the
 * format: 0 and 1 are a bit-oriented LZ format with an 8 KiB or 64 KiB
 * history, 2 is a Huffman-coded LZ format with a 64 KiB history, and 3 is a
 * two-level format whose outer stage copies literals and matches within a
 * history of almost 2 MiB.
 *
 * <p>After {@link #inflate} returns 0, the decompressed bytes are found via
 * {@link #getOutputBuffer}, {@link #getOutputStart} and
 * {@link #getOutputLength}. The buffer may be the input itself or one of the
 * internal history buffers, so it is only valid until the next call.
 */
public class InflateDecoder {

    /**
     * Huffman lookup table for literals, end of block and distance codes.
     */
    private static char[] literalTable = null;

    /**
     * Huffman lookup table for match lengths.
     */
    private static char[] distanceTable;

    /**
     * History buffer of the LZ and Huffman formats; their output is written
     * here.
     */
    private byte[] window = new byte[65536];

    /**
     * Current write position within {@link #window} (single-element box, so
     * the static decoders can write the new position back).
     */
    private int[] windowPos;

    /**
     * Single-element boxes receiving the buffer, start and length of the most
     * recently decompressed data.
     */
    private byte[][] outputBuffers;
    private int[] outputStart;
    private int[] outputLength;

    /**
     * The four most recently used distances of the Huffman format; index 4
     * holds the position of the newest one.
     */
    private int[] distanceRing;

    /**
     * History buffer of the outer stage of the two-level format, allocated
     * on first use.
     */
    private byte[] largeWindow = null;

    /** Size of {@link #largeWindow}. */
    private static final int LARGE_WINDOW_TOTAL_SIZE = 2097144;

    /**
     * Current write position within {@link #largeWindow} (single-element box).
     */
    private int[] largeWindowPos;

    public InflateDecoder() {
        windowPos = new int[1];
        largeWindowPos = new int[1];
        outputBuffers = new byte[1][];
        outputStart = new int[1];
        outputLength = new int[1];
    }

    /** See {@link #outputBuffers}. */
    public byte[] getOutputBuffer() { return outputBuffers[0]; }

    /** See {@link #outputStart}. */
    public int getOutputStart() { return outputStart[0]; }

    /** See {@link #outputLength}. */
    public int getOutputLength() { return outputLength[0]; }

    /**
     * Decompresses one packet.
     *
     * @param src
     *     Buffer holding the packet data.
     *
     * @param srcStart
     *     Offset of the packet data within src.
     *
     * @param srcLen
     *     Length of the packet data.
     *
     * @param descriptor
     *     Compression flags; the low nibble selects the format.
     *
     * @return
     *     0 on success, a negative error code otherwise.
     */
    public int inflate(byte[] src, int srcStart, int srcLen, byte descriptor) {
        int result;
        final int ALGO = 0x0F;
        int algo = ALGO & descriptor;

        if (algo == 3) {
            // The data starts with the flags of the outer stage, followed by
            // the flags of the inner LZ stage.
            if (srcLen < 2)
                return -12;
            // The outer-stage flags are read before the inner stage runs, so cfBits always comes
            // from the original packet even when src is replaced below.
            byte cfBits = src[srcStart++];
            byte mlBits = src[srcStart++];
            srcLen -= 2;

            if ((cfBits & 0x10) != 0) {
                // Run the inner LZ stage first; its output feeds the outer stage
                result = inflateLzBlock(src, srcStart, srcLen, mlBits,
                        window, windowPos, outputBuffers, outputStart, outputLength);
                if (result != 0) return result;
                // From here on the outer stage reads the inner stage's output, which may be the
                // history buffer window or the original input when the inner stage passed it
                // through.
                src = outputBuffers[0];
                srcStart = outputStart[0];
                srcLen = outputLength[0];
            }

            // Flushed: restart at the front of the outer history, otherwise
            // make sure the outer history exists
            int hasFlush = descriptor & 0x80;
            // The outer history is allocated before the flush check, so a flush on the very first
            // packet still finds a buffer to write into.
            if (largeWindow == null) {
                largeWindow = new byte[LARGE_WINDOW_TOTAL_SIZE];
            }
            if (hasFlush != 0) {
                largeWindowPos[0] = 0;
            }
            result = inflateRawBlock(src, srcStart, srcLen, cfBits,
                    largeWindow, largeWindowPos, outputBuffers, outputStart, outputLength);
        }
        else if ((algo & 0x0E) != 0) {
            // Huffman-coded format; the tables are built on first use.
            if (distanceRing == null) {
                // The ring starts as all zeros with the newest entry at index 0; the shared static
                // tables are built only once across all decoders.
                distanceRing = new int[5];
                if (literalTable == null)
                    initTables();
            }
            result = inflateHuffmanBlock(src, srcStart, srcLen, descriptor,
                    window, windowPos, outputBuffers, outputStart, outputLength,
                    distanceRing, literalTable, distanceTable);
        }
        else {
            // Bit-oriented LZ format.
            result = inflateLzBlock(src, srcStart, srcLen, descriptor,
                    window, windowPos, outputBuffers, outputStart, outputLength);
        }

        return result;
    }

    /**
     * Returns the total number of symbols counted, which sizes the symbol array that
     * fillSymbolTable fills.
     */
    private static int sumCounts(int[] counts) {
        int sum = 0;
        for (int i = counts.length - 1; i >= 0; i--)
            sum += counts[i];
        return sum;
    }

    /**
     * Fills symbols with one entry per counted symbol: the extra bit count
     * (the index into counts) in the low four bits and a running base value
     * above it.
     */
    private static void fillSymbolTable(int counts[], short[] symbols) {

        int symbolIndex = 0;
        short nextCode = 0;

        // counts[i] symbols use i extra bits
        for (short i = 0; i < counts.length; i++) {
            for (int symbol = counts[i]; symbol != 0; symbol--) {
                // Example: counts {4, 2} give entries 0x00, 0x10, 0x20, 0x30, then the base is
                // halved to 0x20 and the next entries are 0x21 and 0x31.
                symbols[symbolIndex++] = (short) (nextCode | i);
                nextCode += 16;
            }
            // Halving keeps the base aligned for the next extra bit count, because the decoder
            // shifts the base back up by that count.
            nextCode >>>= 1;
        }

    }

    /**
     * Builds a lookup table indexed by the next input bits (least significant
     * bit first). Each entry holds the code length in its top four bits.
     *
     * @param codeRanges
     *            Per code length, the length followed by pairs of first and
     *            last symbol having codes of that length, in ascending order
     *            of length.
     * @param maxCodeValue
     *            The largest symbol.
     * @param destValue
     *            Entry values used for the symbols.
     * @param semanticTable
     *            Whether the symbols are literal/distance-code symbols, whose
     *            entries are derived from the symbol itself.
     * @return
     *            A lookup table of 2^n entries, where n is the code length of
     *            the last range.
     */
    private static char[] buildHuffmanTable(int codeRanges[][],
            int maxCodeValue, short[] destValue, boolean semanticTable) {

        // The first code is always zero
        int code = 0;

        // The length of this table is given by the code length of the last
        // range
        char table[] = new char[1 << codeRanges[codeRanges.length - 1][0]];

        // Build table as dictated by code ranges
        boolean[] processed = new boolean[maxCodeValue + 1];
        for (int rangeIndex = 0; rangeIndex < codeRanges.length; rangeIndex++) {

            int[] codeRange = codeRanges[rangeIndex];
            int codeRangeLength = codeRange.length;

            // Get code length from first constant in range
            int codeLength = codeRange[0];
            // The code length is stored in the top four bits so the decoder knows how many input
            // bits to drop after a lookup.
            short valueShifted = (short) (codeLength << 12);

            // Distance between table entries of the same code
            short shift = (short) (1 << codeLength);

            for (int rangeValueIndex = 1; rangeValueIndex < codeRangeLength; rangeValueIndex += 2) {

                int minCode = codeRange[rangeValueIndex];
                int maxCode = codeRange[rangeValueIndex + 1];

                for (int codeValue = minCode; codeValue <= maxCode; codeValue++) {

                    // A symbol keeps the first code it was given
                    if (processed[codeValue])
                        continue;
                    processed[codeValue] = true;

                    // Calculate code value
                    char value;

                    if (semanticTable) {

                        if (codeValue <= 256)
                            value = (char) codeValue;
                        else if (codeValue < 289) {
                            // Symbols 257 to 288 map to the base values in destValue starting at
                            // index 0, so symbol 257 uses destValue[0].
                            value = (char) (LITERAL_LEADING_BITS | destValue[codeValue
                                    - LITERAL_LENGTH_BASE]);
                        }
                        else if (codeValue < 293) {
                            // The low bits hold 0 to 3, the slot offset from the newest ring
                            // entry.
                            value = (char) (SHORT_LENGTH_BASE | codeValue - 289);
                        }
                        else {
                            // Symbols above 292 get kind 8, which the decoder turns into error
                            // -17.
                            value = (char) (LONG_LENGTH_BASE | codeValue);
                        }

                        value |= valueShifted;
                    }
                    else
                        value = (char) (destValue[codeValue] | valueShifted);

                    // Fill every entry whose low bits equal the code
                    for (int i = code; i < table.length; i += shift)
                        table[i] = value;

                    // Advance to the next code in bit-reversed order
                    int mask = shift >> 1;
                    // Finds the highest set bit below the code length that is clear, counting from
                    // the top, so codes are numbered in bit-reversed order.
                    while ((code & mask) != 0) {
                        mask >>= 1;
                    }

                    // Example with code length 2: code 0 becomes 2, then 1, then 3; after the last
                    // code the shift mask brings it back to 0.
                    code = (code | mask) + (mask << 1) & ~shift;

                }

            } // end for (range subset)

        } // end for (ranges)

        return table;

    }

    /**
     * Populates the global literalTable and distanceTable with the Huffman
     * lookup tables of the Huffman-coded format.
     */
    private static void initTables() {

        // ----------------------------------------
        // Init literal table
        // ----------------------------------------

        // Number of distance codes per extra bit count
        int litLenCounts[] = { 0x0004, 0x0002, 0x0002, 0x0002, 0x0002, 0x0002, 0x0002, 0x0002,
                0x0002, 0x0002, 0x0002, 0x0002, 0x0002, 0x0002, 0x0002, 0x0001 };
        // litLenCounts sums to 33, so the array has one base value per symbol 257 to 289.
        short litLenSymbols[] = new short[sumCounts(litLenCounts)];

        fillSymbolTable(litLenCounts, litLenSymbols);

        // Code length followed by the symbol ranges of that length
        int literalCodeRanges[][] = { { 5, 267, 267, 271, 271, 273, 273, 289, 289 },
                { 6, 0,
                        2, 263, 287, 290, 290 },
                { 7, 3, 10,
                        128, 128, 255, 255, 258, 259, 261, 262, 291, 292 },
                { 8, 11, 17,
                        19, 19, 24, 25, 32, 32, 64, 64, 96, 96, 240, 240, 254, 254, 288, 288 },
                { 9, 18, 34,
                        36, 42, 44, 44, 48, 49, 51, 51, 53, 53, 55, 57, 60, 60, 62, 68, 72, 73, 80,
                        81, 89, 89, 112, 112, 120, 120, 127, 130, 132, 132, 136, 136, 144, 144, 192,
                        192, 198, 198, 204, 204, 208, 208, 224, 224, 238, 238, 241, 242, 244, 244,
                        248, 248, 252, 253 },
                { 10, 35, 170,
                        172, 177, 179, 251, 260, 260 },
                { 11, 178, 178 },
                { 13, 171, 293 }
        };

        // The longest literal code is 13 bits, so the table has 8192 entries and the decoder
        // indexes it with the low 13 bits of the bit buffer.
        literalTable = buildHuffmanTable(literalCodeRanges, 293, litLenSymbols, true);

        // ----------------------------------------
        // Init distance table
        // ----------------------------------------

        // Number of length codes per extra bit count
        int distCounts[] = { 8, 4, 4, 4, 4, 0, 2, 0, 2 };

        // distCounts sums to 30, so the last two of the 32 entries stay 0.
        short distSymbols[] = new short[32];
        fillSymbolTable(distCounts, distSymbols);

        // Override the entries of symbols 28 and 29
        distSymbols[distSymbols.length - 4] = 14;
        distSymbols[distSymbols.length - 3] = 14;

        // Code length followed by the symbol ranges of that length
        int distanceCodeRanges[][] = { { 2, 1, 1 }, { 3, 2, 2, 4, 4 }, { 4, 0, 6, 8, 8 },
                { 5, 7, 10 }, { 6, 11, 12 }, { 7, 13, 14, 16, 16 }, { 8, 15, 18, 21, 21 },
                { 9, 19, 31 } };

        // The longest length code is 9 bits, so the table has 512 entries and the decoder masks
        // the bit buffer with 0x1FF.
        distanceTable = buildHuffmanTable(distanceCodeRanges, 31, distSymbols, false);

    }

    /**
     * Decompresses the bit-oriented LZ format, appending the result to the
     * data already within the given history buffer. Bits 0-3 of ch select an
     * 8 KiB (0) or 64 KiB (1) history.
     *
     * @return
     *     0 on success, -1 if a buffer is missing, another negative code on
     *     malformed input.
     */
    private static int inflateLzBlock(byte src[], int offset, int len, byte ch,
            byte[] window, int[] windowPos, byte[][] outputBuffers, int[] outputStart,
            int[] outputLength) {

        // Null checks come first so no output box is touched when a buffer is missing.
        if (src == null || window == null || windowPos == null || outputBuffers == null || outputStart == null || outputLength == null)
            return -1;

        // Not compressed: the input itself is the output
        if ((ch & 0x20) == 0) {
            // Uncompressed data is returned in place and the history is left unchanged.
            outputBuffers[0] = src;
            outputStart[0] = offset;
            outputLength[0] = len;
            return 0;
        }

        byte compLevel = (byte) (ch & 0x0F);
        // Only levels 0 and 1 are accepted; other values return -11.
        if (compLevel > 1)
            return -11;

        int windowSize;
        if (compLevel == 0) {
            windowSize = 8192;
        }
        else
            windowSize = 65536;

        // The output boxes are reset before any error can occur, so a failed call reports an empty
        // result in window.
        outputBuffers[0] = window;
        outputStart[0] = 0;
        outputLength[0] = 0;

        // Flushed: clear the history and start at its front
        boolean shouldFlush = (ch & 0x80) != 0;
        if (shouldFlush) {

            // Only the part of the history the level uses is cleared: 8192 bytes at level 0, 65536
            // at level 1.
            ProtoOutput.zeroFill(window, 0, windowSize);
            windowPos[0] = 0;

        }

        // Restart at the front of the history
        if ((ch & 0x40) != 0)
            windowPos[0] = 0;

        // New output is appended after the bytes already in the history, so later matches can copy
        // from earlier packets.
        int windowIndex = windowPos[0];
        int startIndex = windowIndex;
        outputStart[0] = startIndex;

        if (len == 0)
            return 0;

        // Bit buffer, most significant bit first
        int bitCount = 0;
        int bitBuf = 0;
        while (true) {

            // If no bits remain, load next byte
            if (bitCount == 0) {

                if (len != 0) {
                    // Bits are kept left-aligned in bitBuf, with the next bit to read in bit 31.
                    bitBuf = (0xFF & src[offset++]) << 24;
                    bitCount = 8;
                    len--;
                }

                // Otherwise, the input is exhausted
                else
                    break;

            }

            // A leading 0 bit introduces a literal below 0x80
            if ((bitBuf & 0x80000000) == 0) {

                // A literal needs the 0 prefix plus 7 data bits, so 8 bits must be buffered.
                if (bitCount < 8) {
                    if (len == 0) {
                        // Only zero padding may remain
                        if (bitBuf == 0)
                            break;
                        return -2;
                    }
                    bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                    len--;
                    bitCount += 8;
                }

                // Writing past windowSize would overrun the history, so the packet is rejected
                // with -100.
                if (windowIndex >= windowSize)
                    return -100;

                // The top bit is the 0 prefix, so masking with 0x7F leaves the 7 literal bits.
                window[windowIndex++] = (byte) ((bitBuf >> 24) & 0x7F);
                bitBuf <<= 8;
                bitCount -= 8;

            }

            else {

                bitBuf <<= 1;
                bitCount--;
                if (bitCount == 0) {
                    if (len == 0)
                        return -3;

                    bitBuf = (0xFF & src[offset++]) << 24;
                    bitCount = 8;
                    len--;
                }

                // "10" introduces a literal of 0x80 or above
                if ((bitBuf & 0x80000000) == 0) {

                    if (bitCount < 8) {
                        if (len == 0)
                            return -4;
                        bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                        len--;
                        bitCount += 8;
                    }

                    if (windowIndex >= windowSize)
                        return -100;
                    // The prefix has already been consumed, so the next 7 bits form the low part
                    // of a literal from 0x80 to 0xFF.
                    window[windowIndex++] = (byte) (0x80 | ((bitBuf >> 24) & 0xFF));
                    bitBuf <<= 8;
                    bitCount -= 8;

                }

                // "11" introduces a match: distance, then length
                else {

                    bitBuf <<= 1;
                    bitCount--;

                    // The distance prefix needs two more bits
                    if (bitCount < 2) {
                        if (len == 0)
                            return -5;
                        bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                        len--;
                        bitCount += 8;
                    }

                    int distance;

                    if (compLevel == 0) {
                        // 8 KiB history: 6, 8 or 13 distance bits
                        switch ((bitBuf >> 30) & 0x3) {
                            // Prefix 10: 8 distance bits plus 64, covering distances 64 to 319.
                            case 2:
                                bitBuf <<= 2;
                                bitCount -= 2;
                                if (bitCount < 8) {
                                    if (len == 0)
                                        return -6;
                                    bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                                    len--;
                                    bitCount += 8;
                                }
                                distance = ((bitBuf >> 24) & 0xFF) + 64;
                                bitBuf <<= 8;
                                bitCount -= 8;
                                break;
                            // Prefix 11: the two prefix bits stay in the buffer and the mask 0x3F
                            // keeps the 6 bits after them, giving distances 0 to 63.
                            case 3:
                                if (bitCount < 8) {
                                    if (len == 0)
                                        return -6;
                                    bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                                    len--;
                                    bitCount += 8;
                                }
                                distance = ((bitBuf >> 24) & 0x3F);
                                bitBuf <<= 8;
                                bitCount -= 8;
                                break;
                            default:
                                // Prefix 0x: the prefix bit is read along with the 13 distance
                                // bits, so 14 bits are needed.
                                while (bitCount < 14) {
                                    if (len == 0)
                                        return -6;
                                    bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                                    len--;
                                    bitCount += 8;
                                }
                                // After the 0 prefix bit the 13 distance bits start at 320,
                                // covering 320 to 8511.
                                distance = (bitBuf >> 18) + 256 + 64;
                                bitBuf <<= 14;
                                bitCount -= 14;
                                break;
                        }
                    }
                    else {
                        // 64 KiB history: 6, 8, 11 or 16 distance bits
                        switch ((bitBuf >> 30) & 0x3) {
                            case 2:
                                bitBuf <<= 2;
                                bitCount -= 2;
                                while (bitCount < 11) {
                                    if (len == 0)
                                        return -6;
                                    bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                                    len--;
                                    bitCount += 8;
                                }
                                // 11 distance bits plus 320, covering 320 to 2367.
                                distance = ((bitBuf >> 21) & 0x7FF) + 256 + 64;
                                bitBuf <<= 11;
                                bitCount -= 11;
                                break;
                            case 3:
                                bitBuf <<= 2;
                                bitCount -= 2;
                                if (bitCount < 1) {
                                    if (len == 0)
                                        return -6;
                                    bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                                    len--;
                                    bitCount += 8;
                                }
                                // The next bit selects 6 or 8 distance bits
                                if ((bitBuf & 0x80000000) != 0) {
                                    if (bitCount < 7) {
                                        if (len == 0)
                                            return -4;
                                        bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                                        len--;
                                        bitCount += 8;
                                    }
                                    distance = (bitBuf >> 25) & 0x3F;
                                    bitBuf <<= 7;
                                    bitCount -= 7;
                                }
                                else {
                                    if (bitCount < 9) {
                                        if (len == 0)
                                            return -6;
                                        bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                                        len--;
                                        bitCount += 8;
                                    }
                                    // 8 distance bits plus 64, covering 64 to 319.
                                    distance = (bitBuf >> 23) + 64;
                                    bitBuf <<= 9;
                                    bitCount -= 9;
                                }
                                break;
                            default:
                                while (bitCount < 17) {
                                    if (len == 0)
                                        return -6;
                                    bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                                    len--;
                                    bitCount += 8;
                                }
                                // The 0 prefix bit makes the top of the 17 bits zero, so distance
                                // = 16 bits + 2368, covering 2368 to 67903.
                                distance = (bitBuf >> 15) + 2368;
                                bitBuf <<= 17;
                                bitCount -= 17;
                                break;
                        }
                    }

                    // If no bits remain, load next byte
                    if (bitCount == 0) {
                        if (len == 0)
                            return -7;
                        bitBuf = (0xFF & src[offset++]) << 24;
                        bitCount = 8;
                        len--;
                    }

                    // Pull length bits off input
                    int length;

                    // A leading 1 bit starts a run of 1 bits giving the
                    // number of length bits
                    if ((bitBuf & 0x80000000) != 0) {

                        int lengthBits;
                        if (compLevel != 0) {
                            lengthBits = 14;
                        }
                        else {
                            lengthBits = 11;
                        }
                        // The run of 1 bits may be at most 13 bits at level 1 or 10 bits at level
                        // 0, so at most 15 or 12 length bits follow.
                        int maxBits = lengthBits + 2;

                        do {
                            bitBuf <<= 1;
                            bitCount--;
                            if (bitCount == 0) {
                                if (len == 0)
                                    return -7;
                                bitBuf = (0xFF & src[offset++]) << 24;
                                bitCount = 8;
                                len--;
                            }
                        } while ((bitBuf & 0x80000000) != 0 && --lengthBits != 0);

                        // The run of 1 bits is too long
                        if (lengthBits == 0)
                            return -8;

                        // A run of k ones is followed by k+1 length bits: one 1 gives 2 length
                        // bits, so length is 4 to 7.
                        int shiftBits = maxBits - lengthBits;

                        // Skip the terminating 0 bit
                        bitBuf <<= 1;
                        bitCount--;

                        for (; bitCount < shiftBits; bitCount += 8) {
                            if (len == 0)
                                return -8;
                            bitBuf |= (0xFF & src[offset++]) << (24 - bitCount);
                            len--;
                        }

                        // The length bits follow an implicit leading 1
                        length = (bitBuf >> (32 - shiftBits)) & ~(-1 << shiftBits)
                                | (1 << shiftBits);
                        bitBuf <<= shiftBits;
                        bitCount -= shiftBits;

                    }

                    // Otherwise, a single 0 bit means length 3
                    else {
                        length = 3;
                        bitBuf <<= 1;
                        bitCount--;
                    }

                    // The match must fit into the history
                    if (windowIndex + length > windowSize)
                        return -9;

                    // Wrap the source position around the history
                    int src_ = windowIndex - distance;
                    // A negative position refers to data left at the end of the history by earlier
                    // packets; the wrapped copy must not cross the end.
                    if (src_ < 0) {
                        do {
                            src_ += windowSize;
                        } while (src_ < 0);
                        if (src_ + length > windowSize)
                            return -10;
                    }

                    // For short runs, just loop and copy byte for byte
                    if (length <= 32) {
                        int windowEnd = windowIndex + length;
                        do {
                            // The byte-by-byte copy repeats bytes when source and target overlap,
                            // as an LZ match with distance smaller than length needs.
                            window[windowIndex++] = window[src_++];
                        } while (windowIndex < windowEnd);
                    }
                    // Longer runs are copied in blocks that double in size;
                    // each block repeats everything written since src_
                    else {
                        // dist is the match distance; each block copies at most dist bytes, so the
                        // source never overlaps the target within one arraycopy.
                        int dist = windowIndex - src_;
                        // Source lies behind the target: copy in one block
                        if (dist <= 0) dist = Integer.MAX_VALUE;

                        while (true) {

                            int bs = dist < length ? dist : length;

                            length -= bs;

                            if (bs <= 32) {
                                int from = src_;
                                int windowEnd = windowIndex + bs;
                                do {
                                    window[windowIndex++] = window[from++];
                                } while (windowIndex < windowEnd);
                            }
                            else {
                                System.arraycopy(window, src_, window, windowIndex, bs);
                                windowIndex += bs;
                            }

                            if (length == 0)
                                break;
                            // After each block the repeated pattern is twice as long, so the next
                            // block can copy twice as many bytes.
                            dist <<= 1;
                        }
                    }

                } // end if (is match)

            } // end if (not low literal)

        } // end while (input remains)

        // Number of bytes added/retrieved
        windowPos[0] = windowIndex;
        // The output is the bytes added to the history during this call.
        outputBuffers[0] = window;
        outputStart[0] = startIndex;
        outputLength[0] = windowIndex - startIndex;

        return 0;

    }

    /** Subtracted from a distance-code symbol to index its base value. */
    private static final int LITERAL_LENGTH_BASE = 0x0101;

    /** Table entry kind: distance given by a base value and extra bits. */
    private static final int LITERAL_LEADING_BITS = 0x0200;

    /** Table entry kind: distance taken from the ring of recent distances. */
    private static final int SHORT_LENGTH_BASE = 0x0300;

    /** Table entry kind of symbols above 292, which the decoder rejects. */
    private static final int LONG_LENGTH_BASE = 0x0800;

    /**
     * Decompresses the Huffman-coded format, appending the result to the data
     * already within the given 64 KiB history buffer.
     *
     * @return
     *     0 on success, -1 if a buffer is missing, another negative code on
     *     malformed input.
     */
    private static int inflateHuffmanBlock(byte src[], int offset, int len, byte ch,
            byte[] window, int[] windowPos, byte[][] outputBuffers, int[] outputStart,
            int[] outputLength, int[] distanceRing, char[] literalTable, char[] distanceTable) {

        // Bit buffer, least significant bit first
        int hufVal = 0;
        // Bits are taken from the low end of hufVal, the least significant bit first.
        short hufValBits = 0;

        // End of the given data
        int limit = offset + len;

        if (src == null || window == null || windowPos == null || outputBuffers == null || outputStart == null || outputLength == null || distanceRing == null)
            return -1;

        // Not compressed: the input itself is the output
        if ((ch & 0x20) == 0) {
            outputBuffers[0] = src;
            outputStart[0] = offset;
            outputLength[0] = len;
            return 0;
        }

        // Only format 2 is handled here; other values return -11.
        if ((ch & 0x0F) != 2)
            return -11;

        outputBuffers[0] = window;
        outputStart[0] = 0;
        outputLength[0] = 0;

        // Flushed: clear the history and start at its front
        if ((ch & 0x80) != 0) {
            // A flush clears the whole 64 KiB history.
            ProtoOutput.zeroFill(window, 0, 65536);
            windowPos[0] = 0;
        }

        // Move the last 32 KiB of history to the front
        if ((ch & 0x40) != 0) {
            // The position must leave 32 KiB behind it to move; -18 rejects a shorter history.
            if (windowPos[0] < 32768 || windowPos[0] > 65536)
                return -18;
            // Keeping the last 32 KiB lets following matches refer back to data from before the
            // reset while new output has room to grow.
            System.arraycopy(window, windowPos[0] - 32768, window, 0, 32768);
            windowPos[0] = 32768;
        }

        int pos = windowPos[0];
        int startPos = pos;
        outputStart[0] = startPos;

        if (len == 0)
            return 0;

        // Position of the newest entry within distanceRing
        int ringIndex = distanceRing[4];

        elements:
        for (;;) {

            if (hufValBits < 25) {
                // Only whole bytes that fit into the 32-bit buffer are read, so at most 4 bytes
                // after a full drain.
                int readBytes = (32 - hufValBits) >>> 3; // Num whole bytes

                if (offset + readBytes >= limit) { // If not enough data for all of them
                    if (offset >= limit) {         // If no data left
                        if (offset > limit)        // If past end
                            return -3;
                        // Stops when the input is used up and no bits are buffered; otherwise the
                        // remaining bits are decoded.
                        if (hufValBits <= 0)
                            break;                 // exactly at end, done
                    }
                    readBytes = limit - offset;
                }

                if (readBytes > 0) {

                    switch (readBytes) {
                        // The cases fall through on purpose, loading readBytes bytes one after
                        // another.
                        case 4:
                            // Case 4 only runs when hufValBits is 0, so hufVal is replaced instead
                            // of combined.
                            hufVal = 0xFF & src[offset++];
                            hufValBits = 8;
                        case 3:
                            hufVal |= (0xFF & src[offset++]) << hufValBits;
                            hufValBits += 8;
                        case 2:
                            hufVal |= (0xFF & src[offset++]) << hufValBits;
                            hufValBits += 8;
                        case 1:
                            hufVal |= (0xFF & src[offset++]) << hufValBits;
                            hufValBits += 8;
                            break;

                    } // end switch

                } // end if (can read more bytes)

            } // end if (refill hufVal)

            char value;

            // Lookup Huffman-represented literal/distance code
            value = literalTable[hufVal & 0x1FFF];
            // The top four bits of the entry give the number of bits the code used.
            int valueLength = (value >>> 12);

            // Advance according to the code length
            hufVal >>>= valueLength;
            hufValBits -= valueLength;

            int count;

            // Bits 8-11 of the entry give its kind: literal, end of block, distance by extra bits,
            // distance from the ring, or error.
            switch ((value & 0x0F00) >> 8) {

                // If we have a literal, add it directly
                case 0:
                    if (pos >= 65536)
                        return -100;
                    window[pos] = (byte) (value & 0x00FF);
                    pos++;
                    continue;

                // End of block
                case 1:
                    break elements;

                // Distance from a base value and extra bits; it becomes the
                // newest ring entry
                case 2:

                    int distanceBits = value & 0x000F;

                    // The base is stored shifted left by 4, so it is scaled to line up with
                    // distanceBits extra bits.
                    if (distanceBits > 4)
                        count = ((value & 0x00F0) << (distanceBits - 4));
                    else
                        count = ((value & 0x00F0) >> (4 - distanceBits));

                    // Add in extra bits
                    count |= (hufVal & ((1 << distanceBits) - 1));

                    hufVal >>>= distanceBits;
                    hufValBits -= distanceBits;

                    // The new distance takes the slot before the newest one, so the ring keeps the
                    // four most recent distances.
                    ringIndex = ringIndex - 1 & 3;
                    distanceRing[ringIndex] = count;
                    break;

                // Distance taken from the ring; it is swapped into the newest
                // entry
                case 3:
                {
                    // Slot 0 is the newest distance and 1 to 3 are older ones.
                    int slot = (value + ringIndex) & 3;
                    count = distanceRing[slot];
                    // The chosen distance becomes the newest entry, and the previous newest takes
                    // its place.
                    if (slot != ringIndex) {
                        distanceRing[slot] = distanceRing[ringIndex];
                        distanceRing[ringIndex] = count;
                    }
                    break;
                }

                default:
                    return -17;

            }

            int distance = count;

            // The length code may need up to 9 more bits plus extra bits, so the buffer is
            // refilled again before lookup.
            if (hufValBits < 25) {

                int readBytes = (32 - hufValBits) >>> 3; // Num whole bytes

                // If not enough data for all of them, handle end of stream
                if (offset + readBytes >= limit) {

                    if (offset >= limit) {

                        // If past end, fail out
                        if (offset > limit)
                            return -3;

                        // If no bits left and exactly at end, done
                        if (hufValBits <= 0)
                            break;

                    }

                    // Load remaining data
                    readBytes = limit - offset;

                }

                if (readBytes > 0) {

                    switch (readBytes) {

                        case 4:
                            hufVal = (0xFF & src[offset++]);
                            hufValBits = 8;
                        case 3:
                            hufVal |= ((0xFF & src[offset++]) << hufValBits);
                            hufValBits += 8;
                        case 2:
                            hufVal |= ((0xFF & src[offset++]) << hufValBits);
                            hufValBits += 8;
                        case 1:
                            hufVal |= ((0xFF & src[offset++]) << hufValBits);
                            hufValBits += 8;
                            break;

                    } // end switch

                } // end if (can read more bytes)

            } // end if (refill hufVal)

            // Lookup Huffman-represented length code
            value = distanceTable[hufVal & 0x01FF];
            valueLength = (value >>> 12);
            hufVal >>>= valueLength;
            hufValBits -= valueLength;

            // Read extra length bits
            int suffixBitcount = (value & 0x0F);
            if (suffixBitcount > 4)
                count = (value & 0x00F0) << (suffixBitcount - 4);
            else
                count = (value & 0x00F0) >> (4 - suffixBitcount);
            count |= (hufVal & ((1 << suffixBitcount) - 1));
            hufVal >>>= suffixBitcount;
            hufValBits -= suffixBitcount;

            // Lengths start at 2
            int length = count + 2;

            // The match must fit into the history
            if (pos + length > 65536)
                return -9;

            // Wrap the source position around the history
            int src_ = pos - distance;
            // A negative source refers to history left at the end by earlier packets; the wrapped
            // copy must not cross the end.
            if (src_ < 0) {
                do {
                    src_ += 65536;
                } while (src_ < 0);
                if (src_ + length > 65536)
                    return -10;
            }

            // For short runs, just loop and copy byte for byte
            if (length <= 32) {
                int windowEnd = pos + length;
                do {
                    window[pos++] = window[src_++];
                } while (pos < windowEnd);
            }
            // Longer runs are copied in blocks that double in size; each
            // block repeats everything written since src_
            else {
                int dist = pos - src_;
                // Source lies behind the target: copy in one block
                if (dist <= 0) dist = Integer.MAX_VALUE;

                for (;;) {
                    int bs = dist < length ? dist : length;

                    length -= bs;

                    if (bs <= 32) {
                        int from = src_;
                        int windowEnd = pos + bs;
                        do {
                            window[pos++] = window[from++];
                        } while (pos < windowEnd);
                    }
                    else {
                        System.arraycopy(window, src_, window, pos, bs);
                        pos += bs;
                    }
                    if (length == 0)
                        break;

                    dist <<= 1;
                }

            } // end else (length > 32)

        } // end for (each element)

        // Number of bytes added/retrieved
        windowPos[0] = pos;
        outputBuffers[0] = window;
        outputStart[0] = startPos;
        outputLength[0] = pos - startPos;
        // The ring position is saved so the next packet continues with the same recent distances.
        distanceRing[4] = ringIndex;

        return 0;

    }

    /**
     * Outer stage of the two-level format. The low two bits of ch select data
     * passed through as is (0), literals interleaved with matches into the
     * history (1) or data copied into the history (2); bit 2 restarts at the
     * front of the history.
     *
     * @return
     *     0 on success, a negative code on malformed input.
     */
    private static int inflateRawBlock(byte src[], int srcStart, int len, byte ch,
            byte[] window, int[] windowPos, byte[][] outputBuffers, int[] outputStart,
            int[] outputLength) {
        // The position is read but not saved until the end, so a failed call leaves the history
        // position unchanged.
        int windowIndex = windowPos[0];
        if ((ch & 0x04) != 0)
            windowIndex = 0;

        int startIndex = windowIndex;

        int subtype = (ch & 0x0003);
        switch (subtype) {

            // Not compressed: the input itself is the output
            case 0:
                // Uncompressed data is returned in place and the history is untouched.
                outputBuffers[0] = src;
                outputStart[0] = srcStart;
                outputLength[0] = len;
                return 0;

            // Match descriptors followed by the literal bytes
            case 1:
            {
                // Must have at least 2 bytes for count
                if (len < 2)
                    return -12;

                int inputLimit = srcStart + len;

                // Number of 8-byte match descriptors, unsigned 16-bit
                int count = ((src[srcStart] & 0xFF))
                            | ((src[srcStart + 1] & 0xFF) << 8);

                int inputStart = srcStart + 2;

                // The literal bytes follow the descriptors
                int literalStart = inputStart + count * 8;
                if (literalStart > inputLimit)
                    return -13;

                for (; count > 0; count--) {

                    // Length of the match
                    int blockLen = ((src[inputStart] & 0xFF) | ((src[inputStart + 1] & 0xFF) << 8));

                    // Output position of the match, relative to the start
                    int blockEnd = ((src[inputStart + 2] & 0xFF) | ((src[inputStart + 3] & 0xFF) << 8))
                            + startIndex;

                    // History position the match copies from
                    int blockStart = (src[inputStart + 4] & 0xFF)
                            | ((src[inputStart + 5] & 0xFF) << 8)
                            | ((src[inputStart + 6] & 0xFF) << 16);

                    // Must be zero
                    if (src[inputStart + 7] != 0)
                        return -14;

                    inputStart += 8;

                    // The match must lie within the history and follow the
                    // data already written
                    if (blockEnd < windowIndex || blockEnd + blockLen > window.length
                            || blockStart + blockLen > window.length)
                        return -18;

                    // Copy the literals preceding the match
                    int c = blockEnd - windowIndex;
                    // The literals before the match must lie within the input; -15 rejects a short
                    // literal area.
                    if (literalStart + c > inputLimit)
                        return -15;
                    if (c <= 32) {
                        while (windowIndex < blockEnd)
                            window[windowIndex++] = src[literalStart++];
                    }
                    else {
                        System.arraycopy(src, literalStart, window, windowIndex, c);
                        windowIndex += c;
                        literalStart += c;
                    }

                    // A match overlapping its own output repeats the bytes
                    // between source and target
                    int chunk = blockLen;
                    // When the source overlaps the target from behind, only blockEnd - blockStart
                    // bytes can be copied at a time without reading unwritten bytes.
                    if (blockStart + blockLen > blockEnd && blockStart <= blockEnd)
                        chunk = blockEnd - blockStart;

                    if (chunk <= 32) {
                        int matchEnd = blockEnd + blockLen;
                        while (matchEnd > windowIndex)
                            window[windowIndex++] = window[blockStart++];
                    }
                    else {
                        // The final position is set before copying; the loop below fills the match
                        // in chunks up to it.
                        windowIndex += blockLen;
                        if (chunk == blockLen)
                            System.arraycopy(window, blockStart, window, blockEnd, chunk);
                        else {
                            // Each chunk copies a full repeat of the pattern; the last partial
                            // chunk is handled after the loop.
                            do {
                                System.arraycopy(window, blockStart, window, blockEnd, chunk);
                                blockStart += chunk;
                                blockEnd += chunk;
                            } while (blockEnd + chunk < windowIndex);

                            int rest = windowIndex - blockEnd;
                            if (rest <= 32) {
                                while (blockEnd < windowIndex)
                                    window[blockEnd++] = window[blockStart++];
                            }
                            else
                                System.arraycopy(window, blockStart, window, blockEnd, rest);
                        }
                    }
                }

                // Copy the literals after the last match
                int remaining = inputLimit - literalStart;
                // The literals after the last match must fit into the history; -18 rejects
                // overflow.
                if (windowIndex + remaining > window.length)
                    return -18;
                if (remaining > 32) {
                    System.arraycopy(src, literalStart, window, windowIndex, remaining);
                    windowIndex += remaining;
                }
                else {
                    while (literalStart < inputLimit)
                        window[windowIndex++] = src[literalStart++];
                }
                break;
            }

            // Data copied into the history as is
            case 2:
                // Raw data must fit into the history after the write position.
                if (len < 0 || windowIndex + len > window.length)
                    return -18;
                if (len > 32) {
                    System.arraycopy(src, srcStart, window, windowIndex, len);
                    windowIndex += len;
                }
                else {
                    int end = windowIndex + len;
                    while (windowIndex != end)
                        window[windowIndex++] = src[srcStart++];
                }
                break;

            default:
                return -16;

        } // end switch

        // Number of bytes added/retrieved
        windowPos[0] = windowIndex;
        // Output is the bytes added to the history during this call.
        outputBuffers[0] = window;
        outputStart[0] = startIndex;
        outputLength[0] = windowIndex - startIndex;

        return 0;

    }

}
