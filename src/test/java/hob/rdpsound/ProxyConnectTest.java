/*
 * A one-shot Proxy thread accepts one connection, reads the request head up to the blank line and
 * answers with the given status; on a 200 it connects to the host and port from the request line
 * and relays in both directions. proxyPage turns an XML profile into settings, runs the button
 * panel page of a ComponentFactory, and waits on the shared monitor until the wizard's setStep has
 * recorded step 2 or 9 or 20 seconds have passed. The first test then runs an RdpConnection page
 * while a plain server socket reads the first 11 bytes it receives. The second test checks that a
 * refused tunnel leaves no active socket. close resets the settings, closes the proxy's listening
 * socket and disposes the frame.
 */
package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.tools.TriFunction;
import hob.hltc.RdpConstants;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.SocketConnection;
import hob.ui.ValueComponent;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * A profile naming an HTTP proxy: the startup dialog's HTTP proxy page connects to the proxy on
 * 127.0.0.1 and asks it for a tunnel to the RDP server, and the connection page then speaks RDP
 * through that tunnel; a proxy that refuses the tunnel ends the page with its error.
 */
public class ProxyConnectTest {

  /** An HTTP proxy on 127.0.0.1: answers one CONNECT with the given status and relays on 200. */
  static class Proxy extends Thread {
    final ServerSocket server;
    final String status;
    /**
     * volatile so that the test thread sees the head stored by the proxy thread.
     */
    volatile String request;

    Proxy(String status) throws Exception {
      this.status = status;
      server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      // The thread starts in the constructor, so accept is already waiting before the profile
      // naming this port is built.
      start();
    }

    public void run() {
      try (Socket s = server.accept()) {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        // Reads one byte at a time and stops right after the blank line, so the RDP bytes that
        // follow stay in the stream for relay. It also stops at end of stream.
        for (int c; !head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (c = in.read()) >= 0; )
          head.write(c);
        request = head.toString("ISO-8859-1");
        // A bare HTTP/1.0 status line with no headers, then the blank line.
        s.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n").getBytes("ISO-8859-1"));
        if (!status.startsWith("200"))
          return;
        String[] target = request.split(" ")[1].split(":");
        final Socket t = new Socket(target[0], Integer.parseInt(target[1]));
        // Server-to-client runs on a new thread and client-to-server on this one. Each relay
        // closes its target at end of stream, which lets the other direction end too.
        new Thread(() -> relay(t, s)).start();
        relay(s, t);
      } catch (Exception e) {
      }
    }

    /**
     * Copies until read returns end of stream, then closes the destination; any exception ends the
     * copy silently.
     */
    static void relay(Socket from, Socket to) {
      try {
        byte[] b = new byte[4096];
        for (int n; (n = from.getInputStream().read(b)) > 0; )
          to.getOutputStream().write(b, 0, n);
        to.close();
      } catch (Exception e) {
      }
    }
  }

  private final Frame frame = new Frame("start");
  /**
   * Each setStep value is stored boxed as an Integer, so steps.contains(2) finds it.
   */
  private final Vector steps = new Vector();
  private final Object monitor = new Object();
  private RdpSettings2 settings;
  private Proxy proxy;

  @After
  public void close() throws Exception {
    if (settings != null) settings.reset();
    if (proxy != null) proxy.server.close();
    frame.dispose();
  }

  /**
   * setStep appends under the monitor and calls notifyAll, which wakes the wait in proxyPage.
   * getMonitor hands out that same monitor, and getHandler returns the session below.
   */
  private final SessionCallback wizard = new SessionCallback() {
    public int getStatus() { return 0; }
    public void setStep(int step) { synchronized (monitor) { steps.addElement(step); monitor.notifyAll(); } }
    public void flush() {}
    public void disconnect() {}
    public void wake() {}
    public Object getMonitor() { return monitor; }
    public ChannelFactory2 getHandler() { return session; }
    public void reportError(String title, String caption, String brand, String model,
        String version, Throwable t) {}
    public void accept(Object source, Object data) {}
  };

  /** The session part the connection page opens the RDP layer with, as the session does. */
  private final ChannelFactory2 session = new ChannelFactory2() {
    public void begin() {}
    public void end() {}
    public boolean isActive() { return false; }
    // Opens the layer with no trace and no routing cookie, passing the page's function through.
    public ProtocolLayer openChannel(SocketConnection c, TriFunction f) throws java.io.IOException { return new ProtocolLayer(c, null, null, f); }
    public void closeChannel(ProtocolLayer p, SocketConnection c) {}
  };

