/*
 * Wraps a java.awt.List and passes item, selection and listener calls straight to it. The
 * interface is named in full because it shares this class's simple name.
 */
package gui.awt.wrap;

import hob.ui.ValueComponent;

import java.awt.List;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ListComponent
	extends ComponentBase
	implements hob.ui.ListComponent {

	public ListComponent(ValueComponent parent, java.awt.List list, Object data) {
		super(parent, list, data);
	}
	public void addItem(String item)
	{ ((List)component).add(item); }
	
	/**
	 * index must be a valid position in the list.
	 */
	public void replaceItem(String item, int index)
	{ ((List)component).replaceItem(item, index); }
	
	public void removeAllItems()
	{ ((List)component).removeAll(); }
	
	public int getSelectedIndex()
	{ return ((List)component).getSelectedIndex(); }
	
	public int getItemCount()
	{ return ((List)component).getItemCount(); }
	
	/**
	 * Selects through List.select.
	 */
	public void setSelectedIndex(int index)
	{ ((List)component).select(index); }
	
	public void addItemListener3(ItemListener el)
	{ ((List)component).addItemListener(el); }
	
	public void addActionListener2(ActionListener listener)
	{ ((List)component).addActionListener(listener); }
	
	/**
	 * True only for events whose source is the wrapped list.
	 */
	public boolean handleItemEvent(ItemEvent evt)
	{ return evt.getSource() == getValue(); }
	
}
