package gui.awt.wrap;

import hob.a.widgets.ImagePanel;
import hob.a.widgets.LayoutPanel;
import hob.ui.GridFlowLayout;
import hob.ui.GridLayout;
import hob.ui.Cell;
import hob.ui.Paintable;
import hob.ui.SingleComponentLayout;
import hob.ui.TitledComponent;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import app.io.KeyValuePair;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Creates AWT components and layout managers and dispatches bound keys.
 *
 * @see Window
 * @see WidgetFactory
 */
public abstract class FormBuilder extends WidgetFactory implements KeyListener
{
	protected FormBuilder(int codeSet, String customCode)
	{
		super(codeSet, customCode);
	}

	public TitledComponent createField(ValueComponent parent, Object displayName, String iconName, int pos, Dimension size)
	{
		Image image = (iconName != null) ? loadImage(getClass(), iconName): null;
		ImagePanel c = new ImagePanel(image, null, pos, size);
		return new ImageComponent(parent, c, displayName);
	}

	public TitledComponent createField(ValueComponent parent, Object displayName, String iconName, Insets insets, int pos, Dimension size)
	{
		Image image = (iconName != null) ? loadImage(getClass(), iconName): null;
		ImagePanel c = new ImagePanel(image, insets, pos, size);
		return new ImageComponent(parent, c, displayName);
	}

	public Object readValue(int horizOffset, int vertOffset)
	{
		return new BorderLayout(horizOffset, vertOffset);
	}

	public Object readValue(int hgap)
	{
		return new SingleComponentLayout(hgap);
	}

	public Object createValue(int hgap, int vgap)
	{
		return new CardLayout(hgap, vgap);
	}

	public Object createEmpty()
	{
		GridBagLayout bagger = new GridBagLayout();
		return bagger;
	}

	/**
	 * Values map one-to-one onto GridBagConstraints. A null offsets keeps the default insets, and
	 * minWidth and minHeight become internal padding.
	 */
	public Object createLayoutCell(int col, int row, int widthSpan, int heightSpan, double widthWeight, double heightWeight, int align, int fill, Insets offsets, int minWidth, int minHeight)
	{
		GridBagConstraints constraint = new GridBagConstraints();
		constraint.gridx = col;
		constraint.gridy = row;
		constraint.gridwidth = widthSpan;
		constraint.gridheight = heightSpan;
		constraint.weightx = widthWeight;
		constraint.weighty = heightWeight;
		constraint.anchor = align;
		constraint.fill = fill;
		if (offsets != null)
			constraint.insets = offsets;
		constraint.ipadx = minWidth;
		constraint.ipady = minHeight;
		return constraint;
	}

	public Object createGrid(Cell[] colTracks, Cell[] rowTracks)
	{
		return new GridLayout(colTracks, rowTracks);
	}

	public Object createValue(int align, int hgap, int vgap)
	{
		return new FlowLayout(align, hgap, vgap);
	}

	public void setText(ValueComponent c, String key)
	{
		CardLayout bagger = (CardLayout)c.getContent();
		bagger.show((Container)c.getValue(), key);
	}

	public void setSize(ValueComponent c, int horizOffset, int vertOffset)
	{
		BorderLayout bagger = (BorderLayout)c.getContent();
		bagger.setHgap(horizOffset);
		bagger.setVgap(vertOffset);
	}

	public ValueComponent createContainer(ValueComponent parent, Object userContext, int balanceWeight, int align, boolean readOnly)
	{
		LayoutPanel c = new LayoutPanel(new GridFlowLayout(align, 5, readOnly));
		return new ContainerComponent(parent, c, userContext);
	}

	public Object createObject(int typeId)
	{
		return Cursor.getPredefinedCursor(typeId);
	}

	/**
	 * Create an input map key for a key press.
	 *
	 * @param row Key code.
	 * @param col Key modifiers.
	 */
	public Object readCell(int row, int col)
	{
		// Lookups compare only the first three slots (event id, key code, modifiers); the fourth
		// stays null. Only KEY_PRESSED events can match this key.
		return new Object[] {new Integer(KeyEvent.KEY_PRESSED), new Integer(row), new Integer(col), null};
	}

	private static int findKeyIndex(Vector table, int eventId, int row, int col)
	{
		// Linear scan. bindKey removes an existing match before adding, so at most one entry
		// matches.
		int n = table.size();
		for (int i = 0; i  < n; i ++) {
			KeyValuePair pair = (KeyValuePair)table.elementAt(i);
			Object[] key = (Object[])pair.getKey();
			if (((Integer)key[0]).intValue() == eventId && ((Integer)key[1]).intValue() == row
			&& ((Integer)key[2]).intValue() == col)
				return i;
		}
		return -1;
	}

	private static int findKeyIndex(Vector table, Object[] cell)
	{
		return findKeyIndex(table, ((Integer)cell[0]).intValue(), ((Integer)cell[1]).intValue(),
							((Integer)cell[2]).intValue());
	}

