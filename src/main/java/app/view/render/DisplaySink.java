/*
 * Abstract rendering target that ScreenUpdater forwards to: it receives decoded images, queued
 * region orders, batch begin and end calls and cursor and object requests. Subclasses implement
 * each abstract method. setColorMode, flush and setFlags do nothing here, and getFlags and
 * getCapability return 0 unless overridden; setColorMode is final, so it always does nothing.
 */
package app.view.render;

import app.io.PixelFormat;

public abstract class DisplaySink {
   public abstract void close();

   public final void setColorMode(int mode) {
   }

   public abstract void begin();

   public abstract void end();

   /**
    * Receives decoded pixels, the mask and its length, the pixel count and a caller-supplied
    * cookie, and returns an image object that can later be passed to releaseImage.
    */
   public abstract Object putImage(int depth, int x, int y, int width, int height, byte[] mask, int[] pixels, int maskLength, int pixelCount, Object cookie);

   public abstract void beepOrBell(int x, int y);

   public abstract void drawObject(Object obj);

   public void flush() {
   }

   public abstract void releaseImage(Object image);

   public int getFlags(int what) {
      return 0;
   }

   public void setFlags(int flags) {
   }

   public int getCapability(int i, int j) {
      return 0;
   }

   public abstract int getWidth();

   public abstract void drawRegion(Object pixels, int width, int height);

   public abstract PixelFormat getSurface();

   public abstract PixelFormat selectFormat(PixelFormat format);

   /**
    * Called on the worker thread for each queued order; the updater is passed so the sink can pull
    * further orders through nextBatch.
    */
   public abstract void handleOrder(Region order, ScreenUpdater updater);
}
