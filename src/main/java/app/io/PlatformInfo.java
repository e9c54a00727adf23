/*
 * Detects the host OS, CPU architecture, JVM vendor and Java version from system properties, and
 * publishes the results through static getters. A static block runs initialize when the class
 * loads. It classifies architecture and OS (and the Windows release via classifyWindows), then the
 * vendor, then packs the Java version with parseVersion. Last, it derives the home, data and
 * working directories, which read the Windows flags and version number already set. State is
 * static and set during initialization, apart from the lazily cached protected-mode result. The
 * class also looks up environment variables, with a shell fallback, and expands %NAME% references
 * in strings.
 */
package app.io;

import hob.log.LogFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class PlatformInfo {
	private static String componentName = "c_system";

	/**
	 * Must stay above the static block. Static initializers run in text order, and parseVersion
	 * logs through this field during initialize, so declaring it below the block would leave it
	 * null there.
	 */
	public static LogFactory logger = LogFactory.getLog("hob.cuc."
			+ componentName);

	private static boolean initialized;

	private static boolean windows;
	private static int windowsVersion;

	private static boolean win9x;
	private static boolean winNt;
	private static boolean winXp;
	private static boolean win2000;
	private static boolean win2003;
	private static boolean winVista;
	private static boolean win7;

	private static boolean winNtFamily;
	private static boolean winVistaOrLater;

	private static boolean unixLike;
	private static boolean linux;
	private static boolean mac;
	private static boolean solaris;
	private static boolean hpux;
	private static boolean aix;
	private static boolean freebsd;

	private static boolean is32Bit;
	private static boolean is64Bit;
	private static boolean ia64;
	private static boolean powerPc;
	private static boolean ppc64;
	private static boolean sparc;
	private static boolean sparc64;
	private static boolean paRisc32;
	private static boolean paRisc64;

	private static boolean sunJvm;
	private static boolean oracleJvm;
	private static boolean microsoftJvm;
	private static boolean appleJvm;

	private static String homeDir;
	private static String dataDir;
	private static String workingDir;
	private static String javaVendor;
	private static String javaVersion;
	private static int javaVersionNumber;
	private static String vmName;
	private static String osArch;
	private static String dataModel;
	private static String lineSeparator;

	/**
	 * Cache for isProtectedMode: -1 means not yet detected, 0 means false, 1 means true.
	 */
	private static int protectedModeCache = -1;

	static {
		initialize();
	}

	public static void initialize() {
		// The guard makes repeat calls no-ops, since the static block has already run this once.
		if (!initialized) {
			// Must come before setupPaths, which reads win9x, and classifyWindows runs inside it.
			classifyArchAndOs();
			classifyVendor();

			javaVersion = System.getProperty("java.version");
			// Set before setupPaths because isJavaAtLeast15 reads it there.
			javaVersionNumber = parseVersion(javaVersion);
			vmName = System.getProperty("java.vm.name");
			osArch = System.getProperty("os.arch");
			dataModel = System.getProperty("sun.arch.data.model");
			setupPaths();

			String sep = System.getProperty("line.separator");
			// The platform default is chosen only when the property is missing.
			if (sep == null)
				if (isWindows())
					sep = "\r\n";
				else if (isUnixReserved())
					sep = "\r"; // classic
				else
					sep = "\n"; // posix
			lineSeparator = sep;

			initialized = true;
		}
	}

	// packs up to four version components, one byte each, most significant first
	public static int parseVersion(String str) {
		// Example: "1.8.0_202" splits on '.', '_' and '-' into 1, 8, 0, 202, giving 0x01000000 |
		// 0x080000 | 0x00 | 0xCA = 0x010800CA.
		int version = 0;
		StringTokenizer st = new StringTokenizer(str, "._-");
		int shift = 24;

		// At most four tokens are used; once shift drops below zero, any later tokens are ignored.
		while (shift >= 0 && st.hasMoreElements()) {
			String num = st.nextToken();
			int val;
			try {
				val = Integer.parseInt(num);
			} catch (Exception e) {
				if (logger.isEnabled())
					logger.logWithFlags(componentName, "version_string2int",
							"unexpected format " + str, e,
							2);
				// An unparsable token still consumes its byte slot, left as zero, so "1.x.3"
				// yields 0x01000300.
				shift -= 8;
				continue;
			}
			// Clamp so each component fits its byte without spilling into the next, e.g. "300"
			// becomes 255.
			if (val < 0)
				val = 0;
			else if (val > 255)
				val = 255;

			version |= val << shift;
			shift -= 8;
		}
		return version;
	}

	public static boolean isWindows() {
		return windows;
	}

	public static int getWindowsVersion() {
		return windowsVersion;
	}

	public static boolean isWin9x() {
		return win9x;
	}

	public static boolean isWinNt() {
		return winNt;
	}

	public static boolean isWin2000() {
		return win2000;
	}

	public static boolean isWinXp() {
		return winXp;
	}

	public static boolean isWin2003() {
		return win2003;
	}

	public static boolean isWinNtFamily() {
		return winNtFamily;
	}

	public static boolean isWinVistaOrLater() {
		return winVistaOrLater;
	}

	public static boolean isWinReserved() {
		return false;
	}

	public static boolean isUnixLike() {
		return unixLike;
	}

	public static boolean isUnixOrLinux() {
		return unixLike || linux;
	}

	public static boolean isUnixReserved() {
		return false;
	}

	public static boolean isSolaris() {
		return solaris;
	}

	public static boolean isHpux() {
		return hpux;
	}

	public static boolean isAix() {
		return aix;
	}

	public static boolean isLinux() {
		return linux;
	}

	public static boolean isMac() {
		return mac;
	}

	public static boolean isFreeBsd() {
		return freebsd;
	}

	public static boolean isMacReserved() {
		return false;
	}

	public static boolean is32BitOs() {
		return is32Bit;
	}

	public static boolean is64BitOs() {
		return is64Bit;
	}

	public static boolean isIa64() {
		return ia64;
	}

	public static boolean isPowerPc() {
		return powerPc;
	}

	public static boolean isPpc64() {
		return ppc64;
	}

	public static boolean isSparc() {
		return sparc;
	}

	public static boolean isSparc64() {
		return sparc64;
	}

	public static boolean isParisc32() {
		return paRisc32;
	}

	public static boolean isParisc64() {
		return paRisc64;
	}

	public static boolean isJavaAtLeast13() {
		// "1.3" parses to 0x01030000, and later releases such as "1.8.0" (0x01080000) or "11.0.2"
		// (0x0B000200) compare higher.
		return javaVersionNumber >= 0x01030000;
	}

	public static boolean isJavaAtLeast14() {
		return javaVersionNumber >= 0x01040000;
	}

	public static boolean isJavaAtLeast15() {
		return javaVersionNumber >= 0x01050000;
	}

	public static String getJavaVendor() {
		return javaVendor;
	}

	public static String getJavaVersion() {
		return javaVersion;
	}

	public static String getVmName() {
		return vmName;
	}

	public static String getOsArch() {
		return osArch;
	}

	public static String getDataModel() {
		return dataModel;
	}

	public static String getHomeDir() {
		return homeDir;
	}

	public static String getDataDir() {
		return dataDir;
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static String getWorkingDir() {
		return workingDir;
	}

	public static boolean isAppleJvm() {
		return appleJvm;
	}

	/**
	 * Tells whether integer division rounds toward zero, the same way for both signs.
	 */
	public static boolean isSymmetricRounding() {
		int dividend = -7;
		// Truncation gives -3; rounding toward negative infinity would give -4.
		return dividend / 2 == -3;
	}

	public static String getLineSeparator() {
		return lineSeparator;
	}

	public static int getMajorByte(int version) {
		// Example: 0x01080000 gives major 1, and getMinorByte gives 8.
		return (version >>> 24) & 0xff;
	}

	public static int getMinorByte(int version) {
		return (version >>> 16) & 0xff;
	}

	/**
	 * Writes a timestamped marker to testFile, then looks for a copy at the data dir plus the
	 * virtualization path plus the drive letter and the rest of the path. Returns true only if
	 * that copy exists with identical bytes. The test file is deleted afterwards.
	 */
	private static boolean detectProtectedMode(File testFile) throws IOException {
		// temporary files are virtualized
		// test for virtualization
		String virtualizationPath = "\\AppData\\Local\\Microsoft\\Windows\\Temporary Internet Files\\Virtualized\\";
		String fname = testFile.getCanonicalPath();
		String homeDir = getDataDir();
		// A path without a drive colon returns false before anything is written.
		int pos = fname.indexOf(":");
		if (pos < 0)
			return false;
		String virtFile = fname.substring(pos + 1);
		String drive = fname.substring(0, pos);
		String driveHint = drive + virtFile;
		String left = homeDir;
		String right = driveHint;
		String sep = virtualizationPath;

		// Example: "C:\x\protected_mode.txt" maps to dataDir + virtualizationPath +
		// "C\x\protected_mode.txt".
		String vname = left + sep + right;

		long tstamp = System.currentTimeMillis();

		// The timestamp makes the content unique to this run, so a stale copy from an earlier run
		// cannot match.
		byte[] str = ("Protected Mode detection " + tstamp).getBytes();

		File f = new File(fname);
		File dir = new File(f.getParent());
		// Creates the parent directories so the write below does not fail on a fresh path.
		if (!dir.exists())
			dir.mkdirs();

		FileOutputStream out = new FileOutputStream(f);
		out.write(str);
		out.close();

		File vf = new File(vname);
		boolean ok;
		if (vf.exists()) {
			byte[] vstr = IoUtil.readFileBytes(vf);
			ok = CoreUtils.bytesEqual(str, vstr);
		} else
			ok = false;

		f.delete();
		return ok;
	}

	/**
	 * The parameter shadows the static componentName and serves as the directory that holds the
	 * test file.
	 */
	public static boolean isProtectedMode(String componentName) {
		// Returns false before Vista without touching the cache.
		if (!isWinVistaOrLater())
			return false;

		if (protectedModeCache >= 0)
			return protectedModeCache != 0;

		boolean pm;
		try {
			pm = detectProtectedMode(new File(componentName,
					"protected_mode.txt"));
		} catch (IOException e) {
			// If detection throws, the result falls back to whether java.io.tmpdir contains "Low".
			System.err
					.println("Protected mode detection failed: "
							+ e.getLocalizedMessage());
			String tmp = System.getProperty("java.io.tmpdir");
			// detection failed...
			pm = tmp.indexOf("Low") != -1;
		}
		// Both detected and fallback results are cached, so detection runs at most once per class
		// load.
		protectedModeCache = pm ? 1 : 0;
		return pm;
	}

	/**
	 * Matches the vendor string exactly or as a prefix followed by a space, so a string like
	 * "SunX" matches nothing. The first match returns, so at most one JVM flag is set.
	 */
	private static void classifyVendor() {
		String javaVendor;
		javaVendor = System.getProperty("java.vendor");
		// Qualified because the local variable shadows the static field.
		PlatformInfo.javaVendor = javaVendor;
		if (javaVendor != null) {
			if (javaVendor.equals("Oracle Corporation")) {
				oracleJvm = true;
				return;
			}
			if (javaVendor.equals("Sun") || javaVendor.startsWith("Sun ")) {
				sunJvm = true;
				return;
			}
			if (javaVendor.equals("Microsoft")
					|| javaVendor.startsWith("Microsoft ")) {
				microsoftJvm = true;
				return;
			}
			if (javaVendor.equals("Apple") || javaVendor.startsWith("Apple ")) {
				appleJvm = true;
				return;
			}
		}
	}

	/**
	 * The else-if chains set at most one architecture flag and at most one OS group; an
	 * unrecognized value leaves every flag in its group false. Mac does not set unixLike.
	 */
	private static void classifyArchAndOs() {
		// 1. classify architecture
		{
			// Defaults to "" so a missing property matches no branch instead of throwing.
			String arch = System.getProperty("os.arch", "").toLowerCase();
			String dataModel = System.getProperty("sun.arch.data.model");

			// For the x64 names the JVM data model decides, so a 32-bit JVM on amd64 reports
			// is32Bit.
			if (arch.equals("x86") || arch.equals("i86pc")
					|| arch.equals("i386") || arch.equals("i486")
					|| arch.equals("i586") || arch.equals("i686")
					|| arch.equals("pentium") || arch.equals("ia32"))
				is32Bit = true;

			else if (arch.equals("x64") || arch.equals("x86_64")
					|| arch.equals("amd64"))
				if (dataModel != null && dataModel.equals("32"))
					is32Bit = true;
				else
					is64Bit = true;
			else if (arch.equals("ia64") || arch.equals("ia64n"))
				ia64 = true;
			else if (arch.equals("sparc"))
				sparc = true;
			else if (arch.equals("sparc64"))
				sparc64 = true;
			else if (arch.equals("powerpc") || arch.equals("ppc")
					|| arch.equals("power") || arch.equals("power_rs"))
				if (dataModel != null && dataModel.equals("64"))
					ppc64 = true;
				else
					powerPc = true;
			else if (arch.equals("ppc64"))
				ppc64 = true;
			else if (arch.startsWith("pa-risc") || arch.startsWith("pa_risc")) {
				// arch is lower case here
				boolean tostring = dataModel != null ? dataModel.equals("64")
						: arch.endsWith("w");
				// The data model decides when present; otherwise a trailing 'w' on the arch name
				// means 64-bit.
				if (tostring)
					paRisc64 = true;
				else
					paRisc32 = true;
			}
		}
		// 2. classify OS
		{
			String osName = System.getProperty("os.name", "").toLowerCase();

			// Matches "windows" alone or followed by a space, such as "windows xp".
			if (osName.equals("windows") || osName.startsWith("windows ")) {
				windows = true;
				classifyWindows(osName);
			} else if (osName.equals("aix")) {
				unixLike = true;
				aix = true;
			} else if (osName.equals("sunos") || osName.equals("solaris")) {
				unixLike = true;
				solaris = true;
			} else if (osName.equals("hp-ux")) {
				unixLike = true;
				hpux = true;
			} else if (osName.equals("sco")) {
				unixLike = true;
			} else if (osName.equals("irix")) {
				unixLike = true;
			} else if (osName.equals("freebsd")) {
				unixLike = true;
				freebsd = true;
			} else if (osName.equals("linux")) {
				unixLike = true;
				PlatformInfo.linux = true;
			} else if (osName.equals("mac") || osName.startsWith("mac ")) {
				mac = true;
			}
		}
	}

	/**
	 * Packs os.version with parseVersion and picks the first threshold it reaches. Below 5.0 it
	 * falls back to the OS name, which may also rewrite version, and then derives the NT-family
	 * flags and windowsVersion.
	 */
	private static void classifyWindows(String lowLevelOsName) {
		String osver = System.getProperty("os.version");
		// An empty version becomes "0", which parses to 0 and sends the choice to the name
		// matching in default.
		if (osver == null || osver.length() == 0)
			osver = "0";
		int version = parseVersion(osver);

		// "6.1" parses to 0x06010000, so it sets win7, while "6.0" sets winVista.
		if (version >= 0x06010000)
			win7 = true;
		else if (version >= 0x06000000)
			winVista = true;
		else if (version >= 0x05020000)
			win2003 = true;
		else if (version >= 0x05010000)
			winXp = true;
		else if (version >= 0x05000000)
			win2000 = true;
		else
			switch (version) {
			// Version 4.0 is shared, so the name decides between winNt and win9x.
			case 0x04000000: // windows nt?
				if (lowLevelOsName.equals("windows nt")
						|| lowLevelOsName.startsWith("windows nt "))
					winNt = true;
				else
					win9x = true;
				break;

			case 0x040A0000: // windows 98
			case 0x045A0000: // windows me
				win9x = true;
				break;

			// Reached for any other value below 5.0, including 0. The matched name assigns a
			// version that feeds the NT-family test and windowsVersion below.
			default:
				if (lowLevelOsName.equals("windows 95")) {
					version = 0x04000000;
					win9x = true;
					break;
				}
				if (lowLevelOsName.equals("windows 98")) {
					version = 0x040A0000;
					win9x = true;
					break;
				}
				if (lowLevelOsName.equals("windows me")
						|| lowLevelOsName.startsWith("windows millennium")) {
					version = 0x045A0000;
					win9x = true;
					break;
				}
				if (lowLevelOsName.equals("windows xp")) {
					version = 0x05010000;
					winXp = true;
					break;
				}
				if (lowLevelOsName.equals("windows 2000")) {
					version = 0x05000000;
					win2000 = true;
					break;
				}
				if (lowLevelOsName.equals("windows 2003")) {
					version = 0x05020000;
					win2003 = true;
					break;
				}
				if (lowLevelOsName.equals("windows vista")
						|| lowLevelOsName.equals("windows server 2008")) {
					version = 0x06000000;
					winVista = true;
					break;
				}
				// unknown, assume XP
				version = 0x05010000;
				winXp = true;
				break;
			}

		// NT family means winNt or any version from 5.0 up; Vista-or-later additionally needs 6.0.
		if (winNt || version >= 0x05000000) {
			winNtFamily = true;
			if (version >= 0x06000000)
				winVistaOrLater = true;
		}

		// Drops the low byte and puts the family in the top byte: XP's 0x05010000 becomes
		// 0x02050100, and "windows 98" with version 0x040A0000 becomes 0x01040A00.
		windowsVersion = ((winNtFamily ? 2 : 1) << 24) | (version >>> 8);
	}

	private static void setupPaths() {
		// compute user's home dir
		String home;
		if (!win9x) {
			String userDir = System.getProperty("user.dir");
			// Removes eight characters, "Desktop" plus its separator, so "/home/u/Desktop" becomes
			// "/home/u".
			if (userDir.endsWith("Desktop"))
				home = userDir.substring(0, userDir.length() - 8);
			else
				home = System.getProperty("user.home");
		} else if (PlatformInfo.isWindows() && isJavaAtLeast15()) {
			// USERPROFILE is read only on win9x with Java 1.5 or later, falling back to user.home
			// when it is unset.
			home = System.getenv("USERPROFILE");
			if (home == null)
				home = System.getProperty("user.home");
		} else
			home = System.getProperty("user.home");

		// compute working dir
		String workingDir = null;
		if (PlatformInfo.isUnixReserved()) {
			workingDir = System.getProperty("lax.root.install.dir");
		}
		if (workingDir == null) {
			workingDir = System.getProperty("user.dir");
			if (workingDir == null) {
				// "." is the last resort when user.dir is missing.
				workingDir = ".";
			}
		}

		PlatformInfo.homeDir = home;
		// The data directory is always the same as home.
		PlatformInfo.dataDir = home;
		PlatformInfo.workingDir = workingDir;
	}

	/**
	 * Uses envAccessor when it is given; otherwise System.getenv. If getenv throws an Error, it
	 * asks cmd or sh to echo the variable. Returns null for unsupported names, a nonzero exit
	 * status or any failure.
	 */
	public static String lookupEnv(String name, EnvironmentSource envAccessor) {
		if (envAccessor != null)
			return envAccessor.getEnvironmentValue(name);

		try {
			return System.getenv(name);
		} 
		catch (Error e) {
			// getenv is not supported, ask the shell instead
		}

		// Only names passing isPlainEnvName are placed into the shell command line.
		if (!isPlainEnvName(name))
			return null;

		String expr;
		String command;
		String argOption;
		try {
			if (isWindows()) {
				expr = '%' + name + '%';
				command = "cmd";
				argOption = "/c";
			} else {
				expr = '$' + name;
				command = "sh";
				argOption = "-c";
			}
			Process p = Runtime.getRuntime().exec(
					new String[] { command, argOption, "echo " + expr });
			InputStream in = p.getInputStream();
			// Waits for the shell to exit before reading its output, and returns null on a nonzero
			// exit code.
			int res = p.waitFor();
			if (res != 0) {
				System.err.println("c_system.get_env(" + name
						+ ") fails with system error code " + res);
				return null;
			}
			byte[] data = IoUtil.readAndClose(in);
			int len = data.length;
			// Strips the trailing line break, two bytes ("\r\n") on Windows and one elsewhere.
			// Empty output makes data[len - 1] throw, which the catch below turns into null.
			if (data[len - 1] == '\n') {
				if (isWindows())
					return new String(data, 0, len - 2);
				else
					return new String(data, 0, len - 1);
			} else
				return new String(data);
		} catch (Exception e) {
			System.err.println("c_system.get_env(" + name
					+ ") fails. Details:" + e.getMessage());
		}
		return null;
	}

	// only plain variable names may be handed to the shell
	private static boolean isPlainEnvName(String name) {
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '_'
					&& !(isWindows() && (ch == '(' || ch == ')')))
				return false;
		}
		return true;
	}

	/**
	 * Replaces %NAME% with the environment value, else the system property, else the default after
	 * a colon, as in %NAME:def%. "%%" gives a literal '%'.
	 */
	public static String expandVariables(String str, EnvironmentSource envAccessor) {
		if (str == null)
			return null;

		int len = str.length();

		int prevPos = -1;

		StringBuffer res = new StringBuffer(len);
		for (int i = 0; i < len; i++)
			switch (str.charAt(i)) {
			case '%':
				// An opening '%' records where the name starts; the closing '%' ends it.
				if (prevPos == -1)
					prevPos = i + 1;
				else {
					// Adjacent markers: "a%%b" produces "a%b".
					if (i > prevPos) {
						String name = str.substring(prevPos, i);
						// Splits at the first colon, so "%HOME:/tmp%" looks up HOME with "/tmp" as
						// the default.
						int syntax = name.indexOf(':');
						String defval = "";
						if (syntax >= 0) {
							defval = name.substring(syntax + 1);
							name = name.substring(0, syntax);
						}
						String value = lookupEnv(name, envAccessor);
						// Without a colon the default is "", so an unknown name expands to an
						// empty string.
						if (value == null)
							value = System.getProperty(name, defval);

						res.append(value);
					} else
						res.append('%');

					prevPos = -1;
				}
				break;

			default:
				// Characters between markers are not copied, so an unterminated "%abc" drops "abc"
				// from the result.
				if (prevPos == -1)
					res.append(str.charAt(i));
				break;
			}

		return res.toString();
	}

}
