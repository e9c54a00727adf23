/*
 * A TextField that, when built with selectOnFocus, selects all its text on every focus event,
 * gained or lost, and exposes its TextListener chain.
 */
package hob.tabscroll;

import java.awt.AWTEvent;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.TextListener;

public class SelectOnFocusField
	extends TextField
{

  private final boolean selectOnFocus;

  public SelectOnFocusField(int cols, boolean selectOnFocus)
  {
    super(cols);
    // Focus events are enabled only when selection is wanted, so processFocusEvent runs even with
    // no focus listeners.
    if (selectOnFocus)
      enableEvents(AWTEvent.FOCUS_EVENT_MASK);
    this.selectOnFocus = selectOnFocus;
  }

  public TextListener getTextListener()
  {
    return textListener;
  }

  protected void processFocusEvent(FocusEvent event)
  {
    super.processFocusEvent(event);
    if (selectOnFocus) {
      selectAll();
    }
  }

}
