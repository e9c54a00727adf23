/*
 * Shows a titled panel as an internal modal frame for a worker thread and returns the chosen row
 * index. traverse refuses to run on the event thread; it posts an s event whose accept call opens
 * the frame on the event thread, then waits on a shared array. completeModal fills the array's
 * result slot once and wakes the waiter, either from testRow with the accepted row or from
 * hideComponent with -1.
 */
package gui.awt.wrap;

import app.io.ActionCallback;
import hob.ui.CallbackEvent;
import hob.ui.IndexedTree;
import hob.ui.RowPredicate;
import hob.ui.TreeContainer;
import hob.ui.WindowSupport;
import hob.tabscroll.TitledContentPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ModalFrameComponent
	extends AutoLayoutComponent
	implements IndexedTree, RowPredicate,
					ActionCallback, ActionListener {
	
	private Object[] args;
	private RowPredicate callback;
	
	public ModalFrameComponent(TreeContainer pc, TitledContentPanel panel) {
		super(pc, panel);
		// Header actions reach actionPerformed, which handles the title-bar close command.
		panel.getHeader().addActionListener(this);
	}
	private void startModal(Object[] args1) {
		expandAll();
		callback = (RowPredicate)(args1[0]);
		// Kept so that completeModal can reach the waiting caller's array.
		args = args1;
		super.showGuarded(this, args1[1]);
	}
	
	public int traverse(RowPredicate pred, Object arg) {
		// Waiting here would block the event thread that must open and close the frame.
		if(WindowSupport.getInstance().isEventQueueThread(true))
			throw new IllegalStateException("internal modal dialogs are not supported");
		
		// args1[2] receives the result once the frame is closed
		Object args1[] = {
			pred, arg, null
		};
		WindowSupport.getInstance().postEvent2(new CallbackEvent("s", this, args1));
		int i;
		synchronized(args1) {
			while(args1[2] == null)
				try {
					args1.wait();
				} catch (InterruptedException interruptedexception) {}
			i = ((Integer)args1[2]).intValue();
		}
		// -2 is mapped to -1, as in ModalDialogComponent.
		if(i == -2)
			return -1;
		return i;
	}
	
	public int getCount()
	{ return traverse(null, null); }
	
	public void hideComponent() {
		super.hideComponent();
		// Hiding without a chosen row returns -1 to the waiter.
		completeModal(-1);
	}
	private void completeModal(int result) {
		Object args1[] = args;
		if(args1 == null)
			return;
		synchronized(args1) {
			// Only the first result counts, so hiding after testRow keeps the accepted row.
			if(args1[2] == null) {
				args1[2] = new Integer(result);
				args1.notifyAll();
			}
		}
	}
	@Override public boolean testRow(int param1, Object lp) {
		RowPredicate dr = callback;
		if(dr != null && !dr.testRow(param1, lp))
			return false;
		completeModal(param1);
		return true;
	}
	
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		// Compared by identity with the literal. For the close command, row 0 is selected when
		// notifyListeners(2) returns false.
		if(actionCommand != "__c_title_bar__CLOSE" || notifyListeners(2))
			return;
		selectRow(0);
	}
	
	public void accept(Object cmd, Object arg) {
		if(cmd == "s")
			startModal((Object[])arg);
	}
}
