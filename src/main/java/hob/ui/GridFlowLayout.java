/*
 * Places a container's children in one row, or in one column when vertical, separated by the gap,
 * and positions the whole block using LayoutAlignment. When the row or column fits the container,
 * every child gets a uniform cell. When it does not fit, that axis falls back to each child's own
 * preferred size. Size queries sum children along the layout axis and take the largest across it.
 * No per-child state is kept, so the add, remove and invalidate hooks do nothing.
 */
package hob.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;

public class GridFlowLayout implements LayoutManager2
{
	private int alignment;
	private int gap;
	private boolean vertical;

	/**
	 * Defaults to centring on both axes, a gap of 0 and a horizontal row.
	 */
	public GridFlowLayout()
	{
		this(LayoutAlignment.LAYOUT_CENTER, 0, false);
	}

	public GridFlowLayout(int alignment, int gap)
	{
		this(alignment, gap, false);
	}
	
	public GridFlowLayout(int alignment, int gap, boolean vertical)
	{
		this.alignment = alignment;
		this.gap = gap;
		this.vertical = vertical;
	}

	/**
	 * Minimum and preferred sizes share computeSize and differ only in which child size is read.
	 */
	public Dimension minimumLayoutSize(Container target)
	{
		return computeSize(target, false);
	}

	public Dimension preferredLayoutSize(Container target)
	{
		return computeSize(target, true);
	}

	/**
	 * No upper bound is imposed on the container.
	 */
	public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void layoutContainer(Container parent)
	{
		// Holds the AWT tree lock while reading and placing children, as AWT layout code does.
		synchronized (parent.getTreeLock()) {
			int ncomponents = parent.getComponentCount();
			if (ncomponents == 0) {
				return;
			}

			// check children
			// this implementation treats horizontal layout differently that
			// vertical one
			// SO VERTICAL AND HORIZONTAL CELL SIZE WILL BE DIFFERENT

			final Dimension nd = parent.getSize();
			Insets insets = parent.getInsets();

			int vmaxWidth = 0;
			int pgap = gap;
			int maxHeight = 0;

			int[] width = new int[ncomponents];
			int[] height = new int[ncomponents];
			int maxWidth = 0;
			int totalWidth = 0;
			int totalHeight = 0;

			for (int i = 0; i < ncomponents; i++) {
				Component component = parent.getComponent(i);
				Dimension d = component.getPreferredSize();

				int cdw = d.width;
				if (cdw < 0)
					cdw = 0;

				// golden-ratio cell width derived from the height
				int cvmw = (int) (((float) d.height) * 1.618f);
				// A cell is never narrower than its child. A 30x20 child gives 20*1.618=32.36,
				// truncated to 32, so its cell width is 32; a 50x20 child keeps 50.
				if (cvmw < cdw) {
					cvmw = cdw;
				}

				totalWidth += cdw;
				width[i] = cdw;
				if (cdw > vmaxWidth)
					vmaxWidth = cdw;
				if (cvmw > maxWidth)
					maxWidth = cvmw;

				int cdh = d.height;
				if (cdh < 0)
					cdh = 0;

				totalHeight += cdh;
				height[i] = cdh;
				if (cdh > maxHeight)
					maxHeight = cdh;

				// Gaps sit only between neighbours, so n children add n-1 gaps.
				if (i > 0) {
					totalWidth += pgap;
					totalHeight += pgap;
				}
			}

			int totalCellWidth;
			int totalCellHeight;
			int columns;
			int rows;
			if (!vertical) {
				columns = ncomponents;
				rows = 1;
			} else {
				columns = 1;
				rows = ncomponents;
			}

			// Extent of uniform cells. Three children with widest cell 32 and gap 4 need
			// 32*3+4*2=104 pixels across a row.
			totalCellWidth = maxWidth * columns + pgap * (columns - 1);
			totalCellHeight = maxHeight * rows + pgap * (rows - 1);

			// On overflow, maxWidth becomes -1 so the placement loop uses each child's own width.
			// The block width becomes the summed row width, or the widest child in a column.
			if (totalCellWidth + insets.left + insets.right > nd.width) {
				maxWidth = -1;
				totalCellWidth = vertical ? vmaxWidth : totalWidth;
			}

			if (totalCellHeight + insets.top + insets.bottom > nd.height) {
				// totalCellHeight must be taken before maxHeight is set to -1, because the
				// horizontal fallback reads maxHeight.
				totalCellHeight = vertical ? totalHeight : maxHeight;
				maxHeight = -1;
			}

			// Top-left corner of the whole block, derived from the alignment flags, insets,
			// container size and block size.
			Point p = LayoutAlignment.alignPoint(alignment, insets, nd,
					new Dimension(totalCellWidth, totalCellHeight), null);

			int px = p.x;
			int py = p.y;

			for (int i = 0; i < ncomponents; i++) {
				Component component = parent.getComponent(i);

				// -1 is the overflow marker set above, and selects the child's own size on that
				// axis.
				int cdw = maxWidth < 0 ? width[i] : maxWidth;
				int cdh = maxHeight < 0 ? height[i] : maxHeight;

				component.setBounds(px, py, cdw, cdh);

				// Advances only along the layout axis; the other coordinate stays at the block's
				// edge.
				if (!vertical)
					px += cdw + pgap;
				else
					py += cdh + pgap;
			}
		}
	}

	/**
	 * Sums child sizes along the layout axis with gaps, takes the maximum across it, then adds
	 * insets. For example, horizontal widths 10, 20 and 30 with gap 5 and side insets of 2 give
	 * 10+20+30+5+5+4=74.
	 */
	private Dimension computeSize(Container target, boolean preferred)
	{
		synchronized (target.getTreeLock()) {
			Insets borders = target.getInsets();
			int horizontalInsetsAndGap = borders.left + borders.right;
			int verticalInsetsAndGap = borders.top + borders.bottom;
			int totalHorizontalWidth = 0;
			int totalHeight = 0;

			int nmembers = target.getComponentCount();
			int maxWidth = 0;
			int maxHeight = 0;
			int pgap = gap;

			// Measure each component
			for (int i = 0; i < nmembers; i++) {
				Component member = target.getComponent(i);

				Dimension d = preferred ? member.getPreferredSize()
						: member.getMinimumSize();
				int mw = d.width;
				// Non-positive sizes add nothing, but a gap is still counted for each child after
				// the first.
				if (mw > 0) {
					totalHorizontalWidth += mw;
					if (maxWidth < mw)
						maxWidth = mw;
				}

				int mh = d.height;
				if (mh > 0) {
					totalHeight += mh;
					if (maxHeight < mh)
						maxHeight = mh;
				}

				if (i > 0) {
					totalHorizontalWidth += pgap;
					totalHeight += pgap;
				}
			}

			if (!vertical)
				return new Dimension(totalHorizontalWidth
						+ horizontalInsetsAndGap, maxHeight
						+ verticalInsetsAndGap);
			else
				return new Dimension(maxWidth + horizontalInsetsAndGap,
						totalHeight + verticalInsetsAndGap);
		}
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public void addLayoutComponent(String comp, Component comp2)
	{
	}

	public void addLayoutComponent(Component comp, Object constraints)
	{
	}

	/**
	 * Reports centre alignment on both axes whatever the alignment field holds.
	 */
	public float getLayoutAlignmentX(Container target)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return 0.5f;
	}

	public void invalidateLayout(Container target)
	{
	}
}
