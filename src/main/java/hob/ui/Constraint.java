package hob.ui;

/**
* Grid constraints object is a layout constraints object which
* is used with GridLayout.
* <br><br>
* @see hob.ui.GridLayout
*/

public class Constraint {
/**
 * GridLayout reads these only at add time, so one instance can be reused with nextColumn and
 * nextRow.
 */
public int column;
public int row;
/**
 * Bits combine with |; for example 0x40 | 0x08 is 0x48, expand along x and align top, using the
 * bits listed on the constructor.
 */
public int flags;

/**
* Constructs grid cell constraints.
* @param column column index in grid layout
* @param row row index in grid layout
* @param flags logical OR of expand (0x40 x, 0x80 y) and alignment
* (0x01 left, 0x04 right, 0x08 top, 0x20 bottom) bits
*/
public Constraint(int column, int row, int flags) {
  set(column, row, flags);
}

/**
* Sets new values for constraints.
* @param column column index in grid layout
* @param row row index in grid layout
* @param flags logical OR of expand and alignment bits
*/
public void set(int column, int row, int flags) {
  // Values are stored as given, with no range or bit check.
  this.column = column;
  this.row = row;
  this.flags = flags;
}

/**
* Advances cell position to the next row.
*/
public void nextRow() {
  // Returns to column 0 of the following row.
  row++;
  column = 0;
}

/**
* Advances cell position to the next column.
*/
public void nextColumn() {
  // No bounds check. Positions past the grid are ignored by GridLayout when added.
  column++;
}
}
