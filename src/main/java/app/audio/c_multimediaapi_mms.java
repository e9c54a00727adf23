/*
 * Creates playback and recording objects on the cn_mmsupport device layer and converters on
 * cn_acmsupport. Device presence is checked once per instance and cached under the instance lock.
 * Decoders ask the converter for a suggested output format before opening, while encoders always
 * take 16-bit PCM input built from the target's channels and sample rate. Players and recorders
 * use the codec's format on the device side, or the caller's format when there is no codec.
 */
package app.audio;

final class c_multimediaapi_mms extends CodecFactory
{
  private static String tag = "c_multimediaapi_mms";

  private boolean playChecked;
  private boolean recordChecked;
  private boolean playSupported;
  private boolean recordSupported;

  public c_multimediaapi_mms()
  {
    // nothing here
  }

  public synchronized boolean isPlaybackSupported()
  {
    if (playChecked)
    {
      return playSupported;
    }

    // The flag is set before the check, so the device count is asked for only once and a false
    // answer is cached too; the -1 returned when the library is missing also counts as
    // unsupported.
    playChecked = true;

    // 1 = playback devices
    if (cn_mmsupport.getDeviceCount(1) > 0)
    {
      playSupported = true;
    }

    return playSupported;
  }

  public synchronized boolean isRecordSupported()
  {
    if (recordChecked)
    {
      return recordSupported;
    }

    recordChecked = true;

    // 2 = recording devices
    if (cn_mmsupport.getDeviceCount(2) > 0)
    {
      recordSupported = true;
    }
    return recordSupported;
  }

  public boolean supportsMode(int mode)
  {
    // The mode is ignored: both modes depend only on whether the native library loads.
    return cn_mmsupport.isLibraryAvailable();
  }

  public Codec createDecoder(AudioFormat inFormat)
  {
    AudioFormat outFormat;
    cn_acmsupport acm;

    if (!supportsMode(CodecFactory.modePlayback))
    {
      return null;
    }

    acm = new cn_acmsupport();
    // PCM, the details are filled in by the suggested format
    outFormat = new AudioFormat(1,
                                0, 0, 0,
                                0, 0, 0, null);

    // Both steps must succeed; the suggested format overwrites outFormat before the stream is
    // opened with it.
    if (acm.findSuggestedFormat(inFormat, outFormat) && acm.open(inFormat, outFormat))
    {
      return new AcmCodec(inFormat, outFormat, acm);
    }

    return null;
  }

  public Codec createEncoder(AudioFormat outFormat)
  {
    AudioFormat inFormat;
    cn_acmsupport acm;

    if (!supportsMode(CodecFactory.modeRecord))
    {
      return null;
    }

    // 16 bit PCM
    inFormat = new AudioFormat(1,
                               outFormat.getChannels(), outFormat.getSampleRate(),
                               outFormat.getChannels() * outFormat.getSampleRate() * 2,
                               outFormat.getChannels() * 16 / 8,
                               16, 0, null);

    acm = new cn_acmsupport();

    // No format suggestion is asked for here. With the 16-bit PCM input built above, 2 channels at
    // 8000 Hz give 32000 bytes per second and 4-byte blocks.
    if (acm.open(inFormat, outFormat))
    {
      return new AcmCodec(inFormat, outFormat, acm);
    }

    return null;
  }

  public boolean canDecode(AudioFormat audioFormat)
  {
    // Any exception from the player's format check is logged and treated as unsupported; canEncode
    // does the same for the recorder.
    try
    {
      return MmPlayer.isSupported(audioFormat);
    }
    catch (Exception exception)
    {
      if (AudioManager.log.isEnabled())
      {
        AudioManager.log.logWithFlags(tag, "can_play_direct", "format "+audioFormat+" not supported", exception, 2);
      }
      return false;
    }
  }

  public boolean canEncode(AudioFormat audioFormat)
  {
    try
    {
      return MmRecorder.isSupported(audioFormat);
    }
    catch (Exception exception)
    {
      if (AudioManager.log.isEnabled())
      {
        AudioManager.log.logWithFlags(tag, "can_record_direct", "format "+audioFormat+" not supported", exception, 2);
      }
      return false;
    }
  }

  public AudioPlayer2 createPlayer(AudioFormat inFormat, Codec codec, boolean directOnly)
  {
    // Without a codec, the device plays the input format as it is.
    AudioFormat outFormat = codec==null ? inFormat : codec.getOutputFormat();

    return new MmPlayer(inFormat, outFormat, codec, 0);
  }

  public AudioRecorder createRecorder(AudioFormat outFormat, Codec codec, boolean directOnly)
  {
    // Without a codec, the recorder captures directly in the output format.
    AudioFormat inFormat = codec==null ? outFormat : codec.getInputFormat();

    return new MmRecorder(inFormat, outFormat, codec, 0);
  }
}
