package hob.rdp;

import java.util.Arrays;
import java.io.IOException;

/**
 * Decodes drawing orders (MS-RDPBCGR 2.2.2.2.1) and hands them to a display driver. The primary
 * orders keep their fields from one order to the next; the secondary orders fill the bitmap and
 * glyph caches the primary orders draw from. Colours go to the display in the format of the
 * session's colour depth: a palette index, a 15 or 16 bit colour, or 0xRRGGBB.
 * <p>
 * Handled: destination, pattern and screen blits, memory blit (from the bitmap caches and the
 * offscreen bitmaps) with and without a brush, line, polyline, polygon and ellipse (solid or with
 * a brush), opaque and multiple opaque rectangles, save bitmap, glyph index, draw nine grid;
 * cache bitmap (revisions 1 to 3), cache colour table, cache glyph, cache brush; the alternate
 * secondary orders switch surface, create offscreen bitmap, create nine grid bitmap and frame
 * marker. {@link #ORDER_SUPPORT} lists the primary orders for the order capability set.
 * <p>
 * The bitmaps are kept in the display's own form by an {@link EntryCache} for each bitmap cache,
 * a {@link DiskCache} with a persistent cache; the glyphs by a {@link BitmapCacheSlotTable} for
 * each glyph cache.
 */
final class OrderDecoder {

	/** Primary order types. */
	static final int DSTBLT = 0x00, PATBLT = 0x01, SCRBLT = 0x02, DRAWNINEGRID = 0x07, LINETO = 0x09,
			OPAQUERECT = 0x0A, SAVEBITMAP = 0x0B, MEMBLT = 0x0D, MEM3BLT = 0x0E, MULTIOPAQUERECT = 0x12,
			POLYGON_SC = 0x14, POLYGON_CB = 0x15, POLYLINE = 0x16, ELLIPSE_SC = 0x19, ELLIPSE_CB = 0x1A,
			GLYPHINDEX = 0x1B;

	/** The indexes of the order support array of the orders handled here (draw nine grid apart). */
	static final int[] ORDER_SUPPORT = {0, 1, 2, 3, 4, 8, 10, 11, 13, 18, 20, 21, 22, 25, 26, 27};

	/** The index of draw nine grid in the order support array. */
	static final int NINEGRID_SUPPORT = 7;

	/** Pixels of the save bitmap (desktopSaveSize of the order capability set). */
	static final int DESKTOP_SAVE_SIZE = 480 * 480;

	/** Entries of the brush, colour table, offscreen bitmap and nine grid caches. */
	static final int BRUSH_ENTRIES = 64, COLOR_TABLE_ENTRIES = 6, OFFSCREEN_ENTRIES = 100, NINEGRID_ENTRIES = 256;

	/** The codec id the client gives NSCodec in its bitmap codecs capability set, the surfaces' codec 1. */
	static final int NSCODEC = 1;

	/** The hatched brushes HS_HORIZONTAL to HS_DIAGCROSS, rows bottom-up, 0 bits in the foreground colour. */
	private static final byte[][] HATCHES = {
			{-1, -1, -1, -1, -1, -1, -1, 0}, {-9, -9, -9, -9, -9, -9, -9, -9},
			{-2, -3, -5, -9, -17, -33, -65, 127}, {127, -65, -33, -17, -9, -5, -3, -2},
			{-9, -9, -9, 0, -9, -9, -9, -9}, {126, -67, -37, -25, -25, -37, -67, 126}};

	/** The largest cell of each bitmap cache, in pixels. */
	static final int[] BITMAP_CACHE_CELL = {256, 1024, 4096, 16384, 65536};

	/** Entries of the ten glyph caches and their largest cell, in bytes. */
	static final int[] GLYPH_CACHE_ENTRIES = {254, 254, 254, 254, 254, 254, 254, 254, 254, 64},
			GLYPH_CACHE_CELL = {4, 4, 8, 8, 16, 32, 64, 128, 256, 2048};

	/**
	 * Control flags in the first byte of each order.
	 */
	private static final int STANDARD = 0x01, SECONDARY = 0x02, BOUNDS = 0x04, TYPE_CHANGE = 0x08,
			DELTA_COORDINATES = 0x10, ZERO_BOUNDS_DELTAS = 0x20, ZERO_FIELD_BYTE_BIT0 = 0x40,
			ZERO_FIELD_BYTE_BIT1 = 0x80;

	/**
	 * Until the first type change the primary order type is PATBLT.
	 */
	private int orderType = PATBLT;
	private int bpp;
	private int boundLeft, boundTop, boundRight, boundBottom;

	// fields of the primary orders, named as in the specification
	private int left, top, width, height, rop, srcX, srcY;
	private int backColor, foreColor, brushOrgX, brushOrgY, brushStyle;
	private byte[] brushData = new byte[8];
	// the fields above as each order type left them: a field not present is that of the last order of its type
	private final int[][] kept = new int[256][16];
	private final byte[][] keptBrush = new byte[256][8];
	private int cacheId, cacheIndex;
	private int startX, startY, endX, endY, penColor, rop2;
	private int red, green, blue, rectCount;
	/**
	 * At most 45 rectangles are kept; readDeltaRects skips any more.
	 */
	private final Rect[] rects = new Rect[45];
	private int lineRop, linePenColor, lineStartX, lineStartY, pointCount;
	/**
	 * At most 32 points are kept; readDeltaPoints skips any more by the field's length.
	 */
	private final Span[] points = new Span[32];
	private int glyphCacheId, flAccel, charInc, opRedundant, textColor, opaqueColor;
	private Bitmap textPattern;
	// the glyphs of a run drawn in one colour, and their positions (x and y)
	private BitmapCacheSlot[] runGlyphs = new BitmapCacheSlot[64];
	/**
	 * Two ints per glyph, so always twice the length of runGlyphs.
	 */
	private int[] runPositions = new int[128];
	private int runLength;
	private int bkLeft, bkTop, bkRight, bkBottom, opLeft, opTop, opRight, opBottom, glyphX, glyphY;
	private byte[] glyphData = new byte[0];

	private EntryCache[] bitmaps = new EntryCache[0];
	/** The bitmap of each cache that is on the waiting list (cache index 0x7FFF). */
	private EntryCache waiting;
	private final BitmapCacheSlotTable[] glyphs = new BitmapCacheSlotTable[10];
	private final int[][] glyphOrigins = new int[10][];
	private final byte[][] fragments = new byte[256][];
	private int mem3CacheId, mem3CacheIndex, savePosition, saveOperation, fillMode, ninegridId;
	private final Span[][] polygonPoints = new Span[2][32];
	private final int[] polygonCount = new int[2];
	private final FramePool brushes = new FramePool(BRUSH_ENTRIES);
	private final Object[] colorTables = new Object[COLOR_TABLE_ENTRIES];
	private final CacheEntry[] offscreen = new CacheEntry[OFFSCREEN_ENTRIES];
	private final Glyph[] ninegrids = new Glyph[NINEGRID_ENTRIES];
	private Object selectedTable;
	private DisplayDriver saveDisplay;
	private int streamBpp, streamWidth, streamHeight, streamFlags, streamLength;
	private byte[] streamData = new byte[0];
	private DisplayDriver display;
	/** The colour depth of the bitmaps in the caches. */
	private int depth;
	/** The files of the persistent cache, one for each bitmap cache, or null. */
	private ChannelStream[] files;
	/** The keys to offer of each bitmap cache, 8 bytes each, until they are sent; or null. */
	byte[][] persistentKeys;

