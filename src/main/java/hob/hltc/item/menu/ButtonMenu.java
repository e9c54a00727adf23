/*
 * A popup window owned by a frame that stacks its components in one column and remembers the
 * ImageButton it belongs to. The window and each added component get this key listener, so the
 * Down and Up arrows move focus to the next or previous component, wrapping at the ends.
 */
package hob.hltc.item.menu;

import hob.ui.WindowSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

// Base class for menu windows attached to buttons
    public class ButtonMenu extends Window implements KeyListener {

    private ImageButton button;

    public ButtonMenu(Frame f, ImageButton button) {
	super(f);
	setButton(button);

    }

    private void setButton(ImageButton b) {
	button = b;
	addKeyListener(this);
	// Zero rows and one column put every added component on its own row.
	setLayout(new GridLayout(0, 1, 0, 0));
    }

    public void addComponent(Component c) {
	// Registering here lets arrow keys pressed on any entry reach keyPressed.
	c.addKeyListener(this);
	add(c);
	// The window grows to the widest component and adds that component's height; e.g. a 120x30
	// window given a 150x25 entry becomes 150x55 before pack recomputes it.
	Dimension d = this.getSize();
	int width = WindowSupport.getComponentWidth(c);
	if (d.width < width) 
	    d.width = width;
	d.height += WindowSupport.getComponentHeight(c);
	setSize(d);
	pack();
    }

    public void keyPressed(KeyEvent e) {
	// Make navigating the menu items easier
	// by supporting "up" and "down" arrow
	// key actions.
	if (e.getKeyCode() == KeyEvent.VK_DOWN) {
	    Component comp = e.getComponent();
	    int i, j = 0;
	    j = this.getComponentCount();
	    for (i = 0; i < j; i++) {
		Component c = this.getComponent(i);
		// If the event's component is not an entry, the loop finds no match and focus stays where
		// it is.
		if (comp.equals(c)) {
		    if (i + 1 < j) 
			comp = this.getComponent(i+1);
		    else
			comp = this.getComponent(0);
		    break;
		}
	    }
	    comp.requestFocus();
	} else if (e.getKeyCode() == KeyEvent.VK_UP) {
	    Component comp = e.getComponent();
	    int i, j = 0;
	    j = this.getComponentCount();
	    for (i = j-1; i >= 0; i--) {
		Component c = this.getComponent(i);
		if (comp.equals(c)) {
		    // From the first entry, Up wraps to the last one at index j-1.
		    if (i - 1 >= 0) 
			comp = this.getComponent(i-1);
		    else
			comp = this.getComponent(j-1);
		    break;
		}
	    }
	    comp.requestFocus();
	}
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public ImageButton getButton() {
	return button;
    }
}
