/*
 * Turns drawing calls into region orders and hands them to a DisplaySink on a background worker
 * thread. Producers reach dispatch, which either holds orders in a deferred list or passes them to
 * submitOrder. submitOrder stamps each order, appends it to the shared queue and wakes the worker.
 * The worker's run loop and nextBatch, which the sink calls while handling an order, take orders
 * off the queue. If the oldest backlog is older than the timeout, a throttle flag blocks
 * producers. The queue object is also the monitor for every handshake flag. The worker exits after
 * about five idle seconds and is restarted on the next submit. beginUpdate and endUpdate wait for
 * the worker to stop. putBitmapEx decodes bitmaps straight to the sink.
 */
package app.view.render;

import app.io.CoreUtils;
import app.io.PixelConverter;
import app.io.PixelFormat;
import app.io.TraceWriter;
import hob.rdp.BatchListener;
import hob.rdp.BitmapDecoder;
import hob.rdp.DisplayDriver;
import hob.rdp.FrameEncoder;
import hob.rdp.Glyph;
import hob.rdp.GlyphRect;
import app.view.render.core.PixelFormats;
import image.raster.RasterOps;

import java.awt.Toolkit;

public abstract class ScreenUpdater extends DisplayDriver implements Runnable {
   /**
    * The sink is installed as the encoder's override. The worker thread starts at once and waits
    * on the empty queue. Clip trace ids of -1 mean clip tracing is off until setTrace enables it.
    */
   protected ScreenUpdater(DisplaySink sink, FrameEncoder enc, int width, int height, int colorMode) {
      super(enc, width, height);
      this.sink = sink;
      this.colorMode = colorMode;
      this.threadPriority = 6;
      enc.setOverride(this.sink);
      this.deferred = new RegionList();
      this.queue = new RegionList();
      this.pools = new PoolSet();
      this.startThread();
      this.clipPosId = -1;
      this.clipCountId = -1;
   }

   /**
    * Builds the source converters from inPixels, then uses colorMode to choose the colour map from
    * paletteSource, the bytes per pixel and the largest raw pixel value. For example, mode 1
    * (15-bit) gives 2 bytes and a maximum of 0x7fff, and mode 4 gives 4 bytes and a maximum of -1,
    * which has all 32 bits set. An unknown mode throws.
    */
   protected final void setPalette(PixelFormat inPixels, boolean isBgr, PixelFormat paletteSource) {
      this.screenFormat = inPixels;
      this.srcPaletteOp = PixelFormats.toPaletteOp(inPixels);
      this.srcRgb555Op = PixelFormats.toRgb555Op(inPixels);
      this.srcRgb565Op = PixelFormats.toRgb565Op(inPixels);
      this.srcRgb24Op = PixelFormats.toRgb24Op(inPixels, isBgr);
      this.srcArgbOp = PixelFormats.toArgbOp(inPixels);
      int lut_conv_max;
      switch(this.colorMode) {
      case 0:
         // Colours are indices of the palette in force (the server's), not of the default palette.
         this.colorMap = paletteSource.findConverter(paletteSource);
         this.bytesPerPixel = 1;
         lut_conv_max = 255;
         break;
      case 1:
         this.colorMap = PixelFormats.toRgb555Op(paletteSource);
         this.bytesPerPixel = 2;
         lut_conv_max = '\u7fff';
         break;
      case 2:
         this.colorMap = PixelFormats.toRgb565Op(paletteSource);
         this.bytesPerPixel = 2;
         lut_conv_max = '\uffff';
         break;
      case 3:
         this.colorMap = PixelFormats.toRgb24Op(paletteSource, isBgr);
         this.bytesPerPixel = 3;
         lut_conv_max = 16777215;
         break;
      case 4:
         this.colorMap = PixelFormats.toRgb24Op(paletteSource, isBgr);
         this.bytesPerPixel = 4;
         lut_conv_max = -1;
         break;
      default:
         throw new IllegalArgumentException(new StringBuffer().append("Unsupported color mode ").append(this.colorMode).toString());
      }

      // If the map is exact, zeroPixel and maxPixel pass through it; otherwise they keep the raw
      // values, so mode 2 gives maxPixel 65535.
      this.exact = this.colorMap.isExact();
      this.zeroPixel = this.exact?this.colorMap.lookup(0):0;
      this.maxPixel = this.exact?this.colorMap.lookup(lut_conv_max):lut_conv_max;
   }

