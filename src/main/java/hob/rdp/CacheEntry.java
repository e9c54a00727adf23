package hob.rdp;

/**
 * A display cache entry.
 */
public final class CacheEntry {

    /** Display handle */
    Object value;

    /** The key */
    int keyA;

    /** The second key */
    int keyB;

    /**
     * Constructor for empty slots.
     */
    CacheEntry(int keyA, int keyB) {
        // The entry starts without a display handle; value is set later by the cache.
        this.keyA = keyA;
        this.keyB = keyB;
    }

    /**
     * Returns the display handle.
     *
     * @return the display handle
     */
    public Object getValue() {
        return value;
    }

    /**
     * Returns the first key.
     *
     * @return the key
     */
    public int getKeyA() {
        return keyA;
    }

    /**
     * Returns the second key.
     *
     * @return the key
     */
    public int getKeyB() {
        return keyB;
    }
}
