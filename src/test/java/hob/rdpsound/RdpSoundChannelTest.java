package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.audio.AudioPlayer2;
import app.audio.TestMixerProvider;
import hob.rdp.ChannelHarness;
import hob.rdp.NamedChannel;
import hob.rdp.RdpSettings;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.Test;

import sun.reflect.ReflectionFactory;

/**
 * The rdpsnd channel (MS-RDPEA) and the AUDIO_INPUT channel (MS-RDPEAI) as the session makes them,
 * driven with server PDUs as the session hands them on; the sound goes through the Java Sound back
 * end to the test mixer's lines.
 */
public class RdpSoundChannelTest {

    private final ChannelHarness session;
    private NamedChannel channel;

    public RdpSoundChannelTest() throws Exception {
        session = new ChannelHarness();
    }

    /** The channel RdpSession2.configureSession makes from the profile's sound option. */
    private static NamedChannel configure(String option, String name, String... more) throws Exception {
        Hashtable values = new Hashtable();
        values.put(option, "yes");
        for (int i = 0; i < more.length; i += 2)
            values.put(more[i], more[i + 1]);
        RdpSettings2 settings = new RdpSettings2(values, "/tmp", null, new TestHost(), "test", false);
        // the session's channel factory, without its startup dialog
        RdpSession2 parent = (RdpSession2) ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(RdpSession2.class, Object.class.getDeclaredConstructor()).newInstance();
        Field field = RdpSession2.class.getDeclaredField("settings");
        field.setAccessible(true);
        field.set(parent, settings);
        RdpSettings rdp = new RdpSettings(800, 600, 16, "127.0.0.1", null);
        RdpSession2.configureSession(settings, rdp, null, null, parent);
        NamedChannel c = ChannelHarness.channel(rdp, name);
        assertNotNull("no channel " + name, c);
        return c;
    }

    private static ByteBuffer pdu(int type, int bodySize) {
        ByteBuffer b = ByteBuffer.allocate(16384).order(ByteOrder.LITTLE_ENDIAN);
        return b.put((byte) type).put((byte) 0).putShort((short) bodySize);
    }

    /** Sends a PDU as the server does, in chunks of at most 1600 bytes. */
    private void send(ByteBuffer pdu) {
        send(Arrays.copyOf(pdu.array(), pdu.position()));
    }

    private void send(byte[] b) {
        for (int off = 0; off < b.length; off += 1600) {
            int end = Math.min(b.length, off + 1600);
            session.receive(channel, Arrays.copyOfRange(b, off, end), b.length, (off == 0 ? 1 : 0) | (end == b.length ? 2 : 0));
        }
    }

