package app.io;

/**
 * Base for converters that work on ints, shorts and 24-bit byte data; single-byte data is not
 * supported.
 */
abstract class PackedConverter extends PixelConverter {

	@Override
	public void convert(byte[] bytes, int offset, int end) {
		// This throws Error; 24-bit byte data goes through convertPacked instead.
		throw new Error("impossible");
	}

}
