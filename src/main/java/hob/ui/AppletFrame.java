/*
 * Frame whose isShowing, location, size, bounds and screen-position getters all answer for the
 * wrapped applet. Code that measures or positions things against this frame therefore works in the
 * applet's area, while setters and all other Frame methods are inherited unchanged.
 */
package hob.ui;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A frame that reports the visibility, location and size of its applet
 * as its own.
 */
public final class AppletFrame extends Frame
{
    /**
     * Set once at construction, and dereferenced by every overridden getter.
     */
    private final Applet applet;

    public AppletFrame(String title, Applet applet)
    {
        super(title);
        this.applet = applet;
    }

    public boolean isShowing()
    {
        return applet.isShowing();
    }

    public Point getLocation()
    {
        return applet.getLocation();
    }

    public Dimension getSize()
    {
        return applet.getSize();
    }

    public Rectangle getBounds()
    {
        return applet.getBounds();
    }

    public Point getLocationOnScreen()
    {
        return applet.getLocationOnScreen();
    }
}
