/*
 * Widget that accepts a tooltip string.
 */
package hob.ui;

public interface Tooltipped extends BaseComponent
{
	void setTooltip(String tooltip);
}
