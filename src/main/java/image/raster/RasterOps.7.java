package image.raster;

/**
 * Run-based and rectangular rop, copy and fill operations over pixel buffers: rows of
 * 24-bit RGB byte triples for the run-mask operations, 16-bit pixels for the rectangular
 * ones.
 */
public final class RasterOps
{
	///////////////////////////////////////////////////////////////////////////
	// Run-mask operations.

	/**
	 * rop the given color into the 24-bit RGB rows yxlo..yxhi of dstRng, over the spans
	 * given by the run edges of each row. runs holds, per row, an edge count followed by
	 * up to lox edges (x in the high 16 bits, flags in the low bits); rows are lox + 1
	 * ints apart. mode 2 fills wherever the winding count of the edges is nonzero, any
	 * other mode pairs the edges up. Spans are clipped to [xlo, xhi].
	 */
	public static void applyRunMask(int[] runs, int yxlo, int yxhi, int lox, int xlo, int xhi,
		byte[] dstRng, int dstXBorder, int color, int rop, int mode, int yOff)
	{
		// Only green and blue are split out here; red is the low byte of color, so the copy cases
		// take (byte)color and the xor cases xor the whole int, which keeps just its low 8 bits
		// when stored to a byte.
		byte colorG = (byte)(color >> 8);
		byte colorB = (byte)(color >> 16);
		int yx = 0;
		int max = lox + 1;
		// One row holds at most lox edges; a row whose count exceeds lox throws before any of them
		// is copied into trap.
		int[] trap = new int[lox];
		boolean alignedRuns = mode == 2;
		// dst is a pixel index, not a byte index; every span offset below is multiplied by 3
		// because each pixel is an R, G, B byte triple.
		int dst = yxlo * dstXBorder;

		while (yxlo <= yxhi)
		{
			// A row with count 0 sorts nothing and draws nothing, but still advances to the next
			// row.
			int count = runs[yx];
			if (count > lox)
				throw new Error();
			int e = yx + 1;
			int ylim = e + count;

			// insertion-sort the run edges of this row.
			int i, j, x, u;
			// count is reused as the number of edges already sorted into trap. Whole ints are
			// compared, so edges at the same x order by their flag bits.
			for (count = 0; e < ylim; e++)
			{
				x = runs[e];
				for (i = 0;; i++)
				{
					if (i >= count)
					{
						trap[count++] = x;
						break;
					}
					if (x < trap[i])
					{
						// bump up the tail.
						for (j = count; j > i; --j)
							trap[j] = trap[j - 1];
						trap[i++] = x;
						++count;
						break;
					}
				}
			}

			if (!alignedRuns)
			{
				// pair up the edges, skipping those flagged 2.
				run_loop:
				for (i = 0; i < count; )
				{
					do
					{
						x = trap[i++];
						// A lone unflagged edge left at the end of the row has no partner and
						// draws nothing.
						if (i >= count)
							break run_loop;
					} while ((x & 2) != 0);

					do
					{
						// An unflagged left edge must have an unflagged right edge after it, or
						// the row is malformed and an Error is thrown.
						if (i >= count)
							throw new Error();
						u = trap[i++];
					} while ((u & 2) != 0);

					// The arithmetic shift drops the flag bits, so 0x00050006 gives x = 5.
					int lftx = x >> 16;
					if (lftx < xlo)
						lftx = xlo;

					int rgtx = u >> 16;
					// rgtx is exclusive, so clipping to xhi + 1 keeps pixel xhi inside the span.
					if (rgtx > xhi)
						rgtx = xhi + 1;

					// Spans emptied by clipping, or given with the right edge at or before the
					// left edge, are skipped.
					if (lftx < rgtx)
					{
						int d = (dst + lftx) * 3;
						int dlim = (dst + rgtx) * 3;
						switch (rop)
						{
							case 12: // copy
								byte colorR = (byte)color;
								for (; d < dlim; d++)
								{
									dstRng[d] = colorR;
									d++;	// g
									dstRng[d] = colorG;
									d++;	// b
									dstRng[d] = colorB;
								}
								break;
							case 6: // xor
								for (; d < dlim; d++)
								{
									dstRng[d] ^= color;
									d++;	// g
									dstRng[d] ^= colorG;
									d++;	// b
									dstRng[d] ^= colorB;
								}
								break;
							default:
								for (; d < dlim; d++)
								{
									// Blue is sign-extended without a mask, so bits above 23 of
									// the packed destination value copy bit 7 of blue; only the
									// low 24 bits of the result are written back.
									int dRop = binaryRop(rop,
										(dstRng[d] & 0xFF) | (((int)dstRng[d + 1] & 0xFF) << 8) | ((int)dstRng[d + 2] << 16),
										color);
									dstRng[d] = (byte)dRop;
									d++; // g
									dstRng[d] = (byte)(dRop >> 8);
									d++; // b
									dstRng[d] = (byte)(dRop >> 16);
								}
								break;
						}
					}
				}
			} else // alignedRuns
			{
				int qFill = 0;
				int qLast = 0;
				for (i = 0; i < count; )
				{
					// Flag-2 edges are skipped before the count changes or qLast is set, so they
					// split no span.
					x = trap[i++];
					int rgtx = x >> 16;
					if ((x & 2) != 0)
						continue;
					// Each span runs from the previous counted edge to this one and is drawn only
					// while the winding count is nonzero; at the first edge of a row the count is
					// 0, so nothing is drawn before it.
					if (qFill != 0)
					{
						int lftx = qLast;
						if (lftx < xlo)
							lftx = xlo;

						if (rgtx > xhi)
							rgtx = xhi + 1;

						if (lftx < rgtx)
						{
							int d = (dst + lftx) * 3;
							int dlim = (dst + rgtx) * 3;
							switch (rop)
							{
								case 12: // copy
									byte colorR = (byte)color;
									for (; d < dlim; d++)
									{
										dstRng[d] = colorR;
										d++;	// g
										dstRng[d] = colorG;
										d++;	// b
										dstRng[d] = colorB;
									}
									break;
								case 6: // xor
									for (; d < dlim; d++)
									{
										dstRng[d] ^= color;
										d++;	// g
										dstRng[d] ^= colorG;
										d++;	// b
										dstRng[d] ^= colorB;
									}
									break;
								default:
									for (; d < dlim; d++)
									{
										int dRop = binaryRop(rop,
											(dstRng[d] & 0xFF) | (((int)dstRng[d + 1] & 0xFF) << 8) | ((int)dstRng[d + 2] << 16),
											color);
										dstRng[d] = (byte)dRop;
										d++; // g
										dstRng[d] = (byte)(dRop >> 8);
										d++; // b
										dstRng[d] = (byte)(dRop >> 16);
									}
									break;
							}
						}
					}
					// edges flagged 4 raise the winding count, the others lower it
					if ((x & 4) != 0)
						++qFill;
					else
						--qFill;
					// qLast holds the right edge after clipping, so a later span can start from
					// xhi + 1; the lftx < rgtx test then drops it.
					qLast = rgtx;
				}
			}
			yxlo++;
			yx += max;
			dst += dstXBorder;
		}
	}

