/*
 * Predicate deciding whether a widget matches, given extra caller data.
 */
package hob.ui;

public interface ComponentFilter
{
	boolean matches(BaseComponent component, Object data);
}
