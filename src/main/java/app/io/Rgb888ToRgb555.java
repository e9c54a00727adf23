/*
 * Narrows 24-bit colour to 15-bit 5-5-5 pixels by keeping the top 5 bits of each 8-bit channel. It
 * does this for single pixels, int arrays, int-to-short copies, and packed 3-byte input read into
 * ints.
 */
package app.io;

/**
 * Performs compression when converting from RGB888 to RGB555.
 */
final class Rgb888ToRgb555 extends PackedConverter {

	public static PixelFormat compressRgb555(PixelFormat source, PixelFormat target) {
		// Any 24-bit source qualifies; a 32-bit source must carry its colour in the low 24 bits,
		// with green in bits 8-15.
		if (source.getDepth() == 24 || (source.getDepth() == 32 && source.getRgbMask() == 16777215 && source.getGreenMask() == 65280)) {
			final int[] masks = new int[3];
			masks[source.indexOf(16711680)] = 31744;
			masks[source.indexOf(65280)] = 992;
			masks[source.indexOf(255)] = 31;
			return new PixelFormat(15, masks[0], masks[1], masks[2], 0);
		} else {
			return null;
		}
	}

	@Override
	public int lookup(int pixel) {
		// Example: 8421504, with each channel at 128, gives 16 per channel, so 16384 | 512 | 16 =
		// 16912; the low 3 bits of each channel are lost.
		return(((pixel >> 9) & 31744) | ((pixel >> 6) & 992) | ((pixel >> 3) & 31));
	}

	@Override
	public void convert(int[] pixels, int pixel, int end) {
		while (pixel < end) {
			final int in = pixels[pixel];
			pixels[pixel] = (((in >> 9) & 31744) | ((in >> 6) & 992) | ((in >> 3) & 31));
			pixel += 1;
		}
	}

	@Override
	public void convertToShorts(int[] pixels, int pixel, int end, short[] shorts, int offset) {
		while (pixel < end) {
			final int value = pixels[pixel++];
			shorts[offset++] = (short)(((value >> 9) & 31744) | ((value >> 6) & 992) | ((value >> 3) & 31));
		}
	}

	@Override
	public void convertPackedToInts(byte[] bytes, int offset, int end, int[] pixels, int pixel) {
		while (offset < end) {
			// Load three bytes, lowest byte first, into one 32-bit integer.
			final int value = (bytes[offset] & 255) | (bytes[offset + 1] & 255) << 8 | bytes[offset + 2] << 16;
			offset += 3;
			pixels[pixel++] = (((value >> 9) & 31744) | ((value >> 6) & 992) | ((value >> 3) & 31));
		}
	}

	@Override
	public void convertToBytes(int[] pixels, int pixel, int end, byte[] bytes, int offset) {
		throw new Error("impossible");
	}

	@Override
	public void convertToPacked(int[] pixels, int pixel, int end, byte[] bytes, int offset) {
		throw new Error("impossible");
	}

	@Override
	public void convertPacked(byte[] bytes, int offset, int end) {
		throw new Error("impossible");
	}

	@Override
	public void convert(short[] pixels, int pixel, int end) {
		throw new Error("impossible");
	}
	
}
