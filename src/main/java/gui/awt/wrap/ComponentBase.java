/*
 * Base wrapper that binds one AWT component to the widget interfaces, together with a parent
 * wrapper, a layout constraint and a small flags word. Construction through setComponent attaches
 * the native component to the parent wrapper, so the parent must be a ContainerComponent unless
 * the component is a window. showComponent and hideComponent set bit 1 along with native
 * visibility. setVisible sets bit 2, and applyEnabled derives the native enabled state from bits 2
 * and 4. Key listeners go either straight onto the native component or into an installed
 * KeyListenerChain.
 */
package gui.awt.wrap;

import hob.ui.BaseComponent;
import hob.ui.ValueComponent;
import hob.ui.Visitable;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Adapts an AWT component to BaseComponent. Note that isEnabled/setEnabled act on visibility and
 * isVisible/setVisible act on the enabled state.
 */
public class ComponentBase implements BaseComponent {
	protected Component component;
	protected ValueComponent parent;
	/**
	 * Passed as the layout constraint when a container wrapper adds this component.
	 */
	protected Object data;
	// bit 1: visible; bits 2 and 4 must both be set for the component to be enabled
	protected int flags = 6;
	/**
	 * Optional chain, installed at most once, which addKeyListener2 feeds.
	 */
	protected KeyListenerChain keyDispatcher;
	
	public ComponentBase(ValueComponent parent1, Component component1) {
		parent = parent1;
		setComponent(component1);
	}
	public ComponentBase(ValueComponent parent1, Component component1, Object data1) {
		parent = parent1;
		data = data1;
		setComponent(component1);
	}
	public ComponentBase(ValueComponent parent1) {
		parent = parent1;
	}
	
	protected void installKeyDispatcher(KeyListenerChain keyDispatcher1) {
		// Only one dispatcher may be installed; a second call throws IllegalStateException.
		if (keyDispatcher != null)
			throw new IllegalStateException();
		keyDispatcher = keyDispatcher1;
		getNativeComponent().addKeyListener(keyDispatcher1);
	}
	
	Object getData() { return data; }
	
	public Object getValue() { return component; }
	
	protected Component getNativeComponent() { return component; }
	
	protected void setComponent(Component nct) {
		component = nct;
		// Lets a visitable native component learn its wrapper before it is attached.
		if(nct instanceof Visitable)
			((Visitable)nct).accept(this);
		// Windows are never added to a parent container, and without a parent nothing is attached.
		if (parent == null || nct instanceof Window)
			return;
		((ContainerComponent)parent).addChild(this);
	}
	public ValueComponent getParentComponent() { return parent; }
	public void setParent(ValueComponent parent1) { parent = parent1; }
	public WidgetFactory getFactory()
	{ return parent.getFactory(); }
	
	public Point getOrigin() { return component.getLocation(); }
	public Point getLocation() {
		// Returns the screen position while the component is showing. Otherwise
		// getLocationOnScreen throws, and the position is built by adding this component's origin
		// to the parent's location: a parent at (100,50) and an origin of (10,20) give (110,70).
		try {
			return component.getLocationOnScreen();
		} catch (IllegalComponentStateException icse) {
		}
		Point pt = parent.getLocation();
		Point pt2 = getOrigin();
		pt.x += pt2.x;
		pt.y += pt2.y;
		return pt;
	}
	public Dimension getSize() { return component.getSize(); }
	public void setLocation(Point value)
	{ component.setLocation(value); }
	
	public void setSize(Dimension value)
	{ component.setSize(value); }
	
	public boolean isEnabled()
	{ return component.isVisible(); }
	public void setEnabled(boolean value) {
		if(value)
			showComponent();
		else
			hideComponent();
	}
	protected void showComponent() {
		flags |= 1;
		component.setVisible(true);
	}
	protected void hideComponent() {
		// -2 has every bit set except bit 1, so only the visible flag is cleared.
		flags &= -2;
		component.setVisible(false);
	}
	public boolean isVisible()
	{ return component.isShowing(); }
	public Dimension getPreferredSize()
	{ return component.getPreferredSize(); }
	
	/**
	 * The value must be a Cursor; anything else fails the cast.
	 */
	public void setValue(Object value)
	{ component.setCursor((Cursor)value); }
	
	public boolean isComponentEnabled()
	{ return component.isEnabled(); }
	
	public void setVisible(boolean yes) {
		if (yes) {
			flags |= 2;
		} else {
			// -3 clears only bit 2. With the default flags of 6, setVisible(false) leaves 4, and
			// the native component is disabled.
			flags &= -3;
		}
		applyEnabled();
	}
	private void applyEnabled()
	{ component.setEnabled((flags & 2) != 0
														&& (flags & 4) != 0); }
	/**
	 * True when bits 2 and 4 are both set, whatever bit 1 holds; for example, 7 gives true and 5
	 * gives false.
	 */
	public boolean isValidationEnabled()
	{ return (flags & 6) == 6; }
	public void requestFocus() {
		WindowSupport.getInstance().setComponentFocus(getNativeComponent(), false);
	}
	public void validate()
	{ component.validate(); }
	
	@Override public void addKeyListener2(KeyListener listener) {
		KeyListenerChain kdl = keyDispatcher;
		if (kdl != null) {
			// With a chain installed, new listeners join its primary group, which runs before the
			// secondary one.
			kdl.addFirst(listener);
		} else {
			getNativeComponent().addKeyListener(listener);
		}
	}
	public boolean handleKeyEvent(KeyEvent kevt)
	{ return getNativeComponent() == kevt.getComponent(); }
	
	public void addFocusListener2(FocusListener listener)
	{ getNativeComponent().addFocusListener(listener); }
	
	public void addEntry(int at, Object menuLbl, Object menuCt) {
		// The factory must be a FormBuilder.
		FormBuilder wf = (FormBuilder)getFactory();
		wf.bindKey(getNativeComponent(), at, menuLbl, menuCt);
	}
	public void bindAction(Object accelLbl, ActionListener cont, String cmd) {
		FormBuilder wf = (FormBuilder)getFactory();
		
		wf.bindAction(getNativeComponent(), accelLbl, cont, cmd);
	}
}
