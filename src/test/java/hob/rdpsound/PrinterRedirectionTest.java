package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

/**
 * A printer from DEVICELIST is announced on the device channel and a print job lands in its file;
 * a PCL printer's job reaches the system's print service (CUPS).
 */
public class PrinterRedirectionTest {

    private static ByteBuffer pdu(int packetId) {
        return ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x4472).putShort((short) packetId);
    }

    private static ByteBuffer irp(int deviceId, int completionId, int major) {
        // File id 0 here; each request passes its own completion id, so each reply can be matched
        // to its request.
        return pdu(0x4952).putInt(deviceId).putInt(0).putInt(completionId).putInt(major).putInt(0);
    }

    /**
     * The length counts the 2-byte terminator, which is dropped: "Office" is 6 characters and 14
     * bytes.
     */
    private static String utf16(ByteBuffer b, int length) throws Exception {
        byte[] s = new byte[length];
        b.get(s);
        return new String(s, 0, length - 2, "UTF-16LE");
    }

    /** Maps the DEVICELIST and answers the server's announce and capabilities: the channel that then announces the devices. */
    private static PortRedirectionTest.Channel mapped(String deviceList, File dir) throws Exception {
        Hashtable values = new Hashtable();
        values.put("DEVICELIST", deviceList);
        values.put("AUTOLDM", "no");
        values.put("AUTOMAPPRT", "no");
        RdpSettings2 settings = new RdpSettings2(values, dir.getPath(), null, new TestHost(), "test", false);
        PortRedirectionTest.Channel channel = new PortRedirectionTest.Channel(settings);
        settings.addProvider("ms", channel);
        RdpSession2.mapDevices(settings, null);

        // The same handshake as in PortRedirectionTest; only the order of the replies is checked
        // here.
        channel.receive(pdu(0x496E).putShort((short) 1).putShort((short) 12).putInt(3));
        channel.next(0x4343);
        channel.next(0x434E);
        channel.receive(pdu(0x4343).putShort((short) 1).putShort((short) 12).putInt(3));
        return channel;
    }

    /** IRP_MJ_CREATE, IRP_MJ_WRITE of the data, IRP_MJ_CLOSE on the printer: the IoStatus of each completion. */
    private static int[] print(PortRedirectionTest.Channel channel, int id, byte[] data) throws Exception {
        // Completion ids 1, 2, 3 for create, write and close. The write carries its length, a
        // 64-bit offset of 0, 20 padding bytes, then the data; the close carries 32 padding bytes.
        ByteBuffer[] irps = {
            irp(id, 1, 0).putInt(0x40000000).putLong(0).putInt(0).putInt(0).putInt(5).putInt(0).putInt(0),
            irp(id, 2, 4).putInt(data.length).putLong(0).put(new byte[20]).put(data),
            irp(id, 3, 2).put(new byte[32])};
        int[] status = new int[3];
        for (int i = 0; i < 3; i++) {
            channel.receive(irps[i]);
            ByteBuffer reply = channel.next(0x4943);
            assertEquals(id, reply.getInt());
            assertEquals(i + 1, reply.getInt());
            status[i] = reply.getInt();
            // Only the write's reply also carries a length, the number of bytes written.
            if (i == 1)
                assertEquals(data.length, reply.getInt());
        }
        return status;
    }

    @Test
    public void printerIsAnnouncedAndJobWrittenToFile() throws Exception {
        File out = File.createTempFile("job", ".prn");
        PortRedirectionTest.Channel channel = mapped("[prt],NAME=Office,DRIVER=Generic PCL,TYPE=file,PORT=" + out, out.getParentFile());
        // DEVICE_ANNOUNCE of an RDPDR_DTYP_PRINT with its DR_PRN_DEVICE_ANNOUNCE data
        ByteBuffer announce = channel.next(0x4441);
        assertEquals(1, announce.getInt());
        assertEquals(4, announce.getInt());
        int id = announce.getInt();
        byte[] dosName = new byte[8];
        announce.get(dosName);
        assertEquals("PRN1:", new String(dosName, "US-ASCII").trim());
        // 24 fixed bytes plus both names in UTF-16 with terminators: "Generic PCL" 12 units is 24
        // bytes and "Office" 7 units is 14 bytes, 62 in all.
        assertEquals(24 + 2 * 12 + 2 * 7, announce.getInt());
        // Skips three 32-bit fields that are not checked here.
        announce.position(announce.position() + 12);
        assertEquals(2 * 12, announce.getInt());
        assertEquals(2 * 7, announce.getInt());
        assertEquals(0, announce.getInt());
        assertEquals("Generic PCL", utf16(announce, 24));
        assertEquals("Office", utf16(announce, 14));
        channel.receive(pdu(0x6472).putInt(id).putInt(0));

        // the job's create, write and close each completed with STATUS_SUCCESS
        assertArrayEquals(new int[3], print(channel, id, "\u001bE Hello printer\f".getBytes("ISO-8859-1")));
        // ISO-8859-1 maps each byte to one char, so the escape and the form feed are compared byte
        // for byte.
        assertEquals("\u001bE Hello printer\f", new String(Files.readAllBytes(out.toPath()), "ISO-8859-1"));
        out.delete();
    }

    private static void cups(String script, File dir) throws Exception {
        // The script comes from the test classpath under /cups/ and gets the temporary directory;
        // a non-zero exit fails the test.
        String path = new File(PrinterRedirectionTest.class.getResource("/cups/" + script).toURI()).getPath();
        Process p = new ProcessBuilder("bash", path, dir.getPath()).inheritIO().start();
        assertEquals(script + " failed", 0, p.waitFor());
    }

    /** A PCL job (reset, font, two lines, form feed) is rendered and printed on CUPS's default queue at its paper's size. */
    @Test
    public void pclJobReachesCupsQueue() throws Exception {
        // Skipped unless the user is root.
        assumeTrue("the CUPS scripts run as root", "root".equals(System.getProperty("user.name")));
        File dir = Files.createTempDirectory("cups").toFile();
        cups("start-cups.sh", dir);
        try {
            PortRedirectionTest.Channel channel = mapped("[pcl],NAME=Office,DRIVER=Generic PCL", dir);
            // The device id sits at offset 12: 4 header bytes, the device count, then the device
            // type.
            int id = channel.next(0x4441).getInt(12);
            channel.receive(pdu(0x6472).putInt(id).putInt(0));
            byte[] pcl = "\u001bE\u001b(s0p10h12v0s0b3THello printer\r\nsecond line\r\n\f".getBytes("ISO-8859-1");
            assertArrayEquals(new int[3], print(channel, id, pcl));
            File out = new File(dir, "out.ps");
            String ps = "";
            // Polls for up to 200 × 100 ms = 20 s until %%EOF appears, since the file can exist
            // before it is complete.
            for (int i = 0; i < 200 && !ps.contains("%%EOF"); i++) {
                Thread.sleep(100);
                ps = out.exists() ? new String(Files.readAllBytes(out.toPath()), "ISO-8859-1") : "";
            }
            assertTrue(ps.startsWith("%!PS-Adobe"));
            assertTrue(ps.contains("%%Pages: 1"));
            // the page is the job's A4 paper, its 2480 x 3507 image drawn at full size from the sheet's corner
            assertTrue(ps.contains("/PageSize [595.2 841.68]") && ps.contains("[2481.0 0 0 3508.0 0.0 0.0]concat"));
        } finally {
            // Stopped in finally, so the service does not outlive a failed assertion.
            cups("stop-cups.sh", dir);
        }
    }
}
