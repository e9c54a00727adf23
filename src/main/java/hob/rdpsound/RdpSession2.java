/*
 * Runs one remote desktop session from launch to teardown. launch merges settings from several
 * sources, decodes a stored password and builds the session; the constructor restores cached
 * options from the registry, applies single sign-on credentials and shows the startup wizard.
 * closeChannel, given an open circuit and socket, builds the protocol settings, picks a session
 * window, registers virtual channels and redirected devices, writes changed options back to the
 * registry and starts a receiver thread that executes run. Each state change goes to the
 * JwtClientBase listener through setState, and finish disposes the settings and drops the
 * listener, after which no further states are reported.
 */
package hob.rdpsound;

import app.io.ActionCallback;
import app.io.BaseRegistry;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.Node;
import app.io.EnvironmentSource;
import app.io.PlatformInfo;
import app.io.PropertyMap;
import app.io.ProtoException;
import app.io.ProtoOutput;
import app.io.RegistryAccessException;
import app.io.Settings;
import app.io.WebResourceManager;
import app.io.c_winjni;
import hob.rdp.CodedException;
import hob.rdp.PersistentCacheFactory;
import hob.rdp.RdpSettings;
import hob.rdp.SocketConnection;
import hob.rdp.TimeZoneInfo;
import hob.rdp.NamedChannel;
import hob.metering.MeteringClient;
import hob.hltc.compress.ProtocolLayer;
import hob.hltc.compress.LicenseStore;
import hob.hltc.compress.TrueWindowsPeer;
import app.tools.HOBException;
import app.tools.TriFunction;
import hob.ui.BaseComponent;
import hob.ui.TreeComponent;
import hob.ui.TreeContainer;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import hob.hltc.RdpConstants;

