package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.io.ChunkBuffer;

import java.awt.datatransfer.DataFlavor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Needs a display (xvfb-run): the formats are placed on the system clipboard. */
public class ClipboardChannelTest {

    static class Channel extends ClipboardChannel {
        final Vector<ByteBuffer> sent = new Vector<ByteBuffer>();

        Channel() {
            super(true, new RdpSettings2(new Hashtable(), "/tmp", null, new JwtClientBase() {
                protected void onInit() {}
                protected void onSystemEvent(int event, long parameter) {}
            }, "test", false));
        }

        public void writeWithFlags(byte[] data, int offset, int length, int flags) {
            sent.add(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset + length)).order(ByteOrder.LITTLE_ENDIAN));
        }

        void receive(ByteBuffer pdu) {
            ChunkBuffer chunk = new ChunkBuffer(ChunkBuffer.nullSink, Integer.MAX_VALUE);
            chunk.enqueue(pdu.array(), 0, pdu.position(), 0);
            chunk.finish();
            processBuffer(chunk, true);
        }
    }

    @Test
    public void serverFormatListIsDecodedAndAnswered() throws Exception {
        Channel channel = new Channel();
        ByteBuffer list = ByteBuffer.allocate(8 + 2 * 36).order(ByteOrder.LITTLE_ENDIAN);
        list.putShort((short) 2).putShort((short) 0).putInt(2 * 36);
        list.putInt(13);
        list.put(new byte[32]);
        list.putInt(0xc004);
        byte[] name = new byte[32];
        byte[] html = "H\0T\0M\0L\0 \0F\0o\0r\0m\0a\0t\0".getBytes("ISO-8859-1");
        System.arraycopy(html, 0, name, 0, html.length);
        list.put(name);
        channel.receive(list);
        ByteBuffer reply = channel.sent.lastElement();
        assertEquals(3, reply.getShort());
        assertEquals(1, reply.getShort());
        assertEquals(0, reply.getInt());
        // the server's text and HTML formats are offered on the local clipboard
        DataFlavor[] flavors = channel.getTransferDataFlavors();
        assertEquals(2, flavors.length);
        assertTrue(flavors[0].equals(DataFlavor.stringFlavor));
        assertEquals("text/html", flavors[1].getPrimaryType() + "/" + flavors[1].getSubType());
    }

    /** The local side asks for the server's text: a Format Data Request for CF_UNICODETEXT, the response decoded. */
    @Test
    public void serverUnicodeTextIsFetchedWhenAsked() throws Exception {
        final byte[] text = "Hi\r\nthere\0".getBytes("UTF-16LE");
        Channel channel = new Channel() {
            public void writeWithFlags(byte[] data, int offset, int length, int flags) {
                super.writeWithFlags(data, offset, length, flags);
                if (data[offset] == 4)
                    receive(ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                            .putShort((short) 5).putShort((short) 1).putInt(text.length).put(text));
            }
        };
        channel.receive(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 2).putShort((short) 0).putInt(36).putInt(13).put(new byte[32]));
        assertEquals("Hi" + System.getProperty("line.separator") + "there", channel.getTransferData(DataFlavor.stringFlavor));
        ByteBuffer request = channel.sent.elementAt(1);
        assertEquals(4, request.getShort());
        assertEquals(13, request.getInt(8));
    }
}
