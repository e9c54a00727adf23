/*
 * Rectangles with inclusive edges that also act as list nodes, each with a type, a cost model and
 * a cached cost. Slicing, intersecting and union build new regions through copyWithBounds, which
 * subclasses override to carry their own fields. subtractList walks back from a newly appended
 * region through an accumulated list. For each earlier region it compares the cost of keeping
 * both, one bounding box, a same-type union with filler pieces, or splitting the earlier region.
 * It then rewrites the list with pooled regions from a PoolSet.
 */
package app.view.render;

// Rectangle with inclusive right and bottom edges. Also a node of a
// doubly linked list of regions.
public class Region {

	/**
	 * Used for plain regions, and also as the rate for bounding-box and wasted-area estimates in
	 * subtractList.
	 */
	public static final CostModel DEFAULT_COST =
			new CostModel(180000, 76);

	public static final CostModel FILL_COST = 
			new CostModel(4374, 1);
			
	public static final CostModel COPY_COST =
			new CostModel(5000, 6);

	public static final CostModel NONE_COST =
			new CostModel(0, 0);

	public static final CostModel SOLID_COST = 
                        new CostModel (5000, 5);

        public static final CostModel LINE_COST =
                        new CostModel (5000, 1);

	/**
	 * Bit flags stored in flags. In subtractList, a union whose region lacks FLAG_HASPREV keeps
	 * its gap fillers.
	 */
	protected static final int FLAG_HASPREV       = 1 << 0;
	protected static final int FLAG_HASCOLOR      = 1 << 1;
	/**
	 * When newreg carries this flag, subtractList skips the full-cover check and the split.
	 */
	protected static final int FLAG_EMPTY         = 1 << 3;

	// Links of the doubly linked list
	public Region prev, next;

	/**
	 * Type codes, also used as bucket and pool header indices in PoolSet.
	 */
	protected static final int NONE = 0;
	protected static final int FILL = 1;
	protected static final int COPY = 2;

	// Outcomes of the cost comparison in subtractList
	private static final int CALC_NONE  = 0;
	private static final int CALC_FULL  = 1;
	private static final int CALC_UNION = 2;
	private static final int CALC_RACE  = 3;

	// Pool slots per region type
	private static final int POOL_RACE  = 2;
	/**
	 * POOL_RACE pools hold union candidates and POOL_ALLOC pools hold split pieces; both are used
	 * as the target argument of getPool.
	 */
	private static final int POOL_ALLOC = 3;

	protected int type;

	protected int left;
	protected int top;

	// right and bottom are inclusive.
	protected int right;
	protected int bottom;

	protected CostModel costModel;

	// Cache
	protected long cachedCost = -1;

	protected int flags;

	int depth;

	/**
	 * Copied to every region derived from this one through copyTagTo.
	 */
	char tag;

	public Region(int left, int top, int right, int bottom) {
		// A plain region has type NONE, the default cost model and FLAG_HASPREV.
		this (NONE, left, top, right, bottom, DEFAULT_COST,
				FLAG_HASPREV);
	}

	protected Region(int        type, 
				  	 int        left, 
				  	 int        top, 
				  	 int        right, 
				  	 int        bottom, 
				  	 CostModel costModel,
				  	 int        flags) {
		this.type   = type;
		this.left   = left;
		this.top    = top;
		this.right  = right;
		this.bottom = bottom;

		this.costModel = costModel;
		this.flags     = flags;
	}

	public final void setBounds (int left, int top, int right, int bottom) {
		this.left   = left;
		this.top    = top;
		this.right  = right;
		this.bottom = bottom;
		
		// Invalidate cache
		cachedCost  = -1;
	}

	public final int getType () {
		return type;
	}

	// Inserts obj right after this region.
	public void insertAfter(Region obj) {
		// obj.next is only written when this region has a successor; otherwise obj keeps whatever
		// next it already had.
		Region old = this.next;
		this.next = obj;
		obj.prev = this;
	
		if (old != null) {
			obj.next = old;
			old.prev = obj;
		}
	}

	// Inserts the chain first..last right after this region.
	public void insertSplit (Region first, Region last) {
		// As in insertAfter, last.next is left as it is when this region is the tail.
		Region old = this.next;
		this.next = first;
		first.prev = this;
	
		if (old != null) {
			last.next = old;
			old.prev = last;
		}
	}

