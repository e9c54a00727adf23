package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.io.TraceWriter;
import hob.hltc.compress.KeyboardLayouts;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.FrameEncoder;
import hob.rdp.RdpSettings;
import hob.rdp.SocketConnection;
import hob.rdp.XrdpServer;
import hob.rdp.image.raster.DisplayController;
import image.raster.HostPanel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;


import org.junit.Test;

/**
 * Mouse events on the session's display panel and keys given to its encoder go to the server as
 * input PDUs (MS-RDPBCGR 2.2.8.1.1.3): the session's encoder and display controller on a
 * protocol layer connected over TLS to xrdp, the bytes sent taken from the layer's trace.
 */
public class InputEventsTest {

  /**
   * Mask and pointer flag pairs. Button 3 maps to 0x2000 and button 2 to 0x4000, not in mask
   * order.
   */
  private static final int[][] BUTTONS = {
      {InputEvent.BUTTON1_MASK, 0x1000}, {InputEvent.BUTTON3_MASK, 0x2000}, {InputEvent.BUTTON2_MASK, 0x4000}};

  private static RdpSettings2 session() {
    JwtClientBase host = new TestHost();
    return new RdpSettings2(new Hashtable(), System.getProperty("java.io.tmpdir"), null, host, "test", false);
  }

  /** A share data input PDU of one event: type 28, no compression, count 1, then the event. */
  private static byte[] pdu(int time, int type, int flags, int a, int b) {
    // Multi-byte values go out little-endian, each byte cut by the cast below: time in 4 bytes,
    // then type, flags and the two values in 2 bytes each.
    int[] v = {28, 0, 0, 0, 1, 0, 0, 0, time, time >> 8, time >> 16, time >> 24,
        type, type >> 8, flags, flags >> 8, a, a >> 8, b, b >> 8};
    byte[] out = new byte[v.length];
    for (int i = 0; i < v.length; i++)
      out[i] = (byte) v[i];
    return out;
  }

  public static boolean contains(byte[] data, byte[] part) {
    // A plain substring search, since the trace holds every PDU with its headers around the
    // events.
    outer: for (int i = 0; i + part.length <= data.length; i++) {
      for (int j = 0; j < part.length; j++)
        if (data[i + j] != part[j])
          continue outer;
      return true;
    }
    return false;
  }


  @Test(timeout = 120000)
  public void mouseAndKeysGoOutAsInputPdus() throws Exception {
    XrdpServer xrdp = XrdpServer.start("tls");
    int port = xrdp.port;
    try {
      Socket s = new Socket("127.0.0.1", port);
      s.setSoTimeout(10000);
      SocketConnection sc = new SocketConnection(s, s.getInputStream(), s.getOutputStream(), 0);
      final ByteArrayOutputStream wire = new ByteArrayOutputStream();
      TraceWriter trace = new TraceWriter(OutputStream.nullOutputStream()) {
        public void writeOut(byte[] data, int off, int len) {
          // Guarded, because the test reads the buffer while the layer writes to it.
          synchronized (wire) {
            wire.write(data, off, len);
          }
        }
      };
      ProtocolLayer layer = new ProtocolLayer(sc, trace, RdpSettings.buildRoutingCookie("test", null), null);
      assertEquals(1, layer.negotiate(1));
      xrdp.startTls(sc, s);

      // What the session window builds: the encoder of the settings and the display controller.
      FrameEncoder encoder = KeyboardLayouts.create(session());
      HostPanel panel = new HostPanel();
      layer.initialize(new RdpSettings(800, 600, 16, "127.0.0.1", null),
          new DisplayController(panel, null, null, encoder, -1, 5, 0), null, false);
      assertTrue(layer.isSessionActive());

      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 1000, 0, 300, 200, 0, false));
      byte[][] expected = new byte[11][];
      expected[0] = pdu(1000, 0x8001, 0x0800, 300, 200);
      for (int i = 0; i < BUTTONS.length; i++) {
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 1001 + 2 * i, BUTTONS[i][0], 301, 201, 1, false));
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 1002 + 2 * i, BUTTONS[i][0], 302, 202, 1, false));
        // A press adds 0x8000 to the button flag, while a release sends the button flag alone.
        expected[1 + 2 * i] = pdu(1001 + 2 * i, 0x8001, 0x8000 | BUTTONS[i][1], 301, 201);
        expected[2 + 2 * i] = pdu(1002 + 2 * i, 0x8001, BUTTONS[i][1], 302, 202);
      }
      // One notch towards the user turns the wheel by -120: 0x188 in the 9-bit rotation field.
      panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 1007, 0, 10, 20, 0, false,
          MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
      panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 1008, 0, 10, 20, 0, false,
          MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
      // Rotation 1 gives 0x388 = 0x200 | 0x188 (-120), and rotation -1 gives 0x278 = 0x200 | 0x78
      // (+120).
      expected[7] = pdu(1007, 0x8001, 0x0388, 10, 20);
      expected[8] = pdu(1008, 0x8001, 0x0278, 10, 20);
      // Keys: scan code 0x1E pressed, extended up arrow (0x148) released, a unicode character.
      encoder.recordByte(1009, 0x1E);
      encoder.clearByte(1010, 0x148);
      encoder.sendUnicodeChar(1011, '\u20ac');
      expected[9] = pdu(1009, 4, 0, 0x1E, 0);
      // The extended key goes out as scan code 0x48, with 0x100 in the flags beside the release
      // bit 0x8000.
      expected[10] = pdu(1010, 4, 0x8100, 0x48, 0);
      byte[] last = pdu(1011, 5, 0, 0x20AC, 0);

      // Polled for up to 10 s until the last event shows up in the trace, and only then is each
      // earlier event checked.
      long end = System.currentTimeMillis() + 10000;
      byte[] sent;
      do {
        Thread.sleep(20);
        synchronized (wire) {
          sent = wire.toByteArray();
        }
      } while (!contains(sent, last) && System.currentTimeMillis() < end);
      assertTrue("unicode key not sent", contains(sent, last));
      for (int i = 0; i < expected.length; i++)
        assertTrue("event " + i + " not sent", contains(sent, expected[i]));
      layer.close();
    } finally {
      xrdp.stop();
    }
  }
}
