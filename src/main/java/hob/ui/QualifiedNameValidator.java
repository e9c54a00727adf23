package hob.ui;

import app.io.CoreUtils;
import java.awt.Color;

/**
* Text validator for qualified names of the form domain\name@host.
* The mode controls which parts are required or allowed.
*/

public class QualifiedNameValidator
implements TextFormatter {
private final String pattern;
private final boolean trim;
private final boolean allowEmpty;
// 0: domain required, host must not be empty; 2: neither domain nor host allowed
private final int mode;

/**
* Creates validator for qualified names in the given mode.
*/
public QualifiedNameValidator(String pattern, boolean trim, boolean allowEmpty, int mode) {
  this.pattern = pattern;
  this.trim = trim;
  this.allowEmpty = allowEmpty;
  this.mode = mode;
}

/**
* Returns the text, trimmed if configured, or null if it is not a valid qualified name.
*/
public String format(TextComponent2 tc, Object arg) {
  String value = tc.getText();
  if (trim) {
    value = value.trim();
  }
  // Empty text is accepted before any required or validation check.
  if (allowEmpty && value.length() == 0) {
    return value;
  }
  // With validation off or the field not required, any text is returned.
  if (tc.isValidationEnabled() && tc.isRequired()) {
    String domain;
    String name;
    String host;

    // Splits at the first backslash. Later backslashes stay in the name.
    int bs = value.indexOf('\\');
    domain = host = null;
    if (bs >= 0) {
      if (this.mode == 2) {
        return null;
      }
      domain = value.substring(0, bs);
      name = value.substring(bs + 1);
    }
    else {
      // Without a backslash the domain is empty, so mode 0 rejects the text.
      domain = "";
      name = value;
    }

    // An empty name, as in "dom\", is rejected in every mode.
    if (name.length() == 0) {
      return null;
    }

    if (this.mode == 0 && domain.length() == 0) {
      return null;
    }
    int at = name.indexOf('@');
    if (at >= 0) {
      if (this.mode == 2) {
        return null;
      }
      if (name.substring(0, at).trim().length() == 0) {
        return null;
      }
      host = name.substring(at + 1).trim();
      if (this.mode == 0 && host.length() == 0) {
        return null;
      }
    }
  }
  // The whole text is returned, not the split parts.
  return value;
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
  return CoreUtils.fillTemplateOne(this.pattern, text);
}
}
