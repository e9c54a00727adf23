/*
 * Runs a sequence of codecs as one codec, passing each stage's output to the next through two
 * scratch buffers that swap roles by index parity. Input that a stage leaves unconsumed is copied
 * aside per stage and put in front of its input on the next call, so no bytes are lost between
 * calls. open, close and reset go to every stage; close and reset also drop the saved leftovers.
 * process combines the first stage's input flags with the last stage's no-output flag into one
 * result.
 */
package app.audio;

final class ChainCodec extends Codec
{
  private Codec[] codecs;
  private int codecCount;
  private int[] partialLengths;
  private byte[][] partialBuffers;
  private AudioBuffer[] buffers;

  public ChainCodec(Codec[] codecs)
  {
    // The input format comes from the first codec and the output format from the last, so an empty
    // array throws here.
    super(codecs[0].getInputFormat(), codecs[codecs.length-1].getOutputFormat());
    this.codecCount = codecs.length;
    this.codecs = codecs;
    // Two buffers are enough because stage i reads buffers[i % 2] and writes buffers[(i+1) % 2]:
    // stage 1 reads buffer 1 and writes buffer 0, and stage 2 then reads buffer 0.
    this.buffers = new AudioBuffer[2];
    this.buffers[0] = new AudioBuffer();
    this.buffers[1] = new AudioBuffer();
    this.partialLengths = new int[codecCount];
    this.partialBuffers = new byte[codecCount][];
  }

  public boolean open()
  {
    for (int index=0; index<codecCount; index++)
    {
      // Stops at the first failure, and the stages opened before it stay open.
      if (!codecs[index].open())
      {
        return false;
      }
    }

    return true;
  }

  public boolean close()
  {
    boolean result = true;
    int index = 0;

    for (index=0; index<codecCount; index++)
    {
      // &= evaluates every close even after one returns false, so all stages are closed and their
      // leftovers cleared.
      result &= codecs[index].close();
      partialLengths[index] = 0;
      partialBuffers[index] = null;
    }
    return result;
  }

  public boolean reset()
  {
    boolean result = true;
    int index = 0;

    for (index=0; index<codecCount; index++)
    {
      result &= codecs[index].reset();
      partialLengths[index] = 0;
      partialBuffers[index] = null;
    }
    return result;
  }

  /**
   * Puts saved bytes in front of the buffer's current window and grows the array only when it
   * can't hold both; the result always starts at offset 0. Example: 3 saved bytes and a 5-byte
   * window at offset 2 give an 8-byte window at offset 0.
   */
  private void prependData(AudioBuffer buffer, byte[] data, int length)
  {
    byte[] bufferData = buffer.getData();
    int bufferLength = buffer.getLength();
    byte[] newData;

    if (bufferData==null || bufferData.length < bufferLength+length)
    {
      newData = new byte[bufferLength+length];
      buffer.setData(newData);
    }
    else
    {
      newData = bufferData;
    }

    // The existing bytes are moved before the saved ones are written, because writing at the front
    // first could overwrite a window that starts within the first length bytes.
    if (bufferLength > 0)
    {
      System.arraycopy(bufferData, buffer.getOffset(), newData, length, bufferLength);
    }

    System.arraycopy(data, 0, newData, 0, length);
    buffer.setOffset(0);
    buffer.setLength(bufferLength + length);
  }

