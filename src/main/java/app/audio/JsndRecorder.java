package app.audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * AudioRecorder capturing linear PCM from a javax.sound.sampled target data line.
 */
final class JsndRecorder extends AudioRecorder
{
	private final TargetDataLine line;

	public JsndRecorder(AudioFormat inputFormat, AudioFormat outputFormat, Codec c, int latency)
	{
		super(inputFormat, outputFormat, c, latency);
		try
		{
			// The line captures in the input format, which createRecorder takes from the codec
			// when there is one.
			line = AudioSystem.getTargetDataLine(c_multimediaapi_jsnd.toLineFormat(inputFormat));
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Opens the line with a buffer of four times the given size in bytes.
	 */
	public void checkCodec(int bufferSize)
	{
		try
		{
			super.checkCodec(bufferSize);
			// The line is opened only once; later calls keep the first buffer of four times the
			// requested size.
			if (!line.isOpen())
				line.open(line.getFormat(), inputFormat.alignSize(4 * bufferSize, true));
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/** Blocks until the bytes are captured or the line is stopped. */
	public int recordRaw(byte[] b, int offset, int max)
	{
		return line.read(b, offset, max);
	}

	public void start()
	{
		line.start();
	}

	public void stop()
	{
		line.stop();
	}

	public void flush()
	{
		line.flush();
		super.flush();
	}

	public void reset()
	{
		// Data still held in the line is dropped before the base reset.
		line.flush();
		super.reset();
	}

	public void close()
	{
		line.close();
		super.close();
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
