/*
 * Finds where a row-major buffer of bytes, shorts, three-byte pixels or ints differs from a single
 * background value, and writes that area into an int array as rectangles. encode checks three
 * sample cells, then hands a four-link ring of corner positions to the scanner for the buffer's
 * form. The scanner sweeps edge pairs of the ring across the buffer, traces the outline of each
 * differing region it meets, stores a closed copy of that outline in a Vector and recurses on the
 * reshaped ring. encode then sorts each stored outline's corners and sweeps them row by row with
 * linked Run lists to emit rectangles. The background is whatever setValue last stored, zero in
 * every form before any call, and any RuntimeException inside encode's try yields one rectangle
 * over the whole buffer.
 */
package hob.hltc.compress;

import app.io.IoUtil;

import java.util.Vector;

// Splits the part of a buffer that differs from a background value into rectangles.
class BlockCodec {
    /**
     * Row width in cells. encode triples it in the three-byte mode, so compareSize is a row length
     * in array elements in every mode.
     */
    private int blockSize;
    /**
     * Row count. The downward trace walks stop at row maxLength - 1, and the fallback rectangle is
     * this many rows tall.
     */
    private int maxLength;

    /**
     * The background in each element type, all filled from one int by setValue. Each scanner
     * compares only against the form that matches its buffer.
     */
    private byte firstByte;
    private short firstShort;

    /**
     * The low three bytes of the background, lowest first. The pixel at i counts as background
     * only when buffer[i], buffer[i + 1] and buffer[i + 2] equal these in that order.
     */
    private byte pattern0;
    private byte pattern1;
    private byte pattern2;

    private int firstInt;

    /**
     * Neither size is checked here. An index outside the buffer during encode surfaces as a
     * RuntimeException and so produces the fallback rectangle.
     */
    BlockCodec(int blockSize, int maxLength) {
        this.blockSize = blockSize;
        this.maxLength = maxLength;
    }

    int getBlockSize() {
        return blockSize;
    }

    /**
     * Truncates one int into every form. For example, value 0x123456 gives firstByte 0x56,
     * firstShort 0x3456 and pattern0..2 of 0x56, 0x34 and 0x12, while firstInt keeps the whole
     * value.
     */
    public void setValue(int value) {
        firstByte = (byte) value;
        firstShort = (short) value;

        pattern0 = (byte) (value & 0xFF);
        pattern1 = (byte) (value >>> 8 & 0xFF);
        pattern2 = (byte) (value >>> 16 & 0xFF);

        firstInt = value;
    }

    /**
     * bits selects the buffer form: 0 is byte[], 1 is short[], 2 is byte[] of three-byte pixels
     * and 3 is int[]. A blocks object of the wrong type throws ClassCastException, which the catch
     * turns into the fallback. Returns -1 when none of three sample cells is background; otherwise
     * returns the count of ints written to dest, four per rectangle, or 4 after a failure. dest
     * needs at least four ints, because the fallback writes dest[2] and dest[3] without a guard.
     */
    public int encode(final int bits, Object blocks, int[] dest) {
        // In the three-byte mode a row is blockSize pixels of three bytes, so the columns and
        // widths written to dest are byte offsets. With blockSize 100, compareSize is 300.
        int compareSize = (bits == 2) ? (blockSize * 3) : blockSize;
        int maxBlocks = maxLength;

        // end0 is a whole-row corner position at 90 percent of the rows, rounded down. For
        // example, compareSize 80 and maxBlocks 25 give (int) 22.5 = 22 rows, so end0 = 1760.
        final int end0 = compareSize * (int) (maxBlocks * 0.9);
        // The starting links hold corner positions 0, compareSize, end0 and end0 - compareSize.
        // They alternate between the false and true vertical flag, the third constructor argument,
        // which the scanners later copy as src.vertical.
        Link b0 = new Link(this, 0, false, null);
        Link b1 = new Link(this, compareSize, true, b0);
        Link b2 = new Link(this, end0, false, b1);
        Link b3 = new Link(this, end0 - compareSize, true, b2);
        // This closes the four links into the ring that the scanners walk through next and prev.
        b3.setNext(b0);
        b0.forward = false;

        // Each rectangle takes four ints in dest: column, row, width and height.
        int size = 0;
        // Each closed outline traced by a scanner is appended here as a ring of Links. Only their
        // pos and next are read further down.
        Vector xorLinks = new Vector();
        // The ticker is built from dest.length and a message, and each scanner calls tick() once
        // per traced edge. If tick() throws a RuntimeException, encode takes the fallback below.
        Ticker ticker = new Ticker(dest.length, "logon screen too complex");

        try {
            switch (bits) {
                case 0: { // byte:
                    byte[] buffer = (byte[]) blocks;
                    // Samples three cells: the first cell, the last cell of row 0 and the first
                    // cell of the ring's last row (index 1680 for compareSize 80 and end0 1760).
                    // If none of them is background, -1 is returned and dest is left untouched.
                    if (buffer[0] != firstByte && buffer[compareSize - 1] != firstByte && buffer[end0 - compareSize] != firstByte)
                        return -1;
                    scanBytes(b0, buffer, compareSize, maxBlocks, xorLinks, ticker);
                    break;
                }
                case 1: {
                    short[] buffer = (short[]) blocks;
                    // These are the same three samples as in the byte case, compared against
                    // firstShort.
                    if (buffer[0] != firstShort && buffer[compareSize - 1] != firstShort && buffer[end0 - compareSize] != firstShort)
                        return -1;
                    scanShorts(b0, buffer, compareSize, maxBlocks, xorLinks, ticker);
                    break;
                }
                case 2: { // red/green/blue:
                    byte[] buffer = (byte[]) blocks;
                    // Each sample here is a whole pixel, so the last pixel of row 0 starts at
                    // compareSize - 3. A sample fails if any one of its three bytes differs.
                    if ((buffer[0] != pattern0 || buffer[1] != pattern1 || buffer[2] != pattern2)
                            && (buffer[compareSize - 3] != pattern0 || buffer[compareSize - 2] != pattern1 || buffer[compareSize - 1] != pattern2)
                            && (buffer[end0 - compareSize] != pattern0 || buffer[end0 - compareSize + 1] != pattern1 || buffer[end0 - compareSize + 2] != pattern2))
                        return -1;
                    scanTriples(b0, buffer, compareSize, maxBlocks, xorLinks, ticker);
                    break;
                }
                case 3: { // color:
                    int[] buffer = (int[]) blocks;
                    // These are the same samples in another order. Because failures are joined by
                    // &&, the order only changes which cell is read first.
                    if (buffer[0] != firstInt && buffer[end0 - compareSize] != firstInt && buffer[compareSize - 1] != firstInt)
                        return -1;
                    scanInts(b0, buffer, compareSize, maxBlocks, xorLinks, ticker);
                    break;
                }
                default:
                    // Error is not a RuntimeException, so an unknown bits value escapes the catch
                    // below instead of producing the fallback.
                    throw new Error("not supported");
            }

            // This array holds one outline's corner positions at a time. It is sized by
            // dest.length, so an outline with more corners than that throws and leads to the
            // fallback.
            int[] xorJobsDone = new int[dest.length];
            IoUtil io = IoUtil.getInstance();

            // Outlines are turned into rectangles from the last stored to the first. size keeps
            // growing across them, so dest receives every outline's rectangles one after another.
            for (int k = xorLinks.size() - 1; k >= 0; k--) {
                int linksSize = 0;
                Link current_commit = (Link) xorLinks.elementAt(k);
                Link current = current_commit;

                // The ring is walked from its stored link back to that same link, so each corner
                // is gathered once.
                do {
                    xorJobsDone[linksSize++] = current.pos;
                    current = current.next;
                } while (current != current_commit);

                // The row sweep below depends on ascending order. It derives each corner's row as
                // pos / compareSize and its column as pos - row * compareSize.
                io.sortInts(xorJobsDone, 0, linksSize);

                int row = 0;
                int iLowerBound = 0;
                int iUpperBound = -1;
                // leftState is the parity of the previous row's boundaries passed so far in this
                // row; rightState is the parity of the boundaries kept or added for this row. Both
                // flip when a boundary carries over unchanged, only leftState flips when a corner
                // removes an old boundary, and only rightState flips when a corner adds a new one.
                boolean leftState = false;
                boolean rightState = false;
                // rowHead..fe is the Run list being built for the current row, e walks the
                // previous row's list, and r is the Run on the left edge of the previous row's
                // span the sweep is inside. A Run's length field holds the dest index of the
                // rectangle it belongs to.
                Run rowHead = null;
                Run e = null;
                Run fe = null;
                Run r = null;

                for (int state = 0; state < linksSize; state++) {
                    // A corner starts a new row when it lies past the row end, or exactly at the
                    // row end while no span is open. With compareSize 10 and row 1 covering 10 to
                    // 20, corner 20 ends an open span at column 10 of row 1; with no span open, it
                    // opens row 2 at column 0.
                    if (xorJobsDone[state] > iUpperBound || xorJobsDone[state] == iUpperBound && !leftState && !rightState) {
                        // Keep the runs of the previous row that were not reached
                        if (e != null) {
                            if (fe == null)
                                rowHead = e;
                            else
                                fe.next = e;
                        }
                        // Rows without corners are never visited. Their boundaries equal those of
                        // the last row that had corners, so that row's Runs serve for them
                        // unchanged.
                        row = xorJobsDone[state] / compareSize;
                        iLowerBound = row * compareSize;
                        iUpperBound = iLowerBound + compareSize;

                        leftState = false;
                        rightState = false;

                        e = rowHead;
                        rowHead = null;
                        fe = null;
                    }

                    // Worked example with compareSize 10 and a 3 by 3 area with corners 12, 15, 42
                    // and 45. Corner 12 opens rectangle [2, 1, ?, ?], and 15 sets its width to 3
                    // and adds a Run at column 5. In row 4, corner 42 meets Run 2 and sets the
                    // height to 4 - 1 = 3, and 45 meets Run 5 and sets the width 5 - 2 = 3 again.
                    // The result is the rectangle (2, 1, 3, 3) and size 4.
                    int xorIndex = xorJobsDone[state] - iLowerBound;
                    // Previous-row boundaries left of this corner continue unchanged, so each is
                    // moved to the new row's list. Passing the left edge of an old span makes that
                    // Run r.
                    while (e != null && xorIndex > e.start) {
                        leftState = !leftState;
                        rightState = !rightState;
                        Run f = e;
                        if (leftState)
                            r = f;

                        e = e.next;
                        if (fe != null)
                            fe.next = f;
                        else
                            rowHead = f;

                        // The moved Run is cut from the old chain before it becomes the new tail,
                        // so the rest of the old list is not dragged along.
                        f.next = null;
                        fe = f;
                    }
                    // The corner lies on a previous-row boundary, so that boundary ends here and
                    // is not moved to the new list.
                    if (e != null && xorIndex == e.start) {
                        boolean wasLeft = leftState;
                        leftState = !leftState;

                        // The column is inside both the old and the new span, and the span's left
                        // Run r is the one just carried over. The old rectangle is closed at this
                        // row and a new one is opened at the same column: a new Run object keeps
                        // the old dest index as r, while fe.length points at the new rectangle.
                        if (rightState && wasLeft && r == fe) {
                            int index = r.length;
                            r = new Run(fe.start);
                            r.length = index;

                            // Finish r
                            dest[index + 3] = row - dest[index + 1];

                            fe.length = size;
                            dest[size] = fe.start;
                            dest[size + 1] = row;
                            size += 4;
                        }

                        // Removing an old left edge closes that span's rectangle at this row.
                        // Removing an old right edge sets the width of r's rectangle from this
                        // column.
                        if (leftState) {
                            int index = e.length;
                            dest[index + 3] = row - dest[index + 1];
                            r = e;
                        } else {
                            int index = r.length;
                            dest[index + 2] = xorIndex - dest[index];
                        }

                        e = e.next;
                    } else {
                        // No old boundary sits at this column, so the corner adds a new boundary
                        // for this row.
                        boolean wasRight = rightState;
                        rightState = !rightState;

                        // Inside an old span, adding a boundary ends the old rectangle at this
                        // row. If the new span also has r as its left Run, the same split as above
                        // reopens a rectangle at r's column.
                        if (leftState) {
                            int index = r.length;
                            dest[index + 3] = row - dest[index + 1];

                            if (wasRight && r == fe) {
                                r = new Run(fe.start);
                                r.length = index;

                                // Finish fe
                                fe.length = size;
                                dest[size] = fe.start;
                                dest[size + 1] = row;
                                size += 4;
                            }
                        }

                        // Opening a new span appends a Run and reserves four dest ints, filled
                        // here with column and row. The width and height are written later, when
                        // the span's right edge and its last row are found.
                        if (rightState) {
                            if (fe == null) {
                                fe = new Run(xorIndex);
                                rowHead = fe;
                            } else {
                                fe.next = new Run(xorIndex);
                                fe = fe.next;
                            }

                            fe.next = null;
                            fe.length = size;
                            dest[size] = xorIndex;
                            dest[size + 1] = row;
                            size += 4;
                        } else {
                            int index = fe.length;
                            dest[index + 2] = xorIndex - fe.start;
                            fe.next = new Run(xorIndex);
                            fe = fe.next;
                            fe.length = index;
                        }
                    }
                }
            }

            // size is four times the number of rectangles written, and 0 when no outline was
            // stored.
            return size;
        } catch (RuntimeException e0) {
            // After an overflow, size can point past the array, so it is clamped to the last valid
            // index before clearing.
            if (size >= dest.length)
                size = dest.length - 1;

            // Only indexes size down to 0 are cleared. The two lines below then overwrite dest[2]
            // and dest[3] with the full width and height.
            for (int i = size; i >= 0; i--)
                dest[i] = 0;

            // Fall back to a single rectangle that covers the whole area
            dest[2] = compareSize;
            dest[3] = maxBlocks;

            return 4;
        }
    }

