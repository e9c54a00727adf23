/*
 * Control-list container used as a node container in a tree. It registers with a tree parent and
 * reports tree-listener changes to the onAdded and onRemoved hooks. It also passes filters to a
 * native component that can take them, and reports its bounds from a hint or its size.
 */
package gui.awt.wrap;

import hob.ui.ComponentFilter;
import hob.ui.ContainerVisitable;
import hob.ui.FilterableTree;
import hob.ui.BaseComponent;
import hob.ui.NodeContainer;
import hob.ui.TreeComponent;
import hob.ui.TreeVisitable;
import hob.ui.ValueComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

public class ViewportContainer
	extends ControlList
	implements FilterableTree, NodeContainer {

	public ViewportContainer(ValueComponent pc, Container cont, Object arg) {
		super(pc, cont, arg);
		if(pc instanceof TreeComponent) 
			((ContainerVisitable)pc).acceptNodeContainer(this);
	}
	// children are inserted at the front and are not tracked
	void addChild(BaseComponent comp) {
		Container window = (Container)component;
		ComponentBase nc = (ComponentBase)comp;
		// Unlike ContainerComponent.addChild, it leaves the child's parent unchanged.
		window.add((Component)comp.getValue(), nc.getData(), 0);
	}
	
	public void addTreeListener(ContainerVisitable notify) {
		super.addTreeListener(notify);
		// The hook runs after the base registration.
		onAdded(notify);
	}
	
	public void removeTreeListener(ContainerVisitable notify) {
		super.removeTreeListener(notify);
		onRemoved(notify);
	}
	public void onAdded(TreeComponent parent1) {}
	public void onRemoved(TreeComponent parent1) {}
	public void addNode(TreeComponent child) {}
	public void removeNode(TreeComponent child) {}
	
	public void setFilter(ComponentFilter filter) {
		// Native components that cannot take a filter ignore it.
		if(!(component instanceof TreeVisitable))
			return;
		((TreeVisitable)component).acceptFilter(filter);
	}
	public Rectangle getBounds() {
		Rectangle rect = getBoundsHint();
		if(rect != null)
			return rect;
		// Without a hint, the bounds sit at (0,0) with the current size; for example, a 200 by 100
		// viewport gives (0,0,200,100).
		return new Rectangle(getSize());
	}
}
