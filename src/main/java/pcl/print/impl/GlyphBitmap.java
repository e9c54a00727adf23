package pcl.print.impl;

class GlyphBitmap {
	public int chr;
	public boolean bold=false;
	public byte[] bmp; 
}
