/*
 * A ScrollPane that, on each layout, takes its scroll unit increments from the first child's
 * PointSupplier point, falling back to the increments the scrollbars had at construction. Its
 * accept method scrolls as little as needed to bring a rectangle into view.
 */
package gui.awt.wrap;

import hob.ui.PointSupplier;
import hob.ui.RectangleListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;

/**
 * A ScrollPane taking the scroll units from contents
 * implementing {@link PointSupplier PointSupplier}.
 */
class AutoScrollPane extends ScrollPane implements RectangleListener
{
	private final boolean fitContent;
	private final int hUnit;
	private final int vUnit;

	public AutoScrollPane(int scrollPolicy, boolean fitContent)
	{
		super(scrollPolicy);
		this.fitContent = fitContent;
		// Defaults are captured once, so a later null or non-positive point restores them instead
		// of keeping the previous unit.
		hUnit = getHAdjustable().getUnitIncrement();
		vUnit = getVAdjustable().getUnitIncrement();
	}

	public void doLayout()
	{
		super.doLayout();
		if (getComponentCount() <= 0)
			return;
		Component content = getComponent(0);
		if (!(content instanceof PointSupplier))
			return;

		Point point = ((PointSupplier)content).getPoint();
		// Local copies leave the defaults untouched: a point of (0, 16) keeps the default
		// horizontal unit and sets the vertical unit to 16.
		int hUnit = this.hUnit;
		int vUnit = this.vUnit;
		if (point != null) {
			if (point.x > 0)
				hUnit = point.x;
			if (point.y > 0)
				vUnit = point.y;
		}

		getHAdjustable().setUnitIncrement(hUnit);
		getVAdjustable().setUnitIncrement(vUnit);
	}

	/**
	 * Scroll so that the given rectangle comes into view.
	 */
	public void accept(Rectangle rc)
	{
		Point pos = getScrollPosition();
		Dimension viewport = getViewportSize();
		int left = rc.x;
		int top = rc.y;
		int right = left + rc.width;
		int bottom = top + rc.height;
		int nLeft = pos.x;
		int nTop = pos.y;
		int nRight = nLeft + viewport.width;
		int nBottom = nTop + viewport.height;

		// Example: a viewport spanning 100..300 and a rectangle spanning 250..350 pass the left
		// check, then the right check shifts the origin by 50 to 150. For a rectangle 50..400
		// wider than the viewport, the left check moves to 50..250, then the right check moves to
		// 200..400, so the right and bottom edges win.
		if (nLeft > left) {
			nRight -= nLeft - left;
			nLeft = left;
		}
		if (nRight < right) {
			nLeft += right - nRight;
			nRight = right;
		}
		if (nTop > top) {
			nBottom -= nTop - top;
			nTop = top;
		}
		if (nBottom < bottom) {
			nTop += bottom - nBottom;
			nBottom = bottom;
		}

		// The scroll position is set only when the computed origin differs from the current one.
		if (pos.x != nLeft || pos.y != nTop)
			setScrollPosition(nLeft, nTop);
	}

}
