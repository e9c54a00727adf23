/*
 * Base for the format-specific rasters. Subclasses keep the pixel array and supply putRegion,
 * fillRegion and getPixels; this class records the size given to drawRegion and, while active,
 * keeps a BlockCodec of that size. handleOrder draws batches of regions. flush asks the codec for
 * changed rectangles, and updateClips turns them into numbered slots, sending open and release
 * commands to the peer. The first slot opened carries the window title.
 */
package hob.hltc.compress;

import app.io.ObjectPool;
import app.io.PixelFormat;
import app.io.ProtoOutput;
import hob.rdpsound.JSSEWIC1;
import app.view.render.DisplaySink;
import app.view.render.FillRegion;
import app.view.render.Region;
import app.view.render.ScreenUpdater;
import app.view.render.core.PixelFormats;
import image.raster.RasterOps;
import hob.ui.WindowSupport;

public abstract class TrueWindowsRaster extends DisplaySink {

	private JSSEWIC1 peer;
	protected PixelFormat pixelModel;
	private String title;
	private boolean active;
	private int format;
	
	protected BlockCodec clipCache;

	/**
	 * 80 ints, room for 20 rectangles of x, y, width and height, written by BlockCodec.encode in
	 * flush and consumed by updateClips.
	 */
	private int[] pixelBuf; // scratch data
	
	/**
	 * Five ints per open slot: x, y, width, height and id. clipCount counts ints, not slots.
	 */
	private int[] clipRects;
	private int clipCount;

	private ObjectPool idPool;
	/**
	 * Id of the slot whose header carried the title; 0 means none. Ids are the pool index plus
	 * one, so they start at 1.
	 */
	private int firstId;

	protected int width;
	protected int height;
	
	/**
	 * Creates a new TrueWindowsRaster object.
	 */
	protected TrueWindowsRaster(JSSEWIC1 peer, PixelFormat model, String title, int format) {
		this.peer = peer;
		this.pixelModel = model;
		this.title = title;
		this.format = format;
		this.pixelBuf = new int[20 * 4];
		this.clipRects = new int[5 * 20];
		this.idPool = new ObjectPool(20);
	}
	
	/**
	 * Once a size is known, switching on builds the codec if there is none, and switching off
	 * drops it. Before drawRegion sets a size, only the flag changes, and drawRegion builds the
	 * codec later.
	 */
	protected synchronized void setActive(boolean active) {
		this.active = active;
		if (width != 0 && height != 0) {
			if (active) {
				if (clipCache == null) {
					clipCache = new BlockCodec(width, height);
				}
			} else {
				clipCache = null;
			}
		}
	}
	
	protected JSSEWIC1 getPeer() {
		return peer;
	}
	
	protected int[] getPixelBuf() {
		return pixelBuf;
	}

	/**
	 * A new call while active replaces the codec, discarding whatever it cached for the previous
	 * frame.
	 */
	public void drawRegion(Object raster, int w, int h) {
		width  = w;
		height = h;
		if (active) {
			clipCache = new BlockCodec(w, h);
		}
	}

	public void close() {
		clearClips();
	}

	/**
	 * Reuses the RasterArgs passed as cookie, or creates one when it is null; releaseImage casts
	 * the same object back.
	 */
	public Object putImage(int type, int x, int y, int w, int h, byte[] data, int[] extra, int offset, int length, Object cookie) {
		RasterArgs args = (RasterArgs) cookie;
		if (args == null) {
			args = new RasterArgs();
		}
		args.set(x, y, w, h, data, extra, offset, length);
		return args;
	}

	public void drawObject(Object obj) {
	}

	public void end() {
	}

	public int getWidth() {
		return 0;
	}

	public PixelFormat getSurface() {
		return PixelFormats.ARGB32;
	}

	/**
	 * Ignores the requested format and returns the model given at construction; IndexedRaster
	 * overrides this.
	 */
	public PixelFormat selectFormat(PixelFormat pm) {
		return pixelModel;
	}
	
	public void releaseImage(Object cookie) {
		RasterArgs args = (RasterArgs) cookie;
		peer.m_00_0008(args.getParams(), args.getData(), args.getExtra());
	}

