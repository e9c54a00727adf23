package hob.rdp;

import java.io.IOException;

/**
 * Decodes drawing orders (MS-RDPBCGR 2.2.2.2.1) and hands them to a display driver. The primary
 * orders keep their fields from one order to the next; the secondary orders fill the bitmap and
 * glyph caches the primary orders draw from. Colours go to the display in the format of the
 * session's colour depth: a palette index, a 15 or 16 bit colour, or 0xRRGGBB.
 * <p>
 * Handled: destination, pattern (solid brush) and screen blits, memory blit, line, polyline,
 * opaque and multiple opaque rectangles, glyph index; cache bitmap (revisions 1 to 3), cache
 * glyph. {@link #ORDER_SUPPORT} lists them for the order capability set.
 * <p>
 * The bitmaps are kept in the display's own form by an {@link EntryCache} for each bitmap cache,
 * a {@link DiskCache} with a persistent cache; the glyphs by a {@link BitmapCacheSlotTable} for
 * each glyph cache.
 */
final class OrderDecoder {

	/** Primary order types. */
	static final int DSTBLT = 0x00, PATBLT = 0x01, SCRBLT = 0x02, LINETO = 0x09, OPAQUERECT = 0x0A,
			MEMBLT = 0x0D, MULTIOPAQUERECT = 0x12, POLYLINE = 0x16, GLYPHINDEX = 0x1B;

	/** The indexes of the order support array of the orders handled here. */
	static final int[] ORDER_SUPPORT = {0, 1, 2, 3, 8, 10, 13, 18, 22, 27};

	/** The largest cell of each bitmap cache, in pixels. */
	static final int[] BITMAP_CACHE_CELL = {256, 1024, 4096, 16384, 65536};

	/** Entries of the ten glyph caches and their largest cell, in bytes. */
	static final int[] GLYPH_CACHE_ENTRIES = {254, 254, 254, 254, 254, 254, 254, 254, 254, 64},
			GLYPH_CACHE_CELL = {4, 4, 8, 8, 16, 32, 64, 128, 256, 2048};

	private static final int STANDARD = 0x01, SECONDARY = 0x02, BOUNDS = 0x04, TYPE_CHANGE = 0x08,
			DELTA_COORDINATES = 0x10, ZERO_BOUNDS_DELTAS = 0x20, ZERO_FIELD_BYTE_BIT0 = 0x40,
			ZERO_FIELD_BYTE_BIT1 = 0x80;

	private int orderType = PATBLT;
	private int bpp;
	private int boundLeft, boundTop, boundRight, boundBottom;

	// fields of the primary orders, named as in the specification
	private int left, top, width, height, rop, srcX, srcY;
	private int backColor, foreColor, brushOrgX, brushOrgY, brushStyle;
	private byte[] brushData = new byte[8];
	// the fields above as each order type left them: a field not present is that of the last order of its type
	private final int[][] kept = new int[256][15];
	private final byte[][] keptBrush = new byte[256][8];
	private int cacheId, cacheIndex;
	private int startX, startY, endX, endY, penColor, rop2;
	private int red, green, blue, rectCount;
	private final Rect[] rects = new Rect[45];
	private int lineRop, linePenColor, lineStartX, lineStartY, pointCount;
	private final Span[] points = new Span[32];
	private int glyphCacheId, flAccel, charInc, opRedundant, glyphBack, glyphFore;
	private int bkLeft, bkTop, bkRight, bkBottom, opLeft, opTop, opRight, opBottom, glyphX, glyphY;
	private byte[] glyphData = new byte[0];

