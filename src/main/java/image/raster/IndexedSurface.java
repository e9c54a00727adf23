/*
 * Draws into rasters of one byte per pixel for a PixelBufferProducer and reports the touched areas
 * onward. Drawing calls write into activeBuffer, whose row stride is width2. pixels holds the
 * width-by-height screen raster, and resizeBitmap sets ready only when it selects pixels as the
 * target; most drawing methods reach submitFill, submitRect, copyRect and the like only while
 * ready is set. Incoming images of 8 to 32 bits per pixel are expanded by PixelExpander or the
 * decoders into scratchInts and then narrowed to indices by the source converters. scratchBuffer,
 * tileBuffer, scratchInts and colorTable are grow-only work arrays shared across methods, so a
 * result that aliases one of them stays valid only until the next call that reuses it.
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
 * 8-bit indexed drawing surface.
 *
 * <p>Pixel data is stored as one {@code byte} per pixel and most drawing is
 * done via {@link RasterOps}.
 */
public final class IndexedSurface extends PixelBufferProducer {

	/**
	 * Screen raster of width times height bytes made by the constructor; copyArea reads from it
	 * and drawBitmap and drawBitmapEx write to it, whichever buffer is active.
	 */
	private byte[] pixels;
	/**
	 * Current drawing target chosen by resizeBitmap; the clipped drawing methods compute offsets
	 * with its stride width2 and height height2.
	 */
	private byte[] activeBuffer;
	/**
	 * Save area written by drawArea and read back by fillArea; setCursor replaces it with a new
	 * array, so it must be allocated with enough room before those calls.
	 */
	private byte[] backBuffer;
	/**
	 * Grow-only work array reused by drawBitmap, drawBitmapEx, buildByteRasterScaled, prepareTile
	 * and createBuffer; whichever of them runs next may overwrite what an earlier one left there.
	 */
	byte[] scratchBuffer;
	/**
	 * Holds the brush rotated by prepareTile when the brush phase is non-zero; it grows only when
	 * too small.
	 */
	byte[] tileBuffer;

	// ---- Cached tile state (set by prepareTile) ----
	private int tileWidth;
	/**
	 * With tileWidth, the size of the array prepareTile last returned; callers read both straight
	 * after that call, because the next call overwrites them.
	 */
	private int tileHeight;

	/**
	 * super sets up the inherited state first, then the screen raster is allocated as width times
	 * height bytes; the sink receives that raster only when screenFormat is set.
	 */
	public IndexedSurface(DisplaySink sink, FrameEncoder encoder, int pixelWidth, int pixelHeight, int bitsPerPixel) {
		super(sink, encoder, pixelWidth, pixelHeight, bitsPerPixel, 0);
		pixels = new byte[pixelWidth * pixelHeight];
		if (screenFormat != null)
			sink.drawRegion(pixels, pixelWidth, pixelHeight);
	}

	// ==================================================================
	// PixelBufferProducer callbacks
	// ==================================================================

	@Override
	public int mapColor(int color) {
		// The drawing methods translate through colorMap only when exact is set; otherwise the
		// color passes through unchanged as the index.
		return colorMap.lookup(color);
	}

	@Override
	public Object getCursor() {
		// Returns the screen raster itself, so whatever the caller writes into it shows up in
		// pixels.
		return pixels;
	}

	@Override
	public void setCursor(int size) {
		// Any earlier save area is dropped, so rectangles saved by drawArea before this call
		// cannot be restored by fillArea afterwards.
		backBuffer = new byte[size];
	}

	@Override
	public void resizeBitmap(Object data, int targetWidth, int targetHeight) {
		// data must be a byte array; after this call every drawing method writes into it with
		// stride targetWidth.
		activeBuffer = (byte[]) data;
		width2 = targetWidth;
		height2 = targetHeight;
		// Reporting is switched on only when the new target is the screen raster itself, so
		// drawing into off-screen buffers changes memory only.
		ready = activeBuffer == pixels;
		// Called last, once the target, its size and ready have all been updated.
		sync();
	}

	/**
	 * Handles raster-op codes that need no source: 0x00, 0x55, 0xAA and 0xFF; other codes leave
	 * the buffer as it is.
	 */
	@Override
	public void drawRasterSimple(int destX, int destY, int width, int height, int op) {
		// Clip to active bounds
		if (destX < clipLeft) { width -= clipLeft - destX; destX = clipLeft; }
		if (destY < clipTop) { height -= clipTop - destY; destY = clipTop; }
		if (destX + width - 1 > clipRight) width = clipRight - destX + 1;
		if (destY + height - 1 > clipBottom) height = clipBottom - destY + 1;
		// Clip limits are inclusive: clipRight and clipBottom are the last drawable column and
		// row. For example, x -3 with width 10 and clipLeft 0 becomes x 0 with width 7.
		if (width <= 0 || height <= 0) return;

		byte[] dest = activeBuffer;
		int destOffset = destY * width2 + destX;
		// skip moves from the end of one clipped row to the start of the next; for example, width2
		// 640 and width 100 give skip 540.
		int skip = width2 - width;
		int rows = height;

		switch (op) {
			case 0x00: // BLACKNESS / CLEAR
				while (--rows >= 0) {
					int end = destOffset + width;
					while (destOffset < end) dest[destOffset++] = (byte) 0x00;
					destOffset += skip;
				}
				// The cleared area is reported as a one-color fill of zeroPixel in inclusive
				// corner coordinates, not as a pixel copy.
				if (ready) submitFill(destX, destY, destX + width - 1, destY + height - 1, zeroPixel);
				return;
			case 0x55: // INVERT
				while (--rows >= 0) {
					int end = destOffset + width;
					// Each index byte is flipped with XOR 0xFF, so the result depends on the old
					// pixels and is reported with copyRect rather than as a fill.
					while (destOffset < end) { dest[destOffset] ^= 0xFF; destOffset++; }
					destOffset += skip;
				}
				if (ready) copyRect(destX, destY, width, height);
				return;
			case 0xAA: // NOP
				return;
			case 0xFF: // WHITENESS / SET
				while (--rows >= 0) {
					int end = destOffset + width;
					while (destOffset < end) dest[destOffset++] = (byte) 0xFF;
					destOffset += skip;
				}
				// Reported as a one-color fill of maxPixel, mirroring the clear case.
				if (ready) submitFill(destX, destY, destX + width - 1, destY + height - 1, maxPixel);
				return;
			default:
				// Any other code is only passed to warn, with nothing drawn or reported.
				warn("Unknown ROP " + op + " in dest blt.");
				return;
		}
	}

	/**
	 * Fills the clipped rectangle of activeBuffer with one color through RasterOps.fillRect.
	 */
	@Override
	public void fillRectBlend(int left, int top, int width, int height, int color, boolean isCacheBlt) {
		// Clip
		if (left < clipLeft) { width -= clipLeft - left; left = clipLeft; }
		if (top < clipTop) { height -= clipTop - top; top = clipTop; }
		if (left + width - 1 > clipRight) width = clipRight - left + 1;
		if (top + height - 1 > clipBottom) height = clipBottom - top + 1;
		if (width <= 0 || height <= 0) return;

		// With exact set, the caller's color is mapped through colorMap; otherwise the value goes
		// to RasterOps.fillRect unchanged.
		if (exact) {
			color = colorMap.lookup(color);
		}
		RasterOps.fillRect(activeBuffer, color, left, top, width, height, width2);

		// Nothing is reported unless the caller flags a cache blit and the screen is the target.
		if (isCacheBlt && ready) {
			submitFill(left, top, left + width - 1, top + height - 1, color);
		}
	}

