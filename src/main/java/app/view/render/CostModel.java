/*
 * Estimates the time to draw a rectangle as a fixed per-call cost plus a per-pixel cost multiplied
 * by the pixel count.
 */
package app.view.render;

public final class CostModel {

	private int callTime;
	private int pixelTime;

	public CostModel (int calltime, int pixeltime) {
		this.callTime = calltime;
		this.pixelTime = pixeltime;	
	}

	public void setLimit (int t) {
		callTime = t;
	}

	public void setWeight (int t) {
		pixelTime = t;
	}

	public String toString () {
		return "calltime=" + callTime + " pixeltime=" + pixelTime;
	}

	public long estimate(int w, int h) {
		// Example with FILL_COST (4374, 1) on a 10x10 rectangle: 1 * 100 + 4374 gives 4474.
		return (long) pixelTime * (w * h) + callTime;
	}
}
