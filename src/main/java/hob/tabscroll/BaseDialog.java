package hob.tabscroll;

import hob.ui.Paintable;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

/**
 * Dialog with a table of named properties that turns the action
 * command "Dialog.windowClosing" into a window-closing event.
 */
public class BaseDialog
	extends Dialog
	implements Paintable, ActionListener
{

  private Hashtable properties;

  /**
   * Constructs a new, empty BaseDialog.
   */
  public BaseDialog(Frame owner, String title, boolean modal)
  {
    super(owner,title,modal);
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
   * On the action command "Dialog.windowClosing" this method
   * triggers a processWindowEvent(WindowEvent.WINDOW_CLOSING).
   */
  public void actionPerformed(ActionEvent event)
  {
    String name = event.getActionCommand();
    // Any other command is ignored; the closing event reaches WindowListeners like a close from
    // the window system.
    if (!"Dialog.windowClosing".equals(name))
	return;
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }


  
}
