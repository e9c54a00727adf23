/*
 * Describes one keyboard layout: its name strings, three inherited entry tables, and codes derived
 * from the names. loadLayout turns the tables into plain, shift and alt key lists, and does so
 * only once. classify derives the key type, AltGr state, subtype and flags from the names by
 * pattern and version matching, and also stores them in summary. Each method needs its inputs set
 * first: the tables for loadLayout, and the keyboard type, locale, country and description names
 * for classify.
 */
package hob.rdpsound;

import app.io.PlatformInfo;

class KeyboardLayout
{
	static final String[] keyTypePrefixes = {
		"","","","","",
		"","","","",""
	};
	static final String[] subtypePrefixes = {
		"","","","","",
		""
	};

	/**
	 * The getters read slots 0 to 4 and slot 7; slots 5 and 6 are not read here.
	 */
	public String[] names;
	InheritedEntryList[] tables;
	boolean loaded;

	// filled by loadLayout
	EntryList[] lists;

	public EntryList plainKeys;
	public EntryList shiftKeys;
	public EntryList altKeys;

	public int keyType;
	public int altGrState;
	public int subtypeCode;
	public int layoutFlags;
	public int[] summary;

	public KeyboardLayout()
	{
		names = new String[8];
		tables = new InheritedEntryList[3];
		lists = new EntryList[3];
	}

	public String getLayoutName()
	{
		return names[0];
	}

	public String getDescription()
	{
		return names[1];
	}

	public String getLocale()
	{
		return names[2];
	}

	public String getKeyboardType()
	{
		return names[3];
	}

	public String getCountry()
	{
		return names[4];
	}

	public String getLayoutId()
	{
		return names[7];
	}

	public void loadLayout(AwtKeyboard keyboard)
	{
		if (loaded) return;

		// Each table must be non-null by this point; each is resolved through its parents into a
		// fresh list, in the order plain, shift, alt.
		for(int i=0;i<3;i++)
		{
			tables[i].parseData(keyboard);
			lists[i] = new EntryList();
			tables[i].applyTo(lists[i], true);
		}

		plainKeys = lists[0];
		shiftKeys = lists[1];
		altKeys   = lists[2];

		loaded = true;
	}

	/**
	 * Each pattern's first char selects exact (0), prefix (1) or substring (2) matching against
	 * the pattern text from index 2, and its second char is the code classify takes on a match.
	 * Returns the index of the first match, or -1.
	 */
	private int matchPrefix(String s, String[] patterns)
	{
		for(int p=0;p<patterns.length;p++)
		{
			String pattern = patterns[p];
			final String std = pattern.substring(2);
			boolean yes = false;
			switch(pattern.charAt(0))
			{
			case 0:
				yes = s.equals(std);
				break;
			case 1:
				yes = s.startsWith(std);
				break;
			case 2:
				yes = (s.indexOf(std) != -1);
				break;
			default:
				throw new Error("");
			}
			if (yes) return p;
		}
		return -1;
	}

	public void classify()
	{
		// key type
		int hit = matchPrefix(getKeyboardType().toUpperCase(), keyTypePrefixes);
		if( hit != -1)
		{
			keyType = keyTypePrefixes[hit].charAt(1);
		}
		else
		{
			keyType = -1;
		}

		// altgr
		switch(keyType)
		{
		case 0:
			if(PlatformInfo.parseVersion(getCountry())==0x05000000)
			{
				altGrState = 0;
			}
			else
			{
				altGrState = -1;
			}
			break;
		case 2:
			if(PlatformInfo.parseVersion(getCountry())>=0x0A040000)
			{
				altGrState = 1;
			}
			else
			{
				altGrState = -1;
			}
			break;
		default:
			altGrState = -1;
			break;
		}

		// subtype code
		hit = matchPrefix(getLocale().toUpperCase(), subtypePrefixes);
		if( hit != -1)
		{
			subtypeCode = subtypePrefixes[hit].charAt(1);
		}
		else
		{
			subtypeCode = -1;
		}

		// layoutFlags is the parsed version of the description string.
		int version = PlatformInfo.parseVersion(getDescription());
		layoutFlags = (int)(version);

		summary = new int[4];
		summary[0] = keyType;
		summary[1] = altGrState;
		summary[2] = subtypeCode;
		summary[3] = layoutFlags;
	}

	public String toString()
	{
		// Joins the name slots in the order 0, 3, 4, 2, 1, 7.
		return "" + names[0] + ""
		          + names[3] + ""
		          + names[4] + ""
		          + names[2] + ""
		          + names[1] + ""
		          + names[7];
	}

}
