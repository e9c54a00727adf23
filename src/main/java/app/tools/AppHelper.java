package app.tools;

import hob.metering.HlcCodec;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class for several general helpers,
 * having the following responsibilities:<br>
 * <li>Open input Streams using getResource
 * <li>Other ressource functions
 * <li>open socket connection (with and without proxy authetication)
 * automatically detects the proxy
 * <li>provide utilities (image loading)
 * <li>Check the detected environment
 * <li>Dealing with command line args
 * <p>
 * All that is needed  is  encapsulated  here  to  do  all  the  needed
 * initializations in one "pass".
 */

public class AppHelper {

  public static String osName = "";
  public static String javaVendor = "";

  /** 0 Microsoft VM; 1 Netscape */
  public static int vendorId = -1;

  /**
   * 0 Windows; 1 Linux; 2 OS/2; 3 MacOS; 4 Sun; 5 Solaris; 6 AIX;
   * 7 HP/UX; 8 FreeBSD
   */
  public static int osId = -1;

  /**
   * when OS is Windows:<br>
   * 0 Win95; 1 Win98; 2 NT4; 5 XP; 6 2003; 7 2000; 8 Me;
   * 9 Vista; 10 CE; 11 2008; 12 Windows 7 (or NT 6.1)
   * <p>
   * when OS is MAC:<br>
   * 3 MacOS; 4 MacOS X;
   */
  public static int windowsVersion = -1;

  /**
   * 10100 for Java 1.1, 10200 for all later versions
   */
  public static int javaVersion = -1;

  /**
   *  10300 -> 1.3.0, 10301 -> 1.3.1, 10401 -> 1.4.1, 10402 -> 1.4.2,
   *  10500 -> 1.5.0, 10600 -> 1.6.0
   */
  public static int javaVersionDetail = -1;

  /** 0 for x86; 1 for amd; 2 for ia64; 3 for arm; 4 for ppc */
  public static int archId = -1;

  /** only evaluated for Vista, Server 2008 and Windows 7 */
  public static boolean lowIntegrity = false;

  /** starter is jnls (Java WebStart) **/
  public static boolean webStart = false;

  /** Resource directories whose files are not copied into the Java Web Start cache */
  public static Hashtable jwsCacheDirs = null;

  /** Home directory */
  public static String homeDir = "C:\\";
  public static String programDir = "." + File.separatorChar;
  public static String jarDir = "." + File.separatorChar;

  /** Start up parameter file */
  public static String startupFile = "startup.xml";

  /**
   * Values of the command line arguments -u, -b and -g
   */
  public static String argU = "", argB = "", argG = "";

  public static HlcCodec hlcHandler = null;
  public static Method cachedMethod = null;

  /** VPN target: host and port of the applet code base */
  public static Vector vpnTarget = null;

  public static String pendingText = "", pendingLabel = "";

  public static boolean unusedFlag = false;

  protected static Hashtable bundleCache = null;
  static Object secComm = null;
  static Method sslConnectMethod = null;
  static Method lookupMethod = null;

  /**
   * AdtHlp: Creates an instance of a given class using the constructor
   * matching the runtime types of the arguments
   */
  public static Object createInstance(String cls, Object[] args) throws ClassNotFoundException,
    IllegalAccessException,
    InstantiationException, NoSuchMethodException, InvocationTargetException {
    Class[] aParameterTypes = null;
    if (args != null) {
      aParameterTypes = new Class[args.length];
      for (int lv = 0; lv < args.length; lv++) {
        aParameterTypes[lv] = args[lv].getClass();
      }
    }
    return createInstance(cls, aParameterTypes, args);
  }

  /**
   * AdtHlp: Creates an instance of a given class using the constructor
   * with the given argument types
   */
  public static Object createInstance(String cls, Class[] aParameterTypes, Object[] args)
    throws ClassNotFoundException, IllegalAccessException,
    InstantiationException, NoSuchMethodException, InvocationTargetException {
    Class targetClass;
    Object targetObject = null;
    Constructor targetConstructor = null;
    targetClass = Class.forName(cls);
    if ((args == null) || (args.length == 0)) {
      targetObject = targetClass.newInstance();
    }
    else {
      if ((aParameterTypes == null) || (aParameterTypes.length != args.length)) {
        throw new IllegalArgumentException("Mismatch between argument types and arguments");
      }
      targetConstructor = targetClass.getConstructor(aParameterTypes);
      targetObject = targetConstructor.newInstance(args);
    }
    return targetObject;
  }

  /**
   * AppHlp: return URL for the application, that can be used for file access
   * returns <b>null</b> if no url could be determined
   */
  public static URL buildUrl(String relName) {
    Applet baseApplet;
    URL baseURL = null;
    baseApplet = (Applet) Registry.lookup("applet");
    if (baseApplet != null) {
      try {
        baseURL = new URL(baseApplet.getCodeBase() +
                          relName);
      }
      catch (Exception e) {
        System.out.println("mal URL " + e);
      }
    }
    else {
      // Without a registered applet, the HOB_ApplicationURL system property is the base; a
      // trailing slash is added so that relName is appended as a path segment and not joined onto
      // the last one.
      String urlBase = System.getProperty("HOB_ApplicationURL");
      if (urlBase != null) {
        if (!urlBase.endsWith("/")) {
          urlBase = urlBase + "/";
        }
        try {
          baseURL = new URL(urlBase + relName);
        }
        catch (Exception e) {
          System.out.println("mal URL " + urlBase + " " + e);
        }
      }
    }
    return baseURL;
  }

