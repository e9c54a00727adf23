/*
 * Drives one native audio device handle for playback or recording, and has static checks for the
 * native library and the device count. open sets the chunk size from the format's byte rate and
 * the direction's interval, then passes the chunk and buffer sizes to native code. Reads and
 * writes run outside the object lock, so start, stop and close can still be called during them.
 * While a transfer runs, ioInProgress makes close leave the handle to that transfer, which
 * releases it when it sees the handle has changed. getPosition widens the native position across
 * 32-bit wraps.
 */
package app.audio;

final class cn_mmsupport
{
  private static String tag = "cn_mmsupport";

  /**
   * The library load is tried once and its outcome kept in these two fields.
   */
  private static boolean libChecked;
  private static boolean libAvailable;

  private final int direction;
  private final int deviceId;
  /**
   * 20 for playback and 50 for recording; open divides the byte rate by it and derives the buffer
   * size from it.
   */
  private final int intervalMs;

  private boolean ioInProgress;
  private boolean playing;
  private long handle;
  private AudioFormat format;
  private int chunkSize;
  private int bufferSize;
  private long lastPosition;
  /**
   * Grows by 2^32 each time getPosition sees the native position go backwards.
   */
  private long positionWraps;

  public static boolean isLibraryAvailable()
  {
    if (!libChecked)
    {
      libChecked = true;
      libAvailable = AudioManager.loadNativeLibrary("hobjnimms", "hobjnimms.dll");
    }

    return libAvailable;
  }

  public static int getDeviceCount(int direction)
  {
    if (!isLibraryAvailable())
    {
      // -1 means the library is missing, which is different from zero devices.
      return -1;
    }
    return n_get_number_of_devices(direction);
  }

  private native static int n_get_number_of_devices(int direction);
  private native static boolean n_is_format_supported(int direction, int deviceId, byte[] formatBits);
  private native long n_open(int direction, int deviceId, byte[] format);
  private native static void n_set_chunk_size(long handle, int chunkSize, int bufferSize);
  private native static boolean n_can_write(long handle);
  private native static int n_write(long handle, byte[] data, int offset, int length);
  private native static int n_read(long handle, byte[] data, int offset, int length);
  private native static boolean n_start(long handle);
  private native static boolean n_stop(long handle);
  private native static int n_available(long handle);
  private native static long n_get_position(long handle);
  private native static long n_get_time_position(long handle);
  private native static boolean n_reset(long handle);
  private native static void n_drain(long handle);
  private native static void n_flush(long handle);
  private native static boolean n_close(long handle);
  private native static boolean n_set_volume(long handle, int leftVolume, int rightVolume);
  private native static int n_get_volume(long handle);
  // high-performance clock
  public native static boolean n_init_hpfc();
  public native static long n_get_hpfctick();

  // direction: 1 = playback, 2 = recording
  public cn_mmsupport(int direction, int deviceId)
  {
    this.direction = direction;
    this.deviceId = deviceId;
    if (this.direction==1)
    {
      this.intervalMs = 20;
    }
    else
    {
      this.intervalMs = 50;
    }
  }

  public boolean isFormatSupported(AudioFormat format)
  {
    byte[] bits = new byte[format.getHeaderSize(true)];
    format.writeTo(bits, 0, true);

    return n_is_format_supported(this.direction, this.deviceId, bits);
  }

  public synchronized boolean open(AudioFormat format)
  {
    int blockAlign;

    // A second open fails and leaves the existing handle untouched.
    if (handle != 0)
    {
      return false;
    }

    byte[] bits = new byte[format.getHeaderSize(true)];
    format.writeTo(bits, 0, true);

    handle = n_open(this.direction, this.deviceId, bits);
    if (handle!=0)
    {
      // Chunk size is the byte rate divided by the interval, rounded to the nearest multiple of
      // the block size. Example: 8000 bytes per second divided by 20 gives 400; with 6-byte blocks
      // the remainder 4 is at least half a block, so 2 is added, giving 402.
      chunkSize = format.getAvgBytesPerSec() / intervalMs;
      blockAlign = chunkSize % format.getBlockAlign();
      // A byte rate smaller than the interval divides to zero, and one block is used instead.
      if (chunkSize == 0)
      {
        chunkSize = format.getBlockAlign();
      }
      else if (blockAlign > 0)
      {
        if (blockAlign < format.getBlockAlign()/2)
        {
          chunkSize -= blockAlign;
        }
        else
        {
          chunkSize += format.getBlockAlign() - blockAlign;
        }
      }

      this.format = format;

      if (direction == 1)
      {
        // This gives 40 for playback and 25 for recording.
        bufferSize = intervalMs*2;
        // stop below clears this flag again, so a freshly opened playback device ends up not
        // playing.
        playing = true;

        // clear the mm buffer just in case
        if (!stop())
        {
          if (AudioManager.log.isEnabled())
          {
            AudioManager.log.logMessage(tag, "open", "could not stop the device");
          }
        }
      }
      else
      {
        bufferSize = intervalMs / 2;
        playing = false;
      }

      n_set_chunk_size(handle, chunkSize, bufferSize);
    }
    return handle != 0;
  }

  public synchronized boolean isOpen()
  {
    return handle != 0;
  }

  public synchronized int getAvailable()
  {
    if (isOpen())
    {
      return n_available(handle);
    }
    return 0;
  }

