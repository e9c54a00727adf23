/*
 * Signals malformed protocol data as an IOException, carrying either a byte window with the offset
 * and size of the bad element or a position and limit. A handled flag lets code that has dealt
 * with the failure mark it for later handlers.
 */
package hob.rdp;

import java.io.IOException;

public class PacketException extends IOException {
	private byte[] buffer;
	private int bufferStart;
	private int bufferLength;
	private int errorOffset;
	private int elementSize;
	private int position;
	private int limit;
	private boolean handled;

	/**
	 * Takes the array, start and segment length from the PacketBuffer at the moment of the error,
	 * with an element size of 1.
	 */
	public PacketException(String message, PacketBuffer buffer, int offset) {
		this(message, buffer.getBuffer(), buffer.getStart(), buffer
				.getSegmentLength(), offset, 1);
	}

	public PacketException(String message, PacketBuffer buffer, int offset,
			int length) {
		this(message, buffer.getBuffer(), buffer.getStart(), buffer
				.getSegmentLength(), offset, length);
	}

	public PacketException(String message, byte[] buffer, int bufferStart,
			int bufferLength, int errorOffset) {
		this(message, buffer, bufferStart, bufferLength, errorOffset, 1);
	}

	public PacketException(String message, byte[] buffer, int bufferStart,
			int bufferLength, int errorOffset, int elementSize) {
		super(message);

		this.buffer = buffer;
		this.bufferStart = bufferStart;
		this.bufferLength = bufferLength;
		this.errorOffset = errorOffset;
		this.elementSize = elementSize;
	}

	public PacketException(String message) {
		super(message);
	}

	/**
	 * Only this constructor sets position and limit; the others leave them at 0.
	 */
	public PacketException(String message, int position, int limit) {
		super(message);

		this.position = position;
		this.limit = limit;
	}

	int getPosition() {
		return position;
	}

	int getLimit() {
		return limit;
	}

	/**
	 * Only records the mark; isHandled reads it back.
	 */
	public void markHandled() {
		handled = true;
	}

	public boolean isHandled() {
		return handled;
	}
}
