/*
 * Tests for the audio package: a converter chain that AudioManager builds between linear PCM
 * formats, playback through two player classes, and capture with gain through a recorder. Each
 * test builds its formats with pcm and writes 16-bit samples low byte first with put16, then
 * checks returned counts and buffer lengths. The player and recorder tests release their device in
 * finally blocks, and timeouts bound the tests that could block on a line.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioPlaybackTest {

    private static AudioFormat pcm(int rate, int channels, int bits) {
        // Block align is bytes per frame, e.g. 2 channels at 16 bits gives 4, so 44100 Hz needs
        // 176400 bytes per second.
        int align = channels * bits / 8;
        return new AudioFormat(1, channels, rate, rate * align, align, bits, 0, new byte[0]);
    }

    private static void put16(byte[] b, int pos, int sample) {
        // Little-endian order: 1000 is 0x03E8, stored as 0xE8 then 0x03.
        b[pos] = (byte) sample;
        b[pos + 1] = (byte) (sample >> 8);
    }

    /** 16-bit stereo at 44.1 kHz linked to 8-bit mono at 22.05 kHz: every second frame, mixed. */
    @Test
    public void chainConvertsLinearFormats() {
        AudioManager manager = AudioManager.getInstance();
        // Equal formats need no conversion, so no chain is returned.
        assertNull(manager.buildChain(pcm(8000, 1, 16), pcm(8000, 1, 16)));
        Codec codec = manager.buildChain(pcm(44100, 2, 16), pcm(22050, 1, 8));
        assertNotNull(codec);
        assertTrue(codec.open());
        byte[] in = new byte[4 * 4];
        int[][] frames = { { 1000, 3000 }, { -2000, 0 }, { 12800, 12800 }, { -32768, -32768 } };
        for (int i = 0; i < 4; i++) {
            put16(in, 4 * i, frames[i][0]);
            put16(in, 4 * i + 2, frames[i][1]);
        }
        AudioBuffer input = new AudioBuffer();
        input.setData(in);
        input.setLength(in.length);
        AudioBuffer output = new AudioBuffer();
        output.setData(new byte[16]);
        assertEquals(0, codec.process(input, output));
        assertEquals(2, output.getLength());
        // The kept frames are indices 1 and 3: (-2000 + 0) / 2 = -1000, -1000 >> 8 = -4, plus the
        // unsigned 8-bit bias of 128 gives 124; -32768 maps to 0.
        assertEquals((-1000 >> 8) + 128, output.getData()[0] & 0xff);
        assertEquals(0, output.getData()[1] & 0xff);
        // All 16 input bytes were consumed.
        assertEquals(0, input.getLength());

        // a full output buffer leaves the rest of the input for the next call
        input.setOffset(0);
        input.setLength(in.length);
        output.setLength(0);
        output.setData(new byte[1]);
        // A one-byte output fills after one frame, so the call returns 2 and input is left over.
        assertEquals(2, codec.process(input, output));
        assertEquals(1, output.getLength());
        assertTrue(input.getLength() > 0);
    }

    /** PCM is played through the sun.audio device at its real rate: 0.1 s takes about 0.1 s. */
    @Test
    public void sunPlayerPlaysPcmThroughDevice() throws Exception {
        AudioManager manager = AudioManager.getInstance();
        AudioFormat format = pcm(16000, 1, 16);
        assertTrue(manager.canPlay(format));
        assertFalse(manager.canPlay(new AudioFormat(2, 1, 8000, 4096, 256, 4, 2, new byte[] { (byte) 0xf9, 1 })));
        AudioPlayer2 player = new c_multimediaapi_saud().createPlayer(format, null, false);
        assertNotNull(player);
        player.verifyCodec();
        // 3200 bytes are 1600 samples, 0.1 s at 16000 Hz; the sign flips every 64 bytes, a square
        // wave.
        byte[] pcm = new byte[3200];
        for (int i = 0; i < pcm.length; i += 2)
            put16(pcm, i, (i & 64) != 0 ? 8000 : -8000);
        try {
            assertEquals(pcm.length, player.decodeInto(pcm, 0, pcm.length));
            assertEquals(pcm.length, player.getBytesPlayed());
            long end = System.currentTimeMillis() + 5000;
            // Polls for up to 5 s until the device reports every byte played.
            while (player.getBaseOffset() < pcm.length && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(pcm.length, player.getBaseOffset());
            // 3200 bytes at 32000 bytes per second is 100 ms.
            assertEquals(100, player.getPosition());
            assertEquals(0, player.getPositionMillis());
        } finally {
            player.closeCodec();
        }
    }

    /** A recorder at half gain halves each 16-bit sample and stores no more than it is asked for. */
    @Test(timeout = 10000)
    public void recorderScalesSixteenBitSamples() throws Exception {
        AudioRecorder recorder = AudioManager.getInstance().createRecorder(pcm(8000, 1, 16));
        recorder.setVolume(0x8000, 0x8000);
        recorder.checkCodecBuffer();
        recorder.start();
        try {
            byte[] b = new byte[10];
            // the test line captures the bytes 0, 1, 2, ...: the samples 0x0100, 0x0302, 0x0504, 0x0706
            assertEquals(8, recorder.readInto(b, 0, 10, 8));
            assertArrayEquals(new byte[] { (byte) 0x80, 0, (byte) 0x81, 1, (byte) 0x82, 2, (byte) 0x83, 3, 0, 0 }, b);
            // The four-byte request caps the count below the limit of 8.
            assertEquals(4, recorder.readInto(new byte[4], 0, 4, 8));
        } finally {
            recorder.close();
        }
    }

    /** A line not started takes what fits in its buffer and returns rather than wait for room. */
    @Test(timeout = 10000)
    public void jsndPlayerFillsStoppedLine() throws Exception {
        AudioPlayer2 player = new c_multimediaapi_jsnd().createPlayer(pcm(8000, 1, 16), null, false);
        player.setActive(false);
        player.checkCodec(1000);
        try {
            // The stopped line accepts only the 1000 bytes its buffer holds.
            assertEquals(1000, player.decodeInto(new byte[1600], 0, 1600));
            // With the buffer full it returns 0 instead of waiting.
            assertEquals(0, player.decodeInto(new byte[2], 0, 2));
        } finally {
            player.closeCodec();
        }
    }
}
