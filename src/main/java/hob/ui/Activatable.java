package hob.ui;

import java.awt.event.ActionListener;

public interface Activatable
{
	Object getCommand();
	/**
	 * Marks a span by offset and length.
	 */
	void setOffset(int offset, int length);
	void setActive(boolean active);
	void setActionCommand(String command);
	void addActionListener3(ActionListener listener);
}
