package sun.audio;

import java.io.InputStream;

/**
 * Stand-in for the old JDK's sun.audio player thread, which is gone from current JDKs: it keeps
 * playing the streams handed to it through {@link AudioDevice}.
 */
public final class AudioPlayer extends Thread
{
    public static final AudioPlayer player = new AudioPlayer();

    static
    {
        player.start();
    }

    private AudioPlayer()
    {
        super("Audio player");
        setDaemon(true);
        setPriority(MAX_PRIORITY);
    }

    public void start(InputStream in)
    {
        AudioDevice.device.openChannel(in);
    }

    public void stop(InputStream in)
    {
        AudioDevice.device.closeChannel(in);
    }

    public void run()
    {
        AudioDevice dev = AudioDevice.device;
        while (true)
        {
            synchronized (dev)
            {
                while (dev.openChannels() == 0)
                {
                    try
                    {
                        dev.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
            dev.play();
        }
    }
}
