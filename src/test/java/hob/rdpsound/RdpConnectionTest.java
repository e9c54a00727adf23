package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.tools.TriFunction;
import hob.hltc.RdpConstants;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.SocketConnection;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;

import java.awt.Frame;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * The connection page of the startup dialog: leaving it other than for a login retry it asked for
 * itself drops the retry state a failed logon left in the settings.
 */
public class RdpConnectionTest {

  private final Frame frame = new Frame("start");

  @After
  public void dispose() {
    frame.dispose();
  }

  @Test(timeout = 60000)
  public void cancelDropsTheLoginRetryState() throws Exception {
    RdpConstants.initialize();
    WidgetFactory factory = DialogFactory.createDialog(frame, RdpConstants.startDialogTitle);
    ValueComponent root = factory.getLayout();
    Hashtable values = new Hashtable();
    // Both TLS and CredSSP are permitted, so both must come back after the reset.
    values.put("RDPSECURITYLAYER", "tls,credssp");
    JwtClientBase host = new TestHost();
    RdpSettings2 settings = new RdpSettings2(values, System.getProperty("java.io.tmpdir"),
        null, host, "test", false);
    settings.resetProtocolFlags();

    RdpConnection page = new RdpConnection();
    page.attach(root, "Center", settings);
    page.loadSettings(settings, false, 1, 0, -1);

    // what a refused CredSSP logon leaves behind
    settings.removeProtocolFlags(4);
    settings.putInt("_rdp_protocol_flags", 3);
    settings.setUnrestricted(true);
    // The error code a refused logon stores; it must be gone after leaving the page.
    settings.putInt("_credssp_loginerr", -2146893044);

    final Object monitor = new Object();
    // a session already running: the page then opens no connection of its own
    final ChannelFactory2 session = new ChannelFactory2() {
      public void begin() {}
      public void end() {}
      // Reported as active, so writeDefaults starts no connection.
      public boolean isActive() { return true; }
      public ProtocolLayer openChannel(SocketConnection c, TriFunction f) { return null; }
      public void closeChannel(ProtocolLayer p, SocketConnection c) {}
    };
    page.writeDefaults(new SessionCallback() {
      public int getStatus() { return 0; }
      public void setStep(int newStep) {}
      public void flush() {}
      public void disconnect() {}
      public void wake() {}
      public Object getMonitor() { return monitor; }
      public ChannelFactory2 getHandler() { return session; }
      public void reportError(String title, String caption, String brand, String model,
          String version, Throwable t) {}
      public void accept(Object source, Object data) {}
    }, null);
    synchronized (monitor) {
      // Leaving with step 5, which is not the page's own retry, must clear the retry state.
      assertEquals(0, page.checkStatus(settings, 5));
    }

    assertFalse(settings.isUnrestricted());
    assertNull(settings.get("_credssp_loginerr"));
    assertNull(settings.get("_rdp_protocol_flags"));
    // both permitted security layers are offered again, TLS first
    assertEquals(2, settings.pollProtocolFlag());
    assertEquals(4, settings.pollProtocolFlag());
  }
}
