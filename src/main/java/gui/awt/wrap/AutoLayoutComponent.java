/*
 * Wraps a titled content panel as a root node shown inside a parent tree container. expandAll
 * opens it in the parent once and sizes it, showComponent centres it over the parent's bounds on
 * its first show, and release closes it again. The laidOut flag pairs expandAll with release, so
 * each runs once per opening. positionSet and sizeSet record whether a caller chose a location or
 * size, so the automatic layout leaves those choices alone.
 */
package gui.awt.wrap;

import hob.ui.NamedNode;
import hob.ui.SwingUtils;
import hob.ui.TreeContainer;
import hob.ui.WidgetFactory;
import hob.tabscroll.TitledContentPanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class AutoLayoutComponent
	extends DialogBase
	implements NamedNode {
	
	/**
	 * Set by setLocation, including the centring call in showComponent, so centring happens only
	 * until some location has been set.
	 */
	private boolean positionSet;
	private boolean sizeSet;
	/**
	 * True between expandAll and release; it stops the node from being opened or closed in the
	 * parent twice.
	 */
	private boolean laidOut;
	
	public AutoLayoutComponent(TreeContainer pc, TitledContentPanel panel) {
		super(pc, panel);
	}
	public void setLocation(Point value) {
		super.setLocation(value);
		positionSet = true;
	}
	public void setSize(Dimension value) {
		super.setSize(value);
		sizeSet = true;
	}
	/**
	 * Row 1 expands the panel and row 0 collapses it; any other index changes nothing and returns
	 * false.
	 */
	public boolean isRowSelected(int rowIndex) {
		switch(rowIndex) {
		case 1:
			((TitledContentPanel)component).setExpanded(true);
			return true;
		case 0:
			((TitledContentPanel)component).setExpanded(false);
			return true;
		}
		return false;
	}
	
	public void expandAll() {
		if(laidOut)
			return;
		open((TreeContainer)parent);
		laidOut = true;
		// Captured before resizeToPreferred so that an explicit size survives it. Because setSize
		// below sets sizeSet, every later expandAll keeps the current size rather than the
		// preferred one.
		Dimension size = sizeSet ? getSize() : null;
		((TitledContentPanel)getValue()).resizeToPreferred();
		if(size == null)
			size = getPreferredSize();
		setSize(size);
	}
	
	// centers over the parent unless a position was set explicitly
	public void showComponent() {
		if(!positionSet) {
			TreeContainer wc = (TreeContainer)parent;
			expandAll();
			Rectangle pt = wc.getBounds();
			Point pt2 = SwingUtils.centerOffset(pt.getSize(), getSize());
			pt2.translate(pt.x, pt.y);
			setLocation(pt2);
		}
		super.showComponent();
	}
	
	/**
	 * Only asks the panel to request focus when it is shown.
	 */
	public void collapseAll() {
		((TitledContentPanel)getValue()).requestFocusOnShow();
	}
	
	/**
	 * Only undoes a prior expandAll; when the node is not laid out, this is a no-op.
	 */
	public void release() {
		if(!laidOut)
			return;
		close((TreeContainer)parent);
		laidOut = false;
	}
	
	/**
	 * Looks up an image by name through the factory and shows it as the header icon; an unknown
	 * name leaves the icon unchanged and returns false.
	 */
	public boolean hasNode(String name) {
		WidgetFactory WidgetFactory = getFactory();
		Image ii = WidgetFactory.loadImage(name);
		if(ii == null)
			return false;
		((TitledContentPanel)getValue()).getHeader().setIcon(ii);
		return true;
	}
	
	public void setNodeName(String lbl)
	{ ((TitledContentPanel)getValue()).getHeader().setTitle(lbl); }
	
	public void setExpanded(boolean expand) {}
	
	public boolean isRoot()
	{ return true; }
}
