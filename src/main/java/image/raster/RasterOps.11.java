package image.raster;

/*
 * Ellipse and span drawing routines, which write into int arrays through a
 * binary raster operation (binaryRop).
 */
public final class RasterOps {

    /*
     * Fills the rows y1..y2 of a spans table. Each row holds an edge count followed
     * by up to x2 edge entries: the x position in the high 16 bits, flags in the low
     * bits (2 = edge is skipped, 4 = edge raises the winding count, else lowers it).
     * The edges of each row are sorted before filling.
     */
    public static void drawSpans(int[] spans, int y1, int y2, int x2, int clipX1, int clipX2,
            int[] pm, int stride, int fgPixel, int rop, int windingRule, int base) {
        int start = 0;
        int spanLength = x2 + 1;
        int spanCount;
        int[] xSorted = new int[x2];
        boolean edd = (windingRule != 2); // 2 selects the non-zero winding rule

        int rowOffset = y1 * stride;

        // Each spans row occupies x2 + 1 ints (count plus x2 entries), so start advances by
        // spanLength while rowOffset advances by one pixel row per y.
        for (int y = y1; y <= y2; y++, start += spanLength, rowOffset += stride) {
            spanCount = spans[start];
            // A count above x2 would overrun both the row and xSorted, which holds at most x2
            // entries.
            if (spanCount > x2) throw new Error();
            int end = start + 1 + spanCount;
            int count = 0;

            // Insertion sort on the whole packed entry; since x sits in the high 16 bits, entries
            // order by x first and, for equal x, by the flag bits.
            for (int s = start + 1; s < end; s++) {
                int x = spans[s];
                int i = 0;
                for (; i < count; i++) {
                    // Strict less-than keeps equal entries in arrival order, so duplicates are
                    // appended after existing ones.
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

            // Even-odd rule: non-skipped edges are taken in consecutive pairs, and each pair
            // bounds one filled run.
            if (edd) {
                int i = 0;
                pairs:
                while (i < count) {
                    int ptr;
                    int left;
                    // Skipped edges (flag 2) are passed over; if the last edge is reached while
                    // looking for a left edge, the row is finished.
                    do {
                        ptr = xSorted[i++];
                        // Arithmetic shift: an x above 32767 would read as negative, so positions
                        // must fit in 15 bits.
                        left = ptr >> 16;
                        // This test runs before the flag check, so a non-skipped left edge that is
                        // the last entry also ends the row with nothing filled.
                        if (i >= count) {
                            break pairs;
                        }
                    } while ((ptr & 2) != 0);
                    int right;
                    do {
                        // A left edge with no right partner means an odd number of live edges,
                        // which is treated as a broken table.
                        if (i >= count) {
                            throw new Error();
                        }
                        ptr = xSorted[i++];
                        right = ptr >> 16;
                    } while ((ptr & 2) != 0);
                    // Example: left 3, right 10, clipX1 5, clipX2 7 fills pixels 5, 6 and 7.
                    if (left < clipX1) {
                        left = clipX1;
                    }
                    // Runs are half-open [left, right); clipping right to clipX2 + 1 keeps pixel
                    // clipX2 itself inside the run.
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
                                    // base is OR-ed in after xor and after every general rop, but
                                    // the copy case writes fgPixel unchanged.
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
                // Non-zero rule: every live edge closes the run begun at the previous live edge,
                // and that run is filled only if the winding count across it is non-zero.
                int windingCount = 0;
                int left = 0;
                int i = 0;
                while (i < count) {
                    int ptr = xSorted[i++];
                    int right = ptr >> 16;
                    // Skipped edges neither close a run nor change the winding count.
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
                    // Flag 4 raises the count, any other live edge lowers it; e.g. edges +,+,-,-
                    // at 2,4,6,8 fill 2..8 as one area in three runs.
                    if ((ptr & 4) != 0) {
                        windingCount++;
                    } else {
                        windingCount--;
                    }
                    // The next run starts where this edge lies, whether or not this run was
                    // filled.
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
        // Source row for y1 counted from ys, wrapped by heightSrc; if y1 < ys the remainder is
        // negative in Java and the offset falls before the source start.
        int rowSrcOffset = ((y1 - ys) % heightSrc) * strideSrc;
        // Despite the name this counts ints, the total size of the source array region in
        // elements.
        int sourceSizeBytes = strideSrc * heightSrc;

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
                        // Source column is the destination column shifted by xs; after clipping
                        // left the source index follows the clipped start.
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
                                    // Copy writes the source pixel without OR-ing base, like the
                                    // copy case of drawSpans.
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
            // The source row advances once per destination row, even for rows where nothing is
            // drawn.
            rowSrcOffset += strideSrc;
            // Wrap only on exact equality, which holds because the offset always steps by
            // strideSrc from a multiple of it.
            if (rowSrcOffset == sourceSizeBytes) {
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
        // Example: left0 2, right0 7 gives x0 5 and doubled centre 9, i.e. 4.5; halving centre
        // plus or minus x with >> 1 picks pixel columns on either side.
        int y0 = bottom0 - top0;
        int right = (left0 << 1) + x0; // doubled centre x
        int bottom = (top0 << 1) + y0; // doubled centre y

        // d0 and d1 act as the squared radii in doubled units; a zero is raised to 1 so a
        // degenerate ellipse still steps and ends.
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
        // For an odd height the walk starts half a pixel off centre (y = 1) and the increments are
        // pre-advanced by half a step to match.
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
        // Region one runs while the curve is steeper than 45 degrees in the scaled metric (dy >=
        // dx), advancing y by one pixel (2 doubled units) per pass.
        while (dy >= dx) {
            int x1 = (right - x) >> 1;
            int y1 = (bottom - y) >> 1;
            // lastY remembers the last top row drawn here so region two does not draw that row
            // again.
            lastY = y1;
            int x2 = (right + x) >> 1;
            int y2 = (bottom + y) >> 1;

            // Reject the whole step when its bounding box lies entirely outside the clip.
            if (y1 <= clipBottom && x1 <= clipRight && y2 >= clipTop && x2 >= clipLeft) {
                if (!skipFirst) {
                    if (x1 >= clipLeft) {
                        if (y1 >= clipTop) {
                            int pos = y1*strideBytes + x1;
                            pm[pos] = binaryRop(op, pm[pos], fgPixel);
                            pm[pos] |= base;
                        }
                        // When y2 equals y1 (middle row of an odd or flat ellipse) the row is
                        // drawn once, so xor-like ops do not cancel themselves.
                        if (y2 != y1 && y2 <= clipBottom) {
                            int pos = y2*strideBytes + x1;
                            pm[pos] = binaryRop(op, pm[pos], fgPixel);
                            pm[pos] |= base;
                        }
                    }
                    // Same for a single-column step: x2 == x1 plots just one pixel per row.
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

            y += 2;
            dx += d0;
            yInc += xInc;
            xInc += d0;
            // Midpoint test: when the accumulated error turns positive the edge moves one pixel
            // inward in x.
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
        int prevX = x;
        // If the flat part is empty from the start, region two draws nothing.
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

            // Columns are accumulated until y changes; only then is the row for prevY drawn,
            // spanning all collected columns.
            if (prevY == y && !done) {
                x += 2;
                continue;
            }

            int x1 = (right - x) >> 1;
            int y1 = (bottom - prevY) >> 1;
            int x2 = (right + x) >> 1;
            int y2 = (bottom + prevY) >> 1;
            if (y1 <= clipBottom && x1 <= clipRight && y2 >= clipTop && x2 >= clipLeft
                    && y1 != lastY) {
                if (!skipFirst) {
                    // Outline: from x1 to the previous left column, then from the
                    // previous right column to x2
                    if (x1 < clipLeft) {
                        x1 = clipLeft;
                    }
                    // endX is the left column reached before this row's columns were added, so the
                    // left segment covers only the newly gained pixels.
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
                    // Start right of endX so the left and right segments never overlap on narrow
                    // rows.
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
            prevY = y;
            // prevX is taken after the step, so the next row's outline starts one column past the
            // last one drawn here.
            x += 2;
            prevX = x;
        }
    }

    public static void drawEllipseFromSource(int left0, int top0, int right0, int bottom0,
            int clipLeft, int clipTop, int clipRight, int clipBottom,
            int[] pm, int strideBytes,
            int[] pmSrc, int srcStrideBytes, int heightSrc,
            int op, int base) {

        // Filled ellipse, same walk as drawEllipse; the pixels come from a source
        // bitmap that repeats vertically every heightSrc rows.
        int x0 = right0 - left0;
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
                        // Source row is taken relative to top0 and wraps every heightSrc rows;
                        // source column is relative to left0 after clipping, so the source is
                        // anchored at the ellipse's top-left corner.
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
                        // The bottom row uses its own source row, so the two mirrored rows take
                        // different source pixels.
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
        // Unlike drawEllipse there is no outline mode, so no prevX is tracked.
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

            if (prevY == y && !done) {
                x += 2;
                continue;
            }

            int x1 = (right - x) >> 1;
            int y1 = (bottom - prevY) >> 1;
            int x2 = (right + x) >> 1;
            int y2 = (bottom + prevY) >> 1;
            // The row already drawn by region one is skipped, as in drawEllipse.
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
            prevY = y;
            x += 2;
        }
    }
}
