/*
 * Rearranges the bit fields of pixel values with one fixed recipe of up to four steps, used alike
 * by the single-pixel lookup and by the bulk methods for int, short and 24-bit packed byte data.
 * Each step masks the input, shifts it left and then unsigned right, and masks the result again;
 * the step results are then ORed together. The lookup and int paths use all four steps, while the
 * short and packed paths use only steps 0 to 2. Steps are independent, so a step whose masks are 0
 * adds nothing.
 */
package app.io;

/**
 * Moves bit fields from one pixel layout to another with up to four
 * mask-and-shift steps.
 */
final class BitPermuter extends PackedConverter {

	/**
	 * Shift amounts for each step. A left shift followed by an unsigned right shift lets one step
	 * move a field up, down or not at all; for example, left 16 and right 0 moves bits 0-7 to bits
	 * 16-23.
	 */
	private int leftShift0, rightShift0;
	private int leftShift1, rightShift1;
	private int leftShift2, rightShift2;
	private int leftShift3, rightShift3;
	/**
	 * Each inMask picks the source bits of its step, and each outMask clears whatever else the
	 * shifts carried into the result.
	 */
	private int inMask0, inMask1, inMask2, inMask3;
	private int outMask0, outMask1, outMask2, outMask3;

	public BitPermuter(int leftShift0, int rightShift0, int leftShift1, int rightShift1, int leftShift2, int rightShift2,
			int leftShift3, int rightShift3, int inMask0, int inMask1, int inMask2, int inMask3,
			int outMask0, int outMask1, int outMask2, int outMask3) {
		this.leftShift0 = leftShift0; this.rightShift0 = rightShift0;
		this.leftShift1 = leftShift1; this.rightShift1 = rightShift1;
		this.leftShift2 = leftShift2; this.rightShift2 = rightShift2;
		this.leftShift3 = leftShift3; this.rightShift3 = rightShift3;
		this.inMask0 = inMask0; this.inMask1 = inMask1; this.inMask2 = inMask2; this.inMask3 = inMask3;
		this.outMask0 = outMask0; this.outMask1 = outMask1; this.outMask2 = outMask2; this.outMask3 = outMask3;
	}

	@Override
	public int lookup(int pixel) {
		// Example: with inMask0 255, leftShift0 16, rightShift0 0, outMask0 16711680 and the other
		// masks 0, the pixel 18 becomes 18 << 16, which is 1179648.
		return((((pixel & inMask0) << leftShift0) >>> rightShift0) & outMask0)
				| ((((pixel & inMask1) << leftShift1) >>> rightShift1) & outMask1)
				| ((((pixel & inMask2) << leftShift2) >>> rightShift2) & outMask2)
				| ((((pixel & inMask3) << leftShift3) >>> rightShift3) & outMask3);
	}

	@Override
	public void convert(int[] pixels, int pixel, int end) {
		// The fields are copied to final locals once, so the loop reads no fields for each pixel.
		final int leftShift0 = this.leftShift0, rightShift0 = this.rightShift0;
		final int leftShift1 = this.leftShift1, rightShift1 = this.rightShift1;
		final int leftShift2 = this.leftShift2, rightShift2 = this.rightShift2;
		final int leftShift3 = this.leftShift3, rightShift3 = this.rightShift3;
		final int inMask0 = this.inMask0, inMask1 = this.inMask1, inMask2 = this.inMask2, inMask3 = this.inMask3;
		final int outMask0 = this.outMask0, outMask1 = this.outMask1, outMask2 = this.outMask2, outMask3 = this.outMask3;
		while (pixel < end) {
			final int in = pixels[pixel];
			// Overwrites each pixel in place, from pixel up to but not including end.
			pixels[pixel] = ((((in & inMask0) << leftShift0) >>> rightShift0) & outMask0)
				| ((((in & inMask1) << leftShift1) >>> rightShift1) & outMask1)
				| ((((in & inMask2) << leftShift2) >>> rightShift2) & outMask2)
				| ((((in & inMask3) << leftShift3) >>> rightShift3) & outMask3);
			pixel += 1;
		}
	}

