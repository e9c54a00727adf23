/*
 * Drives the rdpdr channel of a session configured with one DEVICELIST drive that points at a
 * fresh temporary directory, with ChannelHarness carrying PDUs in both directions and the test
 * playing the server. start builds the settings, opens the channel and steps through the handshake
 * until the client announces the drive and the test accepts it, keeping its device id. Later
 * requests are built by request and the create, path, query and list helpers; call sends one and
 * checks the reply header before returning the reply body. The tests compare reply fields with the
 * real files on disk, and the channel is closed after each test.
 */
package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hob.rdp.ChannelHarness;
import hob.rdp.NamedChannel;
import hob.rdp.RdpSettings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** A drive of DEVICELIST on the rdpdr channel as the session makes it, driven with server PDUs. */
public class DriveRedirectionTest {

    private final ChannelHarness session;
    /**
     * Set by start; stays null when a test fails before the channel opens, which stop checks.
     */
    private NamedChannel channel;
    /**
     * Announced by the client in start; every request header carries it and call checks every
     * reply against it.
     */
    private int deviceId;

    public DriveRedirectionTest() throws Exception {
        session = new ChannelHarness();
    }

    /**
     * Every PDU starts with the 16-bit value 0x4472 and a packet id, little-endian; 256 bytes
     * leaves room for every request built here.
     */
    private static ByteBuffer pdu(int packetId) {
        return ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x4472).putShort((short) packetId);
    }

    private void receive(ByteBuffer pdu) {
        // Only the bytes up to position are sent, so the unused zero tail of the 256-byte buffer
        // never reaches the channel.
        session.receive(channel, Arrays.copyOf(pdu.array(), pdu.position()), pdu.position(), 3);
    }

    /**
     * Waits up to 10 s for the next client PDU, checks its two header fields and returns the
     * buffer positioned just after them. The packet id is compared as a hex string so that a
     * mismatch prints readable ids.
     */
    private ByteBuffer next(int packetId) throws InterruptedException {
        byte[] pdu = session.sent.poll(10, TimeUnit.SECONDS);
        assertNotNull("a PDU from the client", pdu);
        ByteBuffer b = ByteBuffer.wrap(pdu).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x4472, b.getShort());
        assertEquals(Integer.toHexString(packetId), Integer.toHexString(b.getShort()));
        return b;
    }

    /** configureSession and mapDevices with the directory as drive, then the channel's start up to the device reply. */
    private File start(String... files) throws Exception {
        File dir = Files.createTempDirectory("drive").toFile();
        for (String name : files)
            Files.write(new File(dir, name).toPath(), ("text of " + name).getBytes());
        Hashtable values = new Hashtable();
        values.put("DEVICELIST", "[drv],LOCALPATH=" + dir + ",SHARENAME=TMP,READACCESS=yes,WRITEACCESS=yes");
        values.put("AUTOLDM", "no");
        values.put("AUTOMAPPRT", "no");
        RdpSettings2 settings = new RdpSettings2(values, dir.getPath(), null, new TestHost(), "test", false);
        RdpSettings rdpSettings = new RdpSettings(640, 480, 16, "localhost", null);
        RdpSession2.configureSession(settings, rdpSettings, null, null, null);
        RdpSession2.mapDevices(settings, rdpSettings);
        channel = ChannelHarness.channel(rdpSettings, "rdpdr");
        session.open(channel);

        // The client answers the first server PDU with two PDUs, and the drive is announced only
        // after the second server PDU.
        receive(pdu(0x496E).putShort((short) 1).putShort((short) 12).putInt(3));
        next(0x4343);
        next(0x434E);
        receive(pdu(0x4343).putShort((short) 1).putShort((short) 12).putInt(3));
        ByteBuffer announce = next(0x4441);
        // Exactly one device is announced: the single drive in DEVICELIST.
        assertEquals(1, announce.getInt());
        assertEquals(8, announce.getInt()); // RDPDR_DTYP_FILESYSTEM
        deviceId = announce.getInt();
        // Replying with the device id and status 0 accepts the drive; I/O requests are sent only
        // after this.
        receive(pdu(0x6472).putInt(deviceId).putInt(0));
        return dir;
    }

    @After
    public void stop() {
        if (channel != null)
            session.close(channel);
    }

    /**
     * Header layout after the 4-byte PDU header: device id at 4, file id at 8, completion id at
     * 12, major function at 16 and minor function at 20, all 32-bit.
     */
    private ByteBuffer request(int fileId, int completionId, int major) {
        return pdu(0x4952).putInt(deviceId).putInt(fileId).putInt(completionId).putInt(major).putInt(0);
    }

    /**
     * Access 0x80000000 with options 0x40 opens a non-directory file; opening the directory "\sub"
     * with 0x40 is refused with STATUS_FILE_IS_A_DIRECTORY below.
     */
    private ByteBuffer create(String path, int disposition) {
        return create(path, disposition, 0x80000000, 0x40);
    }

    private ByteBuffer create(String path, int disposition, int access, int options) {
        ByteBuffer b = request(0, 1, 0);
        // Access, an 8-byte allocation size, attributes 0, sharing 7, disposition and options; the
        // tests use disposition 1 to open an existing entry and 2 to create one.
        b.putInt(access).putLong(0).putInt(0).putInt(7).putInt(disposition).putInt(options);
        return path(b, 0, path);
    }

    /**
     * The length counts UTF-16 bytes including the NUL, e.g. "\notes.txt" has 10 chars and gives
     * 22. The padding goes between length and name, and putChar writes little-endian because of
     * the buffer's order.
     */
    private static ByteBuffer path(ByteBuffer b, int padding, String path) {
        b.putInt(2 * path.length() + 2).put(new byte[padding]);
        for (int i = 0; i < path.length(); i++)
            b.putChar(path.charAt(i));
        b.putChar('\0');
        return b;
    }

    /** Sends the request, checks device, completion id and status of the reply and returns the rest. */
    private ByteBuffer call(ByteBuffer request, int status) throws InterruptedException {
        receive(request);
        ByteBuffer reply = next(0x4943);
        assertEquals(deviceId, reply.getInt());
        // request.getInt(12) reads the completion id at its absolute offset, whatever the
        // request's position is.
        assertEquals(request.getInt(12), reply.getInt());
        assertEquals(Integer.toHexString(status), Integer.toHexString(reply.getInt()));
        // slice starts in big-endian order, so the order is reset before the body is returned.
        return reply.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** IRP_MJ_QUERY_INFORMATION (5) or _VOLUME_INFORMATION (10) of an information class. */
    private ByteBuffer query(int fileId, int major, int infoClass)
            throws InterruptedException {
        // Completion id 3; the information class, a zero length and 24 padding bytes follow the
        // header.
        ByteBuffer q = request(fileId, 3, major);
        q.putInt(infoClass).putInt(0).put(new byte[24]);
        return call(q, 0);
    }

    /** IRP_MN_QUERY_DIRECTORY: the first query has a path pattern, the next ones none. */
    private ByteBuffer list(int dirId, int infoClass, String pattern, int status) throws InterruptedException {
        ByteBuffer q = request(dirId, 2, 12);
        // putInt(20, 1) overwrites the minor function in the header with 1 without moving the
        // position; the initial-query byte is 1 only when a pattern is given.
        q.putInt(20, 1).putInt(infoClass).put((byte) (pattern != null ? 1 : 0));
        // Without a pattern the path length is 0 and the 23 padding bytes still follow, so both
        // forms keep the same layout.
        return call(pattern != null ? path(q, 23, pattern) : q.putInt(0).put(new byte[23]), status);
    }

    @Test
    public void directoryIsListedFileReadAndAnotherWritten() throws Exception {
        File dir = start("notes.txt", "other.txt");
        // the drive's root as directory, listed in FileNamesInformation until STATUS_NO_MORE_FILES
        int dirId = call(create("", 1, 0x80000000, 1), 0).getInt();
        HashSet<String> names = new HashSet<String>();
        // Each query returns one entry, and three entries are expected: ".", notes.txt and
        // other.txt. Their order is not fixed, hence the set; the name length is at 4 + 8 and the
        // name at 4 + 12.
        for (int i = 0; i < 3; i++) {
            ByteBuffer entry = list(dirId, 12, i == 0 ? "\\*" : null, 0);
            StringBuilder name = new StringBuilder();
            for (int j = 0; j < entry.getInt(4 + 8); j += 2)
                name.append(entry.getChar(4 + 12 + j));
            names.add(name.toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList(".", "notes.txt", "other.txt")), names);
        // A fourth query after the three entries gets STATUS_NO_MORE_FILES.
        list(dirId, 12, null, 0x80000006);

        int fileId = call(create("\\notes.txt", 1), 0).getInt();
        ByteBuffer read = request(fileId, 2, 3);
        // Reads up to 100 bytes from offset 0; the reply starts with the byte count, 17 for "text
        // of notes.txt".
        ByteBuffer reply = call(read.putInt(100).putLong(0).put(new byte[20]), 0);
        byte[] data = new byte[reply.getInt()];
        reply.get(data);
        assertEquals("text of notes.txt", new String(data));
        // Major function 2 closes the file id.
        call(request(fileId, 3, 2).put(new byte[32]), 0);

        // Disposition 2 with access 0x00120116 creates written.txt; the write reply's first int is
        // the count written, 5.
        fileId = call(create("\\written.txt", 2, 0x00120116, 0x40), 0).getInt();
        ByteBuffer write = request(fileId, 4, 4);
        write.putInt(5).putLong(0).put(new byte[20]).put("hello".getBytes());
        assertEquals(5, call(write, 0).getInt());
        call(request(fileId, 5, 2).put(new byte[32]), 0);
        // The content is checked on disk only after the close.
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "written.txt").toPath())));
        // a missing file is refused with STATUS_OBJECT_NAME_NOT_FOUND
        call(create("\\missing.txt", 1), 0xC0000034);
    }

    @Test
    public void fileIsWrittenQueriedAndListedInNewDirectory() throws Exception {
        File dir = start();
        // FILE_CREATE of a directory (FILE_DIRECTORY_FILE), then of a file in it with FILE_WRITE_DATA
        ByteBuffer reply = call(create("\\sub", 2, 0x80000000, 1), 0);
        // The reply holds the file id, then the one-byte Information field.
        int dirId = reply.getInt();
        assertEquals(0, reply.get()); // FILE_SUPERSEDED: created
        assertTrue(new File(dir, "sub").isDirectory());
        // Written directly to disk, not through the channel, so that the *.txt pattern below has a
        // file it must leave out.
        Files.write(new File(dir, "sub/b.dat").toPath(), "x".getBytes());
        int fileId = call(create("\\sub\\a.txt", 2, 0x00120116, 0x40), 0).getInt();
        // Creating a file that already exists gets STATUS_OBJECT_NAME_COLLISION.
        call(create("\\sub\\a.txt", 2, 0x00120116, 0x40), 0xC0000035);
        // the wrong kind: STATUS_NOT_A_DIRECTORY, STATUS_FILE_IS_A_DIRECTORY
        call(create("\\sub\\a.txt", 1, 0x80000000, 1), 0xC0000103);
        call(create("\\sub", 1, 0x80000000, 0x40), 0xC00000BA);

        ByteBuffer write = request(fileId, 2, 4);
        write.putInt(5).putLong(0).put(new byte[20]).put("hello".getBytes());
        assertEquals(5, call(write, 0).getInt());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "sub/a.txt").toPath())));

        // FileStandardInformation: Length 22, AllocationSize, EndOfFile, NumberOfLinks, DeletePending, Directory
        reply = query(fileId, 5, 5);
        // 22 = AllocationSize 8 + EndOfFile 8 + NumberOfLinks 4 + DeletePending 1 + Directory 1;
        // the last two are read together as one zero short.
        assertEquals(22, reply.getInt());
        assertEquals(5, reply.getLong());
        assertEquals(5, reply.getLong());
        assertEquals(1, reply.getInt());
        assertEquals(0, reply.getShort());
        // FileBasicInformation: Length 36, four times, FileAttributes
        reply = query(fileId, 5, 4);
        assertEquals(36, reply.getInt());
        // The creation time must be later than the Unix epoch expressed in FILETIME units of 100
        // ns.
        assertTrue(reply.getLong() > 116444736000000000L);
        // The attributes follow the four 8-byte times, at 4 + 32: 0x80 for the plain file, 0x10
        // for the directory.
        assertEquals(0x80, reply.getInt(4 + 32));
        assertEquals(0x10, query(dirId, 5, 4).getInt(4 + 32));
        call(request(fileId, 2, 2).put(new byte[32]), 0);

        // FileBothDirectoryInformation with a pattern, then no more files
        reply = list(dirId, 3, "\\sub\\*.txt", 0);
        // Only a.txt matches, since b.dat is left out: 93 fixed bytes plus 10 bytes of UTF-16
        // name. Field offsets count from 4 + 8, past Length, NextEntryOffset and FileIndex.
        assertEquals(93 + 10, reply.getInt());
        assertEquals(0, reply.getLong(4 + 8 + 24)); // ChangeTime
        assertEquals(5, reply.getLong(4 + 8 + 32));
        assertEquals(0x80, reply.getInt(4 + 8 + 48));
        assertEquals(10, reply.getInt(4 + 8 + 52));
        assertEquals('a', reply.getChar(4 + 93));
        list(dirId, 3, null, 0x80000006);
        // FileNamesInformation: NextEntryOffset, FileIndex, FileNameLength, FileName
        reply = list(dirId, 12, "\\sub\\a.txt", 0);
        // 12 fixed bytes plus the 10-byte name "a.txt".
        assertEquals(12 + 10, reply.getInt());
        assertEquals(10, reply.getInt(4 + 8));
        assertEquals('a', reply.getChar(4 + 12));

        // FileFsSizeInformation: TotalAllocationUnits, AvailableAllocationUnits, SectorsPerAllocationUnit, BytesPerSector
        reply = query(dirId, 10, 3);
        assertEquals(24, reply.getInt());
        // The left argument is read first, so total allocation units must be at least the
        // available units.
        assertTrue(reply.getLong() >= reply.getLong());
        assertEquals(8, reply.getInt());
        assertEquals(512, reply.getInt());
    }

    @Test
    public void fileIsRenamedAndDeleted() throws Exception {
        File dir = start("old.txt");
        // The file is opened with access 0x00130197, and the same file id is used for rename,
        // delete and close.
        int fileId = call(create("\\old.txt", 1, 0x00130197, 0x40), 0).getInt();

        // FileRenameInformation: ReplaceIfExists, RootDirectory, FileNameLength, FileName
        ByteBuffer rename = request(fileId, 2, 6);
        // Information class 10; Length 24 = ReplaceIfExists 1 + RootDirectory 1 + FileNameLength 4
        // + 18 name bytes ("\new.txt", 8 chars + NUL). The short writes both flag bytes as 0, then
        // path adds the length and the name.
        rename.putInt(10).putInt(6 + 18).put(new byte[24]).putShort((short) 0);
        // The reply echoes the 24-byte length that was set.
        assertEquals(24, call(path(rename, 0, "\\new.txt"), 0).getInt());
        assertTrue(new File(dir, "new.txt").isFile() && !new File(dir, "old.txt").exists());

        // FileDispositionInformation marks the file, it is deleted at IRP_MJ_CLOSE
        ByteBuffer delete = request(fileId, 3, 6);
        // Information class 13, Length 1, 24 padding bytes, then DeletePending set to 1.
        call(delete.putInt(13).putInt(1).put(new byte[24]).put((byte) 1), 0);
        // DeletePending at 4 + 20 of FileStandardInformation now reads 1, while the file still
        // exists until the close on the next line.
        assertEquals(1, query(fileId, 5, 5).get(4 + 20));
        call(request(fileId, 4, 2).put(new byte[32]), 0);
        assertTrue(!new File(dir, "new.txt").exists());
    }
}
