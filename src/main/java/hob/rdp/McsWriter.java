/*
 * Writes the length header of MCS user data: a value under 128 takes one byte, a value up to 16383
 * takes two bytes with the top bit of the first set, and a larger value is refused with a
 * PacketException.
 */
package hob.rdp;

import app.io.ProtoOutput;

public final class McsWriter extends ProtoOutput {
	public McsWriter() {
	}

	public McsWriter(int initialSize) {
		super(initialSize);
	}

	public void lengthPrefixSize(int length) throws PacketException {
		if (length < 128) {
			writeByte((byte) length);
		} else if (length < 16384) {
			// The high six bits of the length go here with bit 7 set, for example 300 becomes 0x81
			// then 0x2C.
			writeByte((byte) (length >> 8 | 0x80));
			writeByte((byte) length);
		} else {
			throw new PacketException("unsupported user data len");
		}
	}

	public void writeUserDataLengthLE(int length) throws PacketException {
		if (length < 128) {
			prependByte((byte) length);
		} else if (length < 16384) {
			// The low byte is prepended before the high byte, so the header reads high byte then
			// low, as lengthPrefixSize writes it.
			prependByte((byte) length);
			prependByte((byte) (length >> 8 | 0x80));
		} else {
			throw new PacketException("unsupported user data len");
		}
	}
}
