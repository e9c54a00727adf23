/*
 * Decodes a planar bitmap stream into interleaved 3- or 4-byte pixels, and can then pack those
 * pixels into ARGB ints. The public entry points call decodeBitmap, which reads a format byte and
 * fills each plane with either the RLE decoder or the raw copier, in this order: optional alpha,
 * the base plane in byte 2, then two chroma planes in bytes 1 and 0. When the format's loss level
 * is nonzero, a filter then turns base plus chroma into colour bytes in place: applyDeltaFilter
 * for full-resolution chroma and applyChromaFilter for 2x2-subsampled chroma. After that,
 * toArgbPixels or swapRedBlue fixes the byte order from the returned format. quantizePixelBits
 * runs a single pixel through the same lossy transform, and every method is static with no shared
 * state.
 */
package hob.rdp;

public class AlphaConverter {

  // Decodes one RLE plane into every 4th byte of buf_to, starting at the last
  // row; the first row holds raw values, every further row deltas to the row
  // decoded before it.
  private static int unpackRlePlane4(byte[] buf_from, int bp,
                                     int width, int height,
                                     byte[] buf_to, int op)
  {
    // A non-positive height consumes 0 bytes, so the caller's read position does not move.
    if (height <= 0) {
      return 0;
    }
    int sc = bp;
    // i counts destination bytes within one row, so each pixel advances it by 4 and the row ends
    // at width*4.
    int stride = width << 2;
    op += stride * (height - 1);
    // maskByte carries over between control bytes in the first row, so a run with no raw bytes
    // before it repeats the last raw value, or 0 at the start of the row.
    byte maskByte = 0;
    int prevLine = op;

    for (int i = 0; i < stride; ) {
      // Control byte: the high nibble is the number of raw bytes that follow, and the low nibble
      // is how many times the last value repeats after them; e.g. 0x23 gives 2 raw pixels then 3
      // repeats, 5 pixels in all.
      int len = buf_from[bp++] & 0xff;
      int code = len & 0xf;
      len >>= 4;

      // A low nibble of 1 or 2 marks a long run of 16 to 47 with no raw bytes, the high nibble
      // supplying the low bits; e.g. 0x31 gives a run of 16+3 = 19.
      if (code >= 1 && code <= 2) {
        code = (code << 4) + len;
        len = 0;
      }
      // A control byte whose pixels would pass the end of the row aborts the decode with an Error,
      // so bytes never land in a neighbouring row.
      if (i + (len + code) * 4 > stride) {
        throw new Error("RLE decompress of bitmap failed");
      }

      while (len-- > 0) {
        maskByte = buf_from[bp++];
        buf_to[op] = (byte) maskByte;
        op += 4;
        i += 4;
      }
      while (code-- > 0) {
        buf_to[op] = (byte) maskByte;
        op += 4;
        i += 4;
      }
    }

    // prevLine is the row just finished, and the next row lies one stride lower in memory, so rows
    // fill from the end of the plane back toward the caller's op.
    op = prevLine - stride;
    int level = 1;

    while (level < height) {
      // delta restarts at 0 for each row, so a leading run with no raw byte copies the reference
      // row unchanged.
      byte delta = 0;
      int lineStart = op;
      for (int i = 0; i < stride; ) {
        int len = buf_from[bp++] & 0xff;
        int code = len & 0xf;
        len >>= 4;

        if (code >= 1 && code <= 2) {
          code = (code << 4) + len;
          len = 0;
        }
        if (i + (len + code) * 4 > stride) {
          throw new Error("RLE decompress of bitmap failed");
        }

        while (len-- > 0) {
          // Odd dd stands for the negative delta -(dd>>1)-1 and even dd for +(dd>>1); e.g. 5 gives
          // -3 and 6 gives +3.
          int dd = buf_from[bp++] & 0xff;

          if ((dd & 1) != 0) {
            dd = (dd >> 1) + 1;
            delta = (byte) -dd;
          } else {
            dd = dd >> 1;
            delta = (byte) dd;
          }
          // prevLine + i is the same column in the previously decoded row, and the byte cast makes
          // the sum wrap modulo 256.
          buf_to[op] = (byte) (buf_to[prevLine + i] + delta);
          op += 4;
          i += 4;
        }
        while (code-- > 0) {
          buf_to[op] = (byte) (buf_to[prevLine + i] + delta);
          op += 4;
          i += 4;
        }
      }
      level++;
      // The finished row becomes the reference only after all of its columns are written, because
      // each column reads the old reference row.
      prevLine = lineStart;
      op = lineStart - stride;
    }
    // Returns the number of bytes read from buf_from, so the caller can step to the next plane.
    return bp - sc;
  }

