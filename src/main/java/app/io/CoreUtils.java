package app.io;

import a.collections.BiComparator;
import app.tools.AppHelper;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

/** String and byte utilities
 */

public class CoreUtils {
    private static final String[] sizeUnits =
	{ "B", "KB", "MB", "GB", "TB", "EB", "PB" };

    /** Returns number of trailing zero bits.
     */
    public static int trailingZeroCount(int n) {
	// -1 marks zero, which has no lowest set bit; without it the loop would never end.
	if (n == 0) return -1;
	int count = 0;
	while ((n & 1) == 0) {
	    n >>>= 1;
	    count++;
	}
	return count;
    }

    /** Returns number of trailing one bits.
     */
    public static int trailingOneCount(int n) {
	int count = 0;
	// Unsigned shift brings in zeros, so the loop stops even for -1, after 32 steps.
	while ((n & 1) != 0) {
	    n >>>= 1;
	    count++;
	}
	return count;
    }

    /** Returns GCD, using Euclid's algorithm "a mod b (mod c mod...)".
     * The arguments should be positive.
     */
    public static int gcd(int a, int b) {
	int c;

	// A zero b throws ArithmeticException; a negative remainder ends the loop early, hence
	// positive arguments.
	while ((c = a % b) > 0) {
	    a = b;
	    b = c;
	}
	return b;
    }

    /** Returns value within range.
     */
    public static int clamp(int value, int min, int max) {
	// With min > max, min wins.
	if (value <= min)
	    return min;
	if (value >= max)
	    return max;
	return value;
    }

    /** Computes oldvalue*mul/div.
     */
    public static int multiplyDivide(int oldvalue, int mul, int div) {
	// The product is taken in long so oldvalue*mul cannot overflow; the final narrowing can still
	// wrap. A div of 0 throws ArithmeticException.
	long v = ((long) oldvalue) * mul / div;
	return (int) v;		// cast ok, truncates
    }

    /** Rethrows a throwable as unchecked.
     */
    public static void rethrowUnchecked(Throwable t) {
	if (t instanceof RuntimeException)
	    throw (RuntimeException) t;
	if (t instanceof Error)
	    throw (Error) t;
	// Checked throwables are wrapped as Error, keeping only the message and dropping the original
	// stack trace.
	throw new Error(t.getMessage());
    }

    /** Rethrow the throwable if it is a ThreadDeath.
     */
    public static void rethrowIfThreadDeath(Throwable t) {
	if (t instanceof ThreadDeath)
	    throw (ThreadDeath) t;
    }
    
    /** Reports an unexpected throwable on stderr; ThreadDeath is passed on.
     */
    public static void logError(Throwable t) {
	rethrowIfThreadDeath(t);
	t.printStackTrace();
    }

    /** Returns a string showing the throwable's stack trace.
     */
    public static String stackTraceToString(Throwable t) {
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	t.printStackTrace(pw);
	return sw.toString();
    }
    
    /** Returns the first index at which an object is found,
     * or -1 if not found. Null considered equal to self
     * but not a match for non-null objects.
     */
    public static int indexOf(Object[] array, Object o) {
	return indexOfInRange(array, 0, array.length, o, -1);
    }

    /** Returns the first index at which an object is found,
     * or the default value if not found.
     */
    public static int indexOfOrDefault(Object[] array,
				       Object o, int def) {
	return indexOfInRange(array, 0, array.length, o, def);
    }

    /** Returns the first index in the given range at which an
     * object is found, or the default value if not found.
     */
    public static int indexOfInRange(Object[] array,
				     int start, int count,
				     Object o, int def) {
	int end = start + count;
	int i = start;
	while (i < end) {
	    if (objectsEqual(o, array[i]))
		return i;
	    i++;
	}
	return def;
    }

    /** Returns the first index at which a char is found,
     * or -1 if not found.
     */
    public static int indexOfChar(char[] array, char ch) {
	return indexOfCharInRange(array, 0, array.length, ch, -1);
    }

    /** Returns the first index at which a char is found in
     * the given range, or the default value if not found.
     */
    public static int indexOfCharInRange(char[] array,
					 int start, int count,
					 char ch, int def) {
	int end = start + count;
	int i = start;
	while (i < end) {
	    if (ch == array[i])
		return i;
	    i++;
	}
	return def;
    }

    /** Returns the first index at which an int is found,
     * or -1 if not found.
     */
    public static int indexOfInt(int[] array, int n) {
	return indexOfIntInRange(array, 0, array.length, n, -1);
    }

    /** Returns the first index at which an int is found in
     * the given range, or the default value if not found.
     */
    public static int indexOfIntInRange(int[] array,
					int start, int count,
					int n, int def) {
	int end = start + count;
	int i = start;
	while (i < end) {
	    if (n == array[i])
		return i;
	    i++;
	}
	return def;
    }
    
    /** Returns the number of array elements that are shared,
     * up to the size of the output array.
     */
    public static int intersect(Object[] arr1,
				Object[] arr2, Object[] dst) {
	return intersectLimited(arr1, arr2, dst, dst.length);
    }

    /** Returns the number of array elements that are shared,
     * up to the given limit. The result array contains the
     * shared elements.
     */
    public static int intersectLimited(Object[] arr1,
				       Object[] arr2,
				       Object[] dst, int limit) {
	// Elements are kept in arr1 order; duplicates in arr1 are each copied.
	if (limit <= 0)
	    return 0;
	int i = 0;
	int count = 0;
	while (i < arr1.length) {
	    Object obj = arr1[i++];
	    if (indexOf(arr2, obj) >= 0) {
		dst[count++] = obj;
		if (count == limit)
		    break;
	    }
	}
	return count;
    }

    /** Removes first instance of an object from the given
     * range, moving down the following objects and returning
     * the index of the removed object. Returns -1 if object
     * is not found.
     */
    public static int removeFirst(Object[] array,
				  int start, int count,
				  Object o) {
	int i = indexOfInRange(array, start, count, o, -1);
	if (i < 0)
	    return -1;
	// array[last] is cleared even when the removed element was last, so the vacated slot never
	// keeps a stale reference.
	int last = start + count - 1;
	int remain = last - i; // move the rest down
	if (remain > 0)
	    System.arraycopy(array, i + 1,
			     array, i, remain);
	array[last] = null;	// help GC
	return i;
    }

    /** Returns index of first matching key, or -1 if not found.
     * Only even-numbered keys are checked.
     */
    public static int indexOfKey(String[] table, String key) {
	// Tables alternate key, value. An odd length with a matching last key makes lookupValue index
	// past the end.
	for (int i = 0; i < table.length; i += 2) {
	    if (table[i].equals(key))
		return i;
	}
	return -1;
    }

    /** Returns index of first matching value, or -1 if not found.
     * Only odd-numbered entries are checked.
     */
    public static int indexOfValue(String[] table, String value) {
	for (int i = 1; i < table.length; i += 2) {
	    if (table[i].equals(value))
		return i;
	}
	return -1;
    }

    /** Extracts value from a key-value table.
     */
    public static String lookupValue(String[] table,
				     String key) {
	int i = indexOfKey(table, key);
	if (i < 0)
	    return null;
	return table[i + 1];
    }

    /** Extracts key from a key-value table.
     */
    public static String lookupKey(String[] table, String value) {
	for (int i = 0; i < table.length; i += 2) {
	    if (table[i + 1].equals(value))
		return table[i];
	}
	return null;
    }

