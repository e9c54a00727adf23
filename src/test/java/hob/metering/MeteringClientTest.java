package hob.metering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class MeteringClientTest {
	/**
	 * A usage report reaches the server over TCP in its frame; the stand-in server refuses (closes
	 * without an acknowledgement) and the client ends when asked to stop.
	 */
	@Test(timeout = 30000)
	public void reportReachesServerOverTcp() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		MeteringClient mc = MeteringClient.create("127.0.0.1", server.getLocalPort(), "tester", null, null, 8);
		mc.adjustRequest(15, true);
		Socket s = server.accept();
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[28];
		in.readFully(head);
		int length = HlcCodec.readInt(head, 0);
		assertEquals(1300, HlcCodec.readInt(head, 8));
		assertEquals(11, HlcCodec.readInt(head, 20));
		byte[] payload = new byte[length - 28];
		in.readFully(payload);
		assertEquals(payload.length, HlcCodec.readInt(head, 24));
		assertEquals(5, HlcCodec.readInt(payload, 0));
		assertEquals(900, HlcCodec.readInt(payload, 8));
		// the request table closes the report: request 15 counted once
		int n = payload.length;
		assertEquals(4, ((payload[n - 6] & 0xFF) << 8) | (payload[n - 5] & 0xFF));
		assertEquals(0x000F0001, HlcCodec.readInt(payload, n - 4));
		mc.stopRequested = true;
		s.close();
		server.close();
		mc.join(25000);
		assertFalse(mc.isAlive());
	}
}