	public void begin() {
		// In RasterArgs order: x 0, y 0, size 1x1, offset 1, length 1, with one-element data
		// arrays, sent through the same peer call as releaseImage.
		int[] params = {0, 0, 1, 1, 1, 1};
		byte[] data  = {0};
		int[] extra  = {0};
		peer.m_00_0008(params, data, extra);
	}

	public void beepOrBell(int x, int y) {
		WindowSupport.getInstance().setCursorPosition(x, y);
	}

	protected abstract void putRegion(int left, int top, int w, int h);
	protected abstract void fillRegion(int left, int top, int w, int h, int rgb);
	protected abstract Object getPixels();
	
	/**
	 * Each pass walks the list from clip under this monitor, remembering its first and last
	 * region. clipper.nextBatch receives that span and returns the next list, and null ends the
	 * loop.
	 */
	public void handleOrder(Region clip, ScreenUpdater clipper) {
		Region pos, end;
		do {
			pos = end = clip;
			synchronized (this) {
				for (; clip != null; clip = clip.next) {
					switch (clip.getType()) {
					// When a codec exists and the fill covers the whole raster size, the codec is
					// given the colour before the fill is drawn.
					case 1:
						if (clipCache != null) {
							if (clip.getWidth() == width && clip.getHeight() == height) {
								clipCache.setValue(((FillRegion)clip).getColor());
							}
						}
						fillRegion(clip.getLeft(), clip.getTop(), clip.getWidth(), clip.getHeight(), 
									((FillRegion)clip).getColor()
								  );
						break;
					// Types 0, 2 and 4 repaint from the subclass's stored pixels; type 3 is
					// skipped, and any other type throws an Error.
					case 0:
                    case 2:
                    case 4:
						putRegion(clip.getLeft(), clip.getTop(), clip.getWidth(), clip.getHeight());
						break;
					case 3:
						break;
					default:
						throw new Error("Unsupported clip type");
					}
					end = clip;
				}
			}
		} while ((clip = clipper.nextBatch(pos, end)) != null);
	}

	public synchronized void flush() {
		// Does nothing unless the raster is both active and sized, since only then does a codec
		// exist.
		if (clipCache != null) {
			int[] pixelBuf = getPixelBuf();
			int count = clipCache.encode(format, getPixels(), pixelBuf);
			// A negative count stands for the whole frame: a single rectangle 0, 0, width, height,
			// which is four ints.
			if (count < 0) {
				pixelBuf[0] = 0;
				pixelBuf[1] = 0;
				pixelBuf[2] = width;
				pixelBuf[3] = height;
				count = 4;
			}
			updateClips(pixelBuf, count);
		}
	}

	/**
	 * The header is 30 bytes, with byte 1 holding the length minus two. The id is little-endian at
	 * offset 2, and x, y, w and h are 16-bit little-endian at offsets 18 to 25. For example, x0 =
	 * 300 becomes 0x2C, 0x01.
	 */
	private void sendRasterHeader(int id, int x0, int y0, int w, int h, String title) {
		byte[] cmd = new byte[] {
			0x40, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0,  0,  0, 
			(byte) (x0 & 0xff), (byte) (x0 >> 8), 
			(byte) (y0 & 0xff), (byte) (y0 >> 8),
			(byte) (w & 0xff), (byte) (w >> 8),
			(byte) (h & 0xff), (byte) (h >> 8),
			24, -47, 1, 0
		};
		ProtoOutput.writeLE32(cmd, 2, id);
		byte[] titleCmd = new byte[] {66, 8, 0, 0, 0, 0,0,0,0, 0};
		// When a title is given, its command is sent before the header. Byte 1 becomes 8 plus the
		// title length, and title.length() bytes of getBytes() are appended.
		if (title != null) {
			byte[] tcmd = new byte[titleCmd.length + title.length()];			
			ProtoOutput.writeLE32(titleCmd, 2, id);
			System.arraycopy(titleCmd, 0, tcmd, 0, titleCmd.length);
			System.arraycopy(title.getBytes(), 0, tcmd, titleCmd.length, title.length());
			tcmd[1] = (byte) (8 + title.length());
			peer.m_00_0002(tcmd, 0, tcmd.length);			
		}
		peer.m_00_0002(cmd, 0, cmd.length);
	}

