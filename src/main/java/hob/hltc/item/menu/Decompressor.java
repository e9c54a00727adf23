/*
 * Decodes a buffer in two stages whose state is kept in the fields between calls. Mode 1 runs an
 * adaptive arithmetic decoder over input from inputPos to inputLength and writes the decoded bytes
 * into output from 0 to outputLimit, stopping at an end marker. Mode 2 reads that buffer as run
 * records and fills caller arrays, carrying a partly used run across calls in matchLength, literal
 * and literalByte. Mode 3 confirms that all records were used. Callers set input, inputPos and
 * inputLength, call mode 1 once, call mode 2 as often as needed, then call mode 3; a false result
 * means the data was malformed or ran out.
 */
package hob.hltc.item.menu;

public class Decompressor {
    // Start index of each level of the frequency tree inside the frequency table
    private static final short[] offsets = new short[]{
            (short)0x0201, (short)0x0281, (short)0x02C1, (short)0x02E1, (short)0x02F1, (short)0x02F9, (short)0x02FD, (short)0x02FF, (short)0x0300, (short)0x0301
    };
    private int           inputPos;
    private int           inputLength;
    private byte[]        input;
    /**
     * output holds the bytes decoded by mode 1; outputLimit is how many it wrote and outputPos is
     * where mode 2 is reading.
     */
    private byte[]        output;
    private int           outputPos;
    private int           outputLimit;
    /**
     * Bytes still owed by the current run record; literal says whether they repeat literalByte or
     * are copied from output.
     */
    private int           matchLength;
    private boolean literal;
    private byte literalByte;

    /**
     * Output capacity in bytes; mode 1 fails once more than this many bytes would be decoded.
     */
    public Decompressor(int i) {
        this.inputPos = 0;
        this.literal = false;
        this.output = new byte[i];
    }

    public Decompressor() {
        this(65535);
    }

    public int getInputPos() {
        return this.inputPos;
    }

    public void setInputPos(int i) {
        this.inputPos = i;
    }

    public int getInputLength() {
        return this.inputLength;
    }

    public void setInputLength(int i) {
        this.inputLength = i;
    }

    public byte[] getInput() {
        return this.input;
    }

    public void setInput(byte[] bufferObject) {
        this.input = bufferObject;
    }

    public byte[] getOutput() {
        return this.output;
    }

    public void setOutput(byte[] output) {
        this.output = output;
    }

    public void putByte(byte bufferObject, int i) {
        this.output[i] = bufferObject;
    }

    public int getOutputPos() {
        return this.outputPos;
    }

    public void setOutputPos(int i) {
        this.outputPos = i;
    }

    public int getOutputLimit() {
        return this.outputLimit;
    }

    public void setOutputLimit(int i) {
        this.outputLimit = i;
    }

    public int getMatchLength() {
        return this.matchLength;
    }

    public void setMatchLength(int i) {
        this.matchLength = i;
    }

    public boolean isLiteral() {
        return this.literal;
    }

    public void setLiteral(boolean literal) {
        this.literal = literal;
    }

    public byte getLiteralByte() {
        return this.literalByte;
    }

    public void setLiteralByte(byte literalByte) {
        this.literalByte = literalByte;
    }

