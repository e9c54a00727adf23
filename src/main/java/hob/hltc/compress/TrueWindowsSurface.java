package hob.hltc.compress;

import app.io.ActionCallback;
import app.io.ByteReader;
import app.io.ByteSlice;
import app.io.PixelFormat;
import app.io.PlatformInfo;
import hob.rdpsound.JSSEWIC1;
import hob.rdpsound.RdpSettings2;
import hob.rdpsound.HobChannel;
import hob.rdp.DisplayDriver;
import hob.rdp.DisplayFactory;
import hob.rdp.FrameEncoder;
import app.view.render.core.PixelFormats;
import image.raster.IndexedSurface;
import image.raster.PixelBufferProducer;
import image.raster.RgbSurface;
import image.raster.ShortSurface;

/**
 * Display factory that forwards drawing to a native peer through an EventPump; with no pump,
 * displays are backed by a NullRaster and incoming messages are skipped.
 */
public class TrueWindowsSurface extends DisplayFactory implements TrueWindowsPeer {

	private final RdpSettings2 options;
	private EventPump eventPump;
	private final HobChannel inputSink;
	private final FrameEncoder eventSink;
	private final String title;
	private TrueWindowsRaster currentRaster;
	private boolean flushPending;
	private final ByteSlice readBuffer;
	private final ActionCallback listener;
	private ItemManager itemManager;

	/**
	 * Creates a new TrueWindowsSurface object.
	 * @param options the rdp settings object
	 * @param frameEncoder a host encoder
	 */
	public TrueWindowsSurface(RdpSettings2 options, HobChannel rdpc, FrameEncoder frameEncoder, 
	                          String title, ActionCallback listener) {
		this.options   = options;
		this.inputSink = rdpc;
		this.eventSink = frameEncoder;
		this.title     = title;
		this.readBuffer = new ByteSlice();
		this.listener   = listener;
	}

	/**
	 * Starts the component
	 */
	@Override
	public void open() {
		// A pump is created unless TWSINGLESERVER is set without APPNAME; flushPending records
		// whether one exists.
		boolean raw = options.isYesOption("TWSINGLESERVER");
		if (!raw || options.hasValue("APPNAME")) {
			EventPump pump = new EventPump(options, inputSink, eventSink, listener);
			eventPump = pump;
			raw = true;
		} else {
			eventPump = null;
			raw = false;
		}
		flushPending = raw;
	}

	/**
	 * Completely stops the connection
	 */
	public void close() {
		EventPump pump = eventPump;
		if (pump != null) {
			eventPump = null;
			pump.stop();
		}
	}

	/**
	 * creates a new display sink
	 * @param width the width in pixels
	 * @param height the height in pixels
	 * @param bufferType the buffer type
	 * @return the sink
	 */
	public DisplayDriver createDisplay(int width, int height, int bufferType) {
		// Without a pump every display is an IndexedSurface over a NullRaster, so drawing is
		// accepted and discarded.
		EventPump pump = eventPump;
		if (pump == null) {
			return new IndexedSurface(new NullRaster(this), eventSink, width, height, bufferType);
		}

		int[] colorModel = new int[6];
		PlatformInfo.isWindows();
		// The query must answer 8 to fill colorModel as {type, pixel size, r, g, b, a masks}.
		if (pump.m_00_0004(8, 0, colorModel) != 8) {
			throw new IllegalArgumentException("colormodel option unsupported");
		}
		int colorType = colorModel[0];
		int pixelSize = colorModel[1];
		PixelFormat model;
		// Type 8 takes the format from the buffer type instead of from the masks.
		if (colorType == 8) {
			int neededType = PixelFormats.bufferTypeFor(bufferType, false);
			model = PixelFormats.formatFor(bufferType, neededType);
			pixelSize = PixelFormats.bitsForBufferType(neededType);
		} else {
			int rMask = colorModel[2];
			int gMask = colorModel[3];
			int bMask = colorModel[4];
			int aMask = colorModel[5];
			model = new PixelFormat(colorType, rMask, gMask, bMask, aMask);
		}
		// Buffer type 0 always uses the 8-bit indexed path, whatever the peer reported.
		if (bufferType == 0) {
			pixelSize = 8;
		} else if (bufferType == 2 && pixelSize == 16) {
			pixelSize = 24;
			model = PixelFormats.RGB24Copy;
		}

		// 24-bit output is widened to 32-bit opaque pixels, so case 24 below is reached only if no
		// earlier branch produced 24.
		if (pixelSize == 24) {
			pixelSize = 32;
			model = PixelFormats.RGB24Opaque;
		}
		int bpp = model.getDepth();

		TrueWindowsRaster raster;
		PixelBufferProducer sink;
		switch (pixelSize) {
		case 8:
			raster = new IndexedRaster(pump, title);
			sink = new IndexedSurface(raster, eventSink, width, height, bufferType);
			bpp = 8;
			break;
		case 16:
			raster = new ShortRaster(pump, model, title);
			sink = new ShortSurface(raster, eventSink, width, height, bufferType);
			break;
		case 24:
			raster = new ByteRaster(pump, model, title);
			sink = new RgbSurface(raster, eventSink, width, height, bufferType);
			break;
		case 32:
			raster = new IntRaster(pump, model, title);
			sink = new image.raster.IntRaster(raster, eventSink, width, height, bufferType);
			break;
		default:
			throw new IllegalArgumentException("invalid pixel size " + pixelSize);
		}

		// The raster is set before the dispatcher starts, because the event thread stops as soon
		// as it sees no raster.
		pump.setRaster(raster);
		// The peer is initialised and the dispatcher thread started only once; later displays only
		// swap the raster.
		if (!pump.isRunning()) {
			pump.m_00_0000(bpp, new int[] {width, height});
			pump.startDispatcher();
		}

		// Clip tracking stays on only until the first drawing message or commit clears it.
		raster.setActive(flushPending);
		currentRaster = raster;
		return sink;
	}

