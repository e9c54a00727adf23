/*
 * Starts an xrdp server over TLS and a load balancing service that offers two applications, writes
 * a one-entry server list file pointing at that service, and drives the load balancing wait page
 * with a profile that asks for the "editor" application. The callback's step 2 marks the choice.
 * The stored settings then build the session settings. A ProtocolLayer negotiates, xrdp starts TLS
 * and the session is initialized while a trace writer copies every traced byte. The test passes
 * when those bytes contain the client info fields with the editor command as the alternate shell
 * and no working directory.
 */
package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.io.TraceWriter;
import hob.hltc.RdpConstants;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.RdpSettings;
import hob.rdp.SocketConnection;
import hob.rdp.XrdpServer;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import lbservice.LbService;

import org.junit.Test;

/**
 * A published application profile: the load balancing wait page asks the services for the
 * application, and the command of the chosen server's entry goes to xrdp as the alternate shell of
 * the client info PDU (MS-RDPBCGR 2.2.1.11.1.1), with the entry's working directory (the services
 * give none) in place of the profile's.
 */
public class PublishedApplicationTest {


  /**
   * Naive search that returns the first offset at which part occurs in data, or -1; an empty part
   * matches at 0, even in empty data.
   */
  private static int indexOf(byte[] data, byte[] part) {
    outer: for (int i = 0; i + part.length <= data.length; i++) {
      for (int j = 0; j < part.length; j++)
        if (data[i + j] != part[j])
          continue outer;
      return i;
    }
    return -1;
  }

  @Test(timeout = 120000)
  public void publishedCommandIsTheAlternateShell() throws Exception {
    XrdpServer xrdp = XrdpServer.start("tls");
    int port = xrdp.port;
    File dir = Files.createTempDirectory("lb").toFile();
    // The same string is put in the service's application table and rebuilt below as the expected
    // UTF-16LE bytes, so changing it here changes both.
    String command = "C:\\Apps\\editor.exe";
    // The service is given the xrdp port and an application table of id, title and command rows;
    // PUBAPPNAME "editor" selects the second row.
    LbService service = new LbService("127.0.0.1", port, 100, "ALPHA",
        new String[][] {{"viewer", "Viewer", "C:\\Apps\\viewer.exe"}, {"editor", "Editor", command}});
    Frame frame = new Frame("start");
    try {
      File list = new File(dir, "servers");
      // The list file holds a header string, an entry count of 1 and one host:port entry naming
      // the service's own port.
      DataOutputStream lists = new DataOutputStream(new FileOutputStream(list));
      lists.writeUTF("[SERVERS]");
      lists.writeInt(1);
      lists.writeUTF("127.0.0.1:" + service.getPort());
      lists.close();
      Hashtable values = new Hashtable();
      values.put("CONNTYPE", "loadbalancing");
      values.put("SERVERLIST", list.getPath());
      values.put("STARTUPMODE", "pubapp");
      values.put("PUBAPPNAME", "editor");
      // This profile directory must not reach the wire; the expected bytes below carry a
      // zero-length working directory.
      values.put("WORKINGDIR", "C:\\Profile");
      JwtClientBase host = new TestHost();
      RdpSettings2 settings = new RdpSettings2(values, dir.getPath(), null, host, "test", false);

      // The wait page of the startup dialog searches and picks the server and its application.
      RdpConstants.initialize();
      LoadBalanceWaitPage page = new LoadBalanceWaitPage();
      page.attach(DialogFactory.createDialog(frame, RdpConstants.startDialogTitle).getLayout(), "Center", settings);
      // The page must load the settings before writeDefaults starts its search.
      assertTrue(page.loadSettings(settings, false, 1, 0, -1));
      final CountDownLatch chosen = new CountDownLatch(1);
      final Object monitor = new Object();
      // Only setStep does anything: reaching step 2 releases the latch; getHandler returns null
      // and the other members are no-ops.
      page.writeDefaults(new SessionCallback() {
        public int getStatus() { return 0; }
        public void setStep(int step) { if (step == 2) chosen.countDown(); }
        public void flush() {}
        public void disconnect() {}
        public void wake() {}
        public Object getMonitor() { return monitor; }
        public ChannelFactory2 getHandler() { return null; }
        public void reportError(String title, String caption, String brand, String model,
            String version, Throwable t) {}
        public void accept(Object source, Object data) {}
      }, null);
      assertTrue("no application chosen", chosen.await(30, TimeUnit.SECONDS));
      // The socket below connects to whatever IPADDRESS and IPPORT the settings hold after this
      // store.
      assertEquals(0, page.storeSettings(settings, 0));

      // What the session is built from once the connection is negotiated (RdpSession2.closeChannel).
      RdpSettings rdp = RdpSession2.createSessionSettings(settings, false);
      Socket s = new Socket(settings.get("IPADDRESS"), settings.getInt("IPPORT", 0));
      s.setSoTimeout(10000);
      SocketConnection sc = new SocketConnection(s, s.getInputStream(), s.getOutputStream(), 0);
      final ByteArrayOutputStream wire = new ByteArrayOutputStream();
      // writeOut is overridden to copy every traced byte into wire, while the wrapped stream
      // discards its output.
      TraceWriter trace = new TraceWriter(OutputStream.nullOutputStream()) {
        public void writeOut(byte[] data, int off, int len) {
          wire.write(data, off, len);
        }
      };
      ProtocolLayer layer = new ProtocolLayer(sc, trace, null, null);
      // Negotiation must finish before xrdp.startTls, and TLS must be up before initialize sends
      // the client info.
      assertEquals(1, layer.negotiate(1));
      xrdp.startTls(sc, s);
      layer.initialize(rdp, null, null, false);
      assertTrue(layer.isSessionActive());
      layer.close();

      // cbAlternateShell, cbWorkingDir, empty domain, user and password, the shell, no working dir.
      ByteArrayOutputStream info = new ByteArrayOutputStream();
      // For the 18-character command, the first byte is 36 (2 × 18). It is followed by a zero high
      // byte, cbWorkingDir 0 and six zero bytes for the three empty strings' terminators. The
      // fixed zero high byte keeps this form valid only for commands under 128 characters.
      info.write(new byte[] {(byte) (2 * command.length()), 0, 0, 0, 0, 0, 0, 0, 0, 0});
      // The two trailing NULs are the shell's terminator and the empty working directory's
      // terminator.
      info.write((command + "\0\0").getBytes(StandardCharsets.UTF_16LE));
      assertTrue("no client info with the application", indexOf(wire.toByteArray(), info.toByteArray()) >= 0);
    } finally {
      // Cleanup runs even when an assertion fails, so the frame, the service and the xrdp process
      // are all released.
      frame.dispose();
      service.close();
      xrdp.stop();
    }
  }
}
