/*
 * Stand-in for the WSP gateway, the secure proxy server that only this product has. It speaks the
 * gateway side of what the client does (app.io.SocksHandshaker with socks version 2, and the
 * WSP-socket mode of hob.rdpsound.LoadBalancer):
 * - the login: a SOCKS 5 style greeting (5, 0, the service and key=value fields, each
 *   NUL-terminated, an empty field, then the offered methods), answered with 5 and a method:
 *   0 (done), 131 (authentication, then a type byte: 128|64 asks for user and password, with 4 a
 *   realm text follows that says the last ones were wrong; 1 refuses, after three asks)
 *   or 132 (server selection, then a type byte: 2|4 offers the list of servers, 1 refuses, 32 goes
 *   on with load balancing over the socket); strings sent in these steps carry a varint length;
 * - the load balancing query over the socket (frames of "QRX LB" type "Q" with tags, each frame
 *   and tag led by a varint of its own length including the varint): it answers with one frame of
 *   type "R" per server, or, when asked to connect (tag 65, or the query's flags tag 64 not zero),
 *   connects to the server and answers with tag 72 (or 73 with an error code);
 * then it relays bytes between the client and the server it connected to. TLS is left out: the
 * client reaches it with SSLDUMMY=yes.
 */
package wspgateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class WspGateway implements Runnable {
    private final Map<String, String> users = new Hashtable<>();
    private final Vector<String[]> servers = new Vector<>(); // name, host, port, load
    private final Vector<Socket> open = new Vector<>();
    private boolean loadBalancing;
    private ServerSocket listener;

    public void addUser(String user, String password) {
        users.put(user, password);
    }

    public void addServer(String name, String host, int port, int load) {
        servers.add(new String[] { name, host, Integer.toString(port), Integer.toString(load) });
    }

    /** A login without a server selection then goes on with load balancing over the socket. */
    public void setLoadBalancing(boolean on) {
        loadBalancing = on;
    }

    /** Arguments: user:password ... name=host:port:load ...; prints the port it listens on. */
    public static void main(String[] args) throws Exception {
        WspGateway gateway = new WspGateway();
        for (String a : args) {
            String[] p = a.split("[=:]");
            if (a.indexOf('=') < 0)
                gateway.addUser(p[0], p[1]);
            else
                gateway.addServer(p[0], p[1], Integer.parseInt(p[2]), p.length > 3 ? Integer.parseInt(p[3]) : 0);
        }
        System.out.println(gateway.start());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Listens on 127.0.0.1 on a free port and returns it. */
    public int start() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "wsp gateway");
        t.setDaemon(true);
        t.start();
        return listener.getLocalPort();
    }

    public void close() throws IOException {
        listener.close();
        for (Socket s : open.toArray(new Socket[0]))
            s.close();
    }

    public void run() {
        try {
            while (true) {
                final Socket client = listener.accept();
                open.add(client);
                Thread t = new Thread("wsp gateway session") {
                    public void run() {
                        serve(client);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            OutputStream out = client.getOutputStream();
            int first = in.readUnsignedByte();
            target = first == 5 ? login(in, out) : balance(in, out, first);
            out.flush();
            if (target != null)
                relay(client, in, target);
        } catch (IOException e) {
        } finally {
            close(client);
            close(target);
        }
    }

    private Socket login(DataInputStream in, OutputStream out) throws IOException {
        if (in.readUnsignedByte() != 0) { // a plain SOCKS 5 greeting: only the gateway's own login
            out.write(new byte[] { 5, (byte) 0xFF });
            return null;
        }
        String service = readZ(in);
        Hashtable<String, String> fields = new Hashtable<>();
        for (String f; (f = readZ(in)).length() > 0; ) {
            int eq = f.indexOf('=');
            fields.put(f.substring(0, Math.max(eq, 0)), f.substring(eq + 1));
        }
        byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        if (service.length() == 0 || !offers(methods, 131) || !offers(methods, 132)) {
            out.write(new byte[] { 5, (byte) 0xFF });
            return null;
        }
        String user = fields.get("userid");
        String password = fields.get("password");
        // missing credentials are asked for, wrong ones asked for again with the reason as realm
        // text; a wrong answer to the third ask is refused
        for (int tries = 0; user == null || password == null || !password.equals(users.get(user)); tries++) {
            if (tries == 3) {
                out.write(new byte[] { 5, (byte) 131, 1 });
                return null;
            }
            boolean wrong = user != null && password != null;
            ByteArrayOutputStream ask = new ByteArrayOutputStream();
            ask.write(new byte[] { 5, (byte) 131, (byte) (128 | 64 | (wrong ? 4 : 0)) });
            if (wrong)
                writeString(ask, "Wrong user or password, please try again.");
            ask.writeTo(out);
            out.flush();
            expect(in, 5, 131);
            user = readString(in);
            password = readString(in);
        }
        String[] server = find(fields.get("server"));
        if (server == null && loadBalancing) {
            out.write(new byte[] { 5, (byte) 132, 32 });
            out.flush();
            return balance(in, out, in.readUnsignedByte());
        }
        if (server == null) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            list.write(new byte[] { 5, (byte) 132, 2 | 4 });
            for (String[] s : servers)
                writeString(list, s[0]);
            list.write(0);
            list.writeTo(out);
            out.flush();
            expect(in, 5, 132, 128);
            server = find(readString(in));
        }
        Socket target = server == null ? null : connect(server);
        out.write(target == null ? new byte[] { 5, (byte) 132, 1 } : new byte[] { 5, 0 });
        return target;
    }

    private Socket balance(DataInputStream in, OutputStream out, int first) throws IOException {
        byte[][] tags = readQuery(in, first);
        if (tags == null)
            return null;
        String[] server = null;
        if (tags[64] != null && tags[64][0] != 0) {
            for (String[] s : servers)
                if (server == null || Integer.parseInt(s[3]) < Integer.parseInt(server[3]))
                    server = s;
        } else {
            for (String[] s : servers)
                out.write(frame(tag(0, load(s)), tag(18, address(s)), tag(14, utf8(s[0]))));
            out.flush();
            tags = readQuery(in, in.readUnsignedByte());
            if (tags == null || tags[65] == null)
                return null;
            for (String[] s : servers)
                if (Arrays.equals(address(s), tags[65]))
                    server = s;
        }
        Socket target = server == null ? null : connect(server);
        if (target == null)
            out.write(frame(tag(73, new byte[] { 0, 2 })));
        else
            out.write(frame(tag(0, load(server)), tag(72, address(server)), tag(14, utf8(server[0]))));
        return target;
    }

    private String[] find(String name) {
        for (String[] s : servers)
            if (s[0].equalsIgnoreCase(name))
                return s;
        return null;
    }

    private Socket connect(String[] server) {
        try {
            Socket s = new Socket();
            open.add(s);
            s.connect(new InetSocketAddress(server[1], Integer.parseInt(server[2])), 10000);
            return s;
        } catch (IOException refused) {
            return null;
        }
    }

    private static void relay(Socket client, InputStream fromClient, final Socket target) throws IOException {
        final OutputStream toClient = client.getOutputStream();
        Thread back = new Thread("wsp gateway relay") {
            public void run() {
                pump(target, toClient);
            }
        };
        back.setDaemon(true);
        back.start();
        try {
            byte[] buffer = new byte[8192];
            OutputStream toTarget = target.getOutputStream();
            for (int n; (n = fromClient.read(buffer)) > 0; )
                toTarget.write(buffer, 0, n);
            target.shutdownOutput();
            back.join();
        } catch (InterruptedException e) {
        }
    }

    private static void pump(Socket from, OutputStream to) {
        try {
            byte[] buffer = new byte[8192];
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buffer)) > 0; )
                to.write(buffer, 0, n);
        } catch (IOException e) {
        }
        try {
            to.close();
        } catch (IOException e) {
        }
    }

    private static void close(Socket s) {
        try {
            if (s != null)
                s.close();
        } catch (IOException e) {
        }
    }

    private static boolean offers(byte[] methods, int method) {
        for (byte m : methods)
            if ((m & 0xFF) == method)
                return true;
        return false;
    }

    private static void expect(DataInputStream in, int... bytes) throws IOException {
        for (int b : bytes)
            if (in.readUnsignedByte() != b)
                throw new IOException("unexpected message");
    }

    private static String readZ(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.readUnsignedByte()) != 0; )
            b.write(c);
        return b.toString("UTF-8");
    }

    // varint, most significant group first, a set high bit means more follow; count[0] gets bytes
    private static int readVarint(DataInputStream in, int first, int[] count) throws IOException {
        int value = 0;
        for (int b = first; ; b = in.readUnsignedByte()) {
            count[0]++;
            value = value << 7 | (b & 0x7F);
            if ((b & 0x80) == 0)
                return value;
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[readVarint(in, in.readUnsignedByte(), new int[1])];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] varint(int value) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int shift = 28; shift > 0; shift -= 7)
            if (value >>> shift != 0)
                b.write(value >>> shift | 0x80);
        b.write(value & 0x7F);
        return b.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, String s) throws IOException {
        byte[] b = utf8(s);
        out.write(varint(b.length));
        out.write(b);
    }

    /** The bytes led by a varint of the whole length, the varint included. */
    private static byte[] prefixed(byte[] body) {
        int k = 1;
        while (varint(body.length + k).length != k)
            k++;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(varint(body.length + k));
        b.writeBytes(body);
        return b.toByteArray();
    }

    private static byte[] tag(int type, byte[] data) {
        byte[] t = new byte[data.length + 1];
        t[0] = (byte) type;
        System.arraycopy(data, 0, t, 1, data.length);
        return prefixed(t);
    }

    private static byte[] frame(byte[]... tags) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(utf8("QRX LB\0R\0"));
        for (byte[] t : tags)
            b.writeBytes(t);
        return prefixed(b.toByteArray());
    }

    /** Reads a query frame; returns its tags by type, or null if it is not a query. */
    private static byte[][] readQuery(DataInputStream in, int first) throws IOException {
        int[] count = new int[1];
        byte[] body = new byte[readVarint(in, first, count) - count[0]];
        in.readFully(body);
        byte[] head = utf8("QRX LB\0Q\0");
        if (body.length < head.length || !Arrays.equals(head, Arrays.copyOf(body, head.length)))
            return null;
        byte[][] tags = new byte[256][];
        DataInputStream tagIn = new DataInputStream(new java.io.ByteArrayInputStream(body, head.length, body.length));
        while (tagIn.available() > 0) {
            count[0] = 0;
            byte[] tag = new byte[readVarint(tagIn, tagIn.readUnsignedByte(), count) - count[0]];
            tagIn.readFully(tag);
            tags[tag[0] & 0xFF] = Arrays.copyOfRange(tag, 1, tag.length);
        }
        return tags;
    }

    private static byte[] load(String[] server) {
        int load = Integer.parseInt(server[3]);
        return new byte[] { (byte) (load >> 8), (byte) load };
    }

    /** The server's IP address followed by its port. */
    private static byte[] address(String[] server) throws IOException {
        byte[] ip = InetAddress.getByName(server[1]).getAddress();
        byte[] a = Arrays.copyOf(ip, ip.length + 2);
        int port = Integer.parseInt(server[2]);
        a[ip.length] = (byte) (port >> 8);
        a[ip.length + 1] = (byte) port;
        return a;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
