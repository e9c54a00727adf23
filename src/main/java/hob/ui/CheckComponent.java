/*
 * Widget with a readable and settable selected state, item listeners and item-event handling.
 */
package hob.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public interface CheckComponent extends BaseComponent
{
	boolean isSelected();
	void setSelected(boolean selected);
	void addItemListener(ItemListener listener);
	boolean handleItemEvent(ItemEvent event);
}
