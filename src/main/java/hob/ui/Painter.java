package hob.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

/**
* A Painter object paints an area of a component and returns
* fixed insets for the area it draws.
*/

public abstract class Painter {
/**
 * Must not be null, since getInsets clones it.
 */
private Insets insets;

/**
* Constructs painter with given insets.
* @param insets insets to return by getInsets().
*/
public Painter(Insets insets) {
  this.insets = insets;
}

/**
* Returns a copy of the insets specified at construction time.
* @param comp associated component
* @return fixed insets
* @see #Painter
*/ 
public Insets getInsets(Component comp) {
  // Cloned so callers can change the result without altering this painter. comp is not used here.
  return (Insets) this.insets.clone();
}

/**
* Renders painted area on given graphics context.
* @param comp associated component, rendering target
* @param g graphics context
* @param x, y, width, and height region for rendering
*/
public abstract void paint(Component comp, Graphics g, int x, int y, int width, int height);
}
