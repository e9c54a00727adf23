/*
 * Mutable holder of package-private per-block fields, with no behaviour of its own.
 */
package hob.codec;

public class BlockInfo {
  int litCount;
  int distCount;
  int codeCount;
  int hlit;
  int hdist;
  int hclen;
  int lengthIndex;
  int blockLength;
  byte lastBlock;
  byte stage;
  int copyLength;
  int copyDist;
  byte[] codeBuffer;

  public BlockInfo() {
  }
}
