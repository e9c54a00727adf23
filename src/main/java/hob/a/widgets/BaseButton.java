/*
 * A mouse-driven button whose look follows a three-bit state (armed, pressed, toggled) kept in one
 * int along with flag bits in the 0xf00 range. Mouse events set or clear the state bits and
 * repaint. paint, getCurrentImage and getPainter use the low bits as an index into eight-slot
 * image and painter tables, and an empty slot falls back to the state-0 entry. Action listeners
 * fire when a release follows a press while the pointer is still over the button. paint calls
 * preferredSize first, because computing the size also sets the text margin, width and ascent that
 * paint reads.
 */
package hob.a.widgets;

import hob.ui.Painter;
import hob.ui.SwingUtils;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public abstract class BaseButton
    extends Widget
{
    /**
     * Low state bits. Combined, they index the eight-slot image and painter tables; for example
     * TOGGLED | IS_ARMED is 5.
     */
    public final static int IS_NORMAL = 0x0;
    public final static int IS_ARMED = 0x1;
    public final static int IS_PRESSED = 0x2;
    public final static int TOGGLED = 0x4;

    // darken the background while the mouse is over the button
    public final static int ROLLOVER = 0x100;
    // a click flips the TOGGLED state
    public final static int TOGGLEABLE = 0x200;

    /**
     * These arrays hold state values, not indexes, and are passed to setStatePainters. A repeated
     * value, such as 3 or 7, just writes the same slot twice. defaultStates covers states 0, 1, 3,
     * 4, 5 and 7. pressedStates covers 3, 4, 5 and 7. imageStates covers 0 and 1.
     */
    public final static int[] defaultStates = new int[8];
    public final static int[] pressedStates = new int[6];
    public final static int[] imageStates = new int[2];
    
    static {
        defaultStates[0] = IS_NORMAL;
        defaultStates[1] = IS_PRESSED | IS_ARMED;
        defaultStates[2] = IS_ARMED;
        defaultStates[3] = IS_PRESSED | IS_ARMED;
        defaultStates[4] = TOGGLED;
        defaultStates[5] = TOGGLED | IS_ARMED;
        defaultStates[6] = TOGGLED | IS_PRESSED | IS_ARMED;
        defaultStates[7] = TOGGLED | IS_PRESSED | IS_ARMED;

        pressedStates[0] = IS_PRESSED | IS_ARMED;
        pressedStates[1] = IS_PRESSED | IS_ARMED;
        pressedStates[2] = TOGGLED;
        pressedStates[3] = TOGGLED | IS_ARMED;
        pressedStates[4] = TOGGLED | IS_PRESSED | IS_ARMED;
        pressedStates[5] = TOGGLED | IS_PRESSED | IS_ARMED;

        imageStates[0] = IS_NORMAL;
        imageStates[1] = IS_ARMED;
    }

    private String text;
    private int alignment;
    private String label;

    private Image[] stateImages;
    private Painter[] statePainters;
    /**
     * Holds the low state bits (0 to 7) and the flag bits ROLLOVER and TOGGLEABLE. The constructor
     * starts it with ROLLOVER set.
     */
    private int state;
    /**
     * Set by computePreferredSize and read by paint for horizontal centring and the text baseline.
     */
    private int textWidth, textAscent;
    /**
     * A chain built by AWTEventMulticaster, so this one field can hold several listeners.
     */
    private ActionListener listener;
    
    public BaseButton(String text)
    {
        this.text = text;
        this.alignment = 36; // centered horizontally and vertically
        this.state |= ROLLOVER;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        // States 0 and 1 get the custom border and states 3, 4, 5 and 7 the sunken one. States 2
        // and 6 stay empty and fall back to the state-0 painter. Writing state 0 also makes the
        // custom border Widget's painter.
        setStatePainters(imageStates, SwingUtils.getCustomBorder());
        setStatePainters(pressedStates, SwingUtils.getSunkenBorder());
    }

    public void setStateImage(int state, Image image)
    {
        // Only 0 to 7 are accepted, matching the three low state bits. The table is created for
        // the first non-null image, and a null image clears its slot without allocating the table.
        if (state < 0 || state >= (1 << 3))
            throw new IllegalArgumentException("State out of range");

        if (image != null)
        {
            if (this.stateImages == null)
                this.stateImages = new Image[(1 << 3)];
            this.stateImages[state] = image;
        }
        else if (this.stateImages != null)
            this.stateImages[state] = null;
    }

    public void setStatePainters(int[] states, Painter painter)
    {
        for (int i = 0; i < states.length; ++i)
            setStatePainter(states[i], painter);
    }
    
    public void setPainter(Painter painter)
    {
        // Writes states 0, 1, 3, 4, 5 and 7. Slots 2 and 6 keep whatever painter they already had.
        setStatePainters(defaultStates, painter);
    }

    public void setStatePainter(int state, Painter painter)
    {
        if (state < 0 || state >= (1 << 3))
            throw new IllegalArgumentException("State out of range");
            
        if (painter != null)
        {
            if (this.statePainters == null)
                this.statePainters = new Painter[(1 << 3)];
            this.statePainters[state] = painter;
        }
        else if (this.statePainters != null)
            this.statePainters[state] = null;

        // State 0 is copied into Widget's painter. getPainter returns that painter as a last
        // resort, and Widget.insets takes its insets from it.
        if (state == 0)
            super.setPainter(painter);
    }

    public void setStateFlag(int state, boolean set)
    {
        // Only the flag bits in 0xf00 change here, and no repaint is requested. For example,
        // setStateFlag(TOGGLEABLE | IS_ARMED, true) sets only TOGGLEABLE.
        state &= 0xf00;
        if (set)
            this.state |= state;
        else
            this.state &= ~state;
    }
    
    public void setToggled(boolean toggled)
    {
        if (toggled)
            this.state |= TOGGLED;
        else
            this.state &= ~TOGGLED;

        repaint();
    }
    
    public boolean isArmed()
    {
        return ((this.state & (TOGGLEABLE | TOGGLED))
                == (TOGGLEABLE | TOGGLED));
    }
    
    public int getState()
    {
        return this.state;
    }

    public String getText()
    {
        return this.text;
    }
    
    public void setEnabled(boolean e)
    {
        super.setEnabled(e);
        // Disabling clears the armed, pressed and toggled bits, so a disabled button draws in
        // state 0; the flag bits stay.
        if (!e)
            this.state &= ~(TOGGLED | IS_ARMED | IS_PRESSED);
        repaint(); // refresh style properly
    }

    protected void processMouseEvent(MouseEvent ev)
    {
        super.processMouseEvent(ev);
        // Mouse listeners are still reached through super, but a disabled button's state is left
        // unchanged.
        if (!isEnabled())
            return;
        
        switch (ev.getID())
        {
        case MouseEvent.MOUSE_ENTERED:
            this.state |= IS_ARMED;
            repaint();
            break;
        case MouseEvent.MOUSE_PRESSED:
            this.state |= IS_PRESSED;
            repaint();
            break;
        case MouseEvent.MOUSE_RELEASED:
        {
            // oldState keeps the bits from before the release, so the toggle test and the action
            // test both still see the press.
            int oldState = this.state;
            // TOGGLED flips only on a TOGGLEABLE button, and only when this release ends a press
            // on it.
            if ((oldState & (TOGGLEABLE | IS_PRESSED)) == (TOGGLEABLE | IS_PRESSED))
            {
                if ((oldState & TOGGLED) == 0)
                    this.state |= TOGGLED;
                else
                    this.state &= ~TOGGLED;
            }
            this.state &= ~IS_PRESSED;
            repaint();
                
            // Fires only when the button was both pressed and still armed. State 3 fires; state 2
            // (pressed, then the pointer left) only clears the press. The action command is
            // getLabel().
            if ((oldState & (IS_PRESSED | IS_ARMED)) == (IS_PRESSED | IS_ARMED)
                && this.listener != null)
                this.listener.actionPerformed(new ActionEvent(this,
                                                              ActionEvent.ACTION_PERFORMED,
                                                              getLabel()));
                
            break;
        }
        // Leaving clears armed but not pressed, so a press held outside the button stays in state
        // 2 until release.
        case MouseEvent.MOUSE_EXITED:
            this.state &= ~IS_ARMED;
            repaint();
            break;
        }
    }
    
    /**
     * Per axis, the size is the larger of the text extent and the current image, plus insets and
     * margin. With text, the margin is set here: a quarter of the font height above and below, and
     * the width of two dots at each side. For example, a height of 16 gives a top and bottom
     * margin of 4.
     */
    public Dimension computePreferredSize()
    {
        Dimension sz = new Dimension();
        
        FontMetrics fontMetrics = currentFontMetrics();
        if (fontMetrics != null)
        {
            int height = fontMetrics.getHeight();
            String text = this.text;
            if (text != null)
            {
                int text_width = (text != null ? fontMetrics.stringWidth(text) : 0);
                sz.width = text_width;
                sz.height = height;
                int top = height / 4;
                int left = fontMetrics.stringWidth("..");
                setMargin(new Insets(top, left, top, left));
                this.textWidth = text_width;
            }
            this.textAscent = fontMetrics.getAscent();
        }

        // The image depends on the current state, so a large state image widens the button.
        Image image = getCurrentImage();
        if (image != null)
        {
            sz.width = Math.max(sz.width, image.getWidth(null));
            sz.height = Math.max(sz.height, image.getHeight(null));
        }
        
        addInsets(sz);
        return sz;
    }

    /**
     * Minimum equals preferred, so layouts cannot shrink the button.
     */
    public Dimension minimumSize()
    {
        return preferredSize();
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        // Falls back to the text and then to the empty string, so the action command is never
        // null.
        String retval = this.label;
        if (retval == null)
        {
            retval = getText();
            if (retval == null)
                retval = "";
        }
        
        return retval;
    }
    
    public synchronized void addActionListener(ActionListener listener)
    {
	    if (listener != null)
	        this.listener = AWTEventMulticaster.add(this.listener, listener);
    }

    public void paint(Graphics g)
    {
        Dimension sz = getSize();

        // fill background
        if ((this.state & (IS_ARMED | ROLLOVER))
            == (IS_ARMED | ROLLOVER))
            g.setColor(getBackground().darker());
        else
            g.setColor(getBackground());
        // The whole area, insets included, is filled before the image and painter draw over it.
        g.fillRect(0, 0, sz.width, sz.height);

        Insets inset = insets();
        // Going through preferredSize makes sure textWidth, textAscent and the margin have been
        // computed before the text is placed.
        Dimension prefSz = preferredSize();

        int insetLeft, insetTop, insetRight, insetBottom;
        insetLeft = insetTop = insetRight = insetBottom = 0;

        if (inset != null)
        {
            insetLeft = inset.left;
            insetTop = inset.top;
            insetRight = inset.right;
            insetBottom = inset.bottom;
        }

        Image image = getCurrentImage();
        // The image sits at the top-left inner corner; it is not centred.
        if (image != null)
            g.drawImage(image, insetLeft, insetTop, null);

        // paint styles
        super.paint(g);

        // labels (increase inset)
        if (this.text != null)
        {
            // The margin is added to the painter or padding insets to bound the text.
            inset = getMargin();
            if (inset != null)
            {
                insetLeft += inset.left;
                insetTop += inset.top;
                insetRight += inset.right;
                insetBottom += inset.bottom;
            }
            
            int x;

            // Bits 0 to 2 choose the horizontal position. With the constructor's 36, the default
            // branch centres: width 100, a combined left and right inset of 10 each and text width
            // 40 give x = 10 + (100 - 10 - 10 - 40) / 2 = 30.
            switch (this.alignment & 7)
            {
            case 1:
                x = insetLeft;
                break;
            case 2:
                x = sz.width - insetRight - prefSz.width;
                break;
            default:
                x = insetLeft + ((sz.width - insetLeft - insetRight - this.textWidth) / 2);
                break;
            }

            g.setColor(getForeground());
            g.setFont(getFont());
            
            // The baseline is textAscent below the top inset, so the text hugs the top of the
            // inner area; the vertical alignment bits are not read.
            g.drawString(this.text, x, insetTop + this.textAscent);
        }
    }

    protected Image getCurrentImage()
    {
        Image[] stateImages = this.stateImages;
        if (stateImages != null)
        {
            // An empty slot falls back to the state-0 image. For example, state 5 with no image of
            // its own uses slot 0, which may itself be null.
            int state = this.state & 0xf;
            Image image = stateImages[state];
            if (image != null)
                return image;
            if (state != 0)
                return stateImages[IS_NORMAL];
        }
        
        return null;
    }
    
    public Painter getPainter()
    {
        Painter[] statePainters = this.statePainters;
        if (statePainters != null)
        {
            // Same lookup as getCurrentImage. It ends with Widget's painter when both slots are
            // empty or no table exists.
            int state = this.state & 0xf;
            Painter painter = statePainters[state];
            if (painter != null)
                return painter;
            if (state != 0)
            {
                painter = statePainters[IS_NORMAL];
                if (painter != null)
                    return painter;
            }
        }
        return super.getPainter();
    }
}
