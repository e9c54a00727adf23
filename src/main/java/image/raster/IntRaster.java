/*
 * Keeps a drawing surface as int arrays with one value per pixel in row-major order, and
 * implements the clipped drawing, blitting and image-decoding operations of PixelBufferProducer on
 * them. resizeBitmap selects the target array (source) with its stride and height. Drawing methods
 * clip to clipLeft..clipBottom and write into that target. Only while the target is the screen
 * array handed to the sink do they report the changed area through submitFill, submitRect,
 * copyRect or submitLine. Decoders expand byte data with PixelExpander, AlphaConverter or
 * RunLengthDecoder and convert it through the per-depth converters; rowBuf, tileBuf and lineBuf
 * grow on demand and are shared between calls, so an array handed out from them is overwritten by
 * the next method that reuses it. resizeBitmap must run before any method that writes source, and
 * setCursor before drawArea or fillArea.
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

public final class IntRaster extends PixelBufferProducer {
  /**
   * Screen array of width*height values; handed to the sink in the constructor and returned by
   * getCursor. copyArea reads it, and drawBitmap and drawBitmapEx write it, whatever the current
   * target is.
   */
  private int[] pixels;
  /**
   * Current drawing target, chosen by resizeBitmap; it is the same array as pixels when drawing to
   * the screen, otherwise a caller-supplied array whose row stride is width2.
   */
  private int[] source;
  /**
   * Save area written by drawArea and read back by fillArea; allocated and filled with zeroPixel
   * by setCursor.
   */
  private int[] scratch;
  /**
   * Reusable buffers that only ever grow: rowBuf holds decoded bitmaps and expanded pattern tiles,
   * tileBuf the phase-shifted pattern, lineBuf one row during alpha blending.
   */
  int[] rowBuf, tileBuf, lineBuf;
  /**
   * Width and height of the array most recently returned by tileBuffer; callers read them right
   * after that call.
   */
  private int tileW, tileH;

  /**
   * The screen array is allocated even when screenFormat is null; it is then simply not handed to
   * the sink.
   */
  public IntRaster(DisplaySink sink, FrameEncoder out, int w, int h, int format) {
    super(sink, out, w, h, format, 3);
    pixels = new int[w * h];
    if (screenFormat != null) {
      sink.drawRegion(pixels, w, h);
    }
  }

  public int mapColor(int color) {
    return colorMap.lookup(color);
  }

  public Object getCursor() {
    return pixels;
  }

  /**
   * Allocates the save area used by drawArea and fillArea, discarding any earlier contents.
   */
  public void setCursor(int size) {
    scratch = new int[size];
    int color = zeroPixel;
    // Fresh Java arrays already hold zero, so the fill is needed only when zeroPixel is non-zero.
    if (color != 0) {
      RasterOps.fillRange(scratch, 0, scratch.length, color);
    }
  }

  /**
   * Switches the drawing target and its dimensions; sync runs after all fields are updated.
   */
  public void resizeBitmap(Object buffer, int newStride, int newHeight) {
    source = (int[]) buffer;
    width2 = newStride;
    height2 = newHeight;
    // ready is true only when the new target is the screen array itself, and it gates every change
    // notification in this class.
    ready = (source == pixels);
    sync();
  }

  /**
   * Fills a clipped rectangle using only the destination, chosen by rop: 255 sets every bit (-1),
   * 0 writes zeroPixel, 85 inverts each value and ORs in paletteSize, 170 leaves the target
   * unchanged, and any other code only logs a warning. Clipping shortens the size as the origin
   * moves: x=-3, w=10 with clipLeft 0 gives x=0, w=7. An empty result returns before anything is
   * written.
   */
  public void drawRasterSimple(int x, int y, int w, int h, int rop) {
    if (x < clipLeft) { w -= clipLeft - x; x = clipLeft; }
    if (y < clipTop) { h -= clipTop - y; y = clipTop; }
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;
    if (w <= 0 || h <= 0) return;
    int[] dst = source;
    int rowStride = width2;
    int pos = y * rowStride + x;
    // skip moves pos from the end of one row's span to the start of the span on the next row:
    // stride 100 and w 30 give 70.
    int skip = rowStride - w;
    int rows = h;
    switch (rop) {
      case 255:
        while (--rows >= 0) { int end = pos + w; while (pos < end) dst[pos++] = -1; pos += skip; }
        if (ready) submitFill(x, y, x + w - 1, y + h - 1, maxPixel);
        break;
      case 0:
        int color = zeroPixel;
        while (--rows >= 0) { int end = pos + w; while (pos < end) dst[pos++] = color; pos += skip; }
        if (ready) submitFill(x, y, x + w - 1, y + h - 1, color);
        break;
      case 85:
        int mask = paletteSize;
        while (--rows >= 0) { int end = pos + w; for (; pos < end; pos++) dst[pos] = ((~dst[pos]) | mask); pos += skip; }
        // Inverted pixels have no single color, so the area is reported as changed pixels instead
        // of as a fill.
        if (ready) copyRect(x, y, w, h);
        break;
      case 170:
        break;
      default:
        warn("Unknown ROP " + rop + " in dest blt.");
    }
  }

  /**
   * Fills a clipped rectangle with one color, mapped through colorMap first when exact is set. The
   * fill is reported only when the caller asks for it and the target is the screen.
   */
  public void fillRectBlend(int x, int y, int w, int h, int color, boolean notify) {
    if (x < clipLeft) { w -= clipLeft - x; x = clipLeft; }
    if (y < clipTop) { h -= clipTop - y; y = clipTop; }
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;
    if (w <= 0 || h <= 0) return;

    if (exact) {
      color = colorMap.lookup(color);
    }
    RasterOps.fillRect(source, color, x, y, w, h, width2);
    if (notify && ready) submitFill(x, y, x + w - 1, y + h - 1, color);
  }

  /**
   * Draws a one-bit-per-pixel glyph at (x,y), writing color where a bit is set and leaving other
   * pixels alone. The box left..bottom is clipped to the clip rectangle, then the glyph is clipped
   * to the box. skipX and skipY count the glyph pixels cut from the left and top so reading starts
   * at the right bit. With notify set, the whole clipped box is reported, even when the glyph
   * itself fell outside it.
   */
  public void drawGlyphRun(int left, int top, int right, int bottom, int x, int y, int color, BitmapCacheSlot glyph, boolean notify) {
    if (left < clipLeft) left = clipLeft;
    if (top < clipTop) top = clipTop;
    if (right > clipRight) right = clipRight;
    if (bottom > clipBottom) bottom = clipBottom;
    if (left > right || top > bottom) return;

    int w = glyph.getWidth();
    int h = glyph.getHeight();
    int skipX = 0, skipY = 0;
    if (x + w - 1 > right) w = right - x + 1;
    if (y + h - 1 > bottom) h = bottom - y + 1;
    if (x < left) { int n = left - x; w -= n; skipX += n; x = left; }
    if (y < top) { int n = top - y; h -= n; skipY += n; y = top; }
    if (w <= 0 || h <= 0) {
      if (notify && ready) submitRect(left, top, right, bottom);
      return;
    }
    // Glyph rows are padded to whole bytes: a width of 10 gives 2 bytes per row.
    int bytesPerRow = glyph.getWidth() + 7 >> 3;
    int in = skipY * bytesPerRow + (skipX >> 3);
    int rowStride = width2;
    int pos = y * rowStride + x;
    int[] dst = source;
    byte[] bits = (byte[]) glyph.getBitmap();
    // Bytes to skip after a row to reach the next row's first needed byte. A row reads bytes from
    // skipX>>3 up to ceil((skipX+w)/8). With bytesPerRow 2, skipX 3 and w 10 it reads 2 bytes, so
    // inSkip is 0 and in lands on the next row's start.
    int inSkip = bytesPerRow - (skipX + w + 7 >> 3) + (skipX >> 3);
    int outSkip = rowStride - w;

    if (exact) {
      color = colorMap.lookup(color);
    }
    while (--h >= 0) {
      int end = pos + w;
      // OR-ing in 0xFF000000 plants eight one-bits above the data byte, so the sign bit stays set
      // for exactly eight left shifts; when it clears, the byte is used up and the next one is
      // loaded without a counter. The first shift by skipX&7 drops leading pixels and uses up as
      // many sentinel bits: with skipX 3, bit 7 holds the fourth pixel and a reload follows after
      // five more shifts.
      int mask = (0xFF & bits[in++] | 0xFF000000) << (skipX & 7);
      while (pos < end) {
        if (mask >= 0) {
          mask = 0xFF & bits[in++] | 0xFF000000;
        }
        // Casting to byte exposes bit 7, which holds the current pixel.
        if ((byte) mask < 0) {
          dst[pos] = color;
        }
        mask <<= 1;
        pos++;
      }
      in += inSkip;
      pos += outSkip;
    }
    if (notify && ready) submitRect(left, top, right, bottom);
  }

  /**
   * Draws count glyphs, glyph n at (positions[2n], positions[2n+1]), using the same bit walk as
   * drawGlyphRun. Instead of reporting the whole box, it collects the union of the parts actually
   * written and reports that once.
   */
  public void drawGlyphsPositioned(int left, int top, int right, int bottom, int[] positions, int color, BitmapCacheSlot[] glyphs, int count, boolean notify) {
    if (left < clipLeft) left = clipLeft;
    if (top < clipTop) top = clipTop;
    if (right > clipRight) right = clipRight;
    if (bottom > clipBottom) bottom = clipBottom;
    int posIndex = 0;
    int[] dst = source;
    int rowStride = width2;
    if (exact) {
      color = colorMap.lookup(color);
    }
    // Turning notify off when the target is not the screen also skips the bounding-box bookkeeping
    // inside the loop.
    if (notify && !ready) notify = false;
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (int n = 0; n < count; n++) {
      int x = positions[posIndex++];
      int y = positions[posIndex++];
      BitmapCacheSlot glyph = glyphs[n];
      int w = glyph.getWidth();
      int h = glyph.getHeight();
      int skipX = 0, skipY = 0;
      if (x + w - 1 > right) w = right - x + 1;
      if (y + h - 1 > bottom) h = bottom - y + 1;
      if (x < left) { int d = left - x; w -= d; skipX += d; x = left; }
      if (y < top) { int d = top - y; h -= d; skipY += d; y = top; }
      if (w > 0 && h > 0) {
        int bytesPerRow = glyph.getWidth() + 7 >> 3;
        int in = skipY * bytesPerRow + (skipX >> 3);
        int pos = y * rowStride + x;
        byte[] bits = (byte[]) glyph.getBitmap();
        int inSkip = bytesPerRow - (skipX + w + 7 >> 3) + (skipX >> 3);
        int outSkip = rowStride - w;
        if (notify) {
          if (x < minX) minX = x;
          if (y < minY) minY = y;
          int lastX = x + w - 1;
          if (lastX > maxX) maxX = lastX;
          int lastY = y + h - 1;
          if (lastY > maxY) maxY = lastY;
        }
        while (--h >= 0) {
          int end = pos + w;
          int mask = (0xFF & bits[in++] | 0xFF000000) << (skipX & 7);
          for (; pos < end; pos++) {
            if (mask >= 0) {
              mask = 0xFF & bits[in++] | 0xFF000000;
            }
            if ((byte) mask < 0) {
              dst[pos] = color;
            }
            mask <<= 1;
          }
          in += inSkip;
          pos += outSkip;
        }
      }
    }
    // If no glyph survives clipping, minX is still Integer.MAX_VALUE and nothing is reported.
    if (notify && minX != Integer.MAX_VALUE) submitRect(minX, minY, maxX, maxY);
  }

  /**
   * Tiles a multi-bit pattern over a clipped rectangle, combining it with the target through the
   * ROP index from packRopIndex. A solid pattern with index 12 goes to fillRectBlend, which does
   * its own clipping. Patterns of one bit per pixel return without drawing.
   */
  public void fillPattern(int x, int y, int w, int h, int rop, Bitmap pattern, int originX, int originY) {
    int ropIndex = RasterOps.packRopIndex(rop);
    if (pattern.isSolid() && ropIndex == 12) {
      fillRectBlend(x, y, w, h, pattern.getSolidColor(), true);
      return;
    }
    if (x < clipLeft) { w -= clipLeft - x; x = clipLeft; }
    if (y < clipTop) { h -= clipTop - y; y = clipTop; }
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;
    if (w <= 0 || h <= 0 || pattern.getBitsPerPixel() == 1) return;
    int rowStride = width2;

    int mask = paletteSize;
    // The paletteSize bits are ORed into the result afterwards, unless the ROP only copies the
    // source.
    if (mask != 0 && RasterOps.isSourceCopyRop2(ropIndex)) mask = 0;
    int patW = pattern.getWidth();
    int patH = pattern.getHeight();
    // Pattern phase of the first target pixel, kept non-negative because Java's % keeps the
    // dividend's sign: x=5, originX=10 and patW=8 give -5, then 3.
    int offX = (x - originX) % patW;
    if (offX < 0) offX += patW;
    int offY = (y - originY) % patH;
    if (offY < 0) offY += patH;
    RasterOps.tileInts(source, x, y, w, h, rowStride,
                        (int[]) pattern.getData(), 0, 0, patW, patH, patW, ropIndex,
                        offX, offY);
    if (mask != 0) RasterOps.orMaskRows(source, mask, x, y, w, h, rowStride);
    if (ready) copyRect(x, y, w, h);
  }

  /**
   * Copies a rectangle from a cached entry into the target with a two-operand ROP taken from the
   * low nibble of rop; the entry's width and height are getKeyA and getKeyB. Right and bottom are
   * cut to the clip and to the entry. A left or top cut moves the source origin along with the
   * target, so srcX+w stays the same: x=-2, srcX=5, w=10 with clipLeft 0 becomes x=0, srcX=7, w=8.
   * That is why the entry check can come first.
   */
  public void drawRaster(int x, int y, int w, int h, int rop, CacheEntry entry, int srcX, int srcY) {
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;

    int entryW = entry.getKeyA();
    if (srcX + w > entryW) w = entryW - srcX;
    int entryH = entry.getKeyB();
    if (srcY + h > entryH) h = entryH - srcY;

    if (x < clipLeft) {
      int d = clipLeft - x;
      x = clipLeft; srcX += d; w -= d;
    }
    if (y < clipTop) {
      int d = clipTop - y;
      y = clipTop; srcY += d; h -= d;
    }
    if (w <= 0 || h <= 0) return;

    int ropIndex = RasterOps.lowNibble(rop);
    RasterOps.blitRect(source, x, y, w, h, width2,
                      (int[]) entry.getValue(), srcX, srcY, entryW, ropIndex);
    int mask = paletteSize;
    if (mask != 0 && !RasterOps.isSourceCopyRop2(ropIndex))
      RasterOps.orMaskRows(source, mask, x, y, w, h, width2);
    if (ready) copyRect(x, y, w, h);
  }

  /**
   * Like drawRaster, but with a full three-operand rop that also takes the pattern, which
   * tileBuffer aligns to (x,y). The tile is only tileH rows high, so the area is processed in
   * bands of that height, each restarting the tile at row 0 while the target and source rows
   * advance together: h 20 with tileH 8 gives bands of 8, 8 and 4.
   */
  public void drawRasterPattern(int x, int y, int w, int h, int rop, CacheEntry entry, int srcX, int srcY, Bitmap pattern, int originX, int originY) {
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;

    int entryW = entry.getKeyA();
    if (srcX + w > entryW) w = entryW - srcX;
    int entryH = entry.getKeyB();
    if (srcY + h > entryH) h = entryH - srcY;

    if (x < clipLeft) {
      int d = clipLeft - x;
      x = clipLeft; srcX += d; w -= d;
    }
    if (y < clipTop) {
      int d = clipTop - y;
      y = clipTop; srcY += d; h -= d;
    }
    if (w <= 0 || h <= 0 || pattern.getBitsPerPixel() == 1) return;

    int[] src = (int[]) entry.getValue();
    int[] tile = tileBuffer(x, y, w, h, pattern, originX, originY);
    int tileWidth = tileW, tileHeight = tileH;
    int rowY = y, rowSrcY = srcY, remaining = h;
    int rowStride = width2;

    int mask = paletteSize;
    if (mask != 0 && RasterOps.isSourceCopyRop3(rop)) mask = 0;

    while (remaining > 0) {
      RasterOps.blitRegion(source, x, rowY, w, remaining > tileHeight ? tileHeight : remaining, rowStride,
                          src, srcX, rowSrcY, entryW,
                          tile, 0, 0, tileWidth, rop);
      // The mask is applied per band, with the same height as the blit it follows.
      if (mask != 0) RasterOps.orMaskRows(source, mask, x, rowY, w, remaining > tileHeight ? tileHeight : remaining, rowStride);
      rowY += tileHeight; rowSrcY += tileHeight; remaining -= tileHeight;
    }
    if (ready) copyRect(x, y, w, h);
  }

  /**
   * Copies a rectangle of the screen array (pixels, stride width) into the current target with a
   * two-operand ROP. The size is cut to the clip and to the screen bounds. Negative source
   * coordinates move the target origin instead: srcX=-4, x=10 become srcX=0, x=14, with w reduced
   * by 4.
   */
  public void copyArea(int x, int y, int w, int h, int rop, int srcX, int srcY) {
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;
    if (srcX + w > width) w = width - srcX;
    if (srcY + h > height) h = height - srcY;
    if (x < clipLeft) {
      int d = clipLeft - x;
      x = clipLeft; srcX += d; w -= d;
    }
    if (y < clipTop) {
      int d = clipTop - y;
      y = clipTop; srcY += d; h -= d;
    }
    if (srcX < 0) { int d = -srcX; srcX = 0; x += d; w -= d; }
    if (srcY < 0) { int d = -srcY; srcY = 0; y += d; h -= d; }
    if (w <= 0 || h <= 0) return;
    int ropIndex = RasterOps.lowNibble(rop);
    // For a plain copy onto the screen, the source area goes to ignoreRect before the pixels move,
    // and the result is reported afterwards through submitRectIgnoring with the source origin.
    // Other ROPs report the area as changed pixels via copyRect.
    if (ready && ropIndex == 12) ignoreRect(srcX, srcY, srcX + w - 1, srcY + h - 1);
    RasterOps.blitRect(source, x, y, w, h, width2,
                      pixels, srcX, srcY, width, ropIndex);
    int mask = paletteSize;
    if (mask != 0 && !RasterOps.isSourceCopyRop2(ropIndex))
      RasterOps.orMaskRows(source, mask, x, y, w, h, width2);
    if (ready) {
      if (ropIndex == 12) submitRectIgnoring(x, y, x + w - 1, y + h - 1, srcX, srcY);
      else copyRect(x, y, w, h);
    }
  }

  /**
   * Draws a one-pixel line from (x1,y1) toward (x2,y2), leaving out the end point. Vertical and
   * horizontal lines are written here: rop 12 stores color, 6 XORs it and ORs in paletteSize, and
   * others go through binaryRop. Other slopes go to drawIntLine. left, top, right and bottom track
   * the drawn box for the notification.
   */
  public void drawSolidLine(int x1, int y1, int x2, int y2, int color, int rop) {
    boolean solid = false;
    int[] dst = source; int rowStride = width2;
    int left = x1, top = y1, right = x2, bottom = y2;
    if (exact) color = mapColor(color);
    if (x1 == x2) {
      if (x1 < clipLeft || x1 > clipRight) return;
      // Swapping puts the end point first, so y1++ drops it; without a swap, y2-- drops it. So
      // (5,2)-(5,6) draws rows 2 to 5, and (5,6)-(5,2) draws rows 3 to 6. A single point draws
      // nothing, because y2 ends below y1.
      if (y2 < y1) { int tmp = y1; y1 = y2; y2 = tmp; y1++; top = y1; bottom = y2; }
      else { y2--; bottom--; }
      if (y1 < clipTop) { y1 = clipTop; top = y1; }
      if (y2 > clipBottom) { y2 = clipBottom; bottom = y2; }
      // From here on x1 is an array index rather than a column.
      x1 = y1 * rowStride + x1;
      switch (rop) {
        case 12:
          while (y1 <= y2) { dst[x1] = color; x1 += rowStride; y1++; }
          solid = true;
          break;
        case 6:
          int xorMask = paletteSize;
          while (y1 <= y2) { dst[x1] = (dst[x1] ^ color | xorMask); x1 += rowStride; y1++; }
          break;
        default:
          int ropMask = paletteSize;
          while (y1 <= y2) { dst[x1] = (RasterOps.binaryRop(rop, dst[x1], color) | ropMask); x1 += rowStride; y1++; }
          break;
      }
    } else if (y1 == y2) {
      if (y1 < clipTop || y1 > clipBottom) return;
      if (x2 < x1) { int tmp = x1; x1 = x2; x2 = tmp; x1++; left = x1; right = x2; }
      else { x2--; right--; }
      if (x1 < clipLeft) { x1 = clipLeft; left = x1; }
      if (x2 > clipRight) { x2 = clipRight; right = x2; }
      // len is taken before x1 becomes an index, so that x2 can be rebuilt as the index of the
      // last pixel.
      int len = x2 - x1;
      x1 = y1 * rowStride + x1;
      x2 = x1 + len;
      switch (rop) {
        case 12:
          while (x1 <= x2) dst[x1++] = color;
          solid = true;
          break;
        case 6:
          int xorMask = paletteSize;
          while (x1 <= x2) { dst[x1] = (dst[x1] ^ color | xorMask); x1++; }
          break;
        default:
          int ropMask = paletteSize;
          while (x1 <= x2) { dst[x1] = (RasterOps.binaryRop(rop, dst[x1], color) | ropMask); x1++; }
          break;
      }
    } else {
      int trimX;
      int trimY;
      // Exactly one of trimX and trimY is set, depending on isGreater of the two spans, and the
      // box is shortened by one on that axis at the end-point side, matching the omitted end
      // pixel.
      if (!RasterOps.isGreater(Math.abs(x2 - x1), Math.abs(y2 - y1))) { trimX = 1; trimY = 0; } else { trimX = 0; trimY = 1; }
      if (x1 > x2) { left = x2 + trimX; right = x1; }
      else { right -= trimX; }

      if (y1 > y2) { top = y2 + trimY; bottom = y1; }
      else { bottom -= trimY; }
      RasterOps.drawIntLine(x1, y1, x2, y2, clipLeft, clipTop, clipRight, clipBottom, dst, rowStride, color, rop, paletteSize);
    }
    if (ready) {
      if (solid) {
        // Only the straight branches with rop 12 set solid; a line shortened to nothing leaves
        // top>bottom or left>right, and nothing is reported.
        if (left <= right && top <= bottom) submitFill(left, top, right, bottom, color);
      } else {
        if (left < clipLeft) left = clipLeft;
        if (top < clipTop) top = clipTop;
        if (right > clipRight) right = clipRight;
        if (bottom > clipBottom) bottom = clipBottom;
        if (left <= right && top <= bottom) {
          // submitLine is reached only from the sloped branch, where x1..y2 still hold the end
          // points; the straight branches, which turned x1 and x2 into indexes, always take the
          // solid path for rop 12.
          if (rop == 12) {
            submitLine(left, top, right, bottom, color, x1, y1, x2, y2);
          } else {
            submitRect(left, top, right, bottom);
          }
        }
      }
    }
  }

  /**
   * Passes the box x1..y2 to RasterOps.drawEllipse with the fill argument false, then reports the
   * box cut to the clip.
   */
  public void drawShape(int x1, int y1, int x2, int y2, int color, int rop) {
    if (exact) color = mapColor(color);
    RasterOps.drawEllipse(x1, y1, x2, y2, clipLeft, clipTop, clipRight, clipBottom, source, width2, color, rop, false, paletteSize);
    if (ready) {
      if (x1 < clipLeft) x1 = clipLeft;
      if (y1 < clipTop) y1 = clipTop;
      if (x2 > clipRight) x2 = clipRight;
      if (y2 > clipBottom) y2 = clipBottom;
      if (x1 <= x2 && y1 <= y2) submitRect(x1, y1, x2, y2);
    }
  }

  /**
   * Same as drawShape, with the fill argument true.
   */
  public void fillShape(int x1, int y1, int x2, int y2, int color, int rop) {
    if (exact) color = mapColor(color);
    RasterOps.drawEllipse(x1, y1, x2, y2, clipLeft, clipTop, clipRight, clipBottom, source, width2, color, rop, true, paletteSize);
    if (ready) {
      if (x1 < clipLeft) x1 = clipLeft;
      if (y1 < clipTop) y1 = clipTop;
      if (x2 > clipRight) x2 = clipRight;
      if (y2 > clipBottom) y2 = clipBottom;
      if (x1 <= x2 && y1 <= y2) submitRect(x1, y1, x2, y2);
    }
  }

  /**
   * Fills the shape bounded by x1..y2 with the pattern via drawPatternSolid, using a tile aligned
   * to (x1,y1) and spanning the box width. A solid pattern goes to fillShape with its color and
   * the same rop.
   */
  public void drawPatternRect(int x1, int y1, int x2, int y2, int rop, Bitmap pattern, int originX, int originY) {
    if (pattern.isSolid()) {
      fillShape(x1, y1, x2, y2, pattern.getSolidColor(), rop);
      return;
    }
    int[] tile = tileBuffer(x1, y1, x2 - x1 + 1, pattern.getHeight(), pattern, originX, originY);
    int tileWidth = tileW;
    int tileHeight = tileH;
    RasterOps.drawPatternSolid(x1, y1, x2, y2,
                              clipLeft, clipTop, clipRight, clipBottom,
                              source, width2, tile, tileWidth, tileHeight, rop, paletteSize);
    if (ready) {
      if (x1 < clipLeft) x1 = clipLeft;
      if (y1 < clipTop) y1 = clipTop;
      if (x2 > clipRight) x2 = clipRight;
      if (y2 > clipBottom) y2 = clipBottom;
      if (x1 <= x2 && y1 <= y2) submitRect(x1, y1, x2, y2);
    }
  }

  /**
   * Returns the pattern shifted so that its origin falls on (x,y), widened or lengthened when the
   * target area is much larger, and sets tileW and tileH to the result's size. With no phase
   * shift, the pattern's own data is returned; otherwise the wrapped copy goes into tileBuf. The
   * result may be pattern data, tileBuf or rowBuf, so it stays valid only until those buffers are
   * reused.
   */
  private int[] tileBuffer(int x, int y, int w, int h, Bitmap pattern, int originX, int originY) {
    int patW = pattern.getWidth();
    int patH = pattern.getHeight();

    int offsetX = (x - originX) % patW; if (offsetX < 0) offsetX += patW;
    int offsetY = (y - originY) % patH; if (offsetY < 0) offsetY += patH;
    int[] tile;
    if (offsetX == 0 && offsetY == 0) {
      tile = (int[]) pattern.getData();
    } else {
      tile = tileBuf;
      int size = patW * patH;
      if (tile == null || tile.length < size) {
        tileBuf = tile = new int[size];
      }
      RasterOps.copyIntWrapped(tile, 0, 0, patW, patH, patW, (int[]) (pattern.getData()),
                              0, 0, patW, offsetX, offsetY);
    }
    int outW, outH;
    int[] result;
    // A target wider than the pattern gets a tile of width w and height min(h, patH): w 100, patW
    // 8, h 20, patH 8 give 100x8. Otherwise, if h is more than four times patH, the tile keeps
    // width min(w, patW) and grows to height h: w 4, h 40, patH 8 give 4x40.
    if (w > patW) {
      outW = w;
      outH = h < patH ? h : patH;
      result = rowBuf;
      int size = outW * outH;
      if (result == null || result.length < size) {
        rowBuf = result = new int[size];
      }
      RasterOps.repeatIntTile(result, 0, 0, outW, outH, outW, tile,
                             0, 0, patW, patH, patW);
    } else if ((h >> 2) > patH) {
      outW = w < patW ? w : patW;
      outH = h;
      result = rowBuf;
      int size = outW * outH;
      if (result == null || result.length < size) {
        rowBuf = result = new int[size];
      }
      RasterOps.repeatIntTile(result, 0, 0, outW, outH, outW, tile,
                             0, 0, patW, patH, patW);
    } else {
      outW = patW; outH = patH;
      result = tile;
    }
    tileW = outW;
    tileH = outH;
    return result;
  }

  /**
   * Fills the polygon whose first vertex is (x,y); each further vertex adds a Span's getStart to x
   * and getEnd to y, so (10,10) with (5,0),(0,5) gives (10,10),(15,10),(15,15). The vertices go
   * into the shared scratchInts as x,y pairs while the bounding box is tracked. The edges are then
   * clipped per row between minY and maxY and filled span by span with fillMode.
   */
  public void fillPolygon(int x, int y, Span[] deltas, int count, int color, int rop, int fillMode) {
    int size = (count + 1) << 1;
    int minX = x, maxX = x, minY = y, maxY = y;
    int[] points = scratchInts;
    if (points == null || points.length < size) {
      scratchInts = points = new int[size];
    }
    int n = 0;
    points[n++] = x;
    points[n++] = y;
    for (int idx = 0; idx < count; idx++) {
      Span delta = deltas[idx];
      x += delta.getStart();
      y += delta.getEnd();
      if (x < minX) minX = x;
      if (x > maxX) maxX = x;
      if (y < minY) minY = y;
      if (y > maxY) maxY = y;
      points[n++] = x;
      points[n++] = y;
    }

    // count now includes the starting vertex.
    count++;
    if (minX < clipLeft) minX = clipLeft;
    if (minY < clipTop) minY = clipTop;
    if (maxX > clipRight) maxX = clipRight;
    if (maxY > clipBottom) maxY = clipBottom;
    if (minX > maxX || minY > maxY) return;
    // The box is clipped before this array is sized, so its size follows the visible rows, not the
    // polygon's full height; it is allocated on every call.
    int[] clippedPolygon = new int[(maxY - minY + 1) * (count + 1)];

    RasterOps.clipPolygonEdges(clipTop, clipBottom, points, count, clippedPolygon, minY, maxY);
    if (exact) color = mapColor(color);
    RasterOps.drawSpans(clippedPolygon, minY, maxY, count, clipLeft, clipRight, source, width2, color, rop, fillMode, paletteSize);
    if (ready) submitRect(minX, minY, maxX, maxY);
  }

  /**
   * Uses the same vertex walk and clipping as fillPolygon, but fills spans from a pattern tile
   * instead of one color. Solid patterns go to fillPolygon.
   */
  public void fillPolygonPattern(int x, int y, Span[] deltas, int count, int rop, int fillMode, Bitmap pattern, int originX, int originY) {
    if (pattern.isSolid()) {
      fillPolygon(x, y, deltas, count, pattern.getSolidColor(), rop, fillMode);
      return;
    }
    int size = (count + 1) << 1;
    int minX = x, maxX = x, minY = y, maxY = y;
    int[] points = scratchInts;
    if (points == null || points.length < size) {
      scratchInts = points = new int[size];
    }

    int n = 0;
    points[n++] = x;
    points[n++] = y;
    for (int idx = 0; idx < count; idx++) {
      Span delta = deltas[idx];
      x += delta.getStart();
      y += delta.getEnd();
      if (x < minX) minX = x;
      if (x > maxX) maxX = x;
      if (y < minY) minY = y;
      if (y > maxY) maxY = y;
      points[n++] = x;
      points[n++] = y;
    }

    count++;
    // The tile origin is the polygon's unclipped top-left, taken before clipping, so the pattern
    // lines up the same however much of the polygon is visible; tileBuffer is aligned to that same
    // point.
    int tileOriginX = minX, tileOriginY = minY;
    int[] tile = tileBuffer(minX, minY, maxX - minX + 1, pattern.getHeight(), pattern, originX, originY);
    int tileWidth = tileW;
    int tileHeight = tileH;

    if (minX < clipLeft) minX = clipLeft;
    if (minY < clipTop) minY = clipTop;
    if (maxX > clipRight) maxX = clipRight;
    if (maxY > clipBottom) maxY = clipBottom;
    if (minX > maxX || minY > maxY) return;
    int[] clippedPolygon = new int[(maxY - minY + 1) * (count + 1)];

    RasterOps.clipPolygonEdges(clipTop, clipBottom, points, count, clippedPolygon, minY, maxY);
    RasterOps.drawSpansFromSource(clippedPolygon, minY, maxY, count, clipLeft, clipRight, source, width2, tile, tileWidth, tileHeight, tileOriginX, tileOriginY, rop, fillMode, paletteSize);
    if (ready) submitRect(minX, minY, maxX, maxY);
  }

  /**
   * Writes w*h pixels of image, whose row stride is srcStride, to (x,y) of the target, without
   * clipping. Flag 4 blends, flag 8 applies rop with paletteMax, and otherwise the pixels are
   * copied plainly with index 12.
   */
  protected void blitRegion(int x, int y, int w, int h, Object image, int srcX, int srcY, int srcStride, int flags, int rop) {
    int[] dst = source; int rowStride = width2;
    // flag 4: blend the image over the target using its alpha channel
    if ((flags & 4) != 0) {
      int[] src = (int[]) image;
      int[] line = lineBuf;
      if (line == null || line.length < w) {
        lineBuf = line = new int[w];
      }
      int len = w, dstStep = rowStride, endY = y + h;
      int dstPos = y * dstStep + x;
      int srcPos = srcY * srcStride + srcX;
      PixelConverter unpack = palette;
      PixelConverter pack = srcRgb24Op;

      for (int row = y; row < endY; row++) {
        int p = dstPos;
        int pEnd = dstPos + len, n = 0;
        while (p < pEnd) {
          line[n++] = dst[p++];
        }
        // The target row is converted through palette to RGB before blending and back through
        // srcRgb24Op afterwards, so blending works on color channels whatever the stored format.
        unpack.convert(line, 0, w);

        int s = srcPos;
        int sEnd = s + w;
        n = 0;
        while (s < sEnd) {
          int argb = src[s++];
          int alpha = (argb & 0xFF000000) >>> 24;
          // An opaque source pixel replaces the target, a fully transparent one leaves it, and
          // anything in between mixes each channel with integer division: alpha 128 with source
          // red 200 over red 100 gives 100*127/255 + 200*128/255 = 49 + 100 = 149.
          if (alpha == 255) {
            line[n] = argb;
          } else if (alpha != 0) {
            int r = (argb & 0xFF0000) >>> 16;
            int g = (argb & 0xFF00) >>> 8;
            int b = (argb & 0xFF) >>> 0;
            int under = line[n];
            int ur = (under & 0xFF0000) >>> 16;
            int ug = (under & 0xFF00) >>> 8;
            int ub = (under & 0xFF) >>> 0;
            int inv = 255 - alpha;
            line[n] =
              ur * inv / 255 + r * alpha / 255 << 16 |
              ug * inv / 255 + g * alpha / 255 << 8 |
              ub * inv / 255 + b * alpha / 255 << 0;
          }
          n++;
        }

        pack.convert(line, 0, w);
        System.arraycopy(line, 0, dst, dstPos, w);
        dstPos += dstStep;
        srcPos += srcStride;
      }
      return;
    }
    if ((flags & 8) != 0) {
      RasterOps.blitRect(dst, x, y, w, h, rowStride, (int[]) image, srcX, srcY, srcStride, rop, paletteMax);
    } else {
      RasterOps.blitRect(dst, x, y, w, h, rowStride, (int[]) image, srcX, srcY, srcStride, 12);
    }
  }

  /**
   * Like blitRegion, but the source is a tileWidth x tileHeight tile at (srcX,srcY), repeated over
   * the area and starting offsetX columns and offsetY rows into it.
   */
  protected void blitRegionTransformed(int x, int y, int w, int h, Object image, int srcX, int srcY, int tileWidth, int tileHeight, int srcStride, int offsetX, int offsetY, int flags, int rop) {
    int[] dst = source; int rowStride = width2;
    if ((flags & 4) != 0) {
      int[] src = (int[]) image;
      int[] line = lineBuf;
      if (line == null || line.length < w) {
        lineBuf = line = new int[w];
      }
      int len = w, dstStep = rowStride;
      int row = y, endY = y + h;
      int dstPos = y * dstStep + x;
      int tileTop = srcY * srcStride + srcX;
      int srcRow = tileTop + offsetY * srcStride, tileEnd = tileTop + tileHeight * srcStride;
      PixelConverter unpack = palette;
      PixelConverter pack = srcRgb24Op;

      while (row < endY) {
        int p = dstPos;
        int pEnd = dstPos + len, n = 0;
        while (p < pEnd) {
          line[n++] = dst[p++];
        }
        unpack.convert(line, 0, w);

        int s = srcRow + offsetX;
        // The first segment runs from offsetX to the tile's right edge; later segments are whole
        // tile rows, each capped at the pixels still needed. tileWidth 8, offsetX 3 and w 12 give
        // segments of 5 and 7.
        int segLen = tileWidth - offsetX;
        n = 0;
        int total = w;
        // walk the source row, wrapping at the tile width
        while (n < total) {
          int segEnd = s + segLen;
          if (segEnd > s + (total - n)) segEnd = s + (total - n);
          while (s < segEnd) {
            int argb = src[s++];
            int alpha = (argb & 0xFF000000) >>> 24;
            if (alpha == 255) {
              line[n] = argb;
            } else if (alpha != 0) {
              int r = (argb & 0xFF0000) >>> 16;
              int g = (argb & 0xFF00) >>> 8;
              int b = (argb & 0xFF) >>> 0;
              int under = line[n];
              int ur = (under & 0xFF0000) >>> 16;
              int ug = (under & 0xFF00) >>> 8;
              int ub = (under & 0xFF) >>> 0;
              int inv = 255 - alpha;
              line[n] =
                ur * inv / 255 + r * alpha / 255 << 16 |
                ug * inv / 255 + g * alpha / 255 << 8 |
                ub * inv / 255 + b * alpha / 255 << 0;
            }
            n++;
          }
          segLen = tileWidth;
          s = srcRow;
        }

        pack.convert(line, 0, w);
        System.arraycopy(line, 0, dst, dstPos, w);
        dstPos += dstStep;
        srcRow += srcStride;
        row++;
        // Rows wrap from the tile's last row back to its first.
        if (srcRow >= tileEnd) srcRow = tileTop;
      }
      return;
    }
    if ((flags & 8) != 0) {
      RasterOps.tileInts(dst, x, y, w, h, rowStride, (int[]) image, srcX, srcY, tileWidth,
                          tileHeight, srcStride, rop, paletteMax, offsetX, offsetY);
    } else {
      RasterOps.tileInts(dst, x, y, w, h, rowStride, (int[]) image, srcX, srcY, tileWidth,
                          tileHeight, srcStride, 12, offsetX, offsetY);
    }
  }

  /**
   * Hands out rowBuf grown to at least w*h, so its contents are overwritten by any later method
   * that decodes into rowBuf.
   */
  protected Object createBuffer(int w, int h) {
    int size = w * h;
    int[] buf = rowBuf;
    if (buf == null || buf.length < size)
      rowBuf = buf = new int[size];
    return buf;
  }

  /**
   * Reuses previous only when its length is exactly w*h. A reused array is refilled with zeroPixel
   * to clear old content; a new one needs the fill only when zeroPixel is non-zero, because Java
   * zero-fills new arrays.
   */
  public Object createSurface(int w, int h, Object previous) {
    int[] buf = (int[]) previous;
    boolean reused = false;
    int size = w * h;
    if (buf == null || buf.length != size)
      buf = new int[size];
    else
      reused = true;
    if (reused || zeroPixel != 0)
      RasterOps.fillRange(buf, 0, size, zeroPixel);
    return buf;
  }

  public Object createImage(byte[] data, int start, int end, int w, int h, int bpp, Object previous) {
    return buildByteRaster(data, start, end, w, h, w, h, bpp, previous);
  }

  /**
   * Expands packed pixels of depth bpp into one int per pixel and converts them to the target
   * format. Depth 8 goes through srcPaletteOp, 15 through srcRgb555Op and 16 through srcRgb565Op;
   * 24 and 32 are converted only when srcRgb24Op.isExact() and are otherwise left as expanded.
   * previous is reused only when its length equals w*h, and any other depth throws an Error.
   */
  protected Object buildByteRaster(byte[] data, int start, int end, int w, int h, int srcW, int srcH, int bpp, Object previous) {
    int[] out = (int[]) previous;
    int count = w * h;
    if (out == null || out.length != count)
      out = new int[count];
    switch (bpp) {
      case 8:
        PixelExpander.expand8(data, start, end, out, 0, w, h, srcW, srcH);
        srcPaletteOp.convert(out, 0, count);
        break;
      case 15:
        PixelExpander.expand16(data, start, end, out, 0, w, h, srcW, srcH);
        srcRgb555Op.convert(out, 0, count);
        break;
      case 16:
        PixelExpander.expand16(data, start, end, out, 0, w, h, srcW, srcH);
        srcRgb565Op.convert(out, 0, count);
        break;
      case 24:
        PixelExpander.expand24(data, start, end, out, 0, w, h, srcW, srcH);
        if (srcRgb24Op.isExact()) {
          srcRgb24Op.convert(out, 0, count);
        }
        break;
      case 32:
        PixelExpander.expand32(data, start, end, out, 0, w, h, srcW, srcH);
        if (srcRgb24Op.isExact()) {
          srcRgb24Op.convert(out, 0, count);
        }
        break;
      default:
        throw new Error("unsupported color depth");
    }
    return out;
  }

  public Object createPixmap(byte[] data, int start, int end, int w, int h, int rowWidth, int extent, int bpp, int codec, Object previous) {
    return buildByteRasterScaled(data, start, end, w, h, rowWidth, h, extent, bpp, codec, previous);
  }

  /**
   * With codec 0, expands raw rows of rowWidth pixels into rowBuf, then copies the left w pixels
   * of each row into out in reversed row order. Codec 1, and 32-bit data with colorMode 4, decode
   * straight into out. byteBuffer keeps the buffer the decoders return, for use on the next call.
   */
  protected Object buildByteRasterScaled(byte[] data, int start, int end, int w, int h, int rowWidth, int rows, int extent, int bpp, int codec, Object previous) {
    int step = rowWidth;
    int count = rowWidth * rows;
    int bufSize = step * rows;
    int[] buf = rowBuf;
    if (buf == null || buf.length < bufSize) {
      rowBuf = buf = new int[bufSize];
    }
    int rowLen = w;
    int outSize = rowLen * h;
    int[] out = (int[]) previous;
    if (out == null || out.length != outSize) {
      out = new int[outSize];
    }

    boolean topDown = false;
    switch (codec) {
      case 0: {
        switch (bpp) {
          case 8:
            PixelExpander.expand8(data, start, end, buf, 0, extent, rowWidth);
            srcPaletteOp.convert(buf, 0, count);
            break;
          case 15:
            PixelExpander.expand16(data, start, end, buf, 0, extent, rowWidth);
            srcRgb555Op.convert(buf, 0, count);
            break;
          case 16:
            PixelExpander.expand16(data, start, end, buf, 0, extent, rowWidth);
            srcRgb565Op.convert(buf, 0, count);
            break;
          case 24:
            PixelExpander.expand24(data, start, end, buf, 0, 0 + extent, rowWidth);
            if (srcRgb24Op.isExact()) {
              srcRgb24Op.convert(buf, 0, count);
            }
            break;
          case 32:
            if (colorMode == 4) {
              byteBuffer = AlphaConverter.decodeToArgbRegion(data, start, end, rowWidth, rows, false, byteBuffer, out, w, h);
              if (srcRgb24Op.isExact()) {
                srcRgb24Op.convert(out, 0, outSize);
              }
              return out;
            }
            PixelExpander.expand32(data, start, end, buf, 0, 0 + extent, rowWidth);
            if (srcRgb24Op.isExact()) {
              srcRgb24Op.convert(buf, 0, count);
            }
            break;
          default:
            throw new Error("unsupported color depth");
        }

        int pos = 0;
        int outEnd = rowLen * h;
        int in = 0;
        // rows are stored bottom-up: read the buffer from its last row backwards
        if (!topDown) {
          in = bufSize - step;
          step = -step;
        }

        // Rows wider than 32 pixels use System.arraycopy; narrower ones use RasterOps.copyInts.
        if (w > 32) {
          for (; pos < outEnd; pos += rowLen) {
            System.arraycopy(buf, in, out, pos, rowLen);
            in += step;
          }
          return out;
        }
        for (; pos < outEnd; pos += rowLen) {
          RasterOps.copyInts(buf, in, out, pos, rowLen);
          in += step;
        }
        return out;
      }
      case 1:
        byteBuffer = RunLengthDecoder.decodeBitmapOffset(data, start, end, bpp, rowWidth, rows, false, byteBuffer, out, w, h);
        if (srcRgb24Op.isExact()) {
          srcRgb24Op.convert(out, 0, outSize);
        }
        return out;
      default:
        throw new Error("unsupported codec " + codec);
    }
  }

  /**
   * Decodes a w x h bitmap into rowBuf, then copies its top-left copyW x copyH part to (dstX,dstY)
   * of the screen array rather than the current target, without clipping. The area then goes to
   * copyRect whether or not ready is set. Source rows advance by w, while target rows advance by
   * width.
   */
  public void drawBitmap(byte[] data, int start, int end, int w, int h, int bpp, int dstX, int dstY, int copyW, int copyH) {
    int count = w * h;
    int[] buf = rowBuf;
    if (buf == null || buf.length < count)
      rowBuf = buf = new int[count];
    switch (bpp) {
      case 8:
        PixelExpander.expand8(data, start, end, buf, 0, w, h, w, h);
        srcPaletteOp.convert(buf, 0, count);
        break;
      case 15:
        PixelExpander.expand16(data, start, end, buf, 0, w, h, w, h);
        srcRgb555Op.convert(buf, 0, count);
        break;
      case 16:
        PixelExpander.expand16(data, start, end, buf, 0, w, h, w, h);
        srcRgb565Op.convert(buf, 0, count);
        break;
      case 24:
        PixelExpander.expand24(data, start, end, buf, 0, w, h, w, h);
        if (srcRgb24Op.isExact()) {
          srcRgb24Op.convert(buf, 0, count);
        }
        break;
      case 32:
        PixelExpander.expand32(data, start, end, buf, 0, w, h, w, h);
        if (srcRgb24Op.isExact()) {
          srcRgb24Op.convert(buf, 0, count);
        }
        break;
      default:
        throw new Error("unsupported color depth");
    }

    int dstStride = width;
    int in = 0;
    int pos = dstY * dstStride + dstX;
    int[] dst = pixels;
    if (copyW > 32) {
      int rows = copyH;
      while (--rows >= 0) {
        System.arraycopy(buf, in, dst, pos, copyW);
        in += w;
        pos += dstStride;
      }
    } else {
      int rows = copyH;
      while (--rows >= 0) {
        RasterOps.copyInts(buf, in, dst, pos, copyW);
        in += w;
        pos += dstStride;
      }
    }
    copyRect(dstX, dstY, copyW, copyH);
  }

  /**
   * Like drawBitmap, but decodes by codec: 0 expands raw rows using rowWidth and extent, 1 runs
   * RunLengthDecoder, and any other codec throws an Error. Only the 32-bit raw path is read
   * top-down; every other result is read from its last row upward.
   */
  public void drawBitmapEx(byte[] data, int start, int end, int w, int h, int rowWidth, int extent, int bpp, int codec, int dstX, int dstY, int copyW, int copyH) {
    int count = w * h;
    int bufSize = count;
    int[] buf = rowBuf;
    boolean topDown = false;
    switch (codec) {
      case 0:
        if (buf == null || buf.length < bufSize)
          rowBuf = buf = new int[bufSize];
        switch (bpp) {
          case 8:
            PixelExpander.expand8(data, start, end, buf, 0, extent, rowWidth);
            srcPaletteOp.convert(buf, 0, count);
            break;
          case 15:
            PixelExpander.expand16(data, start, end, buf, 0, extent, rowWidth);
            srcRgb555Op.convert(buf, 0, count);
            break;
          case 16:
            PixelExpander.expand16(data, start, end, buf, 0, extent, rowWidth);
            srcRgb565Op.convert(buf, 0, count);
            break;
          case 24:
            PixelExpander.expand24(data, start, end, buf, 0, 0 + extent, rowWidth);
            if (srcRgb24Op.isExact()) {
              srcRgb24Op.convert(buf, 0, count);
            }
            break;
          case 32:
            byteBuffer = AlphaConverter.decodeToArgb(data, start, end, buf, 0, 0 + extent, rowWidth, h, false, byteBuffer);
            topDown = true;
            if (srcRgb24Op.isExact())
              srcRgb24Op.convert(buf, 0, count);
            break;
          default:
            throw new Error("unsupported color depth");
        }
        break;
      case 1:
        if (buf == null || buf.length < bufSize)
          rowBuf = buf = new int[bufSize];
        byteBuffer = RunLengthDecoder.decodeBitmap(data, start, end, bpp, buf, 0, 0 + extent, rowWidth, h, false, byteBuffer);
        topDown = false;
        if (srcRgb24Op.isExact())
          srcRgb24Op.convert(buf, 0, count);
        break;
      case 2:
        throw new Error("unsupported codec " + codec);
      default:
        throw new Error("unsupported codec " + codec);
    }
    int dstStride = width;
    int pos = dstY * dstStride + dstX;
    int[] dst = pixels;
    int in = 0;
    // Negating w turns it into the source step: w 4 and h 3 read rows at indexes 8, 4 and 0.
    if (!topDown) {
      in = w * (h - 1);
      w = -w;
    }
    if (copyW > 32) {
      int rows = copyH;
      while (--rows >= 0) {
        System.arraycopy(buf, in, dst, pos, copyW);
        in += w;
        pos += dstStride;
      }
    } else {
      int rows = copyH;
      while (--rows >= 0) {
        RasterOps.copyInts(buf, in, dst, pos, copyW);
        in += w;
        pos += dstStride;
      }
    }
    copyRect(dstX, dstY, copyW, copyH);
  }

  /**
   * Saves the rectangle x1..y2 of the target into scratch starting at offset, one row of lineLen
   * values per target row. Parts outside the target's bounds (width2, height2), not the clip, are
   * padded with zeroPixel: x1=-2, x2=5 give padLeft 2, copyLen 6 and lineLen 8. scratch, sized by
   * setCursor, must hold every row written.
   */
  public void drawArea(int offset, int x1, int y1, int x2, int y2) {
    int rowStride = width2;
    int maxRows = height2;
    int lineLen = x2 - x1 + 1;
    int padLeft = 0, padTop = 0, padRight = 0, padBottom = 0;
    if (x1 < 0) { padLeft = -x1; x1 = 0; }
    if (y1 < 0) { padTop = -y1; y1 = 0; }
    if (x2 >= rowStride) { padRight = x2 - rowStride + 1; x2 = rowStride - 1; }
    if (y2 >= maxRows) { padBottom = y2 - maxRows + 1; y2 = maxRows - 1; }
    int rows = y2 - y1 + 1;
    int copyLen = x2 - x1 + 1;
    int[] src = source, dst = scratch;
    int pos = y1 * rowStride + x1;
    int color = zeroPixel;
    for (; padTop > 0; padTop--) {
      RasterOps.fillRange(dst, offset, lineLen, color);
      offset += lineLen;
    }
    while (--rows >= 0) {
      if (padLeft > 0) { RasterOps.fillRange(dst, offset, padLeft, color); offset += padLeft; }
      // Each row is laid out as left padding, copied pixels, then right padding, so every scratch
      // row is exactly lineLen values long.
      System.arraycopy(src, pos, dst, offset, copyLen); pos += rowStride;
      offset += copyLen;
      if (padRight > 0) { RasterOps.fillRange(dst, offset, padRight, color); offset += padRight; }
    }
    for (; padBottom > 0; padBottom--) {
      RasterOps.fillRange(dst, offset, lineLen, color);
      offset += lineLen;
    }
  }

  /**
   * Restores a rectangle saved by drawArea from scratch, clipped to the clip rectangle. Cutting
   * the left or top advances offset past the skipped columns or whole rows so the lineLen-wide
   * layout still matches: x1=-2 with clipLeft 0 adds 2, and y1=-1 with clipTop 0 adds lineLen.
   */
  public void fillArea(int offset, int x1, int y1, int x2, int y2) {
    int lineLen = x2 - x1 + 1;
    if (x1 < clipLeft) { offset += clipLeft - x1; x1 = clipLeft; }
    if (y1 < clipTop) { offset += (clipTop - y1) * lineLen; y1 = clipTop; }
    if (x2 > clipRight) x2 = clipRight;
    if (y2 > clipBottom) y2 = clipBottom;
    if (x1 > x2 || y1 > y2) return;
    int rows = y2 - y1 + 1;
    int[] src = scratch, dst = source;
    int pos = y1 * width2 + x1;
    int copyLen = x2 - x1 + 1;
    while (--rows >= 0) {
      System.arraycopy(src, offset, dst, pos, copyLen);
      offset += lineLen; pos += width2;
    }
    if (ready) submitRect(x1, y1, x2, y2);
  }

  /**
   * Builds an image from packed data. One or two bits per pixel are mapped through colors and
   * written bottom row first; deeper data goes to createImage. previous is reused when it holds at
   * least w*h values, and with null data the array is returned unfilled.
   */
  public Object createPolygon(int x, int y, int w, int h, int bpp, byte[] data, int offset, boolean flipped, int[] colors, Object previous, int[] info) {
    // monochrome images without colors stay packed at one bit per pixel
    if (bpp == 1 && colors == null) {
      int size = (w + 7 >> 3) * h;
      byte[] bytes = (byte[]) previous;
      if (bytes == null || bytes.length != size)
        bytes = new byte[size];
      System.arraycopy(data, offset, bytes, 0, size);
      return bytes;
    }

    int count = w * h;
    int[] out;
    if (previous == null) {
      out = new int[count];
    } else {
      out = (int[]) previous;
      if (out.length < count)
        out = new int[count];
    }

    if (data == null) {
      return out;
    }

    switch (bpp) {
      case 1: {
        int original0 = colors[0];
        int original1 = colors[1];
        // colorMap.convert rewrites the caller's colors in place, so the original values are saved
        // first for info.
        if (exact)
          colorMap.convert(colors, 0, 2);
        int color0 = colors[0];
        int color1 = colors[1];
        int setBits = 0;
        // pos starts at the last row; after a row of w pixels, subtracting 2w lands on the start
        // of the row above.
        int pos = count - w;
        int back = w << 1;
        for (int rows = h; --rows >= 0; ) {
          int cols = w;
          // Each row starts with a fresh byte, so rows are byte-padded; the sentinel bits work as
          // in drawGlyphRun.
          int bits = 0xFF & data[offset++] | 0xFF000000;
          while (--cols >= 0) {
            if (bits >= 0)
              bits = 0xFF & data[offset++] | 0xFF000000;

            if ((byte) bits < 0) {
              out[pos++] = color1;
              ++setBits;
            } else {
              out[pos++] = color0;
            }

            bits <<= 1;
          }

          pos -= back;
        }
        // A uniform image sets info[0] to 1 and info[1] to its single original color: no set bits
        // means all color0, and all bits set means all color1.
        if (setBits == 0) {
          info[0] = 1;
          info[1] = original0;
        } else if (setBits == count) {
          info[0] = 1;
          info[1] = original1;
        }

        break;
      }
      case 2: {
        if (exact) {
          colorMap.convert(colors, 0, 4);
        }
        int pos = count - w;
        int back = w << 1;

        // Four 2-bit indices per byte, high bits first: w 6 gives one full byte and a second byte
        // for the remaining 2 pixels.
        int quads = w >>> 2;
        int rest = w & 0x3;
        for (int rows = h; --rows >= 0; ) {
          int n = quads;
          while (--n >= 0) {
            byte packed = data[offset++];
            out[pos++] = colors[(packed >> 6 & 0x3)];
            out[pos++] = colors[(packed >> 4 & 0x3)];
            out[pos++] = colors[(packed >> 2 & 0x3)];
            out[pos++] = colors[(packed & 0x3)];
          }
          if (rest > 0) {
            int packed = data[offset++];
            n = rest;
            do {
              out[pos++] = colors[(packed >> 6 & 0x3)];
              packed <<= 2;
            } while (--n > 0);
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
        // end covers count pixels at whole bytes each, so bpp 15 gives (15+7)>>3 = 2 bytes.
        // buildByteRaster keeps out only if its length is exactly count.
        return createImage(data, offset, offset + count * (bpp + 7 >> 3), w, h, bpp, out);
      default:
        throw new Error("not impl im_bpp=" + bpp);
    }

    return out;
  }

  /**
   * Expands a one-bit pattern into two colors, with the same bottom-up layout, byte-padded rows
   * and uniform-color report through info as createPolygon. The data array of previous is reused
   * when it holds at least width*height values.
   */
  public Object combinePatterns(Bitmap src, int[] colors, Bitmap previous, int[] info) {
    int w = src.getWidth();
    int rowLen = w;
    int rows = src.getHeight();
    int total = w * rows;
    int size = rowLen * rows;

    int[] out;
    if (previous != null && previous.hasData()) {
      out = (int[]) previous.getData();
      if (out.length < size) {
        out = new int[size];
      }
    } else {
      out = new int[size];
    }

    int original0 = colors[0];
    int original1 = colors[1];
    if (exact) {
      colorMap.convert(colors, 0, 2);
    }
    byte[] bytes = (byte[]) src.getData();
    int in = 0;
    int pos = size - rowLen;
    int back = rowLen << 1;

    int color0 = colors[0];
    int color1 = colors[1];
    int setBits = 0;

    while (--rows >= 0) {
      int end = pos + rowLen;
      int bits = 0xFF & bytes[in++] | 0xFF000000;
      while (pos < end) {
        if (bits >= 0)
          bits = 0xFF & bytes[in++] | 0xFF000000;

        if ((byte) bits < 0) {
          out[pos++] = color1;
          ++setBits;
        } else {
          out[pos++] = color0;
        }

        bits <<= 1;
      }
      pos -= back;
    }
    if (setBits == 0) {
      info[0] = 1;
      info[1] = original0;
    } else if (setBits == total) {
      info[0] = 1;
      info[1] = original1;
    }

    return out;
  }
}
