package app.audio;

import app.io.PlatformInfo;
import hob.log.LogFactory;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages all the multimedia API's installed in the system.  This class
 * is used to determine if playback or recording is supported in the system
 * and to create instances of players and recorders.
 */
public final class AudioManager
{
	private static final String[] mmNames = { "app.audio.c_multimediaapi_mms" };
	private static final String[] jmfNames = { "javax.media.Codec", "javax.media.format.AudioFormat", "com.sun.media.SimpleGraphBuilder", "javax.sound.sampled.AudioSystem", "hob.audio.c_multimediaapi_jmf" };
	private static final String[] jsndNames = { "javax.sound.sampled.AudioFormat", "javax.sound.sampled.SourceDataLine", "javax.sound.sampled.AudioSystem", "app.audio.c_multimediaapi_jsnd" };
	private static final String[] saudNames = { "sun.audio.AudioPlayer", "app.audio.c_multimediaapi_saud" };
	private static final String[] audioThreadNames = { "sun.audio.AudioThread" };
	private static final String[] audioDeviceNames = { "sun.audio.AudioDevice" };
	private static final String[] quickTimeNames = { "quicktime.QTSession", "quicktime.std.sg.SequenceGrabber", "quicktime.std.sg.SGChannel", "quicktime.std.sg.SGDataProc", "quicktime.std.sg.SGSoundChannel" };
	private static final String[] gsmNames = {
		"com.ibm.media.codec.audio.gsm.GsmEncoder",
		"com.ibm.media.codec.audio.gsm.GsmDecoder" };

	final static LogFactory log = LogFactory.getLog("hob.audio");

	static boolean useAudioThread;

	private static boolean hpfcActive;

	private static AudioManager instance;

	private static Vector libraryPaths;
	private static Hashtable loadStatus;

	private CodecFactory[] apis;

	private int playerApi;

	private int recorderApi;

	private AudioManager()
	{
		playerApi = -1;
		recorderApi = -1;
		// Sized for the most factories that could be registered; only the first i slots are filled
		// and then copied into apis.
		CodecFactory[] mmapis = new CodecFactory[6];
		int i = 0;
		// Each probe is wrapped in a catch-all so that a missing class, linkage error or failing
		// native call just leaves that back end out.
		if (PlatformInfo.isWindows() && classesExist(mmNames))
		{
			try
			{
				CodecFactory cf = (CodecFactory) Class.forName(mmNames[0]).newInstance();
				mmapis[i++] = cf;
				// The first factory found that supports a mode claims that mode's API ID; later
				// factories never overwrite it.
				if (playerApi == -1 && cf.supportsMode(CodecFactory.modePlayback))
					playerApi = 2;
				if (recorderApi == -1 && cf.supportsMode(CodecFactory.modeRecord))
					recorderApi = 2;
				// The high-resolution counter is started only if the native library is present;
				// currentTime falls back to wall-clock milliseconds otherwise.
				if (cn_mmsupport.isLibraryAvailable())
					hpfcActive = cn_mmsupport.n_init_hpfc();
			}
			catch (Throwable t) { }
		}

		if (PlatformInfo.isJavaAtLeast13() && classesExist(jsndNames))
		{
			try
			{
				CodecFactory cf = (CodecFactory) Class.forName("app.audio.c_multimediaapi_jsnd").newInstance();
				mmapis[i++] = cf;
				if (playerApi == -1 && cf.supportsMode(CodecFactory.modePlayback))
					playerApi = 1;
				if (recorderApi == -1 && cf.supportsMode(CodecFactory.modeRecord))
					recorderApi = 1;
			}
			catch (Throwable t) { }
		}

		if (classesExist(saudNames))
		{
			boolean supported = true;
			// A present audio device class is preferred over the audio thread class; with neither,
			// this back end is skipped even though its factory class exists.
			if (classesExist(audioDeviceNames))
				useAudioThread = false;
			else
			if (classesExist(audioThreadNames))
				useAudioThread = true;
			else
				supported = false;

			if (supported)
			{
				try
				{
					CodecFactory cf = (CodecFactory) Class.forName("app.audio.c_multimediaapi_saud").newInstance();
					mmapis[i++] = cf;
					if (playerApi == -1 && cf.supportsMode(CodecFactory.modePlayback))
						playerApi = 0;
					if (recorderApi == -1 && cf.supportsMode(CodecFactory.modeRecord))
						recorderApi = 0;
				}
				catch (Throwable t) { }
			}
		}

		if (classesExist(gsmNames))
		{
			try
			{
				CodecFactory cf = (CodecFactory) Class.forName("hob.audio.c_multimediaapi_hob").newInstance();
				mmapis[i++] = cf;
				if (playerApi == -1 && cf.supportsMode(CodecFactory.modePlayback))
					playerApi = 2;
				if (recorderApi == -1 && cf.supportsMode(CodecFactory.modeRecord))
					recorderApi = 2;
			}
			catch (Throwable t) { }
		}

		// Trims to the number of factories that actually loaded, so apis never holds nulls.
		apis = new CodecFactory[i];
		System.arraycopy(mmapis, 0, apis, 0, i);

		System.out.println("Supported Multimedia API's:");
		for (int j = 0; j < i; j++)
			System.out.println("   " + (j + 1) + ": " + apis[j]);
	}

