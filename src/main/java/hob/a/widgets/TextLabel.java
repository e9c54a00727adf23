/*
 * A single-line text widget. It sizes itself from the measured text, can reserve a minimum width
 * for a number of digits, and shortens the text with an ellipsis when the painted area is too
 * narrow. invalidate marks the cached measurements stale, so paint measures again before drawing
 * the text at the aligned point.
 */
package hob.a.widgets;

import hob.ui.SwingUtils;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

public class TextLabel extends Widget
{
    private String text;
    private int alignment;
    private int textHeight, textWidth, ascent;
    /**
     * Negative means no reserved width. Otherwise the width of that many '0' characters plus 20 is
     * a minimum.
     */
    private int charCount;

    public TextLabel(String text)
    {
        this(text, 33); // left, vertically centered
    }

    public TextLabel(String text, int alignment)
    {
        setText(text);
        this.alignment = alignment;
        this.charCount = -1;
    }

    public void setCharCount(int charCount)
    {
        if (this.charCount == charCount)
            return;
        this.charCount = charCount;
        invalidate();
    }

    public void setText(String text)
    {
        // Null is stored as the empty string, so measuring never sees null; an unchanged text
        // skips the refresh.
        if (text == null)
            text = "";
        if (text.equals(this.text))
            return;
        this.text = text;
        refresh();
    }
    
    public Dimension computePreferredSize()
    {
        Dimension sz;
        FontMetrics fontMetrics = currentFontMetrics();
        if (fontMetrics != null)
        {
            int height = fontMetrics.getHeight();
            int width = 0;
            if (this.charCount >= 0)
                width = fontMetrics.charWidth('0') * this.charCount + 20;
            int textWidth = fontMetrics.stringWidth(this.text);
            sz = new Dimension(Math.max(textWidth, width), height);
            this.ascent = fontMetrics.getAscent();
            this.textWidth = textWidth;
            this.textHeight = height;
        }
        else
            sz = new Dimension();
        addInsets(sz);
        return sz;
    }
    
    public void invalidate()
    {
        super.invalidate();
        // A negative width tells paint to measure again.
        this.textWidth = -1;
    }
    
    public void paint(Graphics g)
    {
        super.paint(g);

        int width = this.textWidth;
        String text = this.text;
        if (width < 0)
        {
            computePreferredSize();
            width = this.textWidth;
        }

        int maxWidth = innerWidth();
        Dimension sz = new Dimension();
        addInsets(sz);
        // Subtracting the insets and margin from the full width leaves the room available for the
        // text.
        maxWidth -= sz.width; // Subtract padding

        if (maxWidth <= 0)
            return;

        if (width > maxWidth)
        {
            FontMetrics fontMetrics = currentFontMetrics();
            if (fontMetrics == null)
                return;
            // The shortened text's width is read back from sz, which serves here as an output.
            text = SwingUtils.wrapText(text, "...", fontMetrics, width, maxWidth, sz);
            width = sz.width;
        }

        Point p = alignPoint(this.alignment, width, this.textHeight);
        if (isEnabled())
            g.setColor(getForeground());
        else
            g.setColor(getBackground().brighter());
        g.drawString(text, p.x, p.y + ascent);
    }
}