   /**
    * These destination converters are what putBitmapEx applies to decoded bitmaps of each source
    * depth.
    */
   protected final void setDerivedConverters(PixelFormat surface, boolean keepOrder) {
      this.sourceFormat = surface;
      this.dstDefaultOp = PixelFormats.toDefaultOp(surface);
      this.dstPaletteOp = PixelFormats.toPaletteOp(surface);
      this.dstRgb555Op = PixelFormats.toRgb555Op(surface);
      this.dstRgb565Op = PixelFormats.toRgb565Op(surface);
      this.dstRgb24Op = PixelFormats.toRgb24Op(surface, keepOrder);
      this.dstArgbOp = PixelFormats.toArgbOp(surface);
   }

   /**
    * Replaces both palette converters with ones built from the whole table starting at index 0. It
    * reads screenFormat and sourceFormat, so setPalette and setDerivedConverters must run first.
    */
   protected void setColorTable(int[] colorTable) {
      byte off = 0;
      int count = colorTable.length;

      this.srcPaletteOp = PixelFormats.toCustomOp(this.screenFormat, colorTable, off, count);
      this.dstPaletteOp = PixelFormats.toCustomOp(this.sourceFormat, colorTable, off, count);
   }

   /**
    * Runs from the constructor and from submitOrder, which holds the queue lock, after the
    * previous worker has exited.
    */
   private void startThread() {
      Thread t = new Thread(this, "RDP screen updater");

      t.setPriority(this.threadPriority);
      this.worker = t;
      this.threadExited = false;
      t.start();
   }

   // Asks the worker thread to stop and waits until it has exited.
   private void awaitIdle() {
      RegionList regionQueue = this.queue;

      // Loops because the worker may be inside handleOrder and only sees stopRequested at its next
      // pass. When the worker stops, run sets threadExited and notifies. If the worker has already
      // left after an idle timeout, the loop is skipped.
      synchronized(this.queue) {
         while(!this.threadExited) {
            this.stopRequested = true;
            if(this.consumerWaiting) {
               regionQueue.notify();
            }

            try {
               regionQueue.wait();
            } catch (InterruptedException ignored) {
            }
         }

         this.stopRequested = false;
      }
   }

   /**
    * Despite its name, sets the backlog age limit in milliseconds that nextBatch uses for
    * throttling. -1 selects 150, and other values are clamped to 0..10000, so 20000 becomes 10000.
    */
   public void setPriority(int timeoutMs) {
      if(timeoutMs == -1) {
         timeoutMs = 150;
      }

      if(timeoutMs < 0) {
         timeoutMs = 0;
      } else if(timeoutMs > 10000) {
         timeoutMs = 10000;
      }

      this.timeoutMs = timeoutMs;
   }

   /**
    * The value is kept for workers started later and applied at once to a worker that is still
    * alive.
    */
   public void setThreadPriority(int threadPriority) {
      this.threadPriority = threadPriority;
      Thread t = this.worker;
      if(t != null) {
         t.setPriority(threadPriority);
      }

   }

   /**
    * Bit 1 of flags turns on the two clip counters by interning their keys; otherwise the ids go
    * back to -1 and reportTrace writes nothing for them.
    */
   public void setTrace(TraceWriter trace, int flags) {
      if(trace != null && (flags & 1) != 0) {
         this.clipPosId = trace.internString("rdp.ui.update.clip_pos");
         this.clipCountId = trace.internString("rdp.ui.update.clip_count");
      } else {
         this.clipPosId = -1;
         this.clipCountId = -1;
      }

      this.trace = trace;
      this.traceFlags = flags;
   }

   public int getMouseX() {
      return this.width2;
   }

   public int getMouseY() {
      return this.height2;
   }

   /**
    * Keeps only the low 16 bits of the transformed defaults.
    */
   public int getHeight() {
      return FrameEncoder.transformFlags(2, this.bitmapCache.queryDefaults()) & '\uffff';
   }

   public void setMode(int mode) {
      this.bitmapCache.setColorMode(mode);
      this.sink.setColorMode(mode);
   }

   public void processBatch(BatchListener listener, int flags) {
      super.processBatch(listener, flags);
      this.sink.setFlags(flags);
   }

   public int getDepth() {
      return this.sink.getWidth() | 4;
   }

   public boolean isReady() {
      return this.ready;
   }

   public void flush() {
   }

