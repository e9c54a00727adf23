/*
 * An abstract base for audio data sources. It keeps an index, an active flag, a target file, a
 * name, a buffer size, a start offset and a length, all set by the constructor except the buffer
 * size. Subclasses supply the handle, read, write, seek, file lookup, change watching and device
 * control operations.
 */
package hob.rdpsound;

import app.io.ByteReader;
import app.tools.ByteWriter;

abstract class AudioDataSource {

  protected int id;

  protected boolean active;

  public java.io.File target;

  public String name;

  protected int bufferSize;

  protected int startOffset;

  protected int length;

  public AudioDataSource(int index, boolean active,
      String fileName, java.io.File cacheFile, int startOffset, int length) {
    this.id = index;
    this.active = active;
    this.target = cacheFile;
    this.startOffset = startOffset;
    this.length = length;
    this.name = fileName;
  }

  /**
   * The priority value is stored in bufferSize, the only field this method sets.
   */
  public void setPriority(int priority) {
    bufferSize = priority;

  }


  abstract int openHandle(int mode);

  abstract boolean closeHandle(boolean value);


  /**
   * Marks the source active and returns the DeviceRedirector.STATUS_SUCCESS array itself, with no
   * copy, so any change to the result alters that shared value.
   */
  byte[] getPayload() {
    active = true;
    return DeviceRedirector.STATUS_SUCCESS;
  }


  abstract byte[] read(long l, int length, ByteReader byteReader, ByteWriter scratch);

  protected void release() {
  }

  abstract byte[] write(ByteReader byteReader, int i, long l, ByteWriter scratch);

  abstract boolean open(String string);

  abstract boolean seek(long l);

  abstract java.io.File findFile(String string, String[] strings);

  abstract java.io.File findFileOrDefault(boolean bool, String[] strings);

  abstract byte[] watchChanges(byte b, short i, ByteReader byteReader, ByteWriter scratch);

  abstract byte[] deviceControl(ByteReader byteReader, ByteWriter scratch);

  abstract void skip(long l);

  abstract long getPosition();
}
