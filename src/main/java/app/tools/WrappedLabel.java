package app.tools;

/**
 * Provides a multi-line label implementation, with automatic word breaking
 * and centering.
 *
 */
public class WrappedLabel extends java.awt.Component
    implements java.awt.event.ComponentListener
{
    /**
     * Label's text
     */
    String text;

    /**
     * Cached wrapped lines, filled lazily in paint; an empty vector means the text must be laid
     * out again.
     */
    java.util.Vector lines;
    /**
     * Line breaks follow the rules of the registry locale, which is fixed when the label is
     * created.
     */
    java.text.BreakIterator lineBreaker;

    /**
     * Alignment flags: with bits 0x3 clear the lines are centered horizontally,
     * with bits 0xc clear the text is centered vertically.
     */
    int alignment;

    public WrappedLabel()
    {
        this(null);
    }

    public WrappedLabel(String text)
    {
        // Label.LEFT is 0, which has both alignment masks clear, so the default constructor
        // centers the text.
        this(text, java.awt.Label.LEFT);
    }

    public WrappedLabel(String text, int alignment)
    {
        this.text = text;
        this.alignment = alignment;
        lines = new java.util.Vector();
        lineBreaker = java.text.BreakIterator.getLineInstance(Registry.getLocale());
        addComponentListener(this);
    }

    /**
     * Paint the label
     */
    public void paint(java.awt.Graphics g)
    {
        java.awt.Dimension sz = getSize();

        g.setColor(getBackground());
        // The background is cleared before the null check, so a label without text paints as an
        // empty box.
        g.fillRect(0, 0, sz.width, sz.height);

        if (text == null)
            return;

        g.setColor(getForeground());

        g.setFont(getFont());
        java.awt.FontMetrics met = g.getFontMetrics();

        // Layout is reused until a resize clears the cache. A text or font change does not clear
        // it.
        layoutLines(met, sz.width);

        int lineHeight = met.getHeight();
        int totalLineCount = lines.size();
        int startY = 0;
        if ((alignment & 0xc) == 0)
        {   // center on V axis
            // Halving the free space centers the block. For example, a height of 100 and 3 lines
            // of 20 pixels give startY 20. Text taller than the box is clamped to start at the
            // top.
            startY = (sz.height - lineHeight * totalLineCount) >> 1;
            if (startY < 0)
                startY = 0;
        }
        // drawString takes a baseline, so the first line's baseline is moved down by the ascent
        // plus leading.
        startY += lineHeight - met.getDescent();
        // With horizontal centering off, every line starts at x 0.
        int startX = 0;
        for (int linix = 0; linix < totalLineCount; linix++)
        {
            String alineText = (String)lines.elementAt(linix);

            if ((alignment & 3) == 0)
            {   // center this line on H axis
                startX = (sz.width - met.stringWidth(alineText)) >> 1;
                if (startX < 0)
                    startX = 0;
            }
            g.drawString(alineText, startX, startY + lineHeight*linix);
        }
    }

    /**
     * Overriden, since this label cannot be focused.
     */
    public boolean isFocusTraversable()
    {
        return false;
    }

    public void componentResized(java.awt.event.ComponentEvent e)
    {
        // Clearing the cache forces paint to wrap the text again for the new width.
        lines.removeAllElements();
    }

    public void componentShown(java.awt.event.ComponentEvent e)
    {
    }

    public void componentMoved(java.awt.event.ComponentEvent e)
    {
    }

    public void componentHidden(java.awt.event.ComponentEvent e)
    {
    }

    /**
     * Layout one line at a time, by decomposing the text according
     * to its embedded new line characters, and wrapping each part
     * to the given width.
     *
     * Each part is trimmed before layout, to take out
     * the spaces at the beginning and at the end.
     */
    void layoutLines(java.awt.FontMetrics metrics,
                        int width)
    {
        // A non-empty cache means the text is already laid out. Empty text still produces one
        // empty line, so it is not laid out twice.
        if (lines.size() != 0)
            return; // done

        if (text == null)
            return;

        int newLineIx = 0;
        int beginIx = 0;
        do
        {
            // get a line segment
            newLineIx = text.indexOf('\n', beginIx);
            if (newLineIx == -1)
            {
                // there is no other new line in text. Treat the whole block
                String thisLine = beginIx == 0?
                    text.trim():
                    text.substring(beginIx).trim();

                wrapLine(thisLine, metrics, width);
                // Ends the loop; a trailing newline therefore adds no extra empty line.
                beginIx = text.length();
            }
            else
            {
                String aline = text.substring(beginIx, newLineIx).trim();
                wrapLine(aline, metrics, width);
                // Consecutive newlines give empty segments, and wrapLine keeps those as blank
                // lines.
                beginIx = newLineIx + 1;
            }
        }
        while (beginIx < text.length());
    }

    /**
     * Wrap the given line to the specified width, if needed.
     * Check it against the width to see if we need to divide the
     * string on multiple lines and add those to the list.
     * An empty string is added as it is.
     * This method is called to check an individual line, that
     * might be also the whole text if there are no new lines.
     */
    void wrapLine(String aline,
                        java.awt.FontMetrics metrics,
                        int width)
    {
        // Empty lines are kept so blank lines in the text still take vertical space.
        if (aline.length() == 0)
        {
            lines.addElement(aline);
            return;
        }

        lineBreaker.setText(aline);

        int beginIx = lineBreaker.first();
        int wordIx = beginIx;
        int originalWordEnding = beginIx;

        while (beginIx != -1)
        {
            // A new word is fetched only when the previous one fit; otherwise the word that
            // overflowed becomes the first word of the next line.
            if (wordIx == originalWordEnding)
                wordIx = lineBreaker.next();

            int linePixelLength;
            while (wordIx != -1)
            {
                // check to see if we can add this word
                String lookAhead = aline.substring(beginIx, wordIx).trim();
                linePixelLength = metrics.stringWidth(lookAhead);
                if (linePixelLength <= width)
                {
                    originalWordEnding = wordIx;
                    wordIx = lineBreaker.next();
                }
                else
                    break;
            }
            // we reached the end of the original string
            if (wordIx == -1)
            {
                lines.addElement(aline.substring(beginIx).trim());
                break;
            }
            // we have a single word that cannot be broken
            if (beginIx == originalWordEnding)
            {
                lines.addElement(aline.substring(beginIx, wordIx).trim());
                beginIx = wordIx;
                originalWordEnding = beginIx;
                continue;
            }
            lines.addElement(aline.substring(beginIx, originalWordEnding).trim());
            beginIx = originalWordEnding;
        }
    }
}
