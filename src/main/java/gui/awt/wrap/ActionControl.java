/*
 * Wraps either an AWT Button or a BaseButton and routes the button calls to whichever type was
 * given. Any component that is not a Button is cast to BaseButton.
 */
package gui.awt.wrap;

import hob.a.widgets.BaseButton;
import hob.ui.TextLabel;
import hob.ui.ValueComponent;

import java.awt.Button;
import java.awt.event.ActionListener;

/**
 * A wrapper for generic AWT buttons.
 *
 * @see Button
 * @see BaseButton
 * @see ValueComponent
 */
public class ActionControl extends ComponentBase implements TextLabel
{
	public ActionControl(ValueComponent parent, Button c, Object deflt)
	{
		super(parent, c, deflt);
	}

	public ActionControl(ValueComponent parent, BaseButton c, Object deflt)
	{
		super(parent, c, deflt);
	}

	public void setActionCommand(String text)
	{
		// For a BaseButton the text becomes its visible label, not a separate action command.
		if (component instanceof Button)
			((Button)component).setActionCommand(text);
		else
			((BaseButton)component).setLabel(text);
	}

	public void addActionListener(ActionListener listener)
	{
		if (component instanceof Button)
			((Button)component).addActionListener(listener);
		else
			((BaseButton)component).addActionListener(listener);

	}

}
