package hob.ui;

import app.io.CoreUtils;
import java.awt.Color;

/**
* Text validator that formats text into a one-argument template.
*/

public class PatternValidator
implements TextFormatter {
private final String pattern;
private final boolean trim;

public PatternValidator(String pattern, boolean trim) {
  this.pattern = pattern;
  this.trim = trim;
}

/**
* Returns the text, trimmed if configured, or null if it is required and empty.
*/
public String format(TextComponent2 tc, Object arg) {
  String str = tc.getText();
  // Trimming comes before the emptiness test, so whitespace-only text counts as empty when trim is
  // set.
  if (trim) {
    str = str.trim();
  }
  // Empty text is rejected only for required fields with validation on. Otherwise any text passes.
  if (tc.isValidationEnabled() && tc.isRequired() && str.length() == 0) {
    return null;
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
  // Ignores arg and fills the pattern with the text alone.
  return CoreUtils.fillTemplateOne(pattern, text);
}
}
