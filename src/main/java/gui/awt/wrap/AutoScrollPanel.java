/*
 * Lays out one view component directly, filling the panel, while its preferred size fits, and
 * otherwise moves it into a lazily created AutoScrollPane that fills the panel. The scrolled flag
 * records which arrangement is current, so doLayout re-parents the view only when the fit changes.
 * setView resets to the direct arrangement, and computePreferredSize adds a margin that depends on
 * which arrangement is active.
 */
package gui.awt.wrap;

import hob.a.widgets.LayoutPanel;
import hob.ui.WindowSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.ScrollPane;

/**
 * A scrollable panel without the weird margins of
 * a {@link ScrollPane ScrollPane} component.
 */
public class AutoScrollPanel extends LayoutPanel
{
	private AutoScrollPane scrollPane;
	private Component view;
	private boolean scrolled;

	public AutoScrollPanel()
	{
		super(null);
	}

	/**
	 * Set the view component.
	 *
	 * @param view The view component.
	 */
	public void setView(Component view)
	{
		// Passing the current view again returns early, keeping the current arrangement and scroll
		// pane.
		if (this.view == view)
			return;
		removeAll();
		scrolled = false;
		this.view = view;
		add(view);
	}

	/**
	 * Override default layout manager.
	 */
	public void doLayout()
	{
		super.doLayout();
		Component view = this.view;
		if (view == null)
			return;

		Dimension viewSize = view.getPreferredSize();
		Dimension size = getSize();
		// The drag state is read before any re-parenting. When it is 1, focus is requested back on
		// the view after it moves.
		int focusHint = WindowSupport.getInstance().getDragState(view);

		// Both axes must fit; if only one fits, the view is still scrolled.
		if (viewSize.width <= size.width && viewSize.height <= size.height) {
			if (scrolled) {
				removeAll();
				add(view);
				if (focusHint == 1)
					WindowSupport.getInstance().requestComponentFocus(view, false);
				scrolled = false;
			}
			view.setBounds(0, 0, size.width, size.height);
			return;
		}

		if (scrollPane == null)
			scrollPane = new AutoScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED, false);

		if (!scrolled) {
			removeAll();
			scrollPane.add(view);
			add(scrollPane);
			if (focusHint == 1)
				WindowSupport.getInstance().requestComponentFocus(view, false);
			scrolled = true;
		}

		scrollPane.setBounds(0, 0, size.width, size.height);
	}

	/**
	 * Preferred size of the view plus a border margin.
	 */
	public Dimension computePreferredSize()
	{
		Component view = this.view;
		Dimension preferredSize = (view == null) ? new Dimension() : view.getPreferredSize();
		AutoScrollPane scrollPane = this.scrollPane;
		if (scrollPane != null && scrolled) {
			Insets insets = getInsets();
			// The smaller inset of each pair is doubled: left 3 and right 5 add 6 to the width.
			// Without an active scroll pane, a fixed 4 is added on each axis.
			int borderX = Math.min(insets.left, insets.right) * 2;
			int borderY = Math.min(insets.top, insets.bottom) * 2;
			preferredSize.width += borderX;
			preferredSize.height += borderY;
		} else {
			preferredSize.width += 4;
			preferredSize.height += 4;
		}
		return preferredSize;
	}
}