    /**
     * Sweeps the ring that contains link, one edge pair at a time, looking for cells other than
     * firstByte. Each region found is either used to split the ring, or traced, stored in objects
     * and cut into the ring, and the method then recurses on the result. A plain return ends the
     * call when a full lap from stop finds nothing to sweep. Call depth grows with each split and
     * each stored outline, since those paths continue by recursion.
     */
    private void scanBytes(Link link, byte[] buffer, int compareSize, int maxBlocks, Vector objects, Ticker ticker) {
        byte firstByte = this.firstByte;
        // A ring whose prev and next are the same link has two links or fewer, and scanning it
        // ends.
        while (link.prev != link.next) {
            // stop marks where this lap began. Whenever collapse() reports true for the stop link,
            // stop is first moved to a neighbour, so the lap still has an end marker.
            Link stop = link;
            while (true) {
                // Only a pair where both link and link.next report isReady() is swept. collapse()
                // is first tried on next, then link, then next.next, and any that reports true
                // sends the loop back to retry with the ring as it now is.
                if (link.isReady()) {
                    Link next = link.next;
                    if (next.isReady()) {
                        if (next.collapse()) {
                            if (stop == next) {
                                stop = link;
                            }
                            continue;
                        }
                        if (link.collapse()) {
                            if (stop == link) {
                                stop = link.prev;
                            }
                            link = link.prev;
                            continue;
                        }
                        if (next.next.collapse()) {
                            if (stop == next.next) {
                                stop = next;
                            }
                            continue;
                        }
                        // limit is where link.pos stops moving: the larger of link.prev.pos and
                        // alt when link.forward is true, the smaller otherwise. alt shifts
                        // next.next.pos by the pair's spacing; for example, next.next.pos 30,
                        // link.pos 10 and next.pos 14 give alt 26. The sweep ends only when
                        // link.pos equals limit exactly.
                        int limit = link.prev.pos;
                        int alt = next.next.pos + link.pos - next.pos;
                        if ((!link.forward) ^ (alt > limit)) {
                            limit = alt;
                        }

                        // Direction
                        int shift;
                        int stride;
                        int offset;
                        // stride steps along the segment between link and next, and shift moves
                        // both links one cell across it. offset turns a corner position into the
                        // cell on the segment's side: 0 is the cell at pos, -1 the one before it,
                        // -compareSize the one above, and -(compareSize + 1) the one above and
                        // before.
                        if (link.vertical) {
                            if (next.forward) {
                                shift = -1;
                                stride = compareSize;
                                offset = -1;
                            } else {
                                shift = 1;
                                stride = -compareSize;
                                offset = -compareSize;
                            }
                        } else if (next.forward) {
                            shift = compareSize;
                            stride = 1;
                            offset = 0;
                        } else {
                            shift = -compareSize;
                            stride = -1;
                            offset = -(compareSize + 1);
                        }

                        // Coarse step of up to eight cells, halved while the first probe lands on the end
                        int scale = 8;
                        int step;
                        int start;
                        // start is the segment length modulo step plus offset, so the probes land
                        // exactly on end after whole steps. For a length of 20 with stride 1 and
                        // step 8, start is 4 + offset, and the cells 4 and 12 past link.pos +
                        // offset are probed. A length below step would put the first probe on end,
                        // and the do-while only compares pos with end after stepping, so step is
                        // halved; a length of 3 gives step 2 and one probe at 1.
                        while (true) {
                            step = stride * scale;
                            start = (stride > 0 ? (next.pos - link.pos) % step : -((link.pos - next.pos) % -step)) + offset;
                            if (link.pos + start != next.pos + offset) {
                                break;
                            }
                            scale >>= 1;
                        }

                        // Each pass probes the segment where it now lies, reading only every
                        // step-th cell, and then moves link and next by shift.
                        do {
                            int pos = link.pos + start;
                            int end = next.pos + offset;
                            do {
                                if (buffer[pos] != firstByte) {
                                    // Go back to the first cell that differs from the background
                                    int hit = pos - (step - stride);
                                    if (stride > 0 ? hit < link.pos + offset : hit > link.pos + offset) {
                                        hit = link.pos + offset;
                                    }
                                    while (buffer[hit] == firstByte) {
                                        hit += stride;
                                    }

                                    // The corner of hit is passed to find with link's orientation
                                    // and the opposite direction. A non-null result makes the code
                                    // split the ring there instead of tracing a new outline.
                                    Link match = link.find(hit - offset, link.vertical, !link.forward);
                                    if (match != null) {
                                        // Split the outline in two and scan both parts
                                        Link other = match.prev;
                                        other.pos = next.pos;
                                        other.forward = next.forward;
                                        other.setNext(next.next);
                                        next.pos = hit - offset;
                                        next.setNext(match);
                                        // Each loop is collapsed backwards through prev until a
                                        // link stays or only two links remain, and the recursive
                                        // scan starts from where that stops.
                                        while (other.collapse()) {
                                            other = other.prev;
                                            if (other.prev == other.next) {
                                                break;
                                            }
                                        }
                                        scanBytes(other, buffer, compareSize, maxBlocks, objects, ticker);
                                        while (next.collapse()) {
                                            next = next.prev;
                                            if (next.prev == next.next) {
                                                break;
                                            }
                                        }
                                        scanBytes(next, buffer, compareSize, maxBlocks, objects, ticker);
                                        // Both split loops were handled by the two calls, so this
                                        // call ends without finishing its own sweep.
                                        return;
                                    }

                                    // savedPos keeps next's old corner for when the traced outline
                                    // rejoins the ring. next moves to the hit corner, and the new
                                    // edge after it starts the outline, forward when shift is
                                    // positive.
                                    int savedPos = next.pos;
                                    next.pos = hit - offset;
                                    Link edge = new Link(this, shift > 0, link.vertical, next);
                                    // cursor is the last differing cell reached; firstHit and
                                    // firstVertical describe the trace's first turn; closesFirst
                                    // records whether the outline closed there; walkEnd is where
                                    // the current straight walk stops; open stays true until the
                                    // outline closes.
                                    int probe = 0;
                                    int cursor = hit;
                                    int firstHit = hit;
                                    boolean firstVertical = !edge.vertical;
                                    boolean closesFirst = false;
                                    boolean canProbe = false;
                                    int walkEnd = 0;
                                    boolean open = true;
                                    int lowBound;
                                    int highBound;
                                    int base;
                                    // lowBound, highBound and base describe the segment being
                                    // swept. For a vertical link they are the cell range along its
                                    // column and that column; for a horizontal link they are the
                                    // column range and the index where that row starts. For
                                    // example, compareSize 10 with first 23 and end - stride 27
                                    // gives lowBound 3, highBound 7 and base 20. The trace treats
                                    // this segment as a wall where it walks against the sweep.
                                    if (link.vertical) {
                                        if (stride < 0) {
                                            lowBound = end - stride;
                                            highBound = link.pos + offset;
                                        } else {
                                            lowBound = link.pos + offset;
                                            highBound = end - stride;
                                        }
                                        base = end % compareSize;
                                    } else {
                                        int first;
                                        if (stride < 0) {
                                            first = end - stride;
                                            highBound = (link.pos + offset) % compareSize;
                                        } else {
                                            first = link.pos + offset;
                                            highBound = (end - stride) % compareSize;
                                        }
                                        lowBound = first % compareSize;
                                        base = first - lowBound;
                                    }

                                    // Trace the outline of the differing area
                                    while (true) {
                                        boolean done = false;
                                        int dir;
                                        int walk;
                                        int edgeOffset;
                                        // Each step walks straight on from cursor. dir is the
                                        // step, walk the first cell, walkEnd the stop, and probe
                                        // the neighbour on the side the outline can turn to.
                                        // edgeOffset turns the walked cell back into a corner,
                                        // using the sweep offsets' four magnitudes with a positive
                                        // sign.
                                        if (edge.vertical) {
                                            if (edge.forward) {
                                                // A forward vertical edge walks right along its row
                                                // to the last column. When it walks against shift
                                                // inside the segment's rows, it stops at column base
                                                // instead: with compareSize 10, base 6 and cursor in
                                                // column 3, it walks columns 4 to 6.
                                                dir = 1;
                                                walk = cursor + dir;
                                                int col = cursor % compareSize;
                                                if (-dir == shift && lowBound - compareSize < cursor && cursor <= highBound && col <= base) {
                                                    col += compareSize - base;
                                                } else {
                                                    col++;
                                                }
                                                if (col >= compareSize) {
                                                    done = true;
                                                } else {
                                                    walkEnd = walk + compareSize - col;
                                                    // The probe is the cell below, so probing is off in
                                                    // the last row.
                                                    canProbe = cursor < compareSize * (maxBlocks - 1);
                                                    if (canProbe) {
                                                        probe = walk + compareSize;
                                                    }
                                                }
                                                edgeOffset = compareSize;
                                            } else {
                                                // A backward vertical edge walks left to column 0,
                                                // or only down to column base against shift inside
                                                // the segment. With base 6 and cursor in column 8,
                                                // it walks columns 7 and 6. The probe is the cell
                                                // above, off in row 0.
                                                dir = -1;
                                                walk = cursor + dir;
                                                int col = cursor % compareSize;
                                                if (-dir == shift && lowBound <= cursor && cursor < highBound + compareSize && col >= base) {
                                                    col -= base;
                                                }
                                                if (col == 0) {
                                                    done = true;
                                                } else {
                                                    walkEnd = walk - col;
                                                    canProbe = cursor >= compareSize;
                                                    if (canProbe) {
                                                        probe = walk - compareSize;
                                                    }
                                                }
                                                edgeOffset = 1;
                                            }
                                        } else if (edge.forward) {
                                            // A forward horizontal edge walks down its column to
                                            // the last row, or only as far as row base against
                                            // shift within the segment's columns. The probe is the
                                            // cell to the left, off in column 0.
                                            dir = compareSize;
                                            walk = cursor + dir;
                                            int col = walk % compareSize;
                                            int bound;
                                            if (-dir == shift && lowBound <= col && col <= highBound && cursor - base < compareSize) {
                                                bound = base + compareSize;
                                            } else {
                                                bound = compareSize * maxBlocks;
                                            }
                                            if (walk >= bound) {
                                                done = true;
                                            } else {
                                                walkEnd = bound + col;
                                                canProbe = cursor % compareSize != 0;
                                                if (canProbe) {
                                                    probe = walk - 1;
                                                }
                                            }
                                            edgeOffset = 0;
                                        } else {
                                            // A backward horizontal edge walks up to row 0, or
                                            // only up to row base against shift within the
                                            // segment's columns; walkEnd lies one row above that
                                            // bound. The probe is the cell to the right, off in
                                            // the last column.
                                            dir = -compareSize;
                                            walk = cursor + dir;
                                            int col = cursor % compareSize;
                                            int bound;
                                            if (-dir == shift && lowBound <= col && col <= highBound && cursor >= base) {
                                                bound = base;
                                            } else {
                                                bound = 0;
                                            }
                                            if (walk < bound) {
                                                done = true;
                                            } else {
                                                walkEnd = bound + col - compareSize;
                                                canProbe = (cursor + 1) % compareSize != 0;
                                                if (canProbe) {
                                                    probe = walk + 1;
                                                }
                                            }
                                            edgeOffset = compareSize + 1;
                                        }
                                        // When the walk runs against stride and the walked cell
                                        // lies on the swept segment, no probe is made for this
                                        // walk.
                                        if (canProbe && -dir == stride && (link.vertical
                                                ? walk % compareSize == base && lowBound <= walk && walk <= highBound
                                                : lowBound <= walk - base && walk - base <= highBound)) {
                                            canProbe = false;
                                        }
                                        // A walk that starts past a bound or on a background cell
                                        // has zero length, and cursor stays where it is.
                                        if (!done) {
                                            done = buffer[walk] == firstByte;
                                        }
                                        // Each round tests the probe first: a differing neighbour
                                        // turns the outline toward it and ends this edge at walk.
                                        // Otherwise the walk moves on until walkEnd or a
                                        // background cell, and the edge ends at the last differing
                                        // cell, turning the other way.
                                        while (true) {
                                            if (!done) {
                                                if (canProbe) {
                                                    if (buffer[probe] != firstByte) {
                                                        cursor = probe;
                                                        edge.pos = walk + edgeOffset;
                                                        edge = new Link(this, !(edge.forward ^ edge.vertical), !edge.vertical, edge);
                                                        break;
                                                    }
                                                    probe += dir;
                                                }
                                                walk += dir;
                                                if (walk == walkEnd) {
                                                    done = true;
                                                    continue;
                                                }
                                                done = buffer[walk] == firstByte;
                                                continue;
                                            }
                                            cursor = walk - dir;
                                            edge.pos = walk + edgeOffset;
                                            // The outline is closed when the trace returns to hit
                                            // with next's orientation, or to its first turn with
                                            // the orientation recorded there. Otherwise a new edge
                                            // is added at a right angle.
                                            if (cursor == hit && edge.vertical == next.vertical) {
                                                open = false;
                                            } else if (cursor == firstHit && edge.vertical == firstVertical) {
                                                closesFirst = true;
                                                open = false;
                                            } else {
                                                edge = new Link(this, edge.forward ^ edge.vertical, !edge.vertical, edge);
                                            }
                                            break;
                                        }
                                        if (!open) {
                                            // The outline is closed: store a copy of it
                                            Link src = next.next;
                                            // When the outline closes at the first turn, the copy
                                            // starts at the link whose corner matches firstHit for
                                            // its orientation, so the links from next.next up to
                                            // that one are left out.
                                            if (closesFirst) {
                                                do {
                                                    src = src.next;
                                                } while (src.vertical != firstVertical
                                                        || src.pos != firstHit + (src.forward ? compareSize : 0) + (src.forward ^ src.vertical ? 0 : 1));
                                            }
                                            // The copy is built from new Links because the live
                                            // links are rewired right after. Only the head's
                                            // forward flag is copied.
                                            Link copy = new Link(this, src.pos, src.vertical, null);
                                            copy.forward = src.forward;
                                            Link copyHead = copy;
                                            do {
                                                src = src.next;
                                                copy = new Link(this, src.pos, src.vertical, copy);
                                            } while (src != edge);
                                            copy.setNext(copyHead);
                                            objects.addElement(copy);
                                            // Closing at the first turn splices the trace into the
                                            // ring. after, the link behind next, takes next's
                                            // corner with its direction flipped, and link takes
                                            // after's old corner. next gets savedPos back, and the
                                            // traced link matching next's orientation and
                                            // direction takes after's old corner and leads into
                                            // after, then next.
                                            if (closesFirst) {
                                                Link after = next.next;
                                                int swapPos = after.pos;
                                                after.pos = next.pos;
                                                after.forward = !after.forward;
                                                link.pos = swapPos;
                                                link.setNext(after.next);
                                                after.setNext(next);
                                                next.pos = savedPos;
                                                next.setNext(edge.next);
                                                while (edge.vertical != next.vertical || edge.forward != next.forward) {
                                                    edge = edge.prev;
                                                }
                                                edge.pos = swapPos;
                                                edge.setNext(after);
                                                after.setNext(next);
                                            } else {
                                                edge.pos = savedPos;
                                                edge.forward = edge.pos > edge.prev.pos;
                                            }
                                            // Links are collapsed backwards from edge. At the
                                            // first one that stays, next is collapsed the same way
                                            // and the scan restarts from it; if the ring falls to
                                            // two links, nothing more is scanned.
                                            do {
                                                if (!edge.collapse()) {
                                                    while (next.collapse()) {
                                                        next = next.prev;
                                                    }
                                                    scanBytes(next, buffer, compareSize, maxBlocks, objects, ticker);
                                                    return;
                                                }
                                                edge = edge.prev;
                                            } while (edge.next != edge.prev);
                                            return;
                                        }
                                        // After the first step, firstHit moves from hit to the
                                        // cell of the first turn. Later closesFirst checks compare
                                        // against that cell.
                                        if (firstHit == hit) {
                                            firstHit = cursor;
                                            firstVertical = !edge.vertical;
                                        }
                                        ticker.tick();
                                    }
                                }
                                pos += step;
                            } while (pos != end);
                            // Both links move one cell across the segment after each pass.
                            link.pos += shift;
                            next.pos += shift;
                        } while (link.pos != limit);
                        // Once the pair reaches limit, next.next and then link are offered to
                        // collapse(). The break returns to the outer loop, which starts a new lap
                        // from link.
                        next.next.collapse();
                        if (link.collapse()) {
                            link = link.prev;
                        }
                        break;
                    }
                    // link is ready but next is not, so the lap skips past both links. Reaching
                    // stop means a whole lap found no pair to sweep.
                    if (next == stop) {
                        return;
                    }
                    link = next.next;
                    if (link == stop) {
                        return;
                    }
                    continue;
                }
                // link is not ready, so the lap moves on by one link.
                link = link.next;
                if (link == stop) {
                    return;
                }
            }
        }
    }

