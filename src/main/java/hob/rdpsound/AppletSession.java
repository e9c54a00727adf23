/*
 * Connects an applet-hosted client session to its browser page and to the JwtClientBase lifecycle.
 * The constructor fixes the base URL, resolves an optional profile base and reads two applet
 * switches. Those switches decide whether state changes and logon or logoff events are also passed
 * as JSON text to JavaScript functions in the page window. Logon and logoff handlers return the
 * page's answer as an index into a caller-supplied status table. onInit and onSystemEvent share
 * one lazily created TraceWindow, and the configuration stream is read relative to
 * getDocumentBase.
 */
package hob.rdpsound;

import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.Settings;
import hob.ui.WidgetFactory;

import java.applet.Applet;
import java.io.InputStream;
import java.net.URL;

import netscape.javascript.JSObject;

class AppletSession extends JwtClientBase {

    /**
     * Indexed by the state number passed to updateListener, so state 6 maps to "CLOSED"; a number
     * outside 0 to 6 fails inside the guarded JavaScript block and is printed as a stack trace.
     */
    private static final String[] stateNames = {
        "OPENED", "SHOWN", "INITIALIZING", "CONNECTED",
        "RUNNING", "DISCONNECTED", "CLOSED"
    };

    private final Applet applet;
    private final WidgetFactory host;

    private URL baseUrl2;
    private URL profileBase;
    private final boolean executeAfterJwt;
    private final boolean javaScriptEventHandler;
    private TraceWindow handler;

    AppletSession(final Applet applet,
                  final WidgetFactory host,
                  final URL initialBaseUrl) {
        this.applet = applet;
        this.host = host;

        // A null initial URL falls back to the applet's code base; this URL also anchors relative
        // PROFILEBASE values and the web resources in shutdownSystem.
        baseUrl2 = (initialBaseUrl != null) ? initialBaseUrl : applet.getCodeBase();

        URL profileBase = null;
        String profileBaseStr = applet.getParameter("PROFILEBASE");
        if (profileBaseStr != null) {
            try {
                // A value containing "://" is taken as an absolute URL, anything else is resolved
                // against baseUrl2; a malformed value is only reported, leaving profileBase null
                // so getDocumentBase falls back to getBaseUrl.
                if (profileBaseStr.indexOf("://") >= 0) {
                    profileBase = new URL(profileBaseStr);
                }
                else {
                    profileBase = IoUtil.getInstance().withSuffix(baseUrl2, profileBaseStr);
                }
            }
            catch (final Exception e) {
                System.err.println("invalid parameter PROFILEBASE - " + e);
            }
        }
        this.profileBase = profileBase;

        // Read once here; these final flags gate the ExecuteAfterJWT call and every
        // EventListenerJWT call below.
        executeAfterJwt = Settings.parseBoolean(applet.getParameter("EXECUTEAFTERJWT"), false);
        javaScriptEventHandler = Settings.parseBoolean(applet.getParameter("JAVASCRIPTEVENTHANDLER"), false);
    }

    void shutdownSystem() {
        // JARFILEFILTER is split on ';' into a filter list; without the parameter, null filters
        // are passed on.
        String filtersParam = applet.getParameter("JARFILEFILTER");
        String[] filters = null;
        if (filtersParam != null) {
            filters = CoreUtils.split(filtersParam, ';');
        }

        initWebResources(baseUrl2, "lib/addwebres", null, filters);
    }


    WidgetFactory eventLoop() {
        return host;
    }


    /**
     * A resolved PROFILEBASE takes precedence over the base URL, which also redirects
     * openConfigStream.
     */
    public URL getDocumentBase() {
        if (profileBase != null) {
            return profileBase;
        }
        return getBaseUrl();
    }

    private static String toArgs(final Object[][] nameValues) {
        return CoreUtils.toJsonObject(nameValues[0], nameValues[1]);
    }

    /**
     * The page window of the applet. The JSObject of the running VM may lack getWindow; then the
     * lookup throws like a host without a script bridge.
     */
    private static JSObject windowOf(final Applet applet) throws Exception {
        return (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet);
    }

