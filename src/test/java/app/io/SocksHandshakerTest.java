/*
 * Runs SocksHandshaker.doSocksHandshaking against a scripted peer thread on a loopback socket and
 * checks both the result code and what the peer received. start opens the server and connects the
 * client, and the Script runs on the peer thread. The script's return value, or any throwable
 * including a failed assertion, is stored for the test thread. handshake closes the client and
 * joins the peer before checking peerError, so a failure on the peer side fails the test.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the client handshake against a peer on 127.0.0.1 that answers as RFC 1928/1929 and the
 * SOCKS 4a description say, and checks what the peer received.
 */
public class SocksHandshakerTest {
	private ServerSocket server;
	private Thread peer;
	private volatile String seen;
	private volatile Throwable peerError;

	interface Script {
		String run(DataInputStream in, OutputStream out) throws IOException;
	}

	private Socket start(final Script script) throws IOException {
		// Port 0 takes any free port; a backlog of 1 suits the single connection the peer accepts.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		peer = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					try {
						seen = script.run(new DataInputStream(s.getInputStream()), s.getOutputStream());
					} finally {
						s.close();
					}
				} catch (Throwable t) {
					peerError = t;
				}
			}
		};
		peer.start();
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		// Five-second read timeout, so a handshake waiting for bytes the peer never sends fails
		// instead of hanging.
		client.setSoTimeout(5000);
		return client;
	}

	private int handshake(Socket client, String user, String password, String host, int version) throws Exception {
		try {
			// The tests pass version 0 for SOCKS 4a and 1 for SOCKS 5, always to port 3389; the
			// result is 0 when granted and 4 when a SOCKS 4 peer refuses.
			return SocksHandshaker.doSocksHandshaking(client.getInputStream(), client.getOutputStream(), user,
					password, null, host, 3389, version, null, new Hashtable());
		} finally {
			// Closing the client ends any read the peer is still blocked in, so the join can
			// finish.
			client.close();
			peer.join(5000);
			if (peerError != null)
				throw new AssertionError(peerError);
		}
	}

	@After
	public void close() throws IOException {
		server.close();
	}

	private static String readZ(DataInputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Reads up to the NUL terminator; end of stream throws EOFException instead.
		for (int c; (c = in.readUnsignedByte()) != 0; )
			b.write(c);
		return b.toString("UTF-8");
	}

	// SOCKS 4a: VN=4 CD=1 DSTPORT DSTIP=0.0.0.1 USERID\0 HOST\0, answered by VN=0 CD
	private Script socks4(final int status) {
		return new Script() {
			public String run(DataInputStream in, OutputStream out) throws IOException {
				byte[] head = new byte[8];
				in.readFully(head);
				// 0x0d, 0x3d is port 3389 in network order (13 * 256 + 61); an address 0.0.0.x
				// with nonzero x marks SOCKS 4a, where the host name follows the user id.
				assertArrayEquals(new byte[] { 4, 1, 0x0d, 0x3d, 0, 0, 0, 1 }, head);
				String user = readZ(in);
				String host = readZ(in);
				// Replies VN 0 and the given CD: 90 grants, 91 refuses.
				out.write(new byte[] { 0, (byte) status, 0, 0, 0, 0, 0, 0 });
				out.flush();
				return user + "@" + host;
			}
		};
	}

	@Test
	public void socks4Granted() throws Exception {
		assertEquals(0, handshake(start(socks4(90)), "alice", null, "rdp.example", 0));
		assertEquals("alice@rdp.example", seen);
	}

	@Test
	public void socks4Refused() throws Exception {
		assertEquals(4, handshake(start(socks4(91)), "alice", null, "rdp.example", 0));
	}

	@Test
	public void socks5WithUserPassword() throws Exception {
		Socket client = start(new Script() {
			public String run(DataInputStream in, OutputStream out) throws IOException {
				byte[] greeting = new byte[4];
				in.readFully(greeting);
				// version 5, two methods: username/password and none
				assertArrayEquals(new byte[] { 5, 2, 2, 0 }, greeting);
				// Picks method 2, username/password, so the RFC 1929 sub-negotiation follows.
				out.write(new byte[] { 5, 2 });
				out.flush();
				// Sub-negotiation version 1, then the length-prefixed user name and password.
				assertEquals(1, in.readUnsignedByte());
				byte[] user = new byte[in.readUnsignedByte()];
				in.readFully(user);
				byte[] pass = new byte[in.readUnsignedByte()];
				in.readFully(pass);
				out.write(new byte[] { 1, 0 });
				out.flush();
				byte[] request = new byte[5];
				in.readFully(request);
				// CONNECT (1), reserved 0, address type 3 for a domain name, and length 11 for
				// "rdp.example".
				assertArrayEquals(new byte[] { 5, 1, 0, 3, 11 }, request);
				byte[] host = new byte[11];
				in.readFully(host);
				int port = in.readUnsignedShort();
				// Success reply with address type 1, four address bytes and a two-byte port.
				out.write(new byte[] { 5, 0, 0, 1, 10, 0, 0, 7, 0x12, 0x34 });
				out.flush();
				return new String(user, "UTF-8") + ":" + new String(pass, "UTF-8") + "@" + new String(host, "UTF-8")
						+ ":" + port;
			}
		});
		assertEquals(0, handshake(client, "bob", "secret", "rdp.example", 1));
		assertEquals("bob:secret@rdp.example:3389", seen);
	}
}
