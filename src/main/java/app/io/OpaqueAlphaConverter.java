/*
 * Sets every alpha bit of the target format on each pixel, so RGB data gains a fully opaque alpha
 * channel.
 */
package app.io;

/**
 * Implements conversion of RGB pixels to ARGB pixels with alpha set
 * to opaque.
 */
final class OpaqueAlphaConverter extends AbstractPackedConverter {

	public static PixelFormat matchOpaqueAlpha(PixelFormat source, PixelFormat target) {
		// Matches only when the colour masks are equal and alpha is absent in the source but
		// present in the target.
		if (source.getRedMask() == target.getRedMask() && source.getGreenMask() == target.getGreenMask() && source.getBlueMask() == target.getBlueMask() && source.getAlphaMask() == 0 && target.getAlphaMask() != 0) {
			return target;
		} else {
			return null;
		}
	}

	private int alpha;

	OpaqueAlphaConverter(PixelFormat target) {
		alpha = target.getAlphaMask();
	}

	@Override
	public int lookup(int pixel) {
		// ORing the mask leaves the colour bits untouched and sets all alpha bits: with alpha mask
		// -16777216, pixel 1193046 becomes -15584170.
		return pixel | alpha;
	}

	@Override
	public void convert(int[] pixels, int pixel, int end) {
		final int alpha = this.alpha;
		while (pixel < end) {
			pixels[pixel] |= alpha;
			pixel += 1;
		}
	}

	@Override
	public void convertToBytes(int[] pixels, int pixel, int end, byte[] bytes, int offset) {
		throw new Error("impossible");
	}

}
