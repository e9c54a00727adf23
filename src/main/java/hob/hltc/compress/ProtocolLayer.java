package hob.hltc.compress;

import app.io.ProtoException;
import app.io.TraceWriter;
import app.tools.TriFunction;
import app.view.render.ErrorListener;
import hob.rdp.CodedException;
import hob.rdp.DisplayFactory;
import hob.rdp.RdpException;
import hob.rdp.RdpSettings;
import hob.rdp.StreamConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * The protocol layer a session drives: the RDP connection with the session's view of it (the
 * negotiated level and encryption, whether it is active, the target behind a gateway, the data to
 * build a later connection with).
 */
public class ProtocolLayer extends ExtConnection {

	private final byte[] savedData;
	private boolean active;
	private int state;
	private int timeout;
	private String targetHost;
	private int targetPort;
	private int targetCompat;
	private ErrorListener listener;
	private final Object lock = new Object();

	/**
	 * @param transport the connection to the server
	 * @param trace receives a trace of the frames, or null
	 * @param cookie the routing cookie or token of the connection request, or null
	 * @param extension answers the gateway's target queries
	 */
	public ProtocolLayer(StreamConnection transport, TraceWriter trace, byte[] cookie, TriFunction extension)
			throws IOException {
		super(transport, trace, cookie, extension);
		savedData = cookie;
	}

	/**
	 * Negotiates the protocol (bit 0 TLS, bit 1 CredSSP); when a target was set, the gateway is
	 * asked to connect to it first.
	 */
	public int negotiate(int protocols) throws IOException {
		if (targetHost != null)
			connectTo(targetHost, targetPort, targetCompat);
		return super.negotiate(protocols);
	}

	/**
	 * Runs the connection sequence up to the active session; the listener hears what the server
	 * tells of the session from then on. Only a reconnect sends the auto-reconnect cookie kept
	 * from the session before.
	 */
	public void initialize(RdpSettings params, DisplayFactory factory, ErrorListener listener, boolean reconnect)
			throws IOException, CodedException {
		this.listener = listener;
		if (!reconnect)
			params.dropReconnectCookie();
		connect(params, factory);
		active = true;
	}

	/** Hands the licence warning, desktop size, colour depth and monitor layout to the listener. */
	protected void onSessionEvent(int type, Object info, Throwable cause) {
		ErrorListener l = listener;
		if (l != null)
			l.onError(type, info, cause);
	}

	/** Asks the listener what a logon error means: 1 ends the session. */
	protected int onLogonError(int error, int type) {
		ErrorListener l = listener;
		return l != null ? l.getValue(error, type) : 2;
	}

	/** Reads and handles one frame from the server; while suspended, waits to be resumed first. */
	public void processOne() throws IOException, CodedException {
		synchronized (lock) {
			long end = System.currentTimeMillis() + timeout;
			while (state == -1) {
				long left = end - System.currentTimeMillis();
				if (timeout > 0 && left <= 0)
					throw new SocketTimeoutException("suspended");
				try {
					lock.wait(timeout > 0 ? left : 0);
				} catch (InterruptedException x) {
					throw new InterruptedIOException("interrupted while suspended");
				}
			}
		}
		super.processOne();
	}

	/**
	 * Hands a redirection to the session's handler at once, and the end of the session when the
	 * user asks for a reconnect in the session's error dialog (the server's error info, with the
	 * reconnect offered when offer is set).
	 */
	protected boolean onReconnect(int reason, String host, Object token, boolean offer) throws IOException, CodedException {
		ErrorListener l = listener;
		if (l == null || reason != 0 && l.onErrorFlags(6, new Integer(getErrorInfo()), null, offer ? 1 : 0) != 1)
			return false;
		// A direct connection is not used again: the session opens a new one.
		if (getHost() == null)
			active = false;
		try {
			return l.handleMessage(reason, host, token);
		} catch (ProtoException x) {
			throw new RdpException(7, x.getCode(), x.getMessage(), x);
		}
	}

	/** Returns the negotiated level: 0 RDP security, 1 TLS, 2 CredSSP. */
	public int getLevel() {
		return getSelectedProtocol();
	}

	/** Returns the encryption method of RDP security (0, 1 40-bit, 2 128-bit, 8 56-bit, 16 FIPS). */
	public int getEncryption() {
		return getEncryptionMethod();
	}

	/** Returns the routing data this layer was built with, for a layer replacing it. */
	public byte[] getSavedData() {
		return savedData;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean on) throws IOException {
		setActive(on, timeout);
	}

	/**
	 * Marks the layer active or not, and sets the time it waits for the server from now on; a
	 * suspended layer goes on at its level, on the streams it had.
	 */
	public void setActive(boolean on, int timeout) throws IOException {
		active = on;
		if (timeout != this.timeout)
			setTimeout(timeout);
		synchronized (lock) {
			if (on && state == -1) {
				state = getLevel();
				lock.notifyAll();
			}
		}
	}

	/**
	 * Sets the state of the layer: -1 suspended (it reads nothing until it is made active again),
	 * otherwise the level to continue with.
	 */
	public void setState(int state) {
		synchronized (lock) {
			this.state = state;
			lock.notifyAll();
		}
	}

	public int getState() {
		return state;
	}

	/** Closes the connection; a suspended layer stops waiting and finds it closed. */
	public void close() throws IOException {
		setState(getLevel());
		super.close();
	}

	/** Sets the time in milliseconds the layer waits for the server (0: no limit). */
	public void setTimeout(int timeout) throws IOException {
		this.timeout = timeout;
		getTransport().setTimeout(timeout);
	}

	/** Sets the target a gateway connects to before the negotiation. */
	public void setTarget(String host, int port, int compat) {
		targetHost = host;
		targetPort = port;
		targetCompat = compat;
	}
}