	OrderDecoder() {
		for (int i = 0; i < rects.length; i++)
			rects[i] = new Rect();
		for (int i = 0; i < points.length; i++)
			points[i] = new Span();
		for (int i = 0; i < 64; i++)
			polygonPoints[i / 32][i % 32] = new Span();
	}

	/**
	 * Decodes count orders from r and draws them on d.
	 *
	 * @param bpp the colour depth of the session
	 * @throws PacketException for an order that cannot be decoded; the rest of the update is lost
	 */
	void decode(PacketBuffer r, int count, DisplayDriver d, int bpp) throws PacketException {
		this.bpp = bpp;
		try {
			for (int i = 0; i < count; i++) {
				// The order's start, used as the error position of an alternate secondary order.
				int start = r.getPosition();
				int flags = r.readUnsignedByte();
				// A clear STANDARD bit marks an alternate secondary order, with its type in the
				// upper six bits.
				if ((flags & STANDARD) == 0)
					alternateSecondary(r, flags >> 2, d, start);
				else if ((flags & SECONDARY) != 0)
					secondary(r, d, bpp);
				else
					primary(r, flags, d, bpp);
			}
		} finally {
			// Synced even when an order fails, so what was drawn before it is shown.
			d.sync();
		}
	}

	/**
	 * How many field flag bytes each order type carries.
	 */
	private static int fieldBytes(int type) {
		switch (type) {
		case PATBLT:
		case LINETO:
		case MEMBLT:
		case MULTIOPAQUERECT:
		case POLYGON_CB:
		case ELLIPSE_CB:
			return 2;
		case MEM3BLT:
		case GLYPHINDEX:
			return 3;
		default:
			return 1;
		}
	}

