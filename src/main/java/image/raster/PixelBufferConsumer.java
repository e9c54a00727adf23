/*
 * Receives pixel rectangles as an ImageConsumer and writes them into a caller-supplied byte or int
 * array, translated and clipped to a window. setDestination must be called before pixels arrive:
 * it records the array, window origin, inclusive right and bottom limits and row stride. Each int
 * setPixels call clips the rectangle, gets a converter for the incoming ColorModel through the
 * PixelFormat given at construction, and converts row by row. The size, hint, property,
 * color-model and completion callbacks do nothing.
 */
package image.raster;

import app.io.PixelConverter;
import app.io.PixelFormat;
import app.view.render.core.PixelFormats;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

class PixelBufferConsumer implements ImageConsumer {
    /**
     * DataBuffer.TYPE_BYTE or TYPE_INT decides how buffer is cast; other values throw
     * IllegalArgumentException on the first visible rectangle.
     */
    private int bufferType;

    private Object buffer;

    private int startX;

    private int startY;

    private int endX;

    private int endY;

    private int stride;

    private PixelFormat converterFactory;

    /**
     * colorModel and converter form a one-entry cache keyed by the last model seen.
     */
    private ColorModel colorModel;

    private PixelConverter converter;

    public PixelBufferConsumer(int bufferType, PixelFormat factory) {
        this.bufferType = bufferType;

        converterFactory = factory;
    }

    public void setColorModel(ColorModel model) {
    }

    public void setDimensions(int width, int height) {
    }

    public void setHints(int hints) {
    }

    public void setProperties(Hashtable properties) {
    }

    /**
     * Clamps the inclusive right edge to stride - 1 and the bottom to lines - 1; for left = 10,
     * width = 100, stride = 64, endX becomes 63. left and top are stored unclamped.
     */
    public void setDestination(Object buffer, int left, int top, int width, int height, int stride, int lines) {
        int r = left + width - 1;

        if (r >= stride) {
            r = stride - 1;
        }

        int b = top + height - 1;

        if (b >= lines) {
            b = lines - 1;
        }

        this.buffer = buffer;

        startX = left;
        startY = top;
        endX = r;
        endY = b;

        this.stride = stride;
    }

    public void imageComplete(int state) {
        // do nothing
    }

    /**
     * Reuses the cached converter while the model equals the last one; otherwise finds a format
     * for the model and asks the construction-time PixelFormat for a converter. Any exception
     * becomes an Error carrying only its message.
     */
    private PixelConverter getConverter(ColorModel model) {
        PixelConverter converter = this.converter;

        if (converter == null || !model.equals(colorModel)) {
            try {
                colorModel = model;

                PixelFormat bitmapFactory = PixelFormats.formatOf(model);

                converter = converterFactory.findConverter(bitmapFactory);

                this.converter = converter;
            } catch (Exception ex) {
                throw new Error(ex.getMessage());
            }
        }

        return converter;
    }

    public void setPixels(int left, int top, int width, int height, ColorModel model, byte[] pixels, int offset, int scanlineStride) {
        throw new Error("not implemented");
    }

    /**
     * Translates the rectangle by the window origin, clips it and writes each row at stride * y +
     * x; source rows lie scanlineStride apart from offset.
     */
    public void setPixels(int left, int top, int width, int height, ColorModel model, int[] pixels, int offset, int scanlineStride) {
        int startX = this.startX;
        int startY = this.startY;
        int endX = this.endX;
        int endY = this.endY;

        int actualLeft = left;
        int actualTop = top;
        int actualWidth = width;
        int actualHeight = height;

        int actualOffset = offset;

        // A negative x trims columns: with startX = 10 and left = -15, x = -5, so 5 columns are
        // dropped, the offset moves 5 forward and x becomes 0.
        int x = startX + actualLeft;

        if (x < 0) {
            actualLeft -= x;
            actualOffset -= x;
            actualWidth += x;

            x = 0;
        }

        int y = startY + actualTop;

        if (y < 0) {
            actualTop -= y;
            // Rows trimmed from the top move the offset by whole source scanlines.
            actualOffset -= y * scanlineStride;
            actualHeight += y;

            y = 0;
        }

        int r = x + actualWidth - 1;

        if (r > endX) {
            r = endX;
        }

        actualWidth = r - x + 1;

        // A clipped width or height of zero or less leaves the buffer untouched and no converter
        // is looked up.
        if (actualWidth > 0) {
            int b = y + actualHeight - 1;

            if (b > endY) {
                b = endY;
            }

            actualHeight = b - y + 1;

            if (actualHeight > 0) {
                int stride = this.stride;

                PixelConverter converter = getConverter(model);
                int i;

                switch (bufferType) {
                case DataBuffer.TYPE_BYTE:
                    byte[] byteBuffer = (byte[])buffer;
                    int bi = stride * y + x;

                    i = 0;

                    int h = actualHeight;

                    int p1 = actualOffset;
                    int w1 = actualWidth;

                    while (i < h) {
                        int w = w1;

                        int p = p1;

                        // The converter reads w ints from p and writes converted bytes starting at
                        // bi.
                        converter.convertToBytes(pixels, p, p + w, byteBuffer, bi);

                        p1 += scanlineStride;
                        bi += stride;
                        i++;
                    }
                    break;

                case DataBuffer.TYPE_INT:
                    int[] intBuffer = (int[])buffer;
                    int ii = stride * y + x;

                    i = 0;

                    int h0 = actualHeight;

                    int p2 = actualOffset;
                    int w2 = actualWidth;

                    while (i < h0) {
                        int w = w2;

                        // Raw pixels are copied first, then converted in place in the destination
                        // row.
                        System.arraycopy(pixels, p2, intBuffer, ii, w);
                        converter.convert(intBuffer, ii, ii + w);

                        p2 += scanlineStride;
                        ii += stride;
                        i++;
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported buffer type " + bufferType);
                }
            }
        }
    }
}
