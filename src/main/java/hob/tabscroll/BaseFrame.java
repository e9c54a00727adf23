package hob.tabscroll;

import hob.ui.Paintable;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

/**
 * Frame with a table of named properties that turns the action
 * command "Frame.windowClosing" into a window-closing event.
 */
public class BaseFrame
	extends Frame
	implements Paintable, ActionListener
{

  private Hashtable properties;

  /**
   * Constructs a new, empty BaseFrame.
   */
  public BaseFrame(String title)
  {
    super(title);
  }

  /**
   * Gets a property by name, or null if it is not set.
   */
  public Object getProperty(String name)
  {
    Hashtable props = properties;
    if (props==null)
      return null;
    return props.get(name);
  }

  /**
   * Sets a property by name and returns its previous value.
   */
  public Object setProperty(String name,Object value)
  {
    Hashtable props = properties;
    if (props==null)
      props = properties = new Hashtable();
    return props.put(name, value);
  }

  /**
   * On the action command "Frame.windowClosing" this method
   * triggers a processWindowEvent(WindowEvent.WINDOW_CLOSING).
   */
  public void actionPerformed(ActionEvent event)
  {
    String name = event.getActionCommand();
    // Only this exact command turns into a WINDOW_CLOSING; others are ignored.
    if (!"Frame.windowClosing".equals(name))
	return;
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }


  
}
