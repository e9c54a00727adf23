/*
 * Tree container that takes a ComponentFilter through setFilter.
 */
package hob.ui;

public interface FilterableTree extends TreeContainer
{
	void setFilter(ComponentFilter filter);
}
