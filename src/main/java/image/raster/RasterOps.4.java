package image.raster;

// Raster operations on byte pixel arrays: span fills over edge lists, and
// 24-bit RGB fills and block transfers.
public final class RasterOps {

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
        int row = 0;
        int y = yStart;
        int stride = maxPoints + 1;
        int[] xIndices = new int[maxPoints];

        int yOffset = y * scanStride;
        boolean irregular = (windType == 2);
        while (y <= yEnd) {
            int len = run[row];
            // The per-row scratch array holds maxPoints entries; a longer row would overflow it.
            if (len > maxPoints) {
                throw new Error();
            }
            // Sort the spans for this scanline
            int xIdap = 0;
            // Entries are compared as whole packed ints, so they order by x first, then by flags.
            // Negative x values still sort before positive ones because the shift keeps the sign.
            for (int i = row + 1, imax = i + len; i < imax; i++) {
                int x = run[i];
                boolean doInsert = false;
                // Stable insertion: an entry equal to an existing one goes after it, because only
                // a strictly smaller value triggers an insert.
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
                    // The arithmetic shift drops the low 16 flag bits and keeps the sign of x.
                    int xLeft = (x >> 16);
                    if ((x & 2) != 0) {
                        continue;
                    }
                    // An opening entry with no later entry is dropped, so an odd final entry draws
                    // nothing.
                    if (idx < xIdap) {
                        // Skipped (flag 2) entries inside the loop continue straight to the next
                        // closing candidate. The Error is thrown when none remain.
                        do {
                            if (idx >= xIdap) {
                                throw new Error();
                            }
                            x = xIndices[idx++];
                            int xRight = (x >> 16);
                            // A skipped closing entry keeps the same xLeft and looks further right
                            // for a closer.
                            if ((x & 2) != 0) {
                                continue;
                            }
                            if (xLeft < clipMin) {
                                xLeft = clipMin;
                            }
                            if (xRight > clipMax) {
                                // clipMax is inclusive while xRight is exclusive, so the clipped
                                // end is clipMax+1.
                                xRight = clipMax + 1;
                            }
                            // Empty or inverted spans after clipping, such as a span lying wholly
                            // left of clipMin, write nothing.
                            if (xLeft < xRight) {
                                int pIdx = yOffset+xLeft;
                                int pEnd = yOffset+xRight;
                                switch (rop) {
                                // Rop 6 XORs and rop 12 stores directly; every other rop goes
                                // through binaryRop one pixel at a time.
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
                // lastLeft only matters once windingcount is non-zero, and by then an earlier
                // entry has already set it.
                int lastLeft = 0;
                int idx = 0;
                while (idx < xIdap) {
                    int x = xIndices[idx++];
                    int xRight = (x >> 16);
                    if ((x & 2) != 0) {
                        continue;
                    }
                    // Fill from the previous edge to this one whenever the winding before this
                    // edge is non-zero. With winding +1 after an edge at x=3, the next edge at x=8
                    // fills 3..7.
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
                    // Edges are counted after the span is drawn, so the span uses the winding that
                    // was in effect on its left.
                    if ((x & 4) != 0) {
                        // Left edge
                        windingcount++;
                    } else {
                        // Right edge
                        windingcount--;
                    }
                    // Each non-skipped edge becomes the left end of the next potential span, even
                    // when nothing was drawn.
                    lastLeft = xRight;
                }
            }
            // Rows in run are stride = maxPoints+1 ints apart, whatever each row's actual length
            // is.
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
        // Mask row phase relative to maskY: with maskMaxY=4, y=10 and maskY=3, (10-3)%4=3, giving
        // the fourth pattern row. A negative y-maskY gives a negative remainder here.
        int yMaskOffset = ((y-maskY) % maskMaxY) * maskStride;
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
                                // The mask column follows the clipped xLeft, so clipping moves the
                                // pattern start along with the destination. There is no horizontal
                                // wrap, so the span must fit inside one pattern row.
                                int mIdx = yMaskOffset+(xLeft-maskX);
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
                            // Same column mapping as the even/odd path, using the clipped
                            // lastLeft.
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
            yMaskOffset += maskStride;
            // Wrap the pattern vertically. The test uses equality, so it only works while
            // yMaskOffset starts at or below maskHeight in steps of maskStride.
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
        // Byte 0 takes the low 8 bits, so storage order is R,G,B for a 0x00BBGGRR value.
        byte r = (byte)color;
        byte g = (byte)(color >> 8);
        byte b = (byte)(color >> 16);
        // len must be a multiple of 3 in bytes; otherwise the last triple runs past max.
        int max = idx + len;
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
        // The stride is given in pixels, so it and x are both scaled to bytes here.
        int strideBytes = scanStride * 3;
        int idx = y * strideBytes + x * 3;
        int wBytes = w * 3;
        // This is the gap from the end of one filled row to the start of the next.
        int stride = strideBytes - wBytes;
        // If h <= 0, nothing is written.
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
    public static void blendRect(
            byte[] pixels, int sx, int sy,
            int w, int h, int strideW,
            byte[] mask, int mx, int my, int maskStrideW,
            int rop)
    {
        // General, possibly overlapping blend
        int dest = sy*(strideW*3)+sx*3;
        int wdest = strideW*3;
        int src = my*(maskStrideW*3)+mx*3;
        int wsrc = maskStrideW*3;
        int wlen = w*3;
        int dstride = wdest-wlen;
        int sstride = wsrc-wlen;
        boolean moveUp;

        // Without overlap either order is correct; with overlap, walking forwards is right only
        // when the destination starts above, or on the same row to the left of, the source. Each
        // pixel is then overwritten only after it has been read.
        if ((sy < my) || ((sy == my) && (sx < mx))) {
            moveUp = true;
        } else {
            moveUp = false;
            // Backward walks start one past the last byte of the bottom row. Each step
            // pre-decrements, so with h=2, wdest=30 and wlen=6 the start is dest+36.
            dest += (h-1)*wdest+wlen;
            src += (h-1)*wsrc+wlen;
        }
        switch (rop) {
        case 1:
            if (moveUp) {
                while (--h >= 0) {
                    // wlen is always a multiple of 3, so the unrolled triple ends exactly at the
                    // row end.
                    for (int i = 0, endi = wlen; i < endi; ) {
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
                        // Pre-decrement moves from one past the byte to the byte itself. After the
                        // third write no decrement follows, so dest is left at the first byte of
                        // the triple.
                        dest--; src--;
                        pixels[dest] = (byte)~(pixels[dest] |
                                               mask[src]); dest--; src--;
                        pixels[dest] = (byte)~(pixels[dest] |
                                               mask[src]); dest--; src--;
                        pixels[dest] = (byte)~(pixels[dest] |
                                               mask[src]); i+=3;
                    }
                    // The backward walk ends at the first byte of the row it just did. Subtracting
                    // the stride gap (wdest-wlen) lands one past the end of the row above.
                    dest -= dstride;
                    src -= sstride;
                }
            }
            break;
        case 3:
            if (moveUp) {
                while (--h >= 0) {
                    for (int i = 0, endi = wlen; i < endi; ) {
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
        // No writes are done, so dest and src are left as they were.
        case 10:
            // As this is a NOP, no writes need to be done
            break;
        case 12:
            // Source copy with a block-copy fast path for spans
            // wider than 32 bytes
            if (wlen > 32) {
                if (moveUp) {
                    while (--h >= 0) {
                        System.arraycopy(mask, src, pixels, dest, wlen);
                        dest += wdest;
                        src += wsrc;
                    }
                } else {
                    // Backward block copy starts at the beginning of the bottom row, not one past
                    // its end. System.arraycopy copies each overlapping row correctly on its own.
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
                        // Only the third byte is left unmasked. Sign extension fills bits 24 and
                        // up, which the casts back to byte then discard, so the low 24 bits are
                        // exact.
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
                        // Back off a whole pixel first, so the triple is read and written in R,G,B
                        // order even when walking backwards.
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
}