	private EntryCache[] bitmaps = new EntryCache[0];
	/** The bitmap of each cache that is on the waiting list (cache index 0x7FFF). */
	private EntryCache waiting;
	private final BitmapCacheSlotTable[] glyphs = new BitmapCacheSlotTable[10];
	private final int[][] glyphOrigins = new int[10][];
	private final byte[][] fragments = new byte[256][];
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
				int start = r.getPosition();
				int flags = r.readUnsignedByte();
				if ((flags & STANDARD) == 0)
					throw new PacketException("alternate secondary order " + (flags >> 2) + " not supported", r, start);
				if ((flags & SECONDARY) != 0)
					secondary(r, d, bpp);
				else
					primary(r, flags, d, bpp);
			}
		} finally {
			d.sync();
		}
	}

	private static int fieldBytes(int type) {
		switch (type) {
		case PATBLT:
		case LINETO:
		case MEMBLT:
		case MULTIOPAQUERECT:
			return 2;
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
		if ((flags & ZERO_FIELD_BYTE_BIT0) != 0)
			n--;
		if ((flags & ZERO_FIELD_BYTE_BIT1) != 0)
			n = n > 1 ? n - 2 : 0;
		int fields = 0;
		for (int i = 0; i < n; i++)
			fields |= r.readUnsignedByte() << (8 * i);
		if ((flags & BOUNDS) != 0) {
			if ((flags & ZERO_BOUNDS_DELTAS) == 0)
				readBounds(r);
			d.sync();
			d.setClipBounds(boundLeft, boundTop, boundRight, boundBottom);
		} else {
			d.sync();
		}
		boolean delta = (flags & DELTA_COORDINATES) != 0;
		exchange(orderType);
		switch (orderType) {
		case DSTBLT:
			readRect(r, fields, delta);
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
			if ((fields & 0x01) != 0)
				cacheId = r.readUInt16LE();
			readRect(r, fields >> 1, delta);
			if ((fields & 0x20) != 0)
				rop = r.readUnsignedByte();
			if ((fields & 0x40) != 0)
				srcX = coord(r, srcX, delta);
			if ((fields & 0x80) != 0)
				srcY = coord(r, srcY, delta);
			if ((fields & 0x100) != 0)
				cacheIndex = r.readUInt16LE();
			CacheEntry e = cachedBitmap(cacheId & 0xFF, cacheIndex);
			if (e != null)
				d.drawRaster(left, top, width, height, rop, e, srcX, srcY);
			break;
		case LINETO:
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
			if ((fields & 0x20) != 0)
				readColor(r);
			if ((fields & 0x40) != 0)
				rop2 = r.readUnsignedByte();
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
			if ((fields & 0x08) != 0)
				r.skip(2);
			if ((fields & 0x10) != 0)
				linePenColor = readColor(r);
			if ((fields & 0x20) != 0)
				pointCount = r.readUnsignedByte();
			if ((fields & 0x40) != 0)
				readDeltaPoints(r);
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
				glyphBack = readColor(r);
			if ((fields & 0x20) != 0)
				glyphFore = readColor(r);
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
			readBrush(r, fields >> 14);
			if ((fields & 0x80000) != 0)
				glyphX = r.readInt16LE();
			if ((fields & 0x100000) != 0)
				glyphY = r.readInt16LE();
			if ((fields & 0x200000) != 0) {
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
				brushStyle, red, green, blue};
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
		byte[] b = brushData;
		brushData = keptBrush[t];
		keptBrush[t] = b;
	}

	private void readBounds(PacketBuffer r) {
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
		if ((fields & 0x08) != 0)
			brushData[0] = r.readByte();
		if ((fields & 0x10) != 0)
			r.readBytes(brushData, 1, 7);
	}

	/** Pattern blit: a solid brush is a pattern of one colour; other brushes are not drawn. */
	private void patBlt(DisplayDriver d, int bpp) {
		if (brushStyle != 0)
			return;
		if (rop == 0xF0) {
			d.fillRectBlend(left, top, width, height, foreColor, true);
			return;
		}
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
		d.fillPattern(left, top, width, height, rop, pattern, brushOrgX, brushOrgY);
	}

	/** Delta-coded rectangles (TS_DELTA_RECTS), kept as left, top, width and height. */
	private void readDeltaRects(PacketBuffer r) {
		int end = r.readUInt16LE();
		end += r.getPosition();
		int count = Math.min(rectCount, rects.length);
		int zeroBits = r.getPosition();
		r.skip((count + 1) / 2);
		int flags = 0;
		for (int i = 0; i < count; i++) {
			if ((i & 1) == 0)
				flags = r.getBuffer()[zeroBits + i / 2];
			Rect q = rects[i];
			Rect p = i > 0 ? rects[i - 1] : null;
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

	/** Delta-coded points (DELTA_PTS_FIELD) of the polyline. */
	private void readDeltaPoints(PacketBuffer r) {
		int end = r.readUnsignedByte();
		end += r.getPosition();
		int count = Math.min(pointCount, points.length);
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
	 * Draws the glyph index order: the opaque rectangle in the background colour, then the glyphs
	 * of the fragment data in the foreground colour, clipped to the background rectangle. Fragments
	 * are kept (0xFF) and used again (0xFE).
	 */
	private void glyphIndex(DisplayDriver d) {
		if (opRight > opLeft)
			d.fillRectBlend(opLeft, opTop, opRight - opLeft + 1, opBottom - opTop + 1, glyphBack, true);
		else if (opRedundant != 0)
			d.fillRectBlend(bkLeft, bkTop, bkRight - bkLeft + 1, bkBottom - bkTop + 1, glyphBack, true);
		int[] pos = {glyphX, glyphY};
		byte[] data = glyphData;
		int begin = 0;
		for (int i = 0; i < data.length;) {
			int b = data[i] & 0xFF;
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
					if (delta == 0x80 && i + 1 < data.length) {
						delta = data[i] & 0xFF | (data[i + 1] & 0xFF) << 8;
						i += 2;
					}
					pos[(flAccel & 0x04) != 0 ? 1 : 0] += delta;
				}
				for (int j = 0; fragment != null && j < fragment.length;)
					j = drawGlyph(d, fragment, j, pos);
				begin = i;
			} else {
				i = drawGlyph(d, data, i, pos);
			}
		}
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
			d.drawGlyphRun(bkLeft, bkTop, bkRight, bkBottom, pos[0] + glyphOrigins[cache][2 * index],
					pos[1] + glyphOrigins[cache][2 * index + 1], glyphFore, g, true);
			if ((flAccel & 0x20) != 0)
				pos[0] += g.width;
		}
		return i;
	}

	private void secondary(PacketBuffer r, DisplayDriver d, int bpp) throws PacketException {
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
			if (type == 2 && (extraFlags & 0x0400) == 0) {
				r.skip(8);
				len -= 8;
			}
			cacheBitmap(r, id, index, w, h, depth, type == 2, r.getBuffer(), r.getPosition(), len, -1);
			break;
		case 4:
		case 5:
			id = extraFlags & 7;
			depth = new int[] {0, 0, 0, 8, 16, 24, 32, 0}[extraFlags >> 3 & 7];
			int flags = extraFlags >> 7;
			int keys = -1;
			if ((flags & 0x02) != 0) {
				keys = r.getPosition();
				r.skip(8);
			}
			w = r.readPerLength();
			h = (flags & 0x01) != 0 ? w : r.readPerLength();
			len = r.readPerInteger();
			index = (flags & 0x10) != 0 ? 0x7FFF : r.readPerLength();
			if (type == 5 && (flags & 0x08) == 0) {
				r.skip(8);
				len -= 8;
			}
			cacheBitmap(r, id, index, w, h, depth == 16 && bpp == 15 ? 15 : depth, type == 5, r.getBuffer(),
					r.getPosition(), len, keys);
			break;
		case 7:
			// TS_CACHE_BITMAP_V3_ORDER with TS_BITMAP_DATA_EX, no codec
			id = extraFlags & 7;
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
			if ((flags & 0x01) != 0)
				r.skip(24);
			if (codec == 0)
				cacheBitmap(r, id, index, w, h, depth == 16 && bpp == 15 ? 15 : depth, false, r.getBuffer(),
						r.getPosition(), len, keys);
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
				byte[] bits = new byte[(w + 7) / 8 * h];
				r.readBytes(bits, 0, bits.length);
				r.skip((bits.length + 3 & ~3) - bits.length);
				if (id < glyphs.length && index < GLYPH_CACHE_ENTRIES[id]) {
					BitmapCacheSlot g = glyphs[id].getSlot(index);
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
		r.setPosition(end);
	}

	/**
	 * Stores a bitmap of a cache bitmap order in its cache: raw data and planar coded data (32 bits)
	 * as they come, through {@link DisplayDriver#createImage} and {@link DisplayDriver#createPixmap};
	 * interleaved run-length coded data decoded into raw data first. A persistent cache keeps the
	 * bitmap in its file under the key at keys (zero where the order has none).
	 */
	private void cacheBitmap(PacketBuffer r, int id, int index, int w, int h, int depth, boolean compressed,
			byte[] data, int off, int len, int keys) throws PacketException {
		EntryCache cache = index == 0x7FFF ? waiting : id < bitmaps.length ? bitmaps[id] : null;
		int slot = index == 0x7FFF ? id : index;
		if (cache == null || slot >= cache.getSize())
			return;
		if (compressed && depth != 32) {
			data = InterleavedDecoder.decodeRaw(data, off, off + len, w, h, depth);
			off = 0;
			len = data.length;
		}
		if (!(cache instanceof DiskCache)) {
			keys = -1;
		} else if (keys < 0) {
			byte[] keyed = new byte[8 + len];
			System.arraycopy(data, off, keyed, 8, len);
			data = keyed;
			keys = 0;
			off = 8;
		}
		try {
			if (compressed && depth == 32)
				cache.storeBitmapEx(slot, data, off, off + len, w, h, w, w * h, depth, 0, keys);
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
			if (index == 0x7FFF)
				return waiting.getEntry(id);
			return index < bitmaps[id].getSize() ? bitmaps[id].getEntry(index) : null;
		} catch (IOException x) {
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
		if (bpp == 0)
			bpp = s.colorDepth;
		int bytes = (bpp + 7) / 8;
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
		boolean first = files == null;
		if (first && s.persistentCache != null) {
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
			int entries = s.getBitmapCacheEntries(i, BITMAP_CACHE_CELL[i] * bytes);
			if (files != null)
				bitmaps[i] = new DiskCache(s.persistentCache.getId() * 1024 / bitmaps.length, d, files[i],
						entries, BITMAP_CACHE_CELL[i], bpp, bytes);
			else
				bitmaps[i] = new EntryCache(entries, d);
		}
		waiting = new EntryCache(bitmaps.length, d);
		if (first && files != null && !s.resetPersistentCache) {
			persistentKeys = new byte[bitmaps.length][];
			try {
				for (int i = 0; i < bitmaps.length; i++)
					persistentKeys[i] = ((DiskCache) bitmaps[i]).readKeys();
				int total = 0;
				for (int i = 0; i < bitmaps.length; i++)
					total += persistentKeys[i].length;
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

	/** Frees what the caches hold and closes the files of the persistent cache, which keep the bitmaps. */
	void close() {
		freeCaches();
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
			try {
				if (files[i] != null)
					files[i].flush();
			} catch (IOException x) {
			}
		}
		files = null;
	}
}
