/*
 * Builds the endpoint lists a connection may pass through (an HTTP or SOCKS proxy route, a WSP
 * route and a wake-on-LAN relay route) from string settings, and holds the current socket together
 * with any SSL layer over it. The constructor reads the settings once; in automatic HTTP proxy
 * mode, setLoadBalancer can later replace the proxy route with proxies detected for a given
 * target. Static helpers parse comma-separated host lists, negotiate an HTTP proxy tunnel with a
 * credential retry loop, and start a ConnectThread over a route. The socket is stored by
 * setSocket, optionally wrapped by wrapWithSsl, and released by close.
 */
package hob.rdpsound;

import hob.comm.HttpProxyTunnel;
import app.io.ActionCallback;
import app.io.ConnectListener;
import app.io.CoreUtils;
import app.io.CredentialCallback;
import app.io.EndpointList;
import app.io.ProxyEndpoint;
import app.io.c_winjni;
import app.tools.AppHelper;
import app.tools.HOBException;
import hob.ui.BaseComponent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import hob.hltc.RdpConstants;

/**
 * Builds proxy / WSP / WoL routes from settings and owns the active socket.
 */
class ConnectionManager {

    private RdpSettings2 settings;
    /**
     * Null when no proxy is configured, when the configured list had no parsable entry, or when
     * automatic detection found none.
     */
    private EndpointList proxyRoute;
    /**
     * 1 for socks/socks4 with a usable list, 2 for http with a list or for auto mode, otherwise 0.
     */
    private int proxyType;
    /**
     * True when the route came from PROXYLIST; it stops setLoadBalancer from replacing it.
     */
    private boolean fixedProxy;
    /**
     * Last vector returned by proxy detection, with host and Integer port in alternating slots;
     * compared with each new result to decide whether to rebuild.
     */
    private Vector detectedProxies;
    private EndpointList wspRoute;
    private EndpointList wolRoute;
    private Socket baseSocket;
    /**
     * When true, needsSsl is false and wrapWithSsl hands back the plain socket.
     */
    private boolean skipSsl;
    private Socket sslSocket;

    ConnectionManager(RdpSettings2 settings) {
        this.settings = settings;
        Random random = new Random();
        // A load-balancing connection type gets no proxy setup here, so proxyType stays 0 and
        // proxyRoute stays null.
        if (!settings.equalsValue("CONNTYPE", "loadbalancing")) {
            EndpointList list;
            String proxyMode = settings.getOrDefault("PROXYMODE", "no").toLowerCase();
            // socks and socks4 default to port 1080 and http to 8080; auto only marks the HTTP
            // type and leaves the route to setLoadBalancer; any other value, including the default
            // "no", sets nothing.
            if (!proxyMode.equals("socks") && !proxyMode.equals("socks4")) {
                if (proxyMode.equals("http")) {
                    list = buildRoute(settings.getOrDefault("PROXYLIST", ""), 8080, random);
                    // If PROXYLIST yields no valid entry, the proxy mode is dropped and proxyType
                    // stays 0.
                    if (list != null) {
                        proxyType = 2;
                        proxyRoute = list;
                        fixedProxy = true;
                    }
                } else if (proxyMode.equals("auto")) {
                    proxyType = 2;
                }
            } else {
                list = buildRoute(settings.getOrDefault("PROXYLIST", ""), 1080, random);
                if (list != null) {
                    proxyType = 1;
                    proxyRoute = list;
                    fixedProxy = true;
                }
            }
        }
        if (isWspConnType(settings)) {
            EndpointList list = buildRoute(settings.getOrDefault("WSPLIST", ""), 4095, random);
            // Unlike the proxy route, an enabled WSP or relay route is never null: an empty reset
            // list stands in when nothing parses.
            if (list == null) {
                list = new EndpointList(random);
                list.reset();
            }
            wspRoute = list;
        }
        if (settings.equalsValue("WAKEONLANMODE", "relay")) {
            EndpointList wakeup = buildRoute(settings.getOrDefault("WAKEONLANRELAYLIST", ""), 9, random);
            if (wakeup == null) {
                wakeup = new EndpointList(random);
                wakeup.reset();
            }
            wolRoute = wakeup;
        }
    }

