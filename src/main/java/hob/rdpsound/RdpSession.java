/*
 * Holds one remote desktop session: its settings, socket transport, protocol layer and display
 * factory. It runs the server read loop and rebuilds the protocol layer when handleMessage is
 * called with a reconnect reason. startSession must run first, because it stores the display
 * factory and connection settings that every later layer is initialized with. On the popup
 * reconnect path, handleMessage waits on this object's monitor until another thread calls
 * closeChannel, which hands over a new layer and transport, or begin, which cancels. Error and
 * status callbacks turn type and code pairs into message text and error codes, sending them to the
 * dialog reporter first and to local frames otherwise.
 */
package hob.rdpsound;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Vector;
import hob.hltc.RdpConstants;

abstract class RdpSession implements app.view.render.ErrorListener, ChannelFactory2, EventProcessor {
    /**
     * Reporter for warnings, errors and reconnect states. When it returns 0 from a report, the
     * local frame is not shown.
     */
    private final RdpSession2 dialogs;
    private final RdpSettings2 settings;
    /**
     * Socket transport in use. Only the popup reconnect path in handleMessage replaces it; the
     * in-place paths reuse it with detached streams.
     */
    private hob.rdp.SocketConnection transport;
    private hob.rdp.DisplayFactory graphics;
    /**
     * Current protocol layer. Each successful reconnect in handleMessage replaces it, and
     * processEvents reads it again on every pass.
     */
    private hob.hltc.compress.ProtocolLayer protocol;
    /**
     * Connection settings given to startSession and reused to initialize every replacement layer.
     */
    private hob.rdp.RdpSettings rdpSettings;
    /**
     * Read by getStatus(1): when true, a close request is accepted without asking.
     */
    private boolean closeAllowed;
    /**
     * Set only by terminate. It stops processEvents and makes onErrorFlags return 0 without
     * showing anything.
     */
    private boolean terminated;
    private int desktopWidth;
    private int desktopHeight;
    private RemoteSupport dialog;
    /**
     * Handoff state guarded by this object's monitor: 0 while handleMessage waits, 1 after
     * closeChannel and -1 after begin.
     */
    private int waitState;
    /**
     * Routing token kept by a reason 0 redirect that could not reconnect in place. openChannel
     * prefers it over the old layer's saved data.
     */
    private byte[] negotiationData;
    /**
     * New layer and transport passed in by closeChannel. handleMessage takes them and clears both
     * fields once it wakes with state 1.
     */
    private hob.hltc.compress.ProtocolLayer pendingProtocol;
    private hob.rdp.SocketConnection pendingTransport;

    /**
     * The transport and layer given here are used until handleMessage replaces them; the
     * connection settings and display factory stay null until startSession.
     */
    protected RdpSession(RdpSession2 dlgs, RdpSettings2 sett, hob.rdp.SocketConnection trans, hob.hltc.compress.ProtocolLayer proto) {
        this.dialogs = dlgs;
        this.settings = sett;
        this.transport = trans;
        this.protocol = proto;
    }

    protected final RdpSettings2 getSettings() {
        return this.settings;
    }

    protected final hob.hltc.compress.ProtocolLayer getProtocol() {
        return this.protocol;
    }

    protected final hob.rdp.RdpSettings getCredentials() {
        return this.rdpSettings;
    }

    /**
     * Returns the current layer's last activity time, or 0 when there is no layer.
     */
    protected final long getProtocolId() {
        hob.rdp.RdpConnection proto = this.protocol;
        if (proto != null) {
            return proto.getLastActivityTime();
        }
        return 0;
    }

    /**
     * resolveKeyboardLayout fills two output arrays: element 0 of the int array becomes the
     * keyboard layout, and elements 1 to 3 together with the single string go to setKeyboard. The
     * returned driver string is passed back unchanged.
     */
    protected static String fillConnectInfo(hob.rdp.RdpSettings rdpsett, RdpSettings2 sett, Vector displays) {
        int[] ki = new int[4];
        String[] ptmp = new String[1];
        String driver = sett.resolveKeyboardLayout(ki, ptmp, displays);
        rdpsett.setKeyboardLayout(ki[0]);
        rdpsett.setKeyboard(ki[1], ki[2], ki[3], ptmp[0]);
        return driver;
    }

    /**
     * Levels 0, 1 and 2 map to "RDP", "TLS" and "CredSSP"; any other level gives "Unknown"
     * followed by the number. Only level 0 gets an encryption suffix, so level 0 with encryption 2
     * yields "RDP-128bit", and level 1 yields plain "TLS".
     */
    protected static String describeProtocol(hob.hltc.compress.ProtocolLayer proto, RdpSettings2 sett) {
        int prot = proto.getLevel();
        String desc = prot != 0 ? prot != 1 ? prot != 2 ? new StringBuffer().append("Unknown").append(prot).toString() : "CredSSP" : "TLS" : "RDP";
        if (prot == 0) {
            int enc = proto.getEncryption();
            switch (enc) {
                case 0:
                    desc = new StringBuffer().append(desc).append("-None").toString();
                    break;
                case 1:
                    desc = new StringBuffer().append(desc).append("-40bit").toString();
                    break;
                case 2:
                    desc = new StringBuffer().append(desc).append("-128bit").toString();
                    break;
                case 8:
                    desc = new StringBuffer().append(desc).append("-56bit").toString();
                    break;
                case 16:
                    desc = new StringBuffer().append(desc).append("-FIPS").toString();
                    break;
                default:
                    desc = new StringBuffer().append(desc).append("-Unknown").append(enc).toString();
                    break;
            }
        }
        ConnectionManager tr = sett.getWspClient();
        // " (WSP)" is added only when all three hold: a WSP client exists, the settings are of WSP
        // connection type, and that client needs SSL. An example result is "TLS (WSP)".
        if (!(tr == null || !ConnectionManager.isWspConnType(sett) || !tr.needsSsl())) {
            desc = new StringBuffer().append(desc).append(" (WSP)").toString();
        }
        return desc;
    }

    public abstract void drawRegion(hob.rdp.RdpSettings rdpSettings, Rectangle rectangle) throws app.io.ProtoException, hob.rdp.CodedException, hob.rdp.RdpException, IOException, CloneNotSupportedException;

    /**
     * The settings and display factory are stored before initialize, because handleMessage reuses
     * them for every layer it builds. The desktop size starts from the connection settings and
     * later follows onError type 2.
     */
    protected void startSession(hob.rdp.DisplayFactory adp, hob.rdp.RdpSettings rdpsett) throws hob.rdp.CodedException, IOException {
        this.rdpSettings = rdpsett;
        this.graphics = adp;
        this.desktopWidth = rdpsett.getWidth();
        this.desktopHeight = rdpsett.getHeight();
        hob.hltc.compress.ProtocolLayer npl = this.protocol;
        RdpSettings2 sett = this.settings;
        npl.initialize(rdpsett, adp, this, false);
        // Feature 7 is set to 3 when registering this session as a system handler succeeds, and to
        // 1 otherwise. disconnect undoes the registration.
        sett.setFeature(7, sett.getConnector().registerSystemHandler(this) ? 3 : 1);
        // The extra info string shows the negotiated level and encryption, for example
        // "RDP-128bit".
        sett.setExtraInfo(describeProtocol(npl, sett));
    }