	private void primary(PacketBuffer r, int flags, DisplayDriver d, int bpp) throws PacketException {
		if ((flags & TYPE_CHANGE) != 0)
			orderType = r.readUnsignedByte();
		int n = fieldBytes(orderType);
		// Each zero field byte bit drops high flag bytes. GLYPHINDEX (3 bytes) reads 1 with bit 1
		// alone and none with both bits. A one-byte type with bit 1 reads none.
		if ((flags & ZERO_FIELD_BYTE_BIT0) != 0)
			n--;
		if ((flags & ZERO_FIELD_BYTE_BIT1) != 0)
			n = n > 1 ? n - 2 : 0;
		int fields = 0;
		for (int i = 0; i < n; i++)
			fields |= r.readUnsignedByte() << (8 * i);
		// Without ZERO_BOUNDS_DELTAS the bounds are read; with it the last bounds apply again. The
		// display is synced before its clip changes.
		if ((flags & BOUNDS) != 0) {
			if ((flags & ZERO_BOUNDS_DELTAS) == 0)
				readBounds(r);
			d.sync();
			d.setClipBounds(boundLeft, boundTop, boundRight, boundBottom);
		} else {
			d.sync();
		}
		boolean delta = (flags & DELTA_COORDINATES) != 0;
		// The first exchange loads the fields this type left last time. The second stores them
		// back and restores the others. A field not sent thus keeps the value of the last order of
		// the same type.
		exchange(orderType);
		switch (orderType) {
		case DSTBLT:
			readRect(r, fields, delta);
			// The flags after the four rectangle bits start at 0x10.
			if ((fields & 0x10) != 0)
				rop = r.readUnsignedByte();
			d.drawRasterSimple(left, top, width, height, rop);
			break;
		case PATBLT:
			readRect(r, fields, delta);
			if ((fields & 0x10) != 0)
				rop = r.readUnsignedByte();
			if ((fields & 0x20) != 0)
				backColor = readColor(r);
			if ((fields & 0x40) != 0)
				foreColor = readColor(r);
			readBrush(r, fields >> 7);
			patBlt(d, bpp);
			break;
		case SCRBLT:
			readRect(r, fields, delta);
			if ((fields & 0x10) != 0)
				rop = r.readUnsignedByte();
			if ((fields & 0x20) != 0)
				srcX = coord(r, srcX, delta);
			if ((fields & 0x40) != 0)
				srcY = coord(r, srcY, delta);
			d.copyArea(left, top, width, height, rop, srcX, srcY);
			break;
		case MEMBLT:
			// The 16-bit cache id has the cache in its low byte and the colour table in its high
			// byte (see cached).
			if ((fields & 0x01) != 0)
				cacheId = r.readUInt16LE();
			// Bit 0 was the cache id, so the rectangle bits start at bit 1.
			readRect(r, fields >> 1, delta);
			if ((fields & 0x20) != 0)
				rop = r.readUnsignedByte();
			if ((fields & 0x40) != 0)
				srcX = coord(r, srcX, delta);
			if ((fields & 0x80) != 0)
				srcY = coord(r, srcY, delta);
			if ((fields & 0x100) != 0)
				cacheIndex = r.readUInt16LE();
			// With no bitmap in that cache entry the order draws nothing.
			CacheEntry e = cached(d, cacheId, cacheIndex);
			if (e != null)
				d.drawRaster(left, top, width, height, rop, e, srcX, srcY);
			break;
		case MEM3BLT:
			if ((fields & 0x01) != 0)
				mem3CacheId = r.readUInt16LE();
			readRect(r, fields >> 1, delta);
			if ((fields & 0x20) != 0)
				rop = r.readUnsignedByte();
			if ((fields & 0x40) != 0)
				srcX = coord(r, srcX, delta);
			if ((fields & 0x80) != 0)
				srcY = coord(r, srcY, delta);
			if ((fields & 0x100) != 0)
				backColor = readColor(r);
			if ((fields & 0x200) != 0)
				foreColor = readColor(r);
			// The five brush bits are 0x400 to 0x4000; the cache index is 0x8000.
			readBrush(r, fields >> 10);
			if ((fields & 0x8000) != 0)
				mem3CacheIndex = r.readUInt16LE();
			e = cached(d, mem3CacheId, mem3CacheIndex);
			Bitmap pattern = pattern(d);
			if (e != null && pattern != null)
				d.drawRasterPattern(left, top, width, height, rop, e, srcX, srcY, pattern, brushOrgX, brushOrgY);
			// release leaves a cached brush and null alone.
			release(d, pattern);
			break;
		case SAVEBITMAP:
			if ((fields & 0x01) != 0)
				savePosition = r.readInt32LE();
			readRect(r, fields >> 1, delta);
			if ((fields & 0x20) != 0)
				saveOperation = r.readUnsignedByte();
			// the rectangle's right and bottom (inclusive) stand in width and height
			if (savePosition < 0 || width < left || height < top
					|| savePosition + (long) (width - left + 1) * (height - top + 1) > DESKTOP_SAVE_SIZE)
				break;
			// Only a rectangle that fits the save bitmap gets here. At position 0, left and top 0
			// with right and bottom 9 take 100 of the 230400 pixels; the long product cannot
			// overflow. A new display is given the save size once, before its first use.
			if (saveDisplay != d) {
				d.setCursor(DESKTOP_SAVE_SIZE);
				saveDisplay = d;
			}
			// Operation 0 goes to drawArea, any other to fillArea.
			if (saveOperation == 0)
				d.drawArea(savePosition, left, top, width, height);
			else
				d.fillArea(savePosition, left, top, width, height);
			break;
		case POLYGON_SC:
		case POLYGON_CB:
			// From bit 0x10 on, the two polygon orders number their fields differently. The
			// brushed one has back colour, fore colour and five brush bits, then the point count
			// at 0x800 and the points at 0x1000.
			boolean cb = orderType == POLYGON_CB;
			if ((fields & 0x01) != 0)
				left = coord(r, left, delta);
			if ((fields & 0x02) != 0)
				top = coord(r, top, delta);
			if ((fields & 0x04) != 0)
				rop = r.readUnsignedByte();
			if ((fields & 0x08) != 0)
				fillMode = r.readUnsignedByte();
			if (cb && (fields & 0x10) != 0)
				backColor = readColor(r);
			if ((fields & (cb ? 0x20 : 0x10)) != 0)
				foreColor = readColor(r);
			if (cb)
				readBrush(r, fields >> 6);
			// POLYGON_SC and POLYGON_CB are consecutive type values, giving 0 and 1.
			int k = orderType - POLYGON_SC;
			if ((fields & (cb ? 0x800 : 0x20)) != 0)
				polygonCount[k] = r.readUnsignedByte();
			// Points beyond 32 are not drawn; readDeltaPoints skips their bytes.
			int count = Math.min(polygonCount[k], polygonPoints[k].length);
			if ((fields & (cb ? 0x1000 : 0x40)) != 0)
				readDeltaPoints(r, count, polygonPoints[k]);
			// A brushed polygon without a pattern draws nothing. ROP2 codes 1 to 16 go to the
			// display as 0 to 15.
			pattern = cb ? pattern(d) : null;
			// bit 0x80 of a brushed polygon's rop is its background mode (transparent)
			if (pattern != null)
				d.fillPolygonPattern(left, top, polygonPoints[k], count, (rop & 0x1F) - 1, fillMode, pattern, brushOrgX, brushOrgY);
			else if (!cb)
				d.fillPolygon(left, top, polygonPoints[k], count, foreColor, rop - 1, fillMode);
			release(d, pattern);
			break;
		case ELLIPSE_SC:
		case ELLIPSE_CB:
			// the rectangle's right and bottom (inclusive) stand in width and height
			readRect(r, fields, delta);
			if ((fields & 0x10) != 0)
				rop = r.readUnsignedByte();
			if ((fields & 0x20) != 0)
				fillMode = r.readUnsignedByte();
			if (orderType == ELLIPSE_SC) {
				if ((fields & 0x40) != 0)
					foreColor = readColor(r);
				// Fill mode 0 draws the outline; any other fills.
				if (fillMode == 0)
					d.drawShape(left, top, width, height, foreColor, rop - 1);
				else
					d.fillShape(left, top, width, height, foreColor, rop - 1);
				break;
			}
			if ((fields & 0x40) != 0)
				backColor = readColor(r);
			if ((fields & 0x80) != 0)
				foreColor = readColor(r);
			readBrush(r, fields >> 8);
			pattern = pattern(d);
			if (pattern != null)
				d.drawPatternRect(left, top, width, height, rop - 1, pattern, brushOrgX, brushOrgY);
			release(d, pattern);
			break;
		case DRAWNINEGRID:
			// the source rectangle's right and bottom (exclusive) stand in width and height; the
			// bounds are the destination, their nine slices drawn by the display
			readRect(r, fields, delta);
			if ((fields & 0x10) != 0)
				ninegridId = r.readUInt16LE();
			// An id without a nine grid bitmap draws nothing. width - 1 and height - 1 turn the
			// exclusive right and bottom into inclusive ones.
			Glyph g = ninegridId < ninegrids.length ? ninegrids[ninegridId] : null;
			if (g != null)
				d.drawGlyphs(g, left, top, width - 1, height - 1, boundLeft, boundTop, boundRight, boundBottom,
						new GlyphRect[] {new GlyphRect(boundLeft, boundTop, boundRight - boundLeft + 1,
								boundBottom - boundTop + 1)}, 1);
			break;
		case LINETO:
			// The back mode, not used.
			if ((fields & 0x01) != 0)
				r.skip(2);
			if ((fields & 0x02) != 0)
				startX = coord(r, startX, delta);
			if ((fields & 0x04) != 0)
				startY = coord(r, startY, delta);
			if ((fields & 0x08) != 0)
				endX = coord(r, endX, delta);
			if ((fields & 0x10) != 0)
				endY = coord(r, endY, delta);
			// The back colour, read past.
			if ((fields & 0x20) != 0)
				readColor(r);
			if ((fields & 0x40) != 0)
				rop2 = r.readUnsignedByte();
			// Pen style and pen width are read past; the line is drawn solid.
			if ((fields & 0x80) != 0)
				r.skip(1);
			if ((fields & 0x100) != 0)
				r.skip(1);
			if ((fields & 0x200) != 0)
				penColor = readColor(r);
			d.drawSolidLine(startX, startY, endX, endY, penColor, rop2 - 1);
			break;
		case OPAQUERECT:
			readRect(r, fields, delta);
			// The three bytes of TS_COLOR, combined by color for the session's depth.
			if ((fields & 0x10) != 0)
				red = r.readUnsignedByte();
			if ((fields & 0x20) != 0)
				green = r.readUnsignedByte();
			if ((fields & 0x40) != 0)
				blue = r.readUnsignedByte();
			d.fillRectBlend(left, top, width, height, color(red, green, blue), true);
			break;
		case MULTIOPAQUERECT:
			readRect(r, fields, delta);
			if ((fields & 0x10) != 0)
				red = r.readUnsignedByte();
			if ((fields & 0x20) != 0)
				green = r.readUnsignedByte();
			if ((fields & 0x40) != 0)
				blue = r.readUnsignedByte();
			if ((fields & 0x80) != 0)
				rectCount = r.readUnsignedByte();
			if ((fields & 0x100) != 0)
				readDeltaRects(r);
			int color = color(red, green, blue);
			// q.right and q.bottom hold width and height here, as readDeltaRects keeps them.
			for (int i = 0; i < rectCount && i < rects.length; i++) {
				Rect q = rects[i];
				d.fillRectBlend(q.left, q.top, q.right, q.bottom, color, true);
			}
			break;
		case POLYLINE:
			if ((fields & 0x01) != 0)
				lineStartX = coord(r, lineStartX, delta);
			if ((fields & 0x02) != 0)
				lineStartY = coord(r, lineStartY, delta);
			if ((fields & 0x04) != 0)
				lineRop = r.readUnsignedByte();
			// The brush cache entry, not used.
			if ((fields & 0x08) != 0)
				r.skip(2);
			if ((fields & 0x10) != 0)
				linePenColor = readColor(r);
			if ((fields & 0x20) != 0)
				pointCount = r.readUnsignedByte();
			if ((fields & 0x40) != 0)
				readDeltaPoints(r, Math.min(pointCount, points.length), points);
			d.drawLines(lineStartX, lineStartY, points, Math.min(pointCount, points.length), linePenColor, lineRop - 1);
			break;
		case GLYPHINDEX:
			if ((fields & 0x01) != 0)
				glyphCacheId = r.readUnsignedByte();
			if ((fields & 0x02) != 0)
				flAccel = r.readUnsignedByte();
			if ((fields & 0x04) != 0)
				charInc = r.readUnsignedByte();
			if ((fields & 0x08) != 0)
				opRedundant = r.readUnsignedByte();
			if ((fields & 0x10) != 0)
				textColor = readColor(r);
			if ((fields & 0x20) != 0)
				opaqueColor = readColor(r);
			if ((fields & 0x40) != 0)
				bkLeft = r.readInt16LE();
			if ((fields & 0x80) != 0)
				bkTop = r.readInt16LE();
			if ((fields & 0x100) != 0)
				bkRight = r.readInt16LE();
			if ((fields & 0x200) != 0)
				bkBottom = r.readInt16LE();
			if ((fields & 0x400) != 0)
				opLeft = r.readInt16LE();
			if ((fields & 0x800) != 0)
				opTop = r.readInt16LE();
			if ((fields & 0x1000) != 0)
				opRight = r.readInt16LE();
			if ((fields & 0x2000) != 0)
				opBottom = r.readInt16LE();
			// The brush fields are bits 0x4000 to 0x40000.
			readBrush(r, fields >> 14);
			if ((fields & 0x80000) != 0)
				glyphX = r.readInt16LE();
			if ((fields & 0x100000) != 0)
				glyphY = r.readInt16LE();
			if ((fields & 0x200000) != 0) {
				// A single length byte, so at most 255 bytes of glyph data.
				glyphData = new byte[r.readUnsignedByte()];
				r.readBytes(glyphData, 0, glyphData.length);
			}
			glyphIndex(d);
			break;
		default:
			throw new PacketException("primary order " + orderType + " not supported", r, r.getPosition());
		}
		exchange(orderType);
	}

