/*
 * Connects the real protocol stack to a TLS xrdp server with a color depth, a bitmap cache size
 * and a connection type in its settings. It captures every byte the ProtocolLayer writes through
 * its trace writer, then searches the capture for the expected Client Core Data and bitmap cache
 * capability fragments. The server is stopped in finally, even when a check fails.
 */
package hob.rdpsound;

import static org.junit.Assert.assertTrue;

import app.io.TraceWriter;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.RdpSettings;
import hob.rdp.SocketConnection;
import hob.rdp.XrdpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The session's settings as the connection announces them: a bitmap cache size (CACHE0SIZE) in the
 * bitmap cache capability set, the connection type (RDPNETWORKCONNTYPE) in Client Core Data.
 */
public class CacheSettingsTest {

  @Test(timeout = 120000)
  public void cacheSizeAndConnectionTypeAreAnnounced() throws Exception {
    XrdpServer xrdp = XrdpServer.start("tls");
    try {
      Hashtable values = new Hashtable();
      values.put("COLORDEPTH", "16");
      values.put("CACHE0SIZE", "1234");
      values.put("RDPNETWORKCONNTYPE", "6");
      RdpSettings2 settings = new RdpSettings2(values, Files.createTempDirectory("cache").toString(), null,
          new TestHost(), "test", false);
      RdpSettings rdp = RdpSession2.createSessionSettings(settings, false);
      Socket s = new Socket("127.0.0.1", xrdp.port);
      s.setSoTimeout(10000);
      SocketConnection sc = new SocketConnection(s, s.getInputStream(), s.getOutputStream(), 0);
      final ByteArrayOutputStream wire = new ByteArrayOutputStream();
      // Only writeOut is overridden, appending each traced block to wire; everything written to
      // the underlying null stream is discarded.
      ProtocolLayer layer = new ProtocolLayer(sc, new TraceWriter(OutputStream.nullOutputStream()) {
        public void writeOut(byte[] data, int off, int len) {
          wire.write(data, off, len);
        }
      }, null, null);
      // Negotiation runs in plain text, then the socket is upgraded before initialize, so the
      // remaining connection sequence travels over TLS.
      layer.negotiate(1);
      xrdp.startTls(sc, s);
      layer.initialize(rdp, null, null, false);
      assertTrue(layer.isSessionActive());
      layer.close();

      // earlyCapabilityFlags with RNS_UD_CS_VALID_CONNECTION_TYPE, clientDigProductId, connectionType
      byte[] core = new byte[2 + 64 + 2];
      // Offset 0 is the low byte of earlyCapabilityFlags; the 64 zero bytes after the flags stand
      // for the product id, then connectionType 6 at offset 66 and a zero pad byte at 67.
      core[0] = 0x21;
      core[66] = 6;
      assertTrue("no connection type", InputEventsTest.contains(wire.toByteArray(), core));
      // TS_BITMAPCACHE_CAPABILITYSET: 1234 entries of cache 0, cells of 256 pixels of 2 bytes
      byte[] cache = new byte[4 + 24 + 4];
      // Layout: capability type 4 and length 40 as 16-bit little-endian values, 24 zero bytes,
      // then Cache0Entries 1234 as 0xD2 0x04 at offsets 28 and 29, and the cell size 256 × 2 = 512
      // = 0x0200, whose high byte 2 sits at offset 31.
      cache[0] = 4;
      cache[2] = 40;
      cache[28] = (byte) 1234;
      cache[29] = 1234 >> 8;
      cache[31] = 2;
      assertTrue("no bitmap cache size", InputEventsTest.contains(wire.toByteArray(), cache));
    } finally {
      xrdp.stop();
    }
  }
}
