/*
 * A source that a caller asks for a single screen point on demand.
 */
package hob.ui;

import java.awt.Point;

public interface PointSupplier
{
	public Point getPoint();
}