    /** Gets nth field from delimited string, counting from
     * zero. Returns null if not found.
     */
    public static String fieldAt(String str, char delim, int n) {
	int start = 0;
	while (true) {
	    int end = str.indexOf(delim, start);
	    // n is counted down once per field; when it goes negative the current field, from start to
	    // the next delimiter or the end, is the answer. For example fieldAt("a,b,c", ',', 1)
	    // returns "b".
	    --n;
	    if (end == -1)
		break;
	    if (n < 0)
		return str.substring(start, end);
	    start = end + 1;
	}
	if (n < 0)
	    return str.substring(start);
	return null;
    }

    /** Gets nth field from end of delimited string, counting
     * from zero. Assumes a field exists for every delimiter
     * char and leading and trailing char. Returns null if not
     * found.
     */
    public static String nthFieldFromEnd(String str,
					 char delim, int n) {
	int end = str.length();
	while (true) {
	    // lastIndexOf with end - 1 finds the delimiter before the current field. At start == -1
	    // the field runs from index 0, so the leading field is still returned before the loop
	    // stops.
	    int start = str.lastIndexOf(delim, end - 1);
	    --n;
	    if (n < 0)
		return str.substring(start + 1, end);
	    if (start == -1)
		break;
	    end = start;
	}
	return null;
    }

    /** Replaces all instances of oldstr with newstr.
     */
    public static String replaceAll(String str,
				    String oldstr, String newstr) {
	// An empty oldstr matches at every position, and the loop below would then run forever.
	int oldlen = oldstr.length();

	// A one-char for one-char swap can use String.replace directly.
	if (oldlen == 1 && newstr.length() == 1)
	    return str.replace(oldstr.charAt(0), newstr.charAt(0));

	int pos = str.indexOf(oldstr);
	if (pos < 0)
	    return str;

	// Matches do not overlap, since each search resumes after the previous match.
	StringBuffer sb = new StringBuffer(str.length());
	int start = 0;
	do {
	    sb.append(str.substring(start, pos));
	    sb.append(newstr);
	    start = pos + oldlen;
	    pos = str.indexOf(oldstr, start);
	} while (pos >= 0);
	if (start < str.length())
	    sb.append(str.substring(start));
	return sb.toString();
    }

    /** Fills a template with one argument.
     * @see #fillTemplate(String, String[])
     */
    public static String fillTemplateOne(String template, String el1) {
	String[] array = { el1 };
	return fillTemplate(template, array);
    }

    /** Fills a template with two arguments.
     * @see #fillTemplate(String, String[])
     */
    public static String fillTemplateTwo(String template,
					 String el1, String el2) {
	String[] array = { el1, el2 };
	return fillTemplate(template, array);
    }

    /** Fills a template with three arguments.
     * @see #fillTemplate(String, String[])
     */
    public static String fillTemplateThree(String template,
					   String el1, String el2, String el3) {
	String[] array = { el1, el2, el3 };
	return fillTemplate(template, array);
    }

    /** Fills a template using positional parameters.
     * Parameters in a template are specified using the format
     * "%foo;" where foo is a string parsable as a 1-based index.
     * "%%" is copied unchanged.
     */
    public static String fillTemplate(String template,
				      String[] elements) {
	int count = elements.length;
	int size = template.length();
	for (int i = 0; i < count; i++) {
	    if (elements[i] == null)
		elements[i] = "null";
	    size += elements[i].length();
	}
	StringBuffer sb = new StringBuffer(size);
	int start = 0;
	int last = template.length() - 1;
	while (true) {
	    int i = template.indexOf('%', start);
	    // A '%' as the last char cannot start a parameter and is copied as text.
	    if (i == -1 || i >= last)
		break;
	    // "%%" is copied as both chars, not collapsed to one.
	    if (template.charAt(i + 1) == '%') {
		sb.append(template.substring(start, i + 2));
		start = i + 2;
		continue;
	    }
	    int end = template.indexOf(';', i + 1);
	    // With no ';' left, the rest of the template, including this '%', is copied unchanged.
	    if (end == -1)
		break;
	    sb.append(template.substring(start, i));
	    String key = template.substring(i + 1, end);
	    try {
		// Indexes outside 1..count, and keys that are not numbers, expand to nothing; the "%key;"
		// text itself is dropped.
		int num = Integer.parseInt(key) - 1;
		if (num >= 0 && num < count)
		    sb.append(elements[num]);
	    } catch (NumberFormatException ex) {
		// ignore
	    }
	    start = end + 1;
	}
	sb.append(template.substring(start));
	return sb.toString();
    }

    /** Returns number of digits in base for a value.
     * Sign is ignored.
     */
    public static int digitCountInBase(int value, int base) {
	int digits = 1;
	// -Integer.MIN_VALUE stays negative, so that value reports one digit.
	if (value < 0)
	    value = -value;
	while (value >= base) {
	    value /= base;
	    digits++;
	}
	return digits;
    }

    /** Returns random value between 0 (inclusive) and max (exclusive).
     * Returns 0 if max is not positive.
     */
    public static int randomBelow(int max) {
	if (max <= 0)
	    return 0;
	// Math.random() is below 1, so r is already below max; the check is a guard.
	int r = (int) (Math.random() * max);
	if (r == max)
	    r = max - 1;
	return r;
    }

    /** Returns false.
     */
    public static boolean alwaysFalse(int value) {
	return false;
    }

    /** Converts null to "".
     */
    public static String nullToEmpty(String s) {
	return s != null ? s : "";
    }

    /** Loads a class, qualifying the name if necessary with
     * a package name.
     */
    public static Class loadClassInPackage(String pkg, String className)
	throws ClassNotFoundException {
	String name;
	if (pkg == null || pkg.length() == 0)
	    name = className;
	else
	    name = new StringBuffer().append(pkg).
		append(".").append(className).toString();
	return Class.forName(name);
    }

    /** Converts a number of bytes into a human-readable string.
     * @param precision number of digits to show
     */
    public static String humanReadableSize(long size, int precision) {
	return formatScaled(size, precision,
			    1024, sizeUnits, sizeUnits.length - 1);
    }

    /** Scales a number with units using a precision,
     * keeping the size in [1,base)
     */
    public static String formatScaled(long size,
				      int precision, int base,
				      String[] units, int maxIndex) {
	int unitIndex = 0;
	double sizeD = size;
	// The loop stops at maxIndex, so huge values stay in the last unit with a large number.
	while (Math.abs(sizeD) > base && unitIndex < maxIndex) {
	    unitIndex++;
	    sizeD /= base;
	}
	// Values that needed no scaling are printed exactly, with no fraction digits.
	if (unitIndex == 0)
	    return new StringBuffer().append(size).
		append(" ").append(units[unitIndex]).toString();
	int value = (int) sizeD;
	// afterDigits becomes negative when the integer part has more digits than precision. The loop
	// below then leaves factor at 1 so the half-unit round still applies.
	int afterDigits = precision - digitCountInBase(value, 10);
	int factor = 1;
	int i = afterDigits;
	while (--i >= 0)
	    factor *= 10;
	if (sizeD < 0)
	    factor = -factor;
	// Rounds half up at the last shown digit. If that rounding adds an integer digit, as 9.996
	// becomes 10.0, one fraction digit is given up so the significant digit count stays at
	// precision.
	sizeD += 0.5 / factor;
	int value2 = (int) sizeD;
	if (value != value2)
	    afterDigits = precision - digitCountInBase(value2, 10);
	NumberFormat nf = NumberFormat.getInstance();
	nf.setGroupingUsed(false);
	nf.setMinimumFractionDigits(afterDigits);
	nf.setMaximumFractionDigits(afterDigits);
	return new StringBuffer().append(nf.format(sizeD)).
	    append(" ").append(units[unitIndex]).toString();
    }

