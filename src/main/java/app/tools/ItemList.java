package app.tools;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

/**
  * A component that paints the rows of a SortableTable and handles selection,
  * keyboard navigation and the popup menu.
  * <p>
  * In layout mode 0 the items are shown as a table, one row per item and one cell
  * per header column. In the other layout modes the items are shown as a grid with
  * as many items in each row as fit in the width of the owner; layout mode 3 uses
  * a single item per row.
  */
public class ItemList extends Component implements FocusListener, ItemListener, KeyListener, MouseListener, Runnable {
  
private SortableTable owner;
/**
 * A fixed rowHeight is kept once set; both paint methods compute it only while it is -1.
 */
protected int rowHeight = -1;                           // -1 until computed from the font height

/**
 * The last element decides the anchor through getSelectedIndex, so insertion order matters.
 */
protected Vector selectedItems,                         // The selected rows, in the order they were selected
                 markedItems;                           // Rows drawn in bold
private int anchorIndex = 0,
            shiftAnchor = -1;
private PopupMenu popupMenu;
private boolean suppressPopup;                          // if true, suppress the display of the pop-up menu on release

protected int highlightColumn = -1,                     // Column whose text is drawn highlighted, -1 for none
	      columnCount = 3;                          // Items per row in the grid layouts
/** Event source used to post the delayed popup request.
  */
protected Checkbox popupSource = null;
protected MouseEvent pendingEvent;                      // the last MouseEvent that requested a pop-up

/**
 * Create a new component that displays the rows of the owner.
 */
public ItemList(SortableTable owner) {
  this.owner = owner;
  selectedItems = new Vector();
  markedItems = new Vector();
  // A 1x1 start size avoids a zero size; paint later resizes to computeContentSize.
  setSize(1,1);                                                            // Make it small and let layout fix it
  // The hidden checkbox is only an event source for posting the popup request onto the event
  // queue.
  popupSource = new Checkbox();
  popupSource.addItemListener(this);
  addMouseListener(this);
  addFocusListener(this);
  addKeyListener(this);
}

public void add(PopupMenu m) {
  popupMenu = m;
  super.add(m);
}

/**
  * Paint directly without clearing the background first.
  * @param g The graphics context.
  */
public void update(Graphics g) {
  paint(g);
}

/**
 * Draw the items in the current layout mode of the owner.
 */
public void paint(Graphics g) {
  if (g != null) {
    g.setColor(SystemColor.window);
    g.fillRect(0,0,getBounds().width-1,getBounds().height-1);

    // Layout mode 0 is the table layout, the others are grid layouts
    switch (owner.layoutMode) {
      case 0:
	paintRows(g);
	break; 
      case 1:
      case 2:
      case 3:
	paintGrid(g);
	break;
      default:
	paintGrid(g);
	break;
    }

    // Repaint the owner in the grid layouts
    if (owner.layoutMode != 0) owner.repaint();
  }
}

/**
 * Paint the items as a table, one row per item and one cell per column.
 */
public void paintRows(Graphics g) {
  // Cannot paint on a graphics without a font
  if (g.getFont() == null) {
    return;
  }

  FontMetrics fm = g.getFontMetrics(g.getFont());
  if (fm == null) {
    return;
  }
  int actualHeight = 0;
  actualHeight = fm.getAscent()+fm.getDescent();
  // Adjust the row height to account for the height of the text if required
  rowHeight = rowHeight==-1 ? actualHeight+5 : rowHeight;
  int xOffset = 0;

  // For each item in the list....
  for (int i = 0; i < owner.rows.size(); i++) {
    // (1) Get the items selected state and paint it as selected if it should be
    boolean selected = false;
    Enumeration e = selectedItems.elements();
    while (e.hasMoreElements()) {
      if (owner.rows.elementAt(i).equals(e.nextElement())) {
        selected = true;
        break;
      }
    }
    
    // Check if the item is marked
    boolean marked = false;
    e = markedItems.elements();
    while (e.hasMoreElements()) {
      if (owner.rows.elementAt(i).equals(e.nextElement())) {
        marked = true;
        break;
      }
    }    
    
    // (2) Determine if the item is the anchor item and outline it if so
    boolean current = false;
    if (this.anchorIndex == i) {
      current = true;
    }
    
    // Move to the start of the next row
    g.translate(-xOffset, i == 0 ? 0 : rowHeight);
    int cellWidth = 0;

    xOffset = 0;
    // For each column in the header paint the item in that row
    for (int x = 0; x < owner.buttons.length; x++) {
      g.translate(cellWidth, 0);                               // Move past the previous cell
      xOffset += cellWidth;
      // Each row is a ListItem array with one entry per header button; a shorter array throws
      // here.
      ListItem li = ((ListItem[])owner.rows.elementAt(i))[x];
      // The last cell is one pixel narrower so its right edge stays inside the component.
      if (x == owner.buttons.length-1)
        li.draw(g, owner. buttons[x].getSize().width-1, rowHeight, selected, current, x == highlightColumn, marked, owner.layoutMode);
      else
        li.draw(g, owner. buttons[x].getSize().width, rowHeight, selected, current, x == highlightColumn, marked, owner.layoutMode);
      cellWidth = owner. buttons[x].getBounds().width;
    }
  }
  // Resizing here keeps the component in step with the row count and the header widths.
  if (getSize().width != computeContentSize().width || getSize().height != computeContentSize().height) setSize(computeContentSize());                // in case components have been added/removed (Visible only)
}

/**
 * Paint the first column of the items as a grid.
 */
public void paintGrid(Graphics g) {
  // Use a default font if the graphics has none
  if (g.getFont() == null)
    g.setFont(new Font("courier", Font.PLAIN, 12));

  FontMetrics fm = g.getFontMetrics();
  if (fm == null) {
    return;
  }
  int actualHeight = 0;
  actualHeight = fm.getAscent()+fm.getDescent();
  rowHeight = rowHeight==-1 ? actualHeight+5 : rowHeight;
  if (owner.layoutMode == 3) {
    columnCount = 1;
  } else {
    int maxItemWidth = getColumnWidth(0);
    if (maxItemWidth > 0) {
      // Compute the number of colums that can be shown
      columnCount = owner.getBounds().width/maxItemWidth;
      // At least one column, so the row loop always advances.
      if (columnCount <= 0) columnCount = 1;
    }
  }
  int xOffset = 0, cellWidth;
  
  // For every row in the table of items paint in successive columns to the right
  for (int row = 0; row < owner.rows.size(); row+=columnCount) {
    // (1) Translate the origin just enough so we can output to a single row of items
    g.translate(-xOffset, row==0 ? 0 : rowHeight);
    // Reset the offsets for the new row
    xOffset = cellWidth = 0;
  
    // For each column output to the current row of items
    for (int column = 0; column < columnCount && row+column < owner.rows.size(); column++) {
      // (1) Get the items selected state and paint it as selected if it should be
      boolean selected = false;
      Enumeration e = selectedItems.elements();
      while (e.hasMoreElements()) {
        if (owner.rows.elementAt(row+column).equals(e.nextElement())) {
          selected = true;
          break;
        }
      }
      
      // Check if the item is marked
      boolean marked = false;
      e = markedItems.elements();
      while (e.hasMoreElements()) {
        if (owner.rows.elementAt(row+column).equals(e.nextElement())) {
          marked = true;
          break;
        }
      }    
      
      // (2) The anchor item is not outlined in the grid layouts
      boolean current = false;
    
      g.translate(cellWidth, 0);                               // Move past the previous cell
      xOffset += cellWidth;
      ((ListItem[])owner.rows.elementAt(row+ column))[0].draw(g, owner.getBounds().width/columnCount, rowHeight, selected, current, highlightColumn==0, marked, owner.layoutMode);
      cellWidth = owner.getBounds().width/columnCount;
    }
  }
  
  if (getSize().width != computeContentSize().width || getSize().height != computeContentSize().height) 
    setSize(computeContentSize());                // in case components have been added/removed (Visible only)
}

/**
 * Find the widest drawn item in the specified column.
 */
public int getColumnWidth(int column) {
  int maxWidth = 0;
  for (int row = 0; row < owner.rows.size(); row++) {
     ListItem li = ((ListItem[])owner.rows.elementAt(row))[column];
     if (li.itemWidth > maxWidth) {
       maxWidth = li.itemWidth;
     }
  }
  return maxWidth;
}

/**
 * Compute the preferred size based on the width of columns in the Header and 
 * layout mode.
 */
public Dimension computeContentSize() {
  int width = 0,
      height = 0;
  
  // The width is the sum of the column widths
  for (int x = 0; x < owner.buttons.length; x++)
    width += owner.buttons[x].getSize().width;
    
  // The height is the number of rows
  if (owner.layoutMode == 0) {
    for (int y = 0; y < owner.rows.size(); y++)
        height += rowHeight;
  } else {
    // In the grids the height counts visual rows, e.g. 10 items in 4 columns gives 3 rows.
    for (int y = 0; y < owner.rows.size(); y+=columnCount)
        height += rowHeight;    
  }
  
  return new Dimension(width, height);
}

/**
  * Indicates whether this Component can get the focus. The ItemList must be able
  * to get the focus to receive key events.
  */
public boolean isFocusTraversable() {
  return true;
}

/**
  * Return a point representing the cell location and row of the item at Point p. 
  * This method will return null if the point does not contain an item.
  * @param p The point.
  */
private Point cellAt(Point p) {
  Point cell = null;
  int column = 0;
  int row = 0;
  // Compute the location offset in the table based on the point
  int xOffset = 0;
  
  // Get the column containing the point by summating column widths
  if (owner.layoutMode == 0) {
    // The column is the first whose cumulative right edge passes p.x; a point right of the last
    // column leaves x equal to the column count.
    for (int x = 0; x < owner.buttons.length; x++) {
      xOffset += owner.buttons[x].getSize().width;
      if (xOffset > p.x) {
        column = x;
        break;
      }
    }

    // Get the row next by dividing the height by the rowHeight
    row = p.y/rowHeight;

    // Create the point for return
    if (row >= owner.rows.size() || column == owner.buttons.length) return null;
    cell = new Point(column, row);
  } else {
    for (int x = 0; x < columnCount; x++) {
      xOffset += owner.getBounds().width/columnCount;
      if (xOffset > p.x) {
        column = x;
        break;
      }
    }

    // Get the row next by dividing the height by the rowHeight
    row = p.y/rowHeight;

    // Create the point for return
    if (row*columnCount+column >= owner.rows.size()) return null;
    // In the grids the returned y is the item index, not the visual row.
    cell = new Point(column, (row*columnCount)+column);
  }
  
  return cell;
}

/**
  * Return the Rectangle bounds of the cell at Point p, where p.x is the column
  * and p.y the row.
  * @param p The point.
  */
private Rectangle cellBounds(Point p) {
  Rectangle bounds = new Rectangle();
  bounds.setBounds(0,0,0,0);

  // Get the x location of the column by summing column widths
  for (int y = 0; y < p.x; y++)
    bounds.x += owner.buttons[y].getSize().width;
    
  // Get the y location of the row by summing row heights
  for (int x = 0; x < p.y; x++)
    bounds.y += rowHeight;

  // The width is then the width of the specified column
  bounds.width = owner.buttons[p.x].getSize().width;
  
  bounds.height = rowHeight;
  
  return bounds;
}

/**
  * Update the selection model. Called to update the selection as a result of
  * a mouse event or keyboard event.
  */
protected void setSelection(int[] rows, boolean sticky, boolean invert) {
  // Sticky selection is allowed only when the owner is in multiple mode.
  sticky = sticky ? owner.multipleMode : false;
  
  // First find the objects at specified rows
  Object[] items = new Object[rows.length];
  for (int i = 0; i < rows.length; i++) {
    // Any index past the end aborts the whole call and leaves the selection unchanged.
    if (rows[i] >= owner.rows.size()) return;
    items[i] = owner.rows.elementAt(rows[i]);
  }  

  // Is this a sticky select ?
  if (sticky) {
    // Iterate the objects and either remove them from the selected items or add them
    for (int i = 0; i < items.length; i++) {
      boolean found = false;
      Enumeration e = selectedItems.elements();
      while (e.hasMoreElements()) {
        Object selected = e.nextElement();
        if (selected.equals(items[i])) {
          found = true;
          // The item is taken out and added again at the end when not inverting, so it becomes the
          // newest selection and the anchor.
          selectedItems.removeElement(selected);
          if (!invert) selectedItems.addElement(items[i]);
          break;
        }
      }
      if (!found) selectedItems.addElement(items[i]);
    }
  } else {
    selectedItems.removeAllElements();
    if (owner.multipleMode) {
      for (int i = 0; i < items.length; i++) {
        selectedItems.addElement(items[i]);
      }
    } else {
      // When the owner is not in multiple mode, only the first requested row is kept.
      selectedItems.addElement(items[0]);
    }
  }
  
  // The anchor follows the newest selected item, or stays put when nothing is selected.
  anchorIndex = getSelectedIndex();
  repaint();
}

protected int getSelectedIndex() {
  int index = -1;
  if (selectedItems.size() > 0)
    index = owner.rows.indexOf(selectedItems.lastElement());
  else
    index = anchorIndex;
  return index;
}

/**
  * Display the pop-up menu at the location of the specified event. The menu is
  * shown after a short delay from a background thread.
  * @param e The MouseEvent that triggered the PopupMenu.
  */
protected void showPopup(MouseEvent e) {
  if (popupMenu != null) {
    // If at most one item is selected, select the item at that location
    if (owner.getSelectedRows().length <= 1) {
      Point cell = cellAt(e.getPoint());
      if (cell != null) {
        // A right click on an unselected row makes it the selection before the menu opens.
        setSelection(new int[]{cell.y}, false, false);
        owner.fireItemSelected(1);
      }
    }
    
    pendingEvent = e;

    // The menu is shown from a delayed event rather than directly in this handler; pendingEvent
    // holds only the latest request.
    Thread t = new Thread(this);
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }
}

/* ------------------------------------------------------------------------------ */

public void mouseClicked(MouseEvent e) {
  requestFocus();
  if (e.getClickCount() == 2 && selectedItems.size() == 1) {
    owner.fireRowSelected(owner.rows.indexOf(selectedItems.firstElement()));
  }
}
public void mouseEntered(MouseEvent e) { setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); }
public void mouseExited(MouseEvent e)  {}
public void mousePressed(MouseEvent e) {
  Point cell = cellAt(e.getPoint());
  if (e.isPopupTrigger()) {
    showPopup(e);
  } else {
    // Select the item under the mouse location
    if (cell != null) {
      // Is this a control select?
      if (e.isControlDown()) {
        setSelection(new int[]{cell.y}, true, true);
        // A control click that empties the selection keeps the range start at the old anchor.
        shiftAnchor = selectedItems.size() == 0 ? anchorIndex : cell.y;
        owner.fireItemSelected(1);
      } else if (e.isShiftDown()) {                  // Is this a shift click?
        // The first shift click without a previous click ranges from the anchor.
        if (shiftAnchor == -1) shiftAnchor = anchorIndex;

        // We are selecting a range from the anchor down to here
        if ( cell.y > shiftAnchor ) {
          int[] rows = new int[cell.y-shiftAnchor+1];
          int i = 0;
          for (int curRow = shiftAnchor; curRow <= cell.y; curRow++) {
              rows[i] = curRow;
              i++;
          }
          setSelection(rows, false, false);
        } else if ( cell.y < shiftAnchor ) {
            // We are selecting a range from the anchor up to here
          int[] rows = new int[shiftAnchor-cell.y+1];
          int i = 0;
          // Rows are listed from the anchor outward, so the clicked row is last and becomes the
          // anchor.
          for (int curRow = shiftAnchor; curRow >= cell.y; curRow--) {
              rows[i] = curRow;
              i++;
          }
          setSelection(rows, false, false);
        } else {
            // Actually we want to select the anchor
          setSelection(new int[]{cell.y}, false, false);
        }
        owner.fireItemSelected(1);
      } else if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == 0) {
          // Is this a simple click for selection?
        setSelection(new int[]{cell.y}, false, false);
        shiftAnchor = cell.y;
        owner.fireItemSelected(1);
      }
    }
  }
  // The anchor is re-read after every press, including popup presses.
  anchorIndex = getSelectedIndex();
}