  // Same as unpackRlePlane4 for 3 bytes per pixel.
  private static int unpackRlePlane3(byte[] buf_from, int bp,
                                     int width, int height,
                                     byte[] buf_to, int op)
  {
    if (height <= 0) {
      return 0;
    }
    int sc = bp;
    int stride = width * 3;
    op += stride * (height - 1);
    byte maskByte = 0;
    int prevLine = op;

    for (int i = 0; i < stride; ) {
      int len = buf_from[bp++] & 0xff;
      int code = len & 0xf;
      len >>= 4;

      if (code >= 1 && code <= 2) {
        code = (code << 4) + len;
        len = 0;
      }
      if (i + (len + code) * 3 > stride) {
        throw new Error("RLE decompress of bitmap failed");
      }

      while (len-- > 0) {
        maskByte = buf_from[bp++];
        buf_to[op] = (byte) maskByte;
        op += 3;
        i += 3;
      }
      while (code-- > 0) {
        buf_to[op] = (byte) maskByte;
        op += 3;
        i += 3;
      }
    }

    op = prevLine - stride;
    int level = 1;

    while (level < height) {
      byte delta = 0;
      int lineStart = op;
      for (int i = 0; i < stride; ) {
        int len = buf_from[bp++] & 0xff;
        int code = len & 0xf;
        len >>= 4;

        if (code >= 1 && code <= 2) {
          code = (code << 4) + len;
          len = 0;
        }
        if (i + (len + code) * 3 > stride) {
          throw new Error("RLE decompress of bitmap failed");
        }

        while (len-- > 0) {
          int dd = buf_from[bp++] & 0xff;

          if ((dd & 1) != 0) {
            dd = (dd >> 1) + 1;
            delta = (byte) -dd;
          } else {
            dd = dd >> 1;
            delta = (byte) dd;
          }
          buf_to[op] = (byte) (buf_to[prevLine + i] + delta);
          op += 3;
          i += 3;
        }
        while (code-- > 0) {
          buf_to[op] = (byte) (buf_to[prevLine + i] + delta);
          op += 3;
          i += 3;
        }
      }
      level++;
      prevLine = lineStart;
      op = lineStart - stride;
    }
    return bp - sc;
  }

  /**
   * Copies width*height uncompressed bytes into every 4th output byte, filling from the last row
   * upward, and returns the byte count consumed; numbytes is the input still available, and a
   * plane larger than that throws.
   */
  private static int copyPlane4(byte[] buf_from, int bp, int width,
                                int height, byte[] buf_to, int op,
                                int numbytes) {
    int size = width * height;
    if (size > numbytes) {
      throw new Error("invalid plane size");
    }
    int quadWidth = width << 2;
    op += quadWidth * (height - 1);
    while (height > 0) {
      int end = bp + width;
      while (bp < end) {
        buf_to[op] = buf_from[bp++];
        op += 4;
      }
      // After a row, op sits one stride past that row's start, so stepping back two strides lands
      // on the start of the row above.
      op -= quadWidth << 1;
      height--;
    }
    return size;
  }

  /**
   * Same as copyPlane4, but the output pixels are 3 bytes apart.
   */
  private static int copyPlane3(byte[] buf_from, int bp, int width,
                                int height, byte[] buf_to, int op,
                                int numbytes) {
    int size = width * height;
    if (size > numbytes) {
      throw new Error("invalid plane size");
    }
    int tripleWidth = width * 3;
    op += tripleWidth * (height - 1);
    while (height > 0) {
      int end = bp + width;
      while (bp < end) {
        buf_to[op] = buf_from[bp++];
        op += 3;
      }
      op -= tripleWidth << 1;
      height--;
    }
    return size;
  }

