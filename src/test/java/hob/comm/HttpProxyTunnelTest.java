/*
 * Drives HttpProxyTunnel.openTunnel against a scripted proxy on a loopback socket, through Basic
 * and NTLM authentication. Peer answers each request head with the reply its Answer gives and
 * records the requests. tunnel calls openTunnel twice on one connection, as a first result of 2
 * asks for, and returns both results. HttpProxyTunnel keeps its authentication progress in static
 * fields, so each test resets them before and after it runs.
 */
package hob.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpProxyTunnelTest {

    /** A proxy peer on 127.0.0.1 that answers each request of one connection with the next reply. */
    static class Peer extends Thread {
        final ServerSocket server;
        final List<String> requests = new ArrayList<String>();
        final Answer answer;
        Throwable failure;

        interface Answer {
            String reply(int index, String request) throws Exception;
        }

        Peer(Answer answer) throws Exception {
            this.answer = answer;
            // Bound before the thread starts, so a client can connect to its port as soon as the
            // constructor returns.
            server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            start();
        }

        public void run() {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                for (int i = 0; ; i++) {
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    int c;
                    // Reads one byte at a time up to the blank line that ends the head; request
                    // bodies are not read.
                    while ((c = in.read()) >= 0) {
                        head.write(c);
                        // ISO-8859-1 maps each byte to one char, so the string matches the bytes
                        // one to one.
                        if (head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                            break;
                    }
                    // End of stream, as when the client closes, ends the thread without a failure.
                    if (c < 0)
                        return;
                    String request = head.toString("ISO-8859-1");
                    requests.add(request);
                    out.write(answer.reply(i, request).getBytes("ISO-8859-1"));
                    out.flush();
                }
            } catch (Throwable t) {
                // Kept for tunnel, which rethrows it after joining.
                failure = t;
            }
        }
    }

    static int[] tunnel(Peer peer, String credentials) throws Exception {
        Socket s = new Socket("127.0.0.1", peer.server.getLocalPort());
        // HOST is the CONNECT target and UP holds user:password; CN and DN are passed along in the
        // same table.
        Hashtable args = new Hashtable();
        args.put("HOST", "rdp.test:3389");
        args.put("UP", credentials);
        args.put("CN", "ws1");
        args.put("DN", "dom");
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // as the connection code does: a result of 2 asks for another call on the open connection
        int first = new HttpProxyTunnel().openTunnel(in, out, args).intValue();
        int second = new HttpProxyTunnel().openTunnel(in, out, args).intValue();
        s.close();
        // requests and failure are read only after the join, which makes the peer thread's writes
        // visible here.
        peer.join(5000);
        if (peer.failure != null)
            throw new AssertionError(peer.failure);
        return new int[] {first, second};
    }

    static String header(String request, String name) {
        // Matches a header by exact name followed by ": ", so the lookup is case-sensitive; gives
        // null when absent.
        for (String line : request.split("\r\n"))
            if (line.startsWith(name + ": "))
                return line.substring(name.length() + 2);
        return null;
    }

    @Before
    @After
    public void resetSharedState() {
        // These static fields carry state from one openTunnel call to the next and would otherwise
        // carry over between tests.
        HttpProxyTunnel.authState = 0;
        HttpProxyTunnel.authType = 0;
        HttpProxyTunnel.cachedCredentials = null;
    }

    @Test
    public void connectWithBasicCredentialsAfter407() throws Exception {
        // Without Proxy-Authorization the peer asks for Basic credentials and sends a 5-byte body,
        // which the tunnel has to consume before the next reply is read.
        Peer peer = new Peer((i, request) -> header(request, "Proxy-Authorization") == null
            ? "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"t\"\r\n"
                + "Content-Length: 5\r\n\r\ndenie"
            : "HTTP/1.1 200 Connection established\r\n\r\n");
        assertArrayEquals(new int[] {2, 0}, tunnel(peer, "user:pass"));
        assertEquals(2, peer.requests.size());
        assertTrue(peer.requests.get(0).startsWith("CONNECT rdp.test:3389 HTTP/1.0\r\n"));
        // dXNlcjpwYXNz is the Base64 form of "user:pass".
        assertEquals("Basic dXNlcjpwYXNz", header(peer.requests.get(1), "Proxy-Authorization"));
    }

    /** A status line without headers, shorter than the 20 characters read for the status. */
    @Test
    public void minimalRepliesWithoutHeaders() throws Exception {
        // "HTTP/1.0 200 OK\r\n\r\n" has 19 characters; the test expects 0 from both calls.
        assertArrayEquals(new int[] {0, 0}, tunnel(new Peer((i, request) -> "HTTP/1.0 200 OK\r\n\r\n"), "user:pass"));
        // A 407 with neither Content-Length nor body still has to give 2 and then 0.
        Peer peer = new Peer((i, request) -> header(request, "Proxy-Authorization") == null
            ? "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"t\"\r\n\r\n"
            : "HTTP/1.1 200 OK\r\n\r\n");
        assertArrayEquals(new int[] {2, 0}, tunnel(peer, "user:pass"));
    }

    static int le16(byte[] b, int pos) {
        // Little-endian 16-bit value, the form NTLM uses for security buffer lengths and offsets.
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
    }

    @Test
    public void connectWithNtlmCredentialsAfter407() throws Exception {
        // challenge (type 2) with target name "Domain" and the MS-NLMP example server challenge
        byte[] challenge = new byte[60];
        // Type 2 layout: signature, message type at 8, target name length and capacity 12 at 12
        // and 14 with offset 48 at 16, flags from 20, server challenge at 24, and the UTF-16LE
        // target name at 48.
        System.arraycopy("NTLMSSP\0".getBytes("ISO-8859-1"), 0, challenge, 0, 8);
        challenge[8] = 2;
        challenge[12] = 12;
        challenge[14] = 12;
        challenge[16] = 48;
        challenge[20] = 0x05;
        challenge[21] = (byte) 0x82;
        byte[] server = ComputeNTLMTest.unhex("0123456789abcdef");
        System.arraycopy(server, 0, challenge, 24, 8);
        System.arraycopy("Domain".getBytes("UTF-16LE"), 0, challenge, 48, 12);
        String type2 = Base64.getEncoder().encodeToString(challenge);

        Peer peer = new Peer((i, request) -> {
            String auth = header(request, "Proxy-Authorization");
            if (auth == null)
                return "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM\r\n"
                    + "Content-Length: 0\r\n\r\n";
            // Strips "NTLM " and decodes the message; byte 8 is its type, 1 for the negotiate
            // message.
            byte[] msg = Base64.getDecoder().decode(auth.substring(5));
            if (msg[8] == 1)
                return "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM "
                    + type2 + "\r\nContent-Length: 0\r\n\r\n";
            // Any other message, here the type 3 authenticate message, is accepted.
            return "HTTP/1.1 200 Connection established\r\n\r\n";
        });
        assertArrayEquals(new int[] {2, 0}, tunnel(peer, "User:Password"));
        // Three requests: one without credentials, the negotiate message and the authenticate
        // message.
        assertEquals(3, peer.requests.size());

        byte[] type3 = Base64.getDecoder().decode(header(peer.requests.get(2), "Proxy-Authorization").substring(5));
        assertEquals(3, type3[8]);
        // NT response length and offset sit at 20 and 24; with password "Password" and the same
        // challenge the response has to equal the NTLMv1 value from ComputeNTLMTest.
        int ntOffset = le16(type3, 24);
        assertArrayEquals(ComputeNTLMTest.unhex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"),
            java.util.Arrays.copyOfRange(type3, ntOffset, ntOffset + le16(type3, 20)));
        // The domain sent is the challenge's target name in upper case, not the DN argument "dom".
        int domainOffset = le16(type3, 32);
        assertEquals("DOMAIN", new String(type3, domainOffset, le16(type3, 28), "UTF-16LE"));
        // The user name sent is the part of UP before the colon.
        int userOffset = le16(type3, 40);
        assertEquals("User", new String(type3, userOffset, le16(type3, 36), "UTF-16LE"));
    }
}
