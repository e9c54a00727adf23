/*
 * Checked exception carrying a numeric code and an optional cause. getFullMessage() picks a
 * multi-line text by code and joins it with newlines, and getLocalizedMessage() appends the
 * cause's message in parentheses.
 */
package hob.rdpsound;

import hob.hltc.RdpConstants;

public class PrintException
  extends Exception {
  private int code;
  private int detailCode;
  private Throwable cause;

  public PrintException(int code, String message) {
    super(message);
    this.code = code;
  }

  public PrintException(int code, String message,
  Throwable cause) {
    this(code, message);
    this.cause = cause;
  }

  public int getCode() {
    return code;
  }

  public int getDetailCode() {
    return detailCode;
  }

  private String[] getMessageLines() {
    // Code 0 maps to the general lines, 1 to SSL, 2, 3 and 5 to common, 4 to special, and every
    // other code to the default lines.
    switch (code) {
      case 0:
			return RdpConstants.GENERAL_ERROR_LINES;

      case 1:
			return RdpConstants.SSL_ERROR_LINES;

      case 2:
      case 3:
			return RdpConstants.COMMON_ERROR_LINES;

      case 4:
			return RdpConstants.SPECIAL_ERROR_LINES;

      case 5:
			return RdpConstants.COMMON_ERROR_LINES;

      case 6:
      case 7:
      case 8:
			return RdpConstants.DEFAULT_ERROR_LINES;

      default:
			return RdpConstants.DEFAULT_ERROR_LINES;
    }
  }

  public String getFullMessage() {
    final String[] lines = getMessageLines();
    // Needs at least one line; {"A","B"} yields A, a newline, then B.
    String msg = lines[0];
		for (int ctr = 1; ctr < lines.length; ctr++)
			msg += "\n" + lines[ctr];
    return msg;
  }

  public String getLocalizedMessage() {
    String msg = super.getLocalizedMessage();
		// For example: No SSL found (cause text).
		if (cause != null)
			msg += " (" + cause.getLocalizedMessage() +
			")";
    return msg;
  }
}
