/*
 * Holds what is known about one remote host: address and port, load and capacity figures, names
 * for display, a list of application bindings, a job queue and the socket serving it. Names are
 * chosen in a fixed order of preference, and bindings stay unique by name and point back to their
 * peer. The job queue is accessed under the instance lock, with nextJob peeking at the head and
 * dropFirstJob removing it.
 */
package hob.rdpsound;

import app.io.CoreUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class Peer {
    
    InetAddress address;
    
    int port;
    
    int cpuLoad;
    
    int memoryLoad;
    
    int diskLoad;
    
    int retries;
    
    int maxSessions;
    
    int freeSlots;
    
    int loadKind;
    
    int sessionCount;
    
    String brand;
    
    String model;
    
    String label;
    
    boolean isVerified;
    
    int rank;
    
    int priority;
    
    String ipText;
    
    String reverseName;
    
    String extraName;
    
    int connectPort;
    
    Vector bindings;
    
    Vector jobs;
    
    Socket socket;
    
    /**
     * Port, load kind, session count, rank, priority and connect port start at -1 rather than 0.
     */
    Peer(InetAddress address) {
        this.address = address;
        port = -1;
        loadKind = -1;
        sessionCount = -1;
        rank = -1;
        priority = -1;
        connectPort = -1;
    }
    
    public String getDisplayName() {
        String name = getReverseName();
        return name != null ? name : getIpText();
    }
    
    /**
     * Uses the label, followed by the IP text in parentheses when the peer is verified. Without a
     * label it falls back to getDisplayName, which prefers the reverse name over the IP text.
     */
    public String getFullLabel() {
        String name = getLabel();
        if (name == null) {
            name = getDisplayName();
        }
        else if (isVerified()) {
            name = new StringBuffer().append(name).append(" (").append(getIpText()).append(")").toString();
        }
        
        return name;
    }
    
    /**
     * Collects the reverse name, the label and the IP text in that order, skipping nulls, so the
     * array holds zero to three entries.
     */
    public String[] getAllNames() {
        Vector vector = new Vector();
        String name = getReverseName();
        if (name != null) {
            vector.add(name);
        }
        
        name = getLabel();
        if (name != null) {
            vector.add(name);
        }
        
        name = getIpText();
        if (name != null) {
            vector.add(name);
        }
        
        return CoreUtils.toStringArray(vector);
    }
    
    public String getLabel() {
        return label;
    }
    
    public boolean isVerified() {
        return isVerified;
    }
    
    public String getIpText() {
        return ipText;
    }
    
    public String getReverseName() {
        return reverseName;
    }
    
    public int getPort() {
        return port;
    }
    
    public float getLoad() {
        return port / 100.0F;
    }
    
    public int getRetries() {
        return retries;
    }
    
    public String getBrand() {
        return brand;
    }
    
    public String getModel() {
        return model;
    }
    
    public int getRank() {
        return rank;
    }
    
    public int getPriority() {
        return priority;
    }
    
    /**
     * Two peers match when their IP text is equal; ipText must be non-null on this peer.
     */
    boolean matches(Peer peer) {
        return ipText.equals(peer.ipText);
    }
    
    AppEntry findBinding(String appLabel) {
        Vector vector = bindings;
        if (vector == null) {
            return null;
        }
        
        int j = vector.size();
        for (int i = 0; i < j; i++) {
            AppEntry entry = (AppEntry) vector.elementAt(i);
            if (entry.name.equals(appLabel)) {
                return entry;
            }
        }
        
        return null;
    }
    
    /**
     * Creates the list on first use and refuses a second entry with the same name by returning
     * false. The entry's peer is set only when it is actually added.
     */
    boolean addBinding(AppEntry entry) {
        if (bindings == null) {
            bindings = new Vector();
        }
        
        if (findBinding(entry.name) != null) {
            return false;
        }
        bindings.addElement(entry);
        entry.peer = this;
        return true;
    }
    
    /**
     * Returns the head without removing it and records the socket serving it; dropFirstJob removes
     * the head afterwards and reports whether the queue is then empty.
     */
    synchronized AppEntry nextJob(Socket socket) {
        if (jobs.isEmpty()) {
            return null;
        }
        this.socket = socket;
        return (AppEntry) jobs.elementAt(0);
    }
    
    synchronized boolean dropFirstJob() {
        jobs.removeElementAt(0);
        return jobs.size() == 0;
    }
    
    /**
     * Returns all queued jobs in order and empties the queue; a queue that was never created gives
     * an empty array.
     */
    synchronized AppEntry[] drainJobs() {
        if (jobs == null) {
            return new AppEntry[0];
        }
        
        AppEntry[] entries = new AppEntry[jobs.size()];
        
        jobs.copyInto(entries);
        jobs.removeAllElements();
        
        return entries;
    }
    
    /**
     * Closes the recorded socket only when the caller passes null or that same socket, so a caller
     * holding an older socket cannot close a newer connection. The field is cleared before close,
     * so it is null even if close throws.
     */
    synchronized void disconnect(Socket socket) throws IOException {
        Socket currentSocket = this.socket;
        if (currentSocket == null) {
            return;
        }
        if (socket != null && socket != currentSocket) {
            return;
        }
        this.socket = null;
        currentSocket.close();
    }
}
