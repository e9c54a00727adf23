/*
 * Runs two converters in sequence, feeding the output of the first into the second, for single
 * pixels and for int, short, byte and packed byte ranges. On the int-array paths the first
 * converter rewrites the data in place before the second reads it. The short, byte and packed
 * paths instead go through a 1024-int buffer in chunks, so the element type can change between the
 * two steps.
 */
package app.io;

/**
 * Apply a sequence of conversions.
 */
final class ChainedConverter extends PixelConverter {

	private PixelConverter first;
	private PixelConverter second;
	/**
	 * Scratch space shared by every chunked call on this instance; it holds at most 1024 pixels
	 * per pass.
	 */
	private int[] buffer;

	public ChainedConverter(PixelConverter first, PixelConverter second) {
		this.first = first;
		this.second = second;
		this.buffer = new int[1024];
	}

	@Override
	public int lookup(int index) {
		return second.lookup(first.lookup(index));
	}

	@Override
	public void convert(int[] pixels, int offset, int end) {
		first.convert(pixels, offset, end);
		second.convert(pixels, offset, end);
	}

	@Override
	public void convert(short[] pixels, int offset, int end) {
		final PixelConverter first = this.first, second = this.second;
		final int[] buffer = this.buffer;
		// Work through the buffer at most 1024 pixels at a time.
		while (offset < end) {
			int delta = end - offset;
			if (delta > 1024) {
				delta = 1024;
			}
			first.convertShortsToInts(pixels, offset, offset + delta, buffer, 0);
			// The second converter writes the chunk back to the same positions it was read from.
			second.convertToShorts(buffer, 0, delta, pixels, offset);
			offset += delta;
		}
	}

	@Override
	public void convert(byte[] pixels, int offset, int end) {
		final PixelConverter first = this.first, second = this.second;
		final int[] buffer = this.buffer;
		while (offset < end) {
			int delta = end - offset;
			if (delta > 1024) {
				delta = 1024;
			}
			first.convertBytesToInts(pixels, offset, offset + delta, buffer, 0);
			second.convertToBytes(buffer, 0, delta, pixels, offset);
			offset += delta;
		}
	}

	@Override
	public void convertToBytes(int[] in, int offset, int end, byte[] out, int index) {
		// The first step rewrites in, so the caller's int data is changed as well as out.
		first.convert(in, offset, end);
		second.convertToBytes(in, offset, end, out, index);
	}

	@Override
	public void convertToShorts(int[] in, int offset, int end, short[] out, int index) {
		first.convert(in, offset, end);
		second.convertToShorts(in, offset, end, out, index);
	}

	@Override
	public void convertPacked(byte[] bytes, int offset, int end) {
		final PixelConverter first = this.first, second = this.second;
		final int[] buffer = this.buffer;
		// Three bytes per pixel: at most 3072 bytes fill the 1024-pixel buffer.
		while (offset < end) {
			int delta = end - offset;
			int words;
			if (delta > 3072) {
				delta = 3072;
				words = 1024;
			} else {
				// Example: 4500 bytes are handled as 3072 bytes for 1024 pixels, then 1428 bytes
				// for 476 pixels.
				words = delta / 3;
			}
			first.convertPackedToInts(bytes, offset, offset + delta, buffer, 0);
			second.convertToPacked(buffer, 0, words, bytes, offset);
			offset += delta;
		}
	}

	@Override
	public void convertToPacked(int[] in, int offset, int end, byte[] out, int index) {
		first.convert(in, offset, end);
		second.convertToPacked(in, offset, end, out, index);
	}

}
