/*
 * Holds the option table of one remote desktop session as string key/value pairs. The constructor
 * maps alternative option keys onto the ones the rest of the code reads: server lists, connection
 * type, gateways, audio devices, proxy and device lists. It also parses adjustment rules that
 * later decide which options may be changed and to which values. When tracing is on, it opens a
 * trace log, dumps the options and the environment into it, and from then on put logs each changed
 * value. Afterwards the object carries session-wide state: lazily created auth session and gateway
 * client, registered drive providers, keyboard layout resolution, interval traffic statistics and
 * a queue of security protocol flag sets that connection attempts consume. reset drops
 * per-connection state, and dispose also closes the trace and traffic files.
 */
package hob.rdpsound;

import app.io.JSLinJni;
import app.io.Settings;
import app.io.PropertyMap;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.PlatformInfo;
import app.io.TraceWriter;
import app.io.TracingInputStream;
import app.io.TracingOutputStream;
import app.io.KeyValuePair;
import app.io.WebResourceManager;
import app.io.BaseRegistry;
import app.io.WinRegistry;
import app.io.RegistryException;
import app.io.RegistryAccessException;
import app.io.Config;
import app.io.c_macjni;
import app.io.c_winjni;
import app.io.EnvironmentSource;
import crypto.sec.CryptoStreams;
import hob.ui.WindowSupport;
import hob.rdp.RdpConnection;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import hob.hltc.RdpConstants;

/**
 * Every option lives in the inherited PropertyMap, so any setting another class reads must be put
 * here under its final key name by the end of the constructor.
 */
public class RdpSettings2 extends PropertyMap implements Config
{
	private static final String[] layoutIds = new String[] {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "" };
	/**
	 * Name-to-code table searched with CoreUtils.lookupValue (name to code) and lookupKey (code to
	 * name). Each code string holds one or two chars that the keyboard methods pack into an int,
	 * first char in the high 16 bits.
	 */
	private static final String[] layoutCodes = new String[] {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "" };
	private static final String[] layoutNames = new String[] {
		"Arabic", "arabicegypt", "Bulgarian", "bulgarian",
		"SIMPLIFIED CHINESE", "chinese", "Danish", "danish", "German", "german",
		"Swiss German", "swissgerman", "Australian", "australian", "British", "",
		"", "", "Finnish", "finnish", "Belgian", "flemish", "French", "french",
		"French - numerical", "french",	"Swiss French", "swissfrench",
		"Greek", "greek", "Hebrew", "hebrew", "Icelandic", "icelandic",
		"Italian", "italian", "Canadian - CSA", "canadian", "KOREAN", "korean",
		"Croatian", "croatian", "Dutch", "dutch", "Norwegian", "norwegian",
		"Polish - Programisty", "polish", "Polish Pro", "polish", "Polish",
		"polish214",	"Portuguese", "portuguese",	"Brazilian", "brazil",
		"Romanian", "romanian", "Russian", "russian", "Slovak", "slovak",
		"Slovenian", "slovenian", "Spanish - ISO", "spanish", "Spanish",
		"spanishlatin", "Swedish", "swedish", "Czech", "czech", "Thai", "thai",
		"Turkish", "turkishf", "Turkish-QWERTY", "turkishq", "Ukrainian",
		"ukrainian", "Hungarian", "hungarian", "Real UK", "ukreal",
	};
	private static final String[] appleLayoutNames = new String[] {
		"com.apple.keylayout.Arabic", "arabicegypt",
		"com.apple.keylayout.Bulgarian", "bulgarian",
		"com.apple.inputmethod.SCIM.ITABC", "chinese",
		"com.apple.keylayout.Danish", "danish",
		"com.apple.keylayout.German", "german",
		"com.apple.keylayout.SwissGerman", "swissgerman",
		"com.apple.keylayout.Australian", "australian",
		"com.apple.keylayout.British", "",
		"com.apple.keylayout.US", "",
		"com.apple.keylayout.Finnish", "finnish",
		"com.apple.keylayout.Belgian", "flemish",
		"com.apple.keylayout.French", "french",
		"com.apple.keylayout.French-numerical", "frenchnumerical",
		"com.apple.keylayout.SwissFrench", "swissfrench",
		"com.apple.keylayout.Greek", "greek",
		"com.apple.keylayout.Hebrew", "hebrew",
		"com.apple.keylayout.Icelandic", "icelandic",
		"com.apple.keylayout.Italian", "italian",
		"com.apple.keylayout.Canadian-CSA", "canadian",
		"com.apple.inputmethod.Korean.2SetKorean", "korean",
		"com.apple.keylayout.Croatian", "croatian",
		"com.apple.keylayout.Dutch", "dutch",
		"com.apple.keylayout.Norwegian", "norwegian",
		"com.apple.keylayout.PolishPro", "polish",
		"com.apple.keylayout.Polish", "polish214",
		"com.apple.keylayout.Portuguese", "portuguese",
		"com.apple.keylayout.Brazilian", "brazil",
		"com.apple.keylayout.Romanian", "romanian",
		"com.apple.keylayout.Russian", "russian",
		"com.apple.keylayout.Slovak", "slovak",
		"com.apple.keylayout.Slovenian", "slovenian",
		"com.apple.keylayout.Spanish-ISO", "spanish",
		"com.apple.keylayout.Spanish", "spanishlatin",
		"com.apple.keylayout.Swedish", "swedish",
		"com.apple.keylayout.Czech", "czech",
		"com.apple.keylayout.Thai", "thai",
		"com.apple.keylayout.Turkish", "turkishf",
		"com.apple.keylayout.Turkish-QWERTY", "turkishq",
		"com.apple.keylayout.Ukrainian", "ukrainian",
		"com.apple.keylayout.Hungarian", "hungarian",
		"org.unknown.keylayout.RealUK", "ukreal",
	};

	/**
	 * Answer of the adjustment queries for a key that has no entry in adjustments. It is false for
	 * ADJUSTMENT "minimal" and for one other value, and true for anything else.
	 */
	private boolean adjustAll;
	/**
	 * Maps an upper-case option key to an Integer bit set. Bit 1 means enabled, bit 2 makes
	 * isOptionActive false, bit 4 feeds getOptionFlag and bit 8 marks the option as forced. It is
	 * null when no rules exist.
	 */
	private	Hashtable adjustments;
	/**
	 * Maps an upper-case option key to the allowed values given in brackets in ADJUSTMENTOPTIONS;
	 * keys without brackets have no entry.
	 */
	private Hashtable adjustmentLists;
	/**
	 * When true, isAdjustmentActive reports false whatever the rules say.
	 */
	private boolean skipAuto;
	private HobChannel listener;
	private ClipboardChannel handler;
	/**
	 * Set once getAuthSession has run, so a null session is not rebuilt on every call;
	 * releaseAuthSession clears it.
	 */
	private boolean authInitialized;
	private LoadBalancer authSession;
	private String homeDir;
	private URL baseUrl;
	private JwtClientBase connector;
	private boolean secureFlag;
	private int sessionWidth;
	private int sessionHeight;
	private InetAddress localAddress;
	private String computerName;
	private String nameOverride;
	/**
	 * Created on first getWspClient call and closed and cleared by reset.
	 */
	private ConnectionManager wspClient;
	private c_winjni winHandler;
	/**
	 * KeyValuePair entries of protocol name to SessionRegistry, kept in insertion order; each
	 * provider lookup and the mapping loops walk it front to back.
	 */
	private final Vector providers;
	private TraceWriter traceLog;
	private int reconnectCount;
	private boolean unrestricted;
	private OutputStream traceStream;
	/**
	 * One slot per feature number 0 to 9, written by setFeature.
	 */
	private int featureValues[];
	private String extraInfo;
	/**
	 * Start in milliseconds of the current traffic interval; 0 until recordTraffic first runs,
	 * which dispose uses to tell that nothing was recorded.
	 */
	private long trafficWindowStart;
	private int trafficIntervalMs;
	private int bytesReadInWindow;
	private int bytesWrittenInWindow;
	private File trafficFile;
	private PrintStream trafficWriter;
	private DateFormat timeFormat;
	/**
	 * Ordered queue of distinct Integer flag sets (1, 2 for tls, 4 for credssp) that connection
	 * attempts take from the front.
	 */
	private Vector protocolFlags;
	/**
	 * OR of every set parsed since the last resetProtocolFlags; removing or polling sets does not
	 * lower it.
	 */
	private int protocolFlagBits;

	/**
	 * Reads a binary server list: a modified UTF-8 marker that must equal "[SERVERS]", an int
	 * count, then count UTF strings. It reads from the file relative to baseUrl when there is one,
	 * otherwise from the local path. A wrong marker or a count of 0 or less throws.
	 */
	private static String[] loadServerList(URL baseUrl, String filename) throws Exception
	{
		DataInputStream input;
		if (baseUrl != null)
		{
			IoUtil iou = IoUtil.getInstance();
			input = new DataInputStream(iou.openUrlStream(
				iou.withSuffix(baseUrl, filename)));
		}
		else
		{
			input = new DataInputStream(new FileInputStream(filename));
		}
		// The finally block closes the stream on both the normal and the throwing path.
		try
		{
			if (!input.readUTF().equals("[SERVERS]"))
			{
				throw new Exception("File is not server list");
			}
			int count = input.readInt();
			if (count <= 0)
			{
				throw new Exception("Invalid server list");
			}
			String serverList[] = new String[count];
			for (int i = 0; i < count; ++i)
			{
				serverList[i] = input.readUTF();
			}
			return serverList;
		}
		finally
		{
			input.close();
		}
	}

