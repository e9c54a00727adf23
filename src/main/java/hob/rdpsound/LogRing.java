/*
 * Keeps the latest 128 log messages in a circular buffer, each stamped with a running sequence
 * number and the current time in milliseconds. Once the buffer is full, add overwrites the oldest
 * entry. getEntries returns a new array ordered oldest first, and both methods synchronize on the
 * ring.
 */
package hob.rdpsound;

class LogRing {
    private final int capacity;
    private final String[] entries;

    private int next;
    private int size;
    private int sequence;

    LogRing() {
        capacity = 128;
        entries = new String[capacity];
    }

    synchronized void add(String message) {
        int index;
        String entry;

        index = next;
        entry = "[" + sequence + "," + System.currentTimeMillis() + "] " + message;

        entries[index] = entry;

        next = (next + 1) % capacity;
        sequence++;

        if (size < capacity) {
            ++size;
        }
    }

    public synchronized String[] getEntries() {
        int size;
        int start;
        String[] array;

        size = this.size;
        start = this.next;

        array = new String[size];

        // The oldest entry sits size slots behind next; with next 3 and size 128, start is -125,
        // so entries[3..127] are copied first, then entries[0..2].
        start -= size;

        if (start < 0) {
            System.arraycopy(entries, capacity + start, array, 0, -start);
            System.arraycopy(entries, 0, array, -start, size + start);
        } else {
            System.arraycopy(entries, start, array, 0, size);
        }

        return array;
    }
}
