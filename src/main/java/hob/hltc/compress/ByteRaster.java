/*
 * Byte-array raster with format code 2: drawRegion keeps the caller's byte array, and putRegion
 * passes it to the peer's m_00_0005 with a null palette.
 */
package hob.hltc.compress;

import app.io.PixelFormat;
import hob.rdpsound.JSSEWIC1;

public class ByteRaster extends TrueWindowsRaster {

	private byte[]  pixels;
	
	/**
	 * Creates a new ByteRaster object.
	 */
	protected ByteRaster(JSSEWIC1 peer, PixelFormat pm, String title) {
		super(peer, pm, title, 2);
	}

	public void drawRegion(Object raster, int w, int h) {
		// Stored before the superclass call, so the array is in place when drawRegion sizes the
		// codec.
		pixels = (byte[]) raster;
		super.drawRegion(raster, w, h);		
	}
	
	protected void putRegion(int x, int y, int w, int h) {
		getPeer().m_00_0005(x, y, w, h, pixels, null);
	}

	protected void fillRegion(int x, int y, int w, int h, int rgb) {
		getPeer().m_00_0003(x, y, w, h, rgb, null);
	}
	
	protected Object getPixels() {
		return pixels;
	}
}