	/**
	 * blend the 24-bit RGB rows yxlo..yxhi of dstRng with the repeating source tile by
	 * rop, over the spans given by the run edges of each row. runs is laid out as for
	 * applyRunMask; mode 2 fills by winding count, any other mode pairs the edges up.
	 * The tile is srcXBorder pixels wide and srcYExt rows high, with its origin at
	 * (tileLox, tileLoy).
	 */
	public static void blendRunMask(int[] runs, int yxlo, int yxhi, int lox, int xlo, int xhi,
		byte[] dstRng, int dstXBorder, byte[] srcTile, int srcXBorder, int srcYExt, int tileLox,
		int tileLoy, int rop, int mode, int yOff)
	{
		int yx = 0;
		int max = lox + 1;
		int[] trap = new int[lox];
		boolean alignedRuns = mode == 2;
		int dst = yxlo * dstXBorder;
		// The tile row for the first destination row counts from tileLoy. The Java % keeps the
		// sign of its left operand, so yxlo must not be below tileLoy or src becomes negative.
		int src = (yxlo - tileLoy) % srcYExt * srcXBorder;
		// skip is one past the last tile row; src reaching it means the tile has run out of rows.
		int skip = srcXBorder * srcYExt;

		while (yxlo <= yxhi)
		{
			int count = runs[yx];
			if (count > lox)
				throw new Error();
			int e = yx + 1;
			int ylim = e + count;

			// insertion-sort the run edges of this row.
			int i, j, x, u;
			for (count = 0; e < ylim; e++)
			{
				x = runs[e];
				for (i = 0;; i++)
				{
					if (i >= count)
					{
						trap[count++] = x;
						break;
					}
					if (x < trap[i])
					{
						// bump up the tail.
						for (j = count; j > i; --j)
							trap[j] = trap[j - 1];
						trap[i++] = x;
						++count;
						break;
					}
				}
			}

			if (!alignedRuns)
			{
				// pair up the edges, skipping those flagged 2.
				run_loop:
				for (i = 0; i < count; )
				{
					do
					{
						x = trap[i++];
						if (i >= count)
							break run_loop;
					} while ((x & 2) != 0);

					do
					{
						if (i >= count)
							throw new Error();
						u = trap[i++];
					} while ((u & 2) != 0);

					int lftx = x >> 16;
					if (lftx < xlo)
						lftx = xlo;

					int rgtx = u >> 16;
					if (rgtx > xhi)
						rgtx = xhi + 1;

					if (lftx < rgtx)
					{
						int d = (dst + lftx) * 3;
						// A span reads the tile row from the column under lftx onward without
						// wrapping horizontally, so the tile must be wide enough to cover every
						// span.
						int s = (src + (lftx - tileLox)) * 3;
						int dlim = (dst + rgtx) * 3;
						switch (rop)
						{
							case 12: // copy
								while (d < dlim)
								{
									dstRng[d] = srcTile[s];
									d++;
									s++;
									dstRng[d] = srcTile[s];
									d++;
									s++;
									dstRng[d] = srcTile[s];
									d++;
									s++;
								}
								break;
							case 6: // xor
								while (d < dlim)
								{
									dstRng[d] ^= srcTile[s];
									d++;
									s++;
									dstRng[d] ^= srcTile[s];
									d++;
									s++;
									dstRng[d] ^= srcTile[s];
									d++;
									s++;
								}
								break;
							default:
								while (d < dlim)
								{
									int dRop = binaryRop(rop,
										(dstRng[d] & 0xFF) | (((int)dstRng[d + 1] & 0xFF) << 8) | ((int)dstRng[d + 2] << 16),
										(srcTile[s] & 0xFF) | (((int)srcTile[s + 1] & 0xFF) << 8) | ((int)srcTile[s + 2] << 16));
									dstRng[d] = (byte)dRop;
									d++; // g
									dstRng[d] = (byte)(dRop >> 8);
									d++; // b
									dstRng[d] = (byte)(dRop >> 16);
									// The packed read takes three bytes from both buffers, so d
									// and s each advance one whole pixel per step.
									d++;
									s++;
									s++;
									s++;
								}
								break;
						}
					}
				}
			} else // alignedRuns
			{
				int qFill = 0;
				int qLast = 0;
				for (i = 0; i < count; )
				{
					x = trap[i++];
					int rgtx = x >> 16;
					if ((x & 2) != 0)
						continue;

					if (qFill != 0)
					{
						int lftx = qLast;
						if (lftx < xlo)
							lftx = xlo;

						if (rgtx > xhi)
							rgtx = xhi + 1;

						if (lftx < rgtx)
						{
							int d = (dst + lftx) * 3;
							int s = (src + (lftx - tileLox)) * 3;
							int dlim = (dst + rgtx) * 3;
							switch (rop)
							{
								case 12: // copy
									while (d < dlim)
									{
										dstRng[d] = srcTile[s];
										d++;
										s++;
										dstRng[d] = srcTile[s];
										d++;
										s++;
										dstRng[d] = srcTile[s];
										d++;
										s++;
									}
									break;
								case 6: // xor
									while (d < dlim)
									{
										dstRng[d] ^= srcTile[s];
										d++;
										s++;
										dstRng[d] ^= srcTile[s];
										d++;
										s++;
										dstRng[d] ^= srcTile[s];
										d++;
										s++;
									}
									break;
								default:
									while (d < dlim)
									{
										int dRop = binaryRop(rop,
											(dstRng[d] & 0xFF) | (((int)dstRng[d + 1] & 0xFF) << 8) | ((int)dstRng[d + 2] << 16),
											(srcTile[s] & 0xFF) | (((int)srcTile[s + 1] & 0xFF) << 8) | ((int)srcTile[s + 2] << 16));
										dstRng[d] = (byte)dRop;
										d++; // g
										dstRng[d] = (byte)(dRop >> 8);
										d++; // b
										dstRng[d] = (byte)(dRop >> 16);
										d++;
										s++;
										s++;
										s++;
									}
									break;
							}
						}
					}
					// edges flagged 4 raise the winding count, the others lower it
					if ((x & 4) != 0)
						++qFill;
					else
						--qFill;
					qLast = rgtx;
				}
			}
			yxlo++;
			yx += max;
			dst += dstXBorder;
			src += srcXBorder;
			// wrap around to the first row of the tile
			if (src == skip)
				src = 0;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Rectangular operations.

	/**
	 * Fill the xlim entries of dst starting at xlo with the given pixel value.
	 */
	public static void fillRange(short[] dst, int xlo, int xlim, int pixel)
	{
		int x = xlo;
		// xlim is a count on entry and becomes the exclusive end index; xlim = 0 fills nothing.
		xlim += x;
		while (x < xlim)
			dst[x++] = (short)pixel;
	}

	/**
	 * Fill the rectangle [x, y, w, h] with the given pixel in the destination.
	 */
	public static void fillRect(short[] dst, int pixel, int x, int y, int w, int h, int xBorder)
	{
		int d = y * xBorder + x;
		// xskip steps from the end of one row to the start of the next, so with xBorder = 100 and
		// w = 10 the pointer jumps 90 entries.
		int xskip = xBorder - w;

		// h <= 0 runs no rows.
		for (--h; h >= 0; --h)
		{
			int xlim = d + w;
			while (d < xlim)
				dst[d++] = (short)pixel;
			d += xskip;
		}
	}

	/**
	 * Combine the w x h block of srcRng at (ox, oy) into dstRng at (dx, dy) by the given
	 * rop, walking backwards when the blocks may overlap.
	 */
	public static void blitRect(short[] dstRng, int dx, int dy, int w, int h, int dstXBorder,
		short[] srcRng, int ox, int oy, int oxBorder, int rop)
	{
		int yskip = h;
		int dstXSkip = dstXBorder - w;
		int srcXSkip = oxBorder - w;
		boolean rev;
		int d, s;
		// Copying forward is only correct when the destination lies before the source in raster
		// order. Otherwise both pointers start one past the last pixel of the bottom rows and move
		// backwards, so an overlapping source in the same array is read before it is overwritten.
		if (dy < oy || (oy == dy && dx < ox))
		{
			rev = false;
			d = dy * dstXBorder + dx;
			s = oy * oxBorder + ox;
		}
		else
		{
			rev = true;
			// This points one past the right end of the bottom row; the backward loops
			// pre-decrement before each access.
			d = (dy + h - 1) * dstXBorder + dx + w;
			s = (oy + h - 1) * oxBorder + ox + w;
		}
		switch (rop)
		{
			case 12: // copy
			// Narrow rows are copied element by element; wider rows use System.arraycopy once per
			// row.
			if (w <= 32)
			{
				if (!rev)
				{
					while (--yskip >= 0)
					{
						int dlim = d + w;
						while (d < dlim)
							dstRng[d++] = srcRng[s++];
						d += dstXSkip;
						s += srcXSkip;
					}
					break;
				}
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
						dstRng[--d] = srcRng[--s];
					// After walking back w pixels, subtracting the skip lands one past the right
					// end of the row above.
					d -= dstXSkip;
					s -= srcXSkip;
				}
			}
			else
			{
				if (!rev)
				{
					for (; yskip > 0; yskip--)
					{
						System.arraycopy(srcRng, s, dstRng, d, w);
						d += dstXBorder;
						s += oxBorder;
					}
					break;
				}
				// System.arraycopy takes a start index, so the backward pass tracks each row's
				// left end rather than its exclusive right end. It copies correctly even when
				// source and destination overlap in one array.
				int dlim = d - w;
				int slim = s - w;
				while (--yskip >= 0)
				{
					System.arraycopy(srcRng, slim, dstRng, dlim, w);
					dlim -= dstXBorder;
					slim -= oxBorder;
				}
			}
			break;
			case 10: // leaves dst as it is
			break;
			case 6: // xor
			if (!rev)
			{
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
						dstRng[d++] ^= srcRng[s++];
					d += dstXSkip;
					s += srcXSkip;
				}
				break;
			}
			while (--yskip >= 0)
			{
				int dlim = d - w;
				while (d > dlim)
					dstRng[--d] ^= srcRng[--s];
				d -= dstXSkip;
				s -= srcXSkip;
			}
			break;
			case 3: // not src
			if (!rev)
			{
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
						dstRng[d++] = (short)~(srcRng[s++]);
					d += dstXSkip;
					s += srcXSkip;
				}
			}
			else
			{
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
						dstRng[--d] = (short)~(srcRng[--s]);
					d -= dstXSkip;
					s -= srcXSkip;
				}
			}
			break;
			case 1: // nor
			if (!rev)
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
					{
						dstRng[d] = (short)~(dstRng[d] | srcRng[s++]);
						d++;
					}
					d += dstXSkip;
					s += srcXSkip;
				}
			else
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
					{
						d--;
						s--;
						dstRng[d] = (short)~(dstRng[d] | srcRng[s]);
					}
					d -= dstXSkip;
					s -= srcXSkip;
				}
			break;
			case 2: // dst and not src
			if (!rev)
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
					{
						dstRng[d] = (short)(~srcRng[s] & dstRng[d]);
						d++;
						s++;
					}
					d += dstXSkip;
					s += srcXSkip;
				}
			else
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
					{
						d--;
						s--;
						dstRng[d] = (short)(~srcRng[s] & dstRng[d]);
					}
					d -= dstXSkip;
					s -= srcXSkip;
				}
			break;
			default:
			// all other rops go through binaryRop
			if (!rev)
				while (--yskip >= 0)
				{
					int dlim = d + w;
					while (d < dlim)
					{
						// Both shorts are sign-extended into ints before the call; the cast keeps
						// only the low 16 bits of the result.
						dstRng[d] = (short)binaryRop(rop, dstRng[d], srcRng[s]);
						d++;
						s++;
					}
					d += dstXSkip;
					s += srcXSkip;
				}
			else
			{
				while (--yskip >= 0)
				{
					int dlim = d - w;
					while (d > dlim)
					{	--d;
						--s;
						dstRng[d] = (short)binaryRop(rop, dstRng[d], srcRng[s]);
					}
					d -= dstXSkip;
					s -= srcXSkip;
				}
			}
		}
	}

	/**
	 * Combine a tw x th tile of srcRng at (sx, sy), repeated from the offset (tx, ty)
	 * within the tile, into the w x h block of dstRng at (dx, dy) by the given rop.
	 */
	public static void blitRegion(short[] dstRng, int dx, int dy, int w, int h, int dstXBorder,
		short[] srcRng, int sx, int sy, int tw, int th, int srcXBorder, int rop,
		int tx, int ty)
	{
		int dcount = h;
		int dstXSkip = dstXBorder - w;
		int d = dy * dstXBorder + dx;
		int s0 = sy * srcXBorder + sx;
		// osy is the tile row ty rows down from the tile origin; rows before ty are used only
		// after the first wrap.
		int osy = s0 + ty * srcXBorder;
		// toy is how many pixels remain in the tile row from column tx, so with tw = 8 and tx = 3
		// the first run of each row covers 5 pixels and later runs cover a full 8.
		int toy = tw - tx;
		// yfold counts the rows until the tile wraps vertically. The first band covers th - ty
		// rows, and each later band covers up to th rows from the top of the tile.
		int yfold = th - ty;
		switch (rop)
		{
			case 12: // copy
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					// Each row starts tx into the tile row; when a run ends, oy resets to the
					// start of that tile row, osx.
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							dstRng[d] = srcRng[oy];
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					// oy has been reset to the start of the current tile row, so adding srcXBorder
					// gives the start of the next tile row.
					osy = oy + srcXBorder;
				}
				// After a band, the next one restarts at the top tile row with offset tx still
				// applied horizontally.
				osy = s0;
				yfold = th;
			}
			break;
			case 10: // leaves dst as it is
			break;
			case 6: // xor
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							dstRng[d] ^= srcRng[oy];
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
			case 3: // not src
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							dstRng[d] = (short)~srcRng[oy];
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
			case 1: // nor
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							dstRng[d] = (short)~(dstRng[d] | srcRng[oy]);
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
			case 2: // dst and not src
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							dstRng[d] = (short)(~srcRng[oy] & dstRng[d]);
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
			default:
			while (dcount > 0)
			{
				int j = yfold;
				if (j > dcount)
					j = dcount;
				dcount -= j;
				while (--j >= 0)
				{
					int dlim = d + w;
					int lox = toy;
					int osx = osy;
					int oy = osy + tx;
					while (d < dlim)
					{
						int dstop = d + lox;
						if (dstop > dlim)
							dstop = dlim;
						while (d < dstop)
						{
							dstRng[d] = (short)binaryRop(rop, dstRng[d], srcRng[oy]);
							d++;
							oy++;
						}
						oy = osx;
						lox = tw;
					}
					d += dstXSkip;
					osy = oy + srcXBorder;
				}
				osy = s0;
				yfold = th;
			}
			break;
		}
	}
}
