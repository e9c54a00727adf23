package hob.rdpsound;

import hob.metering.MessageSink;

/**
 * Message sink for checks run only to read their data, such as the version details of the about
 * dialog: their messages are dropped.
 */
class NullEventListener implements MessageSink {

    /**
     * Drops every message, and it keeps no state.
     */
    public void showMessage(String title, String[] message, String order, String extend) {
    }
}
