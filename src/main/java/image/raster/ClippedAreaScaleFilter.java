/*
 * Crops the pixels of a produced image to a source rectangle and area-averages only that rectangle
 * to destWidth x destHeight for the given consumer. setDimensions reports the crop size, so the
 * inherited scale factors come from the crop, and each setPixels call is trimmed to the rectangle
 * and moved so the crop's corner lands at (0,0).
 */
package image.raster;

import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;

class ClippedAreaScaleFilter
	extends AreaAveragingScaleFilter
{
	private int clipLeft;
	private int clipTop;
	/**
	 * Right and bottom bounds are inclusive: left 5 with width 10 gives clipRight 14.
	 */
	private int clipRight;
	private int clipBottom;

	public ClippedAreaScaleFilter(int destWidth, int destHeight, int left, int top, int width, int height, ImageConsumer consumer)
	{
		super(destWidth, destHeight);

		this.clipLeft = left;
		this.clipTop = top;
		this.clipRight = left + width - 1;
		this.clipBottom = top + height - 1;

		// Sets the inherited consumer field directly, so scaled rows go to this consumer.
		this.consumer = consumer;
	}

	@Override
	public void setDimensions(int width, int height)
	{
		super.setDimensions(this.clipRight - this.clipLeft + 1, this.clipBottom - this.clipTop + 1);
	}

	private void clipAndSetPixels(int x, int y, int w, int h, ColorModel model, Object pixels, int offset, int scansize)
	{
		// Left trim: for x 0, clipLeft 5 and w 100, w drops to 95, offset moves 5 elements and x
		// becomes 5; rows above the top are skipped by whole scanlines.
		if (x < this.clipLeft)
		{
			w -= this.clipLeft - x;
			if (w <= 0) return;

			offset += this.clipLeft - x;
			x = this.clipLeft;
		}

		if (y < this.clipTop)
		{
			int dy = this.clipTop - y;

			h -= dy;
			if (h <= 0) return;

			offset += scansize * dy;
			y = this.clipTop;
		}

		if (x + w - 1 > this.clipRight)
		{
			w = this.clipRight - x + 1;
			if (w <= 0) return;
		}

		if (y + h - 1 > this.clipBottom)
		{
			h = this.clipBottom - y + 1;
			if (h <= 0) return;
		}

		if (pixels instanceof byte[])
		{
			super.setPixels(x - this.clipLeft, y - this.clipTop, w, h, model, (byte[]) pixels, offset, scansize);
		}
		else
		{
			super.setPixels(x - this.clipLeft, y - this.clipTop, w, h, model, (int[]) pixels, offset, scansize);
		}
	}

	@Override
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int offset, int scansize)
	{
		this.clipAndSetPixels(x, y, w, h, model, pixels, offset, scansize);
	}

	@Override
	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int offset, int scansize)
	{
		this.clipAndSetPixels(x, y, w, h, model, pixels, offset, scansize);
	}
}
