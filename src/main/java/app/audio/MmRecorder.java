package app.audio;

/**
 * Represents an audio recorder using Microsoft's native Multimedia Services
 * library to record audio.
 */
final class MmRecorder extends AudioRecorder
{
	cn_mmsupport recorder;

	/**
	 * Opens a throwaway handle just to check the format; it is never opened or closed here.
	 */
	public static boolean isSupported(AudioFormat format)
	{
		if (!cn_mmsupport.isLibraryAvailable())
			return false;

		if (cn_mmsupport.getDeviceCount(2) <= 0)
			return false;
		
		cn_mmsupport recorder = new cn_mmsupport(2, -1);
		return recorder.isFormatSupported(format);
	}
	
	/**
	 * Creates a new AudioRecorder to record audio using the Microsoft
	 * Multimedia Services native library.
	 *
	 * @param inputFormat the recorded audio format
	 * @param outputFormat the format delivered to the caller
	 * @param c the codec converting between the formats, or null
	 * @param latency passed on to the base recorder
	 */
	public MmRecorder(AudioFormat inputFormat, AudioFormat outputFormat, Codec c, int latency)
	{
		super(inputFormat, outputFormat, c, latency);
		this.recorder = new cn_mmsupport(2, -1);
	}

	public void checkCodec(int type)
	{
		try
		{
			super.checkCodec(type);
			// The base class is checked first; a failed native open is thrown unchecked through
			// rethrow.
			if (!recorder.open(inputFormat))
				throw new Exception("The recorder could not be opened.");
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	public int recordRaw(byte[] b, int offset, int max)
	{
		return recorder.read(b, offset, max);
	}
	
	public void start()
	{
		recorder.start();
	}
	
	public void stop()
	{
		recorder.stop();
	}
	
	public void flush()
	{
		recorder.flush();
	}
	
	public void reset()
	{
		recorder.reset();
		super.reset();
	}
	
	/**
	 * The native handle is released before the base recorder closes.
	 */
	public void close()
	{
		recorder.close();
		super.close();
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