	/**
	 * Order matters here: options are merged and traced first, then keys are rewritten, then the
	 * adjustment rules are parsed, and the platform handle, providers and traffic file come last.
	 * An IllegalArgumentException for a gateway connection without any gateway address aborts
	 * construction.
	 */
	RdpSettings2(Hashtable values, String homeDir, URL baseUrl,
		JwtClientBase connector, String name, boolean secureFlag)
	{
		super(values);

		this.protocolFlags = new Vector();
		this.homeDir = homeDir;
		this.baseUrl = baseUrl;
		this.connector = connector;
		this.secureFlag = secureFlag;
		this.featureValues = new int[10];
		// EXPERTS lines are handed to RdpSettings.loadLines with this map before anything else, so
		// the trace dump and all the later rewriting see their effect.
		RdpSettings.loadLines((String)values.get("EXPERTS"), this, false);
		// CONFIGNAME is stored before the trace file opens, so it shows up in the initial option
		// dump rather than as a change line.
		this.put("CONFIGNAME", name);

		if (this.isYesOption("DOTRACE"))
		{
			try
			{
				// The configuration name is passed through CoreUtils.escapeSet before it becomes
				// part of the trace file name.
				String fileName = CoreUtils.escapeSet(name, "", '%');
				File traceFile;
				// A non-empty TRACEFILE overrides the default name in homeDir; variables in it are
				// expanded against whatever getPlatformHandle returns at this point.
				String traceName = this.getNonEmpty("TRACEFILE", null);
				if (traceName != null)
				{
					traceFile = new File(
						PlatformInfo.expandVariables(traceName,
						this.getPlatformHandle()));
				}
				else
				{
					traceFile = new File(
						homeDir, new StringBuffer().append("").append(fileName).append(".log.hcrypt").toString());
				}

				OutputStream traceStream = CryptoStreams.createEncryptedStream(
					traceFile,
					"",
					CoreUtils.packUtf16("", 128),
					CoreUtils.packUtf16("", 3),
					null, null);
				TraceWriter traceLog = new TraceWriter(traceStream);

				// The fields are assigned only after the stream and the writer exist, so if
				// opening fails isTracing stays false and put logs nothing.
				this.traceStream = traceStream;
				this.traceLog = traceLog;
				traceLog.writePair("file generated",
					DateFormat.getDateTimeInstance().format(new Date()));
				traceLog.writePair("hltc.version", "");
				traceLog.writePair("hltc.homedir", homeDir);
				// Sorting the keys makes the option dump come out in the same order on every run.
				String keys[] = this.keys();
				IoUtil.getInstance().sortStrings(keys);
				for (int i = 0; i < keys.length; ++i)
				{
					String s = keys[i];
					traceLog.writePair(new StringBuffer().append("hltc.options.init.").append(s).toString(),
						this.get(s));
				}
				traceLog.writePair("sysprop.os.name",
					System.getProperty("os.name"));
				traceLog.writePair("sysprop.os.version",
					System.getProperty("os.version"));
				traceLog.writePair("sysprop.os.arch",
					System.getProperty("os.arch"));
				traceLog.writePair("sysprop.sun.arch.data.model",
					System.getProperty("sun.arch.data.model"));
				traceLog.writePair("sysprop.java.version",
					System.getProperty("java.version"));
				traceLog.writePair("sysprop.java.vendor",
					System.getProperty("java.vendor"));
				traceLog.writePair("sysprop.java.library.path",
					System.getProperty("java.library.path"));
				traceLog.writePair("sysprop.user.home",
					System.getProperty("user.home"));
				traceLog.writePair("sysprop.user.dir",
					System.getProperty("user.dir"));
				traceLog.writePair("sysprop.file.separator",
					System.getProperty("file.separator"));
				traceLog.writePair("sysprop.browser",
					System.getProperty("browser"));
				traceLog.writePair("sysprop.http.proxyhost",
					System.getProperty("http.proxyhost"));
				traceLog.writePair("sysprop.http.proxyport",
					System.getProperty("http.proxyport"));
				traceLog.writePair("sysprop.socksproxyhost",
					System.getProperty("socksproxyhost"));
				traceLog.writePair("sysprop.socksproxyport",
					System.getProperty("socksproxyport"));
				traceLog.writePair("sysprop.socksproxyset",
					System.getProperty("socksproxyset"));
				traceLog.writePair("sysprop.com.ms.net.proxybypasslist",
					System.getProperty("com.ms.net.proxybypasslist"));
				traceLog.writePair("sysprop.lax.root.install.dir",
					System.getProperty("lax.root.install.dir"));

				Toolkit toolkit = Toolkit.getDefaultToolkit();
				traceLog.writePair("awt.toolkit", toolkit.toString());
				Rectangle rects[] = WindowSupport.getInstance().getMonitorBounds();
				traceLog.writePair("awt.graphics.screen.count", Integer.toString(rects.length));
				for (int i = 0; i < rects.length; ++i)
				{
					traceLog.writePair(
						new StringBuffer().append("awt.graphics.screen[").append(i).append("].bounds").toString(),
						rects[i].toString());
					// The work area is written only for screens where one is returned.
					Rectangle maxWin = WindowSupport.getInstance().getWorkArea(i, rects);
					if (maxWin != null)
					{
						traceLog.writePair(
							new StringBuffer().append("awt.graphics.screen[").append(i).append("].maxwin").toString(),
							maxWin.toString());
					}
				}
				ColorModel cm = toolkit.getColorModel();
				traceLog.writePair("awt.graphics.colormodel.class",
					cm.getClass().toString());
				traceLog.writePair("awt.graphics.colormodel.depth",
					Integer.toString(cm.getPixelSize()));
				traceLog.writePair("awt.graphics.colormodel.info",
					cm.toString());
				traceLog.writePair("awt.graphics.maxcursorcolors",
					Integer.toString(toolkit.getMaximumCursorColors()));
			}
			catch (IOException e)
			{
				// A trace failure is reported and construction goes on without a trace.
				this.reportError(new StringBuffer().append("Error opening trace file: ").append(e).toString());
			}
		}

		// The configuration version decides below whether IPADDRESS may supply a gateway address:
		// only versions 0 and 1 (or lower) may.
		int configVersion = this.getInt("CONFIGVERSION", 0);
		{
			String s = this.get("WSPGATELIST");
			if (s != null)
			{
				// In WSPGATELIST a backslash separates entries and a pipe separates host from
				// port, so "g1|3000\g2|3001" becomes "g1:3000,g2:3001", which is appended to
				// WSPLIST.
				String toAdd = s.replace('\\', ',').replace('|', ':');
				String wspList = this.getOrDefault("WSPLIST", "");
				this.put("WSPLIST", CoreUtils.joinWithChar(wspList, ',', toAdd));
			}
			s = this.get("SERVERLIST");
			if (s != null)
			{
				if (s.endsWith(""))
				{
					String serverList = null;
					try
					{
						serverList = CoreUtils.joinQuoted(
							loadServerList(baseUrl, s), ',');
					}
					catch (Exception e)
					{
						this.reportError(
							new StringBuffer().append("Unable to read server list: ")
								.append(e).toString());
					}
					// If reading the list failed, serverList is still null and is stored that way.
					this.put("SERVERLIST", serverList);
				}
				else
				{
					// An inline list separated by CRLF becomes comma-separated with colon ports,
					// so "a|3389\r\nb" turns into "a:3389,b".
					this.put("SERVERLIST", CoreUtils.replaceAll(
						s, "\r\n", ",").replace('|', ':'));
				}
			}
		}

		this.sessionWidth = this.getInt("SESSIONWIDTH", 800);
		this.sessionHeight = this.getInt("SESSIONHEIGHT", 600);

		// STARTUPMODE is derived from PUBAPPNAME and APPNAME only when it is unset, and the
		// published application name is then normalized for that mode.
		if (!this.hasValue("STARTUPMODE"))
		{
			String pubAppName = this.getOrDefault("PUBAPPNAME", "");
			String startupMode = RdpSettings.shellMode(
				pubAppName, this.getOrDefault("APPNAME", ""));
			this.put("STARTUPMODE", startupMode);
			this.put("PUBAPPNAME", RdpSettings.normalizeAppName(startupMode, pubAppName));
		}
		// A seamless WINDOW value is split into seamless startup mode plus a full-screen window.
		if (this.equalsValue("WINDOW", "seamless"))
		{
			this.put("STARTUPMODE", "seamless");
			this.put("WINDOW", "fullscreen");
		}

		// SCREENRATIO is read through getIntInRange with bounds 0 and 400 and a default of -1. A
		// positive value fills whichever of SCREENRATIOX and SCREENRATIOY is missing, so 150 gives
		// 150 for both. The key is then removed.
		int screenratio = this.getIntInRange("SCREENRATIO", -1, 0, 400);
		if (screenratio > 0)
		{
			if (!this.hasValue("SCREENRATIOX"))
			{
				this.putInt("SCREENRATIOX", screenratio);
			}
			if (!this.hasValue("SCREENRATIOY"))
			{
				this.putInt("SCREENRATIOY", screenratio);
			}
			this.remove("SCREENRATIO");
		}
		if (!this.hasValue("MACONEBUTTONMOUSE"))
		{
			this.put("MACONEBUTTONMOUSE", this.get("EMULATEMOUSE"));
		}

		// This has to run before the block below reads BROADCAST, which then sees only "show".
		if (this.equalsValue("BROADCAST", "show_no_query"))
		{
			this.put("BROADCAST", "show");
			this.putBoolean("LBQUERYUSER", false);
		}

		String s1;
		{
			boolean changed = false;
			// BROADCAST takes precedence over LIST. Either one can select LBSELECTION show or
			// reconnect. changed records that a load-balancing selection was configured, and the
			// CONNTYPE default below depends on it.
			String sel = this.getOrDefault("BROADCAST", "").trim().toLowerCase();
			if (sel.length() > 0)
			{
				this.putBoolean("BROADCAST", !sel.equals(""));
				if (sel.equals("show"))
				{
					this.put("LBSELECTION", "show");
				}
				else if (sel.equals("reconnect"))
				{
					this.put("LBSELECTION", "reconnect");
				}
				changed = true;
			}
			else
			{
				if ((sel = this.getOrDefault("LIST", "").trim().toLowerCase()).length() > 0)
				{
					this.putBoolean("BROADCAST", false);
					if (sel.equals("show"))
					{
						this.put("LBSELECTION", "show");
					}
					else if (sel.equals("reconnect"))
					{
						this.put("LBSELECTION", "reconnect");
					}
					changed = true;
				}
				// LIST is dropped once it has been read.
				this.remove("LIST");
			}
			if (this.equalsValue("CONNTYPE", ""))
			{
				if (this.isYesOption("WSPAUTH"))
				{
					this.put("CONNTYPE", "wspsocks");
				}
				else if (changed)
				{
					this.put("CONNTYPE", "");
				}
				else
				{
					this.put("CONNTYPE", "wspdirect");
				}
				// WSPAUTH matters only for picking this default and is removed afterwards.
				this.remove("WSPAUTH");
			}

			// The check is case-insensitive. "WSPDirect" passes unchanged, while an unlisted value
			// such as "ssh" is replaced by direct.
			String connType = this.getOrDefault("CONNTYPE", "").toLowerCase();
			if (!(connType.equals("direct")
				|| connType.equals("loadbalancing")
				|| connType.equals("wspdirect")
				|| connType.equals("")
				|| connType.equals("wspsocks")))
			{
				this.put("CONNTYPE", "direct");
			}

			if (!this.isYesOption(""))
			{
				if (ConnectionManager.isWspConnType(this))
				{
					Vector wspGates = new Vector();
					ConnectionManager.collectWspList(this, wspGates, new Vector());
					if (wspGates.isEmpty())
					{
						if (configVersion <= 1)
						{
							s1 = this.getOrDefault("IPADDRESS", "");
						}
						else
						{
							s1 = "";
						}
						if (s1.length() == 0)
						{
							throw new IllegalArgumentException("No WSP IP address. Error Code 76.");
						}
						this.put("WSPLIST", RdpSettings.joinHostPort(s1,
							Integer.toString(this.getInt("GATEPORT", this.getInt("IPPORT", 4095)))));
					}
					// IPADDRESS and GATEPORT are removed for every gateway connection, whether or
					// not they were used above.
					this.remove("IPADDRESS");
					this.remove("GATEPORT");
				}
			}

			if (this.equalsValue("KEYBOARDLAYOUT", "standard"))
			{
				this.put("KEYBOARDLAYOUT", "default");
			}
			if (this.isYesOption(""))
			{
				this.put("PRTREDIRECTOR", "");
			}
			if (!this.hasValue("LDMREDIRECTOR"))
			{
				if (this.equalsValue("AUTOLDM", ""))
				{
					this.put("LDMREDIRECTOR", "");
				}
				else if (this.equalsValue("AUTOLDM", ""))
				{
					this.put("LDMREDIRECTOR", "");
				}
			}
			// A missing AUTOLDM becomes an explicit false, so later equalsValue checks on it
			// always find a value.
			if (!this.hasValue("AUTOLDM"))
			{
				this.putBoolean("AUTOLDM", false);
			}
			else if (this.equalsValue("AUTOLDM", "yes"))
			{
				this.equalsValue("AUTOLDM", this.getOrDefault("LDMREDIRECTOR", ""));
			}
			// The older audio keys are applied only when neither device key is set. HOBAUDIO is
			// applied last, so its devices and qualities override those from RDPSOUND.
			if (!this.hasValue("AUDIODEVOUT") && !this.hasValue("AUDIODEVIN"))
			{
				if (this.isYesOption("RDPSOUND"))
				{
					this.put("AUDIODEVOUT", "rdpsound");
					this.put("AUDIOQUALITYOUT", this.get("RDPSOUNDRATE"));
				}
				if (this.isYesOption("RDPSOUNDREC"))
				{
					this.put("AUDIODEVIN", "rdpsound");
				}
				if (this.isYesOption("HOBAUDIO"))
				{
					this.put("AUDIODEVOUT", this.get("HOBAUDIODEVOUT"));
					this.put("AUDIOQUALITYOUT", this.get("HOBAUDIOQUALITYOUT"));
					this.put("AUDIODEVIN", this.get("HOBAUDIODEVIN"));
					this.put("AUDIOQUALITYIN", this.get("HOBAUDIOQUALITYIN"));
				}
			}
			// a HOB audio device may carry a rate, as in "hobaudio:22050"
			boolean hobAudioOut = this.getOrDefault("AUDIODEVOUT", "").toLowerCase().startsWith("hobaudio");
			boolean hobAudioIn = this.getOrDefault("AUDIODEVIN", "").toLowerCase().startsWith("hobaudio");
			// Missing minimum and maximum qualities are copied from the RDPSOUND or HOBAUDIO
			// variant that matches the chosen output device. On the input side only devices whose
			// name starts with hobaudio get defaults.
			if (!this.hasValue("AUDIOQUALITYOUTMIN"))
			{
				if (this.equalsValue("AUDIODEVOUT", "rdpsound"))
				{
					this.put("AUDIOQUALITYOUTMIN", this.get("RDPSOUNDRATEMIN"));
				}
				else if (hobAudioOut)
				{
					this.put("AUDIOQUALITYOUTMIN", this.get("HOBAUDIOQUALITYOUTMIN"));
				}
			}
			if (!this.hasValue("AUDIOQUALITYOUTMAX"))
			{
				if (this.equalsValue("AUDIODEVOUT", "rdpsound"))
				{
					this.put("AUDIOQUALITYOUTMAX", this.get("RDPSOUNDRATEMAX"));
				}
				else if (hobAudioOut)
				{
					this.put("AUDIOQUALITYOUTMAX", this.get("HOBAUDIOQUALITYOUTMAX"));
				}
			}
			if (!this.hasValue("AUDIOQUALITYINMIN"))
			{
				if (hobAudioIn)
				{
					this.put("AUDIOQUALITYINMIN", this.get("HOBAUDIOQUALITYINMIN"));
				}
			}
			if (!this.hasValue("AUDIOQUALITYINMAX"))
			{
				if (hobAudioIn)
				{
					this.put("AUDIOQUALITYINMAX", this.get("HOBAUDIOQUALITYINMAX"));
				}
			}

			// A missing PROXYMODE is built from the separate SOCKS and HTTP keys, with defaults
			// SOCKS version 5 on port 1080 and HTTP port 8080. Element 0 is the mode and element 1
			// the list, which is used only if PROXYLIST is missing. The source keys are removed
			// afterwards.
			if (!this.hasValue("PROXYMODE"))
			{
				String proxyConfig[] = RdpSettings.buildProxyConfig(
					this.getOrDefault("SOCKSPROXYADDRESS", ""),
					this.getInt("SOCKSPROXYVERSION", 5),
					this.getInt("SOCKSPROXYPORT", 1080),
					this.isYesOption("USEHTTPPROXY"),
					this.getOrDefault("HTTPPROXYADDRESS", ""),
					this.getInt("HTTPPROXYPORT", 8080));
				this.put("PROXYMODE", proxyConfig[0]);
				if (!this.hasValue("PROXYLIST"))
				{
					this.put("PROXYLIST", proxyConfig[1]);
				}
				this.remove("USEHTTPPROXY");
				this.remove("HTTPPROXYADDRESS");
				this.remove("HTTPPROXYPORT");
				this.remove("SOCKSPROXYVERSION");
				this.remove("SOCKSPROXYADDRESS");
				this.remove("SOCKSPROXYPORT");
			}

			// Each non-empty PRTFILE line names a definition file, up to the first line in square
			// brackets. Each file's text is put in front of s, so with "a\r\nb" the result reads
			// contents of b, then contents of a, then the original lines. A file that cannot be
			// read is reported and skipped.
			if (!this.hasValue("DEVICELIST"))
			{
				String s = this.getOrDefault("PRTFILE", "");
				if (s.length() > 0)
				{
					for (StringTokenizer tkz = new StringTokenizer(
						s, "\r\n");	tkz.hasMoreTokens();)
					{
						String fileName = tkz.nextToken().trim();
						if (fileName.length() == 0)
						{
							continue;
						}
						else if (fileName.startsWith("[") && fileName.endsWith("]"))
						{
							break;
						}
						byte data[];
						try
						{
							InputStream input = this.openDefinitionFile(fileName);
							try
							{
								data = IoUtil.readAll(input);
							}
							finally
							{
								input.close();
							}
						}
						catch (Exception e)
						{
							this.reportError(new StringBuffer().append("Cannot open device definition file: ")
								.append(e.getMessage()).toString());
							continue;
						}
						// new String(data) decodes the bytes with the platform default charset.
						s = new StringBuffer().append(new String(data)).append("\r\n").append(s).toString();
					}
					// Every non-empty trimmed line, including the original PRTFILE lines, is
					// escaped with CoreUtils.escapeQuotes and joined with commas into DEVICELIST.
					StringTokenizer tkz = new StringTokenizer(s, "\r\n");
					StringBuffer sb = new StringBuffer(s.length());
					while (tkz.hasMoreTokens())
					{
						String temp = tkz.nextToken().trim();
						if (temp.length() == 0)
						{
							continue;
						}
						if (sb.length() > 0)
						{
							sb.append(',');
						}
						sb.append(CoreUtils.escapeQuotes(temp, ','));
					}
					this.put("DEVICELIST", sb.toString());
				}
			}
		}

		// ADJUSTMENT is read from the constructor's values table, not through this map's getters.
		// "minimal" enables exactly the six keys below with bit 1 and leaves every other key at
		// adjustAll, which is false.
		String adjustmentStr = (String)values.get("ADJUSTMENT");
		if (adjustmentStr == null)
		{
			adjustmentStr = "";
		}
		adjustmentStr = adjustmentStr.toLowerCase();
		if (adjustmentStr.equals("minimal"))
		{
			this.adjustAll = false;
			this.adjustments = new Hashtable();
			Integer i = new Integer(1);
			this.adjustments.put("KEYBOARDLAYOUT", i);
			this.adjustments.put("KEYBOARDHOOK", i);
			this.adjustments.put("SESSIONWIDTH", i);
			this.adjustments.put("SESSIONHEIGHT", i);
			this.adjustments.put("SCREENRATIOX", i);
			this.adjustments.put("SCREENRATIOY", i);
		}
		else if (adjustmentStr.equals(""))
		{
			this.adjustAll = false;
		}
		else
		{
			this.adjustAll = true;
		}

		String adjustmentOptions = this.get("ADJUSTMENTOPTIONS");
		if (adjustmentOptions != null)
		{
			if (this.adjustments == null)
			{
				this.adjustments = new Hashtable();
			}
			this.adjustmentLists = new Hashtable();
			// entries look like [+-!?*]NAME or [+-!?*]NAME[value,"quoted value",...]
			StringTokenizer tkz = new StringTokenizer(adjustmentOptions, ",", true);
			while (tkz.hasMoreTokens())
			{
				String optionName = tkz.nextToken().trim();
				if (optionName.length() == 0 || optionName.equals(","))
				{
					continue;
				}
				// Prefixes are read left to right, starting from bits 1. + adds 1, - clears
				// everything, ! sets 1 and 2, ? sets 1 and 4, and * sets 1 and 8. For example
				// "-?X" gives 0 and then 5, and "!*X" gives 3 and then 11.
				int bits = 1;
				for (;;)
				{
					if (optionName.startsWith("+"))
					{
						bits |= 1;
					}
					else if (optionName.startsWith("-"))
					{
						bits = 0;
					}
					else if (optionName.startsWith("!"))
					{
						bits |= 3;
					}
					else if (optionName.startsWith("?"))
					{
						bits |= 5;
					}
					else if (optionName.startsWith("*"))
					{
						bits |= 9;
					}
					else
					{
						break;
					}
					optionName = optionName.substring(1);
				}
				String origName = optionName;
				String key;
				int bracket = origName.indexOf('[');
				if (bracket >= 0)
				{
					String rem = origName.substring(bracket + 1);
					// inQuote counts quote characters, so a ']' inside a quoted value (odd count)
					// does not close the list; "a]b" stays one value.
					int inQuote = 0;
					String listText = "";
					String list = null;
					// the value list may span several comma separated tokens
					loop:
					for (;;)
					{
						int len = rem.length();
						for (int i = 0; i < len; ++i)
						{
							char ch = rem.charAt(i);
							if (ch == '"')
							{
								++inQuote;
							}
							else if ((inQuote & 1) == 0 && ch == ']')
							{
								list = listText.concat(rem.substring(0, i));
								break loop;
							}
						}
						listText = listText.concat(rem);
						if (!tkz.hasMoreTokens())
						{
							break loop;
						}
						rem = tkz.nextToken();
					}
					// The break leaves every rule parsed so far in place but ignores all later
					// tokens.
					if (list == null)
					{
						// unterminated value list ends the parsing
						break;
					}
					// The key is the text before '[', trimmed and upper-cased; an entry with an
					// empty name is skipped.
					key = origName.substring(0, bracket).trim().toUpperCase();
					if (key.length() == 0)
					{
						continue;
					}
					// Values are split on commas outside quotes and trimmed before being stored as
					// the allowed list.
					String s[] = CoreUtils.splitTrimmed(list, ',', '"', true);
					this.adjustmentLists.put(key, s);
				}
				else
				{
					if (origName.length() == 0)
					{
						continue;
					}
					key = origName.toUpperCase();
				}
				// A key that appears twice keeps the bits of its last occurrence.
				this.adjustments.put(key, new Integer(bits));
			}
			// An empty table is replaced by null, so the queries fall back to adjustAll and
			// isAdjustmentActive relies on adjustAll alone.
			if (this.adjustments.isEmpty())
			{
				this.adjustments = null;
			}
		}

		// Every configuration version takes the same path, because the switch has only the default
		// label.
		switch (configVersion)
		{
			default:
				// skipAuto is still false at this point, so isAdjustmentActive reflects the rules
				// alone. A set RDPOPTIONS then overrides the result.
				if (this.isAdjustmentActive())
				{
					this.skipAuto = !this.equalsValue("CONNTYPE", "direct") || this.isYesOption("AUTOCON");
				}
				if (this.hasValue("RDPOPTIONS"))
				{
					this.skipAuto = !this.isYesOption("RDPOPTIONS");
				}
				// TWSINGLESERVER and seamless startup mode are kept in step in both directions.
				if (this.isYesOption("TWSINGLESERVER"))
				{
					this.put("STARTUPMODE", "seamless");
				}
				else if (this.equalsValue("STARTUPMODE", "seamless"))
				{
					this.putBoolean("TWSINGLESERVER", true);
				}

				this.winHandler = connector.getWinJni();
				// Feature 4 records 3 when a platform handle exists and 1 otherwise; it needs
				// winHandler, which is assigned just above.
				this.setFeature(4, this.getPlatformHandle() != null? 3: 1);
				this.providers = new Vector();
				if (this.isYesOption("MEASURETRAFFIC"))
				{
					try
					{
						DateFormat fmt = new SimpleDateFormat("");
						// The statistics file name is the configuration name plus a formatted
						// timestamp, escaped like the trace file name.
						name = CoreUtils.escapeSet(name + "_" + fmt.format(new Date()), "", '%');
						File statsFile = new File(
							homeDir, new StringBuffer().append("").append(name).append(".csv").toString());
						// Existing files are avoided by trying the suffixes _2 to _99. If all of
						// those exist, the loop stops at _99 and that file is overwritten.
						for (int i = 2; statsFile.exists() && i < 100; ++i)
						{
							statsFile = new File(
								homeDir, new StringBuffer().append("").append(name).append("_").append(i)
									.append(".csv").toString());
						}

						this.timeFormat = DateFormat.getTimeInstance();
						this.trafficFile = statsFile;
						this.trafficWriter = new PrintStream(new FileOutputStream(statsFile));
						int seconds = this.getInt("MEASURETRAFFICTIME", -1);
						// MEASURETRAFFICTIME is given in seconds: 30 gives a 30000 ms interval,
						// and a missing or non-positive value gives 60000 ms.
						this.trafficIntervalMs = seconds > 0? seconds * 1000: 60000;
					}
					catch (IOException e)
					{
						this.reportError(new StringBuffer().append("Error opening traffic file: ").append(e).toString());
					}
				}
		}
	}

