package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.io.ByteReader;
import app.io.ProtoOutput;
import hob.rdp.Codec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DriveRedirectionTest {

    /** Replies of the device, each from the completion id on. */
    static class Replies implements DataSink {
        final BlockingQueue<ByteBuffer> queue = new ArrayBlockingQueue<ByteBuffer>(8);

        public void write(int port, byte[] data, int offset, int length, boolean last) {
            queue.add(ByteBuffer.wrap(data.clone(), offset, length).slice().order(ByteOrder.LITTLE_ENDIAN));
        }

        public void dispatch(int port, ProtoOutput info, Codec codec, int length) {
            byte[] data = new byte[length];
            codec.decode(data, 0, length, 0);
            queue.add(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
        }

        ByteBuffer next() throws InterruptedException {
            ByteBuffer reply = queue.poll(10, TimeUnit.SECONDS);
            assertTrue("reply", reply != null);
            return reply;
        }
    }

    private static ByteBuffer request(int fileId, int completionId, int major) {
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(fileId).putInt(completionId).putInt(major).putInt(0);
        return b;
    }

    private static ByteReader reader(ByteBuffer b) {
        return new ByteReader(b.array(), 0, b.position());
    }

    private static ByteBuffer create(String path, int disposition) {
        ByteBuffer b = request(0, 1, 0);
        b.putInt(0x80000000).putLong(0).putInt(0).putInt(7).putInt(disposition).putInt(0x40);
        b.putInt(2 * path.length() + 2);
        for (int i = 0; i < path.length(); i++)
            b.putChar(path.charAt(i));
        b.putChar('\0');
        return b;
    }

    @Test
    public void fileIsOpenedAndReadFromDriveDirectory() throws Exception {
        File dir = Files.createTempDirectory("drive").toFile();
        Files.write(new File(dir, "hello.txt").toPath(), "abc".getBytes());
        RdpSettings2 settings = new RdpSettings2(new Hashtable(), dir.getPath(), null, new JwtClientBase() {
            protected void onInit() {}
            protected void onSystemEvent(int event, long parameter) {}
        }, "test", false);
        DeviceRedirector drive = new DeviceRedirector(0, 0, dir.getPath(), "TMP", 'T', 3, 0, settings);
        Replies replies = new Replies();
        drive.attach(5, replies);

        drive.open(reader(create("\\hello.txt", 1)), true);
        ByteBuffer reply = replies.next();
        assertEquals(1, reply.getInt());
        assertEquals(0, reply.getInt());
        int fileId = reply.getInt();

        ByteBuffer read = request(fileId, 2, 3);
        read.putInt(10).putLong(0).put(new byte[20]);
        drive.open(reader(read), true);
        reply = replies.next();
        assertEquals(2, reply.getInt());
        assertEquals(0, reply.getInt());
        assertEquals(3, reply.getInt());
        byte[] data = new byte[3];
        reply.get(data);
        assertArrayEquals("abc".getBytes(), data);

        // a missing file is refused with STATUS_OBJECT_NAME_NOT_FOUND
        drive.open(reader(create("\\missing.txt", 1)), true);
        reply = replies.next();
        assertEquals(1, reply.getInt());
        assertEquals(0xC0000034, reply.getInt());
        drive.close();
    }
}