  // Format byte: 0x07 colour loss level, 0x08 chroma subsampling,
  // 0x10 RLE compressed planes, 0x20 no alpha plane.
  private static int decodeBitmap(byte[] buf_from, int bp, int numbytes,
                                  byte[] buf_to, int pp,
                                  int width, int height,
                                  int bpp) {
    int format = buf_from[bp++] & 0xff;

    boolean yuv = (format & 0x08) != 0;
    // Subsampled chroma planes use rounded-up halves; e.g. a 5x3 image has 3x2 chroma samples.
    int xw = yuv ? ((width + 1) / 2) : width;
    int xh = yuv ? ((height + 1) / 2) : height;
    int plane = width * height;

    // cHigh is the first of the last xw*xh pixel slots, where subsampled chroma is kept one sample
    // per slot; e.g. 4x4 at bpp 4 gives pp + 64 - 16 = pp + 48, pixel 12. Without subsampling,
    // chroma goes to bytes 1 and 0 of every pixel.
    int cHigh = pp + plane * bpp - xw * xh * bpp;
    int v_high = yuv ? (cHigh + 1) : (pp + 1);
    int u_high = yuv ? (cHigh + 0) : (pp + 0);
    int size;

    // The alpha plane goes to byte 3 when bpp is 4 and to byte 0 when bpp is 3, and the base plane
    // always goes to byte 2.
    if ((format & 0x10) != 0) {
      if (bpp == 4) {
        if ((format & 0x20) == 0) {
          bp += unpackRlePlane4(buf_from, bp, width, height, buf_to, pp + 3);
        }
        bp += unpackRlePlane4(buf_from, bp, width, height, buf_to, pp + 2);
        bp += unpackRlePlane4(buf_from, bp, xw, xh, buf_to, v_high);
        size = bp + unpackRlePlane4(buf_from, bp, xw, xh, buf_to, u_high);
      } else {
        if ((format & 0x20) == 0) {
          bp += unpackRlePlane3(buf_from, bp, width, height, buf_to, pp + 0);
        }
        bp += unpackRlePlane3(buf_from, bp, width, height, buf_to, pp + 2);
        bp += unpackRlePlane3(buf_from, bp, xw, xh, buf_to, v_high);
        size = bp + unpackRlePlane3(buf_from, bp, xw, xh, buf_to, u_high);
      }
      // size is an absolute index in buf_from, so numbytes acts as the end position: both a short
      // stream and trailing bytes fail.
      if (size != numbytes) {
        throw new Error("RLE decompress of bitmap failed");
      }
    } else {
      if (bpp == 4) {
        if ((format & 0x20) == 0) {
          // numbytes - bp is the input left for copyPlane4's size check.
          bp += copyPlane4(buf_from, bp, width, height,
                           buf_to, pp + 3, numbytes - bp);
        }
        bp += copyPlane4(buf_from, bp, width, height,
                         buf_to, pp + 2, numbytes - bp);
        bp += copyPlane4(buf_from, bp, xw, xh, buf_to, v_high, numbytes - bp);
        size = bp + copyPlane4(buf_from, bp, xw, xh, buf_to, u_high,
                               numbytes - bp);
      } else {
        if ((format & 0x20) == 0) {
          bp += copyPlane3(buf_from, bp, width, height,
                           buf_to, pp + 0, numbytes - bp);
        }
        bp += copyPlane3(buf_from, bp, width, height,
                         buf_to, pp + 2, numbytes - bp);
        bp += copyPlane3(buf_from, bp, xw, xh, buf_to, v_high, numbytes - bp);
        size = bp + copyPlane3(buf_from, bp, xw, xh, buf_to, u_high,
                               numbytes - bp);
      }
    }
    // Loss level 0 leaves the decoded plane bytes as the final channel bytes, with no conversion;
    // the format is returned so callers can choose the byte order.
    int nqf = format & 0x07;
    if (nqf == 0) {
      return format;
    }
    int wb = width * bpp;
    if (!yuv) {
      // The third argument is an exclusive end index, not a length.
      applyDeltaFilter(buf_to, pp, pp + plane * bpp,
                       wb, bpp, nqf);
      return format;
    }
    // v_high - 1 equals cHigh, the slot of the first chroma sample.
    applyChromaFilter(buf_to, pp, wb, nqf, v_high - 1, height, bpp, true);
    return format;
  }

