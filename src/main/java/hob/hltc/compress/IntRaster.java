/*
 * Int-array raster with format code 3: drawRegion keeps the caller's int array, and putRegion
 * hands it to the peer's m_00_0006, which takes no palette argument; fills pass the colour
 * unchanged.
 */
package hob.hltc.compress;

import app.io.PixelFormat;
import hob.rdpsound.JSSEWIC1;

public class IntRaster extends TrueWindowsRaster {

	private int[] pixels;
	
	/**
	 * Creates a new IntRaster object.
	 */
	protected IntRaster(JSSEWIC1 peer, PixelFormat pm, String title) {
		super(peer, pm, title, 3);
	}

	public void drawRegion(Object raster, int w, int h) {
		pixels = (int[]) raster;
		super.drawRegion(raster, w, h);		
	}
	
	protected void putRegion(int x, int y, int w, int h) {
		getPeer().m_00_0006(x, y, w, h, pixels);
	}

	protected void fillRegion(int x, int y, int w, int h, int rgb) {
		getPeer().m_00_0003(x, y, w, h, rgb, null);
	}
	
	protected Object getPixels() {
		return pixels;
	}
}
