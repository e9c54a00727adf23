package hob.rdpsound;

/** The client host of the tests' session settings: no start-up work, no system events. */
class TestHost extends JwtClientBase {
  /**
   * Both hooks are empty, so settings can be built without a running client.
   */
  protected void onInit() {}
  protected void onSystemEvent(int event, long parameter) {}
}
