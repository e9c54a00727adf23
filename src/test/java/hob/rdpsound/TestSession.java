package hob.rdpsound;

import hob.hltc.compress.KeyboardLayouts;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.NamedChannel;
import hob.rdp.RdpSettings;
import hob.rdp.SocketConnection;
import hob.rdp.image.raster.DisplayController;
import image.raster.HostPanel;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * A session window's connection joined as the session joins it: the session's settings, the
 * protocol layer on a socket transport, TLS from the session's SslProvider when the server picks
 * it, the RdpSettings RdpSession2 builds, and startSession on a DisplayController drawing on a
 * HostPanel. It keeps the desktop sizes, monitor layouts and status questions the session hears.
 */
class TestSession extends SessionWindow2 {
  /**
   * Desktop sizes, monitor layouts and status questions, in the order they happen.
   */
  final List<Object> heard = new ArrayList<Object>();
  final HostPanel panel = new HostPanel();
  final RdpSettings rdp;

  private TestSession(RdpSettings2 settings, SocketConnection transport, ProtocolLayer layer, RdpSettings rdp) {
    super(null, settings, transport, layer, null, null, null);
    this.rdp = rdp;
  }

  /** Connects over s with the session parameters given (name, value, ...) and the channel, if any. */
  static TestSession open(Socket s, NamedChannel channel, String... params) throws Exception {
    Hashtable map = new Hashtable();
    // Parameters come in name/value pairs. An odd count throws on the missing value.
    for (int i = 0; i < params.length; i += 2)
      map.put(params[i], params[i + 1]);
    String dir = System.getProperty("java.io.tmpdir");
    TestHost host = new TestHost();
    // The local resources, as the applet's start sets them up: there is no native library.
    host.initWebResources(null, null, new File(dir), null);
    RdpSettings2 settings = new RdpSettings2(map, dir, null, host, "test", false);
    // The 10 s limit covers only connecting. The session timeout test expects 0 once startSession
    // has run.
    s.setSoTimeout(10000);
    SocketConnection transport = new SocketConnection(s, s.getInputStream(), s.getOutputStream(), 0);
    ProtocolLayer layer = new ProtocolLayer(transport, settings.getTraceLogger(), null, null);
    // A result of 1 means the server picked TLS. The transport then carries the TLS socket's
    // streams before any settings are built.
    if (layer.negotiate(1) == 1) {
      SslProvider ssl = SslProvider.create();
      ssl.configure(settings.get("_ssl_password"), settings, true);
      Socket t = ssl.connect(null, 0, transport.getCurrentSocket(), settings.getRdpTargetNames(), settings, null, null, true);
      transport.setStreams(t, t.getInputStream(), t.getOutputStream());
    }
    // Built only after negotiation, since it takes the layer's licence state.
    RdpSettings rdp = RdpSession2.createSessionSettings(settings, layer.isLicenceComplete());
    // The channel has to be added before startSession.
    if (channel != null)
      rdp.addChannel(channel);
    TestSession session = new TestSession(settings, transport, layer, rdp);
    session.startSession(new DisplayController(session.panel, null, null, KeyboardLayouts.create(settings), -1, 5, 0), rdp);
    return session;
  }

  protected void setDesktopSize(int width, int height) {
    // Recorded before passing on, so the order in heard is the order of arrival.
    heard.add(width + "x" + height);
    super.setDesktopSize(width, height);
  }

  protected void onMonitorLayout(int[] monitors) {
    // Only recorded, not passed on to the session.
    heard.add(Arrays.toString(monitors));
  }

  public int getStatus(int type) {
    heard.add("status " + type);
    return super.getStatus(type);
  }
}
