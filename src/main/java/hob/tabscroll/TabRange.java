/*
 * Describes one row of tabs as an inclusive index range, first..last, into the owner's components.
 * The constructor forces every tab in that range to the row's height.
 */
package hob.tabscroll;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

public class TabRange
{
  private ScrollTabPanel  owner;

  int   first;
  int   last;
  int   height;

  protected TabRange(ScrollTabPanel owner, int first, int last, int height) {
    this.owner  = owner;
    this.height = height;

    Vector tabs = this.owner.components;

    //resize tabs to be the same height
    for (int i = first; i <= last; i++) {
      Component comp = (Component)tabs.elementAt(i);
      Dimension size = comp.getSize();
      if (size.height != height) {
        comp.setSize(size.width, height);
      }
    }

    // The loop above uses the parameters, so the fields are assigned only afterwards.
    this.first  = first;
    this.last   = last;
  }

  public int indexOf(Component comp) {
    Vector tabs = owner.components;
    for (int i = first; i <= last; i++) {
      if ((Component)tabs.elementAt(i) == comp)
        return i;
    }
    // The result is the absolute index in owner.components, not the position within the range, or
    // -1 if comp lies outside first..last.
    return -1;
  }
}
