package hob.rdp;

/**
 * Decoder of the interleaved run-length coded bitmaps of 8, 15, 16 and 24 bits per pixel
 * (MS-RDPBCGR 2.2.9.1.1.3.1.2.4). The coded rows come bottom-up; every row but the first is coded
 * against the row decoded before it.
 */
public final class InterleavedDecoder {

  private InterleavedDecoder() {
  }

  /**
   * Reads one pixel of 1 to 3 bytes, lowest byte first. Pixels of 15 and 16 bits both take two
   * bytes.
   */
  private static int readPixel(byte[] src, int pos, int bytes) {
    int v = src[pos] & 0xff;
    if (bytes > 1) v |= (src[pos + 1] & 0xff) << 8;
    if (bytes > 2) v |= (src[pos + 2] & 0xff) << 16;
    return v;
  }

  /**
   * Decodes the data in src[off..end) into raw bitmap data as an uncompressed bitmap has it: rows
   * bottom-up, each padded to an even number of bytes, pixels little-endian.
   */
  public static byte[] decodeRaw(byte[] src, int off, int end, int width, int height, int bpp) {
    int[] pixels = new int[width * height];
    decode(src, off, end, pixels, width, height, bpp);
    int bytes = (bpp + 7) / 8;
    // Rows are padded to an even byte count: 5 pixels at 24 bits take 15 bytes and are stored in
    // 16.
    int rowBytes = (width * bytes + 1) & ~1;
    byte[] raw = new byte[rowBytes * height];
    for (int y = 0; y < height; y++) {
      // Here dst is top-down, so its row y goes to row height - 1 - y of the raw data.
      int o = (height - 1 - y) * rowBytes;
      for (int x = 0; x < width; x++) {
        int v = pixels[y * width + x];
        for (int j = 0; j < bytes; j++)
          raw[o++] = (byte) (v >> 8 * j);
      }
    }
    return raw;
  }

