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
import hob.task.JobTimer;
import hob.task.TimerJob;

import java.io.IOException;
import java.io.InterruptedIOException;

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
	private TimerJob closer;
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
		// Kept so a layer replacing this one can be built with the same routing data.
		savedData = cookie;
	}

	/**
	 * Negotiates the protocol (bit 0 TLS, bit 1 CredSSP); when a target was set, the gateway is
	 * asked to connect to it first.
	 */
	public int negotiate(int protocols) throws IOException {
		// The gateway must learn the target before negotiation starts, so connectTo comes first.
		if (targetHost != null)
			connectTo(targetHost, targetPort, targetCompat);
		return super.negotiate(protocols);
	}

	/**
	 * Runs the connection sequence up to the active session; the listener hears what the server
	 * tells of the session from then on. Only a reconnect sends the auto-reconnect cookie kept
	 * from the session before. The time given for connecting ends here: from now on the layer
	 * waits for the server without a limit, unless the session asked otherwise meanwhile (a close
	 * request is made now).
	 */
	public void initialize(RdpSettings params, DisplayFactory factory, ErrorListener listener, boolean reconnect)
			throws IOException, CodedException {
		this.listener = listener;
		// A fresh connection must not present the old session's reconnect cookie.
		if (!reconnect)
			params.dropReconnectCookie();
		// -1 marks that no time was asked for during connect. A setTimeout call meanwhile
		// overwrites it but sends no close request, because the layer is not active yet.
		timeout = -1;
		connect(params, factory);
		synchronized (lock) {
			active = true;
			// Math.max turns an untouched -1 into 0, meaning no limit. A positive time set
			// meanwhile is applied now that the layer is active, which makes the close request.
			setTimeout(Math.max(timeout, 0));
		}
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
		// With no listener the answer is 2; anything but 1 keeps the session.
		return l != null ? l.getValue(error, type) : 2;
	}

	/**
	 * Asks the listener, with no time running, whether the session ends although the server
	 * denied the close request (1); going on, the layer waits for the server without a limit again.
	 */
	protected int onShutdownDenied() throws IOException {
		ErrorListener l = listener;
		// The pending close timer is cancelled, so the connection is not closed while the user
		// decides.
		if (closer != null)
			JobTimer.getInstance().cancel(closer);
		// With no listener, the session ends.
		int end = l != null ? l.getStatus(1) : 1;
		// Going on, 0 removes the limit. Because 0 is not positive, no new close request is sent.
		if (end != 1)
			setTimeout(0);
		return end;
	}

	/** Reads and handles one frame from the server; while suspended, waits to be resumed first. */
	public void processOne() throws IOException, CodedException {
		synchronized (lock) {
			// A loop, because a wake-up may come from a setState that leaves the layer suspended.
			while (state == -1) {
				try {
					lock.wait();
				} catch (InterruptedException x) {
					// The interrupt is turned into InterruptedIOException to fit the IOException
					// signature.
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
		// Reason 0 skips the dialog. For any other reason only the user's choice 1 goes on to the
		// handler.
		if (l == null || reason != 0 && l.onErrorFlags(6, new Integer(getErrorInfo()), null, offer ? 1 : 0) != 1)
			return false;
		// A direct connection is not used again: the session opens a new one.
		if (getHost() == null)
			active = false;
		try {
			return l.handleMessage(reason, host, token);
		} catch (ProtoException x) {
			// The handler's ProtoException is rethrown as RdpException, keeping its code and
			// message.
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
	 * Marks the layer active or not; made active, it waits for the server the given time from
	 * now on, but a suspended layer goes on at its level, on the streams and with the time it had.
	 */
	public void setActive(boolean on, int timeout) throws IOException {
		active = on;
		synchronized (lock) {
			// Resuming wins: a suspended layer keeps its earlier time, and the timeout argument is
			// ignored.
			if (on && state == -1) {
				state = getLevel();
				lock.notifyAll();
			} else if (on && timeout != this.timeout) {
				this.timeout = timeout;
				getTransport().setTimeout(timeout);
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
		if (closer != null)
			JobTimer.getInstance().cancel(closer);
		// Wakes a thread waiting in processOne, so it goes on to the closed connection instead of
		// waiting forever.
		setState(getLevel());
		super.close();
	}

	/**
	 * Sets the time in milliseconds the layer waits for the server (0: no limit). While the layer
	 * is active, a time is the close request: the server is asked to end the session, and the
	 * session ends when it does or the time runs out (the connection is closed under the read).
	 */
	public void setTimeout(int timeout) throws IOException {
		synchronized (lock) {
			// a request before is replaced
			if (closer != null)
				JobTimer.getInstance().cancel(closer);
			// Only an active layer with a positive time makes a close request; otherwise only the
			// read time changes.
			if (active && timeout > 0) {
				// When timeout ms have passed, closing the transport makes the blocked read fail,
				// which ends the session if the server never answers.
				closer = JobTimer.getInstance().schedule(timeout, 1, new Runnable() {
					public void run() {
						try {
							// Close errors are ignored because the connection is being given up
							// anyway.
							getTransport().close();
						} catch (IOException x) {
						}
					}
				});
				// the timer runs before the server can answer
				requestShutdown();
			}
			this.timeout = timeout;
			getTransport().setTimeout(timeout);
		}
	}

	/** Sets the target a gateway connects to before the negotiation. */
	public void setTarget(String host, int port, int compat) {
		targetHost = host;
		targetPort = port;
		targetCompat = compat;
	}
}
