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
        return create(path, disposition, 0x80000000, 0x40);
    }

    private static ByteBuffer create(String path, int disposition, int access, int options) {
        ByteBuffer b = request(0, 1, 0);
        b.putInt(access).putLong(0).putInt(0).putInt(7).putInt(disposition).putInt(options);
        return path(b, 0, path);
    }

    private static ByteBuffer path(ByteBuffer b, int padding, String path) {
        b.putInt(2 * path.length() + 2).put(new byte[padding]);
        for (int i = 0; i < path.length(); i++)
            b.putChar(path.charAt(i));
        b.putChar('\0');
        return b;
    }

    /** Sends the request, checks completion id and status of the reply and returns the rest. */
    private static ByteBuffer call(DeviceRedirector drive, Replies replies, ByteBuffer request, int status)
            throws InterruptedException {
        drive.open(reader(request), true);
        ByteBuffer reply = replies.next();
        assertEquals(request.getInt(4), reply.getInt());
        assertEquals(Integer.toHexString(status), Integer.toHexString(reply.getInt()));
        return reply.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    private static DeviceRedirector drive(File dir, Replies replies) {
        RdpSettings2 settings = new RdpSettings2(new Hashtable(), dir.getPath(), null, new TestHost(), "test", false);
        DeviceRedirector drive = new DeviceRedirector(0, 0, dir.getPath(), "TMP", 'T', 3, 0, settings);
        drive.attach(5, replies);
        return drive;
    }

    /** IRP_MJ_QUERY_INFORMATION (5) or _VOLUME_INFORMATION (10) of an information class. */
    private static ByteBuffer query(DeviceRedirector drive, Replies replies, int fileId, int major, int infoClass)
            throws InterruptedException {
        ByteBuffer q = request(fileId, 3, major);
        q.putInt(infoClass).putInt(0).put(new byte[24]);
        return call(drive, replies, q, 0);
    }

    /** IRP_MN_QUERY_DIRECTORY: the first query has a path pattern, the next ones none. */
    private static ByteBuffer list(DeviceRedirector drive, Replies replies, int dirId, int infoClass,
            String pattern, int status) throws InterruptedException {
        ByteBuffer q = request(dirId, 2, 12);
        q.putInt(12, 1).putInt(infoClass).put((byte) (pattern != null ? 1 : 0));
        return call(drive, replies, pattern != null ? path(q, 23, pattern) : q.putInt(0).put(new byte[23]), status);
    }

    @Test
    public void fileIsOpenedAndReadFromDriveDirectory() throws Exception {
        File dir = Files.createTempDirectory("drive").toFile();
        Files.write(new File(dir, "hello.txt").toPath(), "abc".getBytes());
        Replies replies = new Replies();
        DeviceRedirector drive = drive(dir, replies);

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

    @Test
    public void fileIsWrittenQueriedAndListedInNewDirectory() throws Exception {
        File dir = Files.createTempDirectory("drive").toFile();
        Replies replies = new Replies();
        DeviceRedirector drive = drive(dir, replies);
        // FILE_CREATE of a directory (FILE_DIRECTORY_FILE), then of a file in it with FILE_WRITE_DATA
        ByteBuffer reply = call(drive, replies, create("\\sub", 2, 0x80000000, 1), 0);
        int dirId = reply.getInt();
        assertEquals(0, reply.get()); // FILE_SUPERSEDED: created
        assertTrue(new File(dir, "sub").isDirectory());
        Files.write(new File(dir, "sub/b.dat").toPath(), "x".getBytes());
        int fileId = call(drive, replies, create("\\sub\\a.txt", 2, 0x00120116, 0x40), 0).getInt();
        call(drive, replies, create("\\sub\\a.txt", 2, 0x00120116, 0x40), 0xC0000035);
        // the wrong kind: STATUS_NOT_A_DIRECTORY, STATUS_FILE_IS_A_DIRECTORY
        call(drive, replies, create("\\sub\\a.txt", 1, 0x80000000, 1), 0xC0000103);
        call(drive, replies, create("\\sub", 1, 0x80000000, 0x40), 0xC00000BA);

        ByteBuffer write = request(fileId, 2, 4);
        write.putInt(5).putLong(0).put(new byte[20]).put("hello".getBytes());
        assertEquals(5, call(drive, replies, write, 0).getInt());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "sub/a.txt").toPath())));

        // FileStandardInformation: Length 22, AllocationSize, EndOfFile, NumberOfLinks, DeletePending, Directory
        reply = query(drive, replies, fileId, 5, 5);
        assertEquals(22, reply.getInt());
        assertEquals(5, reply.getLong());
        assertEquals(5, reply.getLong());
        assertEquals(1, reply.getInt());
        assertEquals(0, reply.getShort());
        // FileBasicInformation: Length 36, four times, FileAttributes
        reply = query(drive, replies, fileId, 5, 4);
        assertEquals(36, reply.getInt());
        assertTrue(reply.getLong() > 116444736000000000L);
        assertEquals(0x80, reply.getInt(4 + 32));
        assertEquals(0x10, query(drive, replies, dirId, 5, 4).getInt(4 + 32));
        call(drive, replies, request(fileId, 2, 2).put(new byte[32]), 0);

        // FileBothDirectoryInformation with a pattern, then no more files
        reply = list(drive, replies, dirId, 3, "\\sub\\*.txt", 0);
        assertEquals(93 + 10, reply.getInt());
        assertEquals(0, reply.getLong(4 + 8 + 24)); // ChangeTime
        assertEquals(5, reply.getLong(4 + 8 + 32));
        assertEquals(0x80, reply.getInt(4 + 8 + 48));
        assertEquals(10, reply.getInt(4 + 8 + 52));
        assertEquals('a', reply.getChar(4 + 93));
        list(drive, replies, dirId, 3, null, 0x80000006);
        // FileNamesInformation: NextEntryOffset, FileIndex, FileNameLength, FileName
        reply = list(drive, replies, dirId, 12, "\\sub\\a.txt", 0);
        assertEquals(12 + 10, reply.getInt());
        assertEquals(10, reply.getInt(4 + 8));
        assertEquals('a', reply.getChar(4 + 12));

        // FileFsSizeInformation: TotalAllocationUnits, AvailableAllocationUnits, SectorsPerAllocationUnit, BytesPerSector
        reply = query(drive, replies, dirId, 10, 3);
        assertEquals(24, reply.getInt());
        assertTrue(reply.getLong() >= reply.getLong());
        assertEquals(8, reply.getInt());
        assertEquals(512, reply.getInt());
        drive.close();
    }

    @Test
    public void fileIsRenamedAndDeleted() throws Exception {
        File dir = Files.createTempDirectory("drive").toFile();
        Files.write(new File(dir, "old.txt").toPath(), "abc".getBytes());
        Replies replies = new Replies();
        DeviceRedirector drive = drive(dir, replies);
        int fileId = call(drive, replies, create("\\old.txt", 1, 0x00130197, 0x40), 0).getInt();

        // FileRenameInformation: ReplaceIfExists, RootDirectory, FileNameLength, FileName
        ByteBuffer rename = request(fileId, 2, 6);
        rename.putInt(10).putInt(6 + 18).put(new byte[24]).putShort((short) 0);
        assertEquals(24, call(drive, replies, path(rename, 0, "\\new.txt"), 0).getInt());
        assertTrue(new File(dir, "new.txt").isFile() && !new File(dir, "old.txt").exists());

        // FileDispositionInformation marks the file, it is deleted at IRP_MJ_CLOSE
        ByteBuffer delete = request(fileId, 3, 6);
        call(drive, replies, delete.putInt(13).putInt(1).put(new byte[24]).put((byte) 1), 0);
        assertEquals(1, query(drive, replies, fileId, 5, 5).get(4 + 20));
        call(drive, replies, request(fileId, 4, 2).put(new byte[32]), 0);
        assertTrue(!new File(dir, "new.txt").exists());
        drive.close();
    }
}
