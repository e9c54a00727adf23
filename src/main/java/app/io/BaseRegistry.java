/*
 * Abstract base for a store of named keys (Node) that hold typed values (RegistryValue).
 * Subclasses supply the primitives: opening a split path, listing and testing children and values,
 * finding, setting and deleting values and keys, and closing keys. The public helpers split a
 * slash-separated path, open the target key, do one read or write, and close the key in a finally
 * block. The one exception is a path with no segments: getSubKey then hands back the caller's own
 * key, which is left open. getBytes, getInt and getString, and their ...At forms, turn a missing
 * value, a type mismatch or any SettingsMissingValue into the supplied default.
 */
package app.io;

import java.io.IOException;

public abstract class BaseRegistry {
	/**
	 * Flags given at construction. openSubKey and openSubKeyDefault use them as the open flags,
	 * and canWrite tests them.
	 */
	protected int options;
	/**
	 * Becomes true only through markModified and is never reset here.
	 */
	protected boolean dirty;
	protected Node[] children;
	protected String[] keyNames;
	public static final String[] ROOT_KEY_NAMES = { "CLASSES_ROOT", "CURRENT_CONFIG", "CURRENT_USER",
			"LOCAL_MACHINE", "USERS", "LOCAL_MACHINE_COMPANY", "CURRENT_USER_COMPANY", "CURRENT_USER_PRODUCT" };
	/**
	 * Derived from the array, so it always equals the number of root key names (eight).
	 */
	public static final int ROOT_KEY_COUNT = ROOT_KEY_NAMES.length;
	protected BaseRegistry(int nflags) {
		this.dirty = false;
		this.options = nflags;
	}
	public boolean canWrite() {
		// True only when the DICT_FLAG_READ_AND_WRITE_ACCESS bit (0x2) is set; options 0x3 gives
		// true, 0x1 gives false.
		return (this.options & DICT_FLAG_READ_AND_WRITE_ACCESS) == DICT_FLAG_READ_AND_WRITE_ACCESS;
	}
	public abstract int getSupportedFlags();
	public boolean isRemote() {
		return false;
	}
	protected static int getBaseFlags() {
		return 471839;
	}
	void markModified() {
		this.dirty = true;
	}
	/**
	 * Moves the non-empty segments to the front in order, then cuts the array to their count. For
	 * a split result {"", "a", "", "b"}, z ends at 2 and {"a", "b"} is returned.
	 */
	static String[] splitPath(String sz) {
		String[] p = CoreUtils.split(sz, '/');
		int z = 0;
		for (int i = 0; i < p.length; i++) {
			String s = p[i];
			int l = s.length();
			if (l == 0) {
				continue;
			}
			if (i != z) {
				p[z] = p[i];
			}
			z++;
		}
		return CoreUtils.truncateStrings(p, z);
	}

	/**
	 * A path with no non-empty segment returns key itself, so callers close the result only when
	 * it differs from key. A null from openSubKeyPath becomes a RegistryAccessException quoting
	 * the whole path.
	 */
	public Node getSubKey(Node key, String name, int flags) throws RegistryException, RegistryAccessException {
		String[] subKeys = BaseRegistry.splitPath(name);
		if (subKeys.length == 0) {
			return key;
		}
		Node result = openSubKeyPath(key, subKeys, flags);
		if (result == null) {
			throw new RegistryAccessException(new StringBuffer().append("no such child key - '").append(name).append("'").toString());
		}
		return result;
	}
	/**
	 * Opens with the flags the registry was constructed with.
	 */
	public Node openSubKey(Node key, String name) throws RegistryException, RegistryAccessException {
		return getSubKey(key, name, this.options);
	}
	protected abstract Node openSubKeyPath(Node key, String[] subKeys, int flags) throws RegistryException,
			RegistryAccessException;
	/**
	 * Opens one direct child by passing a one-element path. A null result is passed back as is,
	 * not turned into an exception.
	 */
	private Node openChildKey(Node parent, String cName, int flags) throws RegistryException, RegistryAccessException {
		return openSubKeyPath(parent, new String[] { cName }, flags);
	}
	/**
	 * Unlike getSubKey, a null from openSubKeyPath reaches the caller instead of being thrown.
	 */
	public Node openSubKeyWithFlags(Node key, String name, int flags) throws RegistryException, RegistryAccessException {
		String[] subKeys = BaseRegistry.splitPath(name);
		if (subKeys.length == 0) {
			return key;
		}
		// drops flag 4 and sets flag 0x10 before opening
		return openSubKeyPath(key, subKeys, flags & ~4 | 0x10);
	}
	public Node openSubKeyDefault(Node key, String name) throws RegistryException, RegistryAccessException {
		return openSubKeyWithFlags(key, name, this.options);
	}

