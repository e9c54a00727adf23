/*
 * When a resize event finds that the frame's insets have changed while its size still equals the
 * last recorded size, the frame is resized to its preferred size. The new insets and that size are
 * then recorded as the last seen values.
 */
package hob.rdpsound;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class FrameResizeListener implements ComponentListener
{
	private Insets lastInsets;
	private Dimension lastSize;
	private final Insets insets;
	private final Frame frame;
	private final SessionWindow2 owner;

	FrameResizeListener(SessionWindow2 owner, Insets insets, Frame frame)
	{
		this.owner=owner;
		this.insets=insets;
		this.frame=frame;
		lastInsets=this.insets;
		lastSize=this.frame.getSize();
	}

	public void componentHidden(ComponentEvent ev){}
	public void componentMoved(ComponentEvent ev){}
	public void componentResized(ComponentEvent ev)
	{
		Insets insets=frame.getInsets();
		if(insets.equals(lastInsets)) return;
		// If the size already differs from the recorded one, nothing is adjusted or recorded.
		if(!frame.getSize().equals(lastSize)) return;

		Dimension pref=frame.getPreferredSize();
		lastInsets=insets;
		// Recording the preferred size means the event raised by the setSize below returns early,
		// because its insets already match.
		lastSize=pref;

		frame.setSize(pref);
	}
	public void componentShown(ComponentEvent ev){}
}
