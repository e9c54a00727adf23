/*
 * Mutable holder of decoder fields, such as input and window buffers with their positions and
 * limits, and a BlockInfo link.
 */
package hob.codec;

public class DecoderState {
  int mode;
  int bitBuffer;
  int bitCount;
  int blockType;
  int[] codeLengths;
  int outPos;
  int outLimit;
  BlockInfo table;
  int tableIndex;
  int inPos;
  int inLimit;
  byte[] inputBuffer;
  byte[] window;
  int windowPos;
  int windowSize;
  int checksum;
  int remaining;
  int flags;

  public DecoderState() {
  }
}