	/**
	 * Returns bit 1 of the key's rule, or adjustAll when the key has no rule. A "!" rule (bits 3)
	 * counts as enabled here.
	 */
	public boolean isOptionEnabled(String key)
	{
		if (this.adjustments != null)
		{
			Integer i = (Integer)this.adjustments.get(key);
			if (i != null)
			{
				return (i.intValue() & 1) != 0;
			}
		}
		return this.adjustAll;
	}

	/**
	 * Same as isOptionEnabled, except that bit 2 forces false; so "!X" is enabled but not active.
	 */
	public boolean isOptionActive(String key)
	{
		if (this.adjustments != null)
		{
			Integer i = (Integer)this.adjustments.get(key);
			if (i != null)
			{
				int j = i.intValue();
				if ((j & 2) != 0)
				{
					return false;
				}
				return (j & 1) != 0;
			}
		}
		return this.adjustAll;
	}

	/**
	 * Bit 8, set by the "*" prefix; keys without a rule are never forced.
	 */
	public boolean isOptionForced(String key)
	{
		if (this.adjustments != null)
		{
			Integer i = (Integer)this.adjustments.get(key);
			if (i != null)
			{
				return (i.intValue() & 8) != 0;
			}
		}
		return false;
	}

	/**
	 * Bit 4, set by the "?" prefix. A key with a rule but no "?" returns false even when defVal is
	 * true.
	 */
	public boolean getOptionFlag(String key, boolean defVal)
	{
		if (this.adjustments != null)
		{
			Integer i = (Integer)this.adjustments.get(key);
			if (i != null)
			{
				return (i.intValue() & 4) != 0;
			}
		}
		return defVal;
	}

