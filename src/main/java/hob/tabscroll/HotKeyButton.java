/*
 * A Button that fires its action when its KeyListener methods get a key press with the set key
 * code, and consumes that key's press, release and typed events. setMargin widens the preferred
 * width by twice the margin.
 */
package hob.tabscroll;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class HotKeyButton
  extends Button
  implements KeyListener
{

  private int hotKey;
  private int margin;

  public HotKeyButton(String label)
  {
    super(label);
  }

  /**
   * Widens the button by the given space on its left and right.
   */
  public void setMargin(int margin)
  {
    this.margin = margin;
    invalidate();
  }

  public Dimension getPreferredSize()
  {
    Dimension size = super.getPreferredSize();
    return new Dimension(size.width + 2 * margin, size.height);
  }

  public void setHotKey(int key)
  {
    hotKey = key;
  }

  public void fireActionEvent(int modifiers)
  {
    processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				       getActionCommand(),
				       modifiers));
  }

  private boolean matchesHotKey(KeyEvent event)
  {
    int key = hotKey;
    // A hot key of 0 means none, so no event matches until setHotKey is given a nonzero code.
    if (key != 0) {
      if (event.getKeyCode() == key)
	return true;
    }
    return false;
  }

  public void keyPressed(KeyEvent event)
  {
    if (!matchesHotKey(event))
      return;
    // Only the press fires the action; consuming it first keeps other handlers from acting on the
    // same key.
    event.consume();
    fireActionEvent(event.getModifiers());
  }

  public void keyReleased(KeyEvent event)
  {
    if (!matchesHotKey(event))
	return;
    event.consume();
  }

  public void keyTyped(KeyEvent event)
  {
    if (!matchesHotKey(event))
	return;
    event.consume();
  }

}
