/*
 * Holds one proxy host and port and, after resolve, an array of its addresses that is walked
 * round-robin. resolve fills the array and sets the position to 0. resetIndex starts a walk,
 * nextAddress steps through it and currentAddress reads the address at the position. reset drops
 * the addresses.
 */
package app.io;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

public class ProxyEndpoint {
    private String host;
    private int port;
    /**
     * Position in addresses: -1 while unresolved, 0 right after resolve.
     */
    private int addressIndex;
    /**
     * Index where the current address walk began, or -1 before its first step.
     */
    private int startIndex;
    private Object[] addresses;

    protected ProxyEndpoint(String hostname, int port) {
        this.host = hostname;
        this.port = port;
        this.addressIndex = -1;
    }

    /**
     * addressIndex is -1 until a resolve succeeds and is set back to -1 by reset.
     */
    public boolean isResolved() {
        return addressIndex >= 0;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    // Resolves the host and orders its addresses in two groups, each shuffled.
    public void resolve(Random random) throws UnknownHostException {
        // The lookup's own array is reused below to hold the reordered addresses.
        InetAddress[] resolved = IoUtil.resolveHost(host);
        // Set after the lookup, so an endpoint whose lookup throws stays unresolved.
        addressIndex = 0;
        int n = resolved.length;
        Vector allowed = new Vector(n);
        Vector blocked = new Vector(n);
        IoUtil io = IoUtil.getInstance();

        // An address goes to the second group only when isAllowed and isBlocked both hold; every
        // other address goes to the first group.
        for (int i = 0; i < n; i++) {
            InetAddress address = resolved[i];
            if (io.isAllowed(address) && io.isBlocked(address))
                blocked.addElement(address);
            else
                allowed.addElement(address);
        }

        Vector shuffledAllowed = EndpointList.shuffle(allowed, random);
        Vector shuffledBlocked = EndpointList.shuffle(blocked, random);
        // The first group, then the second, is written back over the lookup array; the two groups
        // hold n addresses, so every slot is replaced. For example, A, B, C with only B blocked
        // gives A and C in random order, then B.
        CoreUtils.copyFromVector(shuffledAllowed, 0, resolved, 0, shuffledAllowed.size());
        CoreUtils.copyFromVector(shuffledBlocked, 0, resolved, shuffledAllowed.size(), shuffledBlocked.size());
        addresses = resolved;
    }

    public void resetIndex() {
        startIndex = -1;
    }

    public void reset() {
        resetIndex();
        addressIndex = -1;
        addresses = null;
    }

    public boolean nextAddress() {
        if (addresses == null || addresses.length < 1)
            return false;

        // The first step keeps addressIndex. With two addresses at position 0, calls return true
        // at 0, true at 1, then false on wrapping back to 0.
        if (startIndex == -1) {
            startIndex = addressIndex;
            return true;
        }

        addressIndex++;
        if (addressIndex >= addresses.length)
            addressIndex = 0;

        if (addressIndex == startIndex)
            return false;

        return true;
    }

    public boolean hasNextAddress() {
        if (addresses == null || addresses.length < 1)
            return false;

        if (startIndex == -1)
            return true;

        int next = addressIndex + 1;
        if (next >= addresses.length)
            next = 0;

        if (next == startIndex)
            return false;

        return true;
    }

    /**
     * After construction or reset, addresses is null and this throws NullPointerException.
     */
    public InetAddress currentAddress() {
        return (InetAddress) addresses[addressIndex];
    }

    public String toString() {
        return new StringBuffer().append(host).append(":").append(port).toString();
    }
}
