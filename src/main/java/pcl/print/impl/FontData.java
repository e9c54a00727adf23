/*
 * Holds one downloaded bitmap font. parseHeader decodes the font descriptor bytes into metrics and
 * allocates 256 glyph slots. decodeGlyph fills one slot per character from data chunks, either raw
 * rows or run-length rows. A glyph may span several chunks: mode and the last* fields carry the
 * decoder's position between calls, so a glyph's continuation chunks must follow its first chunk
 * in order, with no other glyph's data between them. The copy constructor deep-copies the glyphs,
 * and clearGlyph empties a slot.
 */
package pcl.print.impl;

import java.awt.Dimension;

class FontData
{
	public int fontId;
	public byte charset;
	public byte pitch;
	public boolean proportional;
	public int weight;
	public char character;
	public float pointSize;
	public float verticalSize;
	public byte style;
	public byte spacing;
	public int escapement;
	public byte underlineStyle;
	public int unitsPerEm;
	public int ascent;
	public byte[][] glyphBitmaps;
	public Dimension[] glyphSizes;
	public Dimension[] glyphOffsets;
	public int[] glyphAdvances;
	public boolean italic=false;
	
	/**
	 * These persist between decodeGlyph calls. lastWidth is the byte count (raw mode) or bit
	 * position (run-length mode) reached. lastX is the pending row repeat count, lastY the
	 * run-length state, and lastRowWidth the bit where the current row ends.
	 */
	public int mode;
	public int lastX;
	public int lastY;
	public int lastWidth;
	public int lastRowWidth;

	/**
	 * Offsets are relative to doffset, and bounds come only from the array itself: an index past
	 * its end lands in the catch and returns -1. Glyph arrays are allocated only once, so parsing
	 * a header again keeps the existing glyphs.
	 */
	public int parseHeader(byte[] bytedata, int doffset,int dlen)
	{
		try{
			if(bytedata[doffset+2] != 0 && bytedata[doffset+2] != 20)
			{ System.out.println("Warning: Font Header Format not supported."); }
			charset = bytedata[doffset+3];
			pitch = bytedata[doffset+12];
			proportional = (bytedata[doffset+13]!=0);
			// Weight is the top 11 bits of bytes 14-15, and character is the low 5 bits plus 64.
			// For example, bytes 0x01 0x23 give weight 291>>>5 = 9 and character 3+64 = 'C'.
			weight = ((bytedata[doffset+14]&0xff)<<8 | (bytedata[doffset+15]&0xff))>>>5;
			character = (char)((bytedata[doffset+15]&0x1f)+64);
			if(bytedata[doffset+2] == 20) 
			{
				unitsPerEm=((bytedata[doffset+64]&0xff)<<8) + (bytedata[doffset+65]&0xff);
				ascent=((bytedata[doffset+66]&0xff)<<8) + (bytedata[doffset+67]&0xff);
			}
			else
				unitsPerEm = ascent = 300;
			// Pitch is a 16-bit value plus a 1/256 fraction from byte 40. With unitsPerEm 300 and
			// pitch bytes 0x00 0x78 (120), the point size is 300*4/120 = 10.
			float spt=(bytedata[doffset+40] & 0xff) / 256f;
			pointSize = unitsPerEm * 4 /
				(((bytedata[doffset+16]&0xFF)<<8)+(bytedata[doffset+17]&0xFF)+ spt);
			float vsize=(bytedata[doffset+41]&0xff) / 256f;
			// Height is also 16 bits plus a 1/256 fraction, scaled by 72/(4*ascent): a height of
			// 1200 with ascent 300 gives 72.
			verticalSize = (((bytedata[doffset+18]&0xFF)<<8)+(bytedata[doffset+19]&0xFF)+ vsize) /(4*ascent) * 72;
			style = (byte)(bytedata[doffset+23] & 0x03);
			spacing = bytedata[doffset+24];
			// Byte 26 is the high byte here and byte 25 the low byte, the reverse of the other
			// two-byte fields.
			escapement = ((bytedata[doffset+26]&0xff)<<8) + (bytedata[doffset+25]&0xff);
			underlineStyle = bytedata[doffset+30];
			if (glyphBitmaps == null) {
				glyphBitmaps = new byte[256][];
				glyphSizes = new Dimension[256];
				glyphOffsets = new Dimension[256];
				glyphAdvances = new int[256];
			}
		}
		catch(Exception pe) {
			System.out.println(pe+" occured in Font processing");
			return -1;}
	    return 0;
	}
	