   /**
    * Clamps the rectangle to 0..width2-1 by 0..height2-1 and replaces the clip rectangle with it;
    * for example, right=2000 with width2=1024 becomes 1023.
    */
   public void fillRect(int left, int top, int right, int bottom) {
      if(right >= this.width2) {
         right = this.width2 - 1;
      }

      if(bottom >= this.height2) {
         bottom = this.height2 - 1;
      }

      if(left < 0) {
         left = 0;
      }

      if(top < 0) {
         top = 0;
      }

      this.clipLeft = left;
      this.clipTop = top;
      this.clipRight = right;
      this.clipBottom = bottom;
   }

   /**
    * Intersects with the current clip, so each edge can only move inward.
    */
   public void setClipBounds(int left, int top, int right, int bottom) {
      if(left > this.clipLeft) {
         this.clipLeft = left;
      }

      if(top > this.clipTop) {
         this.clipTop = top;
      }

      if(right < this.clipRight) {
         this.clipRight = right;
      }

      if(bottom < this.clipBottom) {
         this.clipBottom = bottom;
      }

   }

   /**
    * Resets the clip to the whole width2 by height2 area.
    */
   public void sync() {
      this.clipLeft = 0;
      this.clipTop = 0;
      this.clipRight = this.width2 - 1;
      this.clipBottom = this.height2 - 1;
   }

   /**
    * Mode 0 starts collecting orders in the deferred list. Mode 1 stops collecting and submits the
    * held orders in order. Other modes are ignored.
    */
   public void setTimeoutHint(int mode) {
      switch(mode) {
      case 0:
         this.deferring = true;
         break;
      case 1:
         this.deferring = false;
         RegionList orders = this.deferred;

         Region order;
         while((order = orders.removeFirst()) != null) {
            this.submitOrder(order);
         }
      }

   }

   /**
    * Deferred orders get tag 0 and stay off the worker queue. The list is processed under the
    * queue lock because the pool set is shared with the worker.
    */
   private void dispatch(Region order) {
      if(this.deferring) {
         order.tag = 0;
         RegionList orders = this.deferred;

         orders.addRegion(order);

         synchronized(this.queue) {
            Region.subtractList(orders, (RegionList)null, order, this.pools, 2147483647);
         }
      } else {
         this.submitOrder(order);
      }

   }

   /**
    * Runs under the queue lock from submitOrder. It writes how many orders were taken since the
    * last report and, when the queue is not empty, its current size.
    */
   private void reportTrace() {
      if(this.clipPosId != -1) {
         ++this.reportCount;
         int oc = this.orderCount;
         int ol = this.lastOrderCount;
         int delta = oc - ol;

         this.lastOrderCount = oc;
         this.trace.writeRebind(this.clipPosId, new StringBuffer().append("").append(delta).toString());
      }

      if(this.clipCountId != -1) {
         int count = this.queue.size;
         if(count > 0) {
            this.trace.writeRebind(this.clipCountId, new StringBuffer().append("").append(count).toString());
         }
      }

   }

   private void beforeSubmit() {
   }

   private void afterSubmit() {
   }

   /**
    * Every order is tagged with the low 16 bits of the batch timestamp, which nextBatch compares
    * for age.
    */
   private void submitOrder(Region ord) {
      // The first order after beginUpdate or isRunning takes a fresh time; later orders share it
      // until a new stamp is requested.
      if(this.needsStamp) {
         this.timestamp = System.currentTimeMillis();
         this.needsStamp = false;
      }

      // The char cast keeps the low 16 bits; for example, a time ending in 0x12345 gives tag
      // 0x2345.
      ord.tag = (char)((int)this.timestamp);
      RegionList regionQueue = this.queue;

      synchronized(this.queue) {
         // Restarts a worker that left after idling or after a failure.
         if(this.threadExited) {
            this.startThread();
         }

         this.reportTrace();
         regionQueue.addRegion(ord);
         this.beforeSubmit();
         Region.subtractList(regionQueue, (RegionList)null, ord, this.pools, 2147483647);
         this.afterSubmit();

         try {
            // Blocks this producer while nextBatch has marked the backlog too old; run, nextBatch
            // or a worker failure clears the flag and notifies. An interrupt ends the wait early.
            while(this.throttled) {
               this.producerBlocked = true;
               regionQueue.wait();
               this.producerBlocked = false;
            }
         } catch (InterruptedException e) {
            this.producerBlocked = false;
         }

         Throwable t;
         // A throwable recorded by the worker is raised in the producer; nothing here clears it,
         // so every later submit raises it again. A checked throwable is rewrapped as an Error
         // that carries only its message.
         if((t = this.failure) != null) {
            if(t instanceof RuntimeException) {
               throw (RuntimeException)t;
            }

            if(t instanceof Error) {
               throw (Error)t;
            }

            throw new Error(t.getMessage());
         }

         // Notifies only when the worker is waiting for work.
         if(this.consumerWaiting) {
            regionQueue.notify();
         }

      }
   }