	public abstract String[] listSubKeys(Node key) throws RegistryException, RegistryAccessException;
	public abstract boolean deleteValue(Node key, String name) throws RegistryException, RegistryAccessException;
	/**
	 * Opens with KEY_WRITE. Any RegistryAccessException, from opening or from deleteValue, yields
	 * false, while other RegistryExceptions propagate.
	 */
	public boolean deleteValue(Node key, String name, String valueName) throws RegistryException {
		Node value = null;
		try {
			boolean result;
			try {
				// Both the open and the delete sit inside this try, so an access failure in either
				// yields false.
				value = getSubKey(key, name, BaseRegistry.KEY_WRITE);
				result = deleteValue(value, valueName);
			} catch (RegistryAccessException e) {
				result = false;
			}
			return result;
		} finally {
			// value equals key when name had no segments; closing it would close the caller's key.
			if (value != null && value != key) {
				closeKey(value);
			}
		}
	}
	protected abstract boolean performDelete(Node key) throws RegistryException, RegistryAccessException;
	/**
	 * Returns false if the child cannot be opened. Otherwise it deletes only after both emptiness
	 * checks pass or are waived by bits in opts, and the opened child is closed in every case.
	 */
	public boolean deleteKey(Node key, String name, int opts) throws RegistryException, RegistryAccessException {
		Node child = openSubKeyDefault(key, name);
		if (child == null) {
			return false;
		}
		try {
			// Subkeys block the delete unless BACKSLASH_FLAG_DEPTH_FIRST (0x200) is set in opts.
			if (hasSubKeys(child) && (opts & BACKSLASH_FLAG_DEPTH_FIRST) != BACKSLASH_FLAG_DEPTH_FIRST) {
				throw new RegistryAccessException("key is not empty");
			}
			// A value anywhere in the subtree blocks the delete unless
			// BACKSLASH_FLAG_FORCE_LOWERCASE (0x100) is set. For example, opts 0x300 waives both
			// checks.
			if (hasDescendantValues(child) && (opts & BACKSLASH_FLAG_FORCE_LOWERCASE) != BACKSLASH_FLAG_FORCE_LOWERCASE) {
				throw new RegistryAccessException("key is not empty! has values inside.");
			}
			return performDelete(child);
		} finally {
			if (key != child) {
				closeKey(child);
			}
		}
	}

	public abstract void setValue(Node key, String name, RegistryValue value) throws RegistryException,
			RegistryAccessException;
	public void setValueAt(Node parent, String name, String cName, RegistryValue value) throws RegistryException,
			RegistryAccessException {
		// KEY_WRITE_OR_CREATE (0x6) is passed, so the subclass may create missing keys along the
		// path. A path that cannot be opened throws from getSubKey before any write.
		Node key = this.getSubKey(parent, name, KEY_WRITE_OR_CREATE);
		try {
			setValue(key, cName, value);
		} finally {
			if (parent != key) {
				closeKey(key);
			}
		}
	}

	public abstract Node getRootKey(int flags) throws RegistryException, RegistryAccessException;
	/**
	 * Turns the null that findValue gives for a missing value into a RegistryAccessException
	 * quoting the name.
	 */
	public final RegistryValue getValueOrThrow(Node key, String name) throws RegistryException, RegistryAccessException {
		RegistryValue result = findValue(key, name);
		if (result == null) {
			throw new RegistryAccessException(new StringBuffer().append("no such value - '").append(name).append("'")
					.toString());
		}
		return result;
	}

