/*
 * Static helpers that center AWT components and find the Frame or Window enclosing them.
 */
package app.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

public final class WindowUtils
{
  private static Frame sharedFrame = null;;

  /**
   * Centers subject over its parent's bounds, or over the screen without a parent, clamping so its
   * top-left corner never goes negative.
   */
  public  static void center(Component subject)
  {
    Component parent = subject.getParent();
    Rectangle place;
    if (parent==null)
		 {
      Toolkit toolkit = subject.getToolkit();
      // Falls back to the default toolkit when the component has none.
      if(toolkit==null) toolkit = Toolkit.getDefaultToolkit();
      place = new Rectangle(toolkit.getScreenSize());
    }
    else
      place = parent.getBounds();

    Rectangle bounds = subject.getBounds();
    subject.setLocation(Math.max(place.x+(place.width- bounds.width )/2,0),
                        Math.max(place.y+(place.height-bounds.height)/2,0));
  }
  
  /**
   * Walks up the parent chain to the nearest Frame; with none, returns one lazily created shared
   * Frame, centered once and reused by later calls.
   */
  public  static Frame frameOf(Component subject)
  {
    Component start = subject;
    
    while((start!=null)&&!(start instanceof Frame ))
    {
      start = start.getParent();
    }
    
    if(start == null)
	  {
	    if(sharedFrame == null)
	    {
	      sharedFrame = new Frame();
	      center(sharedFrame);
	    }
	    start = sharedFrame;
    } 
    return (Frame) start;
  }
  
  /**
   * Returns null when no Window encloses subject.
   */
  public  static Window windowOf(Component subject)
  { // if subject is a sub component of the current window,
    // it will return the owner window
    Component start = (subject instanceof Container)?
                      (Container)subject:subject.getParent();
                      
    while((start!=null) &&!(start instanceof Window))
	  {
      start = start.getParent();
    }
    return (Window) start;
  }
}
