/*
 * Keeps bitmaps in a base EntryCache that has a fixed number of slots, and also writes each stored
 * bitmap into a file, so that more bitmaps can be kept than that base cache holds. Each key owns a
 * fixed-size region of the file at key * entrySize: a 20-byte header followed by the pixel data.
 * keyToSlot and slotToKey map each key to its in-memory slot and back, and slots are reused
 * round-robin. getEntry reloads an evicted key from its file region into a fresh slot, and
 * readKeys lists the ids of the regions that have been written.
 */
package hob.rdp;

import java.io.IOException;

final class DiskCache extends EntryCache {

  private ChannelStream file;
  private int capacity;
  private int bpp;
  private int entrySize;
  private byte header[];
  private int[] keyToSlot;
  private int[] slotToKey;
  private int nextSlot;

  /**
   * Counts how many entries of cellPixels * bytesPerPixel data plus a 20-byte header fit in
   * budget, but never fewer than minCount; for example budget 1000000, cellPixels 4096 and
   * bytesPerPixel 4 give 1000000 / 16404 = 60 entries, raised to 100 if minCount is 100.
   */
  static int computeCapacity(int budget, int minCount, int cellPixels, int bytesPerPixel) {
    int maxEntries = budget / (cellPixels * bytesPerPixel + 20);
    return Math.max(maxEntries, minCount);
  }

  DiskCache(
          int budget,
          DisplayDriver display,
          ChannelStream file,
          int ramCacheSize,
          int cellPixels,
          int bpp,
          int bytesPerPixel) {
    super(ramCacheSize, display);
    this.file = file;
    int per_entry_size = cellPixels * bytesPerPixel + 20;
    int maxEntries = computeCapacity(budget, ramCacheSize, cellPixels, bytesPerPixel);
    this.capacity = maxEntries;
    this.bpp = bpp;
    this.entrySize = per_entry_size;
    this.header = new byte[20];
    // Keys index keyToSlot, so every key must be below capacity, while slot numbers stay below
    // ramCacheSize.
    this.keyToSlot = new int[maxEntries];
    this.slotToKey = new int[ramCacheSize];
    reset();
  }

  private void reset() {
    nextSlot = 0;
    int n;
    n = keyToSlot.length;
    for (int i = 0; i < n; ++i) keyToSlot[i] = -1;
    n = slotToKey.length;
    for (int i = 0; i < n; ++i) slotToKey[i] = -1;
  }

  // Assigns the next in-memory slot to the key, evicting whatever key held that slot before.
  private int claimSlot(int key) {
    int slot = keyToSlot[key];
    if (slot >= 0) {
      slotToKey[slot] = -1;
    }
    slot = nextSlot;
    int old = slotToKey[slot];
    if (old >= 0) {
      keyToSlot[old] = -1;
    }
    keyToSlot[key] = slot;
    slotToKey[slot] = key;
    nextSlot += 1;
    // nextSlot wraps to 0 once it reaches size.
    if (nextSlot >= size) nextSlot = 0;
    return slot;
  }

  CacheEntry storeBitmap(
      int key, byte[] data, int off, int end, int w, int h, int depth, int bmpCacheIndex)
      throws IOException {

    if (bmpCacheIndex < 0) throw new Error("Harddisk cache used without an id.");

    // The base cache is keyed by slot number, not by the caller's key, and gets no id.
    CacheEntry b = super.storeBitmap(claimSlot(key), data, off, end, w, h, depth, -1);
    int size = end - off;
    // Entry header: 8 id bytes, width, height, data size, then a flag byte
    byte[] h2 = header;
    // bmpCacheIndex points at the 8 id bytes inside data; these become the key that readKeys
    // reports.
    h2[0] = data[bmpCacheIndex++];
    h2[1] = data[bmpCacheIndex++];
    h2[2] = data[bmpCacheIndex++];
    h2[3] = data[bmpCacheIndex++];
    h2[4] = data[bmpCacheIndex++];
    h2[5] = data[bmpCacheIndex++];
    h2[6] = data[bmpCacheIndex++];
    h2[7] = data[bmpCacheIndex++];
    // Width, height and size are stored little-endian, so width and height are kept to their low
    // 16 bits. Bytes 17 to 19 of the shared header are never set and stay zero.
    h2[8] = (byte) w;
    h2[9] = (byte) (w >> 8);
    h2[10] = (byte) h;
    h2[11] = (byte) (h >> 8);
    h2[12] = (byte) size;
    h2[13] = (byte) (size >> 8);
    h2[14] = (byte) (size >> 16);
    h2[15] = (byte) (size >> 24);
    h2[16] = 0x11;

    file.setTimeout(key * entrySize);
    file.write(h2, 0, header.length);
    file.write(data, off, end - off);

    return b;
  }

