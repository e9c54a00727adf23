/*
 * Adapts a MenuItem to the activatable interface by passing each call to it; the item field is
 * shared with the checkbox subclass.
 */
package gui.awt.wrap;

import hob.ui.Activatable;

import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionListener;

class MenuItemComponent
	implements Activatable {

	protected MenuItem item;
	
	MenuItemComponent(MenuItem item) {
		this.item = item;
	}
	
	public void addActionListener3(ActionListener listener)
	{ item.addActionListener(listener); }
	
	public Object getCommand()
	{ return item; }
	
	/**
	 * Only bit 1 of modifiers is kept, as the shortcut's shift flag.
	 */
	public void setShortcut(int code, int modifiers)
	{ item.setShortcut(new MenuShortcut(code, (modifiers & 1) != 0)); }
	
	public void setActionCommand(String label)
	{ item.setActionCommand(label); }
	
	public void setActive(boolean active)
	{ item.setEnabled(active); }
}
