/*
 * A single clickable tab: a padded label that asks its owner to select it when clicked and shades
 * itself light gray while the mouse is over it. The constructor registers the tab as a listener on
 * the owner. Every tab receives every notification, but a tab acts only when its own index in
 * owner.components equals dataPos. Depending on the change type, it switches its font between bold
 * and plain or turns the grip highlight on and off.
 */
package hob.tabscroll;

import hob.a.widgets.TextLabel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class TabPanel extends Panel implements TabListener
{
  private TextLabel label;

  private Dimension cachedSize = null;

  private ScrollTabPanel owner;

  private boolean       highlighted = false;

  protected TabPanel(ScrollTabPanel owner, String text) {
    super(new BorderLayout());
    label = new TextLabel(text, 36);
    add(label, "Center");
    this.owner = owner;
    // Enabling mouse events lets processMouseEvent receive clicks and enter/exit events without
    // adding a listener.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    this.owner.addListener((TabListener)this);
  }

  public Insets insets() {
    return new Insets(4, 4, 4, 4);
  }

  public void cachePreferredSize() {
    // After this snapshot, preferredSize keeps returning the same size even when setFont later
    // switches between bold and plain.
    cachedSize = super.getPreferredSize();
  }

  public Dimension preferredSize() {
    if (cachedSize != null) {
      return cachedSize;
    }
    else {
      return super.preferredSize();
    }
  }

  public void paint (Graphics g)
  {
    // The bounds are in the parent's coordinates and are passed to the owner's painting methods
    // unchanged.
    Rectangle r = getBounds();
    owner.paintBorder(g, r);
    if (highlighted)
      owner.paintGrip(g, r);
    super.paint(g);
  }

  protected void processMouseEvent(MouseEvent e) {
    switch (e.getID()) {
    case MouseEvent.MOUSE_CLICKED:
      // Clicking the tab that is already selected does nothing.
      if (owner.selectedComponent != this) {
        owner.selectComponent((Component)this);
      }
      break;
    case MouseEvent.MOUSE_ENTERED:
      setBackground(Color.lightGray);
      repaint();
      break;
    case MouseEvent.MOUSE_EXITED:
      // Exiting restores the parent's background rather than a fixed color.
      setBackground(this.getParent().getBackground());
      repaint();
      break;
    }
  }

//-- TabListener implementation -------------------------------------------

  public void onStateChanged(ScrollTabPanel sender, int changeType, int dataPos) {

    if (owner.components.indexOf(this) == dataPos) {

      switch (changeType) {

      case 0 :

              //check if this tab's color has been changed as a result of
              //the mouse lingering over the tab
              if ((this.getBackground().equals(Color.lightGray) &&
                   (owner.rows.size() > 1))) {
                // Only the last TabRange in owner.rows is checked; a shaded tab outside it loses
                // its shading.
                TabRange tabs = (TabRange)owner.rows.lastElement();
                if (tabs.indexOf(this) == -1) {
                  setBackground(this.getParent().getBackground());
                  repaint();
                }
              }
              setFont(owner.boldFont);
              break;

      case 1 :

              setFont(owner.plainFont);
              break;

      // Types 4 and 5 toggle the grip drawn by paint; every other type is ignored.
      case 4 :

              highlighted = true;
              repaint();
              break;

      case 5 :

              highlighted = false;
              repaint();
              break;

      default:
            break;
      }
    }
  }

}
