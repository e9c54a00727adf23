/*
 * Drives an AWT Window as a dialog node. expandAll registers the window with the parent tree,
 * packs and sizes it once, and sets packed; release undoes the registration and clears packed, so
 * each setup is undone only once. showComponent centers the window over the parent's bounds or the
 * primary screen unless a location was set. selectRow releases and disposes the window, posting
 * the disposal to the event queue when bit 8 is set and the caller is off that thread. A window
 * listener is attached only while filters exist, and closing is offered to them first.
 */
package gui.awt.wrap;

import hob.ui.CallbackEvent;
import hob.ui.ContainerVisitable;
import hob.ui.NodePredicate;
import hob.ui.TreeContainer;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;
import app.io.ActionCallback;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * A wrapper for generic AWT windows and dialogs.
 *
 * @see Window
 * @see WidgetFactory
 */
public class WindowController extends DialogBase implements ActionCallback, WindowListener, Runnable
{
	private WidgetFactory dataSource;
	private boolean locationSet;
	private boolean sizeSet;
	private boolean packed;
	private Object closeHandle;
	/**
	 * Whether the WindowSupport callback is kept attached alongside the window listener.
	 */
	private boolean listenerEnabled;

	public WindowController(ContainerVisitable parent, Window window, WidgetFactory source, boolean packed)
	{
		super(parent, window);
		this.dataSource = source;
		this.packed = packed;
	}

	Window getWindow()
	{
		return (Window)component;
	}

	public void setLocation(Point point)
	{
		super.setLocation(point);
		locationSet = true;
	}

	public void setSize(Dimension size)
	{
		super.setSize(size);
		sizeSet = true;
	}

	public boolean isRowSelected(int rowId)
	{
		return false;
	}

	public void selectRow(int type)
	{
		super.selectRow(type);
		if ((type & 8) != 0) {
			// Off the event queue thread, disposal runs later through a CallbackEvent carrying a
			// WindowDisposer; otherwise it happens at once.
			if (!WindowSupport.getInstance().isEventQueueThread(false))
				WindowSupport.getInstance().postEvent2(new CallbackEvent(this, new WindowDisposer(this)));
			else
				getWindow().dispose();
		} else {
			getWindow().dispose();
		}
	}

	public WidgetFactory getFactory()
	{
		return dataSource;
	}

	/**
	 * Get the top left point in the screen coordinate's space.
	 */
	public Point getScreenLocation()
	{
		try {
			Component comp = this.component;
			Point loc = component.getLocationOnScreen();
			// A coordinate below -8192 on either axis is treated like an unshown window, and
			// getOrigin is returned as in the exception case.
			if (loc.x < -8192 || loc.y < -8192)
				return getOrigin();
			return loc;
		} catch (IllegalComponentStateException e) {}
		return getOrigin();
	}

	/**
	 * Prepare for layout or getting preferred size.
	 */
	public void expandAll()
	{
		boolean lazy = packed;
		if (lazy)
			return;

		open((TreeContainer)parent);
		packed = true;
		// A size set earlier is saved before pack changes it and reapplied afterwards; otherwise
		// the preferred size is used.
		Dimension userSize = sizeSet ? getSize(): null;
		((Window)component).pack();
		if (userSize == null)
			userSize = getPreferredSize();
		setSize(userSize);
	}

	/**
	 * Show the window, centered over the parent or the screen
	 * unless a location was set.
	 */
	public void showComponent()
	{
		if (!locationSet) {
			expandAll();
			ContainerVisitable parent = (ContainerVisitable)this.parent;
			Point loc;
			if (parent != null) {
				// The parent is expanded first so its bounds are laid out before centering over
				// them.
				parent.expandAll();
				Rectangle rc = parent.getBounds();
				loc = WindowSupport.getInstance().getCenteredLocation(rc, getSize());
			} else {
				loc = WindowSupport.getInstance().getCenteredLocation(WindowSupport.getInstance().getPrimaryScreenBounds(), getSize());
			}
			setLocation(loc);
		}

		super.showComponent();
	}

	public void collapseAll()
	{
		getWindow().toFront();
	}

	/**
	 * Destroy the external resources keeped by this node.
	 */
	public void release()
	{
		boolean lazy = !packed;
		if (lazy)
			return;

		// Resetting packed lets the next expandAll repeat registration, packing and sizing.
		close((TreeContainer)parent);
		packed = false;
	}

	/**
	 * This node handles no commands.
	 */
	public boolean hasNode(String command)
	{
		return false;
	}

	public synchronized void addFilter(NodePredicate listener)
	{
		// Emptiness is checked before the filter is added, so the window listener is attached only
		// for the first filter and removed after the last.
		if (!hasListeners()) {
			getWindow().addWindowListener(this);
			if (listenerEnabled)
				attachWindowListener();
		}

		super.addFilter(listener);
	}

	public synchronized void removeFilter(NodePredicate listener)
	{
		super.removeFilter(listener);
		if (!hasListeners()) {
			getWindow().removeWindowListener(this);
			if (listenerEnabled)
				detachWindowListener();
		}
	}

	private void attachWindowListener()
	{
		// The stored handle prevents a second registration; detaching hands it to setWindowData
		// and clears it.
		if (closeHandle == null)
			closeHandle = WindowSupport.getInstance().invokeWindowCallback(getWindow(), this, null);
	}

	private void detachWindowListener()
	{
		if (closeHandle != null) {
			WindowSupport.getInstance().setWindowData(getWindow(), closeHandle);
			closeHandle = null;
		}
	}

	public synchronized void setExpanded(boolean bEnable)
	{
		listenerEnabled = bEnable;
		if (bEnable)
			attachWindowListener();
		else
			detachWindowListener();
	}

	/**
	 * This node is not closable.
	 */
	public boolean isRoot()
	{
		return false;
	}

	// Implementation of WindowListener
	public void windowActivated(WindowEvent evt)
	{
		;
	}

	public void windowClosing(WindowEvent evt)
	{
		// Closing offers id 2 to the filters; if none consumes it, selectRow(0) releases the
		// window and disposes it directly.
		if (!notifyListeners(2))
			selectRow(0);
	}

	public void windowClosed(WindowEvent evt)
	{
		;
	}

	public void windowDeactivated(WindowEvent evt)
	{
		;
	}

	public void windowDeiconified(WindowEvent evt)
	{
		;
	}

	public void windowIconified(WindowEvent evt)
	{
		;
	}

	public void windowOpened(WindowEvent evt)
	{
		;
	}

	// Implementation of ActionCallback
	public void accept(Object e, Object object)
	{
		int nState = WindowSupport.getInstance().getWindowEventCode((WindowEvent)e);
		// A code with both bits 2 and 4 set notifies id 4, a code of 0 notifies id 5, and other
		// codes are ignored.
		if ((nState & 6) == 6) {
			notifyListeners(4);
		} else if (nState == 0) {
			notifyListeners(5);
		}
	}

}
