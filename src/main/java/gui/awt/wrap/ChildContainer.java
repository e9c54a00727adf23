/*
 * Container wrapper that can sit under a tree parent, registering itself with that parent through
 * acceptNodeContainer. reparent detaches it and moves it between container wrappers.
 */
package gui.awt.wrap;

import hob.ui.ContainerVisitable;
import hob.ui.NodeContainer;
import hob.ui.TreeComponent;
import hob.ui.ValueComponent;

import java.awt.Container;

public class ChildContainer
	extends ContainerComponent
	implements NodeContainer
{

	public ChildContainer(ValueComponent pc, Container cont) {
		super(pc, cont);
		if(pc instanceof TreeComponent) 
			((ContainerVisitable)pc).acceptNodeContainer(this);
	}
	// when not attached, the parent is remembered without adding this container to it
	public ChildContainer(ValueComponent pc, Container cont, boolean arg) {
		// A null parent keeps the base constructors from adding this container to pc or
		// registering it there.
		this(arg ? pc : (ValueComponent)null, cont);
		if(!arg)
			parent = pc;
	}
	public void addNode(TreeComponent child) {}
	public void removeNode(TreeComponent child) {}
	
	@SuppressWarnings("cast")
	public void reparent(ValueComponent newParent, Object data) {
		ContainerComponent oldParent = (ContainerComponent)parent;
		if(oldParent != null)
			oldParent.removeChild(this);
		ContainerComponent nc = (ContainerComponent)newParent;
		if(nc != null) {
			this.data = data;
			nc.addChild(this);
		}
	}
}