   /**
    * Stops the worker and returns all deferred and queued orders to the pools, then asks for a new
    * timestamp. The next submit restarts the worker. With tracing, writes the report and order
    * counters as "reports:orders".
    */
   public void beginUpdate() {
      super.beginUpdate();
      this.awaitIdle();
      this.deferring = false;
      this.deferred.releaseAll(this.pools);
      this.queue.releaseAll(this.pools);
      this.needsStamp = true;
      TraceWriter trace = this.trace;
      if(trace != null) {
         int barc = this.reportCount;
         int boc = this.orderCount;

         this.beginReports = barc;
         this.lastOrderCount = boc;
         trace.writePair("rdp.ui.update.begin", new StringBuffer().append(barc).append(":").append(boc).toString());
      }

   }

   /**
    * Waits for the worker to stop before closing the sink. It then writes the clip keys and turns
    * clip tracing off; setTrace must be called again to re-enable it.
    */
   public void endUpdate() {
      this.awaitIdle();
      this.sink.close();
      TraceWriter trace = this.trace;
      if(trace != null && this.clipPosId != -1) {
         trace.writeStringRef(this.clipPosId, "rdp.ui.update.clip_pos");
      }

      this.clipPosId = -1;
      if(trace != null && this.clipCountId != -1) {
         trace.writeStringRef(this.clipCountId, "rdp.ui.update.clip_count");
      }

      this.clipCountId = -1;
   }

   /**
    * Converts the size to inclusive corners and clips them against width and height, not width2
    * and height2. For example, left=-5, width=10 gives left 0 and right 4. The order is dropped
    * when clipping the right or bottom edge leaves it empty.
    */
   public void copyRect(int left, int top, int width, int height) {
      int right = left + width - 1;
      int bottom = top + height - 1;

      if(left < 0) {
         left = 0;
      }

      if(top < 0) {
         top = 0;
      }

      if(right >= this.width) {
         right = this.width - 1;
         if(right < left) {
            return;
         }
      }

      if(bottom >= this.height) {
         bottom = this.height - 1;
         if(bottom < top) {
            return;
         }
      }

      Region order = this.takeFromPool(0);
      if(order != null) {
         order.setBounds(left, top, right, bottom);
         this.dispatch(order);
      } else {
         this.dispatch(new Region(left, top, right, bottom));
      }

   }

   public void clear() {
   }

   /**
    * Flushes the sink, asks for a new timestamp for the next order and runs the clear hook; it
    * always returns true.
    */
   public final boolean isRunning() {
      this.sink.flush();
      this.needsStamp = true;
      this.clear();
      return true;
   }

