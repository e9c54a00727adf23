/*
 * Shows an image in one of two ways. If slice insets are set and the image is smaller than the
 * component, it is stretched as a nine-slice grid whose border slices keep their size. Otherwise
 * it is drawn unscaled at an aligned point. preferredSize loads the image if its size is still
 * unknown, then enlarges the result to the size hint. For images made by a RawImageProducer, paint
 * renders a copy against the current background and caches it until the background or the image
 * changes.
 */
package hob.a.widgets;

import hob.ui.RawImageProducer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.ImageProducer;

public class ImagePanel extends Widget
{
    private Image image;
    /**
     * Uses the same bit layout as Widget.alignPoint.
     */
    private int alignment;
    /**
     * A lower bound on the preferred size, applied after insets and margin.
     */
    private Dimension sizeHint;
    /**
     * Border widths in source-image pixels; null turns slicing off.
     */
    private Insets sliceInsets;
    
    private Image secondaryImage;
    
    /**
     * Copy of a RawImageProducer image rendered against lastBackground; setImage clears it.
     */
    private Image tintedImage;
    private Color lastBackground;
    
    public ImagePanel(Image image)
    {
        this(image, 9); // left, top
    }

    public ImagePanel(Image image, int alignment)
    {
        this.image = image;
        this.alignment = alignment;
    }

    public ImagePanel(Image image, Insets sliceInsets, int alignment, Dimension sizeHint)
    {
        this.image = image;
        this.alignment = alignment;
        this.sliceInsets = sliceInsets;
        this.sizeHint = sizeHint;
    }

    public void setImage(Image image)
    {
        // Setting the same image again does nothing, so the cached tinted copy survives.
        if (this.image == image)
            return;
        this.image = image;
        this.tintedImage = null;
        refresh();
    }

    public Dimension minimumSize()
    {
        return preferredSize();
    }
    
    /**
     * Overrides Widget's cached preferredSize, so the size is recomputed on every call. A negative
     * width or height means the size is not known yet; loadImage is asked to load the image and
     * both values are read again.
     */
    public Dimension preferredSize()
    {
        int width, height;
        Dimension retval;
        Image image = this.image;
        if (image == null)
        {
            retval = new Dimension();
        }
        else
        {
            width = image.getWidth(null);
            height = image.getHeight(null);
            if (width < 0 || height < 0)
            {
                loadImage(image);

                width = image.getWidth(null);
                height = image.getHeight(null);
            }
            retval = new Dimension(width, height);
        }
        
        addInsets(retval);
        Dimension sizeHint = this.sizeHint;
        // The hint only ever enlarges. For example, a 10x10 image with no insets and a 32x16 hint
        // gives 32x16.
        if (sizeHint != null)
        {
            retval.width = Math.max(retval.width, sizeHint.width);
            retval.height = Math.max(retval.height, sizeHint.height);
        }
        return retval;
    }
    
