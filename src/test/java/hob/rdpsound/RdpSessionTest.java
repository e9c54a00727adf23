/*
 * Exercises RdpSession's security negotiation and the receiver loop of SessionWindow2. One test
 * starts xrdp with only standard RDP security while the profile permits only TLS, and expects an
 * Error whose message ends by naming tls as the level tried. The other two connect a client socket
 * to a loopback ServerSocket. One writes two fast-path updates and an MCS disconnect provider
 * ultimatum and expects processEvents to read past the updates to a ProtocolDisconnect with code
 * 6. The other runs processEvents on its own thread and calls disconnect from the test thread,
 * expecting no exception.
 */
package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hob.hltc.compress.ProtocolLayer;
import hob.rdp.ProtocolDisconnect;
import hob.rdp.SocketConnection;
import hob.rdp.XrdpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The receiver loop of a session window: it must keep reading the server's frames until the
 * server ends the session, not stop after the first one, and end quietly when this side closes.
 * The security negotiation's failure names the levels permitted, supported and tried.
 */
public class RdpSessionTest {

    /**
     * Builds a session window over an already connected socket: no trace writer, empty settings
     * and null for the remaining constructor arguments.
     */
    private static SessionWindow2 open(Socket client) throws Exception {
        SocketConnection transport = new SocketConnection(client, client.getInputStream(),
            client.getOutputStream(), 0);
        ProtocolLayer protocol = new ProtocolLayer(transport, null, null, null);
        JwtClientBase host = new TestHost();
        RdpSettings2 settings = new RdpSettings2(new Hashtable(), null, null, host, "test", false);
        return new SessionWindow2(null, settings, transport, protocol, null, null, null);
    }

    /** xrdp offers only standard RDP security; the client permits only TLS. */
    @Test(timeout = 60000)
    public void negotiationFailureNamesTheLevelTried() throws Exception {
        XrdpServer xrdp = XrdpServer.start("rdp");
        Socket s = new Socket("127.0.0.1", xrdp.port);
        // Only an Error is caught, so a failure thrown as an Exception ends the test with that
        // exception instead.
        Error failure = null;
        try {
            Hashtable values = new Hashtable();
            values.put("RDPSECURITYLAYER", "tls");
            RdpSettings2 settings = new RdpSettings2(values, null, null, new TestHost(), "test", false);
            // The flags are reset from RDPSECURITYLAYER before negotiating, so "tls" is the only
            // level offered.
            settings.resetProtocolFlags();
            SocketConnection transport = new SocketConnection(s, s.getInputStream(), s.getOutputStream(), 0);
            RdpSession.negotiateTimeout(settings, new ProtocolLayer(transport, null, null, null), 0, 3);
        } catch (Error e) {
            failure = e;
        } finally {
            // The socket and server are closed before the assertion runs, whatever the negotiation
            // did.
            s.close();
            xrdp.stop();
        }
        // The failure's own text is the assertion message, or "null" when nothing was thrown.
        assertTrue(String.valueOf(failure), failure != null && failure.getMessage().endsWith(" / tried tls)"));
    }

    @Test(timeout = 10000)
    public void processEventsReadsUntilTheServerDisconnects() throws Exception {
        // Port 0 lets the system pick a free port; the backlog of 1 is enough for the single
        // client accepted next.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket client = new Socket("127.0.0.1", server.getLocalPort());
        Socket peer = server.accept();
        try {
            OutputStream out = peer.getOutputStream();
            // two empty fast-path updates, then an MCS disconnect provider ultimatum
            out.write(new byte[] {0x00, 0x02, 0x00, 0x02,
                                  0x03, 0x00, 0x00, 0x09, 0x02, (byte)0xF0, (byte)0x80, 0x20, 0x00});
            // The bytes are written before the session exists and wait in the socket buffer until
            // processEvents reads them.
            out.flush();

            SessionWindow2 session = open(client);
            try {
                session.processEvents();
                // Reached only if processEvents returns normally instead of throwing at the
                // ultimatum.
                fail("the session ended before the server disconnected");
            } catch (ProtocolDisconnect expected) {
                assertEquals(6, expected.getCode());
            }
        } finally {
            peer.close();
            client.close();
            server.close();
        }
    }

    /** Closing the session here ends the receiver loop without an error. */
    @Test(timeout = 10000)
    public void disconnectEndsProcessEventsQuietly() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket client = new Socket("127.0.0.1", server.getLocalPort());
        Socket peer = server.accept();
        try {
            final SessionWindow2 session = open(client);
            // The peer never writes, so the loop has nothing to read and can only end through
            // disconnect.
            session.getProtocol().setActive(true);
            // A one-element array lets the anonymous thread hand back its exception; join makes
            // the write visible here.
            final Exception[] failure = new Exception[1];
            Thread receiver = new Thread() {
                public void run() {
                    try {
                        session.processEvents();
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            };
            receiver.start();
            // The pause gives the receiver time to enter processEvents before disconnect, though
            // nothing enforces that order.
            Thread.sleep(200);
            session.disconnect();
            receiver.join();
            assertNull(failure[0]);
        } finally {
            peer.close();
            client.close();
            server.close();
        }
    }
}