    /**
     * Processes the server's data until terminate is set or the session ends. Only a
     * ProtocolDisconnect with reason -3 is retried; a read failing after this side closed the
     * session (terminate or disconnect) ends the loop quietly.
     */
    public void processEvents() throws hob.rdp.CodedException, hob.rdp.RdpException, IOException {
        while (!this.terminated) {
            try {
                // terminated is checked before each call, and this.protocol is read again each
                // time, so a layer swapped in by handleMessage is used from the next pass on.
                this.protocol.processOne();
            } catch (hob.rdp.ProtocolDisconnect disc) {
                // Reason -3 is swallowed and the loop goes on; any other disconnect reason reaches
                // the caller.
                if (disc.getReason() != -3) {
                    throw disc;
                }
            } catch (IOException e) {
                // A read error counts as a failure only while the session is neither terminated
                // nor inactive. Otherwise the loop just returns.
                if (!this.terminated && this.protocol.isActive()) {
                    throw e;
                }
                return;
            }
        }
    }

    private int getDisconnectTimeout() {
        // DISCONNECTTIMEOUT is read in seconds, so the default 10 becomes 10000 ms.
        return this.settings.getInt("DISCONNECTTIMEOUT", 10) * 1000;
    }

    public void setCloseAllowed(boolean yes) throws IOException {
        // The stored flag is the inverse of the argument: passing true clears closeAllowed, so
        // getStatus then asks or refuses.
        this.closeAllowed = !yes;
        // The layer's timeout is set again from DISCONNECTTIMEOUT on every call, whichever value
        // is passed.
        this.protocol.setTimeout(getDisconnectTimeout());
    }

    /**
     * Flips the layer's active state using the disconnect timeout. Only when the layer was active
     * beforehand are the transport's streams detached and the layer state set to -1.
     */
    public void toggleSuspend() throws IOException {
        boolean active = this.protocol.isActive();
        this.protocol.setActive(!active, getDisconnectTimeout());
        if (active) {
            this.transport.detachStreams();
            this.protocol.setState(-1);
        }
    }

    public void terminate() throws IOException {
        // The flag is set before the transport closes, so the read failure the close causes makes
        // processEvents return quietly instead of throwing.
        this.terminated = true;
        this.transport.close();
    }

    public void disconnect() throws IOException {
        RdpSettings2 sett = this.settings;
        // Clears the status text and undoes the handler registration made in startSession before
        // anything is closed.
        sett.setExtraInfo(null);
        sett.getConnector().unregisterSystemHandler(this);
        // Closing the layer ends its channels and its sender, and closes the transport.
        if (this.protocol != null) {
            this.protocol.setActive(false);
            this.protocol.close();
        } else {
            // With no layer, the transport is closed directly. The settings are disposed last in
            // both cases.
            this.transport.close();
        }
        sett.dispose();
    }

    /**
     * With confirm set the session ends only when the close request is allowed (getStatus(1)
     * returns 1); without it, it ends at once.
     */
    public void disconnect(boolean confirm) throws IOException {
        if (!confirm || getStatus(1) == 1) {
            disconnect();
        }
    }

    protected abstract hob.ui.TreeComponent createLoginWindow();

    /**
     * The callee sets zArr[0]. When it is true, the dialog helpers add the session name to their
     * titles.
     */
    protected abstract hob.ui.TreeContainer createFrame(boolean[] zArr);

    hob.ui.TreeContainer getMainFrame() {
        return createLoginWindow();
    }

    /**
     * Called from onError type 2 when the server reports a new desktop size; getDesktopSize
     * returns these values.
     */
    protected void setDesktopSize(int width, int height) {
        this.desktopWidth = width;
        this.desktopHeight = height;
    }

    /**
     * Hook called from onError type 4 with the monitor ids the server sent; empty here.
     */
    protected void onMonitorLayout(int[] monitorids) {
    }

    /**
     * Hook called after a redirect reconnect in place and after a popup reconnect; the reason 2
     * in-place path does not call it.
     */
    protected void onSessionReady() {
    }

    /**
     * Called once the session runs; a session with windows shows them here.
     */
    public void start() throws app.io.ProtoException, hob.rdp.CodedException, IOException {
    }

    protected void setFocusState(int type) {
        // Does nothing when the settings have no clipboard handler.
        ClipboardChannel handler = getSettings().getHandler();
        if (handler != null) {
            handler.setSessionMode(type);
        }
    }

    public final Dimension getDesktopSize() {
        return new Dimension(this.desktopWidth, this.desktopHeight);
    }

    /**
     * For example, caption "Login" with display name "Work" yields "Login (Work)". With no
     * settings or no display name, the caption is returned unchanged.
     */
    private String withSessionName(String caption) {
        String sessionLabel;
        RdpSettings2 sett = getSettings();
        return (sett == null || (sessionLabel = sett.getDisplayName()) == null) ? caption : new StringBuffer().append(caption).append(" (").append(sessionLabel).append(")").toString();
    }

    /**
     * Builds an OK and Cancel frame with user, password and domain fields, each filled from the
     * settings. A nonzero result from getCount is returned as is and nothing is stored.
     */
    protected int showLoginDialog(String title, String message) {
        RdpSettings2 sett = getSettings();
        boolean[] top = new boolean[1];
        hob.ui.TreeContainer root = createFrame(top);
        if (top[0]) {
            title = withSessionName(title);
        }
        hob.ui.WidgetFactory factory = root.getFactory();
        hob.ui.ValueComponent[] dlgref = new hob.ui.ValueComponent[1];
        hob.ui.IndexedTree dlg = factory.createFrame(root, "/hob/hltc/lock.raw", 9, RdpConstants.LOCK_FRAME_TEXT, new String[]{RdpConstants.BUTTON_OK, RdpConstants.BUTTON_CANCEL}, 0, dlgref);
        hob.ui.ValueComponent content = factory.createContainer(dlgref[0], "Center", factory.createEmpty());
        factory.createLabel(content, factory.createLayoutCell(0, 0, 0, 1, 17, 2), message, 0, 30, 3);
        factory.createLabel(content, factory.createLayoutCell(0, 1, 1, 1, 17), RdpConstants.LABEL_USER);
        hob.ui.PasswordComponent user = factory.createUnmaskedSpinner(content, factory.createLayoutCell(1, 1, 0, 1, 1.0d, 0.0d, 17, 2), 16, 1);
        user.setText(sett.get("USERID"));
        factory.createLabel(content, factory.createLayoutCell(0, 2, 1, 1, 17), RdpConstants.LABEL_PASSWORD);
        hob.ui.PasswordComponent pass = factory.createSpinner(content, factory.createLayoutCell(1, 2, 0, 1, 1.0d, 0.0d, 17, 2), 16, 1);
        pass.setText(sett.get("PASSWORD"));
        factory.createLabel(content, factory.createLayoutCell(0, 3, 1, 1, 17), RdpConstants.LABEL_DOMAIN);
        hob.ui.PasswordComponent domain = factory.createUnmaskedSpinner(content, factory.createLayoutCell(1, 3, 0, 0, 1.0d, 0.0d, 17, 2), 16, 1);
        domain.setText(sett.get("DOMAIN"));
        int id = dlg.getCount();
        if (id != 0) {
            return id;
        }
        // On 0 the entered values go back into the settings: user and domain through
        // checkUserDomain, the password under PASSWORD, and AUTOLOGON turned on. onErrorFlags
        // treats this 0 as a reconnect request.
        sett.checkUserDomain(user.getText(), domain.getText());
        sett.put("PASSWORD", pass.getText());
        sett.putBoolean("AUTOLOGON", true);
        return 0;
    }

