/*
 * Decodes one key-press description from a packed buffer: either a scancode with modifier masks,
 * or one or more Unicode characters, possibly linked to a previous and a next description. parse
 * reads these links recursively. For scancode forms, it records each scancode in the shared
 * keyboard.pressStacks under its keycode, which gives the key a bitmask for its position there.
 * The getters and dump only read what parse set.
 */
package hob.rdpsound;

import app.io.ByteReader;
import java.io.PrintWriter;

class ModifierKey
{
	/** Scancode. */
	private int scancode;
	/**
	 * A 6-bit mask from the buffer; a stored zero becomes 0x3F.
	 */
	private int modMask; // (D)mod
	private int keyCode;
	private int wmod;
	/**
	 * Bit 7 of the packed value; isShiftable and isAltable test it.
	 */
	private int keyFlag;
	/** Unicode string for modifier. */
	private char[] chars;

	private boolean isUnicode; // else scancode

	/** set when a previous modifier entry follows. */
	private boolean hasPrev;

	/**
	 * Has one bit set, at this scancode's index in pressStacks[keyCode].
	 */
	private byte bitmask;

	/** Previous modifier if hasPrev==true */
	ModifierKey prev;
	/** Next modifier */
	ModifierKey next;

	public ModifierKey()
	{
	}

	public int getKeyCode()
	{
		return keyCode;
	}

	public int getWmod()
	{
		return wmod;
	}

	/**
	 * Scancode from the keyboard layout.
	 */
	public int getScancode()
	{
		return scancode;
	}

	public int getDmod()
	{
		return modMask;
	}

	/** 
	 * Returns true if the modifier is scancode,
	 * false if the modifier is unicode.
	 */
	public boolean isNotUnicode()
	{
		return isUnicode == false;
	}

	/**
	 * UNICODE characters for the modifier key.
	 */
	public char[] getChars()
	{
		return chars;
	}

	/** 
	 * Describes UNICODE characters.
	 */
	public String describeChars()
	{
		// chars is set only for the Unicode forms, so this method needs one of those.
		String result = "";
		int len = chars.length;
		for(int i=0;i<len;i++)
		{
			if (i > 0)
			{
				result += ",";
			}
			result += "" + Integer.toHexString(chars[i] & 0xFFFF);
		}
		return result;
	}

	/**
	 * Bit of this scancode in the press stack of its key code.
	 */
	public byte getBitmask()
	{
		return bitmask;
	}

	public boolean isShiftable(int keyCode)
	{
		// The argument, which hides the field of the same name, picks the case; keyFlag decides
		// the cases that are not fixed to true.
		switch(keyCode)
		{
		case 400:
			return true;
		case 401:
			return true;
		case 402:
			return (keyFlag == 1);
		default:
			return false;
		}
	}

	public boolean isAltable(int keyCode)
	{
		switch(keyCode)
		{
		case 400:
			return (keyFlag == 1);
		case 401:
			return (keyFlag == 1);
		case 402:
			return true;
		default:
			return false;
		}
	}

	public ModifierKey getRoot()
	{
		// Follows prev links back to the first description that has none.
		return (prev == null)?this:prev.getRoot();
	}

	public String toString()
	{
		int wmc = getWmod();
		String s = "";
		// Adds a label for each of wmod bits 0-2 that is set, then appends keyCode in hex.
		if((wmc & 0x0001)!=0)
		{
			s += "MOD_NONE,";
		}
		if((wmc & 0x0002)!=0)
		{
			s += "MOD_SHIFT,";
		}
		if((wmc & 0x0004)!=0)
		{
			s += "MOD_SHIFT_LOCK,";
		}
		if((wmc & 0x0008)!=0)
		{
			s += "";
		}
		if((wmc & 0x0010)!=0)
		{
			s += "";
		}
		s+="" + Integer.toHexString(getKeyCode());
		return s;
	}

	public void dump(PrintWriter pw,String prefixStr)
	{
		String prefix = prefixStr;
		if (hasPrev)
		{
			prefix += "(PREV) ";
		}
		if (isNotUnicode())
		{
			pw.println(prefix + "scancode dsc=0x" + Integer.toHexString(getScancode()) + " dmod=0x" + Integer.toHexString(getDmod()) + "" + Integer.toHexString(getKeyCode()) + " wmod=0x" + Integer.toHexString(getWmod()));
		}
		else
		{
			pw.println(prefix + "scancode dsc=0x" + Integer.toHexString(getScancode()) + " dmod=0x" + Integer.toHexString(getDmod()) + " UNICODE " + describeChars());
		}
		// The previous description prints at the same indent, and the next one prints after a
		// separator.
		if (prev != null)
		{
			prev.dump(pw, prefixStr);
		}
		if (next != null)
		{
			pw.println(prefixStr + "----- next mod -----");
			next.dump(pw, prefixStr);
		}
	}

