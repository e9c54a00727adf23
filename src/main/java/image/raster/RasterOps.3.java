package image.raster;

// Raster-operation helpers on byte pixel buffers: masked and wrapped region copies, region tiling,
// and clipped line and ellipse drawing.
public final class RasterOps {

    public static void copyMasked(
        byte[] dest, int dx, int dy,
        int size, int lines, int dpitch, byte[] source, int sx, int sy,
        int spitch, int mask, int which
    ) {
        // lines of zero or less copies nothing, because the pre-decrement test fails on the first
        // check.
        int ii = lines;
        int dbump = dpitch - size;
        int sbump = spitch - size;
        int pp;
        int qq;
        int xx;
        // source pixels equal to this value are transparent
        byte maskv = (byte) (mask & which);

        // Copies backward when the destination starts at or after the source in row-major order,
        // so an overlapping copy within one buffer reads each source byte before it is
        // overwritten.
        if (dy >= sy && (dy != sy || dx >= sx)) {
            // start from bottom so overlapping regions copy correctly
            pp = ((dy + lines - 1) * dpitch) + dx + size;
            qq = ((sy + lines - 1) * spitch) + sx + size;
            while (--ii >= 0) {
                xx = pp - size;
                while (pp > xx) {
                    pp--; qq--;
                    if (source[qq] != maskv) {
                        dest[pp] = source[qq];
                    }
                }
                // After a backward row pass the index sits at the row's first pixel; subtracting
                // pitch minus size lands one past the end of the row above. With pitch 320 and
                // size 100 that is a step back of 220.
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
                    // The source index advances before the store, so the store reads from qq - 1
                    // to get the pixel just tested.
                    if (source[qq++] != maskv) {
                        dest[pp] = source[qq - 1];
                    }
                    pp++;
                }
                // Moves from one past the row end to the start of the next row: pitch minus size,
                // the part of the row the region does not cover.
                pp += dbump;
                qq += sbump;
            }
        }
    }

    /**
     * Copies a size by lines region whose source contents are rotated: column xed and row yed of
     * the source land at the region's top-left, and the skipped columns and rows wrap to the right
     * and bottom. Expects xed in 0..size and yed in 0..lines.
     */
    public static void copyWrapped(
        byte[] dest, int dx, int dy,
        int size, int lines, int dpitch, byte[] source, int sx, int sy,
        int spitch, int xed, int yed
    ) {
        // First pass width. With size 100 and xed 30, source columns 30..99 go to destination
        // columns 0..69, then the second pass copies columns 0..29 to 70..99.
        int width = size - xed;
        int destColumn = 0;
        int srcColumn = xed;
        // first pass copies the source columns from xed onward, second pass the wrapped-around columns
        while (true) {
            int row = yed;
            int destPos = dy * dpitch + dx + destColumn;
            int srcPos = (sy + yed) * spitch + sx + srcColumn;
            while (row < lines) {
                System.arraycopy(source, srcPos, dest, destPos, width);
                row++;
                destPos += dpitch;
                srcPos += spitch;
            }
            // destPos already points to the row after the lines - yed rows just written, so the
            // wrapped top rows follow directly below them.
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
            // The pass that starts at source column 0 is the last one. When xed is 0 the first
            // pass already covers the full width and returns here, so no zero-width second pass
            // runs.
            if (srcColumn == 0) {
                return;
            }
            destColumn = width;
            width = xed;
            srcColumn = 0;
        }
    }

    /**
     * Fills a size by lines destination region by repeating a tsize by tlines tile taken from the
     * source. A region smaller than the tile receives only its top-left part.
     */
    public static void tileRegion(
        byte[] dest, int dx, int dy,
        int size, int lines, int dpitch, byte[] source, int sx, int sy,
        int tsize, int tlines, int spitch
    ) {
        int destStart = dy * dpitch + dx;
        int srcStart = sy * spitch + sx;
        // Only min(lines, tlines) rows are built across; further rows are copied from these
        // afterwards.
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
        while (filled < size) {
            // Trims the last copy so it never writes past the region's right edge.
            if (filled + width > size) {
                width = size - filled;
            }
            int from = destStart;
            int to = destStart + filled;
            int count = rows;
            while (--count >= 0) {
                // The copy stays inside dest and the source span ends where the target begins, so
                // source and target never overlap.
                System.arraycopy(dest, from, dest, to, width);
                to += dpitch;
                from += dpitch;
            }
            filled += width;
            width <<= 1;
        }
        // repeat the first tile rows downward
        if (lines > tlines) {
            // Each tile row is copied to every row tlines below it, down to the region's bottom. A
            // final partial block gets only the rows that fit before end.
            int blockStride = dpitch * tlines;
            int rowStart = destStart;
            int end = lines * dpitch + destStart;
            // tlines is used up here as the row counter. Its old value is not needed after
            // blockStride is set.
            while (--tlines >= 0) {
                for (int target = rowStart + blockStride; target < end; target += blockStride) {
                    System.arraycopy(dest, rowStart, dest, target, size);
                }
                rowStart += dpitch;
            }
            return;
        }
    }

    /**
     * Draws a clipped line between (dx, dy) and (sx, sy). The clip bounds are inclusive. rule
     * selects the raster operation: 12 stores p0, 6 XORs it, and any other value goes through
     * binaryRop.
     */
    public static void drawLine(
        int dx, int dy, int sx, int sy,
        int clipLeft, int clipTop, int clipRight, int clipBottom, byte[] dest,
        int dpitch,
        int p0, int rule, int p1
    ) {
        int deltaX = sx - dx;
        int deltaY = sy - dy;
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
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
        int startX = dx;
        int startY = dy;
        int endX = sx;
        int endY = sy;
        int stepX;
        if (dx <= sx) {
            stepX = 1;
            if (dx < clipLeft) {
                dx = clipLeft;
            }
            if (sx > clipRight) {
                sx = clipRight;
            }
            // The span along the stepping axis lies fully outside the clip range, so nothing is
            // drawn.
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
        // Derives the minor-axis value at the clipped stepping-axis ends, so the minor range can
        // be narrowed to the part of the line that survives the stepping-axis clip.
        int clippedStartY = dx != startX ? scaledDivide(deltaX, deltaY, dx - startX) + startY : startY;
        int clippedEndY = sx != endX ? scaledDivide(deltaX, deltaY, sx - startX) + startY : endY;
        int stepY;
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
            sx = scaledDivideRounded(deltaX, deltaY, sy - startY) + startX;
            if (startX <= endX) {
                if (sx > clipRight) {
                    sx = clipRight;
                }
            } else if (sx < clipLeft) {
                sx = clipLeft;
            }
        }
        // The loop runs until pos equals stop, so stop must be one step past the last pixel. For a
        // line ending at its true end point, the step is taken back to keep this.
        int stopX = sx + stepX;
        if (startX != endX && sx == endX) {
            stopX -= stepX;
        }
        // stop has to match exactly a position the loop reaches, so its minor coordinate comes
        // from the same line equation rather than from the clipped sy.
        int stopY = startX != endX ? scaledDivide(deltaX, deltaY, stopX - startX) + startY : sy;
        int majorStep;
        int minorStep;
        int pos;
        int stop;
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
        // Lowering the threshold by one when deltaY tests true breaks ties toward one side, so a
        // line and its reverse can pick the same pixels.
        int threshold = signTest(deltaY) ? absX - 1 : absX;
        int error;
        // When the start was clipped, the error term is set as if the line had been stepped from
        // its real start, so the clipped part lines up with the unclipped line.
        if (absX != 0 && startX != dx) {
            error = absY * Math.abs(startX - dx) % absX;
            // Doubling the error compares it against half a pixel without using fractions.
            if (error << 1 > threshold) {
                error -= absX;
            }
        } else {
            error = 0;
        }
        // The fast paths for rules 12 and 6 skip the binaryRop call on every pixel. All three
        // loops must keep identical stepping.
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

    /**
     * Draws an ellipse inside the box from (dx, dy) to (sx, sy), as an outline or filled, clipped
     * to the inclusive bounds. It works in two passes that together cover the four symmetric
     * quadrants.
     */
    public static void drawEllipse(
        int dx, int dy, int sx, int sy,
        int clipLeft, int clipTop, int clipRight, int clipBottom, byte[] dest,
        int dpitch,
        int p0, int rule, boolean fill, int p1
    ) {
        int width = sx - dx;
        int height = sy - dy;
        // centre coordinates are doubled so that odd sizes stay exact
        int centerX2 = (dx << 1) + width;
        int centerY2 = (dy << 1) + height;
        // Each squared half-size is kept at least 1, so a zero width or height still leaves the
        // stepping terms non-zero and both loops end.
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
        // Odd heights start at half-row offset 1, so the middle row is placed correctly against
        // the doubled centre.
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
        // Runs while the curve is steeper than 45 degrees, which is while the horizontal slope
        // term is at least the vertical one.
        while (colSlope >= rowSlope) {
            int left = centerX2 - spanX >> 1;
            lastTop = centerY2 - spanY >> 1;
            int right = centerX2 + spanX >> 1;
            int bottom = centerY2 + spanY >> 1;
            if (lastTop <= clipBottom && left <= clipRight && bottom >= clipTop && right >= clipLeft) {
                if (!fill) {
                    if (left >= clipLeft) {
                        if (lastTop >= clipTop) {
                            int pos = lastTop * dpitch + left;
                            dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                        }
                        // Top and bottom can be the same row at the middle; this test stops that
                        // pixel getting the raster operation twice, which would undo an XOR.
                        if (bottom != lastTop && bottom <= clipBottom) {
                            int pos = bottom * dpitch + left;
                            dest[pos] = (byte) binaryRop(rule, dest[pos], p0);
                        }
                    }
                    // The right pixel is skipped when it is the same pixel as the left one, for
                    // the same reason.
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
        int prevSpanX = flatSpanX;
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
            int left = centerX2 - flatSpanX >> 1;
            int top = centerY2 - prevSpanY >> 1;
            int right = centerX2 + flatSpanX >> 1;
            int bottom = centerY2 + prevSpanY >> 1;
            if (top <= clipBottom && left <= clipRight && bottom >= clipTop && right >= clipLeft && top != lastRow) {
                if (!fill) {
                    if (left < clipLeft) {
                        left = clipLeft;
                    }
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
                    // The right run starts after the left run ends, so overlapping pixels are not
                    // operated on twice.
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
            prevSpanY = flatSpanY;
            flatSpanX += 2;
            prevSpanX = flatSpanX;
        }
    }

    /**
     * Fills an ellipse the same way as drawEllipse, but takes each pixel's operand from a pattern
     * whose origin is at (dx, dy).
     */
    public static void drawEllipsePattern(
        int dx, int dy, int sx, int sy,
        int clipLeft, int clipTop, int clipRight, int clipBottom, byte[] dest,
        int dpitch,
        byte[] pattern, int ppitch, int pheight, int rule, int p0
    ) {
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
                prevSpanY = flatSpanY;
            }
            flatSpanX += 2;
        }
    }
}
