/*
 * Computes an Adler-32 checksum: two sums modulo 65521 are updated per byte, reduced after each
 * block of at most 3854 bytes, then packed high and low.
 */
package hob.codec;

public class Adler32Checksum {
  public static int update(int adler, byte[] data, int offset, int length) {
    int sum1 = adler & 0xFFFF;
    int sum2 = (adler >> 16) & 0xFFFF;

    // Null data returns 1, the Adler-32 starting value, whatever checksum was passed in.
    if (data == null) {
      return 1;
    }

    while (length > 0) {
      int blockLen = length;
      if (length > 3854) {
        blockLen = 3854;
      }
      length -= blockLen;
      while (blockLen > 0) {
        sum1 += data[offset++] & 0xFF;
        sum2 += sum1;
        --blockLen;
      }
      sum1 %= 65521;
      sum2 %= 65521;
    }
    return sum2 << 16 | sum1;
  }
}
