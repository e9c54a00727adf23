package hob.rdp;

/**
 * Base class for display drivers.
 */
public abstract class DisplayDriver {

    /** Fixed 16-byte identifier */
    public static final byte SEED_A[] = {
        (byte) 0xb9, 0x1b, (byte) 0x8d, (byte) 0xca, 0x0f, 0x00, 0x4f, 0x15,
        0x58, (byte) 0x9f, (byte) 0xae, 0x2d, 0x1a, (byte) 0x87, (byte) 0xe2, (byte) 0xd6
    };

    /** Fixed 16-byte identifier */
    public static final byte SEED_B[] = {
        0x12, 0x2f, 0x77, 0x76, 0x72, (byte) 0xbd, 0x63, 0x44,
        (byte) 0xaf, (byte) 0xb3, (byte) 0xb7, 0x3c, (byte) 0x9c, 0x6f, 0x78, (byte) 0x86
    };

    /** The bitmap cache */
    protected BitmapCache bitmapCache;

    /** The target screen width */
    protected int width;

    /** The target screen height */
    protected int height;

    /** The colour table of 8 bit data (0xRRGGBB values), from the server's palette update */
    protected int[] paletteColors = new int[256];

    /**
     * Standard constructor.
     *
     * @param cache optional cache for bitmaps
     * @param screenWidth the screen width
     * @param screenHeight the screen height
     */
    protected DisplayDriver(BitmapCache cache, int screenWidth, int screenHeight) {
        bitmapCache  = cache;
        width        = screenWidth;
        height       = screenHeight;
    }

    // ------------------------------------------------------------
    //  Utility methods
    // ------------------------------------------------------------

    /**
     * Displays a warning message.
     *
     * @param msg the message
     */
    protected void warn(String msg) {
        // Warnings go to standard error with a fixed prefix.
        System.err.println("ca_rdpui.warning: " + msg);
    }

    /**
     * Wrapper for setClipBounds() using (x,y,width,height) rather
     * than (left, top, right, bottom).
     *
     * @param x left side
     * @param y top side
     * @param width rect width
     * @param height rect height
     */
    public void setClipRectangle(int x, int y, int width, int height) {
        // Converts to inclusive bounds: x 10 with width 5 gives right 14.
        setClipBounds(x, y, x + width - 1, y + height - 1);
    }

    // ------------------------------------------------------------
    //  General methods
    // ------------------------------------------------------------

    /**
     * Returns true if the interface is ready.
     *
     * @return true if ready
     */
    public abstract boolean isReady();

    /**
     * Returns the bitmap cache associated with this driver or allocates
     * a new cache if none was set.
     *
     * @return the bitmap cache
     */
    public final BitmapCache getBitmapCache() {
        // The cache is created lazily on first use and then reused.
        BitmapCache result = bitmapCache;
        if (result == null) {
            bitmapCache = result = new BitmapCache();
        }
        return result;
    }

    /**
     * Passes a batch to the bitmap cache.
     *
     * @param listener the batch listener
     * @param count the number of elements
     */
    public void processBatch(BatchListener listener, int count) {
        BitmapCache cache = getBitmapCache();
        cache.process(listener, count);
    }

    /**
     * Converts a colour of the wire format of the given depth (palette index, 15 or 16 bit colour,
     * 0xRRGGBB) into 0xRRGGBB.
     *
     * @param v the colour
     * @param bpp 8, 15, 16, 24 or 32
     * @return the colour as 0xRRGGBB
     */
    public int toRgb(int v, int bpp) {
        // The top bits of each component are repeated below it, so full components stay full.
        switch (bpp) {
        case 8:
            return paletteColors[v & 0xff];
        case 15:
            return (v & 0x7c00) << 9 | (v & 0x7000) << 4 | (v & 0x03e0) << 6 | (v & 0x0380) << 1
                    | (v & 0x001f) << 3 | (v & 0x001c) >> 2;
        case 16:
            return (v & 0xf800) << 8 | (v & 0xe000) << 3 | (v & 0x07e0) << 5 | (v & 0x0600) >> 1
                    | (v & 0x001f) << 3 | (v & 0x001c) >> 2;
        default:
            return v & 0xffffff;
        }
    }