	/**
	 * Both neighbours must be non-null, as they are in a circular list with a sentinel. The links
	 * are cleared so the node can be pushed onto a bucket.
	 */
	public void unlink() {
		prev.next = next;
		next.prev = prev;
		next = null;
		prev = null;
	}

	final String wrapClip (String cmd) {
		return "clip[" + cmd + "" + "" + "]";
	}

	public String toString () {
		return wrapClip ("U")
			+ " x=" + left + " y=" + top
			+ " w=" + (right - left + 1) 
			+ " h=" + (bottom - top + 1)
			+ " time=" + getCost();
	}

	/**
	 * With a null destination a new region is built. Otherwise the bounds, cost model and flags
	 * are overwritten, but the destination's type is left unchanged.
	 */
	protected Region copyWithBounds(Region dst, int left, int top, int right, int bottom) {
		if (dst == null) {
			// First
			dst = new Region (this.type, left, top, right, bottom, 
				this.costModel, this.flags);
		} else {
			dst.setBounds (left, top, right, bottom);
			dst.costModel = this.costModel;
			dst.flags     = this.flags;
		}
		copyTagTo (dst);
		return dst;
	}

	protected final void copyTagTo (Region to) {
		to.tag = this.tag;
	}

	// New copy of this region with other bounds.
	protected final Region createRegion(int left, int top, int right, int bottom) {
		return copyWithBounds(null, left, top, right, bottom);
	}

	// Copy with other bounds, reusing a pooled region and adding it to the pool's list.
	protected final Region allocRegion(RegionPool pool, int left, int top, int right, int bottom) {
		// take may return null, and copyWithBounds then builds a new region. Either way the result
		// goes on the pool's list, so a later release or moveTo handles it.
		Region out = copyWithBounds(pool.take(), left, top, right, bottom);
		pool.recycle(out);
		return out;
	}

	/**
	 * A fresh region is a plain NONE region; a reused one keeps its type, cost model and flags,
	 * and only its bounds and tag change.
	 */
	private static Region allocRegionAfter(RegionPool pool, Region before, int left, int top, int right, int bottom) {
		Region out = pool.take();
		if (out == null) {
			out = new Region (left, top, right, bottom);
		} else {
			out.setBounds(left, top, right, bottom);
		}
		before.copyTagTo (out);
		pool.recycle(out);
		return out;
	}

	private Region allocUnion(RegionPool pool, Region b) {
		return allocRegion(pool, left <= b.left ? left : b.left,
						   top <= b.top ? top : b.top,
						   right >= b.right ? right : b.right,
						   bottom >= b.bottom ? bottom : b.bottom);
	}

	// Slice the top part out
	final Region sliceTop (int bottom) {
		// Bounds checks
		if ((bottom < this.top) || (bottom > this.bottom)) {
			return null;
		}

		// Returns null when bottom lies outside this region, for example when sliceTop(in.top - 1)
		// is called and the intersection starts at this region's top.
		return createRegion(this.left, this.top, this.right, bottom); 
	}

	/**
	 * Keeps this region's left edge. Null is returned when the requested rectangle is not inside
	 * this region, which covers a zero-width slice where right is left - 1.
	 */
	final Region sliceLeft (int top, int right, int bottom) {
		// Bounds checks
		if ((top > this.bottom) || (right < this.left) || (bottom < this.top)) {
			return null;
		}
		if ((top < this.top)    || (right > this.right)  || (bottom > this.bottom)) {
			return null;
		}

		return createRegion(this.left, top, right, bottom);
	}

	/**
	 * Mirrors sliceLeft, keeping this region's right edge.
	 */
	final Region sliceRight (int left, int top, int bottom) {
		// Bounds checks
		if ((left > this.right) || (top > this.bottom) || (bottom < this.top)) {
			return null;
		}
		if ((left < this.left) || (top < this.top) || (bottom > this.bottom)) {
			return null;
		}

		return createRegion(left, top, this.right, bottom);
	}

	final Region sliceBottom (int top) {
		// Bounds checks
		if ((top > this.bottom) || (top < this.top)) {
			return null;
		}

		return createRegion(this.left, top, this.right, this.bottom);
	}