  /**
   * Open a InputStream on a resource file relative to the applet
   */
  public static InputStream openResource(Class cls, String relName) {
    ClassLoader classloader = null;
    InputStream i = null;
    // A leading slash is removed because ClassLoader.getResource takes names without one. An empty
    // relName throws StringIndexOutOfBoundsException here.
    if (relName.charAt(0) == '/') {
      relName = relName.substring(1);
    }
    // search class path first...
    try {
      classloader = cls.getClassLoader();
      // A null classloader (bootstrap classes) is logged; the getResource call that follows then
      // throws NullPointerException, which the catch turns into the URL fallback.
      if (classloader == null) {
        logError(0, new Exception("no classloader"), 0, "Class: " + cls);
      }
      URL importURL = classloader.getResource(relName);
      if (importURL != null) {
        i = importURL.openStream();
      }
    }
    catch (Exception e) {
      // fall back to the application URL below
      System.out.println("cannot openStream: " + relName);
    }
    // Falls back to the applet code base, or to the HOB_ApplicationURL property, when the class
    // path gave no stream.
    if (i == null) {
      URL baseURL = buildUrl(relName);
      if (baseURL != null) {
        try {
          i = baseURL.openStream();
        }
        catch (IOException io) {
          System.err.println("Warning: Could not open URL: " + baseURL);
        }
        catch (Throwable ex) {
          System.err.println("Warning: Could not open URL: " + baseURL);
          ex.printStackTrace();
        }
      }
      else {
        System.err.println("Could not get URL from getResourcePlus - " +
                           cls + ": " + relName);
      }
    }
    return i;
  }

  /**
   * Load a resource completely and return it as a byte array
   */
  public static byte[] loadResourceBytes(Class cls, String name) {
    byte[] ret = readStream(cls, name);
    if (webStart) {
      if (name.startsWith("/")) {
        name = name.substring(1);
      }
      name = name.replace('/', File.separatorChar);
      // Under Web Start, a resource that cannot be read is taken from the .jwscache copy under
      // homeDir. A resource that is read is saved there, unless its directory is one of
      // jwsCacheDirs.
      if (ret == null) {
        ret = readFileBytes(homeDir + File.separatorChar +
                            ".jwscache" +
                            File.separatorChar + name, 0, -1);
        if (ret == null) {
          System.out.println("JWSCache get failed: " + name);
        }
      }
      else {
        String cacheDir = "";
        // The cache directory is the part of the name before the last separator, for example
        // "hob/images/a.gif" gives "hob\images" on Windows; a name with no separator gives "".
        if (name.lastIndexOf(File.separatorChar) != -1) {
          cacheDir = name.substring(0, name.lastIndexOf(File.separatorChar));
        }
        // Hashtable.contains checks values, not keys, so the directory strings stored in
        // initEnvironment are what match here.
        if (!(jwsCacheDirs.contains(cacheDir))) {
          saveFile(ret, homeDir + File.separatorChar +
                   ".jwscache" +
                   File.separatorChar + name, 0, -1);
        }
      }
    }
    return ret;
  }

