/*
 * Reusable holder for putImage arguments: set overwrites six ints in the order x, y, width,
 * height, offset, length and stores both arrays by reference, and releaseImage passes all three to
 * the peer.
 */
package hob.hltc.compress;

public class RasterArgs  {
	private int[] params = new int[6];
	private byte[] data;
	private int[] extra;
	
	/**
	 * Creates a new RasterArgs object.
	 */
	protected RasterArgs() {
		super();
	}

	protected void set(int x, int y, int w, int h, byte[] data, int[] extra, int offset, int length) {
		params[0] = x;
		params[1] = y;
		params[2] = w;
		params[3] = h;
		params[4] = offset;
		params[5] = length;
		this.data = data;
		this.extra = extra;
	}

	protected int[] getParams() {
		return params;
	}

	protected byte[] getData() {
		return data;
	}

	protected int[] getExtra() {
		return extra;
	}
}
