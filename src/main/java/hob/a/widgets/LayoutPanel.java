/*
 * A Widget container that uses a BorderLayout unless another layout manager is passed in.
 */
package hob.a.widgets;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

public class LayoutPanel
    extends Widget
{
    public LayoutPanel()
    {
        setLayout(new BorderLayout());
    }

    public LayoutPanel(LayoutManager layout)
    {
        setLayout(layout);
    }
}