    private ByteBuffer next() throws InterruptedException {
        byte[] pdu = session.sent.poll(10, TimeUnit.SECONDS);
        assertNotNull("a PDU from the client", pdu);
        return ByteBuffer.wrap(pdu).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void formatsTrainingAndWaveAreAnswered() throws Exception {
        channel = configure("RDPSOUND", "rdpsnd");
        session.open(channel);
        try {
            // Server Audio Formats and Version: version 6, an ADPCM format that can't be played and
            // 16-bit stereo PCM at 22.05 kHz
            ByteBuffer formats = pdu(7, 20 + 20 + 18).putInt(0).putInt(0).putInt(0).putShort((short) 0);
            formats.putShort((short) 2).put((byte) 0).putShort((short) 6).put((byte) 0);
            formats.putShort((short) 2).putShort((short) 1).putInt(8000).putInt(4096).putShort((short) 256)
                    .putShort((short) 4).putShort((short) 2).put((byte) 0xf9).put((byte) 1);
            formats.putShort((short) 1).putShort((short) 2).putInt(22050).putInt(88200).putShort((short) 4)
                    .putShort((short) 16).putShort((short) 0);
            send(formats);
            ByteBuffer reply = next();
            assertEquals(7, reply.getShort());
            assertEquals(reply.limit() - 4, reply.getShort());
            assertEquals(3, reply.getInt()); // alive, volume
            reply.position(18);
            assertEquals("only the PCM format is offered", 1, reply.getShort());
            assertEquals(6 << 8, reply.getInt() & 0xffffff); // cLastBlockConfirmed 0, wVersion 6
            assertEquals(24 + 18, reply.limit());
            assertArrayEquals(Arrays.copyOfRange(formats.array(), 44, 62), Arrays.copyOfRange(reply.array(), 24, 42));
            // Quality Mode: one format, high quality
            assertArrayEquals(new byte[] { 12, 0, 4, 0, 2, 0, 0, 0 }, next().array());

            long before = System.currentTimeMillis();
            send(pdu(6, 4).putShort((short) 1000).putShort((short) 0));
            assertArrayEquals(new byte[] { 6, 0, 4, 0, (byte) 1000, 1000 >> 8, 0, 0 }, next().array());

            // WaveInfo with the first 4 bytes of 0.1 s of sound as block 7, then the Wave PDU
            byte[] sound = new byte[8820];
            for (int i = 0; i < sound.length; i++)
                sound[i] = (byte) (i * 7);
            send(pdu(2, 8 + sound.length).putShort((short) 1000).putShort((short) 0).put((byte) 7).put(new byte[3]).put(sound, 0, 4));
            send(ByteBuffer.allocate(sound.length).put(new byte[4]).put(sound, 4, sound.length - 4));
            ByteBuffer confirm = next();
            long elapsed = System.currentTimeMillis() - before;
            // the sound reached the line as it was sent and had played when it was confirmed
            TestMixerProvider.TestSourceLine line = (TestMixerProvider.TestSourceLine) TestMixerProvider.find(SourceDataLine.class,
                    new javax.sound.sampled.AudioFormat(22050, 16, 2, true, false));
            assertNotNull(line);
            assertArrayEquals(sound, line.getWritten());
            assertTrue(line.getLongFramePosition() * 4 >= sound.length - 88);
            assertEquals(5, confirm.getShort());
            assertEquals(4, confirm.getShort());
            int time = confirm.getShort() - 1000;
            assertTrue("confirmed at " + time + " ms", time >= 95 && time <= elapsed);
            assertEquals(7, confirm.getShort());

            Field field = RdpSoundChannel.class.getDeclaredField("player");
            field.setAccessible(true);
            AudioPlayer2 player = (AudioPlayer2) field.get(channel);
            assertEquals(sound.length, player.getBytesPlayed());
            send(pdu(3, 4).putShort((short) 0x8000).putShort((short) 0x4000));
            assertEquals(0x8000, player.getVolume(0));
            assertEquals(0x4000, player.getVolume(1));

            // block 8 waits on a stopped player until the player is closed, then counts as played
            player.pause();
            send(pdu(2, 8 + sound.length).putShort((short) 2000).putShort((short) 0).put((byte) 8).put(new byte[3]).put(sound, 0, 4));
            send(ByteBuffer.allocate(sound.length).put(new byte[4]).put(sound, 4, sound.length - 4));
            assertNull(session.sent.poll(300, TimeUnit.MILLISECONDS));
            synchronized (player) {
                player.closeCodec();
            }
            assertEquals(8, next().getShort(6));
        } finally {
            session.close(channel);
        }
    }

    /** With quality max, each reconnected session gets its format list answered with a format, not with none. */
    @Test
    public void formatsAreAnsweredAfterReconnect() throws Exception {
        channel = configure("RDPSOUND", "rdpsnd", "RDPSOUNDRATE", "max");
        for (int connection = 0; connection < 3; connection++) {
            session.open(channel);
            try {
                ByteBuffer formats = pdu(7, 20 + 18).putInt(0).putInt(0).putInt(0).putShort((short) 0);
                formats.putShort((short) 1).put((byte) 0).putShort((short) 6).put((byte) 0);
                formats.putShort((short) 1).putShort((short) 2).putInt(22050).putInt(88200).putShort((short) 4)
                        .putShort((short) 16).putShort((short) 0);
                send(formats);
                assertEquals("formats offered in connection " + connection, 1, next().getShort(18));
                assertArrayEquals(new byte[] { 12, 0, 4, 0, 2, 0, 0, 0 }, next().array());
            } finally {
                session.close(channel);
            }
        }
    }

    /** The HOB audio options give the session its audio devices and their configured qualities; "low" is the range up to 8000. */
    @Test
    public void hobAudioOptionsGiveDevicesAndQualities() throws Exception {
        Hashtable values = new Hashtable();
        values.put("HOBAUDIO", "yes");
        values.put("HOBAUDIODEVOUT", "hobaudio");
        values.put("HOBAUDIOQUALITYOUT", "high");
        values.put("HOBAUDIODEVIN", "hobaudio");
        values.put("HOBAUDIOQUALITYIN", "low");
        RdpSettings2 settings = new RdpSettings2(values, "/tmp", null, new TestHost(), "test", false);
        assertEquals("hobaudio", settings.get("AUDIODEVOUT"));
        assertEquals("high", settings.get("AUDIOQUALITYOUT"));
        assertEquals("hobaudio", settings.get("AUDIODEVIN"));
        assertEquals("low", settings.get("AUDIOQUALITYIN"));
        assertArrayEquals(new int[] {0, 8000}, RdpSettings2.getAudioQualityRange("low"));
    }

    /**
     * Audio input: drdynvc opens AUDIO_INPUT for the server, the channel answers its version and its
     * formats, opens the recorder and sends what the line captures.
     */
    @Test
    public void audioInputRecords() throws Exception {
        channel = configure("RDPSOUNDREC", "drdynvc");
        session.open(channel);
        try {
            send(new byte[] { 0x50, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
            assertArrayEquals(new byte[] { 0x50, 0, 2, 0 }, next().array());
            send("\u0010\u0003AUDIO_INPUT\u0000".getBytes("ISO-8859-1"));
            assertArrayEquals(new byte[] { 0x10, 3, 0, 0, 0, 0 }, next().array());
            // MSG_SNDIN_VERSION 1 is answered with the client's version 1
            send(new byte[] { 0x30, 3, 1, 1, 0, 0, 0 });
            assertArrayEquals(new byte[] { 0x30, 3, 1, 1, 0, 0, 0 }, next().array());

            // MSG_SNDIN_FORMATS: an ADPCM format that can't be recorded and 16-bit mono PCM at 22.05 kHz
            ByteBuffer formats = ByteBuffer.allocate(2 + 9 + 20 + 18).order(ByteOrder.LITTLE_ENDIAN);
            formats.put((byte) 0x30).put((byte) 3).put((byte) 2).putInt(2).putInt(20 + 18);
            formats.putShort((short) 2).putShort((short) 1).putInt(8000).putInt(4096).putShort((short) 256)
                    .putShort((short) 4).putShort((short) 2).put((byte) 0xf9).put((byte) 1);
            formats.putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2)
                    .putShort((short) 16).putShort((short) 0);
            send(formats.array());
            // MSG_SNDIN_DATA_INCOMING, then the formats the client records, as long as it says
            assertArrayEquals(new byte[] { 0x30, 3, 5 }, next().array());
            ByteBuffer reply = next();
            reply.position(2);
            assertEquals(2, reply.get());
            assertEquals(1, reply.getInt());
            assertEquals(reply.limit() - 11, reply.getInt());
            assertArrayEquals(Arrays.copyOfRange(formats.array(), 31, 49), Arrays.copyOfRange(reply.array(), 11, 29));

            // MSG_SNDIN_OPEN: 441 frames (20 ms) a packet, format 0, the line as 16-bit mono at 22.05 kHz
            ByteBuffer open = ByteBuffer.allocate(2 + 9 + 18).order(ByteOrder.LITTLE_ENDIAN);
            open.put((byte) 0x30).put((byte) 3).put((byte) 3).putInt(441).putInt(0);
            open.putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2)
                    .putShort((short) 16).putShort((short) 0);
            send(open.array());
            assertArrayEquals(new byte[] { 0x30, 3, 7, 0, 0, 0, 0 }, next().array()); // format change 0
            assertArrayEquals(new byte[] { 0x30, 3, 4, 0, 0, 0, 0 }, next().array()); // open reply: success
            // MSG_SNDIN_DATA_INCOMING and MSG_SNDIN_DATA with the first 882 bytes the line captured
            assertArrayEquals(new byte[] { 0x30, 3, 5 }, next().array());
            byte[] data = next().array();
            assertEquals(3 + 882, data.length);
            assertEquals(6, data[2]);
            for (int i = 0; i < 882; i++)
                assertEquals((byte) i, data[3 + i]);
            assertNotNull(TestMixerProvider.find(TargetDataLine.class, new javax.sound.sampled.AudioFormat(22050, 16, 1, true, false)));
        } finally {
            session.close(channel);
        }
    }
}
