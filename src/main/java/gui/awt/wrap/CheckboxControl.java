/*
 * Exposes an AWT Checkbox stored by ComponentBase as a CheckComponent, casting the component for
 * state and listener calls.
 */
package gui.awt.wrap;

import hob.ui.CheckComponent;
import hob.ui.ValueComponent;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A wrapper for AWT checkboxes.
 *
 * @see Checkbox
 * @see ValueComponent
 */
public class CheckboxControl extends ComponentBase implements CheckComponent
{
	public CheckboxControl(ValueComponent parent, Checkbox c, Object deflt)
	{
		super(parent, c, deflt);
	}

	public boolean isSelected()
	{
		return ((Checkbox)component).getState();
	}

	public void setSelected(boolean flag)
	{
		((Checkbox)component).setState(flag);
	}

	public void addItemListener(ItemListener listener)
	{
		((Checkbox)component).addItemListener(listener);
	}

	public boolean handleItemEvent(ItemEvent evt)
	{
		// An item event counts as handled only when its source is the very object getValue
		// returns.
		return getValue() == evt.getSource();
	}

}
