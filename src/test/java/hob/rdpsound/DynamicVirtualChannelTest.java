/*
 * Tests the drdynvc manager with a subclass that keeps its outgoing PDUs in a list instead of
 * sending them, and a VirtualChannel that records its callbacks in a log. One test walks a
 * channel's whole lifetime: the capabilities exchange, a create for an unregistered name and one
 * for a registered name, whole and fragmented data, a send long enough to be split, and a close
 * from the server. Each step removes or counts the PDUs it expects.
 */
package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class DynamicVirtualChannelTest {

    /** The drdynvc channel with its PDUs to the server kept instead of sent. */
    static class Manager extends DynamicVirtualChannel {
        final Vector<byte[]> sent = new Vector<byte[]>();

        Manager() {
            super(0);
        }

        public void writeWithTag(byte[] bytes, int ofs, int len, int flags, Object tag) {
            byte[] pdu = new byte[len];
            System.arraycopy(bytes, ofs, pdu, 0, len);
            sent.add(pdu);
        }

        /**
         * Ints let the test write bytes such as 0x50 or 'h' without casts; each one is truncated
         * to a byte.
         */
        void receive(int... bytes) {
            byte[] pdu = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++)
                pdu[i] = (byte) bytes[i];
            handleData(pdu, 0, pdu.length, pdu.length, 3);
        }
    }

    static class Recorder extends VirtualChannel {
        final StringBuilder log = new StringBuilder();

        protected void onOpen() {
            log.append("open;");
        }

        protected void onData(byte[] data, int offset, int length) {
            log.append(new String(data, offset, length)).append(';');
        }

        protected void close(boolean closedByUser) {
            log.append("close ").append(closedByUser).append(';');
        }
    }

    /**
     * Byte 0x10, the one-byte channel id, then the ASCII name; the NUL terminator comes from the
     * array's zero fill.
     */
    private static int[] create(int id, String name) {
        int[] pdu = new int[2 + name.length() + 1];
        pdu[0] = 0x10;
        pdu[1] = id;
        for (int i = 0; i < name.length(); i++)
            pdu[2 + i] = name.charAt(i);
        return pdu;
    }

    @Test
    public void channelIsOpenedFedAndClosed() {
        Manager manager = new Manager();
        final Recorder channel = new Recorder();
        manager.register("AUDIO_INPUT", new VirtualChannelFactory() {
            public VirtualChannel createChannel(String name, int[] opt) {
                return channel;
            }
        });
        manager.receive(0x50, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The client answers with a 4-byte PDU that carries version 2 as a little-endian short.
        assertArrayEquals(new byte[] { 0x50, 0, 2, 0 }, manager.sent.remove(0));

        manager.receive(create(7, "UNKNOWN"));
        // A name without a registered factory gets a reply with the id and status -1 (four 0xFF
        // bytes); the registered name on the next create gets status 0, and its channel takes id
        // 3.
        assertArrayEquals(new byte[] { 0x10, 7, -1, -1, -1, -1 }, manager.sent.remove(0));

        manager.receive(create(3, "AUDIO_INPUT"));
        assertArrayEquals(new byte[] { 0x10, 3, 0, 0, 0, 0 }, manager.sent.remove(0));
        assertEquals(3, channel.getId());

        manager.receive(0x30, 3, 'h', 'i');
        // 0x30 data is delivered at once; 0x20 announces a total of 5 bytes, so "abc" is held
        // until "de" completes it and is logged as one message, "abcde".
        manager.receive(0x20, 3, 5, 'a', 'b', 'c');
        manager.receive(0x30, 3, 'd', 'e');
        assertEquals("open;hi;abcde;", channel.log.toString());

        // a long message goes out as Data First with a 2-byte length, then Data
        byte[] message = new byte[2000];
        // 2000 bytes do not fit in one PDU: the first is 1600 bytes, a 4-byte header (0x24, id 3,
        // 2000 as two little-endian bytes) plus 1596 data bytes; the second is a 2-byte header
        // plus the remaining 404.
        channel.sendToManager(message, 0, message.length, 0);
        assertEquals(2, manager.sent.size());
        byte[] first = manager.sent.get(0);
        assertEquals(1600, first.length);
        assertArrayEquals(new byte[] { 0x24, 3, (byte) 2000, 2000 >> 8 }, java.util.Arrays.copyOf(first, 4));
        byte[] next = manager.sent.get(1);
        assertEquals(0x30, next[0]);
        assertEquals(2 + 2000 - 1596, next.length);

        // A server close (0x40) calls close with true and detaches the channel, and nothing is
        // sent back, so the count stays at 2.
        manager.receive(0x40, 3);
        assertEquals("open;hi;abcde;close true;", channel.log.toString());
        assertFalse(channel.isAttached());
        assertTrue(manager.sent.size() == 2);
    }
}
