/*
 * Channel takes the place of the device channel's wire: writeWithFlags queues each outgoing packet
 * as a little-endian buffer, receive feeds a server PDU through processBuffer, and next takes the
 * next queued packet and checks its header. The test maps a DEVICELIST whose serial and parallel
 * entries share one temporary file and replays the server's announce and client id confirm. It
 * then reads the device list the client announces, accepts the serial device, sends it create,
 * write and read IRPs, and checks the device id, completion id and status of each completion.
 */
package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.io.ChunkBuffer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A serial and a parallel port from DEVICELIST are announced on the device channel. Port I/O
 * goes only through the Windows device library; without it (here) a create is refused.
 */
public class PortRedirectionTest {

    /**
     * Subclasses DeviceChannel so that its real parsing and replies run while writeWithFlags keeps
     * the output in memory; PrinterRedirectionTest uses it the same way.
     */
    static class Channel extends DeviceChannel {
        final BlockingQueue<ByteBuffer> sent = new LinkedBlockingQueue<ByteBuffer>();

        Channel(RdpSettings2 settings) {
            super(settings, null, "CLIENT");
        }

        public void writeWithFlags(byte[] data, int offset, int length, int flags) {
            // Copies the range so that later changes to data do not alter a packet that is already
            // queued.
            sent.add(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset + length)).order(ByteOrder.LITTLE_ENDIAN));
        }

        void receive(ByteBuffer pdu) {
            // Only pdu.position() bytes are queued, the part actually written into the 128-byte
            // buffer, and finish is called before processBuffer reads the chunk.
            ChunkBuffer chunk = new ChunkBuffer(ChunkBuffer.nullSink, Integer.MAX_VALUE);
            chunk.enqueue(pdu.array(), 0, pdu.position(), 0);
            chunk.finish();
            processBuffer(chunk, true);
        }

        ByteBuffer next(int packetId) throws InterruptedException {
            // Waits up to 10 seconds; when nothing was sent, poll returns null and the assertion
            // fails.
            ByteBuffer b = sent.poll(10, TimeUnit.SECONDS);
            assertTrue("packet", b != null);
            // Every packet starts with the component 0x4472 and a packet id, both 16-bit
            // little-endian. getShort is signed, which matches because all ids used here are below
            // 0x8000.
            assertEquals(0x4472, b.getShort());
            assertEquals(packetId, b.getShort());
            return b;
        }
    }

    private static ByteBuffer pdu(int packetId) {
        // 128 bytes holds every PDU built here; callers append their fields after the 4-byte
        // header.
        return ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x4472).putShort((short) packetId);
    }

    private static ByteBuffer irp(int deviceId, int fileId, int major) {
        // IRP header after the packet header: device id, file id, completion id 7, major function,
        // then minor function 0.
        return pdu(0x4952).putInt(deviceId).putInt(fileId).putInt(7).putInt(major).putInt(0);
    }

    @Test
    public void configuredPortsAreAnnouncedAndAnswered() throws Exception {
        File port = File.createTempFile("ttyS", null);
        Hashtable values = new Hashtable();
        // Both entries point at the same temporary file. The [com] entry is announced under its
        // SHARENAME COM7 and the [par] entry as locLPT1.
        values.put("DEVICELIST", "[com],LOCALPATH=" + port + ",SHARENAME=COM7,[par],LOCALPATH=" + port);
        values.put("AUTOLDM", "no");
        values.put("AUTOMAPPRT", "no");
        RdpSettings2 settings = new RdpSettings2(values, port.getParent(), null, new TestHost(), "test", false);
        Channel channel = new Channel(settings);
        settings.addProvider("ms", channel);
        RdpSession2.mapDevices(settings, null);

        // Server announce with version 1.12 and client id 3. The reply 0x4343 carries the id at
        // byte 8, after the 4-byte header and 4 bytes of version, and a name request 0x434E
        // follows.
        channel.receive(pdu(0x496E).putShort((short) 1).putShort((short) 12).putInt(3));
        assertEquals(3, channel.next(0x4343).getInt(8));
        channel.next(0x434E);
        // Only after the server's own 0x4343 with id 3 does the device list announce 0x4441 come.
        channel.receive(pdu(0x4343).putShort((short) 1).putShort((short) 12).putInt(3));
        ByteBuffer announce = channel.next(0x4441);
        // Device count 2. Each entry is a type (1 for the serial port, 2 for the parallel one), an
        // id, an 8-byte ASCII name padded with zeros that trim removes, and a data length of 0.
        assertEquals(2, announce.getInt());
        int[] types = {1, 2};
        String[] names = {"COM7", "locLPT1"};
        int comId = 0;
        for (int i = 0; i < 2; i++) {
            assertEquals(types[i], announce.getInt());
            int id = announce.getInt();
            if (i == 0) comId = id;
            byte[] name = new byte[8];
            announce.get(name);
            assertEquals(names[i], new String(name, "US-ASCII").trim());
            assertEquals(0, announce.getInt());
        }
        // Accepts the serial device with result 0 so that the IRPs below are sent to it.
        channel.receive(pdu(0x6472).putInt(comId).putInt(0));

        // IRP_MJ_CREATE of the port (empty path): STATUS_UNSUCCESSFUL, no file id
        channel.receive(irp(comId, 0, 0).putInt(0x120089).putLong(0).putInt(0).putInt(7).putInt(1).putInt(0).putInt(0));
        // Device I/O completion: device id, completion id 7, IoStatus and, for a create, the file
        // id 0.
        ByteBuffer reply = channel.next(0x4943);
        assertEquals(comId, reply.getInt());
        assertEquals(7, reply.getInt());
        // 0xC0000001 as an int literal is negative, and the signed getInt reads the same value.
        assertEquals(0xC0000001, reply.getInt());
        assertEquals(0, reply.getInt());
        // IRP_MJ_WRITE and IRP_MJ_READ on a file id never handed out: STATUS_INVALID_HANDLE
        for (int major = 4; major >= 3; major--) {
            // Length 1 at offset 0, 20 padding bytes and one data byte 'x'. The write (major 4)
            // goes first, then the read (major 3), both on file id 1.
            channel.receive(irp(comId, 1, major).putInt(1).putLong(0).put(new byte[20]).put((byte) 'x'));
            reply = channel.next(0x4943);
            assertEquals(comId, reply.getInt());
            assertEquals(7, reply.getInt());
            assertEquals(0xC0000008, reply.getInt());
            assertEquals(0, reply.getInt());
        }
        // An empty file shows that the write did not reach the port's local path.
        assertEquals(0, port.length());
        port.delete();
    }
}