	/** Exchanges the fields the order types share with those type t kept. */
	private void exchange(int t) {
		int[] k = kept[t];
		kept[t] = new int[] {left, top, width, height, rop, srcX, srcY, backColor, foreColor, brushOrgX, brushOrgY,
				brushStyle, red, green, blue, fillMode};
		left = k[0];
		top = k[1];
		width = k[2];
		height = k[3];
		rop = k[4];
		srcX = k[5];
		srcY = k[6];
		backColor = k[7];
		foreColor = k[8];
		brushOrgX = k[9];
		brushOrgY = k[10];
		brushStyle = k[11];
		red = k[12];
		green = k[13];
		blue = k[14];
		fillMode = k[15];
		byte[] b = brushData;
		brushData = keptBrush[t];
		keptBrush[t] = b;
	}

	private void readBounds(PacketBuffer r) {
		// Bits 0x01 to 0x08 give left, top, right and bottom as 16-bit values. Bits 0x10 to 0x80
		// give them as signed byte deltas. A side with neither bit stays as it was.
		int f = r.readUnsignedByte();
		if ((f & 0x01) != 0)
			boundLeft = r.readInt16LE();
		else if ((f & 0x10) != 0)
			boundLeft += r.readByte();
		if ((f & 0x02) != 0)
			boundTop = r.readInt16LE();
		else if ((f & 0x20) != 0)
			boundTop += r.readByte();
		if ((f & 0x04) != 0)
			boundRight = r.readInt16LE();
		else if ((f & 0x40) != 0)
			boundRight += r.readByte();
		if ((f & 0x08) != 0)
			boundBottom = r.readInt16LE();
		else if ((f & 0x80) != 0)
			boundBottom += r.readByte();
	}

	private static int coord(PacketBuffer r, int old, boolean delta) {
		// A delta is a signed byte: old 100 and byte 0xF6 give 90.
		return delta ? old + r.readByte() : r.readInt16LE();
	}

	/** Reads the rectangle of the first four fields (bits 0 to 3 of fields). */
	private void readRect(PacketBuffer r, int fields, boolean delta) {
		if ((fields & 0x01) != 0)
			left = coord(r, left, delta);
		if ((fields & 0x02) != 0)
			top = coord(r, top, delta);
		if ((fields & 0x04) != 0)
			width = coord(r, width, delta);
		if ((fields & 0x08) != 0)
			height = coord(r, height, delta);
	}

	/** A colour of three bytes (TS_COLOR). */
	private int readColor(PacketBuffer r) {
		int b0 = r.readUnsignedByte();
		int b1 = r.readUnsignedByte();
		return color(b0, b1, r.readUnsignedByte());
	}

	/**
	 * The colour of the three bytes of TS_COLOR: red, green and blue at 24 and 32 bits per pixel,
	 * else the colour value, lowest byte first.
	 */
	private int color(int b0, int b1, int b2) {
		// At 24 bits the bytes 0x11 0x22 0x33 give 0x112233; at 16 bits 0x1F 0x00 0x00 give
		// 0x001F.
		return bpp >= 24 ? b0 << 16 | b1 << 8 | b2 : b0 | b1 << 8 | b2 << 16;
	}

	/** Reads the five brush fields, their flags in the low bits of fields. */
	private void readBrush(PacketBuffer r, int fields) {
		if ((fields & 0x01) != 0)
			brushOrgX = r.readUnsignedByte();
		if ((fields & 0x02) != 0)
			brushOrgY = r.readUnsignedByte();
		if ((fields & 0x04) != 0)
			brushStyle = r.readUnsignedByte();
		// The first brush byte doubles as the hatch style or the brush cache index.
		if ((fields & 0x08) != 0)
			brushData[0] = r.readByte();
		if ((fields & 0x10) != 0)
			r.readBytes(brushData, 1, 7);
	}

	/** Pattern blit: a solid PATCOPY fills, other brushes go through their pattern. */
	private void patBlt(DisplayDriver d, int bpp) {
		// A solid brush with PATCOPY (0xF0) is a plain fill and needs no pattern.
		if (brushStyle == 0 && rop == 0xF0) {
			d.fillRectBlend(left, top, width, height, foreColor, true);
			return;
		}
		Bitmap pattern = pattern(d);
		if (pattern != null)
			d.fillPattern(left, top, width, height, rop, pattern, brushOrgX, brushOrgY);
		release(d, pattern);
	}

	/**
	 * The brush of the brush fields as a pattern of the display: a solid brush in the foreground
	 * colour; a hatched, pattern or cached 1 bit brush coloured by the display (0 bits foreground,
	 * 1 bits background; rows bottom-up); a cached colour brush as it is. Null for none (BS_NULL,
	 * an empty cache entry).
	 */
	private Bitmap pattern(DisplayDriver d) {
		Bitmap mono;
		// With bit 0x80 of the style, brushData[0] indexes the brush cache. A colour brush found
		// there is returned as kept.
		if ((brushStyle & 0x80) != 0) {
			mono = brushes.frames[(brushData[0] & 0xFF) % BRUSH_ENTRIES];
			if (mono == null || mono.bitsPerPixel != 1)
				return mono;
		} else if (brushStyle == 2 || brushStyle == 3) {
			// Style 2 is a hatch, style 3 a pattern of the 8 brush bytes.
			mono = new Bitmap();
			mono.width = mono.height = 8;
			mono.bitsPerPixel = 1;
			mono.data = brushStyle == 3 ? brushData.clone() : HATCHES[(brushData[0] & 0xFF) % HATCHES.length];
		} else if (brushStyle == 0) {
			// A solid brush becomes an 8 by 8 image of the fore colour at the session's depth.
			int bytes = (bpp + 7) / 8;
			byte[] raw = new byte[8 * 8 * bytes];
			for (int i = 0; i < raw.length; i += bytes)
				for (int j = 0; j < bytes; j++)
					raw[i + j] = (byte) (foreColor >> 8 * j);
			Bitmap pattern = new Bitmap();
			pattern.width = 8;
			pattern.height = 8;
			pattern.bitsPerPixel = bpp;
			pattern.solid = true;
			pattern.solidColor = foreColor;
			pattern.data = d.createImage(raw, 0, raw.length, 8, 8, bpp, null);
			return pattern;
		} else {
			// Any other style gives no pattern.
			return null;
		}
		Bitmap pattern = new Bitmap();
		int[] info = new int[2];
		// The fore colour goes to 0 bits and the back colour to 1 bits. info reports whether the
		// result is a single colour, and which.
		pattern.data = d.combinePatterns(mono, new int[] {foreColor, backColor}, null, info);
		pattern.width = pattern.height = 8;
		pattern.bitsPerPixel = bpp;
		pattern.solid = info[0] == 1;
		pattern.solidColor = info[1];
		return pattern;
	}

