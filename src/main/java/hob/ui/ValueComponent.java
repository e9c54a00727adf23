/*
 * Widget exposing its content and whether it acts as a container.
 */
package hob.ui;

public interface ValueComponent extends BaseComponent
{
	Object getContent();
	boolean isContainer();
}
