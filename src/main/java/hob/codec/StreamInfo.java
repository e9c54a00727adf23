/*
 * Field holder for stream header values that links to a DecoderState.
 */
package hob.codec;

public class StreamInfo {
  int version;
  int flags;
  int headerSize;
  int dataSize;
  int offset;
  int count;
  int status;
  DecoderState decoder;

  public StreamInfo() {
  }
}