    /** Chooses alternate quote character to sep.
     */
    public static char otherQuoteChar(char sep) {
	return sep != '\"' ? '\"' : '\'';
    }

    /** Joins an array of strings using a character separator.
     * Strings containing the separator or the quote character
     * are quoted, doubling nested quote marks.
     */
    public static String joinQuoted(String[] array, char sep) {
	return joinQuotedRange(array, 0, array.length, sep);
    }

    /** Joins quotations of a range of strings with separator.
     */
    public static String joinQuotedRange(String[] array,
					 int start, int count, char sep) {
	return joinQuotedRangeEscaped(array, start, count, sep,
				      otherQuoteChar(sep));
    }
    
    /** Joins a range of strings with a separator, quoting
     * each where needed.
     * @param quote1 quote character
     */
    public static String joinQuotedRangeEscaped(String[] array,
						int start, int count,
						char sep,
						char quote1) {
	int end = start + count;
	int size = 0;
	for (int i = start; i < end; i++)
	    size += array[i].length() + 1 + 2;
	StringBuffer sb = new StringBuffer(size);
	for (int i = start; i < end; i++) {
	    String str = array[i];
	    if (i > start)
		sb.append(sep);
	    str = escapeDelimited(str, quote1, sep);
	    sb.append(str);
	}
	return sb.toString();
    }

    public static String joinQuotedEscaped(String[] array,
					   char sep, char quote1,
					   char quote2, char escape2) {
	return joinQuotedRangeEscapedFull(array, 0, array.length,
					  sep, quote1, quote2, escape2);
    }
    
    public static String joinQuotedRangeEscapedFull(String[] array,
						    int start, int count,
						    char sep, char quote1,
						    char quote2, char escape2) {
	int end = start + count;
	int size = 0;
	for (int i = start; i < end; i++)
	    size += array[i].length() + 1 + 2;
	char[] charset = { sep };
	StringBuffer sb = new StringBuffer(size);
	for (int i = start; i < end; i++) {
	    String str = array[i];
	    if (i > start)
		sb.append(sep);
	    str = escapeCharSet(str, quote1, quote2, charset, escape2);
	    sb.append(str);
	}
	return sb.toString();
    }
    
    public static String[] splitQuoted(String str, char sep,
				       char quote1, char quote2, char escape2) {
	Vector tokens = new Vector();
	splitQuotedInto(str, sep, quote1, quote2, escape2, tokens);
	return toStringArray(tokens);
    }

    /**
     * Splits on sep outside quotes; quote1 raises the depth and quote2 lowers it, and only the
     * outermost pair is dropped, so nested quotes stay in the token. Unlike splitTrimmedInto,
     * quote1 and quote2 may differ.
     */
    public static void splitQuotedInto(String str, char sep,
				       char quote1, char quote2, char escape2,
				       Vector tokens) {
	int slen = str.length();
	StringBuffer token = null;
	int depth = 0;
	token = new StringBuffer(str.length());
	for (int i = 0; i < slen; i++) {
	    char ch = str.charAt(i);
	    // Outside quotes the escape char is kept as text; inside, it is dropped and the following
	    // char is taken as is. A trailing escape char at the end of the string is appended
	    // unchanged.
	    if (ch == escape2) {
		// inside quotes the next char is taken literally
		if (depth != 0 && ++i < slen)
		    ch = str.charAt(i);
	    } else if (ch == quote1) {
		if (depth++ == 0)
		    continue; // skip first
	    } else if (ch == quote2) {
		if (--depth == 0)
		    continue; // skip last
	    } else if (ch == sep && depth == 0) {
		tokens.addElement(token.toString());
		token.setLength(0);
		depth = 0;
		continue;
	    }
	    token.append(ch);
	}
	// A trailing separator or an empty input adds no final empty token, while empty tokens between
	// separators are kept.
	if (token.length() > 0)
	    tokens.addElement(token.toString());
    }

    /** Quotes a string if it contains either quote character or
     * a character from the set, escaping unbalanced quotes and
     * the escape character.
     * @param charset characters that require quoting
     * @param escape2 escape character
     */
    public static String escapeCharSet(String str, char quote1,
				       char quote2, char[] charset,
				       char escape2) {
	int slen = str.length();
	int i;
	for (i = 0; i < slen; i++) {
	    char c = str.charAt(i);
	    if (c == quote1 || c == quote2 ||
		indexOfChar(charset, c) >= 0)
		break;
	}
	if (i >= slen)
	    return str;
	// Quoting is on from here: the result opens with quote1, closes with quote2, and every escape2
	// in the text is doubled.
	StringBuffer sb = new StringBuffer(slen << 1);
	sb.append(quote1);
	int end = slen;
	int missing1 = 0;
	int missing2 = 0;
	for (i = 0; i < slen; i++) {
	    char c = str.charAt(i);
	    if (c != quote1 && c != quote2) {
		if (c == escape2)
		    sb.append(escape2);
		sb.append(c);
		continue;
	    }
	    // missing1 counts quote1 chars still waiting for a matching quote2 to their right; it is
	    // restored whenever the char is written escaped instead of as a live quote.
	    int missing1Old = missing1;
	    if (c == quote1)
		missing1++;
	    else if (c == quote2) {
		// A quote2 with no open quote1 before it can never balance, so it is always escaped.
		if (missing1 == 0) {
		    sb.append(escape2);
		    sb.append(c);
		    continue;
		}
		missing1--;
	    }
	    // Scans backwards from end for the nearest quote not yet paired; when it is the same char
	    // as c, the two cannot form a pair, so c is escaped. end only moves left, so each char is
	    // visited once in this scan.
	    if (end > i) {
		// find the nearest quote from the end; escape if it is the same char
		boolean matched = true;
		while (end > i) {
		    char c2 = str.charAt(--end);
		    if (c2 == quote1)
			missing2++;
		    else if (c2 == quote2)
			missing2--;
		    else
			continue;
		    matched = c == c2;
		    break;
		}
		if (matched) {
		    sb.append(escape2);
		    sb.append(c);
		    missing1 = missing1Old;
		    continue;
		}
	    } else {
		// make up for missing end
		int dmissing = missing1Old - missing1;
		if (missing1Old + missing2 != 0) {
		    sb.append(escape2);
		    missing1 = missing1Old;
		}
		missing2 += dmissing;
	    }
	    sb.append(c);
	}
	sb.append(quote2);
	return sb.toString();
    }
    
    /** Quotes a string containing the quote or separator
     * character, doubling each quote.
     */
    public static String escapeDelimited(String str, char delim, char sep) {
	// Wraps the string in delim and doubles each delim inside it, as CSV quoting does: a"b with
	// delim '"' becomes "a""b". Strings with neither char are returned unchanged.
	int end = str.indexOf(delim);
	if (end < 0 && str.indexOf(sep) < 0)
	    return str;
	StringBuffer sb = new StringBuffer(str.length() << 1);
	sb.append(delim);
	int start = 0;
	while (end >= 0) {
	    // Each copy ends with a delim, and another delim is appended, which doubles it.
	    sb.append(str.substring(start, end + 1));
	    sb.append(delim);
	    start = end + 1;
	    end = str.indexOf(delim, start);
	}
	sb.append(start != 0 ? str.substring(start) : str);
	sb.append(delim);
	return sb.toString();
    }

