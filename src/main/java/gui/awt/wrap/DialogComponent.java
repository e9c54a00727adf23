/*
 * Wraps an AWT dialog as a titled node whose row commands 0 and 1 are passed to WindowSupport's
 * dialog handling.
 */
package gui.awt.wrap;

import hob.ui.ContainerVisitable;
import hob.ui.NamedNode;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;

import java.awt.Dialog;

public class DialogComponent
	extends WindowController
	implements NamedNode {

	public DialogComponent(ContainerVisitable t, Dialog dialog, WidgetFactory wm) {
		super(t, dialog, wm, false);
	}
	private Dialog getDialog()
	{ return (Dialog)component; }
	
	/**
	 * Only indices 0 and 1 are handled; any other index returns false without calling
	 * WindowSupport.
	 */
	public boolean isRowSelected(int rowIndex) {
		int var;
		switch(rowIndex) {
		case 1:
			var = 1;
			break;
		case 0:
			var = 0;
			break;
		default:
			return false;
		}
		return WindowSupport.getInstance().handleDialogCommand(getDialog(), var);
	}
	
	/**
	 * Changes only the native modality; ModalDialogComponent switches it on around each modal run.
	 */
	public void setModal2(boolean arg)
	{ getDialog().setModal(arg); }
	
	public void setNodeName(String lbl)
	{ getDialog().setTitle(lbl); }
}
