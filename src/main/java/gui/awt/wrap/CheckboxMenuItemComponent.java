/*
 * Wraps a checkbox menu item, optionally as a member of a radio group whose members share one
 * array slot holding the checked item. Checking an item through setChecked or a user click stores
 * it in the slot and unchecks the previous holder. Every user toggle is also passed to the item's
 * action listeners as an action event.
 */
package gui.awt.wrap;

import hob.ui.ToggleComponent;

import java.awt.CheckboxMenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckboxMenuItemComponent
	extends MenuItemComponent
	implements ToggleComponent, ItemListener {

	// shared one-element holder of the checked item of a radio group, or null
	private CheckboxMenuItem[] checkboxes;
	
	CheckboxMenuItemComponent(CheckMenuItem item, CheckboxMenuItem[] checkboxes1) {
		super(item);
		checkboxes = checkboxes1;
		// Registers the item in the group if it starts out checked.
		if(checkboxes1 != null)
			setChecked(item.getState());
		item.addItemListener(this);
	}
	public boolean isChecked()
	{ return ((CheckMenuItem)item).getState(); }
	
	public void setChecked(boolean value) {
		if(checkboxes != null)
			updateGroup(value);
		((CheckMenuItem)item).setState(value);
	}
	/**
	 * Synchronises on the shared array so members updating at the same time see a single holder.
	 * Unchecking an item that is not the holder leaves the slot alone.
	 */
	private boolean updateGroup(boolean state) {
		CheckMenuItem menuItem = (CheckMenuItem)item;
		synchronized(checkboxes) {
			boolean changed = checkboxes[0] != menuItem;
			if(state) {
				if(checkboxes[0] != null && changed)
					checkboxes[0].setState(false);
				checkboxes[0] = menuItem;
			} else {
				if(!changed)
					checkboxes[0] = null;
			}
			return changed;
		}
	}
	
	public void itemStateChanged(ItemEvent ev) {
		// In a group, a click always leaves the item checked, so clicking the checked item cannot
		// uncheck it.
		if(checkboxes != null)
			setChecked(true);
		CheckMenuItem menuItem = (CheckMenuItem)item;
		ActionEvent event = new ActionEvent(item, ActionEvent.ACTION_PERFORMED,
															menuItem.getActionCommand());
		menuItem.processActionEvent(event);
	}
}
