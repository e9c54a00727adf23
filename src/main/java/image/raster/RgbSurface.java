/*
 * Draws RDP drawing orders into a 24-bit byte raster, three bytes per pixel in the order blue,
 * green, red, and reports changed areas to the display when it draws into its own screen buffer.
 * Every order first clips to the inclusive clip rectangle (clipLeft..clipRight,
 * clipTop..clipBottom), then writes into source with row stride width2. Once the write is done, it
 * calls submitFill, submitRect or copyRect, and only when ready is set. resizeBitmap chooses the
 * target: the screen buffer pixels, which sets ready, or an offscreen bitmap. Decoding paths
 * expand incoming data into 0xRRGGBB ints in a shared scratch array, then pack them to bytes.
 */
package image.raster;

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
 * Surface of 24-bit pixels, three bytes per pixel with the low byte first. Pixel values are
 * handled as 0xRRGGBB ints and stored as B, G, R.
 */
public final class RgbSurface extends PixelBufferProducer {
  /**
   * The screen buffer, width * height * 3 bytes, created in the constructor and never replaced.
   */
  private byte[] pixels;
  /**
   * The buffer drawing orders write into, with stride width2 and height height2; it is the screen
   * buffer only while ready is set.
   */
  private byte[] source;
  /**
   * Pixel staging area for drawArea and fillArea, indexed in pixels (offset * 3), sized by
   * setCursor.
   */
  private byte[] scratch;
  /**
   * Growable int scratch arrays; rowBuf is handed out by ints() and its contents last only until
   * the next call that uses it.
   */
  private int[] rowBuf, lineBuf;
  private byte[] tileBuf, rowTile, bufBytes;
  /**
   * Size of the tile last built by tileBuffer, read by its callers right after the call.
   */
  private int tileW, tileH;

  public RgbSurface(DisplaySink sink, FrameEncoder out, int w, int h, int format) {
    super(sink, out, w, h, format, 2);
    pixels = new byte[w * h * 3];
    if (screenFormat != null) {
      sink.drawRegion(pixels, w, h);
    }
  }

  /**
   * Reads a pixel stored low byte first: bytes 0x56, 0x34, 0x12 at i give 0x123456.
   */
  private static int get(byte[] b, int i) {
    return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16;
  }

  private static void put(byte[] b, int i, int v) {
    b[i] = (byte) v;
    b[i + 1] = (byte) (v >> 8);
    b[i + 2] = (byte) (v >> 16);
  }

  /**
   * Writes n ints from src[in] onward as 3-byte pixels; any top byte of each int is dropped.
   */
  private static void pack(int[] src, int in, byte[] dst, int out, int n) {
    for (; --n >= 0; out += 3) put(dst, out, src[in++]);
  }

  /**
   * Reuses previous only when its length is exactly n * 3, otherwise allocates, so callers get a
   * fresh array when the size changes.
   */
  private static byte[] packed(int[] src, int n, Object previous) {
    byte[] out = (byte[]) previous;
    if (out == null || out.length != n * 3) out = new byte[n * 3];
    pack(src, 0, out, 0, n);
    return out;
  }

  /**
   * Grows but never shrinks the shared array, and does not clear it; every caller overwrites the
   * first n entries before reading them.
   */
  private int[] ints(int n) {
    int[] buf = rowBuf;
    if (buf == null || buf.length < n) rowBuf = buf = new int[n];
    return buf;
  }

  public int mapColor(int color) {
    return colorMap.lookup(color);
  }

  public Object getCursor() {
    return pixels;
  }

  /**
   * A new array is all zero bytes, so it is filled only when zeroPixel is not 0.
   */
  public void setCursor(int size) {
    scratch = new byte[size * 3];
    if (zeroPixel != 0) RasterOps.fillRgb(scratch, 0, scratch.length, zeroPixel);
  }

  /**
   * A target equal to the screen buffer makes ready true, so later orders report their changes;
   * sync() runs for every switch.
   */
  public void resizeBitmap(Object buffer, int newStride, int newHeight) {
    source = (byte[]) buffer;
    width2 = newStride;
    height2 = newHeight;
    ready = (source == pixels);
    sync();
  }

