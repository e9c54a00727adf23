/*
 * Table-like widget contract. It looks up indices from name arrays, sets named flags, searches for
 * values from a start position, reads and writes per-cell images and text, and manages rows
 * through selection, removal, clearing and counts, with item listeners and item-event handling.
 */
package hob.ui;

import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public interface GridComponent extends BaseComponent 
{
    int findIndices(String[] names, int[] indices);
    void setIndices(String[] names, int[] indices);

    void setFlag(String name, boolean b);

    int findIndexOf(String[] names, Object value);

    int findIndexFrom(String[] names, Object value, int start);

    Image getImage(int row, int col);

    void setImage(Image img, int row, int col);

    int getContent();
    int getSelectedRow();

    int getColumnCount();

    String getCellText(int row, int col);

    Object getCell(int row);

    void removeRow(int row);

    void clearRows();

    int getSelectedCount();

    void selectRow(int row);

    void addItemListener4(ItemListener l);

    boolean handleItemEvent(ItemEvent e);
}
