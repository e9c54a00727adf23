package gui.awt.wrap;

import hob.ui.CallbackEvent;
import hob.ui.ContainerVisitable;
import hob.ui.NodeContainer;
import hob.ui.NodePredicate;
import hob.ui.RowPredicate;
import hob.ui.TreeContainer;
import hob.ui.ValueComponent;

import java.awt.Container;
import java.awt.Toolkit;
import java.util.Vector;

/**
 * Base class for managing generic dialogs.
 *
 * @see Window
 */
public abstract class DialogBase extends ControlList implements ContainerVisitable, Runnable
{
	private NodeContainer owner;
	private Vector listeners;
	private RowPredicate guard;
	private Object guardArg;

	public DialogBase(ValueComponent parent, Container c)
	{
		super(parent, c);
		listeners = new Vector();
	}

	public void acceptNodeContainer(NodeContainer container)
	{
		this.owner = container;
	}

	/**
	 * Notify pending listeners in a context limited to this object.
	 *
	 * @param id Event id.
	 *
	 * @return TRUE if event is consumed, FALSE to allow broadcasting.
	 */
	public boolean notifyListeners(int id)
	{
		// Listeners run in registration order while the lock is held. The first one returning true
		// stops the rest.
		synchronized (listeners) {
			Object[] snapshot = listeners.toArray();
			for (int i = 0; i < snapshot.length; i ++) {
				NodePredicate listener = (NodePredicate)snapshot[i];
				if (listener.test(this, id))
					return true;
			}
			return false;
		}
	}

	public boolean isRowVisible(int result)
	{
		// A guard set by showGuarded can veto the close. Without a guard, every result closes.
		if (guard != null) {
			if (!guard.testRow(result, guardArg))
				return false;
		}
		// Bit 1 is clear, so children are not flushed. The node is still released and removed from
		// its parent.
		selectRow(0);
		return true;
	}

	/**
	 * Detect if there is any pending listener.
	 */
	protected boolean hasListeners()
	{
		synchronized (listeners) {
			return !listeners.isEmpty();
		}
	}

	/**
	 * Add a listener to this object.
	 */
	public void addFilter(NodePredicate listener)
	{
		synchronized (listeners) {
			// The same listener is never added twice.
			if (!listeners.contains(listener))
				listeners.addElement(listener);
		}
	}

	public void removeFilter(NodePredicate listener)
	{
		synchronized (listeners) {
			int n = listeners.indexOf(listener);
			if (n != -1)
				listeners.removeElementAt(n);
		}
	}

	protected void open(TreeContainer tree)
	{
		if (owner != null)
			owner.addNode(this);
		if (tree != null)
			tree.addTreeListener(this);
	}

	/**
	 * This undoes open in reverse order: the tree first, then the owner.
	 */
	protected void close(TreeContainer tree)
	{
		if (tree != null)
			tree.removeTreeListener(this);
		hideComponent();
		if (owner != null)
			owner.removeNode(this);
	}

	/**
	 * Open this dialog.
	 */
	public void showComponent()
	{
		// An already visible dialog is neither prepared again nor shown again.
		if (isVisible())
			return;
		expandAll();
		super.showComponent();
	}

	/**
	 * Check a guard predicate before close this window, then show it.
	 *
	 * @param guard The predicate prohibiting the window from closing if it returns FALSE.
	 * @param guardArg The contextual argument given to the predicate.
	 */
	public void showGuarded(RowPredicate guard, Object guardArg)
	{
		if (isVisible())
			return;
		// The guard is replaced only while hidden, so a visible dialog keeps its current guard.
		this.guard = guard;
		this.guardArg = guardArg;
		showComponent();
	}

	public void selectRow(int eventType)
	{
		// Resources are released first. With bit 2 set, run is queued, so listeners receive id 3
		// later on the event queue thread.
		release();
		if ((eventType & 2) != 0)
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new CallbackEvent(this, this));
		super.selectRow(eventType);
		ContainerComponent parent = (ContainerComponent)getParentComponent();
		// Removing the node from its parent comes last, after children have been flushed.
		if (parent != null)
			parent.removeChild(this);
	}

	public void run()
	{
		notifyListeners(3);
	}

	/**
	 * Destroy the external resources keeped by this node.
	 */
	public abstract void release();

	/**
	 * Prepare for layout or getting preferred size.
	 */
	public abstract void expandAll();
}
