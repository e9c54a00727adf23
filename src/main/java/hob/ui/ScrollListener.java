/*
 * Callback receiving an x and a y int when a scroll happens.
 */
package hob.ui;

public interface ScrollListener
{
	void onScroll(int x, int y);
}