	/**
	 * Returns null when the key has no value list. For a forced key it returns a copy with an
	 * extra null in front, for example ["a","b"] becomes [null,"a","b"], which listContains treats
	 * as matching anything.
	 */
	String[] getOptionList(String key)
	{
		if (this.adjustmentLists == null)
		{
			return null;
		}
		String values[] = (String[])this.adjustmentLists.get(key);
		if (values == null)
		{
			return null;
		}
		if (this.isOptionForced(key))
		{
			String newValues[] = new String[values.length + 1];
			System.arraycopy(values, 0, newValues, 1, values.length);
			return newValues;
		}
		return values;
	}

	boolean matchesOptionList(String key, String value, boolean ignoreCase)
	{
		return listContains(this.getOptionList(key), value, ignoreCase);
	}

	/**
	 * A null list or one whose first element is null accepts every value, while an empty array
	 * accepts none. A null value is compared as the empty string, either exactly or ignoring case.
	 */
	static boolean listContains(String values[], String value, boolean ignoreCase)
	{
		if (values == null)
		{
			return true;
		}
		if (values.length >= 1 && values[0] == null)
		{
			return true;
		}
		if (value == null)
		{
			value = "";
		}
		if (!ignoreCase)
		{
			return CoreUtils.indexOf(values, value) >= 0;
		}
		for (int i = 0; i < values.length; ++i)
		{
			if (CoreUtils.nullToEmpty(values[i]).equalsIgnoreCase(value))
			{
				return true;
			}
		}
		return false;
	}

	static boolean listContainsInt(String values[], int i)
	{
		return listContains(values, Integer.toString(i), false);
	}

	static boolean listContainsIgnoreCase(String values[], String s)
	{
		return listContains(values, s, true);
	}

	/**
	 * False for a null list and for a forced list (leading null). An empty array counts as usable.
	 */
	static boolean isListUsable(String values[])
	{
		if (values == null)
		{
			return false;
		}
		return values.length == 0 || values[0] != null;
	}

