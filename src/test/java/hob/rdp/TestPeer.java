package hob.rdp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An RDP server in the test, for what xrdp doesn't send: standard RDP security at the low level
 * (only the client encrypts), answering a connection up to the font map PDU, then sending the
 * frames it is given.
 */
public final class TestPeer {

    private final List<Socket> sockets = new ArrayList<>();
    public final ServerSocket server;
    private DataInputStream in;
    private Cipher rc4;

    public TestPeer() throws IOException {
        // Port 0 picks a free port, and a backlog of 2 leaves room for a reconnect's second
        // connection.
        server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
    }

    /** Opens a client's socket to the server, closed with it. */
    public Socket connect() throws IOException {
        // Kept so close() also closes the sockets the test opened.
        Socket c = new Socket("127.0.0.1", server.getLocalPort());
        sockets.add(c);
        return c;
    }

    public void close() throws IOException {
        for (Socket s : sockets)
            s.close();
        server.close();
    }

    /**
     * ByteBuffer's default order is big-endian, as the TPKT, X.224 and MCS lengths are.
     */
    static ByteBuffer be(int size) {
        return ByteBuffer.allocate(size);
    }

    /**
     * The length counts the 4 TPKT and 3 X.224 header bytes, so 2 MCS bytes give 9.
     */
    static byte[] x224(byte[] mcs) {
        return be(7 + mcs.length).put(new byte[] {3, 0}).putShort((short) (7 + mcs.length))
                .put(new byte[] {2, (byte) 0xF0, (byte) 0x80}).put(mcs).array();
    }

    /** A send data indication on the I/O channel. */
    static byte[] data(byte[] pdu) {
        // Initiator 6 is the user id of the attach user confirm. The 0x8000 form takes lengths up
        // to 0x3FFF.
        return x224(be(8 + pdu.length).put((byte) 0x68).putShort((short) 6).putShort((short) 1003).put((byte) 0x70)
                .putShort((short) (0x8000 | pdu.length)).put(pdu).array());
    }

    static byte[] share(int type, byte[] body) {
        return LicensingTest.buf(6 + body.length).putShort((short) (6 + body.length)).putShort((short) (0x10 | type))
                .putShort((short) 1002).put(body).array();
    }

    public static byte[] shareData(int type, byte[] body) {
        // Share control type 7 comes first, then share id, pad, stream 1, the length from pduType2
        // on (body + 4), the type and three compression bytes, 12 bytes before the body.
        return data(share(7, LicensingTest.buf(12 + body.length).putInt(0x10000).put(new byte[] {0, 1})
                .putShort((short) (body.length + 4)).put((byte) type).put(new byte[3]).put(body).array()));
    }

    /** A Demand Active PDU with a bitmap capability set of the given desktop. */
    public static byte[] demandActive(int width, int height, int bpp) {
        // 32 bytes of capabilities: the count and pad (4) plus one 28 byte bitmap set.
        return data(share(1, LicensingTest.buf(16 + 28).putInt(0x10000).putShort((short) 4).putShort((short) 32)
                .put("RDP\0".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).putShort((short) 0)
                .putShort((short) 2).putShort((short) 28).putShort((short) bpp).put(new byte[6])
                .putShort((short) width).putShort((short) height).put(new byte[12]).array()));
    }

    /** A Deactivate All PDU. */
    public static byte[] deactivateAll() {
        return data(share(6, LicensingTest.buf(8).putInt(0x10000).putShort((short) 1).put(new byte[2]).array()));
    }

    private static byte[] frame(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        // The length in bytes 2-3 counts the four bytes read already.
        byte[] f = Arrays.copyOf(head, (head[2] & 0xFF) << 8 | head[3] & 0xFF);
        in.readFully(f, 4, f.length - 4);
        return f;
    }

    /** Reads the client's frames after the client info (once served) up to a share data PDU of the given type. */
    public void awaitShareData(int type) throws Exception {
        // in and rc4 are set by the serve task, so this runs only after that task's result is in.
        byte[] p;
        do {
            byte[] f = frame(in);
            // 27 = TPKT 4, X.224 3, MCS send data request 8, security flags 4 and MAC 8. Every
            // frame passes through rc4 in order, wanted or not, to keep the key stream in step
            // with the client's. Bytes 2 and 14 hold the share control type and pduType2.
            p = rc4.update(f, 27, f.length - 27);
        } while ((p[2] & 0xF) != 7 || p[14] != type);
    }

    /**
     * Accepts one connection and answers it up to the font map PDU (an 800 x 600 desktop of 16
     * bits per pixel), then sends after. Returns the client random and the client info PDU,
     * decrypted.
     */
    public FutureTask<byte[][]> serve(final byte[]... after) {
        FutureTask<byte[][]> task = new FutureTask<>(() -> {
            Socket s = server.accept();
            sockets.add(s);
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            // Security data at encryption level 1, so only client frames are encrypted, with a
            // certificate for a 512 bit RSA key; then network data with I/O channel 1003 and no
            // other channels. The server random lies at bytes 20 to 52.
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
            // A licensing error alert of STATUS_VALID_CLIENT (7) ends licensing without an
            // exchange.
            out.write(data(LicensingTest.buf(20).putInt(0x80).put(new byte[] {(byte) 0xFF, 3, 16, 0}).putInt(7).putInt(2)
                    .putInt(4).array()));
            out.write(demandActive(800, 600, 16));
            out.write(shareData(40, new byte[8]));
            for (byte[] frame : after)
                out.write(frame);
            // The whole answer goes out before any client frame is read; nothing in it depends on
            // what the client sends.
            s.getOutputStream().write(out.toByteArray());

            // The request, connect initial, erect domain, attach user, two joins, security
            // exchange and client info.
            in = new DataInputStream(s.getInputStream());
            byte[] f = null;
            // Frame 6 is the security exchange, with 64 encrypted bytes at offset 23; decrypted
            // with D they give the client random. random holds that from here on, while the
            // server's random stays in blocks.
            for (int i = 0; i < 8; i++) {
                f = frame(in);
                if (i == 6)
                    random = LicensingTest.le(LicensingTest.fromLe(f, 23, 64).modPow(LicensingTest.D, LicensingTest.N), 32);
            }
            // The first 24 bytes of both randoms make the pre-master secret and two salted hashes
            // give the session key blob. MD5 of the blob's third 16 bytes with both randoms gives
            // the client's encrypt key, and RC4 works the same in both directions.
            byte[] pre = Arrays.copyOf(random, 48);
            System.arraycopy(blocks, 20, pre, 24, 24);
            byte[] serverRandom = Arrays.copyOfRange(blocks, 20, 52);
            byte[] blob = RdpConnection.saltedHash(RdpConnection.saltedHash(pre, random, serverRandom,
                    new String[] {"A", "BB", "CCC"}), random, serverRandom, new String[] {"X", "YY", "ZZZ"});
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(blob, 32, 16);
            md5.update(random);
            md5.update(serverRandom);
            rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(), "ARCFOUR"));
            // The client info is the first frame decrypted, so later awaitShareData calls continue
            // its key stream.
            return new byte[][] {random, rc4.update(f, 27, f.length - 27)};
        });
        // Runs on its own thread because accept blocks until the test connects.
        new Thread(task).start();
        return task;
    }
}
