package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the old JDK's sun.audio device, which is gone from current JDKs: it mixes the
 * open 8 kHz mono mu-law streams and hands the result to a javax.sound.sampled line.
 */
public final class AudioDevice
{
    public static final AudioDevice device = new AudioDevice();

    private static final int CHUNK = 400;

    private final List<InputStream> streams = new ArrayList<InputStream>();
    private SourceDataLine line;

    private AudioDevice()
    {
    }

    public synchronized void openChannel(InputStream in)
    {
        streams.add(in);
        notifyAll();
    }

    public synchronized void closeChannel(InputStream in)
    {
        streams.remove(in);
    }

    public synchronized int openChannels()
    {
        return streams.size();
    }

    /** Mixes one chunk of every open stream and plays it; a stream at its end is closed. */
    public void play()
    {
        InputStream[] open;
        synchronized (this)
        {
            open = streams.toArray(new InputStream[0]);
        }
        if (open.length == 0)
            return;
        int[] mix = new int[CHUNK];
        byte[] buf = new byte[CHUNK];
        for (InputStream in : open)
        {
            int n;
            try
            {
                n = in.read(buf, 0, CHUNK);
            }
            catch (IOException e)
            {
                n = -1;
            }
            if (n < 0)
            {
                closeChannel(in);
                continue;
            }
            for (int i = 0; i < n; i++)
                mix[i] += ulawToLinear(buf[i]);
        }
        byte[] pcm = new byte[CHUNK * 2];
        for (int i = 0; i < CHUNK; i++)
        {
            int s = Math.max(-32768, Math.min(32767, mix[i]));
            pcm[2 * i] = (byte) (s >> 8);
            pcm[2 * i + 1] = (byte) s;
        }
        SourceDataLine out = line();
        if (out != null)
            out.write(pcm, 0, pcm.length);
        else
        {
            // no sound device: the streams are still read at the rate they would play at
            try
            {
                Thread.sleep(CHUNK / 8);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    private SourceDataLine line()
    {
        if (line == null)
        {
            try
            {
                line = AudioSystem.getSourceDataLine(new AudioFormat(8000f, 16, 1, true, true));
                line.open();
                line.start();
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return line;
    }

    /** Decodes one G.711 mu-law byte to a 16 bit linear sample. */
    static int ulawToLinear(byte b)
    {
        int u = ~b & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }
}
