/*
 * Reads typed configuration values from a string-keyed Hashtable. Static helpers turn raw strings
 * into booleans, ints and percentages with a fallback default. The instance getters look a key up
 * and pass its text through those helpers or the CoreUtils converters. The table is kept by
 * reference, so later changes to it show through every getter.
 */
package app.io;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Settings {

  /**
   * Every value is cast to String on read, so a non-String value makes get throw
   * ClassCastException.
   */
  private Hashtable values;

  public static boolean isYes(final String value) {
    if (value == null) {
      return false;
    }
    return value.equalsIgnoreCase("YES");
  }

  public static boolean isNo(final String value) {
    if (value == null) {
      return false;
    }
    return value.equalsIgnoreCase("NO");
  }

  /**
   * Only YES or NO, in any letter case, decide the result; null and any other text, such as
   * 'true', fall back to the default.
   */
  public static boolean parseBoolean(final String value, final boolean defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    if (isYes(value)) {
      return true;
    }
    if (isNo(value)) {
      return false;
    }
    return defaultValue;
  }

  public static int parseInt(final String value, final int defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    // When CoreUtils.parseIntAuto throws NumberFormatException, the default is returned instead of
    // the exception propagating.
    try {
      return CoreUtils.parseIntAuto(value);
    } catch (final NumberFormatException ignore) {
      return defaultValue;
    }
  }

  /**
   * A trailing percent sign is required: '50 %' becomes '50' after trimming and parses to 50,
   * while a bare '50' returns the default.
   */
  public static int parsePercent(final String value, final int defaultValue) {
    if (value != null && value.endsWith("%")) {
      final String number = value.substring(0, value.length() - 1).trim();
      try {
        return CoreUtils.parseIntAuto(number);
      } catch (final NumberFormatException ignore) {}
    }
    return defaultValue;
  }

  public Settings(final Hashtable values) {
    this.values = values;
  }

  protected Hashtable getMap() {
    return this.values;
  }

  /**
   * Keys come back in the table's enumeration order, which Hashtable leaves unspecified.
   */
  public String[] keys() {
    final int size = this.values.size();
    final Vector vector = new Vector(size);
    final Enumeration enumeration = this.values.keys();
    while (enumeration.hasMoreElements()) {
      vector.addElement(enumeration.nextElement());
    }
    return CoreUtils.toStringArray(vector);
  }

  public void copyTo(final Hashtable target) {
    final String[] keys = keys();
    for (int i = 0; i < keys.length; i++) {
      final String value = get(keys[i]);
      if (value != null) {
        target.put(keys[i], value);
      }
    }
  }

  public String get(final String key) {
    return (String) this.values.get(key);
  }

  public String getOrDefault(final String key, final String defaultValue) {
    final String value = get(key);
    if (value != null) {
      return value;
    }
    return defaultValue;
  }

  public String getNonEmpty(final String key, final String defaultValue) {
    final String value = get(key);
    if (value != null && value.length() != 0) {
      return value;
    }
    return defaultValue;
  }

  public boolean isYesOption(final String key) {
    final String value = get(key);
    return value != null && value.equalsIgnoreCase("YES");
  }

  public boolean isNoOption(final String key) {
    final String value = get(key);
    return value != null && value.equalsIgnoreCase("NO");
  }

  public boolean getBoolean(final String key, final boolean defaultValue) {
    return parseBoolean(get(key), defaultValue);
  }

  /**
   * Whitespace-only text counts as no value here, unlike getNonEmpty, which accepts it.
   */
  public boolean hasValue(final String key) {
    final String value = get(key);
    return value != null && value.length() != 0 && value.trim().length() != 0;
  }

  /**
   * A missing key matches only a null expected value; otherwise the comparison ignores case, and a
   * null expected never matches a present value.
   */
  public boolean equalsValue(final String key, final String expected) {
    final String value = get(key);
    if (value == null) {
      return expected == null;
    }
    return value.equalsIgnoreCase(expected);
  }

  public int getInt(final String key, final int defaultValue) {
    return parseInt(get(key), defaultValue);
  }

  /**
   * Out-of-range numbers are clamped, not rejected: with min 0 and max 100, '150' gives 100 and
   * '-5' gives 0. Only a missing or unparsable value gives the default.
   */
  public int getIntInRange(final String key, final int defaultValue, final int min, final int max) {
    final String value = get(key);
    if (value != null) {
      try {
        int result = CoreUtils.parseIntAuto(value);
        if (result < min) {
          result = min;
        }
        if (result > max) {
          result = max;
        }
        return result;
      } catch (final NumberFormatException ignore) {}
    }
    return defaultValue;
  }

  public byte[] getBytes(final String key) {
    final String value = get(key);
    if (value == null) {
      return null;
    }
    return CoreUtils.hexToBytes(value);
  }

  /**
   * A missing key gives null rather than an empty array, so callers can tell an absent key from an
   * empty value.
   */
  public String[] getSplit(final String key, final char separator) {
    final String value = get(key);
    if (value == null) {
      return null;
    }
    return CoreUtils.split(value, separator);
  }

  public String[] getCommaList(final String key) {
    return getSplit(key, ',');
  }

}