	protected Hashtable getMap()
	{
		return super.getMap();
	}

	/**
	 * Writes a change line only when a trace log is open and the new value differs from the
	 * previous one, so repeated puts of the same value add nothing to the trace.
	 */
	public String put(String key, String s)
	{
		String prev = super.put(key, s);
		TraceWriter tl = this.getTraceLogger();
		if (tl != null && !CoreUtils.stringEquals(s, prev))
		{
			tl.writePair(
				new StringBuffer().append("hltc.options.change.").append(key).toString(), s);
		}
		return prev;
	}

	/**
	 * Clears per-connection state. The next calls to getAuthSession, getWspClient and
	 * getComputerName build their values again, and the provider list starts empty.
	 */
	public void reset()
	{
		this.releaseAuthSession();
		if (this.wspClient != null)
		{
			this.wspClient.close();
		}
		this.wspClient = null;
		this.computerName = null;
		this.nameOverride = null;
		this.providers.removeAllElements();
	}

	/**
	 * Ends the trace before closing its stream. It writes the last, partial traffic interval, and
	 * deletes the statistics file when recordTraffic never ran. Close errors are ignored.
	 */
	void dispose()
	{
		this.reset();
		if (this.traceLog != null)
		{
			try
			{
				this.traceLog.writeEnd();
			}
			catch (IOException e)
			{
			}
		}
		if (this.traceStream != null)
		{
			try
			{
				this.traceStream.close();
			}
			catch (IOException e)
			{
			}
		}
		if (this.trafficWriter != null)
		{
			if (this.bytesReadInWindow > 0 || this.bytesWrittenInWindow > 0)
			{		// one final write
				this.writeTrafficRow(this.trafficWindowStart, this.bytesReadInWindow, this.bytesWrittenInWindow);
			}
			this.trafficWriter.close();
			if (this.trafficWindowStart == 0)
			{		// no data at all: delete the file
				this.trafficFile.delete();
			}
		}
		this.connector = null;
	}

	/**
	 * Stops the current auth session if there is one and clears the flag, so the next
	 * getAuthSession builds a new session from the current options.
	 */
	void releaseAuthSession()
	{
		if (this.authSession != null)
		{
			this.authSession.stop();
		}
		this.authSession = null;
		this.authInitialized = false;
	}

	URL getBaseUrl()
	{
		return this.baseUrl;
	}

	String getConfigName()
	{
		return this.get("CONFIGNAME");
	}

	InputStream openResource(String name) throws IOException
	{
		return this.getResourceLoader().openResource(name);
	}

	boolean hasBaseUrl()
	{
		return this.baseUrl != null;
	}

	boolean isBetaTest()
	{
		return this.getBoolean("BETATEST", false);
	}

	String getHomeDir()
	{
		return this.homeDir;
	}
	
	WebResourceManager getResourceLoader()
	{
		return this.connector.getWebResources();
	}

	void setLocalAddress(InetAddress a)
	{
		this.localAddress = a;
	}

	/**
	 * The address is cached after the first lookup. A failed lookup or an address that is not 4
	 * bytes long, such as a 16-byte IPv6 one, gives an empty array.
	 */
	byte[] getLocalAddressBytes()
	{
		if (this.localAddress == null)
		{
			try
			{
				this.localAddress = InetAddress.getLocalHost();
			}
			catch (UnknownHostException e)
			{
				return new byte[] {};
			}
		}
		byte b[] = this.localAddress.getAddress(); // expected IPv4 address
		if (b.length != 4)
		{
			return new byte[] {};
		}
		return b;
	}

	/**
	 * DISPLAYNAME wins; otherwise the target chosen by getDisplayTarget is used, which may be
	 * null.
	 */
	String getDisplayName()
	{
		String s = this.get("DISPLAYNAME");
		if (s == null)
		{
			s = this.getDisplayTarget();
		}
		return s;
	}

	/**
	 * The title is built in this order: the display part, then a "name: " prefix from
	 * DISPLAYEDNAME or the configuration name when that is non-empty, then TITLE, then the secure
	 * suffix for gateway connections or a negotiated protocol other than 0, then the trace suffix.
	 */
	String buildTitle(RdpConnection rc)
	{
		String s = this.getDisplayName();
		if (s != null)
		{
			s = new StringBuffer().append(s).append(" - ").append("").toString();
		}
		else
		{
			s = "";
		}
		String ts = this.get("DISPLAYEDNAME");
		if (ts == null)
		{
			ts = this.getConfigName();
		}
		if (ts.length() > 0)
		{
			s = new StringBuffer().append(ts).append(": ").append(s).toString();
		}
		ts = this.get("TITLE");
		if (ts != null)
		{
			s = new StringBuffer().append(s).append(" - ").append(ts).toString();
		}
		{
			if (ConnectionManager.isWspConnType(this) || rc.getSelectedProtocol() != 0)
			{
				s = new StringBuffer().append(s).append(" - ").append(RdpConstants.secureTitleSuffix).toString();
			}
		}
		if (this.isTracing())
		{
			s = new StringBuffer().append(s).append(" - ").append(RdpConstants.traceTitleSuffix).toString();
		}
		return s;
	}

	/**
	 * DISPLAYIP set to no hides the target. Otherwise the order is _displaytarget, a non-empty
	 * RDPTARGETNAME, then IPADDRESS.
	 */
	String getDisplayTarget()
	{
		if (this.isNoOption("DISPLAYIP"))
		{
			return null;
		}
		String s;
		if ((s = this.get("_displaytarget")) != null)
		{
			return s;
		}
		if ((s = this.getNonEmpty("RDPTARGETNAME", null)) != null)
		{
			return s;
		}
		return this.get("IPADDRESS");
	}

	/**
	 * connLayout needs at least four slots; slot 3 is written by detectKeyboardLayout. When no
	 * numeric layout was detected, the name's code is packed, so two chars c0 and c1 give (c0 <<
	 * 16) | c1. A name without a code falls back to 1033.
	 */
	String resolveKeyboardLayout(int connLayout[], String output_keyboardIme[], Vector outHookDlls)
	{
		connLayout[0] = -1;
		connLayout[1] = -1;
		String detected = this.detectKeyboardLayout(connLayout, outHookDlls);
		if (detected.equals("flemish"))
		{
			detected = "";
		}
		if (connLayout[0] == -1)
		{
			String kl = CoreUtils.lookupValue(layoutCodes, detected);
			if (kl != null)
			{
				int lcid = kl.charAt(0);
				if (kl.length() > 1)
				{
					lcid = lcid << 16 | kl.charAt(1);
				}
				connLayout[0] = lcid;
			}
			else
			{
				detected = "";
				connLayout[0] = 1033;
			}
		}
		String kim = null;
		if (PlatformInfo.isWindows())
		{
			// The IME file is looked up only on Windows. For japanese_ime, korean and chinese a
			// missing file is replaced by a default, so output_keyboardIme[0] is never null.
			kim = jilhinput.getImeFile(this, connLayout[0]);
		}
		if (detected.equals("japanese"))
		{
			// Slots 1 and 2 are filled only when detection left slot 1 at -1; for korean slot 0 is
			// replaced too.
			if (connLayout[1] == -1)
			{
				connLayout[1] = 7;
				connLayout[2] = 2;
			}
		}
		else if (detected.equals("japanese_ime"))
		{
			if (connLayout[1] == -1)
			{
				connLayout[1] = 7;
				connLayout[2] = 2;
			}
			if (kim == null)
			{
				kim = "";
			}
		}
		else if (detected.equals("korean"))
		{
			if (connLayout[1] == -1)
			{
				connLayout[0] = -536804334;
				connLayout[1] = 8;
				connLayout[2] = 6;
			}
			if (kim == null)
			{
				kim = "";
			}
		}
		else if (detected.equals("chinese"))
		{
			if (connLayout[1] == -1)
			{
				connLayout[1] = 4;
				connLayout[2] = 0;
			}
			if (kim == null)
			{
				kim = "";
			}
		}
		else
		{
			if (connLayout[1] == -1)
			{
				connLayout[1] = 4;
				connLayout[2] = 0;
			}
		}

		output_keyboardIme[0] = kim != null? kim: "";
		return detected;
	}