   public void run() {
      RegionList regionQueue = this.queue;
      Region ord = null;

      try {
         while(true) {
            synchronized(this.queue) {
               // At the start of each pass the worker clears the throttle and frees a producer
               // blocked in submitOrder.
               if(this.throttled) {
                  this.throttled = false;
                  if(this.producerBlocked) {
                     regionQueue.notify();
                  }
               }

               while(true) {
                  // Completes the awaitIdle handshake: it marks the thread as exited, clears the
                  // request and wakes the waiter.
                  if(this.stopRequested) {
                     this.threadExited = true;
                     this.stopRequested = false;
                     this.worker = null;
                     regionQueue.notify();
                     return;
                  }

                  ord = regionQueue.removeFirst();
                  if(ord != null) {
                     ++this.orderCount;
                     break;
                  }

                  this.consumerWaiting = true;
                  long tstart = System.currentTimeMillis();

                  try {
                     // Waits at most 5 seconds. New work or a stop request goes straight back to
                     // the checks.
                     regionQueue.wait(5000L);
                     if(!regionQueue.isEmpty() || this.stopRequested) {
                        continue;
                     }

                     // exit the worker after an idle period; it is restarted on the next submit
                     long now = System.currentTimeMillis();
                     // The worker exits only when the wait really lasted longer than 4950 ms with
                     // nothing queued; a shorter wakeup loops again.
                     if(now - tstart > 4950L) {
                        this.consumerWaiting = false;
                        this.threadExited = true;
                        return;
                     }
                  } catch (InterruptedException e) {
                     System.err.println(new StringBuffer().append("c_rdpui_default.run() error: ").append(e).toString());
                  }

                  this.consumerWaiting = false;
               }
            }

            // The sink runs outside the lock so producers can keep queuing, and it may call
            // nextBatch while it works.
            this.lastDepth = ord.depth;
            this.sink.handleOrder(ord, this);
         }
      } catch (Throwable t) {
         // Records the failure for submitOrder to raise and releases any blocked producer.
         // ThreadDeath is rethrown after the trace is printed.
         synchronized(this.queue) {
            this.threadExited = true;

            this.failure = t;
            if(this.throttled) {
               this.throttled = false;
               if(this.producerBlocked) {
                  regionQueue.notify();
               }
            }
         }

         t.printStackTrace();
         CoreUtils.rethrowIfThreadDeath(t);
      }
   }

   /**
    * Called by the sink while it handles an order. It returns the finished regions to the pools
    * and takes the next queued order, or returns null when a stop is requested or the queue is
    * empty.
    */
   public Region nextBatch(Region done, Region batch) {
      RegionList regionQueue = this.queue;

      synchronized(this.queue) {
         this.pools.releaseChain(done, batch);
         if(this.stopRequested) {
            return null;
         } else {
            Region r = regionQueue.removeFirst();
            if(r == null) {
               return null;
            } else {
               ++this.orderCount;
               char timeStampLo = (char)((int)this.timestamp);
               // The signed 16-bit difference handles wraparound; for example, a stamp with low
               // bits 0x0010 and a tag of 0xFFF0 gives 32.
               short elapsed = (short)(timeStampLo - r.tag);
               // If more orders wait and elapsed is over the limit, for example 200 against 150,
               // producers are throttled; otherwise any throttle is lifted and the blocked
               // producer is woken.
               int limit = this.timeoutMs;
               boolean wasThrottled = this.throttled;

               // block producers while the backlog is older than the timeout
               if(!regionQueue.isEmpty() && elapsed > limit) {
                  if(!wasThrottled) {
                     this.throttled = true;
                  }
               } else if(wasThrottled) {
                  this.throttled = false;
                  if(this.producerBlocked) {
                     regionQueue.notify();
                  }
               }

               return r;
            }
         }
      }
   }

   /**
    * Takes the lock because nextBatch returns regions to the same pools from the worker thread;
    * callers treat null as an empty pool.
    */
   private Region takeFromPool(int kind) {
      synchronized(this.queue) {
         return this.pools.takeBucket(kind);
      }
   }

   /**
    * Reuses a pooled plain region when one is available, otherwise allocates one, then routes it
    * through dispatch; submitFill and submitLine do the same with pool kinds 1 and 4.
    */
   protected void submitRect(int left, int top, int right, int bottom) {
      Region ord = this.takeFromPool(0);
      if(ord != null) {
         ord.setBounds(left, top, right, bottom);
         this.dispatch(ord);
      } else {
         this.dispatch(new Region(left, top, right, bottom));
      }

   }

   protected void submitFill(int left, int top, int right, int bottom, int c666) {
      Region ord = this.takeFromPool(1);
      if(ord != null) {
         ((FillRegion)ord).setBoundsAndColor(left, top, right, bottom, c666);
         this.dispatch(ord);
      } else {
         this.dispatch(new FillRegion(left, top, right, bottom, c666));
      }

   }

   public void submitLine(int left, int top, int right, int bottom, int im_color, int ps_p1x, int ps_p1y, int ps_p2x, int ps_p2y) {
      Region ord = this.takeFromPool(4);
      if(ord != null) {
         ((LineOrder)ord).setLine(left, top, right, bottom, im_color, ps_p1x, ps_p1y, ps_p2x, ps_p2y);
         this.dispatch(ord);
      } else {
         this.dispatch(new LineOrder(left, top, right, bottom, im_color, ps_p1x, ps_p1y, ps_p2x, ps_p2y));
      }

   }

   public void ignoreRect(int left, int top, int right, int bottom) {
   }

