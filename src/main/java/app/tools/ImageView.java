package app.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;

/**
  * A Component that displays an Image.  When instantiated, the
  * ImageView assumes the size of the image.
  *
  * @see Image
  */

public class ImageView extends Component {
   
   URL imageUrl;
   Image image;
   // Images can repaint at their leasure, so we have to keep the size
   // outside the image to make this behave nicely
   int imageWidth = -1;
   /**
    * Stays -1 until the image reports its size; getPreferredSize and paint treat -1 as unknown.
    */
   int imageHeight = -1;
   boolean loaded = false;
 
   Insets padding = new Insets (0, 0, 0, 0);

   /**
     * Create a ImageView for an Image with no source.
     */
   public ImageView () { 
   }
   
   /**
     * Create a ImageView for an Image from a URL.
     *
     * @param imageUrl Image source URL.
     */
   public ImageView (URL imageUrl) {
      this.setImageUrl(imageUrl);
   }
     
   public ImageView (Image image) {
      applyImage (image);
   }
   
   /**
    * Width and height may still come back as -1 here when the image has not loaded; imageUpdate
    * fills them in later.
    */
   private void applyImage (Image image) {
   	   this.image = image;
   	   if (image == null) return;
       imageWidth = image.getWidth (this);
       imageHeight = image.getHeight (this);
   }
   
   /**
    * Listen for the size of the image.
     */
   public boolean imageUpdate (Image img, int flags, int x, int y, int w, int h) {
      // Notifications for an image no longer shown only decide whether to keep listening, stopping
      // once the image is complete or aborted.
      if (img != image) {
         // someone else is doing business with ImageView.this.image
         return (flags & (ALLBITS | ABORT)) == 0;
      }
      // Size is only trusted once a full frame or the whole image is available; a changed
      // preferred size triggers relayout and repaint.
      if ((flags & (FRAMEBITS | ALLBITS)) != 0) {
         if (imageWidth == -1) {
            imageWidth = img.getWidth(null);
         }
         if (imageHeight == -1) {
            imageHeight = img.getHeight(null);
         }
         // repaint is called from resizeToPreferred
         if (!resizeToPreferred()) {
            // otherwise, repaint
            repaint();
         }
      }
      // Returning false once ALLBITS or ABORT is set stops further notifications for this image.
      loaded = (flags & ALLBITS) != 0;
      return (flags & (ALLBITS | ABORT)) == 0;
   }
   
   public void update (Graphics g) {
      paint (g);
   }

   public void paint (Graphics g) {
      Dimension d = getSize ();

      // Erase background
      g.setColor (getBackground ());
      g.fillRect (0, 0, d.width, d.height);

      // Load the image from the URL if none is set yet
      if (image == null) {
         // A null or unreadable URL leaves the image null, and paint then draws only the
         // background.
         try { image = getToolkit ().getImage (imageUrl); } 
         catch (Exception e) {}
      }
      // prepareImage returns true only when the image is fully ready; in that case the size is
      // read here without waiting for imageUpdate.
      if (image != null && !loaded && prepareImage (image, this)) {
         loaded = true;
         boolean invalidate = false;
         if (imageWidth == -1) {
            imageWidth = image.getWidth (null);
            invalidate = true;
         }
         if (imageHeight == -1) {
            imageHeight = image.getHeight (null);
            invalidate = true;
         }
         // When the size just became known and the component resized, the parent repaints it, so
         // this pass stops drawing.
         if (invalidate && resizeToPreferred ()) return;
      }
      
      // Centres the image inside the padded area. For example, width 100, image 60 and left and
      // right padding of 10 give x = (20 >> 1) + 10 = 20.
      if (image != null && imageWidth != -1 && imageHeight != -1)
         g.drawImage (image, 
                      ((d.width - imageWidth - padding.left - padding.right) >> 1) + padding.left, 
                      ((d.height - imageHeight - padding.top - padding.bottom) >> 1) + padding.top, null);
   }

   public Dimension getPreferredSize () {
      // An unknown size reports 1x1 so layouts do not collapse the component to zero.
      if (imageWidth == -1 || imageHeight == -1) return new Dimension (1, 1);
      return new Dimension (imageWidth + padding.left + padding.right, imageHeight + padding.top + padding.bottom);
   }

   /**
    * No, we are not focus traversable.
    */
   public boolean isFocusTraversable () {
       return false;
   }

   /**
    * Returns true only when the size actually changed; callers then skip their own repaint because
    * the parent repaints.
    */
   boolean resizeToPreferred () {
      Dimension d = getPreferredSize ();
      if (!getSize ().equals (d)) {
         setSize (d);
         invalidate ();
         Container parent = WindowUtils.windowOf (this);
         if (parent == null) parent = getParent ();
		 
         if (parent != null) {
            parent.validate ();
            parent.repaint ();
         }
         return true;
      } else {
         return false;
      }
   }

   public void setImage (Image image) {
   	   // The same reference is ignored, so setting the same Image again does not reset its loaded
   	   // state.
   	   if (image == this.image) return;
   	   this.image = image;
   	   this.imageWidth = -1;
   	   this.imageHeight = -1;
   	   this.loaded = false;
       applyImage (image);
       Container parent = WindowUtils.windowOf (this);
       if (parent == null) parent = getParent ();
	   if (parent != null) {
	      parent.validate ();
	      repaint ();
	   }
	  
   }
   
   /**
    * Sets the new image to be displayed.
    */
   public void setImageUrl (URL imageUrl) {
   	  this.imageUrl = imageUrl;
   	  Image image = null;
   	  if (imageUrl != null) {
	      try { image = getToolkit ().getImage (imageUrl); } 
	      catch (Exception e) {}
      }
      setImage (image);
   }

   /**
    * Set a certain amount of padding around the image.
    */
   public void setPadding (int left, int top, int right, int bottom) {
      // The Insets constructor takes top, left, bottom, right, a different order from this
      // method's parameters.
      padding = new Insets (top, left, bottom, right);
      resizeToPreferred ();
   }
}