  // result flags: 1 = more input needed, 2 = input left over, 4 = no output produced, 8 = failure
  public int process(AudioBuffer inBuffer, AudioBuffer outBuffer)
  {
    Codec codec;
    AudioBuffer inputBuffer;
    AudioBuffer outputBuffer;
    AudioFormat inFormat = null;
    AudioFormat outFormat;
    boolean isFirstCodec = false;
    boolean isLastCodec = false;
    int index = 0;
    int result;
    int outResult = 0;
    int inResult = 0;
    int partialLength;
    int outputSize;
    int outputAvg;
    int inputAvg;

    for (index=0; index<codecCount; index++)
    {
      codec = codecs[index];

      isFirstCodec = index == 0;
      inputBuffer = isFirstCodec ? inBuffer : buffers[index % 2];
      isLastCodec = (index + 1)==codecCount;
      outputBuffer = isLastCodec ? outBuffer : buffers[(index + 1) % 2];

      partialLength = partialLengths[index];
      if (partialLength > 0)
      {
        prependData(inputBuffer, partialBuffers[index], partialLength);
      }
      // Every stage gets the chain's end-of-stream flag, so inner stages can flush when the input
      // ends.
      inputBuffer.setEndOfStream(inBuffer.isEndOfStream());

      // nothing to convert yet, stop here
      if (inputBuffer.getLength()==0 && !inputBuffer.isEndOfStream())
      {
        // Only an empty first stage means the caller must supply more input; an empty later stage
        // just reports no output.
        if (isFirstCodec)
        {
          inResult |= 1;
        }
        outResult |= 4;
        break;
      }

      outputBuffer.setOffset(0);
      outputBuffer.setLength(0);

      inFormat = codec.getInputFormat();
      outFormat = codec.getOutputFormat();
      inputAvg = inFormat.getAvgBytesPerSec();
      outputAvg = outFormat.getAvgBytesPerSec();

      // Output capacity scales the input array size by the ratio of byte rates, computed in long
      // to avoid overflow. Example: a 4000-byte array going from 8000 to 16000 bytes per second
      // gives 8000, and adding a 4-byte block align makes 8004.
      outputSize = (int) Math.min((long) outputAvg * inputBuffer.getData().length / inputAvg, Integer.MAX_VALUE);
      // A size below one block is raised to one block, a size above one second of output is capped
      // at one second, and any other size gets one block of slack.
      if (outputSize < outFormat.getBlockAlign())
      {
        outputSize = outFormat.getBlockAlign();
      }
      else if (outputSize > outputAvg)
      {
        outputSize = outputAvg;
      }
      else
      {
        outputSize = outputSize + outFormat.getBlockAlign();
      }

      if (outputBuffer.getData()==null || outputBuffer.getData().length < outputSize)
      {
        outputBuffer.setData(new byte[outputSize]);
      }
      result = codec.process(inputBuffer, outputBuffer);

      // Input flags come from the first stage and output flags from the last; middle stages affect
      // the result only through the breaks and the failure return.
      inResult = isFirstCodec ? result : inResult;
      outResult = isLastCodec ? result : outResult;

      // a codec has failed, get out
      if ((result & 8)!=0)
      {
        return 8;
      }

      // save remaining data if necessary
      if ((result & 2)!=0 ||
          (result & 1)!=0)
      {
        // The codec leaves its unconsumed window in inputBuffer. It is copied out because the
        // caller owns the first buffer and a later stage overwrites each scratch buffer.
        partialLength = inputBuffer.getLength();
        if (partialLength > 0)
        {
          byte[] partial;

          partial = partialBuffers[index];
          // The saved array is reused when it is large enough and replaced only when it is too
          // small.
          if (partial==null || partial.length < partialLength)
          {
            partial = new byte[partialLength];
            partialBuffers[index] = partial;
          }
          System.arraycopy(inputBuffer.getData(), inputBuffer.getOffset(), partial, 0, partialLength);
        }
      }
      else
      {
        partialLength = 0;
      }
      partialLengths[index] = partialLength;

      // no output produced and the stream has not ended, stop for now
      if ((result & 4)!=0)
      {
        // At end of stream the loop keeps going, so later stages can still flush what they hold.
        if (!inBuffer.isEndOfStream())
        {
          outResult |= 4;
          break;
        }
      }
    }
    // Only bits 1 and 2 come from the input side and bit 4 from the output side; a failure has
    // already returned 8.
    return inResult & 3 |
           outResult & 4;
  }
}