	/**
	 * On Windows with a readable system layout and KEYBOARDLAYOUT left at default, the numeric
	 * layout is turned back into a code string (high word first) and looked up by reverse search;
	 * an unknown one is reported. Otherwise a named layout is resolved through layoutCodes, and
	 * failing that the default locale's country and then its language choose a name.
	 */
	private String detectKeyboardLayout(int connLayout[], Vector langHooks)
	{
		String klStr = this.getOrDefault("KEYBOARDLAYOUT", "default").toLowerCase();
		String kl;
		boolean isDef = klStr.equals("default");
		if (PlatformInfo.isWindows() && jilhinput.getKeyboardLayout(this, connLayout))
		{
			if (isDef)
			{
				kl = new StringBuffer().append("").append((char)connLayout[0]).toString();
				if ((connLayout[0] & ~65535) != 0)
				{
					kl = new StringBuffer().append((char)(connLayout[0] >>> 16)).append(kl).toString();
				}
				String loc = CoreUtils.lookupKey(layoutCodes, kl);
				if (loc != null)
				{
					return loc;
				}
				this.reportError(
					new StringBuffer().append("Unsupported system keyboard layout 0x")
						.append(Integer.toHexString(connLayout[0])).toString());
			}
		}
		else
		{
			connLayout[1] = -1;
			connLayout[2] = -1;
			connLayout[3] = 12;
		}
		// Slot 0 is reset here even after a successful system read, so only an explicit layout
		// below can set it again.
		connLayout[0] = -1;
		if (isDef)
		{
			this.getMacJni();
		}
		else
		{
			kl = CoreUtils.lookupValue(layoutCodes, klStr);
			if (kl != null)
			{
				int lcid = kl.charAt(0);
				if (kl.length() > 1)
				{
					lcid = lcid << 16 | kl.charAt(1);
				}
				connLayout[0] = lcid;
				return klStr;
			}
		}

		// The first matching country branch wins. The language is consulted only when no country
		// matched, and for one country, where it decides between two layouts.
		Locale l = Locale.getDefault();
		String countryName = l.getCountry().toUpperCase();
		String languageName = l.getLanguage().toLowerCase();
		if (countryName.equals(""))
		{
			return "german";
		}
		else if (countryName.equals("") || countryName.equals(""))
		{
			return "";
		}
		else if (countryName.equals(""))
		{
			return "french";
		}
		else if (countryName.equals(""))
		{
			return "";
		}
		else if (countryName.equals(""))
		{
			return "belgian";
		}
		else if (countryName.equals(""))
		{
			return "swissgerman";
		}
		else if (countryName.equals(""))
		{
			return "swedish";
		}
		else if (countryName.equals(""))
		{
			return "spanish";
		}
		else if (countryName.equals(""))
		{
			return "portuguese";
		}
		else if (countryName.equals(""))
		{
			return "norwegian";
		}
		else if (countryName.equals(""))
		{
			return "polish";
		}
		else if (countryName.equals(""))
		{
			return languageName.equals("")? "frenchcanadian": "australian";
		}
		else if (countryName.equals(""))
		{
			return "australian";
		}
		else if (countryName.equals(""))
		{
			return "romanian";
		}
		else if (countryName.equals(""))
		{
			return "croatian";
		}
		else if (countryName.equals(""))
		{
			return "finnish";
		}
		else if (countryName.equals(""))
		{
			return "dutch";
		}
		else if (countryName.equals(""))
		{
			return "danish";
		}
		else if (countryName.equals(""))
		{
			return "italian";
		}
		else if (countryName.equals(""))
		{
			return "slovak";
		}
		else if (countryName.equals(""))
		{
			return "slovenian";
		}
		else if (countryName.equals(""))
		{
			return "hungarian";
		}
		else if (countryName.equals(""))
		{
			return "czech";
		}
		else if (countryName.equals(""))
		{
			return "icelandic";
		}
		else if (countryName.equals(""))
		{
			return "japanese";
		}
		else if (countryName.equals(""))
		{
			return "korean";
		}
		else if (countryName.equals(""))
		{
			return "chinese";
		}
		else
		{
			if (languageName.equals(""))
			{
				return "german";
			}
			else if (languageName.equals(""))
			{
				return "french";
			}
			else if (languageName.equals(""))
			{
				return "chinese";
			}
			else
			{
				return "";
			}
		}
	}

	/**
	 * The result, including an empty one, is cached until reset. A COMPUTERNAME that is empty or
	 * "*COMPUTERNAME*" asks the native handler first, then the local host name. For "ws7.lab",
	 * with stripFirstLabel returning "lab", i is 7 - 3 - 1 = 3, giving "ws7".
	 */
	String getComputerName()
	{
		if (this.computerName != null)
		{
			return this.computerName;
		}
		String name = this.getOrDefault("COMPUTERNAME", "");
		if (name.length() == 0 || name.equals("*COMPUTERNAME*"))
		{
			if (this.winHandler != null)
			{
				name = this.winHandler.getComputerName();
			}
			if (name == null || name.length() == 0)
			{
				try
				{
					InetAddress ia = InetAddress.getLocalHost();
					name = ia.getHostName();
					String s = ia.getHostAddress();
					if (!s.equals(name))
					{
						int i;
						String domain;
						if ((domain = CoreUtils.stripFirstLabel(name)) != null && domain.length() > 0)
						{
							if ((i = name.length() - domain.length() - 1) >= 0)
							{
								name = name.substring(0, i);
							}
						}
					}
					// A host name left empty is replaced by the textual address; a failed lookup
					// gives the empty string.
					if (name.length() == 0)
					{
						name = s;
					}
				}
				catch (UnknownHostException e)
				{
					name = "";
				}
			}
		}
		this.computerName = name;
		return name;
	}

	/**
	 * CLIENTNAME wins when non-empty; otherwise the upper-cased computer name is used.
	 */
	String getClientName()
	{
		String s = this.getNonEmpty("CLIENTNAME", null);
		if (s != null)
		{
			return s;
		}
		return this.getComputerName().toUpperCase();
	}

	String getRdpTargetName()
	{
		String s = this.getNonEmpty("RDPTARGETNAME", null);
		if (s != null)
		{
			return s;
		}
		return this.getNonEmpty("IPADDRESS", null);
	}

	/**
	 * An explicit _rdp_target_names comma list comes first, then a one-element array with the
	 * single target, and null when there is neither.
	 */
	String[] getRdpTargetNames()
	{
		String s[] = this.getCommaList("_rdp_target_names");
		if (s != null)
		{
			return s;
		}
		String target = this.getRdpTargetName();
		if (target != null)
		{
			return new String[] {target};
		}
		return null;
	}

	/**
	 * Maps a quality word to an inclusive sample-rate band. "min" gives [0,0], "low" [0,8000],
	 * "medium" [8001,22050], "high" [22051,88200] and "max" from 88201 up. Null counts as "auto",
	 * and it gives both bounds Integer.MAX_VALUE, as any other word does.
	 */
	static int[] getAudioQualityRange(String value)
	{
		int min, max;
		String minmax = value != null? value.toLowerCase(): "auto";
		if (minmax.equals("min"))
		{
			min = 0;
			max = 0;
		}
		else if (minmax.equals("low"))
		{
			min = 0;
			max = 8000;
		}
		else if (minmax.equals("medium"))
		{
			min = 8001;
			max = 22050;
		}
		else if (minmax.equals("high"))
		{
			min = 22050 + 1;
			max = 44100 * 2;
		}
		else if (minmax.equals("max"))
		{
			min = 44100 * 2 + 1;
			max = Integer.MAX_VALUE;
		}
		else
		{
			min = Integer.MAX_VALUE;
			max = Integer.MAX_VALUE;
		}
		return new int[] {min, max};
	}

	public c_winjni getWinJni()
	{
		return this.winHandler;
	}

	public c_macjni getMacJni()
	{
		return null;
	}
	
	public JSLinJni getJsLinJni()
	{
		return null;
	}

	/**
	 * The native Windows handler serves as the platform handle; without it callers get null.
	 */
	public EnvironmentSource getPlatformHandle()
	{
		if (this.winHandler != null)
		{
			return this.winHandler;
		}
		else
		{
			return null;
		}
	}

	String getNameOverride()
	{
		return this.nameOverride;
	}

	void setNameOverride(String v)
	{
		this.nameOverride = v;
	}

	/**
	 * LoadBalancer.fromSettings runs once; its result, even null, is returned until
	 * releaseAuthSession clears the flag.
	 */
	LoadBalancer getAuthSession()
	{
		if (!this.authInitialized)
		{
			this.authSession = LoadBalancer.fromSettings(this);
			this.authInitialized = true;
		} 
		return this.authSession;
	}

	LoadBalancer peekAuthSession()
	{
		return this.authSession;
	}

	/**
	 * Later calls share one client until reset closes it.
	 */
	ConnectionManager getWspClient()
	{
		if (this.wspClient == null)
		{
			this.wspClient = new ConnectionManager(this);
		}
		return this.wspClient;
	}

	void setListener(HobChannel listener)
	{
		this.listener = listener;
	}

	HobChannel getListener()
	{
		return this.listener;
	}

	void setHandler(ClipboardChannel handler)
	{
		this.handler = handler;
	}

	ClipboardChannel getHandler()
	{
		return this.handler;
	}

	// -- -- --
	void setFeature(int feture, int value)
	{
		// feture must be 0 to 9: a larger index is traced as "unknownN" and then fails on the
		// array store. The trace line is written only when tracing is on, but the value is always
		// stored.
		TraceWriter tl;
		if ((tl = this.traceLog) != null)
		{
			String fn, vn;
			switch (feture)
			{
				case 0: fn = ""; break;
				case 1: fn = ""; break;
				case 2: fn = ""; break;
				case 3: fn = ""; break;
				case 4: fn = ""; break;
				case 5: fn = ""; break;
				case 6: fn = ""; break;
				case 7: fn = ""; break;
				case 8: fn = ""; break;
				case 9: fn = ""; break;
				default: fn = new StringBuffer().append("unknown").append(feture).toString(); break;
			}
			switch (value)
			{
				case 0: vn = ""; break;
				case 1: vn = ""; break;
				case 2: vn = ""; break;
				case 3: vn = ""; break;
				default: vn = new StringBuffer().append("unknown").append(value).toString(); break;
			}
			tl.writePair(new StringBuffer().append("hob.feature.").append(fn).toString(), vn);
		}
		this.featureValues[feture] = value;
	}

	/**
	 * Returns 0 for a feature that was never set.
	 */
	int getFeature(int feature)
	{
		return this.featureValues[feature];
	}

	void setExtraInfo(String value)
	{
		this.extraInfo = value;
	}

	String getExtraInfo()
	{
		return this.extraInfo;
	}

	/**
	 * Entries are appended, and duplicate names are kept; findProvider returns the first one.
	 */
	void addProvider(String s, SessionRegistry provider)
	{
		KeyValuePair e = new KeyValuePair(s, provider);
		this.providers.addElement(e);
	}

	SessionRegistry findProvider(String protocol)
	{
		// The lookup builds a probe pair with a null value and lets Vector.indexOf find it, so
		// matching depends on KeyValuePair.equals.
		KeyValuePair e = new KeyValuePair(protocol, null);
		Vector v = this.providers;
		int i = v.indexOf(e);
		if (i < 0)
		{
			return null;
		}
		return (SessionRegistry)((KeyValuePair)v.elementAt(i)).getValue();
	}