  /**
   * Converts each pixel in place from a base in byte 2 and two chroma values in bytes 1 and 0 into
   * three colour bytes, for full-resolution chroma; len is the exclusive end index.
   */
  static void applyDeltaFilter(byte[] p, int op, int len,
                               int wb, int bpp, int nqf) {
    // Inputs are masked to 0..511, so -1 never matches and the first pixel is always computed.
    int prev3 = -1;
    int prev2 = -1;
    int prev1 = -1;
    while (op < len) {
      // Shifting left by nqf and keeping 9 bits scales the stored chroma back up; bit 8 is its
      // sign, extended below.
      int ex3 = (p[op + 1] << nqf) & 0x1ff;
      int ex2 = (p[op + 0] << nqf) & 0x1ff;
      int ex1 = p[op + 2] & 0xff;
      if (ex3 != prev3 || ex2 != prev2) {
        prev3 = ex3;
        prev2 = ex2;
        prev1 = ex1;
      } else {
        // same input as the previous pixel: reuse its result
        if (ex1 == prev1) {
          // Chroma and base both match the previous pixel, so that pixel's output bytes are copied
          // instead of recomputed.
          int pt = op - bpp;
          p[op + 2] = p[pt + 2];
          p[op + 1] = p[pt + 1];
          p[op + 0] = p[pt + 0];
          op += bpp;
          continue;
        }
        prev1 = ex1;
      }
      if ((ex3 & 0x100) != 0) {
        ex3 |= 0xffffff00;
      }
      // e.g. stored byte 4 with nqf 3 becomes 32, then 128 after <<2, then 132 after roundShift,
      // which is inside the clamp.
      ex3 = roundShift(ex3 << 2, nqf);
      ex3 = ex3 > -1021 ? ex3 : -1020;
      ex3 = ex3 < 1024 ? ex3 : 1023;
      if ((ex2 & 0x100) != 0) {
        ex2 |= 0xffffff00;
      }
      ex2 = roundShift(ex2 << 2, nqf);
      ex2 = ex2 > -1021 ? ex2 : -1020;
      ex2 = ex2 < 1024 ? ex2 : 1023;
      // Adding 2 and clearing the two low bits before >>2 rounds to the nearest quarter; e.g. ex3
      // 132, ex2 0 and base 100 give byte 2 = 117, byte 1 = 100, byte 0 = 84.
      int val3 = ((ex3 >> 1) - (ex2 >> 1) + 2) & (~3);
      val3 >>= 2;
      val3 += ex1;
      val3 = val3 >= 0 ? val3 : 0;
      val3 = val3 <= 255 ? val3 : 255;
      p[op + 2] = (byte) val3;
      int val2 = (ex2 >> 1) + 2;
      val2 &= (~3);
      val2 >>= 2;
      val2 += ex1;
      val2 = val2 >= 0 ? val2 : 0;
      val2 = val2 <= 255 ? val2 : 255;
      p[op + 1] = (byte) val2;
      int val1 = -(ex3 >> 1) - (ex2 >> 1) + 2;
      val1 &= (~3);
      val1 >>= 2;
      val1 += ex1;
      val1 = val1 >= 0 ? val1 : 0;
      val1 = val1 <= 255 ? val1 : 255;
      p[op + 0] = (byte) val1;
      op += bpp;
    }
  }

