package app.audio;

/**
 * Links two linear PCM formats: copies the data when they match and otherwise converts the sample
 * size (8 bit unsigned, 16 bit signed little endian), the channel count (mono, stereo) and the
 * sample rate (nearest sample).
 */
final class PassThroughCodec extends Codec
{
  /** Resampling position in units of 1/outputRate of an input frame. */
  private long phase;

  public PassThroughCodec(AudioFormat inputFormat, AudioFormat outputFormat)
  {
    super(inputFormat, outputFormat);
  }

  public boolean open()
  {
    return isLinear(inputFormat) && isLinear(outputFormat);
  }

  private static boolean isLinear(AudioFormat f)
  {
    // Format tag 1 with 8 or 16 bits and one or two channels is all the conversion loop below
    // handles.
    return f.getFormatTag() == 1 && (f.getBitsPerSample() == 8 || f.getBitsPerSample() == 16)
      && (f.getChannels() == 1 || f.getChannels() == 2) && f.getSampleRate() > 0;
  }

  public boolean close()
  {
    // The phase is kept across calls so resampling carries on between buffers. Close and reset
    // restart it.
    phase = 0;
    return true;
  }

  public boolean reset()
  {
    phase = 0;
    return true;
  }

  // result flags: 1 = more input needed, 2 = input left over, 4 = no output produced, 8 = failure
  public int process(AudioBuffer input, AudioBuffer output)
  {
    if (!open())
      return 8;
    int inAlign = inputFormat.getBlockAlign();
    int outAlign = outputFormat.getBlockAlign();
    int inRate = inputFormat.getSampleRate();
    int outRate = outputFormat.getSampleRate();
    int inChannels = inputFormat.getChannels();
    int outChannels = outputFormat.getChannels();
    int inBytes = inputFormat.getBitsPerSample() / 8;
    int outBytes = outputFormat.getBitsPerSample() / 8;
    byte[] in = input.getData();
    byte[] out = output.getData();
    int inPos = input.getOffset();
    int frames = input.getLength() / inAlign;
    int outStart = output.getOffset() + output.getLength();
    int outPos = outStart;
    // outEnd is one past the last offset where a whole output frame still fits. A 4096-byte array
    // with 4-byte frames gives 4093, and a null array takes nothing.
    int outEnd = out == null ? 0 : out.length - outAlign + 1;
    int[] sample = new int[2];
    int f = 0;
    for (; f < frames; f++, inPos += inAlign)
    {
      if (outPos >= outEnd)
        break;
      for (int c = 0; c < inChannels; c++)
      {
        int p = inPos + c * inBytes;
        // 8-bit samples are unsigned: 0x80 becomes 0 and 0xff becomes 32512. The high byte of
        // 16-bit data carries the sign.
        sample[c] = inBytes == 1 ? ((in[p] & 0xff) - 128) << 8 : (in[p] & 0xff) | (in[p + 1] << 8);
      }
      if (inChannels == 1)
        sample[1] = sample[0];
      else if (outChannels == 1)
        sample[0] = (sample[0] + sample[1]) / 2;
      // every input frame covers outRate/inRate output frames
      for (phase += outRate; phase >= inRate && outPos < outEnd; phase -= inRate)
      {
        for (int c = 0; c < outChannels; c++, outPos += outBytes)
        {
          if (outBytes == 1)
            out[outPos] = (byte) ((sample[c] >> 8) + 128);
          else
          {
            out[outPos] = (byte) sample[c];
            out[outPos + 1] = (byte) (sample[c] >> 8);
          }
        }
      }
      if (phase >= inRate)
      {
        // output full in the middle of this frame: the rest of it is dropped
        phase %= inRate;
        f++;
        inPos += inAlign;
        break;
      }
    }
    input.setOffset(inPos);
    // The length shrinks by the frames consumed, including a frame cut short by a full output.
    input.setLength(input.getLength() - f * inAlign);
    output.setLength(outPos - output.getOffset());
    int result = 0;
    // Flag 2 is set only for a whole leftover frame; a trailing partial frame does not count.
    if (input.getLength() >= inAlign)
      result |= 2;
    if (outPos == outStart)
      result |= 4;
    return result;
  }
}
