/*
 * Label widget with an action command and action listeners.
 */
package hob.ui;

import java.awt.event.ActionListener;

public interface TextLabel extends BaseComponent
{
	void setActionCommand(String command);
	void addActionListener(ActionListener listener);
}
