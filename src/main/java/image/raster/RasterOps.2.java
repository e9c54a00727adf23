package image.raster;

public final class RasterOps
{
	/*
	 * Walks the closed polygon in points (pointCount x/y pairs) and records, for every row of
	 * edgeTable between minY and maxY, the x positions where an edge crosses it. Each row holds
	 * a count followed by the entries (x << 16 | flags). The u/v coordinates are x/y, or y/x
	 * when swapped, so that u is always the axis stepped one unit at a time.
	 */
	public static void clipPolygonEdges(int clipMinY, int clipMaxY, int[] points, int pointCount, int[] edgeTable, int minY, int maxY)
	{
		int pointPos = 2;
		int rowStride = pointCount + 1;
		int lastRowOffset = (maxY - minY) * rowStride;
		for (int edge = 1; edge <= pointCount; edge++)
		{
			int u1 = points[pointPos - 2];
			int v1 = points[pointPos - 1];
			if (edge == pointCount)
			{
				pointPos = 0;
			}
			int u2 = points[pointPos++];
			// Wraps the last edge back to the first vertex so the polygon is always closed;
			// pointPos is left past the end, which is harmless because the loop ends.
			int v2 = points[pointPos++];
			// Horizontal edges are skipped entirely: they add no row crossings, and their ends are
			// handled by the neighbouring edges' endpoint flags.
			if (v1 != v2)
			{
				int du = Math.abs(u2 - u1);
				int dv = Math.abs(v2 - v1);
				// After swapping, u is the axis with the larger extent, so the Bresenham-style
				// loop steps u by one and v by at most one per step.
				boolean swapped = isGreater(du, dv);
				// clipStart and clipEnd are always in y; they are clipped against clipMinY and
				// clipMaxY on whichever of u or v holds y after the swap.
				int clipStart = v1;
				int clipEnd = v2;
				if (swapped)
				{
					int tmp = u1;
					u1 = v1;
					v1 = tmp;
					tmp = u2;
					u2 = v2;
					v2 = tmp;
					tmp = du;
					du = dv;
					dv = tmp;
				}
				int uStep;
				if (u1 <= u2)
				{
					uStep = 1;
					if (swapped)
					{
						if (u1 < clipMinY)
						{
							clipStart = clipMinY;
						}
						if (u2 > clipMaxY)
						{
							clipEnd = clipMaxY;
						}
						// A fully clipped edge is dropped. In the descending branches the test is
						// reversed, because clipStart is then the larger value.
						if (clipStart > clipEnd)
						{
							continue;
						}
					}
				}
				else
				{
					uStep = -1;
					if (swapped)
					{
						if (u1 > clipMaxY)
						{
							clipStart = clipMaxY;
						}
						if (u2 < clipMinY)
						{
							clipEnd = clipMinY;
						}
						if (clipStart < clipEnd)
						{
							continue;
						}
					}
				}
				int vStep;
				if (v1 <= v2)
				{
					vStep = 1;
					if (!swapped)
					{
						if (v1 < clipMinY)
						{
							clipStart = clipMinY;
						}
						if (v2 > clipMaxY)
						{
							clipEnd = clipMaxY;
						}
						if (clipStart > clipEnd)
						{
							continue;
						}
					}
				}
				else
				{
					vStep = -1;
					if (!swapped)
					{
						if (v1 > clipMaxY)
						{
							clipStart = clipMaxY;
						}
						if (v2 < clipMinY)
						{
							clipEnd = clipMinY;
						}
						if (clipStart < clipEnd)
						{
							continue;
						}
					}
				}
				// ascending means y increases along the edge. It selects flag 4 for every crossing
				// and the endpoint flags (5 or 6 versus 2 or 1), so edges of opposite direction
				// stay distinguishable in the table.
				boolean ascending = !swapped ? vStep >= 0 : uStep >= 0;
				int error = 0;
				// The starting error is biased by half of du, rounded up or down depending on the
				// step directions. The rounding keeps the chosen pixel the same whichever way an
				// edge is traversed. For example, du = 5 gives halfUp = 2 and halfDown = 2, while
				// du = 4 gives 2 and 1.
				int halfUp = du / 2;
				int halfDown = (du - 1) / 2;
				if (uStep > 0)
					if (vStep > 0)
					{
						if (swapped)
							error += halfUp;
						else
							error -= halfDown;
					}
					else
						error -= halfDown;
				else
					if (vStep > 0)
						error += halfUp;
					else if (swapped)
						error -= halfDown;
					else
						error += halfUp;
				// If the bias already passes the midpoint, v moves one step before the first
				// sample, which keeps the error in the range (-du/2, du/2].
				if (error << 1 > du)
				{
					v1 += vStep;
					error -= du;
				}
				if (swapped)
				{
					int startU = u1;
					int flags = ascending ? 4 : 0;
					int rowOffset = (clipStart - minY) * rowStride;
					int rowStep = uStep >= 0 ? rowStride : -rowStride;
					// When the edge is clipped before u2, the walk stops one row past clipEnd.
					// Otherwise it stops at u2, and u2 is written separately after the loop.
					int uEnd = u2 == clipEnd ? u2 : clipEnd + uStep;
					// skip the rows before the clipped start
					for (; clipStart != u1 && u1 != uEnd; u1 += uStep)
					{
						error += dv;
						if (error << 1 > du)
						{
							v1 += vStep;
							error -= du;
						}
					}
					for (; u1 != uEnd; u1 += uStep)
					{
						// Each row's first slot is its entry count, pre-incremented before the
						// entry is stored. A row therefore holds at most rowStride - 1 =
						// pointCount entries.
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (v1 << 16 | flags);
						rowOffset += rowStep;
						error += dv;
						if (error << 1 > du)
						{
							v1 += vStep;
							error -= du;
						}
					}
					if (u2 == clipEnd)
					{
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (v1 << 16 | flags);
					}
					// The endpoint flags are ORed into the last entry of the endpoint's row. They
					// rely on that entry belonging to this edge, because it was written just
					// before.
					if ((startU >= minY) && (startU <= maxY))
					{
						int offset = (startU - minY) * rowStride;
						int count = edgeTable[offset];
						int endFlags = ascending ? 5 : 2;
						edgeTable[(offset + count)] = (edgeTable[(offset + count)] | endFlags);
					}
					if ((u2 >= minY) && (u2 <= maxY))
					{
						int offset = (u2 - minY) * rowStride;
						int count = edgeTable[offset];
						int endFlags = ascending ? 6 : 1;
						edgeTable[(offset + count)] = (edgeTable[(offset + count)] | endFlags);
					}
					continue;
				}
				// For shallow edges (not swapped), v is y and u is x. One table entry is written
				// per y row, holding the x where the row's run starts.
				int startV = v1;
				int flags = ascending ? 4 : 0;
				int rowOffset = (clipStart - minY) * rowStride;
				int rowStep = vStep >= 0 ? rowStride : -rowStride;
				// The walk advances u until v reaches the clipped start row, so the first entry is
				// written for row clipStart.
				if (v1 != clipStart)
				{
					// advance to the clipped start row
					while (u1 != u2)
					{
						error += dv;
						u1 += uStep;
						if (error << 1 > du)
						{
							v1 += vStep;
							error -= du;
							if (v1 == clipStart) break;
						}
					}
				}
				// With u increasing, an entry records the x of the first pixel in a run. With u
				// decreasing, the loop below records the current u before stepping, which is the
				// run's largest x. In both cases it is the run end nearer the previous row.
				if (uStep > 0)
				{
					int runStart = u1;
					while (u1 != u2)
					{
						error += dv;
						u1++;
						if (error << 1 <= du)
						{
							continue;
						}
						error -= du;
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (runStart << 16 | flags);
						rowOffset += rowStep;
						runStart = u1;
						// Stops once the clipped end row has been written, so no row past clipEnd
						// is touched.
						if (v1 == clipEnd) break;
						v1 += vStep;
					}
					if (u1 != runStart)
					{
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (runStart << 16 | flags);
						rowOffset += rowStep;
					}
				}
				else
				{
					int runStart = u1;
					while (u1 != u2)
					{
						error += dv;
						if (error << 1 <= du)
						{
							u1--;
							continue;
						}
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (u1 << 16 | flags);
						rowOffset += rowStep;
						u1--;
						runStart = u1;
						error -= du;
						if (v1 == clipEnd) break;
						v1 += vStep;
					}
					if (u1 != runStart)
					{
						edgeTable[(rowOffset + ++edgeTable[rowOffset])] = (u1 << 16 | flags);
						rowOffset += rowStep;
					}
				}
				// endOffset is clamped to the table range because v2 may lie outside minY..maxY
				// after clipping.
				int endOffset = (v2 - minY) * rowStride;
				if (endOffset < 0)
					endOffset = 0;
				else if (endOffset > lastRowOffset) endOffset = lastRowOffset;
				// This fills any rows between the last written row and v2 with the final u. It
				// covers the case where the run loop ended on u1 == u2 before reaching the last y
				// row. Starting one step back from rowOffset avoids writing rowOffset's own row
				// twice.
				if (rowStep < 0)
				{
					int offset = rowOffset - rowStep;
					while (offset > endOffset)
					{
						offset += rowStep;
						edgeTable[(offset + ++edgeTable[offset])] = (u1 << 16 | flags);
					}
				}
				else
				{
					int offset = rowOffset - rowStep;
					while (offset < endOffset)
					{
						offset += rowStep;
						edgeTable[(offset + ++edgeTable[offset])] = (u1 << 16 | flags);
					}
				}
				if ((startV >= minY) && (startV <= maxY))
				{
					int offset = (startV - minY) * rowStride;
					int count = edgeTable[offset];
					int endFlags = ascending ? 5 : 2;
					edgeTable[(offset + count)] = (edgeTable[(offset + count)] | endFlags);
				}
				if ((v2 >= minY) && (v2 <= maxY))
				{
					int offset = (v2 - minY) * rowStride;
					int count = edgeTable[offset];
					int endFlags = ascending ? 6 : 1;
					edgeTable[(offset + count)] = (edgeTable[(offset + count)] | endFlags);
				}
			}
		}
	}