	/**
	 * Bind a key to a control command.
	 *
	 * @param input Interface to the input map.
	 * @param packageId 0 for the component's own map, 1 for the map used for its descendants.
	 * @param key Key to be bound.
	 * @param value Command to be executed.
	 */
	protected void bindKey(Component input, int packageId, Object key, Object value)
	{
		if (!(input instanceof Paintable))
			return;
		Paintable paint = (Paintable)input;
		// The input map is a two-slot array of vectors: slot 0 for the component itself, slot 1
		// for its descendants.
		Vector[] vect = (Vector[])paint.getProperty("InputMap");
		if (vect == null) {
			vect = new Vector[2];
			paint.setProperty("InputMap", vect);
		}
		// A newly created map has only slots 0 and 1, so any other packageId throws
		// ArrayIndexOutOfBoundsException.
		Vector vect2 = vect[packageId];
		if (vect2 == null)
			vect[packageId] = vect2 = new Vector();

		// The key must be an Object[] in the readCell layout. Rebinding the same key replaces the
		// old command, and the new entry moves to the end.
		Object[] cell = (Object[])key;
		int index = findKeyIndex(vect2, cell);
		if (index >= 0)
			vect2.removeElementAt(index);
		vect2.addElement(new KeyValuePair(key, value));
	}

	/**
	 * Bind a control command to a control action.
	 *
	 * @param input Interface to the input map.
	 * @param command Command to be dispatched.
	 * @param source Listener receiving the action event.
	 * @param commandName Action command of the event.
	 */
	protected void bindAction(Component input, Object command, ActionListener source, String commandName)
	{
		if (!(input instanceof Paintable))
			return;
		Paintable paint = (Paintable)input;
		Hashtable table = (Hashtable)paint.getProperty("ActionMap");
		if (table == null) {
			paint.setProperty("ActionMap", table = new Hashtable());
		}
		// The command maps to the listener and the action command it will receive. A later binding
		// of the same command replaces this one, and Hashtable rejects a null command.
		Object[] value = new Object[] {source, commandName};
		table.put(command, value);
	}

	/**
	 * Trigger the event associated with a key pressed.
	 *
	 * @param input Interface to the input map.
	 * @param key Definition of the key.
	 *
	 * @return The key has an associated action assigned.
	 */
	protected static boolean dispatchKey(Component input, KeyEvent key, int packageId)
	{
		if (!(input instanceof Paintable))
			return false;
		Paintable paint = (Paintable)input;
		Vector[] vect = (Vector[])paint.getProperty("InputMap");
		if (vect == null)
			return false;
		Vector vect2 = vect[packageId];
		if (vect2 == null)
			return false;
		// Event id, key code and modifiers must all match. A KEY_PRESSED binding therefore never
		// fires for released or typed events.
		int index = findKeyIndex(vect2, key.getID(), key.getKeyCode(), key.getModifiers());
		if (index < 0)
			return false;

		Hashtable table = (Hashtable)paint.getProperty("ActionMap");
		if (table == null)
			return false;
		// Either a key without a command or a command without an action returns false, so the
		// search continues with the parent.
		Object[] value = (Object[])table.get((((KeyValuePair)vect2.elementAt(index))).getValue());
		if (value == null)
			return false;

		ActionListener receiver = (ActionListener)value[0];
		String command = (String)value[1];
		// 1001 is ActionEvent.ACTION_PERFORMED. The key's modifiers are passed on to the listener.
		receiver.actionPerformed(new ActionEvent(input, 1001, command, key.getModifiers()));
		return true;
	}

	/**
	 * Dispatch a key event to the input map of its component,
	 * then to those of its parents up to the window or applet.
	 *
	 * @param key Key event.
	 */
	protected static void dispatchKeyEvent(KeyEvent key)
	{
		// A consumed event is never dispatched again, including by another listener on the same
		// event.
		if (key.isConsumed())
			return;
		Component comp = key.getComponent();
		// The source uses slot 0 and its ancestors use slot 1. A panel bound with packageId 1,
		// like the message box Enter key, thus catches keys from any child.
		if (dispatchKey(comp, key, 0)) {
			key.consume();
			return;
		}
		comp = comp.getParent();
		while (comp != null) {
			if (dispatchKey(comp, key, 1)) {
				key.consume();
				return;
			}
			// The window or applet itself is checked, but its parents are not, so bindings never
			// cross window boundaries.
			if (comp instanceof Applet || comp instanceof Window)
				break;
			comp = comp.getParent();
		}
	}

	/**
	 * All three key event kinds share the same dispatch; matching on the event id keeps them
	 * apart.
	 */
	public void keyPressed(KeyEvent e)
	{
		dispatchKeyEvent(e);
	}

	public void keyReleased(KeyEvent e)
	{
		dispatchKeyEvent(e);
	}

	public void keyTyped(KeyEvent e)
	{
		dispatchKeyEvent(e);
	}
}
