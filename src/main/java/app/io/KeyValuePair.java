/*
 * Pairs a key with a value that can be replaced; equals and hash look only at the key, so setValue
 * never changes which pair matches. hash requires the key to be a KeyHasher and the argument to be
 * a KeyValuePair.
 */
package app.io;

import a.hashing.KeyHasher;

public class KeyValuePair implements KeyHasher {
    private Object key;
    private Object value;

    public KeyValuePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean equals(Object other) {
        if (!(other instanceof KeyValuePair))
            return false;
        return key.equals(((KeyValuePair) other).getKey());
    }

    public int hash(Object obj) {
        return ((KeyHasher) key).hash(((KeyValuePair) obj).key);
    }
}
