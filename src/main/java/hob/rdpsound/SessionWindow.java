/*
 * Runs an RDP session in which the single TreeComponent passed in serves as both the login window
 * and the frame. drawRegion fills in connection info, builds a frame encoder from the session
 * settings, and wraps it in a TrueWindowsSurface. That surface is installed as the handler of the
 * settings listener before startSession is called with it.
 */
package hob.rdpsound;

import app.io.ActionCallback;
import hob.ui.TreeComponent;
import hob.ui.TreeContainer;
import hob.hltc.compress.ProtocolLayer;
import hob.hltc.compress.KeyboardLayouts;
import hob.hltc.compress.TrueWindowsSurface;
import hob.rdp.CodedException;
import hob.rdp.RdpSettings;
import hob.rdp.FrameEncoder;
import hob.rdp.SocketConnection;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Vector;
import hob.hltc.RdpConstants;

class SessionWindow extends RdpSession implements ActionCallback
{
	private TreeComponent display;

	public SessionWindow(RdpSession2 session2, RdpSettings2 settings, SocketConnection socket, ProtocolLayer compressor, TreeComponent display)
	{
		super(session2, settings, socket, compressor);
		this.display=display;
	}

	public void drawRegion(RdpSettings parameters, Rectangle destRect) throws CodedException, IOException
	{
		RdpSettings2 settings2=getSettings();
		FrameEncoder frameEncoder=KeyboardLayouts.create(settings2);
		fillConnectInfo(parameters, settings2, new Vector());

		TrueWindowsSurface wrapper=
			new TrueWindowsSurface(settings2, settings2.getListener(), frameEncoder,
			RdpConstants.surfaceMode, this);
		// The surface becomes the listener's handler first, so the session starts with it already
		// in place.
		settings2.getListener().setHandler(wrapper);
		startSession(wrapper, parameters);
	}

	protected TreeComponent createLoginWindow(){return display;}
	/**
	 * Sets outUseAsFrame[0] to report that the display itself is the frame.
	 */
	protected TreeContainer createFrame(boolean[] outUseAsFrame){outUseAsFrame[0]=true; return display;}

	public void logEvent(String message, String caption, int flags)
	{
		// The message, caption and flags are ignored; the only effect is flushing the listener's
		// handler, and only when a listener exists.
		HobChannel channel=getSettings().getListener();
		if(channel!=null) channel.getHandler().flush();
	}

	public void accept(Object former, Object latter)
	{
		// Compared by reference, so only these exact string constants match; other values leave
		// the focus state unchanged.
		if(former=="FocusGained") setFocusState(2);
		else if(former=="FocusLost") setFocusState(1);
	}
}
