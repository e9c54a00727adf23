package app.io;

/**
 * Base for converters that do not support 24-bit byte data.
 */
abstract class AbstractPackedConverter extends ChannelConverter {

	@Override
	public final void convertPacked(byte[] bytes, int offset, int end) {
		throw new Error("impossible");
	}

	@Override
	public void convertToPacked(int[] pixels, int pixel, int end, byte[] bytes, int offset) {
		throw new Error("impossible");
	}

}
