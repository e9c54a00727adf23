/*
 * Runs a background thread that starts a session on the JSSEWIC1 handle, sends a fixed byte record
 * and a chunked message, then reads events in a loop. Events with code 8 or 16 are forwarded to
 * the JwtClientBase until stop() sets the flag and calls m_00_0001.
 */
package hob.rdpsound;

import app.io.PlatformInfo;
import app.io.ProtoOutput;

class TwamEventHandler implements Runnable {

   private JSSEWIC1 m_h;

   private final JwtClientBase m_b;

   /**
    * Set only by stop(); volatile so the event thread sees the change without locking.
    */
   private volatile boolean m_r;

   TwamEventHandler(JwtClientBase b, JSSEWIC1 h) {
      m_b = b;
      m_h = h;
      // Both fields are assigned before start(), so the new thread sees them.
      new Thread(this, "TWAM event handler").start();
   }

   @Override
   public void run() {
      JSSEWIC1 h = m_h;
      int[] ev = new int[2];
      h.m_00_0000(24, ev);
      // On Windows the thread carries on even when the result is not 2.
      if (h.m_00_0004(2, 0, ev) != 2) {
         if (!PlatformInfo.isWindows()) {
            System.err.println("Failed to start the TWAM.");
            h.m_00_0001();
            return;
         }
      }
      byte[] ipAddr = new byte[] {
         0x40, 0x1c, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x20
      };
      h.m_00_0002(ipAddr, 0, ipAddr.length);
      // byte length of the empty UTF-16 text written below
      int textLen = "".length() << 1;
      ProtoOutput out = new ProtoOutput(15+textLen);
      out.setStart(6);
      out.writeInt64LE(0L);
      out.writeByte((byte)1);
      out.writeUtf16All("");
      out.markLimit();
      int l = out.getLimit();
      out.setPosition(6);
      // send the message in chunks of at most 1597 bytes; 0x80 marks a continued chunk
      while (out.getPosition() < out.getLimit()) {
         int from = out.getPosition();
         int l2 = l - from;
         byte v = 0x45;
         if (l2 > 1597) {
            l2 = 1597;
            v |= 0x80;
         }
         int to = from + l2;
         // The length varint and the marker byte go just before the chunk, so each send covers the
         // header plus its data.
         out.unwriteVarint32(l2);
         out.prependByte(v);
         from = out.getPosition();
         h.m_00_0002(out.getBuffer(), from, to-from);
         out.setPosition(to);
      }
      int[] ev2 = new int[256];
      while (!m_r) {
         // Cleared before each read so values from an earlier event are not taken as new ones.
         ev2[1] = 0;
         ev2[2] = 0;
         ev2[3] = 0;
         h.m_00_0007(ev2);
         if (m_r) {
             break;
         }
         switch (ev2[0]) {
            case 8:
               if (ev2[1] >= 32) {
                  if (ev2[2] == 14 && ev2[9] == 0 && (ev2[8]&1) != 0) {
                     m_b.onInit();
                  }
               }
               break;
            case 16:
               // ev2[3] is the high word and ev2[2] the unsigned low word: ev2[3]=1 and ev2[2]=-1
               // give 0x1FFFFFFFF, while without the mask sign extension would set every high bit.
               m_b.onSystemEvent(ev2[1], (long)ev2[3] << 32 | ev2[2] & 0xffffffffL);
               break;
         }
      }
   }

   void stop() {
      m_r = true;
      JSSEWIC1 h = m_h;
      if (h != null) {
         h.m_00_0001();
      }
   }
}
