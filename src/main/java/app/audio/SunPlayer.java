package app.audio;

import sun.audio.AudioPlayer;

/**
 * AudioPlayer for playing back audio through the sun.audio player thread, which takes 8 kHz mono
 * mu-law streams. Linear PCM is mixed down to mono, resampled to 8 kHz and mu-law encoded before
 * it is queued on the player's {@link WaitingInputStream}.
 */
final class SunPlayer extends AudioPlayer2
{
	/** WAVE_FORMAT_MULAW */
	private static final int FORMAT_MULAW = 7;
	/** Rate of the sun.audio device in samples (mu-law bytes) per second. */
	private static final int DEVICE_RATE = 8000;

	/**
	 * Counts the device's open streams and wakes those waiting for data; none with the audio thread
	 * alone, whose streams read silence instead of waiting.
	 */
	static final AudioDeviceControl device = AudioManager.useAudioThread ? null : new c_sunaudiodevice_win();
	/** Set once playback has been drained: the streams then read silence instead of waiting. */
	static boolean finished;
	/** mu-law byte to 16-bit linear sample. */
	static final int[] ulawDecodeTable = new int[256];
	/** Segment (exponent) of a biased sample shifted right by 7. */
	static final int[] ulawEncodeTable = new int[256];

	/**
	 * The decode table inverts each byte, rebuilds mantissa and segment, and removes the bias
	 * 0x84. Byte 0xff gives 132 - 132 = 0.
	 */
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int u = ~i & 0xff;
			int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
			ulawDecodeTable[i] = (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
			// This holds the index of the highest set bit: 1 gives 0 and 0x80..0xff give 7.
			ulawEncodeTable[i] = i == 0 ? 0 : 31 - Integer.numberOfLeadingZeros(i);
		}
	}

	/** Work area of the stream's volume scaling, indexed by read buffer position. */
	int[] samples = new int[DEVICE_RATE];
	/** Milliseconds played when the stream was closed. */
	long elapsed;

	private WaitingInputStream stream;
	private boolean playing;
	/** Resampling position in 1/DEVICE_RATE units of the source rate. */
	private long phase;

	/**
	 * Creates a player for the given format; the format must be one {@link #isSupported} accepts.
	 */
	public SunPlayer(AudioFormat format, int mode)
	{
		super(format, format, null, mode);
		if (!isSupported(format))
			throw new IllegalArgumentException("The format is not supported: " + format);
		// Mu-law silence is filled with 0xff, which the decode table maps to 0.
		allocateSilence(format.getFormatTag() == FORMAT_MULAW
			? new AudioFormat(1, 1, DEVICE_RATE, DEVICE_RATE, 1, 8, 0, null) : format);
		if (format.getFormatTag() == FORMAT_MULAW)
			java.util.Arrays.fill(silence, (byte) 0xff);
	}

	/** 8 kHz mono mu-law as it is, and 8 or 16 bit linear PCM of one or two channels at any rate. */
	public static boolean isSupported(AudioFormat format)
	{
		if (format.getFormatTag() == FORMAT_MULAW)
			return format.getChannels() == 1 && format.getSampleRate() == DEVICE_RATE
				&& format.getBitsPerSample() == 8;
		return format.getFormatTag() == 1
			&& (format.getBitsPerSample() == 8 || format.getBitsPerSample() == 16)
			&& (format.getChannels() == 1 || format.getChannels() == 2)
			&& format.getSampleRate() > 0
			&& format.getBlockAlign() == format.getChannels() * format.getBitsPerSample() / 8;
	}

	public void checkCodec(int bufferSize) throws Exception
	{
		super.checkCodec(bufferSize);
		ready = true;
	}

	/** PCM bytes the player takes before one second of sound is queued. */
	public int available()
	{
		// queued counts PCM bytes handed over but not yet played. At 176400 bytes per second,
		// 100000 queued leaves room for 76400.
		long queued = getBytesPlayed() - getBaseOffset();
		long room = pcmFormat.getAvgBytesPerSec() - queued;
		return room > 0 ? (int) room : 0;
	}

	protected int readRaw(byte[] b, int offset, int max)
	{
		// Only whole frames are taken.
		max -= max % pcmFormat.getBlockAlign();
		if (max <= 0)
			return 0;
		// A short buffer may encode to no bytes. At 44100 Hz, one frame adds 8000 to a phase that
		// needs 44100.
		byte[] ulaw = encode(b, offset, max);
		if (ulaw.length > 0)
		{
			if (stream == null)
				stream = new WaitingInputStream(this);
			stream.append2(ulaw, 0, ulaw.length);
		}
		// started after the first bytes are queued, so the device's first read finds them
		if (getBytesPlayed() == 0 && active)
			start();
		// All max bytes count as played even without output, since the phase carries their share.
		addBytesPlayed(max);
		return max;
	}

	/** Converts whole frames of the PCM format to 8 kHz mono mu-law. */
	private byte[] encode(byte[] b, int offset, int length)
	{
		if (pcmFormat.getFormatTag() == FORMAT_MULAW)
		{
			byte[] copy = new byte[length];
			System.arraycopy(b, offset, copy, 0, length);
			return copy;
		}
		int channels = pcmFormat.getChannels();
		int bytes = pcmFormat.getBitsPerSample() / 8;
		int frames = length / pcmFormat.getBlockAlign();
		int rate = pcmFormat.getSampleRate();
		// one output sample for every source frame at which the phase passes a multiple of rate
		byte[] out = new byte[(int) ((phase + (long) frames * DEVICE_RATE) / rate)];
		int n = 0;
		for (int f = 0, pos = offset; f < frames; f++)
		{
			int sum = 0;
			for (int c = 0; c < channels; c++, pos += bytes)
				sum += bytes == 1 ? ((b[pos] & 0xff) - 128) << 8 : (b[pos] & 0xff) | (b[pos + 1] << 8);
			phase += DEVICE_RATE;
			if (phase >= rate)
			{
				phase -= rate;
				if (n < out.length)
					out[n++] = linearToUlaw(sum / channels);
			}
		}
		// The array is trimmed when fewer samples came out than allocated.
		return n == out.length ? out : java.util.Arrays.copyOf(out, n);
	}

	/** Encodes one 16-bit linear sample as a G.711 mu-law byte. */
	static byte linearToUlaw(int s)
	{
		int sign = 0;
		if (s < 0)
		{
			sign = 0x80;
			s = -s;
		}
		// Clipping to 32635 keeps s + 0x84 at most 32767.
		if (s > 32635)
			s = 32635;
		s += 0x84;
		// For s = 32767, the index 255 gives segment 7.
		int segment = ulawEncodeTable[(s >> 7) & 0xff];
		// The mantissa is the four bits below the segment's leading bit; the whole byte is
		// inverted.
		return (byte) ((sign | (segment << 4) | ((s >> (segment + 3)) & 0x0f)) ^ 0xff);
	}

	public void start()
	{
		// finished is static, so starting any player clears it for all.
		finished = false;
		// A stream closed by closeCodec is replaced, since the player thread gets the stream
		// passed here.
		if (stream == null || !stream.open)
			stream = new WaitingInputStream(this);
		if (!playing)
		{
			AudioPlayer.player.start(stream);
			playing = true;
		}
	}

	public void pause()
	{
		if (playing && stream != null)
			AudioPlayer.player.stop(stream);
		playing = false;
	}

	/** Lets the queued sound play out; the stream reads silence afterwards. */
	public void stop()
	{
		// Waiters are only woken when a device is in use; with the audio thread alone there is
		// none.
		finished = true;
		if (device != null)
			device.notifyWaiters();
	}

	public void flush()
	{
		if (stream != null)
		{
			// Buffer and counters are cleared together under the buffer's lock.
			synchronized (stream.buffer)
			{
				stream.buffer.clear();
				stream.readOffset = 0;
				stream.bytesRead = stream.bytesWritten = 0;
			}
		}
		bytesPlayed = 0;
		phase = 0;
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
		playing = false;
		if (stream != null)
		{
			// The stream is closed before it is taken off the player.
			stream.close();
			AudioPlayer.player.stop(stream);
			stream = null;
		}
		super.closeCodec();
	}

	/** PCM bytes the device has played. */
	public long getBaseOffset()
	{
		WaitingInputStream s = stream;
		if (s == null)
			return 0;
		// Mu-law bytes are read at 8000 per second. 8000 read bytes at 176400 PCM bytes per second
		// give 176400.
		return s.bytesRead * pcmFormat.getAvgBytesPerSec() / DEVICE_RATE;
	}

	/** True while the player is started. */
	public boolean isPlaying()
	{
		return playing;
	}

	/** Milliseconds played. */
	public long getPosition()
	{
		WaitingInputStream s = stream;
		// With no stream, elapsed is returned.
		return s == null ? elapsed : s.bytesRead * 1000 / DEVICE_RATE;
	}

	public long getBufferedBytes()
	{
		return getBaseOffset() / pcmFormat.getBlockAlign();
	}
}