	/**
	 * A named protocol is lower-cased and resolved to a single provider; an unknown one gives
	 * null. With a null protocol each provider is asked in order and the first non-null channel is
	 * returned.
	 */
	ChannelEndpoint openProvider(int type, Settings settings, String protocol, int flags)
	{
		if (protocol != null)
		{
			SessionRegistry provider = this.findProvider(protocol.toLowerCase());
			if (provider == null)
			{
				return null;
			}
			return provider.createChannel(type, settings, flags);
		}
		else
		{
			Vector v = this.providers;
			for (int i = 0, len = v.size(); i < len; ++i)
			{
				SessionRegistry provider = (SessionRegistry)
					((KeyValuePair)v.elementAt(i)).getValue();
				ChannelEndpoint rc;
				if ((rc = provider.createChannel(type, settings, flags)) != null)
				{
					return rc;
				}
			}
			return null;
		}
	}

	/**
	 * A path counts only if some provider opens a session for it that allows deletion; on such a
	 * match the session is released before returning true.
	 */
	boolean hasProviderFor(String path)
	{
		Vector v = this.providers;
		for (int i = 0, len = v.size(); i < len; ++i)
		{
			SessionRegistry provider = (SessionRegistry)
				((KeyValuePair)v.elementAt(i)).getValue();
			DeviceRedirector session;
			if ((session = provider.openSession(path, true, 0)) != null && session.isDeleteAllowed())
			{
				provider.release(session);
				return true;
			}
		}
		return false;
	}

	// -- -- -- --
	String getAutoMapDrive()
	{
		// never and always are returned as given; other values resolve through AUTOLDM.
		String s = this.getOrDefault("TWAUTOMAPDRIVE", "").toLowerCase();
		if (s.equals("never") || s.equals(""))
		{
			return s;
		}
		else if (s.equals("always"))
		{
			return s;
		}
		else if (this.equalsValue("AUTOLDM", ""))
		{
			return "never";
		}
		else
		{
			return "";
		}
	}

	/**
	 * Only never or always can come out: an explicit value is kept, otherwise AUTOLDM picks one.
	 */
	String getClipboardAutoMapDrive()
	{
		String s = this.getOrDefault("CLIPBOARDAUTOMAPDRIVE", "").toLowerCase();
		if (s.equals("never") || s.equals("always"))
		{
			return s;
		}
		else if (this.equalsValue("AUTOLDM", ""))
		{
			return "never";
		}
		else
		{
			return "always";
		}
	}

	/**
	 * The path is made canonical first, and each provider matching protocol (any, when null) is
	 * tried in order. If none takes the path and onlyIfSupported is set, the result is null;
	 * otherwise a temporary read/write definition rooted at the drive root, the directory, or a
	 * file's parent is opened as channel type 5.
	 */
	String mapDrive(String path, String localOnlyPath, String protocol, boolean onlyIfSupported, int flags)
	{
		path = IoUtil.canonicalPath(new File(path));
		Vector v = this.providers;
		for (int i = 0, len = v.size(); i < len; ++i)
		{
			KeyValuePair kvp = (KeyValuePair)v.elementAt(i);
			if (protocol == null || protocol.equals(kvp.getKey()))
			{
				SessionRegistry provider = (SessionRegistry)kvp.getValue();
				DeviceRedirector session;
				if ((session = provider.openSession(path, false, flags)) != null)
				{
					return toUncPath(session, path);
				}
			}
		}
		if (onlyIfSupported)
		{
			return null;
		}
		PropertyMap map = new PropertyMap(16);
		if (localOnlyPath == null)
		{
			File f = new File(path);
			File root = IoUtil.getRoot(f);
			if (root == null)
			{
				root = f;
				if (f.isFile())
				{
					String parent;
					if ((parent = f.getParent()) != null)
					{
						root = new File(parent);
					}
					else
					{
						// A file path without a parent cannot be mapped.
						return null;
					}
				}
			}
			localOnlyPath = root.getPath();
		}
		map.put("LOCALPATH", localOnlyPath);
		map.putBoolean("READACCESS", true);
		map.putBoolean("WRITEACCESS", true);
		map.putBoolean("", false);
		map.put("CASESENSITIVE", "SYSTEM");
		map.putInt("CASETYPE", 0);
		map.putBoolean("STRICTCASESENSITIVITY", this.isYesOption("LDMSTRICTCASESENSITIVITY"));
		map.putBoolean("TEMPORARY", true);
		DeviceRedirector session = (DeviceRedirector)this.openProvider(5, map, protocol, flags);
		if (session == null)
		{
			return null;
		}
		return toUncPath(session, path);
	}

	/**
	 * fileName must start with the session root. For root "/home/u" and "/home/u/docs", the
	 * separator is appended, "/docs/" is cut out, its trailing slash dropped and separators turned
	 * into backslashes, giving "\docs". The root itself gives "\".
	 */
	private static String uncPathSuffix(DeviceRedirector session, String fileName)
	{
		String rootPath = session.getRootPath();
		if (!fileName.endsWith(java.io.File.separator))
		{
			fileName = new StringBuffer().append(fileName).append(java.io.File.separator).toString();
		}
		String suffix = fileName.substring(rootPath.length());
		if (suffix.endsWith(java.io.File.separator))
		{
			suffix = suffix.substring(0, suffix.length() - 1);
		}
		suffix = suffix.replace(java.io.File.separatorChar, '\\');
		if (suffix.length() == 0 || suffix.charAt(0) != '\\')
		{
			suffix = new StringBuffer().append('\\').append(suffix).toString();
		}
		return suffix;
	}

	/**
	 * Gives a drive-letter form: for device "D" and the example above, "D:\docs".
	 */
	static String toLocalPath(DeviceRedirector session, String fileName)
	{
		return new StringBuffer().append(session.getDeviceName())
			.append(':').append(uncPathSuffix(session, fileName)).toString();
	}

	/**
	 * Gives "\\protocol\device" followed by the suffix, for example "\\p\D\docs".
	 */
	static String toUncPath(DeviceRedirector session, String fileName)
	{
		return new StringBuffer().append("\\\\").append(session.getProtocolName())
			.append("\\").append(session.getDeviceName()).append(uncPathSuffix(session, fileName)).toString();
	}

	public BaseRegistry openConnection(boolean isWrite) throws IOException, InterruptedException
	{
		return JwtClientBase.openRegistry(isWrite);
	}

	public BaseRegistry openTransport(boolean isWrite) throws IOException, InterruptedException
	{
		return this.getConnector().openRegistryStore(isWrite);
	}

	public WinRegistry openChannel(boolean isWrite) throws RegistryException, RegistryAccessException
	{
		return this.getConnector().openWinRegistry(isWrite);
	}

	/**
	 * Delegates to the connector; isLibraryAvailable below simply calls this.
	 */
	public boolean checkPolicy(String groupPolicy)
	{
		return this.connector.isLibraryAvailable(groupPolicy);
	}

	public boolean isLibraryAvailable(String name)
	{
		return this.checkPolicy(name);
	}

	public boolean isConnectorReady()
	{
		return this.connector.initMms();
	}