    boolean useAddress(ProxyEndpoint ep) {
        return setLoadBalancer(ep.getHost(), ep.getPort());
    }

    /**
     * Acts only in auto HTTP mode. It returns true when the proxy route was rebuilt or dropped,
     * and false when it is unchanged, when the mode does not apply, or when detection throws
     * (ThreadDeath is rethrown).
     */
    boolean setLoadBalancer(String host, int port) {
        if (proxyType == 2 && !fixedProxy) {
            try {
                Vector result = new Vector();
                int count = AppHelper.detectProxy(host, port, result);
                if (count <= 0) {
                    // Nothing detected: the route is cleared, and the change is reported only if a
                    // route existed before.
                    boolean changed = proxyRoute != null;
                    proxyRoute = null;
                    detectedProxies = null;
                    return changed;
                }
                // Entry idx sits at slots 2*idx and 2*idx+1; with count 2, slots 0 to 3 are read.
                // The route is rebuilt when there was no earlier result or the sizes differ.
                if (detectedProxies == null || detectedProxies.size() != result.size()) {
                    proxyRoute = new EndpointList(new Random());
                    for (int idx = 0; idx < count; ++idx) {
                        proxyRoute.add((String) result.elementAt(idx << 1),
                                ((Integer) result.elementAt((idx << 1) + 1)).intValue());
                    }
                    proxyRoute.reset();
                    detectedProxies = result;
                    return true;
                }
                // Same size: the first differing element triggers the same rebuild, and an
                // identical result falls through to return false.
                int idx = 0;
                while (idx < detectedProxies.size()) {
                    if (!detectedProxies.elementAt(idx).equals(result.elementAt(idx))) {
                        proxyRoute = new EndpointList(new Random());
                        for (int idx2 = 0; idx2 < count; ++idx2) {
                            proxyRoute.add((String) result.elementAt(idx2 << 1),
                                    ((Integer) result.elementAt((idx2 << 1) + 1)).intValue());
                        }
                        proxyRoute.reset();
                        detectedProxies = result;
                        return true;
                    }
                    ++idx;
                }
            } catch (Throwable t) {
                CoreUtils.rethrowIfThreadDeath(t);
                return false;
            }
        }
        return false;
    }

    /**
     * The proxy route takes precedence over the WSP route; with neither, every list matches.
     */
    boolean matchesRoute(EndpointList el) {
        if (proxyRoute != null) {
            return proxyRoute == el;
        }
        if (wspRoute != null) {
            return wspRoute == el;
        }
        return true;
    }

    EndpointList getProxyRoute() {
        return proxyRoute;
    }

    boolean hasProxyRoute() {
        return proxyRoute != null;
    }

    boolean isHttpProxy() {
        return proxyType == 2;
    }

    /**
     * Requires a route, whereas isHttpProxy is already true in auto mode before any proxy has been
     * detected.
     */
    boolean isSocksProxy() {
        return proxyType == 1 && proxyRoute != null;
    }

    /**
     * The WSP route wins unless noWsp is set; otherwise a fresh direct list is built.
     */
    EndpointList selectRoute(boolean noWsp) {
        EndpointList list;
        if (!noWsp && (list = getWspRoute()) != null) {
            return list;
        }
        return createDirectRoute();
    }

    EndpointList getWspRoute() {
        return wspRoute;
    }

    EndpointList getWolRoute() {
        return wolRoute;
    }

    EndpointList createDirectRoute() {
        EndpointList list = new EndpointList(new Random());
        String server = settings.getOrDefault("IPADDRESS", "");
        // An empty IPADDRESS is traced and then thrown as an Error, not an Exception, so handlers
        // that catch only Exception do not see it.
        if (server.length() == 0) {
            if (settings.isTracing()) {
                settings.traceMessage("No IP address. Error Code 76.");
            }
            throw new Error("No IP address. Error Code 76.");
        }
        // One endpoint per call, with the port defaulting to 3389.
        list.add(server, settings.getInt("IPPORT", 3389));
        list.reset();
        return list;
    }

    boolean hasNoRoute() {
        return proxyRoute == null && wspRoute == null;
    }

