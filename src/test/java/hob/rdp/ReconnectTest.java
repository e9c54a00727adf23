package hob.rdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.view.render.ErrorListener;
import hob.hltc.compress.ProtocolLayer;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

/**
 * A session's reconnect and redirection against the server in the test: the auto-reconnect cookie of a Save Session Info PDU
 * goes back in the Client Info PDU of the reconnect the session's error dialog asks for, and a
 * Server Redirection PDU reaches the session's handler with its target.
 */
public class ReconnectTest {

    private final TestPeer peer = new TestPeer();
    private final RdpSettings settings = new RdpSettings(800, 600, 16, "127.0.0.1", null);
    private final List<Object> seen = new ArrayList<>();

    public ReconnectTest() throws IOException {
    }

    @After
    public void close() throws IOException {
        peer.close();
    }

    /** A Save Session Info PDU with the extended logon info: the auto-reconnect cookie of logon 42. */
    static byte[] saveSessionInfo(byte[] arcRandom) {
        // Extended logon info (type 3) of 38 bytes with only the auto-reconnect cookie: length 28,
        // version 1, logon id 42 and the 16 random bytes, then the 570 byte pad.
        return TestPeer.shareData(38, LicensingTest.buf(4 + 2 + 4 + 4 + 28 + 570).putInt(3).putShort((short) 38).putInt(1)
                .putInt(28).putInt(28).putInt(1).putInt(42).put(arcRandom).array());
    }

    /** Connects a protocol layer to the server as the session does, up to the active session. */
    ProtocolLayer connect(ErrorListener session, boolean reconnect) throws Exception {
        Socket c = peer.connect();
        ProtocolLayer layer = new ProtocolLayer(new SocketConnection(c, c.getInputStream(), c.getOutputStream(), 0),
                null, null, null);
        layer.negotiate(0);
        layer.initialize(settings, null, session, reconnect);
        return layer;
    }

    /** The extended info of a client info PDU, positioned at its auto-reconnect cookie's length. */
    static ByteBuffer autoReconnectCookie(byte[] info) {
        // The info starts with code page and flags (8 bytes), then five lengths; from offset 18
        // each string takes its length plus a 2 byte terminator. After the strings and the address
        // family come the address and client directory with their lengths, the 172 byte time zone,
        // the session id and the performance flags.
        ByteBuffer b = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN);
        b.position(8);
        int strings = 0;
        for (int i = 0; i < 5; i++)
            strings += b.getShort() + 2;
        // the strings, then the address family
        b.position(18 + strings + 2);
        int n = b.getShort();
        b.position(b.position() + n);
        n = b.getShort();
        b.position(b.position() + n + 172 + 8);
        return b;
    }

    /** The session: its error dialog asks for the reconnect, its handler reconnects or keeps the redirection. */
    final ErrorListener session = new ErrorListener() {
        public void onError(int code, Object source, Throwable cause) {}

        public int onErrorFlags(int code, Object source, Throwable cause, int flags) {
            // Records code, source and flags in that order for the list compared in
            // reconnectSendsTheKeptCookie.
            seen.addAll(Arrays.asList(code, source, flags));
            return 1;
        }

        public int getStatus(int id) {
            return 0;
        }

        public boolean handleMessage(int id, String host, Object token) {
            seen.addAll(Arrays.asList(id, host, token));
            try {
                // Only id 1 reconnects, nested in processOne against the same peer; other ids are
                // only recorded. The checked exception is wrapped because this method can't throw
                // it.
                if (id == 1)
                    connect(this, true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        public void logEvent(String key, String value, int level) {}

        public int getValue(int id, int defaultValue) {
            return defaultValue;
        }
    };

    @Test(timeout = 20000)
    public void reconnectSendsTheKeptCookie() throws Exception {
        byte[] arcRandom = new byte[16];
        new SecureRandom().nextBytes(arcRandom);
        // After the handshake come the cookie, error info 5 (share data type 47) and then an MCS
        // Disconnect Provider Ultimatum.
        FutureTask<byte[][]> first = peer.serve(saveSessionInfo(arcRandom), TestPeer.shareData(47, LicensingTest.buf(4).putInt(5).array()),
                TestPeer.x224(new byte[] {0x21, (byte) 0x80}));
        ProtocolLayer layer = connect(session, false);
        // The first Client Info carries a cookie of length 0, since none is kept yet.
        assertEquals(0, autoReconnectCookie(first.get(10, TimeUnit.SECONDS)[1]).getShort());

        // Served before processing, since the reconnect inside processOne waits on this thread for
        // this answer.
        FutureTask<byte[][]> second = peer.serve();
        for (int i = 0; i < 3; i++)
            layer.processOne();
        // The error dialog offered a reconnect for the server's error info; the session reconnected.
        assertEquals(Arrays.asList(6, 5, 1, 1, null), seen.subList(0, 5));
        byte[][] again = second.get(10, TimeUnit.SECONDS);
        ByteBuffer b = autoReconnectCookie(again[1]);
        assertEquals(28, b.getShort());
        assertEquals(28, b.getInt());
        assertEquals(1, b.getInt());
        assertEquals(42, b.getInt());
        byte[] verifier = new byte[16];
        b.get(verifier);
        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(new SecretKeySpec(arcRandom, "HmacMD5"));
        // The verifier is HMAC-MD5 keyed with the kept random bytes over the new connection's
        // client random.
        assertArrayEquals(hmac.doFinal(again[0]), verifier);
    }

    @Test(timeout = 20000)
    public void redirectionReachesTheHandler() throws Exception {
        // Sent as raw bytes, not UTF-16, and expected back byte for byte as the routing token.
        byte[] balance = "Cookie: msts=3640205228.15629.0000\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] password = {1, 2, 3, 4, 5};
        byte[][] fields = {LicensingTest.utf16("127.0.0.1"), balance, password, LicensingTest.utf16("target.example"),
                LicensingTest.utf16("TARGET")};
        int len = 12;
        for (byte[] field : fields)
            len += 4 + field.length;
        // Two pad bytes come first, then flags 0x400, length, session id 7 and flags for address,
        // load balance info, password, FQDN and NetBIOS name, whose fields follow in that order.
        // len counts from the flags: 12 header bytes plus each 4 byte length and field. One pad
        // byte ends it.
        ByteBuffer redirect = LicensingTest.buf(2 + len + 1).putShort((short) 0).putShort((short) 0x400)
                .putShort((short) len).putInt(7).putInt(0x1 | 0x2 | 0x10 | 0x100 | 0x200);
        for (byte[] field : fields)
            redirect.putInt(field.length).put(field);
        // A cookie is kept before the redirection, so the last assertion shows that applying the
        // token drops it.
        FutureTask<byte[][]> first = peer.serve(saveSessionInfo(new byte[16]), TestPeer.data(TestPeer.share(10, redirect.array())));
        ProtocolLayer layer = connect(session, false);
        first.get(10, TimeUnit.SECONDS);
        // One frame each for the cookie and the redirection.
        layer.processOne();
        layer.processOne();

        assertEquals(Arrays.asList(0, "127.0.0.1"), seen.subList(0, 2));
        Object token = seen.get(2);
        assertArrayEquals(balance, RdpSettings.getRoutingToken(token));
        assertArrayEquals(new String[] {"target.example", "TARGET", "127.0.0.1"}, RdpSettings.getTokenNames(token));
        assertTrue(settings.applyRedirectToken(token));
        assertArrayEquals(password, settings.clientCookie);
        assertEquals(7, settings.getSelectedProtocol());
        // The cookie of the redirecting server is not sent to the target.
        assertNull(settings.autoReconnectCookie);
    }
}