public void mouseReleased(MouseEvent e) {
  if (!suppressPopup && e.isPopupTrigger()) {
    showPopup(e);
  }
}

public void keyPressed(KeyEvent e) {
  if (selectedItems.size() == 0) {
    // Nothing is selected
  } else {
    // Handle shift up and down (where we add items to the current selection)
    if (e.isShiftDown()) {
      // Special case for shift arrows where we extend the selection
      if (e.getKeyCode() == KeyEvent.VK_UP && anchorIndex != 0) {
        int currentAnchor = owner.rows.indexOf(selectedItems.lastElement());
        int[] rows = null;
        int i = 0;
        int offset = 1;
        if ((owner.layoutMode == 1 || owner.layoutMode == 2) && anchorIndex-columnCount < 0) {
            // Nothing to do here
        }

        // When the selection runs upward from shiftAnchor, Up grows it by one row; when it runs
        // downward, Up shrinks it. Rows count the anchor end inclusive, e.g. 5,4,3 then 5,4,3,2.
        if ( currentAnchor <= shiftAnchor) {
          // Add an item to the selection
          rows = new int[shiftAnchor-(currentAnchor-offset)+1];
          for (int curRow = shiftAnchor; curRow >= currentAnchor-offset; curRow-=offset) {
              rows[i] = curRow;
              i++;
          }
        } else {
          // Remove the last item as we come back up the range
          rows = new int[(currentAnchor-offset)-shiftAnchor+1];
          for (int curRow = shiftAnchor; curRow <= currentAnchor-offset; curRow+=offset) {
              rows[i] = curRow;
              i++;
          }
        }
        // invert is passed but has no effect here, since sticky is false.
        setSelection(rows, false, true);
        owner.fireItemSelected(1);

      } else if (e.getKeyCode() == KeyEvent.VK_DOWN && anchorIndex != owner.rows.size() - 1) {
        int currentAnchor = owner.rows.indexOf(selectedItems.lastElement());
        int[] rows = null;
        int i = 0;
        int offset = 1;
        if ((owner.layoutMode == 1 || owner.layoutMode == 2) && anchorIndex + columnCount > owner.rows.size() - 1) {
          // Nothing to do here
        }

        if ( currentAnchor >= shiftAnchor) {
          // Add an item to the selection
          rows = new int[(currentAnchor+offset)-shiftAnchor+1];
          for (int curRow = shiftAnchor; curRow <= currentAnchor+offset; curRow+=offset) {
            rows[i] = curRow;
            i++;
          }
        } else {
            // Remove the last item as we come back down the range
          rows = new int[shiftAnchor-(currentAnchor+offset)+1];
          for (int curRow = shiftAnchor; curRow >= currentAnchor+offset; curRow-=offset) {
            rows[i] = curRow;
            i++;
          }
        }
        setSelection(rows, false, true);
        owner.fireItemSelected(1);

      } else if (e.getKeyCode() == KeyEvent.VK_RIGHT && ((owner.layoutMode == 1 || owner.layoutMode == 2) && anchorIndex % columnCount != columnCount-1)) {
        // Shift right does not change the selection

      } else if (!(e.getKeyCode() == KeyEvent.VK_LEFT && ((owner.layoutMode == 1 || owner.layoutMode == 2) && anchorIndex % columnCount != 0))) {
        // Shift left does not change the selection

      }

    // Handle control up and down (where we only move the anchor and don't fire the event)
    } else if (e.isControlDown()) {
      if (e.getKeyCode() == KeyEvent.VK_UP && anchorIndex != 0) {
        anchorIndex--;
        repaint();
      } else if (e.getKeyCode() == KeyEvent.VK_DOWN && anchorIndex != owner.rows.size()-1) {
        anchorIndex++;
        repaint();
      } else {
          // Handle special keys
        owner.fireKeyPressed(e);
        return;
      }

    // Handle the arrow keys (where we select a single item and move the anchor)
    } else {
      // Note: shiftAnchor is used in the range selection processing above
      // Layout modes 1 and 2 move by whole rows of the grid
      if (e.getKeyCode() == KeyEvent.VK_UP) {
        // Grid modes 1 and 2 move a whole grid row; modes 0 and 3 move one item.
        if ((owner.layoutMode == 1 || owner.layoutMode == 2) && anchorIndex-columnCount >= 0) {
          setSelection(new int[]{anchorIndex-columnCount}, false, false);
          shiftAnchor = anchorIndex;
        // Handle the case of single column layout
        } else if ( (owner.layoutMode == 0 || owner.layoutMode == 3) && anchorIndex != 0) {
          setSelection(new int[]{anchorIndex-1}, false, false);
          shiftAnchor = anchorIndex;
        }
      } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
        if ((owner.layoutMode == 1 || owner.layoutMode == 2) && anchorIndex+columnCount <= owner.rows.size()-1) {
          setSelection(new int[]{anchorIndex+columnCount}, false, false);
          shiftAnchor = anchorIndex;
        // Handle the case of single column layout
        } else if ((owner.layoutMode == 0 || owner.layoutMode == 3) && anchorIndex != owner.rows.size()-1) {
          setSelection(new int[]{anchorIndex+1}, false, false);
          shiftAnchor = anchorIndex;
        }
      } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
        if ((owner.layoutMode == 1 || owner.layoutMode == 2) && anchorIndex % columnCount != columnCount-1) {
          setSelection(new int[]{anchorIndex+1}, false, false);
          shiftAnchor = anchorIndex;
        }
      } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
        if ((owner.layoutMode == 1 || owner.layoutMode == 2) && anchorIndex % columnCount != 0) {
          setSelection(new int[]{anchorIndex-1}, false, false);
          shiftAnchor = anchorIndex;
        }
      }
      // Fired for any plain key, even when the selection did not change.
      owner.fireItemSelected(1);
    }
    // Scroll by half a page when the anchor row leaves the viewport
    Rectangle cellBounds = cellBounds(new Point(0, owner.layoutMode == 0 ? anchorIndex : anchorIndex/columnCount));
    // The anchor's bottom edge relative to the scroll position; leaving the viewport scrolls by
    // half its height.
    int position = cellBounds.y+cellBounds.height-owner.scrollPane.getVAdjustable().getValue();
    if (position > owner.scrollPane.getViewportSize().height) {
      owner.scrollPane.setScrollPosition(owner.scrollPane.getHAdjustable().getValue(), owner.scrollPane.getVAdjustable().getValue()+(owner.scrollPane.getViewportSize().height/2));
    } else if (position-cellBounds.height < 0) {
      owner.scrollPane.setScrollPosition(owner.scrollPane.getHAdjustable().getValue(), owner.scrollPane.getVAdjustable().getValue()-(owner.scrollPane.getViewportSize().height/2));
    }
  }
    
  // Handle navigation keys
  switch (e.getKeyCode()) {
    case KeyEvent.VK_ENTER:
      if (!selectedItems.isEmpty()) owner.fireRowSelected(owner.rows.indexOf(selectedItems.firstElement()));
      break;
    case KeyEvent.VK_PAGE_UP:
      owner.scrollPane.setScrollPosition(owner.scrollPane.getHAdjustable().getValue(), owner.scrollPane.getVAdjustable().getValue()-owner.scrollPane.getViewportSize().height);
      break;
    case KeyEvent.VK_PAGE_DOWN:
      owner.scrollPane.setScrollPosition(owner.scrollPane.getHAdjustable().getValue(), owner.scrollPane.getVAdjustable().getValue()+owner.scrollPane.getViewportSize().height);
      break;
    // Right and left also nudge the horizontal scroll by 3 pixels after any selection change.
    case KeyEvent.VK_RIGHT:
      owner.scrollPane.setScrollPosition(owner.scrollPane.getHAdjustable().getValue()+3, owner.scrollPane.getVAdjustable().getValue());
      break;
    case KeyEvent.VK_LEFT:
      owner.scrollPane.setScrollPosition(owner.scrollPane.getHAdjustable().getValue()-3, owner.scrollPane.getVAdjustable().getValue());
      break;
    default:
      break;
  }
  
  // Handle special keys
  owner.fireKeyPressed(e);

}
public void keyReleased(KeyEvent e) {
  owner.fireKeyReleased(e);
}
public void keyTyped(KeyEvent e) {
  owner.fireKeyTyped(e);
}
public void focusGained(FocusEvent e) {
  anchorIndex = getSelectedIndex();
  repaint();
}
public void focusLost(FocusEvent e) {
  // -1 hides the anchor outline while unfocused.
  anchorIndex = -1;
  repaint();
 }

public void itemStateChanged(ItemEvent e) {
  if (e.getSource() == popupSource) {
    // Show the popup menu at the location of the originating MouseEvent
    MouseEvent me = (MouseEvent)e.getItem();
    popupMenu.show(this, me.getX(), me.getY());
  }
}

public void run () {
  // Wait a short time before the popup is shown
  try { Thread.sleep(100); } catch (Exception e) {}
  
  // Post an ItemEvent from the popup Checkbox carrying the originating MouseEvent
  if (pendingEvent != null) {
    (Toolkit.getDefaultToolkit().getSystemEventQueue()).postEvent(
      new ItemEvent(
        popupSource,
        ItemEvent.ITEM_STATE_CHANGED,
        pendingEvent, -1
      )
    );
  }
}

}
