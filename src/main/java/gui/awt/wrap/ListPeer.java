package gui.awt.wrap;

import hob.ui.GridComponent;
import hob.ui.ValueComponent;
import app.tools.SortableTable;

import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;

/**
 * Grid component backed by an {@link ImageGrid} table.
 */
class ListPeer extends ComponentBase implements GridComponent {
  
  /** Saved widths of hidden columns; -1 while a column is shown. */
  private int[] selectionFlags;

  /**
   * Creates a new instance of ListPeer.
   * 
   * @param parent the parent
   * @param component the component
   * @param old the old
   * @param columnHeaders the column headers
   * 
   * @throws PropertyVetoException the property veto exception
   */
  public ListPeer(ValueComponent parent, ImageGrid component,
                  Object old, String[] columnHeaders)
    throws PropertyVetoException {

    super(parent, component, old);

    component.setLabels(columnHeaders);
    // All columns start out shown
    final int[] selectionFlags = new int[columnHeaders.length];

    // Marks every column as shown; a value other than -1 is a width saved while the column is
    // hidden.
    for(int index = 0;index < selectionFlags.length;index++) {
      selectionFlags[index] = -1;
    }

    this.selectionFlags = selectionFlags;
  }

  //
  // GridComponent
  //

  /**
   * {@inheritDoc}
   */
  public int findIndices(String[] names, int[] widths) {
    ImageGrid table = (ImageGrid)component;
    final String[] columnNames = table.getColumnLabels();
    final int[] columnWidths = table.getColumnWidths();
    // Copies no more entries than the smallest of the label, width and two output arrays. With 5
    // labels, 4 widths and output arrays of 3, only 3 are copied.
    int requested = columnNames.length;
    if (requested > columnWidths.length) {
      requested = columnWidths.length;
    }
    if (requested > names.length) {
      requested = names.length;
    }
    if (requested > widths.length) {
      requested = widths.length;
    }
    final int[] selectionFlags = this.selectionFlags;

    System.arraycopy(columnNames, 0, names, 0, requested);
    System.arraycopy(columnWidths, 0, widths, 0, requested);

    // Hidden columns report their saved width instead of the table's -1.
    for(int index = 0; index < requested; index++) {
      if (selectionFlags[index] != -1) {
        widths[index] = selectionFlags[index];
      }
    }
    
    return requested;
  }

  /**
   * Sets the indices.
   * 
   * @param names the names
   * @param widths the widths
   */
  public void setIndices(String[] names, int[] widths) {
    final ImageGrid table = (ImageGrid)component;

    final String[] columnNames = table.getColumnLabels();
    final int[] columnWidths = table.getColumnWidths();

    // Names that match no column label are skipped. A null entry in names throws
    // NullPointerException.
    for (int i = 0; i < names.length;i++) {
      final String name = names[i];

      for (int j = 0; j < columnNames.length; j++) {
        if (name.equals(columnNames[j])) {
          // A shown column takes the new width at once. A hidden column keeps its width of -1 and
          // stores the value to restore when it is shown again.
          if (selectionFlags[j] == -1) {
            columnWidths[j] = widths[i];
          }
          else {
            selectionFlags[j] = widths[i]; // Hidden: keep for later
          }
          // Only the first column with a matching label is updated.
          break;
        }
      }
    }
    
    try {
      table.setColumnWidths(columnWidths);
    }
    catch (PropertyVetoException ex) {
      // Turns the checked veto into an unchecked Error, so a vetoed width change stops the caller.
      throw new Error(ex.getLocalizedMessage());
    }
  }

