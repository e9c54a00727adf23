package app.tools;

import hob.comm.Hobjni;

import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

public class JvmSupport
{
  /**
   * Packs up to four numeric parts into one byte each, e.g. "1.5.0_11" gives 0x0105000B; a part
   * that is not numeric leaves its byte zero.
   */
  public static int parseVersion (String longName)
  {
    int intName = 0;
    StringTokenizer st = new StringTokenizer(longName, "._-");
    for (int shift = 24;
        shift >= 0 && st.hasMoreElements ();
        shift -= 8)
    {
      String element = st.nextToken ();
      try {
        intName |= (Integer.parseInt(element) & 0x000000ff) << shift;
      } catch (Exception e) {
        System.err.println ("Parsing failed: " + longName);
      }
    }
    return intName;
  }
  
  private static JvmSupport loadProvider (String name)
  {
    try { return (JvmSupport) Class.forName(name).newInstance(); }
    catch (Throwable any) { return null; }
  } 

  /**
   * Picks the newest helper class that loads for this JVM version, falling back to this base
   * class.
   */
  private static JvmSupport selectProvider ()
  {
    int version = parseVersion(System.getProperty ("java.version"));
    JvmSupport provider;
    
    if (version >= 0x0105_0000) {
      provider = loadProvider("hob.tools.C_jvmsupport15");
      if (provider != null)
        return provider;
    }

    if (version >= 0x0104_0000) {
      provider = loadProvider("hob.tools.C_jvmsupport14");
      if (provider != null)
        return provider;
    }

    if (version >= 0x0102_0000) {
      provider = loadProvider("hob.tools.C_jvmsupport12");
      if (provider != null)
        return provider;
    }
    return new JvmSupport ();
  }

  private static final JvmSupport instance = selectProvider();

  public static JvmSupport getInstance()
  {
    return instance;
  }

  /**
   * Check whether there is a proxy set in Win32 and return list of resolved
   * proxies (if any).
   * @param hostname hostname to establish connection to
   * @param destPort the remote port to establish connection to
   * @param proxyList the address list of resolved proxies
   * @return the status of the resolving proxy in the proxyList
   *     @return -1 if the native proxy lookup does not apply.
   *     @return 0 if there is no proxy set or it does not need to resolve,
   *     i.e., should connect direct hostname.
   *     @return > 0 if there is at lease 1 resolved proxy in the proxyList.
   *         Thos means that it needs to connect to proxy in that returned
   *         proxyList
   **/
  public int resolveProxies (String hostname, int destPort, Vector proxyList)
  {
    if (AppHelper.vendorId != 0)
      return -1;

    // The destination port picks the scheme of the proxy query; unknown ports are queried as
    // socks.
    String protocol = "socks://";
    switch (destPort) {
    case 80: protocol = "http://"; break;
    case 443: protocol = "https://"; break;
    case 21: protocol = "ftp://"; break;
    case 70: protocol = "gopher://"; break;
    }
    String query = protocol + hostname;
    String[] proxyInfo = 
        new Hobjni (AppHelper.homeDir).getProxyServer(query);
		  
    //debug
    System.out.println ("MS HTTP Proxy: " + proxyInfo[2]);
    
    if (proxyInfo[0] == null || proxyInfo[0].length() == 0)
      return 0;			// no proxy

    int endf = proxyInfo[0].indexOf(";");
    int first = proxyInfo[0].indexOf(":");
    if (endf != -1 && first > endf)
      first = -1;
    int proxyPort;
    String address = null;
    String proxyList2 = null;

    // An entry without a port defaults to 8080, e.g. "proxy;..." becomes proxy:8080.
    if (first == -1)
    {
      if (endf == -1)
        address = proxyInfo[0];
      else
      {
        address = proxyInfo[0].substring (0, endf);
        proxyList2 = proxyInfo[0].substring (endf+1, proxyInfo[0].length());
      }
      proxyPort = 8080;
    }
    else
    {
      address = proxyInfo[0].substring(0, first);

      endf = proxyInfo[0].indexOf(";", first+1);
      String s;
       if (endf == -1)
         s = proxyInfo[0].substring(first+1, proxyInfo[0].length());
      else
      {
        s = proxyInfo[0].substring (first+1, endf);
        proxyList2 = proxyInfo[0].substring (endf+1, proxyInfo[0].length());
      }
      proxyPort = Integer.parseInt (s);
    }

    if (proxyInfo[1] != null && proxyInfo[1].length() > 0)
    {
      StringTokenizer st = new StringTokenizer(proxyInfo[1]," ;",false);
      while (st.hasMoreElements ())
      {
        //debug
        System.out.println ("MS HTTP Bypass connect to '"+hostname+":"+
                            destPort+"'");
        String elem = st.nextToken ();
        // Bypass entries match exactly, or with a wildcard by host suffix after the star, e.g.
        // "*.local" matches "a.local".
        if ((first = elem.indexOf('*')) == -1)
        {
          if (hostname.equals (elem))
            return 0;
        }
        else
          if (hostname.endsWith (elem.substring (first+1, elem.length ())))
            return 0;
      }
    }

    if (address == null)
      return 0;
    
    proxyList.addElement (address);
    proxyList.addElement (new Integer (proxyPort));

    // Further entries after the first semicolon are added as more address and port pairs.
    while (proxyList2 != null  &&  proxyList2.length () != 0)
    {
      String s;
      int _proxyPort;
      first = proxyList2.indexOf (":");
      endf = proxyList2.indexOf (";");
      if (endf != -1 && first > endf)
        first = -1;
      if (first == -1)
      {
        if (endf == -1)
        {
          s = proxyList2;
          proxyList2 = null;
        }
        else
        {
          s = proxyList2.substring (0, endf);
          proxyList2 = proxyList2.substring (endf+1, proxyList2.length());
        }
        _proxyPort = 8080;
      }
      else
      {
        s = proxyList2.substring (0, first);
        endf = proxyList2.indexOf (";", first+1);
        String portText;
        if (endf == -1)
        {
          portText = proxyList2.substring (first+1, proxyList2.length());
          proxyList2 = null;
        }
        else
        {
          portText = proxyList2.substring (first+1, endf);
          proxyList2 = proxyList2.substring (endf+1, proxyList2.length());
        }
        _proxyPort = Integer.parseInt (portText);
      }
      proxyList.addElement (s);
      proxyList.addElement (new Integer (_proxyPort));
    }
    // The list holds address and port alternately, so pairs are half its size; this counts entries
    // already in the list too.
    return proxyList.size()/2;
  }

  // the base version opens no socket; JVM specific subclasses may do so
  public Socket openSocket(String hostname, int port, String localaddr,
                           int timeout, boolean[] connOutput)
  {
    return null;
  }
}
