package hob.ui;

import java.awt.event.ActionListener;

public interface Activatable
{
	Object getCommand();
	/**
	 * Bit 1 of modifiers asks for a shift shortcut.
	 */
	void setShortcut(int keyCode, int modifiers);
	void setActive(boolean active);
	void setActionCommand(String command);
	void addActionListener3(ActionListener listener);
}
