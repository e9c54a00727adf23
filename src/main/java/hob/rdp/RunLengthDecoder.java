/*
 * Decodes a bitmap made of separate planes (luma, orange chroma, green chroma and optional alpha)
 * into an interleaved byte buffer, with bpp bytes between neighbouring pixels. decodeChannel reads
 * a 24-byte header with each plane's byte count. It then decodes each plane with the run-length
 * helpers or, when the count equals the plane's raw size, with the literal copy helpers. If the
 * color loss level is nonzero, it finally applies an AlphaConverter filter. The public entry
 * points call decodeChannel and then convert the result through AlphaConverter.
 */
package hob.rdp;

import app.io.ByteReader;

public class RunLengthDecoder {

  /**
   * Two equal consecutive bytes start a run. The next byte gives the run length minus 2, or, if it
   * is 0xFF, a 32-bit little-endian length follows. The last 4 input bytes are always copied as
   * literals. For example, the input A A 3 writes A five times. Each literal is written one byte
   * behind the byte being looked at.
   */
  private static int decodeRuns(
      byte[] src, int read, int end, byte[] dest, int offset, int bpp) {
    final int start = read;
    final int end_1 = end - 4;
    byte color1, color2 = src[read++];
    while (read < end_1) {
      color1 = src[read++];
      if (color1 == color2) {
        if (read == end_1) break;
        final int len = src[read++] & 0xFF;
        final int run;
        if (len != 0xFF) run = len + 2;
        else {
          final int read0 = read;
          read += 4;
          if (read > end_1) throw new Error("invalid long run");
          run =
              (src[read0 + 0] & 0xFF)
                  | ((src[read0 + 1] & 0xFF) << 8)
                  | ((src[read0 + 2] & 0xFF) << 16)
                  | ((src[read0 + 3] & 0xFF) << 24);
        }
        // A run may fill only the bpp-strided positions left in dest; for example dest length 16,
        // offset 2 and bpp 4 allow (14 + 3) / 4 = 4 positions: 2, 6, 10 and 14.
        if (run < 0 || run > (dest.length - offset + bpp - 1) / bpp)
          throw new Error("invalid run length");
        final int end0 = offset + run * bpp;
        while (offset < end0) {
          dest[offset] = color1;
          offset += bpp;
        }
        color2 = src[read++];
      } else {
        dest[offset] = color2;
        offset += bpp;
        color2 = color1;
      }
    }
    dest[offset] = color2;
    offset += bpp;
    while (read < end) {
      dest[offset] = src[read++];
      offset += bpp;
    }
    return end;
  }

  /**
   * Works like decodeRuns, but ix counts the column within a padded row of wStep values, so
   * padding columns are decoded and dropped.
   */
  private static int decodeRunsSkip(
      byte[] src, int read, int end, byte[] dest, int offset, int bpp, int w, int wStep) {
    if (w == wStep) {
      return decodeRuns(src, read, end, dest, offset, bpp);
    }

    // Only the first w of every wStep decoded values are written out
    final int end_1 = end - 4;
    byte color1, color2 = src[read++];
    int ix = 0;
    while (read < end_1) {
      color1 = src[read++];
      if (color1 == color2) {
        if (read == end_1) break;
        int run = src[read++] & 0xFF;
        if (run != 0xFF) run += 2;
        else {
          final int read0 = read;
          read += 4;
          if (read > end_1) throw new Error("invalid long run");
          run =
              (src[read0 + 0] & 0xFF)
                  | ((src[read0 + 1] & 0xFF) << 8)
                  | ((src[read0 + 2] & 0xFF) << 16)
                  | ((src[read0 + 3] & 0xFF) << 24);
        }
        if (run < 0) throw new Error("invalid run length");
        while (--run >= 0) {
          if (ix++ < w) {
            if (offset >= dest.length) throw new Error("invalid run length");
            dest[offset] = color1;
            offset += bpp;
          }
          if (ix == wStep) ix = 0;
        }
        color2 = src[read++];
      } else {
        if (ix++ < w) {
          dest[offset] = color2;
          offset += bpp;
        }
        if (ix == wStep) ix = 0;
        color2 = color1;
      }
    }
    if (ix++ < w) {
      dest[offset] = color2;
      offset += bpp;
    }
    if (ix == wStep) ix = 0;
    while (read < end) {
      if (ix++ < w) {
        dest[offset] = src[read];
        offset += bpp;
      }
      if (ix == wStep) ix = 0;
      read++;
    }
    return end;
  }

