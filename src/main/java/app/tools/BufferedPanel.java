package app.tools;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;

/** A panel that always paints to a backing image and then copies
  * that image to the display.
  */
public final class BufferedPanel extends Panel {

private Image buffer;
private Dimension bufferSize;
private boolean buffered = true;

/** Create a new buffered panel without a layout manager.
  */
public BufferedPanel() {
  this(null);
}

/** Create a new buffered panel with the specified layout manager.
  */
public BufferedPanel(LayoutManager layout) {
  super(layout);
  bufferSize = new Dimension();
}

/**
  * When buffered, paint directly without clearing the background first.
  * @param g The graphics context.
  */
public void update(Graphics g) {
  if (isBuffered()) {
    paint(g);
  } else {
    super.update(g);
  }
}

/**
  * Paint the component on to the screen -- do all painting to the backing image
  * and then move that image to the graphics object being rendered.
  * @param g The graphics context.
  */
public final void paint(Graphics g) {
  // If no backing image can be made the panel switches to unbuffered painting for good; buffered
  // is never set back to true.
  if (isBuffered()) {
    Image buffer = getBuffer();
    if (buffer == null) {
      buffered = false;
      super.update(g);
    } else {
      Graphics bufferGraphics = buffer.getGraphics();
      Rectangle clipBounds = g.getClipBounds();
      bufferGraphics.setClip(clipBounds);
      bufferGraphics.setColor(getBackground());
      // Only the clip region is cleared and copied, so a partial repaint costs only that area.
      bufferGraphics.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);            // Clear the clip region
      bufferGraphics.setColor(getForeground());
      // The font is copied because an image graphics does not start with the component's font.
      bufferGraphics.setFont(g.getFont());
      super.paint(bufferGraphics);                                                                          // Paint the component into the memory buffer
      bufferGraphics.dispose();                                                                             // Release the memory resource
      g.drawImage(buffer, clipBounds.x, clipBounds.y, clipBounds.x + clipBounds.width, clipBounds.y + clipBounds.height,
               clipBounds.x, clipBounds.y, clipBounds.x + clipBounds.width, clipBounds.y + clipBounds.height, this); // Move clip region to screen
    }
  } else {
    super.paint(g);
  }
}

/**
  * Get the image used for buffering.
  * @return The reference to the backing image.
  */
public final Image getBuffer() {
  Dimension d = getSize();
  // The buffer is rebuilt when it is too small in either direction or holds more than twice the
  // needed area, e.g. a 200x100 buffer for a 90x50 panel.
  if ( buffer != null &&
       ( (bufferSize.width * bufferSize.height > 2 * d.width * d.height)
         || (bufferSize.width < d.width)
         || (bufferSize.height < d.height) ) ) {
    buffer.flush();
    buffer = null;
  }
  if (buffer == null) {
    // A 25% margin means a 400x300 panel gets a 500x375 buffer and can grow a little without a new
    // image.
    bufferSize.width = d.width * 5/4;                     // Leave some headroom so that small resizes
    bufferSize.height = d.height * 5/4;                   // can reuse the buffer
     
    Toolkit toolkit;                                      // Check if buffer size exceeds the screen size.
    if ((toolkit = getToolkit()) == null) {
      toolkit = Toolkit.getDefaultToolkit();
    }
    
    if (toolkit != null) {
      Dimension screen = toolkit.getScreenSize();
      if (screen != null) {
        // The headroom is clipped to the screen, but never below the panel size itself.
        if (d.width <= screen.width && screen.width < bufferSize.width) {
          bufferSize.width = screen.width;
        }
        if (d.height <= screen.height && screen.height < bufferSize.height) {
          bufferSize.height = screen.height;
        }  
      }
    }
    // Any failure leaves buffer null, which paint treats as a request to stop buffering.
    try {
      buffer = createImage(bufferSize.width, bufferSize.height);
    } catch (Exception e) {
    }
  }
  
  return buffer;
}

public boolean isBuffered() {
  return buffered;
}

}
