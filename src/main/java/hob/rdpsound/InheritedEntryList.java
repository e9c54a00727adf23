/*
 * An entry list whose parsing waits until it is needed and which may inherit from an earlier list
 * named by its prevId. parseData parses this list and its ancestors once. applyTo then writes the
 * ancestors first and this list last into a target table, so later lists delete, replace or merge
 * what earlier ones defined.
 */
package hob.rdpsound;

import java.util.Vector;

class InheritedEntryList extends EntryList
{
	private byte[] data;
	private int offset;

	private Vector parents; // array of EntryList

	public InheritedEntryList(byte[] data, int offset, Vector parents)
	{
		this.data = data;
		this.offset = offset;
		this.parents = parents;
	}

	public void parseData(AwtKeyboard keyboard)
	{
		// data is cleared after parsing, so repeat calls return here.
		if (data == null) return;

		parse(keyboard, data, offset);
		if(prevId != 0)
		{
			// prevId is a one-based index into parents; the parent is parsed as well, so applyTo
			// can walk the chain.
			parent = (EntryList)parents.elementAt(prevId-1);
			((InheritedEntryList)parent).parseData(keyboard);
		}
		data = null;
	}

	public void applyTo(EntryList table,boolean needs)
	{
		if(needs && parent!= null)
		{
			// The layout has inheritance. 
			((InheritedEntryList)parent).applyTo(table, needs);
		}
		// Every listed removal must find its key; otherwise an Error stops the load.
		if(needs)
		{
			for(int i=0;i<removedCount;i++)
			{
				if(table.removeEntry(removedIds[i])==false)
				{
					throw new Error("the entry could not be found: id=0x" + Integer.toHexString(removedIds[i]));
				}
			}
		}

		for(int i=0;i<count;i++)
		{
			LayoutEntry e = items[i];
			LayoutEntry e2 = table.getEntry(e.getKey());
			if (e2 == null)
			{
				table.addEntry((LayoutEntry)e.clone());
			}
			else
			{
				EntryList entries = e.getEntries();
				EntryList oldEntries = e2.getEntries();

				// When both sides carry sub-lists, they are merged in place; otherwise the new
				// entry replaces the old one.
				if (entries == null || oldEntries == null)
				{
					// no sub-lists to merge: replace the entry
					table.removeEntry(e.getKey());
					table.addEntry((LayoutEntry)e.clone());
				}
				else
				{
					oldEntries.mergeFrom(entries);
				}
			}
		}
	}

}
