package hob.rdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.view.render.ErrorListener;
import hob.hltc.compress.ProtocolLayer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
 * A session's reconnect and redirection against a server in the test (standard RDP security at
 * the low level: only the client encrypts): the auto-reconnect cookie of a Save Session Info PDU
 * goes back in the Client Info PDU of the reconnect the session's error dialog asks for, and a
 * Server Redirection PDU reaches the session's handler with its target.
 */
public class ReconnectTest {

    private final List<Socket> sockets = new ArrayList<>();
    final ServerSocket server;
    private final RdpSettings settings = new RdpSettings(800, 600, 16, "127.0.0.1", null);
    private final List<Object> seen = new ArrayList<>();

    public ReconnectTest() throws IOException {
        server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void close() throws IOException {
        for (Socket s : sockets)
            s.close();
        server.close();
    }

    static ByteBuffer be(int size) {
        return ByteBuffer.allocate(size);
    }

    static byte[] x224(byte[] mcs) {
        return be(7 + mcs.length).put(new byte[] {3, 0}).putShort((short) (7 + mcs.length))
                .put(new byte[] {2, (byte) 0xF0, (byte) 0x80}).put(mcs).array();
    }

    /** A send data indication on the I/O channel. */
    static byte[] data(byte[] pdu) {
        return x224(be(8 + pdu.length).put((byte) 0x68).putShort((short) 6).putShort((short) 1003).put((byte) 0x70)
                .putShort((short) (0x8000 | pdu.length)).put(pdu).array());
    }

    static byte[] share(int type, byte[] body) {
        return LicensingTest.buf(6 + body.length).putShort((short) (6 + body.length)).putShort((short) (0x10 | type))
                .putShort((short) 1002).put(body).array();
    }

    static byte[] shareData(int type, byte[] body) {
        return data(share(7, LicensingTest.buf(12 + body.length).putInt(0x10000).put(new byte[] {0, 1})
                .putShort((short) (body.length + 4)).put((byte) type).put(new byte[3]).put(body).array()));
    }

    /** A Save Session Info PDU with the extended logon info: the auto-reconnect cookie of logon 42. */
    static byte[] saveSessionInfo(byte[] arcRandom) {
        return shareData(38, LicensingTest.buf(4 + 2 + 4 + 4 + 28 + 570).putInt(3).putShort((short) 38).putInt(1)
                .putInt(28).putInt(28).putInt(1).putInt(42).put(arcRandom).array());
    }

    /**
     * Accepts one connection and answers it up to the font map PDU, then sends after. Returns the
     * client random and the client info PDU, decrypted.
     */
    FutureTask<byte[][]> serve(final byte[]... after) {
        FutureTask<byte[][]> task = new FutureTask<>(() -> {
            Socket s = server.accept();
            sockets.add(s);
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            byte[] blocks = LicensingTest.buf(168).putShort((short) 0x0C02).putShort((short) 160).putInt(2).putInt(1)
                    .putInt(32).putInt(108).put(random).putInt(1).putInt(1).putInt(1).putShort((short) 6).putShort((short) 92)
                    .putInt(0x31415352).putInt(72).putInt(512).putInt(63).put(LicensingTest.le(LicensingTest.E, 4))
                    .put(LicensingTest.le(LicensingTest.N, 72)).putShort((short) 0x0C03).putShort((short) 8)
                    .putShort((short) 1003).putShort((short) 0).array();
            byte[] gcc = be(6 + blocks.length).put("McDn".getBytes(StandardCharsets.US_ASCII))
                    .putShort((short) (0x8000 | blocks.length)).put(blocks).array();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {3, 0, 0, 11, 6, (byte) 0xD0, 0, 0, 0, 0, 0});
            out.write(x224(be(17 + gcc.length).putShort((short) 0x7F66).put((byte) 0x82).putShort((short) (12 + gcc.length))
                    .put(new byte[] {0x0A, 1, 0, 2, 1, 0, 0x30, 0, 4, (byte) 0x82}).putShort((short) gcc.length).put(gcc).array()));
            out.write(x224(new byte[] {0x2E, 0, 0, 6}));
            for (int i = 0; i < 2; i++)
                out.write(x224(new byte[] {0x3E, 0, 0, 6, 3, (byte) 0xEB, 3, (byte) 0xEB}));
            out.write(data(LicensingTest.buf(20).putInt(0x80).put(new byte[] {(byte) 0xFF, 3, 16, 0}).putInt(7).putInt(2)
                    .putInt(4).array()));
            out.write(data(share(1, LicensingTest.buf(16).putInt(0x10000).putShort((short) 4).putShort((short) 4)
                    .put("RDP\0".getBytes(StandardCharsets.US_ASCII)).putInt(0).array())));
            out.write(shareData(40, new byte[8]));
            for (byte[] frame : after)
                out.write(frame);
            s.getOutputStream().write(out.toByteArray());

            // The request, connect initial, erect domain, attach user, two joins, security
            // exchange and client info.
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] f = null;
            for (int i = 0; i < 8; i++) {
                byte[] head = new byte[4];
                in.readFully(head);
                f = Arrays.copyOf(head, (head[2] & 0xFF) << 8 | head[3] & 0xFF);
                in.readFully(f, 4, f.length - 4);
                if (i == 6)
                    random = LicensingTest.le(LicensingTest.fromLe(f, 23, 64).modPow(LicensingTest.D, LicensingTest.N), 32);
            }
            byte[] pre = Arrays.copyOf(random, 48);
            System.arraycopy(blocks, 20, pre, 24, 24);
            byte[] serverRandom = Arrays.copyOfRange(blocks, 20, 52);
            byte[] blob = RdpConnection.saltedHash(RdpConnection.saltedHash(pre, random, serverRandom,
                    new String[] {"A", "BB", "CCC"}), random, serverRandom, new String[] {"X", "YY", "ZZZ"});
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(blob, 32, 16);
            md5.update(random);
            md5.update(serverRandom);
            return new byte[][] {random, LicensingTest.rc4(md5.digest(), Arrays.copyOfRange(f, 27, f.length))};
        });
        new Thread(task).start();
        return task;
    }

    /** Connects a protocol layer to the server as the session does, up to the active session. */
    ProtocolLayer connect(ErrorListener session, boolean reconnect) throws Exception {
        Socket c = new Socket("127.0.0.1", server.getLocalPort());
        sockets.add(c);
        ProtocolLayer layer = new ProtocolLayer(new SocketConnection(c, c.getInputStream(), c.getOutputStream(), 0),
                null, null, null);
        layer.negotiate(0);
        layer.initialize(settings, null, session, reconnect);
        return layer;
    }

    /** The extended info of a client info PDU, positioned at its auto-reconnect cookie's length. */
    static ByteBuffer autoReconnectCookie(byte[] info) {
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
            seen.addAll(Arrays.asList(code, source, flags));
            return 1;
        }

        public int getStatus(int id) {
            return 0;
        }

        public boolean handleMessage(int id, String host, Object token) {
            seen.addAll(Arrays.asList(id, host, token));
            try {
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
        FutureTask<byte[][]> first = serve(saveSessionInfo(arcRandom), shareData(47, LicensingTest.buf(4).putInt(5).array()),
                x224(new byte[] {0x21, (byte) 0x80}));
        ProtocolLayer layer = connect(session, false);
        assertEquals(0, autoReconnectCookie(first.get(10, TimeUnit.SECONDS)[1]).getShort());

        FutureTask<byte[][]> second = serve();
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
        assertArrayEquals(hmac.doFinal(again[0]), verifier);
    }

    @Test(timeout = 20000)
    public void redirectionReachesTheHandler() throws Exception {
        byte[] balance = "Cookie: msts=3640205228.15629.0000\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] password = {1, 2, 3, 4, 5};
        byte[][] fields = {LicensingTest.utf16("127.0.0.1"), balance, password, LicensingTest.utf16("target.example"),
                LicensingTest.utf16("TARGET")};
        int len = 12;
        for (byte[] field : fields)
            len += 4 + field.length;
        ByteBuffer redirect = LicensingTest.buf(2 + len + 1).putShort((short) 0).putShort((short) 0x400)
                .putShort((short) len).putInt(7).putInt(0x1 | 0x2 | 0x10 | 0x100 | 0x200);
        for (byte[] field : fields)
            redirect.putInt(field.length).put(field);
        FutureTask<byte[][]> first = serve(saveSessionInfo(new byte[16]), data(share(10, redirect.array())));
        ProtocolLayer layer = connect(session, false);
        first.get(10, TimeUnit.SECONDS);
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
