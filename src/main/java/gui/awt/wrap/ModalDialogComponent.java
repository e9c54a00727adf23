/*
 * Runs a dialog modally and returns the index of the row that closed it. On the event thread,
 * runModalSync shows it directly. From any other thread, traverse posts an s event that runs it on
 * the event thread and a t event that brings the window to the front, then waits on a shared array
 * for the result. testRow records the chosen row and hides the dialog. -2 is the no-choice value,
 * which callers see as -1.
 */
package gui.awt.wrap;

import app.io.ActionCallback;
import hob.ui.CallbackEvent;
import hob.ui.ContainerVisitable;
import hob.ui.IndexedTree;
import hob.ui.NodePredicate;
import hob.ui.RowPredicate;
import hob.ui.TreeComponent;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;

import java.awt.Dialog;
import java.awt.Window;

public class ModalDialogComponent
	extends DialogComponent
	implements IndexedTree, RowPredicate,
					NodePredicate, ActionCallback {
	
	private int result;
	private RowPredicate callback;
	
	public ModalDialogComponent(ContainerVisitable t, Dialog dialog, WidgetFactory wm) {
		super(t, dialog, wm);
		// Registers this object as a NodePredicate filter.
		addFilter((NodePredicate)this);
	}
	private int runModalSync(RowPredicate pred, Object arg) {
		expandAll();
		// -2 remains if the dialog closes without testRow accepting a row.
		result = -2;
		setModal2(true);
		callback = pred;
		super.showGuarded(this, arg);
		setModal2(false);
		int res = result;
		// Runs after the result has been read, so this call cannot change the returned value.
		selectRow(0);
		return res;
	}
	
	public int traverse(RowPredicate pred, Object arg) {
		int ret;
		if(WindowSupport.getInstance().isEventQueueThread(true))
			ret = runModalSync(pred, arg);
		else {
			// args1[2] receives the result from the event thread
			Object args1[] = {
				pred, arg, null
			};
			WindowSupport.getInstance().postEvent2(new CallbackEvent("s", this, args1));
			WindowSupport.getInstance().postEvent2(new CallbackEvent("t", this, args1));
			synchronized(args1) {
				// Interrupts are ignored; the caller keeps waiting until the event thread stores
				// the result.
				while(args1[2] == null) {
					try {
						args1.wait();
					} catch (InterruptedException interruptedexception) {
					}
				}
				ret = ((Integer)args1[2]).intValue();
			}
		}
		if(ret == -2)
			return -1;
		return ret;
	}
	
	public int getCount()
	{ return traverse(null, null); }
	
	public boolean testRow(int param1, Object arg) {
		RowPredicate dr = callback;
		// The callback can veto a row; a vetoed row leaves the dialog open and the result
		// unchanged.
		if(dr != null && !dr.testRow(param1, arg))
			return false;
		result = param1;
		hideComponent();
		return true;
	}
	/**
	 * Index 2 routes a close request through isRowVisible with result -1; other indices are not
	 * handled here.
	 */
	public boolean test(TreeComponent comp, int index) {
		if(index == 2)
			return isRowVisible(-1);
		return false;
	}
	public void accept(Object cmd, Object arg) {
		// Commands are compared by identity with the literals posted from traverse.
		if(cmd == "s") {
			Object args1[] = (Object[])arg;
			int res = runModalSync((RowPredicate)args1[0], args1[1]);
			synchronized(args1) {
				// Stored and announced under the lock of the array that traverse waits on.
				args1[2] = new Integer(res);
				args1.notifyAll();
			}
			return;
		}

		if(cmd == "t") {
			((Window)getValue()).toFront();
			return;
		}
		super.accept(cmd, arg);
	}
}