   /**
    * The colour arguments are dropped and a plain rectangle is queued.
    */
   public void submitRectIgnoring(int left, int top, int right, int bottom, int c666, int ignore_color) {
      this.submitRect(left, top, right, bottom);
   }

   /**
    * Only sounds the system beep; the offset is not stored.
    */
   public void setOffset(int x, int y) {
      Toolkit.getDefaultToolkit().beep();
   }

   /**
    * Decodes a bitmap into one int per pixel, converts it when the converter is exact, extracts
    * the mask and passes everything to the sink.
    */
   public Object putBitmapEx(int im_left, int im_top, int im_width, int im_height, int mask_bytes, int mask_pre, int orig_depth, byte[] src, int depth, Object stripeInfo, boolean deferring) {
      // Keeps width times height within int range and keeps the pixel start, the gap before the
      // mask and the mask inside src; for example, 70000 by 70000 is rejected.
      if(im_width < 0 || im_height < 0 || mask_bytes < 0 || depth < 0 || mask_pre < 0
         || (long)im_width * (long)im_height > Integer.MAX_VALUE
         || (long)depth + (long)mask_pre + (long)mask_bytes > (long)src.length) {
         throw new IllegalArgumentException("invalid bitmap dimensions");
      }

      // pixels is the read position for pixel data; src1 starts mask_pre bytes after it and later
      // marks where mask bytes are read.
      int pixels = depth;
      int src1 = depth + mask_pre;
      int n = im_width * im_height;
      int[] dst = new int[n];
      byte[] mask = new byte[mask_bytes];
      int dstPos = 0;
      PixelConverter conv;
      switch(orig_depth) {
      case 1:
         for(int h = im_height; --h >= 0; ) {
            for(int w = im_width; w > 0; w -= 8) {
               // Puts the byte in the top bits so a sign test reads each bit, most significant
               // first. A set bit gives opaque white (-1) and a clear bit gives opaque black. Rows
               // are padded to whole bytes, so width 10 reads 2 bytes per row and uses 10 bits.
               int bits = src[pixels++] << 24;

               for(int m = w > 8?8:w; --m >= 0; bits <<= 1) {
                  if(bits < 0) {
                     dst[dstPos++] = -1;
                  } else {
                     dst[dstPos++] = -16777216;
                  }
               }
            }
         }

         conv = this.dstDefaultOp;
         break;
      case 2:
         // each row holds two bit planes; rows are filled from the bottom up
         for(int h = im_height; --h >= 0; ) {
            int pos = h * im_width;

            for(int w = im_width; w > 0; w -= 8) {
               byte bits = src[pixels++];
               int end = pos + (w > 8?8:w);
               int bit = 8;

               while(pos < end) {
                  --bit;
                  // The first plane supplies bit 1 and the second plane, ORed in, supplies bit 0,
                  // so each pixel becomes a value from 0 to 3.
                  dst[pos++] = (bits >> bit & 1) << 1;
               }
            }

            pos = h * im_width;

            for(int w = im_width; w > 0; w -= 8) {
               byte bits = src[pixels++];
               int end = pos + (w > 8?8:w);
               int bit = 8;

               while(pos < end) {
                  --bit;
                  dst[pos++] |= bits >> bit & 1;
               }
            }
         }

         conv = this.dstPaletteOp;
         break;
      case 8:
         BitmapDecoder.decode8(src, pixels, src1, dst, dstPos, im_width, im_height, im_width, im_height, 2);
         conv = this.dstPaletteOp;
         break;
      case 15:
         BitmapDecoder.decode16(src, pixels, src1, dst, dstPos, im_width, im_height, im_width, im_height, 2);
         conv = this.dstRgb555Op;
         break;
      case 16:
         BitmapDecoder.decode16(src, pixels, src1, dst, dstPos, im_width, im_height, im_width, im_height, 2);
         conv = this.dstRgb565Op;
         break;
      case 24:
         BitmapDecoder.decode24(src, pixels, src1, dst, dstPos, im_width, im_height, im_width, im_height, 2);
         conv = this.dstRgb24Op;
         break;
      case 32:
         BitmapDecoder.decode32(src, pixels, src1, dst, dstPos, im_width, im_height, im_width, im_height, 2);
         conv = this.dstArgbOp;
         break;
      default:
         throw new Error("unsupported colordepth");
      }

      // Inexact converters leave the decoded values unchanged.
      if(conv.isExact()) {
         conv.convert(dst, 0, n);
      }

      if(mask_bytes > 0) {
         if(orig_depth != 1) {
            int rows = im_height;
            // Mask row bytes are rounded up to an even count: width 10 needs 2 bytes and stays 2,
            // width 17 needs 3 and becomes 4.
            int stride = (im_width + 7 >>> 3) + 1 & -2;
            int m = mask_bytes;
            if((long)stride * (long)rows > (long)mask_bytes) {
               throw new IllegalArgumentException("invalid bitmap mask size");
            }

            // mask rows are stored in reverse order
            while(--rows >= 0) {
               // Fills the mask from its end backwards, so the first stored row lands last.
               m -= stride;
               RasterOps.copyBytes(src, src1, mask, m, stride);
               src1 += stride;
            }
         } else {
            // A 1-bit bitmap's mask is copied as stored.
            System.arraycopy(src, src1, mask, 0, mask_bytes);
         }
      }

      // Only a 32-bit source is reported as depth 32; every other depth is passed as 24.
      Object image = this.sink.putImage(orig_depth == 32?32:24, im_left, im_top, im_width, im_height, mask, dst, mask_bytes, n, stripeInfo);
      if(deferring) {
         this.sink.releaseImage(image);
      }

      return image;
   }

