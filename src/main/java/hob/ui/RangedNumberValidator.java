package hob.ui;

import app.io.CoreUtils;
import java.awt.Color;

/**
* Text validator which parses textual value as number integer in given range.
* Either static or dynamic range is used.
*/

public class RangedNumberValidator
implements TextFormatter {
private final String pattern;
private final boolean trim;
private final boolean allowEmpty;
/**
 * Inclusive bounds, defaulting to the full int range.
 */
private final int min;
private final int max;

public RangedNumberValidator(String pattern, boolean trim, boolean allowEmpty, int min, int max) {
  this.pattern = pattern;
  this.trim = trim;
  this.allowEmpty = allowEmpty;
  this.min = min;
  this.max = max;
}

public RangedNumberValidator(String pattern, boolean trim, boolean allowEmpty) {
  this(pattern, trim, allowEmpty, Integer.MIN_VALUE, Integer.MAX_VALUE);
}

private boolean isInRange(String str, int min, int max) {
  try {
    // Empty text passes only with allowEmpty. Non-numeric text and text outside int range fail to
    // parse.
    if (str.length() == 0 && this.allowEmpty) {
      return true;
    }
    int value = Integer.parseInt(str);
    return value >= min && value <= max;
  }
  catch (NumberFormatException nfe) {
    return false;
  }
}

/**
* Returns the text, trimmed if configured, or null if it is not a number in range.
* This method uses input argument as an array of 2 Integers (min, max values),
* if available. Otherwise it uses global presets for minimum and maximum values.
*/
public String format(TextComponent2 tc, Object arg) {
  String str = tc.getText();
  // Without trim, surrounding spaces make parseInt fail.
  if (trim) {
    str = str.trim();
  }
  // The range is checked only for required fields with validation on. Otherwise any text is
  // returned.
  if (tc.isValidationEnabled() && tc.isRequired()) {
    int min = this.min;
    int max = this.max;

    // An Integer[] arg needs at least two non-null elements, or indexing or unboxing throws.
    if (arg instanceof Integer[]) {
      Integer[] values = (Integer[]) arg;
      min = values[0];
      max = values[1];
    }
    if (!isInRange(str, min, max)) {
      return null;
    }
  }
  return str;
}

public boolean isValid(TextComponent2 tc, Object arg) {
  if (format(tc, arg) == null) {
    tc.setBackground(Color.yellow);
    return false;
  }
  else {
    tc.setBackground(null);
    return true;
  }
}

public String formatText(String text, Object arg) {
  String minStr;
  String maxStr;

  // Uses the same override as format, so the message shows the range actually checked.
  if (arg instanceof Integer[]) {
    Integer[] values = (Integer[]) arg;
    minStr = values[0].toString();
    maxStr = values[1].toString();
  }
  else {
    minStr = Integer.toString(this.min);
    maxStr = Integer.toString(this.max);
  }
  // The template is filled with the text, then min, then max.
  return CoreUtils.fillTemplateThree(this.pattern, text, minStr, maxStr);
}
}
