/*
 * Loads the start-up dialog's title, message lines, error texts, a local HTML path and two URLs
 * from one resource bundle into static fields. loadMessages must run before any field is read, and
 * each call overwrites them all. Most fields are package-private and are read by TrialChecker. The
 * title, the trial lines and the order and extend texts are public.
 */
package hob.metering;

import app.tools.AppHelper;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds the titles and messages of the trial-version start-up dialog, which
 * are loaded from the JTrelres resource bundle.
 */
public class Messages {

  public static String title;
  public static String tryoutMessages[];
  static String tryoutRestMsg;
  static String tryoutTailMsg;
  static String errorMsg;
  static String wrongTimeMsg;
  static String continueMsg;
  public static String orderMsg;
  public static String extendMsg;
  static String cancelMsg;
  static String findingExceptionMsg;
  static String localeExceptionMsg;
  static String interruptedExceptionMsg;
  static String exceptionMsg;
  static String relFileNotFoundAppletMsg;
  static String relFileNotFoundAppMsg;
  static String htmlPathLocal;
  static String webshopUrl;
  static String extendUrl;

  /**
   * Loads all messages from the resource bundle.
   */
  public static void loadMessages() {

    // The null locale is passed on to AppHelper.loadBundle. ResourceBundle.getString throws
    // MissingResourceException for an absent key, so one missing entry stops loading and leaves
    // the later fields unset.
    ResourceBundle rb = AppHelper.loadBundle("hob.hlc.res.JTrelres",
        (Locale) null);
    title = rb.getString("MSG_TITLE");
    tryoutMessages = rb.getStringArray("MSG_TRYOUT");
    tryoutRestMsg = rb.getString("MSG_TRYOUT_REST");
    tryoutTailMsg = rb.getString("MSG_TRYOUT_TAIL");
    errorMsg = rb.getString("MSG_ERROR");
    wrongTimeMsg = rb.getString("MSG_WRONG_TIME");
    continueMsg = rb.getString("MSG_CONTINUE");
    orderMsg = rb.getString("MSG_ORDER");
    extendMsg = rb.getString("MSG_EXTEND");
    cancelMsg = rb.getString("MSG_CANCEL");
    findingExceptionMsg = rb.getString("MSG_FINDING_EXCEPTION");
    localeExceptionMsg = rb.getString("MSG_LOCALE_EXCEPTION");
    interruptedExceptionMsg = rb.getString("MSG_INTERRUPTED_EXCEPTION");
    exceptionMsg = rb.getString("MSG_EXCEPTION");
    relFileNotFoundAppletMsg = rb.getString("MSG_RELFILE_NOTFOUND_APPLET");
    relFileNotFoundAppMsg = rb.getString("MSG_RELFILE_NOTFOUND_APPLICATION");
    htmlPathLocal = rb.getString("PATH_HTML_LOCAL");
    extendUrl = rb.getString("URL_EXTEND");
    webshopUrl = rb.getString("URL_WEBSHOP");
  }

}