	/** Releases a pattern made for one order (not one of the brush cache). */
	private void release(DisplayDriver d, Bitmap pattern) {
		// A pattern held by the brush cache outlives the order, so only one made for this order is
		// released.
		for (int i = 0; i < BRUSH_ENTRIES; i++)
			if (pattern == null || brushes.frames[i] == pattern)
				return;
		d.releasePattern(pattern);
	}

	/**
	 * The bitmap of a memory blit: an offscreen bitmap (cache 0xFF) or one of the bitmap caches;
	 * at 8 bits per pixel the colour table of the high byte of the cache id is selected.
	 */
	private CacheEntry cached(DisplayDriver d, int cacheId, int cacheIndex) {
		// Cache 0xFF is the offscreen bitmaps, indexed by cacheIndex.
		int id = cacheId & 0xFF;
		if (id == 0xFF)
			return cacheIndex < offscreen.length ? offscreen[cacheIndex] : null;
		Object table = colorTables[(cacheId >> 8) % COLOR_TABLE_ENTRIES];
		// The colour table is selected only when it changes. Replacing a table clears
		// selectedTable so that it is selected again.
		if (bpp == 8 && table != null && table != selectedTable)
			d.selectImage(selectedTable = table);
		return cachedBitmap(id, cacheIndex);
	}

	/** Delta-coded rectangles (TS_DELTA_RECTS), kept as left, top, width and height. */
	private void readDeltaRects(PacketBuffer r) {
		// The field's byte length, so the position ends past all rectangles, even those beyond the
		// 45 kept.
		int end = r.readUInt16LE();
		end += r.getPosition();
		int count = Math.min(rectCount, rects.length);
		// 4 zero bits per rectangle, two rectangles to a byte, high nibble first: 3 rectangles
		// take 2 bytes.
		int zeroBits = r.getPosition();
		r.skip((count + 1) / 2);
		int flags = 0;
		for (int i = 0; i < count; i++) {
			if ((i & 1) == 0)
				flags = r.getBuffer()[zeroBits + i / 2];
			Rect q = rects[i];
			Rect p = i > 0 ? rects[i - 1] : null;
			// Left and top are deltas from the previous rectangle. A missing width or height
			// repeats the previous one.
			q.left = (flags & 0x80) == 0 ? r.readCompactSignedExt() : 0;
			q.top = (flags & 0x40) == 0 ? r.readCompactSignedExt() : 0;
			q.right = (flags & 0x20) == 0 ? r.readCompactSignedExt() : p != null ? p.right : 0;
			q.bottom = (flags & 0x10) == 0 ? r.readCompactSignedExt() : p != null ? p.bottom : 0;
			if (p != null) {
				q.left += p.left;
				q.top += p.top;
			}
			flags <<= 4;
		}
		r.setPosition(end);
	}

	/** Delta-coded points (DELTA_PTS_FIELD) of the polyline and the polygons. */
	private static void readDeltaPoints(PacketBuffer r, int count, Span[] points) {
		int end = r.readUnsignedByte();
		end += r.getPosition();
		// 2 zero bits per point, four points to a byte: 5 points take 2 bytes. The points are kept
		// as the deltas read.
		int zeroBits = r.getPosition();
		r.skip((count + 3) / 4);
		int flags = 0;
		for (int i = 0; i < count; i++) {
			if ((i & 3) == 0)
				flags = r.getBuffer()[zeroBits + i / 4];
			points[i].start = (flags & 0x80) == 0 ? r.readCompactSignedExt() : 0;
			points[i].end = (flags & 0x40) == 0 ? r.readCompactSignedExt() : 0;
			flags <<= 2;
		}
		r.setPosition(end);
	}

	/**
	 * Draws the glyph index order: the opaque rectangle in its colour (ForeColor), then the glyphs
	 * of the fragment data with the brush (a solid one in the text colour, BackColor), clipped to
	 * the background rectangle. Fragments are kept (0xFF) and used again (0xFE).
	 */
	private void glyphIndex(DisplayDriver d) {
		// An opaque rectangle whose right lies beyond its left is filled. Otherwise, with
		// opRedundant, the background rectangle is filled. Rights and bottoms are inclusive, hence
		// the + 1.
		if (opRight > opLeft)
			d.fillRectBlend(opLeft, opTop, opRight - opLeft + 1, opBottom - opTop + 1, opaqueColor, true);
		else if (opRedundant != 0)
			d.fillRectBlend(bkLeft, bkTop, bkRight - bkLeft + 1, bkBottom - bkTop + 1, opaqueColor, true);
		// pattern colours 0 bits with foreColor, so the brush shows text colour on opaque colour.
		foreColor = textColor;
		backColor = opaqueColor;
		textPattern = brushStyle != 0 ? pattern(d) : null;
		runLength = 0;
		int[] pos = {glyphX, glyphY};
		byte[] data = glyphData;
		int begin = 0;
		for (int i = 0; i < data.length;) {
			int b = data[i] & 0xFF;
			// 0xFF adds a fragment: the bytes since the last fragment, at most as many as the size
			// byte, kept under the id byte.
			if (b == 0xFF) {
				if (i + 2 >= data.length)
					break;
				int size = data[i + 2] & 0xFF;
				byte[] fragment = new byte[Math.min(size, i - begin)];
				System.arraycopy(data, begin, fragment, 0, fragment.length);
				fragments[data[i + 1] & 0xFF] = fragment;
				i += 3;
				begin = i;
			} else if (b == 0xFE) {
				if (i + 1 >= data.length)
					break;
				byte[] fragment = fragments[data[i + 1] & 0xFF];
				i += 2;
				if (charInc == 0 && (flAccel & 0x20) == 0 && i < data.length) {
					int delta = data[i++] & 0xFF;
					// A delta byte of 0x80 announces a 16-bit delta: 80 2C 01 moves 300.
					if (delta == 0x80 && i + 1 < data.length) {
						delta = data[i] & 0xFF | (data[i + 1] & 0xFF) << 8;
						i += 2;
					}
					// Bit 0x04 of flAccel moves the position down instead of across.
					pos[(flAccel & 0x04) != 0 ? 1 : 0] += delta;
				}
				for (int j = 0; fragment != null && j < fragment.length;)
					j = drawGlyph(d, fragment, j, pos);
				begin = i;
			} else {
				i = drawGlyph(d, data, i, pos);
			}
		}
		if (runLength > 0)
			d.drawGlyphsPositioned(bkLeft, bkTop, bkRight, bkBottom, runPositions, textPattern != null
					? textPattern.solidColor : textColor, runGlyphs, runLength, true);
		release(d, textPattern);
	}

