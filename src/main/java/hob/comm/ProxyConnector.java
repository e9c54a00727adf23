/*
 * Opens a socket to a destination, directly or through a gateway host and optionally over SSL,
 * then authenticates on it with a SOCKS handshake class loaded by reflection. For the SOCKS type
 * this is followed by a SOCKS5 CONNECT. connect chooses the route: with a load-balancing list it
 * tries host and port pairs in random order and hands the socket to a ProxyConnector, whose run
 * does the handshake. That run happens in the constructor when no SocketHandler is given, or on a
 * thread that reports to the handler. The settings table is shared with the handshake and read
 * back afterwards.
 */
package hob.comm;

import hob.metering.HlcCodec;
import app.tools.AppHelper;
import app.tools.HOBException;
import app.tools.Registry;
import app.tools.WindowUtils;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A result code of 0 means success. 6010 marks an exception in the handshake or SOCKS5 steps, and
 * 6010 plus n marks a non-zero result n returned by the handshake method.
 */
public class ProxyConnector implements Runnable {

    protected Thread thread;
    InputStream input;
    OutputStream output;
    String user;
    String password;
    Frame frame;
    String proxyHost;
    String proxyType;
    Hashtable settings;
    /**
     * Set at the end of run; only the constructor reads it, and only in the synchronous case.
     */
    int resultCode;
    Socket socket;
    /**
     * The last exception caught in run, used for the message of the thrown HOBException.
     */
    Exception error = null;
    SocketHandler listener;
    /**
     * Parameter types for the reflective method lookup, filled lazily on first use by
     * classForName.
     */
    static Class inputStreamClass;
    static Class outputStreamClass;
    static Class stringClass;
    static Class frameClass;
    static Class hashtableClass;

