/*
 * Tests connection fallback across an EndpointList. ConnectThread tries the endpoints in turn and
 * reports servers, failed addresses and the final socket through a ConnectListener, which here
 * records what it sees. A second test checks that a failed name lookup leaves an endpoint
 * unresolved.
 */
package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import app.io.ConnectListener;
import app.io.EndpointList;
import app.io.ProxyEndpoint;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class ConnectThreadTest {
	/** A refused endpoint is reported and the thread goes on to the next one, which connects. */
	@Test(timeout = 20000)
	public void refusedEndpointFallsThroughToNext() throws Exception {
		// Binding and then closing gives a local port with no listener, so connecting to it is
		// refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int refusedPort = closed.getLocalPort();
		closed.close();
		// The operating system accepts the connection into the backlog, so accept never needs to
		// be called.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		EndpointList route = new EndpointList(new Random(1));
		route.add("127.0.0.1", refusedPort);
		route.add("127.0.0.1", server.getLocalPort());
		route.resetIteration();
		final Vector events = new Vector();
		final Socket[] got = new Socket[1];
		ConnectListener listener = new ConnectListener() {
			public boolean onServer(String host, int port) { events.addElement("server " + port); return true; }
			public boolean onServerEvent(String host, int event, String detail) { return true; }
			public boolean onAddress(InetAddress address) { return true; }
			public boolean onAddressEvent(InetAddress address, int event, String detail) {
				// Event 1 is logged as a failure; other events are ignored.
				if (event == 1)
					events.addElement("failed");
				return true;
			}
			public int connectAddress(InetAddress address, int port, boolean lastEndpoint, boolean lastAddress, Socket[] out) {
				return 0;
			}
			public boolean onSocket(int status, Socket socket) { got[0] = socket; return socket != null; }
		};
		ConnectThread t = new ConnectThread(new Object(), new boolean[1], route, listener, 5000, 0, "test connect");
		t.start();
		// join returns once the thread ends, so got and events are complete before they are
		// checked.
		t.join();
		assertNotNull(got[0]);
		assertEquals(server.getLocalPort(), got[0].getPort());
		assertEquals("[server " + refusedPort + ", failed, server " + server.getLocalPort() + "]", events.toString());
		got[0].close();
		server.close();
	}

	/** A host whose lookup fails stays unresolved, so the next pass looks it up again. */
	@Test
	public void failedLookupLeavesEndpointUnresolved() {
		EndpointList route = new EndpointList(new Random(1));
		// The .invalid top-level domain is reserved and never resolves.
		route.add("no-such-host.invalid", 80);
		route.resetIteration();
		route.nextEndpoint();
		ProxyEndpoint ep = route.getCurrent();
		try {
			route.resolveEndpoint(ep);
		} catch (UnknownHostException expected) {
		}
		assertFalse(ep.isResolved());
	}
}
