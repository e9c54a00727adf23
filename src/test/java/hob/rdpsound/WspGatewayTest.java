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
import java.awt.Frame;
import java.awt.TextComponent;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

  private final SessionCallback callback = new SessionCallback() {
    public int getStatus() { return 0; }
    public void setStep(int step) { steps.add(step); }
    public void flush() {}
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
    target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    target.setSoTimeout(20000);
    gateway.addUser("alice", "secret");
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
    Hashtable values = new Hashtable();
    values.put("CONNTYPE", "wspsocks");
    values.put("WSPLIST", "127.0.0.1:" + gateway.start());
    values.put("SSLDUMMY", "yes");
    values.put("WSP_USERID", "alice");
    values.put("WSP_PASSWORD", password);
    values.put("WSP_SELECTION", "desk");
    // the plain RDP service, TLS from end to end: over the default service only standard RDP
    // security is offered, and its RDPSECURITYLAYER name is a hidden string
    values.put("WSPOLD", "yes");
    values.put("RDPSECURITYLAYER", "tls");
    JwtClientBase host = new TestHost();
    settings = new RdpSettings2(values, System.getProperty("java.io.tmpdir"), null, host, "test", false);
    settings.resetProtocolFlags();
    WspSocksPage page = new WspSocksPage();
    page.attach(root, "Center", settings);
    page.loadSettings(settings, false, 1, 0, 0);
    page.writeDefaults(callback, new ComponentFactory());
    for (Integer step; (step = steps.poll(20, TimeUnit.SECONDS)) != null; )
      if (step == 2 || step == 9)
        return step;
    return -1;
  }

  @Test(timeout = 60000)
  public void rdpReachesTheTargetThroughTheGateway() throws Exception {
    assertEquals(2, login("secret"));
    final RdpConnection page = new RdpConnection();
    page.attach(root, "Center", settings);
    page.loadSettings(settings, false, 1, 0, -1);
    Thread connect = new Thread() {
      public void run() {
        page.writeDefaults(callback, new ComponentFactory());
      }
    };
    connect.setDaemon(true);
    connect.start();
    Socket server = target.accept();
    server.setSoTimeout(20000);
    // the X.224 connection request in its TPKT header
    byte[] head = new byte[6];
    new DataInputStream(server.getInputStream()).readFully(head);
    assertEquals(3, head[0]);
    assertEquals(0xE0, head[5] & 0xF0);
    server.close();
  }

  /** A password the gateway refuses ends the page with the client's access-denied error. */
  @Test(timeout = 60000)
  public void wrongPasswordIsRefused() throws Exception {
    assertEquals(9, login("guess"));
    assertTrue(text(frame), text(frame).indexOf("Access denied by SOCKS proxy.") >= 0);
  }

  private static String text(Container c) {
    StringBuffer b = new StringBuffer();
    for (Component child : c.getComponents()) {
      if (child instanceof TextComponent)
        b.append(((TextComponent) child).getText()).append('\n');
      if (child instanceof Container)
        b.append(text((Container) child));
    }
    return b.toString();
  }
}