    /**
     * Without a listener, run executes on the caller's thread and any non-zero result is thrown as
     * a HOBException carrying that code, so a normal return means success. The message is empty
     * when the handshake returned non-zero without an exception, and falls back to the exception's
     * toString when its message is null.
     */
    public ProxyConnector(Socket socket, String user, String password, Frame frame, String proxyHost, String proxyType, Hashtable settings, SocketHandler listener)
            throws HOBException, IOException {
        input = socket.getInputStream();
        output = socket.getOutputStream();
        this.socket = socket;
        this.user = user;
        this.password = password;
        this.frame = frame;
        this.proxyHost = proxyHost;
        this.proxyType = proxyType;
        this.settings = settings;
        this.listener = listener;
        if (listener == null) {
            run();
            if (resultCode != 0) {
                String s = "";
                if (error != null) {
                    s = error.getMessage();
                }
                if (s == null) {
                    s = (new StringBuffer()).append("Connection failed. (").append(error.toString()).append(")").toString();
                }
                throw new HOBException(resultCode, s);
            }
        } else {
            // With a listener the constructor returns at once, and the outcome arrives later
            // through listener.handleSocket.
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        int code = 0;
        // host and port are present only for the SOCKS type. settings must hold an Integer under
        // port whenever it holds host, or the intValue call below fails.
        String destHost = (String) settings.get("host");
        Integer destPort = (Integer) settings.get("port");
        if (frame == null) {
            frame = WindowUtils.frameOf (null);
        }
        Object o = null;
        try {
            // The handshake object and its ten-argument method are found by reflection. The Class
            // constants are cached in the static fields.
            Object obj = AppHelper.createInstance("hob.cuc.JSsocks", new Class[0], new Object[0]);
            // For the HOBEA and SOCKS types the handshake is given no proxy host.
            if ("HOBEA".equals(proxyType) || "SOCKS".equals(proxyType)) {
                proxyHost = null;
            }
            Method m = obj.getClass().getMethod("doSocksHandshaking",
                    new Class[]{
                            inputStreamClass == null ? (inputStreamClass = classForName("java.io.InputStream")) : inputStreamClass,
                            outputStreamClass == null ? (outputStreamClass = classForName("java.io.OutputStream")) : outputStreamClass,
                            stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
                            stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
                            frameClass == null ? (frameClass = classForName("java.awt.Frame")) : frameClass,
                            stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
                            Integer.TYPE, Integer.TYPE,
                            stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
                            hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable")) : hashtableClass});

            // The handshake returns an Integer. An exception sets code 6010 and leaves o null, so
            // result stays 0 and the code is not changed below.
            o = m.invoke(obj, new Object[]{input, output, user, password, frame, proxyHost, new Integer(0), new Integer(2), proxyType, settings});
        } catch (Exception e) {
            AppHelper.logError(6010, e, 6010, "WSP_AUTH");
            error = e;
            code = 6010;
        }
        int result = o != null ? ((Integer) o).intValue() : 0;
        // Example: a handshake result of 3 gives code 6013.
        if (result != 0) {
            code = 6010 + result;
        }
        // After the handshake, the SOCKS type also sends a SOCKS5 CONNECT to the destination over
        // the same socket.
        if (proxyType.equals("SOCKS") && destHost != null) {
            try {
                socks5Connect(destHost, destPort.intValue(), socket.getOutputStream(), socket.getInputStream());
            } catch (Exception e) {
                AppHelper.logError(6010, e, 6010, "WSP_AUTH_SOCKS5");
                error = e;
                code = 6010;
            }
        }
        // The handler receives the same code that is then stored in resultCode.
        if (listener != null) {
            listener.handleSocket(code, socket);
        }
        resultCode = code;
    }

    /**
     * credentials holds the user at 0, the encoded password at 1 and the plain password at 2.
     * Index 2 is filled by decoding index 1. After a successful load-balanced handshake, index 0
     * may be replaced and index 1 re-encoded. Every throwable leaves through rethrow unchanged.
     */
    public static Socket connect(String credentials[], String wspHost, int wspPort, String destHost, int destPort, String proxytype, boolean useSsl, Vector wspLoadBalancing, SocketHandler callback) {
        try {
            Socket sck = null;
            char passwd[][] = new char[1][];
            passwd[0] = null;
            // A null or empty encoded password yields an empty plain password; a failed decode
            // aborts the call.
            if (credentials[1] == null || credentials[1].length() == 0) {
                credentials[2] = "";
            } else {
                if (HlcCodec.decodeCredential(credentials[1].toCharArray(), credentials[0].toCharArray(), passwd)) {
                    credentials[2] = new String(passwd[0]);
                } else {
                    throw new Exception("HTTP Proxy, Password ?");
                }
            }
            Frame frame = null;
            // A frame that cannot be found is tolerated, and frame stays null.
            try {
                frame = WindowUtils.frameOf (null);
            } catch (Exception x) {
            }
            int port = 0;
            // wspLoadBalancing alternates host Strings and port Integers. A copy is consumed, so
            // the caller's vector keeps all its entries.
            if (wspLoadBalancing != null) {
                Vector lb = (Vector) wspLoadBalancing.clone();
                int runs = lb.size() / 2;
                do {
                    if (runs <= 0) {
                        break;
                    }
                    int rand = 0;
                    if (runs == 1) {
                        rand = 0;
                    } else {
                        rand = (int) (Math.random() * (double) runs);
                        System.out.println((new StringBuffer()).append("random=").append(rand).toString());
                    }
                    // Removing the host shifts its port to the same index, so both removals use
                    // rand * 2. Example: from [h0, p0, h1, p1, h2, p2], rand 1 takes h1 and p1 and
                    // leaves [h0, p0, h2, p2], and runs becomes 2.
                    String host = (String) lb.elementAt(rand * 2);
                    lb.removeElementAt(rand * 2);
                    port = ((Integer) lb.elementAt(rand * 2)).intValue();
                    lb.removeElementAt(rand * 2);
                    runs = lb.size() / 2;
                    // With a gateway, the candidate is reached through AppHelper.connect, with
                    // user and plain password joined by a colon. Any HOBException, whatever its
                    // code, and a null socket both move on to the next candidate. Other exceptions
                    // end the method.
                    if (wspHost != null) {
                        try {
                            sck = AppHelper.connect(wspHost, wspPort, host, port, (new StringBuffer()).append(credentials[0]).append(":").append(credentials[2]).toString(), frame);
                            if (sck != null) {
                                Registry.store("DEST_WSP_IPNAME", (new StringBuffer()).append(host).append(":").append(port).toString());
                                break;
                            }
                        } catch (Exception e) {
                            if (!(e instanceof HOBException)) throw rethrow(e);
                            HOBException x = (HOBException) e;
                            if (x.code == 6005) {
                                continue;
                            }
                        }
                        continue;
                    }
                    // Without a gateway the candidate is opened directly. An IOException is
                    // printed and the next candidate is tried.
                    try {
                        sck = AppHelper.openTracedSocket(null, host, port);
                        if (sck != null) {
                            Registry.store("DEST_WSP_IPNAME", (new StringBuffer()).append(host).append(":").append(port).toString());
                            break;
                        }
                    } catch (Exception x) {
                        if (!(x instanceof IOException)) throw rethrow(x);
                        System.out.println((new StringBuffer()).append("WSP connecTo failed: ").append(host).append(":").append(port).toString());
                    }
                } while (true);
                // Every candidate was tried without getting a socket.
                if (sck == null) {
                    throw new HOBException(6010, "no connection to WSP");
                }
                // SSL is added unless the WSP_NO_SSL registry entry is set or the socket's class
                // name already contains SSL. useSsl is not consulted on this path.
                if (Registry.lookup("WSP_NO_SSL") == null && sck.getClass().getName().indexOf("SSL") == -1) {
                    sck = AppHelper.sslConnect(sck, port, frame);
                }
                // WSP_SOCKS_SILENT is always set. host and port are added only for SOCKS with a
                // destination, which is what makes run send the SOCKS5 CONNECT.
                Hashtable settings = new Hashtable(3);
                settings.put("WSP_SOCKS_SILENT", "YES");
                if (proxytype.equals("SOCKS") && destHost != null) {
                    settings.put("host", destHost);
                    settings.put("port", new Integer(destPort));
                }
                // When callback is null, this throws HOBException on failure. With a callback the
                // handshake runs on its own thread, and the socket may be returned before it has
                // finished.
                new ProxyConnector(sck, credentials[0], credentials[2], frame, destHost, proxytype, settings, callback);
                if (callback != null) {
                    return sck;
                }
                // Reached only after a successful synchronous handshake. A user and password left
                // in settings replace the caller's, and the password is re-encoded into index 1.
                String u = (String) settings.get("WSP_SOCKS_USER");
                if (u != null) {
                    credentials[0] = u;
                }
                String p = (String) settings.get("WSP_SOCKS_PASSWORD");
                if (p != null) {
                    credentials[2] = p;
                }
                passwd[0] = null;
                System.out.println((new StringBuffer()).append("WSP-Auth succesful. select server = ").append(settings.get("WSP_SOCKS_SELECTION")).toString());
                if (HlcCodec.encodeCredential(credentials[2].toCharArray(), credentials[0].toCharArray(), passwd)) {
                    credentials[1] = new String(passwd[0]);
                }
                return sck;
            }
            // Direct route: optional gateway, optional SSL, then a SOCKS5 CONNECT for the SOCKS
            // type. A callback is told code 0, since no handshake class is used.
            if (wspHost != null) {
                sck = AppHelper.connect(wspHost, wspPort, destHost, destPort, (new StringBuffer()).append(credentials[0]).append(":").append(credentials[2]).toString(), frame);
            } else {
                sck = AppHelper.openTracedSocket(null, destHost, destPort);
            }
            if (useSsl) {
                sck = AppHelper.sslConnect(sck, destPort, frame);
            }
            if (proxytype != null && proxytype.equals("SOCKS") && destHost != null) {
                socks5Connect(destHost, destPort, sck.getOutputStream(), sck.getInputStream());
            }
            if (callback != null) {
                callback.handleSocket(0, sck);
            }
            return sck;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // SOCKS5 CONNECT by domain name, without authentication
    private static int socks5Connect(String hostname, int port, OutputStream out, InputStream in) {
        // Sends the greeting and the CONNECT request in two round trips and reads the whole reply,
        // leaving the stream at the first byte of tunnelled data.
        try {
            byte response[] = new byte[1024];
            byte cmd[] = new byte[1024];
            int ret = 0;
            // Greeting: version 5, one method offered, method 0 (no authentication). The reply is
            // read with a single read, and only its length is checked.
            cmd[0] = 5;
            cmd[1] = 1;
            cmd[2] = 0;
            out.write(cmd, 0, 3);
            out.flush();
            ret = in.read(response);
            if (ret == -1)
                throw new Exception("Sock5 disconnects");
            if (ret < 2)
                throw new Exception("Sock5 response too short");
            // Request: version 5, command 1 (connect), reserved 0, address type 3 (domain name), a
            // length byte, the name bytes, then the port big-endian. Example: an 11-byte name with
            // port 443 puts 0x01 and 0xBB at cmd[16] and cmd[17] and sends 18 bytes.
            cmd[0] = 5;
            cmd[1] = 1;
            cmd[2] = 0;
            cmd[3] = 3;
            byte name[] = hostname.getBytes();
            int namelen = name.length;
            cmd[4] = (byte) namelen;
            System.arraycopy(name, 0, cmd, 5, namelen);
            cmd[5 + namelen] = (byte) (port >> 8 & 0xff);
            cmd[6 + namelen] = (byte) (port & 0xff);
            out.write(cmd, 0, 7 + namelen);
            out.flush();
            DataInputStream dInputStream = new DataInputStream(in);
            // The reply header is read in full; byte 1 is the reply code, and 0 means success.
            dInputStream.readFully(response, 0, 4);
            if (response[1] != 0)
                throw new Exception((new StringBuffer()).append("Sock5 response Error: ").append(response[1]).toString());
            // The bound address is read and dropped by type (4 bytes for IPv4, 16 for IPv6, or a
            // length byte plus the name) so it never reaches the caller as data. readFully throws
            // EOFException if the stream ends early.
            if (response[3] == 1)
                dInputStream.readFully(response, 0, 4);
            else if (response[3] == 4)
                dInputStream.readFully(response, 0, 16);
            else if (response[3] == 3) {
                dInputStream.readFully(response, 0, 1);
                dInputStream.readFully(response, 0, response[0] & 0xff);
            } else
                throw new Exception("Sock5: wrong Address Type");
            // The two bound-port bytes end the reply.
            dInputStream.readFully(response, 0, 2);
            if (ret == -1)
                throw new Exception("Sock5 disconnects");
            if (ret < 2)
                throw new Exception("Sock5 response too short");
            else
                return response[1];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so the lazy initialisers in run can be
     * written as plain expressions.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    // passes checked exceptions through methods that do not declare them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged while the
        // compiler treats T as unchecked at call sites. The RuntimeException return type lets
        // callers write throw rethrow(e) to end a path.
        throw (T) thrown;
    }
}
