/*
 * List widget of string items supporting append, replace, clear, count and index selection, with
 * item and action listeners and item-event handling.
 */
package hob.ui;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public interface ListComponent extends BaseComponent 
{
    void addItem(String item);
    /**
     * Replaces the item at index.
     */
    void replaceItem(String item, int index);

    void removeAllItems();

    int getSelectedIndex();

    int getItemCount();
    void setSelectedIndex(int index);

    void addItemListener3(ItemListener l);

    void addActionListener2(ActionListener l);

    boolean handleItemEvent(ItemEvent e);
}
