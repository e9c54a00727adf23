package app.io;

/**
 * Moves each channel to its place in a target whose channels are at most as wide: the pixel is
 * shifted so the top bit of the source field meets the top bit of the target field, and the
 * target mask keeps the high bits of the field only.
 */
final class ShiftUpConverter extends ShiftDownConverter {

	ShiftUpConverter(int leftShift0, int rightShift0, int leftShift1, int rightShift1,
			int leftShift2, int rightShift2, int leftShift3, int rightShift3,
			int mask0, int mask1, int mask2, int mask3) {
		super(leftShift0, rightShift0, leftShift1, rightShift1, leftShift2, rightShift2,
				leftShift3, rightShift3, mask0, mask1, mask2, mask3);
	}

	@Override
	public int lookup(int pixel) {
		// Each channel is shifted and masked on its own, so bits of neighbouring fields never
		// reach another field. The unsigned shift keeps the sign bit from spreading into high
		// bits.
		return (((pixel << leftShift0) >>> rightShift0) & mask0)
				| (((pixel << leftShift1) >>> rightShift1) & mask1)
				| (((pixel << leftShift2) >>> rightShift2) & mask2)
				| (((pixel << leftShift3) >>> rightShift3) & mask3);
	}

}