	public static void fillBytes(byte[] dst, int dstPos, int length, int value)
	{
		int dstEnd = dstPos + length;
		for (; dstPos < dstEnd; dstPos++)
			dst[dstPos] = (byte)value;
	}

	public static void fillRect(byte[] dst, int value, int x, int y, int w, int h, int dstWidth)
	{
		int dstPos = y * dstWidth + x;
		// dstRem is the gap from the end of one row to the start of the next. For example,
		// dstWidth 10 and w 4 give a step of 6.
		int dstRem = dstWidth - w;
		while (--h >= 0)
		{
			int dstEnd = dstPos + w;
			for (; dstPos < dstEnd; dstPos++)
				dst[dstPos] = (byte)value;
			dstPos += dstRem;
		}
	}

	public static void blitRop(byte[] dst, int x1, int y1, int w, int h, int dstWidth, byte[] src, int x2, int y2, int srcWidth, int rop)
	{
		int dstPos;
		int srcPos;
		boolean forward;
		int h0 = h;
		int dstRem = dstWidth - w;
		int srcRem = srcWidth - w;
		// The copy direction is chosen like memmove, because dst and src may be the same buffer.
		// When the destination lies at or after the source it runs backwards from the last row.
		// There the positions start one past the row end and are pre-decremented.
		if ((y1 < y2) || ((y1 == y2) && (x1 < x2)))
		{
			dstPos = y1 * dstWidth + x1;
			srcPos = y2 * srcWidth + x2;
			forward = true;
		}
		else
		{
			dstPos = (y1 + h - 1) * dstWidth + x1 + w;
			srcPos = (y2 + h - 1) * srcWidth + x2 + w;
			forward = false;
		}
		int dstEnd;
		switch (rop)
		{
			// rop 10 leaves dst unchanged, so nothing is done.
			case 10:
				break;
			case 1:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							dst[dstPos] = (byte)(~(dst[dstPos] | src[srcPos]));
							dstPos++;
							srcPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							dst[(--dstPos)] = (byte)(~(dst[dstPos] | src[(--srcPos)]));
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
			case 2:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							dst[dstPos] = (byte)(~src[srcPos] & dst[dstPos]);
							dstPos++;
							srcPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							dst[(--dstPos)] = (byte)(~src[(--srcPos)] & dst[dstPos]);
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
			case 3:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							dst[(dstPos++)] = (byte)~src[(srcPos++)];
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							dst[(--dstPos)] = (byte)~src[(--srcPos)];
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
			case 6:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							dst[dstPos] = (byte)(dst[dstPos] ^ src[srcPos]);
							dstPos++;
							srcPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							dst[(--dstPos)] = (byte)(dst[dstPos] ^ src[(--srcPos)]);
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
			case 12:
				// Narrow rows are copied byte by byte. Wider rows use System.arraycopy, which
				// copies overlapping ranges correctly whatever the direction.
				if (w <= 32)
				{
					if (forward)
					{
						while (--h0 >= 0)
						{
							dstEnd = dstPos + w;
							while (dstPos < dstEnd)
							{
								dst[(dstPos++)] = src[(srcPos++)];
							}
							dstPos += dstRem;
							srcPos += srcRem;
						}
					}
					else
					{
						while (--h0 >= 0)
						{
							dstEnd = dstPos - w;
							while (dstPos > dstEnd)
							{
								dst[(--dstPos)] = src[(--srcPos)];
							}
							dstPos -= dstRem;
							srcPos -= srcRem;
						}
					}
				}
				else
				{
					if (forward)
					{
						while (--h0 >= 0)
						{
							System.arraycopy(src, srcPos, dst, dstPos, w);
							dstPos += dstWidth;
							srcPos += srcWidth;
						}
					}
					else
					{
						// In the backward case the positions point one past the row end, so they
						// are moved back to the row start before arraycopy.
						dstPos -= w;
						srcPos -= w;
						while (--h0 >= 0)
						{
							System.arraycopy(src, srcPos, dst, dstPos, w);
							dstPos -= dstWidth;
							srcPos -= srcWidth;
						}
					}
				}
				break;
			default:
				if (forward)
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos + w;
						while (dstPos < dstEnd)
						{
							dst[dstPos] = (byte)binaryRop(rop, dst[dstPos], src[srcPos]);
							dstPos++;
							srcPos++;
						}
						dstPos += dstRem;
						srcPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						dstEnd = dstPos - w;
						while (dstPos > dstEnd)
						{
							dst[(--dstPos)] = (byte)binaryRop(rop, dst[dstPos], src[(--srcPos)]);
						}
						dstPos -= dstRem;
						srcPos -= srcRem;
					}
				}
				break;
		}
	}

	public static void blitRopTiled(byte[] dst, int dstX, int dstY, int w, int h, int dstWidth, byte[] src, int srcX, int srcY, int srcW, int srcH, int srcWidth, int rop, int tileX, int tileY)
	{
		int dstEnd;
		int h0 = h;
		int count;
		int dstRem = dstWidth - w;
		int dstPos = dstY * dstWidth + dstX;
		int srcPos0 = srcY * srcWidth + srcX;
		int srcPos = srcPos0 + tileY * srcWidth;
		// srcRem is what remains of the first tile row after the tileX phase. Each later segment
		// of a destination row covers a full srcW, wrapping back to the tile row start. For
		// example, srcW 8 with tileX 3 gives segments of 5, then 8, 8 and so on.
		int srcRem = srcW - tileX;
		// The first vertical pass covers only srcH - tileY rows. After that, every pass covers
		// srcH rows from srcPos0, which repeats the tile vertically.
		int tileYStep = srcH - tileY;
		switch (rop)
		{
			case 10:
				break;
			case 1:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								dst[dstPos] = (byte)(~(dst[dstPos] | src[srcPos2]));
								dstPos++;
								srcPos2++;
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						// The next row starts from wherever srcPos2 stopped, plus srcWidth. This
						// is correct only when srcPos2 was reset to the tile row start, meaning
						// the last segment filled the tile width or the row wrapped. When a row
						// ends mid-tile, the source row drifts.
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			case 2:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								dst[dstPos] = (byte)(~src[srcPos2] & dst[dstPos]);
								dstPos++;
								srcPos2++;
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			case 3:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								dst[dstPos] = (byte)~src[srcPos2];
								dstPos++;
								srcPos2++;
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			case 6:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								dst[dstPos] = (byte)(dst[dstPos] ^ src[srcPos2]);
								dstPos++;
								srcPos2++;
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			case 12:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								dst[(dstPos++)] = src[(srcPos2++)];
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
			default:
				while (h0 > 0)
				{
					count = tileYStep;
					if (count > h0) count = h0;
					h0 -= count;
					while (--count >= 0)
					{
						dstEnd = dstPos + w;
						int count2 = srcRem;
						int tileRowPos0 = srcPos;
						int srcPos2 = srcPos + tileX;
						while (dstPos < dstEnd)
						{
							int count1 = dstPos + count2;
							if (count1 > dstEnd) count1 = dstEnd;
							while (dstPos < count1)
							{
								dst[dstPos] = (byte)binaryRop(rop, dst[dstPos], src[srcPos2]);
								dstPos++;
								srcPos2++;
							}
							count2 = srcW;
							srcPos2 = tileRowPos0;
						}
						dstPos += dstRem;
						srcPos = srcPos2 + srcWidth;
					}
					tileYStep = srcH;
					srcPos = srcPos0;
				}
				break;
		}
	}

	public static void blitRopTransparent(byte[] dst, int dstX, int dstY, int w, int h, int dstWidth, byte[] src, int srcX, int srcY, int srcW, int srcH, int srcWidth, int transpColor, int transpMask, int tileX, int tileY)
	{
		int dstEnd;
		int h0 = h;
		int count;
		int dstRem = dstWidth - w;
		int dstPos = dstY * dstWidth + dstX;
		int srcPos0 = srcY * srcWidth + srcX;
		int srcPos = srcPos0 + tileY * srcWidth;
		int srcRem = srcW - tileX;
		int tileYStep = srcH - tileY;
		// The transparent key is masked and narrowed to a byte, so it compares with source bytes
		// as a signed byte. Source pixels are compared without the mask.
		transpColor = (byte)(transpColor & transpMask);
		while (h0 > 0)
		{
			count = tileYStep;
			if (count > h0) count = h0;
			h0 -= count;
			while (--count >= 0)
			{
				dstEnd = dstPos + w;
				int count2 = srcRem;
				int tileRowPos0 = srcPos;
				int srcPos2 = srcPos + tileX;
				while (dstPos < dstEnd)
				{
					int count1 = dstPos + count2;
					if (count1 > dstEnd) count1 = dstEnd;
					while (dstPos < count1)
					{
						byte pel = src[(srcPos2++)];
						if (pel != transpColor)
						{
							dst[dstPos] = pel;
						}
						dstPos++;
					}
					count2 = srcW;
					srcPos2 = tileRowPos0;
				}
				dstPos += dstRem;
				srcPos = srcPos2 + srcWidth;
			}
			tileYStep = srcH;
			srcPos = srcPos0;
		}
	}

	public static void blitRopMasked(byte[] dst, int dstX, int dstY, int w, int h, int dstWidth, byte[] src, int srcX, int srcY, int srcWidth, byte[] bgrat, int bgratX, int bgratY, int bgratWidth, int rop)
	{
		boolean forward;
		int h0 = h;
		int dstRem = dstWidth - w;
		// Despite its name, dstEnd here is the source row gap and srcRem is the pattern (bgrat)
		// row gap. They are used that way in the loops below.
		int dstEnd = srcWidth - w;
		int srcRem = bgratWidth - w;
		int dstPos;
		int srcPos;
		int bgratPos;
		// The direction is decided only from dst against src. bgrat is assumed not to overlap dst.
		if ((dstY < srcY) || ((dstY == srcY) && (dstX < srcX)))
		{
			dstPos = dstY * dstWidth + dstX;
			srcPos = srcY * srcWidth + srcX;
			bgratPos = bgratY * bgratWidth + bgratX;
			forward = true;
		}
		else
		{
			dstPos = (dstY + h - 1) * dstWidth + dstX + w;
			srcPos = (srcY + h - 1) * srcWidth + srcX + w;
			bgratPos = (bgratY + h - 1) * bgratWidth + bgratX + w;
			forward = false;
		}
		switch (rop)
		{
			case 108:
				if (forward)
				{
					while (--h0 >= 0)
					{
						int count = dstPos + w;
						while (dstPos < count)
						{
							// rop 108 is inlined as (dst & bgrat) ^ src. Every other code goes
							// through ternaryRop.
							dst[dstPos] = (byte)(dst[dstPos] & bgrat[bgratPos] ^ src[srcPos]);
							dstPos++;
							srcPos++;
							bgratPos++;
						}
						dstPos += dstRem;
						srcPos += dstEnd;
						bgratPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						int count = dstPos - w;
						while (dstPos > count)
						{
							dst[(--dstPos)] = (byte)(dst[dstPos] & bgrat[(--bgratPos)] ^ src[(--srcPos)]);
						}
						dstPos -= dstRem;
						srcPos -= dstEnd;
						bgratPos -= srcRem;
					}
				}
				break;
			default:
				if (forward)
				{
					while (--h0 >= 0)
					{
						int count = dstPos + w;
						while (dstPos < count)
						{
							dst[dstPos] = (byte)ternaryRop(rop, dst[dstPos], src[srcPos], bgrat[bgratPos]);
							dstPos++;
							srcPos++;
							bgratPos++;
						}
						dstPos += dstRem;
						srcPos += dstEnd;
						bgratPos += srcRem;
					}
				}
				else
				{
					while (--h0 >= 0)
					{
						int count = dstPos - w;
						while (dstPos > count)
						{
							dst[(--dstPos)] = (byte)ternaryRop(rop, dst[dstPos], src[(--srcPos)], bgrat[(--bgratPos)]);
						}
						dstPos -= dstRem;
						srcPos -= dstEnd;
						bgratPos -= srcRem;
					}
				}
				break;
		}
	}
}
