/*
 * Base container for the widgets. It caches the preferred size, adds padding or painter insets
 * plus a margin, and paints in three steps: the optional opaque background, then the current
 * Painter, then the children. Subclasses override computePreferredSize, which preferredSize calls
 * only when no fixed or valid cached size exists. alignPoint places content inside both the insets
 * and the margin.
 */
package hob.a.widgets;

import hob.ui.Paintable;
import hob.ui.Painter;
import hob.ui.SwingUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.util.Hashtable;

public abstract class Widget
    extends Container
    implements Paintable
{
    private Painter painter;
    /**
     * Holds either the size given to setFixedSize or the cached result of computePreferredSize;
     * sizeFixed tells which.
     */
    private Dimension fixedSize;
    private boolean sizeFixed;
    private Insets padding;
    private Insets margin;
    private boolean opaque;
    private Hashtable properties;
    /**
     * 0 leaves focus traversal to AWT, 1 forces it on, and any other value forces it off.
     */
    private int focusMode = 0;

    public Object getProperty(String key)
    {
        if (this.properties == null)
            return null;
        return this.properties.get(key);
    }

    public Object setProperty(String key, Object value)
    {
        // The table is created on first use. The previous value is returned, and Hashtable rejects
        // a null key or value.
        if (this.properties == null)
            this.properties = new Hashtable();
        return this.properties.put(key, value);
    }

    public final int innerWidth()
    {
        // Returns the full component width, insets included.
        return getSize().width;
    }

    public final int innerHeight()
    {
        return getSize().height;
    }

    public final boolean isFocusTraversable()
    {
        if (focusMode == 0)
            return super.isFocusTraversable();

        return focusMode == 1;
    }

    public void setPainter(Painter painter)
    {
        this.painter = painter;
    }

    public Painter getPainter()
    {
        return this.painter;
    }

    public void setFixedSize(Dimension fixedSize)
    {
        this.fixedSize = fixedSize;
        // A null size turns fixed sizing off and lets preferredSize compute again.
        this.sizeFixed = (fixedSize != null);
    }

    public Dimension computePreferredSize()
    {
        return super.preferredSize();
    }

    /**
     * Caches a size computed outside preferredSize; the next invalidate discards it.
     */
    protected void setComputedSize(Dimension size)
    {
        // Ignored while a fixed size is set.
        if (!this.sizeFixed)
            this.fixedSize = size;
    }

    public Image loadImage(Image image)
    {
        if (image != null)
            SwingUtils.ensureImageLoaded(image, this);
        return image;
    }

    public void invalidate()
    {
        // Dropping the cache makes the next preferredSize call compute again; a fixed size
        // survives.
        if (!this.sizeFixed)
            this.fixedSize = null;
        super.invalidate();
    }

    public void refresh()
    {
        invalidate();
        repaint();
    }

    public Dimension preferredSize()
    {
        // A fixed size is always returned, but a cached one only while the component is valid. For
        // example, after TextLabel.setText calls refresh, invalidate clears the cache and the next
        // call measures again.
        if (this.fixedSize != null)
        {
            if (this.sizeFixed || isValid())
                return this.fixedSize;
        }

        this.fixedSize = computePreferredSize();
        return this.fixedSize;
    }

    public void setPadding(Insets padding)
    {
        this.padding = padding;
    }

    public Insets insets()
    {
        // A painter's insets take precedence over padding; with neither, AWT's default insets are
        // used.
        if (this.painter != null)
        {
            return this.painter.getInsets(this);
        }
        else if (this.padding != null)
            return this.padding;

        return super.insets();
    }

    protected void onSizeChanged(int width, int height)
    {
    }

    public void reshape(int x, int y, int width, int height)
    {
        // Compared before super.reshape updates the size, so onSizeChanged runs only on a real
        // size change, not on a pure move.
        boolean sizeChanged = (innerWidth() != width || innerHeight() != height);

        super.reshape(x, y, width, height);
        if (sizeChanged)
            onSizeChanged(width, height);
    }
    
    public void setMargin(Insets insets)
    {
        this.margin = insets;
    }

    public Insets getMargin()
    {
        return this.margin;
    }

    public void setOpaque(boolean opaque)
    {
        this.opaque = opaque;
    }

    protected void addInsets(Dimension dim)
    {
        // Both the insets and the margin are added to dim in place.
        Insets insets = insets();
        if (insets != null)
        {
            dim.width += (insets.left + insets.right);
            dim.height += (insets.top + insets.bottom);
        }

        insets = getMargin();
        if (insets != null)
        {
            dim.width += (insets.left + insets.right);
            dim.height += (insets.top + insets.bottom);
        }
    }

    protected void paintBackground(Graphics g)
    {
        if (this.opaque)
        {
            Dimension sz = getSize();
            g.setColor(getBackground());
            g.fillRect(0, 0, sz.width, sz.height);
        }
    }

    protected void paintContent(Graphics g)
    {
        Painter painter = getPainter();
        if (painter != null)
        {
            Dimension sz = getSize();
            painter.paint(this, g, 0, 0, sz.width, sz.height);
        }
    }

    public void paint(Graphics g)
    {
        // Background first, then the painter, then the children on top.
        paintBackground(g);
        paintContent(g);
        super.paint(g);
    }

    // Alignment bits 0-2: 1 = left, 2 = right, otherwise centered horizontally.
    // Bits 3-5: 8 = top, 16 = bottom, otherwise centered vertically.
    protected Point alignPoint(int alignment, int width, int height)
    {
        int left, top, bottom, right;
        left = top = bottom = right = 0;
        // Insets and margin are summed, so content is placed inside both.
        Insets insets = getInsets();
        if (insets != null)
        {
            left = insets.left;
            top = insets.top;
            right = insets.right;
            bottom = insets.bottom;
        }

        insets = getMargin();
        if (insets != null)
        {
            left += insets.left;
            top += insets.top;
            right += insets.right;
            bottom += insets.bottom;
        }

        int x, y;
        // The size is fetched only by the branches that need it and is then shared with the
        // vertical switch.
        Dimension sz = null;
        // For example, alignment 36 on a 100x20 component without insets places 40x16 content at
        // (30, 2); alignment 9 places it at (0, 0).
        switch (alignment & 7)
        {
        case 1:
            x = left;
            break;
        case 2:
            sz = getSize();
            x = sz.width - right - width;
            break;
        default:
            sz = getSize();
            x = left + ((sz.width - left - right - width) / 2);
            break;
        }

        switch (alignment & 0x38)
        {
        case 8:
            y = top;
            break;
        case 16:
            if (sz == null)
                sz = getSize();
            y = sz.height - bottom - height;
            break;
        default:
            if (sz == null)
                sz = getSize();
            y = top + ((sz.height - top - bottom - height) / 2);
            break;
        }

        return new Point(x, y);
    }

    protected FontMetrics currentFontMetrics()
    {
        Font font = getFont();
        // With no font this returns null, and the callers then skip measuring text.
        if (font == null)
            return null;
        return getFontMetrics(font);
    }
}
