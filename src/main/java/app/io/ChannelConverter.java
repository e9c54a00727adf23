package app.io;

/**
 * Base for converters whose pixels do not fit in shorts or single bytes: converting short or
 * byte data in place, or to shorts, is not supported.
 */
abstract class ChannelConverter extends PixelConverter {

	@Override
	public void convert(short[] shorts, int offset, int end) {
		// Error rather than an exception, so catch (Exception) does not hide a wrong call.
		throw new Error("impossible");
	}

	@Override
	public void convert(byte[] bytes, int offset, int end) {
		throw new Error("impossible");
	}

	@Override
	public void convertToShorts(int[] pixels, int offset, int end, short[] shorts, int index) {
		throw new Error("impossible");
	}

}
