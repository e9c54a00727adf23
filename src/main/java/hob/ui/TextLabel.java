package hob.ui;

import java.awt.event.ActionListener;

public interface TextLabel extends BaseComponent
{
	/**
	 * Sets the text the button reports as its action command.
	 */
	void setText(String text);
	void addActionListener(ActionListener listener);
}
