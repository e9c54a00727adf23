package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hob.rdp.ProtocolDisconnect;
import hob.rdp.TestPeer;
import hob.rdp.XrdpConnectionTest;
import hob.rdp.XrdpServer;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * The connection job through the session's own joining: against xrdp over TLS up to a drawn
 * login screen and the session's end; against the server in the test for what xrdp doesn't send
 * (a reactivation with another desktop, a monitor layout, a logon error, a denied close request),
 * and for the session's timeout and suspend reaching the connection.
 */
public class SessionConnectionTest {

  @Test(timeout = 120000)
  public void drawsTheLoginScreenAndEndsTheChannels() throws Exception {
    XrdpServer xrdp = XrdpServer.start("tls");
    try {
      XrdpConnectionTest.Clipboard clipboard = new XrdpConnectionTest.Clipboard();
      TestSession session = TestSession.open(new Socket("127.0.0.1", xrdp.port), clipboard);
      assertEquals("TLS", session.getSettings().getExtraInfo());
      assertEquals(Arrays.asList("800x600"), session.heard);
      int[] pixels = (int[]) session.getProtocol().getDisplay().getCursor();
      // Reads one PDU at a time, at most 500, until the surface shows more than one colour. The
      // cap lets a server that draws nothing fail the assertion before the timeout.
      for (int i = 0; i < 500 && XrdpConnectionTest.uniform(pixels); i++)
        session.getProtocol().processOne();
      assertFalse("the surface is all one colour", XrdpConnectionTest.uniform(pixels));
      assertFalse(clipboard.ended);

      session.disconnect();
      assertTrue("the channel was not ended", clipboard.ended);
      // After disconnect the socket is closed, so reading again has to throw.
      try {
        session.getProtocol().processOne();
        fail("the connection is still open");
      } catch (IOException expected) {
      }
    } finally {
      xrdp.stop();
    }
  }

  @Test(timeout = 20000)
  public void serverEventsTimeoutSuspendAndCloseReachTheSession() throws Exception {
    TestPeer peer = new TestPeer();
    try {
      // A Monitor Layout PDU: two monitors side by side, the first primary.
      ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putInt(2);
      // Five ints per monitor: left, top, right, bottom and the primary flag. That is 4 + 2 * 20 =
      // 44 bytes.
      for (int m : new int[] {0, 0, 1023, 767, 1, 1024, 0, 2047, 767, 0})
        b.putInt(m);
      byte[] layout = TestPeer.shareData(55, b.array());
      // The logon errors info of a Save Session Info PDU: a bad password.
      byte[] logonError = TestPeer.shareData(38, ByteBuffer.allocate(4 + 2 + 4 + 4 + 8 + 570).order(ByteOrder.LITTLE_ENDIAN)
          .putInt(3).putShort((short) 18).putInt(2).putInt(8).putInt(-2).putInt(0).array());
      // The layout is sent twice: the first copy is read directly, and the second is the one the
      // suspended reader gets after resuming.
      peer.serve(TestPeer.deactivateAll(), TestPeer.demandActive(1024, 768, 16), layout, layout, logonError);
      Socket s = peer.connect();
      TestSession session = TestSession.open(s, null, "COLORDEPTH", "16", "ADJUSTMENTOPTIONS", "+VERIFYLOGIN");
      // The time for connecting is over: the session waits for the server without a limit.
      assertEquals(0, s.getSoTimeout());
      // Deactivate All, Demand Active and the first layout.
      for (int i = 0; i < 3; i++)
        session.getProtocol().processOne();
      String monitors = "[0, 0, 1023, 767, 1, 1024, 0, 2047, 767, 0]";
      assertEquals(Arrays.asList("800x600", "1024x768", monitors), session.heard);
      assertEquals("the display before still takes the input", 1, session.panel.getMouseListeners().length);

      // A suspended session reads nothing until it is resumed.
      session.toggleSuspend();
      Thread reader = new Thread(() -> {
        try {
          session.getProtocol().processOne();
        } catch (Exception x) {
        }
      });
      reader.start();
      // Gives the reader time to take a PDU if suspending did not hold it.
      Thread.sleep(300);
      assertEquals(3, session.heard.size());
      session.toggleSuspend();
      reader.join();
      assertEquals(monitors, session.heard.get(3));

      // Verifying the logon, the session ends on a bad password and keeps the error for its login.
      try {
        session.getProtocol().processOne();
        fail("the session went on after a bad password");
      } catch (ProtocolDisconnect expected) {
      }
      assertEquals(0x8009030C, session.getSettings().getInt("_credssp_loginerr", 0));
      session.disconnect();

      // The close request asks the server to end the session; allowed to close, the session ends
      // normally although the server denies it.
      FutureTask<byte[][]> served = peer.serve(TestPeer.shareData(37, new byte[0]));
      TestSession closing = TestSession.open(peer.connect(), null);
      // Waits until the peer has sent its PDU before the close request.
      served.get();
      closing.setCloseAllowed(false);
      // The client's close request has to reach the peer before the reply is read.
      peer.awaitShareData(36);
      try {
        closing.getProtocol().processOne();
        fail("the session went on after the close request");
      } catch (ProtocolDisconnect expected) {
        // Code 0 is a normal end.
        assertEquals(0, expected.getCode());
      }
      // The status question is asked exactly once.
      assertEquals(Arrays.asList("800x600", "status 1"), closing.heard);
      closing.disconnect();
    } finally {
      peer.close();
    }
  }
}
