package hob.rdp;

import java.io.IOException;

/**
 * Array of cache entries.
 */
class EntryCache {

    /** Cache slots */
    protected int size;

    /** Entry slots */
    private CacheEntry[] entries;

    /** The display */
    protected DisplayDriver display;

    /**
     * Standard constructor.
     *
     * @param recordSize the number of elements that can be stored
     * @param display the display driver
     */
    EntryCache(int recordSize, DisplayDriver display) {
        size       = recordSize;
        this.display = display;
        entries    = new CacheEntry[size];
    }

    /**
     * Resizes the cache, freeing the handles of dropped entries with
     * the previous display.
     *
     * @param display the display driver
     * @param newSize the new size
     */
    final void resize(DisplayDriver display, int newSize) {
        int oldSize = size;
        if (oldSize != newSize) {
            CacheEntry[] newEntries = new CacheEntry[newSize];
            // Copies the surviving prefix; when shrinking, handles in the dropped slots are freed
            // with the old display before it is replaced.
            System.arraycopy(entries, 0, newEntries, 0, (newSize <= oldSize) ? newSize : oldSize);
            for (int i = newSize; i < oldSize; ++i) {
                CacheEntry entry = entries[i];
                if (entry != null) {
                    Object value = entry.getValue();
                    if (value != null) {
                        entry.value = null;
                        this.display.freeImage(value);
                    }
                }
            }
            entries = newEntries;
        }
        this.display = display;
        size = newSize;
    }

    /**
     * Returns a entry from the cache or allocates a new one.
     *
     * @param slot the slot
     * @param keyA the key A
     * @param keyB the key B
     * @return the slot
     */
    private CacheEntry getOrCreateEntry(int slot, int keyA, int keyB) {
        CacheEntry entry = entries[slot];
        if (entry == null) {
            // Existing entries are reused and rekeyed, and their old handle is passed on so the
            // display can recycle it.
            entries[slot] = entry = new CacheEntry(keyA, keyB);
        } else {
            entry.keyA = keyA;
            entry.keyB = keyB;
        }
        return entry;
    }

    /**
     * Stores an image in the cache.
     *
     * @param slot the index
     * @param bitmapBuffer the bitmap data
     * @param offset the data offset
     * @param end the end of the data
     * @param keyA the key A
     * @param keyB the key B
     * @param depth the source bpp
     * @param flags not used
     * @return the entry
     */
    CacheEntry storeBitmap(int slot, byte[] bitmapBuffer, int offset, int end, int keyA, int keyB, int depth, int flags)
            throws IOException {

        CacheEntry entry = getOrCreateEntry(slot, keyA, keyB);
        // keyA and keyB are passed as the image width and height.
        entry.value = display.createImage(bitmapBuffer, offset, end, keyA, keyB, depth, entry.value);
        return entry;

    }

    /**
     * Stores a pixmap in the cache.
     *
     * @param slot the slot index
     * @param bitmapBuffer the bitmap data
     * @param offset the data offset
     * @param end the end of the data
     * @param keyA the key A
     * @param keyB the key B
     * @param rowWidth the pixels in a row of the data
     * @param pixelCount the pixels to decode
     * @param depth the source bpp
     * @param codec the bitmap codec
     * @param reserved not used
     * @return the entry
     */
    CacheEntry storeBitmapEx(int slot, byte[] bitmapBuffer, int offset, int end, int keyA, int keyB, int rowWidth, int pixelCount, int depth, int codec, int reserved)
            throws IOException {

        CacheEntry entry = getOrCreateEntry(slot, keyA, keyB);
        entry.value = display.createPixmap(bitmapBuffer, offset, end, keyA, keyB, rowWidth, pixelCount, depth, codec, entry.value);
        return entry;

    }

    /**
     * Stores an empty surface in the cache.
     *
     * @param slot the slot index
     * @param keyA the key A
     * @param keyB the key B
     * @return the entry
     */
    final CacheEntry storeEntry(int slot, int keyA, int keyB) {

        CacheEntry entry = getOrCreateEntry(slot, keyA, keyB);
        entry.value = display.createSurface(keyA, keyB, entry.value);
        return entry;

    }

    /**
     * Retrieves a entry from the cache.
     *
     * @param slot slot index
     */
    CacheEntry getEntry(int slot) throws IOException {
        // Returns null for a slot that was never filled; an index outside the size throws.
        return entries[slot];
    }

    /**
     * Returns the maximum cache size.
     *
     * @return the size (in entries)
     */
    int getSize() {
        return size;
    }

    /**
     * Clears all entries from the cache.
     */
    void clearEntries() {
        // Entries are removed before their handles are freed, so a failing freeImage cannot leave
        // a stale handle in the array.
        int len = size;
        for (int i = 0; i < len; ++i) {
            CacheEntry entry = entries[i];
            if (entry != null) {
                Object value = entry.getValue();

                // Destroy the cache entry
                entries[i] = null;

                // Free the handle if one exists
                if (value != null) {
                    entry.value = null;
                    display.freeImage(value);
                }

            }
        }
    }

}
