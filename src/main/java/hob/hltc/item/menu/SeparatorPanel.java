/*
 * A panel that paints a two-pixel vertical line down its left edge, dark gray then white, as a
 * separator, leaving one pixel clear at the top and bottom.
 */
package hob.hltc.item.menu;

import hob.tabscroll.WrapperPanel;

import java.awt.Color;
import java.awt.Graphics;

class SeparatorPanel extends WrapperPanel {

    private final ClockBar parent;

    SeparatorPanel(ClockBar clockBar) {
        parent = clockBar;
    }

    public void paint(Graphics g) {
        int height = getSize().height;
        Graphics gr = getGraphics();
        gr.setColor(Color.darkGray);
        gr.drawLine(0, 1, 0, height - 2);
        gr.setColor(Color.white);
        gr.drawLine(1, 1, 1, height - 2);

    }
}