	/**
	 * Byte 1 of the chunk tells a new glyph (0) from a continuation. Returns 0 on success, and -1
	 * for an unknown mode or any exception, such as a continuation into a slot that holds no
	 * bitmap.
	 */
	public int decodeGlyph(int glyphIndex,byte[] bytedata, int doffset,int dlen)
	{
		int xOffset = 0;
		int counter = 0;
		int state = 0;
		int offset = 0;
		int rowWidth = 0;
		try{
			if(bytedata[doffset+1]==0) // new (not continuation) glyph data
			{
				mode = bytedata[doffset+3];
				// The offsets keep the sign of their unmasked high byte, so they may be negative;
				// sizes are unsigned. Rows are padded to whole bytes: width 10 and height 5 give
				// ((10+7)>>>3)*5 = 10 bytes.
				glyphOffsets[glyphIndex] = new Dimension(bytedata[doffset+6]<<8 | (bytedata[doffset+7]&0xff),
						bytedata[doffset+8]<<8 | (bytedata[doffset+9]&0xff));
				glyphSizes[glyphIndex] = new Dimension((bytedata[doffset+10]&0xff)<<8 | (bytedata[doffset+11]&0xff),
						(bytedata[doffset+12]&0xff)<<8 | (bytedata[doffset+13]&0xff));
				rowWidth = glyphSizes[glyphIndex].width;
				// The advance is signed and divided by 4.
				glyphAdvances[glyphIndex] = ((bytedata[doffset+14]<<8) | (bytedata[doffset+15]&0xff))/4;
				glyphBitmaps[glyphIndex] = new byte[((glyphSizes[glyphIndex].width+7)>>>3)*glyphSizes[glyphIndex].height];
				offset = doffset + 16;
			}
			else
			{
				// A continuation resumes where the previous chunk stopped; its data starts after a
				// 2-byte chunk header.
				rowWidth = lastRowWidth;
				xOffset = lastX;
				state = lastY;
				counter = lastWidth;
				offset = doffset+2;
			}
			final int dend = doffset+dlen;
			switch(mode)
			{
				case 1: // Uncompressed mode
					// Raw mode appends the chunk's bytes at byte position counter, so the rows
					// must already be padded; copying past the allocated size throws and returns
					// -1.
					System.arraycopy(bytedata,offset,glyphBitmaps[glyphIndex],counter,(dend-offset));
					counter += (dend-offset);
					lastWidth = counter;
					break;
				// Here counter is a bit position in the bitmap. Each row is a repeat count
				// followed by alternating gap and dark run lengths, until the row's width is
				// covered.
				case 2: // Compressed mode
					final byte[] bitmap = glyphBitmaps[glyphIndex];
                    while(offset<dend) {
                        switch(state){
                            case 0:	// row repeat count
                                xOffset= (bytedata[offset++] &0xff);
                                rowWidth = counter + glyphSizes[glyphIndex].width;
                                // When data runs out after any field, the state is saved, so the
                                // next chunk resumes at the right field.
                                if (offset>=dend) {state = 1; continue;}
                            case 1:	// gap_lenght
                                counter += (bytedata[offset++] &0xff);
                                state = 2;
                                if (!(counter >= rowWidth) && offset>=dend) continue;  // reentrant
                            case 2: // dark_length
                                break;
                        	default: continue;
                        }
                        if(counter < rowWidth)
                        {
                            int grun = bytedata[offset++] & 0xff;
                            while(--grun>=0)
                            {
                                final int m = counter >>> 3;
                                // Bits are set most significant first and OR-ed into a zeroed
                                // array: counter 10 sets 0x80>>>2 = 0x20 in byte 1.
                                bitmap[m] |= 0x80 >>> (counter & 7);
                                counter++;
                            }
                        }
                        if(!(counter >= rowWidth)) {
                            state = 1;
                            continue;
                        }
                        // A finished row is copied repeat-count times right after itself, then
                        // counter jumps to the next byte-aligned row. With width 10, y is 2: a row
                        // ending at bit 10 gives z = 2, one repeat copies bytes 0-1 to 2-3, and
                        // counter becomes 32.
                        final int y = (glyphSizes[glyphIndex].width + 7) >>> 3; // current glyph width in byte
                        int z = (counter + 7) >>> 3; // current glyph x pos in bytes
                        while(--xOffset>=0) {
                            System.arraycopy(bitmap, z-y, bitmap, z, y);
                            z += y;
                        }
                        counter = z<<3;
                        state = 0;
                    }
                    lastWidth = counter;
                    lastX = xOffset;
                    lastY = state;
                    lastRowWidth = rowWidth;
                    break;
				default:
					return -1;
			}
		}
		catch(Exception pe)	{System.out.println(pe+" occured in Character processing ");pe.printStackTrace();return -1;}
		return 0;
	}

	public FontData(int id) 
	{
		fontId=id;
	}

	/**
	 * Deep-copies the metrics and every filled glyph slot; the decoder state and italic are not
	 * copied. A source without glyph arrays throws inside the try, which is logged and leaves this
	 * font's glyph arrays null.
	 */
	public FontData(int id, FontData otherfont)
	{
		try{
			fontId=id;
			charset = otherfont.charset;
			pitch = otherfont.pitch;
			proportional = otherfont.proportional;
			weight = otherfont.weight;
			character = otherfont.character;
			pointSize = otherfont.pointSize;
			verticalSize = otherfont.verticalSize;
			style = otherfont.style;
			spacing = otherfont.spacing;
			escapement = otherfont.escapement;
			underlineStyle = otherfont.underlineStyle;
			unitsPerEm = otherfont.unitsPerEm;
			ascent = otherfont.ascent;
			int len = otherfont.glyphBitmaps.length;
			glyphBitmaps = new byte[len][];
			glyphSizes = new Dimension[len];
			glyphOffsets = new Dimension[len];
			glyphAdvances = new int[len];
			while(--len>=0)
			{
				if(otherfont.glyphBitmaps[len] != null)
				{
					glyphBitmaps[len] = new byte[otherfont.glyphBitmaps[len].length];
					System.arraycopy(otherfont.glyphBitmaps[len],0,glyphBitmaps[len],0,glyphBitmaps[len].length);
					glyphSizes[len] = new Dimension(otherfont.glyphSizes[len]);
					glyphOffsets[len] = new Dimension(otherfont.glyphOffsets[len]);
					glyphAdvances[len] = otherfont.glyphAdvances[len];
				}
			}
		}
		catch(Exception cloneexcep){System.out.println(cloneexcep+" occurred in Font cloning");}
	}

	/**
	 * Returns 0 in every case; an index outside the glyph arrays throws.
	 */
	public int clearGlyph(int glyphIndex){
		if(glyphBitmaps != null && glyphBitmaps[glyphIndex] != null) {
			glyphBitmaps[glyphIndex]=null;
			glyphSizes[glyphIndex] =null;
			glyphOffsets[glyphIndex]=null;
			glyphAdvances[glyphIndex]=0;
		}
		return 0;
	}

}