    /** Quotes a string using the quote character other than
     * the given one.
     */
    public static String escapeQuotes(String str, char quote1) {
	return escapeDelimited(str, otherQuoteChar(quote1), quote1);
    }

    /** Joins a range of integers in hex using a character separator.
     */
    public static String joinHex(int[] array, int start, int count,
				 char sep) {
	String[] strings = new String[count];
	for (int i = 0; i < count; i++)
	    strings[i] = new StringBuffer().
		append("0x").append(Integer.toHexString(array[start++])).
		toString();
	return joinQuotedRange(strings, 0, count, sep);
    }
    
    /** Splits a string into tokens delimited by the given character.
     */
    public static String[] split(String str, char sep) {
	Vector tokens = new Vector();
	splitInto(str, sep, tokens);
	return toStringArray(tokens);
    }

    public static String[] splitByTwo(String str, char sep1, char sep2) {
	Vector tokens = new Vector();
	splitByTwoInto(str, sep1, sep2, tokens);
	return toStringArray(tokens);
    }
    
    public static String[] splitTrimmed(String str, char sep,
					char quote1, boolean trim) {
	Vector tokens = new Vector();
	splitTrimmedInto(str, sep, quote1, trim, tokens);
	return toStringArray(tokens);
    }

    public static void splitInto(String str, char sep, Vector tokens) {
	splitByTwoInto(str, sep, otherQuoteChar(sep), tokens);
    }

    public static void splitByTwoInto(String str,
				      char sep1, char quote1,
				      Vector tokens) {
	splitTrimmedInto(str, sep1, quote1, false, tokens);
    }

    /**
     * Trims only whitespace outside [trimStart, trimEnd); trimEnd -1 means the end of the string.
     * When the range is the whole string, a plain trim is used.
     */
    private static String trimSpacesAt(String s, int trimStart, int trimEnd) {
	if (trimEnd < 0)
	    trimEnd = s.length();
	if (trimStart == 0 && trimEnd == s.length())
	    return s.trim();
	String str = s.substring(trimStart, trimEnd);
	String trimBefore = edgeWhitespaceBefore(s.substring(0, trimStart));
	String trimAfter = edgeWhitespaceAfter(s.substring(trimEnd));
	return new StringBuffer().append(trimBefore).append(str).
	    append(trimAfter).toString();
    }
    
    /** Splits a string into tokens delimited by the given character,
     * but does not split if inside quotes.
     * @param str     the string to tokenise
     * @param trim    trims white space outside the quoted part
     * @param tokens  returned Vector of strings
     */
    public static void splitTrimmedInto(String str, char sep, char quote1,
					boolean trim,
					Vector tokens) {
	int slen = str.length();
	int i = 0;
	StringBuffer token = null;
	int depth = 0;
	token = new StringBuffer(str.length());
	int trimStart = 0;
	int trimEnd = -1;
	while (i <= slen - 1) {
	    char ch = str.charAt(i++);
	    if (ch == quote1) {
		int oldDepth = depth++;
		// opening quote marks the start of the quoted part
		if (oldDepth == 0) {
		    trimStart = token.length();
		    continue;
		}
		// closing quote marks its end; a doubled quote is kept
		if ((oldDepth & 1) != 0) {
		    trimEnd = token.length();
		    continue;
		}
	    } else if (ch == sep && (depth & 1) == 0) {
		String s = token.toString();
		if (trim) {
		    s = trimSpacesAt(s, trimStart, trimEnd);
		    trimStart = 0;
		    trimEnd = -1;
		}
		tokens.addElement(s);
		token.setLength(0);
		depth = 0;
		continue;
	    }
	    token.append(ch);
	}
	// As in splitQuotedInto, an empty last token is dropped, so "a," yields only "a".
	if (token.length() > 0) {
	    String s = token.toString();
	    if (trim)
		s = trimSpacesAt(s, trimStart, trimEnd);
	    tokens.addElement(s);
	}
    }

    /** Puts key-value array into a PropertyMap. A missing
     * value is replaced by the empty string. Space surrounding
     * the keys is trimmed.
     * @param map the table to fill with values
     * @param changeCase if 1 then convert to uppercase; 2 lowercase
     */
    public static void applyKeyValues(String[] array,
				      PropertyMap map, int changeCase) {
	for (int k = 0; k < array.length; k++) {
	    String ass = array[k];
	    int pos = ass.indexOf('=');
	    String key, value;
	    if (pos < 0) {
		key = ass;
		value = "";
	    } else {
		key = ass.substring(0, pos);
		value = ass.substring(pos + 1);
	    }
	    String key2 = key.trim();
	    switch (changeCase) {
	    case 1: key2 = key2.toUpperCase(); break;
	    case 2: key2 = key2.toLowerCase(); break;
	    }
	    map.put(key2, value);
	}
    }

    /** Escapes special characters in a string using an escape
     * character followed by four hex digits.
     * @param charset escapable characters
     * @param escape escape character
     * @return string with delimiters escaped
     */
    public static String escapeSet(String s, String charset, char escape) {
	// The escape char may not be in charset or be a hex digit. Otherwise an escaped pair and a
	// four-digit code could not be told apart when decoding.
	if (charset.indexOf(escape) >= 0 || hexDigitValue(escape) != -1)
	    throw new IllegalArgumentException("invalid escape character");
	StringBuffer sb = null;
	int len = s.length();
	for (int i = 0; i < len; i++) {
	    char ch = s.charAt(i);
	    // The buffer is created lazily on the first change, so an input needing no escapes is
	    // returned as the same string.
	    if (ch == escape) {
		if (sb == null) {
		    sb = new StringBuffer(len * 2);
		    sb.append(s.substring(0, i));
		}
		sb.append(escape);
		sb.append(escape);
	    } else if (charset.indexOf(ch) < 0) {
		if (sb != null)
		    sb.append(ch);
	    } else {
		if (sb == null) {
		    sb = new StringBuffer(len * 2);
		    sb.append(s.substring(0, i));
		}
		sb.append(escape);
		// Emits the char as four hex digits, most significant first; hexDigitChar masks each shift
		// to four bits.
		sb.append(hexDigitChar(ch >> 12));
		sb.append(hexDigitChar(ch >> 8));
		sb.append(hexDigitChar(ch >> 4));
		sb.append(hexDigitChar(ch));
	    }
	}
	return sb != null ? sb.toString() : s;
    }

    public static void addAllTo(Object[] array, Vector vector) {
	addRangeTo(array, 0, vector, array.length);
    }

    public static void addRangeTo(Object[] array,
				  int start, Vector vector, int count) {
	int end = start + count;
	int i = start;
	while (i < end)
	    vector.addElement(array[i++]);
    }

    public static void copyFromVector(Vector vector,
				      int vstart,
				      Object[] array, int dstart, int count) {
	int vend = vstart + count;
	int i = vstart;
	int j = dstart;
	while (i < vend)
	    array[j++] = vector.elementAt(i++);
    }

    public static void fillInts(int[] array, int start, int count,
				int value) {
	int end = count + start;
	int i = start;
	while (i < end)
	    array[i++] = value;
    }

    public static void fillBytes(byte[] array, int start, int count,
				 byte value) {
	int end = count + start;
	int i = start;
	while (i < end)
	    array[i++] = value;
    }

    /** XORs two arrays up to a given size.
     * @param arr1 first input array
     * @param s1 start index in the first array
     * @param arr2 second input array
     * @param s2 start index in the second array
     * @param len length in bytes
     * @param result output array
     * @param s3 start index in the output array
     */
    public static void xorBytes(byte[] arr1, int s1,
				byte[] arr2, int s2, int len,
				byte[] result, int s3) {
	int end = s1 + len;
	int i = s1;
	int j = s2;
	int k = s3;
	while (i < end)
	    result[k++] = (byte) (arr1[i++] ^ arr2[j++]);
    }

