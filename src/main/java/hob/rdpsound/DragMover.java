package hob.rdpsound;

import a.events.ActiveEventTask;

import java.awt.AWTEvent;

/**
 * Event that moves the connection bar to the given index when dispatched.
 */
class DragMover extends AWTEvent implements ActiveEventTask 
{ 
  private int                 index;
  private final ConnectionBar target;
  
  /**
   * @param source
   * @param eventIndex
   */
  public DragMover(ConnectionBar source, int eventIndex)
  {
    // Event id 0 is passed; the move is done by dispatch and not by the id.
    super(source, 0);
    // The bar and index are kept here so that dispatch, which may run later, moves this same bar
    // to this index.
    target = source;
    index  = eventIndex;  
  }
  
  /**
   * @see a.events.ActiveEventTask#dispatch()
   */
  public void dispatch()
  { target.moveTo(index);
  }
  
}
