package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.io.PropertyMap;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;

public class RdpSettingsTest {
	/**
	 * Wraps the body in a jwt root element, parses it over the default values and returns only
	 * what populate writes into an empty table.
	 */
	private static Hashtable read(String body) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jwt>" + body + "</jwt>";
		RdpSettings profile = new RdpSettings(new ByteArrayInputStream(xml.getBytes("UTF-8")),
				RdpSettings.getDefaultValues());
		Hashtable map = new Hashtable();
		profile.populate(map);
		return map;
	}

	/** A profile as the applet loads it, turned into the keys the session settings start from. */
	@Test
	public void profileFillsSessionKeys() throws Exception {
		Hashtable map = read("<configversion>0</configversion>"
				+ "<connection><conntype>loadbalancing</conntype><ipaddress>127.0.0.1</ipaddress><ipport>3390</ipport>"
				+ "<loadbalancing><serverlist><serverurl1>10.0.0.1:4095</serverurl1><other>x</other>"
				+ "<serverurl2>lb2</serverurl2></serverlist></loadbalancing>"
				+ "<rdpoptions><harddiskcachesize>100</harddiskcachesize></rdpoptions></connection>"
				+ "<logon><userid>alice</userid><password></password></logon>"
				+ "<display><colordepth>16</colordepth></display>"
				+ "<experts><TRACELEVEL>3</TRACELEVEL></experts>");
		assertEquals("127.0.0.1", map.get("IPADDRESS"));
		assertEquals("3390", map.get("IPPORT"));
		assertEquals("loadbalancing", map.get("CONNTYPE"));
		assertEquals("alice", map.get("USERID"));
		// empty and absent entries are left out, so later defaults still apply
		assertFalse(map.containsKey("PASSWORD"));
		assertFalse(map.containsKey("DOMAIN"));
		// only the serverurl entries make up the server list
		assertEquals("10.0.0.1:4095,lb2", map.get("SERVERLIST"));
		// old profiles (configversion 0) give the cache in units scaled by the colour depth
		assertEquals("800", map.get("HARDDISKCACHESIZE"));
		// Expert entries come back as NAME=value lines, each ending in CRLF.
		assertEquals("TRACELEVEL=3\r\n", map.get("EXPERTS"));
	}

	@Test
	public void expertLinesKeepFirstUnlessOverwriting() {
		PropertyMap m = new PropertyMap(8);
		// Names are trimmed and upper-cased, so "Port = 2" also means PORT and, without
		// overwriting, loses to the first. A line without '=' is skipped, and only the first '='
		// splits, so URL keeps "a=b".
		RdpSettings.loadLines("port=1\r\nPort = 2\r\nnoequals\r\nurl=a=b", m, false);
		assertEquals("1", m.get("PORT"));
		assertEquals("a=b", m.get("URL"));
		// With overwriting on, a later value replaces the one already there.
		RdpSettings.loadLines("PORT=3", m, true);
		assertEquals("3", m.get("PORT"));
	}
}
