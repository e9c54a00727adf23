/*
 * Sits between a source ImageProducer and one consumer. Registering a consumer also registers this
 * filter with the source, whose pixel callbacks are cropped to the intersection of the source and
 * target bounds. They are then shifted so the crop corner becomes 0,0, run through the PixelMapper
 * and forwarded one row at a time. For an IndexColorModel, setColorModel fills a byte lookup table
 * that byte pixels then go through. Crop fields start at zero, so until both bounds are set,
 * setDimensions reports 0 by 0 and no pixels are forwarded.
 */
package hob.ui;

import app.io.PixelConverter;
import app.io.PixelFormat;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
* An image filter implements the ImageProducer and ImageConsumer
* interfaces: it takes pixels from one ImageProducer, crops and
* maps them, and sends the results to a single ImageConsumer.
*/

public class ImageFilter
implements ImageConsumer, ImageProducer {
private ImageProducer source;
private PixelMapper mapper;
/**
 * Has 256 entries indexed by the unsigned byte pixel value; it stays null until an IndexColorModel
 * arrives.
 */
private byte[] colorLut;
private Rectangle sourceBounds;
private Rectangle targetBounds;
private ImageConsumer consumer;
/**
 * Row buffers are reused between calls and only grow when cropWidth exceeds their length.
 */
private byte[] rowBuffer;
private int[] intRowBuffer;
private int cropX, cropY;
private int cropWidth, cropHeight;

public ImageFilter(ImageProducer producer, PixelMapper mapper) {
  this.source = producer;
  this.mapper = mapper;
}

private void intersectCrop(Rectangle sourceBounds, Rectangle targetBounds) {
  Rectangle crop = sourceBounds.intersection(targetBounds);
  // An empty intersection zeroes only the size, and a zero width or height makes both setPixels
  // methods forward nothing.
  if (crop.isEmpty()) {
    cropWidth = 0;
    cropHeight = 0;
  }
  else {
    cropX = crop.x;
    cropY = crop.y;
    cropWidth = crop.width;
    cropHeight = crop.height;
  }
}

/**
* Sets source bounds. Pixels are cropped to the intersection
* of source and target bounds.
*/
public void setSourceBounds(Rectangle bounds) {
  this.sourceBounds = bounds;
  if (targetBounds != null) {
    intersectCrop(bounds, targetBounds);
  }
}

/**
* Sets target bounds. Pixels are cropped to the intersection
* of source and target bounds.
*/
public void setTargetBounds(Rectangle bounds) {
  this.targetBounds = bounds;
  if (sourceBounds != null) {
    intersectCrop(sourceBounds, bounds);
  }
}

public synchronized void imageComplete(int success) {
  if (consumer != null) {
    consumer.imageComplete(success);
  }
}

public void setColorModel(ColorModel model) {
  if (model instanceof IndexColorModel) {
    IndexColorModel imageModel = (IndexColorModel) model;
    int[] colors = new int[imageModel.getMapSize()];
    // The palette is copied, passed through the mapper and converted with the converter
    // imageFormat finds for 32-bit ARGB, giving one table byte per palette entry.
    WindowSupport.getInstance().copyColorMap(imageModel, colors);
    PixelFormat rgbFormat = new PixelFormat(32, 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000);
    PixelFormat imageFormat = new PixelFormat(new PixelFormat(32, 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000), colors, 0, colors.length);
    mapper.mapPixels(colors, 0, colors.length);
    PixelConverter converter = imageFormat.findConverter(rgbFormat);
    colorLut = new byte[256];
    converter.convertToBytes(colors, 0, colors.length, colorLut, 0);
  }
  if (consumer != null) {
    consumer.setColorModel(model);
  }
}

public synchronized void setDimensions(int width, int height) {
  // The consumer is never told about an image larger than the crop.
  if (width > cropWidth) {
    width = cropWidth;
  }
  if (height > cropHeight) {
    height = cropHeight;
  }
  if (consumer != null) {
    consumer.setDimensions(width, height);
  }
}

public void setHints(int hints) {
  if (consumer != null) {
    consumer.setHints(hints);
  }
}

public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
  // Rebases off so that off + y * scansize + x keeps pointing at pixel (x, y) after clipping moves
  // x and y. Example: x = 5, y = 2, scansize 100 and off 0 give -205; clipping to x = 10, y = 3
  // then yields 105, the pixel one row down and five to the right.
  off -= y * scansize + x;
  int endX = x + w - 1;
  int endY = y + h - 1;
  int limitX = cropX + cropWidth - 1;
  int limitY = cropY + cropHeight - 1;
  // The far edges are clipped against the original x and y first, then the near edges move x and y
  // in.
  if (endX > limitX) {
    w -= endX - limitX;
  }
  if (endY > limitY) {
    h -= endY - limitY;
  }
  if (x < cropX) {
    w -= cropX - x;
    x = cropX;
  }
  if (y < cropY) {
    h -= cropY - y;
    y = cropY;
  }

  ImageConsumer consumer = this.consumer;
  if (w <= 0 || h <= 0 || consumer == null) {
    return;
  }

  int cropWidth = this.cropWidth;
  // Positions sent on are relative to the crop's corner.
  int destX = x - cropX;
  int destY = y - cropY;
  int srcOffset = off + (y * scansize + x);
  byte[] colorLut = this.colorLut;
  IndexColorModel imageModel = (IndexColorModel) model;

  // With a table, each byte is translated directly and forwarded with the original model.
  if (colorLut != null) {
    byte[] rowBuffer = this.rowBuffer;
    if (rowBuffer == null || cropWidth > rowBuffer.length) {
      this.rowBuffer = rowBuffer = new byte[cropWidth];
    }
    while (--h >= 0) {
      for (int i = 0, srcPos = srcOffset; i < w; i++, srcPos++) {
        rowBuffer[i] = colorLut[pixels[srcPos] & 0xff];
      }
      consumer.setPixels(destX, destY, w, 1, model, rowBuffer, 0, cropWidth);
      destY++;
      srcOffset += scansize;
    }
  }
  else {
    int[] intRowBuffer = this.intRowBuffer;
    if (intRowBuffer == null || cropWidth > intRowBuffer.length) {
      this.intRowBuffer = intRowBuffer = new int[cropWidth];
    }
    // Without a table, the model must be an IndexColorModel. Indices are expanded through its
    // color map with alpha forced opaque, mapped, and sent with the default RGB model.
    int[] colors = new int[imageModel.getMapSize()];
    WindowSupport.getInstance().copyColorMap(imageModel, colors);
    ColorModel rgb = ColorModel.getRGBdefault();
    PixelMapper mapper = this.mapper;
    while (--h >= 0) {
      for (int i = 0, srcPos = srcOffset; i < w; i++, srcPos++) {
        intRowBuffer[i] = colors[pixels[srcPos] & 0xff] | 0xff000000;
      }
      mapper.mapPixels(intRowBuffer, 0, w);
      consumer.setPixels(destX, destY, w, 1, rgb, intRowBuffer, 0, cropWidth);
      destY++;
      srcOffset += scansize;
    }
  }
}

