/*
 * Palette-indexed raster with format code 0. It starts with no pixel model and takes both the
 * model and its palette from selectFormat. drawRegion keeps the index bytes, and every put and
 * fill passes that palette to the peer.
 */
package hob.hltc.compress;

import app.io.PixelFormat;
import hob.rdpsound.JSSEWIC1;

public class IndexedRaster extends TrueWindowsRaster {

	private byte[]  indices;
	private int[]   palette;
	
	/**
	 * Creates a new IndexedRaster object.
	 */
	protected IndexedRaster(JSSEWIC1 peer, String title) {
		super(peer, null, title, 0);
	}

    public void drawRegion(Object raster, int w, int h) {
        indices = (byte[]) raster;
        super.drawRegion(raster, w, h);     
    }

	public PixelFormat selectFormat(PixelFormat pm) {
		pixelModel = pm;
	    this.palette = pm.getPalette();
	    return pm;
	}

	protected void putRegion(int x, int y, int w, int h) {
		getPeer().m_00_0005(x, y, w, h, indices, palette);
	}

	protected void fillRegion(int x, int y, int w, int h, int rgb) {
		// Only the low 8 bits are sent as a palette index, so colour 0x1234 becomes index 0x34.
		getPeer().m_00_0003(x, y, w, h, rgb & 0xFF, palette);
	}
	
	protected Object getPixels() {
		return indices;
	}
}
