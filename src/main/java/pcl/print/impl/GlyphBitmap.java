/*
 * Pairs raw glyph bytes with an id and a bold flag.
 */
package pcl.print.impl;

class GlyphBitmap {
	public int id;
	public boolean bold=false;
	public byte[] data;
}