  CacheEntry storeBitmapEx(
      int key,
      byte[] data,
      int off,
      int end,
      int w,
      int h,
      int rowWidth,
      int pixelCount,
      int depth,
      int codec,
      int bmpCacheIndex)
      throws IOException {

    if (bmpCacheIndex < 0) throw new Error("Harddisk cache used without an id.");

    CacheEntry b =
        super.storeBitmapEx(claimSlot(key), data, off, end, w, h, rowWidth, pixelCount, depth, codec, -1);

    int size = end - off;

    byte[] h2 = header;
    h2[0] = data[bmpCacheIndex++];
    h2[1] = data[bmpCacheIndex++];
    h2[2] = data[bmpCacheIndex++];
    h2[3] = data[bmpCacheIndex++];
    h2[4] = data[bmpCacheIndex++];
    h2[5] = data[bmpCacheIndex++];
    h2[6] = data[bmpCacheIndex++];
    h2[7] = data[bmpCacheIndex++];
    h2[8] = (byte) w;
    h2[9] = (byte) (w >> 8);
    h2[10] = (byte) h;
    h2[11] = (byte) (h >> 8);
    h2[12] = (byte) size;
    h2[13] = (byte) (size >> 8);
    h2[14] = (byte) (size >> 16);
    h2[15] = (byte) (size >> 24);
    // 0x08: through createPixmap, 0x20: with codec 1 (NSCodec)
    h2[16] = (byte) (0x19 | codec << 5);

    file.setTimeout(key * entrySize);
    file.write(h2, 0, header.length);
    file.write(data, off, size);

    return b;
  }

  CacheEntry getEntry(int key) throws IOException {
    int slot = keyToSlot[key];
    if (slot == -1) {

      // Not in memory: read width, height, size and flags from the stored header, then the data
      byte[] h = new byte[12];
      // Skips the 8 id bytes and reads width, height, size and flag; the data read that follows
      // comes from the bytes right after the 20-byte header.
      file.setTimeout((key * entrySize) + 8);
      file.read(h, 0, 12);

      int w = (h[0] & 0xff) | ((h[1] & 0xff) << 8);
      int hh = (h[2] & 0xff) | ((h[3] & 0xff) << 8);
      int length = (h[4] & 0xff) | ((h[5] & 0xff) << 8) | ((h[6] & 0xff) << 16) | ((h[7] & 0xff) << 24);

      byte[] p = new byte[length];
      file.read(p, 0, length);

      slot = claimSlot(key);
      int pixelCount = w * hh;
      // A reloaded extended bitmap uses w as its row width and this cache's bpp as its depth.
      if ((h[8] & 0x08) != 0) return super.storeBitmapEx(slot, p, 0, length, w, hh, w, pixelCount, bpp, h[8] >> 5 & 1, -1);
      else return super.storeBitmap(slot, p, 0, length, w, hh, bpp, -1);
    } else return super.getEntry(slot);
  }

  int getSize() {
    return capacity;
  }

  // The keys (8 bytes each) of the entries stored in the file, from entry 0 up to the first one never stored.
  byte[] readKeys() throws IOException {
    long length = file.getPosition();
    int n = 0;
    // getPosition is taken as the file's length, and at most capacity keys are collected; for
    // example entrySize 16404 and length 40000 allow min(capacity, 3) entries.
    byte[] keys = new byte[8 * (int) Math.min(capacity, length / entrySize + 1)];
    byte[] h = new byte[20];
    while (8 * n < keys.length && (long) n * entrySize + h.length <= length) {
      file.setTimeout(n * entrySize);
      // an entry the server gave no key (all zero) is not offered
      if (file.read(h, 0, h.length) != h.length || h[16] == 0 || (h[0] | h[1] | h[2] | h[3] | h[4] | h[5] | h[6] | h[7]) == 0) break;
      System.arraycopy(h, 0, keys, 8 * n++, 8);
    }
    byte[] k = new byte[8 * n];
    System.arraycopy(keys, 0, k, 0, k.length);
    return k;
  }

  void clearEntries() {
    super.clearEntries();
    // Only the slot maps are reset; the file contents are left as they are.
    reset();
  }
}
