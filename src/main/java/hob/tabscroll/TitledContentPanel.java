/*
 * A BasePanel with a sunken border that starts hidden and holds an active TitleBar in the North
 * and a LayoutPanel in the Center. Once the header is set, setLayout and every add go to that
 * center panel at index 1. The panel is not focus traversable, so asking it for focus passes focus
 * on.
 */
package hob.tabscroll;

import hob.ui.SwingUtils;
import hob.a.widgets.LayoutPanel;
import hob.a.widgets.TitleBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

public class TitledContentPanel
    extends BasePanel
{

  private TitleBar header;

  public TitledContentPanel(String text)
  {
    super(new BorderLayout());
    setVisible(false);
    setClearBackground(true);
    setBackground(Color.lightGray);
    setPainter(SwingUtils.getDefaultSunkenBorder());
    setFocusTraversable(false);
    TitleBar bar = new TitleBar(text);
    bar.setActive(true);
    add(bar, "North", -1);
    add(new LayoutPanel(), "Center", -1);
    // Assigned only after both adds, so the title bar and center panel become this panel's own
    // children rather than going into the center.
    this.header = bar;
  }

  public TitleBar getHeader()
  {
    return header;
  }

  // Sets the layout of the inner content panel
  public void setLayout(LayoutManager mgr)
  {
    TitleBar head = header;
    // header is still null while the superclass constructor sets the BorderLayout, so that layout
    // stays on this panel.
    if (head == null) {
      super.setLayout(mgr);
      return;
    }
    Container contents = (Container) getComponent(1);
    contents.setLayout(mgr);
  }

  protected void addImpl(Component comp, Object constraints, int index)
  {
    TitleBar head = header;
    if (head == null) {
      super.addImpl(comp, constraints, index);
    } else {
      Container contents = (Container) getComponent(1);
      contents.add(comp, constraints, index);
    }
  }

  public void reshape(int x, int y, int w, int h)
  {
    super.reshape(x, y, w, h);
    // BasePanel.reshape has already validated; refresh then invalidates and repaints after every
    // move or resize.
    refresh();
  }

  public void resizeToPreferred()
  {
    setSize(getPreferredSize());
    validate();
  }

  public void setExpanded(boolean state)
  {
  }

  public void show()
  {
    super.show();
    requestFocusOnShow();
  }

  public void requestFocusOnShow()
  {
    requestFocus();
  }

  public void requestFocus()
  {
   // The constructor made this panel not traversable, so by default focus moves to the next
   // component.
   if (isFocusTraversable()) {
     super.requestFocus();
   } else {
     transferFocus();
   }
  }

}
