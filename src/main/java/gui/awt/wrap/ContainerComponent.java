/*
 * Container wrapper that adds each child wrapper's native component to its AWT container and, when
 * tracking is on, keeps the children in a growing array. Tracking is on when the parent wrapper
 * tracks its own children, or when the four-argument constructor asks for it. isContainer reports
 * whether tracking is on, and that is how tracking passes down the tree.
 */
package gui.awt.wrap;

import hob.ui.BaseComponent;
import hob.ui.ValueComponent;
import app.io.CoreUtils;

import java.awt.Component;
import java.awt.Container;

public class ContainerComponent
	extends ComponentBase
	implements ValueComponent
{
	private BaseComponent[] children;
	private int childCount;

	public ContainerComponent(ValueComponent parent, Container window) {
		super(parent, window);
		children = null;
		childCount = 0;
		if (parent != null && parent.isContainer())
			getValueCount();
	}
	public ContainerComponent(ValueComponent parent, Container window, Object data) {
		super(parent, window, data);
		children = null;
		childCount = 0;
		if (parent != null && parent.isContainer())
			getValueCount();
	}
	public ContainerComponent(ValueComponent parent, Container window, Object data, boolean container) {
		super(parent, window, data);
		children = null;
		childCount = 0;
		if (container || parent != null && parent.isContainer())
			getValueCount();
	}

	/**
	 * Starts tracking with room for two children; isContainer turns true once the array exists.
	 */
	private void getValueCount() {
		children = new ComponentBase[2];
		childCount = 0;
	}

	protected ContainerComponent(ValueComponent parent1) {
		super(parent1);
		children = null;
		childCount = 0;
	}
	/**
	 * Returns the layout manager of the wrapped container.
	 */
	public Object getContent()
	{ return ((Container)component).getLayout(); }
	void addChild(BaseComponent comp) {
		Container window = (Container)component;
		ComponentBase nc = (ComponentBase)comp;
		// The child's data becomes the constraint for the container's layout manager.
		window.add((Component)comp.getValue(), nc.getData());
		nc.setParent(this);
		if (children != null) {
			// A full array doubles, so capacity goes 2, 4, 8 as children arrive.
			if (children.length == childCount) {
				BaseComponent oldChildren[] = children;
				children = new ComponentBase[childCount * 2];
				System.arraycopy(oldChildren, 0, children, 0, oldChildren.length);
			}
			children[childCount++] = comp;
		}
	}
	/**
	 * Detaches the native component and clears the child's parent; the count drops only when the
	 * child is found in the tracked array.
	 */
	public void removeChild(BaseComponent comp) {
		ComponentBase nc = (ComponentBase)comp;
		Container window = (Container)component;
		window.remove((Component)nc.getValue());
		nc.setParent((ValueComponent)null);
		if (children != null && CoreUtils.removeFirst(children, 0, childCount, comp) >= 0)
			childCount--;
	}
	public boolean isContainer()
	{ return children != null; }
}