  /**
   * Writes only whole blocks, in pieces of at most chunkSize: 1000 bytes with 4-byte blocks and a
   * 400-byte chunk go as 400, 400 and 200. When the device takes no more it returns the count so
   * far, or -1 if nothing was written; a negative native write ends the loop with the total so
   * far.
   */
  private int writeAll(long handle, int blockAlign, byte[] buffer, int offset, int length)
  {
    int actualLength;
    int totalWritten;
    int written;
    int chunkLength;

    actualLength = length - length % blockAlign;
    totalWritten = 0;

    while (totalWritten < actualLength)
    {
      if (!n_can_write(handle))
      {
        return totalWritten > 0 ? totalWritten : -1;
      }
      chunkLength = actualLength - totalWritten;

      if (chunkLength > chunkSize)
      {
        chunkLength = chunkSize;
      }
      written = n_write(handle, buffer, offset, chunkLength);
      if (written < 0)
      {
        break;
      }
      totalWritten += written;
      offset += written;
    }
    return totalWritten;
  }

  public int write(byte[] buffer, int offset, int length)
  {
    int byteAlign;
    int bytesWritten;
    long localHandle;

    // State is checked and the handle and block size are copied under the lock; the write itself
    // runs unlocked so other synchronized calls are not blocked.
    synchronized (this)
    {
      if (handle == 0)
      {
        return -1;
      }
      if (direction != 1)
      {
        return -1;
      }
      byteAlign = format.getBlockAlign();
      localHandle = handle;
      ioInProgress = true;
    }

    try
    {
      bytesWritten = writeAll(localHandle, byteAlign, buffer, offset, length);
    }
    finally
    {
      // This runs even when the native write throws, so ioInProgress is always cleared.
      synchronized (this)
      {
        ioInProgress = false;

        // closed while writing: release the old handle now
        if (handle != localHandle)
        {
          n_close(localHandle);
        }
      }
    }
    return bytesWritten;
  }

  public synchronized boolean start()
  {
    if (handle == 0)
    {
      return false;
    }

    playing = true;
    return n_start(handle);
  }

  public synchronized boolean isPlaying()
  {
    return playing;
  }

  public synchronized boolean stop()
  {
    if (handle == 0)
    {
      return false;
    }

    // playing is cleared even if the native stop fails.
    playing = false;
    return n_stop(handle);
  }

  public synchronized long getPosition()
  {
    long position;

    if (handle == 0)
    {
      return 0;
    }

    position = n_get_position(handle);

    // A position smaller than the last one counts as one 32-bit wrap: last 4294967000 and now 100
    // gives 2^32 + 100.
    if (position < lastPosition)
    {
      positionWraps += 1L << 32;
    }

    lastPosition = position;

    return positionWraps + position;
  }

  public synchronized long getTimePosition()
  {
    if (handle == 0)
    {
      return 0;
    }
    return n_get_time_position(handle);
  }

  public synchronized boolean reset()
  {
    // Position tracking restarts even when no handle is open.
    this.positionWraps = 0;
    this.lastPosition = 0;

    if (handle == 0)
    {
      return false;
    }

    // The device is stopped first, so the reset happens on a stopped device and playing ends up
    // false.
    if (isPlaying())
    {
      stop();
    }

    return n_reset(handle);
  }

  public synchronized void drain()
  {
    // A device that is not playing is not drained.
    if (isOpen() && isPlaying())
    {
      n_drain(handle);
    }
  }

  public synchronized void flush()
  {
    if (isOpen())
    {
      n_flush(handle);
    }
  }

  public synchronized boolean close()
  {
    boolean result;

    if (handle != 0)
    {
      // A playing device is reset first, which also stops it.
      if (playing)
      {
        reset();
      }

      // while a read or write is running, that call closes the handle
      result = ioInProgress || n_close(handle);

      // The handle is set to zero even while a transfer runs; that is how the transfer's finally
      // block sees the change and closes the old handle.
      handle = 0;
      format = null;

      return result;
    }
    // Closing an object that is already closed returns false.
    return false;
  }

  protected void finalize()
  {
    // A handle still open when the object is collected is released through close.
    if (handle != 0)
    {
      this.close();
    }
  }

  /**
   * Asks for whole blocks only, in one native read: 1001 bytes with 4-byte blocks ask for 1000.
   */
  private int readAll(long handle, int blockAlign, byte[] buffer, int offset, int length)
  {
    int actualLength = length - length % blockAlign;

    return n_read(handle, buffer, offset, actualLength);
  }

  public int read(byte[] buffer, int offset, int length)
  {
    int blockAlign;
    int bytesRead;
    long localHandle;

    // Uses the same pattern as write: a snapshot under the lock, an unlocked read, then closing
    // the old handle if close ran in between.
    synchronized (this)
    {
      if (handle == 0)
      {
        return -1;
      }
      // Only recording objects can read; playback objects return -1.
      if (direction != 2)
      {
        return -1;
      }
      blockAlign = format.getBlockAlign();
      localHandle = handle;
      ioInProgress = true;
    }
    try
    {
      bytesRead = readAll(localHandle, blockAlign, buffer, offset, length);
    }
    finally
    {
      synchronized (this)
      {
        ioInProgress = false;

        // closed while reading: release the old handle now
        if (handle != localHandle)
        {
          n_close(localHandle);
        }
      }
    }
    return bytesRead;
  }

  public synchronized void setVolume(int leftVolume, int rightVolume)
  {
    if (this.isOpen())
    {
      n_set_volume(handle, leftVolume, rightVolume);
    }
  }

  public synchronized int getVolume()
  {
    if (this.isOpen())
    {
      return n_get_volume(handle);
    }

    // -1 means the device is closed.
    return -1;
  }
}
