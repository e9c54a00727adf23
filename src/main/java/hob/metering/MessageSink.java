package hob.metering;

/**
 * Receives the tryout information that TrialChecker finds: a title, the message lines and the
 * addresses of the order and extend pages (null when there is none).
 */
public interface MessageSink {
  /**
   * Either address may be null on its own; check each before offering its page.
   */
  void showMessage(String title, String[] lines, String orderUrl, String extendUrl);
}
