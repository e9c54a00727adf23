package hob.rdpsound;

import app.io.BaseRegistry;
import app.io.ActionCallback;
import app.io.CoreUtils;
import app.io.PlatformInfo;
import app.io.ProtoException;
import app.io.RegistryAccessException;
import app.io.RegistryException;
import app.io.Node;
import app.io.Settings;
import app.io.SettingsMissingValue;
import app.io.TraceWriter;
import hob.hltc.compress.ItemManager;
import hob.hltc.compress.KeyboardLayouts;
import hob.hltc.compress.TrueWindowsPeer;
import hob.hltc.compress.TrueWindowsSurface;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.CodedException;
import hob.rdp.ImageSurface;
import hob.rdp.FrameEncoder;
import hob.rdp.MonitorDef;
import hob.rdp.RdpSettings;
import hob.rdp.SocketConnection;
import hob.rdp.image.raster.DisplayController;
import image.raster.HostPanel;
import hob.ui.CallbackEvent;
import hob.ui.FilterableTree;
import hob.ui.IndexedTree;
import hob.ui.NamedNode;
import hob.ui.NodePredicate;
import hob.ui.PasswordComponent;
import hob.ui.RowPredicate;
import hob.ui.SwingUtils;
import hob.ui.TextLabel;
import hob.ui.TreeComponent;
import hob.ui.TreeContainer;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;
import gui.awt.wrap.ChildContainer;
import hob.a.widgets.LayoutPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;
import hob.hltc.RdpConstants;

