/*
 * A java.awt.List built only from a count of visible rows.
 */
package hob.tabscroll;

public class ListBox
	extends java.awt.List
{

  public ListBox(int numberOfRowsHint)
  {
    super(numberOfRowsHint);
  }

}