	/**
	 * Classpath resources are loaded through resourceClass, which is cached on first use, with a
	 * leading slash so the name is absolute. Any failure, including a missing resource loader,
	 * gives null instead of an exception.
	 */
	InputStream openResourceStream(String name, boolean isClasspath)
	{
		try
		{
			if (isClasspath)
			{
				return (resourceClass == null? (resourceClass = loadClass("")): resourceClass)
					.getResourceAsStream(new StringBuffer().append("/").append(name).toString());
			}
			return this.getResourceLoader().openResource(name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * With a base URL the name goes to the resource loader; otherwise it is taken as a file inside
	 * homeDir.
	 */
	InputStream openDefinitionFile(String filename) throws IOException
	{
		if (this.baseUrl != null)
		{
			return this.openResource(filename);
		}
		else
		{
			return new FileInputStream(new StringBuffer().append(this.homeDir)
				.append(File.separator).append(filename).toString());
		}
	}

	JwtClientBase getConnector()
	{
		return this.connector;
	}

	int getTraceLevel()
	{
		return this.getInt("TRACELEVEL", 0);
	}

	public boolean isTracing()
	{
		return this.traceLog != null;
	}

	public TraceWriter getTraceLogger()
	{
		return this.traceLog;
	}

	/**
	 * Wraps even when traceLog is null, passing the null writer on to TracingInputStream.
	 */
	InputStream wrapInput(InputStream input, int flags)
	{
		return new TracingInputStream(input, this.traceLog, flags);
	}

	OutputStream wrapOutput(OutputStream output, int flags)
	{
		return new TracingOutputStream(output, this.traceLog, flags);
	}

	/**
	 * One CSV row per interval: formatted start time, bytes read and bytes written, separated by
	 * semicolons.
	 */
	private void writeTrafficRow(long windowStart, int bytesRead, int bytesWritten)
	{
		String timeStr = this.timeFormat.format(new Date(windowStart));
		this.trafficWriter.println(new StringBuffer().append(timeStr).append(";").append(bytesRead)
				.append(";").append(bytesWritten).toString());
	}

	/**
	 * Comment rows start with ";;;#" so they stand apart from the data rows; nothing is written
	 * when traffic logging is off.
	 */
	void writeTrafficComment(String type, String message)
	{
		if (this.trafficWriter != null)
		{
			this.trafficWriter.println(
				new StringBuffer().append(";;;#").append(type).append(";").append(message).toString());
		}
	}

	boolean isTrafficLogging()
	{
		return this.trafficWriter != null;
	}

	/**
	 * Synchronized because the counting input and output wrappers share these counters. It must
	 * only be called while trafficWriter exists. The first call writes the header row and starts
	 * the first interval; a clock that runs backwards throws an Error.
	 */
	synchronized void recordTraffic(int length, boolean inbound)
	{
		long now = System.currentTimeMillis();
		if (this.trafficWindowStart == 0)
		{
			this.trafficWriter.println("time;data read;data written");
			this.trafficWindowStart = now;
		}
		long diff = now - this.trafficWindowStart;
		if (diff < 0)
		{
			throw new Error("bad timestamp");
		}
		int interval;
		// With a 60000 ms interval, start T and now T+150000, the row for T is written, then an
		// empty row for T+60000, and the new window begins at T+120000, which contains now.
		if (diff >= (interval = this.trafficIntervalMs))
		{
			// close the current interval and write empty rows for idle intervals
			this.writeTrafficRow(this.trafficWindowStart, this.bytesReadInWindow, this.bytesWrittenInWindow);
			this.trafficWindowStart += interval;
			long limit = now - interval;
			while (this.trafficWindowStart < limit)
			{
				this.writeTrafficRow(this.trafficWindowStart, 0, 0);
				this.trafficWindowStart += interval;
			}
			this.bytesReadInWindow = 0;
			this.bytesWrittenInWindow = 0;
		}
		if (inbound)
		{
			this.bytesReadInWindow += length;
		}
		else
		{
			this.bytesWrittenInWindow += length;
		}
	}

	/**
	 * Streams are wrapped only while traffic logging is on; otherwise the input is returned
	 * unchanged.
	 */
	InputStream wrapTrafficInput(InputStream input)
	{
		if (this.trafficWriter != null)
		{
			input = new ByteCountingInputStream(this, input);
		}
		return input;
	}

	OutputStream wrapTrafficOutput(OutputStream output)
	{
		if (this.trafficWriter != null)
		{
			output = new ByteCountingOutputStream(this, output);
		}
		return output;
	}

	/**
	 * Does nothing without a trace log.
	 */
	public void traceMessage(String message)
	{
		TraceWriter tl = this.traceLog;
		if (tl == null)
		{
			return;
		}
		tl.writeLine(message);
	}

	/**
	 * With an exception, its localized message and full stack trace are appended to the traced
	 * text.
	 */
	public void traceError(String message, Throwable ex)
	{
		TraceWriter tl = this.traceLog;
		if (tl == null)
		{
			return;
		}
		if (ex != null)
		{
			message = new StringBuffer().append(message).append(" (").append(ex.getLocalizedMessage())
				.append(")\n").append(CoreUtils.stackTraceToString(ex)).toString();
		}
		tl.writeLine(message);
	}

	/**
	 * Errors always reach standard error, and also the trace when it is open.
	 */
	public void reportError(String message)
	{
		this.traceMessage(message);
		System.err.println(new StringBuffer().append("Error: ").append(message).toString());
	}

	public void reportErrorWithCause(String message, Throwable e)
	{
		this.traceError(message, e);
		if (e == null)
		{
			System.err.println(new StringBuffer().append("Error: ").append(message).toString());
		}
		else
		{
			System.err.println(new StringBuffer().append("Error: ").append(message)
				.append(" (").append(e).append(")").toString());
		}
	}

	/**
	 * True for loadbalancing, wspsocks and one more connection type.
	 */
	boolean isLoadBalanced()
	{
		String connType = this.getOrDefault("CONNTYPE", "").toLowerCase();
		return connType.equals("loadbalancing") || connType.equals("wspsocks") || connType.equals("");
	}

	/**
	 * Active when not skipped and either adjustAll is set or at least one rule exists.
	 */
	boolean isAdjustmentActive()
	{
		return !this.skipAuto && (this.adjustAll || this.adjustments != null && !this.adjustments.isEmpty());
	}

	boolean isSecureFlag()
	{
		return this.secureFlag;
	}

	int getSessionWidth()
	{
		return this.sessionWidth;
	}

	int getSessionHeight()
	{
		return this.sessionHeight;
	}

	void setReconnectCount(int v)
	{
		this.reconnectCount = v;
	}

	int getReconnectCount()
	{
		return this.reconnectCount;
	}

	void setUnrestricted(boolean restricted)
	{
		this.unrestricted = restricted;
	}

	boolean isUnrestricted()
	{
		return this.unrestricted;
	}

	/**
	 * The user name may carry a domain before a backslash. Both isChanged calls run before their
	 * results are combined, so DOMAIN is checked even when USERID already reports a change.
	 */
	boolean checkUserDomain(String userName, String domain)
	{
		String toks[] = new String[] {userName, domain};
		IoUtil.splitOnBackslash(userName, toks);
		userName = toks[0];
		domain = toks[1];
		boolean change1 = this.isChanged("USERID", userName);
		boolean change2 = this.isChanged("DOMAIN", domain);
		return change1 || change2;
	}

	// -- -- --
	private void parseProtocolFlags(String strings[])
	{
		// Each comma item is a '+' joined set: tls gives 2, credssp 4, one other word 1, and
		// unknown words are ignored. A set that comes out 0 is skipped, and duplicates are not
		// queued. For example "tls+credssp,tls" queues [6, 2] and sets the bits to 6.
		for (int count = 0; count < strings.length; ++count)
		{
			String options[] = CoreUtils.split(strings[count], '+');
			int flags = 0;
			for (int j = 0; j < options.length; ++j)
			{
				String opt = options[j];
				if (opt.equals(""))
				{
					flags |= 1;
				}
				else if (opt.equals("tls"))
				{
					flags |= 2;
				}
				else if (opt.equals("credssp"))
				{
					flags |= 4;
				}
			}
			if (flags != 0)
			{
				Integer oFlags = new Integer(flags);
				if (!this.protocolFlags.contains(oFlags))
				{
					this.protocolFlags.addElement(oFlags);
				}
				this.protocolFlagBits |= flags;
			}
		}
	}

	/**
	 * Rebuilds the queue from RDPSECURITYLAYER in lower case. If that yields no set, one of three
	 * fixed lists is used instead, chosen by bit 0x40000000 of _useaccount_flags (only with single
	 * sign-on) and by VERIFYLOGIN.
	 */
	void resetProtocolFlags()
	{
		this.protocolFlags.removeAllElements();
		this.protocolFlagBits = 0;
		this.remove("_rdp_protocol_flags");
		this.parseProtocolFlags(CoreUtils.split(this.getOrDefault("RDPSECURITYLAYER", "").toLowerCase(), ','));
		if (this.protocolFlags.isEmpty())
		{
			int flags;
			if (!this.isYesOption("SINGLESIGNON"))
			{
				flags = 0;
			}
			else
			{
				flags = this.getInt("_useaccount_flags", 0);
			}
			String s;
			if ((flags & 0x40000000) != 0)
			{
				s = "";
			}
			else if (this.isYesOption("VERIFYLOGIN"))
			{
				s = "";
			}
			else
			{
				s = "";
			}
			this.parseProtocolFlags(CoreUtils.split(s, ','));
		}
	}

	/**
	 * Strips bits from every set. A set that becomes 0, or becomes equal to a set already queued,
	 * is removed. For [6, 2, 1] with bits 4, 6 turns into 2, which is already present, so the
	 * result is [2, 1]. protocolFlagBits is left unchanged.
	 */
	boolean removeProtocolFlags(int bits)
	{
		Vector v = this.protocolFlags;
		for (int i = 0; i < v.size();)
		{
			int flags = ((Integer)v.elementAt(i)).intValue();
			if ((flags & bits) != 0)
			{
				flags &= ~bits;
				if (flags == 0)
				{
					v.removeElementAt(i);
				}
				else
				{
					Integer oFlags = new Integer(flags);
					if (v.contains(oFlags))
					{
						v.removeElementAt(i);
					}
					else
					{
						v.setElementAt(oFlags, i);
						++i;
					}
				}
			}
			else
			{
				++i;
			}
		}
		return !this.protocolFlags.isEmpty();
	}

	/**
	 * Drops leading sets that share no bit with bits and returns the overlap of the first set that
	 * does, leaving that set queued; for [1, 6] and bits 4 it returns 4 and leaves [6]. It returns
	 * -1 when the queue runs out.
	 */
	int findProtocolFlag(int bits)
	{
		Vector v = this.protocolFlags;
		while (!v.isEmpty())
		{
			int mask = ((Integer)v.elementAt(0)).intValue();
			if ((mask &= bits) != 0)
			{
				return mask;
			}
			v.removeElementAt(0);
		}
		return -1;
	}

	/**
	 * Removes and returns the front set, or -1 when the queue is empty.
	 */
	int pollProtocolFlag()
	{
		Vector v = this.protocolFlags;
		if (v.isEmpty())
		{
			return -1;
		}
		Integer oFlags = (Integer)v.elementAt(0);
		v.removeElementAt(0);
		return oFlags.intValue();
	}

	/**
	 * Lists the names of the set bits joined with '+'; 0 gives "none".
	 */
	static String protocolFlagsToString(int flags)
	{
		String result = "";
		if ((flags & 1) != 0)
		{
			result = CoreUtils.joinWithChar(result, '+', "");
		}
		if ((flags & 2) != 0)
		{
			result = CoreUtils.joinWithChar(result, '+', "tls");
		}
		if ((flags & 4) != 0)
		{
			result = CoreUtils.joinWithChar(result, '+', "credssp");
		}
		return result.length() != 0? result: "none";
	}

	int getProtocolFlags()
	{
		return this.protocolFlagBits;
	}

	// -- -- --
	static int toSecurityFlag(int securityMode)
	{
		// Security mode 1 maps to flag set 1, mode 2 to 3, and every other mode to 0.
		switch (securityMode)
		{
			case 1: return 1;
			case 2: return 3;
			default: return 0;
		}
	}

	/**
	 * tls gives 1, credssp gives 2, one other value gives 0, and an unrecognized value gives -1.
	 */
	int getSecurityModeCode()
	{
		String mode = this.getOrDefault("RDPSECURITYMODE", "negotiate").toLowerCase();
		if (mode.equals(""))
		{
			return 0;
		}
		else if (mode.equals("tls"))
		{
			return 1;
		}
		else if (mode.equals("credssp"))
		{
			return 2;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Turns a missing class into a NoClassDefFoundError, so callers need no checked exception
	 * handling.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Filled on the first classpath read by openResourceStream and reused afterwards.
	 */
	static Class resourceClass;
}
