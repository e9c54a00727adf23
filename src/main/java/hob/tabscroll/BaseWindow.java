package hob.tabscroll;

import hob.ui.Paintable;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

/**
 * Window with a table of named properties that turns the action
 * command "Window.windowClosing" into a window-closing event.
 */
public class BaseWindow
	extends Window
	implements Paintable, ActionListener
{

  private Hashtable properties;

  /**
   * Constructs a new, empty BaseWindow.
   */
  public BaseWindow(Frame owner)
  {
    super(owner);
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
   * On the action command "Window.windowClosing" this method
   * triggers a processWindowEvent(WindowEvent.WINDOW_CLOSING).
   */
  public void actionPerformed(ActionEvent event)
  {
    String name = event.getActionCommand();
    // Only this command closes; the event goes to WindowListeners without disposing the window.
    if (!"Window.windowClosing".equals(name))
	return;
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }


  
}
