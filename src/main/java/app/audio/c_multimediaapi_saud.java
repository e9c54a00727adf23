/*
 * Offers playback only, through the JDK's internal sun.audio player, with no codecs and no
 * recording. Playback counts as supported while that player's thread is alive, and format checks
 * go to SunPlayer. Failures in creating a player or recorder reach the caller unchecked, through
 * rethrow.
 */
package app.audio;

import sun.audio.AudioPlayer;

final class c_multimediaapi_saud extends CodecFactory
{
  private static String tag = "c_multimediaapi_saud";

  public c_multimediaapi_saud()
  {
    // nothing here
  }

  public synchronized boolean isPlaybackSupported()
  {
    return AudioPlayer.player.isAlive();
  }

  public synchronized boolean isRecordSupported()
  {
    return false;
  }

  public boolean supportsMode(int mode)
  {
    return false;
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
    try
    {
      return SunPlayer.isSupported(audioFormat);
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
    return false;
  }

  public AudioPlayer2 createPlayer(AudioFormat inFormat, Codec codec, boolean directOnly)
  {
    try
    {
      if (codec!=null)
      {
        // Throwing inside the try sends this refusal through the same rethrow path as any failure
        // in constructing the player.
        throw new Exception("This player can't handle a codec");
      }
      return new SunPlayer(inFormat, 0);
    }
    catch (Throwable exception)
    {
      // rethrow never returns normally; the throw keyword lets the method end without a return
      // statement.
      throw rethrow(exception);
    }
  }

  public AudioRecorder createRecorder(AudioFormat outFormat, Codec codec, boolean directOnly)
  {
    try
    {
      throw new Exception("not supported");
    }
    catch (Throwable exception)
    {
      throw rethrow(exception);
    }
  }

  // passes a checked exception on without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    // Because of erasure the cast does nothing at run time, so the original throwable is thrown
    // unchanged, with its own type and stack trace.
    throw (T) thrown;
  }
}
