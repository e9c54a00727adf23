package hob.rdp;

import java.util.Vector;
import app.io.CoreUtils;
import app.io.Settings;

/**
 * Holds the connection parameters. The string setters store empty strings as null, so the getters
 * never return "".
 */
public class RdpSettings {
	String alternateShell;
	int width;
	int height;
	int colorDepth;
	int keyboardLayout = 1033;
	int keyboardType = 4;
	int keyboardSubType = 0;
	int keyboardFunctionKeys = 12;
	String imeFileName;
	int rdpVersion = 4;

	int clientBuild = 4033;
	String clientName = null;
	/** The session to join: 0 the console (CONSOLESESSION), -1 any (cluster data). */
	private int requestedProtocol = -1;
	/** Whether the client supports server redirection (MSSESSIONREDIRECTION, cluster data). */
	boolean redirectionSupported = true;
	boolean enableSound = true;
	/** The number of bitmap caches announced. */
	int bitmapCaches = 3;
	/** The connection type of Client Core Data (RDPNETWORKCONNTYPE; 0 none). */
	int connectionType = 0;
	GlyphRect[] channelDefs;
	int channelCount;
	int optionFlags = 499;
	String username;
	String password;
	String domain;
	String gatewayHost;
	String gatewayUser;
	/** The client's address (the session's local host address), for the client info PDU. */
	String clientAddress;
	String redirectUser;
	TimeZoneInfo timeZone = TimeZoneInfo.DEFAULT;
	int extendedFlags;
	/** The server may reduce colours and subsample chroma of planar bitmaps (COLORREDUCTION, COLORSUBSAMPLING). */
	boolean colorSubsampling;
	boolean colorReduction;
	byte[] hardwareId;
	int hardwareIdFlags;
	String hardwareIdString;
	int clientCapabilities = 50397184;
	String hostname;
	Handshaker eventHandler;
	/** The memory bitmap cache budget in kilobytes (MEMORYCACHESIZE). */
	int memoryCacheSize = 8000;
	/** The entries of the bitmap caches 0 to 2 (CACHE0SIZE to CACHE2SIZE); -1 for a share of the budget. */
	int[] cacheEntries = {-1, -1, -1};
	int maxBitmapWidth = 2560;
	int maxBitmapHeight = 2560;
	/** Opens the files of the persistent bitmap cache; its id is the size in kilobytes (HARDDISKCACHESIZE). */
	ChannelFactory persistentCache;
	/** The persistent cache is started anew: no keys are offered (RESETBITMAPCACHE). */
	boolean resetPersistentCache;
	/** Bitmaps are cached when first sent, without the server's waiting list (CACHEIMMEDIATELY). */
	boolean cacheImmediately;
	MonitorDef[] monitors;
	int primaryMonitor;
	/** The nine-grid drawing order may be used (RDPNINEGRID). */
	boolean nineGrid = true;
	/** Frame markers may be sent (RDPFRAMEMARKER). */
	boolean frameMarkers = true;
	byte[] clientCookie;
	int sessionStatus;
	/** The server's auto-reconnect cookie (ARC_SC_PRIVATE_PACKET), kept for a reconnect. */
	byte[] autoReconnectCookie;
	/** TCP keep-alive on the connection (KEEPALIVEINTERVAL > 0). */
	boolean keepAlive;

	private Vector channels;