  public void drawRasterSimple(int x, int y, int w, int h, int rop) {
    // Clipping keeps the far edge fixed: x = -5, w = 20 with clipLeft 0 becomes x = 0, w = 15.
    if (x < clipLeft) { w -= clipLeft - x; x = clipLeft; }
    if (y < clipTop) { h -= clipTop - y; y = clipTop; }
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;
    if (w <= 0 || h <= 0) return;
    switch (rop) {
      // Rop 255 writes white, 0 writes zeroPixel, 85 inverts every byte of the rectangle, 170
      // leaves the destination as it is, and any other value only logs a warning.
      case 255:
        RasterOps.fillRectRgb(source, 0xFFFFFF, x, y, w, h, width2);
        if (ready) submitFill(x, y, x + w - 1, y + h - 1, maxPixel);
        break;
      case 0:
        RasterOps.fillRectRgb(source, zeroPixel, x, y, w, h, width2);
        if (ready) submitFill(x, y, x + w - 1, y + h - 1, zeroPixel);
        break;
      case 85:
        // Inverts all three bytes of each pixel in place; the change is reported with copyRect
        // because the result differs from pixel to pixel.
        for (int row = y; row < y + h; row++) {
          int pos = (row * width2 + x) * 3, end = pos + w * 3;
          while (pos < end) source[pos] = (byte) ~source[pos++];
        }
        if (ready) copyRect(x, y, w, h);
        break;
      case 170:
        break;
      default:
        warn("Unknown ROP " + rop + " in dest blt.");
    }
  }

  public void fillRectBlend(int x, int y, int w, int h, int color, boolean notify) {
    if (x < clipLeft) { w -= clipLeft - x; x = clipLeft; }
    if (y < clipTop) { h -= clipTop - y; y = clipTop; }
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;
    if (w <= 0 || h <= 0) return;
    // In exact mode the colour is mapped through colorMap before it is stored and before it is
    // reported.
    if (exact) color = colorMap.lookup(color);
    RasterOps.fillRectRgb(source, color, x, y, w, h, width2);
    if (notify && ready) submitFill(x, y, x + w - 1, y + h - 1, color);
  }

  /**
   * Clips the glyph's bounding box (left..right, top..bottom) to the clip rectangle, and the glyph
   * bitmap to that box, then sets one pixel per set bit.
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
    // Right and bottom are cut first and left and top afterwards; skipX and skipY record how many
    // glyph columns and rows lie before the visible part.
    if (x + w - 1 > right) w = right - x + 1;
    if (y + h - 1 > bottom) h = bottom - y + 1;
    if (x < left) { int n = left - x; w -= n; skipX += n; x = left; }
    if (y < top) { int n = top - y; h -= n; skipY += n; y = top; }
    if (w > 0 && h > 0) {
      // Glyph rows are padded to whole bytes, so a 10-pixel-wide glyph uses 2 bytes per row.
      int bytesPerRow = glyph.getWidth() + 7 >> 3;
      byte[] bits = (byte[]) glyph.getBitmap();
      if (exact) color = colorMap.lookup(color);
      for (int row = 0; row < h; row++) {
        int in = (skipY + row) * bytesPerRow;
        int pos = ((y + row) * width2 + x) * 3;
        for (int col = 0; col < w; col++, pos += 3) {
          int bit = skipX + col;
          // Bits run most significant first: bit 9 is in byte 1 under mask 0x80 >> 1 = 0x40.
          if ((bits[in + (bit >> 3)] & 0x80 >> (bit & 7)) != 0) put(source, pos, color);
        }
      }
    }
    // The whole clipped bounding box is reported, even when the glyph itself was clipped away.
    if (notify && ready) submitRect(left, top, right, bottom);
  }

  /**
   * Reuses previous only at the exact size, and fills every pixel with zeroPixel.
   */
  public Object createSurface(int w, int h, Object previous) {
    byte[] buf = (byte[]) previous;
    int size = w * h * 3;
    if (buf == null || buf.length != size) buf = new byte[size];
    RasterOps.fillRgb(buf, 0, size, zeroPixel);
    return buf;
  }

  public Object createImage(byte[] data, int start, int end, int w, int h, int bpp, Object previous) {
    return buildByteRaster(data, start, end, w, h, w, h, bpp, previous);
  }