    private Object evalEventListener(final String event,
                                     final String state, final String inParams, final String outParams) {
        try {
            final JSObject w = windowOf(applet);
            final StringBuffer buf = new StringBuffer();
            // The arguments are inserted verbatim as script text, so each must already be a
            // JavaScript expression; a null Java string is appended as the literal null, giving
            // for example EventListenerJWT({...}, {...}, null, null);.
            buf.append("EventListenerJWT(").append(event).append(", ").append(state).append(", ").append(inParams).append(", ").append(outParams).append(");");
            return w.eval(buf.toString());
        }
        catch (final Throwable th) {
            // Any failure, including a page without a script bridge, yields null without output,
            // apart from what rethrowIfThreadDeath passes on.
            CoreUtils.rethrowIfThreadDeath(th);
            return null; // don't print
        }
    }

    public synchronized void updateListener(final RdpSession2 session, final int state, final String error) {
        // The base class listeners are updated first, so hasListeners below sees the state after
        // this change.
        super.updateListener(session, state, error);

        // ExecuteAfterJWT runs in the page only for state 6 ("CLOSED") and only once no listeners
        // remain.
        if (executeAfterJwt && (state == 6) && !hasListeners()) {
            try {
                final JSObject w = windowOf(applet);
                w.eval("ExecuteAfterJWT();");
            }
            catch (final Throwable th) {
                CoreUtils.rethrowIfThreadDeath(th);
            }
        }

        if (javaScriptEventHandler) {
            try {
                // The session's status table forms the event argument and the state name plus
                // error form the state argument; both the in and out parameters are JSON null.
                evalEventListener(toArgs(JwtClientBase.buildSessionEventArgs("SESSION_STATE_CHANGED", null, session.buildStatusTable())),
                                  toArgs(JwtClientBase.buildStateArgs(stateNames[state], error)),
                                  CoreUtils.toJsonValue(null), CoreUtils.toJsonValue(null));
            }
            catch (final Throwable th) {
                CoreUtils.rethrowIfThreadDeath(th);
                th.printStackTrace();
            }
        }
    }

    private int dispatch(final String event,
                         final RdpSession2 session,
                         final String[] statusTable,
                         final Object[][] states,
                         final Object[][] outParams) {
        // Returns -1 when the JavaScript handler is off, when the page call fails or returns null,
        // or when no status table was given.
        if (!javaScriptEventHandler) {
            return -1;
        }

        final String state = (states != null) ? toArgs(states) : null;
        final String outParamsStr = (outParams != null) ? toArgs(outParams) : null;
        final Object value = evalEventListener(toArgs(JwtClientBase.buildSessionEventArgs(event, statusTable,
					   session.buildStatusTable() )), state, outParamsStr, null);
        if ((value == null) || (statusTable == null)) {
            return -1;
        }
        else {
            // The string form of the page's return value is looked up in statusTable; with table
            // {"OK", "Retry"} and a returned "Retry" the result is 1.
            return CoreUtils.indexOf(statusTable, value.toString());
        }
    }

    public int handleLogon(final RdpSession2 session,
                           final String[] statusTable,
                           final Object[][] states,
                           final Object[][] outParams) {
        // Logon requests reach the page under the event name ERROR_MESSAGE.
        return dispatch("ERROR_MESSAGE", session, statusTable, states, outParams);
    }

    public int handleLogoff(final RdpSession2 session,
                            final String[] statusTable,
                            final Object[][] states,
                            final Object[][] outParams) {
        // Logoff requests reach the page under the event name WARNING_MESSAGE.
        return dispatch("WARNING_MESSAGE", session, statusTable, states, outParams);
    }

    protected void onInit() {
        // The TraceWindow is created on the first call only; if create returns null, nothing
        // starts and the next onInit tries again.
        TraceWindow handler = this.handler;
        if (handler == null) {
            if ((handler = TraceWindow.create(host.getLayout(), this)) == null) {
                return;
            }
            this.handler = handler;
        }

        handler.start();
    }

    protected void onSystemEvent(final int action, final long param) {
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        final TraceWindow handler = this.handler;
        if (handler != null) {
            handler.onTick(action, param);
        }
    }

	protected InputStream openConfigStream() {
		try
		{
			// The file is resolved under getDocumentBase; any failure is printed and null is
			// returned.
			return getWebResources().openEntry(getDocumentBase(), "globalconfig/default.xml");
		}
		catch (final Exception e)
		{
			System.err.println("Could not open the global configuration file: "+e.getLocalizedMessage());
		}
		return null;
	}
}
