/*
 * Constant arrays: blankRow has no elements, blankTriple holds three empty strings.
 */
package app.text;

/**
 * Shared empty string arrays.
 */
public final class StringTable {
	public static final String[] blankRow = new String[0];
	public static final String[] blankTriple = { "", "", "" };

	private StringTable() {
	}
}
