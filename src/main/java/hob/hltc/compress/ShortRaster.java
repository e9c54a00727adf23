/*
 * Short-array raster with format code 1: drawRegion keeps the caller's short array, and putRegion
 * hands it to the peer's m_00_0010; fills pass the colour unchanged with no palette.
 */
package hob.hltc.compress;

import app.io.PixelFormat;
import hob.rdpsound.JSSEWIC1;

public class ShortRaster extends TrueWindowsRaster {

	private short[] pixels;
	
	/**
	 * Creates a new ShortRaster object.
	 */
	protected ShortRaster(JSSEWIC1 peer, PixelFormat pm, String title) {
		super(peer, pm, title, 1);
	}

	public void drawRegion(Object raster, int w, int h) {
		pixels = (short[]) raster;
		super.drawRegion(raster, w, h);
	}
	
	protected void putRegion(int x, int y, int w, int h) {
		getPeer().m_00_0010(x, y, w, h, pixels);
	}

	protected void fillRegion(int x, int y, int w, int h, int rgb) {
		getPeer().m_00_0003(x, y, w, h, rgb, null);
	}
	
	protected Object getPixels() {
		return pixels;
	}
}