    /**
     * Only the outer layer is closed: when an SSL socket exists, the base socket is not closed
     * here, though both references are dropped.
     */
    public void close() {
        try {
            if (sslSocket != null) {
                sslSocket.close();
                sslSocket = null;
                baseSocket = null;
            } else if (baseSocket != null) {
                baseSocket.close();
                baseSocket = null;
            }
        } catch (IOException ex) {
            // ignore
        }
        // Reset even when close fails, so the next socket needs SSL unless setSocket says
        // otherwise.
        skipSsl = false;
    }

    /**
     * Replaces the base socket without closing the old one; with skipSsl the SSL reference is
     * dropped, not closed.
     */
    void setSocket(Socket socket, boolean skipSsl) {
        baseSocket = socket;
        this.skipSsl = skipSsl;
        if (skipSsl) {
            sslSocket = null;
        }
    }

    void setSocket(Socket socket) {
        setSocket(socket, false);
    }

    Socket getSocket() {
        return baseSocket;
    }

    Socket getSslSocket() {
        return sslSocket;
    }

    Socket getActiveSocket() {
        if (sslSocket != null) {
            return sslSocket;
        }
        return baseSocket;
    }

    static boolean isWspConnType(RdpSettings2 settings) {
        String connType = settings.getOrDefault("CONNTYPE", "").toLowerCase();
        return connType.equals("wspdirect")
                || connType.equals("wspsocks")
                || connType.equals("wsplb");
    }

    static boolean isWspSocksType(RdpSettings2 settings) {
        return settings.equalsValue("CONNTYPE", "wspsocks");
    }

    /**
     * _socks_through_wsp is checked before WSPOLD, so it wins when both are yes.
     */
    static String connectionTypeName(RdpSettings2 settings) {
        if (settings.isYesOption("_socks_through_wsp")) {
            return "SOCKS";
        }
        if (settings.isYesOption("WSPOLD")) {
            return "RDP";
        }
        return "HOB-RDP-EXT1";
    }

    /**
     * Packs valid entries at the front of the output arrays and skips entries the parser rejects;
     * if entry 1 is rejected, entry 2 lands in slot 1 and the count is 2. outHosts may be the
     * input array, since count never exceeds idx and each write lands on a slot already read.
     */
    static int parseHostList(String[] hosts, int defaultPort, String[] outHosts, int[] outPorts) {
        int count = 0;
        for (int idx = 0; idx < hosts.length; ++idx) {
            Object[] result = RdpSettings.parseHostPort(hosts[idx], defaultPort);
            if (result != null) {
                outHosts[count] = (String) result[0];
                outPorts[count] = ((Integer) result[1]).intValue();
                ++count;
            }
        }
        return count;
    }

    private static EndpointList buildRoute(String entries, int defaultPort, Random random) {
        String[] hosts = CoreUtils.split(entries, ',');
        int[] ports = new int[hosts.length];
        int count = parseHostList(hosts, defaultPort, hosts, ports);
        // Null stands for an empty or wholly unparsable list.
        if (count == 0) {
            return null;
        }
        EndpointList list = new EndpointList(random);
        for (int idx = 0; idx < count; ++idx) {
            list.add(hosts[idx], ports[idx]);
        }
        list.reset();
        return list;
    }

    /**
     * Same parsing and default port 4095 as the constructor's WSP route, but it appends to the
     * caller's vectors with ports boxed.
     */
    static void collectWspList(RdpSettings2 settings, Vector hostList, Vector portList) {
        String[] hosts = CoreUtils.split(settings.getOrDefault("WSPLIST", ""), ',');
        int[] ports = new int[hosts.length];
        int count = parseHostList(hosts, 4095, hosts, ports);
        for (int idx = 0; idx < count; ++idx) {
            hostList.addElement(hosts[idx]);
            portList.addElement(Integer.valueOf(ports[idx]));
        }
    }

