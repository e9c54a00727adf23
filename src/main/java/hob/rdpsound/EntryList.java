/*
 * Keeps layout entries in an array sorted by getKey, with binary-search lookup, insertion and
 * removal. parse fills a list from a packed buffer, where a header chooses the entry type for
 * every item and may name a parent list and keys to delete. mergeFrom and InheritedEntryList use
 * these to layer one list over another. When lists are copied or merged, the entry objects are
 * shared by reference.
 */
package hob.rdpsound;

import app.io.ByteReader;
import java.io.PrintWriter;
import java.io.StringWriter;

class EntryList
{
	protected int count;
	protected LayoutEntry[] items;

	protected int prevId; // a parent ID (if nonzero)
	protected EntryList parent; // a parent
	protected int removedCount; // the number of removed entries
	protected int[] removedIds; // removed entry IDs

	public EntryList()
	{
		items = new LayoutEntry[1];
	}

	public EntryList(int count)
	{
		items = new LayoutEntry[count];
	}

	/**
	 * Binary search over items[0..count-1]. It works only while those items are in ascending key
	 * order, and it returns -1 when the key is absent or the list is empty.
	 */
	public int indexOfKey(int key)
	{
		int lo = 0;
		int hi = count - 1;

		while (lo <= hi)
		{
			int i = lo + ((hi - lo) >> 1);
			int midKey = items[i].getKey();

			if (midKey == key)
			{
				return i;
			}
			else if (midKey < key)
			{
				lo = i + 1;
			}
			else
			{
				hi = i - 1;
			}
		}
		return -1;
	}

	public LayoutEntry getEntry(int key)
	{
		int idx = indexOfKey(key);
		if (idx != -1)
		{
			return items[idx];
		}
		return null;
	}

	/**
	 * Uses the same search as indexOfKey; when the search ends without a match, lo is the slot
	 * that keeps the order.
	 */
	public boolean addEntry(LayoutEntry entry)
	{
		int lo = 0;
		int hi = count - 1;
		int entryKey = entry.getKey();
		int idx;

		while (lo <= hi)
		{
			int i = lo + ((hi - lo) >> 1);
			int midKey = items[i].getKey();

			if (midKey == entryKey)
			{
				// A duplicate key is rejected and the list is left unchanged.
				return false;
			}
			else if (midKey < entryKey)
			{
				lo = i + 1;
			}
			else
			{
				hi = i - 1;
			}
		}
		// Example: adding key 5 to keys {3, 8} gives idx 1, and 8 moves to slot 2.
		idx = lo;
		count++;
		// When the new count reaches the array length, a new array of exactly count slots is
		// built. The part before idx is copied as is and the rest is shifted up one slot around
		// the gap; otherwise the entries shift in place.
		if (count >= items.length)
		{
			int len = count;
			LayoutEntry[] newItems = new LayoutEntry[len];
			if (idx > 0)
			{
				System.arraycopy(items, 0, newItems, 0, idx);
			}
			int remain = len - idx - 1;
			if (remain > 0)
			{
				System.arraycopy(items, idx, newItems, idx + 1, remain);
			}
			newItems[idx] = entry;
			items = newItems;
		}
		else
		{
			int remain = count - idx - 1;
			if (remain > 0)
			{
				System.arraycopy(items, idx, items, idx + 1, remain);
			}
			items[idx] = entry;
		}
		return true;
	}

	public boolean removeEntry(int key)
	{
		int idx = indexOfKey(key);
		if (idx == -1)
		{
			return false;
		}
		else
		{
			// Later entries move down one slot; the former last slot keeps its old reference but
			// lies beyond count.
			System.arraycopy(items, idx + 1, items, idx, count - idx - 1);
			count--;
			return true;
		}
	}

	public void copyTo(EntryList other)
	{
		for (int i = 0; i < count; i++)
		{
			// Keys already present in other are skipped, because addEntry refuses duplicates.
			other.addEntry(items[i]);
		}
	}

	public void dump(PrintWriter pw,String prefix)
	{
		pw.println(prefix + "c_kelist(#" + hashCode() + ",len=" + count + ")");
		for (int i = 0; i < count; i++)
		{
			items[i].dump(pw, prefix + "   ");
		}
		pw.println(prefix + "c_kelist(#" + hashCode() + ") END");
	}

	public String dumpString()
	{
		StringWriter sw = new StringWriter();
		dump(new PrintWriter(sw), "");
		return sw.toString();
	}

	public int parse(AwtKeyboard keyboard, byte[] buffer, int offset)
	{
		int i = offset;
		int[] p = new int[1];
		int flag;
		int cmd;
		int limit = buffer.length;

		i += ByteReader.readVarIntLE(buffer, i, limit, p);
		flag = p[0];
		// Header bits 0-1 give the entry type of every item, bit 2 says a parent ID and a removal
		// list follow, and bits 3-18 give the item count. Example: header 0x2D gives type 1, the
		// flag set, and count 5.
		cmd = (flag & 0x00000003) >> 0;
		prevId = 0;
		count = (flag & 0x0007FFF8) >> 3;

		if((flag & 0x00000004)!=0)
		{
			i += ByteReader.readVarIntLE(buffer, i, limit, p);
			prevId = p[0];
			i += ByteReader.readVarIntLE(buffer, i, limit, p);
			removedCount = p[0];
			if (removedCount > 0)
			{
				removedIds = new int[removedCount];

				for(int j=0;j<removedCount;j++)
				{
					i += ByteReader.readVarIntLE(buffer, i, limit, p);
					removedIds[j] = p[0];
				}
			}
		}

		// Items are stored in buffer order without sorting, so the buffer must already list keys
		// in ascending order for the binary searches to work.
		items = new LayoutEntry[count];

		for(int j=0;j<count;j++)
		{
			switch (cmd)
			{
			case 0:
				items[j] = new KeycodeEntry(0);
				break;
			case 1:
				items[j] = new KeycharEntry(0);
				break;
			case 2:
				items[j] = new CombinedEntry();
				break;
			default:
				throw new Error("unknown command");
			}
			// Each entry's parse returns the bytes it consumed, which moves the cursor to the next
			// item.
			i += items[j].parse(keyboard, buffer, i);
		}
		return i - offset;
	}

	public void mergeFrom(EntryList src)
	{
		// The source's removals apply first; then each source entry replaces any entry with the
		// same key, so src wins on conflicts.
		for (int i = 0; i < src.removedCount; i++)
		{
			removeEntry(src.removedIds[i]);
		}

		for (int i = 0; i < src.count; i++)
		{
			LayoutEntry e = src.items[i];
			if (removeEntry(e.getKey()))
			{
			}
			addEntry(e);
		}
	}

}
