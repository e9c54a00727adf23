package hob.ui;

/**
* Pixel mapper which turns every pixel into a gray level computed as
* the root mean square of its color channels.
*/

public class ImageFilterSource
extends PixelMapper {
private int[] squares;
private int[] cache;

// Binary search for the largest index whose table entry does not exceed the rounded mean of value.
private static int searchIndex(int value, int[] table, int bits) {
  int index = 0;
  int k = (value + 2) / 3;
  for (int probeBit = 1 << (bits - 1); probeBit > 0; probeBit >>= 1) {
    if (table[index | probeBit] <= k) {
        index |= probeBit;
    }
  }
  return index;
}

public ImageFilterSource() {
  int[] squares = new int[256];
  for (int i = 0; i < 256; i++) {
    squares[i] = i * i;
  }
  this.squares = squares;
  // Big enough for the largest sum of three squared channels: 3 * 255^2 = 195075.
  this.cache = new int[255 * 255 * 3 + 1];
}

public void mapPixels(int[] pixels, int off, int length) {
  int[] squares = this.squares;
  int[] cache = this.cache;
  for (int i = off, end = off + length; i < end; i++) {
    int color = pixels[i];
    int index = squares[color & 0xff] + squares[(color & 0xff00) >>> 8] + squares[(color & 0xff0000) >>> 16];
    int result = cache[index];
    // Entries are filled lazily, and 0 marks one not yet computed.
    if (result == 0) {
      result = searchIndex(index, squares, 8);
      result = result | (result << 8) | (result << 16) | 0xff000000;
      cache[index] = result;
    }
    pixels[i] = result;
  }
}
}
