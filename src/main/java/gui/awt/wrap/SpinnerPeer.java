/*
 * Shows child peers as tabs in a ScrollTabPanel, each tab titled by the child's data, and uses the
 * selected tab index as the value. Tab panel state changes are passed on as ItemEvents to an
 * AWTEventMulticaster chain. The peer registers itself with the tab panel only while that chain
 * holds at least one listener.
 */
package gui.awt.wrap;

import hob.ui.BaseComponent;
import hob.ui.ValueComponent;
import hob.ui.ValueHolder;
import hob.tabscroll.ScrollTabPanel;
import hob.tabscroll.TabListener;

import java.awt.AWTEventMulticaster;
import java.awt.Container;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class SpinnerPeer extends ContainerComponent implements TabListener, ValueHolder, ItemSelectable {
  ItemListener itemListener;

  public SpinnerPeer(ValueComponent parent, ScrollTabPanel tabs, Object data) {
    super(parent, tabs, data);
  }

  /**
   * The node must be a ComponentBase whose data is a String title and whose value is a Container.
   */
  void addChild(BaseComponent node) {
    ((ScrollTabPanel)component).addTab((String)((ComponentBase)node).getData(), (Container)node.getValue());
  }

  //
  // ValueHolder
  //

  public int getValueCount() {
    return ((ScrollTabPanel)component).getSelectedIndex();
  }

  public void setValue(int index) {
    ((ScrollTabPanel)component).setSelectedIndex(index);
  }

  /**
   * Only Integer values select a tab; any other object is ignored.
   */
  public void consume(Object object) {
    if (object instanceof Integer) {
      setValue(((Integer)object).intValue());
    }
  }

  //
  // TabListener
  //

  public void onStateChanged(ScrollTabPanel aThis, int type, int index) {
    // Type 0 becomes ItemEvent.SELECTED (1), type 1 becomes DESELECTED (2), and any other type
    // uses 701 as the state. The event's item is always the current selected index.
    if (itemListener != null) {
      ItemEvent e;

      if (type == 0) {
        e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                          new Integer(((ScrollTabPanel)component).getSelectedIndex()), 1);
      }
      else {
        if (type == 1) {
          e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                            new Integer(((ScrollTabPanel)component).getSelectedIndex()),
                            2);
        }
        else {
          e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                            new Integer(((ScrollTabPanel)component).getSelectedIndex()),
                            701);
        }
      }
      itemListener.itemStateChanged(e);
    }
  }

  //
  // ItemSelectable
  //

  public synchronized void attachListener(ItemListener listener) {
    if (listener == null) {
      return;
    }
    // Registers with the tab panel only for the first listener, so it is never added twice.
    if (itemListener == null) {
      ((ScrollTabPanel)component).addListener(this);
    }
    itemListener = AWTEventMulticaster.add(itemListener, listener);
  }

  public synchronized void detachListener(ItemListener listener) {
    if (listener == null) {
      return;
    }
    itemListener = AWTEventMulticaster.remove(itemListener, listener);
    // Unregisters once the last listener is removed, so events stop being produced.
    if (itemListener == null) {
      ((ScrollTabPanel)component).removeListener(this);
    }
  }

  public void addItemListener(ItemListener listener) {
    attachListener(listener);
  }

  public void removeItemListener(ItemListener listener) {
    detachListener(listener);
  }

  /**
   * Always returns one element, the selected tab's title.
   */
  public Object[] getSelectedObjects() {
    return new Object[]{((ScrollTabPanel)component).getSelectedTitle()};
  }
}
