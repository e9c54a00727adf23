package hob.tabscroll;

import java.awt.event.ItemEvent;

/**
 * A Choice component with the event notification method fireItemSelected.
 */
public class ChoiceField
  extends java.awt.Choice
{

  /**
   * Generates a selection event and passes it to the
   * registered ItemListeners.
   *
   * @param text text of the selected item
   */
  public void fireItemSelected(String text)
  {
    // Fires a SELECTED event for any text without changing the Choice's current selection.
    processItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
				   text, java.awt.event.ItemEvent.SELECTED));
  }

}
