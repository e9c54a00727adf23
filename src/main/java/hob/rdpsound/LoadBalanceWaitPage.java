/*
 * Waits while a load balancer runs, then picks the target by itself, with no list for the user. It
 * is admitted only for sessions whose balancer does not use adjustment, the case LoadBalancePage
 * turns away. loadSettings records the session as connect and shows the waiting text,
 * writeDefaults starts a run, setLevel chooses server and entry once the run reports state 0 or 1,
 * and storeSettings applies them.
 */
package hob.rdpsound;

import hob.ui.TreeComponent;
import hob.ui.ValueComponent;
import hob.hltc.RdpConstants;

class LoadBalanceWaitPage extends BaseSession
	implements SessionController
{
	private FormPanel frame;
	private RemoteSupport context;
	private SessionCallback navigator;
	/**
	 * Null until setLevel chooses one; storeSettings waits on it.
	 */
	private Peer server;
	private AppEntry entry;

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
		frame = FormPanel.build(panel, constraints, RdpConstants.TITLE_LOAD_BALANCE_WAIT, null, true);
	}

	public boolean loadSettings(RdpSettings2 session, boolean update, int idx, int inst, int cnt)
	{
		int type = idx;
		if(type == 0)
			return session.isLoadBalanced();
		// Index 2 is always refused here, and index 3 only for WSP connection types.
		if(type == 2)
			return false;
		if(type == 3 && ConnectionManager.isWspConnType(session))
			return false;
		if((type == 1 || type == 4) && session.isYesOption("_skiplb"))
			return false;
		if(session.getReconnectCount() == 1)
			return false;
		if(session.getAuthSession() == null)
			return false;
		if(LoadBalancer.usesAdjustment(session))
			return false;
		// An update skips the waiting text and refuses index 4.
		if(update) {
			if(type == 4)
				return false;
			return true;
		}
		// setLevel reads NOSHAREDEVIATION and STARTUPMODE from connect, so a first load has to
		// happen before the run reports a state.
		connect = session;
		frame.setMessage(RdpConstants.MESSAGE_WAITING, null);
		return true;
	}

	public void writeDefaults(SessionCallback navigator, RemoteSupport context)
	{
		this.navigator = navigator;
		this.context = context;
		navigator.setStep(6);
		navigator.setStep(0);
		startLoadBalancing(3, navigator);
	}

	public void logMessage(LoadBalancer source, String subject, String text)
	{
		TreeComponent parent = context.getEnvironment();
		parent.getFactory().createFrameFromText(parent, subject, text,
			new String[]{RdpConstants.LOG_BUTTON}).getCount();
	}

	public void setLevel(LoadBalancer source, int state)
	{
		if(state == 0 || state == 1) {
			Peer peers[] = source.getServers();
			// NOSHAREDEVIATION is scaled by 100 and anything outside 1 to 10000 becomes 10000: 5
			// gives 500, while 0, negatives and 101 or more give 10000.
			int deviation = connect.getInt("NOSHAREDEVIATION", 0) * 100;
			if(deviation < 1 || deviation > 10000)
				deviation = 10000;

			if(source.hasAppName()) {
				/* process applications
				 */
				AppEntry array[] = new AppEntry[peers.length];
				// collectApps fills the front of array and returns how many slots it used;
				// selectApp looks only at that many.
				int count = LoadBalancer.collectApps(peers, source.getAppName(), array);
				entry = LoadBalancer.selectApp(array, count);
				if(entry == null) {
					showMessage(1, RdpConstants.ERROR_APP_NOT_FOUND);
					onReset();
					return;
				}

				/* check seamless status
				 */
				if(connect.equalsValue("STARTUPMODE", "seamless") && entry.getDisconnectCount() <= 0) {
					/* keep only the supported servers in the array
					 */
					JwtClientBase client = connect.getConnector();
					int supported = 0;
					// Compacts in place: supported never passes i, so no entry is overwritten
					// before it is read.
					for(int i = 0; i < count; i++) {
						AppEntry app = array[i];
						Peer peer = app.getServer();
						if(client.hasListener(peer.getIpText(), selectPort(peer)))
							array[supported++] = app;
					}

					/* select alternative if in range
					 */
					AppEntry replacement = LoadBalancer.selectApp(array, supported);
					// The replacement wins only if its getPort() value minus deviation does not
					// exceed the first choice's: with deviation 500 and a first choice of 3000, a
					// replacement of 3400 is taken (2900) and one of 3600 is not (3100).
					if(replacement != null && replacement.getServer().getPort() - deviation <= entry.getServer().getPort())
						entry = replacement;
				}
				server = entry.getServer();
			}
			else {
				/* process servers
				 */
				server = LoadBalancer.selectServer(peers);
				if(server == null) {
					showMessage(1, RdpConstants.ERROR_SERVER_NOT_FOUND);
					onReset();
					return;
				}
				// With no application, applyTargetSettings gets a null entry.
				entry = null;
			}
			navigator.setStep(1);
			navigator.setStep(2);
		}
	}

	public int storeSettings(RdpSettings2 session, int mode)
	{
		// Returns 1 until setLevel has chosen a server.
		if(server == null)
			return 1;
		if(!applyTargetSettings(server, entry, session, mode))
			return 1;
		onReset();
		return 0;
	}

	public int checkStatus(RdpSettings2 session, int mode)
	{
		onReset();
		return 0;
	}

	public void onReset()
	{
		stopLoadBalancing();
	}

	public void resume()
	{
		RdpConstants.showHelpPage("Content/PgStartLBWait.html");
	}
}