    public static void invertBytes(byte[] input, int istart,
				   byte[] result, int rstart, int len) {
	int end = istart + len;
	int i = istart;
	int j = rstart;
	while (i < end)
	    result[j++] = (byte) ~input[i++];
    }

    public static byte[] concatBytes(byte[] arr1, byte[] arr2) {
	int len1 = arr1.length;
	int len2 = arr2.length;
	byte[] arr = new byte[len1 + len2];
	System.arraycopy(arr1, 0, arr, 0, len1);
	System.arraycopy(arr2, 0, arr, len1, len2);
	return arr;
    }

    public static byte[] concatThreeBytes(byte[] arr1, byte[] arr2, byte[] arr3) {
	int len1 = arr1.length;
	int len2 = arr2.length;
	int len3 = arr3.length;
	byte[] arr = new byte[len1 + len2 + len3];
	System.arraycopy(arr1, 0, arr, 0, len1);
	System.arraycopy(arr2, 0, arr, len1, len2);
	System.arraycopy(arr3, 0, arr, len1 + len2, len3);
	return arr;
    }
    
    /** Appends one string to another, with a delimiter.
     * Separators at the join are collapsed; null counts as empty.
     */
    public static String joinWithSeparator(String s1, String sep, String s2) {
	if (s1 == null)
	    s1 = "";
	if (s2 == null)
	    s2 = "";
	while (s1.endsWith(sep))
	    s1 = s1.substring(0, s1.length() - sep.length());
	while (s2.startsWith(sep))
	    s2 = s2.substring(sep.length());
	if (s1.length() == 0)
	    return s2;
	if (s2.length() == 0)
	    return s1;
	return new StringBuffer().append(s1).append(sep).append(s2).toString();
    }

    /** Appends one string to another, with a delimiter char.
     */
    public static String joinWithChar(String s1, char sep, String s2) {
	return joinWithSeparator(s1, String.valueOf(sep), s2);
    }

    public static int[] copyOfRangeInts(int[] array, int start, int length) {
	int[] array2 = new int[length];
	System.arraycopy(array, start, array2, 0, length);
	return array2;
    }
    
    public static byte[] copyOfRangeBytes(byte[] array, int start, int length) {
	byte[] array2 = new byte[length];
	System.arraycopy(array, start, array2, 0, length);
	return array2;
    }
    
    public static String[] copyOfRangeStrings(String[] array, int start, int length) {
	String[] array2 = new String[length];
	System.arraycopy(array, start, array2, 0, length);
	return array2;
    }

    public static void reverseBytes(byte[] array,
				    int start, int len)
    {
	// Reverses in place within start to start + len - 1.
	int j = start + len - 1;
	for (int i = start; i < j; i++, j--) {
	    byte b = array[i];
	    array[i] = array[j];
	    array[j] = b;
	}
    }

    /**
     * Shorter or equal arrays are returned as the same object, not copied.
     */
    public static byte[] truncateBytes(byte[] array, int newlen) {
	if (array.length > newlen) {
	    byte[] array2 = new byte[newlen];
	    System.arraycopy(array, 0, array2, 0, newlen);
	    array = array2;
	}
	return array;
    }

    public static String[] truncateStrings(String[] array, int newlen) {
	if (array.length > newlen) {
	    String[] array2 = new String[newlen];
	    System.arraycopy(array, 0, array2, 0, newlen);
	    array = array2;
	}
	return array;
    }

    public static int[] truncateInts(int[] array, int newlen) {
	if (array.length > newlen) {
	    int[] array2 = new int[newlen];
	    System.arraycopy(array, 0, array2, 0, newlen);
	    array = array2;
	}
	return array;
    }

    /**
     * Returns the first index in arr1 where the ranges differ, counting a shorter arr2 as
     * differing there. When arr1 is a prefix of a longer arr2 it returns end1. Returns -1 only for
     * equal ranges.
     */
    public static int compareBytesFrom(byte[] arr1, int start1, int len1,
				       byte[] arr2, int start2, int len2) {
	int end1 = start1 + len1;
	int end2 = start2 + len2;
	for ( ; start1 < end1; start1++, start2++) {
	    if (start2 >= end2 || arr1[start1] != arr2[start2])
		return start1;
	}
	if (len1 != len2)
	    return start1;
	return -1;
    }

    public static int mismatchIndex(byte[] arr1, int start1,
				    byte[] arr2, int start2, int len) {
	int end = start1 + len;
	for (int i = start1, j = start2; i < end; i++, j++) {
	    if (arr1[i] != arr2[j])
		return i;
	}
	return -1;
    }

    public static boolean bytesEqual(byte[] arr1, byte[] arr2) {
	return arr1 == arr2 ||
	    arr1 != null && arr2 != null &&
	    arr1.length == arr2.length &&
	    mismatchIndex(arr1, 0, arr2, 0, arr1.length) == -1;
    }

    public static boolean stringEquals(String s1, String s2) {
	return s1 != null ? s1.equals(s2) : s2 == null;
    }

    public static boolean objectsEqual(Object o1, Object o2) {
	return o1 != null ? o1.equals(o2) : o2 == null;
    }

    // sort arrays

    /** Sorts array elements from start up to (not including) end.
     * Returns true if any elements were moved.
     */
    public static boolean bubbleSort(Object[] array, int start,
				     int end, BiComparator cmp) {
	int max = end - 1;
	int last = max;
	boolean result = false;
	for (int i = start; i <= max; i++) {
	    boolean change = false;
	    for (int j = start; j < last; j++) {
		Object o1 = array[j];
		Object o2 = array[j + 1];
		if (cmp.compare(o1, o2) > 0) {
		    array[j] = o2;
		    array[j + 1] = o1;
		    change = true;
		}
	    }
	    if (!change)
		return result;
	    result = true;
	    last--;
	}
	return result;
    }

    // parsing methods

    /** @throws NumberFormatException */
    public static int parseIntAuto(String str) {
	return Integer.decode(str).intValue();
    }

    public static int parseIntOrDefault(String str, int def) {
	try {
	    return Integer.parseInt(str);
	} catch (NumberFormatException ex) {
	    return def;
	}
    }

    public static int parseIntRadixOrDefault(String str, int radix,
					     int def) {
	try {
	    return Integer.parseInt(str, radix);
	} catch (NumberFormatException ex) {
	    return def;
	}
    }

    public static float parseFloatOrDefault(String str, float def) {
	try {
	    return new Float(str).floatValue();
	} catch (NumberFormatException ex) {
	    return def;
	}
    }

    /**
     * The fallback writer is used only when the platform lacks US-ASCII.
     */
    public static byte[] toAsciiBytes(String s) {
	try {
	    return s.getBytes("US-ASCII");
	} catch (UnsupportedEncodingException ex) {
	    // ignore
	}
	byte[] b = new byte[s.length()];
	ProtoOutput.writeAscii(b, 0, s);
	return b;
    }

    public static String fromAsciiBytes(byte[] bytes, int start, int count) {
	try {
	    return new String(bytes, start, count, "US-ASCII");
	} catch (UnsupportedEncodingException ex) {
	    return ByteReader.readLatin1(bytes, start, start + count, count);
	}
    }