    /**
     * Takes the server's palette: keeps it for 8 bit data and selects it as the colour table of
     * the display ({@link #selectImage}).
     *
     * @param colors the colours, 0xRRGGBB each
     */
    public void setPalette(int[] colors) {
        System.arraycopy(colors, 0, paletteColors, 0, Math.min(colors.length, paletteColors.length));
        selectImage(colors);
    }

    /**
     * Returns the color depth.
     *
     * @return the depth
     */
    public abstract int getDepth();

    /**
     * Returns the number of bytes per pixel of the display (not the screen width, which is kept
     * in {@link #width}).
     *
     * @return the bytes per pixel
     */
    public abstract int getWidth();

    /**
     * Returns the keyboard indicator state kept in the bitmap cache (not the screen height, which
     * is kept in {@link #height}).
     *
     * @return the indicator flags
     */
    public abstract int getHeight();

    /**
     * Sets the display mode: the keyboard indicators the server sent.
     *
     * @param mode the mode
     */
    public abstract void setMode(int mode);

    /**
     * Flushes all pending updates.
     */
    public abstract void flush();

    /**
     * Notification method invoked before the display's sequence of updates begins (again).
     */
    public void beginUpdate() {}

    /**
     * Notification method invoked after the display's last update; the display may close its
     * output.
     */
    public abstract void endUpdate();

    /**
     * Clears the screen.
     */
    public abstract void clear();

    /**
     * Tests if this driver is running.
     *
     * @return true if running
     */
    public abstract boolean isRunning();

    /**
     * Sets a timeout hint: 0 at the start of a frame holds the updates back, 1 at its end shows them.
     *
     * @param timeout the timeout
     */
    public void setTimeoutHint(int timeout) {}

    // -------------------------------------------------------------
    //  Cursor methods
    // -------------------------------------------------------------

    /**
     * Returns the current cursor.
     *
     * @return the cursor or null
     * @see #setCursor
     */
    public abstract Object getCursor();

    /**
     * Returns the mouse cursor x offset.
     *
     * @return the x offset
     */
    public abstract int getMouseX();

    /**
     * Returns the mouse cursor y offset.
     *
     * @return the y offset
     */
    public abstract int getMouseY();

    /**
     * Sets a cursor.
     *
     * @param cursorIndex the cursor number
     * @see #getCursor
     */
    public abstract void setCursor(int cursorIndex);

    // -------------------------------------------------------------
    //  Surface and reference management
    // -------------------------------------------------------------

    /**
     * Queues a request to display an image.
     *
     * @param x the x offset
     * @param y the y offset
     * @param buffer the image data
     * @param off the offset in the buffer
     * @param lineLen the line length (in bytes)
     * @param ref the image reference
     * @param flags format flags
     * @return the reference
     */
    public abstract Object putImage(int x, int y, byte[] buffer, int off, int lineLen, Object ref, int flags);

    /**
     * Selects an image reference.
     *
     * @param ref the image reference
     */
    public abstract void selectImage(Object ref);

    /**
     * Resizes a bitmap.
     *
     * @param ref the bitmap reference
     * @param width target width
     * @param height target height
     */
    public abstract void resizeBitmap(Object ref, int width, int height);

    /**
     * Creates a new brush.
     *
     * @param data the brush data
     * @return the brush
     */
    public abstract Object createBrush(int[] data);

    /**
     * Selects a brush.
     *
     * @param brush the brush to select
     */
    public abstract void selectBrush(Object brush);

    /**
     * Frees a brush.
     *
     * @param brush the brush
     */
    public abstract void freeBrush(Object brush);

    // -------------------------------------------------------------
    //  GDI support
    // -------------------------------------------------------------

    /**
     * Copies a rectangle.
     *
     * @param x the x offset
     * @param y the y offset
     * @param width the width
     * @param height the height
     */
    public abstract void copyRect(int x, int y, int width, int height);