  /**
   * Sets the flag.
   * 
   * @param name the name
   * @param flag the flag
   */
  public void setFlag(String name, boolean flag) {
    ImageGrid table = (ImageGrid)component;
    final String[] columnNames = table.getColumnLabels();
    final int[] columnWidths;

    for (int k = 0; k < columnNames.length; k++) {
      final String columnName = (columnNames[k]);
      if (columnName.equals(name)) {
        columnWidths = table.getColumnWidths();

        // Returns when the column already has the requested state, so the saved width is not
        // replaced by the -1 of a hidden column.
        if ((selectionFlags[k] == -1) == flag) {
          return;
        }
        
        if (flag) {
          // Showing a column restores its saved width and marks it as shown again.
          columnWidths[k] = selectionFlags[k]; // Activate (restore)
          selectionFlags[k] = -1;
        }
        else {
          // Hiding a column saves its current width and sets the table width to -1.
          selectionFlags[k] = columnWidths[k];
          columnWidths[k] = -1;
        }

        try {
          table.setColumnWidths(columnWidths);
        }
        catch (PropertyVetoException ex) {}
        break;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public int findIndexOf(String[] row, Object item) {
    return findIndexFrom(row, item, getContent());
  }

  /**
   * Find index from.
   * 
   * @param row the row
   * @param item the item
   * @param length the length
   * 
   * @return the int
   */
  public int findIndexFrom(String[] row, Object item, int length) {
    ImageGrid table = (ImageGrid)component;

    // Repaint stays off while the cells are written, then one invalidate follows.
    table.setRepaintEnabled(false);

    // Writes the row at the given index. Only the first cell gets the item as its value; the other
    // cells get null.
    for(int i = 0; i < row.length; i++) {
      String cell = row[i];
      table.setCell(length, i, cell, null, (((i == 0)) ? item : null));
    }

    table.setRepaintEnabled(true);
    table.invalidate();

    return length;
  }

  /**
   * Gets the image.
   * 
   * @param rowIndex the row index
   * @param columnIndex the column index
   * 
   * @return the image
   */
  public Image getImage(int rowIndex, int columnIndex) {
    return ((ImageGrid)component).getCellImage(rowIndex, columnIndex);
  }
  
  /**
   * {@inheritDoc}
   */
  public void setImage(Image image, int rowIndex, int columnIndex) {
    ((ImageGrid)component).setCellImage(image, rowIndex, columnIndex);
  }

  /**
   * Gets the content.
   * 
   * @return the content
   */
  public int getContent() {
    return ((ImageGrid)component).getRowCount();
  }
  
  /**
   * Returns the selected row, or -1 unless exactly one row is selected.
   */
  public int getSelectedRow() {
    return ((ImageGrid)component).getSelectedRow();
  }

  /**
   * {@inheritDoc}
   */
  public int getColumnCount() {
    return ((ImageGrid)component).getColumnCount();
  }

  /**
   * {@inheritDoc}
   */
  public String getCellText(int rowIndex, int columnIndex) {
    return ((ImageGrid)component).getCellText(rowIndex, columnIndex);
  }

  /**
   * {@inheritDoc}
   */
  public Object getCell(int rowIndex) {
    return ((ImageGrid)component).getCellValue(rowIndex, 0);
  }

  /**
   * {@inheritDoc}
   */
  public void removeRow(int rowIndex) {
    ((ImageGrid)component).removeRow(rowIndex);
  }

  /**
   * {@inheritDoc}
   */
  public void clearRows() {
    SortableTable table = (SortableTable)component;

    int n = table.getRowCount();
    
    // Removes rows from last to first, so earlier indices stay valid during the loop.
    while (--n >= 0) {
      table.removeRow(n);
    }
  }

  //
  // ItemSelectable
  //

  /**
   * {@inheritDoc}
   */
  public boolean handleItemEvent(ItemEvent ie) {
    return (ie.getSource() == component);
  }

  /**
   * {@inheritDoc}
   */
  public void addItemListener4(ItemListener adapter) {
    ((ImageGrid)component).addItemListener(adapter);
  }

  /**
   * Returns the sort column; the high bit is set when sorting descending.
   */
  public int getSelectedCount() {
    final SortableTable table = (SortableTable)component;

    // Packs the sort state into one int. Column 2 sorted descending gives 2 | Integer.MIN_VALUE,
    // which is a negative number.
    return ((table.ascending) ? table.sortColumn : 
      table.sortColumn | Integer.MIN_VALUE);
  }

  /**
   * {@inheritDoc}
   */
  public void selectRow(int index) {
    final SortableTable table = (SortableTable)component;

    // Clears the high bit to get the column index. The high bit itself carries the direction.
    final int sortOrder = (index & (Integer.MAX_VALUE));

    // An index of -1, or a column outside the header count, leaves the stored sort state
    // unchanged. The table is still re-sorted by that stored state.
    if ((index != -1) && ((sortOrder >= 0) &&
        (sortOrder < table.getColumnCount()))) {
      table.sortColumn = sortOrder;
      table.ascending = ((index & Integer.MIN_VALUE) == 0);
    }

    table.sortByColumn(table.sortColumn, table.ascending);
  }
}
