/*
 * Leaves pixel values unchanged; when the element type changes, it copies each int down to its low
 * 8, 16 or 24 bits.
 */
package app.io;

/**
 * Copies pixel data unaltered.
 */
final class IdentityConverter extends PixelConverter {

	public static PixelFormat matchFormat(PixelFormat source, PixelFormat target) {
		// A palette format matches only a target with an equal palette. Otherwise the red, green
		// and blue masks must be equal, and the alpha mask must either match or be absent in the
		// target, so alpha can be dropped but not added.
		if (source.isPalette()) {
			return source.paletteEquals(target) ? target : null;
		} else if (source.getRedMask() == target.getRedMask() && source.getGreenMask() == target.getGreenMask() && source.getBlueMask() == target.getBlueMask() && (source.getAlphaMask() == target.getAlphaMask() || target.getAlphaMask() == 0)) {
			return target;
		} else {
			return null;
		}
	}

	public IdentityConverter() {
		super(false);
	}

	@Override
	public int lookup(int pixel) {
		return pixel;
	}

	@Override
	public void convert(byte[] bytes, int offset, int end) {
	}

	@Override
	public void convertPacked(byte[] bytes, int offset, int end) {
	}

	@Override
	public void convert(short[] pixels, int offset, int end) {
	}

	@Override
	public void convert(int[] pixels, int offset, int end) {
	}

	@Override
	public void convertToBytes(int[] pixels, int offset, int end, byte[] bytes, int index) {
		while (offset < end) {
			bytes[index++] = (byte)pixels[offset++];
		}
	}

	@Override
	public void convertToPacked(int[] in, int i, int end, byte[] bytes, int j) {
		while (i < end) {
			final int value = in[i++];
			bytes[j++] = (byte)value;
			bytes[j++] = (byte)(value >> 8);
			// Writes three bytes per pixel, lowest first; bits above 23 are dropped.
			bytes[j++] = (byte)(value >> 16);
		}
	}

	@Override
	public void convertToShorts(int[] pixels, int offset, int end, short[] shorts, int index) {
		while (offset < end) {
			shorts[index++] = (short)pixels[offset++];
		}
	}

}
