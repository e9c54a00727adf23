/*
 * Checks the MCS and connection encoders by reading their output back field by field with
 * PacketBuffer, and checks the readers against hand-built server replies. Writer output passes
 * through frame, which validates the four byte header and its big-endian total length. The reads
 * that follow skip fields not under test by fixed byte counts, so each skip must match the
 * encoder's layout. A helper splits the confirm active capability sets by type for the per-setting
 * checks.
 */
package hob.rdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class McsEncodingTest {

    /**
     * Copies the writer's bytes starting at getStart and checks the first byte. It also checks
     * that the big-endian length in bytes 2 and 3 equals the whole size, then returns a reader
     * just past those four bytes.
     */
    private static PacketBuffer frame(McsWriter w) {
        byte[] b = new byte[w.size()];
        System.arraycopy(w.getBuffer(), w.getStart(), b, 0, b.length);
        PacketBuffer r = new PacketBuffer(b, 0, b.length);
        assertEquals(3, r.readUnsignedByte());
        r.skip(1);
        assertEquals(b.length, r.readUInt16BE());
        return r;
    }

    /** The Connect-Initial reads back as BER down to the GCC request and its user data. */
    @Test
    public void connectInitialReadsBack() throws Exception {
        // 300 bytes push every enclosing length past 127, so the multi-byte BER and PER length
        // forms are read back. The counting pattern makes any shift in the data show.
        byte[] userData = new byte[300];
        for (int i = 0; i < userData.length; i++)
            userData[i] = (byte) i;
        PacketBuffer r = frame(McsEncoding.connectInitial(userData));
        r.skip(3);
        // The two byte application tag, then a BER length that must reach exactly the end of the
        // frame.
        assertEquals(0x7F, r.readUnsignedByte());
        assertEquals(0x65, r.readUnsignedByte());
        int len = r.readBerLength();
        assertEquals(r.getRemaining(), len);
        // Skips two fields tagged 4, one tagged 1 and three tagged 0x30, each by its own length. A
        // wrong length would put the next tag check on the wrong byte.
        for (int i = 0; i < 2; i++) {
            assertEquals(4, r.readUnsignedByte());
            r.skip(r.readBerLength());
        }
        assertEquals(1, r.readUnsignedByte());
        r.skip(r.readBerLength());
        for (int i = 0; i < 3; i++) {
            assertEquals(0x30, r.readUnsignedByte());
            r.skip(r.readBerLength());
        }
        // The last field, tagged 4, must also run to the end. Inside it, after 7 bytes, a PER
        // length covers the rest. After 8 more bytes come the four ASCII characters and then the
        // user data with its own PER length.
        assertEquals(4, r.readUnsignedByte());
        len = r.readBerLength();
        assertEquals(r.getRemaining(), len);
        r.skip(7);
        len = r.readPerLength();
        assertEquals(r.getRemaining(), len);
        r.skip(8);
        assertEquals("Duca", r.readAsciiString(4));
        assertEquals(userData.length, r.readPerLength());
        byte[] back = new byte[userData.length];
        r.readBytes(back, 0, back.length);
        assertArrayEquals(userData, back);
    }

    /** The client data blocks end with the monitor data when several monitors are set, after the cluster data. */
    @Test
    public void clientDataCarriesMonitorLayout() throws Exception {
        // A 1600 wide desktop split into two 800x600 monitors, the first left of the origin.
        RdpSettings s = new RdpSettings(1600, 600, 16, "127.0.0.1", null);
        s.setMonitorLayout(new MonitorDef[] {new MonitorDef(-800, 0, 800, 600), new MonitorDef(0, 0, 800, 600)}, 1);
        byte[] data = ClientData.build(s, 1, new NamedChannel[0]);
        PacketBuffer r = new PacketBuffer(data, 0, data.length);
        int[] types = new int[4];
        // Reads four block headers of type and length, skipping the bodies of the first three.
        // Each length counts its own four header bytes, hence len - 4.
        for (int i = 0; i < 4; i++) {
            types[i] = r.readUInt16LE();
            int len = r.readUInt16LE();
            if (i < 3)
                r.skip(len - 4);
        }
        assertArrayEquals(new int[] {0xC001, 0xC002, 0xC004, 0xC005}, types);
        // Skips four bytes of the monitor block, then reads the count and, for each monitor, left,
        // top, right, bottom and a flag.
        r.skip(4);
        assertEquals(2, r.readInt32LE());
        // Right and bottom are inclusive: -800 + 800 - 1 = -1 and 0 + 600 - 1 = 599. The flag is 1
        // only on the monitor at index 1, the index passed as setMonitorLayout's second argument.
        int[] expected = {-800, 0, -1, 599, 0, 0, 0, 799, 599, 1};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], r.readInt32LE());
        // Nothing may follow, so the monitor block is the last.
        assertEquals(0, r.getRemaining());
    }

    /** The capability sets of the confirm active PDU by type, once its lengths and count agree. */
    private static Map<Integer, PacketBuffer> capabilities(RdpSettings s) {
        // The decoder gets its caches opened with the same settings before confirmActive is given
        // it.
        OrderDecoder orders = new OrderDecoder();
        orders.openCaches(null, s, 32);
        byte[] pdu = ClientData.confirmActive(s, 1, 1007, 32, 800, 600, orders);
        PacketBuffer r = new PacketBuffer(pdu, 0, pdu.length);
        // The PDU starts with its own total length, and 12 bytes lie between it and the length of
        // the capability sets. That length, read 6 bytes before the count, must end exactly at the
        // PDU's end.
        assertEquals(pdu.length, r.readUInt16LE());
        r.skip(2 + 2 + 4 + 2 + 2);
        int capsLen = r.readUInt16LE();
        r.skip(6);
        assertEquals(pdu.length, r.getPosition() + capsLen);
        int count = r.readUInt16LE();
        r.skip(2);
        Map<Integer, PacketBuffer> sets = new HashMap<Integer, PacketBuffer>();
        for (int i = 0; i < count; i++) {
            // Each set's length includes its four byte header, and the reader made for it spans
            // only the body. A repeated type would replace the earlier entry.
            int type = r.readUInt16LE(), len = r.readUInt16LE();
            sets.put(type, new PacketBuffer(pdu, r.getPosition(), r.getPosition() + len - 4));
            r.skip(len - 4);
        }
        // No bytes may remain, so count and the set lengths agree.
        assertEquals(0, r.getRemaining());
        return sets;
    }

    /** Frame markers, offscreen bitmaps and nine grids are announced only as the settings allow. */
    @Test
    public void confirmActiveAnnouncesWhatTheSettingsAllow() throws Exception {
        RdpSettings s = new RdpSettings(800, 600, 32, "127.0.0.1", null);
        Map<Integer, PacketBuffer> caps = capabilities(s);
        PacketBuffer order = caps.get(3);
        // Offsets within the body of set 3: a 16-bit value at 30, a byte at 39 (32 plus 7 skipped)
        // and a 16-bit value at 66 (40 plus 26).
        order.skip(30);
        assertEquals(0x8A, order.readUInt16LE());
        order.skip(7);
        assertEquals(1, order.readUnsignedByte());
        order.skip(26);
        assertEquals(6, order.readUInt16LE());
        caps.get(17).skip(4);
        assertEquals(2560, caps.get(17).readUInt16LE());
        assertTrue(caps.containsKey(21) && caps.containsKey(12) && caps.containsKey(15));
        caps.get(0x1D).skip(1);
        assertEquals(0xCA8D1BB9, caps.get(0x1D).readInt32LE());
        // After these three setters the byte at 39 drops to 0 and the value at 66 to 2, and sets
        // 17 and 21 are no longer sent.
        s.setRedirectDrives(false);
        s.setRedirectClipboard(false);
        s.setMaxBitmapWidth(0);
        caps = capabilities(s);
        order = caps.get(3);
        order.skip(30);
        assertEquals(0x8A, order.readUInt16LE());
        order.skip(7);
        assertEquals(0, order.readUnsignedByte());
        order.skip(26);
        assertEquals(2, order.readUInt16LE());
        assertFalse(caps.containsKey(17) || caps.containsKey(21));
    }

    /** The start program and working directory the session sets go into the client info PDU. */
    @Test
    public void clientInfoCarriesProgramAndWorkingDirectory() throws Exception {
        RdpSettings s = new RdpSettings(800, 600, 16, "127.0.0.1", "test");
        s.setGateway("ed.exe", "C:\\w");
        byte[] info = ClientData.clientInfo(s, "127.0.0.1", null);
        PacketBuffer r = new PacketBuffer(info, 0, info.length);
        // After 14 bytes come two 16-bit byte lengths without the terminators: "ed.exe" is 6
        // UTF-16 characters, so 12 bytes, and "C:\w" is 4, so 8. Six bytes later the two strings
        // follow with a NUL each, 14 + 10 = 24 bytes.
        r.skip(8 + 6);
        assertEquals(12, r.readUInt16LE());
        assertEquals(8, r.readUInt16LE());
        r.skip(6);
        assertEquals("ed.exe\0C:\\w\0", new String(info, r.getPosition(), 24, "UTF-16LE"));
    }

    /** A server's Connect-Response is read up to its data blocks. */
    @Test
    public void connectResponseGivesServerData() throws Exception {
        // A hand-built reply whose head runs up to the server data blocks, which begin right after
        // it.
        byte[] head = {0x7F, 0x66, 0x3B, 0x0A, 0x01, 0x00, 0x02, 0x01, 0x00, 0x30, 0x03, 0x02, 0x01, 0x22,
            0x04, 0x2E, 0x00, 0x05, 0x00, 0x14, 0x7C, 0x00, 0x01, 0x26, 0x14, 0x76, 0x0A, 0x01, 0x01, 0x00,
            0x01, (byte) 0xC0, 0x00, 'M', 'c', 'D', 'n', 0x18};
        byte[] blocks = {0x01, 0x0C, 0x0C, 0x00, 0x04, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x03, 0x0C, 0x0C, 0x00, (byte) 0xEB, 0x03, 0x01, 0x00, (byte) 0xEC, 0x03, 0x00, 0x00};
        byte[] b = new byte[head.length + blocks.length];
        System.arraycopy(head, 0, b, 0, head.length);
        System.arraycopy(blocks, 0, b, head.length, blocks.length);
        PacketBuffer r = new PacketBuffer(b, 0, b.length);
        // The result is 0 here, and the reader is left at the first block, whose first two bytes
        // read back as 0x0C01.
        assertEquals(0, McsEncoding.readConnectResponse(r));
        assertEquals(blocks.length, r.getRemaining());
        assertEquals(0x0C01, r.readUInt16LE());
    }

    /** The connection request carries the cookie and the negotiation request; the confirm
     *  gives the selected protocol, or the negated failure code. */
    @Test
    public void negotiationReadsBack() throws Exception {
        byte[] cookie = "Cookie: mstshash=user\r\n".getBytes();
        PacketBuffer r = frame(McsEncoding.connectionRequest(cookie, 3));
        // The first byte after the frame header counts the bytes after itself. After the code byte
        // and 5 skipped bytes come the cookie, then a field starting with 1, whose 32-bit value 3
        // more bytes on is the 3 passed in.
        assertEquals(r.getRemaining() - 1, r.readUnsignedByte());
        assertEquals(0xE0, r.readUnsignedByte());
        r.skip(5);
        assertEquals("Cookie: mstshash=user\r\n", r.readAsciiString(cookie.length));
        assertEquals(1, r.readUnsignedByte());
        r.skip(3);
        assertEquals(3, r.readInt32LE());

        // The two confirms differ in the byte after the first seven and in the 32-bit value at the
        // end. The first gives that value, 1, and the second its negation, -5; a seven byte
        // confirm without that part gives 0.
        byte[] ok = {0x0E, (byte) 0xD0, 0, 0, 0x12, 0x34, 0, 2, 0, 8, 0, 1, 0, 0, 0};
        assertEquals(1, McsEncoding.readConnectionConfirm(new PacketBuffer(ok, 0, ok.length)));
        byte[] fail = {0x0E, (byte) 0xD0, 0, 0, 0x12, 0x34, 0, 3, 0, 8, 0, 5, 0, 0, 0};
        assertEquals(-5, McsEncoding.readConnectionConfirm(new PacketBuffer(fail, 0, fail.length)));
        byte[] none = {0x06, (byte) 0xD0, 0, 0, 0x12, 0x34, 0};
        assertEquals(0, McsEncoding.readConnectionConfirm(new PacketBuffer(none, 0, none.length)));
    }

    /** A refused channel join is an error. */
    @Test(expected = PacketException.class)
    public void refusedJoinFails() throws Exception {
        byte[] b = {0x3E, 0x0E, 0x00, 0x06, 0x03, (byte) 0xEB};
        PacketBuffer r = new PacketBuffer(b, 0, b.length);
        // The type is checked here, in the high six bits of the first byte, so the expected
        // exception has to come from readJoinConfirm reading the rest.
        assertEquals(McsEncoding.MCS_JOIN_CONFIRM, r.readUnsignedByte() >> 2);
        McsEncoding.readJoinConfirm(r);
    }
}
