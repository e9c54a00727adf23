/*
 * Activatable item whose checked state can be read and set.
 */
package hob.ui;

public interface ToggleComponent extends Activatable
{
	boolean isChecked();
	void setChecked(boolean active);
}