	protected abstract RegistryValue findValue(Node key, String name) throws RegistryException, RegistryAccessException;
	protected abstract boolean hasValues(Node node) throws RegistryException;
	/**
	 * Depth-first search that returns true at the first key with a value of its own. Only keys
	 * that report subkeys are listed and descended into.
	 */
	protected boolean hasDescendantValues(Node key) throws RegistryException, RegistryAccessException {
		if (hasValues(key)) {
			return true;
		}
		if (!hasSubKeys(key)) {
			return false;
		}
		String[] keys = listSubKeys(key);
		for (int i = 0; i < keys.length; i++) {
			boolean r;
			// Each child is opened with read flag 1 and closed in finally, even when the recursive
			// call throws.
			Node child = openChildKey(key, keys[i], 1 /* read */);
			try {
				r = hasDescendantValues(child);
			} finally {
				closeKey(child);
			}
			if (r) {
				return true;
			}
		}
		return false;
	}
	protected abstract boolean hasSubKeys(Node key) throws RegistryException;
	/**
	 * Returns the data only for REG_BINARY; any other type or a missing value gives defaultValue.
	 */
	public byte[] getBytes(Node node, String name, byte[] defaultValue) {
		try {
			RegistryValue value = findValue(node, name);
			if (value == null) {
				return defaultValue;
			}
			switch (value.getType()) {
				case REG_BINARY:
					return (byte[]) value.getData();
			}
			return defaultValue;
		} catch (SettingsMissingValue e) {
			return defaultValue;
		}
	}
	public byte[] getBytesAt(Node node, String name, String key, byte[] defaultValue) {
		Node child;
		try {
			// A missing or unreadable key returns the default before any key is opened.
			child = getSubKey(node, name, BaseRegistry.KEY_READ);
		} catch (SettingsMissingValue e) {
			return defaultValue;
		}
		try {
			byte[] result = getBytes(child, key, defaultValue);
			return result;
		} finally {
			if (node != child) {
				closeKey(child);
			}
		}
	}
	/**
	 * Only REG_INT32 is read; a REG_INT64 value also gives defaultValue.
	 */
	public int getInt(Node node, String name, int defaultValue) {
		try {
			RegistryValue value = findValue(node, name);
			if (value == null) {
				return defaultValue;
			}
			switch (value.getType()) {
				case REG_INT32:
					return ((Integer) value.getData()).intValue();
			}
			return defaultValue;
		} catch (SettingsMissingValue e) {
			return defaultValue;
		}
	}
	public int getIntAt(Node node, String name, String key, int defaultValue) {
		Node child;
		try {
			child = getSubKey(node, name, BaseRegistry.KEY_READ);
		} catch (SettingsMissingValue e) {
			return defaultValue;
		}
		try {
			int result = getInt(child, key, defaultValue);
			return result;
		} finally {
			if (node != child) {
				closeKey(child);
			}
		}
	}
	/**
	 * Only REG_OBJECT is read; a REG_EXPAND_SZ value gives defaultValue.
	 */
	public String getString(Node node, String name, String defaultValue) {
		try {
			RegistryValue value = findValue(node, name);
			if (value == null) {
				return defaultValue;
			}
			switch (value.getType()) {
				case REG_OBJECT:
					return value.getData().toString();
			}
			return defaultValue;
		} catch (SettingsMissingValue e) {
			return defaultValue;
		}
	}
	public String getStringAt(Node node, String name, String key, String defaultValue) {
		Node child;
		try {
			child = getSubKey(node, name, BaseRegistry.KEY_READ);
		} catch (SettingsMissingValue e) {
			return defaultValue;
		}
		try {
			String result = getString(child, key, defaultValue);
			return result;
		} finally {
			if (node != child) {
				closeKey(child);
			}
		}
	}

	/**
	 * Throws for a missing value and for any type other than REG_ARRAY.
	 */
	public String[] getStringsOrThrow(Node node, String name) throws RegistryException, RegistryAccessException {
		RegistryValue v = getValueOrThrow(node, name);
		switch (v.getType()) {
			case REG_ARRAY:
				return (String[]) v.getData();
			default:
				throw new RegistryAccessException("Illegal value type");
		}
	}

	/**
	 * Returns null for a missing key, a missing value or a wrong type. The wrong-type
	 * RegistryAccessException is caught here as a SettingsMissingValue.
	 */
	public String[] getStringsAt(Node node, String name, String valueName) {
		Node child;
		try {
			child = getSubKey(node, name, BaseRegistry.KEY_READ);
		} catch (SettingsMissingValue e) {
			return null;
		}
		try {
			String[] result;
			try {
				result = getStringsOrThrow(child, valueName);
			} catch (SettingsMissingValue e) {
				result = null;
			}
			return result;
		} finally {
			if (node != child) {
				closeKey(child);
			}
		}
	}
	public int getIntOrThrow(Node node, String name) throws RegistryException, RegistryAccessException {
		RegistryValue v = getValueOrThrow(node, name);
		switch (v.getType()) {
			case REG_INT32:
				return ((Integer) v.getData()).intValue();
			default:
				throw new RegistryAccessException("Illegal value type");
		}
	}
	/**
	 * The default is mapped to 1 or 0. Any non-zero stored int reads as true, so 5 gives true, and
	 * a non-int value gives back the default.
	 */
	public boolean getBoolean(Node node, String name, boolean defaultValue) {
		return getInt(node, name, defaultValue ? 1 : 0) != 0;
	}
	public boolean getBooleanAt(Node node, String name, String key, boolean defaultValue) {
		return getIntAt(node, name, key, defaultValue ? 1 : 0) != 0;
	}
	/**
	 * Opens with the registry's own flags and returns null, not a default, when the key is
	 * missing. Its third argument goes to getBinary, which uses it as the value name.
	 */
	public byte[] getBytesFromKey(Node node, String name, String defaultValue) {
		Node child;
		try {
			child = this.openSubKey(node, name);
		} catch (SettingsMissingValue e) {
			return null;
		}
		try {
			return getBinary(child, defaultValue);
		} finally {
			if (node != child) {
				closeKey(child);
			}
		}
	}
	/**
	 * Uses its second argument as the value name and returns null unless that value is REG_BINARY.
	 */
	public byte[] getBinary(Node node, String defaultValue) {
		try {
			RegistryValue value = findValue(node, defaultValue);
			if (value == null) {
				return null;
			}
			switch (value.getType()) {
				case REG_BINARY:
					return (byte[]) value.getData();
			}
			return null;
		} catch (SettingsMissingValue e) {
			return null;
		}
	}

