/*
 * Maps one character value to either a modifier description or a nested list of combined entries,
 * read from a packed buffer. Its key in the enclosing sorted list is the character value itself.
 */
package hob.rdpsound;

import app.io.ByteReader;
import java.io.PrintWriter;

class KeycharEntry extends LayoutEntry
{
	int keychar;
	ModifierKey modifier;
	EntryList combined;

	public KeycharEntry(int keychar)
	{
		this.keychar = keychar;
	}

	public void dump(PrintWriter pw,String prefix)
	{
		// parse sets exactly one of modifier or combined, so this assumes parse has run.
		if (modifier != null)
		{
			pw.println(prefix + "keychar=0x" + Integer.toHexString(keychar) + "(" + keychar + ")");
			modifier.dump(pw, prefix + "   ");
		}
		else
		{
			pw.println(prefix + "keychar=0x" + Integer.toHexString(keychar) + "(" + keychar + ") --> COMBINED");
			combined.dump(pw, prefix + "   ");
		}
	}

	public int parse(AwtKeyboard keyboard, byte[] buffer, int offset)
	{
		int i = offset;
		long[] p = new long[1];

		i += ByteReader.readVarLongLE(buffer,i,buffer.length,p);

		keychar = (int)(p[0] >> 1);
		// Bit 0 of the value picks the branch: clear reads a modifier chain, set reads a nested
		// entry list. The remaining bits are the character.
		if((p[0] & 1) == 0)
		{
			modifier = new ModifierKey();
			i += modifier.parse(keyboard, buffer, i);
		}
		else
		{
			combined = new EntryList();
			i += combined.parse(keyboard, buffer, i);
		}
		return i - offset;
	}

	public int getKey()
	{
		return keychar;
	}

	public Object clone()
	{
		throw new Error("no need to clone it");
	}

}
