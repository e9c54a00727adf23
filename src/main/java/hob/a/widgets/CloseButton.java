/*
 * A BaseButton with no text that draws a black diagonal cross inside its insets, shifted one pixel
 * down and right while pressed with the pointer over it.
 */
package hob.a.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

public class CloseButton extends BaseButton
{
    public CloseButton()
    {
        super(null);
    }

    public void paint(Graphics g)
    {
        super.paint(g);

        Dimension sz = getSize();
        Insets ins = insets();

        g.setColor(Color.black);

        // The cross sits one pixel inside the insets. Each six-point polygon is a diagonal two
        // pixels thick; the first runs from (x1, y1) to (x2, y2).
        int x1 = ins.left + 1;
        int x2 = sz.width - ins.right - 2;
        int y1 = ins.top + 1;
        int y2 = sz.height - ins.bottom - 2;

        final int[] xPoints1 = new int[] { x1, x1, x1 + 1, x2, x2, x2 - 1 };
        final int[] yPoints1 = new int[] { y1 + 1, y1, y1, y2 - 1, y2, y2 };

        boolean armed = (getState() & (IS_PRESSED | IS_ARMED)) == (IS_PRESSED | IS_ARMED);

        if (armed)
            g.translate(1, 1);
        g.fillPolygon(xPoints1, yPoints1, xPoints1.length);

        final int[] xPoints2 = new int[] { x2, x2, x2 - 1, x1, x1, x1 + 1 };
        final int[] yPoints2 = new int[] { y1 + 1, y1, y1, y2 - 1, y2, y2 };
        g.fillPolygon(xPoints2, yPoints2, xPoints2.length);
        // Undoing the shift restores the Graphics translation for later painting.
        if (armed)
            g.translate(-1, -1);
    }
}