    public static byte[] toUtf8Bytes(String str) {
	// The buffer is sized by computeUtf8Size, and a write length that differs is treated as
	// fatal.
	int len = ProtoOutput.computeUtf8Size(str);
	byte[] b = new byte[len];
	if (ProtoOutput.writeUtf8(b, 0, str) != len)
	    throw new Error("string_to_utf8 failed");
	return b;
    }

    /**
     * Two bytes per char; this sizing does not account for byte-order marks.
     */
    public static byte[] toUtf16Bytes(String s) {
	byte[] b = new byte[s.length() * 2];
	ProtoOutput.writeUtf16(b, 0, s);
	return b;
    }
    
    public final static char hexDigitChar(int n) {
	switch (n & 15) {
	case 0: return '0';
	case 1: return '1';
	case 2: return '2';
	case 3: return '3';
	case 4: return '4';
	case 5: return '5';
	case 6: return '6';
	case 7: return '7';
	case 8: return '8';
	case 9: return '9';
	case 10: return 'a';
	case 11: return 'b';
	case 12: return 'c';
	case 13: return 'd';
	case 14: return 'e';
	case 15: return 'f';
	default: return ' ';
	}
    }

    /** Inverts hex digit char, but case-insensitive.
     */
    public final static int hexDigitValue(char s) {
	switch (s) {
	case '0': return 0;
	case '1': return 1;
	case '2': return 2;
	case '3': return 3;
	case '4': return 4;
	case '5': return 5;
	case '6': return 6;
	case '7': return 7;
	case '8': return 8;
	case '9': return 9;
	case 'a': case 'A':
	    return 10;
	case 'b': case 'B':
	    return 11;
	case 'c': case 'C':
	    return 12;
	case 'd': case 'D':
	    return 13;
	case 'e': case 'E':
	    return 14;
	case 'f': case 'F':
	    return 15;
	}
	return -1;
    }

    public static String toHexWord(int value) {
	return new StringBuffer().append("").
	    append(hexDigitChar(value >>> 28)).
	    append(hexDigitChar(value >>> 24)).
	    append(hexDigitChar(value >>> 20)).
	    append(hexDigitChar(value >>> 16)).
	    append(hexDigitChar(value >>> 12)).
	    append(hexDigitChar(value >>> 8)).
	    append(hexDigitChar(value >>> 4)).
	    append(hexDigitChar(value >>> 0)).
	    toString();
    }
    
    /** 0xABC converted to 0000abc means minlength=7
     */
    public static String toPaddedHex(int value, int minlength) {
	// The buffer is at least 8 chars, enough for any int. Digits come from the low end, and zero
	// padding adds digits until minlength is reached. A value of 0 with minlength 0 gives "".
	int header;
	if (minlength > 8) header = minlength; else header = 8; 
	char[] chars = new char[header];
	int i = header;
	while (value != 0) {
	    chars[--i] = hexDigitChar(value);
	    value >>>= 4;		// use >>> so won't loop!
	    minlength--;
	}
	while (minlength > 0) {
	    chars[--i] = '0';
	    minlength--;
	}
	return new String(chars, i, chars.length - i);
    }
    
    /**
     * The same as toPaddedHex, for 16-digit longs.
     */
    public static String toPaddedHexLong(long value, int minlength) {
	int header;
	if (minlength > 16) header = minlength; else header = 16; 
	char[] chars = new char[header];
	int i = header;
	while (value != 0) {
	    chars[--i] = hexDigitChar((int) value);
	    value >>>= 4;		// use >>> so won't loop!
	    minlength--;
	}
	while (minlength > 0) {
	    chars[--i] = '0';
	    minlength--;
	}
	return new String(chars, i, chars.length - i);
    }
    
    public static void trimAll(String[] arr) {
	int len = arr.length;
	for (int i = 0; i < len; i++)
	    arr[i] = arr[i].trim();
    }

    /** Strips white space from the front of a string.
     */
    public static String edgeWhitespaceBefore(String s) {
	// The '|' guard stops trim() from touching the right end, so only leading whitespace goes; the
	// guard is then cut off. Chars at or below a space count as whitespace, as with trim().
	String s2 = new StringBuffer().append(s).append('|').toString().trim();
	return s2.substring(0, s2.length() - 1);
    }

    /** Strips white space from the end of a string.
     */
    public static String edgeWhitespaceAfter(String s) {
	// Same trick mirrored: the leading '|' shields the front, so only trailing whitespace is
	// removed.
	String s2 = new StringBuffer().append('|').append(s).toString().trim();
	return s2.substring(1);
    }
    
    public static String[] toStringArray(Vector vec) {
	String[] array = new String[vec.size()];
	vec.copyInto(array);
	return array;
    }

    public static Object[] toObjectArray(Vector vec) {
	Object[] array = new Object[vec.size()];
	vec.copyInto(array);
	return array;
    }

    public static boolean isPrintableAscii(char ch) {
	return ch < 128 && !Character.isISOControl(ch);
    }

    public final static void printHexDump(byte[] bytes,
					  int start, int len,
					  int startAt) {
	printHexDumpTo(bytes, start, len, startAt, System.out);
    }

    public final static void printHexDumpTo(byte[] bytes,
					    int start, int len,
					    int startAt,
					    PrintStream ps) {
	printHexDumpWidth(bytes, start, len, startAt, 16, ps);
    }

    public final static void printHexDumpWidth(byte[] bytes,
					       int start, int len,
					       int startAt, int width,
					       PrintStream ps) {
	ps.print(hexDump(bytes, start, len, startAt, width));
    }

    /** Generates a hex dump of a byte array.
     * @param startAt column of the first byte
     * @param bytesPerLine number of bytes per row
     */
    public final static String hexDump(byte[] bytes, int start, int len,
				       int startAt, int bytesPerLine) {
	return hexDumpFlags(bytes, start, len,
			    startAt, bytesPerLine, 1);
    }

    /** Generates a hex dump of a byte array.
     * @param flags 1 adds an ASCII column, 2 uses uppercase hex
     */
    public final static String
	hexDumpFlags(byte[] bytes, int start, int numBytes,
		     int startAt, int bytesPerLine, int flags) {
	StringBuffer hex = new StringBuffer();
	char[] chars = null;
	int numChars = 0;
	// The char buffer holds 256 entries, so bytesPerLine must not exceed 256 when the ASCII column
	// is on.
	if ((flags & 1) != 0)
	    chars = new char[256]; // holds one line of characters
	int i = start;
	int end = start + numBytes;
	// startAt is reduced to a column inside the row; a negative startAt is not handled.
	if (startAt >= bytesPerLine)
	    startAt = startAt % bytesPerLine;
	int off = startAt;
	if ((flags & 1) != 0)
	    for (int j = 0; j < off; j++) {
		hex.append("  ");
		chars[numChars++] = ' ';
	    }
	if (off > 8)
	    hex.append(' '); // extra space after middle

	while (i < end) {
	    int b = (bytes[i]) & 0xFF;
	    char ch1 = hexDigitChar(b >> 4);
	    char ch2 = hexDigitChar(b);
	    if ((flags & 2) != 0) {
		ch1 = Character.toUpperCase(ch1);
		ch2 = Character.toUpperCase(ch2);
	    }
	    hex.append(ch1);
	    hex.append(ch2);
	    if ((flags & 1) != 0) {
		if (!isPrintableAscii((char) b))
		    chars[numChars++] = '.';
		else
		    chars[numChars++] = (char) b;
	    }
	    i++;
	    off++;
	    // After each full row the ASCII column and a newline follow; within a row, a space
	    // separates each group of four bytes.
	    if (off % bytesPerLine == 0) {
		if ((flags & 1) != 0) {
		    hex.append("  ");
		    hex.append(chars, 0, numChars);
		    numChars = 0;
		}
		hex.append('\n');
	    } else if (off % 4 == 0)
		hex.append(' ');
	}
	// Pads the last partial row so its ASCII column lines up with full rows. The padding assumes
	// 16 bytes per line, with one extra space for each 4-byte group not reached.
	if (numChars != 0) {
	    hex.append("  ");
	    for (int k = 16 - numChars; k > 0; k--)
		hex.append("  ");
	    if (numChars < 4)
		hex.append(" ");
	    if (numChars < 8)
		hex.append(" ");
	    if (numChars < 12)
		hex.append(" ");
	    hex.append(chars, 0, numChars);
	}
	if (off % bytesPerLine != 0)
	    hex.append('\n');
	return hex.toString();
    }