	public int parse(AwtKeyboard keyboard, byte[] buffer, int offset)
	{
		int i = offset;
		long[] p = new long[1];

		i += ByteReader.readVarLongLE(buffer,i,buffer.length,p);

		// Bit 0 of the raw value says a next description follows; the remaining bits form value,
		// and flag is the low 32 bits of value.
		int flag = (int)(p[0] >> 1);
		long value = p[0] >> 1;
		int flag2 = ((p[0] & 1) == 0)?0:1;

		// Bits 0-6 index the scancode table. Bits 14-15 choose the form: 2 is one character, 3 is
		// a run of characters, and 0 and 1 are scancode forms, with 1 also reading a previous
		// description.
		int scancodeIndex = (flag & 0x0000007F) >>> 0;
		int bitsIndex     = (flag & 0x0000C000) >>> 14;

		scancode = AwtKeyboard.charAt(scancodeIndex);

		modMask = ((flag & 0x00003F00) >>> 8);
		if (modMask == 0) modMask = 0x3F;

		keyFlag = ((flag & 0x00000080) >>> 7);

		if(bitsIndex == 0x00000002)
		{
			isUnicode = true;
			chars = new char[1];
			// The character sits in bits 16 and up of value.
			chars[0] =  (char)(value >> 16);
		}
		else if(bitsIndex == 0x00000003)
		{
			isUnicode = true;
			StringBuffer sb = new StringBuffer();
			int[] q = new int[1];
			sb.append((char)(value >> 16));

			// Each extra varint carries a character above bit 0 and sets bit 0 when another
			// character follows.
			do
			{
				i += ByteReader.readVarIntLE(buffer,i,buffer.length,q);
				sb.append((char)(q[0] >> 1));
			}
			while((q[0] & 0x00000001)!=0);

			chars = sb.toString().toCharArray();
		}
		else
		{
			// Bits 21-27 give a separate keycode index; zero means the keycode is the scancode
			// itself.
			int gndkeyIndex = (flag & 0x0FE00000) >>> 21;
			isUnicode = false;
			if(gndkeyIndex!=0)
			{
				keyCode = AwtKeyboard.charAt(gndkeyIndex);
			}
			else
			{
				keyCode = scancode;
			}
			// The shift binds tighter than ^, so bits 16-20 are XORed with modMask and then cut to
			// five bits. Example: modMask 0x3F with bits 16-20 equal to 2 gives 0x1D.
			wmod = ((modMask ^ (flag & 0x001F0000) >>> 16) & 0x0000001F);

			// these keys get no entry in the press stacks
			if ( keyCode == 511 ||
			   ( keyCode == 57 && scancode!=57) )
			{
				bitmask = 0x1;
			}
			else
			{
				int[] stack = keyboard.pressStacks[keyCode];
				if ( keyCode == 0 )
				{
					// keyCode can not be zero
					throw new Error("corrupted scancode entry");
				}
				if (stack != null)
				{
					final int len = stack.length;

					// lookup for a modifier.
					int j;
					// Only the low nine bits of each stack entry are compared with the scancode.
					for(j=0;j < len;j++)
					{
						if ((stack[j] & 0x000001FF) == scancode)
						{
							bitmask = (byte)(1 << j);
							break;
						}
					}
					// An absent scancode is appended in an array one slot longer, and its new
					// position sets the bit. Example: for stack {30, 42}, scancode 42 gives
					// bitmask 2, while scancode 54 makes the stack {30, 42, 54} with bitmask 4.
					if (j == len)
					{
						int[] newStack = new int[len + 1];
						System.arraycopy(stack, 0, newStack, 0, len);
						newStack[len] = scancode;
						keyboard.pressStacks[keyCode] = newStack;
						bitmask = (byte)(1 << len);
					}
				}
				else
				{
					stack = new int[1];
					stack[0] = scancode;
					keyboard.pressStacks[keyCode] = stack;
					bitmask = 1;
				}
			}
		}

		// The previous description is read before the next one, so the buffer order is this
		// description, its prev chain, then next.
		if(bitsIndex == 0x00000001)
		{
			hasPrev = true;
			prev = new ModifierKey();
			i += prev.parse(keyboard, buffer, i);
		}

		if(flag2!=0)
		{
			next = new ModifierKey();
			i += next.parse(keyboard,buffer,i);
		}

		// The count of consumed bytes includes any nested prev and next descriptions.
		return i - offset;
	}

}