	@Override
	public void convert(short[] pixels, int pixel, int end) {
		final int leftShift0 = this.leftShift0, rightShift0 = this.rightShift0;
		final int leftShift1 = this.leftShift1, rightShift1 = this.rightShift1;
		final int leftShift2 = this.leftShift2, rightShift2 = this.rightShift2;
		final int inMask0 = this.inMask0, inMask1 = this.inMask1, inMask2 = this.inMask2;
		final int outMask0 = this.outMask0, outMask1 = this.outMask1, outMask2 = this.outMask2;
		while (pixel < end) {
			// The short is sign-extended to int, so an input mask that reaches above bit 15 sees
			// copies of bit 15.
			final int in = pixels[pixel];
			// Only the low 16 bits of the combined result survive the cast.
			pixels[pixel] = (short)(((((in & inMask0) << leftShift0) >>> rightShift0) & outMask0)
				| ((((in & inMask1) << leftShift1) >>> rightShift1) & outMask1)
				| ((((in & inMask2) << leftShift2) >>> rightShift2) & outMask2));
			pixel += 1;
		}
	}

	@Override
	public void convertToShorts(int[] in, int pixel, int end, short[] out, int offset) {
		final int leftShift0 = this.leftShift0, rightShift0 = this.rightShift0;
		final int leftShift1 = this.leftShift1, rightShift1 = this.rightShift1;
		final int leftShift2 = this.leftShift2, rightShift2 = this.rightShift2;
		final int inMask0 = this.inMask0, inMask1 = this.inMask1, inMask2 = this.inMask2;
		final int outMask0 = this.outMask0, outMask1 = this.outMask1, outMask2 = this.outMask2;
		while (pixel < end) {
			// Reads from in starting at pixel and writes to out starting at offset; the two
			// indexes advance together.
			final int value = in[pixel++];
			out[offset++] = (short)(((((value & inMask0) << leftShift0) >>> rightShift0) & outMask0)
				| ((((value & inMask1) << leftShift1) >>> rightShift1) & outMask1)
				| ((((value & inMask2) << leftShift2) >>> rightShift2) & outMask2));
		}
	}

	@Override
	public void convertToBytes(int[] pixels, int pixel, int end, byte[] bytes, int offset) {
		// Byte output is not supported by this converter and always throws.
		throw new Error("impossible");
	}

	@Override
	public void convertToPacked(int[] pixels, int pixel, int end, byte[] bytes, int offset) {
		final int leftShift0 = this.leftShift0, rightShift0 = this.rightShift0;
		final int leftShift1 = this.leftShift1, rightShift1 = this.rightShift1;
		final int leftShift2 = this.leftShift2, rightShift2 = this.rightShift2;
		final int inMask0 = this.inMask0, inMask1 = this.inMask1, inMask2 = this.inMask2;
		final int outMask0 = this.outMask0, outMask1 = this.outMask1, outMask2 = this.outMask2;
		while (pixel < end) {
			int value = pixels[pixel++];
			value = (((((value & inMask0) << leftShift0) >>> rightShift0) & outMask0)
				| ((((value & inMask1) << leftShift1) >>> rightShift1) & outMask1)
				| ((((value & inMask2) << leftShift2) >>> rightShift2) & outMask2));
			// Write the pixel as three bytes, lowest byte first.
			bytes[offset++] = (byte)value;
			// Only bits 0-23 of the result are written; anything above them is dropped.
			bytes[offset++] = (byte)(value >> 8);
			bytes[offset++] = (byte)(value >> 16);
		}
	}

	@Override
	public void convertPacked(byte[] bytes, int offset, int end) {
		final int leftShift0 = this.leftShift0, rightShift0 = this.rightShift0;
		final int leftShift1 = this.leftShift1, rightShift1 = this.rightShift1;
		final int leftShift2 = this.leftShift2, rightShift2 = this.rightShift2;
		final int inMask0 = this.inMask0, inMask1 = this.inMask1, inMask2 = this.inMask2;
		final int outMask0 = this.outMask0, outMask1 = this.outMask1, outMask2 = this.outMask2;
		// offset and end are byte positions. Each pass consumes three bytes, so the range should
		// hold whole pixels.
		while (offset < end) {
			// Load three bytes, lowest byte first, into one 32-bit integer.
			final int in = (bytes[offset] & 255) | (bytes[offset + 1] & 255) << 8 | (bytes[offset + 2] & 255) << 16;
			final int value = ((((in & inMask0) << leftShift0) >>> rightShift0) & outMask0)
				| ((((in & inMask1) << leftShift1) >>> rightShift1) & outMask1)
				| ((((in & inMask2) << leftShift2) >>> rightShift2) & outMask2);
			// The result goes back into the same three bytes it was read from.
			bytes[offset++] = (byte)value;
			bytes[offset++] = (byte)(value >> 8);
			bytes[offset++] = (byte)(value >> 16);
		}
	}

}