    public final static void printHexDumpRange(byte[] bytes,
					       int start, int len) {
	printHexDump(bytes, start, len, 0);
    }

    public static byte[] decodeHexPrefixed(String str) {
	if (str.startsWith("0x") || str.startsWith("0X"))
	    str = str.substring(2);
	return hexToBytes(str);
    }
    
    /**
     * Each loop pass consumes two chars, so i is odd when the byte is stored. i >> 1 then gives
     * the byte index: chars 0 and 1 go to byte 0.
     */
    public static byte[] hexToBytes(String str) {
	int len = str.length();
	if ((len & 1) != 0)
	    throw new IllegalArgumentException("Number of chars not even");
	byte[] bytes = new byte[len >> 1];
	for (int i = 0; i < len; i++) {
	    int c1 = hexDigitValue(str.charAt(i++));
	    int c2 = hexDigitValue(str.charAt(i));
	    if (c1 < 0 || c2 < 0)
		throw new IllegalArgumentException("Bad character");
	    bytes[i >> 1] = (byte) ((c1 << 4) | c2);	    
	}
	return bytes;
    }

    public static String toHexString(byte[] bytes) {
	return toHexStringRange(bytes, 0, bytes.length);
    }

    public static String toHexStringRange(byte[] bytes,
					  int start, int end) {
	// The buffer capacity is only a hint; each byte adds two chars. Sign extension of the byte
	// does not matter because hexDigitChar masks to four bits.
	StringBuffer sb = new StringBuffer((end - start) >> 1);
	int i = start;
	while (i < end) {
	    int b = bytes[i++];
	    sb.append(hexDigitChar(b >> 4));
	    sb.append(hexDigitChar(b));
	}
	return sb.toString();
    }

    /** Escapes a character for Java.
     */
    public static String escapeJavaChar(char ch) {
	switch (ch) {
	case '\b':
	    return "\\b";
	case '\f':
	    return "\\f";
	case '\n':
	    return "\\n";
	case '\r':
	    return "\\r";
	case '\t':
	    return "\\t";
	case '\\':
	    return "\\\\";
	case '\'':
	    return "\\'";
	case '\"':
	    return "\\\"";
	default:
	    return new StringBuffer().
		append("\\u").append(toPaddedHex(ch, 4)).toString();
	}
    }

    /**
     * Writes the first len bytes of the big-endian UTF-16 form of value. For example len 3 writes
     * both bytes of char 0 and the high byte of char 1.
     */
    public static void packUtf16Into(String value, int len,
				     byte[] data, int offset) {
	int half = len >> 1;	// whole chars; an odd length adds one high byte
	int i;
	for (i = 0; i < half; i++) {
	    char ch = value.charAt(i);
	    data[offset++] = (byte) (ch >> 8);
	    data[offset++] = (byte) ch;
	}
	if ((len & 1) != 0)
	    data[offset] = (byte) (value.charAt(i) >> 8);
    }

    public static byte[] packUtf16(String value, int len) {
	byte[] data = new byte[len];
	packUtf16Into(value, len, data, 0);
	return data;
    }

    /**
     * Expands a run-length-coded string into a char array of maxcount: each code char holds a
     * 4-bit kind in its top bits and a 12-bit count below. Kind 1 skips count slots, leaving
     * zeros; 2, 3 and 4 fill with 0, space and '@'; 5 copies the following count chars literally;
     * 6 repeats the next char; 7 writes an ascending run starting at the next char; 8 copies count
     * chars from an earlier output index given by the next char. Any other kind is ignored.
     */
    public static char[] expandRunLength(int maxcount,
					 String str) {
	char[] output = new char[maxcount];
	int slen = str.length();
	int i2 = 0;
	int j = 0;
	// The do-while reads at least one code char, so an empty string throws rather than returning
	// an all-zero array.
	do {
	    char ch = str.charAt(i2++);
	    // For example 0x3005 is kind 3 with count 5, giving five spaces.
	    int count = ch & 0xFFF;
	    int ind = ch >> 12;
	    int end = j + count;
	    switch (ind) {
	    case 0:	// single char with value count
		ch = (char) count;
		output[j++] = ch;
		break;
	    case 1:
		j = end;
		break;
	    case 2:
		// A do-while writes at least one char even when count is zero, so a zero count still
		// advances j by one.
		do
		    output[j++] = 0;
		while (j < end);
		break;
	    case 3:
		do
		    output[j++] = ' ';
		while (j < end);
		break;
	    case 4:
		do
		    output[j++] = '@';
		while (j < end);
		break;
	    case 5: // count followed by count chars
		do
		    output[j++] = str.charAt(i2++);
		while (j < end);
		break;
	    case 6:	// next char repeated count times
		ch = str.charAt(i2++);
		do
		    output[j++] = ch;
		while (j < end);
		break;
	    case 7:
		ch = str.charAt(i2++);
		do
		    output[j++] = ch++;
		while (j < end);
		break;
	    case 8:
		// Copying from earlier output lets a back-reference overlap the run being written; with i3
		// = j - 1 the last char is repeated count times.
		int i3 = str.charAt(i2++);
		do
		    output[j++] = output[i3++];
		while (j < end);
		break;
	    }
	} while (i2 < slen);
	return output;
    }

    /** Escapes a string for Java. Escapes apostrophes.
     */
    public static String escapeJava(String str) {
	StringBuffer out = null;
	for (int i = 0; i < str.length(); i++) {
	    char ch = str.charAt(i);
	    if (ch < 32 || ch >= 128 || ch == '\"' || ch == '\'' || ch == '\\') {
		if (out == null) {
		    out = new StringBuffer(str.length() * 2);
		    out.append(str.substring(0, i));
		}
		out.append(escapeJavaChar(ch));
	    } else if (out != null)
		out.append(ch);
	}
	return out != null ? out.toString() : str;
    }
    
    /** Escapes a string and then places it in quotes.
     */
    public static String quoteJava(String str) {
	return new StringBuffer().
	    append("\"").append(escapeJava(str)).append("\"").toString();
    }

    public static String toJsonValue(Object obj) {
	if (obj == null)
	    return "null";
	if (obj instanceof Number)
	    return obj.toString();
	if (obj instanceof Object[]) {
	    StringBuffer sb = new StringBuffer();
	    Object[] array = (Object[]) obj;
	    int len = array.length;
	    sb.append('[');
	    for (int i = 0; i < len; i++) {
		if (i > 0)
		    sb.append(',');
		sb.append(toJsonValue(array[i]));
	    }
	    sb.append(']');
	    return sb.toString();
	}
	return quoteJava(obj.toString());
    }

