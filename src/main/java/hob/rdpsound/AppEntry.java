package hob.rdpsound;

/**
 * One application a load balancing server offers: its name, title, command path, the counts the
 * server reports for it, the icons and texts fetched later, and the server that offers it.
 */
public class AppEntry {

    String name;

    String title;

    String path;

    /**
     * Starts as an empty string rather than null, so callers get a string even when nothing sets
     * it.
     */
    String workingDir = "";

    // Disconnected sessions of the user running this application on the server.
    int load;

    int priority;

    int rank;

    byte[] iconData;

    byte[] altIconData;

    String[] textList;

    Peer peer;

    AppEntry() {
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getCommand() {
        return path;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public int getDisconnectCount() {
        return load;
    }

    public Peer getPeer() {
        return peer;
    }

    /**
     * Reads the same field as getPeer; both names return the server that offers this application.
     */
    public Peer getServer() {
        return peer;
    }
}
