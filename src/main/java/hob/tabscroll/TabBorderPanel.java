/*
 * Paints a bevelled border around the body area of the owning ScrollTabPanel. When the selected
 * tab is visible, it leaves the top edge open under that tab so the tab looks joined to the body.
 * Colors and the selected component are read from the owner on every paint, so the owner's
 * selectedComponent must be set before the first paint. The border is drawn first and super.paint
 * runs last, so child components paint over it.
 */
package hob.tabscroll;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;

public class TabBorderPanel extends Panel
{

  private ScrollTabPanel owner;

  protected TabBorderPanel(ScrollTabPanel owner) {
    // The 2-pixel gaps of the CardLayout keep the shown card clear of the lines drawn by paint.
    super(new CardLayout(2, 2));
    this.owner = owner;
  }

  public void paint (Graphics g) {
    Dimension size  = getSize();
    Insets insets = getInsets();
    int left   = insets.left;
    // The top edge ignores insets.top and is always drawn on row 0.
    int top    = 0;
    int right  = insets.right;
    int bottom = insets.bottom;
    // The selected tab's x and width mark where the top edge stays open; e.g. with x1 = 0 and a
    // tab at x 40, width 60, the highlight runs 0..40 and resumes at 100.
    Rectangle compRect = owner.selectedComponent.getBounds();

    int x1, y1, x2, y2;

    x1 = left;
    y1 = top;
    x2 = size.width - right - 1;
    y2 = size.height - bottom - 1;

    if (owner.selectedComponent.isVisible()) {
      g.setColor(owner.highlight);
      g.drawLine(x1, y1 + 1, x1, y2 - 1);
      g.drawLine(x1, y1, compRect.x, y1);
      // The right-hand part of the top edge is drawn only when the tab ends at least one column
      // before x2.
      if (compRect.x + compRect.width <= x2 - 1) {
        g.drawLine(compRect.x + compRect.width, y1, x2 - 1, y1);
      }
      g.setColor(owner.lightShadow);
      g.drawLine(x1 + 1, y1 + 2, x1 + 1, y2 - 2);
      g.drawLine(x1 + 1, y1 + 1,
                 compRect.x + 1, y1 + 1);
      if (compRect.x + compRect.width <= x2 - 1) {
        g.drawLine(compRect.x + compRect.width - 1, y1 + 1,
                   x2 - 2, y1 + 1);
      }
      // Single-pixel dots at the tab's left and right corners finish the bevel where the edge
      // meets the tab.
      g.drawLine(compRect.x + 1, y1,
                 compRect.x + 1, y1);
      g.setColor(owner.borderColor);
      g.drawLine(x2, y1, x2, y2);
      g.drawLine(x1, y2, x2 - 1, y2);
      g.drawLine(compRect.x + compRect.width - 1, y1,
                 compRect.x + compRect.width - 1 , y1);
      g.setColor(owner.darkShadow);
      g.drawLine(x2 -1, y1 + 1, x2 - 1, y2 - 1);
      g.drawLine(x1 + 1, y2 - 1, x2 - 2, y2 - 1);
      if (compRect.x + compRect.width < x2 + 2) {
        g.drawLine(compRect.x + compRect.width - 2, y1,
                   compRect.x + compRect.width - 2, y1 + 1);
      }
      // A tab that ends past the right border gets a dark line on row 0 reaching to its end; e.g.
      // x2 = 199 and a tab ending at 201 draws from 198 to 201.
      if (compRect.x + compRect.width > x2 + 1) {
        g.drawLine(x2 - 1, y1,
                   compRect.x + compRect.width, y1);
      }
    }
    else {
      // When no tab is visible, the full top edge is drawn with no opening.
      g.setColor(owner.highlight);
      g.drawLine(x1, y1 + 1, x1, y2 - 1);
      g.drawLine(x1, y1, x2, y1);
      g.setColor(owner.lightShadow);
      g.drawLine(x1 + 1, y1 + 2, x1 + 1, y2 - 2);
      g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
      g.setColor(owner.borderColor);
      g.drawLine(x2, y1, x2, y2);
      g.drawLine(x1, y2, x2 - 1, y2);
      g.setColor(owner.darkShadow);
      g.drawLine(x2 -1, y1 + 1, x2 - 1, y2 - 1);
      g.drawLine(x1 + 1, y2 - 1, x2 - 2, y2 - 1);
    }

    super.paint(g);
  }

}