    /**
     * Runs the same sweep and trace as scanBytes over a short[] buffer, with a cell counting as
     * background when it equals p0, the local copy of firstShort.
     */
    private void scanShorts(Link link, short[] buffer, int compareSize, int maxBlocks, Vector objects, Ticker ticker) {
        short p0 = firstShort;
        while (link.prev != link.next) {
            Link stop = link;
            while (true) {
                if (link.isReady()) {
                    Link next = link.next;
                    if (next.isReady()) {
                        if (next.collapse()) {
                            if (stop == next) {
                                stop = link;
                            }
                            continue;
                        }
                        if (link.collapse()) {
                            if (stop == link) {
                                stop = link.prev;
                            }
                            link = link.prev;
                            continue;
                        }
                        if (next.next.collapse()) {
                            if (stop == next.next) {
                                stop = next;
                            }
                            continue;
                        }
                        // When link is not forward, limit is the smaller candidate; for example,
                        // link.prev.pos 40 and alt 55 give 40.
                        int limit = link.prev.pos;
                        int alt = next.next.pos + link.pos - next.pos;
                        if ((!link.forward) ^ (alt > limit)) {
                            limit = alt;
                        }

                        // Direction
                        int shift;
                        int stride;
                        int offset;
                        // A vertical link scans down or up its column, while the pair moves one
                        // column across.
                        if (link.vertical) {
                            if (next.forward) {
                                shift = -1;
                                stride = compareSize;
                                offset = -1;
                            } else {
                                shift = 1;
                                stride = -compareSize;
                                offset = -compareSize;
                            }
                        } else if (next.forward) {
                            shift = compareSize;
                            stride = 1;
                            offset = 0;
                        } else {
                            shift = -compareSize;
                            stride = -1;
                            offset = -(compareSize + 1);
                        }

                        // Coarse step of up to eight cells, halved while the first probe lands on the end
                        int scale = 8;
                        int step;
                        int start;
                        // When stride is negative the modulo runs on positive numbers. A length of
                        // 12 with stride -1 gives step -8 and start -4 + offset, so the first
                        // probe is four cells back and the next step reaches end.
                        while (true) {
                            step = stride * scale;
                            start = (stride > 0 ? (next.pos - link.pos) % step : -((link.pos - next.pos) % -step)) + offset;
                            if (link.pos + start != next.pos + offset) {
                                break;
                            }
                            scale >>= 1;
                        }

                        do {
                            int pos = link.pos + start;
                            int end = next.pos + offset;
                            do {
                                if (buffer[pos] != p0) {
                                    // Go back to the first cell that differs from the background
                                    int hit = pos - (step - stride);
                                    if (stride > 0 ? hit < link.pos + offset : hit > link.pos + offset) {
                                        hit = link.pos + offset;
                                    }
                                    while (buffer[hit] == p0) {
                                        hit += stride;
                                    }

                                    // A non-null match means the ring meets itself at the hit
                                    // corner, which triggers a split instead of a trace.
                                    Link match = link.find(hit - offset, link.vertical, !link.forward);
                                    if (match != null) {
                                        // Split the outline in two and scan both parts
                                        Link other = match.prev;
                                        other.pos = next.pos;
                                        other.forward = next.forward;
                                        other.setNext(next.next);
                                        next.pos = hit - offset;
                                        next.setNext(match);
                                        while (other.collapse()) {
                                            other = other.prev;
                                            if (other.prev == other.next) {
                                                break;
                                            }
                                        }
                                        scanShorts(other, buffer, compareSize, maxBlocks, objects, ticker);
                                        while (next.collapse()) {
                                            next = next.prev;
                                            if (next.prev == next.next) {
                                                break;
                                            }
                                        }
                                        scanShorts(next, buffer, compareSize, maxBlocks, objects, ticker);
                                        return;
                                    }

                                    // From here the shorts version traces the same way as the
                                    // bytes version; only the element compare differs.
                                    int savedPos = next.pos;
                                    next.pos = hit - offset;
                                    Link edge = new Link(this, shift > 0, link.vertical, next);
                                    int probe = 0;
                                    int cursor = hit;
                                    int firstHit = hit;
                                    boolean firstVertical = !edge.vertical;
                                    boolean closesFirst = false;
                                    boolean canProbe = false;
                                    int walkEnd = 0;
                                    boolean open = true;
                                    int lowBound;
                                    int highBound;
                                    int base;
                                    if (link.vertical) {
                                        if (stride < 0) {
                                            lowBound = end - stride;
                                            highBound = link.pos + offset;
                                        } else {
                                            lowBound = link.pos + offset;
                                            highBound = end - stride;
                                        }
                                        base = end % compareSize;
                                    } else {
                                        int first;
                                        if (stride < 0) {
                                            first = end - stride;
                                            highBound = (link.pos + offset) % compareSize;
                                        } else {
                                            first = link.pos + offset;
                                            highBound = (end - stride) % compareSize;
                                        }
                                        lowBound = first % compareSize;
                                        base = first - lowBound;
                                    }

                                    // Trace the outline of the differing area
                                    while (true) {
                                        boolean done = false;
                                        int dir;
                                        int walk;
                                        int edgeOffset;
                                        if (edge.vertical) {
                                            if (edge.forward) {
                                                dir = 1;
                                                walk = cursor + dir;
                                                int col = cursor % compareSize;
                                                if (-dir == shift && lowBound - compareSize < cursor && cursor <= highBound && col <= base) {
                                                    col += compareSize - base;
                                                } else {
                                                    col++;
                                                }
                                                if (col >= compareSize) {
                                                    done = true;
                                                } else {
                                                    walkEnd = walk + compareSize - col;
                                                    canProbe = cursor < compareSize * (maxBlocks - 1);
                                                    if (canProbe) {
                                                        probe = walk + compareSize;
                                                    }
                                                }
                                                edgeOffset = compareSize;
                                            } else {
                                                dir = -1;
                                                walk = cursor + dir;
                                                int col = cursor % compareSize;
                                                if (-dir == shift && lowBound <= cursor && cursor < highBound + compareSize && col >= base) {
                                                    col -= base;
                                                }
                                                if (col == 0) {
                                                    done = true;
                                                } else {
                                                    walkEnd = walk - col;
                                                    canProbe = cursor >= compareSize;
                                                    if (canProbe) {
                                                        probe = walk - compareSize;
                                                    }
                                                }
                                                edgeOffset = 1;
                                            }
                                        } else if (edge.forward) {
                                            // With compareSize 10 and maxBlocks 6, a downward walk
                                            // from cursor 23 has bound 60 and walkEnd 63, so it
                                            // checks rows 3 to 5 at most.
                                            dir = compareSize;
                                            walk = cursor + dir;
                                            int col = walk % compareSize;
                                            int bound;
                                            if (-dir == shift && lowBound <= col && col <= highBound && cursor - base < compareSize) {
                                                bound = base + compareSize;
                                            } else {
                                                bound = compareSize * maxBlocks;
                                            }
                                            if (walk >= bound) {
                                                done = true;
                                            } else {
                                                walkEnd = bound + col;
                                                canProbe = cursor % compareSize != 0;
                                                if (canProbe) {
                                                    probe = walk - 1;
                                                }
                                            }
                                            edgeOffset = 0;
                                        } else {
                                            dir = -compareSize;
                                            walk = cursor + dir;
                                            int col = cursor % compareSize;
                                            int bound;
                                            if (-dir == shift && lowBound <= col && col <= highBound && cursor >= base) {
                                                bound = base;
                                            } else {
                                                bound = 0;
                                            }
                                            if (walk < bound) {
                                                done = true;
                                            } else {
                                                walkEnd = bound + col - compareSize;
                                                canProbe = (cursor + 1) % compareSize != 0;
                                                if (canProbe) {
                                                    probe = walk + 1;
                                                }
                                            }
                                            edgeOffset = compareSize + 1;
                                        }
                                        if (canProbe && -dir == stride && (link.vertical
                                                ? walk % compareSize == base && lowBound <= walk && walk <= highBound
                                                : lowBound <= walk - base && walk - base <= highBound)) {
                                            canProbe = false;
                                        }
                                        if (!done) {
                                            done = buffer[walk] == p0;
                                        }
                                        // A probe that differs ends the edge at the cell beside
                                        // it, and cursor jumps into that cell.
                                        while (true) {
                                            if (!done) {
                                                if (canProbe) {
                                                    if (buffer[probe] != p0) {
                                                        cursor = probe;
                                                        edge.pos = walk + edgeOffset;
                                                        edge = new Link(this, !(edge.forward ^ edge.vertical), !edge.vertical, edge);
                                                        break;
                                                    }
                                                    probe += dir;
                                                }
                                                walk += dir;
                                                if (walk == walkEnd) {
                                                    done = true;
                                                    continue;
                                                }
                                                done = buffer[walk] == p0;
                                                continue;
                                            }
                                            cursor = walk - dir;
                                            edge.pos = walk + edgeOffset;
                                            // A trace that reaches hit with next's orientation
                                            // closes on its start; its stored copy begins at
                                            // next.next.
                                            if (cursor == hit && edge.vertical == next.vertical) {
                                                open = false;
                                            } else if (cursor == firstHit && edge.vertical == firstVertical) {
                                                closesFirst = true;
                                                open = false;
                                            } else {
                                                edge = new Link(this, edge.forward ^ edge.vertical, !edge.vertical, edge);
                                            }
                                            break;
                                        }
                                        if (!open) {
                                            // The outline is closed: store a copy of it
                                            Link src = next.next;
                                            // The sought corner is firstHit plus compareSize when
                                            // the link is forward, plus 1 when forward equals
                                            // vertical. For example, firstHit 34 on a forward
                                            // vertical link gives pos 44 with compareSize 10.
                                            if (closesFirst) {
                                                do {
                                                    src = src.next;
                                                } while (src.vertical != firstVertical
                                                        || src.pos != firstHit + (src.forward ? compareSize : 0) + (src.forward ^ src.vertical ? 0 : 1));
                                            }
                                            Link copy = new Link(this, src.pos, src.vertical, null);
                                            copy.forward = src.forward;
                                            Link copyHead = copy;
                                            do {
                                                src = src.next;
                                                copy = new Link(this, src.pos, src.vertical, copy);
                                            } while (src != edge);
                                            copy.setNext(copyHead);
                                            objects.addElement(copy);
                                            if (closesFirst) {
                                                Link after = next.next;
                                                int swapPos = after.pos;
                                                after.pos = next.pos;
                                                after.forward = !after.forward;
                                                link.pos = swapPos;
                                                link.setNext(after.next);
                                                after.setNext(next);
                                                next.pos = savedPos;
                                                next.setNext(edge.next);
                                                while (edge.vertical != next.vertical || edge.forward != next.forward) {
                                                    edge = edge.prev;
                                                }
                                                edge.pos = swapPos;
                                                edge.setNext(after);
                                                after.setNext(next);
                                            } else {
                                                edge.pos = savedPos;
                                                edge.forward = edge.pos > edge.prev.pos;
                                            }
                                            // Recursion restarts the scan on the reshaped ring, so
                                            // the caller's lap ends with the return below.
                                            do {
                                                if (!edge.collapse()) {
                                                    while (next.collapse()) {
                                                        next = next.prev;
                                                    }
                                                    scanShorts(next, buffer, compareSize, maxBlocks, objects, ticker);
                                                    return;
                                                }
                                                edge = edge.prev;
                                            } while (edge.next != edge.prev);
                                            return;
                                        }
                                        // firstHit equals hit only until the first edge ends, so
                                        // this runs once for each trace.
                                        if (firstHit == hit) {
                                            firstHit = cursor;
                                            firstVertical = !edge.vertical;
                                        }
                                        ticker.tick();
                                    }
                                }
                                pos += step;
                            } while (pos != end);
                            link.pos += shift;
                            next.pos += shift;
                        } while (link.pos != limit);
                        // After the sweep reaches limit, a redundant link at either end of the
                        // pair can be collapsed before the next lap.
                        next.next.collapse();
                        if (link.collapse()) {
                            link = link.prev;
                        }
                        break;
                    }
                    // A lap that reaches stop without a ready pair ends this call.
                    if (next == stop) {
                        return;
                    }
                    link = next.next;
                    if (link == stop) {
                        return;
                    }
                    continue;
                }
                link = link.next;
                if (link == stop) {
                    return;
                }
            }
        }
    }