  /** Reads the profile as the start does and runs the HTTP proxy page until it ends (2 or 9). */
  private ValueComponent proxyPage(String status, int rdpPort) throws Exception {
    // The proxy is started first because its port has to go into the profile text.
    RdpConstants.initialize();
    proxy = new Proxy(status);
    String profile = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jwt><configversion>2</configversion><connection><conntype>direct</conntype>"
        + "<ipaddress>127.0.0.1</ipaddress><ipport>" + rdpPort + "</ipport><proxies>"
        + "<proxymode>http</proxymode><proxylist><serverurl1>127.0.0.1:" + proxy.server.getLocalPort()
        + "</serverurl1></proxylist></proxies></connection></jwt>";
    Hashtable values = new Hashtable();
    // Parses the profile against the default values and copies the result into values.
    new RdpSettings(new ByteArrayInputStream(profile.getBytes("UTF-8")), RdpSettings.getDefaultValues())
        .populate(values);
    // Set after populate so that it replaces whatever the profile or the defaults gave.
    values.put("RDPSECURITYLAYER", "tls");
    JwtClientBase host = new TestHost();
    settings = new RdpSettings2(values, System.getProperty("java.io.tmpdir"), null, host, "test", false);
    settings.resetProtocolFlags();
    ValueComponent root = DialogFactory.createDialog(frame, RdpConstants.startDialogTitle).getLayout();
    RemoteSupport pages = new ComponentFactory();
    SessionController page = pages.getButtonPanel();
    // loadSettings is called once before attach and once after with other arguments, and both
    // calls must return true.
    assertTrue(page.loadSettings(settings, true, 0, 3, -1));
    page.attach(root, "North", settings);
    assertTrue(page.loadSettings(settings, false, 1, 3, -1));
    long end = System.currentTimeMillis() + 20000;
    // writeDefaults runs while the monitor is held; wait releases the monitor so that setStep can
    // run on other threads.
    synchronized (monitor) {
      page.writeDefaults(wizard, pages);
      // Rechecks after each wait of at most one second, so a missed notify costs at most a second;
      // the loop ends on step 2 or 9 or after 20 seconds.
      while (!steps.contains(2) && !steps.contains(9) && System.currentTimeMillis() < end)
        monitor.wait(1000);
    }
    return root;
  }

  @Test(timeout = 60000)
  public void rdpRequestReachesTheServerThroughTheHttpProxy() throws Exception {
    final ServerSocket rdp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    // 11 bytes cover the 4-byte TPKT header, the length indicator byte and the connection request
    // TPDU up to its fixed fields; index 5 is the TPDU code.
    final byte[] request = new byte[11];
    Thread server = new Thread(() -> {
      try (Socket s = rdp.accept()) {
        new DataInputStream(s.getInputStream()).readFully(request);
      } catch (Exception e) {
      }
    });
    server.start();
    try {
      ValueComponent root = proxyPage("200 Connection established", rdp.getLocalPort());
      assertTrue(steps.toString(), steps.contains(2));
      assertTrue(proxy.request.startsWith("CONNECT 127.0.0.1:" + rdp.getLocalPort() + " HTTP/1.0\r\n"));

      RdpConnection connect = new RdpConnection();
      connect.attach(root, "Center", settings);
      assertTrue(connect.loadSettings(settings, false, 1, 10, -1));
      // Held for the same reason as in proxyPage, because the page may wait on or notify the
      // wizard's monitor.
      synchronized (monitor) {
        connect.writeDefaults(wizard, new ComponentFactory());
      }
      // If the server has not read all 11 bytes within 10 seconds, request stays zero and the
      // assertions below fail.
      server.join(10000);
      // the connection page's X.224 connection request: TPKT version 3, then the CR TPDU
      assertEquals(3, request[0]);
      assertEquals((byte) 0xE0, request[5]);
    } finally {
      rdp.close();
    }
  }

  @Test(timeout = 60000)
  public void refusedTunnelEndsThePageWithItsError() throws Exception {
    // Nothing listens on 3389 here, but the proxy refuses before connecting anywhere.
    proxyPage("403 Forbidden", 3389);
    assertTrue(steps.toString(), steps.contains(9));
    assertFalse(steps.contains(2));
    // After the refusal the settings' WSP client must hold no active socket.
    assertNull(settings.getWspClient().getActiveSocket());
  }
}
