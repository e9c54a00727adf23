/*
 * Shows text in a small popup window after the pointer rests on an owner component. Construction
 * registers mouse listeners on the owner. mouseEntered schedules a JobTimer job, handle posts a
 * CallbackEvent through WindowSupport, and accept opens the popup only when it receives the
 * current hover job. Leaving or pressing on the owner cancels the job and disposes the popup, and
 * dismiss lets the owner close it directly.
 */
package hob.hltc.item.menu;

import hob.ui.CallbackEvent;
import hob.ui.SwingUtils;
import hob.ui.WindowSupport;
import app.io.ActionCallback;
import hob.task.JobHandler;
import hob.task.JobTimer;
import hob.task.TimerJob;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class Tooltip extends Component
    implements ActionCallback, JobHandler, MouseListener, MouseMotionListener
{
    private static final Color      background = new Color(255, 255, 220);
    private String                  text;
    private Component               anchor;
    /**
     * Pointer position relative to the owner, refreshed on enter and move; showPopup places the
     * window from it.
     */
    private Point                   mousePos;
    /**
     * Current hover job; replaced on each enter and set to null when cancelled, so accept can
     * ignore stale jobs.
     */
    private TimerJob hoverTimer;
    /**
     * Non-null while a popup is open; showPopup does nothing while it is set.
     */
    private Window         popup;

    public Tooltip(String text, Component owner)
    {
        this.text = text;
        anchor = owner;
        owner.addMouseListener(this);
        owner.addMouseMotionListener(this);
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public Dimension getPreferredSize()
    {
        FontMetrics metrics = getFontMetrics(getFont());
        // Text width plus 3 px padding on each side, one line high.
        return new Dimension(metrics.stringWidth(text) + 3 + 3, metrics.getHeight());
    }

    public void paint(Graphics g)
    {
        FontMetrics metrics = getFontMetrics(getFont());
        if(metrics == null)
            return;
        Dimension size = getPreferredSize();
        g.setColor(Color.black);
        g.drawRect(0, 0, size.width - 1, size.height - 1);
        // The baseline leaves room for descenders at the bottom, and the text starts after the 3
        // px left padding.
        int baseline = size.height - metrics.getDescent();
        g.drawString(text, 3, baseline);
    }

    private void showPopup()
    {
        if(popup != null)
            return;
        Component owner = anchor;
        Frame frame = SwingUtils.frameOf(owner);
        if(frame == null)
            return;
        // The tooltip becomes the only child of a new window owned by the owner's frame, and takes
        // the owner's font before it is measured.
        Window window = new Window(frame);
        window.add(this);
        setFont(owner.getFont());
        window.setSize(getPreferredSize());
        Dimension tipSize = getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Point pos = mousePos;
        int x = pos.x;
        int y = pos.y;
        int cumX = WindowSupport.getComponentX(owner);
        int cumY = WindowSupport.getComponentY(owner);
        Component parent = owner.getParent();
        // Sum up the offsets up to the top-level container
        do
        {
            cumX += WindowSupport.getComponentX(parent);
            cumY += WindowSupport.getComponentY(parent);
            if((parent instanceof Applet) || (parent instanceof Window))
                break;
            parent = parent.getParent();
        } while(true);
        // The top edge goes 10 px below the pointer when the tip would not fit above it, and 10 px
        // above the pointer otherwise.
        if(cumY + y <= tipSize.height - 1)
            y += (cumY + 10);
        else
            y += (cumY - 10);
        // Example: with a screen width of 1024, an absolute x of 1000 and a tip width of 80, 1000
        // + 79 = 1079 exceeds 1024, so x = 1000 - 3 - 79 = 918 and the tip ends just left of the
        // pointer.
        if(cumX + x + tipSize.width - 1 <= screenSize.width)
            x += (cumX + 3);
        else
            x += (cumX - 3 - (tipSize.width - 1));
        window.setBackground(background);
        window.setLocation(x, y);
        window.setVisible(true);
        popup = window;
    }

    private void hidePopup()
    {
        Window popupRef = popup;
        if(popupRef == null)
            return;
        popupRef.dispose();
        popup = null;
    }

    private void cancelHover()
    {
        TimerJob hoverTimerRef = hoverTimer;
        if(hoverTimerRef == null)
            return;
        JobTimer.getInstance().cancel(hoverTimerRef);
        hoverTimer = null;
    }

    public void mouseEntered(MouseEvent event)
    {
        mousePos = event.getPoint();
        cancelHover();
        // Restarts the hover delay from this entry; any earlier pending job is cancelled first.
        hoverTimer = JobTimer.getInstance().schedule(100, 1, this, null);
    }

    public void mouseExited(MouseEvent event)
    {
        cancelHover();
        hidePopup();
    }

    public void mousePressed(MouseEvent event)
    {
        cancelHover();
        hidePopup();
    }

    public void mouseClicked(MouseEvent mouseevent)
    {
    }

    public void mouseReleased(MouseEvent mouseevent)
    {
    }

    public void mouseMoved(MouseEvent event)
    {
        mousePos = event.getPoint();
    }

    public void mouseDragged(MouseEvent MouseEvent)
    {
    }

    public void handle(TimerJob timerJob)
    {
        // Does not open the window here; hands the job to WindowSupport in a CallbackEvent with
        // this tooltip as the callback.
        WindowSupport.getInstance().postEvent2(new CallbackEvent(this, this, timerJob));
    }

    public void accept(Object o, Object obj)
    {
        // Ignores any job other than the current hoverTimer, such as one cancelled by a later exit
        // or replaced by a new entry.
        if(hoverTimer != obj)
            return;
        showPopup();
    }

    public void dismiss()
    {
        hidePopup();
    }
}
