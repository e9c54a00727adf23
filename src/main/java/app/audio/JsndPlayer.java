package app.audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * AudioPlayer for playing back linear PCM through a javax.sound.sampled source data line.
 */
final class JsndPlayer extends AudioPlayer2
{
	private final SourceDataLine line;

	public JsndPlayer(AudioFormat inputFormat, AudioFormat realOutputFormat, Codec c, int latency)
	{
		super(inputFormat, realOutputFormat, c, latency);
		try
		{
			// The line plays the real output format, which is the codec's output format when there
			// is a codec. It is not the input format.
			line = AudioSystem.getSourceDataLine(c_multimediaapi_jsnd.toLineFormat(realOutputFormat));
		}
		catch (Throwable t)
		{
			// rethrow passes checked exceptions such as LineUnavailableException through
			// unchanged, so the constructor declares none.
			throw rethrow(t);
		}
		allocateSilence(realOutputFormat);
	}

	/**
	 * Opens the line with a buffer of the given size in bytes.
	 */
	public void checkCodec(int bufferSize)
	{
		try
		{
			// The line is opened once; later calls keep the first buffer size.
			if (isReady())
				return;

			super.checkCodec(bufferSize);
			line.open(line.getFormat(), pcmFormat.alignSize(bufferSize, true));
			ready = true;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public int available()
	{
		return line.isOpen() ? line.available() : 0;
	}

	protected int readRaw(byte[] b, int offset, int max)
	{
		try
		{
			// a player not verified yet opens its line with one second of buffer
			verifyCodec();
		}
		catch (Exception e)
		{
			return -1;
		}
		// Playback starts with the first write of an active player.
		if (bytesPlayed == 0 && active)
			start();
		// a stopped line takes no more than fits, as writing more would wait for good
		int size = line.isRunning() ? max : Math.min(max, line.available());
		// Only whole frames are written. With a block align of 4, a size of 10 writes 8 bytes.
		int written = line.write(b, offset, size - size % pcmFormat.getBlockAlign());
		if (written > 0)
			addBytesPlayed(written);
		return written;
	}

	public void start()
	{
		line.start();
	}

	public void pause()
	{
		line.stop();
	}

	public void stop()
	{
		line.drain();
	}

	/** Drops what the line holds; all that was written then counts as played. */
	public void flush()
	{
		line.flush();
		bytesPlayed = getBaseOffset();
		super.flush();
	}

	public void reset()
	{
		flush();
		super.reset();
	}

	public void closeCodec()
	{
		ready = false;
		line.close();
		super.closeCodec();
	}

	/** PCM bytes the line has played. */
	public long getBaseOffset()
	{
		// Frame position times block align gives bytes. For example, 1000 frames of 16-bit stereo
		// are 4000 bytes.
		return line.getLongFramePosition() * pcmFormat.getBlockAlign();
	}

	public boolean isPlaying()
	{
		return line.isRunning();
	}

	/** Milliseconds played. */
	public long getPosition()
	{
		return line.getMicrosecondPosition() / 1000;
	}

	public long getBufferedBytes()
	{
		// This divides the played bytes back by the block align, so 4000 bytes at a block align of
		// 4 give 1000.
		return getBaseOffset() / pcmFormat.getBlockAlign();
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
