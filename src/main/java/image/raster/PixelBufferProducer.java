/*
 * Renders glyphs into a pixel buffer whose element kind is chosen by bufferType, including
 * nine-slice stretching of bordered glyphs. drawGlyphs narrows the shared clip fields to each
 * target rect, renderNineSlice cuts the glyph into up to nine parts, and drawGlyphRunPart sends
 * each part to an unscaled copy, a tiled fill or a resample. drawClipped, drawTiledOffset and
 * drawScaledImage trim against the clip fields and then either hand the result to the abstract
 * blit methods or write into pixelBuffer or rawBuffer, depending on clipping. Resampling runs the
 * source through a MemoryImageSource, ClippedAreaScaleFilter and a PixelBufferConsumer.
 */
package image.raster;

import app.io.PixelConverter;
import app.io.CoreUtils;
import app.io.PixelFormat;
import hob.rdp.AlphaConverter;
import hob.rdp.Bitmap;
import hob.rdp.DisplayDriver;
import hob.rdp.FrameEncoder;
import hob.rdp.Glyph;
import hob.rdp.GlyphRect;
import hob.image.PixelExpander;
import app.view.render.DisplaySink;
import app.view.render.ScreenUpdater;
import app.view.render.core.PixelFormats;

import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

public abstract class PixelBufferProducer
	extends ScreenUpdater
{
	/**
	 * Selects the pixel array kind, 0 byte, 1 short, 2 packed 3-byte, 3 int; pixelSize holds its
	 * bytes per pixel, and the constructor rejects any other kind.
	 */
	private int bufferType;
	private int pixelSize;
	/**
	 * Set in initPalette from the selected format: the alpha mask, and the combined mask for
	 * palette formats or the RGB mask otherwise.
	 */
	protected int paletteSize;
	protected int paletteMax;

	/**
	 * Scratch shared by createGlyph and drawScaledImage; it is only replaced when shorter than
	 * needed, so it may be longer than the current use.
	 */
	protected int[] scratchInts;

	protected PixelConverter palette;

	/**
	 * When true, draw methods pass their clipped result to blitRegion or blitRegionTransformed;
	 * when false they write straight into pixelBuffer or rawBuffer. drawGlyphs sets it to true.
	 */
	private boolean clipping;

	private int bufferWidth;
	private int bufferHeight;

	/**
	 * pixelBuffer is the target for int ARGB sources (flag 4); rawBuffer is cast to the array kind
	 * given by bufferType.
	 */
	private int[] pixelBuffer;
	private Object rawBuffer;

	/**
	 * Output pair of splitFloor and splitCeil: [0] source pixels, [1] target pixels.
	 */
	private final int[] scratchOffsets;

	protected int[] colorTable;

	private ColorModel defaultModel;
	private ColorModel colorModel;
	/**
	 * Wraps one glyph source; drawGlyphs clears it, so scaled parts within one call share it and
	 * the next call builds a new one.
	 */
	private MemoryImageSource imageSource;
	/**
	 * Built on the first scaled draw and kept: directFilter for ARGB sources, indexedFilter for
	 * the screen format.
	 */
	private PixelBufferConsumer directFilter;
	private PixelBufferConsumer indexedFilter;

	/**
	 * Scratch passed to AlphaConverter and replaced by whatever it returns.
	 */
	protected byte[] byteBuffer;

	protected PixelBufferProducer(DisplaySink sink,
	                              FrameEncoder encoder,
	                              int width,
	                              int height,
	                              int depth,
	                              int bufferType)
	{
		super(sink, encoder, width, height, depth);

		this.bufferType = bufferType;

		this.scratchOffsets = new int[2];

		// Bytes per pixel: kind 0 gives 1, 1 gives 2, 2 gives 3, 3 gives 4.
		switch (this.bufferType)
		{
		case 0:
			this.pixelSize = 1;
			break;
		case 1:
			this.pixelSize = 2;
			break;
		case 2:
			this.pixelSize = 3;
			break;
		case 3:
			this.pixelSize = 4;
			break;
		default:
			throw new IllegalArgumentException("Unsupported buffer type " + this.bufferType);
		}

		// Finds the kind the colour depth needs; if this buffer's kind is smaller, a fixed format
		// matching its pixel size replaces the depth's own format.
		int neededType = PixelFormats.bufferTypeFor(depth, this.bufferType == 3);

		PixelFormat format = PixelFormats.formatFor(depth, neededType);

		if (bufferType < neededType && format != null)
		{
			switch (this.bufferType)
			{
			case 0:
				format = PixelFormats.PALETTE_FORMAT;
				break;
			case 1:
				format = PixelFormats.RGB565;
				break;
			case 2:
				format = PixelFormats.RGB24Copy;
				break;
			case 3:
				format = PixelFormats.ARGB32;
				break;
			}
		}

		// The sink picks the format it will use, and the palette and masks are built from that
		// choice rather than from the request.
		if (format != null) initPalette(this.sink.selectFormat(format));

		PixelFormat sinkPalette = sink.getSurface();
		if (sinkPalette != null) setDerivedConverters(sinkPalette, this.bufferType == 3);
	}

	private void initPalette(PixelFormat format)
	{
		// Reads the converter from opaque RGB24 and both masks from the format the sink accepted.
		super.setPalette(format, this.bufferType == 3, format);

		this.palette = PixelFormats.RGB24Opaque.findConverter(format);

		this.paletteSize = format.getAlphaMask();
		this.paletteMax = format.isPalette() ? format.getCombinedMask() : format.getRgbMask();
	}

	protected void setColorTable(int[] colors)
	{
		// In colour mode 0 the table becomes a 256-entry palette format over opaque RGB24, offered
		// to the sink like the constructor's format; derived converters are set only if
		// sourceFormat is still null.
		if (this.colorMode == 0)
		{
			PixelFormat format = new PixelFormat(PixelFormats.RGB24Opaque, colors, 0, 256);

			initPalette(sink.selectFormat(format));

			if (this.sourceFormat == null)
				setDerivedConverters(sink.getSurface(), this.bufferType == 3);
		}

		super.setColorTable(colors);
	}

	@Override
	public int getDepth()
	{
		int depth = super.getDepth();

		// Byte and int buffers report the depth with its lowest bit set.
		if (this.bufferType == 0 || this.bufferType == 3)
			depth |= 1;

		return depth;
	}

	@Override
	public int getWidth() { return this.pixelSize; }

	@Override
	public int lookupKeyIndex(byte[] key, byte[][] attributes)
	{
		int index = -1;

		// Only a key equal byte for byte to SEED_A maps to index 1; any other key gives -1, and
		// attributes are not read.
		if (CoreUtils.bytesEqual(key, DisplayDriver.SEED_A)) index = 1;

		return index;
	}

	@Override
	public Object createBrush(int[] bytes)
	{
		int count = bytes.length;
		int[] brush = new int[count];

		// Copies into a new array, so the brush does not share the caller's array.
		for (int i = 0; i < count; i++)
			brush[i] = bytes[i];

		return brush;
	}

	@Override
	public void selectBrush(Object brush) {}

	@Override
	public void selectImage(Object brush)
	{
		int count = 0;

		setColorTable((int[]) brush);

		if (count == 0 && this.screenFormat != null)
			this.sink.drawRegion(getCursor(), this.width, this.height);
	}

	@Override
	public void freeBitmap(Object bitmap) {}

	@Override
	public void freeImage(Object image) {}

	@Override
	public void selectBitmap(Object cursor) {}

	@Override
	public void releasePattern(Bitmap bitmap) {}

	@Override
	public Object putImage(int originX, int originY, byte[] scale, int width, int height, Object image, int attributes)
	{
		byte[] pixels;

		pixels = (byte[]) image;
		if (pixels == null || pixels.length != height) pixels = new byte[height];

		for (int y = 0; y < height; y++)
			pixels[y] = scale[width++];

		return pixels;
	}

	/**
	 * Copies the overlapping min width by min height in reverse row order, flipping the image
	 * vertically. A 4x3 source into a 2x5 target copies 2 columns: source row 2 to target offset
	 * 0, row 1 to 2, row 0 to 4; target rows 3 and 4 keep their contents.
	 */
	protected static void copyScanlines(int[] src, int srcWidth, int srcHeight, int[] dst, int dstWidth, int dstHeight)
	{
		int width, height;
		int offset;
		int dstOffset;

		width = srcWidth < dstWidth ? srcWidth : dstWidth;
		height = srcHeight < dstHeight ? srcHeight : dstHeight;

		offset = srcWidth * srcHeight;
		dstOffset = 0;
		for (int y = height; --y >= 0;)
		{
			offset -= srcWidth;
			System.arraycopy(src, offset, dst, dstOffset, width);
			dstOffset += dstWidth;
		}
	}

	protected abstract Object buildByteRaster(byte[] scale, int scaleOffset, int scaleStride, int scaleWidth, int scaleHeight, int targetWidth, int targetHeight, int depth, Object target);

	protected abstract Object buildByteRasterScaled(byte[] scale, int scaleOffset, int scaleStride, int scaleWidth, int scaleHeight, int targetWidth, int targetHeight, int pixelCount, int depth, int buffer, Object target);

	@Override
	public Object createGlyph(int depth, int targetWidth, int targetHeight, int flags, byte[] scale, int maskOffset, int maskStride, Glyph glyph)
	{
		Object source;

		int maxWidth, maxHeight;
		int targetPixels;
		int area;
		int j;

		// Glyph flag 4 builds a 32-bit ARGB array the size of the glyph; any depth other than 32
		// throws an Error.
		if ((glyph.getFlags() & 4) != 0)
		{
			targetPixels = targetWidth * targetHeight;

			area = targetPixels;
			maxWidth = glyph.getWidth();
			maxHeight = glyph.getHeight();

			int[] result;

			switch (depth)
			{
			case 32:
				result = new int[maxWidth * maxHeight];

				// Bit 1 of flags decodes the target-sized mask first and then crops it into the
				// glyph-sized array; otherwise expand32 writes straight into it with both sizes
				// given.
				if ((flags & 1) != 0)
				{
					if (this.colorMode == 4)
					{
						this.byteBuffer = AlphaConverter.decodeToArgbRegion(scale, maskOffset, maskStride, targetWidth, targetHeight, true, this.byteBuffer, result, maxWidth, maxHeight);
					}
					else
					{
						int[] buffer = this.scratchInts;

						// scratchInts grows to targetWidth x targetHeight when too short and is
						// otherwise reused.
						if (buffer == null || buffer.length < targetPixels) this.scratchInts = buffer = new int[targetPixels];

						PixelExpander.expand32(scale, maskOffset, maskStride, buffer, 0, area, targetWidth);
						// copyScanlines also flips the rows, so the last decoded row becomes the
						// first row of result.
						copyScanlines(buffer, targetWidth, targetHeight, result, maxWidth, maxHeight);
					}
				}
				else
				{
					PixelExpander.expand32(scale, maskOffset, maskStride, result, 0, maxWidth, maxHeight, targetWidth, targetHeight);
				}

				// undo premultiplied alpha
				for (j = 0; j < result.length; j++)
				{
					int color = result[j];
					int alpha = (color & 0xff000000) >>> 24;

					if (alpha != 0xff)
					{
						// Each channel is divided back by alpha: red 64 at alpha 128 becomes
						// 64*255/128 = 127; fully transparent pixels become 0 and opaque ones are
						// left as they are.
						if (alpha == 0)
							color = 0;
						else
							color = (((((color & 0xff0000) >>> 16) * 255 / alpha) << 16) |
									 (((((color & 0x00ff00) >>> 8) * 255 / alpha) << 8)) |
									 (((((color & 0x0000ff) >>> 0) * 255 / alpha) << 0)) |
									 (alpha << 24));

						result[j] = color;
					}
				}

				source = result;
				break;
			default:
				throw new Error("not supported");
			}
		}
		else
		{
			source = glyph.getSource();
			// An int[] source is passed on as the reuse target only for buffer kind 3; otherwise
			// null is passed.
			if (this.bufferType != 3 && glyph.getSource() instanceof int[]) source = null;

			// Bit 1 of flags picks the scaled builder, which also gets the target pixel count.
			if ((flags & 1) != 0)
			{
				source = buildByteRasterScaled(scale, maskOffset, maskStride, glyph.getWidth(), glyph.getHeight(), targetWidth, targetHeight, targetWidth * targetHeight, depth, 0, source);
			}
			else
			{
				source = buildByteRaster(scale, maskOffset, maskStride, glyph.getWidth(), glyph.getHeight(), targetWidth, targetHeight, depth, source);
			}
		}

		return source;
	}

	@Override
	public final void drawGlyphs(Glyph glyph,
	                             int originX, int originY, int clipLeft, int clipTop, int clipRight, int clipBottom, int boxWidth, int boxHeight,
	                             GlyphRect[] rects, int count)
	{
		GlyphRect rect;
		int rectLeft, rectTop, rectRight, rectBottom;
		int destLeft, destTop, destRight, destBottom;

		// Clearing the cached image source makes the first scaled part below wrap this glyph's
		// source.
		this.imageSource = null;

		// save the current clip, each rect narrows it for one pass
		rectLeft = this.clipLeft;
		rectTop = this.clipTop;
		rectRight = this.clipRight;
		rectBottom = this.clipBottom;

		this.clipping = true;

		for (int i = 0; i < count; i++)
		{
			rect = rects[i];
			destLeft = rect.getX();
			destTop = rect.getY();
			destRight = destLeft + rect.getWidth() - 1;
			destBottom = destTop + rect.getHeight() - 1;

			// rects are inclusive, clamp them to the surface
			if (destLeft < 0) destLeft = 0;
			if (destRight >= this.width2) destRight = this.width2 - 1;
			if (destLeft > destRight) continue;
			if (destTop < 0) destTop = 0;
			if (destBottom >= this.height2) destBottom = this.height2 - 1;
			if (destTop > destBottom) continue;

			this.clipLeft = destLeft;
			this.clipTop = destTop;
			this.clipRight = destRight;
			this.clipBottom = destBottom;

			// The unqualified clip names are this method's parameters, not the fields: clipLeft
			// and clipTop give the inclusive source corner, clipRight and clipBottom the
			// destination origin, and each box size minus that origin plus one the destination
			// size.
			renderNineSlice(glyph, originX, originY, clipLeft, clipTop, clipRight, clipBottom, boxWidth - clipRight + 1, boxHeight - clipBottom + 1);

			// Restores the saved clip, so the next rect narrows the original clip and not this
			// one.
			this.clipLeft = rectLeft;
			this.clipTop = rectTop;
			this.clipRight = rectRight;
			this.clipBottom = rectBottom;

			// The clamped rect is submitted only when isReady() is true.
			if (isReady()) submitRect(destLeft, destTop, destRight, destBottom);
		}
	}

	protected void renderNineSlice(Glyph glyph,
	                               int originX, int originY, int x2, int y2, int x0, int y0, int width, int height)
	{
		Object source;
		int flags;
		int glyphWidth, glyphHeight;
		int srcLeft, srcRight, srcTop, srcBottom;
		int destLeft, destTop, destRight, destBottom;
		int srcMiddleWidth, destMiddleWidth;
		int srcMiddleHeight, destMiddleHeight;

		source = glyph.getSource();
		flags = glyph.getFlags();
		glyphWidth = glyph.getWidth();
		glyphHeight = glyph.getHeight();
		srcLeft = glyph.getLeftSize();
		srcTop = glyph.getTopSize();
		srcRight = glyph.getRightSize();
		srcBottom = glyph.getBottomSize();
		destLeft = srcLeft;
		destTop = srcTop;
		destRight = srcRight;
		destBottom = srcBottom;

		// Source extent is inclusive: originX 10 and x2 29 give 20 columns.
		int abstractWidth = x2 - originX + 1;
		int abstractHeight = y2 - originY + 1;
		int remap = 0;

		// Flag 8 maps the glyph's extra value to a colour passed to every part.
		if ((flags & 8) != 0) remap = mapColor(glyph.getExtra());

		// Flag 0x20 draws the glyph unstretched at the destination origin, cropped to the smaller
		// of its own size and the source extent.
		if ((flags & 0x20) != 0)
		{
			drawClipped(x0, y0, glyphWidth > abstractWidth ? abstractWidth : glyphWidth, glyphHeight > abstractHeight ? abstractHeight : glyphHeight, source, originX, originY, glyphWidth, flags, remap);
			return;
		}

		// Borders wider than the source extent leave a negative middle, and nothing is drawn.
		srcMiddleWidth = abstractWidth - srcLeft - srcRight;
		if (srcMiddleWidth < 0) return;

		if (srcMiddleWidth == 0)
		{
			// no middle column, split the width between the two edges
			destLeft = (srcLeft * width) / (srcLeft + srcRight);
			// For srcLeft 3, srcRight 5 and width 16 the left edge gets 3*16/8 = 6 columns and the
			// right 10; flag 0x10000 records the split.
			destRight = width - destLeft;
			flags |= 0x10000;
		}

		srcMiddleHeight = abstractHeight - srcTop - srcBottom;
		if (srcMiddleHeight < 0) return;

		if (srcMiddleHeight == 0)
		{
			// no middle row, split the height between the two edges
			destTop = (srcTop * height) / (srcTop + srcBottom);
			destBottom = height - destTop;
			flags |= 0x20000;
		}

		// A destination narrower than both borders gets the same proportional split and an empty
		// middle column.
		destMiddleWidth = width - destLeft - destRight;
		if (destMiddleWidth < 0)
		{
			destLeft = (srcLeft * width) / (srcLeft + srcRight);
			destRight = width - destLeft;
			destMiddleWidth = 0;
			flags |= 0x10000;
		}

		destMiddleHeight = height - destTop - destBottom;
		if (destMiddleHeight < 0)
		{
			destTop = (srcTop * height) / (srcTop + srcBottom);
			destBottom = height - destTop;
			destMiddleHeight = 0;
			flags |= 0x20000;
		}

		// With bit 1 set, tiling bit 2 and both split bits are cleared; otherwise any split forces
		// bit 1 and clears bit 2.
		if ((flags & 1) != 0)
		{
			flags &= ~0x30002;
		}
		else if ((flags & 0x30000) != 0)
		{
			flags = flags & ~2 | 1;
		}

		// Top row: left corner, middle edge and right corner, each placed after the widths before
		// it; parts of zero size are skipped.
		if (destTop > 0)
		{
			if (destLeft > 0) drawGlyphRunPart(x0, y0, destLeft, destTop, source, originX, originY, srcLeft, srcTop, glyphWidth, glyphHeight, flags, remap);
			if (srcMiddleWidth > 0 && destMiddleWidth > 0) drawGlyphRunPart(x0 + destLeft, y0, destMiddleWidth, destTop, source, originX + srcLeft, originY, srcMiddleWidth, srcTop, glyphWidth, glyphHeight, flags, remap);
			if (destRight > 0) drawGlyphRunPart(x0 + destLeft + destMiddleWidth, y0, destRight, destTop, source, originX + abstractWidth - srcRight, originY, srcRight, srcTop, glyphWidth, glyphHeight, flags, remap);
		}

		// The middle row is drawn only when both source and destination have a middle height.
		if (srcMiddleHeight > 0 && destMiddleHeight > 0)
		{
			if (destLeft > 0) drawGlyphRunPart(x0, y0 + destTop, destLeft, destMiddleHeight, source, originX, originY + srcTop, srcLeft, srcMiddleHeight, glyphWidth, glyphHeight, flags, remap);
			if (srcMiddleWidth > 0 && destMiddleWidth > 0) drawGlyphRunPart(x0 + destLeft, y0 + destTop, destMiddleWidth, destMiddleHeight, source, originX + srcLeft, originY + srcTop, srcMiddleWidth, srcMiddleHeight, glyphWidth, glyphHeight, flags, remap);
			if (destRight > 0) drawGlyphRunPart(x0 + destLeft + destMiddleWidth, y0 + destTop, destRight, destMiddleHeight, source, originX + abstractWidth - srcRight, originY + srcTop, srcRight, srcMiddleHeight, glyphWidth, glyphHeight, flags, remap);
		}

		// The bottom row starts at height minus destBottom; the middle and right cells use destTop
		// plus destMiddleHeight, which is the same value.
		if (destBottom > 0)
		{
			if (destLeft > 0) drawGlyphRunPart(x0, y0 + height - destBottom, destLeft, destBottom, source, originX, originY + abstractHeight - srcBottom, srcLeft, srcBottom, glyphWidth, glyphHeight, flags, remap);
			if (srcMiddleWidth > 0 && destMiddleWidth > 0) drawGlyphRunPart(x0 + destLeft, y0 + destTop + destMiddleHeight, destMiddleWidth, destBottom, source, originX + srcLeft, originY + abstractHeight - srcBottom, srcMiddleWidth, srcBottom, glyphWidth, glyphHeight, flags, remap);
			if (destRight > 0) drawGlyphRunPart(x0 + destLeft + destMiddleWidth, y0 + destTop + destMiddleHeight, destRight, destBottom, source, originX + abstractWidth - srcRight, originY + abstractHeight - srcBottom, srcRight, srcBottom, glyphWidth, glyphHeight, flags, remap);
		}
	}

	protected final void drawClipped(int x0, int y0, int width, int height, Object source, int sx0, int sy0, int sourceStride, int flags, int remap)
	{
		// Unscaled copy: right and bottom are cut first, then left and top move the source origin
		// by the same amount. For x0 2 with clipLeft 5 and width 10, the copy starts at 5, reads
		// from sx0 + 3 and is 7 wide.
		if (x0 + width - 1 > this.clipRight) width = this.clipRight - x0 + 1;
		if (y0 + height - 1 > this.clipBottom) height = this.clipBottom - y0 + 1;

		if (x0 < this.clipLeft)
		{
			int dx = this.clipLeft - x0;

			x0 = this.clipLeft;
			sx0 += dx;
			width -= dx;
		}

		if (y0 < this.clipTop)
		{
			int dy = this.clipTop - y0;

			y0 = this.clipTop;
			sy0 += dy;
			height -= dy;
		}

		if (width <= 0 || height <= 0) return;

		// With clipping set the subclass gets the clipped region; otherwise flag 4 writes int
		// sources into pixelBuffer and other sources go into rawBuffer by buffer kind.
		if (this.clipping)
		{
			blitRegion(x0, y0, width, height, source, sx0, sy0, sourceStride, flags, remap);
		}
		else
		{
			if ((flags & 4) != 0)
			{
				RasterOps.blitRect(this.pixelBuffer, x0, y0, width, height, this.bufferWidth, (int[]) source, sx0, sy0, sourceStride, 12);
			}
			else
			{
				int stride = this.bufferWidth;

				switch (this.bufferType)
				{
				case 0:
					RasterOps.blitRop((byte[]) this.rawBuffer, x0, y0, width, height, stride, (byte[]) source, sx0, sy0, sourceStride, 12);
					break;
				case 1:
					RasterOps.blitRect((short[]) this.rawBuffer, x0, y0, width, height, stride, (short[]) source, sx0, sy0, sourceStride, 12);
					break;
				case 2:
					RasterOps.blitBytes24((byte[]) this.rawBuffer, x0, y0, width, height, stride, (byte[]) source, sx0, sy0, sourceStride, 12);
					break;
				case 3:
					RasterOps.blitRect((int[]) this.rawBuffer, x0, y0, width, height, stride, (int[]) source, sx0, sy0, sourceStride, 12);
					break;
				default:
					throw new IllegalArgumentException("Unsupported buffer type " + this.bufferType);
				}
			}
		}
	}

	protected final void drawGlyphRunPart(int x0, int y0, int width0, int height0, Object source, int sx0, int sy0, int width, int height, int sourceStride, int sourceHeight, int flags, int remap)
	{
		int stride;
		int emptyMiddle;

		// Equal source and destination sizes need no scaling.
		if (width0 == width && height0 == height)
		{
			drawClipped(x0, y0, width0, height0, source, sx0, sy0, sourceStride, flags, remap);
			return;
		}

		emptyMiddle = flags & 0x30000;

		// No split: the part is resampled as a whole.
		if (emptyMiddle == 0)
		{
			drawScaledImage(x0, y0, width0, height0, source, sx0, sy0, width, height, sourceStride, sourceHeight, flags, remap);
		}
		else if ((emptyMiddle & 0x10000) == 0)
		{
			stride = width;
			for (int x = 0; x < width0; x += stride)
				drawScaledImage(x0 + x, y0, stride, height0, source, sx0, sy0, width, height, sourceStride, sourceHeight, flags, remap);
		}
		else
		{
			// Horizontal split: rows as tall as the source, each scaled to the full width.
			stride = height;
			for (int y = 0; y < height0; y += stride)
				drawScaledImage(x0, y0 + y, width0, stride, source, sx0, sy0, width, height, sourceStride, sourceHeight, flags, remap);
		}
	}

	protected abstract void blitRegion(int targetX, int targetY, int width, int height, Object source, int sourceX, int sourceY, int sourceStride, int flags, int remap);

	protected abstract void blitRegionTransformed(int targetX, int targetY, int width, int height, Object source, int sourceX, int sourceY, int tileWidth, int tileHeight, int sourceStride, int xOffset, int yOffset, int flags, int remap);

	protected abstract Object createBuffer(int width, int height);

	public abstract int mapColor(int color);

	// Splits a clipped offset into whole source and target steps, rounding down.
	private static void splitFloor(int offset, int glyphSize, int spriteSize, int[] result)
	{
		// Steps are whole multiples of the reduced ratio a:b, so source and target stay aligned.
		// For glyphSize 2 and spriteSize 6, a is 1 and b 3, and offset 7 gives n 2 and result [2,
		// 6]; a one-pixel glyph keeps its source at 0 and moves the target by the whole offset.
		int gcd, a, b;
		int n;

		if (glyphSize == spriteSize)
		{
			result[1] = result[0] = offset;
			return;
		}

		if (glyphSize == 1)
		{
			result[0] = 0;
			result[1] = offset;
			return;
		}

		gcd = CoreUtils.gcd(glyphSize, spriteSize);
		a = glyphSize / gcd;
		b = spriteSize / gcd;

		n = (int) ((float) (offset * a) / b / a);
		result[0] = n * a;
		result[1] = n * b;
	}

	// Splits a visible length into whole source and target steps, rounding up.
	private static void splitCeil(int offset, int glyphSize, int spriteSize, int[] result)
	{
		// Rounds up, so the scaled span covers at least the visible length: glyphSize 2,
		// spriteSize 6 and length 7 give n 3 and [3, 9].
		int gcd, a, b;
		int n;

		if (glyphSize == spriteSize)
		{
			result[1] = result[0] = offset;
			return;
		}

		gcd = CoreUtils.gcd(glyphSize, spriteSize);
		a = glyphSize / gcd;
		b = spriteSize / gcd;

		n = (int) Math.ceil((float) (offset * a) / b / a);
		result[0] = n * a;
		result[1] = n * b;
	}

	protected final void drawTiledOffset(int x0, int y0, int width0, int height0, Object source, int sx0, int sy0, int width, int height, int sourceStride, int sourceHeight, int flags, int remap)
	{
		int m;
		int xOffset, yOffset;

		xOffset = 0;
		yOffset = 0;

		// Right and bottom are cut first; left and top move the destination to the clip and record
		// where inside the tile to start.
		if (x0 + width0 - 1 > this.clipRight) width0 = this.clipRight - x0 + 1;
		if (y0 + height0 - 1 > this.clipBottom) height0 = this.clipBottom - y0 + 1;

		if (x0 < this.clipLeft)
		{
			m = this.clipLeft - x0;
			x0 = this.clipLeft;

			// The tile phase stays tied to the unclipped origin: 7 clipped columns over a 3-wide
			// tile start at tile column 1.
			xOffset = m % width;
			width0 -= m;
		}

		if (y0 < this.clipTop)
		{
			m = this.clipTop - y0;
			y0 = this.clipTop;

			yOffset = m % height;
			height0 -= m;
		}

		if (width0 <= 0 || height0 <= 0) return;

		// Same routing as drawClipped, through the transformed blit or the tiling RasterOps calls.
		if (this.clipping)
		{
			blitRegionTransformed(x0, y0, width0, height0, source, sx0, sy0, width, height, sourceStride, xOffset, yOffset, flags, remap);
		}
		else
		{
			if ((flags & 4) != 0)
			{
				RasterOps.tileInts(this.pixelBuffer, x0, y0, width0, height0, this.bufferWidth, (int[]) source, sx0, sy0, width, height, sourceStride, 12, xOffset, yOffset);
				return;
			}

			int stride = this.bufferWidth;

			switch (this.bufferType)
			{
			case 0:
				RasterOps.blitRopTiled((byte[]) this.rawBuffer, x0, y0, width0, height0, stride, (byte[]) source, sx0, sy0, width, height, sourceStride, 12, xOffset, yOffset);
				break;
			case 1:
				RasterOps.blitRegion((short[]) this.rawBuffer, x0, y0, width0, height0, stride, (short[]) source, sx0, sy0, width, height, sourceStride, 12, xOffset, yOffset);
				break;
			case 2:
				RasterOps.tileBytes24((byte[]) this.rawBuffer, x0, y0, width0, height0, stride, (byte[]) source, sx0, sy0, width, height, sourceStride, 12, xOffset, yOffset);
				break;
			case 3:
				RasterOps.tileInts((int[]) this.rawBuffer, x0, y0, width0, height0, stride, (int[]) source, sx0, sy0, width, height, sourceStride, 12, xOffset, yOffset);
				break;
			default:
				throw new IllegalArgumentException("Unsupported buffer type " + this.bufferType);
			}
		}
	}

	protected final void drawScaledImage(int x0, int y0, int width0, int height0, Object source, int sx0, int sy0, int width, int height, int sourceStride, int sourceHeight, int flags, int remap)
	{
		MemoryImageSource imageSource;
		PixelBufferConsumer consumer;

		int[] tmpOffsets;

		int destWidth, destHeight;
		int offsetX, offsetY;
		boolean clipping;

		// Bit 1 with each side either unscaled or a single source pixel becomes tiling (flag 2),
		// which repeats pixels instead of resampling.
		if ((flags & 1) != 0 && (width == width0 || width == 1) && (height == height0 || height == 1)) flags |= 2;
		if ((flags & 2) != 0)
		{
			drawTiledOffset(x0, y0, width0, height0, source, sx0, sy0, width, height, sourceStride, sourceHeight, flags, remap);
			return;
		}

		if (width0 == width && height0 == height)
		{
			drawClipped(x0, y0, width0, height0, source, sx0, sy0, sourceStride, flags, remap);
			return;
		}

		clipping = this.clipping;
		tmpOffsets = this.scratchOffsets;

		// The left clip removes whole ratio steps from source and target alike, so the rest keeps
		// the same scale; rounding down can leave x0 still left of the clip.
		if (x0 < this.clipLeft)
		{
			splitFloor(this.clipLeft - x0, width, width0, tmpOffsets);

			offsetX = tmpOffsets[0];
			sx0 += offsetX;
			width -= offsetX;

			offsetX = tmpOffsets[1];
			x0 += offsetX;
			width0 -= offsetX;

			if (width0 <= 0) return;
		}

		if (y0 < this.clipTop)
		{
			splitFloor(this.clipTop - y0, height, height0, tmpOffsets);

			offsetY = tmpOffsets[0];
			sy0 += offsetY;
			height -= offsetY;

			offsetY = tmpOffsets[1];
			y0 += offsetY;
			height0 -= offsetY;

			if (height0 <= 0) return;
		}

		// The right clip shortens both to the smallest ratio step covering the visible width.
		if (x0 + width0 - 1 > this.clipRight)
		{
			destWidth = this.clipRight - x0 + 1;
			if (destWidth <= 0) return;

			splitCeil(destWidth, width, width0, tmpOffsets);
			width = tmpOffsets[0];
			width0 = tmpOffsets[1];
		}

		if (y0 + height0 - 1 > this.clipBottom)
		{
			destHeight = this.clipBottom - y0 + 1;
			if (destHeight <= 0) return;

			splitCeil(destHeight, height, height0, tmpOffsets);
			height = tmpOffsets[0];
			height0 = tmpOffsets[1];
		}

		offsetX = 0;
		offsetY = 0;
		destWidth = width0;
		destHeight = height0;

		// Without clipping the consumer writes into the whole buffer at (x0, y0); with clipping it
		// writes into a buffer of the clipped size, with a zero or negative offset placing x0
		// relative to the clipped corner.
		if (!clipping)
		{
			offsetX = x0;
			offsetY = y0;
			destWidth = this.bufferWidth;
			destHeight = this.bufferHeight;
		}
		else
		{
			int newX = x0;
			int newY = y0;
			int newRight = newX + width0 - 1;
			int newBottom = newY + height0 - 1;

			if (newX < this.clipLeft) newX = this.clipLeft;
			if (newY < this.clipTop) newY = this.clipTop;
			if (newRight > this.clipRight) newRight = this.clipRight;
			if (newBottom > this.clipBottom) newBottom = this.clipBottom;

			offsetX = x0 - newX;
			offsetY = y0 - newY;

			destWidth = newRight - newX + 1;
			destHeight = newBottom - newY + 1;

			if (destWidth <= 0 || destHeight <= 0) return;
		}

		// imageSource wraps the whole source, sourceStride by sourceHeight, and is reused for
		// later scaled parts until drawGlyphs clears it.
		imageSource = this.imageSource;
		if ((flags & 4) != 0)
		{
			if (imageSource == null)
			{
				ColorModel cm = this.defaultModel;

				if (cm == null)
					this.defaultModel = cm = PixelFormats.createColorModel(PixelFormats.ARGB32, 3, false);

				this.imageSource = imageSource = new MemoryImageSource(sourceStride, sourceHeight, cm, (int[]) source, 0, sourceStride);
			}

			consumer = this.directFilter;
			if (consumer == null) this.directFilter = consumer = new PixelBufferConsumer(3, PixelFormats.ARGB32);

			int[] pixels;

			// A reused scratch is zeroed over the needed length before the consumer writes into
			// it.
			if (clipping)
			{
				int n = destWidth * destHeight;

				pixels = this.scratchInts;
				if (pixels == null || pixels.length < n)
				{
					this.scratchInts = pixels = new int[n];
				}
				else
				{
					CoreUtils.fillInts(pixels, 0, n, 0);
				}
			}
			else
			{
				pixels = this.pixelBuffer;
			}

			source = pixels;
		}
		else
		{
			if (imageSource == null)
			{
				ColorModel cm = this.colorModel;
				if (cm == null) this.colorModel = cm = PixelFormats.createColorModel(this.screenFormat, this.bufferType, false);

				// Only buffer kinds 0 and 3 can be resampled; others throw when the image source
				// is first built.
				switch (this.bufferType)
				{
				case 0:
					this.imageSource = imageSource = new MemoryImageSource(sourceStride, sourceHeight, cm, (byte[]) source, 0, sourceStride);
					break;
				case 3:
					this.imageSource = imageSource = new MemoryImageSource(sourceStride, sourceHeight, cm, (int[]) source, 0, sourceStride);
					break;
				default:
					throw new IllegalArgumentException("Unsupported buffer type " + this.bufferType);
				}
			}

			// With clipping, a new subclass buffer of the clipped size is the target.
			source = clipping ? createBuffer(destWidth, destHeight) : this.rawBuffer;

			consumer = this.indexedFilter;
			if (consumer == null) this.indexedFilter = consumer = new PixelBufferConsumer(this.bufferType, this.screenFormat);
		}

		consumer.setDestination(source, offsetX, offsetY, width0, height0, destWidth, destHeight);
		// The filter crops the source to (sx0, sy0, width, height) and scales it to width0 x
		// height0; MemoryImageSource sends its pixels during this call.
		imageSource.startProduction(new ClippedAreaScaleFilter(width0, height0, sx0, sy0, width, height, consumer));
		imageSource.removeConsumer(consumer);

		// Unclipped results are already in the frame buffer.
		if (!clipping) return;

		// The temporary is placed at the clipped corner, x0 - offsetX, and because clipping is set
		// drawClipped hands it to blitRegion.
		this.drawClipped(x0 - offsetX, y0 - offsetY, destWidth, destHeight, source, 0, 0, destWidth, flags, remap);
	}
}
