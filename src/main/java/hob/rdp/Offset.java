/*
 * Mutable integer x/y pair; copyFrom overwrites both values from another Offset.
 */
package hob.rdp;

public final class Offset {

	int offsetX, offsetY;

	public void copyFrom(Offset src) {
		offsetX = src.offsetX;
		offsetY = src.offsetY;
	}
}