	/**
	 * Returns true if this is platform supports audio playback.
	 *
	 * @return true if codecs that support playback exist.
	 */
	public boolean supportsPlayback()
	{
		for (int i = 0; i < apis.length; i++)
			if (apis[i].isPlaybackSupported())
				return true;
		return false;
	}

	/**
	 * Returns the API ID used to play raw audio on this system.
	 */
	public int getPlayerApi()
	{
		return playerApi;
	}

	/**
	 * Returns the API ID used to record raw audio on this system.
	 */
	public int getRecorderApi()
	{
		return recorderApi;
	}

	/**
	 * Returns true if this is platform supports audio recording.
	 *
	 * @return true if codecs that support recording exist.
	 */
	public boolean supportsRecording()
	{
		for (int i = 0; i < apis.length; i++)
			if (apis[i].isRecordSupported())
				return true;
		return false;
	}

	/**
	 * Determines if the system can play audio in the provided format.
	 *
	 * @return true if some codec can play audio.
	 */
	public boolean canPlay(AudioFormat format)
	{
		// A format playable as is needs no codec; otherwise a decoder's output must itself be
		// playable.
		if (canPlayDirect(format))
			return true;
		Codec c = findPlaybackCodec(format);
		if (c != null)
		{
			boolean result = canPlayDirect(c.getOutputFormat());
			// The decoder was created only for this check, so it is closed before returning.
			c.close();
			return result;
		}
		return false;
	}

	/**
	 * Determines if the system can record audio in the provided format.
	 *
	 * @return true if some codec can record audio.
	 */
	public boolean canRecord(AudioFormat format)
	{
		if (canRecordDirect(format))
			return true;
		Codec c = findCaptureCodec(format);
		if (c != null)
		{
			boolean result = canRecordDirect(c.getInputFormat());
			c.close();
			return result;
		}
		return false;
	}

	private boolean canPlayDirect(AudioFormat format)
	{
		for (int i = 0; i < apis.length; i++)
			if (apis[i].isPlaybackSupported() && apis[i].canDecode(format))
				return true;
		return false;
	}

	private boolean canRecordDirect(AudioFormat format)
	{
		for (int i = 0; i < apis.length; i++)
			if (apis[i].isRecordSupported() && apis[i].canEncode(format))
				return true;
		return false;
	}

	/**
	 * Creates an audio player capable of playing the given output format.
	 * Most codecs will only play signed 16-bit PCM audio so this
	 * will by default return a player that can decode the provided format
	 * into one that the codec can use instead of explicitly decoding the
	 * audio for them.
	 *
	 * @param format The format to decode to before playback.
	 * @return An appropriate player or null if nothing was found.
	 */
	public AudioPlayer2 createPlayer(AudioFormat format)
	{
		return createPlayer(format, false);
	}

