/*
 * A click stops the context ClockBar.getContext returns for the bar; a failed stop is only printed
 * to standard error and goes no further.
 */
package hob.hltc.item.menu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * Ends the session when the bar's delete button is clicked.
 */
class DeleteButtonListener extends MouseAdapter {

    private final ClockBar bar;

    DeleteButtonListener(ClockBar bar) {
        this.bar = bar;
    }

    public void mouseClicked(MouseEvent event) {
        try {
            ClockBar.getContext(bar).stop();
        } catch (IOException ex) {
            System.err.println("ClockBar: stop failed: " + ex.getMessage());
        }
    }
}