    protected int showPrompt(String title, String text, String[] choices, int defsel) {
        boolean[] top = new boolean[1];
        hob.ui.TreeContainer root = createFrame(top);
        if (top[0]) {
            title = withSessionName(title);
        }
        // Returns the value of getCount on the frame. reportFatalError ignores it, and
        // onErrorFlags reads 1 as the reconnect button.
        return root.getFactory().createFrameFromText(root, 3, title, text, choices, defsel).getCount();
    }

    protected final void showError(String title, String text, String cond, int code, Throwable cause) {
        String[] choices = {RdpConstants.BUTTON_OK};
        String[] actions = {"OK"};
        // The reporter is asked first; a result of 0 means it handled the warning and no local
        // frame is shown.
        if (this.dialogs.reportWarning(title, text, choices, 0, cond, warningString(code), cause, actions) == 0) {
            return;
        }
        boolean[] top = new boolean[1];
        hob.ui.TreeContainer root = createFrame(top);
        if (top[0]) {
            title = withSessionName(title);
        }
        root.getFactory().createFrameFromText(root, 2, title, text, choices).getCount();
    }

    protected int showQuestion(String title, String text, String[] choices, int defsel) {
        // Unlike the other helpers, no session name is added to the title. Callers treat a result
        // of 0 as the first choice, OK or Yes.
        hob.ui.TreeContainer root = createFrame(new boolean[1]);
        return root.getFactory().createFrameFromText(root, 4, title, text, choices, defsel).getCount();
    }

    public synchronized void begin() {
        // Sets -1 and wakes a handleMessage waiting on the popup path, which then stops the wizard
        // and returns false.
        this.waitState = -1;
        notify();
    }

    public boolean isActive() {
        return false;
    }

    public void end() {
    }

    public hob.hltc.compress.ProtocolLayer openChannel(hob.rdp.SocketConnection rt, app.tools.TriFunction io) throws IOException {
        // Configuration data comes from the redirect token if there is one, and otherwise from the
        // current layer's saved data.
        byte[] config = this.negotiationData;
        hob.hltc.compress.ProtocolLayer rp = this.protocol;
        if (config == null && rp != null) {
            config = rp.getSavedData();
        }
        hob.hltc.compress.ProtocolLayer np = new hob.hltc.compress.ProtocolLayer(rt, this.settings.getTraceLogger(), config, io);
        // The new layer points at the old host and port with level 0 only when the old layer is
        // active and knows its host.
        if (!(rp == null || !rp.isActive() || rp.getHost() == null)) {
            np.setTarget(rp.getHost(), rp.getPort(), 0);
        }
        return np;
    }

    public synchronized void closeChannel(hob.hltc.compress.ProtocolLayer pl, hob.rdp.SocketConnection rt) {
        // Both fields are stored before the state becomes 1 and notify is called under the same
        // lock, so the waiting thread sees them as soon as it wakes.
        this.pendingProtocol = pl;
        this.pendingTransport = rt;
        this.waitState = 1;
        notify();
    }