	public void setInt(Node key, String name, int value) throws RegistryException, RegistryAccessException {
		// Always stored as REG_INT32, so getInt and getIntOrThrow read it back.
		this.setValue(key, name, new RegistryValue(REG_INT32, new Integer(value)));
	}
	public void setBoolean(Node node, String name, boolean defaultValue) throws RegistryException, RegistryAccessException {
		// Stores 1 or 0, which getBoolean maps back through its non-zero test.
		setInt(node, name, defaultValue ? 1 : 0);
	}

	public void setBytesAt(Node node, String parent, String name, byte[] value, int valueIndex, int valueCount)
			throws RegistryException, RegistryAccessException {
		// The fourth argument is the end index, not the count: valueIndex 2 and valueCount 3 pass
		// offset 2 and 5.
		this.setValueAt(node, parent, name, new RegistryValue(REG_BINARY, value, valueIndex, valueIndex + valueCount));
	}

	public void setBytes(Node key, String name, byte[] value, int valueIndex, int valueCount) throws RegistryException,
			RegistryAccessException {
		this.setValue(key, name, new RegistryValue(REG_BINARY, value, valueIndex, valueIndex + valueCount));
	}

	public void setStringAt(Node parent, String name, String key, String value) throws RegistryException,
			RegistryAccessException {
		// Stored as REG_OBJECT, the type getString reads.
		this.setValueAt(parent, name, key, new RegistryValue(REG_OBJECT, value));
	}
	public void setString(Node key, String name, String value) throws RegistryException, RegistryAccessException {
		this.setValue(key, name, new RegistryValue(REG_OBJECT, value));
	}

	public void setStringsAt(Node parent, String name, String key, String[] value) throws RegistryException,
			RegistryAccessException {
		// Stored as REG_ARRAY, the type getStringsOrThrow and getStringsAt read.
		this.setValueAt(parent, name, key, new RegistryValue(REG_ARRAY, value));
	}

	public abstract void flush() throws IOException;
	public abstract void close() throws IOException;
	/**
	 * Keeps only the bits in getSupportedFlags. Flags 0x7 with support 0x3 return 0x3 and, when
	 * warn is true, print a notice that some flags were dropped.
	 */
	protected int maskFlags(int flags, boolean warn) {
		int r = flags & this.getSupportedFlags();
		if (warn && (r != flags)) {
			System.out.println("INFO: ca_registry > given some flags which are not supported. They will be ignored!");
		}
		return r;
	}
	public abstract void closeKey(Node key);
	/**
	 * Every Throwable from close, Errors included, is swallowed and logged only when the logger is
	 * enabled.
	 */
	public void dispose() {
		try {
			close();
		} catch (Throwable ignored) {
			if (PlatformInfo.logger.isEnabled()) {
				PlatformInfo.logger.logThrowable("ca_registry", "dispose", "failed to close registry", ignored);
			}
		}
	}

	/**
	 * Type codes that RegistryValue's constructor checks data against and that the typed getters
	 * switch on.
	 */
	public static final int REG_UNKNOWN = 0;
	public static final int REG_BINARY = 1;
	/** REG_DWORD */
	public static final int REG_INT32 = 2;
	/** REG_QWORD */
	public static final int REG_INT64 = 3;
	public static final int REG_OBJECT = 4;
	public static final int REG_EXPAND_SZ = 5;
	/** REG_MULTI_SZ */
	public static final int REG_ARRAY = 6;

	/**
	 * Bits tested only by deleteKey's opts argument.
	 */
	public static final int BACKSLASH_FLAG_DEPTH_FIRST = 0x00000200;
	public static final int BACKSLASH_FLAG_FORCE_LOWERCASE = 0x00000100;

	public static final int KEY_READ = 0x00000001;
	public static final int KEY_WRITE = 0x00000002;
	/**
	 * Contains the KEY_WRITE bit (0x6 & 0x2), so a mask test for KEY_WRITE, as in Node.isWritable,
	 * also passes for it.
	 */
	public static final int KEY_WRITE_OR_CREATE = 0x00000006;

	/**
	 * Same bit value as KEY_WRITE.
	 */
	public static final int DICT_FLAG_READ_AND_WRITE_ACCESS = 0x00000002;
}
