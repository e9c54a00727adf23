/*
 * Wraps an AWT frame as a titled node whose row commands 0 and 1 go to WindowSupport's frame
 * handling and whose title is the node name.
 */
package gui.awt.wrap;

import hob.ui.ContainerVisitable;
import hob.ui.NamedNode;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;

import java.awt.Frame;

public class FrameComponent
	extends WindowController
	implements NamedNode
{

	public FrameComponent(ContainerVisitable parent, Frame frame, WidgetFactory factory, boolean f) {
		super(parent, frame, factory, f);
	}
	private Frame getFrame()
	{ return (Frame)component; }
	
	/**
	 * Indices other than 0 and 1 return false without reaching WindowSupport.
	 */
	public boolean isRowSelected(int rowIndex) {
		int lb;
		switch(rowIndex) {
		case 1:
			lb = 1;
			break;
		case 0:
			lb = 0;
			break;
		default:
			return false;
		}
		return WindowSupport.getInstance().handleFrameCommand(getFrame(), lb);
	}
	/**
	 * Frames take no named icon, so this always reports false.
	 */
	public boolean hasNode(String name) {
		return false;
	}
	
	public void setNodeName(String name)
	{ getFrame().setTitle(name); }
}
