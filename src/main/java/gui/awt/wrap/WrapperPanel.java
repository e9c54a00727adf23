/*
 * A panel that holds one content container at its center and forwards adds and removes to it, so
 * children end up inside the content. Painting can be vetoed by a ComponentFilter, which is given
 * the stored BaseComponent.
 */
package gui.awt.wrap;

import hob.ui.BaseComponent;
import hob.ui.ComponentFilter;
import hob.ui.TreeVisitable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;

/**
 * A panel forwarding its children to a single wrapped container.
 */
public class WrapperPanel extends Panel implements TreeVisitable
{
	private BaseComponent builder;
	private ComponentFilter painter;

	/**
	 * Use BorderLayout for the container.
	 */
	public WrapperPanel(Container content)
	{
		super(new BorderLayout());
		// super.addImpl bypasses the forwarding override, which would otherwise look for a first
		// child that does not exist yet.
		super.addImpl(content, BorderLayout.CENTER, -1);
	}

	public void accept(BaseComponent builder)
	{
		this.builder = builder;
	}

	/**
	 * Forward requests to the container.
	 */
	protected void addImpl(Component child, Object constraints, int index)
	{
		((Container)getComponent(0)).add(child, constraints, index);
	}

	public void remove(int i)
	{
		((Container)getComponent(0)).remove(i);
	}

	public void remove(Component c)
	{
		((Container)getComponent(0)).remove(c);
	}

	public void acceptFilter(ComponentFilter painter)
	{
		this.painter = painter;
	}

	public void show()
	{
		super.show();
		// Validating after showing lays out the children forwarded into the content.
		validate();

	}

	public void paint(Graphics g)
	{
		ComponentFilter filter = painter;
		Rectangle rc = g.getClipBounds();
		if (rc == null)
			rc = new Rectangle(getSize());

		// When the filter rejects, nothing is painted, including children.
		if (filter != null && !filter.matches(builder, g))
			return;
		super.paint(g);
	}

}