    /**
     * Returns 0 when the tunnel reports 0, 4 for any result other than 0, 1 and 2, and 5 or 6 when
     * results 1 or 2 cannot be retried.
     */
    static int negotiateProxy(RdpSettings2 settings, InputStream in, OutputStream out, String proxyHost, int proxyPort, String proxyAuth, CredentialCallback credentials) throws HOBException, IOException {
        Hashtable headers = new Hashtable();
        c_winjni winjni = settings.getWinJni();
        if (winjni != null) {
            try {
                // The domain is the text before the first backslash of the account name; a name
                // without one makes substring throw, which is reported, so DN is left out.
                headers.put("CN", winjni.getComputerName());
                String domain = winjni.getUsernameEx(2);
                headers.put("DN", domain.substring(0, domain.indexOf('\\')));
            } catch (Exception ex) {
                settings.reportErrorWithCause("could not obtain computer and domain", ex);
            }
        }
        // The host is trimmed before the port is appended, so " px " with port 8080 gives
        // "px:8080".
        headers.put("HOST", new StringBuffer().append(proxyHost.trim()).append(':').append(proxyPort).toString());
        if (proxyAuth != null) {
            headers.put("UP", proxyAuth);
        }
        // Each retry builds a new tunnel object over the same streams; once it reports the
        // connection closed, the fallback code is returned instead.
        while (true) {
            HttpProxyTunnel httpProxy = new HttpProxyTunnel();
            int tunnelResult = httpProxy.openTunnel(new DataInputStream(in), new DataOutputStream(out), headers);
            switch (tunnelResult) {
                case 1, 2 -> {
                    String user = null;
                    if (proxyAuth != null) {
                        user = CoreUtils.fieldAt(proxyAuth, ':', 0);
                    }
                    // Result 2 retries without prompting. Result 1 prompts for credentials, with
                    // the user name taken as the text before ':' in proxyAuth, puts them in the UP
                    // header and in settings, then retries; a declined prompt returns 5.
                    int fallback = tunnelResult == 2 ? 6 : 5;
                    if (tunnelResult == 2) {
                        if (httpProxy.isConnectionClosed()) {
                            return fallback;
                        }
                        continue;
                    }
                    String[] creds = new String[3];
                    if (credentials.getCredentials(RdpConstants.proxyCredentialsPrompt, user, 3, creds)) {
                        headers.put("UP", new StringBuffer().append(creds[0]).append(":").append(creds[1]).toString());
                        settings.put("_httpproxyuser", creds[0]);
                        settings.put("_httpproxypassword", creds[1]);
                        if (httpProxy.isConnectionClosed()) {
                            return fallback;
                        }
                        continue;
                    }
                    return fallback;
                }
                case 0 -> {
                    return 0;
                }
                default -> {
                    return 4;
                }
            }
        }
    }

    /**
     * Rewinds the route and starts the thread; the returned array is the thread's abort flag,
     * which the caller sets under the context lock.
     */
    static boolean[] startConnectThread(EndpointList route, ConnectListener callback, Object context, int timeoutMillis, int connectTimeout) {
        boolean[] cancelFlag = new boolean[1];
        route.resetIteration();
        new ConnectThread(context, cancelFlag, route, callback, connectTimeout, timeoutMillis, "JWT - socket connect").start();
        return cancelFlag;
    }

    // --- SSL / TLS ---

    boolean needsSsl() {
        // SSL is skipped when the socket was stored with skipSsl or when SSLDUMMY is yes.
        return !skipSsl && !settings.isYesOption("SSLDUMMY");
    }

    Socket wrapWithSsl(Socket socket, String host, String cnameHint, BaseComponent parent, ActionCallback callback) throws PrintException {
        // Any earlier SSL layer is closed first, and its errors are only printed.
        if (sslSocket != null) {
            try {
                sslSocket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            sslSocket = null;
        }
        // Without SSL, the field points at the plain socket, so getActiveSocket returns it.
        if (!needsSsl()) {
            sslSocket = socket;
            return socket;
        }
        if (settings.isYesOption("_nossl")) {
            throw new PrintException(0, "SSL not activated");
        }
        SslProvider provider = SslProvider.create();
        provider.configure(host, settings, false);
        String[] cnames = null;
        // The optional hint becomes a one-element array of expected names passed to the provider.
        if (cnameHint != null) {
            cnames = new String[]{cnameHint};
        }
        Socket newSsl = provider.connect(null, 0, socket, cnames, settings, parent, callback, false);
        sslSocket = newSsl;
        return newSsl;
    }
}
