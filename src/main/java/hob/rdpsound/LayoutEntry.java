package hob.rdpsound;

import java.io.PrintWriter;

/**
 * One entry of a keyboard layout table, found in its EntryList by its key: a key code, a key
 * character or a combination of them.
 */
abstract class LayoutEntry implements Cloneable
{
	public abstract int getKey();

	public abstract void dump(PrintWriter pw,String prefix);

	public abstract int parse(AwtKeyboard keyboard, byte[] buffer, int offset);

	/** Returns the entries under this one, or null when it has none. */
	public EntryList getEntries()
	{
		return null;
	}

	/**
	 * Shallow copy: any object fields are shared between the entry and its clone.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, because this class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}
}
