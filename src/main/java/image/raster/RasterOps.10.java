package image.raster;

/**
 * Raster operations on int pixel arrays: tiled raster-op blits, key-based copies,
 * wrapped and tiled copies, and a clipped line drawing routine.
 */
public final class RasterOps {

    /**
     * Fills a destination rectangle with a source tile, combining each pixel with
     * the given binary raster operation. Tiling starts at (startX, startY) within the tile.
     */
    public static void tileRop(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int tileWidth, int tileHeight, int srcStride, int op, int startX, int startY) {
        int rowsLeft = height;
        int dstSkip = dstStride - width;
        int dstPos = dstY * dstStride + dstX;
        int tileOrigin = srcY * srcStride + srcX;
        int srcRow = tileOrigin + startY * srcStride;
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
                    // Each tile row is one destination row. The first span starts at startX and
                    // runs to the tile's right edge, and later spans repeat the whole tile width.
                    // Spans are clipped to rowEnd, so a destination narrower than the tile takes
                    // only part of a tile row.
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
                                // NOR of destination and source.
                                dst[dstPos] = ~(dst[dstPos] | src[srcPos]);
                                dstPos++;
                                srcPos++;
                            }
                            // Going back to the row start after every span keeps srcPos on the
                            // same tile row. So when the row ends, srcPos equals srcRowStart and
                            // line 50 moves down exactly one source stride.
                            srcPos = srcRowStart;
                            span = tileWidth;
                        }
                        dstPos += dstSkip;
                        srcRow = srcPos + srcStride;
                    }
                    // Once the tile's rows are used up, the next block starts again at the tile's
                    // top row. Only the first block is shortened by startY. For example,
                    // tileHeight 4, startY 3 and height 6 give blocks of 1, 4 and 1 rows.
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
                                // Clears the destination bits that are set in the source.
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
                                // XOR, so applying the same tile twice restores the destination.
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
    public static void tileUnlessKey(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int tileWidth, int tileHeight, int srcStride, int key, int keyMask, int startX,
            int startY) {
        int rowsLeft = height;
        int dstSkip = dstStride - width;
        int dstPos = dstY * dstStride + dstX;
        int tileOrigin = srcY * srcStride + srcX;
        int srcRow = tileOrigin + startY * srcStride;
        int firstSpan = tileWidth - startX;
        int rowsInTile = tileHeight - startY;
        // The key is masked once here, so each pixel compare only masks the source value. Source
        // bits outside keyMask do not affect the skip test, but pixels that are copied are copied
        // whole.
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
    public static void blitRop3(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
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
        // Copies backwards when the destination starts at or after the source in raster order, so
        // a source pixel that the destination overlaps is read before it is overwritten. This only
        // helps when dst and src are the same array with the same stride.
        if (dstY >= srcY && (dstY != srcY || dstX >= srcX)) {
            // Backward positions start one past the last pixel of the last row. The inner loop
            // decrements before it accesses.
            dstPos = (dstY + height - 1) * dstStride + dstX + width;
            srcPos = (srcY + height - 1) * srcStride + srcX + width;
            // The pattern is walked in the same direction as the source, so it stays aligned pixel
            // for pixel with the destination either way.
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
                            // Precedence gives (dst & pattern) ^ src.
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
                    // After the inner loop has stepped back width pixels, subtracting the skip
                    // lands one past the end of the row above.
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
    public static void blitUnlessKey(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int srcStride, int key, int keyMask) {
        int rowsLeft = height;
        int dstSkip = dstStride - width;
        int srcSkip = srcStride - width;
        int maskedKey = key & keyMask;
        // Same overlap rule as blitRop3: backward when the destination is at or after the source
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
    public static void blitWrapped(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int srcStride, int wrapX, int wrapY) {
        // The first pass copies the columns from wrapX to the right edge into destination column
        // 0. For example, width 10 and wrapX 3: the first pass copies 7 pixels from source column
        // 3, and the second pass copies 3 pixels from source column 0 into destination column 7.
        int spanWidth = width - wrapX;
        int dstColumn = 0;
        int srcColumn = wrapX;
        while (true) {
            int row = wrapY;
            int dstPos = dstY * dstStride + dstX + dstColumn;
            int srcPos = (srcY + wrapY) * srcStride + srcX + srcColumn;
            // Rows from wrapY downward go first. The rows above wrapY then follow below them in
            // the destination.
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
            // The loop stops once a pass has read from source column 0. With wrapX 0 there is only
            // one full-width pass.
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
    public static void tileFill(int[] dst, int dstX, int dstY, int width, int height, int dstStride, int[] src,
            int srcX, int srcY, int tileWidth, int tileHeight, int srcStride) {
        int dstOrigin = dstY * dstStride + dstX;
        int srcOrigin = srcY * srcStride + srcX;
        // Only one tile's worth of rows and columns is read from the source. Everything else is
        // copied inside dst.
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
        // Doubles the filled width each time by copying the already filled part to its right. For
        // example, width 10 and tileWidth 3: 3 becomes 6, then the last copy is cut to 4, giving
        // 10. The copied range always lies entirely before the target range, so the two never
        // overlap.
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
        // Each of the first tileHeight rows, now full width, is copied down every tileHeight rows
        // until the rectangle's height is reached. tileHeight is used up here as the row counter.
        if (height > tileHeight) {
            int blockStep = dstStride * tileHeight;
            int fromRow = dstOrigin;
            // end is one row past the bottom of the rectangle, so a partial last block is still
            // filled row by row.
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
    public static void drawLine(int x0, int y0, int x1, int y1, int clipLeft, int clipTop, int clipRight,
            int clipBottom, int[] dst, int stride, int color, int op, int orMask) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        // When isGreater holds, the coordinates, clip edges and deltas are swapped together. The
        // index is swapped back from pos at line 614.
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
        // The unclipped endpoints are kept, because all later interpolation is measured from the
        // original start. That keeps a clipped line on the same pixels as the unclipped one.
        int startX = x0;
        int startY = y0;
        int endX = x1;
        int endY = y1;
        int stepX;
        if (x0 <= x1) {
            stepX = 1;
            // Clips along the major axis first. An empty range means the line misses the clip
            // rectangle.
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
        // Minor-axis value where the major-axis clip took effect. It is used to narrow the minor
        // range before clipping that range to the rectangle.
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
            // If clipping on the minor axis moved y0, the major start is recomputed from the row
            // before y0 and then advanced one step. The line then enters the clip at the first
            // major position that lies on row y0.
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
        // stopX is exclusive. If the line ends at its own unclipped endpoint, that final pixel is
        // not drawn. A clipped end, or a line with startX equal to endX, draws through x1.
        int stopX = x1 + stepX;
        if (startX != endX && x1 == endX) {
            stopX -= stepX;
        }
        // The loop ends only when pos equals endPos exactly. So stopY has to be the minor value
        // the error stepping reaches at stopX, or the loop would run past the end.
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
        // The threshold is one lower when signTest(dy) holds, so exact half-way ties round to
        // different sides depending on direction.
        int threshold = signTest(dy) ? absDx - 1 : absDx;
        int error;
        // Starts the error term at what it would have reached after the clipped-off pixels. For
        // example, absDy 3, absDx 8 and 5 skipped pixels give 15 % 8 = 7. Since 14 > 8, that
        // becomes -1.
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
                // Comparing twice the error with the threshold takes a minor step when the
                // accumulated error passes half a pixel.
                if (error << 1 > threshold) {
                    pos += minorStep;
                    error -= absDx;
                }
            }
            return;
        }
        if (op == 6) {
            for (; pos != endPos; pos += majorStep) {
                // Precedence gives (dst ^ color) | orMask.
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
            // orMask is applied after the operation on every pixel, but not in the plain-copy case
            // above.
            dst[pos] = binaryRop(op, dst[pos], color) | orMask;
            error += absDy;
            if (error << 1 > threshold) {
                pos += minorStep;
                error -= absDx;
            }
        }
    }
}
