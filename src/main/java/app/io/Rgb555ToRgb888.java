/*
 * Widens 15-bit pixels with 5 bits per colour to 24-bit pixels with 8 bits per colour. Each
 * channel's new low bits are filled with copies of its top 3 bits, so 0 maps to 0 and 31 maps to
 * 255.
 */
package app.io;

/**
 * Performs expansion of the least significant bits when converting from RGB555
 * to RGB888.
 */
final class Rgb555ToRgb888 extends ChannelConverter {

	public static PixelFormat expandRgb555(PixelFormat source, PixelFormat target) {
		// The new format keeps the source's channel order, placing each 8-bit mask at the index
		// where the source held that colour.
		if (source.getDepth() == 15 && source.getCombinedMask() == 32767) {
			final int[] masks = new int[3];
			masks[source.indexOf(31744)] = 16711680;
			masks[source.indexOf(992)] = 65280;
			masks[source.indexOf(31)] = 255;
			return new PixelFormat(24, masks[0], masks[1], masks[2], 0);
		} else {
			return null;
		}
	}

	@Override
	public int lookup(int pixel) {
		// Each channel becomes value << 3 | value >> 2: blue 31 gives 248 | 7 = 255, and blue 16
		// gives 128 | 4 = 132.
		return (((pixel & 31744) << 9) | ((pixel & 28672) << 4) | ((pixel & 992) << 6) | ((pixel & 896) << 1) | ((pixel & 31) << 3) | ((pixel & 28) >> 2));
	}

	@Override
	public void convert(int[] pixels, int pixel, int end) {
		while (pixel < end) {
			int in = pixels[pixel];
			pixels[pixel] = (((in & 31744) << 9) | ((in & 28672) << 4) | ((in & 992) << 6) | ((in & 896) << 1) | ((in & 31) << 3) | ((in & 28) >> 2));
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
			value = (((value & 31744) << 9) | ((value & 28672) << 4) | ((value & 992) << 6) | ((value & 896) << 1) | ((value & 31) << 3) | ((value & 28) >> 2));
			// Write the pixel as three bytes, lowest byte first.
			bytes[offset++] = (byte)value;
			bytes[offset++] = (byte)(value >> 8);
			bytes[offset++] = (byte)(value >> 16);
		}
	}

	@Override
	public void convertPacked(byte[] bytes, int offset, int end) {
		throw new Error("impossible");
	}

}