  // decodes uncompressed data into top-down 0xRRGGBB values in the surface's format
  private void decode(byte[] data, int start, int end, int[] out, int w, int h, int srcW, int srcH, int bpp) {
    // Converts to the surface's colour format: 8-bit data through srcPaletteOp, 15- and 16-bit
    // through their RGB operations, and 24- and 32-bit data only when srcRgb24Op reports itself
    // exact; any other depth throws an Error.
    int count = w * h;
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
      case 32:
        if (bpp == 24) PixelExpander.expand24(data, start, end, out, 0, w, h, srcW, srcH);
        else PixelExpander.expand32(data, start, end, out, 0, w, h, srcW, srcH);
        if (srcRgb24Op.isExact()) srcRgb24Op.convert(out, 0, count);
        break;
      default:
        throw new Error("unsupported color depth");
    }
  }

  protected Object buildByteRaster(byte[] data, int start, int end, int w, int h, int srcW, int srcH, int bpp, Object previous) {
    // The decoded ints sit in the shared rowBuf until packed copies them into a byte array of w *
    // h pixels.
    int[] out = ints(w * h);
    decode(data, start, end, out, w, h, srcW, srcH, bpp);
    return packed(out, w * h, previous);
  }

  public Object createPixmap(byte[] data, int start, int end, int w, int h, int rowWidth, int extent, int bpp, int codec, Object previous) {
    return buildByteRasterScaled(data, start, end, w, h, rowWidth, h, extent, bpp, codec, previous);
  }

  // decodes a bitmap of rows of rowWidth pixels into w x h top-down values
  private int[] decodeRows(byte[] data, int start, int end, int w, int h, int rowWidth, int rows, int extent, int bpp, int codec) {
    // buf is a fresh array of full stored rows (rowWidth * rows); out is the shared rowBuf,
    // holding only the w leftmost pixels of each row.
    int count = rowWidth * rows;
    int[] buf = new int[count];
    int[] out = ints(w * h);
    // Codec 0 is uncompressed data, codec 1 is run-length data, and any other codec throws an
    // Error.
    switch (codec) {
      case 0:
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
          case 32:
            if (bpp == 24) PixelExpander.expand24(data, start, end, buf, 0, extent, rowWidth);
            else PixelExpander.expand32(data, start, end, buf, 0, extent, rowWidth);
            if (srcRgb24Op.isExact()) srcRgb24Op.convert(buf, 0, count);
            break;
          default:
            throw new Error("unsupported color depth");
        }
        // rows are stored bottom-up
        for (int row = 0; row < h; row++)
          System.arraycopy(buf, (rows - 1 - row) * rowWidth, out, row * w, w);
        return out;
      case 1:
        // The run-length decoder writes the w x h result into out directly and returns its own
        // work buffer, which is kept in byteBuffer for the next call.
        byteBuffer = RunLengthDecoder.decodeBitmapOffset(data, start, end, bpp, rowWidth, rows, false, byteBuffer, out, w, h);
        if (srcRgb24Op.isExact()) srcRgb24Op.convert(out, 0, w * h);
        return out;
      default:
        throw new Error("unsupported codec " + codec);
    }
  }

  protected Object buildByteRasterScaled(byte[] data, int start, int end, int w, int h, int rowWidth, int rows, int extent, int bpp, int codec, Object previous) {
    return packed(decodeRows(data, start, end, w, h, rowWidth, rows, extent, bpp, codec), w * h, previous);
  }

  /**
   * Writes into the screen buffer pixels with its width as stride, whatever the current target is,
   * and reports the rectangle with copyRect; nothing is clipped here, so the rectangle must lie
   * inside the screen.
   */
  private void putRows(int[] buf, int in, int step, int dstX, int dstY, int copyW, int copyH) {
    int pos = (dstY * width + dstX) * 3;
    // Each destination row takes copyW values from buf and then advances by step values, so a
    // wider decoded bitmap can be cut to the copy width.
    for (int rows = copyH; --rows >= 0; in += step, pos += width * 3) pack(buf, in, pixels, pos, copyW);
    copyRect(dstX, dstY, copyW, copyH);
  }

  public void drawBitmap(byte[] data, int start, int end, int w, int h, int bpp, int dstX, int dstY, int copyW, int copyH) {
    int[] buf = ints(w * h);
    decode(data, start, end, buf, w, h, w, h, bpp);
    putRows(buf, 0, w, dstX, dstY, copyW, copyH);
  }

  public void drawBitmapEx(byte[] data, int start, int end, int w, int h, int rowWidth, int extent, int bpp, int codec, int dstX, int dstY, int copyW, int copyH) {
    int[] buf;
    // 32-bit uncompressed data goes through AlphaConverter into ARGB ints; every other case uses
    // decodeRows.
    if (codec == 0 && bpp == 32) {
      buf = ints(w * h);
      byteBuffer = AlphaConverter.decodeToArgb(data, start, end, buf, 0, extent, rowWidth, h, false, byteBuffer);
      if (srcRgb24Op.isExact()) srcRgb24Op.convert(buf, 0, w * h);
    } else {
      buf = decodeRows(data, start, end, w, h, rowWidth, h, extent, bpp, codec);
    }
    putRows(buf, 0, w, dstX, dstY, copyW, copyH);
  }

  /**
   * Copies target pixels x1..x2, y1..y2 into scratch row by row from pixel index offset on;
   * coordinates outside the target read as zeroPixel, so the whole rectangle is always filled.
   */
  public void drawArea(int offset, int x1, int y1, int x2, int y2) {
    for (int y = y1; y <= y2; y++) {
      for (int x = x1; x <= x2; x++, offset++) {
        int v = x < 0 || y < 0 || x >= width2 || y >= height2 ? zeroPixel : get(source, (y * width2 + x) * 3);
        put(scratch, offset * 3, v);
      }
    }
  }

  public void fillArea(int offset, int x1, int y1, int x2, int y2) {
    // lineLen stays the unclipped width so offset still steps one full scratch row per target row.
    int lineLen = x2 - x1 + 1;
    // Clipped columns and rows are skipped in scratch: x1 = -2 with clipLeft 0 adds 2 to offset.
    if (x1 < clipLeft) { offset += clipLeft - x1; x1 = clipLeft; }
    if (y1 < clipTop) { offset += (clipTop - y1) * lineLen; y1 = clipTop; }
    if (x2 > clipRight) x2 = clipRight;
    if (y2 > clipBottom) y2 = clipBottom;
    if (x1 > x2 || y1 > y2) return;
    for (int y = y1; y <= y2; y++, offset += lineLen)
      System.arraycopy(scratch, offset * 3, source, (y * width2 + x1) * 3, (x2 - x1 + 1) * 3);
    if (ready) submitRect(x1, y1, x2, y2);
  }

  public Object createPolygon(int x, int y, int w, int h, int bpp, byte[] data, int offset, boolean flipped, int[] colors, Object previous, int[] info) {
    // monochrome images without colors stay packed at one bit per pixel
    if (bpp == 1 && colors == null) {
      int size = (w + 7 >> 3) * h;
      byte[] bytes = (byte[]) previous;
      if (bytes == null || bytes.length != size) bytes = new byte[size];
      System.arraycopy(data, offset, bytes, 0, size);
      return bytes;
    }
    if (bpp == 1 || bpp == 2) {
      // The colours are cloned before mapping so the caller's array is not changed.
      int[] cols = colors.clone();
      if (exact) colorMap.convert(cols, 0, bpp == 1 ? 2 : 4);
      int[] out = ints(w * h);
      // perByte is 8 for 1-bit data and 4 for 2-bit data, and each row starts on a whole byte.
      int perByte = 8 / bpp;
      int rowBytes = (w + perByte - 1) / perByte;
      int set = 0;
      // rows are stored bottom-up
      for (int row = 0; row < h; row++) {
        int in = offset + row * rowBytes, pos = (h - 1 - row) * w;
        for (int col = 0; col < w; col++) {
          int b = data[in + col / perByte] & 0xFF;
          // Pixels run most significant bits first; for 2-bit data column 5 is (b >> 4) & 3.
          int v = bpp == 1 ? b >> 7 - col % 8 & 1 : b >> 6 - 2 * (col % 4) & 3;
          set += v != 0 ? 1 : 0;
          out[pos + col] = cols[v];
        }
      }
      // A 1-bit image whose pixels all use one index sets info[0] = 1 and gives that unmapped
      // colour in info[1].
      if (bpp == 1 && (set == 0 || set == w * h)) {
        info[0] = 1;
        info[1] = colors[set == 0 ? 0 : 1];
      }
      return packed(out, w * h, previous);
    }
    // Other depths are decoded by createImage over w * h pixels of (bpp + 7) / 8 bytes each, so
    // 15-bit data takes 2 bytes per pixel.
    return createImage(data, offset, offset + w * h * (bpp + 7 >> 3), w, h, bpp, previous);
  }

  /**
   * Expands a 1-bit pattern to 24-bit pixels with the two given colours, flipping the rows, and
   * reports in info a pattern that uses one colour only.
   */
  public Object combinePatterns(Bitmap src, int[] colors, Bitmap previous, int[] info) {
    int w = src.getWidth(), h = src.getHeight();
    byte[] bytes = (byte[]) src.getData();
    int[] cols = colors.clone();
    if (exact) colorMap.convert(cols, 0, 2);
    int[] out = ints(w * h);
    int rowBytes = w + 7 >> 3, set = 0;
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        int v = bytes[row * rowBytes + (col >> 3)] >> 7 - (col & 7) & 1;
        set += v;
        out[(h - 1 - row) * w + col] = cols[v];
      }
    }
    if (set == 0 || set == w * h) {
      info[0] = 1;
      info[1] = colors[set == 0 ? 0 : 1];
    }
    // previous is reused only when it holds data of the same byte size.
    return packed(out, w * h, previous != null && previous.hasData() ? previous.getData() : null);
  }

  // the pattern shifted to the origin, repeated to cover w pixels where needed
  private byte[] tileBuffer(int x, int y, int w, int h, Bitmap pattern, int originX, int originY) {
    int patW = pattern.getWidth(), patH = pattern.getHeight();
    // Java's % keeps the sign, so negative offsets are moved into range: x = 3, originX = 7, patW
    // = 8 gives -4, then 4.
    int offX = (x - originX) % patW; if (offX < 0) offX += patW;
    int offY = (y - originY) % patH; if (offY < 0) offY += patH;
    byte[] tile = (byte[]) pattern.getData();
    // A nonzero offset rotates the pattern into tileBuf so that tile pixel (0, 0) lies at the
    // pattern phase of (x, y).
    if (offX != 0 || offY != 0) {
      byte[] t = tileBuf;
      if (t == null || t.length < patW * patH * 3) tileBuf = t = new byte[patW * patH * 3];
      RasterOps.copyWrapped24(t, 0, 0, patW, patH, patW, tile, 0, 0, patW, offX, offY);
      tile = t;
    }
    tileW = patW;
    tileH = patH;
    // For areas wider than the pattern, the tile is repeated across w columns into rowTile, and
    // tileW becomes w.
    if (w > patW) {
      byte[] r = rowTile;
      if (r == null || r.length < w * patH * 3) rowTile = r = new byte[w * patH * 3];
      RasterOps.tileFill(r, 0, 0, w, patH, w, tile, 0, 0, patW, patH, patW);
      tileW = w;
      tile = r;
    }
    return tile;
  }

  public void fillPattern(int x, int y, int w, int h, int rop, Bitmap pattern, int originX, int originY) {
    int ropIndex = RasterOps.packRopIndex(rop);
    // A solid pattern with rop index 12 becomes a plain fill, with colour mapping and reporting
    // done by fillRectBlend.
    if (pattern.isSolid() && ropIndex == 12) {
      fillRectBlend(x, y, w, h, pattern.getSolidColor(), true);
      return;
    }
    if (x < clipLeft) { w -= clipLeft - x; x = clipLeft; }
    if (y < clipTop) { h -= clipTop - y; y = clipTop; }
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;
    // Patterns of one bit per pixel are not drawn here.
    if (w <= 0 || h <= 0 || pattern.getBitsPerPixel() == 1) return;
    int patW = pattern.getWidth(), patH = pattern.getHeight();
    int offX = (x - originX) % patW; if (offX < 0) offX += patW;
    int offY = (y - originY) % patH; if (offY < 0) offY += patH;
    RasterOps.tileBytes24(source, x, y, w, h, width2, (byte[]) pattern.getData(), 0, 0, patW, patH, patW, ropIndex, offX, offY);
    if (ready) copyRect(x, y, w, h);
  }

  /**
   * Clips the destination to the clip rectangle and the source to srcW x srcH, moving destination
   * and source together; r carries x, y, w, h, srcX, srcY in and out, and false means nothing is
   * left.
   */
  private boolean clipCopy(int[] r, int srcW, int srcH) {
    int x = r[0], y = r[1], w = r[2], h = r[3], srcX = r[4], srcY = r[5];
    if (x + w - 1 > clipRight) w = clipRight - x + 1;
    if (y + h - 1 > clipBottom) h = clipBottom - y + 1;
    if (srcX + w > srcW) w = srcW - srcX;
    if (srcY + h > srcH) h = srcH - srcY;
    // Moving the left edge shifts the source too: x = -3, clipLeft 0, srcX 10 gives x = 0, srcX =
    // 13 and w three smaller.
    if (x < clipLeft) { int d = clipLeft - x; x = clipLeft; srcX += d; w -= d; }
    if (y < clipTop) { int d = clipTop - y; y = clipTop; srcY += d; h -= d; }
    if (srcX < 0) { int d = -srcX; srcX = 0; x += d; w -= d; }
    if (srcY < 0) { int d = -srcY; srcY = 0; y += d; h -= d; }
    r[0] = x; r[1] = y; r[2] = w; r[3] = h; r[4] = srcX; r[5] = srcY;
    return w > 0 && h > 0;
  }

  public void drawRaster(int x, int y, int w, int h, int rop, CacheEntry entry, int srcX, int srcY) {
    int[] r = {x, y, w, h, srcX, srcY};
    if (!clipCopy(r, entry.getKeyA(), entry.getKeyB())) return;
    // The entry's key A serves as the source width and stride, key B as its height, and the low
    // nibble of the rop selects the operation.
    RasterOps.blitBytes24(source, r[0], r[1], r[2], r[3], width2, (byte[]) entry.getValue(), r[4], r[5], entry.getKeyA(), RasterOps.lowNibble(rop));
    if (ready) copyRect(r[0], r[1], r[2], r[3]);
  }

  public void drawRasterPattern(int x, int y, int w, int h, int rop, CacheEntry entry, int srcX, int srcY, Bitmap pattern, int originX, int originY) {
    int[] r = {x, y, w, h, srcX, srcY};
    if (!clipCopy(r, entry.getKeyA(), entry.getKeyB()) || pattern.getBitsPerPixel() == 1) return;
    x = r[0]; y = r[1]; w = r[2]; h = r[3];
    byte[] tile = tileBuffer(x, y, w, h, pattern, originX, originY);
    int tileWidth = tileW, tileHeight = tileH;
    // Works in bands of at most tileHeight rows; each band starts at tile row 0, which matches the
    // pattern phase because tileBuffer aligned the tile to y.
    for (int done = 0; done < h; done += tileHeight) {
      int rows = h - done < tileHeight ? h - done : tileHeight;
      RasterOps.blitTernaryRop(source, x, y + done, w, rows, width2, (byte[]) entry.getValue(), r[4], r[5] + done, entry.getKeyA(), tile, 0, 0, tileWidth, rop);
    }
    if (ready) copyRect(x, y, w, h);
  }

  public void copyArea(int x, int y, int w, int h, int rop, int srcX, int srcY) {
    int[] r = {x, y, w, h, srcX, srcY};
    // Source and destination both use the screen buffer's width and height for clipping, and the
    // source is always pixels.
    if (!clipCopy(r, width, height)) return;
    int ropIndex = RasterOps.lowNibble(rop);
    RasterOps.blitBytes24(source, r[0], r[1], r[2], r[3], width2, pixels, r[4], r[5], width, ropIndex);
    if (ready) {
      // A plain copy (index 12) is reported together with its source position; any other operation
      // is reported as changed pixels.
      if (ropIndex == 12) submitRectIgnoring(r[0], r[1], r[0] + r[2] - 1, r[1] + r[3] - 1, r[4], r[5]);
      else copyRect(r[0], r[1], r[2], r[3]);
    }
  }

  /**
   * Accepts the end points in any order and reports their box, clipped, once ready is set.
   */
  private void submitClipped(int x1, int y1, int x2, int y2) {
    if (!ready) return;
    int left = Math.max(Math.min(x1, x2), clipLeft), right = Math.min(Math.max(x1, x2), clipRight);
    int top = Math.max(Math.min(y1, y2), clipTop), bottom = Math.min(Math.max(y1, y2), clipBottom);
    if (left <= right && top <= bottom) submitRect(left, top, right, bottom);
  }

  public void drawSolidLine(int x1, int y1, int x2, int y2, int color, int rop) {
    if (exact) color = mapColor(color);
    RasterOps.drawLine24(x1, y1, x2, y2, clipLeft, clipTop, clipRight, clipBottom, source, width2, color, rop, paletteSize);
    submitClipped(x1, y1, x2, y2);
  }

  public void drawShape(int x1, int y1, int x2, int y2, int color, int rop) {
    if (exact) color = mapColor(color);
    RasterOps.drawEllipse2(x1, y1, x2, y2, clipLeft, clipTop, clipRight, clipBottom, source, width2, color, rop, false, paletteSize);
    submitClipped(x1, y1, x2, y2);
  }

  public void fillShape(int x1, int y1, int x2, int y2, int color, int rop) {
    if (exact) color = mapColor(color);
    RasterOps.drawEllipse2(x1, y1, x2, y2, clipLeft, clipTop, clipRight, clipBottom, source, width2, color, rop, true, paletteSize);
    submitClipped(x1, y1, x2, y2);
  }

  public void drawPatternRect(int x1, int y1, int x2, int y2, int rop, Bitmap pattern, int originX, int originY) {
    // A solid pattern is passed to fillShape with the same corners and rop.
    if (pattern.isSolid()) {
      fillShape(x1, y1, x2, y2, pattern.getSolidColor(), rop);
      return;
    }
    // The tile is aligned to (x1, y1) and widened to the rectangle's width when that is wider than
    // the pattern.
    byte[] tile = tileBuffer(x1, y1, x2 - x1 + 1, pattern.getHeight(), pattern, originX, originY);
    RasterOps.copyPassThrough(x1, y1, x2, y2, clipLeft, clipTop, clipRight, clipBottom, source, width2, tile, tileW, tileH, rop, paletteSize);
    submitClipped(x1, y1, x2, y2);
  }

  // the edge table of a polygon clipped to the clip rows, or null when nothing is left; bounds
  // receives the clipped bounding box
  private int[] edges(int x, int y, Span[] deltas, int count, int[] bounds) {
    // Turns the start point and the count deltas (start as x step, end as y step) into count + 1
    // absolute vertices and tracks their bounding box.
    int[] points = new int[(count + 1) << 1];
    int minX = x, maxX = x, minY = y, maxY = y, n = 0;
    points[n++] = x;
    points[n++] = y;
    for (int idx = 0; idx < count; idx++) {
      x += deltas[idx].getStart();
      y += deltas[idx].getEnd();
      if (x < minX) minX = x;
      if (x > maxX) maxX = x;
      if (y < minY) minY = y;
      if (y > maxY) maxY = y;
      points[n++] = x;
      points[n++] = y;
    }
    // count now includes the start vertex; bounds[4] passes this vertex count on to the fill
    // routines.
    count++;
    if (minX < clipLeft) minX = clipLeft;
    if (minY < clipTop) minY = clipTop;
    if (maxX > clipRight) maxX = clipRight;
    if (maxY > clipBottom) maxY = clipBottom;
    if (minX > maxX || minY > maxY) return null;
    // One row of count + 1 entries for each clipped scan line from minY to maxY.
    int[] table = new int[(maxY - minY + 1) * (count + 1)];
    RasterOps.clipPolygonEdges(clipTop, clipBottom, points, count, table, minY, maxY);
    bounds[0] = minX; bounds[1] = minY; bounds[2] = maxX; bounds[3] = maxY; bounds[4] = count;
    return table;
  }

  public void fillPolygon(int x, int y, Span[] deltas, int count, int color, int rop, int fillMode) {
    int[] b = new int[5];
    int[] table = edges(x, y, deltas, count, b);
    if (table == null) return;
    if (exact) color = mapColor(color);
    RasterOps.applyRunMask(table, b[1], b[3], b[4], clipLeft, clipRight, source, width2, color, rop, fillMode, paletteSize);
    if (ready) submitRect(b[0], b[1], b[2], b[3]);
  }

  public void fillPolygonPattern(int x, int y, Span[] deltas, int count, int rop, int fillMode, Bitmap pattern, int originX, int originY) {
    if (pattern.isSolid()) {
      fillPolygon(x, y, deltas, count, pattern.getSolidColor(), rop, fillMode);
      return;
    }
    int[] b = new int[5];
    int[] table = edges(x, y, deltas, count, b);
    if (table == null || pattern.getBitsPerPixel() == 1) return;
    RasterOps.blendRunMask(table, b[1], b[3], b[4], clipLeft, clipRight, source, width2, (byte[]) pattern.getData(),
                           pattern.getWidth(), pattern.getHeight(), originX, originY, rop, fillMode, paletteSize);
    if (ready) submitRect(b[0], b[1], b[2], b[3]);
  }

  // blends ARGB source pixels over one row of the surface
  private void blendRow(int[] src, int s, int pos, int w, int tileWidth, int tileStart) {
    // Reads w target pixels into lineBuf and turns them into RGB through palette before blending.
    int[] line = lineBuf;
    if (line == null || line.length < w) lineBuf = line = new int[w];
    for (int n = 0; n < w; n++) line[n] = get(source, pos + n * 3);
    palette.convert(line, 0, w);
    for (int n = 0; n < w; n++) {
      int argb = src[s++];
      // With tileWidth > 0 the source index wraps back to tileStart after tileWidth pixels,
      // repeating the tile row across the area.
      if (tileWidth > 0 && s == tileStart + tileWidth) s = tileStart;
      int alpha = argb >>> 24;
      // Alpha 255 replaces the pixel, alpha 0 keeps it, and other values mix each channel: alpha
      // 128 over red 200 with source red 100 gives 200 * 127 / 255 + 100 * 128 / 255 = 99 + 50 =
      // 149.
      if (alpha == 255) {
        line[n] = argb;
      } else if (alpha != 0) {
        int under = line[n], inv = 255 - alpha;
        line[n] = ((under >> 16 & 0xFF) * inv / 255 + (argb >> 16 & 0xFF) * alpha / 255) << 16
                | ((under >> 8 & 0xFF) * inv / 255 + (argb >> 8 & 0xFF) * alpha / 255) << 8
                | (under & 0xFF) * inv / 255 + (argb & 0xFF) * alpha / 255;
      }
    }
    // Converts the blended RGB back to the surface format before it is stored.
    srcRgb24Op.convert(line, 0, w);
    pack(line, 0, source, pos, w);
  }

  protected void blitRegion(int x, int y, int w, int h, Object image, int srcX, int srcY, int srcStride, int flags, int key) {
    // Flag 4 blends an int[] ARGB image, flag 8 copies a byte image with the colour key, and
    // otherwise the byte image is copied with index 12.
    if ((flags & 4) != 0) {
      for (int row = 0; row < h; row++)
        blendRow((int[]) image, (srcY + row) * srcStride + srcX, ((y + row) * width2 + x) * 3, w, 0, 0);
    } else if ((flags & 8) != 0) {
      RasterOps.blitKeyedReversed(source, x, y, w, h, width2, (byte[]) image, srcX, srcY, srcStride, paletteMax, key);
    } else {
      RasterOps.blitBytes24(source, x, y, w, h, width2, (byte[]) image, srcX, srcY, srcStride, 12);
    }
  }

  protected void blitRegionTransformed(int x, int y, int w, int h, Object image, int srcX, int srcY, int tileWidth, int tileHeight, int srcStride, int offsetX, int offsetY, int flags, int key) {
    if ((flags & 4) != 0) {
      for (int row = 0; row < h; row++) {
        // The source row wraps with (offsetY + row) % tileHeight, and each row starts offsetX
        // pixels into that tile row.
        int tileStart = (srcY + (offsetY + row) % tileHeight) * srcStride + srcX;
        blendRow((int[]) image, tileStart + offsetX, ((y + row) * width2 + x) * 3, w, tileWidth, tileStart);
      }
    } else if ((flags & 8) != 0) {
      RasterOps.blitKeyed(source, x, y, w, h, width2, (byte[]) image, srcX, srcY, tileWidth, tileHeight, srcStride, paletteMax, key, offsetX, offsetY);
    } else {
      RasterOps.tileBytes24(source, x, y, w, h, width2, (byte[]) image, srcX, srcY, tileWidth, tileHeight, srcStride, 12, offsetX, offsetY);
    }
  }

  /**
   * Returns a shared buffer that grows but never shrinks and is not cleared, so the previous
   * caller's contents are overwritten by the next use.
   */
  protected Object createBuffer(int w, int h) {
    int size = w * h * 3;
    byte[] buf = bufBytes;
    if (buf == null || buf.length < size) bufBytes = buf = new byte[size];
    return buf;
  }
}
