/*
 * A region filled with one colour. Re-bounding a fill carries the colour across, and sameType lets
 * two fills merge only when their colours are equal.
 */
package app.view.render;

public class FillRegion extends Region {

	private int color;

	public FillRegion (int left, int top, int right, int bottom, int color) {
		super (FILL, left, top, right, bottom, FILL_COST, FLAG_HASCOLOR);

		this.color = color;
	}

	final void setBoundsAndColor (int left, int top, int right, int bottom,
  int color) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		// Resets the cached cost so that getCost recomputes it from the new bounds.
		cachedCost = -1;
		this.color = color;
	}

	protected Region copyWithBounds(Region dst, int left, int top, int right, int bottom) {
		if (dst == null) {
			dst = new FillRegion(left, top, right, bottom, this.color);
		} else {
			// A reused destination must already have the FILL type before it is cast.
			if (dst.type != FILL) {
				throw new Error("wrong type: " + dst.type);
			}

			((FillRegion) dst).setBoundsAndColor(left, top, right, bottom, this.color);
		}
		copyTagTo(dst);

		return dst;
	}

	protected boolean sameType(Region o) { 
		// The type check runs first, so the colour comparison and its cast only happen when both
		// regions have the same type.
		return super.sameType(o) 
			? (color == ((FillRegion) o).color) : false; 
	}

	public String toString () {
		return wrapClip ("FR") + " x=" + left
				+ " y=" + top 
				+ " w=" + (right - left + 1) 
				+ " h=" + (bottom - top + 1) 
				+ " im_color=0x" + Integer.toHexString(color)
				+ " time=" + getCost ();
	}
	
	/** 
	 * Get the colour of this region
	 *
	 * @return the fill colour
	 */
	
	public final int getColor() {
		// An int colour value, printed in hex by toString.
		return color;
	}

}