	/**
	 * The clip parameters shadow the surface's fields: this.clipLeft and the others are the
	 * surface limits, while the bare names are the caller's box, narrowed to those limits first.
	 */
	@Override
	public void drawGlyphRun(int clipLeft, int clipTop, int clipRight, int clipBottom, int originX, int originY,
	                          int color, BitmapCacheSlot glyph, boolean isCacheBlt) {
		// Clip bounds
		if (clipLeft < this.clipLeft) clipLeft = this.clipLeft;
		if (clipTop < this.clipTop) clipTop = this.clipTop;
		if (clipRight > this.clipRight) clipRight = this.clipRight;
		if (clipBottom > this.clipBottom) clipBottom = this.clipBottom;
		// If the two boxes do not overlap, the method returns without reporting anything.
		if (clipLeft > clipRight || clipTop > clipBottom) return;

		int glyphWidth = glyph.getWidth();
		int glyphHeight = glyph.getHeight();
		int srcX = 0;
		int srcY = 0;

		// Right and bottom are trimmed first against the narrowed box; the left and top trims
		// below also advance srcX and srcY into the glyph bitmap.
		if (originX + glyphWidth - 1 > clipRight) glyphWidth = clipRight - originX + 1;
		if (originY + glyphHeight - 1 > clipBottom) glyphHeight = clipBottom - originY + 1;

		if (originX < clipLeft) {
			int clip = clipLeft - originX;
			glyphWidth -= clip;
			srcX += clip;
			originX = clipLeft;
		}
		if (originY < clipTop) {
			int clip = clipTop - originY;
			glyphHeight -= clip;
			srcY += clip;
			originY = clipTop;
		}
		if (glyphWidth <= 0 || glyphHeight <= 0) {
			// The narrowed clip box is still reported when the glyph falls wholly outside it.
			if (isCacheBlt && ready) submitRect(clipLeft, clipTop, clipRight, clipBottom);
			return;
		}

		// Draw glyph bits from cached glyph bitmap
		int bitRowBytes = (glyph.getWidth() + 7) >> 3;
		int bitSrcOffset = (srcY * bitRowBytes) + (srcX >> 3);
		int destOffset = originY * width2 + originX;

		byte[] dest = activeBuffer;
		byte[] data = (byte[]) glyph.getBitmap();
		// srcSkip is the row's byte count minus the bytes spanned by columns srcX to
		// srcX+glyphWidth-1, which the inner loop consumes. For a 3-byte row, srcX 3 and width 10
		// span bytes 0 and 1, so 1 byte is skipped.
		int srcSkip = bitRowBytes - (((srcX + glyphWidth + 7) >> 3) - (srcX >> 3));
		int destSkip = width2 - glyphWidth;

		if (exact) {
			color = colorMap.lookup(color);
		}

		while (--glyphHeight >= 0) {
			int end = destOffset + glyphWidth;
			// The byte is loaded under eight 1-bits in the top byte. The sign bit stays set while
			// those marker bits remain, and it clears after eight shifts, which triggers the load
			// of the next byte. The pre-shift by srcX&7 drops the bits left of srcX, so srcX 3
			// leaves 5 pixels before the first reload.
			int line = 0xFF000000 | (data[bitSrcOffset++] & 0xFF);
			line <<= srcX & 7;

			while (destOffset < end) {
				if (line >= 0) line = 0xFF000000 | (data[bitSrcOffset++] & 0xFF);
				// The cast keeps the low byte, so this tests the current source bit at bit 7;
				// clear bits leave the destination pixel untouched, so the glyph is transparent
				// around its strokes.
				if ((byte) line < 0) dest[destOffset] = (byte) color;
				line <<= 1;
				destOffset++;
			}

			bitSrcOffset += srcSkip;
			destOffset += destSkip;
		}

		// The whole narrowed clip box is reported, not just the glyph's pixels.
		if (isCacheBlt && ready) submitRect(clipLeft, clipTop, clipRight, clipBottom);
	}

