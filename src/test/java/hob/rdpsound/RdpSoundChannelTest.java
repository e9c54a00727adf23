package hob.rdpsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.audio.AudioPlayer2;
import hob.rdp.ChannelHarness;
import hob.rdp.NamedChannel;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The rdpsnd channel (MS-RDPEA) driven with server PDUs as the session hands them on. */
public class RdpSoundChannelTest {

    private final ChannelHarness session;
    private RdpSoundChannel channel;

    public RdpSoundChannelTest() throws Exception {
        session = new ChannelHarness();
    }

    private static RdpSettings2 settings(String device) {
        Hashtable values = new Hashtable();
        values.put(device, "rdpsound");
        return new RdpSettings2(values, "/tmp", null, new TestHost(), "test", false);
    }

    private static ByteBuffer pdu(int type, int bodySize) {
        ByteBuffer b = ByteBuffer.allocate(16384).order(ByteOrder.LITTLE_ENDIAN);
        return b.put((byte) type).put((byte) 0).putShort((short) bodySize);
    }

    /** Sends a PDU as the server does, in chunks of at most 1600 bytes. */
    private void send(ByteBuffer pdu) {
        send(channel, Arrays.copyOf(pdu.array(), pdu.position()));
    }

    private void send(NamedChannel channel, byte[] b) {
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
        channel = RdpSoundChannel.create(settings("AUDIODEVOUT"));
        assertNotNull(channel);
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
            assertEquals(5, confirm.getShort());
            assertEquals(4, confirm.getShort());
            int time = confirm.getShort() - 1000;
            assertTrue("confirmed at " + time + " ms", time >= 0 && time <= elapsed);
            assertEquals(7, confirm.getShort());

            Field field = RdpSoundChannel.class.getDeclaredField("player");
            field.setAccessible(true);
            AudioPlayer2 player = (AudioPlayer2) field.get(channel);
            assertEquals(sound.length, player.getBytesPlayed());
            send(pdu(3, 4).putShort((short) 0x8000).putShort((short) 0x4000));
            assertEquals(0x8000, player.getVolume(0));
            assertEquals(0x4000, player.getVolume(1));
        } finally {
            session.close(channel);
        }
    }

    /** Audio input: drdynvc opens AUDIO_INPUT for the server and the channel answers its version. */
    @Test
    public void audioInputIsOpenedOverDynamicChannels() throws Exception {
        final RdpSettings2 settings = settings("AUDIODEVIN");
        DynamicVirtualChannel manager = DynamicVirtualChannel.create(settings);
        manager.register("AUDIO_INPUT", (name, opt) -> new AudioInputChannel(settings));
        session.open(manager);
        try {
            send(manager, new byte[] { 0x50, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
            assertArrayEquals(new byte[] { 0x50, 0, 2, 0 }, next().array());
            send(manager, "\u0010\u0003AUDIO_INPUT\u0000".getBytes("ISO-8859-1"));
            assertArrayEquals(new byte[] { 0x10, 3, 0, 0, 0, 0 }, next().array());
            // MSG_SNDIN_VERSION 1 is answered with the client's version 1
            send(manager, new byte[] { 0x30, 3, 1, 1, 0, 0, 0 });
            assertArrayEquals(new byte[] { 0x30, 3, 1, 1, 0, 0, 0 }, next().array());
        } finally {
            session.close(manager);
        }
    }
}
