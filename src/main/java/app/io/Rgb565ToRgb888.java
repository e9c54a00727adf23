/*
 * Widens 16-bit pixels with 5-6-5 colour bits to 24-bit pixels. Each channel's new low bits are
 * filled with copies of its top bits, so 0 maps to 0 and each channel's maximum maps to 255.
 */
package app.io;

/**
 * Performs expansion of the least significant bits when converting from RGB565
 * to RGB888.
 */
final class Rgb565ToRgb888 extends ChannelConverter {

	public static PixelFormat expandRgb565(PixelFormat source, PixelFormat target) {
		// Accepted only when all 16 bits are colour and green holds the 6 middle bits.
		if (source.getDepth() == 16 && source.getCombinedMask() == 65535 && source.getGreenMask() == 2016) {
			final int[] masks = new int[3];
			masks[source.indexOf(63488)] = 16711680;
			masks[source.indexOf(2016)] = 65280;
			masks[source.indexOf(31)] = 255;
			return new PixelFormat(24, masks[0], masks[1], masks[2], 0);
		} else {
			return null;
		}
	}

	@Override
	public int lookup(int pixel) {
		// Green widens from 6 bits as value << 2 | value >> 4, so 63 gives 252 | 3 = 255; red and
		// blue widen from 5 bits as value << 3 | value >> 2.
		return (((pixel & 63488) << 8) | ((pixel & 57344) << 3) | ((pixel & 2016) << 5) | ((pixel & 1536) >> 1) | ((pixel & 31) << 3) | ((pixel & 28) >> 2));
	}

	@Override
	public void convert(int[] pixels, int pixel, int end) {
		while (pixel < end) {
			int in = pixels[pixel];
			pixels[pixel] = (((in & 63488) << 8) | ((in & 57344) << 3) | ((in & 2016) << 5) | ((in & 1536) >> 1) | ((in & 31) << 3) | ((in & 28) >> 2));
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
			value = (((value & 63488) << 8) | ((value & 57344) << 3) | ((value & 2016) << 5) | ((value & 1536) >> 1) | ((value & 31) << 3) | ((value & 28) >> 2));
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