	/** Draws the glyph at data[i] (with its position delta) and returns the index after it. */
	private int drawGlyph(DisplayDriver d, byte[] data, int i, int[] pos) {
		int index = data[i++] & 0xFF;
		if (charInc == 0 && (flAccel & 0x20) == 0 && i < data.length) {
			int delta = data[i++] & 0xFF;
			if (delta == 0x80 && i + 1 < data.length) {
				delta = data[i] & 0xFF | (data[i + 1] & 0xFF) << 8;
				i += 2;
			}
			pos[(flAccel & 0x04) != 0 ? 1 : 0] += delta;
		}
		int cache = glyphCacheId < glyphs.length ? glyphCacheId : 0;
		BitmapCacheSlot g = index < GLYPH_CACHE_ENTRIES[cache] ? glyphs[cache].getSlot(index) : null;
		if (g != null && g.bitmap != null) {
			// The glyph's origin from its cache glyph order is added to the position.
			int x = pos[0] + glyphOrigins[cache][2 * index], y = pos[1] + glyphOrigins[cache][2 * index + 1];
			// With no brush or a solid one, glyphs are gathered into one run drawn at the end. Any
			// other brush fills each glyph at once.
			if (textPattern == null || textPattern.solid) {
				// Both arrays grow together; positions take two ints per glyph.
				if (runLength == runGlyphs.length) {
					runGlyphs = Arrays.copyOf(runGlyphs, 2 * runLength);
					runPositions = Arrays.copyOf(runPositions, 4 * runLength);
				}
				runGlyphs[runLength] = g;
				runPositions[2 * runLength] = x;
				runPositions[2 * runLength++ + 1] = y;
			} else {
				fillGlyph(d, g, x, y);
			}
			// With flAccel bit 0x20 the position advances by the glyph's width.
			if ((flAccel & 0x20) != 0)
				pos[0] += g.width;
		}
		// a fixed pitch font advances by its character increment
		if (charInc != 0)
			pos[(flAccel & 0x04) != 0 ? 1 : 0] += charInc;
		return i;
	}

	/** Fills the set pixels of a glyph, row by row in runs, with the text brush's pattern. */
	private void fillGlyph(DisplayDriver d, BitmapCacheSlot g, int x, int y) {
		byte[] bits = (byte[]) g.bitmap;
		for (int row = 0; row < g.height; row++) {
			// col runs up to width so that the last run of each row is drawn. Bits are one per
			// pixel, high bit first, with stride bytes per row.
			for (int col = 0, run = 0; col <= g.width; col++) {
				if (col < g.width && (bits[row * g.stride + col / 8] << (col & 7) & 0x80) != 0) {
					run++;
					continue;
				}
				// Each run is clipped to the background rectangle.
				int left = Math.max(x + col - run, bkLeft), right = Math.min(x + col - 1, bkRight);
				if (run > 0 && left <= right && y + row >= bkTop && y + row <= bkBottom)
					d.fillPattern(left, y + row, right - left + 1, 1, 0xF0, textPattern, brushOrgX, brushOrgY);
				run = 0;
			}
		}
	}

