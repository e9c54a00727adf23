/*
 * Display sink that draws nothing. Every drawing call returns at once, putImage returns null and
 * getWidth returns 0. Its only state is the format recorded by selectFormat and returned by
 * getSurface. TrueWindowsSurface.createDisplay uses it when no event pump exists.
 */
package hob.hltc.compress;

import app.io.PixelFormat;
import app.view.render.DisplaySink;
import app.view.render.Region;
import app.view.render.ScreenUpdater;

class NullRaster extends DisplaySink {

	private PixelFormat pixelModel;
	private final TrueWindowsSurface owner;
	
	NullRaster(TrueWindowsSurface owner) {
		this.owner = owner;
	}
	
	public void close() {
	}

	public Object putImage(int format, int i, int i1, int i2, int i3, byte[] bytes, int[] ints, int i4, int i5, Object o) {
		return null;
	}

	public void drawObject(Object o) {
	}

	public PixelFormat getSurface() {
		return pixelModel;
	}

	public void begin() {
	}

	public PixelFormat selectFormat(PixelFormat pm) {
		pixelModel = pm;
		return pm;
	}

	public int getWidth() {
		return 0;
	}

	public void drawRegion(Object obj0, int w, int h) {
	}

	public void releaseImage(Object obj) {

	}

	public void beepOrBell(int n, int n1) {
	}

	public void end() {
	}

	public void handleOrder(Region clip, ScreenUpdater clipper) {
	}

}
