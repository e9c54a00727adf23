/*
 * Shows rows of ListItem cells in an AWT panel under a header of Buttons, one per column, with an
 * ItemList grid inside a BufferedPanel inside a ScrollPane. Each row is a ListItem[] kept in a
 * Vector; setCell appends or updates rows, and sortByColumn reorders the Vector in place. The
 * panel listens to its own header buttons: a press near a button's right edge starts a column
 * resize, shown with XOR drag lines and applied on release, while a release elsewhere on a button
 * sorts by that column and flips direction on repeat clicks. Layout is manual: doLayout shifts the
 * header buttons by the horizontal scroll position, then sizes the scroll pane and its content.
 * Key presses in the grid select rows by a typed prefix, and item and key events are forwarded to
 * listeners registered on the table.
 */
package app.tools;

import java.awt.AWTEventMulticaster;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Vector;

public class SortableTable extends Panel implements RowComparator, ItemSelectable, ComponentListener, FocusListener, 
                                                    KeyListener, MouseListener, MouseMotionListener {

  /**
   * One header button per column; its length is the column count used everywhere, including the
   * width of every row array.
   */
  protected Button[]       buttons;
  protected Panel          header;
  /**
   * -1 means no height was set; layoutHeaders replaces it with 20 on the first layout.
   */
  protected int            headerHeight = -1;
  /**
   * Each element is a ListItem[] of length buttons.length; grid.selectedItems holds these same
   * arrays, so rows.indexOf maps a selection back to a row index.
   */
  protected Vector         rows;
  public    ItemList       grid;
  protected BufferedPanel  scrollContent;
  protected ScrollPane     scrollPane;

  private   boolean        headerVisible = true;
  public    boolean        ascending = true;
  /**
   * Pixel band at a button's right edge where a press starts a resize and the cursor becomes
   * W_RESIZE_CURSOR; for an 80-pixel button that is x 75 to 79.
   */
  private   final int      resizeMargin = 5;
  /**
   * Lower bound applied when a resize is released on the resized column's own button.
   */
  private   final int      minColumnWidth = 10;
  private   boolean        resizing = false;
  /**
   * A 0 entry means the width is computed from the label on the next layoutHeaders call and then
   * stored here.
   */
  private   int[]          columnWidths;
  /**
   * Index of the column being resized; meaningful only while resizing is true.
   */
  private   int            resizeColumn;
  /**
   * Drawing a line in XOR mode a second time at the same x erases it, so this x is kept in order
   * to remove the previous line.
   */
  private   int            dragLineX = -1;        // drawDragLine () uses this
 
  private   ActionListener actionListener = null;
  private   ItemListener   itemListener = null;
  private   KeyListener    keyListener = null;
 
  /**
   * The last column sorted; clicking the same column again flips ascending instead of resetting
   * it.
   */
  public    int            sortColumn = 1;
  /**
   * One shared ListItem with empty text fills every unset cell of a new row, so sorting and
   * getCellText always find a cell with text.
   */
  protected ListItem       blankCell;
  protected int            layoutMode = 0; // 0 = the header is added to this panel,
                                            // 1 = the header is managed elsewhere.
  private RowComparator[]  comparators = null;
  
  /**
   * Create a SortableTable with specified number of columns,
   * multiple selection by default
   */
  public SortableTable (int columns) {
    this (columns, true);
  }
  
  public SortableTable (int columns, boolean multipleMode) {
    super ();
    // With a null layout, doLayout positions the header and scroll pane itself.
    setLayout (null);
    
    this.multipleMode = multipleMode;
    this.rows = new Vector ();
    this.blankCell = new ListItem (null, "", null);
    
    header = new Panel (null);
    header.addMouseListener (this);
    header.addMouseMotionListener (this);
    // The one-pixel offset leaves room for the border lines that paint draws in layout mode 0.
    header.setLocation (1, 1);
    add (header);
    
    buttons = new Button[columns];
    columnWidths = new int[columns];
    for (int i = 0; i < columns; i++) {
      buttons[i] = new Button ();
      buttons[i].addMouseListener (this);
      buttons[i].addMouseMotionListener (this);
      header.add (buttons[i]);
      columnWidths[i] = 0;
    }
    
    grid = new ItemList (this);

    scrollContent = new BufferedPanel ();
    scrollContent.add (grid);
    scrollPane = new ScrollPane ();
    scrollPane.setBackground (SystemColor.window);
    scrollPane.add (scrollContent);
    // Horizontal scrolling moves 10 pixels per unit step.
    scrollPane.getHAdjustable ().setUnitIncrement (10);
    
    // When the ScrollPane moves scrollContent, componentMoved re-places the header buttons so they
    // stay aligned with the scrolled columns.
    scrollContent.addComponentListener (this);
   
    addFocusListener (this);
    // focusGained forwards focus to the grid so key presses reach keyPressed.
    scrollContent.addFocusListener (this);

    // Resizing the table itself triggers layoutContent through componentResized.
    addComponentListener (this);

    // Keys typed in the grid arrive here and drive the prefix search in keyPressed.
    grid.addKeyListener (this);

    add (scrollPane);
  }   

  public void setEnabled (boolean enabled) {
    super.setEnabled (enabled);
    if (buttons != null) for (int i = 0; i < buttons.length; i++) buttons[i].setEnabled(enabled);
  }
  
  /**
   * In mode 0 a black top and left edge and a lighter right edge frame the header strip; in mode 1
   * the header lives elsewhere, so no frame is drawn.
   */
  public void paint (Graphics g) {
    if (layoutMode == 0) {
      g.setColor (Color.black);
      g.drawLine (0, 0, getSize ().width - 1, 0);
      g.drawLine (0, 0, 0, headerHeight);
      g.setColor (SystemColor.control.brighter ());             
      g.drawLine (getSize ().width-1, 0, getSize ().width-1, headerHeight);
    }
    super.paint (g);
  }
  
  public Dimension getPreferredSize () {
    return new Dimension (175, 125);
  }

  public Dimension getMinimumSize () {
    return new Dimension (50, 50);
  }
  
  /**
   * The popup menu is attached to the grid, not the panel, so it belongs to the row area.
   */
  public void add (final PopupMenu p) { 
    // listbox pop up
    grid.add (p);
  }
  
  public void addItemListener (ItemListener il) {
    itemListener = AWTEventMulticaster.add (itemListener, il);
  }
  public synchronized void removeItemListener (ItemListener il) {
    itemListener = AWTEventMulticaster.remove (itemListener, il);
  }
  
  /**
   * Overrides Component.addKeyListener: listeners go into this table's own multicaster and receive
   * only what the fireKey methods pass on from grid key events.
   */
  public void addKeyListener (KeyListener il) {
    keyListener = AWTEventMulticaster.add (keyListener, il);
  }
  public synchronized void removeKeyListener (KeyListener il) {
    keyListener = AWTEventMulticaster.remove (keyListener, il);
  }
  
  /**
   * Allows to set different layout modes.
   * 0 = Default, headers are part of the main show.
   * 1 = Custom header positioning, effectively dissables
   *     header from controll of this class.
   */
  public void setLayoutMode (int mode) {
  	 // Returning early when the mode is unchanged keeps the header from being added twice.
  	 if (this.layoutMode == mode) return;
  	 this.layoutMode = mode;
     if (mode == 0) {
        this.add (header);
     } else {
     	this.remove (header);
     }
     invalidate ();
     validate ();
  }

  
  /**
   * Add text, Image and value to a certain cell
   */
  public void setCell (int row, int column, String text, Image image, Object value) {
    // A row equal to rows.size() appends one new row; a larger row or an out-of-range column is
    // rejected with a message. With 3 rows, setCell(3, ...) creates row 3, but setCell(5, ...)
    // only prints an error.
    if (row > rows.size () || column >= buttons.length) {
      System.err.println ("invalid cell : " + Integer.toString (row) + "," + Integer.toString (column) + " (r,c)");
      return;
    }
    ListItem[] items;
    if (row == rows.size ()) {        
      items = new ListItem[buttons.length]; 
      for (int i = 0; i < buttons.length; i++) {
        items[i] = blankCell;
      }
      rows.addElement (items);
    } else {
      items = (ListItem[]) rows.elementAt (row);
    }
    // The cell slot gets a new ListItem rather than editing the old one, so the shared blankCell
    // stays blank.
    items[column] = new ListItem (image, text, value);
    // Invalidating the grid before validate makes layoutContent recompute its content size for the
    // changed data.
    grid.invalidate ();
    validate ();
  }

  public void setLabels (String[] labels) throws PropertyVetoException {
    setLabels (labels, null);
  }
  
  /** 
   * Fills the table header with column labels and optionally sets
   * per-column comparators.
   */
  public void setLabels (String[] labels, RowComparator[] c) throws PropertyVetoException {
    // Labels may be fewer than the columns, but a comparator array, when given, must match the
    // column count exactly. On failure the previous comparators are cleared before the exception
    // is thrown.
    if (labels.length > buttons.length || (c != null && buttons.length != c.length)) {
      comparators = null;
      throw new PropertyVetoException ("Invalid array size", new PropertyChangeEvent (this, "Array size", new Integer (buttons.length), new Integer (labels.length)));
    } else {
      // Entries of this array may be null; sortByColumn falls back to compareRows for those
      // columns.
      this.comparators = c;
      // Buttons beyond labels.length keep their earlier labels.
      for (int i = 0; i < labels.length; i++) {
        buttons[i].setLabel (labels[i]);
      }
    }
    validate ();
  }
  
  /**
   * Sets a fix header height.  If header size is not set, then to default
   * header height will be suggested.
   */
  public void setHeaderHeight (int height) {
    headerHeight = height;
    header.invalidate ();
    validate ();
  }
  
  public void setColumnWidths (int[] widths) throws PropertyVetoException {
    // A shorter array updates only the leading columns; a 0 entry makes that column size itself
    // from its label on the next layout.
    if (widths.length > buttons.length) {
      throw new PropertyVetoException ("Invalid array size", new PropertyChangeEvent (this, "Array size", new Integer (buttons.length), new Integer (widths.length)));
    } else {
      boolean change = false;
      for (int i = 0, end = widths.length; i < end; i++) {
        if (columnWidths[i] != widths[i]) {
          columnWidths[i] = widths[i];
          change = true;
        }
      }
      // The header is invalidated only when at least one width really changed.
      if (change) header.invalidate ();
    }
    validate ();
  }
  
  public void setRowHeight (int height) {
    // The row height also becomes the vertical scroll step in layoutContent.
    grid.rowHeight = height;
    grid.invalidate ();
    validate ();
  }
  
  /** 
   * Returns a sorted list of selected rows.
   */
  public int[] getSelectedRows () {
    int[] temp = new int[grid.selectedItems.size ()];
    for (int i = 0; i < temp.length; i++) {
      // Each selected row array is looked up in rows; one that is no longer present yields -1,
      // which sorts to the front.
      temp[i] = rows.indexOf (grid.selectedItems.elementAt (i));
    }
    boolean move = true;
    // A bubble sort that repeats passes until one makes no swap; a selection in the order 4, 1, 3
    // becomes 1, 3, 4 after two passes.
    while (move) {
      move = false;
      for (int i = 0; i < temp.length - 1; i++) {
        if (temp[i] > temp[i + 1]) {
          int index = temp[i];
          temp[i] = temp[i + 1];
          temp[i + 1] = index;
          move = true;
        }
      }
    }
    return temp;
  }
  
  /** 
   * Returns selected row, or -1 if not exact one row is selected
   */
  public int getSelectedRow () {
    // Returns -1 when no row or several rows are selected.
    return grid.selectedItems.size () == 1 ? rows.indexOf (grid.selectedItems.firstElement ()) : -1;
  }
  
  /** 
   * Returns cell text for row.
   */
  public String getCellText (int row, int column) {
    // No range check is made here; an out-of-range row makes Vector.elementAt throw.
    ListItem[] items = (ListItem[]) rows.elementAt (row);
    return items[column].text;
  }

  /** 
   * Returns cell value for row.
   */
  public Object getCellValue (int row, int column) {
    ListItem[] items = (ListItem[]) rows.elementAt (row);
    return items[column].value;
  }

  /**
   * Returns an array where each element represents the current width of a column.
   *
   * @see #setColumnWidths(int[])
   */
  public int[] getColumnWidths () {    
    int[] widths = new int[buttons.length];
    for (int i = 0; i < widths.length; i++) {
      // Widths come from the buttons' actual sizes, which reflect the last layoutHeaders call
      // rather than the values passed to setColumnWidths.
      widths[i] = buttons[i].getSize().width;
    }
    return widths;
  }
  
  public String[] getColumnLabels () {
    String[] labels = new String[buttons.length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = buttons[i].getLabel ();
    }
    return labels;
  }

  /**
   * Returns the number of columns managed by this SortableTable
   */
  public int getColumnCount ()
  {
    return buttons.length;
  }

  /**
   * Returns the number of rows managed by this SortableTable
   */
  public int getRowCount ()
  {
    return rows.size ();
  }

  protected boolean multipleMode;
  public void setMultipleMode (boolean multipleMode) {
    this.multipleMode = multipleMode;
  }
  
  /**
   * Removes the row at rowIndex in the table.
   */
  public void removeRow (int row) {
    // The row is removed from the grid's marked and selected lists first, while
    // rows.elementAt(row) still returns it.
    grid.markedItems.removeElement (rows.elementAt (row));
    grid.selectedItems.removeElement (rows.elementAt (row));
    rows.removeElementAt (row);
    grid.invalidate ();
    validate ();
  }
  
  public void doLayout () {
    // Buttons are shifted left by the horizontal scroll offset; at a scroll x of 30 the first
    // button starts at -30.
    layoutHeaders(- scrollPane.getScrollPosition ().x);
    layoutContent ();
    super.doLayout ();
  }
  
  private void layoutHeaders(int offset) {
	      int xPos = offset;
          int width = 0;
          Font font = getFont ();
          // Until a font and its metrics are available, the header buttons are left unplaced.
          if (font == null) return;
          FontMetrics fm = getParent ().getFontMetrics (font);
          if (fm == null) return;
      	  for (int i = 0; i < buttons.length; i++) {
              int bs = columnWidths[i];
		      // An unset width becomes the label's pixel width plus 15 and is stored, so it stays
		      // fixed afterwards; a 40-pixel label gives a 55-pixel column.
		      if (columnWidths[i] == 0) bs = columnWidths[i] = (fm.stringWidth (buttons[i].getLabel ()) + 15);
		      width += bs;
		      if (headerHeight == -1) headerHeight = 20;
	          buttons[i].setBounds (xPos, 0, bs , headerHeight);
	          // The next button starts where this one really ends, as read from its size.
	          xPos += buttons[i].getSize ().width;
	      }
  }
  
  private void layoutContent () {
    // The scroll pane fills everything below the header; its bounds are reset only when the size
    // differs.
    if (scrollPane.getSize ().width != getSize ().width || 
        scrollPane.getSize ().height != getSize ().height - headerHeight) {
       scrollPane.setBounds (0, headerHeight, getSize ().width, getSize ().height - headerHeight);
    }
    
    // One vertical scroll step is one row, once a row height is known.
    if (grid.rowHeight != -1 && scrollPane.getVAdjustable().getUnitIncrement () != grid.rowHeight) {
       scrollPane.getVAdjustable ().setUnitIncrement (grid.rowHeight);
    }
  
    // The grid is resized only when its size differs from the size its content needs.
    if (grid.getSize ().width != grid.computeContentSize ().width || grid.getSize ().height != grid.computeContentSize ().height) {
       grid.paint (grid.getGraphics ());
       grid.setSize (grid.computeContentSize ());
    }
    
    int m_w = scrollPane.getViewportSize ().width;
    int l_w = grid.getSize ().width;
    int m_h = scrollPane.getViewportSize ().height;
    int l_h = grid.getSize ().height;
    // scrollContent takes the larger of viewport and grid in each dimension: a 200x100 viewport
    // with a 150x300 grid gives 200x300, filling the width and scrolling vertically.
    m_w = l_w >= m_w ? l_w : m_w;
    m_h = l_h >= m_h ? l_h : m_h;
	
    scrollContent.setSize (m_w, m_h);
  
    int h_w = header.getSize ().width; // header width
    int h_s = header.getSize ().height; // header height
    int s_w = 0; // scroll width
    int s_h = headerHeight; // scroll height
    // The header is two pixels narrower than the panel, matching its one-pixel offset and the
    // right border line drawn in paint.
    m_w = getSize ().width - 2;
    if (m_w != h_w || s_h != h_s) header.setSize (m_w, s_h);
    
    scrollPane.doLayout ();
  }
  
  public void setHeaderVisible (boolean value) {
    headerVisible = value;
  }
  
  /**
   * A selection sort: for each position it scans the remaining rows for the one that must come
   * first, then swaps it into place. A compare result above zero means the current candidate sorts
   * after row j, so j becomes the candidate.
   */
  public void sortByColumn (int index, boolean ascending) {
    int size = rows.size ();

    Object temp = null;
    for (int i = 0; i < size-1; i++) {
      Object lo = rows.elementAt (i);
      int lowIndex = i;
      for (int j = i+1; j < size; j++) {                  
        int c; 
        // A per-column comparator from setLabels takes precedence; a missing array or null entry
        // uses this table's own compareRows.
        if (comparators != null && comparators[index] != null) {
          c = comparators[index].compareRows ((ListItem[]) lo, (ListItem[]) rows.elementAt (j), index, ascending);
        } else {
          c = compareRows ((ListItem[]) lo, (ListItem[]) rows.elementAt (j), index, ascending);
        }     
        if (c > 0) {           
          lo = rows.elementAt (j);
          lowIndex = j;                       
        }
      }
      if (lowIndex != i) {
        temp = rows.elementAt (i);
        rows.setElementAt (rows.elementAt (lowIndex), i);
        rows.setElementAt (temp, lowIndex);
      }
    }
    // The column and direction are stored only after sorting, so the next header click can tell
    // whether to flip direction.
    sortColumn = index;
    this.ascending = ascending;    
  }
 
  public int compareRows (ListItem[] one, ListItem[] two, int index, boolean ascending) {
    // Comparison ignores case by uppercasing both texts; blank cells have empty text and come
    // first in ascending order. "apple" against "Banana" compares APPLE to BANANA, a negative
    // result that descending order negates to positive.
    int comp = one[index].text.toUpperCase ().compareTo (two[index].text.toUpperCase ());
    // ties are broken by the text of the first column
    if (comp == 0) comp = one[0].text.toUpperCase ().compareTo (two[0].text.toUpperCase ());
    return ! ascending ? comp * -1 : comp;
  }

  /**
   * In XOR mode the previous line at dragLineX is drawn again to erase it, then a new line is
   * drawn at x plus the widths of all columns left of column. With columns 80 and 60 wide, column
   * 1 and x 50, the line lands at 130.
   */
  private void drawDragLine (Graphics g, int column, int x) {
    g.setXORMode (Color.gray);
    if (dragLineX != -1) g.drawLine (dragLineX, 0, dragLineX, grid.getSize ().height);                
    int width = x;
    for (int i = 0; i < column; i++) width += buttons[i].getSize ().width;
    g.drawLine (width, 0, width, grid.getSize ().height);
    dragLineX = width;
    g.setPaintMode ();
  }

  public void clearSelection ( ) {
    // Selection is cleared without firing an item event.
    grid.selectedItems.removeAllElements ();
    grid.repaint ();
  }
  
  public void selectRow (int row) {
    // Out-of-range rows are ignored, so End on an empty table selects nothing.
    if (row < rows.size () && row >= 0) grid.setSelection (new int[] {row}, true, false);
  }

  protected void fireRowSelected (int selectedRow) {
    if (actionListener != null) {
      actionListener.actionPerformed (
        new ActionEvent (this, ActionEvent.ACTION_PERFORMED, 
                             "RowSelected:" + selectedRow));
    }
  }

  /**
   * The argument becomes the event's state-change value; keyPressed passes 1, which equals
   * ItemEvent.SELECTED.
   */
  protected void fireItemSelected (int selectedRow) {
    if (itemListener != null) {
      itemListener.itemStateChanged (
        new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                            this, selectedRow));
    }
  }
  
  protected void fireKeyPressed (KeyEvent keyEvent) {
    if (keyListener != null) keyListener.keyPressed (keyEvent);
  }
  protected void fireKeyTyped (KeyEvent keyEvent) {
    if (keyListener != null) keyListener.keyTyped (keyEvent);
  }
  protected void fireKeyReleased (KeyEvent keyEvent) {
    if (keyListener != null) keyListener.keyReleased (keyEvent);
  }
  
  // ComponentListener

  public void componentHidden (ComponentEvent e) {
  }
  
  public void componentMoved (ComponentEvent e) {
    if (e.getSource () == scrollContent) {
      layoutHeaders (- scrollPane.getScrollPosition ().x);
    }
  }
  
  public void componentResized (ComponentEvent e) {
    // Only the table's own resizes are handled here; scrollContent resizes, which layoutContent
    // itself causes, do not start another layout.
    if (e.getSource () == this) layoutContent ();
  }
  
  public void componentShown (ComponentEvent e) {
  }
  
  // MouseListener

  public void mouseClicked (MouseEvent e) {
  }
  
  public void mouseEntered (MouseEvent e) {
  }
  
  public void mouseExited (MouseEvent e) {
    // When not resizing, leaving restores the default cursor; while resizing, the drag line is
    // erased and forgotten, but the resize stays active.
    if (! resizing) {
      if (! (getCursor () != null && getCursor ().getType () == Cursor.DEFAULT_CURSOR)) setCursor (new Cursor (Cursor.DEFAULT_CURSOR));
    } else {
      Graphics g = grid.getGraphics ();
      g.setXORMode (Color.gray);
      g.drawLine (dragLineX, 0, dragLineX, grid.getSize ().height);
      dragLineX = -1;
    }    
  }

  public void mousePressed (MouseEvent e) {
    Object source = e.getSource ();
    // A press inside the right-edge margin starts a resize and is consumed; a press elsewhere on
    // the button is left for the sort on release.
    if (source instanceof Button && e.getX () >= ((Button) source).getSize ().width - resizeMargin) {
      resizing  = true;
      resizeColumn = indexOfButton ((Button) source);
      drawDragLine(grid.getGraphics(), resizeColumn, e.getX());
      e.consume ();
    }
  }
  
  /**
   * Returns -1 for any component that is not one of the header buttons.
   */
  private int indexOfButton (Button b) {
    int result = -1;
    for (int i = 0; i < buttons.length; i++) if (b == buttons[i]) {
      result = i;
      break;
    }
    return result;
  }
  
  public void mouseReleased (MouseEvent e) {
    Object src = e.getSource ();
    // Focus returns to the grid so keyboard prefix search works after a header click.
    grid.requestFocus(); // reactivate for keylistening
    if (src.equals (header) && resizing) {
      if (! (getCursor () != null && getCursor ().getType () == Cursor.DEFAULT_CURSOR)) setCursor (new Cursor (Cursor.DEFAULT_CURSOR));
      if (resizing) {
        // release of mouse over header panel
        int width = 0;
        // calculate position of right border of last button:
        for (int i = 0; i < buttons.length - 1; i++) width += buttons[i].getSize ().width;
        // The last column's width is set so that its right edge falls at the release x: with
        // columns 80, 60 and 50 and a release at 220, the last column becomes 220 - 140 = 80.
        columnWidths[buttons.length - 1] = e.getX () - width;

        // The line from a header-panel drag was drawn on scrollContent, so it is erased there.
        Graphics g = scrollContent.getGraphics ();
        g.setXORMode (Color.gray);
        g.drawLine (dragLineX, 0, dragLineX, grid.getSize ().height);
        dragLineX = -1;
        resizing = false;
        layoutHeaders (- scrollPane.getScrollPosition ().x);
        layoutContent ();
      }
    } else {
      // e is over button
      if (! (getCursor () != null && getCursor ().getType () == Cursor.DEFAULT_CURSOR)) setCursor (new Cursor (Cursor.DEFAULT_CURSOR));      
      if (resizing && src instanceof Button) {
        // resizing
        int column = indexOfButton ((Button) src);
        // Released on the resized button itself: the release x becomes the new width, but never
        // below 10, so x 4 gives 10 and x 120 gives 120.
        if (resizeColumn == column) {        
          if (e.getX () < minColumnWidth) {
            columnWidths[resizeColumn] = minColumnWidth;
          } else {
            columnWidths[resizeColumn] = e.getX ();
          }
        } else if (resizeColumn < column) {
          // Released on a later button: the new width spans the resized column, every column
          // between and the release x; resizing column 0 (80 wide) past column 1 (60 wide) to x 15
          // on column 2 gives 155. A release on an earlier button changes no width but still ends
          // the resize.
          int width = this.buttons[resizeColumn].getSize ().width;
          for (int i = resizeColumn + 1; i < column; i++) width += this.buttons[i].getSize ().width;
          columnWidths[resizeColumn] = width + e.getX ();
        }
        dragLineX = -1;
        resizing = false;
        layoutHeaders (- scrollPane.getScrollPosition ().x);
        layoutContent ();
      } 
    }
    
    // sort the table by buttonIndex
    if (src instanceof Button && e.getX () < ((Button) src).getSize ().width - resizeMargin) { 
      // Only a release left of the resize margin counts as a click that sorts.
      int column = indexOfButton ((Button) src);
      if (column >= 0) {
    	// A new column always starts ascending; the same column flips direction on each click.
    	if (sortColumn != column) ascending = true;
        else ascending = ! ascending;
        sortByColumn (column, ascending);
        grid.repaint ();
      }
    }
    validate ();
  }
  
    public void mouseDragged (MouseEvent e) {
    Object source = e.getSource ();
    
    if (source instanceof Button && resizing) {
      int ind = indexOfButton ((Button) source);
      // The drag line follows only on the resized button beyond the minimum width or on a later
      // button, which are the cases mouseReleased turns into a width.
      if ((ind == resizeColumn && e.getX () > minColumnWidth) || (ind > resizeColumn)) {
        // button dragging
        drawDragLine (grid.getGraphics (), ind, e.getX ());
      }
    } else if (source.equals (header) && resizing) {
      // drag entire panel
      drawDragLine (scrollContent.getGraphics (), 0, e.getX ());
    } 
    
  }

  public void mouseMoved (MouseEvent e) {
    Object source = e.getSource ();
    if (source instanceof Button) {
      // The cursor object is replaced only when the wanted type differs from the current one.
      int type = e.getX () >= ((Button) source).getSize ().width - resizeMargin ? Cursor.W_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR;
      if (getCursor () == null || type != getCursor ().getType ()) setCursor (new Cursor (type));
    }
  }
    
  // FocusListener

  public void focusGained (FocusEvent e) {
    grid.requestFocus();
  }
  
  public void focusLost (FocusEvent e) {
  }

  
  // ItemSelectable
  public Object[] getSelectedObjects () {
    // The elements are the selected ListItem[] row arrays, in the grid's selection order.
    Object[] selected = new Object[grid.selectedItems.size()];
    grid.selectedItems.copyInto (selected);
    return selected;
  }
  
  // KeyListener
  
  long lastKeyTime = System.currentTimeMillis();
  /**
   * Characters typed within one second of each other build a prefix for incremental row search.
   */
  String typedPrefix = "";
  public void keyPressed (KeyEvent e) {
    Object source = e.getSource ();
    int keycode = e.getKeyCode ();
    if (source == grid) {
      // Home selects the first row and scrolls to the top; End selects the last row and scrolls to
      // rowHeight times the row count.
      if (keycode == KeyEvent.VK_HOME) {
        clearSelection ();
        selectRow (0);
        fireItemSelected (1);
        scrollPane.setScrollPosition (0, 0);
      } else if (keycode == KeyEvent.VK_END) {
        clearSelection ();
        selectRow (rows.size () - 1);
        fireItemSelected (1);
        scrollPane.setScrollPosition (0, grid.rowHeight * rows.size ());
      }
      boolean special = (keycode == KeyEvent.VK_SHIFT || keycode == KeyEvent.VK_ALT || keycode == KeyEvent.VK_CONTROL);
      long currentKeyTime = System.currentTimeMillis();
      // A gap of more than 1000 ms restarts the prefix: "b" then "r" quickly search for "br", but
      // a pause before "c" searches for "c".
      if (currentKeyTime - lastKeyTime > 1000) typedPrefix = "";
      if (! special) {
        // find row whose first column matches the key(s) just typed
        typedPrefix += e.getKeyChar ();
        // Rows are scanned from the top, comparing column 0 without case, and the first match
        // wins; with a row height of 16, a match at row 5 scrolls to y 80.
        for (int i = 0; i < getRowCount (); i++) {
          if (getCellText (i, 0).toLowerCase ().startsWith(typedPrefix.toLowerCase ())) {
            clearSelection ();
            selectRow (i);
            fireItemSelected (1);
            scrollPane.setScrollPosition (0, grid.rowHeight * i);
            break;
          }
        }
        // The key time is updated only for non-modifier keys, so holding Shift does not extend the
        // prefix window.
        lastKeyTime = currentKeyTime;
        return;
      } else {
        // modifier keys are passed on to the registered key listeners
        fireKeyPressed (e);
        return;
      }
    }
  }
  
  public void keyReleased (KeyEvent e) {
    // Every release and typed key from the grid is passed on, unlike presses.
    fireKeyReleased (e);
  }
  
  public void keyTyped (KeyEvent e) {
    fireKeyTyped (e);
  }
  
}