	/**
	 * Creates an audio player capable of playing the given output format.
	 * Most codecs will only play signed 16-bit PCM audio so this
	 * will by default return a player that can decode the provided format
	 * into one that the codec can use instead of explicitly decoding the
	 * audio for them.
	 *
	 * @param format The format to decode to before playback.
	 * @param exact The format passed into the player should be exactly what
	 *		the player uses.  If false, formats that match except for
	 *		their endian state will be considered.
	 * @return An appropriate player or null if nothing was found.
	 */
	public AudioPlayer2 createPlayer(AudioFormat format, boolean exact)
	{
		Codec c = null;
		// The decoder is looked up at most once and reused for every factory after it, even when
		// it is null.
		boolean fetched = false;
		for (int i = 0; i < apis.length; i++)
		{
			try
			{
				if (!apis[i].isPlaybackSupported())
					continue;

				if (apis[i].canDecode(format))
					return apis[i].createPlayer(format, null, exact);

				if (!fetched)
				{
					c = findPlaybackCodec(format);
					fetched = true;
				}
				if (c != null && apis[i].canDecode(c.getOutputFormat()))
					return apis[i].createPlayer(format, c, exact);
			}
			catch (Exception e)
			{
				// A failing factory is logged and skipped so the remaining factories are still
				// tried.
				if (log.isEnabled())
					log.logWithFlags("c_audiomanager", "create_player", "failed", e, 2);
			}
		}
		// When nothing matched, a decoder found along the way is not closed here.
		return null;
	}

	/**
	 * Creates an audio recorder capable of encoding the given input format.
	 * Most codecs will only encode signed 16-bit PCM audio so this
	 * will by default return a recorder that can encode the provided format
	 * from one that the codec can use instead of explicitly encoding the
	 * audio for them.
	 *
	 * @param format The format to encode from before recording.
	 * @return An appropriate recorder or null if nothing was found.
	 */
	public AudioRecorder createRecorder(AudioFormat format)
	{
		return createRecorder(format, false);
	}

	/**
	 * Creates an audio recorder capable of encoding the given input format.
	 * Most codecs will only encode signed 16-bit PCM audio so this
	 * will by default return a recorder that can encode the provided format
	 * from one that the codec can use instead of explicitly encoding the
	 * audio for them.
	 *
	 * @param format The format to encode from before recording.
	 * @param exact The format passed into the recorder should be exactly what
	 *		the recorder uses.  If false, formats that match except for
	 *		their endian state will be considered.
	 * @return An appropriate recorder or null if nothing was found.
	 */
	public AudioRecorder createRecorder(AudioFormat format, boolean exact)
	{
		Codec c = null;
		// Same single lookup rule as in createPlayer, with an encoder instead of a decoder.
		boolean fetched = false;
		for (int i = 0; i < apis.length; i++)
		{
			try
			{
				if (!apis[i].isRecordSupported())
					continue;

				if (apis[i].canEncode(format))
					return apis[i].createRecorder(format, null, exact);

				if (!fetched)
				{
					c = findCaptureCodec(format);
					fetched = true;
				}
				if (c != null && apis[i].canEncode(c.getInputFormat()))
					return apis[i].createRecorder(format, c, exact);
			}
			catch (Exception e)
			{
				if (log.isEnabled())
					log.logWithFlags("c_audiomanager", "create_recorder", "failed", e, 2);
			}
		}
		return null;
	}

	/**
	 * Finds a codec that can decode a format.  Calling canPlay() is
	 * not enough as it only tells you that a codec exists somewhere and
	 * is able to decode something.  This verifies that the given format
	 * is actually something that can be decoded.
	 *
	 * @param format An audio format.
	 * @return a codec that can decode the given format.
	 */
	public Codec findPlaybackCodec(AudioFormat format)
	{
		for (int i = 0; i < apis.length; i++)
		{
			Codec c = apis[i].createDecoder(format);
			if (c != null)
				return c;
		}
		return null;
	}

	/**
	 * Fills slot 0 with a decoder from the source, slot 2 with an encoder to the target, or slot 1
	 * with a pass-through between two linear formats, then recurses on whatever format gap is left
	 * on either side. A tag of 1 is taken to mean linear here.
	 */
	private boolean resolveChain(AudioFormat sourceFormat, AudioFormat targetFormat, Codec[] codecs)
	{
		Codec c = null;						//let find something to convert to/from linear format
		if (sourceFormat.getFormatTag() != 1)
		{
			c = findPlaybackCodec(sourceFormat);
			if (c == null)
				return false;
			codecs[0] = c;
		}
		else if (targetFormat.getFormatTag() != 1)
		{
			c = findCaptureCodec(targetFormat);
			if (c == null)
				return false;
			codecs[2] = c;
		}
		else
		{
			c = new PassThroughCodec(sourceFormat, targetFormat);
			codecs[1] = c;
		}

		// Recursion overwrites a slot if it resolves the same side twice; the replaced codec is
		// not closed.
		if (!sourceFormat.matchesFormat(c.getInputFormat()))
			if (!resolveChain(sourceFormat, c.getInputFormat(), codecs))
				return false;
		if (!targetFormat.matchesFormat(c.getOutputFormat()))
			if (!resolveChain(c.getOutputFormat(), targetFormat, codecs))
				return false;
		return true;
	}

