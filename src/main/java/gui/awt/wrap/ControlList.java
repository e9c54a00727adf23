/*
 * Keeps a synchronized list of registered items as pending nodes. addTreeListener and
 * removeTreeListener maintain it without duplicates and report each change to an optional
 * ScrollListener along with the new count. selectRow drains the list and passes the event type to
 * each node. The class also holds an optional bounds override that getBounds prefers over the live
 * location and size.
 */
package gui.awt.wrap;

import hob.ui.ContainerVisitable;
import hob.ui.ScrollListener;
import hob.ui.TreeComponent;
import hob.ui.TreeContainer;
import hob.ui.ValueComponent;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A container control keeping track of its child nodes.
 */
public class ControlList extends ContainerComponent implements TreeContainer
{
	private Vector pending;
	private ScrollListener listener;
	private Rectangle bounds;

	public ControlList(ValueComponent parent, Container c)
	{
		super(parent, c);
		pending = new Vector();
	}

	public ControlList(ValueComponent parent, Container c, Object deflt)
	{
		super(parent, c, deflt);
		pending = new Vector();
	}

	public void selectRow(int type)
	{
		// Without bit 1 nothing happens; bit 4 also turns on bit 2 for the nodes.
		if ((type & 1) == 0)
			return;
		if ((type & 4) != 0)
			type |= 2;

		synchronized (pending) {
			// Each node is removed before its selectRow call. An item added by the same thread
			// during the drain is drained too, because the lock is reentrant and the loop rechecks
			// the size.
			while (pending.size() > 0) {
				TreeComponent node = (TreeComponent)pending.elementAt(0);
				pending.removeElementAt(0);
				node.selectRow(type);
			}
		}
	}

	public void addTreeListener(ContainerVisitable item)
	{
		ScrollListener scroller = listener;
		synchronized (pending) {
			if (!pending.contains(item))
				pending.addElement(item);
			// Code 0 is reported after every add, even for an item already present. Code 1 is
			// reported only after an actual removal.
			if (scroller != null)
				scroller.onScroll(0, pending.size());
		}
	}

	public void removeTreeListener(ContainerVisitable item)
	{
		ScrollListener scroller = listener;
		synchronized (pending) {
			int index = pending.indexOf(item);
			if (index != -1) {
				pending.removeElementAt(index);
				if (scroller != null)
					scroller.onScroll(1, pending.size());
			}
		}
	}

	public TreeComponent[] getNodes()
	{
		synchronized (pending) {
			TreeComponent[] items = new TreeComponent[pending.size()];
			pending.copyInto(items);
			return items;
		}
	}

	public void setScrollListener(ScrollListener listener)
	{
		this.listener = listener;
	}

	public void setBounds(Rectangle rc)
	{
		bounds = rc;
	}

	/**
	 * Top left point on the screen; windows refine this.
	 */
	public Point getScreenLocation()
	{
		return getLocation();
	}

	protected final Rectangle getBoundsHint()
	{
		return bounds;
	}

	public Rectangle getBounds()
	{
		// With no stored bounds, the screen location is combined with the current size; subclasses
		// refine getScreenLocation.
		if (bounds != null)
			return bounds;
		else
			return new Rectangle(getScreenLocation(), getSize());
	}

}
