/*
 * Wraps a choice field as a combo component with string-based selection, text-change notification
 * and optional formatter-driven validity. Item events from the field are turned into TextEvents
 * for text listeners. Installing a formatter adds this object as its own text listener, so each
 * selection change runs updateValidity, which asks the formatter whether the current value is
 * valid. Visibility and enabled changes also re-run the check.
 */
package gui.awt.wrap;

import hob.ui.ComboComponent;
import hob.ui.TextFormatter;
import hob.ui.ValueComponent;
import hob.tabscroll.ChoiceField;
import app.io.CoreUtils;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Wraps a ChoiceField; with a formatter set, the choice re-checks validity on each selection
 * change and isTextValid reports the result.
 */
public class ChoiceComponent
	extends ComponentBase
	implements ComboComponent, ItemListener,
					KeyListener, TextListener {
	/**
	 * Colour read from the field at construction and restored by setBackground(null).
	 */
	private final Color defaultBackground;
	/**
	 * Receives Enter-key actions from keyPressed; it is used only when non-null.
	 */
	private ActionListener actionListener;
	/**
	 * Multicaster chain of text listeners; it is non-null while this object is registered as an
	 * item listener on the field.
	 */
	private TextListener textListener;
	/**
	 * The formatter and its argument; both are passed to isValid and to format.
	 */
	private TextFormatter valueBinding;
	private Object bindingValue;
	/**
	 * invalid holds the last validity result; updating marks a check in progress.
	 */
	private boolean invalid, updating;
	
	public ChoiceComponent(ValueComponent parent, ChoiceField component, Object data) {
		super(parent, component, data);
		defaultBackground = component.getBackground();
	}

	public void addItem2(String comp)
	{ ((ChoiceField)component).addItem(comp); }

	/**
	 * Selects an existing entry and fires a selection event; nothing is added. Reselecting the
	 * current item fires nothing.
	 */
	public void setSelectedItem(String comp)
	{
		ChoiceField ch = (ChoiceField)component;
		if(CoreUtils.stringEquals(ch.getSelectedItem(), comp))
			return;
		ch.select(comp);
		// After select, the selection is fired through the field so that listeners hear of
		// programmatic changes.
		ch.fireItemSelected(comp);
	}

	/**
	 * A no-op when the entry at index is already selected.
	 */
	public void setSelectedIndex(int index)
	{
		ChoiceField ch = (ChoiceField)component;
		if(ch.getSelectedIndex() == index)
			return;
		ch.select(index);
		// Fires with the entry now at index, as read back after select.
		ch.fireItemSelected(ch.getSelectedItem());
	}

	public int getSelectedIndex()
	{ return ((ChoiceField)component).getSelectedIndex(); }

	public String getSelectedItem2()
	{ return ((ChoiceField)component).getSelectedItem(); }

	public void clearItems()
	{ ((ChoiceField)component).removeAll(); }

	public void addItemListener2(ItemListener listener)
	{ ((ChoiceField)component).addItemListener(listener); }
	
	public void removeItemListener2(ItemListener listener)
	{ ((ChoiceField)component).removeItemListener(listener); }
	
	public boolean handleItemEvent(ItemEvent evt)
	{ return evt.getSource() == component; }
	
	public String getText() {
		String s = getSelectedItem2();
		// No selection yields an empty string rather than null.
		if(s == null)
			s = "";
		return s;
	}
	
	public void setText(String text2) {
		if(text2 == null)
			text2 = "";
		setSelectedItem(text2);
	}
	
	public void setVisible(boolean visible) {
		// ComponentBase.setVisible drives the enabled state, so validity is checked again after
		// each change.
		super.setVisible(visible);
		updateValidity();
	}
	public void setEnabled(boolean yes) {
		super.setEnabled(yes);
		updateValidity();
	}
	/**
	 * Maps to setVisible, which in ComponentBase toggles the enabled state, so a non-editable
	 * choice is disabled.
	 */
	public void setEditable(boolean visible)
	{ setVisible(visible); }
	
	public synchronized void addTextListener(TextListener l) {
		if (l == null) {
			return;
		}
		// The first listener hooks this object onto the field's item events; removeTextListener
		// unhooks it when the last one is removed.
		if (textListener == null) {
			addItemListener2((ItemListener)this);
		}
		textListener = AWTEventMulticaster.add(textListener, l);
	}
	public synchronized void removeTextListener(TextListener l) {
		if (l == null) {
			return;
		}
		textListener = AWTEventMulticaster.remove(textListener, l);
		if (textListener == null) {
			removeItemListener2((ItemListener)this);
		}
	}
	/**
	 * Turns each item event into a TEXT_VALUE_CHANGED event whose source is this wrapper.
	 */
	public synchronized void itemStateChanged(ItemEvent e) {
		if (textListener == null)
			return;
		TextEvent te = new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED);
		textListener.textValueChanged(te);
	}
	public synchronized void keyPressed(KeyEvent e) {
		// When an action listener is set, Enter fires ACTION_PERFORMED carrying the current text
		// and the key's modifiers.
		if (e.getKeyCode() == KeyEvent.VK_ENTER && actionListener != null) {
			ActionEvent actionEvent = new ActionEvent(this,
												ActionEvent.ACTION_PERFORMED,
												getText(),
												e.getModifiers());
			actionListener.actionPerformed(actionEvent);
		}
	}
	public void keyTyped(KeyEvent e) {}
	public void keyReleased(KeyEvent e) {}
	
	public boolean isTextValid() {
		return !invalid;
	}
	/**
	 * Always reports the choice as required.
	 */
	public boolean isRequired()
	{ return true; }
	public String getFormattedText() {
		TextFormatter tb = valueBinding;
		if(tb == null)
			return getText();
		return tb.format(this, bindingValue);
	}
	public void setFormatter(TextFormatter value, Object a) {
		TextFormatter old = valueBinding;
		Object arg = bindingValue;
		
		// Identity check: the same formatter with the same argument object changes nothing, not
		// even the validity flag.
		if(old == value && arg == a) {
			return;
		}
		valueBinding = value;
		bindingValue = a;
		// Removing the formatter unhooks this listener only if one was installed, and it marks the
		// choice valid.
		if(value == null) {
			if(old == null)
				return;
			removeTextListener((TextListener)this);
			invalid = false;
			return;
		}
		// Installing the first formatter hooks this listener so that later selections reach
		// textValueChanged; switching formatters keeps the existing hook. Validity is computed at
		// once, so a formatter that rejects the current entry makes isTextValid false straight
		// away.
		if(old == null)
			addTextListener((TextListener)this);
		invalid = !value.isValid(this, a);
	}
	public TextFormatter getFormatter()
	{ return valueBinding; }

	public Object getTextValue()
	{ return bindingValue; }
	
	/**
	 * Without a formatter it does nothing.
	 */
	public void updateValidity() {
		TextFormatter tb = valueBinding;
		if(tb == null)
			return;
		// guards against re-entry while the formatter validates
		if(!updating) {
			updating = true;
			invalid = !tb.isValid(this, bindingValue);
			updating = false;
		}
	}
	/**
	 * Called through the listener hooked by setFormatter on each selection change.
	 */
	@Override public void textValueChanged(TextEvent tevt)
	{ updateValidity(); }
	
	/**
	 * Null restores the colour captured at construction.
	 */
	public void setBackground(Color newClr) {
		((ChoiceField)component).setBackground(
			(newClr == null ? defaultBackground : newClr));
	}
}