  // Each subsampled chroma sample is applied to a 2x2 block of pixels.
  static void applyChromaFilter(byte[] p, int op, int wb, int nqf, int chromaPos,
                                int height, int bpp, boolean half) {
    // op walks the upper row of a pair and op2 the row below it; each chroma sample's three
    // offsets are added to the base byte of up to two pixels in each row.
    int op2 = op + wb;
    int blocksNeg16 = 0;
    int nblocks = (height + 1) >> 1;
    // blockSkip is the block whose second row is skipped, used only for odd heights: the first
    // block when half is set, the last otherwise, and -1 never matches. E.g. height 5 with half
    // gives rows {0}, {1,2}, {3,4}.
    int blockSkip = half ? ((height & 1) != 0 ? 0 : -1)
        : ((height & 1) != 0 ? (nblocks - 1) : -1);
    while (blocksNeg16 < nblocks) {
      int lineEnd = op + wb;
      int lineEnd2 = op2 + wb;
      while (op < lineEnd) {
        int ex3 = (p[chromaPos + 1] << nqf) & 0x1ff;
        if ((ex3 & 0x100) != 0) {
          ex3 |= 0xffffff00;
        }
        ex3 = roundShift(ex3 << 2, nqf);
        ex3 = ex3 > -1021 ? ex3 : -1020;
        ex3 = ex3 < 1024 ? ex3 : 1023;
        int ex2 = (p[chromaPos + 0] << nqf) & 0x1ff;
        if ((ex2 & 0x100) != 0) {
          ex2 |= 0xffffff00;
        }
        ex2 = roundShift(ex2 << 2, nqf);
        ex2 = ex2 > -1021 ? ex2 : -1020;
        ex2 = ex2 < 1024 ? ex2 : 1023;
        // Chroma samples sit bpp bytes apart and are read in order, one per 2x2 block.
        chromaPos += bpp;
        int d3 = ((ex3 >> 1) - (ex2 >> 1) + 2) & (~3);
        d3 >>= 2;
        int d2 = (ex2 >> 1) + 2;
        d2 &= (~3);
        d2 >>= 2;
        int d1 = -(ex3 >> 1) - (ex2 >> 1) + 2;
        d1 &= (~3);
        d1 >>= 2;
        // The base byte is read before byte 2 is overwritten, and all three outputs are offsets
        // from it.
        int luma = (p[op + 2] & 0xff);
        int val = luma + d3;
        val = val >= 0 ? val : 0;
        val = val <= 255 ? val : 255;
        p[op + 2] = (byte) val;
        val = luma + d2;
        val = val >= 0 ? val : 0;
        val = val <= 255 ? val : 255;
        p[op + 1] = (byte) val;
        val = luma + d1;
        val = val >= 0 ? val : 0;
        val = val <= 255 ? val : 255;
        p[op] = (byte) val;
        op += bpp;
        // With an odd width, the last sample in a row covers a single column.
        if (op < lineEnd) {
          luma = (p[op + 2] & 0xff);
          val = luma + d3;
          val = val >= 0 ? val : 0;
          val = val <= 255 ? val : 255;
          p[op + 2] = (byte) val;
          val = luma + d2;
          val = val >= 0 ? val : 0;
          val = val <= 255 ? val : 255;
          p[op + 1] = (byte) val;
          val = luma + d1;
          val = val >= 0 ? val : 0;
          val = val <= 255 ? val : 255;
          p[op] = (byte) val;
          op += bpp;
        }
        if (blocksNeg16 != blockSkip) {
          luma = (p[op2 + 2] & 0xff);
          val = luma + d3;
          val = val >= 0 ? val : 0;
          val = val <= 255 ? val : 255;
          p[op2 + 2] = (byte) val;
          val = luma + d2;
          val = val >= 0 ? val : 0;
          val = val <= 255 ? val : 255;
          p[op2 + 1] = (byte) val;
          val = luma + d1;
          val = val >= 0 ? val : 0;
          val = val <= 255 ? val : 255;
          p[op2] = (byte) val;
          op2 += bpp;
          if (op2 < lineEnd2) {
            luma = (p[op2 + 2] & 0xff);
            val = luma + d3;
            val = val >= 0 ? val : 0;
            val = val <= 255 ? val : 255;
            p[op2 + 2] = (byte) val;
            val = luma + d2;
            val = val >= 0 ? val : 0;
            val = val <= 255 ? val : 255;
            p[op2 + 1] = (byte) val;
            val = luma + d1;
            val = val >= 0 ? val : 0;
            val = val <= 255 ? val : 255;
            p[op2] = (byte) val;
            op2 += bpp;
          }
        }
      }
      blocksNeg16++;
      // op2 now starts the next pair; if the second row was skipped, op2 never moved, so op
      // restarts on that row.
      op = op2;
      op2 += wb;
    }
  }