    /**
     * Rebuilds the session after the server asks for a reconnect. Reason 0 is a redirect with
     * optional new host and routing token. Reason 1 and reason 2 re-authorize from the token. Any
     * other reason returns false at once. If the current protocol is active, reasons 0 and 2 reuse
     * the same transport in place; otherwise the code falls through to the popup path and blocks
     * until closeChannel or begin.
     */
    public boolean handleMessage(int reason, String host, Object token) throws hob.rdp.CodedException, hob.rdp.RdpException, IOException {
        RdpSettings2 sett = this.settings;
        RdpSession2 ui = this.dialogs;
        hob.hltc.compress.ProtocolLayer proto = this.protocol;
        hob.rdp.RdpSettings rdp = this.rdpSettings;
        // A fixed security mode from the settings. A negative value means it is negotiated; a
        // value of 0 or more is used as the result and then confirmed by checkNegotiation.
        int negot = sett.getSecurityModeCode();
        // The current level as a security flag. Only the reason 2 in-place negotiation uses it.
        int encry = RdpSettings2.toSecurityFlag(proto.getLevel());
        SslProvider sl = null;
        ui.setState(5, "RECONNECT");
        // An SSL provider is prepared unless _nossl is enabled. If loading fails, the error is
        // reported, sl stays null, and negotiation may then offer flags 1 instead of 3.
        if (!sett.isOptionEnabled("_nossl")) {
            try {
                SslProvider.create();
                SslProvider created = SslProvider.create();
                created.configure(sett.get("_ssl_password"), sett, true);
                sl = created;
            } catch (PrintException e) {
                sett.reportErrorWithCause("could not load SSL", e);
            }
        }
        int negotiateMode = sl != null ? 3 : 1;
        // The reconnect count stays at 1 while rebuilding and is set to 0 on every successful
        // path.
        sett.setReconnectCount(1);
        // Any token kept from an earlier redirect is dropped; reason 0 sets it again if it falls
        // through to the popup path.
        this.negotiationData = null;
        boolean lsess;
        switch (reason) {
            case 0:
                // lsess is true when the token carries login data; the username, domain and
                // password are then copied into the settings.
                lsess = rdp.applyRedirectToken(token);
                if (lsess) {
                    sett.checkUserDomain(rdp.getUsername(), rdp.getDomain());
                    sett.put("PASSWORD", rdp.getPassword());
                }
                byte[] rtok = hob.rdp.RdpSettings.getRoutingToken(token);
                // A new host resets the protocol flags, removes _displaytarget, and sets the
                // address with port 3389. The target name is the first name in the token, or the
                // host when the token names none.
                if (host != null) {
                    sett.resetProtocolFlags();
                    sett.remove("_displaytarget");
                    sett.put("IPADDRESS", host);
                    sett.putInt("IPPORT", 3389);
                    String[] hn = hob.rdp.RdpSettings.getTokenNames(token);
                    sett.put("RDPTARGETNAME", hn.length > 0 ? hn[0] : host);
                    sett.putStrings("_rdp_target_names", hn);
                }
                // In-place redirect: the old layer's streams are detached and a new layer is built
                // on the same transport, from the routing token and the old layer.
                if (proto.isActive()) {
                    proto.setActive(true);
                    hob.rdp.SocketConnection rt = this.transport;
                    rt.detachStreams();
                    hob.hltc.compress.ProtocolLayer nproto = new hob.hltc.compress.ProtocolLayer(rt, sett.getTraceLogger(), rtok, proto);
                    // The loop repeats only when negotiateTimeout returns Integer.MIN_VALUE; every
                    // other result either returns true or throws.
                    while (true) {
                        int efd = proto.getLevel();
                        if (host != null) {
                            nproto.setTarget(host, 3389, efd);
                        } else {
                            nproto.setState(efd);
                        }
                        int result = negot;
                        if (result < 0) {
                            result = negotiateTimeout(sett, nproto, 0, negotiateMode);
                        }
                        switch (result) {
                            case Integer.MIN_VALUE:
                                // the permitted protocols changed, negotiate again
                                continue;
                            case 0:
                                break;
                            // Result 1 wraps the current socket in SSL and moves the transport
                            // onto the SSL streams before the layer goes on.
                            case 1:
                                if (sl != null) {
                                    Socket sc = sl.connect(null, 0, rt.getCurrentSocket(), sett.getRdpTargetNames(), sett, createLoginWindow(), null, true);
                                    rt.setStreams(sc, sett.wrapTrafficInput(sc.getInputStream()), sett.wrapTrafficOutput(sc.getOutputStream()));
                                    break;
                                } else {
                                    throw new Error("rdp_negotiate: SSL is not available");
                                }
                            default:
                                throw new Error(new StringBuffer().append("rdp_negotiate: undefined result ").append(result).toString());
                        }
                        // With a fixed security mode, the server's choice is checked against it; a
                        // mismatch throws.
                        if (negot >= 0) {
                            checkNegotiation(nproto, negot);
                        }
                        RdpSession2.applyConnectionSettings(sett, rdp, lsess, true);
                        // The old layer's display lets go of the host before the new one is made.
                        if (proto.getDisplay() != null) {
                            proto.getDisplay().endUpdate();
                        }
                        nproto.initialize(rdp, this.graphics, this, true);
                        sett.setExtraInfo(describeProtocol(nproto, sett));
                        // The new layer becomes current only after initialize succeeds, so a
                        // failure leaves the old one in place.
                        this.protocol = nproto;
                        sett.setReconnectCount(0);
                        onSessionReady();
                        ui.setState(3, "RECONNECT");
                        ui.setState(4, "RECONNECT");
                        return true;
                    }
                }
                // When the old layer is not active, the token is kept for openChannel and control
                // falls to the popup path.
                this.negotiationData = rtok;
                break;
            case 1:
                // Reason 1 only applies the login token; the rebuild always goes through the popup
                // path.
                lsess = rdp.applyLoginToken(token);
                break;
            case 2:
                lsess = rdp.applyLoginToken(token);
                // Reason 2 reconnects in place only when the layer is active and the settings are
                // not of WSP type. It starts from the old layer's saved data and level.
                if (proto.isActive() && !ConnectionManager.isWspConnType(sett)) {
                    try {
                        proto.setActive(true);
                        hob.rdp.SocketConnection rt2 = this.transport;
                        rt2.detachStreams();
                        hob.hltc.compress.ProtocolLayer nproto2 = new hob.hltc.compress.ProtocolLayer(rt2, sett.getTraceLogger(), proto.getSavedData(), proto);
                        nproto2.setState(proto.getLevel());
                        int result = negot;
                        if (result < 0) {
                            // The level negotiated must equal the old one, or an Error is thrown.
                            result = nproto2.negotiate(encry);
                            if (result != proto.getLevel()) {
                                throw new Error(new StringBuffer().append("different negotiation protocol ").append(result).toString());
                            }
                        }
                        switch (result) {
                            case 0:
                                break;
                            case 1:
                                if (sl != null) {
                                    Socket sc2 = sl.connect(null, 0, rt2.getCurrentSocket(), sett.getRdpTargetNames(), sett, createLoginWindow(), null, true);
                                    rt2.setStreams(sc2, sett.wrapTrafficInput(sc2.getInputStream()), sett.wrapTrafficOutput(sc2.getOutputStream()));
                                    break;
                                } else {
                                    throw new Error("TLS is selected, but is not supported");
                                }
                            default:
                                throw new Error(new StringBuffer().append("reconnect: undefined protocol ").append(result).toString());
                        }
                        if (negot >= 0) {
                            checkNegotiation(nproto2, negot);
                        }
                        RdpSession2.applyConnectionSettings(sett, rdp, lsess, true);
                        // The old layer's display lets go of the host before the new one is made.
                        if (proto.getDisplay() != null) {
                            proto.getDisplay().endUpdate();
                        }
                        nproto2.initialize(rdp, this.graphics, this, true);
                        sett.setExtraInfo(describeProtocol(nproto2, sett));
                        sett.setReconnectCount(0);
                        this.protocol = nproto2;
                        ui.setState(3, "RECONNECT");
                        ui.setState(4, "RECONNECT");
                        return true;
                    } catch (IOException e) {
                        // IO and RDP failures here are only reported, and control falls through to
                        // the popup path. An Error thrown inside is not caught.
                        sett.reportErrorWithCause("WSP remote reconnect failed", e);
                    } catch (hob.rdp.RdpException e2) {
                        sett.reportErrorWithCause("WSP remote reconnect failed", e2);
                    }
                }
                // The popup path is told count 2 for WSP connections and 1 for all others.
                sett.setReconnectCount(ConnectionManager.isWspConnType(sett) ? 2 : 1);
                break;
            default:
                return false;
        }
        // Popup path: a login widget is created and a remote support dialog is tried. A missing
        // class leaves the dialog field unchanged.
        hob.ui.TreeComponent pw = createLoginWindow();
        hob.ui.TreeComponent poptop = pw.getFactory().createWidget(pw, 0, RdpConstants.LOGIN_TITLE);
        try {
            this.dialog = RemoteSupport.create(poptop);
        } catch (NoClassDefFoundError e3) {
        }
        sett.dispose();
        StartupWizard pl = StartupWizard.create(sett, this.dialog, poptop, this, ui);
        poptop.addFilter(pl);
        // waitState is set to 0 under the lock before the wizard starts, so a closeChannel or
        // begin called during start is not overwritten.
        synchronized (this) {
            this.waitState = 0;
        }
        pl.start((hob.ui.ValueComponent) poptop, sett.getInt("STARTDIALOGPOPUPTIME", 1000));
        int wra = -1;
        try {
            synchronized (this) {
                // Waits until closeChannel sets 1 or begin sets -1. An interrupt leaves
                // wra at -1 and is treated as a cancel.
                while (this.waitState == 0) {
                    wait();
                }
                wra = this.waitState;
            }
        } catch (InterruptedException e4) {
        }
        // A cancel stops the wizard and clears the dialog; the old layer stays current and false
        // is returned.
        if (wra == -1) {
            if (pl != null) {
                pl.stop();
            }
            this.dialog = null;
            return false;
        }
        // The handed-over transport and layer are taken, and the fields cleared so they are not
        // used twice.
        hob.rdp.SocketConnection rt22 = this.pendingTransport;
        this.pendingTransport = null;
        hob.hltc.compress.ProtocolLayer nproto3 = this.pendingProtocol;
        this.pendingProtocol = null;
        // The local address comes from the new socket. TIMEOUT defaults to 90000 ms, and a failure
        // to set it is ignored.
        sett.setLocalAddress(rt22.getCurrentSocket().getLocalAddress());
        try {
            rt22.setTimeout(sett.getInt("TIMEOUT", 90000));
        } catch (IOException e5) {
        }
        if (pl != null) {
            pl.stop();
        }
        this.dialog = null;
        proto.setActive(true);
        try {
            // The old layer and its transport are closed only after the new one is in hand, and a
            // close failure does not stop the switch.
            proto.close();
        } catch (IOException e6) {
        }
        if (negot >= 0) {
            checkNegotiation(nproto3, negot);
        }
        // Unlike the in-place paths, which pass true, the new layer's own active state is passed
        // here.
        RdpSession2.applyConnectionSettings(sett, rdp, lsess, nproto3.isActive());
        nproto3.initialize(rdp, this.graphics, this, true);
        sett.setExtraInfo(describeProtocol(nproto3, sett));
        this.protocol = nproto3;
        // Only this path replaces the transport as well as the layer.
        this.transport = rt22;
        sett.setReconnectCount(0);
        onSessionReady();
        ui.setState(3, "RECONNECT");
        ui.setState(4, "RECONNECT");
        return true;
    }