public class SessionWindow2 extends RdpSession
implements RowPredicate, NodePredicate, ActionCallback, ActionListener,
	ComponentListener, FocusListener, MouseListener, WindowListener {

	// Main window that currently shows this connection.
	private TreeComponent currentWindow;

	// Separate frame window, created on the first switch into the framed mode.
	private TreeComponent savedWindow;

	// Content panel instance.
	private ContentPanel sessionPanel;

	// Desktop panel container.
	private ChildContainer windowHolder;

	// The window bounds to be restored when switching to the framed mode.
	private Rectangle savedBounds;
	private Rectangle pendingBounds;
	private long pendingBoundsTime;
	// Display mode flag; false while the session runs in its own frame.
	private boolean windowed;

	// Display mode flag taken over from the startup window mode.
	private boolean fitToScreen;

	// Last state code received from the window events.
	private int stateCode;

	// The toolbar window, if exists.
	private NamedNode toolbarWindow;

	// The parent window and, when embedded, the parent container.
	private final TreeComponent parentWindow;
	private Container parentContainer;
	private final Object layoutConstraint;

	// The currently active keyboard input handler.
	private KeyHotkeyHandler activeKeyboard;
	private AwtKeyboard standardInput;
	private KeyHotkeyHandler defaultInput;

	// Keyboard hook handler, if supported by the system.
	private KeyboardHook keyboardHook;

	// Flag indicating if the keypad panel settings should be saved.
	private boolean saveKeypadSettings;

	// Keypad panel and its dialog.
	private KeypadPanel keypadPanel;
	private IndexedTree keypadDialog;

	// Optional listener for window state changes.
	private WindowStateListener windowState;

	// The Mac menu bar mode.
	private int menuBarMode;

	// Maximized window bounds used when the frame is restored.
	private Rectangle maximizedBounds;

	// Bounds of the first monitor.
	private Rectangle monitorBounds;

	// Snapshot log lines.
	private String[] snapshotLines;
	// Next snapshot counter.
	private int snapshotCounter;

	/** Class constructor.
	  * @param sess Parent session object.
	  * @param impl Configuration settings object.
	  * @param conn Remote connection used to communicate with the server.
	  * @param options Session options passed to the base class.
	  * @param parentWindow Parent <i>GUI</i> component.
	  * @param parentContainer Parent container, if running embedded.
	  * @param layoutConstraint Layout constraint used inside the parent container. */
	public SessionWindow2
		(
		RdpSession2 sess,
		RdpSettings2 impl,
		SocketConnection conn,
		ProtocolLayer options,
		TreeComponent parentWindow,
		Container parentContainer,
		Object layoutConstraint
		) {
		super(sess,impl,conn,options);
		this.parentWindow = parentWindow;
		this.parentContainer = parentContainer;
		this.layoutConstraint = layoutConstraint; }

	/** Returns the window to use as parent of dialogs.
	  * @return Parent window. */
	protected TreeComponent createLoginWindow() {
		TreeComponent tp = currentWindow;
		if (tp != null) {
			Rectangle bounds = monitorBounds;
			if ((bounds != null) && isWindowed())
				tp.setBounds(bounds);
			return tp; }
		return parentWindow; }

	/** Returns the AWT component of the current window.
	  * @return Current AWT component object or <code>null</code>. */
	protected Component getAwtComponent() {
		TreeComponent tp = currentWindow;
		if (tp != null)
			return(Component)tp.getValue();
		return null; }

	/** Computes the bounds of the first two monitors.
	  * @param inputBoundsZ Input monitor regions, at least two.
	  * @param outputMonitorBoundsZ Output adjusted monitors with two elements.
	  * @param outputWorkBounds Output merged bounds of the adjusted monitors, or <code>null</code>.
	  * @param outputRawBounds Output union of the adjusted monitors, or <code>null</code>.
	  * @return The merged bounds of the unadjusted monitors. */
	static Rectangle computeMonitorBounds(
		Rectangle[]	inputBoundsZ,
		Rectangle[] outputMonitorBoundsZ,
		Rectangle	outputWorkBounds,
		Rectangle	outputRawBounds
		) {
		// Extract the first two monitors.
		Rectangle rawMonitor1 = inputBoundsZ[0];
		Rectangle rawMonitor2 = inputBoundsZ[1];
		Rectangle rawBounds = WindowSupport.mergeRectangles(rawMonitor1,rawMonitor2);
		// Adjust monitor bounds by the monitor insets.
		WindowSupport wsup = WindowSupport.getInstance();
		Rectangle monitor1 = WindowSupport.insetRectangle(rawMonitor1,wsup.getMonitorInsets(0,inputBoundsZ));
		Rectangle monitor2 = WindowSupport.insetRectangle(rawMonitor2,wsup.getMonitorInsets(1,inputBoundsZ));
		if (outputWorkBounds != null)
			outputWorkBounds.setBounds(WindowSupport.mergeRectangles(monitor1,monitor2));
		if (outputRawBounds != null)
			outputRawBounds.setBounds(monitor1.union(monitor2));
		// Setup the adjusted monitor bounds.
		outputMonitorBoundsZ[0] = monitor1;
		outputMonitorBoundsZ[1] = monitor2;
		return rawBounds; }

	/** Parses the virtual monitor property.
	  * @param impl Settings used to parse the property.
	  * @param outZ Output array with one element to store the primary index value.
	  * @return Desired monitor regions or <code>null</code> on error. */
	static Rectangle[] parseVirtualMonitors
		(
		RdpSettings2 impl,
		int[] outZ
		) {
		String propValue = impl.get("RDPVIRTUALMONITORS");
		if (propValue == null)
			return null;
		propValue = propValue.trim();
		String[] parts = CoreUtils.split(propValue,':');
		if (parts.length == 0)
			return null;
		// Extract the primary monitor index.
		int primaryIndex = 0;
		if (parts.length >= 2) {
			propValue = parts[1];
			try {
				primaryIndex = CoreUtils.parseIntAuto(propValue.trim()); }
			catch (NumberFormatException exe) {
				impl.reportErrorWithCause("failed to parse primary monitor '" +
					propValue + "'",exe);
				return null; } }
		// Extract the virtual monitors.
		propValue = parts[0].trim();
		String[] monitorsT = CoreUtils.splitQuoted(propValue,',','[',']','\\');
		if (monitorsT.length == 0)
			return null;
		Rectangle[] monitorBoundsZ = new Rectangle[monitorsT.length];
		for (int i = 0; i < monitorBoundsZ.length; i++) {
			propValue = monitorsT[i].trim();
			parts = CoreUtils.split(propValue,',');
			// Check for invalid bounds text.
			if (parts.length < 4) {
				impl.reportError("invalid monitor rectangle '" + propValue + "'");
				return null; }
			// Setup the bounds.
			try {
				int x = CoreUtils.parseIntAuto(parts[0].trim());
				int y = CoreUtils.parseIntAuto(parts[1].trim());
				int width = CoreUtils.parseIntAuto(parts[2].trim());
				int height = CoreUtils.parseIntAuto(parts[3].trim());
				monitorBoundsZ[i] = new Rectangle(x,y,width,height); }
			catch (NumberFormatException exe) {
				impl.reportErrorWithCause("failed to parse monitor " +
					"rectangle '" + propValue + "'",exe);
				return null; } }
		// Adjust the primary index if out of range.
		if ((primaryIndex < 0) || (primaryIndex >= monitorBoundsZ.length))
			primaryIndex = 0;
		outZ[0] = primaryIndex;
		return monitorBoundsZ; }

	/** Creates the session window and the display of the connection.
	  * @param ad1 Connection used to pass the desktop geometry.
	  * @param rect Bounds used to pick the monitor when the screen option is -1.
	  * @throws ProtoException if the keyboard handler cannot be created.
	  * @throws CodedException on display errors. */
	@Override
	public void drawRegion
		(
		RdpSettings ad1,
		Rectangle rect
		) throws ProtoException, CodedException, IOException, CloneNotSupportedException {

		RdpSettings2 settings = getSettings();
		TreeComponent parent = parentWindow;
		WidgetFactory factory = parent.getFactory();
		ContentPanel contentPanel = new ContentPanel();
		ChildContainer holder = null;
		TreeComponent frameWindow = null;

		boolean seamless = settings.equalsValue("STARTUPMODE","seamless");

		// Extract the startup window mode.
		int windowMode;
		if (!settings.equalsValue("WINDOW","frame") && !settings.equalsValue("WINDOW","maximized")) {
			windowMode = 2;
			contentPanel.setPositioning(true,settings.getOrDefault("","auto"),
				settings.getOrDefault("GEOMY","auto")); }
		else {
			windowMode = 1; }

		// Check for the applet mode and add the panel to the parent container.
		if (settings.equalsValue("WINDOW","applet") && (parentContainer != null)) {
			parentContainer.add(contentPanel,layoutConstraint);
			holder = new ChildContainer(parent,contentPanel,false);
			windowMode = -1; }

		// Load the persistent connection settings.
		Rectangle savedFrameBounds = null;
		BaseRegistry registry = null;
		try {
			if (settings.isYesOption("ENABLEKEYPAD")) {
				registry = settings.openConnection(true);
				String profileName = "config/" + settings.getConfigName() + "/keypad";
				saveKeypadSettings = registry.getBooleanAt(registry.getRootKey(7),profileName,"savesettings",true);
				// Load custom hot keys if the configured ones did not change.
				if (registry.getStringAt(registry.getRootKey(7),profileName,"orighotkeys","").equals(
					settings.getOrDefault("KEYCOMBINATIONS","")))
					settings.put("_USERHOTKEYS",registry.getStringAt(registry.getRootKey(7),profileName,"userhotkeys",""));
				// Load custom hook mode if the configured one did not change.
				int profileHook = settings.getInt("KEYBOARDHOOK",3);
				if (registry.getIntAt(registry.getRootKey(7),profileName,"orighookmode",profileHook) ==
					profileHook) {
					int userHook = registry.getIntAt(registry.getRootKey(7),profileName,"userhookmode",-1);
					if (userHook >= 0)
						settings.putInt("_USERHOOKMODE",userHook); } }

			if (windowMode == 1) {
				if (registry == null)
					registry = settings.openConnection(true);
				Node mainWindow = registry.openSubKey(registry.getRootKey(7),
					"config/" + getSettings().getConfigName() + "/sessionwindow");
				try {
					int windowX = registry.getIntOrThrow(mainWindow,"boundsx");
					int windowY = registry.getIntOrThrow(mainWindow,"boundsy");
					int windowW = registry.getIntOrThrow(mainWindow,"boundsw");
					int windowH = registry.getIntOrThrow(mainWindow,"boundsh");
					savedFrameBounds = new Rectangle(windowX,windowY,windowW,windowH); }
				catch (SettingsMissingValue exe) {
					// Nothing to do. This keeps the default bounds.
				} } }
		catch (RegistryAccessException exe) { }
		catch (Exception exe) {
			settings.reportErrorWithCause("failed to read session settings",exe); }
		finally {
			if (registry != null)
				registry.dispose(); }

		// Create the imaging component.
		HostPanel hostPanel = null;
		ImageSurface surface = null;
		int createToolbar = 1;
		if ((surface == null) || (hostPanel == null)) {
			HostPanel panel = new HostPanel();
			hostPanel = panel;
			surface = panel; }

		// Create the session window if no container is given.
		if (holder == null) {
			parentContainer = null;
			TreeComponent owner = parent;
			if (windowMode == 2) {
				if ((createToolbar != 0) || !PlatformInfo.isWindows())
					obtainToolbarWindow();
				frameWindow = createToolbarWindow(settings.buildTitle(getProtocol())); }
			else {
				frameWindow = factory.createWidget(owner,windowMode,settings.buildTitle(getProtocol())); }
			holder = new ChildContainer(frameWindow,contentPanel); }

		Container ownerView = hostPanel;
		// Check if we should create an embedded connection bar.
		if (seamless) {
			ownerView = new LayoutPanel(new BorderLayout());
			ownerView.add(hostPanel,"Center");
			ItemManager itemManager = new ItemManager(settings,settings.getListener().getHandler(),this,factory,null);
			itemManager.addTo(ownerView,"South");
			((TrueWindowsSurface)settings.getListener().getHandler()).setItemManager(itemManager);
			holder = new ChildContainer(holder,ownerView); }

		// Add the input panel that surrounds the imaging object.
		FilterableTree inputPanel = factory.createSelector(new ChildContainer(holder,hostPanel),null,false);
		((Component)inputPanel.getValue()).setCursor(Cursor.getDefaultCursor());
		surface.setInputPanel(inputPanel);
		surface.setDisabledBlack(settings.equalsValue("DISABLEDSESSIONDISPLAYMODE","black"));

		// Extract required variables and create the keyboard handler.
		FrameEncoder encoder = KeyboardLayouts.create(settings);
		Vector keyboardOptions = new Vector();
		String layout = RdpSession.fillConnectInfo(ad1,settings,keyboardOptions);
		int refreshRate = settings.getInt("REFRESHRATE",-1);
		WindowSupport support = WindowSupport.getInstance();

		// Fall back to the standard layout when the input methods cannot be disabled.
		boolean standardLayout = false;
		if ((layout.equals("japanese") ||
			layout.equals("japanese_ime") ||
			layout.equals("korean") ||
			layout.equals("chinese")) &&
			!support.enableInputMethods(hostPanel,false)) {
			settings.reportError(
				"c_hltcsession_win.connect() - Unable to disable input methods for " + layout +
				" keyboard. Switching to standard layout.");
			layout = "";
			standardLayout = true; }

		AwtKeyboard keyboard;
		try {
			keyboard = new AwtKeyboard(this,encoder,layout,settings,keyboardOptions,standardLayout); }
		catch (Exception exe) {
			throw new ProtoException(8195,RdpConstants.KEYBOARD_ERROR,exe); }
		DisplayController controller = new DisplayController((HostPanel)surface,keyboard,keyboard,encoder,refreshRate,5,0);
		TraceWriter logTrace = settings.getTraceLogger();
		if (logTrace != null)
			controller.setTrace(logTrace,1);

		// Setup the initial keyboard handler.
		activeKeyboard =
			defaultInput =
			standardInput = keyboard;
		activeKeyboard.setActive(true);

		// Create the keyboard hook.
		if (PlatformInfo.isWindows()) {
			try {
				keyboardHook = new KeyboardHook(this,encoder); }
			catch (Exception exe) {
				settings.reportErrorWithCause("Failed to initialize keyboard hook",exe); } }

		settings.setFeature(8,((keyboardHook != null) ? 3 : 1));

		// Setup initial custom width/height values.
		int sessionWidth = settings.getInt("SESSIONWIDTH",800);
		int sessionHeight = settings.getInt("SESSIONHEIGHT",600);

		int menuBarMode = 0;
		int framePacked = 0;
		int sizeFixed = 0;
		int[] primaryZ = new int[1];
		Rectangle[] virtualMonitors = parseVirtualMonitors(settings,primaryZ);
		int primary = primaryZ[0];

		if (frameWindow != null) {
			Rectangle workBounds = null;
			Rectangle[] monitorRegions = support.getMonitorBounds();
			Rectangle fullWorkBounds = null;
			int desktopOption = (monitorRegions.length > 1) ? settings.getInt("SCREEN",1) : 1;
			Rectangle screenBounds;
			Rectangle rawBounds;

			// Retrieve the currently selected monitor zone.
			selectScreen: {
				int screenIndex;
				switch (desktopOption) {
					case -1:
						screenIndex = WindowSupport.getBestMonitorIndex(rect,monitorRegions);
						break;
					case 0: {
						screenBounds = computeMonitorBounds(monitorRegions,new Rectangle[2],
							new Rectangle(),new Rectangle());
						Rectangle firstWork = support.getWorkArea(0,monitorRegions);
						Rectangle secondWork = support.getWorkArea(1,monitorRegions);
						if ((firstWork != null) && (secondWork != null)) {
							workBounds = WindowSupport.mergeRectangles(firstWork,secondWork);
							if (PlatformInfo.isWindows() ||
								!firstWork.equals(monitorRegions[0]) ||
								!secondWork.equals(monitorRegions[1]))
								fullWorkBounds = workBounds; }
						rawBounds = monitorRegions[0].union(monitorRegions[1]);
						break selectScreen; }
					case 2:
						screenIndex = 1;
						break;
					default:
						screenIndex = 0;
						break; }
				screenBounds = support.getScreenBounds(screenIndex);
				WindowSupport.insetRectangle(screenBounds,support.getMonitorInsets(screenIndex,monitorRegions));
				workBounds = support.getWorkArea(screenIndex,monitorRegions);
				rawBounds = screenBounds; }

			// Fix the work area when missing.
			if (workBounds == null)
				workBounds = screenBounds;

			if (windowMode == 1) {
				// Apply the screen ratio, if any.
				int ratioX = settings.getIntInRange("SCREENRATIOX",0,0,400);
				int ratioY = settings.getIntInRange("SCREENRATIOY",0,0,400);
				int setSize = 0;
				if ((ratioX > 0) || (ratioY > 0)) {
					if (ratioX <= 0)
						ratioX = ratioY;
					else if (ratioY <= 0)
						ratioY = ratioX;
					sessionWidth = screenBounds.width * ratioX / 100;
					sessionHeight = screenBounds.height * ratioY / 100;
					setSize = 1; }
				int positioned = 0;
				frameWindow.setLocation(new Point());
				boolean hideDuringLayout = false;
				Frame frame = (Frame)frameWindow.getValue();

				if (settings.equalsValue("WINDOW","maximized")) {
					frame.pack();
					framePacked = 1;
					frame.setBounds(screenBounds.x,screenBounds.y,sessionWidth,sessionHeight);
					frame.validate();
					if (fullWorkBounds != null) {
						sessionWidth = fullWorkBounds.width;
						sessionHeight = fullWorkBounds.height;
						setSize = 1;
						positioned = 1;
						maximizedBounds = fullWorkBounds; }
					else {
						Component core = contentPanel;
						Dimension initialSize = core.getSize();
						if (support.handleFrameCommand(frame,6)) {
							// Wait until the frame reports the maximized state.
							int[] stateFlag = new int[] { 0 };
							FrameReadyListener listener =
								new FrameReadyListener(this,core,initialSize,stateFlag);
							frame.addWindowListener(listener);
							frame.setVisible(true);
							try {
								synchronized (stateFlag) {
									if (stateFlag[0] == 0)
										stateFlag.wait(); } }
							catch (InterruptedException exe) { }
							if ((support.getFrameState(frame) == 6) &&
								(stateFlag[0] == 1)) {
								// Toggle the visibility and wait again for the state change.
								try {
									synchronized (stateFlag) {
										stateFlag[0] = 0; }
									frame.setVisible(false);
									Thread.sleep(100L);
									frame.setVisible(true);
									synchronized (stateFlag) {
										if (stateFlag[0] == 0)
											stateFlag.wait(2000L); } }
								catch (InterruptedException exe) { } }
							frame.removeWindowListener(listener);
							Dimension size = contentPanel.getSize();
							sessionWidth = size.width;
							sessionHeight = size.height;
							currentWindow = frameWindow;
							setSize = 0;
							positioned = 1;
							sizeFixed = 1;
							hideDuringLayout = PlatformInfo.isUnixLike(); }
						else {
							settings.reportError("The option 'Frame - " +
								"always maximized' is not supported by the system."); } } }

				// An explicit screen size overrides the screen geometry.
				if (setSize != 0) {
					contentPanel.setResizing(true);
					contentPanel.setAutoLayout(false);
					frameWindow.setSize(new Dimension(sessionWidth,sessionHeight));
					frameWindow.expandAll();
					framePacked = 1;
					sizeFixed = 1;
					Insets insets = frame.getInsets();
					frameWindow.validate();
					Dimension size = contentPanel.getSize();
					sessionWidth = size.width;
					sessionHeight = size.height;
					contentPanel.setResizing(false);
					contentPanel.setAutoLayout(true);
					if (PlatformInfo.isMac())
						contentPanel.addComponentListener(new FrameResizeListener(this,insets,frame)); }

				surface.resize(sessionWidth,sessionHeight);
				if (hideDuringLayout)
					contentPanel.setVisible(false);
				contentPanel.setContent(ownerView,surface);
				contentPanel.validate();
				if (hideDuringLayout)
					contentPanel.setVisible(true);

				if (positioned == 0) {
					// Position the frame, using the saved bounds when still on a monitor.
					String posX = "";
					String posY = "";
					if (framePacked == 0)
						frame.pack();
					if (savedFrameBounds != null) {
						Dimension dimension = frame.getSize();
						Insets frameInsets = frame.getInsets();
						Rectangle titleBounds = new Rectangle(savedFrameBounds.x + frameInsets.left,savedFrameBounds.y,
							dimension.width - frameInsets.left - frameInsets.right,frameInsets.top);
						Rectangle boundsMonitor =
							WindowSupport.getBestMonitorBounds(titleBounds,monitorRegions);
						if ((boundsMonitor != null) && boundsMonitor.intersects(titleBounds)) {
							if (!settings.hasValue(""))
								posX = Integer.toString(savedFrameBounds.x - workBounds.x);
							if (!settings.hasValue("GEOMY"))
								posY = Integer.toString(savedFrameBounds.y - workBounds.y); } }
					frameWindow.setLocation(RdpSession2.computeStartPosition(
						settings.getOrDefault("",posX),
						settings.getOrDefault("GEOMY",posY),
						workBounds,parent,frameWindow)); }

				if (virtualMonitors != null) {
					Point[] origin = new Point[1];
					MonitorDef[] monitors = RdpSession.extractRegions(virtualMonitors,primary,origin);
					contentPanel.setMonitorLayout(null,0,null,origin[0]);
					if (!settings.isYesOption("RDPUSEMONITORLAYOUT"))
						ad1.setMonitorLayout(monitors,primary); }
				// Select the monitor regions covered by the frame. This requires
				// an active connection.
				else if ((framePacked != 0) && (desktopOption == 0) && (settings.getConnector() != null)) {
					Point offset = SwingUtils.accumulatedOffset(contentPanel);
					if (offset != null) {
						Rectangle[] clipped = RdpSession.clipRegions(
							monitorRegions,0,2,new Rectangle(offset.x,
							offset.y,sessionWidth,sessionHeight));
						if (clipped.length >= 2) {
							Point[] origin = new Point[1];
							MonitorDef[] monitors = RdpSession.extractRegions(clipped,0,origin);
							contentPanel.setMonitorLayout(clipped,0,null,origin[0]);
							if (!settings.isYesOption("RDPUSEMONITORLAYOUT"))
								ad1.setMonitorLayout(monitors,0); } } }
				frameWindow.addFilter((NodePredicate)this);
				frameWindow.setExpanded(true);
				frame.addWindowListener(this); }
			else {
				if (settings.getMacJni() != null) {
					if (settings.equalsValue("MACMENUBARMODE","below"))
						menuBarMode = 0;
					else if (settings.equalsValue("MACMENUBARMODE","auto"))
						menuBarMode = 2;
					else
						menuBarMode = 1; }
				sessionWidth = screenBounds.width;
				sessionHeight = screenBounds.height;
				if ((workBounds != null) && !workBounds.equals(rawBounds))
					savedBounds = workBounds;
				else
					savedBounds = new Rectangle(screenBounds.x,screenBounds.y,800,600);
				if (virtualMonitors != null) {
					Point[] origin = new Point[1];
					MonitorDef[] monitors = RdpSession.extractRegions(virtualMonitors,primary,origin);
					Rectangle[] translated = RdpSession.offsetRegions(monitorRegions,-rawBounds.x,-rawBounds.y);
					Rectangle primaryBounds = new Rectangle(screenBounds);
					primaryBounds.translate(-rawBounds.x,-rawBounds.y);
					contentPanel.setMonitorLayout(translated,0,primaryBounds,origin[0]);
					if (!settings.isYesOption("RDPUSEMONITORLAYOUT"))
						ad1.setMonitorLayout(monitors,primary); }
				else if (desktopOption == 0) {
					Point[] origin = new Point[1];
					Rectangle[] translated = RdpSession.offsetRegions(monitorRegions,-rawBounds.x,-rawBounds.y);
					MonitorDef[] monitors = RdpSession.extractRegions(translated,0,origin);
					Rectangle primaryBounds = new Rectangle(screenBounds);
					primaryBounds.translate(-rawBounds.x,-rawBounds.y);
					contentPanel.setMonitorLayout(translated,0,primaryBounds,origin[0]);
					if (!settings.isYesOption("RDPUSEMONITORLAYOUT"))
						ad1.setMonitorLayout(monitors,0); }
				monitorBounds = monitorRegions[0];
				sizeFixed = 1;
				frameWindow.setLocation(rawBounds.getLocation());
				frameWindow.setSize(rawBounds.getSize());
				NamedNode toolbar = getExistingToolbar();
				if (toolbar != null) {
					toolbar.expandAll();
					toolbar.setLocation(support.getCenteredLocation(rawBounds,toolbar.getSize())); }
				else {
					((Frame)frameWindow.getValue()).addWindowListener(this); } } }
		else {
			// Embedded in a container: apply the screen ratio, if any.
			int ratioX = settings.getIntInRange("SCREENRATIOX",0,0,400);
			int ratioY = settings.getIntInRange("SCREENRATIOY",0,0,400);

			if ((ratioX > 0) || (ratioY > 0)) {
				ratioX = (ratioX > 0) ? ratioX : ratioY;
				ratioY = (ratioY > 0) ? ratioY : ratioX;

				Container applet = null;
				Container p = parentContainer;
				while ((p != null) && (p instanceof Window == false)) {
					Container pp = p.getParent();
					if (pp == null)
						break;
					p = pp; }
				applet = p;

				contentPanel.invalidate();
				if (applet != null)
					applet.validate();
				Dimension dimension = parentContainer.getSize();
				int preferredX = dimension.width * ratioX / 100;
				int preferredY = dimension.height * ratioY / 100;

				sessionWidth = (sessionWidth < preferredX) ? preferredX : sessionWidth;
				sessionHeight = (sessionHeight < preferredY) ? preferredY : sessionHeight; }
			if (virtualMonitors != null) {
				Point[] origin = new Point[1];
				MonitorDef[] monitors = RdpSession.extractRegions(virtualMonitors,primary,origin);
				contentPanel.setMonitorLayout(null,0,null,origin[0]);
				if (!settings.isYesOption("RDPUSEMONITORLAYOUT"))
					ad1.setMonitorLayout(monitors,primary); } }

		surface.resize(sessionWidth,sessionHeight);
		contentPanel.setContent(ownerView,surface);

		// Lay out the embedded connection bar and take the resulting display size.
		if (seamless) {
			contentPanel.setResizing(true);
			contentPanel.setAutoLayout(false);
			if (sizeFixed == 0)
				((LayoutPanel)ownerView).setFixedSize(new Dimension(sessionWidth,sessionHeight));
			contentPanel.invalidate();
			if (frameWindow != null) {
				if (framePacked == 0) {
					frameWindow.expandAll();
					framePacked = 1; }
				frameWindow.validate(); }
			Dimension size = hostPanel.getSize();
			sessionWidth = size.width;
			sessionHeight = size.height;
			surface.resize(sessionWidth,sessionHeight);
			contentPanel.setAutoLayout(true);
			contentPanel.setResizing(false);
			contentPanel.invalidate(); }

		boolean notFramed = windowMode != 1;
		windowed = notFramed;
		fitToScreen = notFramed;
		this.menuBarMode = menuBarMode;

		ad1.setSize(sessionWidth,sessionHeight);

		// Add the connection bar.
		ConnectionBar bar = new ConnectionBar(this,settings,factory);
		bar.setVisible(false);
		bar.setFullScreen(notFramed);
		hostPanel.add(bar);
		bar.setBarBounds(0,0,sessionWidth,sessionHeight);
		contentPanel.setConnectionBar(bar);
		hostPanel.addFocusListener(this);
		hostPanel.addMouseListener(this);
		sessionPanel = contentPanel;

		if ((frameWindow != null) && (framePacked == 0))
			frameWindow.expandAll();
		if (!notFramed)
			updateWindowBounds();
		if ((windowMode == 2) && (frameWindow != null))
			((Window)frameWindow.getValue()).addComponentListener(this);

		// Finally initialize the display controller.
		startSession(controller,ad1);
		this.currentWindow = frameWindow;
		this.windowHolder = holder; }

	/** Starts the session.
	  * @throws ProtoException Produced on protocol error.
	  * @throws CodedException Produced when an internal error occurs.
	  * @throws IOException Produced on I/O communication error. */
	public void start() throws ProtoException, CodedException, IOException {
		// Show both the window and the toolbar.
		TreeComponent window = currentWindow;
		if (window != null) {
			if (windowed) {
				NamedNode toolbar = getExistingToolbar();
				if (toolbar != null)
					toolbar.setVisible(true); }
			window.setVisible(true); }
		ContentPanel contentPanel = sessionPanel;
		Container applet = parentContainer;
		if (applet != null)
			applet.validate();
		contentPanel.requestInputFocus();
		contentPanel.getConnectionBar().initialize();
		setKeyboardMode((keyboardHook != null) ? keyboardHook.getHookMode() : 0);
		super.start(); }

	/** Saves the frame bounds of the session window.
	  * @param manager Registry to save the settings through.
	  * @throws RegistryException if the registry cannot be opened.
	  * @throws RegistryAccessException if the settings cannot be written. */
	private void saveWindowBounds(BaseRegistry manager) throws RegistryException, RegistryAccessException {
		TreeComponent monitor = currentWindow;
		if (!windowed && (monitor != null) && monitor.isVisible()) {
			Rectangle windowBounds = new Rectangle(monitor.getLocation(),monitor.getSize());
			Node sessionSection = manager.openSubKey(manager.getRootKey(7),
					"config/" + getSettings().getConfigName() + "/sessionwindow");
			manager.setInt(sessionSection,"boundsx",windowBounds.x);
			manager.setInt(sessionSection,"boundsy",windowBounds.y);
			manager.setInt(sessionSection,"boundsw",windowBounds.width);
			manager.setInt(sessionSection,"boundsh",windowBounds.height);
			manager.closeKey(sessionSection); } }

	/** Stops the session, saves the settings and disposes the windows. */
	public void stop() throws IOException {
		try {
			super.disconnect(); }
		finally {
			ContentPanel contentPanel = sessionPanel;

			// Save connection settings when the session closes.
			RdpSettings2 settings = getSettings();
			BaseRegistry registry = null;
			try {
				registry = settings.openConnection(false);
				saveWindowBounds(registry);
				if (contentPanel != null)
					contentPanel.getConnectionBar().saveSettings(registry); }
			catch (RegistryAccessException exe) { }
			catch (Exception exe) {
				settings.reportErrorWithCause("failed to save connection settings",exe); }
			if (registry != null)
				registry.close();

			TreeComponent window = currentWindow;
			if (window != null) {
				currentWindow = null;
				window.selectRow(0);
				window.removeFilter(this); }
			TreeComponent saved = savedWindow;
			if (saved != null) {
				savedWindow = null;
				saved.selectRow(0);
				saved.removeFilter(this); }
			TreeComponent toolbar = toolbarWindow;
			if (toolbar != null) {
				toolbarWindow = null;
				toolbar.selectRow(0); }

			if (contentPanel != null) {
				Container container = contentPanel.getParent();
				if (container != null)
					container.remove(contentPanel); }

			// Close the keyboard hook.
			KeyboardHook hook = keyboardHook;
			if (hook != null)
				hook.releaseHook(); } }

	/** Handles the window events of the session windows.
	  * @param node Source window.
	  * @param event Event code.
	  * @return Whether the event was handled. */
	@Override
	public boolean test(TreeComponent node, int event) {
		if (event == 2) {
			try {
				disconnect(true);
				return true; }
			catch (IOException exe) {
				try {
					stop(); }
				catch (IOException exe2) { }
				return true; } }
		if (event == 3) {
			try {
				stop(); }
			catch (IOException exe) {
				// Nothing to do.
			}
			return true; }
		if (event == 4) {
			if (fitToScreen == false) {
				TreeComponent giw = currentWindow;

				Dimension windowSize = giw.getSize();
				Dimension sessionSize = giw.getPreferredSize();
				boolean change = false;

				int testWidth = windowSize.width;
				int testHeight = windowSize.height;
				if (testWidth > sessionSize.width) {
					testWidth = sessionSize.width;
					change = true; }
				if (testHeight > sessionSize.height) {
					testHeight = sessionSize.height;
					change = true; }

				Rectangle saved = maximizedBounds;
				if ((saved != null) && (testWidth != saved.width) &&
					(testHeight != saved.height)) {
					giw.setLocation(saved.getLocation());
					giw.setSize(saved.getSize()); }
				else if (change) {
					// Resize the frame when the session size is smaller.
					Frame frame = (Frame)giw.getValue();
					Insets frameInsets = frame.getInsets();

					// The size differences between the desktop size and the
					// window size correspond to the border insets.
					int widthDelta = frameInsets.left + frameInsets.right;
					int heightDelta = frameInsets.top + frameInsets.bottom;

					if (((sessionSize.width + widthDelta) == windowSize.width) &&
						((sessionSize.height + heightDelta) == windowSize.height)) {
						sessionSize.width -= widthDelta;
						sessionSize.height -= heightDelta;
						Point location = giw.getLocation();
						WindowSupport.getInstance().setFrameBounds(
							frame,new Rectangle(location,sessionSize)); }
					giw.setSize(new Dimension(testWidth,testHeight)); }
				return true; }
			if ((windowed == false) && (stateCode != 4)) {
				stateCode = 4;
				takePendingBounds(true);
				toggleFullScreen(); }
			return true; }
		if (event == 5) {
			stateCode = 5;
			return true; }
		return false; }

	/** Returns the toolbar window, creating it on first use.
	  * @return Toolbar window. */
	synchronized NamedNode obtainToolbarWindow() {
		NamedNode toolbar = toolbarWindow;
		if (toolbar == null) {
			WidgetFactory d1 = parentWindow.getFactory();
			toolbar = (NamedNode)d1.createWidget(parentWindow,
				1,
				getSettings().buildTitle(getProtocol()));
			toolbar.hasNode("");
			TextLabel label = d1.createButton(toolbar,"North",RdpConstants.TOOLBAR_LABEL);
			Frame frame = (Frame)toolbar.getValue();
			frame.addWindowListener(this);
			label.addActionListener((ActionListener)this);
			toolbarWindow = toolbar; }
		toolbar.setNodeName(getSettings().buildTitle(getProtocol()));
		return toolbar; }

	/** Returns the toolbar window if already created.
	  * @return Toolbar window or <code>null</code>. */
	NamedNode getExistingToolbar() {
		NamedNode toolbar = toolbarWindow;
		if (toolbar == null)
			return null;
		toolbar.setNodeName(getSettings().buildTitle(getProtocol()));
		return toolbar; }

	/** Creates the session window, as a child of the toolbar window if one exists.
	  * @param title Window title.
	  * @return Created window. */
	private TreeComponent createToolbarWindow(String title) {
		TreeComponent window = parentWindow;
		NamedNode toolbar = getExistingToolbar();
		if (toolbar != null)
			return toolbar.getFactory().createWidget(toolbar,2,title);
		window = window.getFactory().createWidget(window,1,title);
		window.hasNode("");
		WindowSupport.getInstance().setFrameFlag((Frame)window.getValue(),true);
		return window; }

	/** Shows and activates the window of this connection. */
	void activateWindow() {
		TreeComponent giw = currentWindow;
		if (giw == null)
			return;
		if (windowed == false)
			return;
		setFocusState(2);
		giw.setVisible(true);
		giw.collapseAll();
		sessionPanel.requestInputFocus(); }

	/** Minimizes the window of this connection. */
	public void minimizeWindow() {
		TreeComponent giw = currentWindow;
		if (giw == null)
			return;
		if (windowed == false) {
			((Frame)giw.getValue()).setState(1);
			return; }
		NamedNode toolbar = getExistingToolbar();
		if (toolbar != null) {
			((Frame)toolbar.getValue()).setState(1);
			giw.setVisible(false); }
		else
			((Frame)giw.getValue()).setState(1);
		setFocusState(0);
		ContentPanel contentPanel = sessionPanel;
		if (contentPanel != null)
			contentPanel.getConnectionBar().setClosePending(false); }

	/** Computes the window bounds given the current window bounds and the preferred size.
	  * @param windowRect Current bounds of the window.
	  * @param dim Preferred dimension of the desktop container.
	  * @return Bounds for the window. */
	private Rectangle computeWindowBounds(Rectangle windowRect, Dimension dim) {
		WindowSupport pr4 = WindowSupport.getInstance();
		Settings settings = getSettings();
		Rectangle[] monitorRegions = pr4.getMonitorBounds();
		// Pick the monitor that best matches the input window.
		int index = WindowSupport.getBestMonitorIndex(windowRect,monitorRegions);
		Rectangle bestBounds = monitorRegions[index];
		// Spanning over two monitors.
		if ((monitorRegions.length > 1) &&
			(settings.getInt("SCREEN",1) == 0)) {
			Rectangle workBounds = false ? new Rectangle() : null;
			Rectangle rawBounds = false ? new Rectangle() : null;
			Rectangle[] adjustedZ = new Rectangle[2];
			computeMonitorBounds(monitorRegions,adjustedZ,workBounds,rawBounds);
			Rectangle unionBounds;
			if (workBounds != null)
				unionBounds = rawBounds;
			else
				unionBounds = monitorRegions[0].union(monitorRegions[1]);
			if (index >= 2)
				return unionBounds;
			// Use the best monitor or any other monitor large enough.
			Rectangle[] candidates = false ? adjustedZ : monitorRegions;
			Rectangle newBounds = candidates[index];
			if ((newBounds.width >= dim.width) && (newBounds.height >= dim.height))
				return newBounds;
			for (int i = 0; i < candidates.length; i++) {
				if (i != index) {
					Rectangle other = candidates[i];
					if ((other.width >= dim.width) && (other.height >= dim.height))
						return other; } }
			return unionBounds; }
		if (false)
			bestBounds = WindowSupport.insetRectangle(bestBounds,pr4.getMonitorInsets(index,monitorRegions));
		Rectangle result = bestBounds;
		// Move the toolbar window to the same monitor.
		NamedNode toolbar = toolbarWindow;
		if (toolbar != null) {
			Rectangle rect = WidgetFactory.rectangleOf(toolbar);
			if (WindowSupport.getBestMonitorIndex(rect,monitorRegions) != index)
				toolbar.setLocation(pr4.getCenteredLocation(
					monitorRegions[index],rect.getSize())); }
		return result; }

	/** Switches the session between its own frame and the other display mode. */
	synchronized void toggleFullScreen() {
		ContentPanel contentPanel = sessionPanel;
		if (contentPanel == null)
			return;
		RdpSettings2 settings = getSettings();
		WindowSupport pr4 = WindowSupport.getInstance();
		NamedNode toolbar = getExistingToolbar();
		if (windowed == false) {
			// Leave the frame.
			TreeComponent giw = currentWindow;
			Container parentC = parentContainer;
			contentPanel.getConnectionBar().setFullScreen(true);
			if (parentC == null) {
				// Create the new window and transfer the desktop container to it.
				pendingBounds = null;
				Rectangle origBounds = WidgetFactory.rectangleOf(giw);
				TreeComponent newWindow = createToolbarWindow(settings.buildTitle(getProtocol()));
				windowHolder.reparent(newWindow,null);
				if (windowState != null)
					((Window)newWindow.getValue()).addWindowStateListener(windowState);
				Rectangle windowBounds = computeWindowBounds(origBounds,this.sessionPanel.getPreferredSize());
				newWindow.setLocation(windowBounds.getLocation());
				newWindow.setSize(windowBounds.getSize());
				if (giw != null) {
					Window oldWindow = (Window)giw.getValue();
					oldWindow.removeComponentListener(this);
					oldWindow.removeWindowListener(this);
					giw.setVisible(false); }
				if (toolbar != null)
					toolbar.setVisible(true);
				else {
					((Window)newWindow.getValue()).addWindowListener(this); }
				windowed = true;
				contentPanel.setPositioning(true,settings.getOrDefault("","auto"),
					settings.getOrDefault("GEOMY","auto"));
				((Window)newWindow.getValue()).addComponentListener(this);
				newWindow.setVisible(true);
				currentWindow = newWindow; }
			else {
				ChildContainer parentImpl = new ChildContainer(
					parentWindow,parentContainer,false);
				windowHolder.reparent(parentImpl,layoutConstraint);
				if (giw != null)
					giw.setVisible(false);
				parentC.validate();
				currentWindow = null;
				windowed = true; } }
		else {
			// Move into the frame.
			TreeComponent giw = currentWindow;
			TreeComponent frameComp = savedWindow;
			Rectangle origBounds = savedBounds;
			if (frameComp == null) {
				frameComp = parentWindow.getFactory().createWidget(parentWindow,
					1,settings.buildTitle(getProtocol()));
				frameComp.hasNode("");
				frameComp.addFilter((NodePredicate)this);
				if (origBounds == null)
					origBounds = new Rectangle(0,0,800,600);
				frameComp.setLocation(origBounds.getLocation());
				frameComp.setSize(origBounds.getSize());
				if (fitToScreen)
					frameComp.setExpanded(true); }
			sessionPanel.getConnectionBar().setFullScreen(false);
			windowHolder.reparent(frameComp,null);
			if (giw != null) {
				giw.selectRow(0);
				if (windowState != null)
					((Window)giw.getValue()).removeWindowStateListener(windowState);
				((Window)giw.getValue()).removeComponentListener(this); }
			if (toolbar != null)
				toolbar.setVisible(false);
			Frame frame = (Frame)frameComp.getValue();
			contentPanel.setPositioning(false,"auto","auto");
			int oldState = WindowSupport.getInstance().getFrameState(frame);
			if ((oldState != -1) && (oldState != 0))
				pr4.handleFrameCommand(frame,0);
			stateCode = 5;
			frameComp.setLocation(origBounds.getLocation());
			frameComp.setSize(origBounds.getSize());
			frameComp.setVisible(true);
			if ((oldState != -1) && (oldState != 0))
				pr4.handleFrameCommand(frame,0);
			currentWindow = frameComp;
			savedWindow = frameComp;
			windowed = false;
			frame.addComponentListener(this);
			frame.addWindowListener(this); }
		setKeyboardMode(isKeyboardHooked() ? keyboardHook.getHookMode() : 0);
		ignoreFlag(windowed);
		setFocusState(2); }

	/** Shows the connection bar. */
	void showConnectionBar() {
		sessionPanel.getConnectionBar().setShown(true); }

	/** Switches the current keyboard handler to the desired state.
	  * @param desiredState Desired state.
	  * @return Whether the desired state has been reached. */
	boolean setKeyboardMode(int desiredState) {
		KeyHotkeyHandler kh = activeKeyboard;
		TraceWriter trace = getSettings().getTraceLogger();
		KeyboardHook hook = keyboardHook;
		if ((desiredState > 0) && (hook != null) && (currentWindow != null)) {
			if ((kh instanceof KeyboardHook) && hook.setHookMode(desiredState,windowed))
				return true;
			if (hook.switchHookMode(desiredState,windowed)) {
				if (kh != null) {
					kh.setActive(false);
					hook.copyFrom(kh); }
				hook.setActive(true);
				activeKeyboard = hook;
				if (trace != null)
					trace.writePair("hltc.keyboard.mode",hook.getName());
				return true; } }
		// Fall back to the standard keyboard handler.
		if (kh instanceof KeyboardHook) {
			((KeyboardHook)kh).releaseHook();
			defaultInput.copyFrom(kh); }
		KeyHotkeyHandler standard = defaultInput;
		standard.setActive(true);
		activeKeyboard = standard;
		if (trace != null)
			trace.writePair("hltc.keyboard.mode",standard.getName());
		return desiredState == 0; }

	/** Returns whether or not using a keyboard hook.
	  * @return Whether the keyboard hook is the active handler. */
	boolean isKeyboardHooked() {
		return activeKeyboard instanceof KeyboardHook; }

	/** Returns the state code of the keyboard hook.
	  * @return State code or 0 without keyboard hook. */
	int getHookState() {
		if (keyboardHook != null)
			return keyboardHook.getHookMode();
		return 0; }

	/** Returns whether the dialog parent is taken from the display.
	  * @return Whether the session is not framed and the platform flag is set. */
	boolean canExitFullScreen() {
		return windowed && PlatformInfo.isMac(); }

	/** Returns the parent to use for dialogs.
	  * @return Container object of the dialog parent. */
	TreeContainer getDialogParent() {
		boolean[] hideParent = new boolean[1];
		return !canExitFullScreen() ? createLoginWindow() : createFrame(hideParent); }

	/** Shows the keypad dialog. */
	void showKeypad() {
		RdpSettings2 settings = getSettings();

		// Take a snapshot of the log messages.
		ClipboardChannel logBuffer;
		if (settings.isYesOption("PROBLEMSNAPSHOT") &&
			((logBuffer = settings.getHandler()) != null))
			snapshotLines = logBuffer.getFormatNames();

		TreeContainer dialogParent = getDialogParent();
		WidgetFactory d1 = dialogParent.getFactory();
		IndexedTree dialog = keypadDialog;
		if (dialog != null) {
			keypadPanel.refresh();
			dialog.traverse(this,"Keypad");
			dialog.collapseAll();
			return; }
		ValueComponent[] panelZ = new ValueComponent[1];
		String[] buttonLabels = new String[] { RdpConstants.APPLY_BUTTON, RdpConstants.CLOSE_BUTTON };
		if (settings.isYesOption("PROBLEMSNAPSHOT"))
			buttonLabels = new String[] { RdpConstants.APPLY_BUTTON, RdpConstants.CLOSE_BUTTON, "Snapshot" };
		dialog = d1.createFrame(dialogParent,0,
			RdpConstants.KEYPAD_TITLE,buttonLabels,0,
			panelZ);
		ValueComponent panel = panelZ[0];
		keypadPanel = new KeypadPanel(panel,"Center",this,saveKeypadSettings);
		keypadDialog = dialog;
		dialog.traverse(this,"Keypad"); }

	/** Shows the remote support window. */
	void showRemoteSupport() {
		RemoteSupport.buildDetailsDialog(createFrame(new boolean[1]),getSettings()).setVisible(true); }

	/** Updates the window bounds based on the session size and screen geometry. */
	private void updateWindowBounds() {
		TreeComponent giw = currentWindow;
		if (giw == null)
			return;
		if (windowed) {
			Rectangle windowBounds = computeWindowBounds(WidgetFactory.rectangleOf(giw),
				this.sessionPanel.getPreferredSize());
			giw.setLocation(windowBounds.getLocation());
			giw.setSize(windowBounds.getSize());
			return; }
		Frame frame = (Frame)giw.getValue();
		Dimension size = giw.getPreferredSize();
		WindowSupport.getInstance().setFrameBounds(frame,new Rectangle(size)); }

	/** Callback invoked when the desktop size is changed.
	  * @param dx Number of horizontal pixels.
	  * @param dy Number of vertical pixels. */
	@Override
	protected void setDesktopSize(int dx, int dy) {
		ContentPanel contentPanel = sessionPanel;
		if (contentPanel == null)
			return;
		System.out.println("desktop_size_changed: " +
			"width=" + dx + " height=" + dy);

		super.setDesktopSize(dx,dy);
		if (windowed == false) {
			TreeComponent giw = currentWindow;
			if (giw != null)
				giw.setSize(giw.getPreferredSize()); }
		else {
			Container applet = parentContainer;
			if (applet != null)
				applet.validate();
			TreeComponent giw = currentWindow;
			if (giw != null)
				giw.validate(); }
		updateWindowBounds();

		// Update the size of the connection bar.
		Rectangle viewBounds = contentPanel.getViewBounds();
		contentPanel.getConnectionBar().setBarBounds(viewBounds.x,
			viewBounds.y,
			viewBounds.width,
			viewBounds.height);

		TrueWindowsPeer peer = getSettings().getListener().getHandler();
		if (peer != null) {
			TrueWindowsPeer converter = peer;
			if (converter != null)
				converter.resize(dx,dy); } }

	/** Callback invoked when the desktop regions are changed.
	  * @param seqZ Sequence of 5 integers per region: left, top, right, bottom, flags. */
	@Override
	protected void onMonitorLayout(int[] seqZ) {
		ContentPanel panel = sessionPanel;
		if (panel == null)
			return;

		// Convert sequence to rectangle set.
		int rectCount = seqZ.length / 5;
		Rectangle[] regions = new Rectangle[rectCount];
		int primary = 0;
		for (int i = 0, j = 0; i < regions.length; i++) {
			int	x1 = seqZ[j++];
			int	y1 = seqZ[j++];
			int	x2 = seqZ[j++];
			int	y2 = seqZ[j++];
			int	flags = seqZ[j++];
			if ((flags & 1) != 0)
				primary = i;
			regions[i] = new Rectangle(x1,y1,x2 - x1 + 1,y2 - y1 + 1); }

		TreeComponent giw = currentWindow;
		if (giw == null)
			return;

		panel.setMonitors(regions,primary);
		updateWindowBounds();
		// Update the size of the connection bar.
		Rectangle viewBounds = panel.getViewBounds();
		panel.getConnectionBar().setBarBounds(viewBounds.x,viewBounds.y,
			viewBounds.width,viewBounds.height);
		giw.validate(); }

	/** Updates the window title and the connection bar from the settings. */
	@Override
	protected void onSessionReady() {
		RdpSettings2 settings = getSettings();
		String title = settings.buildTitle(getProtocol());

		TreeComponent giw = currentWindow;
		if (giw instanceof NamedNode)
			((NamedNode)giw).setNodeName(title);

		ContentPanel contentPanel = sessionPanel;
		if (contentPanel != null) {
			ConnectionBar bar = contentPanel.getConnectionBar();
			if (bar != null) {
				bar.setTitleText(title);
				bar.setShown(!settings.isNoOption("CONNBAR")); } } }

	/** Notification that the focus state of this connection changed.
	  * @param state Focus state of the connection. */
	@Override
	protected void setFocusState(int state) {
		super.setFocusState(state);
		// Send the focus state to the server.
		switch (state) {
			case 0:
				setSessionFocus(false);
				break;
			case 2:
				setSessionFocus(true);
				break;
			default:
				break; }
		// Pause or reactivate the keyboard handler; a failing keyboard hook is dropped.
		KeyHotkeyHandler handler = activeKeyboard;
		boolean value = state == 2;
		if ((handler != null) && !handler.resync(value) && (handler == keyboardHook)) {
			String action = value ? "reactivate" : "pause";
			getSettings().reportError(
				"Failed to " + action + " keyboard hook!");
			setKeyboardMode(0); } }

	/** Returns the parent window to use for dialogs.
	  * @param resultFlagsZ Single element set to the display mode flag, or to
	  * 	<code>true</code> when the parent window is returned.
	  * @return Parent window. */
	@Override
	protected TreeContainer createFrame(boolean[] resultFlagsZ) {
		TreeComponent giw = currentWindow;
		if (((giw != null) && giw.isVisible()) ||
				((parentContainer != null) && parentContainer.isShowing())) {
			resultFlagsZ[0] = this.isWindowed();
			ImageSurface surface = sessionPanel.getSurface();
			if (surface != null) {
				TreeContainer owner = surface.getOwner();
				if (owner instanceof FilterableTree)
					((FilterableTree)owner).setBounds(
						sessionPanel.getDialogAnchor());
				return owner; }
			if (giw != null) {
				Rectangle r2 = monitorBounds;
				if ((r2 != null) && this.isWindowed())
					giw.setBounds(r2);
				return giw; } }
		resultFlagsZ[0] = true;
		return parentWindow; }

	/** Returns the display mode flag. */
	boolean isWindowed() {
		return this.windowed; }

	/** Returns the connection bar for this connection.
	  * @return Connection control bar or <code>null</code>. */
	ConnectionBar currentConnectionBar() {
		ContentPanel contentPanel = sessionPanel;
		if (contentPanel == null)
			return null;
		return contentPanel.getConnectionBar(); }

	/** Returns the active keyboard handler.
	  * @return Assigned keyboard handler. */
	KeyHotkeyHandler getKeyboardHandler() {
		return this.activeKeyboard; }

	/** Returns the standard keyboard handler for this connection.
	  * @return Standard keyboard handler. */
	AwtKeyboard getStandardKeyboard() {
		return this.standardInput; }

	/** Returns the image surface associated with this connection.
	  * @return Current surface or <code>null</code>. */
	ImageSurface getInputSurface() {
		ContentPanel contentPanel = sessionPanel;
		if (contentPanel == null)
			return null;
		return contentPanel.getSurface(); }

	/** Handles the buttons of the keypad dialog.
	  * @param dialogType Button code.
	  * @param value Input object associated with the event.
	  * @return Whether the dialog is closed. */
	public boolean testRow(int dialogType, Object value) {
		if (dialogType == 1) {
			keypadPanel.refresh();
			return false; }
		RdpSettings2 settings = getSettings();
		if (dialogType == 2) {
			String[] snapshotLines = this.snapshotLines;
			if (snapshotLines == null)
				return false;
			String path = settings.getHomeDir();
			String remoteName = CoreUtils.escapeSet(settings.getConfigName(),"",'%');
			File file = new File(path,"" + remoteName + "_snapshot" + snapshotCounter + ".log");
			snapshotCounter++;
			// Create the problem reporting dialog initialized with the snapshot log path.
			IndexedTree keypad = keypadDialog;
			WidgetFactory snapshotFactory = keypad.getFactory();
			ValueComponent[] panelT = new ValueComponent[1];
			IndexedTree snapshotPopup = snapshotFactory.createFrame(
				keypad,
				null,
				9,
				"Problem Report",
				new String[] { RdpConstants.OK_BUTTON, RdpConstants.CANCEL_BUTTON },
				0,
				panelT);
			ValueComponent panelHolder1 = snapshotFactory.createContainer(
				panelT[0],
				"Center",
				snapshotFactory.createEmpty());
			// Add labels and text fields for the file name and the text description.
			snapshotFactory.createLabel(
				panelHolder1,
				snapshotFactory.createLayoutCell(0,0,1,1,
					GridBagConstraints.WEST),
				"Filename:");
			PasswordComponent snapshotFileInput = snapshotFactory.createUnmaskedSpinner(
				panelHolder1,snapshotFactory.createLayoutCell(
					1,0,0,1,1.0,0.0,
					GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL),
				16,1);
			snapshotFactory.createLabel(
				panelHolder1,
				snapshotFactory.createLayoutCell(0,1,1,1,
					GridBagConstraints.WEST),
				"Report:");
			PasswordComponent snapshotDescInput = snapshotFactory.createSpinner(
				panelHolder1,snapshotFactory.createLayoutCell(
					0,2,0,0,1.0,1.0,GridBagConstraints.WEST,
					GridBagConstraints.BOTH),
				10,40,4);
			snapshotFileInput.setText(file.getPath());
			while (snapshotPopup.getCount() == 0) {
				File snapshotFile = new File(snapshotFileInput.getText());
				try {
					FileOutputStream fos = new FileOutputStream(snapshotFile);
					PrintStream ps = new PrintStream(fos);
					ps.println("# Version:");
					ps.println("");
					ps.println();
					ps.println("# Report:");
					ps.println(snapshotDescInput.getText());
					ps.println();
					ps.println("# Snapshot:");
					for (int i = 0; i < snapshotLines.length; i++) {
						ps.println(snapshotLines[i]); }
					fos.close();
					return false; }
				catch (IOException exe) {
					// Show an error message and let the user choose a different path
					// or cancel.
					snapshotFactory.createFrameFromText(snapshotPopup,
						3,
						"Problem Report",
						"Failed to write file:\n" + exe.getMessage(),
						new String[] { RdpConstants.OK_BUTTON }).getCount(); } }
			return false; }
		// Store the keypad settings in the registry.
		BaseRegistry registry = null;

		try {
			registry = settings.openConnection(false);
			saveKeypadSettings = keypadPanel.isSouthSelected();
			Node section = registry.openSubKey(registry.getRootKey(7),
					"config/" + settings.getConfigName() + "/keypad");
			registry.setBoolean(section,"savesettings",saveKeypadSettings);
			if (saveKeypadSettings) {
				this.activeKeyboard.saveKeyTable(registry);
				registry.setInt(section,"orighookmode",
					settings.getInt("KEYBOARDHOOK",3));
				registry.setInt(section,"userhookmode",(isKeyboardHooked()) ?
					getHookState() : 0); }
			registry.closeKey(section);
			registry.flush(); }
		catch (RegistryAccessException exe) { }
		catch (Exception exe) {
			settings.reportErrorWithCause("failed to save keypad settings",exe); }
		finally {
			if (registry != null)
				registry.dispose(); }
		keypadDialog = null;
		return(true); }

	/** Notification of the focus state while not framed; does nothing.
	  * @param v Focus state. */
	private void ignoreFlag(boolean v) { }

	/** Activates the session when the display gains the focus.
	  * @param e Event fired off by the window system. */
	public void focusGained(FocusEvent e) {
		ContentPanel contentPanel = sessionPanel;
		if (contentPanel == null)
			return;
		setFocusState(2);
		Component input = contentPanel.getInputComponent();
		input.removeMouseListener(this);
		if (windowed)
			ignoreFlag(true); }

	/** Deactivates the session when the display loses the focus.
	  * @param e Event fired off by the window system. */
	public void focusLost(FocusEvent e) {
		ContentPanel contentPanel = sessionPanel;
		if (contentPanel == null)
			return;
		ImageSurface surface = contentPanel.getSurface();
		if ((surface != null) && surface.isActive()) {
			return; }
		setFocusState(1);
		Component input = contentPanel.getInputComponent();
		input.removeMouseListener(this);
		input.addMouseListener(this);
		if (windowed)
			ignoreFlag(false); }

	/** Notification that the mouse was clicked inside the session window.
	  * @param e Event fired off by the window system. */
	public void mouseClicked(MouseEvent e) {
		focusGained(null); }

	/** Notification that the mouse entered the session window.
	  * @param e Event fired off by the window system. */
	public void mouseEntered(MouseEvent e) {
		KeyHotkeyHandler handler = activeKeyboard;
		if (handler != null)
			handler.applyEvent(e); }

	public void mouseExited(MouseEvent e) { }

	public void mousePressed(MouseEvent e) { }

	public void mouseReleased(MouseEvent e) { }

	/** Returns whether the input window event is caused by the toolbar window.
	  * @return Whether the event was caused by the toolbar window. */
	private boolean isToolbarEvent(WindowEvent evt) {
		NamedNode toolbar = toolbarWindow;
		if ((toolbar == null) || (toolbar.getValue() != evt.getWindow()))
			return false;
		return true; }

	/** Sends a keyboard focus command to the server.
	  * @param setFocus Desired focus state. */
	private void setSessionFocus(boolean setFocus) {
		ProtocolLayer channel = getProtocol();
		if (channel == null)
			return;
		try {
			channel.sendFocus(setFocus,null); }
		catch (IOException exe) {
			// Nothing to do when failing to send the keyboard focus command.
		} }

	/** Notification that a window has been activated.
	  * @param e Event fired off by the window system. */
	public void windowActivated(WindowEvent e) {
		if (isToolbarEvent(e)) {
			if (PlatformInfo.isMac() == false)
				return;
			activateWindow();
			return; }
		ImageSurface surface = sessionPanel.getSurface();
		if ((surface != null) && (surface.isActive() == false))
			return;
		setFocusState(2); }

	/** Notification that a window has been deactivated.
	  * @param e Event fired off by the window system. */
	public void windowDeactivated(WindowEvent e) {
		ContentPanel contentPanel = sessionPanel;
		if (contentPanel == null)
			return;
		if (isToolbarEvent(e) == false) {
			ImageSurface surface = contentPanel.getSurface();
			if ((surface != null) && surface.isActive())
				return;
			setFocusState(1);
			return; }
		contentPanel.getConnectionBar().setClosePending(false);
		if (PlatformInfo.isMac() == false)
			return;
		ImageSurface surface = contentPanel.getSurface();
		if ((surface != null) && (surface.isActive() == false)) {
			TreeComponent owner = currentWindow;
			if (owner == null)
				return;
			// Stay when any child window is still shown.
			TreeComponent[] childrenZ = owner.getNodes();
			for (int i = 0; i < childrenZ.length; i++) {
				if ((((Frame)childrenZ[i].getValue()).getState() != Frame.ICONIFIED) && childrenZ[i].isVisible())
					return; }
			WindowSupport.getInstance().postEvent2(new CallbackEvent(this,this,new Object[] {
				"" }));
			return; } }

	public void windowClosed(WindowEvent e) { }

	public void windowClosing(WindowEvent e) { }

	/** Notification that a window has been deiconified.
	  * @param evt Event fired off by the window system. */
	public void windowDeiconified(WindowEvent evt) {
		if (isToolbarEvent(evt))
			activateWindow();
		else {
			TreeComponent owner = currentWindow;
			if ((owner != null) && (owner.getValue() == evt.getWindow()))
				setFocusState(2); } }

	/** Notification that a window has been iconified.
	  * @param evt Event fired off by the window system. */
	public void windowIconified(WindowEvent evt) {
		if (isToolbarEvent(evt))
			minimizeWindow();
		else {
			TreeComponent owner = currentWindow;
			if ((owner != null) && (owner.getValue() == evt.getWindow()))
				setFocusState(0); } }

	public void windowOpened(WindowEvent e) { }

	/** Activates the session window when the toolbar label is used.
	  * @param evt Event from the control. */
	public void actionPerformed(ActionEvent evt) {
		activateWindow(); }

	public void componentHidden(ComponentEvent e) { }

	/** Returns the saved bounds, taking over the pending bounds when due.
	  * @param confirmed If <code>true</code> the pending bounds are taken over
	  * 	only when 500 ms have elapsed since they were set.
	  * @return Saved bounds. */
	private Rectangle takePendingBounds(boolean confirmed) {
		Rectangle result = pendingBounds;
		long currentTime = System.currentTimeMillis();
		if ((result != null) && ((confirmed == false) ||
				((currentTime - pendingBoundsTime) >= 500L))) {
			savedBounds = result;
			pendingBounds = null; }
		result = savedBounds;
		return result; }

	/** Notification that a window has been moved.
	  * @param e Event describing the change. */
	public void componentMoved(ComponentEvent e) {
		if (windowed) {
			if (PlatformInfo.isWindows() == false)
				return;
			// Keep the window on a monitor fitting the desktop.
			TreeComponent giw = currentWindow;
			if ((giw != null) && giw.isVisible()) {
				Container panel = sessionPanel;
				if (panel == null)
					return;
				Rectangle windowBounds = computeWindowBounds(WidgetFactory.rectangleOf(giw),
						panel.getPreferredSize());
				giw.setLocation(windowBounds.getLocation());
				giw.setSize(windowBounds.getSize());
				return; }
			return; }
		// Remember the frame bounds unless the frame is maximized or covers its monitor.
		TreeComponent giw = savedWindow;
		if (giw == null)
			return;
		Rectangle origBounds = WidgetFactory.rectangleOf(giw);
		Rectangle monitor = WindowSupport.getBestMonitorBounds(origBounds,
				WindowSupport.getInstance().getMonitorBounds());
		int frameState = WindowSupport.getInstance().getFrameState(
			(Frame)giw.getValue());
		if ((frameState != -1) && (frameState != 0))
			return;
		if ((origBounds.x <= monitor.x) && ((origBounds.x + origBounds.width) >=
				(origBounds.x + monitor.width)))
			return;
		if ((origBounds.y <= monitor.y) && ((origBounds.y + origBounds.height) >=
				(origBounds.y + monitor.height)))
			return;
		WindowSupport.getInstance().postEvent2(new CallbackEvent(this,this,new Object[] {
			"",origBounds })); }

	/** Notification that a window has been resized.
	  * @param e Event describing the change. */
	public void componentResized(ComponentEvent e) {
		componentMoved(e); }

	public void componentShown(ComponentEvent e) { }

	/** Callback invoked on the window thread for the posted events.
	  * @param source Transmitter of the event.
	  * @param data Event arguments. */
	public void accept(Object source, Object data) {
		Object[] args = (Object[])data;
		String command = (String)args[0];
		if (command.equals("")) {
			ImageSurface surface = sessionPanel.getSurface();
			if ((surface != null) && (surface.isActive() == false))
				minimizeWindow(); }
		else if (command.equals("")) {
			Rectangle sentinel = (Rectangle)args[1];
			if (windowed)
				return;
			// Accept the bounds only if the frame did not move since.
			if (sentinel.equals(WidgetFactory.rectangleOf(savedWindow)) == false)
				return;
			int frameState = WindowSupport.getInstance().getFrameState(
				(Frame)savedWindow.getValue());
			if ((frameState != -1) && (frameState != 0))
				return;
			takePendingBounds(true);
			pendingBounds = sentinel;
			pendingBoundsTime = System.currentTimeMillis(); } } }
