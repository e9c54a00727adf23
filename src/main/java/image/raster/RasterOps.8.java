package image.raster;

// Scan conversion and raster operations on pixel buffers.
public final class RasterOps {

    // Copies a tiled source into the destination, skipping pixels that equal the key color.
    public static void copyRectMasked(short[] dstData, int dstOffset, int dstY, int copyWidth, int copyHeight,
            int dstScanWidth, short[] srcData, int srcOffset, int srcY, int srcWidth, int srcHeight,
            int srcScanWidth, int keyMask, int keyColor, int tileOffsetX, int tileOffsetY) {
        // Rows are consumed tile by tile: the first tile starts at tileOffsetY, every later tile
        // starts at the top of the source and spans srcHeight rows.
        int remaining = copyHeight;
        int dstAdvance = dstScanWidth - copyWidth;
        int dstIndex = dstY * dstScanWidth + dstOffset;
        int srcBaseIndex = srcY * srcScanWidth + srcOffset;
        int srcRowIndex = srcBaseIndex + tileOffsetY * srcScanWidth;
        // Columns before tileOffsetX are skipped on the first segment of each row, so it is
        // shorter; e.g. srcWidth 8, tileOffsetX 3 gives a first segment of 5 pixels, then full
        // segments of 8.
        int firstSegmentLength = srcWidth - tileOffsetX;
        int rowsRemaining = srcHeight - tileOffsetY;
        // Source pixels are compared unmasked against the masked key, so a pixel is skipped only
        // when it equals keyMask & keyColor exactly.
        short matchValue = (short) (keyMask & keyColor);

        while (remaining > 0) {
            // A tile contributes at most the rows left in it, clipped to the rows still to copy.
            int rowsInTile = rowsRemaining;
            if (rowsInTile > remaining) {
                rowsInTile = remaining;
            }
            remaining -= rowsInTile;

            while (--rowsInTile >= 0) {
                int rowEnd = dstIndex + copyWidth;
                int segmentLength = firstSegmentLength;
                int segmentSrcStart = srcRowIndex;
                // Each row restarts at tileOffsetX within the current source row, so every row
                // uses the same horizontal phase.
                int srcIndex = srcRowIndex + tileOffsetX;

                while (dstIndex < rowEnd) {
                    // A segment never runs past the row end, so the last repeat of the tile may be
                    // partial.
                    int segmentEnd = dstIndex + segmentLength;
                    if (segmentEnd > rowEnd) {
                        segmentEnd = rowEnd;
                    }

                    for (; dstIndex < segmentEnd; dstIndex++) {
                        short srcValue = srcData[srcIndex++];
                        if (srcValue != matchValue) {
                            dstData[dstIndex] = srcValue;
                        }
                    }

                    // Wrapping back to segmentSrcStart repeats the source row from its first
                    // column for the next segment.
                    srcIndex = segmentSrcStart;
                    segmentLength = srcWidth;
                }

                dstIndex += dstAdvance;
                // srcIndex has been reset to the row start by the inner loop, so adding
                // srcScanWidth moves to the next source row.
                srcRowIndex = srcIndex + srcScanWidth;
            }

            // After a tile's rows are used, the next tile starts at the source top with its full
            // height.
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
        // Overlap-safe ordering: when the destination lies before the source, copy top-left to
        // bottom-right; otherwise walk backwards from the bottom-right so source pixels are read
        // before they are overwritten.
        if (dstY < srcY || (dstY == srcY && dstOffset < srcOffset)) {
            forward = true;
            dstIndex = dstY * dstScanWidth + dstOffset;
            srcIndex = srcY * srcScanWidth + srcOffset;
            patternIndex = patternY * patternScanWidth + patternOffset;
        } else {
            // Backward indices start one past the last pixel of the last row; the inner loop
            // pre-decrements before each access.
            dstIndex = (dstY + height - 1) * dstScanWidth + dstOffset + width;
            srcIndex = (srcY + height - 1) * srcScanWidth + srcOffset + width;
            patternIndex = (patternY + height - 1) * patternScanWidth + patternOffset + width;
        }

        // Code 108 gets its own loop computing (dst & pattern) ^ src directly instead of going
        // through ternaryRop.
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
                // Backward rows end at rowStart, then subtracting the delta lands one past the end
                // of the previous row.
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

        // All other rop3 codes are handled per pixel by ternaryRop in the same forward or backward
        // order.
        if (forward) {
            while (--rows >= 0) {
                int rowEnd = dstIndex + width;
                while (dstIndex < rowEnd) {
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

    public static void copyRectKeyed(short[] dstData, int dstOffset, int dstY, int width, int height, int dstScanWidth,
            short[] srcData, int srcOffset, int srcY, int srcScanWidth, int keyMask, int keyColor) {
        int rows = height;
        int dstDelta = dstScanWidth - width;
        int srcDelta = srcScanWidth - width;
        short matchValue = (short) (keyMask & keyColor);

        // Same overlap rule as blitRasterOp: forward when the destination precedes the source in
        // scan order, otherwise backward.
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
            // Indices start one past the bottom-right pixel; both are pre-decremented before use.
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
        // Two passes over columns: first the columns from wrapX to the right edge go to dstX 0,
        // then columns 0..wrapX-1 go after them.
        int firstSegmentLength = copyWidth - wrapX;
        int dstX = 0;
        int srcX = wrapX;

        // The loop ends after the pass with srcX 0; when wrapX is 0 the first pass already has
        // srcX 0 and runs once with the full width.
        while (true) {
            int rowIndex = wrapY;
            int dstIndex = dstY * dstScanWidth + dstOffset + dstX;
            int srcIndex = (srcY + wrapY) * srcScanWidth + srcOffset + srcX;

            // Rows wrapY..copyHeight-1 of the source fill the top of the destination.
            while (rowIndex < copyHeight) {
                System.arraycopy(srcData, srcIndex, dstData, dstIndex, firstSegmentLength);
                rowIndex++;
                dstIndex += dstScanWidth;
                srcIndex += srcScanWidth;
            }

            // Then source rows 0..wrapY-1 continue below them, completing the vertical rotation.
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

            if (srcX == 0) {
                break;
            }

            // The second pass places the wrapped columns right after the first segment.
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
        // Only min(copyHeight, tileHeight) rows and min(copyWidth, tileWidth) columns are copied
        // from the source; the rest is replicated from the destination.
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
        // Each pass copies everything done so far to its right, doubling the filled width; e.g.
        // width 3 to 24 goes 3, 6, 12, 24.
        while (copiedWidth < copyWidth) {
            // The last doubling is shortened so it stops at copyWidth.
            if (copiedWidth + firstSpan > copyWidth) {
                firstSpan = copyWidth - copiedWidth;
            }

            int sourceRow = dstIndex;
            int targetRow = dstIndex + copiedWidth;
            int rowsCount = rowsRemaining;
            while (--rowsCount >= 0) {
                // Source and target ranges in one row never overlap, since the target begins at
                // copiedWidth, which is at least the span.
                System.arraycopy(dstData, sourceRow, dstData, targetRow, firstSpan);
                sourceRow += dstScanWidth;
                targetRow += dstScanWidth;
            }

            copiedWidth += firstSpan;
            firstSpan <<= 1;
        }

        // Full-width rows of the first tile band are repeated down every tileHeight rows until
        // copyHeight is reached.
        if (copyHeight > tileHeight) {
            int sourceScanline = dstScanWidth * tileHeight;
            int sourceRow = dstIndex;
            int targetRow = dstIndex + copyHeight * dstScanWidth;
            int rowsCount = tileHeight;
            while (--rowsCount >= 0) {
                int destRow = sourceRow + sourceScanline;
                // Rows past copyHeight are never written; a partial last band gets only the rows
                // that fit.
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
        int dx = x2 - x1;
        int dy = y2 - y1;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        // When isGreater(adx, ady) holds, x and y are swapped along with the clip bounds, so the
        // rest of the code walks one fixed major axis and swaps back only when forming buffer
        // indices.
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

        // Clip the major axis first in the direction of travel; a line fully outside returns
        // without drawing.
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

        // The minor-axis range allowed by the clipped major range is derived from the line
        // equation through scaledDivide.
        if (x1 != originX) {
            yLower = scaledDivide(dx, dy, x1 - originX) + originY;
        }
        if (x2 != originXEnd) {
            yUpper = scaledDivide(dx, dy, x2 - originX) + originY;
        }

        // The minor axis is clipped both to that derived range and to the clip rectangle; an empty
        // result draws nothing.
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

        // When the minor axis was clipped, the major start is recomputed from the row before the
        // clipped start, plus one step, with rounding to match the stepping below, then kept
        // inside the clip.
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
        // A line that reaches its original endpoint stops one step short of it; a clipped end is
        // drawn inclusive.
        if (originX != originXEnd && x2 == originXEnd) {
            endX -= xStep;
        }
        int endY = originX != originXEnd ? scaledDivide(dx, dy, endX - originX) + originY : y2;

        int majorStep;
        int minorStep;
        int startIndex;
        int endIndex;
        // With swapped axes the major axis is the buffer row, so a major step moves a whole
        // scanline.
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

        // The threshold depends on the sign of dy via signTest, so lines in opposite directions
        // round ties the same way and retrace the same pixels.
        int errorTerm = signTest(dy) ? adx - 1 : adx;
        int term;
        // When the start was clipped, the error term is advanced by the skipped major steps,
        // modulo adx, so the clipped line follows the same pixels as the full one.
        if (adx != 0 && originX != x1) {
            term = ady * Math.abs(originX - x1) % adx;
            if ((term << 1) > errorTerm) {
                term -= adx;
            }
        } else {
            term = 0;
        }

        // rop2 0xC writes the color directly and rop2 6 XORs it; other codes go through binaryRop.
        if (rop2 == 0xC) {
            // The loop stops on reaching endIndex exactly, so the endpoints must lie on the
            // stepped path.
            while (startIndex != endIndex) {
                dstData[startIndex] = (short) color;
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

        if (rop2 == 6) {
            while (startIndex != endIndex) {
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
        int width = right - left;
        int height = bottom - top;
        // Doubled center coordinates
        int cx = (left << 1) + width;
        int cy = (top << 1) + height;
        // a2 and b2 are half the squared axes and are forced to at least 1 so degenerate widths or
        // heights still step.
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
        // An odd height starts one half-row off center, so the first step's terms get half a step
        // ahead.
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
        int topRow = -1;
        // This first part runs while the curve is steep, one row pair per step, narrowing the span
        // when the error crosses zero.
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
                        // The row pair collapses to one row on the center line, so it is written
                        // only once.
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
        // The loop ends when the x-limit passes the y-limit, the same crossing that ended the
        // first part.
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
            if (rowTop <= clipBottom && spanLeft <= clipRight && rowBottom >= clipTop && spanRight >= clipLeft
                    && rowTop != lastTopRow) {
                if (!filled) {
                    if (spanLeft < clipLeft) {
                        spanLeft = clipLeft;
                    }
                    // Outline mode draws only the new part of the span on each side, from the
                    // outer edge to the previous inner edge.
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
                    // innerRight is kept past innerLeft so the right piece never redraws the pixel
                    // the left piece covered.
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
}
