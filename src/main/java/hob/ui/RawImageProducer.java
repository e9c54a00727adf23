/*
 * Decodes a raw image from a byte array and serves it as an AWT ImageProducer. The constructor
 * parses the whole buffer up front into an ARGB pixel array. startProduction later pushes those
 * pixels to one consumer, either unchanged or blended onto an optional background colour set by
 * setBackground. Only one consumer is held at a time, and adding a new one replaces the last.
 */
package hob.ui;

import app.io.ByteReader;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class RawImageProducer implements ImageProducer {

	private ImageConsumer consumer;
	private Color background;
	private int[] pixels;
	private int width;
	private int height;

	/**
	 * The header is three ints: width, height and colour table size. After it comes a table of
	 * ARGB ints and one index per pixel, or, when the table size is -1, ARGB ints directly. Here
	 * width is the byte count of the data starting at offset i, so the size checks compare header
	 * values against it. For example, 4x3 pixels in a 100-byte buffer pass, since 12 <= 100.
	 */
	RawImageProducer(byte[] s, int i, int width) {
		int height;
		ByteReader buffer;
		int length = width;
		buffer = new ByteReader(s, i, i + width);

		this.width = width = buffer.readInt32LEAt();
		this.height = height = buffer.readInt32LEAt();
		int tableSize = buffer.readInt32LEAt();
		if (width < 0 || height < 0 || (long) width * height > length) {
			throw new IllegalArgumentException("invalid image size");
		}
		if (tableSize < -1 || (long) tableSize * 4 > length) {
			throw new IllegalArgumentException("invalid color table size");
		}
		int imageSize = width * height;
		int[] pixel = new int[imageSize];
		pixels = pixel;
		// a table size of -1 means the pixels follow as direct ARGB values, otherwise as palette indices
		if (tableSize == -1) {
			for (i = 0; i < imageSize; i++) {
				pixel[i] = buffer.readInt32LEAt();
			}
		}
		else {
			int[] color = new int[tableSize];
			for (i = 0; i < tableSize; i++) {
				color[i] = buffer.readInt32LEAt();
			}
			// Index width follows the table size: tables of at most 256 entries use one byte per
			// pixel, and tables of up to 65536 use two. For example, a 300-entry table reads 2
			// bytes per pixel, and a 70000-entry table throws an Error.
			if (tableSize <= 256) {
				for (i = 0; i < imageSize; i++) {
					pixel[i] = color[checkIndex(buffer.readUnsignedByte(), tableSize)];
				}
			}
			else {
				if (tableSize <= 65536) {
					for (i = 0; i < imageSize; i++) {
						pixel[i] = color[checkIndex(buffer.readUint16LEAt(), tableSize)];
					}
				}
				else {
					throw new Error("unsupport color table size");
				}
			}
		}
	}

	/**
	 * A zero-length table rejects every index, so it only works for an empty image.
	 */
	private static int checkIndex(int index, int tableSize) {
		if (index < 0 || index >= tableSize) {
			throw new IllegalArgumentException("color index out of range");
		}
		return index;
	}

	public void setBackground(Color c) {
		background = c;
	}

	public synchronized void addConsumer(ImageConsumer ic) {
		if (!isConsumer(ic)) {
			consumer = ic;
		}
	}

	public synchronized boolean isConsumer(ImageConsumer ic) {
		return consumer == ic;
	}

	public synchronized void removeConsumer(ImageConsumer ic) {
		if (consumer == ic) {
			consumer = null;
		}
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
	}

	/**
	 * If another thread swaps the consumer between addConsumer and the check, production ends with
	 * an Error instead of sending pixels.
	 */
	public void startProduction(ImageConsumer ic) {
		addConsumer(ic);
		if (consumer != ic) {
			throw new Error();
		}

		int width = this.width;
		int height = this.height;
		ic.setDimensions(width, height);
		ic.setHints(30);

		ColorModel model = ColorModel.getRGBdefault();
		ic.setColorModel(model);

		Color background = this.background;
		int[] array = pixels;
		if (background != null) {
			int index = background.getRGB();
			int j = 0;
			int[] line = new int[width];

			int backR = (index >> 16) & 0xff;
			int backG = (index >> 8) & 0xff;
			int backB = index & 0xff;

			// blend each pixel over the background colour by its alpha, producing opaque rows
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					index = array[j++];

					int r = (index >> 16) & 0xff;
					int g = (index >> 8) & 0xff;
					int b = index & 0xff;
					int a = index >>> 24;

					// With alpha 128, red 200 and background red 0, the result is 128*200/255 +
					// 127*0/255 = 100. Alpha 255 keeps the pixel, and alpha 0 gives the
					// background.
					int ai = 255 - a;
					line[x] = (0xff << 24)
							| ((((a * r) / 255 + (ai * backR) / 255) & 0xff) << 16)
							| ((((a * g) / 255 + (ai * backG) / 255) & 0xff) << 8)
							| (((a * b) / 255 + (ai * backB) / 255) & 0xff);
				}
				ic.setPixels(0, y, width, 1, model, line, 0, width);
			}
		}
		else
			ic.setPixels(0, 0, width, height, model, array, 0, width);

		// STATICIMAGEDONE: a single frame, with no further pixels sent.
		ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}
}
