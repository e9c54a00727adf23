package app.tools;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;

/**
 * Filters pixels against a mask image: where the mask is black the pixel is
 * kept opaque, black pixels become transparent, and all other pixels are
 * XOR-ed with the tint color.
 */
public class TintFilter extends RGBImageFilter {
    /**
     * Stores the tint as ARGB; its alpha bits are XOR-ed too, but they are then overwritten with
     * 0xFF.
     */
    private int tintRgb;
    private int[] pixels;
    private int width;

    public TintFilter(Image image, Color tint) {
        tintRgb = tint.getRGB();
        // Filtering is position-dependent because it looks up the mask by x and y. With index
        // models, though, filterRGB is applied to palette entries, not to pixel positions.
        canFilterIndexColorModel = false;
        // The image must already be loaded, because a width or height of -1 would make the array
        // size invalid.
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        int[] pixels = new int[width * height];
        PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            // If the grab is interrupted, the mask stays all zero and every pixel is kept opaque.
            pg.grabPixels();
        } catch (InterruptedException e) {
        }
        this.pixels = pixels;
        this.width = width;
    }

    public int filterRGB(int x, int y, int rgb) {
        // Row-major index into the mask; x and y must lie inside the mask image's bounds.
        int index = y * width + x;
        // Only the RGB bits are compared, so mask alpha is ignored.
        if ((pixels[index] & 0x00FFFFFF) == 0) {
            return 0xFF000000 | rgb;
        } else if ((rgb & 0x00FFFFFF) == 0) {
            return 0x00000000;
        } else {
            // Example: the pixel 0x00FF00 with tint 0xFF0000 becomes 0xFFFFFF00.
            int result = 0xFF000000 | (rgb ^ tintRgb);
            return result;
        }
    }
}