	/**
	 * Only 8, 15, 16, 24 and 32 bpp are accepted. The width passes through setSize and is rounded
	 * down to a multiple of four.
	 */
	public RdpSettings(int width, int height, int bpp, String hostname,
			String alternateShell) {
		setSize(width, height);
		switch (bpp) {
		case 8:
		case 15:
		case 16:
		case 24:
		case 32:
			colorDepth = bpp;
			break;
		default:
			throw new IllegalArgumentException("Invalid bpp");
		}
		if (hostname == null) {
			throw new IllegalArgumentException("No hostname");
		}
		this.hostname = hostname;
		// the session hands in its client name (CLIENTNAME) here
		clientName = hostname;
		this.alternateShell = alternateShell;

		// The default hardware id is 20 bytes with only the first byte set; setHardwareId enforces
		// the same length.
		hardwareId = new byte[20];
		hardwareId[0] = 1;
		hardwareIdFlags = 65280;

		channels = new Vector();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setSize(int width, int height) {
		// Clears the low two bits: 1366 becomes 1364.
		this.width = (width & 0xFFFFFFFC);
		this.height = height;
	}

	public void setChannelDefs(GlyphRect[] channelDefs, int count)
			throws CloneNotSupportedException {
		// Array clone copies the array but shares its elements.
		this.channelDefs = ((GlyphRect[]) channelDefs.clone());
		channelCount = count;
	}

	public void setUsername(String username) {
		this.username = ((username != null) && (username.length() > 0) ? username
				: null);
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = ((password != null) && (password.length() > 0) ? password
				: null);
	}

	public String getPassword() {
		return password;
	}

	public void setDomain(String domain) {
		this.domain = ((domain != null) && (domain.length() > 0) ? domain : null);
	}

	public String getDomain() {
		return domain;
	}

	public void setEncryption(boolean encryptionEnabled) {
		if (encryptionEnabled)
			addOptionFlags(8);
		else
			removeOptionFlags(8);
	}

	public void setGateway(String gatewayHostname,
			String gatewayUsernameAndDomain) {
		gatewayHost = gatewayHostname;
		gatewayUser = gatewayUsernameAndDomain;
	}

	public void setGatewayDomain(String name) {
		clientAddress = name;
	}

	public void setKeyboardLayout(int number) {
		keyboardLayout = number;
	}

	public void setKeyboard(int number1, int number2, int number3,
			String imeFileName) {
		// Names longer than 31 characters are rejected rather than cut.
		if ((imeFileName != null) && (imeFileName.length() > 31)) {
			throw new IllegalArgumentException("Invalid IME file name");
		}
		keyboardType = number1;
		keyboardSubType = number2;
		keyboardFunctionKeys = number3;
		this.imeFileName = imeFileName;
	}

	public void setBitmapCache(boolean enabled) {
		redirectionSupported = enabled;
	}

	public void setSound(boolean enabled) {
		enableSound = enabled;
	}

	public void setBitmapCacheLevel(int level) {
		bitmapCaches = level;
	}

	public void setSessionMode(int mode) {
		connectionType = mode;
	}

	public void setRequestedProtocol(int protocol) {
		requestedProtocol = protocol;
	}

	public void setTimeZone(TimeZoneInfo timeZone) {
		if (timeZone == null) {
			this.timeZone = TimeZoneInfo.DEFAULT;
		} else
			this.timeZone = timeZone;
	}

	public void addOptionFlags(int flags) {
		optionFlags |= flags;
	}

	public void removeOptionFlags(int flags) {
		// flags ^ 0xFFFFFFFF is ~flags, so only the given bits are cleared.
		optionFlags &= (flags ^ 0xFFFFFFFF);
	}

	public void setExtendedFlags(int flags) {
		extendedFlags = flags;
	}

	public void addExtendedFlags(int flags) {
		extendedFlags |= flags;
	}

	public void setReconnectRequested(boolean enabled) {
		colorReduction = enabled;
	}

	public void setAutoLogon(boolean enabled) {
		colorSubsampling = enabled;
	}

	public void setHardwareId(byte[] id, int keyType, String name) {
		if ((id != null) && (id.length != 20)) {
			throw new IllegalArgumentException("Illegal hardware id");
		}

		hardwareId = id;
		hardwareIdFlags = keyType;
		hardwareIdString = name;
	}

	public void setClientCapabilities(int flags, int revision) {
		clientCapabilities = (flags & 0xFFFF0000 | revision & 0xFFFF);
	}

	public void setClientBuild(int clientBuild) {
		this.clientBuild = clientBuild;
	}

	public void setDisplay(int memoryCacheSize, int cache0, int cache1, int cache2) {
		this.memoryCacheSize = memoryCacheSize;

		cacheEntries = new int[] {cache0, cache1, cache2};
	}

	/**
	 * The entries of bitmap cache i with cells of cellBytes bytes: its CACHEnSIZE, else a third of
	 * the memory cache budget.
	 */
	int getBitmapCacheEntries(int i, int cellBytes) {
		// An index past the array counts as -1, and so does any entry of zero or less.
		int n = i < cacheEntries.length ? cacheEntries[i] : -1;
		if (n <= 0)
			n = memoryCacheSize * 1024 / 3 / cellBytes;
		// Clamped to 1..32766 whatever the budget.
		return Math.max(1, Math.min(n, 0x7FFE));
	}

	public void setMaxBitmapWidth(int maxBitmapSize) {
		// Negative limits are stored as 0.
		if (maxBitmapSize < 0) {
			maxBitmapSize = 0;
		}
		maxBitmapWidth = maxBitmapSize;
	}

	public void setMaxBitmapHeight(int maxBitmapSize) {
		if (maxBitmapSize < 0) {
			maxBitmapSize = 0;
		}
		maxBitmapHeight = maxBitmapSize;
	}

	public void setNlaDisabled(boolean disabled) {
		resetPersistentCache = disabled;
	}

	public void setUseMultimon(boolean useMultimon) {
		cacheImmediately = useMultimon;
	}

	/**
	 * Sets the monitors of the client (positions relative to the primary one) that the
	 * connection reports to the server.
	 *
	 * @param monitors the monitors, or null for none
	 * @param primary the index of the primary monitor
	 */
	public void setMonitorLayout(MonitorDef[] monitors, int primary) {
		this.monitors = monitors;
		primaryMonitor = primary;
	}

	public void setCertificateHandler(ChannelFactory _x509Certificate) {
		persistentCache = _x509Certificate;
	}

	public void setEventHandler(Handshaker eventHandler) {
		this.eventHandler = eventHandler;
	}

	public boolean hasChannel(String name) {
		int count = channels.size();
		for (int i = 0; i < count; i++) {
			if (((NamedChannel) channels.elementAt(i)).getChannelName().equals(
					name)) {
				return true;
			}
		}
		return false;
	}

	public void addChannel(NamedChannel ch) {
		int count = channels.size();

		// Names are compared with equals, case-sensitive; a second channel with the same name is
		// refused.
		for (int i = 0; i < count; i++) {
			if (((NamedChannel) channels.elementAt(i)).getChannelName().equals(
					ch.getChannelName())) {
				throw new IllegalArgumentException("channel name "
						+ ch.getChannelName() + " already reserved");
			}

		}

		channels.addElement(ch);
	}

	NamedChannel[] getChannels() {
		// Returns a copy, so callers cannot change the registered list.
		NamedChannel[] copy = new NamedChannel[channels.size()];
		channels.copyInto(copy);
		return copy;
	}

	public boolean isRedirectionEnabled() {
		// True with the default flags, since 499 has bit 0x80 set.
		return (optionFlags & 0x80) != 0;
	}

	/**
	 * Writes the fields directly, so a token's width is not rounded as in setSize.
	 */
	private void readSizeFromToken(Settings p) {
		width = p.getInt("w", width);
		height = p.getInt("h", height);
		colorDepth = p.getInt("d", colorDepth);
	}

	public static byte[] buildRoutingCookie(String username, String domain) {
		if (username == null) {
			return null;
		}
		String str = username;

		if ((domain != null) && (domain.length() > 0)) {
			str = domain + "\\" + str;
		}

		// The domain-qualified name is cut to 9 characters: "domain\alice" becomes "domain\al".
		if (str.length() > 9) {
			str = str.substring(0, 9);
		}

		return CoreUtils.toAsciiBytes("Cookie: mstshash=" + str + "\r\n");
	}

	public static byte[] getRoutingToken(Object token) {
		if (!(token instanceof Settings)) {
			throw new IllegalArgumentException("bad token");
		}

		return ((Settings) token).getBytes("T");
	}

	public static String[] getTokenNames(Object token) {
		if (!(token instanceof Settings)) {
			throw new IllegalArgumentException("bad token");
		}
		Settings p = (Settings) token;

		// Order is F, N, A; absent keys are skipped.
		Vector result = new Vector();

		String s = p.get("F");
		if (s != null) {
			result.addElement(s);
		}
		s = p.get("N");
		if (s != null) {
			result.addElement(s);
		}
		s = p.get("A");
		if (s != null) {
			result.addElement(s);
		}

		return CoreUtils.toStringArray(result);
	}

	private static String qualifyUser(String user, String domain) {
		if ((domain != null) && (domain.length() != 0)) {
			return domain + "\\" + user;
		}

		return user;
	}

	public boolean applyLoginToken(Object token) {
		if (!(token instanceof Settings)) {
			throw new IllegalArgumentException("bad token");
		}
		Settings p = (Settings) token;

		// The size is taken even when the token has no user and false is returned.
		readSizeFromToken(p);

		String tmp = p.get("U");

		if (tmp == null) {
			return false;
		}

		String domain = p.get("D");
		String tokenUser = CoreUtils.nullToEmpty(qualifyUser(tmp, domain));

		String knownUser = CoreUtils.nullToEmpty(qualifyUser(username, this.domain));

		// A stored user without a domain is qualified with the token's domain, so "alice" and
		// "dom\alice" compare equal.
		if (knownUser.indexOf('\\') == -1) {
			knownUser = CoreUtils.nullToEmpty(qualifyUser(username, domain));
		}

		String pass = p.get("P");

		// The comparison above used the old username and domain, so they are replaced only after
		// it.
		setUsername(tmp);
		// keep the stored password when the token carries none for the same user
		if ((pass != null) || (!tokenUser.equals(knownUser))) {
			setPassword(pass);
		}

		setDomain(domain);
		setEncryption(true);

		return true;
	}

	public boolean applyRedirectToken(Object token) {
		if (!(token instanceof Settings)) {
			throw new IllegalArgumentException("bad token");
		}
		Settings p = (Settings) token;

		// The size is taken even when there is no cookie and false is returned.
		readSizeFromToken(p);

		clientCookie = p.getBytes("C");
		// -1 when the token has no "S".
		sessionStatus = p.getInt("S", -1);

		if (clientCookie == null) {
			return false;
		}

		setEncryption(true);

		return true;
	}

	int getSelectedProtocol() {
		// A redirect cookie replaces the requested protocol with the status from the token.
		if (clientCookie != null)
			return sessionStatus;
		return requestedProtocol;
	}

	public void setSecurityEnabled(boolean enabled) {
		keepAlive = enabled;
	}

	public void setRedirectClipboard(boolean redirectClipboard) {
		nineGrid = redirectClipboard;
	}

	public void setRedirectDrives(boolean redirectDrives) {
		frameMarkers = redirectDrives;
	}

	/** Drops the kept auto-reconnect cookie: only a reconnect sends it. */
	public void dropReconnectCookie() {
		autoReconnectCookie = null;
	}
}
