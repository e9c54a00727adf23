package hob.ui;

/**
* Pixel mapper transforms every pixel given using
* mapPixels() by some method.
* <br><br>
* @see hob.ui.ImageFilter
*/

public abstract class PixelMapper {
/**
 * Transforms pixels[off] to pixels[off + length - 1] in place. ImageFilter passes row buffers and
 * palette arrays.
 */
public abstract void mapPixels(int[] pixels, int off, int length);
}
