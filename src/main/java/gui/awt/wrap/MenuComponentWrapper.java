/*
 * Adapts any AWT menu component to the action interface. Each setter acts only when the wrapped
 * component is a MenuItem and does nothing for other menu components.
 */
package gui.awt.wrap;

import hob.ui.ActionComponent;

import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionListener;

class MenuComponentWrapper
	implements ActionComponent {

	private MenuComponent component;
	
	MenuComponentWrapper(MenuComponent comp) {
		component = comp;
	}
	public void addActionListener3(ActionListener listener) {
		if(component instanceof MenuItem)
			((MenuItem)component).addActionListener(listener);
	}
	/**
	 * Returns the wrapped menu component itself as the command object.
	 */
	public Object getCommand()
	{ return component; }
	
	/**
	 * Bit 1 of modifiers selects the shortcut's shift flag, so 1 or 3 give a shifted shortcut and
	 * 2 gives an unshifted one; other bits are dropped.
	 */
	public void setShortcut(int code, int modifiers) {
		if(component instanceof MenuItem)
			((MenuItem)component).setShortcut(new MenuShortcut(code, (modifiers & 1)
																					!= 0));
	}
	public void setActionCommand(String label) {
		if(component instanceof MenuItem)
			((MenuItem)component).setActionCommand(label);
	}
	public void setActive(boolean active) {
		if(component instanceof MenuItem)
			((MenuItem)component).setEnabled(active);
	}
}