class RdpSession2 implements VirtualChannelFactory, ChannelFactory2, Runnable
  {
    /**
     * Flat list of key/default pairs: even indexes hold option names and the following odd index
     * holds the default. The constructor snapshots these keys and restores them from the registry,
     * and closeChannel writes back those that changed. The write-back compares pairs from index 4
     * on case-insensitively, so USERID and DOMAIN must stay the first two pairs.
     */
    static final String[] defaultSettings = 
      {
	  "USERID", "",
	  "DOMAIN", "",
	  "SINGLESIGNON", "NO",
	  "KEYBOARDLAYOUT", "default",
	  "KEYBOARDHOOK", "0",
	  "WINDOW", "frame",
	  "SCREENRATIOX", "0",
	  "SCREENRATIOY", "0",
	  "SESSIONWIDTH", "800",
	  "SESSIONHEIGHT", "600",
	  "SCREEN", "1",
	  "CONNBAR", RdpConstants.yesText,
	  "COLORDEPTH", "0",
	  "CLIPBOARD", "NO",
	  "AUTOLDM", "no",
	  "AUDIODEVOUT", "",
	  "AUDIOQUALITYOUT", "auto",
	  "AUDIODEVIN", "",
	  "AUDIOQUALITYIN", "auto",
	  "AUTOMAPPRT", "no",
	  "PRTREDIRECTOR", "ms",
	  "TWAIN", "NO",
	  "SMARTCARD", "NO"
      };

    /**
     * Each construction takes the current value as its sessionId and then increments it, so the
     * first session gets 0, the next 1, and so on.
     */
    private static int instanceCount;
    static final Object[] jwtSessionKeys = JwtClientBase.makeNamedDescriptor("JWTSession");
    static final Object[] profileKeys = { JwtClientBase.classAttr, "profile", "unique_id" };

    private static final Object[] userMessageKeys = 
      { JwtClientBase.classAttr, "type", "title", "message", "buttons", "default_button" };
    private static final Object[] userMessageType =
      JwtClientBase.makeNamedDescriptor("JWTUserMessage");
    /**
     * The values array lines up position by position with userMessageKeys, so both must keep the
     * same order; the default button index is boxed as an Integer.
     */
    static Object[][] buildUserMessage(String type, String title, String message,
				       String[] buttons, int defaultButton)
      {
	Object[] values = { userMessageType, type, title, message, buttons, new Integer(defaultButton) };
	return JwtClientBase.pairArray(userMessageKeys, values);
      }

    private static final Object[] errorInfoType =
      JwtClientBase.makeNamedDescriptor("JWTErrorInfo");
    private static final Object[] errorInfoKeys = 
    { JwtClientBase.classAttr, "major_category", "minor_category", "jwt_error", "reason" };
    /**
     * The RDP variant is derived from errorInfoType, and its key list repeats the plain error keys
     * with rdp_error appended, so the two builders below stay parallel.
     */
    private static final Object[] errorInfoRdpType =
      JwtClientBase.makeDescriptor("JWTErrorInfoRDP", errorInfoType);
    private static final Object[] errorInfoRdpKeys = 
    { JwtClientBase.classAttr, "major_category", "minor_category", "jwt_error", "reason", "rdp_error" };
    
    static Object[][] buildErrorInfo(String majorCategory, String minorCategory, String error, String errorMsg)
      {
	Object[] values = { errorInfoType, majorCategory, minorCategory, error, errorMsg };
	return JwtClientBase.pairArray(errorInfoKeys, values);
      }

    static Object[][] buildErrorInfoRdp(String majorCategory, String minorCategory, String error, String errorMsg,
					String rdpError)
      {
	Object[] values = { errorInfoRdpType, majorCategory, minorCategory, error, errorMsg, rdpError };
	return JwtClientBase.pairArray(errorInfoRdpKeys, values);
      }

    private static final Object[] warningInfoType =
      JwtClientBase.makeNamedDescriptor("JWTWarningInfo");
    public static final Object[] warningInfoKeys = 
    { JwtClientBase.classAttr, "major_category", "minor_category", "jwt_warning", "reason" };

    static Object[][] buildWarningInfo(String majorCategory, String minorCategory, String warning, String warningMsg)
      {
	Object[] values = { warningInfoType, majorCategory, minorCategory, warning, warningMsg };
	return JwtClientBase.pairArray(warningInfoKeys, values);
      }
    
    private TreeComponent parentWindow;
    private final RdpSettings2 settings;
    private JwtClientBase listener;
    private Object listenerArg;
    private Container container;
    private Object hostObject;
    private TreeComponent dialog;
    private StartupWizard dialogController;
    private PropertyMap rdpOptions;

    /**
     * Set to true by closeChannel whenever STARTUPMODE is "seamless", whether or not the native
     * full-screen path was taken.
     */
    private boolean seamless;
    /**
     * Assigned only after drawRegion succeeds in closeChannel and cleared at the end of run, so a
     * non-null value means a drawn session whose receiver thread has not finished.
     */
    private RdpSession rdpConnection;
    private NamedChannel[] virtualChannels;
    /**
     * Starts at -1 in the constructor so that the first setState(0) call differs from it and
     * reaches the listener.
     */
    private int state;
    private final int sessionId;

    private RdpSession2(TreeComponent parent, RdpSettings2 settings, JwtClientBase listener, Object nativeSession,
			Container parentContainer, Object callback, NamedChannel[] channels)
      {
	// SOCKS settings are cleared before anything else, so the values restored from the registry
	// below start from an empty proxy configuration.
	SocketSession.clearSocksSettings(settings);
	// remember the RDP options for a later comparison
	{
	  // The snapshot holds the options as they came from launch, before the registry restore and
	  // single sign-on below; closeChannel compares the final values against it to decide what to
	  // write back.
	  PropertyMap psetting = new PropertyMap(defaultSettings.length);
	  for(int i = 0; i < defaultSettings.length; i += 2)
	    psetting.put(defaultSettings[i], settings.getOrDefault(defaultSettings[i], defaultSettings[i + 1]));
	  rdpOptions = psetting;
	}
	// load the direct connection history, the WSP socks server and the cached RDP options
	{
	  BaseRegistry registry = null;
	  // A RegistryAccessException is swallowed silently, while any other failure is reported; in
	  // both cases the finally block disposes the registry, and the session goes on with the
	  // options it already has.
	  try
	      {
		registry = settings.openConnection(true);
		Node n = registry.openSubKey(registry.getRootKey(7), "config/" + settings.getConfigName());
		settings.put("_DIRECT_HISTORY",
			   CoreUtils.joinQuoted(CoreUtils.toStringArray(readDirectHistory(registry, n)), ','));
		settings.put("_WSPSOCKS_LIST_SEL", registry.getStringAt(n, "connection/wspsocks", "socksserver", null));
		if (settings.isAdjustmentActive())
		  {
		    Node rdpoptions = registry.openSubKey(n, "rdpoptions");
		    String olduserid = settings.getOrDefault("USERID", "");
		    String olddomain = settings.getOrDefault("DOMAIN", "");
		    String[] info = new String[] { olduserid, olddomain };
		    // info starts as {userid, domain}, so whatever splitOnBackslash leaves unchanged keeps
		    // the values already set; the same split is repeated after the restore so both user
		    // pairs are compared in the same form.
		    IoUtil.splitOnBackslash(olduserid, info);
		    String olduserid2 = info[0];
		    String oldomain2 = info[1];
		    // Only options that are active and that have a stored value are taken from the cache;
		    // a missing value keeps the current setting.
		    for(int i = 0; i < defaultSettings.length; i += 2)
		      {
			String opt = defaultSettings[i];
			if (settings.isOptionActive(opt))
			  {
			    String value = registry.getString(rdpoptions, opt, null);
			    if (value != null)
			      {
				settings.put(opt, value);
			      }
			  }
		      }
		    String userid = settings.getOrDefault("USERID", "");
		    String domain = settings.getOrDefault("DOMAIN", "");
		    info = new String[] { userid, domain };
		    IoUtil.splitOnBackslash(userid, info);
		    String userid2 = info[0];
		    String domain2 = info[1];
		    // USERID and DOMAIN are written back in split form, so later code sees the user name
		    // and the domain as separate options.
		    settings.put("USERID", userid2);
		    settings.put("DOMAIN", domain2);
		    // a cached password only belongs to the user it was stored for
		    if (!CoreUtils.stringEquals(olduserid2, userid2) ||
			!CoreUtils.stringEquals(oldomain2, domain2))
		      settings.remove("PASSWORD");
		    registry.closeKey(rdpoptions);
		  }
		registry.closeKey(n);
	      }
	  catch (RegistryAccessException r)
	      {
	      }
	  catch (Exception e)
	      {
		settings.reportErrorWithCause("Failed to read cached RDP options", e);
	      }
	  finally
	      {
		if (registry != null)
		  registry.dispose();
	      }
	}
	// getCredentials fills info with user name, password and domain. When flag 0x20000000 is set
	// in the result, the password is always taken, but user and domain only replace the current
	// values when they pass matchesOptionList. The flags are kept under _useaccount_flags whatever
	// their value.
	if (settings.isYesOption("SINGLESIGNON"))
	  {
	    String[] info = new String[3];
	    int fl = listener.getCredentials(info, true);
	    settings.putInt("_useaccount_flags", fl);
	    if ((fl & 0x20000000) != 0)
	      {
		String username = info[0];
		if (settings.matchesOptionList("USERID", username, false))
		  settings.put("USERID", username);
		settings.put("PASSWORD", info[1]);
		String domain = info[2];
		if (settings.matchesOptionList("DOMAIN", domain, true))
		  settings.put("DOMAIN", domain);
	      }
	  }

	// The widget is created on screen 0 only when the parent is enabled and no base URL is
	// configured; otherwise screen 1 is used.
	int screenId = parent.isEnabled() && !settings.hasBaseUrl() ? 0 : 1;
	TreeComponent dial =
	  parent.getFactory().createWidget(parent, screenId, RdpConstants.startDialogTitle);
	dial.hasNode("/hob/hltc/jwt33_32.gif");

	// The wizard is created and installed as a filter on the dialog before the fields below are
	// assigned; it is only started at the end of the constructor, after the dialog has been
	// placed.
	StartupWizard dialogController = StartupWizard.create(settings, RemoteSupport.create(dial), dial, this, this);

	dial.addFilter(dialogController);
	
	parentWindow = parent;
	this.settings = settings;
	this.listener = listener;
	listenerArg = nativeSession;
	container = parentContainer;
	hostObject = callback;
	dialog = dial;
	this.dialogController = dialogController;
	virtualChannels = channels;
	state = -1;
	// Assigning the id after the state reset keeps it fixed for the life of the session;
	// buildStatusTable reports it together with the configuration name.
	sessionId = instanceCount++;

	// Because state was just set to -1, this call always notifies the listener (unless none is
	// present); resetProtocolFlags follows so the session starts with fresh protocol flags.
	setState(0, null);
	settings.resetProtocolFlags();

	// work area of the monitor showing the parent frame
	Rectangle workArea;
	{
	  // The monitor that best overlaps the parent frame supplies the work area; when no work area
	  // is available, the full bounds of that monitor are used.
	  Rectangle rectFrame = WidgetFactory.rectangleOf(parent);
	  Rectangle bparent[] = WindowSupport.getInstance().getMonitorBounds();
	  int mCurrent = WindowSupport.getBestMonitorIndex(rectFrame, bparent);
	  workArea = WindowSupport.getInstance().getWorkArea(mCurrent, bparent);
	  if (workArea == null)
	    workArea = bparent[mCurrent];
	}

	// calculate dialog start position
	String defPos = settings.hasBaseUrl() ? "50%" : "auto";
	// With a base URL both coordinates default to "50%", otherwise to "auto", which centers the
	// dialog on the parent; expandAll runs first so the preferred size used for positioning
	// includes expanded content.
	String dx = settings.getOrDefault("STARTDIALOGX", defPos), dy = settings.getOrDefault("STARTDIALOGY", defPos);
	dial.expandAll();
	Point dpos = computeStartPosition(dx, dy, workArea, parent, dial);
	dial.setLocation(dpos);

	// STARTDIALOGPOPUPTIME defaults to 1000 and is passed with the dialog to the wizard's start,
	// the last step of construction.
	int startPopup = settings.getInt("STARTDIALOGPOPUPTIME", 1000);
	dialogController.start(dial, startPopup);
      }

    /**
     * No-op once the listener is gone (after finish) and when the state is unchanged, so each
     * transition is reported once. The states used here are 0 on construction, 1 from end, 2 from
     * launchSeamless, 3 and 4 when the receiver starts, 5 when it stops and 6 from finish.
     */
    void setState(int state, String item)
      {
	JwtClientBase li = listener;
	if (li == null)
	  return;
	if (this.state == state)
	  return;
	this.state = state;
	li.updateListener(this, state, item);
      }
    
    int reportError(String title, String message, String[] options, int mask,
		    String majorCategory, String minorCategory,
		    String errorCode, Throwable t, String[] fl)
      {
	// The fixed text "RDP_SESSION" fills major_category, so the caller's majorCategory lands in
	// minor_category and the caller's minorCategory in jwt_error; the throwable's message, or
	// null, becomes the reason. The RDP variant is chosen only when an error code is given.
	Object[][] error;
	if (errorCode != null)
	  {
	    error = buildErrorInfoRdp("RDP_SESSION", majorCategory, minorCategory,
		(t != null ? t.getMessage() : null), errorCode);
	  }
	else
	  {
	    error = buildErrorInfo("RDP_SESSION", majorCategory, minorCategory,
		(t != null ? t.getMessage() : null));
	  }
	// Carriage returns are removed from the message and the default button is always 0; the title
	// parameter is not passed, RdpConstants.messageTitle is used instead.
	Object[][] user =
	  buildUserMessage("ERROR",
	    RdpConstants.messageTitle, CoreUtils.replaceAll(message, "\r", ""), options, 0);
	JwtClientBase li = listener;
	// Returns -1 when the session has already finished and dropped its listener; otherwise the
	// listener's answer from handleLogon is returned.
	if (li == null)
	  return -1;
	return li.handleLogon(this, fl, error, user);
      }

    int reportWarning(String title, String message, String[] options, int mask,
		      String majorCategory, String minorCategory,
		      Throwable t, String[] fl)
      {
	// Built like reportError without an error code: "RDP_SESSION" fills major_category and the
	// caller's categories shift one field along. The result goes to the listener's handleLogoff.
	Object[][] warning =
	  buildWarningInfo("RDP_SESSION", majorCategory, minorCategory,
	    t != null ? t.getMessage() : null);
	Object[][] user =
	  buildUserMessage("WARNING",
	    RdpConstants.messageTitle, CoreUtils.replaceAll(message, "\r", ""), options, 0);
	return listener.handleLogoff(this, fl, warning, user);
      }

    static Point computeStartPosition(String settingX, String settingY, Rectangle workArea, TreeContainer parent, TreeComponent win)
      {
	Rectangle parentRectangle = new Rectangle(parent.getLocation(), parent.getSize());
	return computeDialogPosition(settingX, settingY, workArea, parentRectangle, win.getPreferredSize());
      }

    // a setting is either an absolute offset, a percentage of the free work area space or "auto" (centered)
    static Point computeDialogPosition(String settingX, String settingY, Rectangle workArea, Rectangle parentRectangle, Dimension d)
      {
	// Integer.MIN_VALUE is the sentinel for a setting that is not a plain integer; a plain integer
	// is an offset from the work area origin.
	int dx = Settings.parseInt(settingX, Integer.MIN_VALUE);
	int dy = Settings.parseInt(settingY, Integer.MIN_VALUE);
	Point centeredPosition = WindowSupport.getCenteredLocation(parentRectangle, d, workArea);
	if (dx == Integer.MIN_VALUE)
	  {
	    // Example: work area at x=100 and 1920 wide, dialog 400 wide, setting "50%": dx = (1920 -
	    // 400) * 50 / 100 = 760, giving x = 860. Any other text falls back to the centered
	    // position, made relative to the work area so adding the origin back at the end restores
	    // it.
	    int percentX = Settings.parsePercent(settingX, Integer.MIN_VALUE);
	    if (percentX != Integer.MIN_VALUE)
	      dx = (workArea.width - d.width) * percentX / 100;
	    else
	      dx = centeredPosition.x - workArea.x;
	  }
	if (dy == Integer.MIN_VALUE)
	  {
	    int percentY = Settings.parsePercent(settingY, Integer.MIN_VALUE);
	    if (percentY != Integer.MIN_VALUE)
	      dy = (workArea.height - d.height) * percentY / 100;
	    else
	      dy = centeredPosition.y - workArea.y;
	  }
	// Both offsets are relative to the work area, so the origin is added here; nothing clamps the
	// result to the screen.
	return new Point(workArea.x + dx,
	  workArea.y + dy);
      }

    public boolean isSeamless()
      {
        return seamless;
      }

    public Object[][] buildStatusTable()
      {
	return JwtClientBase.buildSessionArgs(settings.getConfigName(), sessionId);
      }

    /**
     * A null host name matches only when no IPADDRESS is set. Otherwise the host must equal
     * IPADDRESS exactly (case-sensitive) and the port must equal IPPORT, which defaults to 3389.
     */
    public boolean matchesAddress(String hostname, int port)
      {
	String adr = settings.get("IPADDRESS");
	if (hostname == null)
	  return adr == null;
	if (!hostname.equals(adr))
	  return false;
	if (port != settings.getInt("IPPORT", 3389))
	  return false;
	return true;
      }

    public boolean checkCertificate(JSSEWIC1 client)
      {
        // Each link of the chain settings, listener channel, handler may be absent; any missing
        // link answers false rather than throwing.
        RdpSettings2 s = settings;
	if (s == null)
	  return false;
	HobChannel redir = s.getListener();
	if (redir == null)
	  return false;
	TrueWindowsPeer handler = redir.getHandler();
	if (handler == null)
	  return false;
	return handler.isActiveClient(client);
      }

    public boolean sendCredentials(String userId, String domain)
      {
        RdpSettings2 s = settings;
	if (s == null)
	  return false;
	HobChannel prov = s.getListener();
	if (prov == null)
	  return false;

	// No question is asked when the domain is null, when drive mapping is "always", or when
	// mapDrive returns non-null. With "never" the request is refused. Otherwise the user is asked
	// yes/no with button 1 as default, and any answer other than index 0 refuses. getAutoMapDrive
	// must not return null, since equals is called on it.
	String autoMountDrv = s.getAutoMapDrive();
	if (domain == null || autoMountDrv.equals("always") ||
	    s.mapDrive(domain, null, null, true, 0) != null)
	  {
	    // nothing to ask
	  }
	else if (autoMountDrv.equals("never"))
	  return false;
	else
	  {
	    // ask the user whether the drive should be mapped
	    TreeContainer window = getActiveWindow();
	    StringBuffer msg = new StringBuffer();
	    RdpConstants.appendLines(RdpConstants.mountDriveQuestion, msg);
	    int r = window.getFactory().createFrameFromText
	      (window, 4, "HOBLink JWT", msg.toString(),
	       new String[] { RdpConstants.yesText, RdpConstants.noText }, 1).getCount();
	    if (r != 0)
	      return false;
	  }
	// An IOException while queuing the open turns into false; only a queued request returns true.
	try
	  {
	    prov.queueOpen(userId, domain);
	  }
	catch (IOException e)
	  {
	    return false;
	  }
	return true;
      }

    public boolean sendAuthentication(String pef, String montagePath, String ticket)
      {
        RdpSettings2 settings2 = settings;
	if (settings2 == null)
	  return false;
	HobChannel prov = settings2.getListener();
	if (prov == null)
	  return false;
	// true only when sendFileInfo returns normally; any other throwable is swallowed and gives
	// false, except ThreadDeath, which is rethrown so the thread can stop.
	try
	  {
	    prov.sendFileInfo(pef, montagePath, ticket, null);
	    return true;
	  }
	catch (Throwable e)
	  {
	    CoreUtils.rethrowIfThreadDeath(e);
	  }
	return false;
      }

    public boolean sendRequest(ActionCallback cb, Object req)
      {
        RdpSettings2 settings2 = settings;
	if (settings2 == null)
	  return false;
	HobChannel prov = settings2.getListener();
	if (prov == null)
	  return false;
	// Returns the channel's own answer; failures give false, with ThreadDeath rethrown as in
	// sendAuthentication.
	try
	  {
	    return prov.connect(cb, req);
	  }
	catch (Throwable e)
	  {
	    CoreUtils.rethrowIfThreadDeath(e);
	  }
	return false;
      }

    public void begin()
      {
	// With a running session this asks it to terminate and ignores an IOException, leaving cleanup
	// to the receiver thread. Before a session exists, the wizard is stopped and the session
	// finishes at once with status "CANCELED".
	if (rdpConnection != null)
	  {
	    try
	      {
		rdpConnection.terminate();
	      }
	    catch (IOException e)
	      {
	      }
	  }
	else
	  {
	    StartupWizard dc = dialogController;
	    if (dc != null)
	      dc.stop();
	    dialog = null;
	    dialogController = null;
	    finish("CANCELED");
	  }
      }

    public boolean isActive()
      {
	// launchSeamless returns false only when the listener accepted the seamless dispatch; then
	// this session is ended or canceled through begin and true is returned. In every other case it
	// stays alive and false is returned.
	if (!launchSeamless())
	  {
	    begin();
	    return true;
	  }
	return false;
      }

    public ProtocolLayer openChannel(SocketConnection sock, TriFunction ho) throws IOException
      {
	// The routing cookie is built from USERID and DOMAIN as they stand when the channel is opened,
	// so the constructor's split of user and domain has already been applied.
	RdpSettings2 settings = this.settings;
	return new ProtocolLayer
	  (sock, settings.getTraceLogger(),
	   RdpSettings.buildRoutingCookie(settings.getOrDefault("USERID", null),
					  settings.get("DOMAIN")), ho);
      }

    /**
     * Prefers the string list under connection/direct; only when that is absent does it split the
     * older comma-separated value. Returns a new, mutable Vector, empty when neither value exists.
     */
    static private Vector readDirectHistory(BaseRegistry registry, Node n)
      {
	Vector directHistory = new Vector();
	String[] old =
	  registry.getStringsAt(n, "connection/direct", "history");
	if (old == null)
	  {
	    // fall back to the older comma separated key
	    String directHistoryCompat =
	      registry.getStringAt(n, "connection", "directhistory", null);
	    if (directHistoryCompat != null)
	      old = CoreUtils.split(directHistoryCompat, ',');
	  }
	if (old != null)
	  CoreUtils.addAllTo(old, directHistory);
	return directHistory;
      }

    public void closeChannel(ProtocolLayer circuit, SocketConnection connection)
	throws ProtoException, CodedException, IOException,
	   CloneNotSupportedException
      {
        RdpSettings2 settings = this.settings;
	JwtClientBase listener = this.listener;
	boolean fullscreen = false;
	{
	  // Full screen is used only when TWPUREJAVA is not YES, the platform is Windows or beta
	  // testing is on, and the native call succeeds. The session size then becomes the dimensions
	  // it returns and feature 6 is set to 3; otherwise feature 6 is set to 2.
	  if (settings.equalsValue("STARTUPMODE", "seamless"))
            {
	      int[] dims = new int[2];
	      if (!settings.isYesOption("TWPUREJAVA") &&
		  (PlatformInfo.isWindows() || settings.isBetaTest()) &&
		  listener.callNative(listener.getFlags(), dims))
		{
		  settings.putInt("SESSIONWIDTH", dims[0]);
		  settings.putInt("SESSIONHEIGHT", dims[1]);
		  settings.setFeature(6, 3);
		  fullscreen = true;
		}
	      else
		settings.setFeature(6, 2);
              seamless = true;
            }
	}
        try
	  {
	    // TIMEOUT defaults to 90000; an IOException while setting it is ignored and the connection
	    // keeps its previous timeout.
	    connection.setTimeout(settings.getInt("TIMEOUT", 90000));
	  }
        catch (IOException ie)
	  {
	  }
	// A negative security mode code skips the negotiation check entirely.
	int negotiation = settings.getSecurityModeCode();
	if (negotiation >= 0)
	  RdpSession.checkNegotiation(circuit, negotiation);
	RdpSettings rdpSettings =
	  createSessionSettings(settings, circuit.isLicenceComplete());
	// The session window is placed relative to the wizard dialog while that is still visible,
	// otherwise relative to the parent window.
	BaseComponent frameWin = parentWindow;
	{
	  BaseComponent pf = dialog;
	  if (pf != null && pf.isVisible())
	    frameWin = pf;
	}
	RdpSession session;
	if (fullscreen)
	  session = new SessionWindow(this, settings, connection, circuit, parentWindow);
	else
	  session = new SessionWindow2(this, settings, connection, circuit, parentWindow, container, hostObject);
	// Channels are registered before devices are mapped, and both happen before drawRegion, so the
	// settings are complete when the session is drawn.
	configureSession(settings, rdpSettings, session, virtualChannels, this);
	mapDevices(settings, rdpSettings);

	Rectangle frameRect = new Rectangle(frameWin.getLocation(), frameWin.getSize());
	// If drawRegion throws, the session is disconnected and the exception propagates;
	// rdpConnection then stays unset and no receiver thread is started.
	boolean ok = false;
	try
	  {
	    session.drawRegion(rdpSettings, frameRect);
	    ok = true;
	  }
	finally
	  {
	    if (!ok)
	      session.disconnect();
	  }
	rdpConnection = session;

        {
	  StartupWizard dc = dialogController;
	  if (dc != null)
	    dc.stop();
          dialogController = null;
	  dialog = null;
        }
	// store the direct connection history, the socks server and the changed RDP options
	BaseRegistry registry = null;
	// The registry is opened with false here, unlike the true used for reading in the constructor,
	// and released with close rather than dispose.
	try
	  {
	    registry = settings.openConnection(false);
	    String configName = settings.getConfigName();
	    String directConnection = settings.get("_DIRECT_IP");
	    boolean needsCommit = false;
	    Node n = registry.openSubKey(registry.getRootKey(7), "config/" + configName);
	    // The address just used moves to the end of the history. Example: history [a, b, c] and
	    // connection b gives [a, c, b]; a new address is simply appended. The old comma-separated
	    // value is deleted so the fallback in readDirectHistory no longer applies.
	    if (directConnection != null)
	      {
		Vector directHistory = readDirectHistory(registry, n);
		int ix = directHistory.indexOf(directConnection);
		if (ix >= 0)
		  directHistory.removeElementAt(ix);
		directHistory.addElement(directConnection);
		registry.setStringsAt(n, "connection/direct", "history",
				    CoreUtils.toStringArray(directHistory));
		registry.deleteValue(n, "connection", "directhistory"); // delete the old key
		needsCommit = true;
	      }
	    {
	      String selWspsocks = settings.get("_WSPSOCKS_LIST_SEL");
	      // The proxy selection is written only when it differs from the stored value.
	      if (selWspsocks != null &&
		  !CoreUtils.stringEquals(selWspsocks, registry.getStringAt(n, "connection/wspsocks", "socksserver", null)))
		{
		  needsCommit = true;
		  registry.setStringAt(n, "connection/wspsocks", "socksserver", selWspsocks);
		}
	    }
	    {
	      Settings psetting = rdpOptions;
	      String[] optionKeys = defaultSettings;
	      Node nodeRdpOptions = null;
	      registry.getSubKey(n, "rdpoptions", 768);
	      for(int i = 0; i < optionKeys.length; i += 2)
		{
		  String opt = optionKeys[i];
		  if (settings.isOptionActive(opt))
		    {
		      // The comparison is against the snapshot taken before the cache restore and single
		      // sign-on, so a value that came from the cache but differs from the launch value is
		      // written again. The subkey is opened lazily on the first difference and closed once
		      // at the end.
		      String value = settings.getOrDefault(opt, optionKeys[i + 1]);
		      String oldValue = psetting.get(opt);
		      if (value == null)
			value = "";
		      boolean differ;
		      // user id and domain are compared case sensitive
		      if (i >= 4)
			differ = !value.equalsIgnoreCase(oldValue);
		      else
			differ = !value.equals(oldValue);
		      if (differ)
			{
			  if (nodeRdpOptions == null)
			    {
			      nodeRdpOptions = registry.openSubKey(n, "rdpoptions");
			    }
			  registry.setString(nodeRdpOptions, opt, value);
			  needsCommit = true;
			}
		    }
		}
	      if (nodeRdpOptions != null)
		registry.closeKey(nodeRdpOptions);
	    }
	    registry.closeKey(n);
	    // Flushed only when at least one value was written.
	    if (needsCommit)
	      registry.flush();
	  }
	catch (RegistryAccessException r)
	  {
	  }
	catch (Exception e)
	  {
	    settings.reportErrorWithCause("failed to write RDP options cache", e);
	  }
	finally
	  {
	    if (registry != null)
	      registry.close();
	  }
	// The session is started before its receiver thread, which then runs run() on this object
	// under a name that contains the configuration name.
	session.start();
	new Thread(this, "RDP receiver (" + settings.getConfigName() + ")").start();
      }
    
    public void end()
      {
	setState(1, null);
      }
    
    private boolean launchSeamless()
      {
        RdpSettings2 settings = this.settings;
	JwtClientBase li = this.listener;

	setState(2, null);

	// A WSP connection type forces TWSINGLESERVER. In single-server mode without _applicationname,
	// PUBAPPNAME is used, and an Error is thrown when neither is set. When the listener's
	// dispatchEvent returns true, false is returned so isActive ends this session.
	if (settings.equalsValue("STARTUPMODE", "seamless"))
	  {
	    if (ConnectionManager.isWspConnType(settings))
	      settings.putBoolean("TWSINGLESERVER", true);
	    
	    String appname = settings.get("_applicationname");
	    if (settings.isYesOption("TWSINGLESERVER") && appname == null)
	      {
		appname = settings.get("PUBAPPNAME");
		if (appname == null)
		  throw new Error("True windows single server, no start application");
	      }
            if (li.dispatchEvent(settings.get("IPADDRESS"), settings.getInt("IPPORT", 3389), appname,
				       settings.get("_applicationparam")))
	      return false;
	  }
	return true;
      }

    public void run()
      {
	MeteringClient mc = null;
	RdpSettings2 settings = this.settings;
	RdpSession rdpConnection = this.rdpConnection;
	// status stays "ERROR" unless processEvents returns normally or a CodedException carries code
	// 0; finally reports it with state 5 and passes it to finish.
	String status = "ERROR";
	try
	  {
	    setState(3, "NORMAL");
	    setState(4, "NORMAL");
	    {
	      String meteringHost = settings.get("METERINGIP");
	      if (meteringHost != null)
		{
		  int port = settings.getInt("METERINGPORT", 13270);
		  int protocol;
		  // METERINGTYPE "tcp" selects protocol 8, "both" selects 12, and anything else selects 4;
		  // the port defaults to 13270.
		  if (settings.equalsValue("METERINGTYPE", "tcp"))
		    protocol = 8;
		  else if (settings.equalsValue("METERINGTYPE", "both"))
		    protocol = 12;
		  else
		    protocol = 4;
			
		  String user = System.getProperty("user.name");
		  String name = "JWT User";
		  if (user != null)
		    name = user + " (JWT User)";
		  // A failure to start metering is only reported; the session still processes events
		  // without it.
		  try
		    {
		      mc = MeteringClient.create(meteringHost, port, name, null, null, protocol);
		      mc.adjustRequest(15, true);
		    }
		  catch (Exception r)
		    {
		      settings.reportErrorWithCause("Unable to start metering client", r);
		    }
		}
	    }
	    rdpConnection.processEvents();
	    status = "NORMAL";
	  }
	catch (CodedException c)
	  {
	    // A non-fatal coded exception is handed back to the session through onErrorFlags; a fatal
	    // one ends the thread without further reporting. The return still runs the finally block.
	    if (c.getCode() == 0)
	      status = "NORMAL";
	    if (!c.isFatal())
	      rdpConnection.onErrorFlags(c.getCode(), new Integer(c.getSubcode()), c.getDetail(), 0);
	    return;
	  }
	catch (Throwable e)
	  {
	    // ThreadDeath is rethrown; any other failure is printed and reported as fatal with
	    // "RDP_UNEXPECTED" and code 8194.
	    CoreUtils.rethrowIfThreadDeath(e);
	    e.printStackTrace();

	    rdpConnection.reportFatalError(new String[] { RdpConstants.internalErrorText },
		"RDP_UNEXPECTED", 8194, e);
	    return;
	  }
	finally
	  {
	    setState(5, status);

	    // The metering client is told to stop and woken so it can notice the stop request.
	    if (mc != null)
	      {
		mc.adjustRequest(15, false);
		mc.stopRequested = true;
		mc.wakeUp();
	      }
		
	    try
	      {
		rdpConnection.disconnect();
	      }
	    catch (IOException e)
	      {
	      }
	    // With SHUTDOWN set, the listener is asked to shut down; the listener is read afresh
	    // because finish may already have dropped it.
	    if (settings.isYesOption("SHUTDOWN")) 
	      {
		JwtClientBase li = this.listener;
		if (li != null)
		  li.requestShutdown();
	      }
	    // Clearing the reference here means getActiveWindow and close no longer reach the ended
	    // session.
	    this.rdpConnection = null;
	    finish(status);
	  }
      }

    private void finish(String status)
      {
	// The listener is dropped only after state 6 is reported, because setState needs it; after
	// this, every later setState call does nothing.
	RdpSettings2 settings = this.settings;
	if (settings != null)
	  settings.dispose();
	setState(6, status);
	listener = null;
      }

    public void dispose()
      {
	close(false);
      }

    /**
     * dispose always passes false; the flag is handed to the session's setCloseAllowed, and an
     * IOException from it is ignored.
     */
    synchronized void close(boolean synchronous)
      {
	if (dialogController != null)
	  dialogController.close();
	if (rdpConnection != null)
	  {
	    try
	      {
		rdpConnection.setCloseAllowed(synchronous);
	      }
	    catch (IOException i)
	      {
	      }
	  }
      }

    // "^...+" and "^...*" mark obfuscated passwords
    static String decodeSecret(String secret)
      {
	// Strings shorter than two characters, or not starting with '^', are returned unchanged, as is
	// any '^' string whose last character is neither '+' nor '*'.
	if (secret == null || secret.length() < 2)
	  return secret;
	if (secret.charAt(0) != '^')
	  return secret;
	int len = secret.length();
	char c = secret.charAt(len - 1);
	if (c == '+')
	  {
	    try
	      {
		// The text between the markers is hex-decoded and each byte is XORed with xorKey,
		// repeating the key from its start. Invalid hex returns null, which launch treats as
		// leaving PASSWORD unchanged.
		byte[] sc = CoreUtils.hexToBytes(secret.substring(1, len - 1));
		byte[] key = xorKey;
		int keyLen = xorKey.length;
		for(int i = 0; i < sc.length; i++)
		  sc[i] ^= key[i % keyLen];
		return new String(sc);
	      }
	    catch (IllegalArgumentException e)
	      {
	      }
	    return null;
	  }
	else if (c == '*')
	  {
	    // The body's bytes form two halves of length n/2. Each '$' in the first half decrements
	    // the byte at the same position in the second half, which is then XORed with keybase
	    // repeated every three bytes. Example: a 10-byte body has halves 0-4 and 5-9; a '$' at 2
	    // decrements byte 7, which is XORed with keybase[(7 - 5) % 3] = keybase[2]. The bytes are
	    // converted back with the platform default charset.
	    byte[] sc = secret.substring(1, len - 1).getBytes();
	    byte[] keybase = new byte[] { 'K', 'E', 'Y' };
	    for(int i = 0; i < sc.length / 2; i++)
	      {
		if (sc[i] == '$')
		  sc[i + sc.length / 2]--;
	      }
	    for(int i = sc.length / 2; i < sc.length; i++)
	      sc[i] ^= keybase[(i - sc.length / 2) % 3];
	    return new String(sc);
	  }
	return secret;
      }

    private static final byte[] xorKey = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
    
    public static void launch
      (InputStream rdpFile, String nameDefault, Hashtable overrides, JwtClientBase listener, Object nativeSession,
       TreeComponent parent, Container parentContainer, Object parentWS, NamedChannel[] virtualChannels)
	throws IOException, ParseException
      {
        // Keys from the pre-expert settings, the RDP file, the overrides and the post-expert
        // settings are merged in that order. Override keys are upper-cased through toString, so an
        // override "userid" replaces a file value "USERID".
        java.lang.System.gc();

	String config = RdpConstants.getDataDirectory();
	String name = nameDefault;
	hob.rdpsound.RdpSettings rdpFileSettings = rdpFile != null ? new hob.rdpsound.RdpSettings(rdpFile, hob.rdpsound.RdpSettings.getDefaultValues()) : null;
	Hashtable map = new Hashtable();
	// later sources override earlier ones
	{
	  Settings opt = listener.getPreExperts();
	  if (opt != null)
	    opt.copyTo(map);
	}
	{
	  if (rdpFileSettings != null)
	    rdpFileSettings.populate(map);
	}
	{
	  if (overrides != null)
	    for(Enumeration e = overrides.keys(); e.hasMoreElements(); )
	      {
		Object value = e.nextElement();
		map.put(value.toString().toUpperCase(), overrides.get(value));
	      }
	}
	{
	  Settings opt = listener.getPostExperts();
	  if (opt != null)
	    opt.copyTo(map);
	}
	// Without a given name, DISPLAYEDNAME from the merged map is used, and "noname" when that is
	// also absent.
	if (nameDefault == null)
	  {
	    name = (String)map.get("DISPLAYEDNAME");
	    if (name == null)
	      name = "noname";
	  }

	File configDir = new File(config);
	configDir.mkdirs();
	// The last argument is true when the session is embedded in a parent container.
	RdpSettings2 settings = new RdpSettings2(map, config, listener.getBaseUrl(), listener, name, parentContainer != null);

	String pass = decodeSecret(settings.get("PASSWORD"));
	if (pass != null)
	  settings.put("PASSWORD", pass);
	// The constructor does all the work; the new instance stays reachable through the wizard and
	// listener rather than through a returned reference.
	new RdpSession2(parent, settings, listener, nativeSession, parentContainer, parentWS, virtualChannels);
      }
    
    static RdpSettings createSessionSettings(RdpSettings2 settings, boolean inFileNoDialog)
      {
	c_winjni winJni = settings.getWinJni();

	// SESSIONWIDTH falls back to WIDTH and then to 800, and the height likewise to HEIGHT and 600.
	int width = settings.getInt("SESSIONWIDTH", settings.getInt("WIDTH", 800));
	int height = settings.getInt("SESSIONHEIGHT", settings.getInt("HEIGHT", 600));
	int cd = settings.getInt("COLORDEPTH", 0);
	// Depth 0 means the screen's depth, with 24 promoted to 32. Any depth outside 8, 15, 16, 24
	// and 32 becomes 32, so COLORDEPTH 12 gives 32, while an explicit 24 stays 24.
	if (cd == 0)
	  {
	    cd = Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
	    if (cd == 24)
	      cd = 32;
	  }
	switch(cd)
	  {
	  case 8: case 15: case 16: case 24: case 32:
	    break;
	  default:
	    cd = 32;
	    break;
	  }
	String clientName = settings.getClientName();
	RdpSettings rdsettings = new RdpSettings
	  (width, height, cd, clientName, settings.getConfigName());
	settings.writeTrafficComment("sessionsize", width + "x" + height);
	settings.writeTrafficComment("colordepth", String.valueOf(cd));
	applyConnectionSettings(settings, rdsettings, false, inFileNoDialog);

	// The local host's address is passed to setGatewayDomain; when it cannot be resolved the value
	// is left unset.
	try
	  {
	    rdsettings.setGatewayDomain
	      (InetAddress.getLocalHost().getHostAddress());
	  }
	catch (UnknownHostException e)
	  {
	  }
	// The fixed option flags are set first, so COMPRESSION set to NO can then clear bit 128 from
	// them.
	rdsettings.addOptionFlags(419);
	boolean compression = !settings.isNoOption("COMPRESSION");
	if (!compression)
	  rdsettings.removeOptionFlags(128);
	settings.writeTrafficComment("compression", String.valueOf(compression));
	rdsettings.setExtendedFlags(0);
	// performance flags
	if (settings.isNoOption("ALLOWTHEMES"))
	  rdsettings.addExtendedFlags(8);
	if (settings.isNoOption("ALLOWBACKGROUND"))
	  rdsettings.addExtendedFlags(1);
	if (settings.isNoOption("ALLOWMENUANIM"))
	  rdsettings.addExtendedFlags(4);
	if (settings.isNoOption("ALLOWSHOWCONTENT"))
	  rdsettings.addExtendedFlags(2);
	if (settings.isNoOption("ALLOWCURSORSHADOW"))
	  rdsettings.addExtendedFlags(32);
	if (settings.isNoOption("ALLOWCURSORBLINKING"))
	  rdsettings.addExtendedFlags(64);
	if (settings.isYesOption("ALLOWFONTSMOOTHING"))
	  rdsettings.addExtendedFlags(128);
	if (settings.isYesOption("ALLOWDESKTOPCOMPOSITION"))
	  rdsettings.addExtendedFlags(256);
	// COLORREDUCTION alone feeds setReconnectRequested, and setAutoLogon needs both COLORREDUCTION
	// and COLORSUBSAMPLING.
	boolean subSampling = settings.isYesOption("COLORREDUCTION");
	rdsettings.setReconnectRequested(subSampling);
	rdsettings.setAutoLogon(subSampling && settings.isYesOption("COLORSUBSAMPLING"));

	rdsettings.setSessionMode(settings.getIntInRange("RDPNETWORKCONNTYPE", 0, 0, 6));
	  
	// CONSOLESESSION set to YES requests 0; otherwise -1 is passed.
	int sessionNumber = -1;
	if (settings.isYesOption("CONSOLESESSION"))
	  sessionNumber = 0;
	rdsettings.setRequestedProtocol(sessionNumber);

	// A disk cache is set up only for a positive HARDDISKCACHESIZE. Its directory is
	// DISKCACHEPATH, or the home directory, with variables expanded, and the file name pattern
	// "cache%1;.bmc" is passed through unchanged.
	if (settings.hasValue("HARDDISKCACHESIZE"))
	  {
	    int d = settings.getInt("HARDDISKCACHESIZE", 0);
	    if (d > 0)
	      {
		String diskCachePath = PlatformInfo.expandVariables
		  (settings.getOrDefault("DISKCACHEPATH", settings.getHomeDir()),
		   settings.getPlatformHandle());
		File diskCacheFile = new File(diskCachePath, "cache%1;.bmc");
		String inip = diskCacheFile.getPath();
		PersistentCacheFactory pcf =
		  new PersistentCacheFactory(d, inip, settings.isTracing());
		rdsettings.setCertificateHandler(pcf);
		settings.writeTrafficComment("diskcachesize", String.valueOf(d));
	      }
	  }
	{
	  // MEMORYCACHESIZE defaults to 8000, and the three cache sizes default to -1 when unset.
	  int mem0 = settings.getInt("MEMORYCACHESIZE", 8000);
	  rdsettings.setDisplay
	    (mem0,
	     settings.getInt("CACHE0SIZE", -1),
	     settings.getInt("CACHE1SIZE", -1),
	     settings.getInt("CACHE2SIZE", -1));
	  rdsettings.setUseMultimon(settings.isYesOption("CACHEIMMEDIATELY"));
	  rdsettings.setNlaDisabled(settings.isYesOption("RESETBITMAPCACHE"));
	  settings.writeTrafficComment("memorycachesize", String.valueOf(mem0));
	}
	{
	  int d = settings.getInt("OFFSCREENCACHESIZE", 2560);
	  rdsettings.setMaxBitmapWidth(d);
	  settings.writeTrafficComment("offscreencachesize", String.valueOf(d));
	}
	{
	  int d = settings.getInt("NINEGRIDCACHESIZE", 2560);
	  rdsettings.setMaxBitmapHeight(d);
	  settings.writeTrafficComment("ninegridcachesize", String.valueOf(d));
	}

	// client version depends on the local operating system
	int cb = -16711680;
	// The checks run from the newest system down, so the first match wins; outside Windows the
	// initial value is kept.
	if (PlatformInfo.isWindows())
	  {
	    if (PlatformInfo.isWinVistaOrLater())
	      cb = 67174400;
	    else if (PlatformInfo.isWin2003())
	      cb = 67174400;
	    else if (PlatformInfo.isWinXp())
	      cb = 50397184;
	    else if (PlatformInfo.isWin2000())
	      cb = 50397184;
	    else if (PlatformInfo.isWinNt())
	      cb = 33619968;
	    else if (PlatformInfo.isWin9x())
	      cb = 16842752;
	  }
	rdsettings.setClientCapabilities(cb, 0);
	boolean beta = settings.isBetaTest();
	rdsettings.setClientBuild(beta ? 7601 : 6000);
	String computerName = settings.getComputerName();
	byte[] mcv = buildClientInfo(computerName);
	// Without an explicit COMPUTERNAME, a LicenseStore is installed as event handler and the
	// hardware id is derived from the basic client info.
	if (!settings.hasValue("COMPUTERNAME"))
	  {
	    LicenseStore licenseStore = new LicenseStore(settings);
	    rdsettings.setEventHandler(licenseStore);
	    mcv = LicenseStore.clientHardwareId(settings, mcv);
	  }
	rdsettings.setHardwareId(mcv,
	    PlatformInfo.isWindows() ? 0x100 : 0xff00, computerName);

	  TimeZoneInfo rdptimezone = null;
	  {
	    // The native time zone is preferred. Otherwise TIMEZONEOFFSET, limited to -720..720, is
	    // used, and without it the calendar's zone plus daylight offset. Example: zone 3600000 ms
	    // plus DST 3600000 ms gives 120 minutes, so the bias is -120.
	    if (winJni != null)
	      {
		try
		  {
		    byte[] tz = winJni.getTimeZoneInfo();
		    rdptimezone = TimeZoneInfo.parse(tz, 0, tz.length);
		  }
		catch (Exception e)
		  {
		    settings.reportErrorWithCause("Failed to get timezone information", e);
		  }
	      }
	    if (rdptimezone == null)
	      {
		int minutesGmt = settings.getIntInRange("TIMEZONEOFFSET", Integer.MAX_VALUE, -720, 720);
		if (minutesGmt == Integer.MAX_VALUE)
		  {
		    Calendar cal = Calendar.getInstance();
		    int dst = cal.get(Calendar.DST_OFFSET);
		    minutesGmt = (dst + cal.get(Calendar.ZONE_OFFSET)) / 60000;
		  }
	      rdptimezone = new TimeZoneInfo();
	      rdptimezone.setBias(-minutesGmt);
	      }
	  }
	rdsettings.setTimeZone(rdptimezone);

	// RDPFRAMEMARKER defaults to the beta-test flag, and the bitmap cache level is always 3.
	rdsettings.setSecurityEnabled(settings.getInt("KEEPALIVEINTERVAL", 0) > 0);
	rdsettings.setRedirectClipboard(!settings.isNoOption("RDPNINEGRID"));
	rdsettings.setBitmapCacheLevel(3);
	rdsettings.setRedirectDrives(settings.getBoolean("RDPFRAMEMARKER", beta));

	return rdsettings;
      }

    static void applyConnectionSettings(RdpSettings2 settings, RdpSettings rdpsettings, boolean fromActiveX, boolean inFileNoDialog)
      {
	rdpsettings.setUsername(settings.get("USERID"));
	rdpsettings.setPassword(settings.get("PASSWORD"));
	rdpsettings.setDomain(settings.get("DOMAIN"));
	// twSingle is true only in TWSINGLESERVER mode without APPNAME; encryption is then always off,
	// and otherwise needs fromActiveX or AUTOLOGON.
	boolean twSingle = settings.isYesOption("TWSINGLESERVER") &&
			   !settings.hasValue("APPNAME");
	boolean single = !twSingle; 
	rdpsettings.setEncryption(single &&
	  (fromActiveX ||
	   settings.isYesOption("AUTOLOGON")));

	String app         = settings.get("APPNAME");
	String workingDir  = settings.get("WORKINGDIR");

	rdpsettings.setGateway(app, workingDir);

	// Sound is enabled only for WSP connections whose SSLDUMMY is not YES.
	if (ConnectionManager.isWspConnType(settings))
	  if (!settings.isYesOption("SSLDUMMY"))
	    rdpsettings.setSound(true);

	rdpsettings.setBitmapCache
	  (shouldRedirectSession(settings, inFileNoDialog));
      }

    static boolean shouldRedirectSession(RdpSettings2 settings, boolean inFileNoDialog)
      {
	// A reconnect count of exactly 1 always answers false. WSP connections answer false unless
	// inFileNoDialog is set. Otherwise MSSESSIONREDIRECTION decides, defaulting to true only when
	// no authentication session is pending.
	if (settings.getReconnectCount() == 1)
	  return false;

	boolean noAutoSession =
	 settings.peekAuthSession() == null;

	if (ConnectionManager.isWspConnType(settings) && !inFileNoDialog)
	  return false;

	return settings.getBoolean("MSSESSIONREDIRECTION", noAutoSession);
      }
    
    static void configureSession(RdpSettings2 settings, RdpSettings rdpsettings, RdpSession session, NamedChannel[] virtualChannels, RdpSession2 parentInstance)
      {
	// ENVMENTVARIABLES: "-name" deletes, "+name=value" appends, "!name=value" overwrites,
	// "name=value" only sets an undefined variable
	c_winjni winJni = settings.getWinJni();
	String opt = settings.get("ENVMENTVARIABLES");
	if (opt != null && winJni != null)
	  {
	    // Tokens are split on commas, so values cannot contain one. Names are trimmed but values
	    // are not. A token without '=' is used only when it starts with '-'. Example: "+PATH=x"
	    // with PATH "a" becomes "a" + path separator + "x", and is skipped when PATH already ends
	    // with "x".
	    StringTokenizer toks = new StringTokenizer(opt, ",");
	    while(toks.hasMoreElements())
	      {
		String tok = toks.nextToken();
		int ix = tok.indexOf("=");
		if (ix < 0)
		  {
		    tok = tok.trim();
		    if (tok.startsWith("-"))
		      {
			String name = tok.substring(1);
			if (!winJni.setEnvironmentValue(name, null))
			  settings.reportError("Deleting environment value " + name + " failed");
		      }
		    continue;
		  }
		String name = tok.substring(0, ix).trim(), value = tok.substring(ix + 1);
		if (name.startsWith("+"))
		  {
		    name = name.substring(1);
		    String nval = winJni.getEnvironmentValue(name);
		    if (nval != null)
		      {
			if (nval.endsWith(value))
			  continue;
			nval = nval + System.getProperty("path.separator", ";") + value;
			value = nval;
		      }
		  }
		else if (name.startsWith("!"))
		  name = name.substring(1);
		else if (winJni.getEnvironmentValue(name) != null)
		  continue;
		if (!winJni.setEnvironmentValue(name, value))
		  settings.reportError("Setting environment value " + name + " to " +
				       value + " failed");
	      }
	  }

	// Built-in channels come first: device, audio input, clipboard and sound, with flag 524288 set
	// when no sound channel exists. The two channels from HobChannel and Hob2Channel are added
	// only together. Caller-supplied channels follow, then add-ins, which are skipped when their
	// name is already taken.
	DeviceChannel mounter =
	  DeviceChannel.create(settings, session);
	if (mounter != null)
	  rdpsettings.addChannel(mounter);

	boolean audioIn = settings.equalsValue("AUDIODEVIN", "rdpsound");
	if (audioIn)
          {
            DynamicVirtualChannel rdpSound =
              DynamicVirtualChannel.create(settings);
	    if (rdpSound != null)
	      {
		if (audioIn)
		  {
		    rdpSound.register("AUDIO_INPUT", parentInstance);
		    rdpsettings.addOptionFlags(2097152);
		  }
		rdpsettings.addChannel(rdpSound);
	      }
          }

	ClipboardChannel cb =
	  ClipboardChannel.create(settings);
	if (cb != null)
	  rdpsettings.addChannel(cb);

	RdpSoundChannel rdpsoundChannel =
	  RdpSoundChannel.create
	  (settings);
        if (rdpsoundChannel != null)
	  rdpsettings.addChannel(rdpsoundChannel);
	else
	  rdpsettings.addOptionFlags(524288);
	{
	  HobChannel l = HobChannel.create
	    (settings, session);
	  if (l != null)
	    {
	      Hob2Channel t = Hob2Channel.create
		(settings, l, session);
	      if (t != null)
		{
		  rdpsettings.addChannel(l);
		  rdpsettings.addChannel(t);
		}
	    }
	}
	if (virtualChannels != null)
	  for (int i = 0; i < virtualChannels.length; i++)
	    rdpsettings.addChannel(virtualChannels[i]);
	{
	  Vector vcNames2 = new Vector(); // libraries
	  Vector vcNames = new Vector(); // classes
	  // 1. add-ins registered in the registry
	  if (settings.isYesOption("VCREADREG"))
	    {
	      BaseRegistry registry = null;
	      try
		  {
		    registry = settings.openTransport(true);
		    Node n = registry.openSubKey(registry.getRootKey(2),
						"Software/Microsoft/Terminal Server Client/Default/AddIns");
		    String[] vcs = registry.listSubKeys(n);
		    if (vcs != null)
		      {
			for(int i = 0; i < vcs.length; i++)
			  {
			    String name = registry.getStringAt(n, vcs[i], "Name", "");
			    if (name.length() > 0)
			      vcNames2.addElement(name);
			  }
		      }
		    registry.closeKey(n);
		  }
	      catch (RegistryAccessException r)
		  {
		  }
	      catch (Exception e)
		  {
		    settings.reportErrorWithCause("failed to read virtual channels from registry", e);
		  }
	      finally
		  {
		    if (registry != null)
		      registry.dispose();
		  }
            }
	  // 2. VCFILENAMES
	  String vcnames = settings.get("VCFILENAMES");
	  if (vcnames != null)
	    {
	      StringTokenizer toks = new StringTokenizer(vcnames, ",");
	      while(toks.hasMoreTokens())
		{
		  // A ".class" suffix marks a class name, with the suffix removed, so "a.b.Vc.class"
		  // becomes "a.b.Vc"; any other entry is treated as a native library name.
		  String tok = toks.nextToken().trim();
		  if (tok.endsWith(".class"))
		    vcNames.addElement(tok.substring(0, tok.length() - 6));
		  else
		    vcNames2.addElement(tok);
		}
	    }
	  // 3. VCWEBLIBS, loaded from the web server
	  if (settings.hasBaseUrl())
	    {
	      String incl = settings.get("VCWEBLIBS");
	      if (incl != null)
		{
		  StringTokenizer toks = new StringTokenizer(incl, ",");
		  WebResourceManager fetch = settings.getResourceLoader();
		  try
		    {
		      fetch.loadXml("user.xml");
		    }
		  catch (Exception e)
		    {
		      settings.reportErrorWithCause("Could not load web resource user.xml", e);
		    }
		  while(toks.hasMoreTokens())
		    {
		      String tok = toks.nextToken().trim();
		      String vc = fetch.installLibrary(tok, true);
		      if (vc == null)
			continue;
		      if (vc.endsWith(".class"))
			vcNames.addElement(vc.substring(0, vc.length() - 6));
		      else
			vcNames2.addElement(vc);
		    }
		}
	    }
	  // 4. native channel libraries
	  for(int i = 0; i < vcNames2.size(); i++)
	    {
	      c_libmsvcapi lib = c_libmsvcapi.open(settings, (String)vcNames2.elementAt(i));
	      if (lib == null)
		continue;
	      int vcs = lib.getChannelCount();
	      // If any channel name of a library is already registered, vcs is set to -1 as a marker,
	      // the whole library is closed and none of its channels is added.
	      for(int j = 0; j < vcs; j++)
		{
		  // check for collision
		  if (rdpsettings.hasChannel(lib.getChannelName(j)))
		    {
		      vcs = -1;
		      break;
		    }
		}
	      if (vcs < 0)
		{
		  lib.close();
		  continue;
		}
	      for(int j = 0; j < vcs; j++)
		  rdpsettings.addChannel(lib.getChannel(j));
      
	    }
	  // 5. channel classes
	  if (vcNames.size() > 0)
	    {
	      // Each class needs a public no-argument constructor and must be a NamedChannel. It
	      // receives the settings whose keys start with "VCOPT." plus its upper-cased channel name
	      // plus "."; channel "myvc" gets the keys beginning "VCOPT.MYVC." with their full names.
	      // Load errors are reported per class without stopping the loop.
	      String[] keys = settings.keys();
	      for(int i = 0; i < vcNames.size(); i++)
		{
		  String className = (String)vcNames.elementAt(i);
		  try
		      {

			Class clazz = Class.forName(className);
			if (!NamedChannel.class.isAssignableFrom(clazz))
			  {
			    settings.reportError("virtual channel class " + className +
						 " is no subclass of hob.rdp.ca_virtualchannel");
			    continue;
			  }
			NamedChannel vc = (NamedChannel)clazz.newInstance();
			String name = vc.getChannelName();
			if (rdpsettings.hasChannel(name))
			  {
			    settings.reportError("the virtual channel name '" +
						 name + "' of class " + className + " is already in use");
			    continue;
			  }
			String prefix = "VCOPT." + name.toUpperCase() + ".";
			Hashtable table = new Hashtable();
			for(int j = 0; j < keys.length; j++)
			  {
			    String key = keys[j];
			    if (key.startsWith(prefix))
			      table.put(key, settings.getOrDefault(key, ""));
			  }
			vc.configure(table);			
			rdpsettings.addChannel(vc);
		      }
		  catch (ClassNotFoundException e)
		      {
			settings.reportErrorWithCause("virtual channel class " + className + " not found", e);
		      }
		  catch (Throwable e)
		      {
			CoreUtils.rethrowIfThreadDeath(e);
			settings.reportErrorWithCause("virtual channel class " + className + " not loaded", e);
		      }
		}
	    }
	}

      }

    private static String validateRedirector(String value)
      {
	// Only the exact lower-case values are accepted, so callers lower-case the value first;
	// anything else gives null.
	if (value.equals("hob") || value.equals("ms"))
	  return value;
	return null;
      }

    private static boolean updatePathOption(PropertyMap opt, String key, EnvironmentSource h)
      {
	String s = opt.get(key);
	if (s == null)
	  return false;
	// The result is compared by reference, so the option is rewritten only when expandVariables
	// returns a different string instance.
	String ne = PlatformInfo.expandVariables(s, h);
	if (ne == s)
	  return false;
	opt.put(key, ne);
	return true;
      }

    /**
     * Expands variables in six path-like options of a device; the device type does not change
     * which keys are handled.
     */
    private static void translatePrinterOptions(int type, PropertyMap opt, EnvironmentSource h)
      {
	updatePathOption(opt, "NAME", h);
	updatePathOption(opt, "LOCALNAME", h);
	updatePathOption(opt, "DEFAULTPRINTER", h);
	updatePathOption(opt, "DRIVER", h);
	updatePathOption(opt, "PORT", h);
	updatePathOption(opt, "LOCALPATH", h);
      }

    static void mapDevices(RdpSettings2 settings, RdpSettings session)
      {
	// DEVICELIST consists of "[type...]" sections, separated by commas; quoted text is skipped
	String list = settings.getOrDefault("DEVICELIST", "");
	int len = list.length();
	Vector parts = new Vector();
	// qcnt counts quotes, so brackets after an odd number of quotes are ignored. jx marks an open
	// '[' and px the start of plain text after ']'. Text before the first '[' is never collected,
	// because px starts at -1. Example: "[prt],name=x,[drv],localpath=C:" yields "[prt]",
	// ",name=x,", "[drv]" and ",localpath=C:".
	int qcnt = 0;
	int jx = -1;
	int px = -1;
	for(int i = 0; i < len; i++)
	  {
	    char iChar = list.charAt(i);
	    if (iChar == '"')
	      qcnt++;
	    else if ((qcnt & 1) == 0)
	      {
		if (iChar == '[')
		  {
		    if (jx < 0)
		      {
			if (px >= 0)
			  parts.addElement(list.substring(px, i));
			jx = i;
			px = -1;
		      }
		    continue;
		  }
		if (iChar == ']')
		  {
		    if (px < 0)
		      {
			parts.addElement(list.substring(jx, i + 1));
			jx = -1;
			px = i + 1;
		      }
		    continue;
		  }
	      }
	  }
	if (px >= 0)
	  parts.addElement(list.substring(px, len));
	// Every part is split again on commas, so a header stays whole only when its brackets contain
	// no comma.
	Vector inner = new Vector();
	for(int i = 0; i < parts.size(); i++)
	  CoreUtils.splitInto((String)parts.elementAt(i), ',', inner);

	int dev = -1;
	PropertyMap devOpts = null;
	String rd = null;
	EnvironmentSource handle = settings.getPlatformHandle();
	{
	  // DEFAULTPRINTER, with variables expanded, is set as the name override before any device is
	  // opened; mapSystemPrinters may set it again later.
	  String define = settings.get("DEFAULTPRINTER");
	  if (define != null)
	    settings.setNameOverride(PlatformInfo.expandVariables(define, handle));
	}
	int len2 = inner.size();
	for(int i = 0; i < len2; i++)
	  {
	    String item = (String)inner.elementAt(i);
	    item = item.trim();
	    if (item.length() == 0)
	      continue;
	    if (item.startsWith("[") && item.endsWith("]"))
	      {
		// A header first opens the device collected so far, using its explicit redirector or the
		// default from getRedirectorName, then starts a new one.
		if (dev != -1)
		  {
		    translatePrinterOptions(dev, devOpts, handle);
		    settings.openProvider(dev, devOpts, rd != null ? rd : getRedirectorName(dev, settings), 0);
		  }
		dev = -1;
		rd = null;
		// The three characters after '[' choose the type. An unknown type keeps dev at -1, so its
		// options are collected but never opened; a header shorter than five characters leaves the
		// previous map in use without opening it again.
		if (item.length() >= 5)
		  {
		    devOpts = new PropertyMap(8);
		    String devType = item.substring(1, 4).toLowerCase();
		    if (devType.equals("prt"))
		      dev = 0;
		    else if (devType.equals("com"))
		      dev = 1;
		    else if (devType.equals("lpr"))
		      dev = 2;
		    else if (devType.equals("pcl"))
		      dev = 3;
		    else if (devType.equals("ipp"))
		      dev = 4;
		    else if (devType.equals("drv"))
		      dev = 5;
		    else if (devType.equals("par"))
		      dev = 6;
		  }
		continue;
	      }
	    if (devOpts != null)
	      {
		// Option lines before the first header, and lines without '=', are ignored. Keys are
		// upper-cased while values keep their case and spacing.
		int ei = item.indexOf('=');
		if (ei < 0)
		  continue;
		String key = item.substring(0, ei).toUpperCase();
		String value = item.substring(ei + 1);
		if (key.equals("REDIRECTOR"))
		  {
		    if ((value = value.trim()).length() == 0)
		      continue;
		    value = value.toLowerCase();
		    if ((rd = validateRedirector(value)) == null)
		      continue;
		  }
		else if (key.equals("TYPE"))
		  {
		    value = value.trim();
		    // TYPE is stored only for printers. For com, drv and par it picks the redirector
		    // unless one was already set, and an invalid value is skipped; other devices ignore
		    // it.
		    switch (dev)
		      {
		      case 0:
			devOpts.put("TYPE", value);
			break;
		      case 1:
		      case 5:
		      case 6:
			// the type selects the redirector unless one was given explicitly
			if (rd != null || value.length() == 0)
			  break;
			value = value.toLowerCase();
			if ((rd = validateRedirector(value)) == null)
			  continue;
			break;
		      }
		  }
		else
		  {
		    devOpts.put(key, value);
		  }
	      }
	    continue;
	  }
	// The last collected device is opened here, since no later header triggers it.
	if (dev != -1)
	  {
	    translatePrinterOptions(dev, devOpts, handle);
	    settings.openProvider(dev, devOpts, rd != null ? rd : getRedirectorName(dev, settings), 0);
	  }
	// The smart card provider, type 7 with "ms", is opened only when the native library loads and
	// returns a non-negative handle; client build 4033 is set when bit 0 of the returned state is
	// clear.
	if (settings.isYesOption("SMARTCARD") && NativeLDM.load(settings) != null)
	  {
	    int[] state = new int[1];
	    int fh = NativeLDM.NativeGetSmartCardID(state);
	    if (fh >= 0)
	      {
		if ((state[0] & 1) == 0)
		  session.setClientBuild(4033);
		NativeLDM.NativeSmartCancelPending(fh);
		settings.openProvider(7, null, "ms", 0);
	      }
	  }

	mapLocalDrives(settings);	
	// System printers are mapped unless AUTOMAPPRT is NO; a HOBException from that step is
	// reported and the drives already mapped stay in place.
	if (!settings.isNoOption("AUTOMAPPRT"))
	  {
	    try
	      {
		mapSystemPrinters(settings);
	      }
	    catch (HOBException h)
	      {
		settings.reportErrorWithCause("could not map system printers", h);
	      }

	  }
      }

    private static String getRedirectorName(int type, RdpSettings2 settings)
      {
	// Printer types 0, 2, 3 and 4 follow PRTREDIRECTOR, and drives (5) follow LDMREDIRECTOR.
	// Serial (1), parallel (6) and every other type always get "ms".
	switch(type)
	  {
	  case 0:
	  case 2:
	  case 3:
	  case 4:
	    if (settings.equalsValue("PRTREDIRECTOR", "hob"))
	      return "hob";
	    else
	      return "ms";
	  case 5:
	    if (settings.equalsValue("LDMREDIRECTOR", "hob"))
	      return "hob";
	    else
	      return "ms";
	  default:
	    return "ms";
	  }
      }

    private static void mapLocalDrives(RdpSettings2 settings)
      {
	// Every file system root becomes a readable and writable drive of type 5, unless AUTOLDM is
	// NO. All roots share the redirector chosen by LDMREDIRECTOR and the strict case flag.
	if (settings.isNoOption("AUTOLDM"))
	  return;

	File[] roots = IoUtil.getInstance().getRoots();
	if (roots == null)
	  return;

	String method = settings.equalsValue("LDMREDIRECTOR", "hob") ? "hob" : "ms";
	boolean casesensitive = settings.isYesOption("LDMSTRICTCASESENSITIVITY");
	for(int i = 0; i < roots.length; i++)
	  {
	    PropertyMap ldp = new PropertyMap(16);
	    ldp.put("LOCALPATH", roots[i].getPath());
	    ldp.putBoolean("READACCESS", true);
	    ldp.putBoolean("WRITEACCESS", true);
	    ldp.putBoolean("_16BIT", false);
	    ldp.put("CASESENSITIVE", "SYSTEM");
	    ldp.putInt("CASETYPE", 0);
	    ldp.putBoolean("STRICTCASESENSITIVITY", casesensitive);
	    settings.openProvider(5, ldp, method, 0);
	  }
      }

    private static void mapSystemPrinters(RdpSettings2 settings)
	    throws HOBException
      {
	c_winjni winJni = settings.getWinJni();
	if (winJni == null)
	  return;
	// entries come in triples: name, port, driver
	String[] prtList = winJni.getPrtList();
	if (prtList == null)
	  return;

	// needDefault is decided from the raw DEFAULTPRINTER before variable expansion; the expanded
	// value is what gets compared with the mapped names.
	String pDef = settings.getOrDefault("DEFAULTPRINTER", "");
	boolean needDefault = pDef.length() == 0;
	pDef = PlatformInfo.expandVariables(pDef, winJni);
	String[] prtDef = winJni.getDefaultPrt();
	String prt1 = null;
	String prt2 = null;
	if (prtDef != null)
	  {
	    prt1 = prtDef[0];
	    prt2 = prtDef[1];
	  }
	if (prt1 == null)
	  prt1 = "";
	if (prt2 == null)
	  prt2 = "";
	boolean defaultOnly = settings.equalsValue("AUTOMAPPRT", "default");
	String version = "System\\CurrentControlSet\\Control\\Print\\Monitors\\Standard TCP/IP Port\\Ports\\";
	String version2 = "System\\CurrentControlSet\\Control\\Print\\Monitors\\LPR Port\\Ports\\";
	String method = settings.equalsValue("PRTREDIRECTOR", "hob") ? "hob" : "ms";
	for(int i = 0; i < prtList.length; i += 3)
	  {
	    String driverName = prtList[i];
	    try
	      {
		// A printer counts as default when its name matches either entry of the system default,
		// ignoring case; empty entries stand in for missing ones.
		boolean isDefault = prt1.equalsIgnoreCase(driverName) ||
				    prt2.equalsIgnoreCase(driverName);
		if (!defaultOnly || isDefault)
		  {
		    String driverPort = prtList[i + 1];
		    String driverInfo = prtList[i + 2];
		    PropertyMap ldp = new PropertyMap(8);
		    // AUTOMAPPRTPATTERN replaces "<NAME>" with the printer name: "<NAME> (remote)" with
		    // printer "Laser" gives "Laser (remote)". A pattern without "<NAME>" comes back as the
		    // same instance and falls back to the bare printer name.
		    String patt = settings.getOrDefault("AUTOMAPPRTPATTERN", "<NAME>");
		    patt = PlatformInfo.expandVariables(patt, winJni);
		    String patt2 = driverName;
		    if (patt != null)
		      {
			patt2 = CoreUtils.replaceAll(patt, "<NAME>", driverName);
			if (patt2 == patt)
			  patt2 = driverName;
		      }

		    ldp.put("NAME", patt2);
		    ldp.put("DRIVER", driverInfo);
		    ldp.put("COMMENT", "automatically mapped printer");
		    ldp.putBoolean("SYSTEMPRINTER", true);
		    ldp.put("PORT", driverPort);
		    ldp.put("LOCALNAME", driverName);
		    int zt = 0;
		    // Without a configured default, the system default's mapped name becomes the override;
		    // otherwise the override is set when the expanded DEFAULTPRINTER equals the mapped
		    // name.
		    if (needDefault)
		      {
			// without a configured default printer the system default is used
			if (isDefault)
			  settings.setNameOverride(patt2);
		      }
		    else if (pDef.equals(patt2))
		      settings.setNameOverride(patt2);
		    settings.openProvider(zt, ldp, method, 0);
		    // In "default" mode the loop ends after the first printer mapped. A failure on one
		    // printer is reported, and the remaining printers are still tried.
		    if (defaultOnly)
		      break;
		  }
	      }
	    catch (Exception hobx)
		{
		  settings.reportErrorWithCause("could not map system printer '" + driverName + "'", hobx);
		}
	  }
      }

    // 20 bytes: platform id followed by up to 15 bytes of the computer name
    private static byte[] buildClientInfo(String computer)
      {
        // NT-family Windows writes 2 and other Windows 1; other platforms keep the initial value.
        // The id goes little-endian into bytes 0 to 3.
        int platform = 25165824;
	if (PlatformInfo.isWindows())
	  {
	    platform = PlatformInfo.isWinNtFamily() ? 2 : 1;
	  }
	byte[] sb = new byte[5 * 4];
	ProtoOutput.writeLE32(sb, 0, platform);
	// The name bytes use the platform default charset, and only the first 15 are copied from
	// offset 4, so a 16-character name loses its last character. Bytes after the name stay zero,
	// so byte 19 is always 0.
	byte[] name = computer.getBytes();
	System.arraycopy(name, 0, sb, 1 * 4, Math.min(15, name.length));

	return sb;
      }

    private synchronized TreeContainer getActiveWindow()
      {
	// The wizard dialog is returned only while it exists and reports aborted. Otherwise the
	// running session supplies a frame, discarding its no-maximize output, and the parent window
	// is the last fallback.
	if (dialog != null && dialogController != null && dialogController.isAborted())
	  return dialog;
	RdpSession rdpc = rdpConnection;
	if (rdpc != null)
	  {
	    boolean[] noMaximize = new boolean[1];
	    TreeContainer frame = rdpc.createFrame(noMaximize);
	    return frame;
	  }
	return parentWindow;
      }

    public VirtualChannel createChannel(String name, int[] opt)
      {
	// Only "AUDIO_INPUT", the name registered in configureSession, yields a channel. Any other
	// name sets opt[0] to -1 and returns null, so opt must have at least one element.
	if (name.equals("AUDIO_INPUT"))
	  return new AudioInputChannel(settings);
	opt[0] = -1;
	return null;
      }
  }
