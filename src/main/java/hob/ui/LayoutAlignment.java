/*
 * Computes where a block of a given size starts inside a container. The alignment flags are split
 * so that the low three bits pick left, right or centre, and the next three bits pick top, bottom
 * or centre. A supplied Point is filled in and returned.
 */
package hob.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

public class LayoutAlignment {
	public static Point
	alignPoint(int alignment, Insets insets, Dimension size, Dimension csize, Point p)
	{
		if (p == null)
			p = new Point();

		// Any value besides 1 or 2 centres, so LAYOUT_CENTER gives 36&7=4 and 36&56=32, and both
		// fall to default. Width 100, insets 5 and 5 and block 40 put x at 5+(100-10-40)/2=30.
		switch (alignment & 7) {
			case LAYOUT_LEFT:
				p.x = insets.left; 
				break;
			case LAYOUT_RIGHT:
				p.x = size.width - insets.right - csize.width; 
				break;
			default:
				p.x = insets.left + (size.width - insets.left - insets.right - csize.width) / 2;
				break;
		}

		switch (alignment & 56) {
			case LAYOUT_TOP:
				p.y = insets.top;
				break;
			case LAYOUT_BOTTOM:
				p.y = size.height - insets.bottom - csize.height;
				break;
			default:
				p.y = insets.top + (size.height - insets.top - insets.bottom - csize.height) / 2;
				break;
		}
		
		return p;
	}

    public static final int LAYOUT_LEFT = 1;
    public static final int LAYOUT_RIGHT = 2;
    public static final int LAYOUT_TOP = 8;
    public static final int LAYOUT_BOTTOM = 16;
    // centers on both axes
    public static final int LAYOUT_CENTER = 36;
}
