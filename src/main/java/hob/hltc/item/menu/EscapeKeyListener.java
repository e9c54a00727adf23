/*
 * Hides the given ClockBar when Escape (key code 27) is pressed on it; typed and released keys are
 * ignored.
 */
package hob.hltc.item.menu;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class EscapeKeyListener implements KeyListener {

    private final ClockBar bar;

    EscapeKeyListener(ClockBar bar) {
        this.bar = bar;
    }

    public void keyPressed(KeyEvent event) {
        if (27 == event.getKeyCode())
            bar.setVisible(false);
    }

    public void keyTyped(KeyEvent event) {
    }

    public void keyReleased(KeyEvent event) {
    }


}
