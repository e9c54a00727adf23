/*
 * Starts local load balancing services, writes a server list naming their UDP ports, and runs the
 * search through a BaseSession whose callbacks record each answering peer's label and release a
 * latch on setLevel. search builds the settings, starts the search, waits up to 20 seconds on that
 * latch and returns the settings' auth session, whose server array the tests inspect. Every
 * service and socket a test creates is queued in closing so that the @After method can close them
 * after releasing the auth session.
 */
package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lbservice.LbService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A load-balanced profile whose server list names UDP load balancing services on 127.0.0.1, searched
 * the way the startup pages start it.
 */
public class LoadBalancerTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Holds LbService and DatagramSocket objects together; close tells them apart with instanceof,
	 * and anything that is not an LbService is cast to DatagramSocket.
	 */
	private final Vector closing = new Vector();
	/**
	 * Labels in the order onMessage reported them; the silent-host test compares its toString with
	 * "[ALPHA]".
	 */
	private final Vector servers = new Vector();
	/**
	 * Its count of 1 means the first setLevel call releases the wait in search, and later calls
	 * change nothing.
	 */
	private final CountDownLatch finished = new CountDownLatch(1);
	private RdpSettings2 settings;

	@After
	public void close() {
		if (settings != null) settings.releaseAuthSession();
		for (Object o : closing)
			if (o instanceof LbService) ((LbService) o).close(); else ((DatagramSocket) o).close();
	}

	private LbService service(String address, int rdpPort, int load, String name) throws Exception {
		LbService service = new LbService(address, rdpPort, load, name, new String[0][]);
		closing.addElement(service);
		return service;
	}

	/** Writes the server list file the profile names, then starts the search as the pages do. */
	private LoadBalancer search(String timeout, int... ports) throws Exception {
		File list = dir.newFile("servers");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(list));
		out.writeUTF("[SERVERS]");
		out.writeInt(ports.length);
		for (int port : ports)
			out.writeUTF("127.0.0.1:" + port);
		out.close();
		Hashtable values = new Hashtable();
		values.put("CONNTYPE", "loadbalancing");
		values.put("SERVERLIST", list.getPath());
		// The tests pass the timeout as text; with "1500" the silent-host test expects the search
		// to last at least 1400 ms.
		values.put("LBOVERALLTIMEOUT", timeout);
		JwtClientBase host = new TestHost();
		settings = new RdpSettings2(values, null, null, host, "test", false);
		BaseSession page = new BaseSession() {
			protected void showMessage(int mode, String text) {}
			public void logMessage(LoadBalancer lb, String subject, String text) {}
			public void onMessage(LoadBalancer lb, Peer peer) { servers.addElement(peer.getLabel()); }
			public void setLevel(LoadBalancer lb, int level) { finished.countDown(); }
		};
		page.connect = settings;
		page.startLoadBalancing(3, null);
		// If setLevel is not called within 20 seconds, the search counts as unfinished and the
		// test fails.
		assertTrue(finished.await(20, TimeUnit.SECONDS));
		return settings.getAuthSession();
	}

	@Test(timeout = 30000)
	public void serversAnswerAndTheLeastLoadedIsChosen() throws Exception {
		// ALPHA is given load 7000 and BETA 2500; BETA must win, report 25.0 as its load and have
		// the rdpPort 3391 of its service as its rank.
		LoadBalancer lb = search("20000", service("127.0.0.1", 3390, 7000, "ALPHA").getPort(),
				service("127.0.0.2", 3391, 2500, "BETA").getPort());
		assertEquals(2, servers.size());
		assertTrue(servers.contains("ALPHA") && servers.contains("BETA"));
		Peer chosen = LoadBalancer.selectServer(lb.getServers());
		assertEquals("BETA", chosen.getLabel());
		assertEquals(3391, chosen.getRank());
		assertEquals(25.0f, chosen.getLoad(), 0);
	}

	/** A listed host that never answers ends the search at the overall timeout; answers are kept. */
	@Test(timeout = 30000)
	public void silentHostEndsAtOverallTimeout() throws Exception {
		// Port 0 binds a free port; nothing ever reads or answers on this socket.
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		closing.addElement(silent);
		long start = System.currentTimeMillis();
		LoadBalancer lb = search("1500", silent.getLocalPort(), service("127.0.0.1", 3390, 100, "ALPHA").getPort());
		// The 1400 ms bound leaves 100 ms of slack below the 1500 given as the overall timeout.
		assertTrue(System.currentTimeMillis() - start >= 1400);
		assertEquals("[ALPHA]", servers.toString());
		assertEquals(1, lb.getServers().length);
	}
}