    /**
     * Mode 1 decodes the arithmetic-coded input into the internal buffer,
     * mode 2 expands the run records of that buffer into {@code dest},
     * mode 3 checks that every record has been consumed.
     */
    public boolean decompress(int mode, byte[] dest, int length) {
        // symbols[n-1] is the byte that owns model slot n, and slot 0 is the escape. freq[0..512]
        // hold slot counts. freq[513..768] hold, for each aligned block of 4, 8, up to 1024 slots,
        // the total of its left half, one level after another from the positions in offsets.
        int[] symbols = new int[512];
        int[] freq = new int[769];
        int currentByte = 0;
        if (mode == 2) {
            int remaining = length;
            int destPos = 0;
            while (true) {
                // Serve the pending run first; count is the smaller of what the run has left and
                // what dest still needs.
                if (this.getMatchLength() > 0) {
                    int count;
                    if (this.getMatchLength() > remaining) {
                        count = remaining;
                    } else {
                        count = this.getMatchLength();
                    }
                    if (this.isLiteral()) {
                        for (int pos = destPos; pos < destPos + count; pos++) {
                            dest[pos] = this.getLiteralByte();
                        }
                    } else {
                        // A copied run takes its bytes straight from the record data after the
                        // header, so outputPos moves past them.
                        System.arraycopy(this.getOutput(), this.getOutputPos(), dest, destPos, count);
                        this.setOutputPos(this.getOutputPos() + count);
                    }
                    this.setMatchLength(this.getMatchLength() - count);
                    destPos += count;
                    remaining -= count;

                    // A run may stop partway; the rest stays in matchLength for the next mode 2
                    // call.
                    if (remaining == 0) {
                        return true;
                    }
                }
                // Needs the header plus at least one byte after it: the repeated byte, the second
                // length byte or the first copied byte.
                if (this.getOutputPos() + 2 > this.getOutputLimit()) {
                    return false;
                }
                // Record header: 0x80 = repeated byte, 0x40 = two-byte length
                this.setLiteral(false);
                if ((this.getOutput()[this.getOutputPos()] & 0x80) != 0) {
                    this.setLiteral(true);
                }
                // Example: header 0xC1 followed by 0x05 gives a literal run of length (0x01 << 8)
                // | 0x05 = 261, and the byte after those two is repeated 261 times; header 0x03
                // copies the next 3 bytes.
                this.setMatchLength(this.getOutput()[this.getOutputPos()] & 0x3F);
                if ((this.getOutput()[this.getOutputPos()] & 0x40) != 0) {
                    this.setOutputPos(this.getOutputPos() + 1);
                    this.setMatchLength(this.getMatchLength() << 8);
                    this.setMatchLength(this.getMatchLength() | this.getOutput()[this.getOutputPos()] & 0xFF);
                }

                this.setOutputPos(this.getOutputPos() + 1);

                if (this.getOutputPos() >= this.getOutputLimit()) {
                    return false;
                }
                // A record of length zero is rejected.
                if (this.getMatchLength() == 0) {
                    return false;
                }
                if (this.isLiteral()) {
                    this.setLiteralByte(this.getOutput()[this.getOutputPos()]);
                    this.setOutputPos(this.getOutputPos() + 1);
                } else if (this.getOutputPos() + this.getMatchLength() > this.getOutputLimit()) {
                    return false;
                }
            }

        } else if (mode == 3) {

            // Succeeds only when no run is pending and the read position is exactly at the end of
            // the decoded data.
            if (this.getMatchLength() > 0) {
                return false;
            }
            if (this.getOutputPos() != this.getOutputLimit()) {
                return false;
            }
            return true;

        } else if (mode == 1) {

            // Restarts the record stage, dropping any pending run and read position from an
            // earlier buffer; code is then primed with the first two input bytes, high byte first.
            this.setMatchLength(0);
            this.setOutputPos(0);
            this.setOutputLimit(0);
            // eofCount tracks zero bytes fed after the input runs out: the first request past the
            // end sets it to 1, requests 2 to 4 also get zero, and the fifth request fails.
            int eofCount = 0;
            int code;
            if (eofCount == 0) {
                if (this.getInputPos() >= this.getInputLength()) {
                    eofCount = 1;
                    code = 0;
                } else {
                    code = (this.getInput()[this.getInputPos()] & 0xFF) << 8;
                    this.setInputPos(this.getInputPos() + 1);
                }

            } else if (++eofCount > 4) {
                return false;
            } else {
                code = 0;
            }
            if (eofCount == 0) {
                if (this.getInputPos() >= this.getInputLength()) {
                    eofCount = 1;
                } else {
                    code |= this.getInput()[this.getInputPos()] & 0xFF;
                    this.setInputPos(this.getInputPos() + 1);
                }
            } else if (++eofCount > 4) {
                return false;
            }
            // totalCount starts at 1, the escape slot's count; low and high bound the 16-bit
            // coding interval.
            int totalCount = 1;
            int symbolCount = 0;
            int high = 65535;
            int low = 0;
            int bitsLeft = 0;
            int index = 0;
            int groupValue = 1;
            // All 513 slot counts start at 1, so a slot that a newly learned byte takes over
            // already holds its count.
            do
                freq[index++] = groupValue;

            while (index < 513);

            int groupSize = 256;
            int groupEnd = 513;
            groupValue = 1;

            // Initial left-half totals: level k covers blocks of 2^(k+2) slots, giving 128 nodes
            // of 2, then 64 of 4, and so on down to one node of 256 and one of 512.
            do {
                groupEnd += groupSize + 1 >> 1;
                groupValue <<= 1;
                do
                    freq[index++] = groupValue;

                while (index < groupEnd);

                groupSize >>= 1;
            } while (groupSize > 0);

            // escapeMode 1 reads the next value directly with scale 512; escapeMode 0 decodes a
            // slot using the adaptive counts, with totalCount as scale.
            int scale = 512;
            int escapeMode = 1;


            while (true) {
                int range = high - low + 1;
                // target is code's scaled position within [low, high], in units of scale.
                int target = ((code - low + 1) * scale - 1) / range;
                int lowCount = target;
                int symbol;
                int highCount;
                if (escapeMode == 0) {
                    // Walk the frequency tree down to the symbol slot
                    symbol = 0;
                    int prefix = 0;
                    // Starts above the top level, because level is decremented first. At each
                    // level the walk goes right when target is at least the left-half total,
                    // subtracting that total. prefix is the block index so far, and a level is
                    // skipped when that index exceeds its node count.
                    int level = offsets.length * 4 / 4 - 1;

                    do {
                        level--;
                        if (prefix < offsets[level + 1] - offsets[level]) {
                            int node = offsets[level] + prefix;
                            if (target >= freq[node]) {
                                target -= freq[node];
                                symbol |= 1;
                            }
                        }
                        prefix = symbol;
                        symbol <<= 1;
                    } while (level > 0);

                    // Example: on the first modelled step, scale is 2 and target is 1. Every tree
                    // total exceeds 1, so the walk stays at slot pair 0, and 1 >= freq[0] = 1
                    // picks slot 1 with lowCount 1 and highCount 2.
                    if (target >= freq[symbol]) {
                        target -= freq[symbol];
                        symbol |= 1;
                    }
                    // The walk subtracted exactly the counts below the slot from target, so this
                    // leaves the cumulative count below the slot.
                    lowCount -= target;
                    highCount = lowCount + freq[symbol];
                    int node = symbol;
                    // Bumps the slot and every left-half total that contains it; node is halved
                    // once per level, and when the block index is even the slot lies in that
                    // block's left half.
                    freq[node]++;
                    int treeBase = 513;
                    int treeSize = 256;

                    do {
                        node >>= 1;
                        if ((node & 1) == 0)
                            freq[treeBase + (node >> 1)]++;
                        treeBase += treeSize + 1 >> 1;
                        treeSize >>= 1;
                    } while (treeSize > 0);

                } else if (target == 256) {
                    return true;
                } else {
                    // Raw values are decoded uniformly: each owns one count of the 512.
                    symbol = target;
                    highCount = target + 1;
                }
                // Each decoded value, raw or modelled, adds one to totalCount, which matches the
                // count added to a slot or, for a raw byte, the new slot that already holds 1.
                totalCount++;

                high = low + (range * highCount / scale - 1);

                low += range * lowCount / scale;

                // While the top bits of low and high agree they are settled: they are shifted out
                // and the next input bit, most significant first, is shifted into code.
                while ((high & 32768) == (low & 32768)) {
                    if (bitsLeft == 0) {
                        if (eofCount == 0) {
                            if (this.getInputPos() >= this.getInputLength()) {
                                eofCount = 1;
                                currentByte = 0;
                            } else {
                                currentByte = this.getInput()[this.getInputPos()] & 0xFF;
                                this.setInputPos(this.getInputPos() + 1);
                            }
                        } else if (++eofCount > 4) {
                            return false;
                        } else {
                            currentByte = 0;
                        }
                        bitsLeft = 8;
                    }
                    low = low << 1 & 65535;
                    high = (high << 1 & 65535) | 1;
                    code = code << 1 & 65535;
                    if ((currentByte & 128) == 128)
                        code |= 1;
                    currentByte = currentByte << 1 & 255;
                    bitsLeft--;
                }
                // Underflow case: low is 01... and high is 10..., so the interval straddles the
                // middle; the second bit is dropped from all three values and code's top bit is
                // flipped so the interval stays wide.
                while ((low & 16384) == 16384 && (high & 16384) != 16384) {
                    if (bitsLeft == 0) {
                        if (eofCount == 0) {
                            if (this.getInputPos() >= this.getInputLength()) {
                                eofCount = 1;
                                currentByte = 0;
                            } else {
                                currentByte = this.getInput()[this.getInputPos()] & 0xFF;
                                this.setInputPos(this.getInputPos() + 1);
                            }
                        } else if (++eofCount > 4) {
                            return false;
                        } else {
                            currentByte = 0;
                        }
                        bitsLeft = 8;
                    }
                    low = low << 1 & 65535 & 32767;
                    high = (high << 1 & 65535) | 32769;
                    code = (code << 1 & 65535) ^ 32768;
                    if ((currentByte & 128) == 128) {
                        code |= 1;
                    }
                    currentByte = currentByte << 1 & 255;
                    bitsLeft--;
                }
                if (escapeMode == 0) {
                    // Slot 0 is the escape: the next symbol is read as a raw byte
                    if (symbol == 0) {
                        escapeMode = 1;
                        scale = 512;
                        continue;
                    }
                    // Slots from 1 upward map to bytes in the order they were first learned.
                    symbol = symbols[symbol - 1];
                } else {
                    // A raw byte takes the next slot; at most 512 slots can be in use.
                    if (symbolCount >= symbols.length) {
                        return false;
                    }
                    symbols[symbolCount] = symbol;
                    symbolCount++;
                    escapeMode = 0;
                }
                // Returns false rather than writing past the output array.
                if (this.getOutputLimit() >= this.getOutput().length) {
                    return false;
                }
                this.putByte((byte) symbol, this.getOutputLimit());
                this.setOutputLimit(this.getOutputLimit() + 1);
                // The next modelled step scales by the escape count plus the counts of all learned
                // slots.
                scale = totalCount;
                // Rescaling at 16384, a quarter of the 16-bit range, keeps scale below that value.
                if (totalCount < 16384)
                    continue;
                // Rescale: halve all counts and drop symbols whose count fell to zero
                freq[0] >>= 1;
                if (freq[0] == 0)
                    freq[0] = 1;
                // Moves surviving slots down, keeping freq and symbols in step, so symbols[k-1]
                // still names slot k's byte.
                int src = 1;
                int dst = 0;
                do {
                    freq[src] >>= 1;

                    if (freq[src] > 0) {
                        if (++dst != src) {
                            freq[dst] = freq[src];
                            symbols[dst - 1] = symbols[src - 1];
                        }
                    }
                } while (++src <= symbolCount);
                symbolCount = dst;

                // src is the old symbolCount + 1 here; the freed slots up to it go back to count
                // 1, so unused slots again hold 1.
                while (dst < src) {
                    freq[++dst] = 1;
                }
                // Rebuilds the tree as if all counts were 1; the loop below then adds each used
                // slot's extra count minus 1 to the totals that contain it.
                groupSize = 256;
                groupEnd = 513;
                index = 513;
                groupValue = 1;
                do {
                    groupEnd += groupSize + 1 >> 1;
                    groupValue <<= 1;
                    do
                        freq[index++] = groupValue;

                    while (index < groupEnd);
                    groupSize >>= 1;
                } while (groupSize > 0);
                // totalCount sums slots 0 to symbolCount only; the next free slot's 1 joins the
                // total when the next raw byte is decoded.
                int symbolIndex = 0;
                totalCount = 0;
                do {
                    totalCount += freq[symbolIndex];
                    int treeSize = 256;
                    int treeBase = 513;
                    int node = symbolIndex;
                    do {
                        node >>= 1;
                        if ((node & 1) == 0)
                            freq[treeBase + (node >> 1)] += freq[symbolIndex] - 1;

                        treeBase += treeSize + 1 >> 1;
                        treeSize >>= 1;
                    } while (treeSize > 0);
                } while (++symbolIndex <= symbolCount);

                scale = totalCount;
            }
        } else
            return false;
    }


}
