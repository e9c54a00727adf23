/*
 * Widget whose title text can be set.
 */
package hob.ui;

public interface TitledComponent extends BaseComponent
{
	void setTitle(String title);
}