public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
  off -= y * scansize + x;
  int endX = x + w - 1;
  int endY = y + h - 1;
  int limitX = cropX + cropWidth - 1;
  int limitY = cropY + cropHeight - 1;
  if (endX > limitX) {
    w -= endX - limitX;
  }
  if (endY > limitY) {
    h -= endY - limitY;
  }
  if (x < cropX) {
    w -= cropX - x;
    x = cropX;
  }
  if (y < cropY) {
    h -= cropY - y;
    y = cropY;
  }

  ImageConsumer consumer = this.consumer;
  if (w <= 0 || h <= 0 || consumer == null) {
    return;
  }

  int[] intRowBuffer = this.intRowBuffer;
  int cropWidth = this.cropWidth;
  if (intRowBuffer == null || cropWidth > intRowBuffer.length) {
    this.intRowBuffer = intRowBuffer = new int[cropWidth];
  }

  int destX = x - cropX;
  int destY = y - cropY;
  int srcOffset = off + (y * scansize + x);
  PixelMapper mapper = this.mapper;
  while (--h >= 0) {
    // Rows are copied first, so the mapper changes only this buffer and not the producer's array.
    for (int i = 0, srcPos = srcOffset; i < w; i++, srcPos++) {
      intRowBuffer[i] = pixels[srcPos];
    }
    mapper.mapPixels(intRowBuffer, 0, w);
    consumer.setPixels(destX, destY, w, 1, model, intRowBuffer, 0, cropWidth);
    destY++;
    srcOffset += scansize;
  }
}

public void setProperties(Hashtable table) {
  if (consumer != null) {
    consumer.setProperties(table);
  }
}

/**
 * Only one consumer is held, and a different one replaces it. The filter subscribes to the source
 * only if it is not already a consumer there.
 */
public synchronized void addConsumer(ImageConsumer consumer) {
  if (!isConsumer(consumer)) {
    this.consumer = consumer;
  }
  if (!source.isConsumer(this)) {
    source.addConsumer(this);
  }
}

public synchronized boolean isConsumer(ImageConsumer consumer) {
  return this.consumer == consumer;
}

public synchronized void removeConsumer(ImageConsumer consumer) {
  // Requests from consumers other than the current one are ignored.
  if (this.consumer == consumer) {
    source.removeConsumer(this);
    this.consumer = null;
  }
}

public void requestTopDownLeftRightResend(ImageConsumer consumer) {
  source.requestTopDownLeftRightResend(this);
}

public void startProduction(ImageConsumer consumer) {
  addConsumer(consumer);
  if (this.consumer != consumer) {
    throw new Error();
  }
  source.startProduction(this);
}
}
