/*
 * Describes a rectangular copy from a source position to this region's bounds. When the region is
 * re-bounded, the source point moves by the same amount as the top-left corner, so each
 * destination pixel still maps to the same source pixel. The source and offset getters expose this
 * mapping.
 */
package app.view.render;

public class CopyRegion extends Region {

	// Source position of the copy.
	private int srcX, srcY;

	public CopyRegion (int left, int top, int right, int bottom, int srcX, int srcY) {
		super (COPY, left, top, right, bottom, COPY_COST, FLAG_HASCOLOR);

		this.srcX = srcX;
		this.srcY = srcY;
	}

	protected Region copyWithBounds (Region dst, int left, int top, int right, int bottom) {
		// The shift of the new top-left corner. For example, if left is 10, srcX is 100 and the
		// new left is 14, then xd is 4 and the new srcX is 104.
		int xd = left - this.left;
		int yd = top - this.top;

		if (dst == null) {
			// First
			dst = new CopyRegion (left, top, right, bottom, 
				srcX + xd, srcY + yd);
		} else {
			// A reused destination must already have the COPY type, so the cast below is only
			// reached for copy regions.
			if (dst.type != COPY) {
				throw new Error ("wrong type");
			}

			dst.left = left;
			dst.top = top;
			dst.right = right;
			dst.bottom = bottom;

			CopyRegion cDest = (CopyRegion) dst;

			// The source is moved by the same delta as the destination, which keeps the pixel
			// mapping unchanged.
			cDest.srcX   = srcX + xd;
			cDest.srcY   = srcY + yd;
		}

		copyTagTo (dst);

		return dst;
	}

	public String toString () {
		return  wrapClip ("COPY")
					+ " dstx=" + left + " dsty=" + top
					+ " w=" + (right - left + 1) + " h=" + (bottom - top + 1)
					+ " srcx=" + srcX + " srcy=" + srcY;
	}

	public int getSrcX () {
		return srcX;
	}
	
	public int getSrcY () {
		return srcY;
	}	

	/**
	 * Destination minus source. For example, left 30 and srcX 10 give an offset of 20.
	 */
	public int getOffsetX () {
		return left - srcX;
	}

	public int getOffsetY () {
		return top - srcY;
	}
}
