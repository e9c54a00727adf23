package gui.awt.wrap;

import hob.a.widgets.LayoutPanel;

import java.awt.Component;
import java.awt.Container;

class ValidatingPanel extends LayoutPanel {

  ValidatingPanel() {
    super(null);
    // Starts with a null layout and is not opaque.
    super.setOpaque(false);
  }

  protected void addImpl(Component c, Object o, int p) {
    super.addImpl(c, o, p);
    // Each added child is validated and repainted right away.
    c.validate();
    c.repaint();
  }

  // Removals are handled by this panel, where children are added
  public void remove(int index) {
    super.remove(index);
  }

  public void remove(Component c) {
    super.remove(c);
  }

}
