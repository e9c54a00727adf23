package app.io;

/**
 * Moves each channel to its place in a target whose channels are at least as wide: the
 * source field, selected by its mask, is shifted to the top of the int and then down so that its
 * top bit meets the top bit of the target field. Lower target bits stay zero.
 */
class ShiftDownConverter extends PixelConverter {

	/**
	 * Each channel has a mask, a left shift to bit 31, and an unsigned right shift down.
	 */
	final int leftShift0, rightShift0, leftShift1, rightShift1;
	final int leftShift2, rightShift2, leftShift3, rightShift3;
	final int mask0, mask1, mask2, mask3;

	ShiftDownConverter(int leftShift0, int rightShift0, int leftShift1, int rightShift1,
			int leftShift2, int rightShift2, int leftShift3, int rightShift3,
			int mask0, int mask1, int mask2, int mask3) {
		this.leftShift0 = leftShift0; this.rightShift0 = rightShift0;
		this.leftShift1 = leftShift1; this.rightShift1 = rightShift1;
		this.leftShift2 = leftShift2; this.rightShift2 = rightShift2;
		this.leftShift3 = leftShift3; this.rightShift3 = rightShift3;
		this.mask0 = mask0; this.mask1 = mask1; this.mask2 = mask2; this.mask3 = mask3;
	}

	@Override
	public int lookup(int pixel) {
		// Field 0x00ff0000 shifted left 8 and right 16 lands at 0x0000ff00. A mask of 0 adds
		// nothing.
		return (((pixel & mask0) << leftShift0) >>> rightShift0)
				| (((pixel & mask1) << leftShift1) >>> rightShift1)
				| (((pixel & mask2) << leftShift2) >>> rightShift2)
				| (((pixel & mask3) << leftShift3) >>> rightShift3);
	}

	@Override
	public void convert(int[] pixels, int offset, int end) {
		while (offset < end) {
			pixels[offset] = lookup(pixels[offset]);
			offset++;
		}
	}

	@Override
	public void convert(short[] shorts, int offset, int end) {
		while (offset < end) {
			// Shorts are read unsigned so a set top bit does not sign-extend; the low 16 bits are
			// stored.
			shorts[offset] = (short) lookup(shorts[offset] & 0xffff);
			offset++;
		}
	}

	@Override
	public void convert(byte[] bytes, int offset, int end) {
		while (offset < end) {
			// Bytes are read unsigned; the low 8 bits are stored.
			bytes[offset] = (byte) lookup(bytes[offset] & 0xff);
			offset++;
		}
	}

	@Override
	public void convertPacked(byte[] bytes, int offset, int end) {
		while (offset < end) {
			// end - offset must be a multiple of 3, since each step reads three little-endian
			// bytes.
			final int value = lookup((bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8
					| (bytes[offset + 2] & 0xff) << 16);
			bytes[offset++] = (byte) value;
			bytes[offset++] = (byte) (value >> 8);
			bytes[offset++] = (byte) (value >> 16);
		}
	}

	@Override
	public void convertToBytes(int[] pixels, int offset, int end, byte[] bytes, int index) {
		while (offset < end) {
			// Only the low 8 bits of each result are kept.
			bytes[index++] = (byte) lookup(pixels[offset++]);
		}
	}

	@Override
	public void convertToShorts(int[] pixels, int offset, int end, short[] shorts, int index) {
		while (offset < end) {
			shorts[index++] = (short) lookup(pixels[offset++]);
		}
	}

	@Override
	public void convertToPacked(int[] pixels, int offset, int end, byte[] bytes, int index) {
		while (offset < end) {
			final int value = lookup(pixels[offset++]);
			// Three bytes are written per pixel, so index advances by 3.
			bytes[index++] = (byte) value;
			bytes[index++] = (byte) (value >> 8);
			bytes[index++] = (byte) (value >> 16);
		}
	}

}
