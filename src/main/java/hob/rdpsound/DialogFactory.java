/*
 * Returns a new PeerFactory over the given frame, with false as its second argument, as the
 * dialog's widget factory.
 */
package hob.rdpsound;

import hob.ui.WidgetFactory;
import gui.awt.wrap.PeerFactory;

import java.awt.Frame;

class DialogFactory
{
	static WidgetFactory createDialog(Frame frame, String title)
	{
		return new PeerFactory(frame, false);
	}
}