  /**
   * Packs 4-byte work pixels into ARGB ints, min(width, srcWidth) per row for height rows, with
   * the byte order chosen from format and flipSign.
   */
  static void toArgbPixels(int format, boolean flipSign, byte[] p,
                           int srcWidth, int srcHeight, int[] argbPixels,
                           int destPos, int width, int height,
                           boolean flipped) {
    int srcPos = 0;
    int sk = 0;
    int cw = width;
    // dk is the extra destination step after each row; when flipped, writing starts at the last
    // row and -2*width returns to the row above, e.g. width 10 gives +10 then -20.
    int dk = flipped ? -(width << 1) : 0;
    if (flipped) {
      destPos += width * height - width;
    }
    // A wider destination skips its uncovered columns, while a narrower one skips the surplus
    // source pixels, 4 bytes each.
    if (width > srcWidth) {
      cw = srcWidth;
      dk += width - srcWidth;
    } else if (width < srcWidth) {
      sk += (srcWidth - width) << 2;
    }
    // For converted pixels without alpha, byte 2 becomes the lowest channel, byte 0 goes to bits
    // 16-23, and alpha is forced to 0xff.
    if ((format & 0x20) != 0 && (format & 0x07) != 0) {
      while (--height >= 0) {
        int end = destPos + cw;
        while (destPos < end) {
          argbPixels[destPos] = ((p[srcPos + 2] & 0xff)
                                 | ((p[srcPos + 1] & 0xff) << 8)
                                 | ((p[srcPos + 0] & 0xff) << 16)
                                 | 0xff000000);
          srcPos += 4;
          destPos++;
        }
        srcPos += sk;
        destPos += dk;
      }
      return;
    }
    // With alpha present and flipSign set, byte 3 becomes the alpha channel.
    if (flipSign && (format & 0x20) == 0) {
      while (--height >= 0) {
        int end = destPos + cw;
        while (destPos < end) {
          argbPixels[destPos] = ((p[srcPos + 0] & 0xff)
                                 | ((p[srcPos + 1] & 0xff) << 8)
                                 | ((p[srcPos + 2] & 0xff) << 16)
                                 | ((p[srcPos + 3] & 0xff) << 24));
          srcPos += 4;
          destPos++;
        }
        srcPos += sk;
        destPos += dk;
      }

    } else {
      // Otherwise byte 0 is lowest, byte 3 is ignored and alpha is forced to 0xff.
      while (--height >= 0) {
        int end = destPos + cw;
        while (destPos < end) {
          argbPixels[destPos] = ((p[srcPos] & 0xff)
                                 | ((p[srcPos + 1] & 0xff) << 8)
                                 | ((p[srcPos + 2] & 0xff) << 16)
                                 | 0xff000000);
          srcPos += 4;
          destPos++;
        }
        srcPos += sk;
        destPos += dk;
      }
    }
  }

  public static byte[] decodeToArgbRegion(byte[] data, int offset,
                                          int dataLen,
                                          int width, int height,
                                          boolean flipSign,
                                          byte[] workBuffer,
                                          int[] argbPixels,
                                          int destWidth,
                                          int destHeight) {
    // A work buffer that is large enough is reused; it is returned so the caller can pass it back
    // next time.
    final int needed = width * height * 4;
    if ((workBuffer == null) || workBuffer.length < needed) {
      workBuffer = new byte[needed];
    }
    // Decodes at 4 bytes per pixel from offset 0, then crops or pads to destWidth x destHeight
    // with width as the source stride.
    int format = decodeBitmap(data, offset, dataLen, workBuffer, 0, width, height, 4);
    toArgbPixels(format, flipSign, workBuffer, width, height,
                 argbPixels, 0,
                 destWidth, destHeight, false);
    return workBuffer;
  }

  public static byte[] decodeToArgb(byte[] data, int offset, int dataLen,
                                    int[] argbPixels, int destPos,
                                    int pixelCount, int width, int height,
                                    boolean flipSign, byte[] workBuffer) {
    final int needed = width * height * 4;
    if ((workBuffer == null) || workBuffer.length < needed) {
      workBuffer = new byte[needed];
    }
    // Output size equals the source size, and writing starts at destPos.
    int format = decodeBitmap(data, offset, dataLen, workBuffer, 0, width, height, 4);
    toArgbPixels(format, flipSign, workBuffer, width, height,
                 argbPixels, destPos, width, height, false);
    return workBuffer;
  }

  /**
   * Swaps bytes 0 and 2 of every bpp-byte pixel in place.
   */
  static void swapRedBlue(byte[] p, int offset, int width, int height, int bpp) {
    int end = offset + width * height * bpp;
    for (int i = offset; i < end; i += bpp) {
      byte t = p[i + 0];
      p[i + 0] = p[i + 2];
      p[i + 2] = t;
    }
  }

