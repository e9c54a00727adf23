/*
 * Holds one component placed in a GridLayout cell, with its constraint flags, a weight of 0 or 1
 * per axis taken from the expand bits, and the sizes last measured from it.
 */
package hob.ui;

import java.awt.Component;
import java.awt.Dimension;

class GridCell {
Component component;
int flags;
float weightX;
float weightY;
/**
 * Each measure method stores its result here so that layoutContainer can read minimum and
 * preferred without asking the component again.
 */
Dimension minimum;
Dimension preferred;
Dimension maximum;

GridCell(Component component, Constraint gc) {
  this.component = component;
  this.flags = gc.flags;
  // 0x40 expands horizontally, 0x80 vertically
  if ((flags & 0x40) != 0) {
    this.weightX = 1;
  }
  if ((flags & 0x80) != 0) {
    this.weightY = 1;
  }
}

Dimension measureMinimum() {
  minimum = component.getMinimumSize();
  return minimum;
}

Dimension measurePreferred() {
  preferred = component.getPreferredSize();
  return preferred;
}

Dimension measureMaximum() {
  maximum = component.getMaximumSize();
  return maximum;
}
}
