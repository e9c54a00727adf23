/*
 * Checkbox menu item that passes its title and starting state to the AWT superclass and leaves
 * action-event handling to it.
 */
package gui.awt.wrap;

import java.awt.CheckboxMenuItem;
import java.awt.event.ActionEvent;

class CheckMenuItem extends CheckboxMenuItem {

  CheckMenuItem(String title, boolean state) {
    super(title, state);
  }

  protected void processActionEvent(ActionEvent ae) {
    super.processActionEvent(ae);
  }
}
