/*
 * Declares native entry points for printing and hands out instances only when the configuration
 * reports the native library as available.
 */
package pcl.print.impl;

import app.io.Config;

public class JIPrt {

	/* Native methods */
	public native int GetError();
	public native void setstringproperty( int key, String value);
	public native boolean Open( String driver, String[] portNames );
	public native boolean Close();
	public native boolean StartPage();
	public native boolean FormFeed();
	public native boolean drawBitMap(int x, int y, int width, int height, byte[] Planes, byte[] color_planes);
	public native boolean drawBitMap32(int x, int y, int width, int height, int[] Planes, int[] color_plans);
	public native boolean m_fillrect( int x, int y, int width, int height, int cs_id, int color, int intensity, int gradient_type, int effect);
	public native int m_updateresidentfont( int iFontName, int cellwidth, byte bfont_orientation, byte bItalic, boolean bBold);
	public native int m_drawresidentchars( String pchText, int ch_count, int max_ascent,  int resfont_color );

	static private int loadState;	// 0: not attempted, >0: loaded, <0: not loaded

	/**
	 * Availability is checked once per JVM under the class lock and cached in loadState. Later
	 * calls return null if the library was unavailable, and otherwise a new instance each time.
	 */
	public static JIPrt getInstance( Config cfg ) {
		synchronized (JIPrt.class) {
			if (loadState == 0) {
				if (cfg.isLibraryAvailable("hob.hltc.jniprt"))
					loadState = 1;
				else
					loadState = -1;
			}
			if (loadState < 0)
				return null;
		}
		return new JIPrt();
	}
	
	protected JIPrt() {
	}

}
