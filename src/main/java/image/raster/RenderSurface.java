package image.raster;

import app.io.ActionCallback;
import app.io.CoreUtils;
import app.io.PixelConverter;
import app.io.PixelFormat;
import app.io.PlatformInfo;
import hob.rdp.FrameEncoder;
import app.view.render.CopyRegion;
import app.view.render.DisplaySink;
import app.view.render.FillRegion;
import app.view.render.LineOrder;
import app.view.render.Region;
import app.view.render.ScreenUpdater;
import app.view.render.StatusCheck;
import app.view.render.core.LayerPainter;
import app.view.render.core.PixelFormats;
import app.view.render.core.PixelLayer;
import app.view.render.core.PixelSource;
import hob.ui.ImageFilter;
import hob.ui.ImageFilterSource;
import hob.ui.WindowSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Renders drawing orders onto the host panel, feeds mouse, wheel and focus input to the event
 * sink, and manages native or software-drawn cursors; also acts as the image producer for the back
 * buffer, tracking a stack of consumers.
 */
abstract class RenderSurface extends DisplaySink implements ActionCallback, LayerPainter,
  FocusListener, MouseListener, MouseMotionListener, ImageProducer {

  protected int width, height;
  protected HostPanel host;
  protected Image backBuffer;
  protected ImageConsumer consumer;
  private Stack consumers;
  private FrameEncoder eventSink;
  private KeyListener keyListener;
  private StatusCheck eventFilter;
  private Object listenerHandle;

  protected ColorModel colorModel; // source model
  private ColorModel directModel; // model used for images
  private PixelFormat sourceModel; // source model
  private PixelFormat paletteModel; // model used for images

  protected PixelConverter colorConverter;
  protected Color[] palette;
  private PixelSource pendingCursor;
  private int mouseX, mouseY; // current pointer position
  private boolean hovering; // true if mouse is over screen

  protected PixelLayer displayList; // overlay list
  private Region[] clipPool;
  private Cursor blankCursor, currentCursor;

  /**
   * Once set to anything other than -1, both classifiers return this value without inspecting the
   * cursor image.
   */
  private int pixelMode = -1; // -1: classify each cursor image
  private final int maxColors;
  private boolean dirty;

  private long lastClickTime;

  RenderSurface(HostPanel host) {

    this.host = host;

    // The platform limit on cursor colors is queried with 1<<24 as the requested value; Unix/Linux
    // reporting 0 falls back to 2 colors, and Windows reporting at most 1<<24 is raised to exactly
    // 1<<24.
    int n = WindowSupport.getInstance().mapValue(1<<24);
    if (PlatformInfo.isUnixOrLinux() && n == 0)
      n = 2;
    if (PlatformInfo.isWindows() && n <= 1<<24)
      n = 1<<24;

    // Both classifiers compare the distinct-color count of a cursor image against this limit
    // before choosing a native cursor.
    maxColors = n;
    consumers = new Stack();
    clipPool = new Region[4];
    displayList = new PixelLayer();
    currentCursor = Cursor.getDefaultCursor();

  } // constructor

  public int getWidth() {
    return 10;
  } // getWidth

  protected ColorModel getColorModel() {
    return host.getColorModel();
  } // getColorModel

  /**
   * Returns a byte lookup table which maps source palette values to the
   * supplied target palette, or null if either format is not a palette
   * or the conversion is not exact. The table contains 256 entries.
   */
  protected static byte[] buildLookup(PixelFormat source, PixelFormat target) {

    if (!source.isPalette())
      return null;
    if (!target.isPalette())
      return null;
    PixelConverter c = target.findConverter(source);
    // Only an exact converter yields a table; an inexact one returns null just like a non-palette
    // format.
    if (!c.isExact())
      return null;
    byte[] lookup = new byte[256];
    // fill in identity mapping
    for (int i = 0; i < 256; ++i)
      lookup[i] = (byte) i;
    // Converted in place, so entry i ends up holding the target index for source index i.
    c.convert(lookup, 0, 256);
    return lookup;

  } // buildLookup

  /**
   * Converts the palette of the given format to Java colors, or returns
   * null if the format is not a palette.
   */
  protected static Color[] buildPalette(PixelFormat screen) {
    if (!screen.isPalette())
      return null;
    int[] table = screen.getPalette();
    // Always 256 entries, indexed by the low byte of a pixel value, as handleOrder does with RGB &
    // 0xFF.
    Color[] p = new Color[256];
    PixelConverter c =
      PixelFormats.RGB24Buffer.findConverter(screen.getParent());
    for (int i = 0; i < 256; ++i) {
      // new Color(int) takes only the low 24 bits and makes the color opaque, so any alpha in the
      // converted value is dropped.
      int rgb = c.lookup(table[i]);
      p[i] = new Color(rgb);
    } // for
    return p;
  } // buildPalette

  /**
   * Prepares the renderer to receive incoming pixels.
   */
  protected final PixelFormat prepareSource(PixelFormat source,
    ColorModel defColorModel, int mode) {

    ColorModel colorModel =
      defColorModel != null ? defColorModel : PixelFormats.colorModelFor(
        source, mode);

    ColorModel directModel = null;
    if (!source.isPalette()) {
      int rgb = source.getRedMask();
      int gbm = source.getGreenMask();
      int bmk = source.getBlueMask();
      int amk = source.getAlphaMask();
      // Only 24- and 32-bit sources can keep their own masks; every other depth uses the default
      // model below.
      int nbits = source.getDepth();
      // for 24/32-bits, we can probably support int models.
      if (nbits == 24 || nbits == 32) {
        
        // With an explicit alpha mask the source color model is reused as the image model
        // unchanged.
        if (amk != 0) // if there's an explicit alpha mask, we believe them
          directModel = colorModel;
        else {
          // place an 8-bit alpha mask above the color bits
          int pixelMask = rgb | gbm | bmk;
          // The alpha byte is placed just above the color bits; for an RGB mask of 0xFFFFFF,
          // maskBits is 24 and the alpha mask becomes 0xFF000000.
          int maskBits = CoreUtils.trailingOneCount(pixelMask);
          int suggestedMask = 0xFF << maskBits;
          // check that this mask doesn't overlap any other.
          if ((suggestedMask & pixelMask) == 0 && maskBits <= 24)
            directModel =
              new DirectColorModel(32, rgb, gbm, bmk, suggestedMask);
        } // if
      } // if
    } // if

    // Falls back to 0xAARRGGBB whenever the source is a palette, not 24/32 bits deep, or no free
    // alpha byte was found.
    if (directModel == null) {
      // provide default color model (alpha leftmost).
      directModel = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF, 0xFF<<24);
    } // if

    this.colorModel = colorModel;

    this.sourceModel = source;

    colorConverter = PixelFormats.RGB24Buffer.findConverter(source);

    try {
      // The image model is committed only if its pixel format can be derived; the source model and
      // converter above are already replaced by then.
      PixelFormat r = PixelFormats.formatOf(directModel);
      this.directModel = directModel;
      this.paletteModel = r;
      // recreate the primary display list
      displayList.attach(host, sourceModel, this);
      return source;
    } catch (Exception e) {
      // Any failure turns into an Error, so callers get an unchecked failure rather than a checked
      // exception.
      throw new Error(e.getLocalizedMessage());
    }

  } // prepareSource

  /**
   * True if renderer has an image consumer.
   */
  protected boolean hasConsumer() {
    return consumer != null;
  } // hasConsumer

  /**
   * Repaints the underlying bitmap source, and also redraws a software
   * cursor which may have been damaged by the repaint.
   */
  void paintRegion(Graphics g, int x, int y, int w, int h) {

    // Painting first keeps the redrawn cursor on top of the fresh pixels instead of under them.
    paint(g, x, y, w, h);

    // Only a software cursor (buffer type 2) lives in the overlay, so only then can the repaint
    // have drawn over it; the overlap with the overlay's dirty area is refreshed and the cursor
    // redrawn at the last pointer position.
    if (hovering && pendingCursor != null
      && pendingCursor.getBufferType() == 2) {
      Region b = displayList.getDirtyRegion();
      Region r =
        b.intersectBounds(x, y, x + w - 1, y + h - 1);
      if (r != null) {
        int id = 0;

        displayList.onResize(r.getLeft(), r.getTop(), r.getWidth(),
          r.getHeight());
        
        updateCursorAt(pendingCursor, mouseX, mouseY);
      } // if
    } // if

  } // paintRegion

  /**
   * Creates a snapshot of the current screen.
   */
  public Image createSnapshot() {
    ImageFilter snap = new ImageFilter(this, new ImageFilterSource());
    // Source and target share the full-screen rectangle at the origin, so the snapshot is an
    // unscaled copy at the current width and height.
    Rectangle r = new Rectangle(width, height);
    snap.setSourceBounds(r);
    snap.setTargetBounds(r);
    return host.createImage(snap);
  } // createSnapshot

  /**
   * Paints the given area of the screen.
   */
  public abstract void paint(Graphics g, int x, int y, int w, int h);

  /**
   * Paints the area covered by the given region.
   * @see app.view.render.core.LayerPainter#paintLayer(java.awt.Graphics,
   *      app.view.render.Region)
   */
  public void paintLayer(Graphics g, Region r) {
    paint(g, r.getLeft(), r.getTop(), r.getWidth(), r.getHeight());
  } // paintLayer

  public void mouseClicked(MouseEvent e) {
  } // mouseClicked

  /**
   * Button mapping matches mouseReleased exactly, so each press is followed by a release of the
   * same type. Left is tested first, so with several button bits set the left button wins.
   */
  public void mousePressed(MouseEvent e) {
    int mods = e.getModifiers();
    // pendingCount is read once; the local p, not the field, decides the Ctrl mapping below.
    int p = host.pendingCount;
    // a right button event clears a negative pending count
    if (p < 0 && (mods & InputEvent.BUTTON3_MASK) != 0) {
      p = 0;
      host.pendingCount = 0;
    }
    int eventType;
    if ((mods & InputEvent.BUTTON1_MASK) != 0) {
      // Ctrl with the left button is sent as a right-button event only while a pending count is
      // nonzero.
      if (p != 0 && (mods & InputEvent.CTRL_MASK) != 0)
        eventType = 8192; // sent as right button
      else
        eventType = 4096; // left button
    } else if ((mods & InputEvent.BUTTON2_MASK) != 0) {
      // On these Unix platforms before Java 1.4 the middle button is sent as right.
      if (PlatformInfo.isUnixReserved() && !PlatformInfo.isJavaAtLeast14())
        eventType = 8192; // sent as right button
      else
        eventType = 16384; // middle button
    } else if ((mods & InputEvent.BUTTON3_MASK) != 0) {
      eventType = 8192; // right button
    } else
      return;
    try {
      // getWhen is cut to its low 32 bits. A failed write drops this event without any report.
      eventSink.writeWithFlags((int) e.getWhen(), e.getX(), e.getY(),
        eventType);
    } catch (IOException ex) {
    }
  } // mousePressed

  public void mouseReleased(MouseEvent e) {

    int mods = e.getModifiers();
    int p = host.pendingCount;
    // a right button event clears a negative pending count
    if (p < 0 && (mods & InputEvent.BUTTON3_MASK) != 0) {
      p = 0;
      host.pendingCount = 0;
    }
    int eventType;
    if ((mods & InputEvent.BUTTON1_MASK) != 0) {
      if (p != 0 && (mods & InputEvent.CTRL_MASK) != 0)
        eventType = 8192; // sent as right button
      else
        eventType = 4096; // left button
    } else if ((mods & InputEvent.BUTTON2_MASK) != 0) {
      if (PlatformInfo.isUnixReserved() && !PlatformInfo.isJavaAtLeast14())
        eventType = 8192; // sent as right button
      else
        eventType = 16384; // middle button
    } else if ((mods & InputEvent.BUTTON3_MASK) != 0) {
      eventType = 8192; // right button
    } else
      return;
    try {
      // Releases are flushed immediately, unlike presses, and the release time is recorded.
      eventSink.writeAndFlush((int) e.getWhen(), e.getX(), e.getY(), eventType);
      lastClickTime = System.currentTimeMillis();
    } catch (IOException ex) {
    }
  } // mouseReleased

  public void mouseEntered(MouseEvent e) {
    // Only the default is set here; the first move after an exit reinstates currentCursor through
    // moveTo.
    if (PlatformInfo.isUnixReserved())
      host.setCursor(Cursor.getDefaultCursor());
  } // mouseEntered

  public void mouseExited(MouseEvent e) {

    int x = e.getX(), y = e.getY();

    try {
      eventSink.writeSimple((int) e.getWhen(), x, y);
    } catch (IOException ex) {
    }

    // Position is stored and hover reset after the event is written, so a software cursor is
    // erased when the pointer leaves.
    exitAt(e.getX(), e.getY());

    // Pushes the cursor change and any overlay erase to the screen without waiting for the next
    // paint.
    Toolkit.getDefaultToolkit().sync();

  } // mouseExited

  public void mouseDragged(MouseEvent e) {
    // Drags take the move path: position written, pointer stored, software cursor redrawn.
    mouseMoved(e);
  } // mouseDragged

  public void mouseMoved(MouseEvent e) {
    int x = e.getX(), y = e.getY();

    try {
      eventSink.writeSimple((int) e.getWhen(), x, y);
    } catch (IOException ex) {
    }

    moveTo(x, y);

  } // mouseMoved

  /** From FocusListener */
  public void focusGained(FocusEvent evt) {
  }

  /**
   * Host panel loses the focus - turn off hover status and reset cursor
   * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
   */
  public void focusLost(FocusEvent evt) {
    resetHover();
  } // focusLost

	/**
	 * Handle mouse wheel event
	 */
	public void accept(Object o1, Object o2) {
		// o1 must be a MouseEvent; o2 is not read.
		MouseEvent evt = (MouseEvent) o1;
		evt.consume();
		// Wheel events are consumed even when dropped because the filter is not ready.
		if (eventFilter != null && !eventFilter.isReady())
			return;
		WindowSupport wrapper = WindowSupport.getInstance();
		// 120 units per wheel step, sign inverted
		int v = wrapper.getMouseEventCode(evt) * -120;
		if (v == 0)
			v = (int) wrapper.getMouseEventScale(evt) * -120;
		try {
			if (v > 0)
				eventSink.writePositive((int) evt.getWhen(), evt.getX(), evt.getY(), v);
			else if (v < 0)
				eventSink.writeSigned((int) evt.getWhen(), evt.getX(), evt.getY(), v);
		} catch (IOException ex) {
		}
	} // accept
 
	// ----------------------------------------------------------------
	// Cursor Handling
	// ----------------------------------------------------------------

	/**
	 * Reset the hovering state and give up possession of the cursor image.
	 */
	synchronized void resetHover() {
		// Cleared first so later updateCursorAt calls draw nothing; pendingCursor is kept, so
		// moveTo draws it again when the pointer returns.
		hovering = false;
		if (pendingCursor != null)
			releaseCursor(pendingCursor);
		host.setCursor(Cursor.getDefaultCursor());
	} // resetHover

	/**
	 * Handles the exit event for the mouse -- this stores the last
	 * position and resets the hover.
	 * 
	 * @param x
	 * @param y
	 */
	synchronized void exitAt(int x, int y) {
		mouseX = x;
		mouseY = y;
		resetHover();
	} // exitAt

	/**
	 * moveTo shares the lock with handleOrder's batches, so the cursor is never redrawn at a new
	 * position in the middle of a batch.
	 */
	synchronized void moveTo(int x, int y) {
		mouseX = x;
		mouseY = y;

		// Entering hover reinstates the cursor saved by releaseImage or end, since resetHover
		// switched to the default.
		if (!hovering) {
			hovering = true;
			// Need to restore the cursor to the current state!
			host.setCursor(currentCursor);
		} // if
		
		if (pendingCursor != null) {
			int id = 0;
			updateCursorAt(pendingCursor, mouseX, mouseY);
		} // if

	} // moveTo

	/**
	 * Erases a software-drawn cursor from the overlay.
	 * 
	 * @param cursor
	 */
	private void releaseCursor(PixelSource cursor) {
		// Native cursors need no erasing; the overlay is touched only while a consumer exists.
		if (cursor.getBufferType() != 2)
			return;

		if (hasConsumer()) {
			displayList.eraseRegion(cursor);
		} // if
		
	} // releaseCursor

	/**
	 * Creates a blank cursor for this platform.
	 * 
	 * @return Cursor
	 */
	private Cursor getBlankCursor() {
		// A null result is not cached, so creation is tried again on every call until the platform
		// returns a cursor.
		if (blankCursor != null)
			return blankCursor;

		// An all-zero 16x16 image is used for a cursor with no visible pixels; the result is
		// cached, and may be null when the platform cannot make one.
		int[] data = new int[16 * 16];
		Cursor c = WindowSupport.getInstance().createCursor(
				0, 0, 16, 16, data, directModel);

		blankCursor = c;
		return c;
	} // getBlankCursor

	private void updateCursorAt(PixelSource cursor, int x, int y) {

		if (!hovering)
			return;

		// Only software cursors need drawing here; native ones were handed to the host by
		// releaseImage.
		switch (cursor.getBufferType()) {
		case 2: // drawn in software
			if (hasConsumer()) {
				displayList.drawRegion(cursor, x, y);
			} // if
		} // switch

	} // updateCursorAt

	// ----------------------------------------------------------------
	// Resize Routines
	// ----------------------------------------------------------------

	/** Recreates the back buffer. */
	protected void recreateBuffer(Object source, int w, int h) {

		//  flush any associated resources
		if (backBuffer != null)
			backBuffer.flush();

		backBuffer = host.createImage(this);

		// Querying the width starts production of the image from this producer.
		backBuffer.getWidth(null);
		
	} // recreateBuffer

	/** Set the size of the client pane to the given size */
	public void drawRegion(Object source, int w, int h) {

		// The old buffer is flushed here and recreateBuffer flushes it again before replacing it;
		// size fields must be set before the new buffer is produced.
		if (backBuffer != null)
			backBuffer.flush();

		host.setPosition(w, h);
		width = w;
		height = h;

		recreateBuffer(source, w, h);

	} // drawRegion

	// ----------------------------------------------------------------
	// Data handling routines
	// ----------------------------------------------------------------

	/** Renders chains of drawing orders onto the host panel. */
	public void handleOrder(Region order, ScreenUpdater updater) {

		Graphics g = null;
		Rectangle b = null;

		// Orders are processed in batches: each batch is rendered under the lock, then the updater
		// supplies the next chain given the first and last orders handled.
		boolean isDirty = dirty;

		// The last color value and its Color are cached across orders, so consecutive fills or
		// lines of the same color skip the conversion and setColor.
		int c = Integer.MIN_VALUE, RGB;
		Object nextCursor = null;
		// p stays null until a conversion happens, so even a color equal to the sentinel in c is
		// converted on first use.
		Color p = null;
		// Palette and converter are copied into locals once, so reassigning the fields during this
		// call does not change colors in later batches.
		Color[] palette = this.palette;

		PixelConverter colorConverter = this.colorConverter;

		do {

			Region first = order;
			Region last = order;
			// Fetched once per batch; moveTo, resetHover and releaseImage take this same lock, so
			// they cannot move the cursor while a batch is drawn.
			Region dirtyRegion = null;
			boolean masked = false;

			// The lock is held for one batch and released before nextBatch, so pointer moves can
			// run between batches. Breaking out here still disposes g and syncs.
			synchronized (this) {

				// Without a consumer nothing is drawn and remaining orders are abandoned.
				if (!hasConsumer())
					break;

				while (order != null) {

					// g is kept across batches, so newGraphics is true only for the first order
					// drawn in this call.
					boolean newGraphics = g == null;
					if (g == null) {
						g = host.getGraphics();
						// With no graphics context the method returns without disposing or
						// syncing.
						if (g == null)
							return;
					} // if

					// the area currently covered by the overlay
					if (dirtyRegion == null)
						dirtyRegion = displayList.getDirtyRegion();

					// cut the overlay area out of the order; remaining
					// pieces are inserted into the chain
					if (nextCursor == null && dirtyRegion != null
					  && !dirtyRegion.isEmpty()) {
						// Pieces of the order outside the overlay are spliced into the chain right
						// after it and processed next; the part under the overlay is skipped, and
						// the cursor is redrawn there afterwards.
						Region m = order.subtract(dirtyRegion, true);
						if (m != null) {
							masked = true;
							if (m.next != null) {
								// The pieces are spliced between order and its old successor, and
								// processing resumes at m.next; order itself is not drawn and is
								// not recorded as last.
								m.prev.next = order.next;
								order.next = m.next;
								order = m.next;
								continue;
							} // if
							// When subtraction leaves no extra pieces the order is skipped
							// entirely as covered by the overlay.
							last = order;
							order = order.next;
							continue;
						} // if
					} // if m

					if (nextCursor == order)
						nextCursor = null;

					int x = order.getLeft();
					int y = order.getTop();
					int w = order.getWidth();
					int h = order.getHeight();

					switch (order.getType()) {

					case 0: // repaint from the source
						paint(g, x, y, w, h);
						break;

					case 1: { // fill
						RGB = ((FillRegion) order).getColor();
						if (RGB != c) {
							c = RGB;
							p = null;
						} // if
						
						// A new Graphics object has no color set yet, so the color must be applied
						// even when cached.
						boolean changed = newGraphics;
						
						if (p == null) {
							// Only the low byte indexes the 256-entry palette; higher bits are
							// ignored.
							if (palette != null)
								p = palette[RGB & 0xFF];
							else {
								// Without a palette, the converter is used only when exact;
								// otherwise the raw value is taken as RGB.
								if (colorConverter.isExact())
									p = new Color(colorConverter.lookup(RGB));
								else
									p = new Color(RGB);
							} // if
							changed = true;
						} // if
						
						if (changed)
							g.setColor(p);

						// fill in the specified region
						g.fillRect(x, y, w, h);
						break;
					}

					case 2: { // copy
						CopyRegion sr = (CopyRegion) order;
						// perform raster block copy
						g.copyArea(sr.getSrcX(), sr.getSrcY(), w, h, sr
						  .getOffsetX(), sr.getOffsetY());
						break;
					}

					case 4: { // draw line
						LineOrder lo = (LineOrder) order;
						RGB = lo.getColor();
						if (RGB != c) {
							c = RGB;
							p = null;
						} // if
						
						boolean changed = newGraphics;
						
						if (p == null) {
							if (palette != null)
								p = palette[RGB & 0xFF];
							else {
								if (colorConverter.isExact())
									p = new Color(colorConverter.lookup(RGB));
								else
									p = new Color(RGB);
							} // if
							changed = true;
						} // if
						
						if (changed)
							g.setColor(p);
						
						if (b == null)
							b = new Rectangle();
						
						lo.fillBounds(b);
						// The line is clipped to its bounds, then the clip reset to the whole
						// screen for the following orders.
						g.setClip(b.x, b.y, b.width, b.height);
						g.drawLine(lo.getP1x(), lo.getP1y(), lo.getP2x(), lo.getP2y());
						g.setClip(0, 0, width, height);
						break;
					}

					// Unknown order types draw nothing but still count as handled and become last.
					default:
						break;

					} // switch

					// last is handed to nextBatch as the final order handled in this batch.
					last = order;
					order = order.next;

				} // while

				// redraw the software cursor over the masked area
				if (masked && hovering && pendingCursor != null
				  && pendingCursor.getBufferType() == 2
				  && hasConsumer() && dirtyRegion != null && !dirtyRegion.isEmpty()) {

					int id = 0;
					displayList.onResize(dirtyRegion.getLeft(), dirtyRegion.getTop(),
						dirtyRegion.getWidth(), dirtyRegion.getHeight());
					
					updateCursorAt(pendingCursor, mouseX, mouseY);

				} // if

			} // synchronized

			// Called outside the lock; the chain ends when this returns null.
			order = updater.nextBatch(first, last);

		} while (order != null);

		// release the last graphics object
		if (g != null)
			g.dispose();

		// Flushes queued drawing to the screen after all batches.
		Toolkit.getDefaultToolkit().sync();

	} // handleOrder
	
	// ----------------------------------------------------------------
	// 	BITMAP Handling
	// ----------------------------------------------------------------

	/**
	 * Analyzes a masked cursor image, and determines what kind
	 * of real cursor can be used.
	 *  
	 * @return int 0 or 1 (with transparent pixels) for a native cursor,
	 *         2 for a software cursor; the sign bit marks partial alpha
	 */
	private int classifyPixels(byte[] alpha, int[] pixels) {

		if (pixelMode != -1)
			return pixelMode;

		int n = 0, nColors = Integer.MAX_VALUE;
		int max = this.maxColors;

		// The loop runs over the mask length, so pixels must have at least that many entries.
		int l = alpha.length;
		boolean unrestrictedCursor = false; // masked pixel with color
		boolean fullyTransparent = false; // masked pixel without color
		boolean semiTransparent = false; // alpha <255
		Hashtable clut = null;

		// paletteModel is set only by a successful prepareSource, which must run before any cursor
		// is classified.
		int amk = paletteModel.getAlphaMask();
		int rgba = paletteModel.getRgbMask();

		// Distinct colors are counted only when the image has more pixels than the platform limit;
		// otherwise it cannot exceed it.
		if (pixels.length > max) {
			clut = new Hashtable();
			nColors = 0; // count distinct colors
		} // if

		int c;
		for (int i = 0; i < l; ++i) {
			c = pixels[i];
			int a = c & amk;
			if (a != 0 && a != amk)
				semiTransparent = true;
			// Counting stops once the count passes the limit, since the result is then already 2.
			if (clut != null && nColors <= max) {
				Integer k = new Integer(c & rgba);
				if (clut.put(k, k) == null)
					++nColors;
			} // if

			// A set mask byte with a nonzero color forces mode 2; with zero color it only marks
			// transparency. Once forced, later pixels skip this test.
			if (!unrestrictedCursor && alpha[i] != 0) {
				if ((c & rgba) != 0)
					unrestrictedCursor = true;
				else
					fullyTransparent = true;
			} // if

		} // for

		// Partial alpha sets the sign bit; callers strip it with & 0xFF.
		if (semiTransparent) {
			n = Integer.MIN_VALUE;
			fullyTransparent = true;
		} // if

		// A mask image with no colored masked pixels and a count within the limit returns 1, or
		// Integer.MIN_VALUE | 1 with partial alpha, which & 0xFF turns back into 1.
		if (!unrestrictedCursor && (clut == null || nColors <= max)) {
			if (fullyTransparent)
				n |= 1;
			else
				n |= 0;
		} else
			n |= 2;

		return n;

	} // classifyPixels

	/**
	 * Classifies a cursor image with alpha channel.
	 * 
	 * @return int 1 for a native cursor, 2 for a software cursor
	 */
	private int classifyColors(int[] pixels) {

		if (pixelMode != -1)
			return pixelMode;

		int max = this.maxColors;
		// Above 1<<24 colors any opaque or fully transparent image fits a native cursor.
		if (max > 1 << 24)
			return 1;

		int nColors = Integer.MAX_VALUE;
		Hashtable clut = null;

		// An image with no more pixels than the limit cannot exceed it, so no table is built and
		// only alpha is checked.
		if (pixels.length > max) {
			clut = new Hashtable();
			nColors = 0; // count distinct colors
		} // if

		int amk = paletteModel.getAlphaMask();
		int rgba = paletteModel.getRgbMask();

		for (int i = 0; i < pixels.length; ++i) {
			int c = pixels[i];
			int a = c & amk;
			// Any partial alpha forces software drawing.
			if (a != 0 && a != amk)
				return 2;
			if (clut != null) {
				Integer k = new Integer(c & rgba);
				// will return null if key not in clut
				if (clut.put(k, k) == null) {
					++nColors;
					// Returns as soon as the limit is passed, without scanning the remaining
					// pixels.
					if (nColors > max)
						return 2;
				} // if
			} // if

		} //for
		return 1;
	} // classifyColors

	/**
	 * Creates or updates a cursor image and returns it.
	 */
	public Object putImage(int rgba, int x, int y, int w, int h, byte[] alpha,
	  int[] pixels, int sr, int dr, Object pm) {

		// A null pm creates a new image; otherwise pm is reused, and if it is the current software
		// cursor it is erased and detached first so the overlay stops drawing the old image.
		PixelSource cs = (PixelSource) pm;

		if (cs == null) {
			cs = new PixelSource();
		} else {
			synchronized (this) {
				if (cs == pendingCursor) {
					releaseCursor(cs);
					cs.clearCache();
					pendingCursor = null;
				} // if
			} // synchronized
			cs.clearCursor();
		} // if

		// 32 bits per pixel means alpha is in the pixels; otherwise alpha is a 1-bit mask expanded
		// to one byte per pixel before classification.
		boolean italpha = rgba == 32;
		byte[] mask = null;
		int nBitmapMode;
		if (!italpha) {
			// we need to convert from bits to bytes
			mask = new byte[dr];
			RasterOps.expandBitsToBytes(alpha, 0, mask, 0, w, h, true);
			nBitmapMode = classifyPixels(mask, pixels);
		} else
			nBitmapMode = classifyColors(pixels);
			
		switch (nBitmapMode & 0xFF) {

		case 0:
		case 1: {
			// native cursor
			int[] argb = pixels;
			if (mask != null) {
				// pixels must hold at least w * h entries for this conversion.
				int l = w * h;
				argb = new int[l];
				for (int i = 0; i < l; ++i) {
					// Mask byte 0 gives alpha 0xFF; a set mask byte (assumed 0 or -1) clears the
					// alpha, making the pixel transparent.
					argb[i] = (pixels[i] & 0xFFFFFF)
					  | (0xFF000000 ^ mask[i]) & 0xFF000000;
				} // for
			} // if

			Cursor cursor = WindowSupport.getInstance().createCursor(x,
			  y, w, h, argb, directModel);

			if (cursor != null) {
				cs.setCursor(cursor);
				// When createCursor returns null, control falls through into case 2.
				break;
			} // if

			// no native cursor available: draw it in software
			nBitmapMode = 2;
		}

		// Reached for mode 2 and by fall-through from case 1 when no native cursor was made.
		case 2: {
			if (italpha) {
				// pre-multiply the colors with alpha
				for (int i = 0; i < dr; ++i) {
					int rgb = pixels[i];
					int a = rgb >>> 24;
					pixels[i] = (a << 24)
					  | (((rgb >> 16) & 0xFF) * a / 0xFF) << 16
					  | (((rgb >> 8) & 0xFF) * a / 0xFF) << 8
					  | (rgb & 0xFF) * a / 0xFF;
				} // for
			} // if

			// hide the system cursor while the overlay draws the image
			Cursor nativeCursor = getBlankCursor(); // may be null

			if (nativeCursor == null) {
				nativeCursor = Cursor.getDefaultCursor();
				// Without a blank cursor the system cursor stays visible, so the image is
				// configured as mode 0 rather than overlay-drawn.
				nBitmapMode = 0;
			} // if

			cs.setCursor(nativeCursor);
			break;
		}

		default:
			break;

		} // switch

		// The mode is passed without the sign bit, so the partial-alpha flag from classifyPixels
		// does not reach configure.
		cs.configure(x, y, w, h, mask, (mask != null ? mask.length : 0), 
		  pixels, dr, paletteModel, nBitmapMode & 0xFF);

		return cs;

	} // putImage

	/**
	 * Makes the given cursor image the current cursor.
	 */
	public synchronized void releaseImage(Object cr) {

		PixelSource cs = (PixelSource) cr;

		// pendingCursor is set only for a software cursor, in case 2 below.
		if (pendingCursor != null) {
			// Selecting the current cursor again is a no-op, leaving the overlay untouched.
			if (pendingCursor == cs) {
				return; // already the current cursor
			} else {
				releaseCursor(pendingCursor);
				pendingCursor.clearCache();
				pendingCursor = null;
			} // if
		} // if

		// Saved so moveTo can reinstate it after resetHover switched to the default.
		currentCursor = cs.getCursor();
		host.setCursor(cs.getCursor());

		switch (cs.getBufferType()) {
		case 2: // drawn in software
			pendingCursor = cs;
			// Drawn only if hovering; otherwise moveTo draws it on entry.
			updateCursorAt(cs, mouseX, mouseY);
			break;

		default:
			break;

		} // switch 

	} // releaseImage

	/** Moves the pointer to the given position on the host panel. */
	public synchronized void beepOrBell(int x, int y) {

		try {
		  // getLocationOnScreen throws IllegalComponentStateException when the host is not
		  // showing; the pointer then stays where it is.
		  Point p = host.getLocationOnScreen();
		  WindowSupport.getInstance().setCursorPosition(p.x + x, p.y + y);
		} catch (IllegalComponentStateException ex) {
		}

	} // beepOrBell

	// ----------------------------------------------------------------
	// Event Handling
	// ----------------------------------------------------------------

	/** Hides the cursor and drops the software cursor. */
	public synchronized void begin() {

		// currentCursor is left unchanged, so moveTo after an exit brings back the cursor chosen
		// before begin.
		Cursor cursor = getBlankCursor();

		if (pendingCursor != null) {
			releaseCursor(pendingCursor);
			pendingCursor = null;
		} // if

		if (cursor != null)
			host.setCursor(cursor);

	} // begin

	/** 
	 * Clears the cursor of the given image.
	 */
	public void drawObject(Object obj) {
		PixelSource cs = (PixelSource) obj;
		if (cs != null)
			cs.clearCursor();
	} // drawObject

	/**
	 * Drops the software cursor and restores the default cursor.
	 */
	public synchronized void end() {
		if (pendingCursor != null) {
			releaseCursor(pendingCursor);
			pendingCursor.clearCache();
			pendingCursor = null;
		} // if
		// Resetting currentCursor as well keeps moveTo from bringing back the dropped cursor.
		currentCursor = Cursor.getDefaultCursor();
		host.setCursor(currentCursor);
	} // end

	void attach(KeyListener listener, StatusCheck filter, FrameEncoder sink) {

		keyListener = listener; // keys
		eventFilter = filter;
		eventSink = sink;

		Component src = host;

		src.addMouseListener(this);
		src.addMouseMotionListener(this);
		// The returned handle is kept so close can pass it back through setComponentData.
		listenerHandle = WindowSupport.getInstance().invokeComponentCallback(
		  src, this, null);
		src.addKeyListener(keyListener);
		src.addFocusListener(this);

	} // attach

	public void close() {

		HostPanel c = host;
		c.removeMouseListener(this);
		c.removeMouseMotionListener(this);

		if (listenerHandle != null) {
			WindowSupport.getInstance().setComponentData(c, listenerHandle);
			listenerHandle = null;
		} // if

		if (keyListener != null)
			c.removeKeyListener(keyListener);

		c.removeFocusListener(this);

		if (backBuffer != null) {
			backBuffer.flush();
			backBuffer = null;
		} // if

		// Clearing the consumer stops handleOrder and software cursor drawing.
		consumer = null;
		// Dropped without erasing; with the consumer already cleared, releaseCursor would not
		// touch the overlay anyway.
		pendingCursor = null;
		c.setRenderer(null);
		c.repaint();

	} // close

	// ----------------------------------------------------------------
	// Image Producer routines
	// ----------------------------------------------------------------

	public void addConsumer(ImageConsumer c) {
		// The newest consumer becomes current; on removal the most recently pushed remaining one
		// takes over.
		consumer = c;
		// A consumer already on the stack becomes current without moving, so the stack top need
		// not be the current consumer.
		if (!consumers.contains(c))
			consumers.push(c);
	} // addConsumer

	public boolean isConsumer(ImageConsumer c) {
		return consumer == c || consumers.contains(c);
	}

	public void removeConsumer(ImageConsumer c) {
		// When the current consumer leaves, the top of the stack takes over; with an empty stack
		// consumer becomes null and handleOrder draws nothing.
		consumers.removeElement(c);
		if (consumer == c) {
			consumer = null;
			if (!consumers.empty())
				consumer = (ImageConsumer) consumers.lastElement();
		} // if
	} // removeConsumer

	public void requestTopDownLeftRightResend(ImageConsumer c) {
	}

	/**
	 * Returns the format used for cursor images.
	 * @return PixelFormat
	 */
	public PixelFormat getSurface() {
		// Null until prepareSource has committed an image model.
		return paletteModel;
	} // getSurface
	
} // class RenderSurface