    /**
     * Runs the same sweep and trace for three-byte pixels. Every compare reads buffer[i..i+2]
     * against pattern0..2, and every column step is 3, so positions stay on pixel starts because
     * encode makes compareSize a multiple of 3. The sweep uses labelled loops: a finished pass
     * continues sweep, and reaching limit continues outer after collapsing. For a ready pair,
     * control therefore never falls through to the lap code below.
     */
    private void scanTriples(Link link, byte[] buffer, int compareSize, int maxBlocks, Vector objects, Ticker ticker) {
        byte v0 = pattern0;
        byte v1 = pattern1;
        byte v2 = pattern2;
        outer:
        while (true) {
            // A ring down to two links or fewer has nothing left to sweep.
            if (link.prev == link.next) {
                return;
            }
            Link stop = link;
            while (true) {
                if (link.isReady()) {
                    Link next = link.next;
                    if (next.isReady()) {
                        if (next.collapse()) {
                            if (stop == next) {
                                stop = link;
                            }
                            continue;
                        }
                        if (link.collapse()) {
                            if (stop == link) {
                                stop = link.prev;
                            }
                            link = link.prev;
                            continue;
                        }
                        if (next.next.collapse()) {
                            if (stop == next.next) {
                                stop = next;
                            }
                            continue;
                        }
                        int limit = link.prev.pos;
                        int alt = next.next.pos + link.pos - next.pos;
                        if ((!link.forward) ^ (alt > limit)) {
                            limit = alt;
                        }

                        // Direction, three bytes per pixel
                        int shift;
                        int stride;
                        int offset;
                        // shift and offset step by whole pixels of 3 bytes, while stride stays one
                        // row of compareSize bytes for a vertical link.
                        if (link.vertical) {
                            if (next.forward) {
                                shift = -3;
                                stride = compareSize;
                                offset = -3;
                            } else {
                                shift = 3;
                                stride = -compareSize;
                                offset = -compareSize;
                            }
                        } else if (next.forward) {
                            shift = compareSize;
                            stride = 3;
                            offset = 0;
                        } else {
                            shift = -compareSize;
                            stride = -3;
                            offset = -(compareSize + 3);
                        }

                        // Coarse step of up to eight pixels, halved while the first probe lands on the end
                        int scale = 8;
                        int step;
                        int start;
                        while (true) {
                            step = stride * scale;
                            // For example, a length of 24 bytes with stride 3 gives step 24 and
                            // start = offset, so only the first pixel of the segment is probed
                            // before pos reaches end.
                            start = (stride > 0 ? (next.pos - link.pos) % step : -((link.pos - next.pos) % -step)) + offset;
                            if (link.pos + start != next.pos + offset) {
                                break;
                            }
                            scale >>= 1;
                        }

                        sweep:
                        while (true) {
                            int pos = link.pos + start;
                            int end = next.pos + offset;
                            // Background pixels are skipped one step at a time. When pos reaches
                            // end the pair moves by shift, and the pair's sweep is over once
                            // link.pos hits limit.
                            while (buffer[pos] == v0 && buffer[pos + 1] == v1 && buffer[pos + 2] == v2) {
                                pos += step;
                                if (pos == end) {
                                    link.pos += shift;
                                    next.pos += shift;
                                    if (link.pos == limit) {
                                        next.next.collapse();
                                        if (link.collapse()) {
                                            link = link.prev;
                                        }
                                        // continue outer re-checks the ring size and starts a new
                                        // lap from link.
                                        continue outer;
                                    }
                                    // The segment has moved, so the probes restart from its new
                                    // first cell.
                                    continue sweep;
                                }
                            }

                            // Go back to the first pixel that differs from the background
                            int hit = pos - (step - stride);
                            // Leaving the loop above means the pixel at pos differs, so this
                            // backward search stops at pos at the latest.
                            if (stride > 0 ? hit < link.pos + offset : hit > link.pos + offset) {
                                hit = link.pos + offset;
                            }
                            while (buffer[hit] == v0 && buffer[hit + 1] == v1 && buffer[hit + 2] == v2) {
                                hit += stride;
                            }

                            // The hit pixel's corner is passed to find; a result splits the ring
                            // instead of starting a trace.
                            Link match = link.find(hit - offset, link.vertical, !link.forward);
                            if (match != null) {
                                // Split the outline in two and scan both parts
                                Link other = match.prev;
                                other.pos = next.pos;
                                other.forward = next.forward;
                                other.setNext(next.next);
                                next.pos = hit - offset;
                                next.setNext(match);
                                while (other.collapse()) {
                                    other = other.prev;
                                    if (other.prev == other.next) {
                                        break;
                                    }
                                }
                                scanTriples(other, buffer, compareSize, maxBlocks, objects, ticker);
                                while (next.collapse()) {
                                    next = next.prev;
                                    if (next.prev == next.next) {
                                        break;
                                    }
                                }
                                scanTriples(next, buffer, compareSize, maxBlocks, objects, ticker);
                                return;
                            }

                            // Tracing for pixels follows the same steps as scanBytes, with each
                            // cell being three bytes wide.
                            int savedPos = next.pos;
                            next.pos = hit - offset;
                            Link edge = new Link(this, shift > 0, link.vertical, next);
                            int probe = 0;
                            int cursor = hit;
                            int firstHit = hit;
                            boolean firstVertical = !edge.vertical;
                            boolean closesFirst = false;
                            boolean canProbe = false;
                            int walkEnd = 0;
                            boolean open = true;
                            int lowBound;
                            int highBound;
                            int base;
                            if (link.vertical) {
                                if (stride < 0) {
                                    lowBound = end - stride;
                                    highBound = link.pos + offset;
                                } else {
                                    lowBound = link.pos + offset;
                                    highBound = end - stride;
                                }
                                base = end % compareSize;
                            } else {
                                int first;
                                if (stride < 0) {
                                    first = end - stride;
                                    highBound = (link.pos + offset) % compareSize;
                                } else {
                                    first = link.pos + offset;
                                    highBound = (end - stride) % compareSize;
                                }
                                lowBound = first % compareSize;
                                base = first - lowBound;
                            }

                            // Trace the outline of the differing area
                            while (true) {
                                boolean done = false;
                                int dir;
                                int walk;
                                int edgeOffset;
                                if (edge.vertical) {
                                    if (edge.forward) {
                                        dir = 3;
                                        walk = cursor + dir;
                                        int col = cursor % compareSize;
                                        if (-dir == shift && lowBound - compareSize < cursor && cursor <= highBound && col <= base) {
                                            col += compareSize - base;
                                        } else {
                                            // col grows by one pixel. With compareSize 30
                                            // (blockSize 10), a cursor in byte column 27 is the
                                            // last pixel, so col becomes 30 and the walk ends at
                                            // once.
                                            col += 3;
                                        }
                                        if (col >= compareSize) {
                                            done = true;
                                        } else {
                                            walkEnd = walk + compareSize - col;
                                            canProbe = cursor < compareSize * (maxBlocks - 1);
                                            if (canProbe) {
                                                probe = walk + compareSize;
                                            }
                                        }
                                        edgeOffset = compareSize;
                                    } else {
                                        dir = -3;
                                        walk = cursor + dir;
                                        int col = cursor % compareSize;
                                        if (-dir == shift && lowBound <= cursor && cursor < highBound + compareSize && col >= base) {
                                            col -= base;
                                        }
                                        if (col == 0) {
                                            done = true;
                                        } else {
                                            walkEnd = walk - col;
                                            canProbe = cursor >= compareSize;
                                            if (canProbe) {
                                                probe = walk - compareSize;
                                            }
                                        }
                                        edgeOffset = 3;
                                    }
                                } else if (edge.forward) {
                                    dir = compareSize;
                                    walk = cursor + dir;
                                    int col = walk % compareSize;
                                    int bound;
                                    if (-dir == shift && lowBound <= col && col <= highBound && cursor - base < compareSize) {
                                        bound = base + compareSize;
                                    } else {
                                        bound = compareSize * maxBlocks;
                                    }
                                    if (walk >= bound) {
                                        done = true;
                                    } else {
                                        walkEnd = bound + col;
                                        canProbe = cursor % compareSize != 0;
                                        if (canProbe) {
                                            // The probe is the pixel to the left, three bytes
                                            // back.
                                            probe = walk - 3;
                                        }
                                    }
                                    edgeOffset = 0;
                                } else {
                                    dir = -compareSize;
                                    walk = cursor + dir;
                                    int col = cursor % compareSize;
                                    int bound;
                                    if (-dir == shift && lowBound <= col && col <= highBound && cursor >= base) {
                                        bound = base;
                                    } else {
                                        bound = 0;
                                    }
                                    if (walk < bound) {
                                        done = true;
                                    } else {
                                        walkEnd = bound + col - compareSize;
                                        // The sum is 0 modulo compareSize for the last pixel of a
                                        // row; for example, cursor 57 with compareSize 30.
                                        canProbe = (cursor + 3) % compareSize != 0;
                                        if (canProbe) {
                                            probe = walk + 3;
                                        }
                                    }
                                    edgeOffset = compareSize + 3;
                                }
                                if (canProbe && -dir == stride && (link.vertical
                                        ? walk % compareSize == base && lowBound <= walk && walk <= highBound
                                        : lowBound <= walk - base && walk - base <= highBound)) {
                                    canProbe = false;
                                }
                                if (!done) {
                                    // A pixel ends the walk only when all three of its bytes match
                                    // the background.
                                    done = buffer[walk] == v0 && buffer[walk + 1] == v1 && buffer[walk + 2] == v2;
                                }
                                while (true) {
                                    if (!done) {
                                        if (canProbe) {
                                            if (buffer[probe] != v0 || buffer[probe + 1] != v1 || buffer[probe + 2] != v2) {
                                                cursor = probe;
                                                edge.pos = walk + edgeOffset;
                                                edge = new Link(this, !(edge.forward ^ edge.vertical), !edge.vertical, edge);
                                                break;
                                            }
                                            probe += dir;
                                        }
                                        walk += dir;
                                        if (walk == walkEnd) {
                                            done = true;
                                            continue;
                                        }
                                        done = buffer[walk] == v0 && buffer[walk + 1] == v1 && buffer[walk + 2] == v2;
                                        continue;
                                    }
                                    cursor = walk - dir;
                                    edge.pos = walk + edgeOffset;
                                    if (cursor == hit && edge.vertical == next.vertical) {
                                        open = false;
                                    } else if (cursor == firstHit && edge.vertical == firstVertical) {
                                        closesFirst = true;
                                        open = false;
                                    } else {
                                        edge = new Link(this, edge.forward ^ edge.vertical, !edge.vertical, edge);
                                    }
                                    break;
                                }
                                if (!open) {
                                    // The outline is closed: store a copy of it
                                    Link src = next.next;
                                    if (closesFirst) {
                                        do {
                                            src = src.next;
                                        } while (src.vertical != firstVertical
                                                || src.pos != firstHit + (src.forward ? compareSize : 0) + (src.forward ^ src.vertical ? 0 : 3));
                                    }
                                    Link copy = new Link(this, src.pos, src.vertical, null);
                                    copy.forward = src.forward;
                                    Link copyHead = copy;
                                    do {
                                        src = src.next;
                                        copy = new Link(this, src.pos, src.vertical, copy);
                                    } while (src != edge);
                                    copy.setNext(copyHead);
                                    // The stored copy later yields pixel-aligned byte positions
                                    // for encode's rectangle sweep.
                                    objects.addElement(copy);
                                    if (closesFirst) {
                                        Link after = next.next;
                                        int swapPos = after.pos;
                                        after.pos = next.pos;
                                        after.forward = !after.forward;
                                        link.pos = swapPos;
                                        link.setNext(after.next);
                                        after.setNext(next);
                                        next.pos = savedPos;
                                        next.setNext(edge.next);
                                        while (edge.vertical != next.vertical || edge.forward != next.forward) {
                                            edge = edge.prev;
                                        }
                                        edge.pos = swapPos;
                                        edge.setNext(after);
                                        after.setNext(next);
                                    } else {
                                        edge.pos = savedPos;
                                        edge.forward = edge.pos > edge.prev.pos;
                                    }
                                    do {
                                        if (!edge.collapse()) {
                                            while (next.collapse()) {
                                                next = next.prev;
                                            }
                                            scanTriples(next, buffer, compareSize, maxBlocks, objects, ticker);
                                            return;
                                        }
                                        edge = edge.prev;
                                    } while (edge.next != edge.prev);
                                    return;
                                }
                                if (firstHit == hit) {
                                    firstHit = cursor;
                                    firstVertical = !edge.vertical;
                                }
                                // Each traced edge is counted once, in the same way as in the
                                // other scanners.
                                ticker.tick();
                            }
                        }
                    }
                    // Reached only when link is ready but next is not.
                    if (next == stop) {
                        return;
                    }
                    link = next.next;
                    if (link == stop) {
                        return;
                    }
                    continue;
                }
                // link is not ready, so the lap moves on by one link and ends at stop.
                link = link.next;
                if (link == stop) {
                    return;
                }
            }
        }
    }

