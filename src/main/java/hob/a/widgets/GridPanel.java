/*
 * Lays the given components out in a single column, one equal-height row each, in array order.
 */
package hob.a.widgets;

import java.awt.Component;
import java.awt.GridLayout;

public class GridPanel extends LayoutPanel
{
    public GridPanel(Component[] cs)
    {
        super(new GridLayout(cs.length, 1));
        for (int i = 0; i < cs.length; ++i)
            add(cs[i]);
    }
}