  /**
   * Remove trailing zeroes to enable reading procedures to
   * calc a proper byte[] length
   */
  private static int trimTrailingZeros(byte[] data, int size) {
    int i = -1;
    try {
      i = size - 1;
      // Walks back over 0x00 bytes; for example size 5 with data {'a','b',0,0,0} returns 2. An
      // all-zero block returns 0.
      while ( (i >= 0) && (data[i] == (byte) 0x00)) {
        i--;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();

    }
    return (i + 1);
  }

  /**
   * Really get the data
   */
  private static byte[] readStream(Class cls, String name) {
    byte[] ret = null;
    InputStream in = openResource(cls, name);
    if (in != null) {
      byte[] databuffer = new byte[2024];
      ByteArrayOutputStream bos = null;
      int read = 0;
      while (true) {
        try {
          read = in.read(databuffer);
          if (read < 0) {
            break;
          }
          // For names ending in "xml", zero padding at the end of each chunk read is dropped, not
          // only at the end of the file, so a chunk that happens to end in zero bytes is also cut.
          if (name.endsWith("xml")) {
            read = trimTrailingZeros(databuffer, read);
          }
          if (bos == null) {
            // The buffer is sized from the first chunk plus available(), which is only a starting
            // size; the stream grows beyond it as needed.
            bos = new ByteArrayOutputStream(in.available() + read);
          }
          if (read > 0) {
            bos.write(databuffer, 0, read);
          }
        }
        catch (EOFException ex) {
          // End of file was reached
          break;
        }
        catch (Exception ex) {
          System.out.println("reading resources " + ex);
          // After a read error the data so far is thrown away and reading stops.
          bos = null;
          read = -1;
        }
        if (read < 0) {
          break;
        }
      }
      try {
        in.close();
      }
      catch (IOException ex) {}
      if (bos != null) {
        ret = bos.toByteArray();
      }
    }
    return (ret);
  }

  /**
   * Loads an image resource; returns null if it cannot be read.
   */
  public static Image loadImage(Class isource, String name) {
    Image img;
    byte data[];
    data = loadResourceBytes(isource, name);
    if (data != null) {
      img = Toolkit.getDefaultToolkit().createImage(data);
    }
    else {
      img = null;
    }
    return (img);
  }

  public static ResourceBundle getBundle(String baseName) {
    return (loadBundle(baseName, null));
  }

  /* Loaded bundles are cached per base name and language */
  public static ResourceBundle loadBundle(String baseName, Locale locale) {
    ResourceBundle resource;
    String cls;
    Class ltcls;

    if (bundleCache == null) {
      bundleCache = new Hashtable();
    }

    if (locale == null) {
      locale = Registry.getLocale();
    }

    // Bundles are looked up as classes named baseName + "_" + language, for example "app.Text_de";
    // the same string is the cache key.
    cls = new String("_" + locale.getLanguage());
    resource = (ResourceBundle) bundleCache.get(baseName + cls);
    if (resource == null) {
      ltcls = null;
      try {
        ltcls = Class.forName(baseName + cls);
      }
      catch (ClassNotFoundException ex) {
        // Fallback order for a missing language: the default locale's language, then English. Only
        // a missing English class throws MissingResourceException. A default language that is also
        // missing recurses to English.
        if (!locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
          if (locale.getLanguage().equals(Locale.getDefault().getLanguage())) {
            resource = loadBundle(baseName, Locale.ENGLISH);
            System.out.println("Substituting " + baseName + "_" +
                               Locale.ENGLISH.getLanguage() +
                               " for " + baseName + cls);
          }
          else {
            resource = loadBundle(baseName, Locale.getDefault());
            System.out.println("Substituting " + baseName + "_" +
                               Locale.getDefault().getLanguage() +
                               " for " + baseName + cls);
          }
        }
        else {
          throw new MissingResourceException("Resources not found",
          baseName, "");
        }
      }
      if (resource == null) {
        try {
          resource = (ResourceBundle) ltcls.newInstance();
        }
        catch (Throwable ex) {
          throw new MissingResourceException("Corrupted resources",
          baseName, "");
        }
      }
      // A substituted bundle is cached under the requested language's key, so later requests skip
      // the class lookup.
      bundleCache.put(baseName + cls, resource);
      System.out.println("Loaded resources " + baseName + cls +
                         " (" + locale.getDisplayLanguage() + ")");
    }

    return (resource);
  }

  /**
   * Extracts a string from the bundle. (Without exceptions)
   */
  public static final String getBundleString(ResourceBundle l_bundle, String key) {
    String buffer;
    try {
      buffer = l_bundle.getString(key);
    }
    catch (Exception ex) {
      buffer = "";
    }
    return (buffer);
  }

  /**
   * Extracts a dimension from the bundle; 320x240 if it cannot be read.
   */
  public static final Dimension getBundleDimension(ResourceBundle l_bundle,
      String key) {
    Dimension dim;
    try {
      dim = (Dimension) l_bundle.getObject(key);

    }
    catch (Exception ex) {
      dim = new Dimension(320, 240);
    }
    return (dim);
  }

  /**
   * Get file bytes
   */
  public static byte[] readFileBytes(String path, int offset, int sync) {
    byte[] ret;

    try {
      FileInputStream fin = new FileInputStream(path);
      int avail = fin.available();

      // A sync of -1, or a range past the available bytes, reads the whole file from offset 0.
      // available() is taken as the file size. A single read() may return fewer bytes, leaving the
      // rest of the array zero.
      if ( (sync == -1) || ( (offset + sync) > avail)) {
        sync = avail;
        offset = 0;
      }
      ret = new byte[sync];
      // A positive offset is used as the start index in ret, not as a file position, so an offset
      // greater than 0 overruns the array, and the catch below returns null.
      fin.read(ret, offset, sync);

      fin.close();
    }
    catch (Exception ex) {
      ret = null;
    }
    return (ret);
  }

  /**
   * Save file bytes
   */
  public static boolean saveFile(byte[] data, String path, int offset, int sync) {
    return (saveFile(data, path, offset, sync, false));
  }

  /**
   * This function saves (part of) a byte array to a path, creating missing
   * directories. A size of -1 saves the whole array. Returns false if
   * saving failed.
   */
  public static boolean saveFile(byte[] data, String path, int offset, int sync, boolean append) {
    boolean result = true;
    FileOutputStream lfout;
    File fdir;
    String dir;

    try {
      // The path must contain File.separatorChar; otherwise lastIndexOf gives -1, substring
      // throws, and the method returns false.
      dir = path.substring(0, path.lastIndexOf(File.separatorChar));
      fdir = new File(dir);
      if (!fdir.exists()) {
        fdir.mkdirs(); // Create this directory if necessary
      }
      lfout = new FileOutputStream(path, append);
      // A sync of -1, or a range past the array end, writes the whole array from offset 0.
      if ( (sync == -1) || ( (offset + sync) > data.length)) {
        sync = data.length;
        offset = 0;
      }
      lfout.write(data, offset, sync);
      lfout.close();
    }
    catch (Exception ex) {
      System.err.println("saveLFile failed: " + ex);
      result = false;
    }
    return (result);
  }

  /**
   * Open and authenticate an SSL connection, using an optionally given parent
   * component to retrieve (additional) authentication information
   */
  public static Socket sslConnect(Object hostInfo, int pt, Component parent) {
    return (sslConnect(hostInfo, pt, parent, false));
  }

  /**
   * Open and authenticate an SSL connection, using an optionally given parent
   * component to retrieve (additional) authentication information. The
   * parameter trustAndCache is passed to hob.comm.sec when it is created
   * on the first call.
   */
  public static Socket sslConnect(Object hostInfo, int pt, Component parent, boolean trustAndCache) {
    try {
      Socket s = null;
      Throwable lex;

      // Bit 16 of the "components" registry entry gates the sec code; when that entry is absent
      // hasComponent returns true, so the attempt is made anyway.
      if (hasComponent(16) == false) {
        // ------------------------------------------------------------
        // --  problem: the sec code is not available in this version
        // ------------------------------------------------------------
        throw new IOException("HSSL-RETCODE:-2");
      }

      try {
        // The sec instance and its SSLConnect method are created once and then shared, so parent
        // and trustAndCache only take effect on the first call; later calls reuse whatever the
        // first call passed.
        if (secComm == null) {
          Boolean trustCache = new Boolean(trustAndCache);
          secComm = AppHelper.createInstance("hob.comm.sec",
                                             new Class[] {
                                               cachedComponentClass == null
                                                 ? (cachedComponentClass = classForName("java.awt.Component"))
                                                 : cachedComponentClass,
                                               cachedBooleanClass == null
                                                 ? (cachedBooleanClass = classForName("java.lang.Boolean"))
                                                 : cachedBooleanClass},
                                             new Object[] {parent, trustCache});
          sslConnectMethod = secComm.getClass().getMethod("SSLConnect",
              new Class[] {
                cachedObjectClass == null
                  ? (cachedObjectClass = classForName("java.lang.Object"))
                  : cachedObjectClass,
                int.class});
        }
        // With a null hostInfo the sec instance is still created on first use, but no connection
        // is made and null is returned.
        if (hostInfo != null) {
          s = (Socket) sslConnectMethod.invoke(secComm,
                                               new Object[] {hostInfo, new Integer(pt)});
        }
      }
      catch (InvocationTargetException tex) {
        System.out.println(tex.getTargetException());
        lex = tex.getTargetException();
        // A missing class surfacing from inside the sec code is reported as return code -4,
        // separate from -2, which means the components registry entry excludes bit 16.
        if (lex instanceof ClassNotFoundException ||
            lex instanceof NoClassDefFoundError) {
          // ------------------------------------------------------------
          // --  problem: the sec code is not available in this version
          // ------------------------------------------------------------
          throw new IOException("HSSL-RETCODE:-4");
        }
        else {
          throw tex.getTargetException();
        }
      }

      return (s);
    }
    catch (Throwable th) {
      // Checked exceptions from the reflective calls, and the IOExceptions raised above, leave
      // this method unwrapped even though its signature declares none, so callers see the original
      // exception type.
      throw sneakyThrow(th);
    }
  }

  /* Detects an HTTP proxy for the target and adds its host and port to the
     given vector; returns -1 if the detection failed */

  public static int detectProxy(String host, int port, Vector v) {
    int ret = -1;

    try {
      ret = JvmSupport.getInstance().resolveProxies(host, port, v);
    }
    catch (Exception e) {
      logError(6006,
               null, 1, "no HTTP Proxy detected: " + e.toString());
    }
    return (ret);
  }

  /**
   * An easy interface for an easy SOCKET connection
   * Fully implements HTTP support - Yes/No proxy, <br>
   * This connect method creates a socket connection to the target
   * using the HTTP proxy when needed. Proxy auto detection is also
   * implemented, you need to set the host parameter to '*'. <br>
   * An optional parent component is passed to the proxy authentication.
   */

  @SuppressWarnings("unchecked")
  public static Socket connect(String host, int port, String hostName, int initPort, String connID, java.awt.Component parent) {
    try {
      Vector hostList;
      Socket tLess, returnSocket;

      if (host == null) {
        return openTracedSocket(null, hostName, initPort);
      }

      hostList = new Vector();

      // A host starting with "*" asks for proxy auto-detection. If detection returns 0 or less, or
      // fails with -1, the target is connected directly without a proxy.
      if (host.startsWith("*")) {
        // No proxy check to do first...
        if (detectProxy(hostName, initPort, hostList) <= 0) {
          // Nothing found, try direct connection
          return openTracedSocket(null, hostName, initPort);
        }
        else {
          host = (String) hostList.elementAt(0);
          port = ( (Integer) hostList.elementAt(1)).intValue();
        }
      }
      else {
        // Just use the set up host and port
        hostList.addElement(host);
        hostList.addElement(new Integer(port));
      }

      // A non-null socket from JvmSupport ends the work here; only a null result falls through to
      // the reflective HTTPProxy authentication below.
      returnSocket = JvmSupport.getInstance().openSocket(host, port, hostName, initPort, null);
      if (returnSocket != null) {
        return returnSocket;
      }

      // Else, authenticate through hob.comm.HTTPProxy
      Object tProxy;
      // index of the next proxy host/port pair in hostList
      int nextProxyIndex;

      // Authentication data for HTTPAuth: CN computer name, DN user name prefix, HOST target, and
      // UP the connection id when one is given.
      Hashtable authData = new Hashtable();

      try {
        tProxy = AppHelper.createInstance("hob.comm.Hobjni",
                                          new Class[] {
                                            cachedStringClass == null
                                              ? (cachedStringClass = classForName("java.lang.String"))
                                              : cachedStringClass},
                                          new Object[] {homeDir});
        Class hobjniClass = Class.forName("hob.comm.Hobjni");
        authData.put("CN", (String) hobjniClass.getMethod("getComputerName", null).invoke(tProxy, null));
        String tOSUserName = (String) hobjniClass.getMethod("getUsernameEx", //
            new Class[] {int.class}).invoke(tProxy, new Object[] {new Integer(2)});
        // Keeps only the part before the first backslash of the user name. A name with no
        // backslash makes indexOf return -1 and substring throw; the catch below then logs "no
        // hobjni" and leaves out DN, and also CN if it was not yet stored.
        tOSUserName = tOSUserName.substring(0, tOSUserName.indexOf('\\'));
        authData.put("DN", tOSUserName);
      }
      catch (Exception ex) {
        System.out.println("no hobjni");
      }
      Integer ip = new Integer(initPort);
      // The target as "host:port" is sent to the proxy for authentication and is also the text of
      // the 6005 error.
      String tHost = hostName.trim() + ':' + ip.toString();
      authData.put("HOST", tHost);
      if (connID != null) {
        authData.put("UP", connID);
      }
      Method tMth;
      try {
        System.out.println("Parent: " + parent);
        if (parent != null) {
          tProxy = AppHelper.createInstance("hob.comm.HTTPProxy",
                                            new Class[] {
                                              cachedComponentClass == null
                                                ? (cachedComponentClass = classForName("java.awt.Component"))
                                                : cachedComponentClass},
                                            new Object[] {parent});
        }
        else {
          tProxy = AppHelper.createInstance("hob.comm.HTTPProxy", (Object[]) null);
        }
        tMth = tProxy.getClass().getMethod("HTTPAuth",
                                           new Class[] {
                                             cachedDataInputStreamClass == null
                                               ? (cachedDataInputStreamClass = classForName("java.io.DataInputStream"))
                                               : cachedDataInputStreamClass,
                                             cachedDataOutputStreamClass == null
                                               ? (cachedDataOutputStreamClass = classForName("java.io.DataOutputStream"))
                                               : cachedDataOutputStreamClass,
                                             cachedHashtableClass == null
                                               ? (cachedHashtableClass = classForName("java.util.Hashtable"))
                                               : cachedHashtableClass});
        // hostList holds host/port pairs laid out as [host0, port0, host1, port1, ...]; the first
        // pair is already in host/port, so fallback starts at index 2.
        nextProxyIndex = 2;
      }
      catch (Exception ex) {
        // Internal error
        logError(6000,
                 ex, 6000, " Loading HTTPProxy ");
        throw (new HOBException(6000, "HTTP Proxy"));
      }

      while (true) {
        try {
          int attempt;
          for (attempt = 0; attempt < 3; attempt++) {
            // Now open connection to receiver
            System.out.println("HTTP Proxy connect to '" + host + ":" + port + "'");
            tLess = openTracedSocket(null, host, port);
            DataInputStream is = new DataInputStream(tLess.getInputStream());
            DataOutputStream os = new DataOutputStream(tLess.getOutputStream());

            Integer tResult;
            try {
              tResult = (Integer) tMth.invoke(tProxy, new Object[] {is, os, authData});
            }
            catch (InvocationTargetException ex) {
              System.out.println("HTTP Proxy Exception: " + ex.getTargetException());
              throw ex.getTargetException();
            }
            switch (tResult.intValue()) {
            case 0: // Auth ok
              tLess.setSoTimeout(0);
              return tLess;
            // A result of 2 opens a fresh socket without using up one of the three attempts, so a
            // proxy that keeps answering 2 keeps this loop running with no bound.
            case 2: // retry, not counted as an attempt
              attempt--;
              break;
            // Any result other than 0 or 2 closes the socket and counts as a failed attempt.
            default:
              tLess.close();
              break;
            }
          }

          // Auth failed
          if (attempt == 3) {
            throw new HOBException(6003, "HTTP Proxy");
          }
          return null;

        } catch (Exception ex) {
          logError(0, ex, 0, "HTTP Proxy Exception-2");
          if (nextProxyIndex >= hostList.size()) {
            throw new HOBException(6005, tHost.toString());
          }
          host = (String) hostList.elementAt(nextProxyIndex++);
          port = ( (Integer) hostList.elementAt(nextProxyIndex++)).intValue();
        }
      }
    }
    catch (Throwable th) {
      throw sneakyThrow(th);
    }
  }

  /**
   * This creates a traced Tcp Socket when 'tcptrace' is set as
   * a registry key with host and port address to be traced as
   * parameters.
   */
  public static Socket openTracedSocket(
    Socket s, String host, int port
    ) throws ClassNotFoundException, IllegalAccessException,
    InstantiationException, NoSuchMethodException, InvocationTargetException {
    Socket ts;
    String h, hp, tcpTrace;
    String[] ta;

    // Tracing applies only when the "tcptrace" registry entry is set; its value is space-separated
    // "host=..." and "port=..." tokens, for example "host=srv1 port=23". A missing token matches
    // any host or any port.
    tcpTrace = (String) Registry.lookup("tcptrace");
    if (tcpTrace == null) {
      if (s != null) {
        return s;
      }
      else {
        return connectDirect(host, port);
      }
    }
    else {
      // When an existing socket is given, its remote host and port are what get compared; a port
      // of -1 means "take it from the socket".
      if (s != null) {
        host = s.getInetAddress().getHostName();
        if (port == -1) {
          port = s.getPort();
        }
      }
    }

    ta = tokenize(tcpTrace, " ");
    hp = AppHelper.findParam("port", ta);
    h = AppHelper.findParam("host", ta);

    int tport;
    if (hp != null) {
      // A non-numeric port token throws NumberFormatException out of this method.
      tport = Integer.parseInt(hp);
    }
    else {
      tport = port;
    }

    if (h == null) {
      h = host;
    }

    // Only a connection whose host and port both equal the trace filter is wrapped in the tracer
    // socket; the host comparison is on the exact string, so a name and its IP address do not
    // match.
    if (host.equals(h) && (port == tport)) {
      if (s == null) {
        ts = (Socket)
             AppHelper.createInstance("hob.tools.tracer.trace_tcp_socket",
                                      new Class[] {
                                        cachedStringClass == null
                                          ? (cachedStringClass = classForName("java.lang.String"))
                                          : cachedStringClass,
                                        int.class},
                                      new Object[] {host, new Integer(port)});
        return ts;
      }
      else {
        ts = (Socket)
             AppHelper.createInstance("hob.tools.tracer.trace_tcp_socket",
                                      new Class[] {
                                        cachedSocketClass == null
                                          ? (cachedSocketClass = classForName("java.net.Socket"))
                                          : cachedSocketClass},
                                      new Object[] {s});
        return ts;
      }
    }

    if (s == null) {
      return connectDirect(host, port);
    }

    return s;
  }

  static Socket connectDirect(String hostName, int initPort) {
    Socket returnSocket = null;
    InetAddress[] ians;
    Exception ae = null;

    try {
      ians = InetAddress.getAllByName(hostName);
      ae = null;
      // Tries each resolved address in turn and stops at the first connection that succeeds. ae is
      // cleared on success, so only a failure of the last address tried is rethrown.
      for (int i = 0; i < ians.length; i++) {
        try {
          returnSocket = new Socket(ians[i], initPort);
          ae = null;
        }
        catch (Exception e) {
          System.err.println("Connection to " + ians[i] +
                             ",  Exception: " + e);
          ae = e;
          continue; /* try the next address */
        }
        break;
      }
      if (ae != null) {
        // Reached only when every address failed; the last connection error is rethrown unwrapped
        // through sneakyThrow.
        throw ae;
      }
    }
    catch (Throwable th) {
      throw sneakyThrow(th);
    }
    return returnSocket;

  }

  /**
   * Find given parameter "name=xxx" in parameter array
   */
  public static String findParam(String name, String[] objs) {
    String ret = null;
    String np;

    np = name + "=";

    for (int i = 0; i < objs.length; i++) {
      if (objs[i].startsWith(np)) {
        ret = objs[i].substring(np.length());
        break;
      }
    }

    return (ret);
  }

  /**
   * Simple tokenizer method
   */
  public static String[] tokenize(String s, String delim) {
    Vector v = new Vector();
    StringTokenizer e;

    if (delim == null) {
      e = new StringTokenizer(s);
    }
    else {
      e = new StringTokenizer(s, delim);
    }
    while (e.hasMoreTokens()) {
      v.addElement(e.nextToken());
    }
    String[] ret = new String[v.size()];
    v.copyInto(ret);
    return (ret);
  }

  /**
   * Checks whether the given bits are set in the "components" registry
   * entry; true if that entry is not set.
   */
  public static final boolean hasComponent(int nr) {
    Object o;

    o = Registry.lookup("components");
    // Without a "components" entry every component counts as present; otherwise true when any bit
    // of nr is set in the entry.
    if (o == null) {
      return (true);
    }
    else {
      return ( ( ( ( (Integer) o).intValue() & nr) != 0) ? true : false);
    }
  }

  /* Sorts the strings in place by the collation rules of the locale */
  public static void sortStrings(String[] ta, Locale locale) {
    sortStrings(ta, locale, Collator.TERTIARY);
  }

  public static void sortStrings(String[] ta, Locale locale, int strength) {
    if (locale == null) {
      locale = Registry.getLocale();
    }
    Collator lc = Collator.getInstance(locale);
    lc.setStrength(strength);
    CollationKey[] ck = new CollationKey[ta.length];
    for (int lv = 0; lv < ta.length; lv++) {
      ck[lv] = lc.getCollationKey(ta[lv]);
    }
    sortKeys(ck);
    for (int lv = 0; lv < ta.length; lv++) {
      ta[lv] = ck[lv].getSourceString();
    }
  }

  /**
   * Bubble sort: each pass pushes the largest remaining key to the end, so the tail grows by one
   * per pass. It stops early after a pass with no exchange, and stable order is kept for equal
   * keys.
   */
  protected static final void sortKeys(CollationKey[] keys) {
    boolean exchange = false;

    int s = 0;
    int e = keys.length - 1;
    int i = s;
    int j = s;
    int bubble = 0;
    while (i <= e) {
      exchange = false;
      for (j = s; j < e - bubble; j++) {
        if (keys[j].compareTo(keys[j + 1]) > 0) {
          CollationKey k = keys[j];
          keys[j] = keys[j + 1];
          keys[j + 1] = k;
          exchange = true;
        }
      }
      bubble++;
      if (!exchange) {
        break;
      }
      i++;
    }
  }

  public static final void initEnvironment(String[] args, Applet app, String extraPath) {
    String tSpec, tSpecv, homePath;
    URL codeBase;

    tSpecv = System.getProperty("java.version");
    if (tSpecv != null) {
      // Matched by substring, so any version string containing "1.1" counts as Java 1.1, including
      // one such as "1.6.0_11". javaVersionDetail stays -1 for versions not listed.
      if (tSpecv.indexOf("1.1") != -1) {
        javaVersion = 10100;
      }
      else {
        javaVersion = 10200;
        if (tSpecv.indexOf("1.3.0") != -1) {
          javaVersionDetail = 10300;
        }
        if (tSpecv.indexOf("1.3.1") != -1) {
          javaVersionDetail = 10301;
        }
        if (tSpecv.indexOf("1.4.1") != -1) {
          javaVersionDetail = 10401;
        }
        if (tSpecv.indexOf("1.4.2") != -1) {
          javaVersionDetail = 10402;
        }
        if (tSpecv.indexOf("1.5.0") != -1) {
          javaVersionDetail = 10500;
        }
        if (tSpecv.indexOf("1.6.0") != -1) {
          javaVersionDetail = 10600;
        }
      }
    }

    tSpec = System.getProperty("os.arch");
    if (tSpec != null) {
      // Later matches override earlier ones; for example "amd64" yields 1, and an os.arch value
      // matching none of these leaves archId at -1.
      if (tSpec.indexOf("x86") != -1) {
        archId = 0;
      }
      if (tSpec.indexOf("i386") != -1) {
        archId = 0;
      }
      if (tSpec.indexOf("ia64") != -1) {
        archId = 2;
      }
      if (tSpec.indexOf("amd") != -1) {
        archId = 1;
      }
      if (tSpec.indexOf("arm") != -1) {
        archId = 3;
      }
      if (tSpec.indexOf("ppc") != -1) {
        archId = 4;
      }
    }

    /* Home directory given by the -h command line argument */
    String homeMultiuser = null;
    if (app == null) {
      if (args != null && args.length > 0) {
        for (int lv = 0; lv < args.length; lv++) {
          // Each option's value follows the two-letter prefix directly, for example "-pC:\prog"
          // gives programDir "C:\prog\". The minimum lengths mean -s needs at least 3 value
          // characters and -h at least 2.
          if (args[lv].startsWith("-s") && args[lv].length() >= 5) {
            startupFile = args[lv].substring(2);
          }
          if (args[lv].startsWith("-p") && args[lv].length() >= 3) {
            programDir = args[lv].substring(2);
            if (!programDir.endsWith(File.separator)) {
              programDir = programDir + File.separator;
            }
          }
          if (args[lv].startsWith("-j") && args[lv].length() >= 3) {
            jarDir = args[lv].substring(2);
            if (!jarDir.endsWith(File.separator)) {
              jarDir = jarDir + File.separator;
            }
          }
          if (args[lv].startsWith("-h") && args[lv].length() >= 4) {
            homeMultiuser = args[lv].substring(2);
          }
          if (args[lv].startsWith("-u") && args[lv].length() >= 3) {
            argU = args[lv].substring(2);
          }
          if (args[lv].startsWith("-b") && args[lv].length() >= 3) {
            argB = args[lv].substring(2);
          }
          if (args[lv].startsWith("-g") && args[lv].length() >= 3) {
            argG = args[lv].substring(2);
          }
        }
      }
      // An "eclipse_path" registry entry overrides -p, and is used without a trailing separator
      // being added.
      String eclipsePath = (String) Registry.lookup("eclipse_path");
      if (eclipsePath != null) {
        programDir = eclipsePath;
      }
    }

    try {
      javaVendor = System.getProperty("java.vendor");
      if (javaVendor != null) {
        if (javaVendor.indexOf("Microsoft", 0) != -1) {
          vendorId = 0;
        }
        else if (javaVendor.indexOf("Netscape", 0) != -1) {
          vendorId = 1;
        }
      }

      String sysVersion;
      // A missing os.name or os.version throws NullPointerException here, before the null check
      // below. The catch handles only SecurityException, so the exception leaves the method.
      osName = System.getProperty("os.name").toUpperCase();
      sysVersion = System.getProperty("os.version").toUpperCase();
      if (osName != null) {
        if (osName.indexOf("WINDOWS") != -1) {
          osId = 0;
          if (osName.indexOf("95") != -1) {
            windowsVersion = 0;
          }
          else if (osName.indexOf("98") != -1) {
            windowsVersion = 1;
          }
          else if (osName.indexOf("NT") != -1) {
            if (sysVersion.equals("4.0")) {
              // Windows 4.0 in NT JVMs
              windowsVersion = 2;
            }
            else if (sysVersion.equals("5.0")) {
              // Windows 5.0 in NT JVMs
              windowsVersion = 7;
            }
            else if (sysVersion.equals("5.1")) {
              // Windows 5.1 in NT JVMs
              windowsVersion = 5;
            }
            else if (sysVersion.equals("5.2")) {
              // Windows 5.2 in NT JVMs
              windowsVersion = 6;
            }
            else if (sysVersion.equals("6.0")) {
              // Windows Vista Version 6.0
              windowsVersion = 9;
            }
            else if (sysVersion.equals("6.1")) {
              // Windows 7 Version 6.1
              windowsVersion = 12;
            }
          }
          else if (osName.indexOf("WINDOWS 7") != -1) {
            windowsVersion = 12;
          }
          else if (osName.indexOf("VISTA") != -1) {
            windowsVersion = 9;
          }
          else if (osName.indexOf("2008") != -1) {
            windowsVersion = 11;
          }
          else if (osName.indexOf("XP") != -1) {
            windowsVersion = 5;
          }
          else if (osName.indexOf("2003") != -1) {
            windowsVersion = 6;
          }
          else if (osName.indexOf("2000") != -1) {
            windowsVersion = 7;
          }
          else if (osName.indexOf("ME") != -1) {
            windowsVersion = 8;
          }
          else if (osName.indexOf("CE") != -1) {
            windowsVersion = 10;
          }
          if ( ( (windowsVersion == 9) || (windowsVersion == 11) || (windowsVersion == 12))) {
            // Vista 9, W2008 Server 11 and Windows 7 (NT 6.1) 12
            // Check whether we're in low integrity level mode
            lowIntegrity = (System.getProperty("java.io.tmpdir").indexOf("Low") != -1);
          }
        }
        else if (osName.indexOf("LINUX") != -1) {
          osId = 1;
        }
        else if (osName.indexOf("OS/2") != -1) {
          osId = 2;
        }
        else if (osName.indexOf("MAC OS") != -1) {
          osId = 3;
          // Any "X" in the upper-cased name is taken as Mac OS X, giving 4.
          if (osName.indexOf("X") != -1) {
            windowsVersion = 4;
          }
          else {
            windowsVersion = 3;
          }
        }
        else if (osName.indexOf("SUN") != -1) {
          osId = 4;
        }
        else if (osName.indexOf("SUNOS") != -1) {
          osId = 4;
        }
        else if (osName.indexOf("SOLARIS") != -1) {
          osId = 5;
        }
        else if (osName.indexOf("AIX") != -1) {
          osId = 6;
        }
        else if (osName.indexOf("HP-UX") != -1) {
          osId = 7;
        }
        else if (osName.indexOf("FREEBSD") != -1) {
          osId = 8;
        }
      }

      tSpecv = System.getProperty("javawebstart.version");
      tSpec = System.getProperty("jnlpx.home");
      if ( (tSpecv != null) && (tSpec != null)) {
        webStart = true;
        jwsCacheDirs = new Hashtable();
        jwsCacheDirs.put("1", "hob" + File.separatorChar + "images");
        jwsCacheDirs.put("2", "hob" + File.separatorChar + "fonts");
        jwsCacheDirs.put("3", "hob" + File.separatorChar + "fonts" + File.separatorChar + "HOB_APL");
        jwsCacheDirs.put("4", "hob" + File.separatorChar + "fonts" + File.separatorChar + "HOB_Classic");
        jwsCacheDirs.put("5", "hob" + File.separatorChar + "fonts" + File.separatorChar + "HOB_Legacy");
        jwsCacheDirs.put("6", "hob" + File.separatorChar + "fonts" + File.separatorChar + "HOB_Terminal");
        jwsCacheDirs.put("7", "hob" + File.separatorChar + "tab");
        jwsCacheDirs.put("8", "hob" + File.separatorChar + "dlls");
      }
    } catch (SecurityException ex) {
      ex.printStackTrace();
    }

    /* HOMEDIR */
    try {
      homePath = System.getProperty("user.home");
      if (lowIntegrity) { // If Windows runs in low integrity level
        // use the temp directory as base path
        homePath = System.getProperty("java.io.tmpdir");
      }
      if (app != null) {
        String rd_vpn = app.getParameter("rd_vpn");
        if ( (rd_vpn != null) && (rd_vpn.equalsIgnoreCase("Y"))) {
          vpnTarget = new Vector();
          codeBase = app.getCodeBase();
          // Set up a VpnTarget Vector
          vpnTarget.addElement(codeBase.getHost());
          int port = codeBase.getPort();
          // A code base with no explicit port gets 80 for http and 443 for any other protocol.
          if (port == -1) {
            if ("http".equals(codeBase.getProtocol())) {
              port = 80;
            }
            else {
              port = 443;
            }
          }
          vpnTarget.addElement(new Integer(port));
        }
        tSpec = app.getParameter("userhome");
        if (tSpec != null) {
          homePath = tSpec; // applet parameter override
        }
        else {
          /* Only if "userhome" is not set */
          String aspect;
          if (vendorId == 0) { // Only MS
            aspect = app.getParameter("multihome");
            if (aspect != null) { // Only if multhome is specified as applet parameter
              homePath = System.getProperty("user.dir");
              // Strips "Desktop" plus one preceding character (8 characters), for example
              // "C:\Users\x\Desktop" becomes "C:\Users\x".
              if (homePath.endsWith("Desktop")) {
                homePath = homePath.substring(0, homePath.length() - 8);
              }
            }
          }
        }
      }
      else {
        if (homeMultiuser != null) {
          homePath = homeMultiuser;
        }
      }
    } catch (Exception ex) {
      homePath = "C:\\";
    }
    // homePath is given a separator before extraPath is appended and has a trailing one removed
    // afterwards, so homeDir never ends in a separator. Other code builds paths as homeDir +
    // separator + name.
    if (homePath.endsWith(File.separator) == false) {
      homePath = homePath + File.separator;
    }
    if (extraPath != null) {
      homePath = homePath + extraPath;
    }

    if (homePath.endsWith(File.separator)) {
      homePath = homePath.substring(0, homePath.length() - File.separator.length());
    }
    homeDir = homePath;
    File homeParent = new File(homeDir);
    if ( (homeParent.exists() != true) && (homeParent.mkdirs() == false)) {
      System.out.println("JTERM: Home couldn't be created: " + homeDir);
    }

    System.out.println("User Home Directory = " + homeDir);

  }

  /**
   * Prints the error code, the detail code, the info text and the exception
   * to the console. Returns the error code.
   */
  public static int logError(int hex, Exception ex, int Detailed, String info) {
    // Both codes are printed in hex, for example 6000 appears as 0x1770.
    String msg = "APP-EA: 0x" + Integer.toHexString(hex) + " - 0x" + Integer.toHexString(Detailed);

    if (info != null) {
      System.out.println(info);
    }
    System.out.println(msg);
    if (ex != null) {
      System.out.println("APP-EA: " + ex.toString());
      ex.printStackTrace();
      if (ex instanceof InvocationTargetException) {
        Throwable tex = ( (InvocationTargetException) ex).getTargetException();
        System.out.println("TargetException: " + tex.toString());
        tex.printStackTrace();
      }
    }

    return hex;
  }

  /**
   * Encodes to base64 through HlcCodec; nRows is not used.
   */
  public static boolean decodeBlock(byte[] src, int srcLen, byte[][] dst, int[] decoded, int nRows) {
    return HlcCodec.encode(src, srcLen, dst, decoded);
  } // decodeBlock

  /**
   * Class.forName requires ClassNotFoundException to be handled. A
   * missing class is converted to NoClassDefFoundError here.
   */
  static Class classForName(String clazzName) {
    try {
      return Class.forName(clazzName);
    }
    catch (final ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Rethrows any Throwable, checked ones included, without declaring it: T is inferred as
   * RuntimeException at the call site, and the cast is erased, so the original exception object
   * propagates unchanged. The RuntimeException return type only lets callers write "throw
   * sneakyThrow(th)" so the compiler sees the path end; the method never returns normally.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
    throw (T) t;
  }

  static Class cachedStringClass, cachedComponentClass, cachedBooleanClass, cachedObjectClass,
      cachedDataInputStreamClass, cachedDataOutputStreamClass, cachedHashtableClass,
      cachedSocketClass;

} // End AppHelper
