/*
 * Adapts a cn_acmsupport converter to the Codec interface and counts the frames it processes, so
 * the converter can tell which call is the first chunk; close and reset restart that count.
 */
package app.audio;

final class AcmCodec extends Codec
{
  private cn_acmsupport acm;
  private int frameIndex;

  public AcmCodec(AudioFormat inFormat, AudioFormat outFormat, cn_acmsupport acm)
  {
    super(inFormat, outFormat);
    this.acm = acm;
  }

  public boolean open()
  {
    return acm.ensureOpen();
  }

  public boolean close()
  {
    frameIndex = 0;
    return acm.close();
  }

  public boolean reset()
  {
    frameIndex = 0;
    return acm.reset();
  }

  public int process(AudioBuffer inBuffer, AudioBuffer outBuffer)
  {
    int result;

    result = acm.convert(inBuffer, outBuffer, frameIndex);
    frameIndex++;

    return result;
  }
}
