package hob.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Rectangle;

import org.junit.Test;

/**
 * The grid layout places weighted and inset cells as their constraints say.
 */
public class GridLayoutTest {

  private static Component box(int width, int height) {
    Canvas c = new Canvas();
    c.setPreferredSize(new Dimension(width, height));
    c.setMinimumSize(new Dimension(width, height));
    return c;
  }

  @Test
  public void placesWeightedAndInsetCells() {
    // column 0 fixed with 5 before and 5 after; columns 1 and 2 share the rest 1:3
    GridLayout layout = new GridLayout(
        new Cell[] {new Cell(0, 5, 5), new Cell(1, 0, 0), new Cell(3, 0, 0)},
        new Cell[] {new Cell(0, 4, 0), new Cell(1, 0, 6)});
    Panel panel = new Panel(layout);
    Component label = box(50, 20);
    Component left = box(40, 20);
    Component right = box(40, 20);
    Component right2 = box(10, 10);
    Component bottom = box(10, 10);
    panel.add(label, new Constraint(0, 0, 0x01 | 0x08));
    panel.add(left, new Constraint(1, 0, 0x40));
    panel.add(right, new Constraint(2, 0, 0x40));
    panel.add(bottom, new Constraint(0, 1, 0x04 | 0x20));
    panel.add(right2, new Constraint(2, 1, 0));
    panel.add(box(10, 10), new Constraint(3, 0, 0)); // outside the grid: not placed

    // Width: column 0 is 5 + 50 + 5 = 60, the other two 40 each; height: 4 before row 0, 20, 10
    // for row 1, 6 after.
    assertEquals(new Dimension(60 + 40 + 40, 4 + 20 + 10 + 6), layout.preferredLayoutSize(panel));

    // 260 - 140 = 120 extra pixels of width and 80 - 40 = 40 of height to share out.
    panel.setSize(260, 80);
    layout.layoutContainer(panel);
    // of 120 extra pixels column 1 gets 120 * 40/80 * 0.5 = 30 and column 2 120 * 40/80 * 1.5 = 90
    assertEquals(new Rectangle(5, 4, 50, 20), label.getBounds());
    assertEquals(new Rectangle(60, 4, 40 + 30, 20), left.getBounds());
    assertEquals(new Rectangle(130, 4, 40 + 90, 20), right.getBounds());
    // the weighted row takes all 40 extra pixels; cells that do not expand keep their size and
    // align as their flags say
    int rowHeight = 10 + 40;
    // Right and bottom aligned in column 0's 50 wide cell and the 50 high row: x 5 + 50 - 10 = 45,
    // y 24 + 40 = 64.
    assertEquals(new Rectangle(5 + 50 - 10, 24 + rowHeight - 10, 10, 10), bottom.getBounds());
    // Flags 0 centre it in column 2, 130 wide: x 130 + 60 = 190, y 24 + 20 = 44.
    assertEquals(new Rectangle(130 + (130 - 10) / 2, 24 + (rowHeight - 10) / 2, 10, 10), right2.getBounds());
  }
}
