/*
 * Common widget contract covering factory access, value, enabled and visible state, location,
 * origin, size and preferred size, focus, validation, and parent lookup. It also covers key and
 * focus listeners, indexed entries, action binding and key-event handling. Several interfaces in
 * this package extend it with text, list, grid, check and tree behaviour.
 */
package hob.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public interface BaseComponent
{
    WidgetFactory getFactory();

	Object getValue();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isVisible();
    
    Point getLocation();
    Point getOrigin();
    void setLocation(Point p);

    Dimension getSize();
    void setSize(Dimension d);
    Dimension getPreferredSize();
    void setValue(Object value);
    void setVisible(boolean b);
    boolean isComponentEnabled();
    void requestFocus();
    void validate();

    ValueComponent getParentComponent();

    void addKeyListener2(KeyListener l);
    void addFocusListener2(FocusListener l);

    void addEntry(int index, Object key, Object label);

    void bindAction(Object source, ActionListener listener, String key);

    boolean handleKeyEvent(KeyEvent kev);
}
