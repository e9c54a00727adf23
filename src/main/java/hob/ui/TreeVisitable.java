/*
 * Visitable that also accepts a ComponentFilter.
 */
package hob.ui;

public interface TreeVisitable extends Visitable
{
	void acceptFilter(ComponentFilter filter);
}
