/*
 * Holds one entry of a combined-key list, read from a packed byte buffer: a keycode, a keychar and
 * a two-bit index, followed by a modifier description, another chained entry, or nothing. getKey
 * folds these fields into one int so that EntryList can keep entries sorted and binary-search
 * them.
 */
package hob.rdpsound;

import app.io.ByteReader;
import java.io.PrintWriter;

class CombinedEntry extends LayoutEntry
{
	int combinedIndex;
	int imKeycode;
	int imKeychar;
	CombinedEntry andEntry;
	ModifierKey entry;
	boolean flag;

	CombinedEntry next;

	public int getKey()
	{
		// Bits 16-18 of the 19-bit keychar move down to bits 13-15 and are XORed into the low
		// half, and the index lands in bits 14-15 of the code half. Example: keychar 0x41, keycode
		// 0x20 and index 1 give 0x41 and 0x4020, so the key is 0x40200041.
		int onlyChar = (imKeychar & 0xFFFF) ^ ((imKeychar & 0xFF0000) >> 3);
		int onlyCode = imKeycode ^ (combinedIndex << 14);
		return (onlyCode << 16) | (onlyChar & 0xFFFF);
	}

	public boolean isSentinel()
	{
		return imKeycode==0x7FFF && imKeychar==0xFFFF;
	}

	public void dump(PrintWriter pw,String prefix)
	{
		pw.print(prefix + "COMBINED("+combinedIndex+") im_keycode=0x" + Integer.toHexString(imKeycode) + "(" + imKeycode + ") im_keychar=0x" + Integer.toHexString(imKeychar));
		if (andEntry != null)
		{
			pw.println(" AND");
			andEntry.dump(pw, prefix);
		}
		else if (entry != null)
		{
			pw.println(" ->");
			entry.dump(pw, prefix + "   ");
		}
		else
		{
			pw.println(" -> NO ENTRY");
		}
	}

	public int parse(AwtKeyboard keyboard, byte[] buffer, int offset)
	{
		int i = offset;
		long[] p = new long[1];
		int[] q = new int[1];
		i += ByteReader.readVarLongLE(buffer,i,buffer.length,p);

		// Bit 0 of the first value marks a chained entry, bits 1-2 are the index, and the rest is
		// the keycode.
		combinedIndex = ((int)(p[0] >> 1)) & 3;
		imKeycode = (int)(p[0] >> 3);

		i += ByteReader.readVarIntLE(buffer,i,buffer.length,q);

		imKeychar = q[0] & 0x7FFFF;
		if((p[0] & 1) == 0)
		{
			// When bit 19 of the second value is set, no modifier follows, so entry stays null and
			// dump prints NO ENTRY.
			if((q[0] & 0x80000)==0)
			{
				entry = new ModifierKey();
				i += entry.parse(keyboard, buffer, i);
			}
		}
		else
		{
			andEntry = new CombinedEntry();
			i += andEntry.parse(keyboard, buffer, i);
		}
		return i - offset;
	}

	public Object clone()
	{
		throw new Error("no need to clone it");
	}

}
