/*
 * Receives state-change notices from a ScrollTabPanel, identified by a change type and a tab
 * index.
 */
package hob.tabscroll;

public interface TabListener
{
  public void onStateChanged(ScrollTabPanel sender, int changeType, int dataPos);
}