	private void secondary(PacketBuffer r, DisplayDriver d, int bpp) throws PacketException {
		// orderLength is the order's size less 13. The six header bytes are already read, so the
		// body ends length + 7 bytes on: length 20 makes a 33-byte order.
		int length = r.readInt16LE();
		int extraFlags = r.readUInt16LE();
		int type = r.readUnsignedByte();
		int end = r.getPosition() + length + 7;
		switch (type) {
		case 0:
		case 2:
			int id = r.readUnsignedByte();
			r.skip(1);
			int w = r.readUnsignedByte();
			int h = r.readUnsignedByte();
			int depth = r.readUnsignedByte();
			int len = r.readUInt16LE();
			int index = r.readUInt16LE();
			// A compressed revision 1 bitmap carries an 8-byte compression header unless
			// extraFlags has 0x0400. The header is skipped and taken off len.
			if (type == 2 && (extraFlags & 0x0400) == 0) {
				r.skip(8);
				len -= 8;
			}
			// Type 2 is interleaved coded (codec 0), type 0 raw.
			cacheBitmap(r, id, index, w, h, depth, type == 2 ? 0 : -1, r.getBuffer(), r.getPosition(), len, -1);
			break;
		case 4:
		case 5:
			// In revision 2, bits 0 to 2 of extraFlags hold the cache id and bits 3 to 5 the depth
			// code; the flags start at bit 7.
			id = extraFlags & 7;
			depth = new int[] {0, 0, 0, 8, 16, 24, 32, 0}[extraFlags >> 3 & 7];
			int flags = extraFlags >> 7;
			int keys = -1;
			// Flag 0x02: an 8-byte persistent key comes first, passed to the cache by its offset.
			if ((flags & 0x02) != 0) {
				keys = r.getPosition();
				r.skip(8);
			}
			w = r.readPerLength();
			// Flag 0x01: the height equals the width.
			h = (flags & 0x01) != 0 ? w : r.readPerLength();
			len = r.readPerInteger();
			// with CBR2_DO_NOT_CACHE the index is there, set to the waiting list's
			index = r.readPerLength();
			if ((flags & 0x10) != 0)
				index = 0x7FFF;
			// Flag 0x08: there is no compression header.
			if (type == 5 && (flags & 0x08) == 0) {
				r.skip(8);
				len -= 8;
			}
			// 16-bit data is stored as 15 bits in a 15-bit session.
			cacheBitmap(r, id, index, w, h, depth == 16 && bpp == 15 ? 15 : depth, type == 5 ? 0 : -1,
					r.getBuffer(), r.getPosition(), len, keys);
			break;
		case 8:
			// TS_CACHE_BITMAP_V3_ORDER with TS_BITMAP_DATA_EX, no codec or NSCodec
			id = extraFlags & 7;
			// Revision 3 always carries the 8-byte key.
			index = r.readUInt16LE();
			keys = r.getPosition();
			r.skip(8);
			depth = r.readUnsignedByte();
			flags = r.readUnsignedByte();
			r.skip(1);
			int codec = r.readUnsignedByte();
			w = r.readUInt16LE();
			h = r.readUInt16LE();
			len = r.readInt32LE();
			// Flag 0x01: a 24-byte header comes before the data and is skipped.
			if ((flags & 0x01) != 0)
				r.skip(24);
			// Other codecs are dropped; the position still moves to end.
			if (codec == 0 || codec == NSCODEC)
				cacheBitmap(r, id, index, w, h, depth == 16 && bpp == 15 ? 15 : depth,
						codec == NSCODEC ? 1 : -1, r.getBuffer(), r.getPosition(), len, keys);
			break;
		case 1:
			// cache colour table: the colours as blue, green, red and a pad byte each
			id = r.readUnsignedByte();
			int[] colors = new int[r.readUInt16LE()];
			for (int i = 0; i < colors.length; i++) {
				int blue = r.readUnsignedByte();
				int green = r.readUnsignedByte();
				colors[i] = r.readUnsignedByte() << 16 | green << 8 | blue;
				r.skip(1);
			}
			// Only ids below 6 are kept. A replaced table that was selected is unselected.
			if (id < COLOR_TABLE_ENTRIES) {
				if (colorTables[id] == selectedTable)
					selectedTable = null;
				colorTables[id] = d.createBrush(colors);
			}
			break;
		case 7:
			cacheBrush(r, d, bpp);
			break;
		case 3:
			id = r.readUnsignedByte();
			int count = r.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				index = r.readUInt16LE();
				int x = r.readInt16LE();
				int y = r.readInt16LE();
				w = r.readUInt16LE();
				h = r.readUInt16LE();
				// One bit per pixel, each row in whole bytes, the whole padded to 4: 10 by 10
				// takes 20 bytes and 4 bytes of padding.
				byte[] bits = new byte[(w + 7) / 8 * h];
				r.readBytes(bits, 0, bits.length);
				r.skip((bits.length + 3 & ~3) - bits.length);
				// Glyphs beyond the caches are read past and dropped.
				if (id < glyphs.length && index < GLYPH_CACHE_ENTRIES[id]) {
					BitmapCacheSlot g = glyphs[id].getSlot(index);
					// The bitmap of the replaced glyph is freed.
					if (g.bitmap != null)
						d.freeBitmap(g.bitmap);
					g.width = w;
					g.height = h;
					g.stride = (w + 7) / 8;
					g.bitmap = bits;
					glyphOrigins[id][2 * index] = x;
					glyphOrigins[id][2 * index + 1] = y;
				}
			}
			break;
		}
		// Moves to the end of the order whatever its case read, so a dropped or unknown order is
		// passed over.
		r.setPosition(end);
	}

	/**
	 * Cache brush (MS-RDPEGDI 2.2.2.2.1.2.7): a 1 bit brush is kept as its bits (coloured by the
	 * order that uses it), a colour brush as an image of the display, of its 2 bit indexes and
	 * 4 colour palette where compressed. A brush it replaces is released.
	 */
	private void cacheBrush(PacketBuffer r, DisplayDriver d, int bpp) {
		int index = r.readUnsignedByte() % BRUSH_ENTRIES;
		int format = r.readUnsignedByte();
		int w = r.readUnsignedByte();
		int h = r.readUnsignedByte();
		r.skip(1);
		int len = r.readUnsignedByte();
		// Format codes 1, 3, 4, 5 and 6 give 1, 8, 16, 24 and 32 bits. Any other format is
		// ignored, and so is a brush not 8 by 8; its data is left for secondary to skip.
		int depth = new int[] {0, 1, 0, 8, 16, 24, 32}[format < 7 ? format : 0];
		if (depth == 16 && bpp == 15)
			depth = 15;
		if (depth == 0 || w != 8 || h != 8)
			return;
		byte[] data = new byte[len];
		r.readBytes(data, 0, len);
		int bytes = (depth + 7) / 8;
		int[] colors = null;
		// A compressed colour brush is 16 bytes of 2-bit indexes and a 4-colour palette: at 16
		// bits, 24 bytes.
		if (depth > 1 && len == 16 + 4 * bytes) {
			colors = new int[4];
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < bytes && j < 3; j++)
					colors[i] |= (data[16 + i * bytes + j] & 0xFF) << 8 * j;
		}
		Bitmap b = new Bitmap();
		b.width = b.height = 8;
		// A 1-bit brush stays 1 bit, to be coloured by each order; colour brushes are at the
		// session's depth.
		b.bitsPerPixel = depth == 1 ? 1 : bpp;
		int[] info = new int[2];
		b.data = d.createPolygon(0, 0, 8, 8, colors != null ? 2 : depth, data, 0, false, colors, null, info);
		b.solid = info[0] == 1;
		b.solidColor = info[1];
		// The new brush goes in before the old one is released.
		Bitmap old = brushes.frames[index];
		brushes.frames[index] = b;
		if (old != null)
			d.releasePattern(old);
	}

	/**
	 * Alternate secondary orders (MS-RDPEGDI 2.2.2.2.1.3): switch surface, create offscreen bitmap,
	 * the stream bitmap a nine grid bitmap is created of, and frame markers.
	 */
	private void alternateSecondary(PacketBuffer r, int type, DisplayDriver d, int start) throws PacketException {
		switch (type) {
		case 0:
			int id = r.readUInt16LE();
			// An id without an offscreen bitmap switches back to the display's own surface.
			CacheEntry e = id < offscreen.length ? offscreen[id] : null;
			if (e != null)
				d.resizeBitmap(e.value, e.keyA, e.keyB);
			else
				d.resizeBitmap(d.getCursor(), d.width, d.height);
			break;
		case 1:
			id = r.readUInt16LE();
			int w = r.readUInt16LE();
			int h = r.readUInt16LE();
			// Bit 0x8000 of the id: a list of offscreen bitmaps to free follows the size.
			if ((id & 0x8000) != 0) {
				for (int n = r.readUInt16LE(); n > 0; n--)
					freeOffscreen(d, r.readUInt16LE());
			}
			id &= 0x7FFF;
			if (id < offscreen.length) {
				// A bitmap of the same id is freed first.
				freeOffscreen(d, id);
				e = new CacheEntry(w, h);
				e.value = d.createSurface(w, h, null);
				offscreen[id] = e;
			}
			break;
		case 2:
		case 3:
			int flags = r.readUnsignedByte();
			// Type 2 starts a stream bitmap and type 3 carries its next part. Parts are appended
			// until the buffer is full; the rest is skipped.
			if (type == 2) {
				streamBpp = r.readUnsignedByte();
				r.skip(2);
				streamWidth = r.readUInt16LE();
				streamHeight = r.readUInt16LE();
				// Flag 0x04: the total size is 32 bits, else 16.
				streamData = new byte[(flags & 0x04) != 0 ? r.readInt32LE() : r.readUInt16LE()];
				streamLength = 0;
				streamFlags = flags;
			} else {
				r.skip(2);
			}
			int len = r.readUInt16LE();
			int n = Math.min(len, streamData.length - streamLength);
			r.readBytes(streamData, streamLength, n);
			r.skip(len - n);
			streamLength += n;
			break;
		case 4:
			r.skip(1);
			id = r.readUInt16LE();
			w = r.readUInt16LE();
			h = r.readUInt16LE();
			flags = r.readInt32LE();
			int leftWidth = r.readUInt16LE();
			int rightWidth = r.readUInt16LE();
			int topHeight = r.readUInt16LE();
			int bottomHeight = r.readUInt16LE();
			int transparent = r.readInt32LE();
			// An id beyond the nine grid cache is read past and dropped.
			if (id >= ninegrids.length)
				break;
			Glyph g = new Glyph(null, w, h, flags, leftWidth, topHeight, rightWidth, bottomHeight, transparent);
			// The nine grid bitmap is made from the stream bitmap last sent.
			Object source = d.createGlyph(streamBpp, streamWidth, streamHeight, (streamFlags & 0x02) != 0 ? 1 : 0,
					streamData, 0, streamLength, g);
			// the bitmap it replaces is dropped: the drivers' freeGlyph selects a pointer image
			ninegrids[id] = new Glyph(source, w, h, flags, leftWidth, topHeight, rightWidth, bottomHeight, transparent);
			break;
		case 0x0D:
			// frame marker: begin (0) holds the drawing back, end (1) shows the frame
			d.setTimeoutHint(r.readInt32LE() == 0 ? 0 : 1);
			break;
		default:
			throw new PacketException("alternate secondary order " + type + " not supported", r, start);
		}
	}

	private void freeOffscreen(DisplayDriver d, int id) {
		if (id < offscreen.length && offscreen[id] != null) {
			d.freeImage(offscreen[id].value);
			offscreen[id] = null;
		}
	}

	/**
	 * Stores a bitmap of a cache bitmap order in its cache: raw data (codec -1), planar coded data
	 * (codec 0, 32 bits) and NSCodec data (codec 1) as they come, through
	 * {@link DisplayDriver#createImage} and {@link DisplayDriver#createPixmap} with that codec;
	 * interleaved run-length coded data (codec 0 below 32 bits) decoded into raw data first. A
	 * persistent cache keeps the bitmap in its file under the key at keys (zero where the order
	 * has none).
	 */
	private void cacheBitmap(PacketBuffer r, int id, int index, int w, int h, int depth, int codec,
			byte[] data, int off, int len, int keys) throws PacketException {
		// The waiting list holds one bitmap per cache, at the slot of the cache id.
		EntryCache cache = index == 0x7FFF ? waiting : id < bitmaps.length ? bitmaps[id] : null;
		int slot = index == 0x7FFF ? id : index;
		// A cache or slot that does not exist drops the bitmap.
		if (cache == null || slot >= cache.getSize())
			return;
		// Interleaved coded data below 32 bits is decoded here, so the cache receives raw data.
		if (codec == 0 && depth != 32) {
			data = InterleavedDecoder.decodeRaw(data, off, off + len, w, h, depth);
			off = 0;
			len = data.length;
			codec = -1;
		}
		if (!(cache instanceof DiskCache)) {
			keys = -1;
		} else if (keys < 0) {
			// With no key in the order, the data is copied behind 8 bytes left zero, and keys
			// points at those bytes.
			byte[] keyed = new byte[8 + len];
			System.arraycopy(data, off, keyed, 8, len);
			data = keyed;
			keys = 0;
			off = 8;
		}
		try {
			if (codec >= 0)
				cache.storeBitmapEx(slot, data, off, off + len, w, h, w, w * h, depth, codec, keys);
			else
				cache.storeBitmap(slot, data, off, off + len, w, h, depth, keys);
		} catch (IOException x) {
			throw new PacketException("bitmap cache " + id + ": " + x.getMessage(), r, off);
		}
	}

	/** The bitmap at index of bitmap cache id, or null. */
	private CacheEntry cachedBitmap(int id, int index) {
		try {
			if (id >= bitmaps.length)
				return null;
			// Waiting list entries are found by the cache id.
			if (index == 0x7FFF)
				return waiting.getEntry(id);
			return index < bitmaps[id].getSize() ? bitmaps[id].getEntry(index) : null;
		} catch (IOException x) {
			// A cache that cannot be read gives no bitmap, so the order draws nothing.
			return null;
		}
	}

	/**
	 * Makes the bitmap caches of the display d, of the entries s gives for the colour depth bpp, and
	 * the glyph caches. At a reactivation of the same depth the caches keep what they hold and
	 * pass to d; else what they held is freed. With a persistent cache each bitmap cache keeps its
	 * bitmaps in its own file too; when the files are first opened, the keys of the bitmaps stored
	 * there before are read to be offered, unless the cache is to be reset.
	 */
	void openCaches(DisplayDriver d, RdpSettings s, int bpp) {
		// A depth of 0 takes the depth of the settings.
		if (bpp == 0)
			bpp = s.colorDepth;
		int bytes = (bpp + 7) / 8;
		// At the same depth the caches keep their bitmaps and are only resized for d.
		if (bitmaps.length > 0 && bpp == depth) {
			for (int i = 0; i < bitmaps.length; i++)
				bitmaps[i].resize(d, s.getBitmapCacheEntries(i, BITMAP_CACHE_CELL[i] * bytes));
			waiting.resize(d, bitmaps.length);
			display = d;
			return;
		}
		freeCaches();
		display = d;
		depth = bpp;
		for (int i = 0; i < glyphs.length; i++) {
			glyphs[i] = new BitmapCacheSlotTable(GLYPH_CACHE_ENTRIES[i], 1);
			glyphOrigins[i] = new int[2 * GLYPH_CACHE_ENTRIES[i]];
		}
		// The files are opened only once, and their keys are read only then.
		boolean first = files == null;
		if (first && s.persistentCache != null) {
			// At most 5 caches with a persistent cache, 3 without.
			files = new ChannelStream[Math.min(s.bitmapCaches, 5)];
			try {
				for (int i = 0; i < files.length; i++)
					files[i] = s.persistentCache.openStream(i);
			} catch (IOException x) {
				// a cache file in use or not to be had: the session goes on without a persistent cache
				closeFiles();
			}
		}
		bitmaps = new EntryCache[files != null ? files.length : Math.min(s.bitmapCaches, 3)];
		for (int i = 0; i < bitmaps.length; i++) {
			// The cell size goes in bytes: cache 2 at 16 bits has 4096 * 2 = 8192.
			int entries = s.getBitmapCacheEntries(i, BITMAP_CACHE_CELL[i] * bytes);
			if (files != null)
				bitmaps[i] = new DiskCache(s.persistentCache.getId() * 1024 / bitmaps.length, d, files[i],
						entries, BITMAP_CACHE_CELL[i], bpp, bytes);
			else
				bitmaps[i] = new EntryCache(entries, d);
		}
		// One waiting slot per cache.
		waiting = new EntryCache(bitmaps.length, d);
		if (first && files != null && !s.resetPersistentCache) {
			persistentKeys = new byte[bitmaps.length][];
			try {
				for (int i = 0; i < bitmaps.length; i++)
					persistentKeys[i] = ((DiskCache) bitmaps[i]).readKeys();
				int total = 0;
				for (int i = 0; i < bitmaps.length; i++)
					total += persistentKeys[i].length;
				// When no cache holds a key, none are offered.
				if (total == 0)
					persistentKeys = null;
			} catch (IOException x) {
				persistentKeys = null;
			}
		}
	}

	/** The number of bitmap caches. */
	int getCacheCount() {
		return bitmaps.length;
	}

	/** The entries of bitmap cache i. */
	int getCacheEntries(int i) {
		return bitmaps[i].getSize();
	}

	/** True where the bitmap caches are persistent. */
	boolean isPersistent() {
		return files != null;
	}

	/**
	 * Frees what the caches hold, releases the patterns of the brush cache and closes the files of
	 * the persistent cache, which keep the bitmaps.
	 */
	void close() {
		freeCaches();
		// Without a display the brush patterns are not released.
		if (display != null)
			brushes.releaseFrames(display);
		closeFiles();
	}

	private void freeCaches() {
		for (int i = 0; i < bitmaps.length; i++)
			bitmaps[i].clearEntries();
		if (waiting != null)
			waiting.clearEntries();
		for (int i = 0; display != null && i < glyphs.length; i++)
			glyphs[i].clearSlots(display);
	}

	private void closeFiles() {
		for (int i = 0; files != null && i < files.length; i++) {
			// A failed flush does not keep the other files from being flushed.
			try {
				if (files[i] != null)
					files[i].flush();
			} catch (IOException x) {
			}
		}
		// With files null, the next openCaches opens them again as on first use.
		files = null;
	}
}