    /**
     * Sets the clip bounds.
     *
     * @param left the left bound
     * @param top the upper bound
     * @param right the right bound
     * @param bottom the lower bound
     */
    public abstract void setClipBounds(int left, int top, int right, int bottom);

    /**
     * Synchronizes all outstanding updates.
     */
    public abstract void sync();

    /**
     * Fills a rectangular area.
     *
     * @param x the x offset
     * @param y the y offset
     * @param width the width
     * @param height the height
     */
    public abstract void fillRect(int x, int y, int width, int height);

    /**
     * Draws a rectangle.
     *
     * @param x the x offset
     * @param y the y offset
     * @param width the width
     * @param height the height
     * @param rop the raster operation
     */
    public abstract void drawRasterSimple(int x, int y, int width, int height, int rop);

    /**
     * Fills a rectangular area.
     *
     * @param x the x offset
     * @param y the y offset
     * @param width the width
     * @param height the height
     * @param op the fill value
     * @param blend the blend flag
     */
    public abstract void fillRectBlend(int x, int y, int width, int height, int op, boolean blend);

    /**
     * Draws a single glyph at the specified position.
     *
     * @param x the base x offset
     * @param y the base y offset
     * @param width the width
     * @param height the height
     * @param posX the glyph x position
     * @param posY the glyph y position
     * @param color the color
     * @param glyph the glyph
     * @param flag the drawing flag
     */
    public abstract void drawGlyphRun(int x, int y, int width, int height, int posX, int posY, int color, BitmapCacheSlot glyph, boolean flag);

    /**
     * Draws bitmap data.
     *
     * @param buffer the bitmap data
     * @param srcX the source x offset
     * @param srcY the source y offset
     * @param width the bitmap width
     * @param height the bitmap height
     * @param lineLen the line length
     * @param dstX the destination x offset
     * @param dstY the destination y offset
     * @param dstWidth the destination width
     * @param dstHeight the destination height
     */
    public abstract void drawBitmap(byte[] buffer, int srcX, int srcY, int width, int height, int lineLen, int dstX, int dstY, int dstWidth, int dstHeight);

    /**
     * Draws bitmap data.
     */
    public abstract void drawBitmapEx(byte[] buffer, int srcX, int srcY, int width, int height, int lineLen, int dstX, int dstY, int dstWidth, int dstHeight, int clipWidth, int clipHeight, int flags);

    /**
     * Creates an empty surface and returns a reference.
     *
     * @param width the surface width
     * @param height the surface height
     * @param ref the reference to use if non-null
     * @return the reference
     */
    public abstract Object createSurface(int width, int height, Object ref);

    /**
     * Converts image data to an image reference.
     *
     * @param data the source data
     * @param off the offset
     * @param end the end of the data
     * @param width the image width
     * @param height the image height
     * @param depth the bits per pixel
     * @param ref the reference to use if non-null
     * @return the reference
     */
    public abstract Object createImage(byte[] data, int off, int end, int width, int height, int depth, Object ref);

    /**
     * Converts image data to a pixmap reference.
     *
     * @param buffer the bitmap data
     * @param off the offset
     * @param end the end of the data
     * @param width the pixmap width
     * @param height the pixmap height
     * @param rowWidth the pixels in a row of the data
     * @param pixelCount the pixels to decode
     * @param depth the bits per pixel
     * @param codec the bitmap codec
     * @param ref the reference to use if non-null
     * @return the reference
     */
    public abstract Object createPixmap(byte[] buffer, int off, int end, int width, int height, int rowWidth, int pixelCount, int depth, int codec, Object ref);

    /**
     * Frees an image reference.
     *
     * @param ref the image reference
     */
    public abstract void freeImage(Object ref);

    /**
     * Creates a glyph reference.
     *
     * @param x the x offset
     * @param y the y offset
     * @param width the width
     * @param height the height
     * @param data the glyph data
     * @param off the offset in the data
     * @param len the data length
     * @param font the glyph set
     * @return the reference
     */
    public abstract Object createGlyph(int x, int y, int width, int height, byte[] data, int off, int len, Glyph font);

