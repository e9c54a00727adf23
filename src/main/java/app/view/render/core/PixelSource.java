/*
 * Holds one block of pixels with its origin offset, size, optional mask, pixel format and an
 * attached cursor, for PixelLayer to composite. configure replaces all of it and drops the
 * conversion cache, while pixelsFor keeps one converted copy for the most recently requested
 * format.
 */
package app.view.render.core;

import app.io.PixelConverter;
import app.io.PixelFormat;

import java.awt.Cursor;

public class PixelSource {
    /**
     * Package-private so PixelLayer reads these directly; width is the row stride it uses for both
     * pixels and mask.
     */
    int originX;
    int originY;
    int width;
    int height;
    byte[] mask;
    PixelFormat format;
    int[] pixels;
    int length;
    int bufferType;
    private Cursor cursor;
    private PixelFormat convertedFormat;
    private int[] convertedPixels;

    public void configure(int originX, int originY, int width, int height,
                          byte[] mask, int maskStride,
                          int[] pixels, int length,
                          PixelFormat format, int bufferType) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.pixels = pixels;
        this.length = length;
        this.format = format;
        this.bufferType = bufferType;
        this.convertedFormat = null;
        this.convertedPixels = null;
    }

    public void setCursor(Cursor cursor) { this.cursor = cursor; }

    public Cursor getCursor() { return cursor; }

    public int getBufferType() { return bufferType; }

    public void clearCursor() { this.cursor = null; }

    /**
     * Needed after writing into the pixels array in place, since pixelsFor otherwise keeps
     * returning the old copy for the same format.
     */
    public void clearCache() {
        this.convertedFormat = null;
        this.convertedPixels = null;
    }

    // returns the pixels converted to the given format; the last conversion is cached
    int[] pixelsFor(PixelFormat target) {
        // Formats are compared by identity, so equal but distinct objects trigger a fresh
        // conversion. The source array stays untouched: its first length values are copied and
        // converted in the copy, whose array is reused when its length matches.
        if(convertedFormat == target) return convertedPixels;
        PixelConverter pc = target.findConverter(format);
        convertedFormat = target;
        if(convertedPixels == null || convertedPixels.length != length)
            convertedPixels = new int[length];
        System.arraycopy(pixels, 0, convertedPixels, 0, length);
        pc.convert(convertedPixels, 0, length);
        return convertedPixels;
    }
}