  private static int copyLiteral(byte[] s, int r, int end, byte[] dest, int offset, int bpp) {
    while (r < end) {
      dest[offset] = s[r++];
      offset += bpp;
    }
    return end;
  }

  /**
   * Copies the first w of every wStep source bytes and skips the rest; for example w 5 and wStep 8
   * copy 5 bytes and skip 3.
   */
  private static int copyLiteralSkip(
      byte[] s, int r, int end, byte[] dest, int offset, int bpp, int w, int wStep) {
    if (w == wStep) {
      return copyLiteral(s, r, end, dest, offset, bpp);
    }
    while (r < end) {
      int ix = 0;
      while (ix++ < w) {
        dest[offset] = s[r++];
        offset += bpp;
      }
      r += wStep - w;
    }
    return end;
  }

  private static int decodeChannel(
      byte[] p, int m, int end, byte[] dest, int offset, int w, int h, int bpp, boolean cllr) {
    // NSCodec header: four plane byte counts, color loss level, chroma subsampling flag, reserved
    final int LumaPlaneByteCount = ByteReader.readInt32LE(p, m, end);
    m += 4;
    final int OrangeChromaPlaneByteCount = ByteReader.readInt32LE(p, m, end);
    m += 4;
    final int GreenChromaPlaneByteCount = ByteReader.readInt32LE(p, m, end);
    m += 4;
    final int AlphaPlaneByteCount = ByteReader.readInt32LE(p, m, end);
    m += 4;
    final int ColorLossLevel = p[m++] & 0xFF;
    boolean ChromaSubsamplingLevel = p[m] != 0;
    // Skips the subsampling byte and two reserved bytes, which makes the header 24 bytes.
    m += 3;
    // The returned flags are 0x08 for subsampled chroma and 0x20 when there is no alpha plane.
    int flags = 0;
    if (ChromaSubsamplingLevel) flags |= 0x08;
    if (AlphaPlaneByteCount == 0) flags |= 0x20;

    if (m + LumaPlaneByteCount + OrangeChromaPlaneByteCount + GreenChromaPlaneByteCount
        + AlphaPlaneByteCount
        > end) throw new Error("bad NSCodec header");

    // With subsampling, luma rows are padded to a multiple of 8 and the height to an even number,
    // and each chroma plane is half of both; for example w 13 and h 5 give luma width 16, chroma 8
    // by 3, and 7 chroma columns actually kept.
    final int LumaWidthField = ChromaSubsamplingLevel ? (w + 7) & ~7 : w;
    final int LumaHeightField = ChromaSubsamplingLevel ? (h + 1) & ~1 : h;
    final int ChromaWidthField = ChromaSubsamplingLevel ? LumaWidthField >> 1 : w;
    final int ChromaHeightField = ChromaSubsamplingLevel ? LumaHeightField >> 1 : h;
    final int LumaCount = LumaWidthField * h;
    final int OrangeChromaCount = ChromaWidthField * ChromaHeightField;
    final int GreenChromaCount = ChromaWidthField * ChromaHeightField;
    final int AlphaCount = w * h;
    final int TotalCount = w * h * bpp;

    // Subsampled chroma planes are placed at the end of the output buffer
    int orangeStart = offset + 1;
    final int ChromaWidth = ChromaSubsamplingLevel ? (w + 1) >> 1 : w;
    if (ChromaSubsamplingLevel)
      orangeStart = offset + TotalCount - ChromaWidth * ChromaHeightField * bpp + 1;
    int greenStart = offset;
    if (ChromaSubsamplingLevel)
      greenStart = offset + TotalCount - ChromaWidth * ChromaHeightField * bpp;

    // A plane is taken as raw when its byte count equals its expected size; otherwise it is
    // run-length coded.
    if (LumaPlaneByteCount != LumaCount)
      m = decodeRunsSkip(p, m, m + LumaPlaneByteCount, dest, offset + 2, bpp, w, LumaWidthField);
    else m = copyLiteralSkip(p, m, m + LumaPlaneByteCount, dest, offset + 2, bpp, w, LumaWidthField);
    if (OrangeChromaPlaneByteCount != OrangeChromaCount)
      m =
          decodeRunsSkip(
              p,
              m,
              m + OrangeChromaPlaneByteCount,
              dest,
              orangeStart,
              bpp,
              ChromaWidth,
              ChromaWidthField);
    else
      m =
          copyLiteralSkip(
              p,
              m,
              m + OrangeChromaPlaneByteCount,
              dest,
              orangeStart,
              bpp,
              ChromaWidth,
              ChromaWidthField);

    if (GreenChromaPlaneByteCount != GreenChromaCount)
      m = decodeRunsSkip(p, m, m + GreenChromaPlaneByteCount, dest, greenStart, bpp, ChromaWidth,
          ChromaWidthField);
    else
      m = copyLiteralSkip(p, m, m + GreenChromaPlaneByteCount, dest, greenStart, bpp, ChromaWidth,
          ChromaWidthField);
    // When cllr is false, the alpha bytes are skipped so that the end check still matches.
    if (AlphaPlaneByteCount != 0 && cllr == false) m += AlphaPlaneByteCount;
    else if (AlphaPlaneByteCount != 0)
      if (AlphaPlaneByteCount != AlphaCount)
        m = decodeRuns(p, m, m + AlphaPlaneByteCount, dest, offset + 3, bpp);
      else m = copyLiteral(p, m, m + AlphaPlaneByteCount, dest, offset + 3, bpp);

    // Every plane must consume exactly the input up to end.
    if (m != end) {
      throw new Error("RLE decompress of bitmap failed");
    }

    if (ColorLossLevel != 0) {
      if (ChromaSubsamplingLevel == false)
        AlphaConverter.applyDeltaFilter(
            dest, offset, offset + AlphaCount * bpp, w * bpp, bpp, ColorLossLevel);
      else
        AlphaConverter.applyChromaFilter(
            dest, offset, w * bpp, ColorLossLevel, orangeStart - 1, h, bpp, false);
    }

    return flags;
  }

