/*
 * Marker interface adding nothing to the Activatable contract it extends.
 */
package hob.ui;

public interface ActionComponent extends Activatable
{
}