  public static void decodeAndFlip(byte[] data, int offset, int dataLen,
                                   byte[] dest, int destPos,
                                   int destWidth, int width, int height) {
    // Decodes 3-byte pixels straight into dest, width*3 bytes per row starting at destPos.
    int format = decodeBitmap(data, offset, dataLen, dest, destPos,
                              width, height, 3);
    // Same condition as the first branch of toArgbPixels: converted pixels without alpha get bytes
    // 0 and 2 exchanged.
    if ((format & 0x20) != 0 && (format & 0x07) != 0) {
      swapRedBlue(dest, destPos, width, height, 3);
    }
  }


  public static int quantizePixelDefault(int pixel) {
    return quantizePixelBits(pixel, 3);
  }

  /**
   * Adds val >> (8-nqf) for non-negative values and a mirrored amount for negative ones, refilling
   * the low bits that quantization cleared; e.g. (128, 3) gives 132 and (-992, 3) gives -994.
   */
  private static int roundShift(int val, int nqf) {
    int n;
    if (val >= 0) {
      n = val >> 8 - nqf;
    } else {
      n = ~val;
      n &= 0x3fc;
      n >>= 8 - nqf;
      n = (((1 << nqf) - 1) << 2) - n;
    }
    return val + n;
  }

  /**
   * Round-trips one pixel through the lossy transform: splits it into a base and two differences,
   * drops the low compPixelBits+2 bits of each difference, and rebuilds it with the filter
   * formulas.
   */
  public static int quantizePixelBits(int pixel, int compPixelBits) {
    int b0 = ((pixel >> 0) & 0xff) << 2;
    int b1 = ((pixel >> 8) & 0xff) << 2;
    int b2 = ((pixel >> 16) & 0xff) << 2;
    // sy = c0 + 2*c1 + c2, in 0..1020; rounding and >>2 give a weighted average, so grey
    // 100,100,100 gives 400 and then 100.
    int sy = (b0 >> 2) + (b1 >> 1) + (b2 >> 2);
    sy = roundUpToMultiple4(sy);
    sy >>= 2;
    // sv = 4*(c0-c2) and su = 2*(2*c1-c0-c2), both within ±1020, so the clamp below only bites
    // after rounding.
    int sv = b0 - b2;
    int su = -(b0 >> 1) + b1 - (b2 >> 1);
    // + binds tighter than the shifts, so this clears the low compPixelBits+2 bits, and the
    // arithmetic shift floors negatives; with 3 bits, 100 becomes 96 and -100 becomes -128.
    sv = sv >> compPixelBits + 2 << compPixelBits + 2;
    su = su >> compPixelBits + 2 << compPixelBits + 2;
    int val3 = roundShift(sv, compPixelBits);
    int val2 = roundShift(su, compPixelBits);
    val3 = val3 > -1021 ? val3 : -1020;
    val3 = val3 < 1024 ? val3 : 1023;
    val2 = val2 > -1021 ? val2 : -1020;
    val2 = val2 < 1024 ? val2 : 1023;
    int n3 = ((val3 >> 1) - (val2 >> 1) + 2) & (~3);
    n3 >>= 2;
    n3 += sy;
    n3 = n3 >= 0 ? n3 : 0;
    n3 = n3 <= 255 ? n3 : 255;
    int n2 = (val2 >> 1) + 2;
    n2 &= (~3);
    n2 >>= 2;
    n2 += sy;
    n2 = n2 >= 0 ? n2 : 0;
    n2 = n2 <= 255 ? n2 : 255;
    int n1 = -(val3 >> 1) - (val2 >> 1) + 2;
    n1 &= (~3);
    n1 >>= 2;
    n1 += sy;
    n1 = n1 >= 0 ? n1 : 0;
    n1 = n1 <= 255 ? n1 : 255;
    // n3 fills bits 0-7, n2 bits 8-15 and n1 bits 16-23, with the top byte 0.
    int val = (n3 << 0) | (n2 << 8) | (n1 << 16);
    return val;
  }

  /**
   * Rounds to the nearest multiple of 4 with ties going up: 401 gives 400 and 402 gives 404.
   */
  private static int roundUpToMultiple4(int value) {
    return (value + 2) & ~3;
  }
}