    public void paint(Graphics g)
    {
        super.paint(g);

        Image image = this.image;
        if (image == null)
            return;

        //------------------------------------------------------
        // images from a RawImageProducer are rendered against the current background
        ImageProducer paint = image.getSource();
        if (paint instanceof RawImageProducer)
        {
            Color bgcolor = getBackground();
            Image tintedImage = this.tintedImage;
            
            // The copy is rebuilt when none exists or when the background is a different Color
            // object. The test uses !=, so an equal but distinct Color also triggers a rebuild.
            if (tintedImage == null || this.lastBackground != bgcolor)
            {
                RawImageProducer rid = (RawImageProducer) paint;
                // Flushing releases the old copy's image resources before it is replaced.
                if (tintedImage != null)
                    tintedImage.flush();
                
                this.lastBackground = bgcolor;
                // The producer's background is set only while the copy is made. getWidth starts
                // producing the copy, and then the producer is reset to null.
                rid.setBackground(bgcolor);
                this.tintedImage = tintedImage = createImage(paint);
                tintedImage.getWidth(null);
                rid.setBackground(null);
            }

            image = tintedImage;
        }
        //------------------------------------------------------

        Insets sliceInsets = this.sliceInsets;

        int isz_width, isz_height, sz_width, sz_height;
        sz_width = innerWidth();
        sz_height = innerHeight();
        isz_width = image.getWidth(null);
        isz_height = image.getHeight(null);
        // Slicing applies only when the image is smaller than the component on at least one axis.
        if (sliceInsets != null && (isz_width < sz_width || isz_height < sz_height))
        {
            //--------------------------------
            // compute insets
            int ins_top = sliceInsets.top;
            int ins_left = sliceInsets.left;
            int ins_right = sliceInsets.right;
            int ins_bottom = sliceInsets.bottom;

            // The target area is never smaller than the image, so slicing only stretches and never
            // shrinks.
            int sz_width_insets = sz_width;
            int sz_height_insets = sz_height;
            if (sz_width_insets < isz_width)
                sz_width_insets = isz_width;
            if (sz_height_insets < isz_height)
                sz_height_insets = isz_height;

            //--------------------------------
            // compute source sizes
            int isz_middle_width = isz_width - ins_left - ins_right;
            int isz_middle_height = isz_height - ins_top - ins_bottom;
            // For example, a 30x20 image with slice insets of 5 in a 100x20 area gives a source
            // middle of 20x10 and a target middle of 90x10.
            int sz_middle_width = sz_width_insets - ins_left - ins_right;
            int sz_middle_height = sz_height_insets - ins_top - ins_bottom;
            
            // flags - the middle part is stretched only when source and destination have room for it
            boolean enableCenterX = true;
            boolean enableCenterY = true;
            // For example, left and right insets of 15 on a 30-pixel-wide image leave no source
            // middle, so the X axis is not stretched.
            if ((isz_middle_width <= 0) || (sz_middle_width <= 0)) {
            	enableCenterX = false;
            }
            if ((isz_middle_height <= 0) || (sz_middle_height <= 0)) {
            	enableCenterY = false;
            }
            
            //--------------------------------
            // compute source coordinates
            int x_ins_left = 0;
            // Source columns: the left border starts at 0, the middle at ins_left, and the right
            // border at ins_left plus the middle width, ending at the image width.
            int x_ins_middle = ins_left;
            int x_ins_right = ins_left + isz_middle_width;

            int y_ins_top = 0;
            int y_ins_middle = ins_top;
            int y_ins_bottom = ins_top + isz_middle_height;

            //--------------------------------
            // compute destination origin; an axis without a middle part is aligned instead
            int orig_x = 0;
            int orig_y = 0;
            if (!enableCenterX || !enableCenterY) {
            	// Alignment uses the full image size, so an unstretched axis is placed as the
            	// plain image would be. Its target middle is set to zero, so only border slices
            	// are drawn on that axis.
            	Point orig = alignPoint(alignment, isz_width, isz_height);
            	if (!enableCenterX) {
            		orig_x = orig.x;
            		sz_middle_width = 0;
            	}
            	if (!enableCenterY) {
            		orig_y = orig.y;
            		sz_middle_height = 0;
            	}
            }

            //--------------------------------
            // compute destination coordinates
            int x_l = orig_x;
            // Continuing the example, the destination edges are x 0, 5, 95, 100 and y 0, 5, 15,
            // 20.
            int x_m = x_l + ins_left;
            int x_r = x_m + sz_middle_width;
            int x_end = x_r + ins_right;

            int y_t = orig_y;
            int y_m = y_t + ins_top;
            int y_b = y_m + sz_middle_height;
            int y_end = y_b + ins_bottom;

            // Select top row.
            if (ins_top > 0)
            {
                // Border slices are drawn only if their inset is positive, and middle slices only
                // if both the source and target middles are. Each slice is drawn with the
                // drawImage form that scales a source rectangle into a destination rectangle. The
                // panel is the observer, so pixels that arrive later trigger a repaint.
                if (ins_left > 0)
                    g.drawImage(image,
                                x_l, y_t,
                                x_m, y_m,
                                x_ins_left, y_ins_top,
                                x_ins_middle, y_ins_middle,
                                this);
                if (isz_middle_width > 0 && sz_middle_width > 0)
                {
                    g.drawImage(image,
                                x_m, y_t,
                                x_r, y_m,
                                x_ins_middle, y_ins_top,
                                x_ins_right, y_ins_middle,
                                this);
                }
                if (ins_right > 0)
                {
                    g.drawImage(image,
                                x_r, y_t,
                                x_end, y_m,
                                x_ins_right, y_ins_top,
                                isz_width, y_ins_middle,
                                this);
                }
            }

            // Select the middle row.
            if (isz_middle_height > 0 && sz_middle_height > 0)
            {
                if (ins_left > 0)
                    g.drawImage(image,
                                x_l, y_m,
                                x_m, y_b,
                                x_ins_left, y_ins_middle,
                                x_ins_middle, y_ins_bottom,
                                this);

                if (isz_middle_width > 0 && sz_middle_width > 0)
                {
                    g.drawImage(image,
                                x_m, y_m,
                                x_r, y_b,
                                x_ins_middle, y_ins_middle,
                                x_ins_right, y_ins_bottom,
                                this);
                }

                if (ins_right > 0)
                {
                    g.drawImage(image,
                                x_r, y_m,
                                x_end, y_b,
                                x_ins_right, y_ins_middle,
                                isz_width, y_ins_bottom,
                                this);
                }
            }

            // Select bottom row.
            if (ins_bottom > 0)
            {
                if (ins_left > 0)
                    g.drawImage(image,
                                x_l, y_b,
                                x_m, y_end,
                                x_ins_left, y_ins_bottom,
                                x_ins_middle, isz_height,
                                this);

                if (isz_middle_width > 0 && sz_middle_width > 0)
                {
                    g.drawImage(image,
                                x_m, y_b,
                                x_r, y_end,
                                x_ins_middle, y_ins_bottom,
                                x_ins_right, isz_height,
                                this);
                }

                if (ins_right > 0)
                {
                    g.drawImage(image,
                                x_r, y_b,
                                x_end, y_end,
                                x_ins_right, y_ins_bottom,
                                isz_width, isz_height,
                                this);
                }
            }
        }
        else
        {
            Image secondaryImage = this.secondaryImage;

            // Without slicing, the image (or its tinted copy) keeps its natural size at the
            // aligned point.
            Point orig = alignPoint(alignment, isz_width, isz_height);

            g.drawImage(image, orig.x, orig.y, this);
        }
    }

}