	/**
	 * Flushes pending output of the native peer
	 */
	public void flush() {
		EventPump pump = eventPump;
		if (pump != null) {
			pump.m_00_0009();
		}
	}

	/**
	 * Forwards a message to the native peer.
	 * @param stream the view data input stream
	 * @param id the message id
	 * @param left the remaining message bytes
	 */
	public void readMessage(byte id, int left, ByteReader stream) {
		// With no pump the message body is skipped using its own length prefix.
		EventPump pump = eventPump;
		if (pump == null) {
			stream.skip(stream.readVarInt());
			return;
		}

		// The first message with id 0x40..0x45 (high bit ignored) releases the clip slots once.
		if (flushPending && (id & 0x7F) >= 0x40 && (id & 0x7F) <= 0x45) {
			currentRaster.clearClips();
			flushPending = false;
		}

		ByteSlice slice = readBuffer;
		int position = 0;
		// The id byte counts toward the total, so one message is left + 1 bytes.
		int remaining = 1 + left;
		do {
			boolean detached = stream.fillSlice(slice, 0, -1);
			byte[] buffer = slice.getBytes();
			int offset = slice.getOffset();
			int length = slice.getLength();

			// The id must precede the body in one array; when the byte before the slice already
			// equals id it is reused in place.
			if (position == 0) {
				// the message id goes in front; copy it there if the buffer does not hold it
				offset--;
				length++;
				if (length > remaining) {
					length = remaining;
				}
				if (offset < 0 || buffer[offset] != id) {
					byte[] copy = new byte[length];
					copy[0] = id;
					System.arraycopy(buffer, offset + 1, copy, 1, length - 1);
					// A copy detaches the data from the stream, so the stream is advanced now and
					// not per write below.
					if (!detached) {
						stream.skip(length - 1);
					}
					buffer = copy;
					offset = 0;
					detached = true;
				}
			}

			if (length > remaining - position) {
				length = remaining - position;
			}

			while (length > 0) {
				// Writes are split into pieces of at most 1600 bytes.
				int chunk = length;
				if (chunk > 1600) {
					chunk = 1600;
				}
				int consumed = pump.m_00_0002(buffer, offset, chunk);
				if (!detached) {
					// On the first piece the id byte was never in the stream, so one less is
					// skipped.
					stream.skip(position == 0 ? consumed - 1 : consumed);
				}
				if (consumed > 0) {
					offset += consumed;
					length -= consumed;
					position += consumed;
				} else {
					// A write that takes nothing would loop forever, so it is treated as fatal.
					throw new Error("TrueWindows protocol error");
				}
			}
		} while (position < remaining);
	}

	/**
	 * Checks the provided instance is the client of this surface
	 * @param client the JSSEWIC1 connection instance
	 * @return true, if the provided instance is the viewer client
	 */
	public boolean isActiveClient(JSSEWIC1 client) {
	    // Identity test against the pump; false whenever no pump exists.
	    return eventPump == client;
	}
	
	/**
	 * Releases the clips of the current raster once
	 */
	public void commit() {
		if (flushPending) {
			currentRaster.clearClips();
			flushPending = false;
		}
	}

	public void resize(int width, int height) {}

	public void sync() {}

	/**
	 * Sets the task bar of the seamless session the remote application windows are shown on.
	 */
	public void setItemManager(ItemManager itemManager) {
		this.itemManager = itemManager;
	}
}
