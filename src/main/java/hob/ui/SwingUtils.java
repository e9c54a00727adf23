package hob.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Window;

/**
 * Static helpers for AWT widgets: font-metrics lookup, centring and aspect-preserving fit
 * arithmetic, width-limited text cutting with a hyphen, image scaling and blocking load, ancestor
 * frame or window search, and offset accumulation up to the enclosing window. It also hands out
 * shared border painters, creating the raised and sunken ShadowBorder instances on first request
 * and reusing them afterwards.
 */
public class SwingUtils
{
	/**
	 * Cached painters. The raised and sunken ones are built lazily by their getters, while
	 * customBorder and defaultSunkenBorder take precedence over those fallbacks when set.
	 */
	private static Painter raisedBorder;
	private static Painter customBorder;
	private static Painter sunkenBorder;
	private static Painter defaultSunkenBorder;

    public static FontMetrics
    fontMetricsOf(Component component)
    {
        final Font f = component.getFont();

        // Returns null when the component has no font.
        if (f == null)
            return null;
        return component.getFontMetrics(f);
    }

    public static Point
    centerOffset(Dimension target, Dimension source)
    {
        // Offset that centres source within target. 100x50 and 40x20 give (30,15); a larger source
        // gives negative values.
        return new Point((target.width - source.width) / 2,
                         (target.height - source.height) / 2);
    }

    public static Dimension
    scaleToFit(int srcWidth, int srcHeight, int tgtWidth, int tgtHeight)
    {
    	float wf = (float)srcWidth / (float)tgtWidth;
    	float hf = (float)srcHeight / (float)tgtHeight;
    	// The larger ratio wins so both sides fit with the aspect ratio kept. Fitting 400x200 into
    	// 100x100 gives ratios 4 and 2, so 4, yielding 100x50. A smaller source is enlarged the
    	// same way.
    	if (wf < hf)
    		wf = hf;

    	return new Dimension((int)((float)srcWidth / wf), (int)((float)srcHeight / wf));
    }



    public static String 
    wrapText(String text, String hyphen, FontMetrics fm, 
             int textWidth, int maxWidth, Dimension size)
    {
        int textLength = text.length();
        // Proportional first guess that assumes even character widths: 50 characters measuring 500
        // pixels with a limit of 200 give 20. textWidth must be nonzero and the guess no longer
        // than the text, or the division or substring throws.
        int estimatedLength = maxWidth * textLength / textWidth;
        
        String testString = 
            text.substring(0, estimatedLength) + hyphen;
        int measuredWidth = fm.stringWidth(testString);
        int index = estimatedLength - 1;

        // estimate the number of characters that will fit 
        // and compute the correct width for this substring

        if (measuredWidth > maxWidth) {
            // estimate too large
            for ( ; index >= 0; --index) {
                testString = text.substring(0, index) + hyphen;
                measuredWidth = fm.stringWidth(testString);
                // This downward search needs a width strictly under maxWidth, while the upward
                // search accepts an exact fit.
                if (measuredWidth < maxWidth) break;
            }
            // at this point, we either have a string that is
            // significantly too short (can we find a better break?)
            // or the algorithm completed without finding anything
        }
        else if (measuredWidth < maxWidth) {
            // estimate too small
            index = estimatedLength;
            for (; index < textLength; ++index) {
                String tmpStr = text.substring(0, index) + hyphen;
                int tmpWidth = fm.stringWidth(tmpStr);
                if (tmpWidth > maxWidth) {
                    break;
                }
                else {
                    testString = tmpStr;
                    measuredWidth = tmpWidth;
                }
            }
        }

        // then we have found a string that either exactly fits
        // or doesn't fit any better. Replace the measurement
        
        size.width = measuredWidth;
        // Only width is written into the caller's Dimension, and the returned string already ends
        // with the hyphen.
        return testString;
    }
    

    /**
     * Scale an image in a "nice", high-quality way
     */

    public static Image
    scaleImage(Image img, int width, int height)
    {
        int imgWidth = img.getWidth(null);
        int imgHeight = img.getHeight(null);

        Dimension d = SwingUtils.scaleToFit(imgWidth, imgHeight,
                                            width, height);
        // Returns the original image when the fitted size already equals it, so no rescaled copy
        // is made.
        if (d.width == imgWidth && d.height == imgHeight)
            return img;
        else {
            return img.getScaledInstance(d.width, d.height,
                                         Image.SCALE_SMOOTH);
        }
    }

    public static boolean
    ensureImageLoaded(Image image, Component component)
    {
        // A negative width or height means the dimensions are not yet known, so the tracker blocks
        // until the image loads or fails.
        if (image.getWidth(null) < 0 || image.getHeight(null) < 0) {
            MediaTracker mt = new MediaTracker(component);
            mt.addImage(image, 0);
            try {
                mt.waitForAll();
            }
            catch (InterruptedException ex) {
                // who cares?
            }
            // An interrupt ends the wait early, so this can return false for an image still
            // loading; the dimensions are rechecked either way.
            return image.getWidth(null) >= 0 &&
                   image.getHeight(null) >= 0;
        }
        else
            return true;
    }

	/**
	 * Synchronized on the class so concurrent first calls create one shared instance.
	 */
	public static synchronized Painter
	getRaisedBorder()
	{
		if (raisedBorder == null)
			raisedBorder = new ShadowBorder(ShadowBorder.RAISED, Color.lightGray, Color.gray);
		return raisedBorder;
	}

	public static synchronized Painter
	getCustomBorder()
	{
		if (customBorder != null)
			return customBorder;
		else
			return getRaisedBorder();
	}

	public static synchronized Painter
	getSunkenBorder()
	{
		if (sunkenBorder == null)
			sunkenBorder = new ShadowBorder(ShadowBorder.LOWERED, Color.lightGray, Color.gray);
		return sunkenBorder;
	}

	public static Painter
	getDefaultSunkenBorder()
	{
		// Falls back to the sunken border while none is set.
		if (defaultSunkenBorder != null)
			return defaultSunkenBorder;
		else
			return getSunkenBorder();
	}

	public static Frame
	frameOf(Component c)
	{
		Component c2;
		// Starts with c itself and climbs the parents, returning null if none is a Frame.
		for (c2 = c; c2 != null; c2 = c2.getParent())
			if (c2 instanceof Frame)
				return (Frame)c2;
		return null;
	}

	public static Window
	windowOf(Component c)
	{
		Component c2;
		// A Frame is a Window, so this returns the nearest window of any kind, frames included.
		for (c2 = c; c2 != null; c2 = c2.getParent())
			if (c2 instanceof Window)
				return (Window)c2;
		return null;
	}

	public static Point
	accumulatedOffset(Component c)
	{
		int x, y;
		x = y = 0;
		Component parent;
		for (parent = c; parent != null; parent = parent.getParent())
		{
			// Adds each component's coordinates, including the window's own, and stops at the
			// first Window. Returns null when the chain ends without one.
			x += WindowSupport.getComponentX(parent);
			y += WindowSupport.getComponentY(parent);
			if (parent instanceof Window)
				return new Point(x, y);
		}
		return null;
	}
}