	/**
	 * Draws count glyphs with the same bit-walking loop as drawGlyphRun, reading one x, y pair per
	 * glyph from positions, so positions needs at least 2*count entries; only the union of the
	 * drawn glyph rectangles is reported.
	 */
	@Override
	public void drawGlyphsPositioned(int boundsLeft, int boundsTop, int boundsRight, int boundsBottom,
	                                  int[] positions, int color, BitmapCacheSlot[] glyphs, int count,
	                                  boolean isCache) {
		// Clip bounds
		if (boundsLeft < clipLeft) boundsLeft = clipLeft;
		if (boundsTop < clipTop) boundsTop = clipTop;
		if (boundsRight > clipRight) boundsRight = clipRight;
		if (boundsBottom > clipBottom) boundsBottom = clipBottom;

		int posIdx = 0;
		byte[] dest = activeBuffer;
		int stride = width2;
		int c = color;
		if (exact) c = colorMap.lookup(c);

		// Glyph extents are collected only when the result will be reported.
		boolean flush = isCache && ready;

		// Dirty rect for bulk flush
		int dirtyLeft = Integer.MAX_VALUE;
		int dirtyTop = Integer.MAX_VALUE;
		int dirtyRight = Integer.MIN_VALUE;
		int dirtyBottom = Integer.MIN_VALUE;

		for (int g = 0; g < count; g++) {
			int originX = positions[posIdx++];
			int originY = positions[posIdx++];
			BitmapCacheSlot glyph = glyphs[g];

			int glyphWidth = glyph.getWidth();
			int glyphHeight = glyph.getHeight();
			int srcX = 0;
			int srcY = 0;

			if (originX + glyphWidth - 1 > boundsRight) glyphWidth = boundsRight - originX + 1;
			if (originY + glyphHeight - 1 > boundsBottom) glyphHeight = boundsBottom - originY + 1;

			if (originX < boundsLeft) {
				int clip = boundsLeft - originX;
				glyphWidth -= clip;
				srcX += clip;
				originX = boundsLeft;
			}
			if (originY < boundsTop) {
				int clip = boundsTop - originY;
				glyphHeight -= clip;
				srcY += clip;
				originY = boundsTop;
			}
			// A fully clipped glyph is skipped and does not widen the dirty box.
			if (glyphWidth <= 0 || glyphHeight <= 0) continue;

			// Track dirty bounding box
			if (flush) {
				if (originX < dirtyLeft) dirtyLeft = originX;
				if (originY < dirtyTop) dirtyTop = originY;
				if (originX + glyphWidth - 1 > dirtyRight) dirtyRight = originX + glyphWidth - 1;
				if (originY + glyphHeight - 1 > dirtyBottom) dirtyBottom = originY + glyphHeight - 1;
			}

			int bitRowBytes = (glyph.getWidth() + 7) >> 3;
			int bitSrcOffset = (srcY * bitRowBytes) + (srcX >> 3);
			int destOffset = originY * stride + originX;

			byte[] data = (byte[]) glyph.getBitmap();
			int srcSkip = bitRowBytes - (((srcX + glyphWidth + 7) >> 3) - (srcX >> 3));
			int destSkip = stride - glyphWidth;

			while (--glyphHeight >= 0) {
				int end = destOffset + glyphWidth;
				int line = 0xFF000000 | (data[bitSrcOffset++] & 0xFF);
				line <<= srcX & 7;

				while (destOffset < end) {
					if (line >= 0) line = 0xFF000000 | (data[bitSrcOffset++] & 0xFF);
					if ((byte) line < 0) dest[destOffset] = (byte) c;
					line <<= 1;
					destOffset++;
				}

				bitSrcOffset += srcSkip;
				destOffset += destSkip;
			}
		}

		if (flush && dirtyLeft != Integer.MAX_VALUE) submitRect(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
	}

	/**
	 * A recycled array is kept only when its length is exactly width*height. A fresh Java array
	 * starts as zeros and is returned as is; only a reused array is filled with zeroPixel.
	 */
	@Override
	public Object createSurface(int width, int height, Object recycledBuffer) {
		byte[] buffer = (byte[]) recycledBuffer;
		boolean cleared = false;
		int size = width * height;

		if (buffer == null || buffer.length != size) {
			buffer = new byte[size];
			cleared = true;
		}

		if (!cleared) {
			RasterOps.fillBytes(buffer, 0, size, zeroPixel);
		}
		return buffer;
	}

	@Override
	public Object createImage(byte[] data, int dataStart, int dataEnd,
	                           int width, int height, int colorDepth, Object recycledBuffer) {
		// Source and target sizes are the same here
		return buildByteRaster(data, dataStart, dataEnd, width, height,
				width, height, colorDepth, recycledBuffer);
	}

	/**
	 * Build a paletted byte[] raster from scanline data.  Used by
	 * {@link #createImage}.
	 */
	protected Object buildByteRaster(byte[] data, int dataStart, int dataEnd,
	                                  int width, int height, int srcWidth, int srcHeight,
	                                  int colorDepth, Object recycledBuffer) {
		// As in createSurface, the recycled array is kept only on an exact size match, but here it
		// is not cleared first.
		byte[] buffer = (byte[]) recycledBuffer;
		int size = width * height;
		if (buffer == null || buffer.length != size) {
			buffer = new byte[size];
		}

		// 8-bit data is expanded straight into the byte result and remapped in place only when
		// srcPaletteOp reports exact. The other depths pass through scratchInts and are narrowed
		// by the converter for their format; 32-bit data shares the 24-bit converter.
		switch (colorDepth) {
			case 8:
				PixelExpander.expand8(data, dataStart, dataEnd, buffer, 0, width, height, srcWidth, srcHeight);
				if (srcPaletteOp.isExact()) srcPaletteOp.convert(buffer, 0, size);
				break;
			case 15: {
				// scratchInts only grows, so after a large image it stays large and may hold old
				// values beyond size.
				if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
				PixelExpander.expand16(data, dataStart, dataEnd, scratchInts, 0, width, height, srcWidth, srcHeight);
				srcRgb555Op.convertToBytes(scratchInts, 0, size, buffer, 0);
				break;
			}
			case 16: {
				if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
				PixelExpander.expand16(data, dataStart, dataEnd, scratchInts, 0, width, height, srcWidth, srcHeight);
				srcRgb565Op.convertToBytes(scratchInts, 0, size, buffer, 0);
				break;
			}
			case 24: {
				if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
				PixelExpander.expand24(data, dataStart, dataEnd, scratchInts, 0, width, height, srcWidth, srcHeight);
				srcRgb24Op.convertToBytes(scratchInts, 0, size, buffer, 0);
				break;
			}
			case 32: {
				if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
				PixelExpander.expand32(data, dataStart, dataEnd, scratchInts, 0, width, height, srcWidth, srcHeight);
				srcRgb24Op.convertToBytes(scratchInts, 0, size, buffer, 0);
				break;
			}
			default:
				// An unsupported depth throws Error, which a catch of Exception does not
				// intercept.
				throw new Error("unsupported color depth");
		}

		return buffer;
	}

	@Override
	public Object createPixmap(byte[] data, int dataStart, int dataEnd,
	                               int width, int height, int rowWidth, int extent,
	                               int colorDepth, int codec, Object recycledBuffer) {
		// height is passed as the row count, so rowWidth*height pixels are decoded and then
		// cropped to width columns.
		return buildByteRasterScaled(data, dataStart, dataEnd,
				width, height, rowWidth, height,
				extent, colorDepth, codec, recycledBuffer);
	}

	/**
	 * Build a paletted byte[] raster from scanline data with optional bitmap
	 * decompression. Used by {@link #createPixmap}.
	 */
	protected Object buildByteRasterScaled(byte[] data, int dataStart, int dataEnd,
	                                        int outputWidth, int outputHeight, int rowStride, int rowCount,
	                                        int extent, int colorDepth, int compression, Object recycledBuffer) {
		// rowStride is the decoded row length and can exceed outputWidth; pixelCount and size are
		// equal, both rowStride*rowCount.
		int stride = rowStride;
		int pixelCount = rowStride * rowCount;
		int size = stride * rowCount;
		byte[] scratch = scratchBuffer;
		if (scratch == null || scratch.length < size) {
			scratchBuffer = scratch = new byte[size];
		}

		int bufferLength = outputWidth * outputHeight;
		byte[] buffer = (byte[]) recycledBuffer;
		if (buffer == null || buffer.length != bufferLength) {
			buffer = new byte[bufferLength];
		}

		// Rows are treated as stored bottom-up unless the alpha decoder path sets topDown.
		boolean topDown = false;

		switch (compression) {
			case 0: // None
				switch (colorDepth) {
					case 8: {
						if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
						PixelExpander.expand8(data, dataStart, dataEnd, scratchInts, 0, extent, rowStride);
						srcPaletteOp.convertToBytes(scratchInts, 0, pixelCount, scratch, 0);
						break;
					}
					case 15: {
						if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
						PixelExpander.expand16(data, dataStart, dataEnd, scratchInts, 0, extent, rowStride);
						srcRgb555Op.convertToBytes(scratchInts, 0, pixelCount, scratch, 0);
						break;
					}
					case 16: {
						if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
						PixelExpander.expand16(data, dataStart, dataEnd, scratchInts, 0, extent, rowStride);
						srcRgb565Op.convertToBytes(scratchInts, 0, pixelCount, scratch, 0);
						break;
					}
					case 24: {
						if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
						PixelExpander.expand24(data, dataStart, dataEnd, scratchInts, 0, extent, rowStride);
						srcRgb24Op.convertToBytes(scratchInts, 0, pixelCount, scratch, 0);
						break;
					}
					case 32: {
						if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
						// colorMode 4 selects AlphaConverter, whose output is read top-down; other
						// 32-bit data goes through expand32 and is flipped like the other depths.
						if (colorMode == 4) {
							byteBuffer = AlphaConverter.decodeToArgb(data, dataStart, dataEnd, scratchInts, 0, extent, rowStride, outputHeight, false, byteBuffer);
							topDown = true;
						} else {
							PixelExpander.expand32(data, dataStart, dataEnd, scratchInts, 0, extent, rowStride);
						}
						srcRgb24Op.convertToBytes(scratchInts, 0, pixelCount, scratch, 0);
						break;
					}
					default:
						throw new Error("unsupported color depth");
				}
				break;

			case 1: { // RLE
				if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
				// Run-length data of any depth is decoded into scratchInts and narrowed with
				// srcRgb24Op whatever colorDepth is; it keeps the bottom-up flip.
				byteBuffer = RunLengthDecoder.decodeBitmap(data, dataStart, dataEnd, colorDepth, scratchInts, 0, extent, rowStride, outputHeight, false, byteBuffer);
				topDown = false;
				srcRgb24Op.convertToBytes(scratchInts, 0, pixelCount, scratch, 0);
				break;
			}

			default:
				throw new Error("unsupported codec " + compression);
		}

		// Copy to output buffer
		int destOffset = 0;
		int end = outputWidth * outputHeight;
		int srcOffset = 0;

		// Negating stride lets one copy loop serve both orders. For example, rowStride 4 and 3
		// rows give size 12, so rows are read from offsets 8, 4, then 0.
		if (!topDown) {
			// Rows are stored bottom-up: start at the last row and walk upwards
			srcOffset = size - stride;
			stride = -stride;
		}

		// Rows wider than 32 bytes use System.arraycopy and narrower ones use RasterOps.copyBytes.
		// Either way only the first outputWidth of each rowStride bytes reach the output.
		if (outputWidth > 32) {
			for (; destOffset < end; destOffset += outputWidth) {
				System.arraycopy(scratch, srcOffset, buffer, destOffset, outputWidth);
				srcOffset += stride;
			}
			return buffer;
		}
		for (; destOffset < end; destOffset += outputWidth) {
			RasterOps.copyBytes(scratch, srcOffset, buffer, destOffset, outputWidth);
			srcOffset += stride;
		}
		return buffer;
	}

	// ==================================================================
	// Bitmap drawing
	// ==================================================================

	@Override
	public void drawBitmap(byte[] data, int offset, int dataEnd,
			int width, int height, int bpp, int destX, int destY, int copyWidth, int copyHeight) {

		// Decodes the whole source into scratchBuffer with no row flip, then copies the clipped
		// part into the screen raster pixels rather than activeBuffer. The result is reported with
		// copyRect whether or not ready is set.
		int pixelCount = width * height;
		int size = pixelCount;
		byte[] decoded = scratchBuffer;
		if (decoded == null || decoded.length < size) scratchBuffer = decoded = new byte[size];

		switch (bpp) {
			case 8: {
				PixelExpander.expand8(data, offset, dataEnd, decoded, 0, width, height, width, height);
				// Same palette step as the 8-bit path of buildByteRaster, done in place in the
				// scratch array.
				if (srcPaletteOp.isExact()) srcPaletteOp.convert(decoded, 0, size);
				break;
			}
			case 15: {
				if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
				PixelExpander.expand16(data, offset, dataEnd, scratchInts, 0, width, height, width, height);
				srcRgb555Op.convertToBytes(scratchInts, 0, pixelCount, decoded, 0);
				break;
			}
			case 16: {
				if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
				PixelExpander.expand16(data, offset, dataEnd, scratchInts, 0, width, height, width, height);
				srcRgb565Op.convertToBytes(scratchInts, 0, pixelCount, decoded, 0);
				break;
			}
			case 24: {
				if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
				PixelExpander.expand24(data, offset, dataEnd, scratchInts, 0, width, height, width, height);
				srcRgb24Op.convertToBytes(scratchInts, 0, pixelCount, decoded, 0);
				break;
			}
			case 32: {
				if (scratchInts == null || scratchInts.length < pixelCount) scratchInts = new int[pixelCount];
				PixelExpander.expand32(data, offset, dataEnd, scratchInts, 0, width, height, width, height);
				srcRgb24Op.convertToBytes(scratchInts, 0, pixelCount, decoded, 0);
				break;
			}
			default:
				throw new Error("unsupported color depth");
		}

		// Clip to the decoded bitmap and to the surface bounds
		int srcX = 0;
		int srcY = 0;
		// For example, destX -5 with copyWidth 20 gives srcX 5, copyWidth 15 and destX 0. The
		// right and bottom limits are the screen's width and height, not the clip box.
		if (copyWidth > width) copyWidth = width;
		if (copyHeight > height) copyHeight = height;
		if (destX < 0) { srcX = -destX; copyWidth += destX; destX = 0; }
		if (destY < 0) { srcY = -destY; copyHeight += destY; destY = 0; }
		if (destX + copyWidth > this.width) copyWidth = this.width - destX;
		if (destY + copyHeight > this.height) copyHeight = this.height - destY;
		if (copyWidth <= 0 || copyHeight <= 0) return;

		int destStride = this.width;
		// Source rows step by the bitmap width and destination rows by the screen width.
		int sourceOffset = srcY * width + srcX;
		int destOffset = destY * destStride + destX;
		byte[] destination = pixels;

		if (copyWidth > 32) {
			int rows = copyHeight;
			while (--rows >= 0) {
				System.arraycopy(decoded, sourceOffset, destination, destOffset, copyWidth);
				sourceOffset += width;
				destOffset += destStride;
			}
		} else {
			int rows = copyHeight;
			while (--rows >= 0) {
				RasterOps.copyBytes(decoded, sourceOffset, destination, destOffset, copyWidth);
				sourceOffset += width;
				destOffset += destStride;
			}
		}

		copyRect(destX, destY, copyWidth, copyHeight);
	}

	/**
	 * Works like drawBitmap but decodes by codec, with rowWidth and extent handed to the
	 * expanders. The decoded rows are read with stride width and are flipped unless the 32-bit
	 * alpha decoder produced them.
	 */
	@Override
	public void drawBitmapEx(byte[] data, int dataStart, int dataEnd,
                              int width, int height, int rowWidth, int extent,
                              int colorDepth, int codec, int destX, int destY,
                              int copyWidth, int copyHeight) {

		int size = width * height;
		int targetSize = size;
		byte[] buffer = scratchBuffer;
		boolean topDown = false;

		switch (codec) {
			case 0: // None
				if (buffer == null || buffer.length < targetSize) scratchBuffer = buffer = new byte[targetSize];

				switch (colorDepth) {
					case 8: {
						if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
						PixelExpander.expand8(data, dataStart, dataEnd, scratchInts, 0, extent, rowWidth);
						srcPaletteOp.convertToBytes(scratchInts, 0, size, buffer, 0);
						break;
					}
					case 15: {
						if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
						PixelExpander.expand16(data, dataStart, dataEnd, scratchInts, 0, extent, rowWidth);
						srcRgb555Op.convertToBytes(scratchInts, 0, size, buffer, 0);
						break;
					}
					case 16: {
						if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
						PixelExpander.expand16(data, dataStart, dataEnd, scratchInts, 0, extent, rowWidth);
						srcRgb565Op.convertToBytes(scratchInts, 0, size, buffer, 0);
						break;
					}
					case 24: {
						if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
						PixelExpander.expand24(data, dataStart, dataEnd, scratchInts, 0, extent, rowWidth);
						srcRgb24Op.convertToBytes(scratchInts, 0, size, buffer, 0);
						break;
					}
					case 32: {
						if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
						// Every uncompressed 32-bit bitmap goes through AlphaConverter here and is
						// read top-down, whereas buildByteRasterScaled does so only when colorMode
						// is 4.
						byteBuffer = AlphaConverter.decodeToArgb(data, dataStart, dataEnd, scratchInts, 0, extent, rowWidth, height, false, byteBuffer);
						topDown = true;
						srcRgb24Op.convertToBytes(scratchInts, 0, size, buffer, 0);
						break;
					}
					default:
						throw new Error("unsupported color depth");
				}
				break;

			case 1: { // RLE
				if (buffer == null || buffer.length < targetSize) scratchBuffer = buffer = new byte[targetSize];
				if (scratchInts == null || scratchInts.length < size) scratchInts = new int[size];
				byteBuffer = RunLengthDecoder.decodeBitmap(data, dataStart, dataEnd, colorDepth, scratchInts, 0, extent, rowWidth, height, false, byteBuffer);
				topDown = false;
				srcRgb24Op.convertToBytes(scratchInts, 0, size, buffer, 0);
				break;
			}

			// Codec 2 gets the same Error as any unknown codec.
			case 2:
				throw new Error("unsupported codec " + codec);

			default:
				throw new Error("unsupported codec " + codec);
		}

		// Clip to the decoded bitmap and to the surface bounds
		int srcX = 0;
		int srcY = 0;
		if (copyWidth > width) copyWidth = width;
		if (copyHeight > height) copyHeight = height;
		if (destX < 0) { srcX = -destX; copyWidth += destX; destX = 0; }
		if (destY < 0) { srcY = -destY; copyHeight += destY; destY = 0; }
		if (destX + copyWidth > this.width) copyWidth = this.width - destX;
		if (destY + copyHeight > this.height) copyHeight = this.height - destY;
		if (copyWidth <= 0 || copyHeight <= 0) return;

		// Copy to output buffer
		int destStride = this.width;
		int destOffset = destY * destStride + destX;
		byte[] destination = pixels;
		int sourceOffset = 0;
		// For bottom-up data, reading starts at the last stored row and width turns negative, so a
		// larger srcY moves upward. For example, width 10, height 4, srcY 1 and srcX 2 give 30 -
		// 10 + 2 = 22, which is column 2 of the second row from the bottom.
		if (!topDown) {
			// Rows are stored bottom-up: start at the last row and walk upwards
			sourceOffset = width * (height - 1);
			width = -width;
		}
		sourceOffset += srcY * width + srcX;

		if (copyWidth > 32) {
			int rows = copyHeight;
			while (--rows >= 0) {
				System.arraycopy(buffer, sourceOffset, destination, destOffset, copyWidth);
				sourceOffset += width;
				destOffset += destStride;
			}
		} else {
			int rows = copyHeight;
			while (--rows >= 0) {
				RasterOps.copyBytes(buffer, sourceOffset, destination, destOffset, copyWidth);
				sourceOffset += width;
				destOffset += destStride;
			}
		}

		copyRect(destX, destY, copyWidth, copyHeight);
	}

	/**
	 * Builds a brush raster from pattern bits, reusing brushRef where it fits. Raw 1-bit templates
	 * are copied verbatim, 1- and 2-bit patterns become one index byte per pixel with rows
	 * flipped, and 8- to 32-bit data goes to createImage. lineSize serves as the read position in
	 * bits, not as a row length.
	 */
	@Override
	public Object createPolygon(int x, int y, int width, int height, int bpp,
			byte[] bits, int lineSize, boolean toggle, int[] doubleValues,
			Object brushRef, int[] ref) {

		// 1-bpp generated template — return raw bits directly
		if (bpp == 1 && doubleValues == null) {
			// The copy keeps rows padded to whole bytes; for example, width 10 and height 8 copy
			// 16 bytes starting at lineSize.
			int size = ((width + 7) >> 3) * height;
			byte[] buffer = (byte[]) brushRef;

			if (buffer == null || buffer.length != size) buffer = new byte[size];
			System.arraycopy(bits, lineSize, buffer, 0, size);
			return buffer;
		}

		// Expanded pixels — convert paletted bits to indexed bytes
		int size = width * height;
		// Here brushRef is reused whenever it is at least size long, unlike the exact-length rule
		// of the raw 1-bit path.
		byte[] buffer = (brushRef == null) ? new byte[size] : (byte[]) brushRef;
		if (buffer.length < size) buffer = new byte[size];

		if (bits != null) {
			switch (bpp) {
				case 1: {
					// The caller's two colors are saved before colorMap.convert rewrites
					// doubleValues in place, so ref reports the original colors while the pixels
					// hold mapped indices.
					int color0 = doubleValues[0];
					int color1 = doubleValues[1];
					if (exact) colorMap.convert(doubleValues, 0, 2);
					byte idx0 = (byte) doubleValues[0];
					byte idx1 = (byte) doubleValues[1];
					int toggledCount = 0;
					// Writing starts at the last row and steps back two rows after each one, so
					// source row 0 lands at the bottom. Each source row begins on a new byte,
					// because a byte is loaded at every row start.
					int offset = size - width;
					int skipCount = width << 1;
					int rows = height;

					while (--rows >= 0) {
						int cols = width;
						int srcBits = 0xFF000000 | (bits[lineSize++] & 0xFF);
						while (--cols >= 0) {
							if (srcBits >= 0) srcBits = 0xFF000000 | (bits[lineSize++] & 0xFF);
							if ((byte) srcBits < 0) {
								buffer[offset++] = idx1;
								toggledCount++;
							} else {
								buffer[offset++] = idx0;
							}
							srcBits <<= 1;
						}
						offset -= skipCount;
					}

					// When every pixel got the same color, ref[0] becomes 1 and ref[1] that
					// original color; a mixed pattern leaves ref untouched.
					if (toggledCount == 0) {
						ref[0] = 1;
						ref[1] = color0;
					} else if (toggledCount == size) {
						ref[0] = 1;
						ref[1] = color1;
					}
					break;
				}

				case 2: {
					// Four palette entries are mapped in place. Each byte holds four 2-bit
					// indices, most significant pair first, so width 6 takes one full byte plus 2
					// pixels from a second byte.
					if (exact) colorMap.convert(doubleValues, 0, 4);
					int offset = size - width;
					int skipCount = width << 1;
					int fullBytes = width >>> 2;
					int remainBytes = width & 3;
					int rows = height;

					while (--rows >= 0) {
						int cols;
						cols = fullBytes;
						while (--cols >= 0) {
							// value is a signed byte, but masking with 3 after each shift removes
							// the sign extension.
							int value = bits[lineSize++];
							buffer[offset++] = (byte) doubleValues[(value >> 6) & 3];
							buffer[offset++] = (byte) doubleValues[(value >> 4) & 3];
							buffer[offset++] = (byte) doubleValues[(value >> 2) & 3];
							buffer[offset++] = (byte) doubleValues[value & 3];
						}
						// A partial last byte is read from its top pairs, shifting left 2 bits per
						// pixel.
						if (remainBytes > 0) {
							int value = bits[lineSize++];
							cols = remainBytes;
							do {
								buffer[offset++] = (byte) doubleValues[(value >> 6) & 3];
								value <<= 2;
							} while (--cols > 0);
						}
						offset -= skipCount;
					}
					break;
				}

				case 8:
				case 15:
				case 16:
				case 24:
				case 32:
					// For indexed surface, reroute expanded pixels back through createImage
					return createImage(bits, lineSize, lineSize + size * ((bpp + 7) >> 3), width, height, bpp, buffer);

				default:
					throw new Error("not impl im_bpp=" + bpp);
			}
		}

		// If bits is null, the array is returned with whatever it already held.
		return buffer;
	}

	/**
	 * Expands a 1-bit mask to index bytes in two colors, with the same bottom-up row order and the
	 * same single-color report through ref as the 1-bit case of createPolygon. The target comes
	 * from bitmap when it has data of sufficient length.
	 */
	@Override
	public Object combinePatterns(Bitmap mask, int[] doubleValues, Bitmap bitmap, int[] ref) {
		int width = mask.getWidth();
		int height = mask.getHeight();
		int size = width * height;
		int targetSize = width * height;
		int index = 0;

		byte[] buffer;
		if (bitmap == null || !bitmap.hasData()) {
			buffer = new byte[targetSize];
		} else {
			buffer = (byte[]) bitmap.getData();
			if (buffer.length < targetSize) {
				buffer = new byte[targetSize];
			}
		}

		int color0 = doubleValues[0];
		int color1 = doubleValues[1];
		if (exact) colorMap.convert(doubleValues, 0, 2);

		byte[] bits = (byte[]) mask.getData();
		int offset = targetSize - width;
		int skipCount = width << 1;
		byte idx0 = (byte) doubleValues[0];
		byte idx1 = (byte) doubleValues[1];
		int toggledCount = 0;

		// height serves as the row counter here and ends negative; size was taken earlier for the
		// all-set test.
		while (--height >= 0) {
			int end = offset + width;
			int srcBits = 0xFF000000 | (bits[index++] & 0xFF);
			while (offset < end) {
				if (srcBits >= 0) srcBits = 0xFF000000 | (bits[index++] & 0xFF);
				if ((byte) srcBits < 0) {
					buffer[offset++] = idx1;
					toggledCount++;
				} else {
					buffer[offset++] = idx0;
				}
				srcBits <<= 1;
			}
			offset -= skipCount;
		}

		if (toggledCount == 0) {
			ref[0] = 1;
			ref[1] = color0;
		} else if (toggledCount == size) {
			ref[0] = 1;
			ref[1] = color1;
		}

		return buffer;
	}

	// ==================================================================
	// Pattern/brush methods
	// ==================================================================

	/**
	 * Prepare a tiled pixel buffer from a brush.  Handles alignment and
	 * edge tiling.  Sets {@link #tileWidth} and {@link #tileHeight} to the
	 * effective tile dimensions.  Returns the tiled pixel data.
	 */
	private byte[] prepareTile(int destX, int destY, int width, int height,
	                            Bitmap brush, int originX, int originY) {
		// Builds a tile for the target area with the brush phase already applied, returning the
		// brush data itself, tileBuffer or scratchBuffer; callers must treat the result as
		// read-only and use it before anything else reuses scratchBuffer.
		int bw = brush.getWidth();
		int bh = brush.getHeight();

		// Compute alignment offset
		int xOffset = (destX - originX) % bw;
		// The phase is (destX - originX) mod bw folded into 0..bw-1; for example, destX 2 and
		// originX 5 with bw 8 give -3, which becomes 5.
		if (xOffset < 0) xOffset += bw;
		int yOffset = (destY - originY) % bh;
		if (yOffset < 0) yOffset += bh;

		// Align brush and tile buffer
		int xTile = bw;
		int yTile = bh;
		byte[] pixels;

		// A zero phase uses the brush data directly; otherwise RasterOps.copyWrapped builds a
		// rotated copy in tileBuffer.
		if (xOffset != 0 || yOffset != 0) {
			pixels = tileBuffer;
			int size = bw * bh;
			if (pixels == null || pixels.length < size) tileBuffer = pixels = new byte[size];
			RasterOps.copyWrapped(pixels, 0, 0, bw, bh, bw, (byte[]) brush.getData(), 0, 0, bw, xOffset, yOffset);
		} else {
			pixels = (byte[]) brush.getData();
		}

		// Handle edge tiling
		if (width > bw) {
			xTile = width;
			yTile = height < bh ? height : bh;
			int size = xTile * yTile;
			byte[] scratch = scratchBuffer;
			if (scratch == null || scratch.length < size) scratchBuffer = scratch = new byte[size];
			RasterOps.tileRegion(scratch, 0, 0, xTile, yTile, xTile, pixels, 0, 0, bw, bh, bw);
			pixels = scratch;
		} else if ((height >> 2) > bh) {
			xTile = width < bw ? width : bw;
			yTile = height;
			int size = xTile * yTile;
			byte[] scratch = scratchBuffer;
			if (scratch == null || scratch.length < size) scratchBuffer = scratch = new byte[size];
			RasterOps.tileRegion(scratch, 0, 0, xTile, yTile, xTile, pixels, 0, 0, bw, bh, bw);
			pixels = scratch;
		}

		// Store tile dimensions for callers
		tileWidth = xTile;
		tileHeight = yTile;

		return pixels;
	}

	@Override
	public void fillPattern(int destX, int destY, int width, int height, int op,
			Bitmap brush, int originX, int originY) {
		// op is reduced by RasterOps.packRopIndex. A solid brush with result 0x0C is drawn as a
		// plain fill, which also reports the fill when ready is set.
		int rop2 = RasterOps.packRopIndex(op);

		if (brush.isSolid() && rop2 == 0x0C) {
			fillRectBlend(destX, destY, width, height, brush.getSolidColor(), true);
			return;
		}

		// Clip
		if (destX < clipLeft) { width -= clipLeft - destX; destX = clipLeft; }
		if (destY < clipTop) { height -= clipTop - destY; destY = clipTop; }
		if (destX + width - 1 > clipRight) width = clipRight - destX + 1;
		if (destY + height - 1 > clipBottom) height = clipBottom - destY + 1;
		if (width <= 0 || height <= 0) return;

		// 1-bpp brushes are not drawn here
		if (brush.getBitsPerPixel() == 1) return;

		int stride = width2;
		int bw = brush.getWidth();
		int bh = brush.getHeight();

		// Same phase computation as prepareTile, but the tiled blit receives the offsets instead
		// of a rotated copy.
		int xOffset = (destX - originX) % bw;
		if (xOffset < 0) xOffset += bw;
		int yOffset = (destY - originY) % bh;
		if (yOffset < 0) yOffset += bh;

		RasterOps.blitRopTiled(activeBuffer, destX, destY, width, height, stride,
				(byte[]) brush.getData(), 0, 0, bw, bh, bw, rop2, xOffset, yOffset);

		if (ready) copyRect(destX, destY, width, height);
	}

	/**
	 * Blits a region of a cached image into the active buffer through the
	 * ROP engine.
	 */
	@Override
	public void drawRaster(int destX, int destY, int width, int height, int op,
			CacheEntry brush, int originX, int originY) {
		// The order of clipping matters: right and bottom are clipped against the clip box, then
		// the size against the cached image (getKeyA by getKeyB), then left and top. The left and
		// top trims also shift the source origin, so destX -4 with clipLeft 0 moves originX right
		// by 4.
		if (destX + width - 1 > clipRight) width = clipRight - destX + 1;
		if (destY + height - 1 > clipBottom) height = clipBottom - destY + 1;

		int bw = brush.getKeyA();
		if (originX + width > bw) width = bw - originX;
		int bh = brush.getKeyB();
		if (originY + height > bh) height = bh - originY;

		if (destX < this.clipLeft) {
			int clip = this.clipLeft - destX;
			destX = this.clipLeft; originX += clip; width -= clip;
		}
		if (destY < clipTop) {
			int clip = clipTop - destY;
			destY = clipTop; originY += clip; height -= clip;
		}
		if (width <= 0 || height <= 0) return;

		// op is reduced by RasterOps.lowNibble before the blit; source rows use stride bw.
		int rop = RasterOps.lowNibble(op);
		RasterOps.blitRop(activeBuffer, destX, destY, width, height, width2,
				(byte[]) brush.getValue(), originX, originY, bw, rop);

		if (ready) copyRect(destX, destY, width, height);
	}

	/**
	 * Blits a region of a cached image combined with a tiled brush pattern
	 * into the active buffer.
	 */
	@Override
	public void drawRasterPattern(int destX, int destY, int width, int height, int op,
			CacheEntry brush, int originX, int originY, Bitmap mask, int maskX, int maskY) {
		if (destX + width - 1 > clipRight) width = clipRight - destX + 1;
		if (destY + height - 1 > clipBottom) height = clipBottom - destY + 1;

		int bw = brush.getKeyA();
		if (originX + width > bw) width = bw - originX;
		int bh = brush.getKeyB();
		if (originY + height > bh) height = bh - originY;

		if (destX < this.clipLeft) {
			int clip = this.clipLeft - destX;
			destX = this.clipLeft; originX += clip; width -= clip;
		}
		if (destY < clipTop) {
			int clip = clipTop - destY;
			destY = clipTop; originY += clip; height -= clip;
		}
		if (width <= 0 || height <= 0) return;
		// Masks of 1 bit per pixel are not drawn.
		if (mask.getBitsPerPixel() == 1) return;

		byte[] dest = activeBuffer;
		byte[] brushData = (byte[]) brush.getValue();
		// The tile size fields are read immediately, since the next prepareTile call overwrites
		// them.
		byte[] maskData = prepareTile(destX, destY, width, height, mask, maskX, maskY);
		int mw = tileWidth;
		int mh = tileHeight;

		// Draw in slices of at most one tile height
		int tmpHeight = destY;
		int tmpOriginY = originY;
		int heightLeft = height;
		int targetStride = width2;

		// Each slice advances the destination row and the brush origin by mh, while the mask is
		// read again from its row 0. The last slice is cut to the rows left, so height 20 with mh
		// 8 gives slices of 8, 8 and 4.
		while (heightLeft > 0) {
			int sliceHeight = heightLeft > mh ? mh : heightLeft;
			RasterOps.blitRopMasked(dest, destX, tmpHeight, width, sliceHeight, targetStride,
					brushData, originX, tmpOriginY, bw, maskData, 0, 0, mw, op);
			tmpHeight += mh;
			tmpOriginY += mh;
			heightLeft -= mh;
		}

		if (ready) copyRect(destX, destY, width, height);
	}

	/**
	 * Screen-to-screen blit: copies from the screen buffer into the active
	 * buffer through the ROP engine.
	 */
	@Override
	public void copyArea(int destX, int destY, int width, int height, int op, int srcX, int srcY) {
		// The destination is clipped to the clip box and the source to the screen raster, and each
		// trim moves the other rectangle by the same amount; for example, srcX -3 moves destX
		// right by 3 and shrinks width by 3. The source is pixels with stride width and the
		// destination is activeBuffer with stride width2.
		if (destX + width - 1 > clipRight) width = clipRight - destX + 1;
		if (destY + height - 1 > clipBottom) height = clipBottom - destY + 1;
		if (srcX + width > this.width) width = this.width - srcX;
		if (srcY + height > this.height) height = this.height - srcY;
		if (destX < this.clipLeft) { int diff = this.clipLeft - destX; destX = this.clipLeft; srcX += diff; width -= diff; }
		if (destY < clipTop) { int diff = clipTop - destY; destY = clipTop; srcY += diff; height -= diff; }
		if (srcX < 0) { int diff = -srcX; srcX = 0; destX += diff; width -= diff; }
		if (srcY < 0) { int diff = -srcY; srcY = 0; destY += diff; height -= diff; }
		if (width <= 0 || height <= 0) return;

		int rop = RasterOps.lowNibble(op);
		// For 0x0C while ready, the source area goes to ignoreRect before the blit, and the
		// destination goes to submitRectIgnoring afterwards with the source origin; other ops are
		// reported with copyRect.
		if (ready && rop == 0x0C) {
			ignoreRect(srcX, srcY, srcX + width - 1, srcY + height - 1);
		}
		RasterOps.blitRop(activeBuffer, destX, destY, width, height, width2,
				pixels, srcX, srcY, this.width, rop);

		if (ready) {
			if (rop == 0x0C) {
				submitRectIgnoring(destX, destY, destX + width - 1, destY + height - 1, srcX, srcY);
			} else {
				copyRect(destX, destY, width, height);
			}
		}
	}

	// ==================================================================
	// Line / ellipse drawing
	// ==================================================================

	@Override
	public void drawSolidLine(int startX, int startY, int endX, int endY, int color, int op) {
		// The clean fields hold the box reported after drawing. For axis-aligned lines they follow
		// the drawn span; for sloped lines they are the end points' box shortened by one step.
		byte[] dest = activeBuffer;
		int stride = width2;
		boolean solid = false;
		int cleanEndX = endX;
		int cleanStartX = startX;
		int cleanEndY = endY;
		int cleanStartY = startY;

		if (exact) {
			color = mapColor(color);
		}

		if (startX == endX) {
			// Vertical line
			if (startX < this.clipLeft || startX > clipRight) {
				return;
			}
			// The end point is excluded: a vertical line from y 10 to 20 covers 10..19, while one
			// from 20 down to 10 is swapped and covers 11..20.
			if (endY < startY) {
				int tmp = startY;
				startY = endY;
				endY = tmp;
				startY++;
				cleanStartY = startY;
				cleanEndY = endY;
			} else {
				endY--;
				cleanEndY--;
			}
			if (startY < clipTop) { startY = clipTop; cleanStartY = startY; }
			if (endY > clipBottom) { endY = clipBottom; cleanEndY = endY; }

			int index = startY * stride + startX;
			switch (op) {
				case 0x06: // XOR
					// XOR acts on the index bytes directly. Only 0x0C sets solid, so only that
					// case is reported as a one-color fill.
					while (startY <= endY) { dest[index] ^= color; index += stride; startY++; }
					break;
				case 0x0C: // Copy
					while (startY <= endY) { dest[index] = (byte) color; index += stride; startY++; }
					solid = true;
					break;
				default:
					// Other ops combine each old byte with the color through RasterOps.binaryRop.
					while (startY <= endY) { dest[index] = (byte) RasterOps.binaryRop(op, dest[index], color); index += stride; startY++; }
					break;
			}
		} else if (startY == endY) {
			// Horizontal line
			if (startY < clipTop || startY > clipBottom) {
				return;
			}
			// Same end-point exclusion as the vertical case, applied along x.
			if (endX < startX) {
				int tmp = startX;
				startX = endX;
				endX = tmp;
				startX++;
				cleanStartX = startX;
				cleanEndX = endX;
			} else {
				endX--;
				cleanEndX--;
			}
			if (startX < this.clipLeft) { startX = this.clipLeft; cleanStartX = startX; }
			if (endX > clipRight) { endX = clipRight; cleanEndX = endX; }

			// endIdx is inclusive, so lineWidth+1 bytes are written; if clipping leaves endX below
			// startX, nothing is written.
			int lineWidth = endX - startX;
			int startIdx = startY * stride + startX;
			int endIdx = startIdx + lineWidth;
			switch (op) {
				case 0x06: // XOR
					while (startIdx <= endIdx) { dest[startIdx] ^= color; startIdx++; }
					break;
				case 0x0C: // Copy
					while (startIdx <= endIdx) dest[startIdx++] = (byte) color;
					solid = true;
					break;
				default:
					while (startIdx <= endIdx) { dest[startIdx] = (byte) RasterOps.binaryRop(op, dest[startIdx], color); startIdx++; }
					break;
			}
		} else {
			// Sloped line
			int xStep = 1;
			int yStep = 0;
			// The reported box is shortened by one along x or along y, depending on what
			// RasterOps.isGreater returns for the two extents. The pixels themselves come from
			// RasterOps.drawLine, which gets the original end points and clips itself.
			if (RasterOps.isGreater(Math.abs(endX - startX), Math.abs(endY - startY))) {
				xStep = 0;
				yStep = 1;
			}

			// Reversed coordinates are ordered so that the clean start does not exceed the clean
			// end; for example, startX 20 and endX 5 with xStep 1 give a box from 6 to 20.
			if (startX > endX) {
				cleanStartX = endX + xStep;
				cleanEndX = startX;
			} else {
				cleanEndX -= xStep;
			}
			if (startY > endY) {
				cleanStartY = endY + yStep;
				cleanEndY = startY;
			} else {
				cleanEndY -= yStep;
			}

			RasterOps.drawLine(startX, startY, endX, endY, clipLeft, clipTop, clipRight, clipBottom, dest, stride, color, op, paletteSize);
		}

		if (ready) {
			if (solid) {
				// An empty span, for example one removed entirely by clipping, reports nothing.
				if (cleanStartX > cleanEndX || cleanStartY > cleanEndY) return;
				submitFill(cleanStartX, cleanStartY, cleanEndX, cleanEndY, color);
			} else {
				if (cleanStartX < clipLeft) cleanStartX = clipLeft;
				if (cleanStartY < clipTop) cleanStartY = clipTop;
				if (cleanEndX > clipRight) cleanEndX = clipRight;
				if (cleanEndY > clipBottom) cleanEndY = clipBottom;
				if (cleanStartX > cleanEndX || cleanStartY > cleanEndY) return;

				// Sloped lines drawn with 0x0C are reported with both the clipped box and the
				// original end points; other ops are reported as a plain rectangle.
				if (op == 0x0C) {
					submitLine(cleanStartX, cleanStartY, cleanEndX, cleanEndY, color, startX, startY, endX, endY);
				} else {
					submitRect(cleanStartX, cleanStartY, cleanEndX, cleanEndY);
				}
			}
		}
	}

	// ==================================================================
	// Save / restore and shape rendering
	// ==================================================================

	/**
	 * Saves the rectangle into the back buffer starting at {@code offset};
	 * parts outside the active buffer are filled with the clear color.
	 */
	@Override
	public void drawArea(int offset, int left, int top, int right, int bottom) {
		// Copies the inclusive rectangle from activeBuffer into backBuffer at offset, as rows of
		// the full requested width, filling parts beyond the buffer with zeroPixel. For example,
		// left -2 and right 5 give 8 bytes per row: 2 fill bytes, then 6 copied. backBuffer must
		// hold offset plus the full width times the full height.
		int stride = width2;
		int height = height2;
		int fullWidth = right - left + 1;

		int leftFill = 0;
		if (left < 0) {
			leftFill = -left;
			left = 0;
		}
		int topFill = 0;
		if (top < 0) {
			topFill = -top;
			top = 0;
		}
		int rightFill = 0;
		// The right edge is tested against width2 and the bottom against height2, the active
		// buffer's bounds, not the clip box.
		if (right >= stride) {
			rightFill = right - stride + 1;
			right = stride - 1;
		}
		int bottomFill = 0;
		if (bottom >= height) {
			bottomFill = bottom - height + 1;
			bottom = height - 1;
		}

		int rows = bottom - top + 1;
		int rowLength = right - left + 1;
		byte[] source = activeBuffer;
		byte[] saved = this.backBuffer;
		int currentFetchPosition = top * stride + left;
		int lineLength = fullWidth;
		int fill = zeroPixel;

		// Rows above the buffer are saved as whole rows of fill before the copied rows, and rows
		// below it after them, so the saved block keeps a stride of fullWidth.
		for (; topFill > 0; topFill--) {
			RasterOps.fillBytes(saved, offset, lineLength, fill);
			offset += lineLength;
		}

		int leftLength = leftFill;
		int rightLength = rightFill;

		while (--rows >= 0) {
			if (leftFill > 0) {
				RasterOps.fillBytes(saved, offset, leftLength, fill);
				offset += leftLength;
			}
			System.arraycopy(source, currentFetchPosition, saved, offset, rowLength);
			currentFetchPosition += stride;
			offset += rowLength;
			if (rightFill > 0) {
				RasterOps.fillBytes(saved, offset, rightLength, fill);
				offset += rightLength;
			}
		}

		for (; bottomFill > 0; bottomFill--) {
			RasterOps.fillBytes(saved, offset, lineLength, fill);
			offset += lineLength;
		}
	}

	/**
	 * Restores a rectangle saved by {@link #drawSolidRect} from the back
	 * buffer, clipped to the active bounds.
	 */
	@Override
	public void fillArea(int offset, int left, int top, int right, int bottom) {

		// stride is the saved width, matching drawArea's row length for the same rectangle, so
		// left or top clipping only advances offset within the saved block. For example, a block
		// 10 wide with its top 2 rows above clipTop starts reading 20 bytes in.
		int stride = right - left + 1;

		// Clip source
		if (left < this.clipLeft) {
			offset += this.clipLeft - left;
			left = this.clipLeft;
		}
		if (top < clipTop) {
			offset += (clipTop - top) * stride;
			top = clipTop;
		}
		// Right and bottom clipping only shortens the rows and the row count; the source stride
		// stays the saved width.
		if (right > clipRight) right = clipRight;
		if (bottom > clipBottom) bottom = clipBottom;

		if (left > right || top > bottom) return;
		int rows = bottom - top + 1;
		byte[] src = backBuffer;
		byte[] dest = activeBuffer;
		int destStart = top * width2 + left;
		int rowLen = right - left + 1;
		int srcStride = stride;

		while (--rows >= 0) {
			System.arraycopy(src, offset, dest, destStart, rowLen);
			offset += srcStride;
			destStart += width2;
		}

		// The area is reported as changed only when the screen is the target.
		if (ready) submitRect(left, top, right, bottom);
	}

	@Override
	public void fillShape(int startX, int startY, int endX, int endY, int color, int op) {

		if (exact) {
			color = mapColor(color);
		}

		// RasterOps.drawEllipse clips the filled ellipse itself; the bounding box is clipped
		// separately only for the report.
		RasterOps.drawEllipse(startX, startY, endX, endY, clipLeft, clipTop, clipRight, clipBottom, activeBuffer, width2, color, op, true, paletteSize);

		if (ready) {
			if (startX < clipLeft) startX = clipLeft;
			if (startY < clipTop) startY = clipTop;
			if (endX > clipRight) endX = clipRight;
			if (endY > clipBottom) endY = clipBottom;
			if (startX > endX || startY > endY) return;
			submitRect(startX, startY, endX, endY);
		}
	}

	@Override
	public void drawShape(int left, int top, int right, int bottom, int color, int op) {

		if (exact) {
			color = mapColor(color);
		}

		// Same as fillShape but passes false to drawEllipse; the whole clipped bounding box is
		// reported.
		RasterOps.drawEllipse(left, top, right, bottom, clipLeft, clipTop, clipRight, clipBottom, activeBuffer, width2, color, op, false, paletteSize);

		if (ready) {
			if (left < clipLeft) left = clipLeft;
			if (top < clipTop) top = clipTop;
			if (right > clipRight) right = clipRight;
			if (bottom > clipBottom) bottom = clipBottom;
			if (left > right || top > bottom) return;
			submitRect(left, top, right, bottom);
		}
	}

	@Override
	public void drawPatternRect(int x, int y, int right, int bottom, int op, Bitmap brush, int originX, int originY) {

		// A solid brush goes to fillShape with the brush's color and the same op.
		if (brush.isSolid()) {
			fillShape(x, y, right, bottom, brush.getSolidColor(), op);
			return;
		}

		// The tile spans the full rectangle width but only one brush height, so for a positive
		// brush height prepareTile's tall-tile branch is not taken here.
		byte[] tile = prepareTile(x, y, right - x + 1, brush.getHeight(), brush, originX, originY);
		int tw = tileWidth;
		int th = tileHeight;

		// tileRect gets the unclipped corners and clips against the box itself.
		RasterOps.tileRect(x, y, right, bottom, clipLeft, clipTop, clipRight, clipBottom, activeBuffer, width2, tile, tw, th, op, paletteSize);

		if (ready) {
			if (x < clipLeft) x = clipLeft;
			if (y < clipTop) y = clipTop;
			if (right > clipRight) right = clipRight;
			if (bottom > clipBottom) bottom = clipBottom;
			if (x > right || y > bottom) return;
			submitRect(x, y, right, bottom);
		}
	}

	/**
	 * points hold relative steps added to a running position that starts at the origin. For
	 * example, origin (10, 10) with steps (5, 0) and (0, 5) gives vertices (10, 10), (15, 10) and
	 * (15, 15), and a box from 10 to 15 on both axes.
	 */
	@Override
	public void fillPolygon(int originX, int originY, Span[] points, int pointCount,
			int color, int op, int fillMode) {

		int dx = originX;
		int dy = originY;
		int numPoints = pointCount + 1;
		int startX = originX;
		int startY = originY;
		int endX = originX;
		int endY = originY;

		// Vertices are stored as interleaved x, y pairs in the shared scratchInts, origin first,
		// so the array needs 2*(pointCount+1) entries.
		if (scratchInts == null || scratchInts.length < (numPoints << 1)) scratchInts = new int[numPoints << 1];
		int[] xValues = scratchInts;
		int index = 0;

		xValues[index++] = originX;
		xValues[index++] = originY;

		for (int i = 0; i < pointCount; i++) {
			Span point = points[i];
			dx += point.getStart();
			dy += point.getEnd();

			if (dx < startX) startX = dx;
			if (dx > endX) endX = dx;
			if (dy < startY) startY = dy;
			if (dy > endY) endY = dy;

			xValues[index++] = dx;
			xValues[index++] = dy;
		}
		// From here on, pointCount also counts the origin vertex.
		pointCount++;

		// Clip bounds
		if (startX < clipLeft) startX = clipLeft;
		if (startY < clipTop) startY = clipTop;
		if (endX > clipRight) endX = clipRight;
		if (endY > clipBottom) endY = clipBottom;
		if (startX > endX || startY > endY) return;

		// intersections is allocated fresh on each call, with pointCount+1 slots for each row of
		// the clipped box; edges are clipped to the rows from startY to endY.
		int[] intersections = new int[((endY - startY) + 1) * (pointCount + 1)];
		RasterOps.clipPolygonEdges(clipTop, clipBottom, xValues, pointCount, intersections, startY, endY);

		if (exact) {
			color = mapColor(color);
		}
		// The mapped color, op and fillMode go to RasterOps.fillRuns together with the per-row
		// data and the clip's left and right columns; the reported area is the clipped bounding
		// box.
		RasterOps.fillRuns(intersections, startY, endY, pointCount, clipLeft, clipRight, activeBuffer, width2, color, op, fillMode, paletteSize);

		if (ready) {
			submitRect(startX, startY, endX, endY);
		}
	}

	@Override
	public void fillPolygonPattern(int originX, int originY, Span[] points, int pointCount,
			int op, int fillMode, Bitmap brush, int brushOriginX, int brushOriginY) {

		// A solid brush takes the plain polygon path with the brush's color.
		if (brush.isSolid()) {
			fillPolygon(originX, originY, points, pointCount, brush.getSolidColor(), op, fillMode);
			return;
		}

		int dx = originX;
		int dy = originY;
		int numPoints = pointCount + 1;
		int startX = originX;
		int endX = originX;
		int startY = originY;
		int endY = originY;

		if (scratchInts == null || scratchInts.length < (numPoints << 1)) scratchInts = new int[numPoints << 1];
		int[] xValues = scratchInts;
		int index = 0;

		xValues[index++] = originX;
		xValues[index++] = originY;

		for (int i = 0; i < pointCount; i++) {
			Span point = points[i];
			dx += point.getStart();
			dy += point.getEnd();

			// Here endX tracks the smallest x and startX the largest, so w is the polygon's width;
			// x values 3 and 9 give w 7.
			if (dx < endX) endX = dx;
			if (dx > startX) startX = dx;
			if (dy < startY) startY = dy;
			if (dy > endY) endY = dy;

			xValues[index++] = dx;
			xValues[index++] = dy;
		}
		pointCount++;

		int w = startX - endX + 1;
		// The tile is aligned at the unclipped top-left corner of the bounding box, (endX,
		// startY), and blendRuns receives the same corner as the tile origin.
		byte[] tile = prepareTile(endX, startY, w, brush.getHeight(), brush, brushOriginX, brushOriginY);
		int tw = tileWidth;
		int th = tileHeight;

		int left = endX;
		int right = startX;
		int top = startY;
		int bottom = endY;

		// Clip bounds
		if (left < clipLeft) left = clipLeft;
		if (top < clipTop) top = clipTop;
		if (right > clipRight) right = clipRight;
		if (bottom > clipBottom) bottom = clipBottom;
		if (left > right || top > bottom) return;

		int[] intersections = new int[((bottom - top) + 1) * (pointCount + 1)];
		RasterOps.clipPolygonEdges(clipTop, clipBottom, xValues, pointCount, intersections, top, bottom);
		RasterOps.blendRuns(intersections, top, bottom, pointCount, clipLeft, clipRight, activeBuffer, width2, tile, tw, th, endX, startY, op, fillMode, paletteSize);

		if (ready) {
			submitRect(left, top, right, bottom);
		}
	}

	// ==================================================================
	// blitRegion helpers
	// ==================================================================

	/**
	 * Blit decoded bitmap data: alpha-blended when flag 4 is set, copied
	 * with a transparent color when flag 8 is set, otherwise copied as is.
	 */
	@Override
	protected void blitRegion(int destX, int destY, int width, int height,
			Object data, int srcXOffset, int srcYOffset, int srcLineSize,
			int flags, int transparentColor) {

		byte[] dest = activeBuffer;
		int destStride = width2;

		// Flag 4 is tested first, so it wins when both 4 and 8 are set; in that case data is an
		// int array, and in every other case it is a byte array of indices.
		if ((flags & 4) != 0) {
			// 32bpp + alpha: blend requires reading destination first
			int[] src = (int[]) data;
			int[] row = colorTable;
			// colorTable is a grow-only row buffer shared with blitRegionTransformed.
			if (row == null || row.length < width) colorTable = row = new int[width];
			int w = width;
			int xstride = destStride;
			int lastLine = destY + height;
			int ptr = destY * xstride + destX;
			int srcPos = srcYOffset * srcLineSize + srcXOffset;
			PixelConverter ip = palette;
			PixelConverter ctx = srcRgb24Op;

			for (int line = destY; line < lastLine; line++) {
				int srcI = ptr;
				int destI = ptr + w;
				int j = 0;
				while (srcI < destI) row[j++] = dest[srcI++] & 0xFF;
				// Each destination row is widened to ints, converted by palette, and then treated
				// as 0xRRGGBB values for the blend.
				ip.convert(row, 0, width);

				int idx = srcPos;
				int limit = srcPos + width;
				j = 0;
				while (idx < limit) {
					int argb = src[idx++];
					int alpha = (argb & 0xFF000000) >>> 24;
					// Alpha 255 replaces the pixel, alpha 0 keeps the destination, and anything
					// else mixes each channel with integer division. For example, alpha 128 with
					// source red 255 and destination red 0 gives 0*127/255 + 255*128/255 = 128.
					if (alpha == 0xFF) {
						row[j] = argb;
					} else if (alpha != 0) {
						int sr = (argb & 0xFF0000) >>> 16;
						int sg = (argb & 0xFF00) >>> 8;
						int sb = (argb & 0xFF) >>> 0;
						int rgb = row[j];
						int dr = (rgb & 0xFF0000) >>> 16;
						int dg = (rgb & 0xFF00) >>> 8;
						int db = (rgb & 0xFF) >>> 0;
						int inv = 0xFF - alpha;
						row[j] = ((dr * inv / 0xFF + sr * alpha / 0xFF) << 16) |
						          ((dg * inv / 0xFF + sg * alpha / 0xFF) << 8) |
						          ((db * inv / 0xFF + sb * alpha / 0xFF) << 0);
					}
					j++;
				}

				// The blended row is narrowed by srcRgb24Op and written back at ptr, the row's
				// first pixel; ptr and srcPos then advance one row each.
				ctx.convertToBytes(row, 0, width, dest, ptr);
				ptr += xstride;
				srcPos += srcLineSize;
			}

		} else if ((flags & 8) != 0) {
			// Transparent: skip copy for transparent-color pixels
			RasterOps.copyMasked(dest, destX, destY, width, height, destStride,
					(byte[]) data, srcXOffset, srcYOffset, srcLineSize,
					transparentColor, paletteMax);
		} else {
			// Opaque: plain copy
			RasterOps.blitRop(dest, destX, destY, width, height, destStride,
					(byte[]) data, srcXOffset, srcYOffset, srcLineSize, 0x0C);
		}
	}

	/**
	 * Tiled copy of decoded bitmap data starting at the given pattern
	 * origin; the same flags as {@link #blitRegion} apply.
	 */
	@Override
	protected void blitRegionTransformed(int destX, int destY, int width, int height,
			Object data, int srcXOffset, int srcYOffset, int srcWidth, int srcHeight,
			int srcLineSize, int patternOriginX, int patternOriginY,
			int flags, int transparentColor) {

		// Fills the destination by repeating the srcWidth by srcHeight source block, starting at
		// the pattern origin inside it. Flag 4 blends 32-bit ARGB as in blitRegion; the other
		// cases pass the origin and the block size to RasterOps helpers.
		byte[] dest = activeBuffer;
		int destStride = width2;

		if ((flags & 4) != 0) {
			// 32bpp + alpha: blend requires reading destination first
			int[] src = (int[]) data;
			int[] row = colorTable;
			if (row == null || row.length < width) colorTable = row = new int[width];
			int rowLen = width;
			int stride = destStride;
			int y = destY;
			int yMax = destY + height;
			int ptr = destY * stride + destX;
			int baseSrcIdx = srcYOffset * srcLineSize + srcXOffset;
			// The source starts patternOriginY rows into the block and wraps to its first row
			// after srcHeight rows. For example, srcHeight 4 and patternOriginY 3 read rows 3, 0,
			// 1, 2, 3 for five destination rows.
			int srcIdx = baseSrcIdx + patternOriginY * srcLineSize;
			int srcEnd = baseSrcIdx + srcHeight * srcLineSize;
			PixelConverter ip = palette;
			PixelConverter ctx = srcRgb24Op;

			while (y < yMax) {
				int srcI = ptr;
				int destI = ptr + rowLen;
				int j = 0;
				while (srcI < destI) row[j++] = dest[srcI++] & 0xFF;
				ip.convert(row, 0, width);

				int idx = srcIdx + patternOriginX;
				// Each row starts at column patternOriginX and runs to the source edge, then
				// repeats full srcWidth runs from column 0, each cut to the pixels still needed.
				// For example, srcWidth 4, patternOriginX 3 and width 6 take columns 3, 0, 1, 2,
				// 3, 0.
				int copyAmount = srcWidth - patternOriginX;
				j = 0;
				int amount = width;
				while (j < amount) {
					int limit = idx + copyAmount;
					// Never produce more pixels than the row holds
					if (limit - idx > amount - j) limit = idx + (amount - j);
					while (idx < limit) {
						int argb = src[idx++];
						int alpha = (argb & 0xFF000000) >>> 24;
						if (alpha == 0xFF) {
							row[j] = argb;
						} else if (alpha != 0) {
							int sr = (argb & 0xFF0000) >>> 16;
							int sg = (argb & 0xFF00) >>> 8;
							int sb = (argb & 0xFF) >>> 0;
							int rgb = row[j];
							int dr = (rgb & 0xFF0000) >>> 16;
							int dg = (rgb & 0xFF00) >>> 8;
							int db = (rgb & 0xFF) >>> 0;
							int inv = 0xFF - alpha;
							row[j] = ((dr * inv / 0xFF + sr * alpha / 0xFF) << 16) |
							          ((dg * inv / 0xFF + sg * alpha / 0xFF) << 8) |
							          ((db * inv / 0xFF + sb * alpha / 0xFF) << 0);
						}
						j++;
					}
					// After the first run, every run restarts at the row's first column with the
					// full source width.
					copyAmount = srcWidth;
					idx = srcIdx;
				}

				ctx.convertToBytes(row, 0, width, dest, ptr);
				ptr += stride;
				srcIdx += srcLineSize;
				y++;
				// Wrapping is tested after each row, so the source never reads rows at or past
				// srcHeight within the block.
				if (srcIdx >= srcEnd) srcIdx = baseSrcIdx;
			}

		} else if ((flags & 8) != 0) {
			// Without flag 4, the transparent and opaque helpers receive the same source size and
			// pattern origin, plus transparentColor and paletteMax in the flag 8 case.
			RasterOps.blitRopTransparent(
					dest, destX, destY, width, height, destStride,
					(byte[]) data, srcXOffset, srcYOffset, srcWidth, srcHeight,
					srcLineSize, transparentColor, paletteMax,
					patternOriginX, patternOriginY);
		} else {
			RasterOps.blitRopTiled(
					dest, destX, destY, width, height, destStride,
					(byte[]) data, srcXOffset, srcYOffset, srcWidth, srcHeight,
					srcLineSize, 0x0C, patternOriginX, patternOriginY);
		}
	}

	// ==================================================================
	// Shared helpers
	// ==================================================================

	@Override
	protected Object createBuffer(int width, int height) {
		// Returns the shared scratchBuffer itself, grown only and never cleared here, so it may
		// hold earlier data; a later drawBitmap, drawBitmapEx, buildByteRasterScaled or
		// prepareTile call may overwrite it.
		byte[] buf = scratchBuffer;
		int size = width * height;
		if (buf == null || buf.length < size) scratchBuffer = buf = new byte[size];
		return buf;
	}

}
