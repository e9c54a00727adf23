/*
 * Parses an XML connection profile and answers lookups by slash-separated path, using a key table
 * of path/default pairs whenever a lookup throws. getValue handles some list-valued entries
 * specially: server lists become comma-joined strings, expert entries become key=value lines, and
 * printer and device subtrees become bracketed sections. Which of these cases apply depends on
 * which of the two static default tables, compared by reference, was passed in. populate flattens
 * the key table's paths plus secondaryKeys into a table keyed by the upper-cased last path part.
 * Static helpers parse and join host:port strings and derive proxy and startup settings.
 */
package hob.rdpsound;

import app.io.CoreUtils;
import app.io.KeyValuePair;
import app.io.PropertyMap;
import app.io.Settings;
import app.io.XmlObject;
import app.io.XmlObjectFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class RdpSettings
{	
	/**
	 * Path/default pairs: even indexes hold paths and odd indexes hold their defaults. getValue
	 * turns on its list and expert cases only when keyTable is this exact array.
	 */
	private static final String[] defaultValues=
	{
		"displayedname", "",
		"configversion", "2",
		"connection/conntype", "direct",
		"connection/ipaddress", "",
		"connection/ipport", "3389",
		"connection/macaddress", "",
		"connection/autocon", "no",
		"connection/startup/startupmode", "desktop",
		"connection/startup/application/appname", "",
		"connection/startup/application/workingdir", "",
		"connection/startup/publishedapplication/pubappname", "",
		"connection/startup/publishedapplication/pubappimage/icon", "",
		"connection/startup/publishedapplication/pubappimage/iconmask", "",
		"connection/loadbalancing/broadcast", "yes",
		"connection/loadbalancing/lbselection", "reconnect",
		"connection/loadbalancing/serverlist", "",
		"connection/loadbalancing/gateport", "4095",
		"connection/wsp/wsp_selection", "",
		"connection/wsp/wsplist", "",
		"connection/proxies/proxymode", "no",
		"connection/proxies/proxylist", "",
		"connection/rdpoptions/clipboard", "1",
		"connection/rdpoptions/compression", "no",
		"connection/rdpoptions/queue_events", "no",
		"connection/rdpoptions/harddiskcachesize", "0",
		"connection/rdpoptions/memorycachesize", "8000",
		"connection/audio/audiodevout", "rdpsound",
		"connection/audio/audioqualityout", "auto",
		"connection/audio/audiodevin", "no",
		"connection/audio/audioqualityin", "auto",
		"connection/security/servercertificates", "no",
		"connection/security/ssldir", "",
		"connection/security/sslfile", "",
		"connection/wakeonlan/usewakeonlan", "no",
		"connection/wakeonlan/wakeonlantimeout", "90",
		"connection/wakeonlan/wakeonlanmode", "broadcast",
		"connection/wakeonlan/wakeonlanport", "9",
		"connection/wakeonlan/wakeonlanrelaylist", "",
		"logon/userid", "",
		"logon/password", "",
		"logon/domain", "",
		"logon/autologon", "no",
		"logon/singlesignon", "no",
		"display/window", "frame",
		"display/screen", "1",
		"display/screenratiox", "0",
		"display/screenratioy", "0",
		"display/sessionwidth", "800",
		"display/sessionheight", "600",
		"display/colordepth", "0",
		"display/connbar", "yes",
		"display/allowthemes", "yes",
		"display/allowbackground", "no",
		"display/allowmenuanim", "yes",
		"display/allowshowcontent", "yes",
		"display/allowcursorshadow", "no",
		"display/allowcursorblinking", "yes",
		"display/allowfontsmoothing", "no",
		"keyboard/keyboardlayout", "default",
		"keyboard/enablekeypad", "yes",
		"keyboard/keyboardhook", "3",
		"keyboard/keycombinations", "8,24,a,23,8,21,8,22,8,9b,8,7f,a,6d,a,6b,a,4a,a,8,a,4b,a,49,a,42",
		"resources/prtredirector", "ms",
		"resources/ldmredirector", "ms",
		"resources/autoldm", "",
		"resources/automapprt", "",
		"resources/defaultprinter", "",
		"resources/devicelist", "",
		"resources/smartcard", "no",
		"resources/twain", "no",
		"experts", ""
	};
	
	/**
	 * A second path/default table; passing this very array as keyTable turns on the
	 * preexperts/postexperts handling in getValue.
	 */
	private static final String[] trueWindowsDefaults=
	{
		"connection/truewindows/twuseclientsettings", "yes",
		"connection/truewindows/twdrawframeonclient", "no",
		"connection/truewindows/twshowtrayicons", "yes",
		"connection/truewindows/twdraganddrop", "",
		"connection/truewindows/twam", "yes",
		"connection/truewindows/twamendapp", "yes",
		"connection/truewindows/twamstartapp", "yes",
		"preexperts", "",
		"postexperts", ""
	};
	
	public static String[] getDefaultValues(){return defaultValues;}
	public static String[] getTrueWindowsDefaults(){return trueWindowsDefaults;}
	
		//Turns "\r"-separated key=value lines into entries of result.
	static void loadLines(String list, PropertyMap result, boolean overwriteExisting)
	{
		if(list==null || list.equals("")) return;

		int equalSign;
		String currentLine,key;
		StringTokenizer izer=new StringTokenizer(list, "\r");
		for(;izer.hasMoreTokens();)
		{
			currentLine=izer.nextToken();
			// Splitting on \r alone leaves the \n of each \r\n pair at the start of the next
			// token; it is stripped here, and a trailing one as well.
			if(currentLine.startsWith("\n")) currentLine=currentLine.substring(1);
			if(currentLine.endsWith("\n")) currentLine=currentLine.substring(0, currentLine.length()-1);
			equalSign=currentLine.indexOf('=');
			// Lines without '=' are skipped; only the first '=' splits, so "a=b=c" gives key A and
			// value "b=c".
			if(equalSign<0) continue;

			key=currentLine.substring(0, equalSign).trim().toUpperCase();
			// Keys are upper-cased, so "Port" and "PORT" collide; without overwriteExisting an
			// entry already in result, or the first one seen, is kept.
			if(!overwriteExisting && result.get(key)!=null) continue;
			result.put(key, currentLine.substring(equalSign+1).trim());
		}
	}

	private XmlObject root;
	/**
	 * Used both for default lookup and by populate, and its identity selects getValue's special
	 * cases.
	 */
	private String[] keyTable;
	private boolean loaded;

	/**
	 * Extra paths that populate copies; unlike keyTable this is a plain list, not pairs.
	 */
	static final String[] secondaryKeys=
	{
		"connection/wsp/wspgatelist", "resources/hobppm", "connection/loadbalancing/lbqueryuser",
		"connection/audio/rdpsound", "connection/audio/rdpsoundratemin",
		"connection/audio/rdpsoundratemax", "connection/audio/rdpsoundrate",
		"connection/audio/hobaudio", "connection/audio/hobaudiodevout",
		"connection/audio/hobaudiodevin", "connection/audio/hobaudioqualityout",
		"connection/audio/hobaudioqualityin", "connection/proxies/socksproxy/socksproxyaddress",
		"connection/proxies/socksproxy/socksproxyport", "connection/proxies/socksproxy/socksproxyversion",
		"connection/proxies/httpproxy/usehttpproxy", "connection/proxies/httpproxy/httpproxyaddress",
		"connection/proxies/httpproxy/httpproxyport",
		"connection/loadbalancing/list",
		"connection/wsp/wspauth",
		"resources/prtfile",
		"connection/audio/rdpsoundchannel",
	};

		/**
		@param keyTable Pairs of keys and their default values.
		*/
	public RdpSettings(InputStream fromStream, String[] keyTable)
	throws IOException, ParseException
	{
		root=XmlObjectFactory.parse(fromStream);
		this.keyTable=keyTable;
		loaded=true;
	}

	public int getInt(String name)
	{
		String svalue;
		// Any exception from the lookup falls back to the key table's default.
		try{svalue=getRawValue(name);}catch(Exception e){svalue=getDefaultValue(name);}

		if(svalue!=null && svalue.length()>0) try
		{
			return Integer.parseInt(svalue);
		}catch(NumberFormatException e)
		{
			e.printStackTrace();
		}

		// Null, empty and non-numeric values all give -1, which cannot be told apart from a stored
		// -1.
		return -1;
	}

	public boolean getBoolean(String name)
	{
		String svalue="";
		try{svalue=getRawValue(name);}catch(Exception e){svalue=getDefaultValue(name);}

		return Settings.parseBoolean(svalue, false);
	}
	
	private String getRawValue(String name)
	{
		// If the node lookup yields null, trim throws, and callers catch that and fall back to
		// defaults.
		String value=root.getValue(name).trim();

			//For configversion<=0 the hard disk cache size is scaled by the color depth.
		if(name.equals("connection/rdpoptions/harddiskcachesize") && getInt("configversion")<=0)
		{
			int size=CoreUtils.parseIntOrDefault(value, 0);
			// Scaling by colour depth: 15 and 16 multiply by 8, 24 by 12 (shift by 2, then add
			// twice itself), anything else by 4. For example, 100 at depth 24 becomes 400, then
			// 400+800=1200.
			switch(getInt("display/colordepth"))
			{
				case 15:
				case 16:
					size<<=3; break;
				case 24:
					size<<=2; size+=size<<1; break;
				default:
					size<<=2;
			}
			return ""+size;
		}
		return value;
	}

	private String getExpertLines(String name)
	{
		// getKeys is read as alternating names and values; null gives an empty string. For
		// example, {a,1,b,2} becomes "a=1\r\nb=2\r\n".
		String[] elements=root.getKeys(name);  if(elements==null) return "";
		StringBuffer buffer=new StringBuffer();
		for(int i=0; i<elements.length; i+=2)
			buffer.append(elements[i]).append("=").append(elements[i+1]).append("\r\n");

		return buffer.toString();
	}

	/**
	 * Turns a node and its descendants into KeyValuePairs whose values are child arrays, keyed by
	 * node name.
	 */
	private KeyValuePair buildTree(Object node)
	{
		String nodeName=root.nodeName(node);
		
		KeyValuePair newPair=new KeyValuePair(nodeName, null);
		Vector children=new Vector();
		Object[] kids;
		if((kids=root.getChildren(node))!=null)
			for(int i=0; i<kids.length; i++)
			{
				node=kids[i];
				KeyValuePair newKid=buildTree(node);
				// A child with children keeps its subtree, a childless leaf becomes a name/text
				// pair, and a childless non-leaf keeps its empty array.
				if(((KeyValuePair[])newKid.getValue()).length!=0) children.addElement(newKid);
				else if(root.isLeaf(node))
				{
					String name=root.getTypeName(node);
					String value=root.getText(node);
					children.addElement(new KeyValuePair(name, value));
				}
				else children.addElement(newKid);
			}

		KeyValuePair pairs[]=new KeyValuePair[children.size()];
		children.copyInto(pairs);
		newPair.setValue(pairs);

		return newPair;
	}

	public KeyValuePair[] getChildren(String pathName)
	{
		// Absent paths give null; otherwise only the node's children are returned, not the node
		// itself.
		Object node=root.findNodeFromRoot(pathName, false);
		if(node==null) return null;

		return (KeyValuePair[])buildTree(node).getValue();
	}

		/**
		Puts the value of name into table, keyed by the upper-cased last path part of name.
		*/
	private void putEntry(Hashtable table, String name)
	{
		// Failures give "" because failWithDefault is false, and empty values are not stored, so
		// they never overwrite an entry already in table.
		String value=getValue(name, false);
		if(value.length()==0) return;

		String key=CoreUtils.nthFieldFromEnd(name, '/', 0);
		// When no last field is found, the whole path serves as the key.
		if(key==null) key=name;
		table.put(key.toUpperCase(), value);
	}

		/**
		Copies all of our values into table.
		*/
	public void populate(Hashtable table)
	{
		int i;
		String[] input=keyTable;
		for(i=0; i<input.length; i+=2)
			putEntry(table, input[i]);
			
		// Keys that share a last path part overwrite each other, so the later path wins.
		input=secondaryKeys;
		for(i=0; i<input.length; i++)
			putEntry(table, input[i]);
	}

	public static Object[] parseHostPort(String token, int defaultPort)
	{
		String[] lb_fields=CoreUtils.splitQuoted(token, ':', '[', ']', '\\');
		// More than two fields or an empty host gives null, and a missing port uses defaultPort.
		// For example, "srv:90" gives {"srv", 90} and "srv" gives {"srv", defaultPort}.
		if(lb_fields.length>2) return null;

		String id="";
		int port=defaultPort;

		if(lb_fields.length>=1) id=lb_fields[0].trim();
		if(lb_fields.length>=2) port=CoreUtils.parseIntOrDefault(lb_fields[1].trim(), port);
		if(id.length()==0) return null;
		return new Object[]{id, new Integer(port)};
	}
	
	public static String joinHostPort(String id, String port)
	{
		// A null host gives "", and a null port yields the host alone.
		if(id==null) return "";
		return CoreUtils.joinQuotedEscaped(
			port==null? new String[]{id}: new String[]{id, port},
			':', '[', ']', '\\'
		);
	}
	public static String joinHostPortWithPort(String id, int port)
	{
		return joinHostPort(id, Integer.toString(port));
	}

	private static String collectByPrefix(String[] elements, String prefix)
	{
		if(elements==null) return "";
		// elements holds name/value pairs, so count is the number of pairs. For example,
		// {serverurl1,a,other,b,serverurl2,c} collects a and c.
		int count=elements.length>>1;
		Vector accum=new Vector(count);
		for(int i=0; i<count; i++)
			if(elements[i<<1].startsWith(prefix)) accum.addElement(elements[1+(i<<1)]);
		return CoreUtils.joinQuoted(CoreUtils.toStringArray(accum), ',');
	}

	public String getString(String name)
	{
		return getValue(name, true);
	}

	public String getValue(String name, boolean failWithDefault)
	{
		String value="";
		try
		{
			// The reference comparison means a table with equal contents but a different identity
			// skips these special cases.
			if(keyTable==getDefaultValues())
			{
				if(name.equals("experts"))
				{
					return getExpertLines("experts");
				}
				else if(name.equals("connection/loadbalancing/serverlist"))
				{
					// Each list path keeps only entries whose names start with "serverurl".
					return collectByPrefix(root.getKeys("connection/loadbalancing/serverlist"), "serverurl");
				}
				else if(name.equals("connection/wsp/wsplist"))
				{
					return collectByPrefix(root.getKeys("connection/wsp/wsplist"), "serverurl");
				}
				else if(name.equals("connection/proxies/proxylist"))
				{
					return collectByPrefix(root.getKeys("connection/proxies/proxylist"), "serverurl");
				}
				else if(name.equals("connection/wakeonlan/wakeonlanrelaylist"))
				{
					return collectByPrefix(root.getKeys("connection/wakeonlan/wakeonlanrelaylist"), "serverurl");
				}
				else if(name.equals("resources/prtfile"))
				{
						//Writes each device as a [name] line followed by its key=value lines.
					KeyValuePair[] kvps0=getChildren("resources/prtfile/devices"), kvps1;
					StringBuffer buffer=new StringBuffer();
					String printerName;

					KeyValuePair kvp;
					int i, j;
					// A missing devices node gives null and so an empty result.
					for(i=0; kvps0!=null && i<kvps0.length; i++)
					{
						kvp=kvps0[i];
						printerName=(String)kvp.getKey();
						if(kvp.getValue() instanceof KeyValuePair[])
						{
buffer.append("["+printerName+"]"+"\r\n");
							kvps1=(KeyValuePair[])kvp.getValue();
							for(j=0; j<kvps1.length; j++)
							{
								kvp=kvps1[j];
								// Only String values are written, so deeper subtrees under a
								// device are dropped. For example, device P with port=LPT1 gives
								// "[P]\r\nport=LPT1\r\n".
								if(kvp.getValue() instanceof String)
									buffer.append(kvp.getKey()+"="+kvp.getValue()+"\r\n");
							}
						}
					}
					return buffer.toString();
				}
				else if(name.equals("resources/devicelist"))
				{
						//Writes each device as [name] followed by its comma-separated key=value pairs.
					KeyValuePair[] kvps0=getChildren("resources/devicelist"), kvps1;
					StringBuffer buffer=new StringBuffer();
					String printerName;

					KeyValuePair kvp;
					boolean firsty;
					int i, j;
					for(i=0; kvps0!=null && i<kvps0.length; i++)
					{
						kvp=kvps0[i];
						printerName=(String)kvp.getKey();
						if(kvp.getValue() instanceof KeyValuePair[])
						{
buffer.append("["+printerName+"]");
							kvps1=(KeyValuePair[])kvp.getValue();
firsty=true;
							for(j=0; j<kvps1.length; j++)
							{
								kvp=kvps1[j];
								if(kvp.getValue() instanceof String)
								{
// A comma goes before every pair but the first, and ',' is passed to escapeQuotes for keys and
// values. Devices are not separated, so the result looks like "[d1]a=1,b=2[d2]c=3".
if(!firsty)buffer.append(",");
firsty=false;
buffer.append(CoreUtils.escapeQuotes((String)kvp.getKey(), ',')).append('=').append(CoreUtils.escapeQuotes((String)kvp.getValue(), ','));
								}
							}
						}
					}
					return buffer.toString();
				}
			}
			else if(keyTable==getTrueWindowsDefaults())
			{
				if(name.equals("preexperts") || name.equals("postexperts"))
					return getExpertLines(name);
			}
			// Every other name, including unmatched names under either table, reads the raw node
			// value.
			value=getRawValue(name);
		}
		catch(Exception e)
		{if(failWithDefault) value=getDefaultValue(name);}
		
		return value;
	}

	static String shellMode(String ppubapp, String pappname)
	{
		// A published application outranks an app name, and if both are empty the mode is desktop.
		// For example, ("", "notepad") gives "app".
		return ppubapp.length()>0? "pubapp": pappname.length()>0? "app": "desktop";
	}

	static String normalizeAppName(String mode, String appname)
	{
		// Only in pubapp mode does the name "all", in any case, become empty.
		return mode.equals("pubapp") && appname.equalsIgnoreCase("all")? "": appname;
	}

		//Returns {proxymode, proxylist}.
	static String[] buildProxyConfig(String socksproxyhost, int socksproxyversion, int socksproxyport, boolean useHttpProxy, String httpproxyhost, int httpproxyport)
	{
		// Precedence: a socks host of BROWSERSETTINGS (any case) gives auto. Otherwise, an enabled
		// HTTP proxy is used: a host starting with '*' gives auto, and a non-empty host gives http
		// with host:port. If the HTTP proxy is enabled but its host is empty, the mode stays "no"
		// without checking socks. Otherwise a non-empty socks host gives socks4 for version 4, or
		// socks for any other version. proxylist stays null unless http or socks is chosen.
		String proxymode="no";
		String proxylist=null;
		socksproxyhost=socksproxyhost.trim();
		if(socksproxyhost.equalsIgnoreCase("BROWSERSETTINGS")) proxymode="auto";
		else if(useHttpProxy)
		{
			httpproxyhost=httpproxyhost.trim();
			if(httpproxyhost.startsWith("*")) proxymode="auto";
			else if(httpproxyhost.length()>0)
			{
				proxymode="http";
				proxylist=joinHostPort(httpproxyhost, Integer.toString(httpproxyport));
			}
		}
		else if(socksproxyhost.length()>0)
		{
			proxymode=socksproxyversion==4? "socks4": "socks";
			proxylist=joinHostPort(socksproxyhost, Integer.toString(socksproxyport));
		}

		return new String[]{proxymode, proxylist};
	}

	private String getDefaultValue(String name)
	{
		// Matching is by suffix of the lower-cased name, and the first hit wins. For example,
		// "port" matches "connection/ipport" and returns "3389"; unknown names give "".
		String[] input=keyTable;
		for(int i=0; i<input.length; i+=2)
			if(input[i].endsWith(name.toLowerCase()))
				return input[i+1];
		return "";
	}
}
