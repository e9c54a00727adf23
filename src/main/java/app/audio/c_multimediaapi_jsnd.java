/*
 * Answers capability queries and builds players and recorders on javax.sound.sampled lines.
 * toLineFormat maps a linear PCM format to a line format, or to null for any other format.
 * canDecode and canEncode ask AudioSystem for a source or target line of that format. createPlayer
 * and createRecorder hand the line's format to JsndPlayer or JsndRecorder, which look up their
 * line through the same conversion.
 */
package app.audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Codec factory on the Java Sound API: plays and records linear PCM through javax.sound.sampled
 * lines; it offers no codecs of its own.
 */
final class c_multimediaapi_jsnd extends CodecFactory
{
  public c_multimediaapi_jsnd()
  {
    // nothing here
  }

  public synchronized boolean isPlaybackSupported()
  {
    return AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class));
  }

  public synchronized boolean isRecordSupported()
  {
    return AudioSystem.isLineSupported(new Line.Info(TargetDataLine.class));
  }

  public boolean supportsMode(int mode)
  {
    // Any mode other than modePlayback is answered as recording.
    return mode == CodecFactory.modePlayback ? isPlaybackSupported() : isRecordSupported();
  }

  public Codec createDecoder(AudioFormat format)
  {
    return null;
  }

  public Codec createEncoder(AudioFormat format)
  {
    return null;
  }

  public boolean canDecode(AudioFormat audioFormat)
  {
    return isLineSupported(SourceDataLine.class, audioFormat);
  }

  public boolean canEncode(AudioFormat audioFormat)
  {
    return isLineSupported(TargetDataLine.class, audioFormat);
  }

  private static boolean isLineSupported(Class lineClass, AudioFormat audioFormat)
  {
    javax.sound.sampled.AudioFormat format = toLineFormat(audioFormat);
    // A format that does not convert counts as unsupported, so AudioSystem is never asked about a
    // null format.
    return format != null && AudioSystem.isLineSupported(new DataLine.Info(lineClass, format));
  }

  /**
   * The line format of a linear PCM format (8 bit unsigned, 16 bit signed, little endian), or null
   * for any other format.
   */
  static javax.sound.sampled.AudioFormat toLineFormat(AudioFormat format)
  {
    int bits = format.getBitsPerSample();
    // The block align must equal whole samples per frame: 16-bit stereo needs 4 bytes, so a stated
    // align of 3 gives null.
    if (format.getFormatTag() != 1 || (bits != 8 && bits != 16) || format.getChannels() < 1
        || format.getSampleRate() <= 0 || format.getBlockAlign() != format.getChannels() * bits / 8)
    {
      return null;
    }
    // Only 16-bit samples are signed, and both sizes are little endian.
    return new javax.sound.sampled.AudioFormat(format.getSampleRate(), bits, format.getChannels(), bits == 16, false);
  }

  public AudioPlayer2 createPlayer(AudioFormat inFormat, Codec codec, boolean directOnly)
  {
    // The line plays what the codec puts out, or the input format itself when there is no codec.
    AudioFormat outFormat = codec==null ? inFormat : codec.getOutputFormat();

    return new JsndPlayer(inFormat, outFormat, codec, 0);
  }

  public AudioRecorder createRecorder(AudioFormat outFormat, Codec codec, boolean directOnly)
  {
    // The line records the codec's input format, or the output format directly when there is no
    // codec.
    AudioFormat inFormat = codec==null ? outFormat : codec.getInputFormat();

    return new JsndRecorder(inFormat, outFormat, codec, 0);
  }
}
