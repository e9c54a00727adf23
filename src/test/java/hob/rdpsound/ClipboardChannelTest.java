package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.io.ChunkBuffer;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.PixelGrabber;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** Needs a display (xvfb-run): the formats are placed on the system clipboard. */
public class ClipboardChannelTest {

    /**
     * Each PDU the channel writes is recorded instead of sent, as a little-endian buffer at
     * position 0.
     */
    static class Channel extends ClipboardChannel {
        final Vector<ByteBuffer> sent = new Vector<ByteBuffer>();
        final RdpSettings2 settings;

        Channel() {
            // the Java clipboard, as where the native clipboard library is missing
            this(new RdpSettings2(new Hashtable(Collections.singletonMap("NATIVECLIPBOARD", "yes")), "/tmp", null, new TestHost(), "test", false));
        }

        Channel(RdpSettings2 settings) {
            super(true, settings);
            this.settings = settings;
        }

        public void writeWithFlags(byte[] data, int offset, int length, int flags) {
            // Copying the bytes keeps the recorded PDU fixed, whatever later happens to the
            // caller's array.
            sent.add(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset + length)).order(ByteOrder.LITTLE_ENDIAN));
        }

        /**
         * Only the bytes up to the buffer's position are fed in, so it must be passed as written,
         * not flipped.
         */
        void receive(ByteBuffer pdu) {
            ChunkBuffer chunk = new ChunkBuffer(ChunkBuffer.nullSink, Integer.MAX_VALUE);
            chunk.enqueue(pdu.array(), 0, pdu.position(), 0);
            chunk.finish();
            processBuffer(chunk, true);
        }
    }

    /**
     * Returns an 8-byte header of type, flags and length, positioned after the header. The caller
     * appends exactly dataLen bytes, because tests compare the whole array. For example, pdu(4, 0,
     * 4).putInt(13) is 12 bytes.
     */
    static ByteBuffer pdu(int msgType, int msgFlags, int dataLen) {
        return ByteBuffer.allocate(8 + dataLen).order(ByteOrder.LITTLE_ENDIAN).putShort((short) msgType).putShort((short) msgFlags).putInt(dataLen);
    }

    /**
     * Polls every 10 ms and fails after 10 s.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    /** Monitor Ready without a server Clipboard Capabilities PDU: the client's capabilities, then its Format List in short ASCII names. */
    @Test
    public void monitorReadyIsAnsweredWithCapabilitiesAndFormatList() throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("start"), null);
        final Channel channel = new Channel();
        channel.onStatus("");
        channel.receive(pdu(1, 0, 0));
        // one CB_CAPSTYPE_GENERAL set of 12 bytes: CB_CAPS_VERSION_2, CB_USE_LONG_FORMAT_NAMES | CB_FILECLIP_NO_FILE_PATHS
        assertArrayEquals(pdu(7, 0, 16).putInt(1).putShort((short) 1).putShort((short) 12).putInt(2).putInt(10).array(), channel.sent.firstElement().array());
        // 16 bytes of data: a count of 1 with 2 pad bytes, then the 12-byte set.
        await(() -> channel.sent.size() > 1);
        ByteBuffer list = channel.sent.elementAt(1);
        assertEquals(2, list.getShort());
        assertEquals(4, list.getShort()); // CB_ASCII_NAMES
        assertEquals(list.getInt(), list.remaining());
        // Each short name entry is a 4-byte format id plus a 32-byte name.
        assertEquals(0, list.remaining() % 36);
        assertEquals(13, list.getInt());
        // Offset 12 is the 8-byte header plus the first id. CF_UNICODETEXT goes with an empty
        // name.
        assertArrayEquals(new byte[32], Arrays.copyOfRange(list.array(), 12, 44));
    }

    /** With long names agreed, text copied locally over the server's list is announced when the session window gains focus, then served on request. */
    @Test
    public void localTextIsAnnouncedAndServed() throws Exception {
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        final AtomicBoolean started = new AtomicBoolean();
        clipboard.setContents(new StringSelection("start"), (c, t) -> started.set(true));
        final Channel channel = new Channel();
        channel.settings.setHandler(channel);
        // The server's set carries only the long format names flag, so the client must use long
        // names from here on.
        channel.receive(pdu(7, 0, 16).putInt(1).putShort((short) 1).putShort((short) 12).putInt(2).putInt(2));
        channel.receive(pdu(1, 0, 0));
        await(() -> channel.sent.size() > 1);
        // The server acknowledges the client's list, then sends its own: id 13 with an empty
        // UTF-16 name, 6 bytes.
        channel.receive(pdu(3, 1, 0));
        channel.receive(pdu(2, 0, 6).putInt(13).putShort((short) 0));
        await(started::get); // the server's list took the local clipboard
        clipboard.setContents(new StringSelection("one\ntwo"), null);
        // The channel stops offering text once the local clipboard holds text of its own.
        await(() -> !channel.isDataFlavorSupported(DataFlavor.stringFlavor));
        new SessionWindow(null, channel.settings, null, null, null).accept("FocusGained", null);
        await(() -> channel.sent.size() > 3);
        // 3 entries of 6 bytes: ids 13, 1 and 7, each with an empty UTF-16 name.
        assertArrayEquals(pdu(2, 0, 18).putInt(13).putShort((short) 0).putInt(1).putShort((short) 0).putInt(7).putShort((short) 0).array(), channel.sent.elementAt(3).array());
        channel.receive(pdu(4, 0, 4).putInt(13));
        await(() -> channel.sent.size() > 4);
        // The line feed becomes CR LF and a terminator is added: 9 UTF-16 characters, 18 bytes.
        assertArrayEquals(pdu(5, 1, 18).put("one\r\ntwo\0".getBytes("UTF-16LE")).array(), channel.sent.elementAt(4).array());
        channel.receive(pdu(4, 0, 4).putInt(8)); // CF_DIB: not on the local clipboard
        await(() -> channel.sent.size() > 5);
        // A failed response, flags 2, carries no data.
        assertArrayEquals(pdu(5, 2, 0).array(), channel.sent.elementAt(5).array());
    }

    @Test
    public void serverFormatListIsDecodedAndAnswered() throws Exception {
        Channel channel = new Channel();
        ByteBuffer list = ByteBuffer.allocate(8 + 2 * 36).order(ByteOrder.LITTLE_ENDIAN);
        // No ASCII names flag and no long names agreed, so there are 36-byte entries with names in
        // UTF-16LE.
        list.putShort((short) 2).putShort((short) 0).putInt(2 * 36);
        list.putInt(13);
        list.put(new byte[32]);
        list.putInt(0xc004);
        byte[] name = new byte[32];
        // Each character followed by a zero byte, taken as ISO-8859-1, gives the UTF-16LE bytes.
        // Its 22 bytes leave the rest of the 32-byte name zero.
        byte[] html = "H\0T\0M\0L\0 \0F\0o\0r\0m\0a\0t\0".getBytes("ISO-8859-1");
        System.arraycopy(html, 0, name, 0, html.length);
        list.put(name);
        channel.receive(list);
        ByteBuffer reply = channel.sent.lastElement();
        // Format List Response with flags 1 and no data.
        assertEquals(3, reply.getShort());
        assertEquals(1, reply.getShort());
        assertEquals(0, reply.getInt());
        // the server's text and HTML formats are offered on the local clipboard
        DataFlavor[] flavors = channel.getTransferDataFlavors();
        assertEquals(2, flavors.length);
        assertTrue(flavors[0].equals(DataFlavor.stringFlavor));
        assertEquals("text/html", flavors[1].getPrimaryType() + "/" + flavors[1].getSubType());
    }

    /** A server that offers one format and answers the Format Data Request for it with data. */
    static Channel serverOffering(int format, final byte[] data) {
        Channel channel = new Channel() {
            public void writeWithFlags(byte[] d, int offset, int length, int flags) {
                super.writeWithFlags(d, offset, length, flags);
                // A Format Data Request is answered inside the same write, so getTransferData gets
                // its data without waiting. sent[1] is then that request.
                if (d[offset] == 4)
                    receive(pdu(5, 1, data.length).put(data));
            }
        };
        channel.receive(pdu(2, 0, 36).putInt(format).put(new byte[32]));
        return channel;
    }

    /** The local side asks for the server's text: a Format Data Request for CF_UNICODETEXT, the response decoded. */
    @Test
    public void serverUnicodeTextIsFetchedWhenAsked() throws Exception {
        Channel channel = serverOffering(13, "Hi\r\nthere\0".getBytes("UTF-16LE"));
        // The terminator is dropped and CR LF becomes the platform's line separator.
        assertEquals("Hi" + System.getProperty("line.separator") + "there", channel.getTransferData(DataFlavor.stringFlavor));
        ByteBuffer request = channel.sent.elementAt(1);
        assertEquals(4, request.getShort());
        assertEquals(13, request.getInt(8));
    }

    /** The server's CF_DIB, a run-length compressed bitmap, fetched as an image: its pixels, top row first, with the alpha dropped. */
    static int[] serverDibPixels(int width, int height, int bitCount, int compression, int[] palette, byte[] data) throws Exception {
        final ByteBuffer dib = ByteBuffer.allocate(40 + 4 * palette.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // BITMAPINFOHEADER: a positive height means rows bottom-up. planes is 1, and the palette
        // length goes into the colours-used field. Each palette int is written little-endian, so
        // 0xRRGGBB becomes blue, green, red, 0.
        dib.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) bitCount).putInt(compression).putInt(data.length);
        dib.putInt(0).putInt(0).putInt(palette.length).putInt(0);
        for (int rgb : palette)
            dib.putInt(rgb);
        dib.put(data);
        Channel channel = serverOffering(8, dib.array());
        PixelGrabber grabber = new PixelGrabber((Image) channel.getTransferData(DataFlavor.imageFlavor), 0, 0, width, height, true);
        assertTrue(grabber.grabPixels(10000));
        int[] pixels = (int[]) grabber.getPixels();
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xffffff;
        return pixels;
    }

    @Test
    public void serverRunLengthBitmapIsDecoded() throws Exception {
        int[] palette = {0x000000, 0xff0000, 0x00ff00, 0x0000ff};
        // bottom row: a run of three, end of line; top row: an absolute run of three with its pad byte, a run of one
        byte[] rle8 = {3, 1, 0, 0, 0, 3, 2, 1, 2, 0, 1, 1, 0, 1};
        // Both rows end with end of line or end of bitmap (0, 1). The bottom row's fourth pixel is
        // never written and comes out black.
        assertArrayEquals(new int[] {0x00ff00, 0xff0000, 0x00ff00, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0x000000},
                serverDibPixels(4, 2, 8, 1, palette, rle8));
        // an absolute run of six nibbles with its pad byte, a run of two
        byte[] rle4 = {0, 6, 0x12, 0x31, 0x23, 0, 2, 0x11, 0, 1};
        // The six nibbles 1, 2, 3, 1, 2, 3 give red, green, blue twice. The run of two uses the
        // nibbles of 0x11, so both pixels are red.
        assertArrayEquals(new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xff0000, 0x00ff00, 0x0000ff, 0xff0000, 0xff0000},
                serverDibPixels(8, 1, 4, 2, palette, rle4));
    }

    /** A server that offers only CF_TEXT: its ANSI text is fetched for a local paste. */
    @Test
    public void serverAnsiTextIsFetchedWhenNoUnicodeIsOffered() throws Exception {
        Channel channel = serverOffering(1, "caf\u00e9\0".getBytes("Cp1252"));
        assertEquals("caf\u00e9", channel.getTransferData(DataFlavor.stringFlavor));
        // The request names format 1, the only one offered.
        assertEquals(1, channel.sent.elementAt(1).getInt(8));
    }
}
