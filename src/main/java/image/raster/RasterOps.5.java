package image.raster;

/**
 * Bulk pixel operations on raw byte pixel arrays holding three bytes per
 * pixel, addressed by x,y coordinates and strides given in pixels.
 */
public final class RasterOps
{

	/**
	 * Combines a destination rectangle with a source tile that is repeated
	 * across it, using a binary raster operation code. The tile is entered at
	 * (tileX,tileY) for the first column and row and wraps to its left and top
	 * edges afterwards.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array holding the tile
	 * @param srcX
	 *            the tile's X in the source
	 * @param srcY
	 *            the tile's Y in the source
	 * @param tileW
	 *            the tile width
	 * @param tileH
	 *            the tile height
	 * @param srcStride
	 *            the source pixel stride
	 * @param rop
	 *            the binary raster operation code
	 * @param tileX
	 *            the X inside the tile where the first column starts
	 * @param tileY
	 *            the Y inside the tile where the first row starts
	 */
	public static void copyTiled(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int tileW, final int tileH, final int srcStride, final int rop, final int tileX, final int tileY) {
		int remainder = height;
		int d = dstStride*3;
		int s = srcStride*3;
		int remF = width*3;	// row length in bytes
		int dstSkip = d - remF;
		int dstP = (dstY*d) + dstX*3;
		int srcTop = (srcY*s) + srcX*3;
		int srcRow = srcTop + (tileY*s);
		int remPF = tileW*3;
		int tileXB = tileX*3;
		// The first span of each row runs from tileX to the tile's right edge, and later spans
		// cover the whole tile width. For example, with tileW=4 and tileX=1, remPF=12, tileXB=3
		// and firstSpan=9 bytes.
		int firstSpan = remPF - tileXB;
		// The first band of rows runs from tileY to the tile's bottom. Every later band is tileH
		// rows high.
		int remPV = tileH - tileY;

		switch (rop) {
		case 1:
			// dst=~(src | dst)
			while (remainder > 0) {
				int they = remPV;
				// The band is clamped to the rows still left, so the last band can be shorter than
				// the tile.
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						// The span is cut at the row end. The cut stays pixel-aligned because remF
						// and every span are multiples of three.
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							dst[dstP] =    (byte)~(dst[dstP] | src[srcP]);
							dstP++;
							srcP++;
							dst[dstP] =    (byte)~(dst[dstP] | src[srcP]);
							dstP++;
							srcP++;
							dst[dstP] =    (byte)~(dst[dstP] | src[srcP]);
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					// srcP was reset to srcLine by the wrap step, so this moves exactly one source
					// row down from the row just used.
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		case 2:
			// dst=~src & dst
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							dst[dstP] = (byte)((~src[srcP] & dst[dstP]));
							dstP++;
							srcP++;
							dst[dstP] =    (byte)((~src[srcP] & dst[dstP]));
							dstP++;
							srcP++;
							dst[dstP] =    (byte)((~src[srcP] & dst[dstP]));
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		case 3:
			// dst=~src
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							dst[dstP] =    (byte)~src[srcP];
							dstP++;
							srcP++;
							dst[dstP] =    (byte)~src[srcP];
							dstP++;
							srcP++;
							dst[dstP] =    (byte)~src[srcP];
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		case 6:
			// dst=src ^ dst
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							dst[dstP] ^= src[srcP];
							dstP++;
							srcP++;
							dst[dstP] ^= src[srcP];
							dstP++;
							srcP++;
							dst[dstP] ^= src[srcP];
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		case 10:
			// dst=dst
			break;
		case 12:
			// dst=src
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							dst[dstP] =    src[srcP];
							dstP++;
							srcP++;
							dst[dstP] =    src[srcP];
							dstP++;
							srcP++;
							dst[dstP] =    src[srcP];
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		default:
			while (remainder > 0) {
				int they = remPV;
				if (they > remainder) they = remainder;
				remainder -= they;
				while (--they >= 0) {
					int lineEnd = dstP + remF;
					int span = firstSpan;
					int srcLine = srcRow;
					int srcP = srcRow + tileXB;
					while (dstP < lineEnd) {
						int spanEnd = dstP + span;
						if (spanEnd > lineEnd) spanEnd = lineEnd;
						while (dstP < spanEnd) {
							// Any other code is handed to binaryRop one byte at a time. The result
							// is truncated to a byte.
							dst[dstP] =    (byte)binaryRop(rop, dst[dstP], src[srcP]);
							dstP++;
							srcP++;
							dst[dstP] =    (byte)binaryRop(rop, dst[dstP], src[srcP]);
							dstP++;
							srcP++;
							dst[dstP] =    (byte)binaryRop(rop, dst[dstP], src[srcP]);
							dstP++;
							srcP++;
						}
						// wrap to the tile's left edge
						srcP = srcLine;
						span = remPF;
					}
					// move to next step
					dstP += dstSkip;
					srcRow = srcP + s;
				}
				// wrap to the tile's top row
				srcRow = srcTop;
				remPV = tileH;
			}
			break;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Keyed tiled blit: repeats a source tile across the destination rectangle
	 * and copies every source pixel that does not equal the key pixel
	 * (keyMask &amp; keyValue).
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array holding the tile
	 * @param srcX
	 *            the tile's X in the source
	 * @param srcY
	 *            the tile's Y in the source
	 * @param tileW
	 *            the tile width
	 * @param tileH
	 *            the tile height
	 * @param srcStride
	 *            the source pixel stride
	 * @param keyMask
	 *            the key pixel mask
	 * @param keyValue
	 *            the key pixel value
	 * @param tileX
	 *            the X inside the tile where the first column starts
	 * @param tileY
	 *            the Y inside the tile where the first row starts
	 */
	public static void blitKeyed(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int tileW, final int tileH, final int srcStride, final int keyMask, final int keyValue, final int tileX, final int tileY) {
		int remainder = height;
		int d = dstStride*3;
		int s = srcStride*3;
		int remF = width*3;	// row length in bytes
		int dstSkip = d - remF;
		int dstP = (dstY*d) + dstX*3;
		int srcTop = (srcY*s) + srcX*3;
		int srcRow = srcTop + (tileY*s);
		int remPF = tileW*3;
		int tileXB = tileX*3;
		int firstSpan = remPF - tileXB;
		int remPV = tileH - tileY;
		// The key is packed with its low byte as the first byte of a pixel. For example, a key of
		// 0x00FF8040 gives key0=0x40, key1=0x80 and key2=0xFF. Bits above 24 are ignored.
		int key = keyMask&keyValue;
		final byte key0 = (byte)key;
		final byte key1 = (byte)(key >>> 8);
		final byte key2 = (byte)(key >>> 16);

		while (remainder > 0) {
			int they = remPV;
			if (they > remainder) they = remainder;
			remainder -= they;
			while (--they >= 0) {
				int lineEnd = dstP + remF;
				int span = firstSpan;
				int srcLine = srcRow;
				int srcP = srcRow + tileXB;
				while (dstP < lineEnd) {
					int spanEnd = dstP + span;
					if (spanEnd > lineEnd) spanEnd = lineEnd;
					for (; dstP < spanEnd; dstP += 3) {
						byte o0 = src[srcP++];
						byte o1 = src[srcP++];
						byte o2 = src[srcP++];
						// A pixel is skipped only when all three bytes match the key. In that case
						// the destination pixel keeps its old value.
						if (o0 != key0 || o1 != key1 || o2 != key2) {
							dst[dstP] = o0;
							dst[dstP+1] = o1;
							dst[dstP+2] = o2;
						}
					}
					// wrap to the tile's left edge
					srcP = srcLine;
					span = remPF;
				}
				// move to next step
				dstP += dstSkip;
				srcRow = srcP + s;
			}
			// wrap to the tile's top row
			srcRow = srcTop;
			remPV = tileH;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Ternary raster operation between destination, source and pattern. When
	 * the destination starts before the source the rows are walked forwards,
	 * otherwise backwards from the last byte, so that overlapping regions of
	 * one array are handled.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array
	 * @param srcX
	 *            the source X
	 * @param srcY
	 *            the source Y
	 * @param srcStride
	 *            the source pixel stride
	 * @param ptrn
	 *            the pattern pixel array
	 * @param tileX
	 *            the pattern X
	 * @param tileY
	 *            the pattern Y
	 * @param tileStride
	 *            the pattern pixel stride
	 * @param rop
	 *            the ternary raster operation code
	 */
	public static void blitTernaryRop(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int srcStride, final byte[] ptrn, final int tileX, final int tileY, final int tileStride, final int rop) {
		int remainder = height;
		int d = dstStride*3;
		int s = srcStride*3;
		int p = tileStride*3;
		int remF = width*3;	// row length in bytes
		int dSkip = d - remF;
		int sSkip = s - remF;
		int pSkip = p - remF;
		int dstP, srcP, ptrnP;
		boolean forward;

		// The walk is backwards when the destination starts at or after the source in row-major
		// order. It is forwards only when the destination lies strictly before the source. This
		// lets a copy inside one array read each byte before it is overwritten.
		if (dstY >= srcY && (dstY != srcY || dstX >= srcX)) {
			// start behind the last byte of the last row
			dstP =  ((dstY+(height-1))*d)+dstX*3+remF;
			srcP =  ((srcY+(height-1))*s)+srcX*3+remF;
			ptrnP = ((tileY+(height-1))*p)+tileX*3+remF;
			forward = false;
		}
		else {
			dstP =  (dstY*d)+dstX*3;
			srcP =  (srcY*s)+srcX*3;
			ptrnP = (tileY*p)+tileX*3;
			forward = true;
		}
		switch (rop) {
		case 108:
			// dst=(dst & ptrn) ^ src
			if (forward) {
				while (--remainder >= 0) {
					int tmp = dstP + remF;
					while (dstP < tmp) {
						dst[dstP] =    (byte)((dst[dstP]  & ptrn[ptrnP]) ^ src[srcP]);
						dstP++;
						srcP++;
						ptrnP++;
						dst[dstP] =    (byte)((dst[dstP]  & ptrn[ptrnP]) ^ src[srcP]);
						dstP++;
						srcP++;
						ptrnP++;
						dst[dstP] =    (byte)((dst[dstP]  & ptrn[ptrnP]) ^ src[srcP]);
						dstP++;
						srcP++;
						ptrnP++;
					}
					// move to next step
					dstP+=dSkip;
					srcP+=sSkip;
					ptrnP+=pSkip;
				}
				break;
			}
			while (--remainder >= 0) {
				int tmp = dstP - remF;
				while (dstP > tmp) {
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP]=    (byte)((dst[dstP] & ptrn[ptrnP]) ^ src[srcP]);
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP] =    (byte)((dst[dstP] & ptrn[ptrnP]) ^ src[srcP]);
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP] =    (byte)((dst[dstP] & ptrn[ptrnP]) ^ src[srcP]);
				}
				// Stepping back by the skip moves from the start of this row to one past the end
				// of the previous row. In the example above, 120-18=102, which is 90+12.
				dstP-=dSkip;
				srcP-=sSkip;
				ptrnP-=pSkip;
			}
			break;
		default:
			if (forward) {
				while (--remainder >= 0) {
					int tmp = dstP + remF;
					while (dstP < tmp) {
						// compose whole pixels
						int value = ternaryRop(-1, dst[dstP]&0xff | (dst[dstP+1]&0xff)<<8 | dst[dstP+2]<<16,
								src[srcP]&0xff | (src[srcP+1]&0xff)<<8 | src[srcP+2]<<16,
								ptrn[ptrnP]&0xff | (ptrn[ptrnP+1]&0xff)<<8 | ptrn[ptrnP+2]<<16);
						// Only the low 24 bits of the result are stored, low byte first.
						dst[dstP] = (byte)value;
						dstP++;
						dst[dstP] = (byte)(value>>8);
						dstP++;
						dst[dstP] = (byte)(value>>16);
						dstP++;
						srcP+=3;
						ptrnP+=3;
					}
					// move to next step
					dstP+=dSkip;
					srcP+=sSkip;
					ptrnP+=pSkip;
				}
				break;
			}
			while (--remainder >= 0) {
				int tmp = dstP - remF;
				while (dstP > tmp) {
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP]= (byte)ternaryRop(rop, dst[dstP], src[srcP], ptrn[ptrnP]);
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP] = (byte)ternaryRop(rop, dst[dstP], src[srcP], ptrn[ptrnP]);
					dstP--;
					srcP--;
					ptrnP--;
					dst[dstP] = (byte)ternaryRop(rop, dst[dstP], src[srcP], ptrn[ptrnP]);
				}
				dstP-=dSkip;
				srcP-=sSkip;
				ptrnP-=pSkip;
			}
			break;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Keyed blit that copies every source pixel that does not equal the key
	 * pixel (keyMask &amp; keyValue). When the destination starts before the
	 * source the rows are walked forwards, otherwise backwards, so that
	 * overlapping regions of one array are handled.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array
	 * @param srcX
	 *            the source X
	 * @param srcY
	 *            the source Y
	 * @param srcStride
	 *            the source pixel stride
	 * @param keyMask
	 *            the key pixel mask
	 * @param keyValue
	 *            the key pixel value
	 */
	public static void blitKeyedReversed(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int srcStride, final int keyMask, final int keyValue) {

		int remainder = height;
		int d = dstStride*3;
		int s = srcStride*3;
		int remF = width*3;	// row length in bytes
		int dSkip = d - remF;
		int sSkip = s - remF;
		int key = keyMask&keyValue;
		final byte key0  = (byte)key;
		final byte key1  = (byte)(key >>> 8);
		final byte key2  = (byte)(key >>> 16);

		if (dstY >= srcY && (dstY != srcY || dstX >= srcX)) {
			// start behind the last byte of the last row
			int dstP =  ((dstY+(height-1))*d)+dstX*3+remF;
			int srcP =  ((srcY+(height-1))*s)+srcX*3+remF;
			while (--remainder >= 0) {
				int tmp = dstP - remF;
				while (dstP > tmp) {
					// The destination pointer moves to the pixel's first byte. The source is read
					// from its last byte down, so o2 is fetched first.
					dstP -= 3;
					srcP--;
					byte o2 = src[srcP];
					srcP--;
					byte o1 = src[srcP];
					srcP--;
					byte o0 = src[srcP];
					// A matching pixel skips the write but has already moved both pointers back,
					// so the rows stay in step.
					if (o0 == key0 && o1 == key1 && o2 == key2) {
						continue;
					}
					dst[dstP] = o0;
					dst[dstP+1] = o1;
					dst[dstP+2] = o2;
				}
				// Subtracting the skip lands one past the end of the previous row's span, ready
				// for the next backward walk.
				dstP-=dSkip;
				srcP-=sSkip;
			}
			return;
		}
		int dstP =  (dstY*d)+dstX*3;
		int srcP =  (srcY*s)+srcX*3;
		while (--remainder >= 0) {
			int dstPF = dstP + remF;
			for (; dstP < dstPF; dstP += 3) {
				byte o0 = src[srcP++];
				byte o1 = src[srcP++];
				byte o2 = src[srcP++];
				if (o0 != key0 || o1 != key1 || o2 != key2) {
					dst[dstP] = o0;
					dst[dstP+1] = o1;
					dst[dstP+2] = o2;
				}
			}
			// move to next step
			dstP+=dSkip;
			srcP+=sSkip;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Copies a source rectangle rotated by (wrapX,wrapY): source column wrapX
	 * and row wrapY land at the destination's top-left corner, and the columns
	 * and rows before them wrap around to the right and bottom.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array
	 * @param srcX
	 *            the source X
	 * @param srcY
	 *            the source Y
	 * @param srcStride
	 *            the source pixel stride
	 * @param wrapX
	 *            the source column shown first
	 * @param wrapY
	 *            the source row shown first
	 */
	public static void copyWrapped(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int srcStride, final int wrapX, final int wrapY) {
		int stride=dstStride*3;
		int srcS=srcStride*3;
		int remF=width*3;
		int wrapXB=wrapX*3;
		int dstXB=dstX*3;
		int srcXB=srcX*3;
		// The first pass copies the columns from wrapX to the right edge into the destination's
		// left part. For example, with width=5 and wrapX=2, it copies 9 bytes from source columns
		// 2..4 into destination columns 0..2.
		int length=remF-wrapXB;
		int offset=0;
		int srcOffset=wrapXB;
		while (true) {
			int k=wrapY;
			int d=dstY*stride+dstXB+offset;
			int source=(srcY+wrapY)*srcS+srcXB+srcOffset;
			// Rows from wrapY to height-1 fill the top height-wrapY destination rows. The
			// destination row d keeps running into the wrapped rows below.
			while (k < height) {
				System.arraycopy(src, source, dst, d, length);
				k++;
				d+=stride;
				source+=srcS;
			}
			// the rows above wrapY follow at the bottom
			if (wrapY > 0) {
				int j=0;
				int wrapSource=srcY*srcS+srcXB+srcOffset;
				while (j < wrapY) {
					System.arraycopy(src, wrapSource, dst, d, length);
					j++;
					d+=stride;
					wrapSource+=srcS;
				}
			}
			// A second pass runs only when wrapX is non-zero. With wrapX=0 the first pass has
			// already copied whole rows.
			if (srcOffset == 0) {
				return;
			}
			// second pass: the columns left of wrapX follow on the right
			offset=length;
			length=wrapXB;
			srcOffset=0;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Fills the destination rectangle with a source tile. One tile is copied
	 * first, then widened by doubling copies inside the destination, and the
	 * filled band is repeated downwards.
	 *
	 * @param dst
	 *            the destination pixel array
	 * @param dstX
	 *            the destination X
	 * @param dstY
	 *            the destination Y
	 * @param width
	 *            the rectangle width
	 * @param height
	 *            the rectangle height
	 * @param dstStride
	 *            the destination pixel stride
	 * @param src
	 *            the source pixel array holding the tile
	 * @param srcX
	 *            the tile's X in the source
	 * @param srcY
	 *            the tile's Y in the source
	 * @param tileW
	 *            the tile width
	 * @param tileH
	 *            the tile height
	 * @param srcStride
	 *            the source pixel stride
	 */
	public static void tileFill(final byte[] dst, final int dstX, final int dstY, final int width, final int height, final int dstStride, final byte[] src, final int srcX, final int srcY, final int tileW, int tileH, final int srcStride) {

		int stride=dstStride*3;
		int srcS=srcStride*3;
		int remainder=width*3;
		int remF=tileW*3;
		int dest=dstY*stride+dstX*3;
		int source=srcY*srcS+srcX*3;
		// Only up to one tile's height is copied from the source. Further rows come from the band
		// repeat below.
		int h=height <= tileH ? height : tileH;
		int h2=h;
		int s=source;
		int d=dest;
		// The first copy is one tile wide, or the whole rectangle width if that is narrower.
		int span=remainder <= remF ? remainder : remF;
		while (--h2 >= 0) {
			System.arraycopy(src, s, dst, d, span);
			s+=srcS;
			d+=stride;
		}
		// widen the band by copying what is already filled
		int filled=span;
		// Each step copies from the band's left edge a run no longer than what is already filled,
		// so the copied range never reads unfilled bytes. For example, with width=10 and tileW=3,
		// filled goes 9→18→30 bytes, using spans of 9, 9 and 12.
		while (filled < remainder) {
			if (filled+span > remainder)
				span=remainder-filled;
			int y=dest;
			int x=dest+filled;
			int j=h;
			while (--j >= 0) {
				System.arraycopy(dst, y, dst, x, span);
				x+=stride;
				y+=stride;
			}
			filled+=span;
			// Doubling the span makes the band width grow geometrically. The span is clamped above
			// whenever it would pass the row end.
			span<<=1;
		}
		// repeat the band downwards
		if (height > tileH) {
			// Each of the tileH band rows is copied to every row a multiple of tileH below it, up
			// to height. tileH is used as the loop counter, so it is consumed here.
			int sizeY=stride*tileH;
			int row=dest;
			// end is the byte offset of the row just below the rectangle. A copy starting there or
			// later is not made.
			int end=height*stride+dest;
			while (--tileH >= 0) {
				for (int to=row+sizeY; to < end; to+=sizeY) {
					System.arraycopy(dst, row, dst, to, remainder);
				}
				row+=stride;
			}
			return;
		}
	}

}
