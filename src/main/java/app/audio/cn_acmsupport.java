/*
 * Wraps a native stream converter handle, passing formats to native calls as 512-byte blocks. open
 * must succeed before convert, which passes buffer windows to native code through a four-slot
 * offsets array and reads the updated windows back. The formats from the last successful open are
 * kept, so ensureOpen can reopen after close. close and finalize release the handle and set it to
 * zero, so a second release does nothing.
 */
package app.audio;

final class cn_acmsupport
{
  private static String tag = "cn_acmsupport";

  long handle;
  AudioFormat inFormat;
  AudioFormat outFormat;
  /**
   * Cache for outputBufferSize: the largest input size asked about and the answer for it, both -1
   * after open.
   */
  int lastRequested;
  int lastOutputSize;
  String codecName;

  private native boolean n_acmfmtsuggest(byte[] inFormatBits, byte[] outFormatBits);
  private native long n_acmstreamopen(byte[] inFormatBits, byte[] outFormatBits);
  private native int n_getname(long handle, byte[] name);
  private native void n_reset(long handle);
  private native void n_close(long handle);
  private native int n_getoutbuffersize(long handle, int inBufferSize);
  private native boolean n_convert(long handle, byte[] inBuffer, byte[] outBuffer,
                                   int[] bufferOffsets, boolean firstChunk, boolean lastChunk);

  public cn_acmsupport()
  {
    // nothing to do here
  }

  public boolean findSuggestedFormat(AudioFormat inFormat, AudioFormat suggestedFormat)
  {
    byte[] inFormatBits = new byte[512];
    byte[] suggestedFormatBits = new byte[512];
    AudioFormat format;
    boolean success;

    inFormat.writeTo(inFormatBits, 0, true);
    suggestedFormat.writeTo(suggestedFormatBits, 0, true);

    try
    {
      // A missing native method is logged and treated as no suggestion.
      success = n_acmfmtsuggest(inFormatBits, suggestedFormatBits);
    }
    catch (UnsatisfiedLinkError exception)
    {
      if (AudioManager.log.isEnabled())
      {
        AudioManager.log.logThrowable(tag, "find_suggested", "JNI call failed", exception);
      }

      success = false;
    }

    if (success)
    {
      try
      {
        // Any failure to parse the returned block is reported as false instead of being thrown.
        format = AudioFormat.fromBytes(suggestedFormatBits, 0, 512, false);
        suggestedFormat.copyFrom(format);

        return true;
      }
      catch (Exception exception)
      {
        return false;
      }
    }

    return false;
  }

  public boolean open(AudioFormat inFormat, AudioFormat outFormat)
  {
    byte[] inFormatBits = new byte[512];
    byte[] outFormatBits = new byte[512];
    int length;

    inFormat.writeTo(inFormatBits, 0, true);
    outFormat.writeTo(outFormatBits, 0, true);

    this.handle = n_acmstreamopen(inFormatBits, outFormatBits);
    if (this.handle!=0)
    {
      byte[] name = new byte[128];

      this.inFormat = inFormat;
      this.outFormat = outFormat;

      // The return value is the length of the name in bytes; zero or less gives an empty name.
      length = n_getname(this.handle, name);
      if (length <= 0)
      {
        this.codecName = "";
      }
      else
      {
        this.codecName = new String(name, 0, length);
      }

      this.lastRequested = -1;
      this.lastOutputSize = -1;

      return true;
    }
    return false;
  }

  public boolean ensureOpen()
  {
    if (handle != 0)
    {
      return true;
    }
    // Reopens with the formats from the last successful open.
    return open(inFormat, outFormat);
  }

  public boolean reset()
  {
    if (this.handle != 0)
    {
      n_reset(this.handle);
    }
    return true;
  }

  /**
   * Sizes no larger than the last one requested reuse the cached answer. A zero answer doubles the
   * size while it is below the input byte rate: at 8000 bytes per second, 100 tries 200, 400 and
   * so on up to 12800, and the cache keeps the last size tried.
   */
  private int outputBufferSize(int inputBufferSize)
  {
    int outputSize;

    if (inputBufferSize <= lastRequested)
    {
      return this.lastOutputSize;
    }

    do
    {
      outputSize = n_getoutbuffersize(this.handle, inputBufferSize);
      this.lastRequested = inputBufferSize;
      this.lastOutputSize = outputSize;

      if (outputSize==0)
      {
        int max = this.inFormat.getAvgBytesPerSec();

        if (inputBufferSize < max)
        {
          inputBufferSize *= 2;
          continue;
        }
      }

      break;
    }
    while (true);

    return outputSize;
  }

  // result flags: 1 = more input needed, 2 = input left over, 4 = no output produced, 8 = failure
  public int convert(AudioBuffer inBuffer, AudioBuffer outBuffer, int frameIndex)
  {
    int[] bufferOffsets;
    int outputSize;
    int result;
    boolean firstChunk;
    boolean endOfStream;
    byte[] outData;

    // Less than one block of input asks for more without changing either buffer.
    if (inBuffer.getLength() < this.inFormat.getBlockAlign())
    {
      return 1;
    }

    outputSize = this.outputBufferSize(inBuffer.getLength());
    if (outputSize==0)
    {
      // No output space even at the largest size tried counts as failure.
      return 8;
    }

    result = 0;
    outData = outBuffer.getData();
    bufferOffsets = new int[4];

    // The output array is replaced only when it is too small, and the whole required size becomes
    // the writable window.
    if (outData==null || outputSize > outData.length)
    {
      outData = new byte[outputSize];
      outBuffer.setData(outData);
    }
    outBuffer.setOffset(0);
    outBuffer.setLength(outputSize);

    outputSize = outBuffer.getLength();

    // The slots hold the input offset and length, then the output offset and length; native code
    // updates them to show what it consumed and produced.
    bufferOffsets[0] = inBuffer.getOffset();
    bufferOffsets[1] = inBuffer.getLength();
    bufferOffsets[2] = outBuffer.getOffset();
    bufferOffsets[3] = outputSize;

    // frameIndex 0, as AcmCodec passes after construction, close or reset, marks the first chunk.
    firstChunk = frameIndex==0;
    endOfStream = inBuffer.isEndOfStream();

    if (!n_convert(this.handle, inBuffer.getData(), outData, bufferOffsets, firstChunk, endOfStream))
    {
      // A failed native conversion is reported as needing more input, not as failure.
      return 1;
    }

    inBuffer.setOffset(bufferOffsets[0]);
    inBuffer.setLength(bufferOffsets[1]);
    outBuffer.setOffset(bufferOffsets[2]);
    outBuffer.setLength(bufferOffsets[3]);

    // The flags combine: no output and 10 bytes of input left give 4 | 2 = 6.
    if (outBuffer.getLength()==0)
    {
      result |= 4;
    }
    if (bufferOffsets[1] > 0)
    {
      result |= 2;
    }
    return result;
  }

  public boolean close()
  {
    if (handle != 0)
    {
      n_close(handle);
      handle = 0;
    }
    return true;
  }

  protected void finalize()
  {
    if (handle != 0)
    {
      n_close(handle);
      handle = 0;
    }
  }
}
