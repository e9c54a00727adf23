/*
 * Shows the servers or applications that a load balancer reports, one list row per result, and
 * writes the one the user picks into the session. attach builds the list. loadSettings admits the
 * page only for a load-balanced session whose auth session's balancer uses adjustment.
 * writeDefaults clears the page and starts a run, after which onMessage and onEvent append Peer or
 * AppEntry results. setLevel reacts to the run's state changes, and storeSettings applies the
 * selected row. The entries vector and the list stay index-aligned, and pendingMode stays -1
 * except while a store for a WSP connection type waits on a connect request.
 */
package hob.rdpsound;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;
import hob.ui.ListComponent;
import hob.ui.TreeComponent;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import hob.hltc.RdpConstants;

class LoadBalancePage extends BaseSession
	implements SessionController, ActionListener, ItemListener
{
	private FormPanel frame;
	private ListComponent serverList;
	private SessionCallback navigator;
	private RemoteSupport context;
	/**
	 * Results in arrival order; element i is the entry shown by list item i, which storeSettings
	 * relies on when it maps a selection back to its result.
	 */
	private Vector entries;
	/**
	 * Mode handed to the store that is waiting on a connect request, or -1 when none waits;
	 * setLevel state 1 and repeated stores read it.
	 */
	private int pendingMode;

	private void addStatus(String text)
	{
		// Focus moves to the list only when its first item arrives, so later results do not pull
		// focus back.
		serverList.addItem(text);
		if(serverList.getItemCount() == 1)
			serverList.requestFocus();
	}

	// mode 1 shows an error, mode 2 an information
	protected void showMessage(int mode, String text)
	{
		String icon =
			(mode == 1 ? "/hob/hltc/error.raw"
			: (mode == 2 ? "/hob/hltc/information2.raw"
			: null));
		if(mode == 1)
			navigator.flush();
		frame.setMessage(text, icon);
		frame.getTopPanel().validate();
	}

	public void attach(ValueComponent panel, Object constraints, RdpSettings2 session)
	{
		WidgetFactory factory = panel.getFactory();
		frame = FormPanel.build(panel, constraints, RdpConstants.TITLE_LOAD_BALANCE, null, true);
		ValueComponent content = factory.createContainer(frame.getContentPanel(), BorderLayout.CENTER,
			factory.readValue(5, 5));
		factory.createLabel(content, BorderLayout.NORTH, RdpConstants.LOAD_BALANCE_NORTH_LABEL);
		serverList = factory.createSeparator(content, BorderLayout.CENTER);
		serverList.addItemListener3(this);
		serverList.addActionListener2(this);
	}

	/**
	 * Index 0 asks only whether the session is load balanced. Any other index must pass every
	 * filter below and needs a balancer that uses adjustment, the opposite of LoadBalanceWaitPage,
	 * so for the same index at most one of the two pages takes a session.
	 */
	public boolean loadSettings(RdpSettings2 session, boolean update, int idx, int inst, int cnt)
	{
		int type = idx;
		if(type == 0)
			return session.isLoadBalanced();
		if((type == 2 || type == 3) && ConnectionManager.isWspConnType(session))
			return false;
		if((type == 1 || type == 4) && session.isYesOption("_skiplb"))
			return false;
		if(session.getReconnectCount() == 1)
			return false;
		if(session.getAuthSession() == null)
			return false;
		if(!LoadBalancer.usesAdjustment(session))
			return false;
		// Only a first load records the session as connect; an update leaves the earlier one in
		// place.
		if(!update)
			connect = session;
		return true;
	}

	public void writeDefaults(SessionCallback navigator, RemoteSupport context)
	{
		this.navigator = navigator;
		this.context = context;
		// List and vector are emptied together so the new run's results start again at index 0 in
		// both.
		serverList.removeAllItems();
		entries = new Vector();
		pendingMode = -1;
		navigator.setStep(6);
		navigator.setStep(10);
		navigator.setStep(0);
		navigator.flush();
		// Started only after the resets, so no result from this run lands next to rows of an
		// earlier one.
		startLoadBalancing(0, navigator);
	}

	private String describeEntry(AppEntry app)
	{
		Peer peer = app.getServer();
		String label = peer.getFullLabel();
		// For application Calc on peer srv1 whose selected port is 3389, with load 40 and one
		// disconnect, this gives "Calc | srv1 | 3389 | Load: 40%| disc.".
		String text = app.getName() + " | " + label + " | " + selectPort(peer) + " | Load: " + peer.getLoad() + "%";
		if(app.getDisconnectCount() > 0)
			text += "| disc.";
		return text;
	}

	private String describeServer(Peer peer)
	{
		String label = peer.getFullLabel();
		String text = label + " | " + selectPort(peer) + " | Load: " + peer.getLoad() + "%";
		// Retries above zero add the same disc. marker that describeEntry adds for disconnects.
		if(peer.getRetries() > 0)
			text += "| disc.";
		return text;
	}

	public void onMessage(LoadBalancer balancer, Peer peer)
	{
		// A verified peer rewrites the text of earlier verified entries with the same label at
		// their own index before it is appended.
		if(peer.isVerified()) {
			int count = entries.size();
			String label1 = peer.getLabel();
			for(int i = 0; i < count; i++) {
				Peer prev = (Peer)entries.elementAt(i);
				if(!prev.isVerified() || !label1.equals(prev.getLabel()))
					continue;
				String text = describeServer(prev);
				serverList.replaceItem(text, i);
			}
		}
		// Appended after the loop, so the loop, bounded by the old size, never rewrites the new
		// peer's own row, and that row's index is size - 1.
		entries.addElement(peer);
		String text = describeServer(peer);
		addStatus(text);
	}

	public void onEvent(LoadBalancer balancer, AppEntry app)
	{
		Peer peer = app.getServer();
		if(peer.isVerified()) {
			int count = entries.size();
			String label1 = peer.getLabel();
			for(int i = 0; i < count; i++) {
				// Every element is cast to AppEntry, so during an application run entries must
				// hold AppEntry results only.
				AppEntry prev = (AppEntry)entries.elementAt(i);
				Peer item = prev.getServer();
				if(!item.isVerified() || !label1.equals(item.getLabel()))
					continue;
				String text = describeEntry(prev);
				serverList.replaceItem(text, i);
			}
		}
		entries.addElement(app);
		String text = describeEntry(app);
		addStatus(text);
	}

	public void logMessage(LoadBalancer source, String subject, String text)
	{
		TreeComponent parent = context.getEnvironment();
		parent.getFactory().createFrameFromText(parent, subject, text,
			new String[]{RdpConstants.LOG_BUTTON}).getCount();
	}

	public void setLevel(LoadBalancer source, int state)
	{
		SessionCallback nav = navigator;
		// State 0 reports whether anything was found, state 1 resumes a store parked in
		// pendingMode, and other states are ignored.
		switch(state) {
		case 0:
			nav.setStep(9);
			if(!source.hasServers()) {
				if(source.hasAppName())
					showMessage(1, RdpConstants.ERROR_APP_NOT_FOUND);
				else
					showMessage(1, RdpConstants.ERROR_SERVER_NOT_FOUND);
				onReset();
				return;
			}
			showMessage(2, source.hasAppName() ?
				RdpConstants.MSG_APP_FOUND : RdpConstants.MSG_SERVER_FOUND);
			break;
		case 1:
			if(pendingMode >= 0) {
				nav.setStep(1);
				// A pending mode of 4 advances to step 3, any other pending mode to step 2.
				nav.setStep(pendingMode == 4 ? 3 : 2);
			}
			break;
		default:
			break;
		}
	}

	public int storeSettings(RdpSettings2 session, int mode)
	{
		// Returns 1 without touching the session when no row is selected.
		int idx = serverList.getSelectedIndex();
		if(idx < 0)
			return 1;
		Object obj = entries.elementAt(idx);
		Peer peer;
		AppEntry app;
		if(obj instanceof Peer) {
			peer = (Peer)obj;
			app = null;
		}
		else if(obj instanceof AppEntry) {
			app = (AppEntry)obj;
			peer = app.getServer();
		}
		else
			return 1;
		if(!applyTargetSettings(peer, app, session, mode))
			return 1;
		if(ConnectionManager.isWspConnType(session)) {
			// A second store while one is pending returns 0 without sending another request.
			if(pendingMode >= 0)
				return 0;
			pendingMode = mode;
			// The list is hidden while the connect request runs.
			setConnecting(false);
			LoadBalancer source = session.getAuthSession();
			// Connect flags of 0 mean no request is under way: one is sent to the session address,
			// port 3389 by default. Both outcomes return 1 and the flow continues through
			// setLevel.
			if(source.getConnectFlags() == 0) {
				navigator.setStep(0);
				if(!source.sendConnectRequest(session.get("IPADDRESS"),
					session.getInt("IPPORT", 3389)))
				{
					showMessage(1, RdpConstants.ERROR_CONNECT_FAILED);
					onReset();
					return 1;
				}
				return 1;
			}
			// A request is already under way: return 0 and leave balancing running.
			return 0;
		}
		// Other connection types finish here: balancing stops and the store reports 0.
		onReset();
		return 0;
	}

	public int checkStatus(RdpSettings2 session, int mode)
	{
		// Drops _skiplb so it no longer turns away indexes 1 and 4 in loadSettings, then stops
		// balancing and releases the auth session.
		session.remove("_skiplb");
		onReset();
		session.releaseAuthSession();
		return 0;
	}

	public void resume()
	{
		RdpConstants.showHelpPage("Content/PgStartLBSelect.html");
	}

	public void onReset()
	{
		stopLoadBalancing();
		pendingMode = -1;
	}

	protected void setConnecting(boolean active)
	{
		serverList.setVisible(active);
	}

	public void actionPerformed(ActionEvent evt)
	{
		// Ignored while the list is disabled; an action on a selected row goes to step 2, whereas
		// a plain selection change in itemStateChanged goes to step 1.
		if(!serverList.isComponentEnabled())
			return;
		if(serverList.getSelectedIndex() != -1)
			navigator.setStep(2);
	}

	public void itemStateChanged(ItemEvent evt)
	{
		if(!serverList.isComponentEnabled())
			return;
		if(serverList.getSelectedIndex() != -1)
			navigator.setStep(1);
	}
}