    /**
     * Draws glyphs.
     *
     * @param font the glyph set
     * @param x the target x offset
     * @param y the target y offset
     * @param width the target width
     * @param height the target height
     * @param fg the foreground color
     * @param bg the background color
     * @param offX the x offset
     * @param offY the y offset
     * @param glyphs the glyph rectangles
     * @param len the number of rectangles
     */
    public abstract void drawGlyphs(Glyph font, int x, int y, int width, int height, int fg, int bg, int offX, int offY, GlyphRect[] glyphs, int len);

    /**
     * Frees a glyph reference.
     *
     * @param ref the reference
     */
    public abstract void freeGlyph(Object ref);

    /**
     * Sets the cursor position.
     *
     * @param x the x offset
     * @param y the y offset
     */
    public abstract void setCursorPos(int x, int y);

    /**
     * Plays a sound the server asked for (the drivers beep).
     *
     * @param x the duration in milliseconds
     * @param y the frequency in hertz
     */
    public abstract void setOffset(int x, int y);

    /**
     * Ends a batch of updates.
     */
    public abstract void endBatch();

    /**
     * Creates a bitmap reference.
     *
     * @param x the x offset
     * @param y the y offset
     * @param width the width
     * @param height the height
     * @param bpp the bits per pixel
     * @param format the source format
     * @param lineLen the line length
     * @param buffer the image data
     * @param off the offset in the buffer
     * @param ref the reference to use if non-null
     * @param flag the format flag
     * @return the reference
     */
    public abstract Object putBitmapEx(int x, int y, int width, int height, int bpp, int format, int lineLen, byte[] buffer, int off, Object ref, boolean flag);

    /**
     * Frees a bitmap reference.
     *
     * @param ref the reference
     */
    public abstract void freeBitmap(Object ref);

    /**
     * Selects a bitmap reference.
     *
     * @param ref the reference
     */
    public abstract void selectBitmap(Object ref);

    /**
     * Flushes cached data.
     */
    public abstract void flushCache();

    /**
     * Copies a screen area (inclusive bounds) into the save buffer, its rows one after the other.
     */
    public abstract void drawArea(int offset, int left, int top, int right, int bottom);

    /**
     * Copies a screen area (inclusive bounds) back from the save buffer.
     */
    public abstract void fillArea(int offset, int left, int top, int right, int bottom);

    // -------------------------------------------------------------
    //  Advanced drawing
    // -------------------------------------------------------------

    /**
     * Creates a polygon reference.
     *
     * @return the reference
     */
    public abstract Object createPolygon(int x, int y, int width, int height, int mode, byte[] data, int off, boolean flag, int[] first, Object ref, int[] second);

    /**
     * Combines two patterns.
     *
     * @return the reference
     */
    public abstract Object combinePatterns(Bitmap first, int[] firstData, Bitmap second, int[] secondData);

    /**
     * Releases a pattern.
     *
     * @param pattern the pattern
     */
    public abstract void releasePattern(Bitmap pattern);

    /**
     * Fills a rectangle with a pattern.
     */
    public abstract void fillPattern(int x, int y, int width, int height, int rop, Bitmap pattern, int originX, int originY);

    /**
     * Draws a cached bitmap.
     */
    public abstract void drawRaster(int x, int y, int width, int height, int rop, CacheEntry bitmap, int srcX, int srcY);

    /**
     * Draws a cached bitmap combined with a pattern.
     */
    public abstract void drawRasterPattern(int x, int y, int width, int height, int rop, CacheEntry bitmap, int srcX, int srcY, Bitmap pattern, int originX, int originY);

    /**
     * Copies a screen area.
     */
    public abstract void copyArea(int x, int y, int width, int height, int rop, int srcX, int srcY);

    /**
     * Draws a single solid line.
     *
     * @param startX the start x offset
     * @param startY the start y offset
     * @param endX the end x offset
     * @param endY the end y offset
     * @param color the pen color
     * @param rop the ROP code
     */
    public abstract void drawSolidLine(int startX, int startY, int endX, int endY, int color, int rop);

