package hob.ui;

import java.awt.event.ActionListener;

public interface TextLabel extends BaseComponent
{
	/**
	 * Sets the displayed text.
	 */
	void setCaption(String text);
	void addActionListener(ActionListener listener);
}
