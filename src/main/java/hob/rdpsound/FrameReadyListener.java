/*
 * Wakes a thread waiting on resultHolder once a window has been both activated and opened, or as
 * soon as the component's size differs from expectedSize. The outcome is stored in resultHolder[0]
 * under the array's own monitor: 1 means ready and 2 means resized.
 */
package hob.rdpsound;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameReadyListener extends WindowAdapter
{
	/**
	 * Bit 1 is set on activation and bit 2 on opening, and both are cleared after each
	 * notification.
	 */
	private int readyFlags;
	private final Component component;
	private final Dimension expectedSize;
	private final int[] resultHolder;
	private final SessionWindow2 owner;

	FrameReadyListener(
		SessionWindow2 owner, Component component, Dimension expectedSize,
		int[] resultHolder)
	{
		this.owner=owner;
		this.component=component;
		this.expectedSize=expectedSize;
		this.resultHolder=resultHolder;
	}

	private void notifyIfReady()
	{
		boolean resized=!component.getSize().equals(expectedSize);
		if((readyFlags&3)==3 || resized)
		{
			synchronized(resultHolder)
			{
				resultHolder[0]=resized? 2: 1;
				resultHolder.notify();
				readyFlags=0;
			}
		}
	}

	public void windowActivated(WindowEvent ev)
	{
		readyFlags|=1;
		notifyIfReady();
	}

	public void windowOpened(WindowEvent ev)
	{
		readyFlags|=2;
		notifyIfReady();
	}
}
