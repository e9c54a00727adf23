/*
 * Holds a window of a byte array, given by offset and length, plus a flag word whose lowest bit
 * marks end of stream; setData keeps a reference to the array rather than a copy.
 */
package app.audio;

public final class AudioBuffer
{
  protected byte[] data;
  protected int flags;
  protected int offset;
  protected int length;

  public AudioBuffer()
  {
    // nothing to do here
  }

  public void setOffset(int offset)
  {
    this.offset = offset;
  }

  public void setLength(int length)
  {
    this.length = length;
  }

  public void setData(byte data[])
  {
    this.data = data;
  }

  public byte[] getData()
  {
    return data;
  }

  public int getOffset()
  {
    return offset;
  }

  public int getLength()
  {
    return length;
  }

  public void setEndOfStream(boolean endOfStream)
  {
    // Only bit 0x01 changes, so any other flag bits keep their values.
    if (endOfStream)
    {
      flags |= 0x01;
    }
    else
    {
      flags &= ~0x01;
    }
  }

  public boolean isEndOfStream()
  {
    return (flags & 0x01)!=0;
  }
}
