/*
 * Mutable holder of five ints that copyFrom overwrites from another Rect.
 */
package hob.rdp;

public final class Rect
{

	int left,top,right,bottom,flags;
	
	public void copyFrom(Rect src) {
		left = src.left;
		top = src.top;
		right = src.right;
		bottom = src.bottom;
		flags = src.flags;
	}
}
