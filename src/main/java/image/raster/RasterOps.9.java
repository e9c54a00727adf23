package image.raster;

public final class RasterOps {

    public static void blitEllipse(int x0A, int y0A, int x1A, int y1A,
            int clipLeft, int clipTop, int clipRight, int clipBottom,
            short[] dst, int dstScanStride,
            short[] src, int srcScanStride, int srcH,
            int rop, int blipColor) {
        int width = x1A - x0A;
        int height = y1A - y0A;
        // centre of the ellipse, doubled to keep half pixels
        int centerX2 = (x0A << 1) + width;
        int centerY2 = (y0A << 1) + height;
        // These are half the squared width and height. For width 4 this is 16 >> 1 = 8.
        int aSquared = width * width >> 1;
        // A width of 0 or 1 would give 0. That would freeze the slope terms and could keep a pass
        // from ever ending, so the value is raised to 1.
        if (aSquared == 0) {
            aSquared = 1;
        }
        int bSquared = height * height >> 1;
        if (bSquared == 0) {
            bSquared = 1;
        }

        // first pass: one step per row pair, spans shrink as the rows move away from the centre
        int spanX = width;
        // An odd height has a single centre row, so the first span starts at 1 instead of 0. An
        // even height starts with the two rows that lie either side of the centre.
        int spanY = height & 1;
        int decX = (bSquared >> 1) * (1 - width);
        int incY = aSquared >> 1;
        int error = 0;
        int slopeX = bSquared * width >> 1;
        int slopeY = 0;
        // For odd heights the accumulators are shifted by half a step, which matches the centre
        // row sitting half a row off the doubled grid.
        if (spanY != 0) {
            slopeY += aSquared >> 1;
            error += incY >> 1;
            incY += aSquared >> 1;
        }
        // This holds the last row drawn by the first pass, which the second pass reads so it does
        // not draw that row again.
        int top = -1;
        // This pass runs only while the horizontal slope still dominates. Once slopeY passes
        // slopeX, each row step would move x by more than one pixel, and the second pass takes
        // over from there.
        while (slopeX >= slopeY) {
            // The right shift comes after the subtraction, so left and right are whole pixel
            // columns taken from the doubled coordinates.
            int left = centerX2 - spanX >> 1;
            top = centerY2 - spanY >> 1;
            int right = centerX2 + spanX >> 1;
            int bottom = centerY2 + spanY >> 1;
            // The span is skipped entirely when it misses the clip rectangle. Only left and right
            // are clamped here; the rows are checked one at a time below.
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
                        // The source is tiled vertically by taking the row offset modulo srcH. The
                        // modulo only yields a valid row when top is at least y0A, because Java's
                        // % keeps the sign of a negative dividend.
                        int srcIndex = (top - y0A) % srcH * srcScanStride + (left - x0A);
                        int dstEnd = dstIndex + (right - left);
                        while (dstIndex <= dstEnd) {
                            dst[dstIndex] = (short) binaryRop(rop, dst[dstIndex], src[srcIndex]);
                            dstIndex++;
                            srcIndex++;
                        }
                    }
                    // On the centre row of an odd height, top and bottom are the same row, so the
                    // row is drawn once instead of having the rop applied twice.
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
            // This midpoint test shrinks the span by one pixel on each side when the edge point
            // has moved outside the ellipse. decX grows toward zero as spanX narrows.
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
        // Several column steps can fall on the same row. Only the widest span for each row is
        // drawn, when the row changes or the pass ends.
        int drawnSpanY = poleSpanY;
        // For very flat ellipses the slope test can already be met here, and then the loop body
        // never runs.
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
            // The span drawn belongs to the row in drawnSpanY, meaning the row before the y step
            // just taken, using the current poleSpanX.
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
                // Recording the row means the following steps that land on the same row do not
                // draw it again.
                drawnSpanY = poleSpanY;
            }
            poleSpanX += 2;
        }
    }

    // Each row of the edge table holds a count followed by edges; an edge keeps its x in the
    // upper 16 bits, bit 2 marks an edge to skip and bit 4 an upward edge.
    public static void fillPolygon(int[] edges, int startY, int endY, int maxEdges, int clipLeft, int clipRight,
            short[] dst, int dstScanStride, int color, int rop, int fillRule, int options) {
        int edgeIndex = 0;
        // Each row of edges takes maxEdges + 1 ints: the count comes first, then up to maxEdges
        // edges.
        int rowStride = maxEdges + 1;
        int[] sorted = new int[maxEdges];
        int nonZero = fillRule == 2 ? 1 : 0;
        int rowOffset = startY * dstScanStride;
        while (startY <= endY) {
            int count = edges[edgeIndex];
            // A count larger than maxEdges would run past the sorted buffer and into the next row,
            // so it is refused.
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
                        // The arithmetic shift keeps the sign, so x values left of zero stay
                        // negative and are clamped by clipLeft below.
                        startX = startEdge >> 16;
                        // If the start edge found is the last one in the row, there is no edge to
                        // close the span, so the rest of the row is dropped.
                        if (k >= sortedCount) {
                            break spans;
                        }
                    } while ((startEdge & 2) != 0);
                    int endEdge;
                    int endX;
                    do {
                        // Running out of edges after a valid start means the row has an odd number
                        // of usable edges, which is treated as corrupt input.
                        if (k >= sortedCount) {
                            throw new Error();
                        }
                        endEdge = sorted[k++];
                        endX = endEdge >> 16;
                    } while ((endEdge & 2) != 0);
                    if (startX < clipLeft) {
                        startX = clipLeft;
                    }
                    // Span ends are exclusive, so the end is clamped to one column past clipRight.
                    if (endX > clipRight) {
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
                                // continue moves on to the next span pair. A break here would only
                                // leave the switch.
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
                // lastX is only read when winding is not zero. That happens only after at least
                // one edge has been seen, so its starting value never gets drawn.
                int lastX = 0;
                int k = 0;
                while (k < sortedCount) {
                    int edge = sorted[k++];
                    int x = edge >> 16;
                    // Skipped edges neither bound a span nor change the winding count.
                    if ((edge & 2) != 0) {
                        continue;
                    }
                    // Pixels are filled from the previous edge up to this one, but only while the
                    // count before this edge is not zero.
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
                    // Upward edges add one to the winding and all other edges subtract one. A
                    // region is filled while the sum is not zero, whatever its sign.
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

    // Like fillPolygon, but combines the spans with a vertically tiled source image.
    public static void blitPolygon(int[] edges, int startY, int endY, int maxEdges, int clipLeft, int clipRight,
            short[] dst, int dstScanStride, short[] src, int srcScanStride, int srcHeight, int srcOriginX,
            int srcOriginY, int rop, int fillRule, int options) {
        int edgeIndex = 0;
        int rowStride = maxEdges + 1;
        int[] sorted = new int[maxEdges];
        int nonZero = fillRule == 2 ? 1 : 0;
        int rowOffset = startY * dstScanStride;
        // The source row is found by wrapping the distance from srcOriginY. This offset only lands
        // inside src when startY is at least srcOriginY.
        int srcRowOffset = (startY - srcOriginY) % srcHeight * srcScanStride;
        // srcSize marks one past the last source row. The running offset is wrapped back to row 0
        // when it reaches this value.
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
                        // The source column follows the destination column, shifted by srcOriginX.
                        // It is not wrapped horizontally.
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
            // Rows are stepped by the stride instead of using modulo each time. This relies on
            // srcRowOffset having started as an exact multiple of srcScanStride.
            if (srcRowOffset == srcSize) {
                srcRowOffset = 0;
            }
        }
    }

    public static void fillRange(int[] dst, int dstIndex, int length, int pixel) {
        for (int end = dstIndex + length; dstIndex < end; dstIndex++) {
            dst[dstIndex] = pixel;
        }
    }

    public static void fillRect(int[] dst, int pixel, int dstX, int dstY,
            int width, int height, int dstScanStride) {

        int dstOffset = dstX + (dstY * dstScanStride);
        int dstRem = dstScanStride - width;

        // After each row, dstRem moves the offset from the end of the row to the start of the
        // next. For a stride of 100 and a width of 10, that step is 90.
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

        // These are the gaps between the end of one row and the start of the next. The backward
        // branches subtract them to move up a row.
        dstRem = dstScanStride - width;
        srcRem = srcScanStride - width;

        // copy forwards unless the destination lies after the source, so overlapping areas stay intact
        if (dstY < srcY || (dstY == srcY && dstX < srcX)) {
            reverse = true;
            dstOffset = dstX + (dstY * dstScanStride);
            srcOffset = srcX + (srcY * srcScanStride);
        } else {
            reverse = false;
            // The backward copy starts one past the last pixel of the bottom row, because the
            // inner loops decrement before they write.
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
                    // Each backward row ends at its own start. Subtracting dstRem then lands one
                    // past the end of the row above.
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

            // This rop returns without touching dst.
            case 10:
                return;

            case 12:
                // Rows wider than 32 pixels are copied with System.arraycopy, which copies
                // correctly even when source and destination overlap within the same array.
                if (width > 32) {
                    if (reverse) {
                        for (; --h >= 0; dstOffset += dstScanStride,
                                    srcOffset += srcScanStride
                                ) {
                            System.arraycopy(src, srcOffset, dst, dstOffset, width);
                        }
                    } else {
                        // System.arraycopy needs the start of each row, so the offsets are moved
                        // back from one past the row end to the row start, then stepped up a whole
                        // stride at a time.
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
}
