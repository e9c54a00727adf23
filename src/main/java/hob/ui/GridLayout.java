/*
 * Arranges components in a grid whose columns and rows are Cell tracks copied from the constructor
 * arrays, with their weights rescaled. Components are stored by position, and measure takes the
 * largest minimum, preferred and maximum size of the cells in each track. computeSize adds up
 * track sizes and insets, and also reports the total size of the weighted tracks. layoutContainer
 * runs all three measurements, gives each track an extent through Cell.extentFor, then sizes and
 * aligns each component inside its cell. Size queries and layout run under the container's tree
 * lock.
 */
package hob.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
* GridLayout manager places components into a grid of weighted
* columns and rows. Components are added with Constraint.
*/

public class GridLayout
implements LayoutManager2 {
/**
 * Row-major: the cell at column c and row r is at r * columnCount + c; null marks an empty cell.
 */
private GridCell[] cells;
private Cell[] columns;
private Cell[] rows;
private int columnCount;
private int rowCount;
/**
 * When false, maximumLayoutSize reports an unbounded size without measuring anything.
 */
private boolean hasMaxSize;

/**
* Constructs grid layout manager.
* @param columns describes columns
* @param rows describes rows
*/
public GridLayout(Cell[] columns, Cell[] rows) {
  this(columns, rows, false);
}

/**
* Constructs grid layout manager.
* @param columns describes columns
* @param rows describes rows
* @param hasMaxSize use true if container has maxSize set
*/
public GridLayout(Cell[] columns, Cell[] rows, boolean hasMaxSize) {
  this.columnCount = columns.length;
  this.rowCount = rows.length;
  // The tracks are copied, so rescaling weights and storing measured sizes never touches the
  // caller's Cell objects.
  this.columns = initTracks(columns);
  this.rows = initTracks(rows);
  this.cells = new GridCell[columnCount * rowCount];
  this.hasMaxSize = hasMaxSize;
}

/**
 * Scales the copied weights so that the weighted tracks average 1. Example: weights 1, 0 and 3
 * give a total of 4 over two weighted tracks, so norm = 0.5 and the weights become 0.5, 0 and 1.5.
 */
private static Cell[] initTracks(Cell[] cols) {
  int n = cols.length;
  Cell[] result = new Cell[n];
  float totalWeight = 0;
  int numWeightedTracks = 0;

  for (int i = 0; i < n; i++) {
    result[i] = new Cell(cols[i]);
    if (result[i].weight != 0) {
      numWeightedTracks++;
    }
    totalWeight += result[i].weight;
  }

  float norm = 1 / totalWeight * numWeightedTracks;
  for (int i = 0; i < n; i++) {
    result[i].weight *= norm;
  }
  return result;
}

/**
* Ignored. Components are added with Constraint instead.
*/
public void addLayoutComponent(String name, Component comp) {
  // do nothing
}

/**
* Removes component from container.
*/
public void removeLayoutComponent(Component comp) {
  // Only the first cell holding the component is cleared.
  GridCell[] cells = this.cells;
  for (int i = 0; i < cells.length; i++) {
    if (cells[i] != null && cells[i].component == comp) {
      cells[i] = null;
      break;
    }
  }
}

/**
* Adds component to grid. To use this method,
* pass Constraint as constraints.
*/
public void addLayoutComponent(Component comp, Object constraints) {
  // Components added without Constraint are never placed.
  if (!(constraints instanceof Constraint)) {
    return;
  }

  Constraint gc = (Constraint) constraints;
  int col = gc.column;
  int row = gc.row;
  // Positions outside the grid are dropped without notice, and a second component at the same
  // position replaces the first.
  if (col >= 0 && col < this.columnCount && row >= 0 && row < this.rowCount) {
    this.cells[row * this.columnCount + col] = new GridCell(comp, gc);
  }
}

public float getLayoutAlignmentX(Container target) { return 0.5F; }
public float getLayoutAlignmentY(Container target) { return 0.5F; }
public void invalidateLayout(Container target) {}

// flags: 1 = minimum, 2 = preferred, 4 = maximum sizes
private void measure(Container parent, int flags) {
  GridCell[] cells = this.cells;
  Cell[] rows = this.rows;
  Cell[] columns = this.columns;
  int index = 0;

  for (int row = 0; row < this.rowCount; row++) {
    // Rows are reset as their turn comes and columns only during row 0, so each track is cleared
    // once before any cell adds to it.
    rows[row].reset();
    for (int col = 0; col < this.columnCount; col++) {
      if (row == 0) {
        columns[col].reset();
      }
      GridCell cell = cells[index++];

      if (cell != null) {
        if ((flags & 1) != 0) {
          Dimension size = cell.measureMinimum();
          if (size.width > columns[col].minSize) {
            columns[col].minSize = size.width;
          }
          if (size.height > rows[row].minSize) {
            rows[row].minSize = size.height;
          }
        }

        if ((flags & 2) != 0) {
          Dimension size = cell.measurePreferred();
          if (size.width > columns[col].prefSize) {
            columns[col].prefSize = size.width;
          }
          if (size.height > rows[row].prefSize) {
            rows[row].prefSize = size.height;
          }
        }

        if ((flags & 4) != 0) {
          Dimension size = cell.measureMaximum();
          if (size.width > columns[col].maxSize) {
            // The raw size is compared but 32767 is stored, so an unbounded maximum such as
            // Integer.MAX_VALUE keeps the sums in computeSize far from int overflow.
            columns[col].maxSize = Math.min(size.width, 32767);
          }
          if (size.height > rows[row].maxSize) {
            rows[row].maxSize = Math.min(size.height, 32767);
          }
        }
      }
    }
  }
}

/**
 * Each track adds before + size + after for the chosen flag. extraWeight receives the same sums
 * over weighted tracks only; layoutContainer passes these to extentFor as the denominator that
 * sets each weighted track's share.
 */
private Dimension computeSize(Container parent, Insets insets, int flags, Dimension extraWeight) {
  int w = insets.left + insets.right;
  int h = insets.top + insets.bottom;
  int wExtra = 0;
  int hExtra = 0;

  for (int col = 0; col < this.columnCount; col++) {
    Cell track = this.columns[col];
    int size = track.sizeFor(flags);
    w += size;
    if (track.weight != 0) {
      wExtra += size;
    }
  }
  for (int row = 0; row < this.rowCount; row++) {
    Cell track = this.rows[row];
    int size = track.sizeFor(flags);
    h += size;
    if (track.weight != 0) {
      hExtra += size;
    }
  }
  if (extraWeight != null) {
    extraWeight.width = wExtra;
    extraWeight.height = hExtra;
  }
  return new Dimension(w, h);
}

public Dimension minimumLayoutSize(Container parent) {
  synchronized(parent.getTreeLock()) {
    measure(parent, 1);
    return computeSize(parent, parent.getInsets(), 1, null);
  }
}

public Dimension preferredLayoutSize(Container parent) {
  synchronized(parent.getTreeLock()) {
    measure(parent, 2);
    return computeSize(parent, parent.getInsets(), 2, null);
  }
}

public Dimension maximumLayoutSize(Container parent) {
  if (!hasMaxSize) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  synchronized(parent.getTreeLock()) {
    measure(parent, 4);
    return computeSize(parent, parent.getInsets(), 4, null);
  }
}

public void layoutContainer(Container parent) {
  synchronized(parent.getTreeLock()) {
    Dimension sz = parent.getSize();
    Insets insets = parent.getInsets();
    Dimension flexSize = new Dimension();

    // All three sizes are needed: preferred sets the base extents, maximum caps them in extentFor,
    // and minimum is read per cell below.
    measure(parent, 1 | 2 | 4);
    Dimension prefSize = computeSize(parent, insets, 2, flexSize);
    Dimension maxSize = computeSize(parent, insets, 4, null);

    int prefWidth = prefSize.width;
    int prefHeight = prefSize.height;
    // The value is negative when the container is smaller than preferred, and then extentFor
    // shrinks the weighted tracks instead of growing them.
    int availWidth = sz.width - prefWidth;
    int availHeight = sz.height - prefHeight;

    GridCell[] cells = this.cells;
    int xExtra = flexSize.width;
    int yExtra = flexSize.height;
    int index = 0;
    int y = insets.top;

    for (int row = 0; row < this.rowCount; row++) {
      int x = insets.left;
      // Example: a weighted row with before = after = 0, prefSize 100 and weight 1 is the only
      // weighted row, so yExtra = 100 and slack = 100 / 100 * 1 = 1. With 50 pixels to spare it
      // gets 150, capped at its maxSize.
      int rowHeight = rows[row].extentFor(availHeight, yExtra);
      int yCell = y + rows[row].before;

      for (int col = 0; col < this.columnCount; col++) {
        // Column extents depend only on the column, so every row computes the same widths.
        int colWidth = columns[col].extentFor(availWidth, xExtra);
        GridCell cell = cells[index++];
        int xCell = x + columns[col].before;

        if (cell != null) {
          Component comp = cell.component;
          Dimension pref = cell.preferred;
          Dimension min = cell.minimum;
          // A non-expanding cell has weightX 0, so its width falls back to the component's
          // minimum. Example: with colWidth 120 and a minimum of 40, it is 40 wide without the
          // 0x40 bit and 120 wide with it.
          int width = (int) (colWidth * cell.weightX);
          if (width < min.width) {
            width = min.width;
          }
          if (width > maxSize.width) {
            width = maxSize.width;
          }
          // This clamp comes last, so a component never spills out of its cell, even when its
          // minimum is larger.
          if (width > colWidth) {
            width = colWidth;
          }
          int height = (int) (rowHeight * cell.weightY);
          if (height < min.height) {
            height = min.height;
          }
          if (height > maxSize.height) {
            height = maxSize.height;
          }
          if (height > rowHeight) {
            height = rowHeight;
          }

          // alignment bits: 0x01 left, 0x04 right, 0x08 top, 0x20 bottom, otherwise centered
          int flags = cell.flags;
          int xOfs;
          // Left wins over right when both bits are set. With neither set, half the free space
          // goes on each side.
          if ((flags & 0x01) != 0) {
            xOfs = 0;
          }
          else if ((flags & 0x04) != 0) {
            xOfs = colWidth - width;
          }
          else {
            xOfs = (colWidth - width) >> 1;
          }
          int yOfs;
          if ((flags & 0x08) != 0) {
            yOfs = 0;
          }
          else if ((flags & 0x20) != 0) {
            yOfs = rowHeight - height;
          }
          else {
            yOfs = (rowHeight - height) >> 1;
          }

          comp.setBounds(xCell + xOfs, yCell + yOfs, width, height);
        }
        // The next column starts after this column's extent and its after space, whether the cell
        // was empty or not.
        x = xCell + colWidth + columns[col].after;
      }
      y = yCell + rowHeight + rows[row].after;
    }
  }
}
}