	// This region is the clipping region. 
	public final Region intersect(Region b) {
		Region   out;
		// Overlap on x: with this region at 0..9 and b at 5..14, i0 is 5 and i1 is 9. The result
		// is built through createRegion, so it carries this region's type and data, not b's.
		int i0 = left >= b.left ? left : b.left;
		int i1 = right <= b.right ? right : b.right;
		if (i0 <= i1) {
			int i2 = top >= b.top ? top : b.top;
			int i3 = bottom <= b.bottom ? bottom : b.bottom;
			if (i2 <= i3) {
				out	= createRegion (i0, i2, i1, i3);
				return out;
			}
		}
		return null;
	}

	// This region is the clipping region. 
	public final Region intersectBounds(int left, int top, int right, int bottom) {
		// Same as intersect, with explicit bounds in place of a region.
		Region   out;
		int i0 = this.left >= left ? this.left : left;
		int i1 = this.right <= right ? this.right : right;
		if (i0 <= i1) {
			int i2 = this.top >= top ? this.top : top;
			int i3 = this.bottom <= bottom ? this.bottom : bottom;
			if (i2 <= i3) {
				out = createRegion (i0, i2, i1, i3);
				return out;
			}
		}
		return null;
	}

	// Does not modify this.
	public final Region unionWith (Region b) {
		// Always a plain NONE region, whatever the types of the inputs.
		Region out = new Region(left <= b.left ? left : b.left,
							  top <= b.top ? top : b.top,
							  right >= b.right ? right : b.right,
							  bottom >= b.bottom ? bottom : b.bottom);
		return out;
	}

	// True if both regions can be merged into one.
	protected boolean sameType(Region o) {
		return type == o.type;
	}

	// Returns the intersection, or null if there is none. With perf set,
	// the slices of this region around it are chained after it.
	public Region subtract(Region s, boolean perf) {
		// Chain order is in, then top, left, right and bottom slices, followed through next.
		// in.prev points to the last piece added, not to a list neighbour. Example: this region
		// 0,0-9,9 and s 5,5-14,14 give in 5,5-9,9, a top slice 0,0-9,4 and a left slice 0,5-4,9.
		// The right and bottom edges are not outermost, so they are not sliced.
		Region in = intersect(s);
		if (in != null) {
			if (perf) {
				Region un = in;
				Region out = unionWith(s);
				if (top == out.top) {
					Region top = sliceTop(in.top - 1);
					if (top != null) {
						un.next = top;
						un = top;
					}
				}

				if (left == out.left) {
					Region left  = sliceLeft(in.top, in.left - 1, in.bottom);
					if (left != null) {
						un.next = left;
						un = left;
					}
				}

				if (right == out.right) {
					Region right = sliceRight(in.right + 1, in.top, in.bottom);
					if (right != null) {
						un.next = right;
						un = right;
					}
				}

				if (bottom == out.bottom) {
					Region bottom = sliceBottom(in.bottom + 1);
					if (bottom != null) {
						un.next = bottom;
						un = bottom;
					}
				}

				in.prev = un;
			}	
		}

		return in;
	}

	// Area, 0 when empty.
	public int getArea() {
		// Uses a strict test, so zero width or zero height gives 0.
		int h = right - left + 1;
		int v = bottom - top + 1;
		if (h > 0 && v > 0) {
			return h * v;
		}
		return 0;
	}
	
	// This is in the base class since we use the primitive region as a cost
	// calculation unit
	public long getCost () {
		// A negative cachedCost means not yet computed. Zero width (right = left - 1) still passes
		// this test and costs the per-call time; only negative sizes cost 0.
		if (cachedCost < 0) {
			int h = right - left + 1;
			int v = bottom - top + 1;
			if (h >= 0 && v >= 0) {
				cachedCost = costModel.estimate(h, v);
			} else {
				cachedCost = 0;
			}
		}
		return cachedCost;
	}

	public final int getLeft () {
		return left;
	}

	public final int getTop () {
		return top;
	}

	public final int getWidth () {
		return right - left + 1;
	}

	public final int getHeight () {
		return bottom - top + 1;
	}	

	/**
	 * Setting right below left, as makeEmpty does, makes this true.
	 */
	public boolean isEmpty () {
		return (right < left) || (bottom < top);
	}

	public void makeEmpty () {
		this.left = 0;
		this.right = -1;
	}

