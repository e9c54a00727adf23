/*
 * Endpoints are added in order; reset shuffles them with the shared Random and sets the position
 * to 0. A walk needs startIndex at -1, which resetIteration sets. After that, each nextEndpoint
 * call selects one entry and getCurrent returns it. resetAll also makes every endpoint unresolved
 * again.
 */
package app.io;

import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

// List of proxy endpoints; can be shuffled and walked round-robin
// from the current position until it is reached again.
public class EndpointList {
    private Vector entries;
    private int count;
    private Random random;
    /**
     * Position of the selected entry. resetIteration leaves it as it is, so a new walk starts
     * where the last one stopped; only reset sets it back to 0.
     */
    private int index;
    /**
     * Index where the current walk began, or -1 before its first step.
     */
    private int startIndex;
    private ProxyEndpoint current;

    /**
     * Returns a new Vector with the same elements in random order and leaves entries unchanged.
     * With zero or one element, the argument itself is returned rather than a copy.
     */
    static Vector shuffle(Vector entries, Random random) {
        if (entries.size() <= 1)
            return entries;
        Vector copy = (Vector) entries.clone();
        Vector result = new Vector();
        IoUtil io = IoUtil.getInstance();

        // Each pass moves one randomly drawn element from the copy to the result. With three
        // elements there are two draws, and the last element needs none.
        while (copy.size() > 1) {
            int j = io.nextIntBelow(random, copy.size());
            result.addElement(copy.elementAt(j));
            copy.removeElementAt(j);
        }

        if (!copy.isEmpty())
            result.addElement(copy.elementAt(0));

        return result;
    }

    public EndpointList(Random random) {
        entries = new Vector();
        this.random = random;
    }

    public void add(String hostname, int port) {
        entries.addElement(new ProxyEndpoint(hostname, port));
        count++;
    }

    public void reset() {
        entries = shuffle(entries, random);
        index = 0;
    }

    public void resetIteration() {
        startIndex = -1;
        current = null;
    }

    public void resetAll() {
        resetIteration();
        Vector entries = this.entries;
        int i = 0;
        // Drops each endpoint's addresses, so isResolved is false for every one of them.
        for (int n = entries.size(); i < n; i++)
            ((ProxyEndpoint) entries.elementAt(i)).reset();
    }

    public boolean nextEndpoint() {
        if (entries.isEmpty())
            return false;
        // The first step selects the entry at index without moving. With three entries and index
        // 1, calls select 1, then 2, then 0, and the fourth call returns false on wrapping back to
        // 1.
        if (startIndex == -1) {
            current = (ProxyEndpoint) entries.elementAt(index);
            startIndex = index;
            return true;
        }

        index++;
        if (index >= entries.size())
            index = 0;

        if (index == startIndex)
            return false;

        current = (ProxyEndpoint) entries.elementAt(index);
        return true;
    }

    /**
     * Same wrap rule as nextEndpoint, but index does not move.
     */
    public boolean hasNextEndpoint() {
        if (entries.isEmpty())
            return false;
        if (startIndex == -1)
            return true;

        int next = index + 1;
        if (next >= entries.size())
            next = 0;

        if (next == startIndex)
            return false;

        return true;
    }

    public ProxyEndpoint getCurrent() {
        return current;
    }

    public void resolveEndpoint(ProxyEndpoint entry) throws UnknownHostException {
        entry.resolve(random);
    }
}