    /**
     * Runs the same sweep and trace as scanBytes over an int[] buffer, comparing whole ints with
     * the field firstInt, copied into a local of the same name.
     */
    private void scanInts(Link link, int[] buffer, int compareSize, int maxBlocks, Vector objects, Ticker ticker) {
        int firstInt = this.firstInt;
        while (link.prev != link.next) {
            Link stop = link;
            while (true) {
                if (link.isReady()) {
                    Link next = link.next;
                    if (next.isReady()) {
                        if (next.collapse()) {
                            if (stop == next) {
                                stop = link;
                            }
                            continue;
                        }
                        if (link.collapse()) {
                            if (stop == link) {
                                stop = link.prev;
                            }
                            link = link.prev;
                            continue;
                        }
                        if (next.next.collapse()) {
                            if (stop == next.next) {
                                stop = next;
                            }
                            continue;
                        }
                        int limit = link.prev.pos;
                        int alt = next.next.pos + link.pos - next.pos;
                        // For a forward link, link.prev.pos 12 and alt 18 give limit 18.
                        if ((!link.forward) ^ (alt > limit)) {
                            limit = alt;
                        }

                        // Direction
                        int shift;
                        int stride;
                        int offset;
                        if (link.vertical) {
                            if (next.forward) {
                                shift = -1;
                                stride = compareSize;
                                offset = -1;
                            } else {
                                shift = 1;
                                stride = -compareSize;
                                offset = -compareSize;
                            }
                        } else if (next.forward) {
                            shift = compareSize;
                            stride = 1;
                            offset = 0;
                        } else {
                            // For a horizontal link whose next is not forward, corner 45 with
                            // compareSize 10 maps to cell 34, the cell up and to the left.
                            shift = -compareSize;
                            stride = -1;
                            offset = -(compareSize + 1);
                        }

                        // Coarse step of up to eight cells, halved while the first probe lands on the end
                        int scale = 8;
                        int step;
                        int start;
                        while (true) {
                            step = stride * scale;
                            start = (stride > 0 ? (next.pos - link.pos) % step : -((link.pos - next.pos) % -step)) + offset;
                            if (link.pos + start != next.pos + offset) {
                                break;
                            }
                            scale >>= 1;
                        }

                        do {
                            int pos = link.pos + start;
                            int end = next.pos + offset;
                            do {
                                if (buffer[pos] != firstInt) {
                                    // Go back to the first cell that differs from the background
                                    int hit = pos - (step - stride);
                                    // For example, with stride 1 and step 8, a probe at 19 gives
                                    // hit 12, which is clamped to link.pos + offset when that is
                                    // 15.
                                    if (stride > 0 ? hit < link.pos + offset : hit > link.pos + offset) {
                                        hit = link.pos + offset;
                                    }
                                    while (buffer[hit] == firstInt) {
                                        hit += stride;
                                    }

                                    Link match = link.find(hit - offset, link.vertical, !link.forward);
                                    if (match != null) {
                                        // Split the outline in two and scan both parts
                                        Link other = match.prev;
                                        other.pos = next.pos;
                                        other.forward = next.forward;
                                        other.setNext(next.next);
                                        next.pos = hit - offset;
                                        next.setNext(match);
                                        while (other.collapse()) {
                                            other = other.prev;
                                            if (other.prev == other.next) {
                                                break;
                                            }
                                        }
                                        scanInts(other, buffer, compareSize, maxBlocks, objects, ticker);
                                        while (next.collapse()) {
                                            next = next.prev;
                                            if (next.prev == next.next) {
                                                break;
                                            }
                                        }
                                        scanInts(next, buffer, compareSize, maxBlocks, objects, ticker);
                                        return;
                                    }

                                    int savedPos = next.pos;
                                    next.pos = hit - offset;
                                    // edge is the first link of the outline, and each turn below
                                    // adds another link after it.
                                    Link edge = new Link(this, shift > 0, link.vertical, next);
                                    int probe = 0;
                                    int cursor = hit;
                                    int firstHit = hit;
                                    boolean firstVertical = !edge.vertical;
                                    boolean closesFirst = false;
                                    boolean canProbe = false;
                                    int walkEnd = 0;
                                    boolean open = true;
                                    int lowBound;
                                    int highBound;
                                    int base;
                                    if (link.vertical) {
                                        if (stride < 0) {
                                            lowBound = end - stride;
                                            highBound = link.pos + offset;
                                        } else {
                                            lowBound = link.pos + offset;
                                            highBound = end - stride;
                                        }
                                        base = end % compareSize;
                                    } else {
                                        int first;
                                        if (stride < 0) {
                                            first = end - stride;
                                            highBound = (link.pos + offset) % compareSize;
                                        } else {
                                            first = link.pos + offset;
                                            highBound = (end - stride) % compareSize;
                                        }
                                        lowBound = first % compareSize;
                                        base = first - lowBound;
                                    }

                                    // Trace the outline of the differing area
                                    while (true) {
                                        boolean done = false;
                                        int dir;
                                        int walk;
                                        int edgeOffset;
                                        if (edge.vertical) {
                                            if (edge.forward) {
                                                dir = 1;
                                                walk = cursor + dir;
                                                int col = cursor % compareSize;
                                                if (-dir == shift && lowBound - compareSize < cursor && cursor <= highBound && col <= base) {
                                                    col += compareSize - base;
                                                } else {
                                                    col++;
                                                }
                                                if (col >= compareSize) {
                                                    done = true;
                                                } else {
                                                    walkEnd = walk + compareSize - col;
                                                    canProbe = cursor < compareSize * (maxBlocks - 1);
                                                    if (canProbe) {
                                                        probe = walk + compareSize;
                                                    }
                                                }
                                                edgeOffset = compareSize;
                                            } else {
                                                dir = -1;
                                                walk = cursor + dir;
                                                int col = cursor % compareSize;
                                                if (-dir == shift && lowBound <= cursor && cursor < highBound + compareSize && col >= base) {
                                                    col -= base;
                                                }
                                                if (col == 0) {
                                                    done = true;
                                                } else {
                                                    walkEnd = walk - col;
                                                    canProbe = cursor >= compareSize;
                                                    if (canProbe) {
                                                        probe = walk - compareSize;
                                                    }
                                                }
                                                edgeOffset = 1;
                                            }
                                        } else if (edge.forward) {
                                            dir = compareSize;
                                            walk = cursor + dir;
                                            int col = walk % compareSize;
                                            int bound;
                                            // The wall applies only while cursor is still in or
                                            // above base's row and the walked column lies inside
                                            // lowBound..highBound.
                                            if (-dir == shift && lowBound <= col && col <= highBound && cursor - base < compareSize) {
                                                bound = base + compareSize;
                                            } else {
                                                bound = compareSize * maxBlocks;
                                            }
                                            if (walk >= bound) {
                                                done = true;
                                            } else {
                                                walkEnd = bound + col;
                                                canProbe = cursor % compareSize != 0;
                                                if (canProbe) {
                                                    probe = walk - 1;
                                                }
                                            }
                                            edgeOffset = 0;
                                        } else {
                                            dir = -compareSize;
                                            walk = cursor + dir;
                                            int col = cursor % compareSize;
                                            int bound;
                                            if (-dir == shift && lowBound <= col && col <= highBound && cursor >= base) {
                                                bound = base;
                                            } else {
                                                bound = 0;
                                            }
                                            if (walk < bound) {
                                                done = true;
                                            } else {
                                                walkEnd = bound + col - compareSize;
                                                canProbe = (cursor + 1) % compareSize != 0;
                                                if (canProbe) {
                                                    probe = walk + 1;
                                                }
                                            }
                                            edgeOffset = compareSize + 1;
                                        }
                                        if (canProbe && -dir == stride && (link.vertical
                                                ? walk % compareSize == base && lowBound <= walk && walk <= highBound
                                                : lowBound <= walk - base && walk - base <= highBound)) {
                                            canProbe = false;
                                        }
                                        if (!done) {
                                            done = buffer[walk] == firstInt;
                                        }
                                        while (true) {
                                            if (!done) {
                                                if (canProbe) {
                                                    // A differing probe means the region continues
                                                    // sideways, so the outline turns into it.
                                                    if (buffer[probe] != firstInt) {
                                                        cursor = probe;
                                                        edge.pos = walk + edgeOffset;
                                                        edge = new Link(this, !(edge.forward ^ edge.vertical), !edge.vertical, edge);
                                                        break;
                                                    }
                                                    probe += dir;
                                                }
                                                walk += dir;
                                                if (walk == walkEnd) {
                                                    done = true;
                                                    continue;
                                                }
                                                done = buffer[walk] == firstInt;
                                                continue;
                                            }
                                            cursor = walk - dir;
                                            edge.pos = walk + edgeOffset;
                                            // Closure is checked only when a straight walk ends,
                                            // not when a probe turns the outline.
                                            if (cursor == hit && edge.vertical == next.vertical) {
                                                open = false;
                                            } else if (cursor == firstHit && edge.vertical == firstVertical) {
                                                closesFirst = true;
                                                open = false;
                                            } else {
                                                edge = new Link(this, edge.forward ^ edge.vertical, !edge.vertical, edge);
                                            }
                                            break;
                                        }
                                        if (!open) {
                                            // The outline is closed: store a copy of it
                                            Link src = next.next;
                                            if (closesFirst) {
                                                do {
                                                    src = src.next;
                                                } while (src.vertical != firstVertical
                                                        || src.pos != firstHit + (src.forward ? compareSize : 0) + (src.forward ^ src.vertical ? 0 : 1));
                                            }
                                            Link copy = new Link(this, src.pos, src.vertical, null);
                                            copy.forward = src.forward;
                                            Link copyHead = copy;
                                            do {
                                                src = src.next;
                                                copy = new Link(this, src.pos, src.vertical, copy);
                                            } while (src != edge);
                                            copy.setNext(copyHead);
                                            // Each stored ring adds one outline for encode to turn
                                            // into rectangles.
                                            objects.addElement(copy);
                                            if (closesFirst) {
                                                Link after = next.next;
                                                int swapPos = after.pos;
                                                after.pos = next.pos;
                                                after.forward = !after.forward;
                                                link.pos = swapPos;
                                                link.setNext(after.next);
                                                after.setNext(next);
                                                next.pos = savedPos;
                                                next.setNext(edge.next);
                                                while (edge.vertical != next.vertical || edge.forward != next.forward) {
                                                    edge = edge.prev;
                                                }
                                                edge.pos = swapPos;
                                                edge.setNext(after);
                                                after.setNext(next);
                                            } else {
                                                edge.pos = savedPos;
                                                edge.forward = edge.pos > edge.prev.pos;
                                            }
                                            // The loop stops once the ring has two links or fewer,
                                            // in which case scanning this ring ends.
                                            do {
                                                if (!edge.collapse()) {
                                                    while (next.collapse()) {
                                                        next = next.prev;
                                                    }
                                                    scanInts(next, buffer, compareSize, maxBlocks, objects, ticker);
                                                    return;
                                                }
                                                edge = edge.prev;
                                            } while (edge.next != edge.prev);
                                            return;
                                        }
                                        if (firstHit == hit) {
                                            firstHit = cursor;
                                            firstVertical = !edge.vertical;
                                        }
                                        ticker.tick();
                                    }
                                }
                                pos += step;
                            } while (pos != end);
                            // The segment advances by shift, one cell across, and is probed again
                            // until link.pos equals limit.
                            link.pos += shift;
                            next.pos += shift;
                        } while (link.pos != limit);
                        next.next.collapse();
                        if (link.collapse()) {
                            link = link.prev;
                        }
                        break;
                    }
                    // Reaching stop from next means the lap wrapped around without a ready pair.
                    if (next == stop) {
                        return;
                    }
                    link = next.next;
                    if (link == stop) {
                        return;
                    }
                    continue;
                }
                // link is not ready, so the lap moves on by one link and ends at stop.
                link = link.next;
                if (link == stop) {
                    return;
                }
            }
        }
    }
}