  public static void decodeInto(
      byte[] p, int m, int end, int len, byte[] dest, int offset, int bpp, int w, int h) {
    final int flags = decodeChannel(p, m, end, dest, offset, w, h, bpp, false);
    if ((flags & 0x20) != 0 && (flags & 7) != 0) AlphaConverter.swapRedBlue(dest, offset, w, h, bpp);
  }

  public static byte[] decodeBitmap(
      byte[] p,
      int m,
      int end,
      int len,
      int[] mem,
      int off,
      int pixelCount,
      int w,
      int h,
      boolean cllr,
      byte[] dest) {
    final byte[] buf;
    final int size = w * h * 4;
    // A caller-supplied buffer is reused when it holds w * h * 4 bytes; the returned buffer can be
    // passed back in on the next call.
    if (dest != null && dest.length >= size) buf = dest;
    else buf = new byte[size];
    final int flags = decodeChannel(p, m, end, buf, 0, w, h, 4, cllr);
    AlphaConverter.toArgbPixels(flags, cllr, buf, w, h, mem, off, w, h, false);
    return buf;
  }

  public static byte[] decodeBitmapOffset(
      byte[] p,
      int m,
      int end,
      int len,
      int w,
      int h,
      boolean cllr,
      byte[] dest,
      int[] mem,
      int str,
      int strMax) {
    final byte[] buf;
    final int size = w * h * 4;
    if (dest != null && dest.length >= size) buf = dest;
    else buf = new byte[size];
    final int flags = decodeChannel(p, m, end, buf, 0, w, h, 4, cllr);
    // Unlike decodeBitmap, the pixels are written from index 0 of mem using str and strMax, with
    // the final flag true.
    AlphaConverter.toArgbPixels(flags, cllr, buf, w, h, mem, 0, str, strMax, true);
    return buf;
  }
}