    /** Creates JSON object from name and value arrays.
     * Nested objects use values of type object[] value with a KeyValuePair key.
     */
    public static String toJsonObject(Object[] nameArray, Object[] valArray) {
	StringBuffer sb = new StringBuffer();
	sb.append('{');
	// Extra names or values beyond the shorter array are ignored.
	int nvals = Math.min(nameArray.length, valArray.length);
	for (int i = 0; i < nvals; i++) {
	    if (i > 0)
		sb.append(',');
	    Object key = nameArray[i];
	    Object value = valArray[i];
	    // A KeyValuePair key names a nested object: its value holds the nested names, and
	    // valArray[i] the nested values.
	    if (key instanceof KeyValuePair) {
		// handle nested case
		KeyValuePair pair = (KeyValuePair) key;
		// Keys are escaped but not wrapped in quotes, unlike string values from toJsonValue.
		sb.append(escapeJava((String) pair.getKey()));
		sb.append(':');
		if (value == null)
		    sb.append("null");
		else
		    sb.append(toJsonObject((Object[]) pair.getValue(),
					   (Object[]) valArray[i]));
	    } else {
		// ordinary name-value pair
		sb.append(escapeJava(key.toString()));
		sb.append(':');
		sb.append(toJsonValue(value));
	    }
	}
	sb.append('}');
	return sb.toString();
    }

    public static String base64Encode(byte[] bytes, int start, int len) {
	return base64EncodeFlags(bytes, start, len, 0);
    }
    
    public static String base64EncodeFlags(byte[] bytes,
					   int start, int len, int flags) {
	// One-element arrays act as out-parameters for the encoded bytes and their length.
	byte[][] out = new byte[1][];
	int[] outint = new int[1];
	if (len <= 0)
	    return "";
	// The encoder takes the array from index 0 and len bytes, so an offset range is copied first.
	if (start > 0)
	    bytes = copyOfRangeBytes(bytes, start, len);
	if (!AppHelper.decodeBlock(bytes, len, out, outint, flags))
	    throw new IllegalArgumentException("failed to encode data to base64");
	int olen = outint[0];
	return fromAsciiBytes(out[0], 0, olen);
    }

    /**
     * Counts the leading one bits of b plus one. For example 0xC0 gives 3 and any non-negative
     * byte gives 1.
     */
    public static int bitLengthOfByte(byte b) {
	int i = 1;
	// The shift is done in int then narrowed back to byte, so the sign tests each next bit.
	while ((b <<= 1) < 0)
	    i++;
	return i;
    }

    /**
     * Accepts six two-digit hex fields separated by '-' or ':'. The error offset is the index of
     * the bad field, not a char position.
     */
    public static byte[] parseMacAddress(String str)
	throws ParseException {
	// '\0' is passed as the quote char, so in practice no field is treated as quoted.
	String[] strs = splitByTwo(str, '-', '\0');
	if (strs.length != 6) {
	    strs = splitByTwo(str, ':', '\0');
	    if (strs.length != 6)
		throw new ParseException(new StringBuffer().
					 append("invalid MAC address '").
					 append(str).append("'").toString(), 0);
	}
	byte[] data = new byte[6];
	for (int i = 0; i < 6; i++) {
	    String s = strs[i];
	    int off = -1;
	    if (s.length() == 2) {
		off = parseIntRadixOrDefault(s, 16, -1);
		if (off < 0 || off > 255)
		    off = -1;
	    }
	    if (off < 0)
		throw new ParseException(new StringBuffer().
					 append("invalid MAC address '").
					 append(str).append("'").toString(), i);
	    data[i] = (byte) off;
	}
	return data;
    }

    //------------------------------------------------------------------------------------
    // ip address utilities

    public static byte[] parseIpv4(String str)
	throws ParseException {
	// '.' as separator gives '"' as the quote char through splitInto, so a '"' in the input
	// changes the split.
	String[] strs = split(str, '.');
	if (strs.length != 4)
	    throw new ParseException(new StringBuffer().
				     append("invalid IPv4 address '").
				     append(str).append("'").toString(), 0);
	byte[] bytes = new byte[4];
	for (int i = 0; i < 4; i++) {
	    String s = strs[i];
	    int off = parseIntRadixOrDefault(s, 10, -1);
	    if (off < 0 || off > 255)
		throw new ParseException(new StringBuffer().
					 append("invalid IPv4 address '").
					 append(str).append("'").toString(), i);
	    bytes[i] = (byte) off;
	}
	return bytes;
    }

    public static byte[] parseIpv4OrNull(String str) {
	byte[] bytes = null;
	try {
	    bytes = parseIpv4(str);
	} catch (ParseException ex) {
	    // ignore
	}
	return bytes;
    }
    
    public static String formatIpv4(byte[] bytes, int offset, int end) {
	if (offset + 4 > end)
	    throw new Error("Invalid data");
	return new StringBuffer().
	    append(bytes[offset] & 0xFF).append(".").
	    append(bytes[offset + 1] & 0xFF).append(".").
	    append(bytes[offset + 2] & 0xFF).append(".").
	    append(bytes[offset + 3] & 0xFF).toString();
    }

    /**
     * Only the full eight-group form is accepted; "::" compression gives empty fields and fails.
     */
    public static byte[] parseIpv6(String str)
	throws ParseException {
	String[] strs = splitByTwo(str, ':', '\0');
	if (strs.length != 8)
	    throw new ParseException(new StringBuffer().
				     append("invalid IPv6 address '").
				     append(str).append("'").toString(), 0);
	byte[] bytes = new byte[16];
	int off2 = 0;
	for (int i = 0; i < 8; i++) {
	    String s = strs[i];
	    int off = parseIntRadixOrDefault(s, 16, -1);
	    if (off < 0 || off > 65535)
		throw new ParseException(new StringBuffer().
					 append("invalid IPv6 address '").
					 append(str).append("'").toString(), i);
	    bytes[off2++] = (byte) (off >> 8);
	    bytes[off2++] = (byte) off;
	}
	return bytes;
    }

    public static byte[] parseIpv6OrNull(String str) {
	byte[] bytes = null;
	try {
	    bytes = parseIpv6(str);
	} catch (ParseException ex) {
	    // ignore
	}
	return bytes;			    
    }

    public static byte[] parseIpAddress(String str) {
	byte[] bytes = parseIpv4OrNull(str);
	if (bytes != null)
	    return bytes;
	bytes = parseIpv6OrNull(str);
	if (bytes != null)
	    return bytes;
	return null;
    }

    /**
     * Returns the text after the first dot, "" when there is no dot, and null for IPv4 or IPv6
     * literals, which have no label to strip.
     */
    public static String stripFirstLabel(String server) {
	int pos = server.indexOf('.');
	if (pos < 0)
	    return "";
	if (parseIpv4OrNull(server) != null)
	    return null;
	if (parseIpv6OrNull(server) != null)
	    return null;
	return server.substring(pos + 1);
    }

    public static String formatIpv6(byte[] data, int offset, int end) {
	StringBuffer sb = new StringBuffer(39); // maximum length
	// Assumes 16 bytes at offset; readUint16BE is passed end for its bounds. Groups are written
	// without zero compression.
	int stop = offset + 16;
	while (true) {
	    sb.append(Integer.toHexString(ByteReader.readUint16BE(data, offset, end)));
	    offset += 2;
	    if (offset == stop)
		break;
	    sb.append(':');
	}
	return sb.toString();
    }

    public static String formatIpAddress(byte[] data, int offset, int len) {
	if (len == 4) 
	    return formatIpv4(data, offset, offset + 4);
	if (len == 16) 
	    return formatIpv6(data, offset, offset + 16);
	return null;
    }
}
