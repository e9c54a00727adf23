package hob.hltc.item.menu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Minimizes the session window when the bar's minus button is clicked.
 */
class MinusButtonListener extends MouseAdapter {

    private final ClockBar bar;

    MinusButtonListener(ClockBar bar) {
        this.bar = bar;
    }

    public void mouseClicked(MouseEvent event) {
        // The session is looked up through the bar on each click; the listener does not store it.
        ClockBar.getContext(bar).minimizeWindow();
    }
}
