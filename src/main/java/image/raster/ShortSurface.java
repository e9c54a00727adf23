/*
 * Implements a drawing surface whose pixels are 16-bit shorts: most drawing calls clip to the clip
 * rectangle held by PixelBufferProducer, write into the array in target (scan width width2), and
 * report the changed area through submitFill, submitRect, submitLine or copyRect only while ready
 * is set. Incoming bitmaps of 8, 15, 16, 24 or 32 bits are expanded by PixelExpander or by the
 * run-length and alpha decoders, converted to shorts by the srcRgb*Op and srcPaletteOp converters,
 * and copied row by row, with rows treated as bottom-up read from last to first. Colors go through
 * colorMap first whenever exact is set. The buffers scratch, scratchInts, tileBuffer and
 * scratchRow are reused and grown on demand, so an array returned from createBuffer or tileSource
 * is only valid until the next call that writes the same buffer, and tileWidth and tileHeight must
 * be read right after tileSource. target is assigned only in resizeBitmap, so that call must come
 * before the methods that draw through target.
 */
package image.raster;

import app.io.PixelConverter;
import hob.rdp.AlphaConverter;
import hob.rdp.Bitmap;
import hob.rdp.BitmapCacheSlot;
import hob.rdp.CacheEntry;
import hob.rdp.FrameEncoder;
import hob.image.PixelExpander;
import hob.rdp.RunLengthDecoder;
import hob.rdp.Span;
import app.view.render.DisplaySink;

/**
   Drawing surface backed by 16-bit pixels.
*/
public final class ShortSurface extends PixelBufferProducer {
    /**
     * Main surface raster of w*h shorts in row-major order, allocated in the constructor;
     * drawBitmap and drawBitmapEx write here directly and copyArea reads its source from here with
     * scan width `width`, whatever target currently is.
     */
    private short[] pixels;
    /**
     * Array that most drawing methods write into, with width2 as scan and height2 rows; it is
     * either pixels itself or a pixmap passed to resizeBitmap.
     */
    private short[] target;
    /**
     * Save buffer created by setCursor: drawArea copies a rectangle of target into it and fillArea
     * copies such a rectangle back, both laid out row after row from a caller-given offset.
     */
    private short[] backup;
    /**
     * Shared short scratch for decoded bitmaps, tiled patterns and the buffer from createBuffer;
     * each user only replaces it with a larger array, so it may be longer than the current need.
     */
    short[] scratch;
    /**
     * One row of ARGB ints for the alpha paths of blitRegion and blitRegionTransformed, grown to
     * at least the row width w.
     */
    private int[] scratchRow;
    /**
     * Receives the pattern after tileSource rotates it to the requested origin, so the pattern's
     * own data is never shifted in place.
     */
    short[] tileBuffer;
    /**
     * Width of the array last returned by tileSource; tileHeight holds its height, and both are
     * overwritten by every tileSource call.
     */
    private int tileWidth;
    private int tileHeight;

    /**
     * Allocates the main w*h raster; it is handed to sink.drawRegion only when the base class has
     * set screenFormat.
     */
    public ShortSurface(DisplaySink sink, FrameEncoder encoder,
                        int w, int h, int colorDepth) {
        super(sink, encoder, w, h, colorDepth, 1);
        pixels = new short[w*h];
        if (screenFormat != null) {
            sink.drawRegion(pixels, w, h);
        }
    }

    public int mapColor(int color) {
        return colorMap.lookup(color);
    }

    /**
     * Returns the main pixel array itself, so writes through the result change the surface without
     * any damage being reported.
     */
    public Object getCursor() {
        return pixels;
    }

    /**
     * Replaces the save buffer used by drawArea and fillArea with a new array of n shorts,
     * dropping any previously saved pixels.
     */
    public void setCursor(int n) {
        backup = new short[n];
    }

    /**
     * Redirects all target-based drawing to pixmap with scan w and h rows; ready becomes true only
     * when pixmap is the main pixels array, so drawing into an off-screen pixmap reports no
     * damage.
     */
    public void resizeBitmap(Object pixmap, int w, int h) {
        target = (short[])pixmap;
        width2 = w;
        height2 = h;
        ready = target == pixels;
        sync();
    }

    /**
     * Applies a raster operation that uses neither source nor pattern to a rectangle of target;
     * the rop values 0, 255, 170 and 85 are handled, and any other value only logs a warning.
     */
    public void drawRasterSimple(int x, int y, int w, int h, int rop) {
        // Clipping example: clipLeft 10, x 4, w 20 gives x 10 and w 14; the right and bottom tests
        // then cut w and h so the last column and row are at most clipRight and clipBottom.
        if (x < clipLeft) {
            w -= (clipLeft-x);
            x = clipLeft;
        }
        if (y < clipTop) {
            h -= (clipTop-y);
            y = clipTop;
        }
        if (x+w-1 > clipRight) {
            w = (clipRight-x+1);
        }
        if (y+h-1 > clipBottom) {
            h = (clipBottom-y+1);
        }
        if (w <= 0 || h <= 0) return;
        short[] result = target;
        int x0 = width2;

        // i starts at the first pixel, and after a row of w pixels adding j = width2-w lands on
        // the same column one row down; width2 100 with w 14 gives j 86.
        int i = y*x0+x;
        int j = x0-w;
        int k = h;
        switch (rop) {
        // Clears every pixel to 0 and, when ready, reports the rectangle as a fill with zeroPixel.
        case 0:
            int color = zeroPixel;
            while (--k >= 0) {
                final int max = i+w;
                while (i < max) {
                    result[i++] = 0;
                }
                i += j;
            }
            if (ready) {
                submitFill(x, y, x+w-1, y+h-1, color);
            }
            break;
        // Sets all 16 bits of each pixel, since -1 narrows to 0xFFFF, and reports a fill with
        // maxPixel; the return ends the method just as break would.
        case 255:
            while (--k >= 0) {
                final int max = i+w;
                while (i < max) {
                    result[i++] = -1;
                }
                i += j;
            }
            if (ready) {
                submitFill(x, y, x+w-1, y+h-1, maxPixel);
            }
            return;
        // The destination is kept as it is, so nothing is drawn or reported.
        case 170:
            // D
            break;
        case 85:
            // ~D
            while (--k >= 0) {
                final int max = i+w;
                while (i < max) {
                    // XOR with -1 inverts all 16 bits; because the result differs per pixel it is
                    // reported with copyRect rather than as a single fill color.
                    result[i] ^= -1;
                    i++;
                }
                i += j;
            }
            if (ready) {
                copyRect(x, y, w, h);
            }
            break;
        // Unknown codes change no pixels and report no damage.
        default:
            warn("Unknown ROP "+rop+" in dest blt.");
        }
    }

    /**
     * Fills a clipped rectangle of target with one color via RasterOps.fillRect; damage is
     * reported only when the caller asks through needDelta and target is the main surface.
     */
    public void fillRectBlend(int x, int y, int w, int h,
                              int color, boolean needDelta) {
        if (x < clipLeft) {
            w -= (clipLeft-x);
            x = clipLeft;
        }
        if (y < clipTop) {
            h -= (clipTop-y);
            y = clipTop;
        }
        if (x+w-1 > clipRight) {
            w = (clipRight-x+1);
        }
        if (y+h-1 > clipBottom) {
            h = (clipBottom-y+1);
        }
        if (w <= 0 || h <= 0) return;
        // Mapping happens after clipping, so a fully clipped call returns before touching
        // colorMap.
        if (exact) {
            color = colorMap.lookup(color);
        }
        RasterOps.fillRect(target, color, x, y, w, h, width2);
        if (needDelta && ready) {
            submitFill(x, y, x+w-1, y+h-1, color);
        }
    }