  /**
   * Decodes the data in src[off..end) into dst, one raw pixel value per int (palette index,
   * 15 or 16 bit colour, or 0xRRGGBB), rows top-down.
   *
   * @param width the bitmap width, the number of pixels of each coded row
   * @param height the number of rows
   * @param bpp 8, 15, 16 or 24
   */
  public static void decode(byte[] src, int off, int end, int[] dst, int width, int height, int bpp) {
    final int bytes = (bpp + 7) / 8;
    final int size = width * height;
    // The all-ones value of each depth. It is both the starting foreground and the colour of the
    // 0xFD order.
    final int white = bpp == 24 ? 0xffffff : bpp == 16 ? 0xffff : bpp == 15 ? 0x7fff : 0xff;
    int fg = white;
    int p = 0;
    boolean insertFg = false;
    boolean firstLine = true;
    int s = off;
    while (s < end && p < size) {
      // A pending foreground insert is dropped once the first row is done. A background run that
      // ends the first row therefore does not make the next background run start with a foreground
      // pixel.
      if (firstLine && p >= width) {
        firstLine = false;
        insertFg = false;
      }
      int hdr = src[s++] & 0xff;
      int code;
      int run;
      // There are three kinds of header. A regular one (top two bits not 11) has a 3-bit code and
      // a 5-bit run. A mega one (0xF0 and up) uses the whole byte as its code. A lite one has a
      // 4-bit code and a 4-bit run.
      if ((hdr & 0xc0) != 0xc0) {
        code = hdr >> 5;
        run = hdr & 0x1f;
        if (code == 2) {
          // Foreground/background image runs count in units of 8: run 3 means 24 pixels. Run 0
          // means the next byte plus 1.
          run = run == 0 ? (src[s++] & 0xff) + 1 : run * 8;
        } else if (run == 0) {
          // A zero run takes the next byte plus 32, so 0x00 0x05 is a run of 37.
          run = (src[s++] & 0xff) + 32;
        }
      } else if ((hdr & 0xf0) == 0xf0) {
        code = hdr;
        if (hdr <= 0xf8) {
          // Mega headers up to 0xF8 carry a 16-bit little-endian run.
          run = (src[s] & 0xff) | (src[s + 1] & 0xff) << 8;
          s += 2;
        } else {
          // 0xF9 and 0xFA stand for 8 pixels of a fixed mask, 0xFD and 0xFE for a single pixel.
          run = hdr <= 0xfa ? 8 : 1;
        }
      } else {
        code = hdr >> 4;
        run = hdr & 0x0f;
        if (code == 0xd) {
          run = run == 0 ? (src[s++] & 0xff) + 1 : run * 8;
        } else if (run == 0) {
          run = (src[s++] & 0xff) + 16;
        }
      }
      // A dithered run counts pairs, so its bound is checked further down, once the run is
      // doubled.
      if (p + run > size && code != 0xe && code != 0xf8) {
        throw new Error("RLE decompress of bitmap failed");
      }
      switch (code) {
        case 0x0: // background run
        case 0xf0:
          // A background run right after another one starts with a foreground pixel.
          if (insertFg && run > 0) {
            // The first row has no row above; that row is taken as 0, so the pixel is fg itself.
            dst[p] = p < width ? fg : dst[p - width] ^ fg;
            p++;
            run--;
          }
          while (run-- > 0) {
            dst[p] = p < width ? 0 : dst[p - width];
            p++;
          }
          insertFg = true;
          // Skips the reset below, so the next background run sees insertFg set.
          continue;
        case 0xc: // set foreground, foreground run
        case 0xf6:
          fg = readPixel(src, s, bytes);
          s += bytes;
          // no break
        case 0x1: // foreground run
        case 0xf1:
          while (run-- > 0) {
            dst[p] = p < width ? fg : dst[p - width] ^ fg;
            p++;
          }
          break;
        case 0xd: // set foreground, foreground/background image
        case 0xf7:
          fg = readPixel(src, s, bytes);
          s += bytes;
          // no break
        case 0x2: // foreground/background image
        case 0xf2:
          while (run > 0) {
            int mask = src[s++] & 0xff;
            // The last mask byte may cover fewer than 8 pixels: a run of 11 takes 8, then 3.
            p = fgbg(dst, p, width, mask, run < 8 ? run : 8, fg);
            run -= 8;
          }
          break;
        case 0xf9:
          // Mask 0x03: the first two pixels take the foreground, the other six are copied from
          // above.
          p = fgbg(dst, p, width, 0x03, 8, fg);
          break;
        case 0xfa:
          p = fgbg(dst, p, width, 0x05, 8, fg);
          break;
        case 0x3: // colour run
        case 0xf3: {
          int c = readPixel(src, s, bytes);
          s += bytes;
          while (run-- > 0) dst[p++] = c;
          break;
        }
        case 0x4: // colour image
        case 0xf4:
          while (run-- > 0) {
            dst[p++] = readPixel(src, s, bytes);
            s += bytes;
          }
          break;
        case 0xe: // dithered run of two colours
        case 0xf8: {
          int a = readPixel(src, s, bytes);
          int b = readPixel(src, s + bytes, bytes);
          s += 2 * bytes;
          if (p + 2 * run > size) {
            throw new Error("RLE decompress of bitmap failed");
          }
          while (run-- > 0) {
            dst[p++] = a;
            dst[p++] = b;
          }
          break;
        }
        case 0xfd:
          dst[p++] = white;
          break;
        case 0xfe:
          dst[p++] = 0;
          break;
        default:
          throw new Error("RLE decompress of bitmap failed");
      }
      insertFg = false;
    }
    // The coded rows are bottom-up.
    int[] row = new int[width];
    // Reverses the row order in place; with an odd height the middle row stays put.
    for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
      System.arraycopy(dst, top * width, row, 0, width);
      System.arraycopy(dst, bottom * width, dst, top * width, width);
      System.arraycopy(row, 0, dst, bottom * width, width);
    }
  }

  /** Writes count pixels of a foreground/background mask, lowest bit first. */
  private static int fgbg(int[] dst, int p, int width, int mask, int count, int fg) {
    for (int bit = 0; bit < count; bit++, p++) {
      // The row above the first row counts as 0.
      int above = p < width ? 0 : dst[p - width];
      dst[p] = (mask & 1 << bit) != 0 ? above ^ fg : above;
    }
    return p;
  }
}
