/*
 * Keeps a fixed-size array of frames and hands each stored one back to a display driver.
 */
package hob.rdp;

final class FramePool {

  int size;
  Bitmap[] frames;

  FramePool(int size) {
    this.size = size;
    frames = new Bitmap[size];
  }

  void releaseFrames(hob.rdp.DisplayDriver driver) {
    for (int i = 0; i<size; i++) {
      hob.rdp.Bitmap b = frames[i];
      if (b!=null) {
        // Clearing the slot first means a later call skips this frame.
        frames[i] = null;
        driver.releasePattern(b);
      } 
    }     
  }
}