    /**
     * Draws a 1-bit glyph at (x,y) inside the inclusive box left..right, top..bottom: set bits
     * take the color and clear bits leave target unchanged. The box is first cut to the clip
     * rectangle, then the glyph is cut to the box, moving srcX and srcY so the first drawn bit
     * still lines up with its target pixel.
     */
    public void drawGlyphRun(int left, int top, int right, int bottom,
                                 int x, int y, int color,
                                 BitmapCacheSlot glyph, boolean needDelta) {
        if (left < clipLeft) {
            left = clipLeft;
        }
        if (top < clipTop) {
            top = clipTop;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        // An empty box skips both drawing and damage reporting.
        if (left <= right && top <= bottom) {
            int w = glyph.getWidth();
            int h = glyph.getHeight();
            int srcX = 0;
            int srcY = 0;

            // Clip dimensions
            if (x+w-1 > right) {
                w = right-x+1;
            }
            if (y+h-1 > bottom) {
                h = bottom-y+1;
            }

            // Clip upper-left
            if (x < left) {
                // Example: left 12, x 9 and glyph width 10 give k 3, so drawing starts at x 12
                // with srcX 3 and w 7.
                int k = left-x;
                w -= k;
                srcX += k;
                x = left;
            }
            if (y < top) {
                int k = top-y;
                h -= k;
                srcY += k;
                y = top;
            }

            // If anything is left, do blit
            if (w > 0 && h > 0) {

                // Bytes per source scan line
                int srcScan = glyph.getWidth()+7 >> 3;

                // Source location in bytes
                int srcPos = srcY*srcScan+(srcX >> 3);

                // Target location in pixels
                int dstPos = y*width2+x;

                // Glyph rows are padded to whole bytes, so width 20 gives srcScan 3. With srcX 3
                // and w 10 a row reads bits 3..12, which is (3+10+7>>3)-(3>>3) = 2 bytes, so
                // srcSkip 1 reaches the next row's first byte; srcPos starts at byte srcX>>3 of
                // row srcY.
                short[] result = target;
                byte[] bits = (byte[])glyph.getBitmap();

                // Bytes to skip in source scan line
                int srcSkip = srcScan-(srcX+w+7 >> 3)+(srcX >> 3);

                // Pixels to skip in target scan line
                int dstSkip = width2-w;

                if (exact) {
                    color = colorMap.lookup(color);
                }
                while (--h >= 0) {

                    // Destination end of scan line
                    int end = dstPos+w;

                    // The set high byte turns the value non-negative once
                    // all bits of the current source byte are used
                    int current = ((bits[srcPos++] & 0xff) | 0xff000000) << (srcX & 7);

                    // Bits are read most significant first; after 8 shifts the marker byte has
                    // left bit 31, current turns non-negative and the next source byte is loaded,
                    // so a partial first byte (srcX&7 bits already skipped) is followed by whole
                    // bytes.
                    for (; dstPos < end; dstPos++) {
                        if (current >= 0) {
                            current = (bits[srcPos++] & 0xff) | 0xff000000;
                        }
                        // The cast keeps the low 8 bits, whose top bit is the current glyph bit; a
                        // set bit stores color narrowed to 16 bits.
                        if ((byte)current < 0) {
                            result[dstPos] = (short)color;
                        }
                        current <<= 1;
                    }

                    // Advance source scan line
                    srcPos += srcSkip;

                    // Advance destination scan line
                    dstPos += dstSkip;
                }
            }
            // Damage covers the whole clipped box, not only the pixels the glyph set.
            if (needDelta && ready) {
                submitRect(left, top, right, bottom);
            }
        }
    }

    /**
     * Draws glyphCount 1-bit glyphs in one color inside a background box cut to the clip
     * rectangle; glyph n comes from glyphCache[n] and its top-left corner from params[2n] and
     * params[2n+1]. Each glyph is clipped and blitted as in drawGlyphRun, and damage is reported
     * once as the union of the drawn glyph rectangles rather than the whole box.
     */
    public void drawGlyphsPositioned(int bkLeft, int bkTop, int bkRight, int bkBottom,
                                     int[] params, int fontColor,
                                     BitmapCacheSlot[] glyphCache,
                                     int glyphCount, boolean needDelta) {
        if (bkLeft < clipLeft) {
            bkLeft = clipLeft;
        }
        if (bkTop < clipTop) {
            bkTop = clipTop;
        }
        if (bkRight > clipRight) {
            bkRight = clipRight;
        }
        if (bkBottom > clipBottom) {
            bkBottom = clipBottom;
        }

        // Position in the coordinate list
        int pos = 0;

        short[] result = target;
        int x0 = width2;

        if (exact) {
            fontColor = colorMap.lookup(fontColor);
        }

        // Dropping needDelta when target is not the main surface also skips the bounds tracking
        // inside the loop.
        if (needDelta) {
            if (!ready) {
                needDelta = false;
            }
        }

        // Bounds of drawn glyphs
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (int n = 0; n < glyphCount; n++) {
            // pos advances by two per glyph, so params must hold at least 2*glyphCount entries.
            int x = params[pos++];
            int y = params[pos++];
            BitmapCacheSlot ch = glyphCache[n];

            // Glyph dimensions
            int w = ch.getWidth();
            int h = ch.getHeight();
            int srcX = 0;
            int srcY = 0;

            // Clip dimensions
            if (x+w-1 > bkRight) {
                w = bkRight-x+1;
            }
            if (y+h-1 > bkBottom) {
                h = bkBottom-y+1;
            }

            // Clip upper left
            if (x < bkLeft) {
                int k = bkLeft-x;
                w -= k;
                srcX += k;
                x = bkLeft;
            }
            if (y < bkTop) {
                int k = bkTop-y;
                h -= k;
                srcY += k;
                y = bkTop;
            }

            // Blit
            if (w > 0 && h > 0) {
                // Same row padding and skip arithmetic as in drawGlyphRun: srcScan whole bytes per
                // glyph row, srcSkip the bytes of a row left over after the drawn bits.
                int srcScan = ch.getWidth()+7 >> 3;
                int srcPos = srcY*srcScan+(srcX >> 3);
                int dstPos = y*x0+x;
                byte[] bits = (byte[])ch.getBitmap();
                int srcSkip = srcScan-(srcX+w+7 >> 3)+(srcX >> 3);
                int dstSkip = x0-w;

                // Track bounds for damage tracking
                if (needDelta) {
                    // Only glyphs that survive clipping widen the bounds; glyphs covering x 10..17
                    // and 20..27 give minX 10 and maxX 27.
                    if (x < minX) {
                        minX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    int right = x+w-1;
                    if (right > maxX) {
                        maxX = right;
                    }
                    int bottom = y+h-1;
                    if (bottom > maxY) {
                        maxY = bottom;
                    }
                }

                while (--h >= 0) {

                    // Scan line end
                    int end = dstPos+w;

                    // Current source byte, skipped to the starting bit
                    int current = ((bits[srcPos++] & 0xff) | 0xff000000) << (srcX & 7);

                    for (; dstPos < end; dstPos++) {
                        if (current >= 0) {
                            current = (bits[srcPos++] & 0xff) | 0xff000000;
                        }
                        if ((byte)current < 0) {
                            result[dstPos] = (short)fontColor;
                        }
                        current <<= 1;
                    }

                    srcPos += srcSkip;
                    dstPos += dstSkip;
                }
            }
        }

        // minX still at Integer.MAX_VALUE means no glyph was drawn, so nothing is reported.
        if (needDelta && minX != Integer.MAX_VALUE) {
            submitRect(minX, minY, maxX, maxY);
        }
    }

    /**
     * Returns a w*h short raster: img is reused only when its length is exactly w*h and is then
     * filled with zeroPixel; otherwise a new array is allocated and keeps Java's default zeros.
     */
    public Object createSurface(int w, int h, Object img) {
        short[] pixels = (short[])img;
        boolean addressed = false;
        int n = w*h;
        if (pixels == null || pixels.length != n) {
            pixels = new short[n];
            addressed = true;
        }
        if (!addressed) {
            RasterOps.fillRange(pixels, 0, n, zeroPixel);
        }
        return pixels;
    }

    /**
     * Converts packed pixel bytes into a w*h short raster, using w by h as the source size as
     * well.
     */
    public Object createImage(byte[] rgb, int offset, int end, int w, int h, int bitsPerPixel,
                              Object fromImage) {
        return buildByteRaster(rgb, offset, end, w, h, w, h, bitsPerPixel, fromImage);
    }

    /**
     * Converts pixel bytes of depth type into shorts, reusing fromImage only when its length is
     * exactly w*h. Depths 24 and 32 are expanded into the shared int scratch and narrowed by
     * srcRgb24Op; 15 and 16 are expanded straight into shorts and converted in place only when the
     * converter's isExact holds, otherwise the raw 16-bit values are kept; 8 is expanded and
     * mapped through srcPaletteOp. Any other depth throws an Error.
     */
    protected Object buildByteRaster(byte[] rgb, int offset, int end, int w, int h, int w0, int h0,
                                     int type, Object fromImage) {
        short[] raster = (short[])fromImage;
        int i = w*h;
        if (raster == null || raster.length != i) {
            raster = new short[i];
        }
        switch (type) {
        // scratchInts is shared with the other decoding paths and the polygon fills, and here it
        // is only replaced by a larger array, so it may be longer than w*h.
        case 24:
            int[] scratch3 = scratchInts;
            if (scratch3 == null || scratch3.length < i) {
                scratchInts = scratch3 =
                    new int[i];
            }
            PixelExpander.expand24(rgb, offset, end, scratch3, 0, w, h, w0, h0);
            srcRgb24Op.convertToShorts(scratch3, 0, i, raster, 0);
            break;
        case 15:
            PixelExpander.expand16(rgb, offset, end, raster, 0, w, h, w0, h0);
            if (srcRgb555Op.isExact()) {
                srcRgb555Op.convert(raster, 0, i);
            }
            break;
        case 16:
            PixelExpander.expand16(rgb, offset, end, raster, 0, w, h, w0, h0);
            if (srcRgb565Op.isExact()) {
                srcRgb565Op.convert(raster, 0, i);
            }
            break;
        case 8:
            PixelExpander.expand8(rgb, offset, end, raster, 0, w, h, w0, h0);
            srcPaletteOp.convert(raster, 0, i);
            break;
        case 32:
            int[] scratch2 = scratchInts;
            if (scratch2 == null || scratch2.length < i) {
                scratchInts = scratch2 =
                    new int[i];
            }
            PixelExpander.expand32(rgb, offset, end, scratch2, 0, w, h, w0, h0);
            srcRgb24Op.convertToShorts(scratch2, 0, i, raster, 0);
            break;
        default:
            throw new Error("unsupported color depth");
        }
        return raster;
    }

    /**
     * Decodes a possibly compressed bitmap whose decoded rows are scanWidth wide, keeping only the
     * first w columns of each of h rows.
     */
    public Object createPixmap(byte[] rgb, int offset, int end, int w, int h,
                               int scanWidth, int extent, int type, int codec,
                               Object fromImage) {
        return buildByteRasterScaled(rgb, offset, end, w, h, scanWidth, h, extent, type, codec, fromImage);
    }

    /**
     * Decodes into scratch, which holds scanWidth*rows shorts, then copies w shorts per row into a
     * w*h raster reused from fromImage only when its length matches exactly. codec 0 takes raw
     * pixels by type, codec 1 runs RunLengthDecoder, and any other codec throws an Error. Rows are
     * treated as bottom-up except for the AlphaConverter path, and the copy loop reads them so the
     * result is top-down.
     */
    protected Object buildByteRasterScaled(byte[] rgb, int offset, int end, int w, int h,
                                           int scanWidth, int rows, int extent,
                                           int type, int codec, Object fromImage) {
        // step is the distance between decoded rows; it becomes negative below when rows must be
        // read from last to first.
        int step = scanWidth;
        int size = scanWidth*rows;
        short[] scale = scratch;
        if (scale == null || scale.length < size) {
            scratch = scale = new short[size];
        }
        int k1 = w;
        int i2 = k1*h;
        short[] raster8 = (short[])fromImage;
        if (raster8 == null || raster8.length != i2) {
            raster8 = new short[i2];
        }

        // Set when the decoder already delivers rows top-down
        boolean topDown = false;
        switch (codec) {
        case 0:
            switch (type) {
            case 24:
                int[] scratch4 = scratchInts;
                if (scratch4 == null || scratch4.length < size) {
                    scratchInts = scratch4 = new int[size];
                }
                PixelExpander.expand24(rgb, offset, end, scratch4, 0, extent, scanWidth);
                srcRgb24Op.convertToShorts(scratch4, 0, size, scale, 0);
                break;
            case 15:
                PixelExpander.expand16(rgb, offset, end, scale, 0, extent, scanWidth);
                if (srcRgb555Op.isExact()) {
                    srcRgb555Op.convert(scale, 0, size);
                }
                break;
            case 16:
                PixelExpander.expand16(rgb, offset, end, scale, 0, extent, scanWidth);
                if (srcRgb565Op.isExact()) {
                    srcRgb565Op.convert(scale, 0, size);
                }
                break;
            case 8:
                int[] scratch5 = scratchInts;
                if (scratch5 == null || scratch5.length < size) {
                    scratchInts = scratch5 = new int[size];
                }
                PixelExpander.expand8(rgb, offset, end, scratch5, 0, extent, scanWidth);
                srcPaletteOp.convertToShorts(scratch5, 0, size, scale, 0);
                break;
            case 32:
                int[] scratch3 = scratchInts;
                if (scratch3 == null || scratch3.length < size) {
                    scratchInts = scratch3 = new int[size];
                }
                // With colorMode 4, 32-bit data goes through AlphaConverter, whose return value
                // becomes the byteBuffer kept for later calls, and its rows are taken as top-down.
                if (colorMode == 4) {
                    byteBuffer = AlphaConverter.decodeToArgb(rgb, offset, end, scratch3, 0, extent, scanWidth, h,
                                                        false, byteBuffer);
                    topDown = true;
                } else {
                    PixelExpander.expand32(rgb, offset, end,
                                                  scratch3, 0,
                                                  extent, scanWidth);
                }
                srcRgb24Op.convertToShorts(scratch3, 0, size, scale, 0);
                break;
            default:
                throw new Error("unsupported color depth");
            }
            break;
        // Run-length data is decoded to ints for whatever type is given and then narrowed through
        // srcRgb24Op.
        case 1:
            int[] scratch2 = scratchInts;
            if (scratch2 == null || scratch2.length < size) {
                scratchInts = scratch2 = new int[size];
            }
            byteBuffer = RunLengthDecoder.decodeBitmap(rgb, offset, end, type, scratch2, 0, extent, scanWidth, h,
                                                       false, byteBuffer);
            topDown = false;
            srcRgb24Op.convertToShorts(scratch2, 0, size, scale, 0);
            break;
        default:
            throw new Error("unsupported codec "+codec);
        }

        int k2 = 0;
        int i3 = k1*h;
        int l3 = 0;
        // Example for bottom-up data: scanWidth 8 and rows 4 give size 32, so rows are read from
        // 24, 16, 8 and 0 while the raster is written from 0 upward in steps of w.
        if (!topDown) {
            l3 = size-step;
            step = -step;
        }

        // Rows wider than 32 pixels use System.arraycopy and narrower ones RasterOps.copyShorts;
        // both copy the same w shorts per row.
        if (w > 32) {
            for (; k2 < i3; k2 += k1) {
                System.arraycopy(scale, l3, raster8, k2, k1);
                l3 += step;
            }
            return raster8;
        }
        for (; k2 < i3; k2 += k1) {
            RasterOps.copyShorts(scale, l3, raster8, k2, k1);
            l3 += step;
        }
        return raster8;
    }

    /**
     * Decodes a tightly packed w*h bitmap of depth type into scratch and copies a w2 by h2 part of
     * it, read top-down, to (x,y) of the main pixels array, bypassing target. It clips against the
     * full surface width and height rather than the clip rectangle, and reports the copied area
     * with copyRect whether or not ready is set.
     */
    public void drawBitmap(byte[] image, int offset, int end, int w, int h,
                           int type, int x, int y, int w2, int h2) {
        int i = w*h;
        short[] f = scratch;
        if (f == null || f.length < i) {
            scratch = f = new short[i];
        }
        switch (type) {
        case 32:
            int[] scratch3 = scratchInts;
            if (scratch3 == null || scratch3.length < i) {
                scratchInts = scratch3 = new int[i];
            }
            PixelExpander.expand32(image, offset, end, scratch3, 0, w, h, w, h);
            srcRgb24Op.convertToShorts(scratch3, 0, i, f, 0);
            break;
        case 15:
            PixelExpander.expand16(image, offset, end, f, 0, w, h, w, h);
            if (srcRgb555Op.isExact()) {
                srcRgb555Op.convert(f, 0, i);
            }
            break;
        case 16:
            PixelExpander.expand16(image, offset, end, f, 0, w, h, w, h);
            if (srcRgb565Op.isExact()) {
                srcRgb565Op.convert(f, 0, i);
            }
            break;
        case 8:
            PixelExpander.expand8(image, offset, end, f, 0, w, h, w, h);
            srcPaletteOp.convert(f, 0, i);
            break;
        case 24:
            int[] scratch4 = scratchInts;
            if (scratch4 == null || scratch4.length < i) {
                scratchInts = scratch4 = new int[i];
            }
            PixelExpander.expand24(image, offset, end, scratch4, 0, w, h, w, h);
            srcRgb24Op.convertToShorts(scratch4, 0, i, f, 0);
            break;
        default:
            throw new Error("unsupported color depth");
        }
        // j is the index in the decoded bitmap of the first pixel to copy.
        int scan = width;
        int j = 0;

        // Keep the copied area inside the decoded bitmap and the surface
        if (w2 > w) w2 = w;
        if (h2 > h) h2 = h;
        // A negative origin skips bitmap columns and rows: x -3 moves j forward 3 and shrinks w2
        // by 3, and y -2 with w 10 moves j forward 20 and shrinks h2 by 2.
        if (x < 0) {
            j -= x;
            w2 += x;
            x = 0;
        }
        if (y < 0) {
            j -= y*w;
            h2 += y;
            y = 0;
        }
        // Cut the copy to what fits right of x and below y on the surface; nothing is copied when
        // either size ends up zero or negative.
        if (w2 > scan-x) w2 = scan-x;
        if (h2 > height-y) h2 = height-y;
        if (w2 <= 0 || h2 <= 0) return;

        // k1 walks the surface with stride width while j walks the bitmap with stride w.
        int k1 = y*scan+x;
        short[] image2 = pixels;
        if (w2 > 32) {
            int i2 = h2;
            while (--i2 >= 0) {
                System.arraycopy(f, j, image2, k1, w2);
                j += w;
                k1 += scan;
            }
        } else {
            int j2 = h2;
            while (--j2 >= 0) {
                RasterOps.copyShorts(f, j, image2, k1, w2);
                j += w;
                k1 += scan;
            }
        }
        copyRect(x, y, w2, h2);
    }

    /**
     * Works like drawBitmap for bitmaps with a decoded row width of scanWidth and a codec: codec 1
     * is run-length decoded, codec 0 is taken raw by type, and any other codec throws an Error.
     * Only raw 32-bit data, which goes through AlphaConverter, is taken as top-down; all other
     * results are read from the last row toward the first.
     */
    public void drawBitmapEx(byte[] bitmap, int offset, int end, int w, int h,
                             int scanWidth, int extent, int type, int codec,
                             int x, int y, int w2, int h2) {

        int k = w*h;
        short[] f = scratch;

        // Decode bitmap as short[]
        boolean topDown = false;
        switch (codec) {
        case 1:
            if (f == null || f.length < k) {
                scratch = f = new short[k];
            }
            int[] scratch2 = scratchInts;
            if (scratch2 == null || scratch2.length < k) {
                scratchInts = scratch2 = new int[k];
            }
            byteBuffer = RunLengthDecoder.decodeBitmap(bitmap, offset, end, type, scratch2, 0, extent, scanWidth,
                                                       h, false, byteBuffer);
            topDown = false;
            srcRgb24Op.convertToShorts(scratch2, 0, k, f, 0);
            break;
        case 0:
            if (f == null || f.length < k) {
                scratch = f = new short[k];
            }
            switch (type) {
            case 32:
                int[] scratch3 = scratchInts;
                if (scratch3 == null || scratch3.length < k) {
                    scratchInts = scratch3 = new int[k];
                }
                byteBuffer = AlphaConverter.decodeToArgb(bitmap, offset, end, scratch3, 0, extent, scanWidth,
                                                    h, false, byteBuffer);
                topDown = true;
                srcRgb24Op.convertToShorts(scratch3, 0, k, f, 0);
                break;
            case 24:
                int[] scratch4 = scratchInts;
                if (scratch4 == null || scratch4.length < k) {
                    scratchInts = scratch4 = new int[k];
                }
                PixelExpander.expand24(bitmap, offset, end, scratch4, 0, extent, scanWidth);
                srcRgb24Op.convertToShorts(scratch4, 0, k, f, 0);
                break;
            case 15:
                PixelExpander.expand16(bitmap, offset, end, f, 0, extent, scanWidth);
                if (srcRgb555Op.isExact()) {
                    srcRgb555Op.convert(f, 0, k);
                }
                break;
            case 16:
                PixelExpander.expand16(bitmap, offset, end, f, 0, extent, scanWidth);
                if (srcRgb565Op.isExact()) {
                    srcRgb565Op.convert(f, 0, k);
                }
                break;
            case 8:
                int[] scratch5 = scratchInts;
                if (scratch5 == null || scratch5.length < k) {
                    scratchInts = scratch5 = new int[k];
                }
                PixelExpander.expand8(bitmap, offset, end, scratch5, 0, extent, scanWidth);
                srcPaletteOp.convertToShorts(scratch5, 0, k, f, 0);
                break;
            default:
                throw new Error("unsupported color depth");
            }
            break;
        case 2:
            throw new Error("unsupported codec "+codec);
        default:
            throw new Error("unsupported codec "+codec);
        }

        // Copy array into target, respecting boundaries & origin
        int scan = width;
        short[] d2 = pixels;
        int i1 = 0;
        int l2 = w;
        // For bottom-up data i1 starts at the last decoded row and l2 is -w, so each copied row
        // moves one row toward the start of the buffer.
        if (!topDown) {
            i1 = w*(h-1);
            l2 = -w;
        }

        // Keep the copied area inside the decoded bitmap and the surface
        if (w2 > w) w2 = w;
        if (h2 > h) h2 = h;
        if (x < 0) {
            i1 -= x;
            w2 += x;
            x = 0;
        }
        // Skipping -y image rows uses the signed stride: with w 10, h 5 and y -2 a bottom-up copy
        // gets y*l2 = 20 and starts at i1 40-20 = 20, two rows nearer the buffer start.
        if (y < 0) {
            i1 -= y*l2;
            h2 += y;
            y = 0;
        }
        if (w2 > scan-x) w2 = scan-x;
        if (h2 > height-y) h2 = height-y;
        if (w2 <= 0 || h2 <= 0) return;
        int k2 = y*scan+x;

        // Same 32-pixel split between System.arraycopy and RasterOps.copyShorts as in drawBitmap;
        // damage is then reported with copyRect regardless of ready.
        if (w2 > 32) {
            int k3 = h2;
            while (--k3 >= 0) {
                System.arraycopy(f, i1, d2, k2, w2);
                i1 += l2;
                k2 += scan;
            }
        } else {
            int l3 = h2;
            while (--l3 >= 0) {
                RasterOps.copyShorts(f, i1, d2, k2, w2);
                i1 += l2;
                k2 += scan;
            }
        }

        // Damage tracking
        copyRect(x, y, w2, h2);
    }

    /**
     * Saves the inclusive rectangle left..right, top..bottom of target into backup starting at
     * pos, one row of rowLength shorts after another. Parts outside target (not the clip
     * rectangle) are stored as zeroPixel, so rowLength*(bottom-top+1) shorts, from the original
     * bounds, are written in every case.
     */
    public void drawArea(int pos, int left, int top, int right, int bottom) {
        int scan = width2;
        int rows = height2;
        int rowLength = right-left+1;

        // Parts of the region outside the target are filled instead of copied
        int padLeft = 0;
        if (left < 0) {
            padLeft = -left;
            left = 0;
        }
        int padTop = 0;
        if (top < 0) {
            padTop = -top;
            top = 0;
        }
        int padRight = 0;
        // Example with width2 100: left -2 and right 101 give rowLength 104, padLeft 2, padRight 2
        // and copyLength 100.
        if (right >= scan) {
            padRight = right-scan+1;
            right = scan-1;
        }
        int padBottom = 0;
        if (bottom >= rows) {
            padBottom = bottom-rows+1;
            bottom = rows-1;
        }
        int count = bottom-top+1;
        int copyLength = right-left+1;
        short[] source = target;
        short[] dest = backup;
        int srcPos = top*scan+left;
        int color = zeroPixel;
        // Rows above the target are stored as whole rows of zeroPixel before the copied rows; rows
        // below the target follow after them.
        for (; padTop > 0; padTop--) {
            RasterOps.fillRange(dest, pos, rowLength, color);
            pos += rowLength;
        }
        while (--count >= 0) {
            if (padLeft > 0) {
                RasterOps.fillRange(dest, pos, padLeft, color);
                pos += padLeft;
            }
            System.arraycopy(source, srcPos, dest, pos, copyLength);
            srcPos += scan;
            pos += copyLength;
            if (padRight > 0) {
                RasterOps.fillRange(dest, pos, padRight, color);
                pos += padRight;
            }
        }
        for (; padBottom > 0; padBottom--) {
            RasterOps.fillRange(dest, pos, rowLength, color);
            pos += rowLength;
        }
    }

    /**
     * Restores a rectangle saved by drawArea from backup at pos into target, writing only the part
     * inside the clip rectangle. The saved layout keeps stride rowLength, so clipping the left or
     * top moves pos past the skipped columns and rows: rowLength 20, left 5 with clipLeft 8 and
     * top 0 with clipTop 3 advance pos by 3+3*20 = 63.
     */
    public void fillArea(int pos, int left, int top, int right, int bottom) {
        int rowLength = right-left+1;
        if (left < clipLeft) {
            pos += clipLeft-left;
            left = clipLeft;
        }
        if (top < clipTop) {
            pos += (clipTop-top)*rowLength;
            top = clipTop;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        int count = bottom-top+1;
        short[] source = backup;
        short[] dest = target;
        int dstPos = top*width2+left;
        int copyLength = right-left+1;
        // Returns when clipping leaves no columns; otherwise damage is reported only while target
        // is the main surface.
        if (copyLength <= 0) return;
        while (--count >= 0) {
            System.arraycopy(source, pos, dest, dstPos, copyLength);
            pos += rowLength;
            dstPos += width2;
        }
        if (ready) {
            submitRect(left, top, right, bottom);
        }
    }

    /**
     * Builds a cached image of w by h pixels from data at offset. A 1-bit image without colors is
     * kept packed as (w+7>>3)*h bytes, 1-bit and 2-bit images are expanded to shorts through
     * colors, and 8 to 32 bits are passed to createImage. For 1-bit images solid[0] is set to 1
     * and solid[1] to the unmapped color when every pixel has the same value; otherwise solid is
     * untouched.
     */
    public Object createPolygon(int cacheId, int cacheIndex, int w, int h, int bpp,
                               byte[] data, int offset, boolean compressed,
                               int[] colors, Object fromImage, int[] solid) {

        // Monochrome bitmaps without colors stay packed
        if (bpp == 1 && colors == null) {
            int size = (w+7 >> 3)*h;
            byte[] bits = (byte[])fromImage;
            if (bits == null || bits.length != size) {
                bits = new byte[size];
            }
            System.arraycopy(data, offset, bits, 0, size);
            return bits;
        }
        int n = w*h;
        short[] raster;
        // The short raster is reused here when it is at least n long, but createImage below reuses
        // it only when its length matches exactly.
        if (fromImage == null) {
            raster = new short[n];
        } else {
            raster = (short[])fromImage;
            if (raster.length < n) {
                raster = new short[n];
            }
        }
        // With null data the raster is returned as it is, so a reused array keeps its old pixels.
        if (data != null) {
            switch (bpp) {
            case 1: {
                // The original colors are kept before mapping because solid[1] reports them
                // unmapped, while colorMap.convert overwrites the caller's colors array in place.
                int background = colors[0];
                int foreground = colors[1];
                if (exact) {
                    colorMap.convert(colors, 0, 2);
                }
                short s1 = (short)colors[0];
                short s2 = (short)colors[1];
                int set = 0;

                // Rows are stored bottom-up
                int pos = n-w;
                // Rows are written bottom-up: after a row of w pixels pos is at the start of the
                // row below, so subtracting 2w reaches the start of the row above; w 4 and h 3
                // write rows starting at 8, 4 and 0.
                int back = w << 1;
                int rows = h;
                while (--rows >= 0) {
                    int cols = w;
                    // Each source row starts on a fresh byte, so rows are byte-padded; clear bits
                    // take colors[0], set bits colors[1], and set counts the set bits.
                    int current = (data[offset++] & 0xff) | 0xff000000;
                    while (--cols >= 0) {
                        if (current >= 0) {
                            current = (data[offset++] & 0xff) | 0xff000000;
                        }
                        if ((byte)current < 0) {
                            raster[pos++] = s2;
                            set++;
                        } else {
                            raster[pos++] = s1;
                        }
                        current <<= 1;
                    }
                    pos -= back;
                }
                // No set bit means the image is solid background; all n bits set means solid
                // foreground.
                if (set == 0) {
                    solid[0] = 1;
                    solid[1] = background;
                    break;
                }
                if (set == n) {
                    solid[0] = 1;
                    solid[1] = foreground;
                }
                break;
            }
            // Four pixels per byte, highest two bits first, each indexing colors[0..3]; w 6 gives
            // one full byte and a rest of 2 pixels from the top bits of a second byte, so each row
            // uses two bytes. No solid check is made in this case.
            case 2: {
                if (exact) {
                    colorMap.convert(colors, 0, 4);
                }
                int pos = n-w;
                int back = w << 1;
                int quads = w >>> 2;
                int rest = w & 3;
                int rows = h;
                while (--rows >= 0) {
                    int count = quads;
                    while (--count >= 0) {
                        byte b = data[offset++];
                        raster[pos++] = (short)colors[b >> 6 & 3];
                        raster[pos++] = (short)colors[b >> 4 & 3];
                        raster[pos++] = (short)colors[b >> 2 & 3];
                        raster[pos++] = (short)colors[b & 3];
                    }
                    if (rest > 0) {
                        int b = data[offset++];
                        int left = rest;
                        do {
                            raster[pos++] = (short)colors[b >> 6 & 3];
                            b <<= 2;
                        } while (--left > 0);
                    }
                    pos -= back;
                }
                break;
            }
            case 8:
            case 15:
            case 16:
            case 24:
            case 32:
                // The end offset counts whole bytes per pixel: (bpp+7)>>3 gives 1, 2, 2, 3 and 4
                // for 8, 15, 16, 24 and 32 bits.
                return createImage(data, offset, offset+n*(bpp+7 >> 3), w, h, bpp, raster);
            default:
                throw new Error("not impl im_bpp="+bpp);
            }
        }
        return raster;
    }

    /**
     * Expands the 1-bit bitmap blend0 into a short raster with colors[0] for clear bits and
     * colors[1] for set bits, rows written bottom-up as in the 1-bit case of createPolygon. The
     * data array of blend is reused when present and long enough; solid is set to the unmapped
     * background or foreground color when all bits are equal.
     */
    public Object combinePatterns(Bitmap blend0, int[] colors,
                              Bitmap blend, int[] solid) {
        int i = blend0.getWidth();
        int i2 = i;
        int j = blend0.getHeight();
        int count = i*j;
        int l = i2*j;
        short[] k1;
        if (blend == null || !blend.hasData()) {
            k1 = new short[l];
        } else {
            k1 = (short[])blend.getData();
            if (k1.length < l) {
                k1 = new short[l];
            }
        }

        // Saved before colorMap.convert overwrites colors in place when exact is set.
        int j3 = colors[0];
        int k3 = colors[1];
        if (exact) {
            colorMap.convert(colors, 0, 2);
        }
        byte[] ai = (byte[])blend0.getData();
        int l2 = 0;

        // Rows are stored bottom-up
        int pos = l-i2;
        int l3 = i2<<1;
        short s1 = (short)colors[0];
        short s2 = (short)colors[1];
        int j2 = 0;
        while (--j >= 0) {
            int i3 = pos+i2;
            // Each row starts on a new byte of ai; the 0xff000000 marker turns k non-negative
            // after 8 shifts, which triggers loading the next byte.
            int k = ((ai[l2++] & 0xff) | 0xff000000);
            while (pos < i3) {
                if (k >= 0) {
                    k = ((ai[l2++] & 0xff) | 0xff000000);
                }
                if ((byte)k < 0) {
                    k1[pos++] = s2;
                    j2++;
                } else {
                    k1[pos++] = s1;
                }
                k <<= 1;
            }
            pos -= l3;
        }

        if (j2 == 0) {
            solid[0] = 1;
            solid[1] = j3;
        } else if (j2 == count) {
            solid[0] = 1;
            solid[1] = k3;
        }

        return k1;
    }

    /**
     * Returns a pattern array aligned so that its index 0 lies at target point (x,y) for a pattern
     * anchored at (jx,jy), and records its size in tileWidth and tileHeight. The result may be the
     * pattern's own data, tileBuffer or scratch, so callers must use it before anything else
     * writes those buffers.
     */
    private short[] tileSource(int x, int y, int w, int h,
                               Bitmap source, int jx, int jy) {
        int w2 = source.getWidth();
        int h2 = source.getHeight();

        // Shift coordinates
        int shiftX = (x-jx)%w2;
        // Java's % keeps the sign of the dividend, so a negative remainder is moved into 0..w2-1:
        // w2 8, x 3 and jx 10 give -7, then 1.
        if (shiftX < 0) shiftX += w2;
        int shiftY = (y-jy)%h2;
        if (shiftY < 0) shiftY += h2;

        // Shift unless already aligned
        short[] source2;
        // With no shift needed the pattern's own data is returned without copying.
        if (shiftX == 0 && shiftY == 0) {
            source2 = (short[])source.getData();
        } else {
            source2 = tileBuffer;
            int l2 = w2*h2;
            if (source2 == null || source2.length < l2) {
                source2 = new short[l2];
                tileBuffer = source2;
            }

            // Shift pattern to align
            RasterOps.copyRectWrapped(source2, 0, 0, w2, h2, w2,
                                      (short[])source.getData(), 0, 0, w2,
                                      shiftX, shiftY);
        }

        int tw;
        int th;
        short[] source3;
        // A target wider than the pattern gets a strip w wide and at most one pattern tall, filled
        // by repeating the pattern.
        if (w > w2) {

            // Tile horizontally if wider than segment
            tw = w;
            th = (h < h2)?h:h2;
            source3 = scratch;
            int l3 = tw*th;
            if (source3 == null || source3.length < l3) {
                source3 = new short[l3];
                scratch = source3;
            }
            RasterOps.copyRectTiled(source3, 0, 0, tw, th, tw,
                                    source2, 0, 0, w2, h2, w2);
        } else if ((h>>2) > h2) {

            // Tile vertically if taller than segment
            tw = (w < w2)?w:w2;
            // Reached when w fits the pattern width and h>>2 exceeds h2: h 40 with h2 8 gives 10 >
            // 8 and a tall strip, while h 32 gives 8 and no tiling.
            th = h;
            source3 = scratch;
            int i1 = tw*th;
            if (source3 == null || source3.length < i1) {
                source3 = new short[i1];
                scratch = source3;
            }
            RasterOps.copyRectTiled(source3, 0, 0, tw, th, tw,
                                    source2, 0, 0, w2, h2, w2);
        } else {
            // Otherwise the aligned pattern is returned at its own size.
            source3 = source2;
            tw = w2;
            th = h2;
        }

        // Remember actual dimensions
        tileWidth = tw;
        tileHeight = th;

        return source3;
    }

    /**
     * Fills a clipped rectangle of target with a pattern combined through rop. A solid pattern
     * with rop index 12 becomes a plain fillRectBlend, and other 1-bit patterns are not drawn at
     * all. The pattern phase j, j2 is the offset of (x,y) from the pattern origin (ox,oy), wrapped
     * into the pattern size.
     */
    public void fillPattern(int x, int y, int w, int h,
                            int rop, Bitmap pattern,
                            int ox, int oy) {

        // Special case for solid fill
        int type = RasterOps.packRopIndex(rop);
        // fillRectBlend clips and reports damage itself, so this returns before the clipping
        // below.
        if (pattern.isSolid() && type == 12) {
            fillRectBlend(x, y, w, h, pattern.getSolidColor(), true);
            return;
        }

        // Clip coordinates
        if (x < clipLeft) {
            w -= (clipLeft-x);
            x = clipLeft;
        }
        if (y < clipTop) {
            h -= (clipTop-y);
            y = clipTop;
        }
        if (x+w-1 > clipRight) {
            w = (clipRight-x+1);
        }
        if (y+h-1 > clipBottom) {
            h = (clipBottom-y+1);
        }

        // Abort if nothing to do
        if (w <= 0 || h <= 0 ||
            pattern.getBitsPerPixel() == 1) {
            return;
        }

        // Target
        short[] target2 = target;
        int w2 = width2;

        // Pattern
        int w3 = pattern.getWidth();
        int h3 = pattern.getHeight();

        // Shift coordinates
        int j = (x-ox)%w3;
        // Same sign correction as in tileSource: x 2, ox 5 and w3 8 give -3 and then 5.
        if (j < 0) j += w3;
        int j2 = (y-oy)%h3;
        if (j2 < 0) j2 += h3;

        // Draw
        RasterOps.blitRegion(target2, x, y, w, h, w2,
                              (short[])pattern.getData(), 0, 0, w3, h3, w3,
                              type, j, j2);

        if (ready) {
            copyRect(x, y, w, h);
        }
    }

    /**
     * Copies a rectangle from a cached short raster, getKeyA wide and getKeyB tall, to (x0,y0) in
     * target, combining through mode. The size is cut first to the clip rectangle's right and
     * bottom, then to the brush area right of and below offsetX, offsetY, and last the left and
     * top clips move both the target origin and the brush offset.
     */
    public void drawRaster(int x0, int y0, int w, int h, int mode,
                              CacheEntry brush,
                              int offsetX, int offsetY) {

        // Clip coordinates
        if (x0+w-1 > clipRight) {
            w = (clipRight-x0+1);
        }
        if (y0+h-1 > clipBottom) {
            h = (clipBottom-y0+1);
        }

        int w2 = brush.getKeyA();
        if (offsetX+w > w2) {
            w = w2-offsetX;
        }
        int h2 = brush.getKeyB();
        if (offsetY+h > h2) {
            h = h2-offsetY;
        }

        int x = x0;
        int y = y0;
        // Example: clipLeft 5 and x0 2 give x1 3, so drawing starts at x 5 with offsetX 3 larger
        // and w 3 smaller.
        if (x < clipLeft) {
            int x1 = clipLeft-x;
            x = clipLeft;
            offsetX += x1;
            w -= x1;
        }
        if (y < clipTop) {
            int y1 = clipTop-y;
            y = clipTop;
            offsetY += y1;
            h -= y1;
        }

        // Abort if nothing to do
        if (w <= 0 || h <= 0) {
            return;
        }

        mode = RasterOps.lowNibble(mode);

        // Draw
        RasterOps.blitRect(target, x, y, w, h, width2,
                           (short[])brush.getValue(), offsetX, offsetY, w2, mode);

        // Damage tracking
        if (ready) {
            copyRect(x, y, w, h);
        }
    }

    /**
     * Works like drawRaster but also passes a pattern mask from tileSource aligned to the clipped
     * origin (x,y); 1-bit patterns draw nothing.
     */
    public void drawRasterPattern(int x0, int y0, int w, int h, int mode,
                              CacheEntry brush,
                              int offsetX, int offsetY,
                              Bitmap p, int ex, int ey) {

        // Clip coordinates
        if (x0+w-1 > clipRight) {
            w = (clipRight-x0+1);
        }
        if (y0+h-1 > clipBottom) {
            h = (clipBottom-y0+1);
        }

        int w3 = brush.getKeyA();
        if (offsetX+w > w3) {
            w = w3-offsetX;
        }
        int h3 = brush.getKeyB();
        if (offsetY+h > h3) {
            h = h3-offsetY;
        }

        int x = x0;
        int y = y0;
        if (x < clipLeft) {
            int x1 = clipLeft-x;
            x = clipLeft;
            offsetX += x1;
            w -= x1;
        }
        if (y < clipTop) {
            int y1 = clipTop-y;
            y = clipTop;
            offsetY += y1;
            h -= y1;
        }

        // Abort if nothing to do
        if (w <= 0 || h <= 0 ||
            p.getBitsPerPixel() == 1) {
            return;
        }

        // Source
        short[] source = (short[])brush.getValue();
        short[] mask = tileSource(x, y, w, h, p, ex, ey);
        int w4 = tileWidth;
        int h4 = tileHeight;

        // Blit in strips of the mask height
        int y3 = y;
        int len = offsetY;
        int w2 = width2;
        // The mask is at most tileHeight rows, so the area is blitted in strips of that height,
        // each reading the mask from row 0 while the brush row len advances: h 20 with tileHeight
        // 8 gives strips of 8, 8 and 4.
        for (int h2 = h; h2 > 0; h2 -= h4) {
            RasterOps.blitRasterOp(target, x, y3, w, h2 > h4 ? h4 : h2, w2,
                                   source, offsetX, len, w3,
                                   mask, 0, 0, w4,
                                   mode);
            y3 += h4;
            len += h4;
        }

        // Damage tracking
        if (ready) {
            copyRect(x, y, w, h);
        }
    }

    /**
     * Copies a rectangle from the main pixels array (scan width) at (srcX,srcY) into target at
     * (x,y) through a raster operation. The target is clipped to the clip rectangle and the source
     * to the surface size; left and top cuts on either side move both origins together so source
     * and target pixels stay paired.
     */
    public void copyArea(int x, int y,
                            int w, int h,
                            int ropToDo, int srcX, int srcY) {
        if (x+w-1 > clipRight) {
            w = (clipRight-x+1);
        }
        if (y+h-1 > clipBottom) {
            h = (clipBottom-y+1);
        }
        if (srcX+w > width) {
            w = (width-srcX);
        }
        if (srcY+h > height) {
            h = (height-srcY);
        }

        // Clip source and target
        if (x < clipLeft) {
            int j1 = clipLeft-x;
            x = clipLeft;
            srcX += j1;
            w -= j1;
        }
        if (y < clipTop) {
            int j2 = clipTop-y;
            y = clipTop;
            srcY += j2;
            h -= j2;
        }

        // Clip source
        if (srcX < 0) {
            // Example: srcX -4 shifts the copy 4 pixels right in target and drops 4 columns.
            int k2 = -srcX;
            srcX = 0;
            x += k2;
            w -= k2;
        }
        if (srcY < 0) {
            int k3 = -srcY;
            srcY = 0;
            y += k3;
            h -= k3;
        }

        // Abort if nothing to do
        if (w <= 0 || h <= 0) return;

        ropToDo = RasterOps.lowNibble(ropToDo);

        // Note the source area before it is overwritten
        if (ready) {
            // Only for ropToDo 12 is the source area passed to ignoreRect before the blit and the
            // result reported through submitRectIgnoring with the source origin; every other
            // operation is reported with copyRect.
            if (ropToDo == 12) {
                ignoreRect(srcX, srcY,
                              srcX+w-1, srcY+h-1);
            }
        }

        // Blit
        RasterOps.blitRect(target, x, y, w, h, width2,
                           pixels, srcX, srcY, width,
                           ropToDo);

        if (ready) {
            if (ropToDo == 12) {
                submitRectIgnoring(x, y, x+w-1, y+h-1, srcX, srcY);
            } else {
                copyRect(x, y, w, h);
            }
        }
    }

    /**
     * Draws a line from (x0,y0) to (x2,y2) in color bpp with raster operation coef, leaving out
     * the end point; vertical and horizontal lines are drawn here, other lines by
     * RasterOps.drawClippedLine. In the straight cases coef 6 XORs, 12 stores the color and other
     * codes go through RasterOps.binaryRop. left, top, right and bottom track the drawn box for
     * damage reporting.
     */
    public void drawSolidLine(int x0, int y0, int x2, int y2, int bpp, int coef) {

        // Target
        short[] image = target;
        int w = width2;

        // Bounds for damage tracking
        int left = x0;
        int top = y0;
        int right = x2;
        int bottom = y2;

        // Cleared when a solid copy allows cheaper damage tracking
        boolean noDelta = true;

        // Scale color if necessary
        if (exact) {
            bpp = mapColor(bpp);
        }

        // Vertical line
        if (x0 == x2) {

            // Bail out if out-of-bounds
            if (x0 < clipLeft || x0 > clipRight) return;

            // Endpoints are put in top-to-bottom order; an upward line drops its original end, now
            // in y0, by incrementing it, so y0 5 to y2 2 draws rows 3..5.
            if (y2 < y0) {
                int temp = y0;
                y0 = y2;
                y2 = temp;
                y0++;
                top = y0;
                bottom = y2;
            } else {
                // A downward line drops y2; a zero-length line (y0 equal to y2) ends with y2 above
                // y0, so nothing is drawn and the empty box is not reported.
                y2--;
                bottom--;
            }

            // Clip to boundaries
            if (y0 < clipTop) {
                y0 = clipTop;
                top = y0;
            }
            if (y2 > clipBottom) {
                y2 = clipBottom;
                bottom = y2;
            }

            // Raster offset
            int k1 = y0*w+x0;

            switch (coef) {
            case 6:
                while (y0 <= y2) {
                    image[k1] ^= bpp;
                    k1 += w;
                    y0++;
                }
                break;
            case 12:
                while (y0 <= y2) {
                    image[k1] = (short)bpp;
                    k1 += w;
                    y0++;
                }
                // A plain store gives every damaged pixel the color bpp, so the box can be
                // reported as a fill.
                noDelta = false;
                break;
            default:
                while (y0 <= y2) {
                    image[k1] = (short)RasterOps.binaryRop(coef, image[k1], bpp);
                    k1 += w;
                    y0++;
                }
                break;
            }
        } else if (y0 == y2) {

            // Same pattern as above, works in row instead of column mode.
            // Bail if out-of-bounds
            if (y0 < clipTop || y0 > clipBottom) return;

            if (x2 < x0) {
                int temp = x0;
                x0 = x2;
                x2 = temp;
                x0++;
                left = x0;
                right = x2;
            } else {
                x2--;
                right--;
            }
            if (x0 < clipLeft) {
                x0 = clipLeft;
                left = x0;
            }
            if (x2 > clipRight) {
                x2 = clipRight;
                right = x2;
            }
            // count is one less than the number of pixels; x0 and x2 then become raster indices of
            // the first and last pixel of the row.
            int count = x2-x0;
            x0 = y0*w+x0;
            x2 = x0+count;
            switch (coef) {
            case 6:
                while (x0 <= x2) {
                    image[x0] ^= bpp;
                    x0++;
                }
                break;
            case 12:
                while (x0 <= x2) {
                    image[x0++] = (short)bpp;
                }
                noDelta = false;
                break;
            default:
                while (x0 <= x2) {
                    image[x0] = (short)RasterOps.binaryRop(coef, image[x0], bpp);
                    x0++;
                }
                break;
            }
        } else {

            // General case
            int i1;
            int l1;
            // Which axis loses its end coordinate in the damage box depends on RasterOps.isGreater
            // of the two spans: i1 trims x and l1 trims y, on the side of the end point.
            if (!RasterOps.isGreater(Math.abs(x2-x0), Math.abs(y2-y0))) {
                i1 = 1;
                l1 = 0;
            } else {
                i1 = 0;
                l1 = 1;
            }
            if (x0 > x2) {
                left = x2+i1;
                right = x0;
            } else {
                right -= i1;
            }
            if (y0 > y2) {
                top = y2+l1;
                bottom = y0;
            } else {
                bottom -= l1;
            }

            // Clipping for the general case happens inside drawClippedLine; the box here is only
            // clipped later, for reporting.
            RasterOps.drawClippedLine(x0, y0, x2, y2,
                                      clipLeft, clipTop, clipRight, clipBottom,
                                      image, w, bpp, coef,
                                      paletteSize);
        }

        // Damage tracking
        if (ready) {
            // noDelta is false only for straight lines stored with 12, which are reported as a
            // fill of bpp. Other boxes are clipped first; a general line with 12 is reported
            // through submitLine with its endpoints, anything else as a rectangle.
            if (!noDelta) {
                if (left <= right && top <= bottom) {
                    submitFill(left, top, right, bottom, bpp);
                }
            } else {
                if (left < clipLeft) left = clipLeft;
                if (top < clipTop) top = clipTop;
                if (right > clipRight) right = clipRight;
                if (bottom > clipBottom) bottom = clipBottom;
                if (left <= right && top <= bottom) {
                    if (coef == 12) {
                        submitLine(left, top, right, bottom, bpp, x0, y0, x2, y2);
                    } else {
                        submitRect(left, top, right, bottom);
                    }
                }
            }
        }
    }

    /**
     * Outlines the ellipse bounded by x0..x1 and y0..y1 in target through RasterOps.drawEllipse
     * with filling off; damage is the bounding box cut to the clip rectangle.
     */
    public void drawShape(int x0, int y0,
                              int x1, int y1,
                              int bpp, int rop) {
        // Scale color if necessary
        if (exact) {
            bpp = mapColor(bpp);
        }

        // Draw
        RasterOps.drawEllipse(x0, y0, x1, y1,
                           clipLeft, clipTop, clipRight, clipBottom,
                           target, width2, bpp, rop, false, paletteSize);

        // Damage tracking
        if (ready) {
            // min, len, w and h hold left, right, top and bottom of the clipped box.
            int min = x0;
            int len = x1;
            int w = y0;
            int h = y1;
            if (min < clipLeft) min = clipLeft;
            if (w < clipTop) w = clipTop;
            if (len > clipRight) len = clipRight;
            if (h > clipBottom) h = clipBottom;
            if (min <= len && w <= h) {
                submitRect(min, w, len, h);
            }
        }
    }

    /**
     * Same as drawShape but passes true to drawEllipse so the shape is filled.
     */
    public void fillShape(int x0, int y0,
                                 int x1, int y1,
                                 int bpp, int rop) {
        // Scale color if necessary
        if (exact) {
            bpp = mapColor(bpp);
        }

        // Draw
        RasterOps.drawEllipse(x0, y0, x1, y1,
                           clipLeft, clipTop, clipRight, clipBottom,
                           target, width2, bpp, rop, true, paletteSize);

        // Damage tracking
        if (ready) {
            int min = x0;
            int len = x1;
            int w = y0;
            int h = y1;
            if (min < clipLeft) min = clipLeft;
            if (w < clipTop) w = clipTop;
            if (len > clipRight) len = clipRight;
            if (h > clipBottom) h = clipBottom;
            if (min <= len && w <= h) {
                submitRect(min, w, len, h);
            }
        }
    }

    /**
     * Draws the ellipse bounded by x0..x1 and y0..y1 filled with a pattern through
     * RasterOps.blitEllipse; a solid pattern falls back to fillShape with its color.
     */
    public void drawPatternRect(int x0, int y0,
                                 int x1, int y1, int rop,
                                 Bitmap pat,
                                 int tx, int ty) {
        if (pat.isSolid()) {
            fillShape(x0, y0, x1, y1, pat.getSolidColor(), rop);
            return;
        }

        // Source and destination
        int len = x1-x0+1;
        // Asking for exactly one pattern height keeps tileSource out of its vertical tiling
        // branch, so tileHeight equals the pattern height and the tile is x1-x0+1 wide only when
        // that exceeds the pattern width.
        short[] source = tileSource(x0, y0, len, pat.getHeight(),
                                    pat, tx, ty);
        int w = tileWidth;
        int h = tileHeight;
        short[] target2 = target;
        int w2 = width2;

        // Draw
        RasterOps.blitEllipse(x0, y0, x1, y1,
                              clipLeft, clipTop, clipRight, clipBottom,
                              target2, w2, source, w, h,
                              rop, paletteSize);

        if (ready) {
            int min = x0;
            int len2 = x1;
            int w1 = y0;
            int h1 = y1;
            if (min < clipLeft) min = clipLeft;
            if (w1 < clipTop) w1 = clipTop;
            if (len2 > clipRight) len2 = clipRight;
            if (h1 > clipBottom) h1 = clipBottom;
            if (min <= len2 && w1 <= h1) {
                submitRect(min, w1, len2, h1);
            }
        }
    }

    /**
     * Fills a polygon given as a start point plus deltaCount relative steps in color through rop
     * and fillMode. Vertices are made absolute in scratchInts while the bounding box is gathered,
     * the box is clipped, edges become per-row spans through RasterOps.clipPolygonEdges, and
     * RasterOps.fillSpans fills them.
     */
    public void fillPolygon(int x, int y, Span[] delta,
                                int deltaCount, int color, int rop,
                                int fillMode) {
        int minX = x;
        int maxX = x;
        int minY = y;
        int maxY = y;
        // Two ints per vertex for the start point and each step: deltaCount 2 needs 6 ints.
        int m = (deltaCount+1)<<1;
        int[] polyPoints = scratchInts;
        if (polyPoints == null || polyPoints.length < m) {
            polyPoints = new int[m];
            scratchInts = polyPoints;
        }
        int j = 0;
        polyPoints[j++] = x;
        polyPoints[j++] = y;
        for (int k = 0; k < deltaCount; k++) {
            Span delta1 = delta[k];
            // A Span's start is the x step and its end the y step; start (10,10) with steps (5,0)
            // and (0,5) gives vertices (10,10), (15,10) and (15,15).
            x += delta1.getStart();
            y += delta1.getEnd();
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
            polyPoints[j++] = x;
            polyPoints[j++] = y;
        }
        // From here on deltaCount is the vertex count, including the start point.
        deltaCount++;

        // Bail if off-screen
        if (minX < clipLeft) minX = clipLeft;
        if (minY < clipTop) minY = clipTop;
        if (maxX > clipRight) maxX = clipRight;
        if (maxY > clipBottom) maxY = clipBottom;
        if (minX > maxX || minY > maxY) return;

        // spans holds deltaCount+1 ints for each row of the clipped box and is allocated anew on
        // every call.
        int n = (maxY-minY+1)*(deltaCount+1);
        int[] spans = new int[n];
        RasterOps.clipPolygonEdges(clipTop, clipBottom, polyPoints, deltaCount, spans, minY, maxY);

        // The color is mapped only after the early return for an off-screen polygon.
        if (exact) {
            color = mapColor(color);
        }

        RasterOps.fillSpans(spans, minY, maxY, deltaCount,
                            clipLeft, clipRight,
                            target, width2,
                            color, rop, fillMode,
                            paletteSize);
        if (ready) {
            submitRect(minX, minY, maxX, maxY);
        }
    }

    /**
     * Pattern version of fillPolygon, to which a solid pattern delegates. The pattern is aligned
     * by tileSource to the unclipped box corner, and that corner is also passed as originX,
     * originY to RasterOps.fillSpansBlit.
     */
    public void fillPolygonPattern(int x, int y, Span[] delta,
                                    int deltaCount, int rop, int fillMode,
                                    Bitmap pat, int tx, int ty) {
        if (pat.isSolid()) {
            fillPolygon(x, y, delta,
                            deltaCount, pat.getSolidColor(), rop, fillMode);
            return;
        }

        // Compute bounding box and create screen coordinates
        int minX = x;
        int maxX = x;
        int minY = y;
        int maxY = y;
        int m = (deltaCount+1)<<1;
        int[] polyPoints = scratchInts;
        if (polyPoints == null || polyPoints.length < m) {
            polyPoints = new int[m];
            scratchInts = polyPoints;
        }
        int j = 0;
        polyPoints[j++] = x;
        polyPoints[j++] = y;
        for (int k = 0; k < deltaCount; k++) {
            Span delta1 = delta[k];
            x += delta1.getStart();
            y += delta1.getEnd();
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
            polyPoints[j++] = x;
            polyPoints[j++] = y;
        }
        deltaCount++;
        int originX = minX;
        int originY = minY;

        // Pattern source
        short[] source = tileSource(minX, minY, maxX-minX+1, pat.getHeight(),
                                    pat, tx, ty);
        // tileSource itself touches only tileBuffer and scratch, not scratchInts, so the vertex
        // list in polyPoints stays intact.
        int w2 = tileWidth;
        int h2 = tileHeight;

        // Bail if off-screen
        if (minX < clipLeft) minX = clipLeft;
        if (minY < clipTop) minY = clipTop;
        if (maxX > clipRight) maxX = clipRight;
        if (maxY > clipBottom) maxY = clipBottom;
        if (minX > maxX || minY > maxY) return;

        int n = (maxY-minY+1)*(deltaCount+1);
        int[] spans = new int[n];
        RasterOps.clipPolygonEdges(clipTop, clipBottom, polyPoints, deltaCount, spans, minY, maxY);

        // Draw
        RasterOps.fillSpansBlit(spans, minY, maxY, deltaCount,
                                clipLeft, clipRight,
                                target, width2, source, w2, h2,
                                originX, originY, rop, fillMode,
                                paletteSize);
        if (ready) {
            submitRect(minX, minY, maxX, maxY);
        }
    }

    /**
     * Draws a raster at (x,y) in target from (x2,y2) of a source with scan w2. With mode flag 4
     * the source is an int ARGB array alpha-blended row by row; otherwise flag 8 selects a
     * color-keyed blit with rop and paletteMax, and without either flag the shorts are copied with
     * operation 12, leaving rop unused.
     */
    protected void blitRegion(int x, int y, int w, int h,
                              Object raster,
                              int x2, int y2, int w2,
                              int mode, int rop) {
        short[] image = target;
        int targetScan = width2;

        // Alpha blending of ARGB source pixels (no attempt to interpolate)
        if ((mode & 4) != 0) {
            int[] source = (int[])raster;
            int[] target2 = scratchRow;
            if (target2 == null || target2.length < w) {
                target2 = new int[w];
                scratchRow = target2;
            }

            int w3 = w;
            int w4 = targetScan;
            int y3 = y+h;
            int i = y*w4+x;
            int y4 = y2*w2+x2;
            PixelConverter converter2 = palette;
            PixelConverter converter = this.srcRgb24Op;
            // For each row the target shorts are widened into target2 and turned into ints by
            // palette before blending, then narrowed back by srcRgb24Op into the same target row.
            while (y < y3) {
                int i3 = i;
                int j3 = i+w3;
                int k2 = 0;
                while (i3 < j3) {
                    target2[k2++] = image[i3++];
                }
                converter2.convert(target2, 0, w);

                int srcPos = y4;
                int srcEnd = srcPos+w;
                int k = 0;
                while (srcPos < srcEnd) {
                    int color = source[srcPos++];
                    int alpha = (color&0xff000000)>>>24;
                    // Alpha 255 copies the source int as it is and alpha 0 keeps the existing
                    // pixel; anything else mixes each channel with integer division.
                    if (alpha == 255) {
                        target2[k] = color;
                    } else if (alpha != 0) {
                        int r1 = (color&0xff0000)>>>16;
                        int g1 = (color&0xff00)>>>8;
                        int b1 = (color&0xff)>>>0;
                        int color2 = target2[k];
                        int r0 = (color2&0xff0000)>>>16;
                        int g0 = (color2&0xff00)>>>8;
                        int b0 = (color2&0xff)>>>0;
                        int inverse = 255-alpha;
                        // Example: alpha 128, target red 0 and source red 255 give 0*127/255 +
                        // 255*128/255 = 0 + 128 = 128.
                        r0 = r0*inverse/255+r1*alpha/255;
                        g0 = g0*inverse/255+g1*alpha/255;
                        b0 = b0*inverse/255+b1*alpha/255;
                        target2[k] = (r0<<16)|(g0<<8)|(b0<<0);
                    }
                    k++;
                }
                converter.convertToShorts(target2, 0, w, image, i);

                i += targetScan;
                y4 += w2;
                y++;
            }

            return;
        }

        if ((mode & 8) != 0) {
            RasterOps.blitRectKeyed(image, x, y, w, h, targetScan,
                                    (short[])raster, x2, y2, w2,
                                    rop, paletteMax);
        } else {
            RasterOps.blitRect(image, x, y, w, h, targetScan,
                               (short[])raster, x2, y2, w2,
                               12);
        }
    }

    /**
     * Works like blitRegion, but the source is a srcWidth by srcHeight tile at (srcX,srcY) of a
     * raster with scan srcScan, read starting offsetX columns and offsetY rows into the tile and
     * repeated in both directions across the w by h target area.
     */
    protected void blitRegionTransformed(int x, int y, int w, int h,
                              Object raster,
                              int srcX, int srcY,
                              int srcWidth, int srcHeight,
                              int srcScan,
                              int offsetX, int offsetY,
                              int mode, int rop) {
        short[] image = target;
        int targetScan = width2;

        // Alpha blending of a tiled ARGB source (no attempt to interpolate)
        if ((mode & 4) != 0) {
            int[] source = (int[])raster;
            int[] target2 = scratchRow;
            if (target2 == null || target2.length < w) {
                target2 = new int[w];
                scratchRow = target2;
            }

            int w3 = w;
            int w4 = targetScan;
            int y3 = y+h;
            int i = y*w4+x;

            // First source line, current source line and wrap-around line
            int yOrigin = srcY*srcScan+srcX;
            // y4 is the start of the current tile row; once it reaches yWrap, one row past the
            // tile, it returns to yOrigin.
            int y4 = yOrigin+offsetY*srcScan;
            int yWrap = yOrigin+srcHeight*srcScan;
            PixelConverter converter2 = palette;
            PixelConverter converter = this.srcRgb24Op;
            while (y < y3) {
                int i3 = i;
                int j3 = i+w3;
                int k2 = 0;
                while (i3 < j3) {
                    target2[k2++] = image[i3++];
                }
                converter2.convert(target2, 0, w);

                // The first run covers offsetX to the tile's right edge, later runs whole tile
                // rows from y4: srcWidth 8, offsetX 5 and w 12 read columns 5..7, then 0..7, then
                // 0.
                int min = y4+offsetX;
                int end = min+w;
                int remaining = srcWidth-offsetX;
                int k = 0;
                while (k < w) {
                    int len = min+remaining;
                    if (len > end) len = end;
                    while (min < len && k < w) {
                        int color = source[min++];
                        int alpha = (color&0xff000000)>>>24;
                        if (alpha == 255) {
                            target2[k] = color;
                        } else if (alpha != 0) {
                            int r1 = (color&0xff0000)>>>16;
                            int g1 = (color&0xff00)>>>8;
                            int b1 = (color&0xff)>>>0;
                            int color2 = target2[k];
                            int r0 = (color2&0xff0000)>>>16;
                            int g0 = (color2&0xff00)>>>8;
                            int b0 = (color2&0xff)>>>0;
                            int inverse = 255-alpha;
                            r0 = r0*inverse/255+r1*alpha/255;
                            g0 = g0*inverse/255+g1*alpha/255;
                            b0 = b0*inverse/255+b1*alpha/255;
                            target2[k] = (r0<<16)|(g0<<8)|(b0<<0);
                        }
                        k++;
                    }

                    // Wrap to the start of the source line
                    remaining = srcWidth;
                    min = y4;
                }
                converter.convertToShorts(target2, 0, w, image, i);

                i += targetScan;
                y4 += srcScan;
                y++;
                if (y4 >= yWrap) {
                    y4 = yOrigin;
                }
            }
            return;
        }

        // The other paths hand the same tiling parameters to RasterOps: flag 8 gives a keyed blit
        // with rop, otherwise a plain copy with 12.
        if ((mode & 8) != 0) {
            RasterOps.blitTiledKeyed(image, x, y, w, h, targetScan,
                                     (short[])raster, srcX, srcY, srcWidth, srcHeight, srcScan,
                                     rop, paletteMax,
                                     offsetX, offsetY);
        } else {
            RasterOps.blitRegion(image, x, y, w, h, targetScan,
                                (short[])raster, srcX, srcY, srcWidth, srcHeight, srcScan,
                                12,
                                offsetX, offsetY);
        }
    }

    /**
     * Returns the shared scratch grown to at least w*h shorts; it is not cleared and is
     * overwritten by later decoding or tiling that uses scratch.
     */
    protected Object createBuffer(int w, int h) {
        int n = w*h;
        short[] buffer = scratch;
        if (buffer == null || buffer.length < n) {
            buffer = new short[n];
            scratch = buffer;
        }
        return buffer;
    }
}
