/*
 * Text widget extended with a clearable list of string items, selectable by value or index, plus
 * item listeners.
 */
package hob.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public interface ComboComponent extends TextComponent2 
{
    void addItem2(String item);    
    void setSelectedItem(String item);
    void setSelectedIndex(int index);

    int getSelectedIndex();

    String getSelectedItem2();

    void clearItems();

    void addItemListener2(ItemListener l);

    boolean handleItemEvent(ItemEvent e);
}
