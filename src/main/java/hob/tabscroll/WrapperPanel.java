/*
 * A BasePanel, with a BorderLayout by default, that passes getPoint on to its single child when
 * that child is a PointSupplier and returns null otherwise.
 */
package hob.tabscroll;

import hob.ui.PointSupplier;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Point;

public class WrapperPanel
	extends BasePanel
	implements PointSupplier
{

  public WrapperPanel()
  {
    setLayout(new BorderLayout());
  }

  public WrapperPanel(LayoutManager layoutMgr)
  {
    setLayout(layoutMgr);
  }

  public Point getPoint()
  {
    int ncs = getComponentCount();
    // No children or several children give null, since it would be unclear which one to ask.
    if (ncs != 1)
	return null;
    Component comp = getComponent(0);
    if (comp instanceof PointSupplier) {
      PointSupplier sup = (PointSupplier) comp;
      return sup.getPoint();
    }
    return null;
  }

}
