/*
 * Value widget holding tree nodes, with tree and scroll listeners and settable bounds.
 */
package hob.ui;

import java.awt.Rectangle;

public interface TreeContainer extends ValueComponent
{
	void addTreeListener(ContainerVisitable listener);
	void removeTreeListener(ContainerVisitable listener);
	void setScrollListener(ScrollListener listener);
	TreeComponent[] getNodes();
	void setBounds(Rectangle rectangle);
	Rectangle getBounds();
}
