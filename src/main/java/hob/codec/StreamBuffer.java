/*
 * Holder of public buffer fields and a scratch area, with a package-private StreamInfo link and no
 * behaviour.
 */
package hob.codec;

public class StreamBuffer {
  public byte[] data;
  public int pos;
  public int limit;
  public int capacity;
  public byte[] scratch;
  public int scratchPos;
  public int scratchLimit;
  public int mark;
  StreamInfo info;
  int flags;

  public StreamBuffer() {
  }
}