	/**
	 * Sends the 10-byte command 65 with the id at offset 2, then frees pool index id - 1, which
	 * undoes the plus one in updateClips.
	 */
	private void releaseSlot(int id) {
		byte[] cmd = new byte[] {65, 8, 0, 0, 0, 0, 0, 0, 0, 0};
		ProtoOutput.writeLE32(cmd, 2, id);
		peer.m_00_0002(cmd, 0, cmd.length);
		idPool.remove(id - 1);
	}

	/**
	 * Keeps the clips still found among the given rectangles, releases the others
	 * and opens a slot for each remaining new rectangle.
	 */
	protected void updateClips(int[] pixelBuf, int rectCount) {
		// First pass: an open slot whose rectangle appears in pixelBuf is kept, and that rectangle
		// is removed by moving the last one into its place. A slot with no match is released, and
		// the last slot's five ints fill its place, so the same n is checked again. For example,
		// with slots A and B and rectangles B and C, A is released, B is kept and C remains.
		int clipCount = this.clipCount;
		int[] clipRects = this.clipRects;
		int n = 0;
		while (n < clipCount) {
			int x0 = clipRects[n];
			int y0 = clipRects[n + 1];
			int w  = clipRects[n + 2];
			int h  = clipRects[n + 3];
			int i = 0;
			while (true) {
				if (i >= rectCount) {
					int id = clipRects[n + 4];
					releaseSlot(id);
					// Losing the titled slot clears firstId, so the next slot opened below takes
					// the title.
					if (id == firstId) {
						firstId = 0;
					}
					clipCount -= 5;
					if (clipCount > n) {
						RasterOps.copyInts(clipRects, clipCount, clipRects, n, 5);
					}
					break;
				}
				int px0 = pixelBuf[i + 0];
				int py0 = pixelBuf[i + 1];
				int pw  = pixelBuf[i + 2];
				int ph  = pixelBuf[i + 3];
				if (px0 == x0 && py0 == y0 && pw == w && ph == h) {
					rectCount -= 4;
					if (rectCount > i) {
						RasterOps.copyInts(pixelBuf, rectCount, pixelBuf, i, 4);
					}
					n += 5;
					break;
				}
				i += 4;
			}
		}

		// Second pass: every rectangle left in pixelBuf opens a new slot, is appended to clipRects
		// and is painted right after its header.
		for (int i = 0; i < rectCount; i+=4) {
			int x0 = pixelBuf[i];
			int y0 = pixelBuf[i + 1];
			int w  = pixelBuf[i + 2];
			int h  = pixelBuf[i + 3];
			int id = idPool.add(null) + 1;
			if (firstId == 0) {
				firstId = id;
				sendRasterHeader(id, x0, y0, w, h, title);
			} else {
				sendRasterHeader(id, x0, y0, w, h, null);
			}
			clipRects[clipCount++] = x0;
			clipRects[clipCount++] = y0;
			clipRects[clipCount++] = w;
			clipRects[clipCount++] = h;
			clipRects[clipCount++] = id;
			putRegion(x0, y0, w, h);
		}
		
		// Reached when the titled slot was released and no new slot took the title; the first
		// remaining slot's header is sent again with the title.
		if (firstId == 0 && clipCount != 0) {
			sendRasterHeader(clipRects[4], clipRects[0], clipRects[1], clipRects[2], clipRects[3], title);
			firstId = clipRects[4];
		}
		this.clipCount = clipCount;
	}

	/**
	 * Dropping the codec and the active flag makes flush a no-op until setActive(true) is called;
	 * every open slot is then released.
	 */
	protected synchronized void clearClips() {
		clipCache = null; // clear cached data
		active = false;
		int clipCount = this.clipCount;
		int[] clipRects = this.clipRects;
		for (int i = 0; i < clipCount; i+=5) {
			releaseSlot(clipRects[i + 4]);
		}
		this.clipCount = 0;
	}

	protected boolean isActive() {
		return active;
	}
	
}
