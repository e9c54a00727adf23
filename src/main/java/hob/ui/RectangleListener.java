/*
 * Receives a rectangle, such as a computed window or screen area.
 */
package hob.ui;

import java.awt.Rectangle;

public interface RectangleListener
{
	public void accept(Rectangle rc);
}