   /**
    * This and the next four methods only forward to differently named sink methods.
    */
   public void endBatch() {
      this.sink.begin();
   }

   public void flushCache() {
      this.sink.end();
   }

   public void setCursorPos(int x, int y) {
      this.sink.beepOrBell(x, y);
   }

   public void freeBrush(Object server_cookie) {
      this.sink.drawObject(server_cookie);
   }

   public void freeGlyph(Object server_cookie) {
      this.sink.releaseImage(server_cookie);
   }

   /**
    * Glyph creation, glyph drawing and bitmap selection are not supported and always throw.
    */
   public Object createGlyph(int x, int y, int w, int h, byte[] data, int off, int hints, Glyph in) {
      throw new Error("not supported");
   }

   public void drawGlyphs(Glyph cache_id, int x, int y, int w, int h, int start, int urh, int carry, int bytes, GlyphRect[] plot, int count) {
      throw new Error("not supported");
   }

   public void selectBitmap(Object server_cookie) {
      throw new Error("not supported");
   }

   protected DisplaySink sink;
   /**
    * width2 and height2 bound the clip rectangle in fillRect and sync.
    */
   protected int width2;
   protected int height2;
   protected int clipLeft;
   protected int clipTop;
   protected int clipRight;
   protected int clipBottom;
   protected boolean ready;
   protected int colorMode;
   protected int bytesPerPixel;
   protected PixelFormat screenFormat;
   protected PixelConverter colorMap;
   protected PixelConverter srcPaletteOp;
   protected PixelConverter srcRgb555Op;
   protected PixelConverter srcRgb565Op;
   protected PixelConverter srcRgb24Op;
   protected PixelConverter srcArgbOp;
   protected boolean exact;
   protected int zeroPixel;
   protected int maxPixel;
   protected PixelFormat sourceFormat;
   private PixelConverter dstDefaultOp;
   private PixelConverter dstPaletteOp;
   private PixelConverter dstRgb555Op;
   private PixelConverter dstRgb565Op;
   private PixelConverter dstRgb24Op;
   private PixelConverter dstArgbOp;
   private boolean deferring;
   private RegionList deferred;
   /**
    * Holds orders waiting for the worker; its monitor also guards the handshake flags, the pools
    * and the failure field.
    */
   private RegionList queue;
   private PoolSet pools;
   private int reportCount;
   private int orderCount;
   private int beginReports;
   private int lastOrderCount;
   private int timeoutMs;
   private boolean needsStamp;
   /**
    * The batch time; its low 16 bits tag orders and are compared in nextBatch.
    */
   private long timestamp;
   private int threadPriority;
   private boolean consumerWaiting;
   private boolean stopRequested;
   private boolean threadExited;
   private boolean throttled;
   private boolean producerBlocked;
   /**
    * The throwable that stopped the worker, raised by submitOrder.
    */
   private Throwable failure;
   private Thread worker;
   private TraceWriter trace;
   private int traceFlags;
   private int clipPosId;
   private int clipCountId;
   private long spareTime = 0L;
   private int lastDepth = 0;
   private int spare = 0;
}
