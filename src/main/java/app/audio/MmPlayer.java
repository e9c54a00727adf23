/*
 * Plays PCM audio through a native cn_mmsupport playback handle. The constructor rejects formats
 * the handle cannot take. The handle is opened lazily in checkCodec with pcmFormat, taking its
 * initial volume from the device unless setVolume was already called. readRaw starts the device on
 * its first write, byte-swaps 16-bit samples for extended formats, writes to the handle and counts
 * the bytes played. Transport, volume and position calls map directly onto the handle.
 */
package app.audio;

/**
 * AudioPlayer for playing back audio using Microsoft's MMS library.
 */
final class MmPlayer extends AudioPlayer2
{
	private cn_mmsupport player;
	/**
	 * Set by setVolume so that checkCodec keeps the caller's levels instead of reading the device
	 * volume.
	 */
	private boolean volumeSet;
	
	/**
	 * Creates a new AudioPlayer object capable of writing to the Microsoft
	 * Multimedia Library.
	 */
	public MmPlayer(AudioFormat inputFormat, AudioFormat realOutputFormat, Codec c, int latency)
	{
		super(inputFormat, realOutputFormat, c, latency);
		// Built with the same arguments that isSupported probes with.
		this.player = new cn_mmsupport(1, -1);
		
		if (!player.isFormatSupported(realOutputFormat))
			throw new Error("The format is not supported");
			
		allocateSilence(realOutputFormat);
	}
	
	public static boolean isSupported(AudioFormat format)
	{
		if (!cn_mmsupport.isLibraryAvailable())
			return false;

		if (cn_mmsupport.getDeviceCount(1) <= 0)
			return false;
		
		cn_mmsupport player = new cn_mmsupport(1, -1);
		return player.isFormatSupported(format);
	}
	
	public void checkCodec(int type)
	{
		try
		{
			if (isReady())
				return;

			super.checkCodec(type);
			if (!player.open(pcmFormat))
				throw new Exception("The player could not be opened.");

			if (!volumeSet)
			{
				// The packed value holds left in the low 16 bits and right in the high 16 bits;
				// 0x8000FFFF gives left 0xFFFF and right 0x8000.
				int vol = player.getVolume();
				leftVolume = vol & 0xffff;
				rightVolume = (vol >> 16) & 0xffff;
			}

			// Muted plays at zero volume; the stored levels are restored once muting is turned
			// off.
			if (muted)
				player.setVolume(0, 0);
			else
				player.setVolume(leftVolume, rightVolume);
			ready = true;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public int available()
	{
		return player.getAvailable();
	}
	
	public int readRaw(byte[] b, int offset, int max)
	{
		// bytesPlayed is zero only before the first write or after reset, so the device is started
		// once per run.
		if (bytesPlayed == 0 && active)
			start();
		
		if (pcmFormat.isExtended() && pcmFormat.getBitsPerSample() == 16)
		{
			// swap the bytes of each 16-bit sample
			for (int i = offset, size = i + max; i < size; )
			{
				byte temp = b[i];
				// The left index is taken before the increment and the right one after it, so b[i]
				// receives b[i+1]; the bytes 0x12 0x34 become 0x34 0x12.
				b[i++] = b[i];
				b[i++] = temp;
			}
		}
		int read = player.write(b, offset, max);
		if (read > 0)
			addBytesPlayed(read);
		return read;
	}

	public void start()
	{
		player.start();
	}
	
	public void pause()
	{
		player.stop();
	}
	
	public void stop()
	{
		player.drain();
	}
	
	public void flush()
	{
		player.flush();
		super.flush();
	}
	
	public void reset()
	{
		try
		{
			boolean result = player.reset();
			// The count is cleared before the result is checked, so it is zero even when the reset
			// fails.
			bytesPlayed = 0;
			if (!result)
				throw new Exception("Could not reset the player.");
			
			super.reset();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public void closeCodec()
	{
		// Cleared first so that the next checkCodec reopens the handle instead of returning early.
		ready = false;
		player.close();
		super.closeCodec();
	}
	
	public long getBaseOffset()
	{
		return player.getPosition();
	}
	
	public boolean isPlaying()
	{
		return player.isPlaying();
	}
	
	public long getPosition()
	{
		return player.getTimePosition();
	}
	
	public long getBufferedBytes()
	{
		// Device position divided by block align; a position of 4000 with block align 4 gives
		// 1000.
		return getBaseOffset() / getPcmFormat().getBlockAlign();
	}
	
	public void setMuted(boolean muted)
	{
		super.setMuted(muted);
		if (player.isOpen())
		{
			if (muted)
				player.setVolume(0, 0);
			else
				player.setVolume(leftVolume, rightVolume);
		}
	}
	
	public void setVolume(int left, int right)
	{
		super.setVolume(left, right);
		// While muted, only the stored levels change, and setMuted(false) applies them later.
		if (player.isOpen() && !muted)
			player.setVolume(left, right);
		volumeSet = true;
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call site, so the original throwable escapes
		// unchanged, and the throw rethrow(t) form ends the catch block.
		throw (T) thrown;
	}
}
