/*
 * A window title strip: an icon on the left, the title text in the centre and a close button on
 * the right. The close button reports to the bar, which fires a new event with itself as the
 * source to its own listeners; any other command is dropped. A mouse press on the bar is consumed
 * and moves focus to the parent.
 */
package hob.a.widgets;

import hob.ui.SwingUtils;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public class TitleBar extends Widget implements ActionListener
{
    private ImagePanel icon;
    private TextLabel titleLabel;
    
    private ActionListener listener;
    
    public TitleBar(String title)
    {
        super();

        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        setBackground(Color.blue);
        setPadding(new Insets(1, 1, 1, 1));
        setLayout(new BorderLayout());

        // left, vertically centered
        TextLabel titleLabel = new TextLabel(title, 33);
        titleLabel.setForeground(Color.white);
        // The opaque label fills with its background. When no background is set on the label, AWT
        // takes it from the bar, so setActive recolours the label area too.
        titleLabel.setOpaque(true);
        titleLabel.setMargin(new Insets(0, 5, 0, 5));
        this.titleLabel = titleLabel;

        this.icon = new ImagePanel(null, 33);
        add(this.icon, BorderLayout.WEST);
        add(titleLabel, BorderLayout.CENTER);

        CloseButton closeButton = new CloseButton();
        closeButton.setBackground(Color.lightGray);
        closeButton.setFixedSize(new Dimension(16, 16));
        // This label becomes the action command that actionPerformed matches.
        closeButton.setLabel("__c_title_bar__CLOSE");
        add(closeButton, BorderLayout.EAST);
        closeButton.addActionListener(this);
    }

    protected void processMouseEvent(MouseEvent ev)
    {
        super.processMouseEvent(ev);
        // Events a listener has already consumed are left alone.
        if (ev.isConsumed())
            return;
        
        switch (ev.getID())
        {
        case MouseEvent.MOUSE_PRESSED:
            ev.consume();
            getParent().requestFocus();
            break;
        }
    }

    public final void actionPerformed(ActionEvent ev)
    {
        String command = ev.getActionCommand();
        // Only the close command is forwarded, keeping its id, command and modifiers.
        if (command.equals("__c_title_bar__CLOSE"))
        {
            ActionListener listener = getListener();
            if (listener != null)
                listener.actionPerformed(new ActionEvent(this, ev.getID(),
                                                         ev.getActionCommand(),
                                                         ev.getModifiers()));
        }
    }
    
    ActionListener getListener()
    {
        return listener;
    }

    public void setIcon(Image icon)
    {
        // A non-null icon is loaded, then scaled to 16x16 to match the close button; null clears
        // the icon.
        if (icon != null)
        {
            loadImage(icon);
            icon = SwingUtils.scaleImage(icon, 16, 16);
        }
        this.icon.setImage(icon);
    }

    public synchronized void addActionListener(ActionListener listener)
    {
	    if (listener != null)
	        this.listener = AWTEventMulticaster.add(this.listener, listener);
    }

    /**
     * The title bar of the active window is blue, of an inactive one gray.
     */
    public void setActive(boolean active)
    {
        setBackground(active ? Color.blue : Color.gray);
    }

    public void setTitle(String title)
    {
        titleLabel.setText(title);
    }
}
