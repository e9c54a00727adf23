/*
 * Exchanges bits 0-7 and 16-23 of each pixel and leaves bits 8-15 and 24-31 alone, for single
 * pixels, int arrays and packed 3-byte data.
 */
package app.io;

/**
 * Swaps the red and blue components of 24- and 32-bit pixels.
 */
final class RedBlueSwapper extends ChannelConverter {

	public static PixelFormat swapRedBlue(PixelFormat source, PixelFormat target) {
		if ((source.getDepth() == 24 || source.getDepth() == 32) && (target.getDepth() == 24 || target.getDepth() == 32)) {
			// Each source channel slot gets the mask of the opposite colour, so the resulting
			// format describes the pixels after the swap; alpha keeps its mask when the source has
			// one.
			final int[] masks = new int[4];
			masks[source.indexOf(255)] = 16711680;
			masks[source.indexOf(65280)] = 65280;
			masks[source.indexOf(16711680)] = 255;
			final int alphaIndex = source.indexOf(-16777216);
			if (alphaIndex >= 0) {
				masks[alphaIndex] = -16777216;
			}
			return new PixelFormat(source.getDepth(), masks[0], masks[1], masks[2], masks[3]);
		} else {
			return null;
		}
	}

	RedBlueSwapper() {
	}

	@Override
	public int lookup(int pixel) {
		// Example: 1122867, whose bytes from high to low are 17, 34 and 51, becomes 3351057, whose
		// bytes are 51, 34 and 17.
		return ((pixel & 255) << 16) | (pixel & -16711936) | ((pixel & 16711680) >> 16);
	}

	@Override
	public void convert(int[] pixels, int pixel, int end) {
		while (pixel < end) {
			int in = pixels[pixel];
			pixels[pixel] = ((in & 255) << 16) | (in & -16711936) | ((in & 16711680) >> 16);
			pixel += 1;
		}
	}

	@Override
	public void convertToBytes(int[] pixels, int pixel, int end, byte[] bytes, int offset) {
		throw new Error("impossible");
	}

	@Override
	public void convertToPacked(int[] pixels, int pixel, int end, byte[] bytes, int offset) {
		while (pixel < end) {
			int value;
			value = pixels[pixel++];
			// Write the highest byte first, which swaps red and blue.
			bytes[offset++] = (byte)((value & 16711680) >> 16);
			bytes[offset++] = (byte)((value & 65280) >> 8);
			bytes[offset++] = (byte)((value & 255));
		}
	}

	@Override
	public void convertPacked(byte[] bytes, int offset, int end) {
		// Swaps the first and third byte of each three-byte group in place; since offset + 2 is
		// read, end must mark a whole number of pixels.
		while (offset < end) {
			final byte red = bytes[offset];
			bytes[offset] = bytes[offset + 2];
			bytes[offset + 2] = red;
			offset += 3;
		}
	}

}
