/*
 * Runs a local xrdp server for tests through two bash scripts kept as classpath resources under
 * /xrdp/, with a fresh temporary directory that both scripts receive to identify the instance.
 * start skips the test unless the JVM runs as root, reads the port the start script prints and
 * fails the test if the script exits nonzero. stop hands the same directory to the stop script.
 * startTls wraps a socket that already finished plain negotiation in TLS and swaps the new streams
 * into the SocketConnection.
 */
package hob.rdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** xrdp on 127.0.0.1, started and stopped by the test server scripts (as root). */
public final class XrdpServer {
    public final int port;
    private final File dir;

    private XrdpServer(int port, File dir) {
        this.port = port;
        this.dir = dir;
    }

    /**
     * Throws if the resource is not on the classpath, because getResource then returns null.
     */
    private static String script(String name) throws Exception {
        return new File(XrdpServer.class.getResource("/xrdp/" + name).toURI()).getPath();
    }

    /** Starts xrdp with the security layer "rdp" or "tls" on a free port. */
    public static XrdpServer start(String security) throws Exception {
        assumeTrue("the xrdp scripts run as root", "root".equals(System.getProperty("user.name")));
        File dir = Files.createTempDirectory("xrdp").toFile();
        // Passes 0 as the port argument; the script's stdout must hold nothing but the port
        // number, since it is parsed as an int below.
        Process start = new ProcessBuilder("bash", script("start-xrdp.sh"), security, "0", dir.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Stdout is read to its end before waitFor, so the script cannot stall on a full pipe.
        String out = new String(start.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
        assertEquals("start-xrdp.sh failed", 0, start.waitFor());
        return new XrdpServer(Integer.parseInt(out), dir);
    }

    public void stop() throws Exception {
        new ProcessBuilder("bash", script("stop-xrdp.sh"), dir.getPath()).inheritIO().start().waitFor();
    }

    /** Puts TLS under the connection after the negotiation chose it, trusting xrdp's own certificate. */
    public void startTls(SocketConnection sc, Socket s) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // The true flag makes closing the TLS socket close s as well.
        SSLSocket t = (SSLSocket) ctx.getSocketFactory().createSocket(s, "127.0.0.1", port, true);
        t.startHandshake();
        sc.setStreams(t, t.getInputStream(), t.getOutputStream());
    }
}
