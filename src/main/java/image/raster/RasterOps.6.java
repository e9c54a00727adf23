package image.raster;

/**
 * Drawing primitives for 24-bit pixel buffers (3 bytes per pixel, row width in
 * pixels given by the caller). Pixels are combined with the drawing colour or
 * with a source pattern through a binary raster operation.
 */
public final class RasterOps {

    /**
     * Draws a line from (x0, y0) to (x1, y1) clipped to the inclusive rectangle
     * (bx0, by0)-(bx1, by1).
     */
    public static void drawLine(int x0, int y0, int x1, int y1, int bx0, int by0, int bx1, int by1,
            byte[] bpx, int ww, int lo, int opcode, int bpp) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        // Decides from the two magnitudes whether y is the major axis; the clip box is swapped
        // along with the endpoints, so all later clipping works in the swapped frame.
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
        // The major range is clipped in the drawing direction; an empty range after clipping means
        // the line misses the box and nothing is drawn.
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
        // Minor coordinates where the line crosses the clipped major limits; when a limit was not
        // clipped, the exact endpoint is used, which keeps integer rounding out of the unclipped
        // case.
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
            // Takes the first column after the row before y0, so the start sits on the first pixel
            // whose row lies inside the clip, then clamps it again to the box edge in the drawing
            // direction.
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
            // Takes the last column still on row y1, so the run ends inside the vertical clip.
            x1 = scaledDivideRounded(dx, dy, y1 - startY) + startX;
            if (startX <= endX) {
                if (x1 > bx1) {
                    x1 = bx1;
                }
            } else if (x1 < bx0) {
                x1 = bx0;
            }
        }
        // The loop stops when offset equals endOffset, so the end is one major step past x1. It is
        // pulled back when x1 is the true endpoint, so the last pixel of an unclipped line is left
        // undrawn.
        int lastX = x1 + stepX;
        if (startX != endX && x1 == endX) {
            lastX -= stepX;
        }
        // lastY must be the minor coordinate the loop will reach after its last step; otherwise
        // offset never equals endOffset and the loop runs off the buffer.
        int lastY = startX != endX ? scaledDivide(dx, dy, lastX - startX) + startY : y1;
        int majorStep;
        int minorStep;
        int offset;
        int endOffset;
        // In the steep case the major axis is the row, so the major step is a whole row of ww * 3
        // bytes and the minor step is one pixel.
        if (steep) {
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
        // When dy is chosen by signTest, the threshold drops by one, so a tie in the error term
        // rounds to the same side whichever way the line is drawn.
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
        // Opcode 12 and opcode 6 have inline loops that skip binaryRop, so these two opcodes must
        // give the same pixels as binaryRop would for them.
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
        // Any other opcode goes through binaryRop per pixel; the pixel is packed as low byte
        // first, and only the top byte is left signed, so its sign extension shifts out of the low
        // 24 bits.
        for (; offset != endOffset; offset += majorStep) {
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
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Doubled centre coordinates
        int cx2 = (x0 << 1) + dx;
        int cy2 = (y0 << 1) + dy;
        // Half the squared axis lengths, kept at least 1 so the error updates still move on
        // degenerate, zero-width or zero-height boxes.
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
        // With an odd height the centre falls between rows, so the first pair of rows starts half
        // a step out and the error terms are seeded with half increments.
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
        // Stops where the slope passes 45 degrees; beyond that point a single row would take
        // several column steps, and the second half takes over.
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
                        // The top and bottom rows coincide on the middle row of an odd-height
                        // ellipse; drawing it twice would apply a non-idempotent op such as XOR
                        // twice.
                        if (bottom != lastTop && bottom <= by1) {
                            int pos = (bottom * ww + left) * 3;
                            int value = binaryRop(opcode, bpx[pos] & 0xff | (bpx[pos + 1] & 0xff) << 8 | bpx[pos + 2] << 16, lo);
                            bpx[pos] = (byte) value;
                            bpx[pos + 1] = (byte) (value >> 8);
                            bpx[pos + 2] = (byte) (value >> 16);
                        }
                    }
                    // Same rule for columns: at the extreme left and right the two points are one
                    // pixel and are combined only once.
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
                            // The loop moves pos by one byte three times per pixel, so end is the
                            // first byte of the last pixel and every pixel in [left, right] is
                            // written once.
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
            // Columns keep widening while the row stays the same; a row is emitted only when the
            // span height changes or the walk ends, so each row is written once at its full width.
            if (drawnSpanY == rowSpanY && !done) {
                rowSpanX += 2;
                continue;
            }
            int left = cx2 - rowSpanX >> 1;
            int top = cy2 - drawnSpanY >> 1;
            int right = cx2 + rowSpanX >> 1;
            int bottom = cy2 + drawnSpanY >> 1;
            if (top <= by1 && left <= bx1 && bottom >= by0 && right >= bx0 && top != prevTop) {
                if (!isROP2) {
                    // Outline: the left and right runs of this row
                    if (left < bx0) {
                        left = bx0;
                    }
                    // The outline of a row covers only the columns between its inner span
                    // (drawnSpanX, from the previous row) and its outer span, which closes the
                    // gaps at steep parts of the curve.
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
                    // Keeps the right run from overlapping the left one when the inner span is
                    // empty, so no pixel is combined twice.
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
            // The width of this row becomes the inner span of the next row drawn.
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
                        // The pattern is placed with (x0, y0) at its origin and repeats vertically
                        // every svh rows; columns are not wrapped, so sww must be at least the
                        // ellipse width, and rows above y0 would give a negative index.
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
            if (drawnSpanY != rowSpanY || done) {
                int left = cx2 - rowSpanX >> 1;
                int top = cy2 - drawnSpanY >> 1;
                // Clip test matches drawEllipse2: the row is skipped when it lies outside the box
                // or is the row the first half already filled.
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
}