	// Walks the list backwards from newreg and, for each earlier region,
	// picks the cheapest of: keeping both, one bounding region, a merged
	// region, or splitting the earlier region around newreg.
	public static Region subtractList(
		RegionList    accum,
		RegionList    pool,
		Region        newreg,
		PoolSet       pools,
		int           modes) {

		Region     calc = null;
		RegionPool scrap,
				   gaps,
				   scratch;

		// Starts at the region just before newreg and follows prev until it reaches the sentinel
		// accum.
		Region    subtr = newreg.prev;

		int a0, a1, a2, a3;
		int b0, b1, b2, b3;
		// Intersection (inverted on an axis without overlap)
		int c0, c1, c2, c3;
		// Bounding box of both
		int u0, u1, u2, u3;
		int r0, r1, r2, r3;

		int dest;

		long score;

		boolean        alt = false;
		int            type = -1;
		int            index = 0;
		int            tempType;
		int            temp;
		long           tempScore;
		long           tempScoreB;
		boolean        inverted;

		boolean nocheck;

		while (subtr != accum) {
			// Saved first, because subtr may be unlinked during this pass.
			Region base = subtr.prev;

			a0 = subtr.left;
			a1 = subtr.top;
			a2 = subtr.right;
			a3 = subtr.bottom;
			tempType = subtr.type;

			b0 = newreg.left;
			b1 = newreg.top;
			b2 = newreg.right;
			b3 = newreg.bottom;
			temp = newreg.type;
			nocheck = (newreg.flags & FLAG_EMPTY) != 0;

			// newreg covers subtr completely
			if (!nocheck && (b0 <= a0) && (b1 <= a1) && (b2 >= a2) && (b3 >= a3)) {
				// Example: newreg 0,0-20,20 covers subtr 5,5-9,9, so subtr is dropped and no other
				// option is costed.
				pools.releaseTo(subtr, accum);
				subtr = base;
				continue;
			}

			// c is the intersection and u is the bounding box. For a at 0,0-9,9 and b at
			// 5,5-14,14, c is 5,5-9,9 and u is 0,0-14,14. On an axis with no overlap, c's low end
			// exceeds its high end.
			if (a0 >= b0) { c0 = a0; u0 = b0; }
			else          { c0 = b0; u0 = a0; }
			if (a1 >= b1) { c1 = a1; u1 = b1; }
			else          { c1 = b1; u1 = a1; }
			if (a2 <= b2) { c2 = a2; u2 = b2; }
			else          { c2 = b2; u2 = a2; }
			if (a3 <= b3) { c3 = a3; u3 = b3; }
			else          { c3 = b3; u3 = a3; }

			gaps = null;
			scrap = null;
			// The baseline score is the cost of drawing both regions as they are.
			score = subtr.getCost() + newreg.getCost();
			dest = CALC_NONE;

			// alt is set after a failed split in the CALC_NONE case; from then on, the bounding
			// box and the union are skipped for the remaining regions.
			if (!alt) {
				// For the 15x15 box above: 76 * 225 + 180000 gives 197100.
				tempScore = DEFAULT_COST.estimate(u2 - u0 + 1, u3 - u1 + 1);
				if (tempScore < score) {
					score = tempScore;
					dest = CALC_FULL;
				}
			}

			union: {
				if (!alt && tempType != NONE && subtr.sameType (newreg)) {
					scrap = pools.getPool(tempType, POOL_RACE);
					// calc is allocated from a race pool so that it can be returned to the bucket
					// if the union loses.
					calc = subtr.allocUnion(scrap, newreg);

					tempScore = calc.getCost();

					if (tempScore < score) {
						// For the example above: 100 + 100 - 25 gives 175 covered pixels. The
						// 225-pixel box then leaves 50 wasted pixels, charged at the default rate
						// as a 50x1 strip.
						int covered = subtr.getArea() + newreg.getArea();
						if (c0 <= c2 && c1 <= c3) {
							covered -= (c2 - c0 + 1) * (c3 - c1 + 1);
						}
						int wasted = calc.getArea() - covered;

						if ((wasted != 0 ? DEFAULT_COST.estimate(wasted, 1) : 0L) + tempScore < score) {
							r0 = c0; r1 = c1; r2 = c2; r3 = c3;
							inverted = false;

							// When the regions are apart on x, r becomes the gap columns: a at
							// 0..4 and b at 10..14 give r0 = 5 and r2 = 9.
							if (r0 > r2) {temp = r0; r0 = r2 + 1; r2 = temp - 1; inverted = true;}
							// When the regions are apart on y, r takes the gap rows and spans the
							// full bounding width.
							if (r1 > r3) {temp = r1; r1 = r3 + 1; r3 = temp - 1; inverted = true; r0 = u0; r2 = u2;}

							// Gap between the two regions
							if (inverted && (r0 <= r2) && (r1 <= r3)) {
								if (gaps == null)
									gaps = pools.getDefaultPool(1);
								// Each filler is costed as it is made, and the union is abandoned
								// as soon as the running sum reaches the best score.
								tempScore += allocRegionAfter (gaps, subtr, r0, r1, r2, r3).getCost();
								if (tempScore >= score)
									break union;
							}

							// Empty corners on the left
							if (a0 < b0) {
								// Corner fillers cover parts of the bounding box beside the
								// narrower region that neither region covers.
								if ((b1 < a1) && (r1 > u1)) {
									if (gaps == null)
										gaps = pools.getDefaultPool(1);
									tempScore += allocRegionAfter (gaps, subtr, u0, u1, b0 - 1, r1 - 1).getCost();
									if (tempScore >= score)
										break union;
								}
								if ((b3 > a3) && (r3 < u3)) {
									if (gaps == null)
										gaps = pools.getDefaultPool(1);
									tempScore += allocRegionAfter (gaps, subtr, u0, r3 + 1, b0 - 1, u3).getCost();
									if (tempScore >= score)
										break union;
								}
							} else if (b0 < a0) {
								if ((a1 < b1) && (r1 > u1)) {
									if (gaps == null)
										gaps = pools.getDefaultPool(1);
									tempScore += allocRegionAfter (gaps, subtr, u0, u1, a0 - 1, r1 - 1).getCost();
									if (tempScore >= score)
										break union;
								}
								if ((a3 > b3) && (r3 < u3)) {
									if (gaps == null)
										gaps = pools.getDefaultPool(1);
									tempScore += allocRegionAfter (gaps, subtr, u0, r3 + 1, a0 - 1, u3).getCost();
									if (tempScore >= score)
										break union;
								}
							}

							// Empty corners on the right
							if (b2 > a2) {
								if ((a1 < b1) && (r1 > u1)) {
									if (gaps == null)
										gaps = pools.getDefaultPool(1);
									tempScore += allocRegionAfter (gaps, subtr, a2 + 1, u1, u2, r1 - 1).getCost();
									if (tempScore >= score)
										break union;
								}
								if ((a3 > b3) && (r3 < u3)) {
									if (gaps == null)
										gaps = pools.getDefaultPool(1);
									tempScore += allocRegionAfter (gaps, subtr, a2 + 1, r3 + 1, u2, u3).getCost();
									if (tempScore >= score)
										break union;
								}
							} else if (a2 > b2) {
								if ((b1 < a1) && (r1 > u1)) {
									if (gaps == null)
										gaps = pools.getDefaultPool(1);
									tempScore += allocRegionAfter (gaps, subtr, b2 + 1, u1, u2, r1 - 1).getCost();
									if (tempScore >= score)
										break union;
								}
								if ((b3 > a3) && (r3 < u3)) {
									if (gaps == null)
										gaps = pools.getDefaultPool(1);
									tempScore += allocRegionAfter (gaps, subtr, b2 + 1, r3 + 1, u2, u3).getCost();
									if (tempScore >= score)
										break union;
								}
							}

							// Only a strict improvement chooses the union.
							if (tempScore < score) {
								score = tempScore;
								dest = CALC_UNION;
							}
						}
					}
				}
			}

			scratch = null;

			// Cut subtr into the parts that newreg does not cover
			split: {
				// Pieces are a full-width strip above, left and right strips in the overlap rows,
				// and a full-width strip below. Each is made only where subtr reaches past newreg
				// on that side. For the example above, the pieces are 0,0-9,4 and 0,5-4,9.
				if ( (!nocheck) && (c0 <= c2) && (c1 <= c3)) {
					tempScoreB = newreg.getCost();

					// Above
					if (a1 == u1 && b1 > a1) {
						if (scratch == null)
							scratch = pools.getPool(tempType, POOL_ALLOC);
						tempScoreB += subtr.allocRegion(scratch, a0, a1, a2, b1 - 1)
							.getCost();

						if (tempScoreB >= score)
							break split;
					}

					// Left
					if ( (a0 == u0) && (c1 <= a3) && (c0 > a0) && (c3 >= a1)) {
						if (scratch == null)
							scratch = pools.getPool (tempType, POOL_ALLOC);
						tempScoreB += subtr.allocRegion (scratch, a0, c1, c0 - 1, c3).getCost();

						if (tempScoreB >= score)
							break split;
					}

					// Right
					if ( (a2 == u2) && (c2 < a2) && (c1 <= a3) && (c3 >= a1) ) {
						if (scratch == null)
							scratch = pools.getPool (tempType, POOL_ALLOC);
						tempScoreB += subtr.allocRegion (scratch, c2 + 1, c1, a2, c3).getCost();

						if (tempScoreB >= score)
							break split;
					}

					// Below
					if ( (a3 == u3) && (c3 < a3)) {
						if (scratch == null)
							scratch = pools.getPool (tempType, POOL_ALLOC);
						tempScoreB += subtr.allocRegion (scratch, a0, c3 + 1, a2, a3).getCost();

						if (tempScoreB >= score)
							break split;
					}

					// Not read after this point.
					long subtrCost = tempScoreB - newreg.getCost();

					// Uses <=, so a split wins ties against the score chosen so far.
					if (tempScoreB <= score) {
						score = tempScoreB;
						dest = CALC_RACE;
					}
				}
			}

			switch (dest) {
				case CALC_NONE:
					if (scrap != null) {
						scrap.release();
					}
					if (gaps != null) {
						gaps.release();
					}

					// In this branch, with overlap, split pieces that were made mean the split was
					// abandoned. They are released, subtr is kept, and alt is set.
					if ((c0 <= c2) && (c1 <= c3)) {
						if (scratch != null && scratch.isNotEmpty()) {
							scratch.release();
							alt = true;
							break;
						}
						// Without pieces, subtr is removed unless nocheck is set. The method ends
						// with null when subtr has FLAG_EMPTY or newreg has it.
						if (!nocheck) {
							pools.releaseTo(subtr, accum);
						}
						if ((subtr.flags & FLAG_EMPTY) == 0 && !nocheck) {
							break;
						}
						return null;
					}
					break;
				case CALC_FULL: {
					if (scrap != null) {
						scrap.release();
					}
					if (scratch != null) {
						scratch.release();
					}
					if (gaps != null) {
						gaps.release();
					}
					RegionPool fullPool = pools.getDefaultPool(NONE);
					// The bounding box comes from the default NONE pool and is moved in after
					// subtr. Then subtr and newreg are removed, and later passes compare against
					// the box.
					Region full = Region.allocRegionAfter(fullPool, subtr, u0, u1, u2, u3);
					fullPool.moveTo(subtr, accum);

					// Remove list entries.
					pools.releaseTo(subtr, accum);
					pools.releaseTo(newreg, accum);
					newreg = full; // The result replaces the input.
					break;
				}
				case CALC_UNION:
					if (scratch != null) {
						scratch.release();
					}

					// Gap fillers are kept only when the union region lacks FLAG_HASPREV;
					// otherwise they go back to their bucket.
					if (gaps != null && gaps.isNotEmpty() 
						&& ((calc.flags & FLAG_HASPREV) == 0)) {
						gaps.moveTo (subtr, accum);
					} else if (gaps != null) {
						gaps.release();
					}

					// The union goes into accum after subtr before subtr and newreg are released,
					// and it then becomes newreg.
					scrap.moveTo(subtr, accum);

					pools.releaseTo(subtr, accum);
					pools.releaseTo(newreg, accum);
					newreg = calc;
					break;
				case CALC_RACE:
					if (scrap != null) {
						scrap.release();
					}
					if (gaps != null) {
						gaps.release();
					}
					if (scratch != null && scratch.isNotEmpty()) {
						// The split pieces take subtr's place, and newreg stays as it is.
						scratch.moveTo (subtr, accum);
					}

					pools.releaseTo(subtr, accum);
					break;
				default:
					throw new Error ("Not impl: " + dest);
			}

			// Pieces were inserted after subtr's old position, so walking back from base does not
			// revisit them.
			subtr = base;
		}

		// The result of the method is the rewritten accum list.
		return null;
	}
}