	/**
	 * Creates a new chain codec that is capable of supporting the two formats specified or null if no chain codec exists
	 * that supports the two formats.
	 *
	 * @param sourceFormat The input format of the chain codec.
	 * @param targetFormat The output format of the chain codec.
	 * @return A codec capable of decoding from the given format to the output format or null if no such codec could be constructed.
	 */
	public Codec buildChain(AudioFormat sourceFormat, AudioFormat targetFormat)
	{
		//no need to convert
		if (targetFormat.matchesFormat(sourceFormat))
			return null;

		Codec[] codecs = new Codec[3];

		// A failed resolve may still leave codecs in the array; they are closed below so nothing
		// stays open.
		boolean resolved = resolveChain(sourceFormat, targetFormat, codecs);

		//clean up and prepare the elementary chain links to be used
		Vector chain = new Vector();
		for (int i = 0; i < 3; i++)
		{
			if (codecs[i] != null)
			{
				Codec c = codecs[i];
				if (resolved)
				{
					chain.addElement(c);
				}
				else
					c.close();
			}
		}

		if (!resolved)
			return null;

		int size = chain.size();
		// A single link is returned unwrapped; only two or more links are combined, in decode,
		// pass-through, encode order.
		if (size > 1)
		{
			Codec[] elements = new Codec[size];
			chain.copyInto(elements);

			Codec c = new ChainCodec(elements);
			c.open();
			return c;
		}
		return (Codec) chain.elementAt(0);
	}

	/**
	 * Finds a codec that can encode a format.  Calling canRecord() is
	 * not enough as it only tells you that a codec exists somewhere and
	 * is able to encode something.  This verifies that the given format
	 * is actually something that can be encoded.
	 *
	 * @param format An audio format.
	 * @return a codec that can encode the given format.
	 */
	public Codec findCaptureCodec(AudioFormat format)
	{
		for (int i = 0; i < apis.length; i++)
		{
			Codec c = apis[i].createEncoder(format);
			if (c != null)
				return c;
		}
		return null;
	}

	/**
	 * Any Throwable counts as absent, so link errors as well as a missing class make the group
	 * unavailable.
	 */
	private static boolean classesExist(String[] classes)
	{
		for (int i = 0; i < classes.length; i++)
		{
			try { Class.forName(classes[i]); }
			catch (Throwable t) { return false; }
		}
		return true;
	}

	/**
	 * The unit depends on whether the native counter was started, so values are only comparable
	 * with other currentTime results.
	 */
	public static long currentTime()
	{
		return hpfcActive ? cn_mmsupport.n_get_hpfctick() : System.currentTimeMillis();
	}

	public static synchronized void setLibraryLoaded(String library, boolean state)
	{
		if (loadStatus == null)
			loadStatus = new Hashtable();
		loadStatus.put(library, new Boolean(state));
	}

	/**
	 * A status recorded through setLibraryLoaded short-circuits loading, including a recorded
	 * failure.
	 */
	static synchronized boolean loadNativeLibrary(String name, String library)
	{
		if (loadStatus != null)
		{
			Boolean key = (Boolean) loadStatus.get(name);
			if (key != null)
				return key.booleanValue();
		}

		try
		{
			if (libraryPaths == null)
			{
				System.loadLibrary(name);
				return true;
			}
			// Each configured directory is tried in order with the file name in library; failures
			// are logged and the next one tried, and the plain library name is used last.
			for (int i = 0, size = libraryPaths.size(); i < size; i++)
			{
				String key = (String) libraryPaths.elementAt(i);
				key += File.separator + library;
				try
				{
					System.load(((String) libraryPaths.elementAt(i)) + File.separator + library);
					return true;
				}
				catch (Throwable e)
				{
					if (log.isEnabled())
						log.logWithFlags("c_audiomanager", "load_library", "failed to load library " + key, e, 2);
					continue;
				}
			}
			System.loadLibrary(name);
			return true;
		}
		catch (Throwable e)
		{
		}
		return false;
	}

	/**
	 * Creates and gets the singleton AudioManager instance.
	 */
	public synchronized static AudioManager getInstance()
	{
		if (instance == null)
			instance = new AudioManager();
		return instance;
	}
}
