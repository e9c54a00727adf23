/*
 * Positions the last component added to it at its preferred size, placed by
 * LayoutAlignment.alignPoint using the container's insets, its size and a margin. The minimum,
 * preferred and maximum layout sizes are the component's matching size plus the insets, or the
 * insets alone when there is no component.
 */
package hob.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;

/**
* Layout manager which keeps a single component positioned inside
* its container. It uses component's preferred size for layout.
*/

public class SingleComponentLayout
implements LayoutManager2 {
private int margin;
private Component component;

public SingleComponentLayout() {
  // The margin is not used in the size queries, only when placing the component.
  this(36);
}

public SingleComponentLayout(int margin) {
  this.margin = margin;
}

public void addLayoutComponent(String name, Component comp) {
  // The name is ignored, and a new component replaces any earlier one without removing it from the
  // container.
  component = comp;
}

public void layoutContainer(Container parent) {
  synchronized(parent.getTreeLock()) {
    Dimension sz = parent.getSize();
    if (component != null) {
      Dimension size = component.getPreferredSize();
      // The component keeps its preferred size even when that is larger than the container.
      Point pt = LayoutAlignment.alignPoint(margin, parent.getInsets(), sz, size, null);
      component.setBounds(pt.x, pt.y, size.width, size.height);
    }
  }
}

public Dimension minimumLayoutSize(Container parent) {
  synchronized(parent.getTreeLock()) {
    Insets insets = parent.getInsets();
    int w = insets.left + insets.right;
    int h = insets.top + insets.bottom;

    if (component != null) {
      Dimension size = component.getMinimumSize();
      w += size.width;
      h += size.height;
    }
    return new Dimension(w, h);
  }
}

public Dimension preferredLayoutSize(Container parent) {
  synchronized(parent.getTreeLock()) {
    Insets insets = parent.getInsets();
    int w = insets.left + insets.right;
    int h = insets.top + insets.bottom;

    if (component != null) {
      Dimension size = component.getPreferredSize();
      w += size.width;
      h += size.height;
    }
    return new Dimension(w, h);
  }
}

public Dimension maximumLayoutSize(Container parent) {
  synchronized(parent.getTreeLock()) {
    Insets insets = parent.getInsets();
    int w = insets.left + insets.right;
    int h = insets.top + insets.bottom;

    if (component != null) {
      Dimension size = component.getMaximumSize();
      w += size.width;
      h += size.height;
    }
    return new Dimension(w, h);
  }
}

public void removeLayoutComponent(Component comp) {
  // Removing any other component leaves the tracked one in place.
  if (component == comp) {
    component = null;
  }
}

public void addLayoutComponent(Component comp, Object constraints) {
  // Constraints are ignored, so both add methods behave the same.
  addLayoutComponent((String) null, comp);
}

public float getLayoutAlignmentX(Container target) { return 0.5F; }
public float getLayoutAlignmentY(Container target) { return 0.5F; }
public void invalidateLayout(Container target) {}
}