    /**
     * Draws a single line; only mode 1, style 0 and widths up to 1 are
     * supported, other values produce a warning.
     *
     * @param startX the start x offset
     * @param startY the start y offset
     * @param endX the end x offset
     * @param endY the end y offset
     * @param mode the mode
     * @param bgColor the background color
     * @param rop the ROP code
     * @param style the line style
     * @param color the pen color
     * @param lineWidth the line width
     */
    public final void drawLine(int startX, int startY, int endX, int endY,
            int mode, int bgColor, int rop, int style, int color, int lineWidth) {
        // Unsupported parameters only produce a warning; a solid line is drawn anyway.
        if (mode != 1 || style != 0 || lineWidth > 1) {
            warn("ca_rdpui.draw_line(): Mode not supported");
        }
        drawSolidLine(startX, startY, endX, endY, color, rop);
    }

    /**
     * Draws a shape.
     */
    public abstract void drawShape(int left, int top, int right, int bottom, int color, int rop);

    /**
     * Fills a shape.
     */
    public abstract void fillShape(int left, int top, int right, int bottom, int color, int rop);

    /**
     * Draws a rectangle with a pattern.
     */
    public abstract void drawPatternRect(int x, int y, int width, int height, int rop, Bitmap pattern, int originX, int originY);

    /**
     * Fills a polygon given by deltas.
     */
    public abstract void fillPolygon(int startX, int startY, Span[] deltas, int count, int color, int rop, int mode);

    /**
     * Fills a polygon given by deltas with a pattern.
     */
    public abstract void fillPolygonPattern(int startX, int startY, Span[] deltas, int count, int rop, int mode, Bitmap pattern, int originX, int originY);

    /**
     * Draws connected line segments given by deltas.
     *
     * @param startX the first x offset
     * @param startY the first y offset
     * @param deltas the segment deltas
     * @param count the number of segments
     * @param color the pen color
     * @param rop the ROP code
     */
    public void drawLines(int startX, int startY, Span[] deltas, int count, int color, int rop) {
        for (int i = 0; i < count; i++) {
            Span delta = deltas[i];
            // Deltas are relative to the previous point, so each segment starts where the last one
            // ended.
            int x = startX + delta.start;
            int y = startY + delta.end;
            drawSolidLine(startX, startY, x, y, color, rop);
            startX = x;
            startY = y;
        }
    }

    /**
     * Fills a list of glyph rectangles.
     *
     * @param rects the rectangles
     * @param count the number of rectangles
     * @param opcode the fill value
     */
    public void drawGlyphList(GlyphRect[] rects, int count, int opcode) {
        for (int i = 0; i < count; i++) {
            GlyphRect run = rects[i];
            fillRectBlend(run.x, run.y, run.w, run.h, opcode, true);
        }
    }

    /**
     * Draws glyphs using precomputed positions.
     *
     * @param x the base x offset
     * @param y the base y offset
     * @param width the width
     * @param height the height
     * @param posBuf the positions (x/y pairs)
     * @param color the text color
     * @param glyphs the glyphs to draw
     * @param len the number of glyphs
     * @param mask the drawing flag
     */
    public void drawGlyphsPositioned(int x, int y, int width, int height, int[] posBuf, int color, BitmapCacheSlot[] glyphs, int len, boolean mask) {
        int j = 0;
        for (int i = 0; i < len; i++) {
            // posBuf holds x,y pairs, so it must contain at least 2*len values.
            drawGlyphRun(x, y, width, height, posBuf[j++], posBuf[j++], color, glyphs[i], mask);
        }
    }

    /**
     * Finds a key within a table of keys.
     *
     * @param key the key
     * @param keys the table
     * @return the found key number; this implementation returns -1
     */
    public int lookupKeyIndex(byte[] key, byte[][] keys) {
        // The base class never finds a key; subclasses may override this.
        return -1;
    }

}
