package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.tools.TriFunction;
import hob.hltc.RdpConstants;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.SocketConnection;
import hob.ui.ValueComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import wspgateway.WspGateway;

/**
 * A wspsocks connection through the stand-in gateway: the startup dialog's gateway page logs in
 * and selects the server, then the connection page speaks RDP to the target through the relay.
 */
public class WspGatewayTest {
  private final Frame frame = new Frame("start");
  private final WspGateway gateway = new WspGateway();
  private final LinkedBlockingQueue<Integer> steps = new LinkedBlockingQueue<Integer>();
  private final Object monitor = new Object();
  private ServerSocket target;
  private ValueComponent root;
  private RdpSettings2 settings;
  private WspSocksPage page;

  private final SessionCallback callback = new SessionCallback() {
    public int getStatus() { return 0; }
    public void setStep(int step) { steps.add(step); }
    public void flush() { steps.add(-1); } // the page waits for the user
    public void disconnect() {}
    public void wake() {}
    public Object getMonitor() { return monitor; }
    public ChannelFactory2 getHandler() {
      return new ChannelFactory2() {
        public void begin() {}
        public void end() {}
        public boolean isActive() { return false; }
        public ProtocolLayer openChannel(SocketConnection c, TriFunction f) throws java.io.IOException { return new ProtocolLayer(c, null, null, f); }
        public void closeChannel(ProtocolLayer p, SocketConnection c) {}
      };
    }
    public void reportError(String title, String caption, String brand, String model, String version, Throwable t) {}
    public void accept(Object source, Object data) {}
  };

  @Before
  public void start() throws Exception {
    RdpConstants.initialize();
    root = DialogFactory.createDialog(frame, RdpConstants.startDialogTitle).getLayout();
    // A free loopback port with a backlog of 1; the 20 s timeout makes accept() fail the test
    // instead of hanging it when no relayed connection arrives.
    target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    target.setSoTimeout(20000);
    gateway.addUser("alice", "secret");
    // The server entry points at this listener's own port, so the connection relayed for "desk"
    // lands in target.accept().
    gateway.addServer("desk", "127.0.0.1", target.getLocalPort(), 10);
  }

  @After
  public void stop() throws Exception {
    gateway.close();
    target.close();
    frame.dispose();
  }

  /** Runs the gateway page as the startup dialog does; returns its last step: 2 done, 9 failed. */
  private int login(String password) throws Exception {
    connect(password, "desk");
    return await(2, 9);
  }

  /** Starts the gateway page's connect, with the server given or to be picked from the list. */
  private void connect(String password, String selection) throws Exception {
    Hashtable values = new Hashtable();
    values.put("CONNTYPE", "wspsocks");
    // The value gateway.start() returns is the port of the only gateway list entry.
    values.put("WSPLIST", "127.0.0.1:" + gateway.start());
    values.put("SSLDUMMY", "yes");
    values.put("WSP_USERID", "alice");
    values.put("WSP_PASSWORD", password);
    // Without WSP_SELECTION the server must be picked from the list after login.
    if (selection != null)
      values.put("WSP_SELECTION", selection);
    // the plain RDP service, TLS from end to end: over the default service only standard RDP
    // security is offered, and its RDPSECURITYLAYER name is a hidden string
    values.put("WSPOLD", "yes");
    values.put("RDPSECURITYLAYER", "tls");
    JwtClientBase host = new TestHost();
    settings = new RdpSettings2(values, System.getProperty("java.io.tmpdir"), null, host, "test", false);
    settings.resetProtocolFlags();
    page = new WspSocksPage();
    page.attach(root, "Center", settings);
    page.loadSettings(settings, false, 1, 0, 0);
    // under the monitor, as the wizard runs a step: the connect thread's callbacks wait for it
    synchronized (monitor) {
      page.writeDefaults(callback, new ComponentFactory());
    }
  }

  /** Waits for the first of the given steps (-1: the page waits for the user). */
  private int await(int... wanted) throws Exception {
    // Steps not asked for are skipped; poll gives null after 20 s with no step, which ends the
    // loop.
    for (Integer step; (step = steps.poll(20, TimeUnit.SECONDS)) != null; )
      for (int w : wanted)
        if (step == w)
          return step;
    // A value matching no expected step, so a timeout fails the assertEquals.
    return -100;
  }

  /** Next, as the wizard presses it: under its monitor. */
  private void next() {
    synchronized (monitor) {
      page.storeSettings(settings, 1);
    }
  }

  @Test(timeout = 60000)
  public void rdpReachesTheTargetThroughTheGateway() throws Exception {
    // The gateway page must reach step 2 before the connection page can use the settings.
    assertEquals(2, login("secret"));
    final RdpConnection page = new RdpConnection();
    page.attach(root, "Center", settings);
    page.loadSettings(settings, false, 1, 0, -1);
    Thread connect = new Thread() {
      public void run() {
        page.writeDefaults(callback, new ComponentFactory());
      }
    };
    // The connect thread may still be blocked when the test ends; as a daemon it cannot keep the
    // JVM running.
    connect.setDaemon(true);
    connect.start();
    // Blocks until the relayed RDP connection arrives, at most 20 s.
    Socket server = target.accept();
    server.setSoTimeout(20000);
    // the X.224 connection request in its TPKT header
    byte[] head = new byte[6];
    new DataInputStream(server.getInputStream()).readFully(head);
    // TPKT version 3 first; byte 5 is the X.224 code, whose high nibble 0xE marks a connection
    // request.
    assertEquals(3, head[0]);
    assertEquals(0xE0, head[5] & 0xF0);
    // Seeing the request is enough; closing ends the exchange for the connect thread.
    server.close();
  }

  /** A wrong password brings the login page back, each time; the right one leads on to the server list. */
  @Test(timeout = 60000)
  public void wrongPasswordIsAskedForAgain() throws Exception {
    // "guess" is wrong too, so the loop below sees the login page twice before the right password.
    connect("guess", null);
    for (String password : new String[] { "wrong", "secret" }) {
      // Each pass waits for the page to stop for the user before typing; 9 ends the wait early on
      // failure.
      assertEquals(-1, await(-1, 9));
      // the login page's password field, after the connect page's input and the user field
      all(frame, TextField.class).get(2).setText(password);
      next();
    }
    // Step 7 must come before the server list is read.
    assertEquals(7, await(7, 9));
    List servers = all(frame, List.class).get(0);
    assertEquals("desk", servers.getItem(0));
    servers.select(0);
    next();
    assertEquals(2, await(2, 9));
  }

  /** The connect thread's log into the shown page can't lock up with the event thread's layout of it. */
  @Test(timeout = 60000)
  public void logDoesNotDeadlockTheShownPage() throws Exception {
    assertEquals(2, login("secret"));
    frame.setSize(480, 320);
    frame.setVisible(true);
    final TextArea log = all(frame, TextArea.class).get(0);
    Thread connect = new Thread() {
      public void run() {
        // Many lines give the event thread many chances to lay out the area while it is written.
        for (int i = 0; i < 300; i++)
          page.log("line " + i);
      }
    };
    connect.start();
    // Lays out on the event thread for as long as the writer runs; a deadlock between them hangs
    // here until the 60 s timeout fails the test.
    while (connect.isAlive())
      EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          log.invalidate();
          frame.validate();
        }
      });
    connect.join();
  }

  /**
   * Depth first in component order, so the get(index) calls above depend on the order the pages
   * add their fields.
   */
  private static <T> ArrayList<T> all(Container c, Class<T> type) {
    ArrayList<T> found = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Container)
        found.addAll(all((Container) child, type));
    }
    return found;
  }
}
