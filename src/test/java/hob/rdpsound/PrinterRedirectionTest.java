package hob.rdpsound;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

/** A printer from DEVICELIST is announced on the device channel and a print job lands in its file. */
public class PrinterRedirectionTest {

    private static ByteBuffer pdu(int packetId) {
        return ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x4472).putShort((short) packetId);
    }

    private static ByteBuffer irp(int deviceId, int completionId, int major) {
        return pdu(0x4952).putInt(deviceId).putInt(0).putInt(completionId).putInt(major).putInt(0);
    }

    private static String utf16(ByteBuffer b, int length) throws Exception {
        byte[] s = new byte[length];
        b.get(s);
        return new String(s, 0, length - 2, "UTF-16LE");
    }

    @Test
    public void printerIsAnnouncedAndJobWrittenToFile() throws Exception {
        File out = File.createTempFile("job", ".prn");
        Hashtable values = new Hashtable();
        values.put("DEVICELIST", "[prt],NAME=Office,DRIVER=Generic PCL,TYPE=file,PORT=" + out);
        values.put("AUTOLDM", "no");
        values.put("AUTOMAPPRT", "no");
        RdpSettings2 settings = new RdpSettings2(values, out.getParent(), null, new TestHost(), "test", false);
        PortRedirectionTest.Channel channel = new PortRedirectionTest.Channel(settings);
        settings.addProvider("ms", channel);
        RdpSession2.mapDevices(settings, null);

        channel.receive(pdu(0x496E).putShort((short) 1).putShort((short) 12).putInt(3));
        channel.next(0x4343);
        channel.next(0x434E);
        channel.receive(pdu(0x4343).putShort((short) 1).putShort((short) 12).putInt(3));
        // DEVICE_ANNOUNCE of an RDPDR_DTYP_PRINT with its DR_PRN_DEVICE_ANNOUNCE data
        ByteBuffer announce = channel.next(0x4441);
        assertEquals(1, announce.getInt());
        assertEquals(4, announce.getInt());
        int id = announce.getInt();
        byte[] dosName = new byte[8];
        announce.get(dosName);
        assertEquals("PRN1:", new String(dosName, "US-ASCII").trim());
        assertEquals(24 + 2 * 12 + 2 * 7, announce.getInt());
        announce.position(announce.position() + 12);
        assertEquals(2 * 12, announce.getInt());
        assertEquals(2 * 7, announce.getInt());
        assertEquals(0, announce.getInt());
        assertEquals("Generic PCL", utf16(announce, 24));
        assertEquals("Office", utf16(announce, 14));
        channel.receive(pdu(0x6472).putInt(id).putInt(0));

        // IRP_MJ_CREATE, IRP_MJ_WRITE of the job's data, IRP_MJ_CLOSE: each completed with STATUS_SUCCESS
        channel.receive(irp(id, 1, 0).putInt(0x40000000).putLong(0).putInt(0).putInt(0).putInt(5).putInt(0).putInt(0));
        ByteBuffer reply = channel.next(0x4943);
        assertEquals(id, reply.getInt());
        assertEquals(1, reply.getInt());
        assertEquals(0, reply.getInt());
        byte[] data = "\u001bE Hello printer\f".getBytes("ISO-8859-1");
        channel.receive(irp(id, 2, 4).putInt(data.length).putLong(0).put(new byte[20]).put(data));
        reply = channel.next(0x4943);
        assertEquals(id, reply.getInt());
        assertEquals(2, reply.getInt());
        assertEquals(0, reply.getInt());
        assertEquals(data.length, reply.getInt());
        channel.receive(irp(id, 3, 2).put(new byte[32]));
        reply = channel.next(0x4943);
        assertEquals(id, reply.getInt());
        assertEquals(3, reply.getInt());
        assertEquals(0, reply.getInt());
        assertEquals("\u001bE Hello printer\f", new String(Files.readAllBytes(out.toPath()), "ISO-8859-1"));
        out.delete();
    }
}