    static String codeString(int code) {
        // The code is written in hex between "HLJWT" and "E"; for example 8198 is 0x2006 and gives
        // "HLJWT2006E".
        return new StringBuffer().append("HLJWT").append(Integer.toHexString(code)).append("E").toString();
    }

    static String warningString(int code) {
        // Same form as codeString but ending in "W"; 12544 is 0x3100 and gives "HLJWT3100W".
        return new StringBuffer().append("HLJWT").append(Integer.toHexString(code)).append("W").toString();
    }

    static String formatMessage(String[] lines, int code, Throwable cause) {
        StringBuffer sb = new StringBuffer();
        // The lines are joined by appendLines and then formatted like a single message.
        RdpConstants.appendLines(lines, sb);
        return formatMessage(sb.toString(), code, cause);
    }

    /**
     * For example, "Failed" with code 262 gives "Failed", a newline, then the trimmed code prefix
     * and ": HLJWT106E". Code 0 adds no code line, and a null cause adds no cause line.
     */
    static String formatMessage(String message, int code, Throwable cause) {
        StringBuffer sb = new StringBuffer(message);
        if (code != 0) {
            if (sb.length() != 0) {
                sb.append('\n');
            }
            sb.append(RdpConstants.ERROR_CODE_PREFIX.trim());
            sb.append(new StringBuffer().append(": ").append(codeString(code)).toString());
        }
        if (cause != null) {
            // An InvocationTargetException is replaced by its target, so the message shows the
            // real error. A null target adds nothing.
            if (cause instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) cause).getTargetException();
            }
            if (cause != null) {
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                sb.append(RdpConstants.CAUSE_PREFIX.trim());
                sb.append(new StringBuffer().append(" ").append(cause.toString()).toString());
            }
        }
        return sb.toString();
    }

    /**
     * When buf is not null it needs at least three slots; they receive the condition name, the
     * HLJWT code string (null when no code applies) and the subcode.
     */
    static String describeError(int type, int code, Throwable cause, String[] buf) {
        int rcode = 0;
        String subcode = null;
        String[] msgs = null;
        String cond;
        switch (type) {
            case 0:
            case 10:
            default:
                msgs = RdpConstants.PROTOCOL_TEXT;
                cond = "RDP_UNSPECIFIED";
                break;
            case 1:
                msgs = RdpConstants.SECURITY_LEVEL_TEXT;
                // For types 1 to 5, 7 and 9, the incoming code itself becomes the code shown.
                rcode = code;
                cond = "RDP_SECURITY_LEVEL";
                break;
            case 2:
            case 3:
            case 4:
                msgs = RdpConstants.ENCRYPTION_TEXT;
                rcode = code;
                cond = "RDP_ENCRYPTION";
                break;
            case 5:
                msgs = RdpConstants.COMPRESSION_TEXT;
                rcode = code;
                cond = "MPPC_COMPRESSION";
                break;
            case 6:
                // Unknown codes fall back to the generic error info text. All type 6 codes share
                // code 8198, and the subcode shows the server's code through toPaddedHex between
                // "RDP" and "E".
                switch (code) {
                    case 0:
                        msgs = RdpConstants.ERRINFO_0;
                        break;
                    case 1:
                        msgs = RdpConstants.ERRINFO_1;
                        break;
                    case 2:
                        msgs = RdpConstants.ERRINFO_2;
                        break;
                    case 3:
                        msgs = RdpConstants.ERRINFO_3;
                        break;
                    case 4:
                        msgs = RdpConstants.ERRINFO_4;
                        break;
                    case 5:
                        msgs = RdpConstants.ERRINFO_5;
                        break;
                    case 6:
                        msgs = RdpConstants.ERRINFO_6;
                        break;
                    case 7:
                        msgs = RdpConstants.ERRINFO_7;
                        break;
                    case 9:
                        msgs = RdpConstants.ERRINFO_9;
                        break;
                    case 256:
                        msgs = RdpConstants.ERRINFO_256;
                        break;
                    case 257:
                        msgs = RdpConstants.ERRINFO_257;
                        break;
                    case 258:
                        msgs = RdpConstants.ERRINFO_258;
                        break;
                    case 259:
                        msgs = RdpConstants.ERRINFO_259;
                        break;
                    case 260:
                        msgs = RdpConstants.ERRINFO_260;
                        break;
                    case 261:
                        msgs = RdpConstants.ERRINFO_261;
                        break;
                    case 262:
                        msgs = RdpConstants.ERRINFO_262;
                        break;
                    case 263:
                        msgs = RdpConstants.ERRINFO_263;
                        break;
                    case 264:
                        msgs = RdpConstants.ERRINFO_264;
                        break;
                    case 265:
                        msgs = RdpConstants.ERRINFO_265;
                        break;
                    case 266:
                        msgs = RdpConstants.ERRINFO_266;
                        break;
                    default:
                        msgs = RdpConstants.ERRINFO_UNKNOWN;
                        break;
                }
                rcode = 8198;
                subcode = new StringBuffer().append("RDP").append(app.io.CoreUtils.toPaddedHex(code, 4)).append("E").toString();
                cond = "RDP_ERROR_INFO";
                break;
            case 7:
                msgs = RdpConstants.PROTOCOL_TEXT;
                rcode = code;
                cond = "RDP_PROTOCOL";
                break;
            case 8:
                msgs = RdpConstants.DISCONNECT_TEXT;
                cond = "RDP_DISCONNECT";
                break;
            case 9:
                msgs = RdpConstants.CONNECT_TEXT;
                rcode = code;
                cond = "RDP_CONNECT";
                break;
            case 11:
                msgs = new String[]{RdpConstants.NLA_TEXT, null};
                // Codes 1 to 5 map to 2305 to 2309, and any other code maps to 2559. For example,
                // code 3 gives 2307, shown as "HLJWT903E".
                switch (code) {
                    case 1:
                        msgs[1] = RdpConstants.NLA_1;
                        rcode = 2305;
                        break;
                    case 2:
                        msgs[1] = RdpConstants.NLA_2;
                        rcode = 2306;
                        break;
                    case 3:
                        msgs[1] = RdpConstants.NLA_3;
                        rcode = 2307;
                        break;
                    case 4:
                        msgs[1] = RdpConstants.NLA_4;
                        rcode = 2308;
                        break;
                    case 5:
                        msgs[1] = RdpConstants.NLA_5;
                        rcode = 2309;
                        break;
                    default:
                        msgs[1] = new StringBuffer().append(RdpConstants.NLA_UNKNOWN).append(code).toString();
                        rcode = 2559;
                        break;
                }
                cond = "NLA_NEGOTIATION";
                break;
            case 13:
                // Licensing errors share code 262 and carry the licensing code in a subcode
                // between "LIC" and "E".
                rcode = 262;
                msgs = RdpConstants.PROTOCOL_TEXT;
                cond = "RDP_LICENSING";
                subcode = new StringBuffer().append("LIC").append(app.io.CoreUtils.toPaddedHex(code, 4)).append("E").toString();
                break;
        }
        // If the chosen text table is null, the unspecified text is used instead.
        if (msgs == null) {
            msgs = RdpConstants.UNSPECIFIED_TEXT;
        }
        String errstr = rcode != 0 ? codeString(rcode) : null;
        if (buf != null) {
            buf[0] = cond;
            buf[1] = errstr;
            buf[2] = subcode;
        }
        StringBuffer sb = new StringBuffer();
        RdpConstants.appendLines(msgs, sb);
        // Types 0, 8, 10 and unknown types have code 0 and get no code line. Otherwise the line
        // ends with a period, unlike formatMessage, and shows the subcode after " / " when there
        // is one.
        if (rcode != 0) {
            if (sb.length() != 0) {
                sb.append('\n');
            }
            sb.append(RdpConstants.ERROR_CODE_PREFIX.trim());
            sb.append(new StringBuffer().append(": ").append(errstr).toString());
            if (subcode != null) {
                sb.append(new StringBuffer().append(" / ").append(subcode).toString());
            }
            sb.append(".");
        }
        if (cause != null) {
            if (cause instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) cause).getTargetException();
            }
            if (cause != null) {
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                sb.append(RdpConstants.CAUSE_PREFIX.trim());
                sb.append(new StringBuffer().append(" ").append(cause.toString()).toString());
            }
        }
        return sb.toString();
    }

    /**
     * Reports three flag sets: those still permitted by the settings, those supported by the
     * caller, and those tried so far, collected in _rdp_protocol_flags by negotiateTimeout.
     */
    static String describeNegotiationFailure(RdpSettings2 sett, int flags) {
        return new StringBuffer().append("security layer negotiation failed (permitted ").append(RdpSettings2.protocolFlagsToString(sett.getProtocolFlags())).append(" / supported ").append(RdpSettings2.protocolFlagsToString(flags)).append(" / tried ").append(RdpSettings2.protocolFlagsToString(sett.getInt("_rdp_protocol_flags", 0))).append(")").toString();
    }

    static int negotiateTimeout(RdpSettings2 sett, hob.hltc.compress.ProtocolLayer prot, int once, int flags) throws hob.rdp.RdpException, IOException {
        // findProtocolFlag picks the permitted flags for the supported set; a negative value means
        // none remain and raises an Error.
        int perm = sett.findProtocolFlag(flags);
        if (perm < 0) {
            throw new Error(describeNegotiationFailure(sett, flags));
        }
        int mask = 0;
        // Permission bit 1 adds nothing to the mask, while bits 2 and 4 become mask bits 1 and 2.
        // For example, perm 6 gives mask 3.
        if ((perm & 1) != 0) {
            mask = 0 | 0;
        }
        if ((perm & 2) != 0) {
            mask |= 1;
        }
        if ((perm & 4) != 0) {
            mask |= 2;
        }
        // The permission bits are accumulated so that describeNegotiationFailure can report every
        // level tried across retries.
        sett.putInt("_rdp_protocol_flags", sett.getInt("_rdp_protocol_flags", 0) | perm);
        int result = prot.negotiate(mask);
        switch (result) {
            // Results -5, -2 and -1 reset the settings and remove flags 3, 2 and 1 in that order.
            // If the removal succeeds on an active layer, the state goes to 0 and negotiation runs
            // again; on an inactive layer, Integer.MIN_VALUE tells the caller to retry.
            case -5:
                sett.reset();
                if (!sett.removeProtocolFlags(3)) {
                    break;
                } else if (prot.isActive()) {
                    prot.setState(0);
                    return negotiateTimeout(sett, prot, mask, flags);
                } else {
                    return Integer.MIN_VALUE;
                }
            case -4:
            case -3:
            default:
                // Other negative results fall out of the switch to the RdpException below. A
                // non-negative result other than 0 to 2 is an Error.
                if (result >= 0) {
                    throw new Error(new StringBuffer().append("unsupported negotiation protocol ").append(result).toString());
                }
                break;
            case -2:
                sett.reset();
                if (!sett.removeProtocolFlags(2)) {
                    break;
                } else if (prot.isActive()) {
                    prot.setState(0);
                    return negotiateTimeout(sett, prot, mask, flags);
                } else {
                    return Integer.MIN_VALUE;
                }
            case -1:
                sett.reset();
                if (!sett.removeProtocolFlags(1)) {
                    break;
                } else if (prot.isActive()) {
                    prot.setState(0);
                    return negotiateTimeout(sett, prot, mask, flags);
                } else {
                    return Integer.MIN_VALUE;
                }
            case 0:
                // Result 0 is accepted only when perm has bit 1. Otherwise the remaining permitted
                // bits are removed and Integer.MIN_VALUE asks for a retry; for example perm 6
                // removes 6. If nothing can be removed, the code throws.
                if ((perm & 1) != 0) {
                    return 0;
                }
                if (sett.removeProtocolFlags(perm & -2)) {
                    return Integer.MIN_VALUE;
                }
                throw new Error(describeNegotiationFailure(sett, flags));
            // Same rule as result 0, with result 1 matching bit 2.
            case 1:
                if ((perm & 2) != 0) {
                    return 1;
                }
                if (sett.removeProtocolFlags(perm & -3)) {
                    return Integer.MIN_VALUE;
                }
                throw new Error(describeNegotiationFailure(sett, flags));
            // Same rule again, with result 2 matching bit 4.
            case 2:
                if ((perm & 4) != 0) {
                    return 2;
                }
                if (sett.removeProtocolFlags(perm & -5)) {
                    return Integer.MIN_VALUE;
                }
                throw new Error(describeNegotiationFailure(sett, flags));
        }
        // Reached after a failed flag removal or an unhandled negative result. The code is made
        // positive; for example -3 becomes code 3 of type 11.
        throw new hob.rdp.RdpException(11, -result, new StringBuffer().append("negotiation failed with code ").append(-result).toString());
    }

    static void checkNegotiation(hob.hltc.compress.ProtocolLayer prot, int result) throws hob.rdp.CodedException, hob.rdp.RdpException, IOException {
        // Negotiates with the flag for the expected level. A negative result becomes a type 11
        // RdpException with the code made positive, the same type and code that describeError
        // reads.
        int prot2 = prot.negotiate(RdpSettings2.toSecurityFlag(result));
        if (prot2 < 0) {
            throw new hob.rdp.RdpException(11, -prot2, new StringBuffer().append("negotiation failed with code ").append(-prot2).toString());
        } else if (prot2 != result) {
            throw new hob.rdp.CodedException(8200, 0, new StringBuffer().append("different negotiation protocol ").append(prot2).toString(), null);
        }
    }

    static hob.rdp.MonitorDef toRegion(Rectangle rect) {
        return new hob.rdp.MonitorDef(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Only input[at] up to input[at + count - 1] are used. Empty intersections are dropped, and
     * the rest are moved into clip coordinates. For example, clip (100,100,50,50) and input
     * (120,90,40,40) intersect in (120,100,30,30), which becomes (20,0,30,30).
     */
    static Rectangle[] clipRegions(Rectangle[] input, int at, int count, Rectangle clip) {
        int end = at + count;
        Vector apv = new Vector();
        for (int i2 = at; i2 < end; i2++) {
            Rectangle ir = clip.intersection(input[i2]);
            if (!ir.isEmpty()) {
                ir.translate(-clip.x, -clip.y);
                apv.addElement(ir);
            }
        }
        Rectangle[] output = new Rectangle[apv.size()];
        apv.copyInto(output);
        return output;
    }

    /**
     * Each rectangle is copied before being moved, so the input array is left unchanged.
     */
    static Rectangle[] offsetRegions(Rectangle[] input, int dx, int dy) {
        Rectangle[] res = new Rectangle[input.length];
        for (int i2 = 0; i2 < res.length; i2++) {
            Rectangle r = new Rectangle(input[i2]);
            r.translate(dx, dy);
            res[i2] = r;
        }
        return res;
    }

    /**
     * All regions are moved so that the reference region starts at (0,0), and refpos[0] receives
     * its old origin. For example, with regions at (1920,0) and (0,0) and refidx 0, the second one
     * starts at (-1920,0). refpos must have at least one slot.
     */
    static hob.rdp.MonitorDef[] extractRegions(Rectangle[] regs, int refidx, Point[] refpos) {
        int count = regs.length;
        hob.rdp.MonitorDef[] rdpr = new hob.rdp.MonitorDef[count];
        int refx = regs[refidx].x;
        int refy = regs[refidx].y;
        for (int i2 = 0; i2 < count; i2++) {
            Rectangle r = new Rectangle(regs[i2]);
            r.translate(-refx, -refy);
            rdpr[i2] = toRegion(r);
        }
        refpos[0] = new Point(refx, refy);
        return rdpr;
    }

    /**
     * The reporter is asked first, and 0 means it handled the report. Otherwise a local prompt
     * with a single button is shown and its result is ignored.
     */
    final void reportFatalError(String[] msgs, String cond, int code, Throwable cause) {
        String text = formatMessage(msgs, code, cause);
        String[] choices2 = {RdpConstants.BUTTON_OK_2};
        String[] actions2 = {"END"};
        if (this.dialogs.reportError(RdpConstants.ERROR_DIALOG_TITLE, text, choices2, 0, cond, codeString(code), null, cause, actions2) == 0) {
            return;
        }
        showPrompt(RdpConstants.ERROR_DIALOG_TITLE, text, choices2, 0);
    }

    /**
     * Returns 1 to ask for a reconnect and 0 otherwise. A terminated session or the NOERRDLG
     * option makes it return 0 without showing anything.
     */
    public final int onErrorFlags(int type, Object info, Throwable cause, int misc) {
        int rec;
        RdpSettings2 sett = this.settings;
        if (this.terminated || sett.isOptionEnabled("NOERRDLG")) {
            return 0;
        }
        // Info that is not an Integer counts as code 0.
        int code = info instanceof Integer ? ((Integer) info).intValue() : 0;
        switch (type) {
            case 6:
                // For type 6, the SHOWDISCREASON option or code 0 also ends the call with 0,
                // without a dialog.
                if (sett.isOptionActive("SHOWDISCREASON")) {
                    return 0;
                }
                switch (code) {
                    case 0:
                        return 0;
                }
        }
        String[] cbuf = new String[3];
        String text = describeError(type, code, cause, cbuf);
        String[] choices2 = null;
        String[] actions2 = null;
        // Only OK is offered, and no reconnect, when bit 1 of misc is clear or RDPAUTORECONNECT is
        // "no".
        if ((misc & 1) == 0 || sett.equalsValue("RDPAUTORECONNECT", "no")) {
            choices2 = new String[]{RdpConstants.BUTTON_OK_2};
            actions2 = new String[]{"END"};
        } else if (type == 6 && code == 9) {
            // Type 6 code 9 opens the login dialog instead; confirming it, which stores the
            // credentials, returns 1.
            return showLoginDialog(RdpConstants.ERROR_DIALOG_TITLE, text) == 0 ? 1 : 0;
        } else {
            choices2 = new String[]{RdpConstants.BUTTON_OK_2, RdpConstants.BUTTON_RECONNECT};
            actions2 = new String[]{"END", "RECONNECT"};
        }
        int res = this.dialogs.reportError(RdpConstants.ERROR_DIALOG_TITLE, text, choices2, 0, cbuf[0], cbuf[1], cbuf[2], cause, actions2);
        // A reporter result of 0 or more is used directly, with 1 meaning the reconnect button. A
        // negative result falls back to a local prompt, where index 1 is also the reconnect
        // button.
        if (res >= 0) {
            rec = res == 1 ? 1 : 0;
        } else {
            rec = showPrompt(RdpConstants.ERROR_DIALOG_TITLE, text, choices2, 0) == 1 ? 1 : 0;
        }
        return rec;
    }

    public final void onError(int type, Object info, Throwable cause) {
        RdpSettings2 sett = this.settings;
        switch (type) {
            case 1:
                // Type 1 shows the licence warning, unless NOWARNING is enabled, with cause text
                // added; its warning code is 12544 + 1.
                String trimmed = RdpConstants.LICENCE_WARNING_1.trim();
                String cond = new StringBuffer().append(trimmed).append(" ").append(RdpConstants.LICENCE_WARNING_2.trim()).toString();
                String cond2 = "RDP_SAVE_LICENSE";
                if (this.settings.isOptionEnabled("NOWARNING")) {
                    return;
                }
                StringBuffer sb = new StringBuffer(cond);
                if (cause != null) {
                    if (cause instanceof InvocationTargetException) {
                        cause = ((InvocationTargetException) cause).getTargetException();
                    }
                    if (cause != null) {
                        sb.append('\n');
                        sb.append(RdpConstants.CAUSE_PREFIX.trim());
                        sb.append(new StringBuffer().append(" ").append(cause.toString()).toString());
                    }
                }
                String text = sb.toString();
                showError(RdpConstants.LICENCE_WARNING_TITLE, text, cond2, 12544 + type, cause);
                return;
            case 2:
                // Type 2 carries a Dimension. It is written to the traffic log as, for example,
                // "1024x768", and becomes the desktop size.
                Dimension desktop = (Dimension) info;
                sett.writeTrafficComment("sessionsize", new StringBuffer().append(desktop.width).append("x").append(desktop.height).toString());
                setDesktopSize(desktop.width, desktop.height);
                String cond3 = "RDP_DESKTOP_SIZE_CHANGED";
                return;
            case 3:
                sett.writeTrafficComment("colordepth", info.toString());
                String cond4 = "RDP_COLORDEPTH_CHANGED";
                return;
            case 4:
                // Type 4 carries the server's monitor ids. They are written to the traffic log as
                // hex only when CACHEIMMEDIATELY is set, and always passed to onMonitorLayout.
                int[] mdmids = (int[]) info;
                if (sett.isYesOption("CACHEIMMEDIATELY")) {
                    sett.writeTrafficComment("server_monitors", app.io.CoreUtils.joinHex(mdmids, 0, mdmids.length, ','));
                }
                onMonitorLayout(mdmids);
                String cond5 = "RDP_MONITOR_LAYOUT_CHANGED";
                return;
            default:
                return;
        }
    }

    /**
     * Only type 1, a close request, is handled, returning 1 when the close may proceed; every
     * other type returns 0.
     */
    public int getStatus(int type) {
        int create = 0;
        StringBuffer sb = new StringBuffer();
        switch (type) {
            case 1:
                if (this.closeAllowed) {
                    create = 1;
                } else if (this.settings.isOptionActive("ALLOWCLOSEWIN")) {
                    RdpConstants.appendLines(RdpConstants.CLOSE_WINDOW_TEXT, sb);
                    showError(RdpConstants.DISCONNECT_FORBIDDEN_TITLE, sb.toString(), "RDP_DISCONNECT_FORBIDDEN", 12289, null);
                } else {
                    RdpConstants.appendLines(RdpConstants.CLOSE_CONFIRM_TEXT, sb);
                    create = showQuestion(RdpConstants.DISCONNECT_FORBIDDEN_TITLE, sb.toString(), new String[]{RdpConstants.BUTTON_OK, RdpConstants.BUTTON_CANCEL}, 1) == 0 ? 1 : 0;
                }
                return create;
            default:
                return 0;
        }
    }

    public void logEvent(String key, String value, int misc) {
    }

    /**
     * States 0 and 2 are handled; every other state returns 2. SINGLESIGNON resets the connector
     * before anything else.
     */
    public int getValue(int state, int flags) {
        switch (state) {
            case 0:
            case 2:
                RdpSettings2 sett = this.settings;
                if (sett.isOptionEnabled("SINGLESIGNON")) {
                    sett.getConnector().reset();
                }
                if (sett.isOptionEnabled("VERIFYLOGIN")) {
                    sett.setUnrestricted(true);
                    // With VERIFYLOGIN, a login error is stored and 1 is returned. State 0 stores
                    // a fixed value and state 2 stores the flags argument.
                    sett.putInt("_credssp_loginerr", state == 0 ? -2146893044 : flags);
                    return 1;
                }
                break;
        }
        return 2;
    }

    public int process(int id, Object info, int status) {
        RdpSettings2 sett = this.settings;
        switch (id) {
            case 0:
            case 1:
            default:
                return status;
            case 2:
                // Id 2 carries a drive letter as a Character, so 'C' gives "C:\". With the "never"
                // policy the status comes back unchanged.
                String policy = sett.getAutoMapDrive();
                if (policy.equals("never")) {
                    return status;
                }
                String name = new StringBuffer().append(((Character) info).charValue()).append(":\\").toString();
                // A non-null result from this first mapDrive call, made with true, leaves the
                // status unchanged.
                if (sett.mapDrive(name, null, null, true, 0) != null) {
                    return status;
                }
                // Under the "ask" policy, refusing returns status with bits 2 and 4 set (| 6), and
                // accepting adds bit 1. In both the accept case and any other policy, the drive is
                // then mapped with false.
                if (policy.equals("ask")) {
                    StringBuffer sb = new StringBuffer();
                    RdpConstants.appendLines(RdpConstants.DRIVE_PROMPT_TEXT, sb);
                    if (showQuestion("Desktop Client", sb.toString(), new String[]{RdpConstants.BUTTON_YES, RdpConstants.BUTTON_NO}, 1) != 0) {
                        return status | 6;
                    }
                    status |= 1;
                }
                sett.mapDrive(name, null, null, false, 0);
                return status;
            case 3:
                // Id 3 builds the same drive name and calls hasProviderFor; the status comes back
                // unchanged.
                String drive = new StringBuffer().append(((Character) info).charValue()).append(":\\").toString();
                this.settings.hasProviderFor(drive);
                return status;
        }
    }
}
