/*
 * Maps one keycode to either a modifier description or a nested list of per-character entries,
 * read from a packed buffer and keyed by the keycode in the enclosing list. findEntry looks up a
 * character in that nested list. clone gives the copy its own list, so merges into the copy leave
 * the original's list membership alone.
 */
package hob.rdpsound;

import app.io.ByteReader;
import java.io.PrintWriter;

class KeycodeEntry extends LayoutEntry
{
	int keycode;
	EntryList entries;
	ModifierKey modifier;

	public KeycodeEntry(int keycode)
	{
		this.keycode = keycode;
	}

	/**
	 * Returns null when this keycode carries a modifier instead of a list, or when the character
	 * is not in the list.
	 */
	public KeycharEntry findEntry(int keychar)
	{
		if (entries == null) return null;
		return (KeycharEntry)entries.getEntry(keychar);
	}

	public void dump(PrintWriter pw,String prefix)
	{
		pw.println(prefix + "keycode=0x" + Integer.toHexString(keycode) + "(" + keycode + ")");
		if (entries != null)
		{
			entries.dump(pw, prefix + "   ");
		}
		else if (modifier != null)
		{
			modifier.dump(pw, prefix + "   ");
		}
	}

	public int parse(AwtKeyboard keyboard, byte[] buffer, int offset)
	{
		int i = offset;
		long[] p = new long[1];

		i += ByteReader.readVarLongLE(buffer,i,buffer.length,p);

		// As in KeycharEntry, bit 0 chooses a modifier (clear) or a nested list (set), and the
		// remaining bits are the keycode.
		keycode = (int)(p[0] >> 1);
		if((p[0] & 1) == 0)
		{
			modifier = new ModifierKey();
			i += modifier.parse(keyboard, buffer, i);
		}
		else
		{
			entries = new EntryList();
			i += entries.parse(keyboard, buffer, i);
		}
		return i - offset;
	}

	public int getKey()
	{
		return keycode;
	}

	public EntryList getEntries()
	{
		return (entries != null)?entries:null;
	}

	public Object clone()
	{
		KeycodeEntry e = (KeycodeEntry)super.clone();
		if (entries != null)
		{
			// The new list holds the same entry objects, so only its membership is independent of
			// the original.
			EntryList newEntries = new EntryList(entries.count);
			entries.copyTo(newEntries);
			e.entries = newEntries;
		}
		return e;
	}

}
