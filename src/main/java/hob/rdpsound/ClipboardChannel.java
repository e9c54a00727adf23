/*
 * Bridges the RDP clipboard virtual channel and the local clipboard, which is either the AWT
 * system clipboard or a native notifier. Server PDUs arrive through handleData and processBuffer,
 * which parse capabilities, format lists, data requests and data responses; work that may block or
 * touch the clipboard is queued with postAsync and run one item at a time by execute. Local
 * clipboard changes (accept, process, lostOwnership) lead through requestSync to sendFormatList. A
 * server format list goes through setClipboardFormats, which makes this channel the static current
 * owner and publishes it as a Transferable whose getTransferData fetches server data
 * synchronously, waiting on this object's monitor until processBuffer calls notifyAll. The static
 * owner reference, the session list and the log ring are shared by all channel instances, so one
 * session's server data can be served to another session's server.
 */
package hob.rdpsound;

import app.io.ActionCallback;
import app.io.ByteReader;
import app.io.ChunkBuffer;
import app.io.CoreUtils;
import app.io.EnvironmentSource;
import app.io.IoUtil;
import app.io.PixelConverter;
import app.io.PixelFormat;
import app.io.PlatformInfo;
import app.io.ProtoOutput;
import app.io.XmlNode;
import hob.task.JobHandler;
import hob.task.TimerJob;
import hob.task.WorkDispatcher;
import app.tools.ImageDecoder;
import hob.ui.SwingUtils;
import hob.ui.WindowSupport;
import app.view.render.core.PixelFormats;

import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Serves both as the channel endpoint and as the AWT clipboard contents: as ClipboardOwner and
 * Transferable it is put on the clipboard when server formats are published, and as JobHandler it
 * runs queued async work in execute.
 */
class ClipboardChannel extends PooledWriter implements ActionCallback, JobHandler, EventProcessor, ClipboardOwner, Transferable
{
    /* CLIPRDR state */
    private static int instanceCounter;

    /**
     * Shared by every channel instance; each log call appends one tagged line here, and
     * getFormatNames returns these log entries rather than any clipboard format list.
     */
    private static LogRing cache = new LogRing();

    /**
     * Read once from the PROBLEMSNAPSHOT setting; every log call in the class is guarded by it, so
     * when it is false nothing reaches the log ring.
     */
    private final boolean debugEnabled;
    /**
     * Of the form "[counter,config]", for example "[3,cfg]" for the channel that took counter
     * value 3 under config name cfg; describeOwner returns it and logTag prefixes it with "#CLIP".
     */
    private final String logIdentity;
    private final String logTag;

    /**
     * True only when the CLIPBOARD setting is 2. Otherwise keepTextFormats cuts format lists in
     * both directions down to the three text ids, native render requests for other ids are
     * ignored, and no temporary directory is resolved.
     */
    private final boolean fullSupport;
    private final RdpSettings2 session;

    /**
     * Non-null selects native mode: start creates it, and while it is set, format enumeration,
     * data reads and publishing of server formats go through it instead of systemClipboard.
     */
    private NativeNotif nativeNotifier;

    /* CLIPRDR temporary directory */
    private boolean tempDirInitialized;
    /**
     * Result of resolveTempDir, cached even when null; holds the temporary directory in the form
     * sent to the server, and removeShellIdList acts only while it is non-null.
     */
    private String tempDirPath;
    /**
     * The local temp directory with a trailing backslash, and below it the server-side form with a
     * trailing backslash; remapFileListPaths replaces the latter prefix with the former in file
     * lists received from the server. Both stay null unless the mapping result could be parsed.
     */
    private String tempShareRoot;
    private String tempShareRootSlash;

    /* CLIPRDR server capabilities */
    private int serverCapability;
    /**
     * Both are set to 1 by onStatus and replaced by the general capability set from the server.
     * Bit 2 of the flags switches format lists to long names in both directions; capability 1
     * together with flag bit 0 makes short names be read as Latin-1.
     */
    private int serverCapabilityFlags;

    /**
     * FIFO of Object[4] records {format, data, slots, index}. Data responses carry no format id,
     * so each response is matched to the oldest record; the vector is accessed under this object's
     * lock.
     */
    private final Vector pendingRequests;
    /**
     * Set when a format list is sent and cleared by the server's response or by monitor ready;
     * while it is set, sendFormatList sends nothing.
     */
    private boolean formatListPending;
    /**
     * Counts consecutive rejections of the client format list; retries stop after the third. It
     * resets on acceptance, on a new server list, on monitor ready and when the session becomes
     * active.
     */
    private int formatRejectCount;
    /**
     * Server data requests not yet answered: incremented in processBuffer before the request is
     * queued, decremented after the response PDU is written. sendFormatList holds back a new list
     * while it is above zero.
     */
    private int pendingDataRequests;
    private Clipboard systemClipboard;
    /**
     * Token returned by WindowSupport when registering for clipboard callbacks; stop passes it
     * back to setClipboardData and then drops it.
     */
    private Object clipboardOwnerToken;
    /**
     * Parallel arrays: the flavors published to the AWT clipboard and a per-flavor cache of
     * converted data. The identity of availableFlavors also tells the async set-contents step
     * whether its request is still current.
     */
    private DataFlavor[] availableFlavors;
    private Object[] cachedServerData;
    /**
     * Thirteen entries indexed by local registered id minus 49152, so ids 49152 to 49164; each
     * holds the server's id for that format, or 0 when the server did not offer it.
     */
    private int[] flavorFormatMap;
    /**
     * The first convertible format id and its bytes from the last local enumeration; an identical
     * pair on the next enumeration makes fetchClipboardFormats return -1 so the same list is not
     * sent twice.
     */
    private int lastFormatId;
    private byte[] lastClipboardData;
    /**
     * Bumped each time this channel puts contents on the AWT clipboard and reset to 0 by start.
     * sendFormatList reads it before enumerating and drops its list if it changed meanwhile,
     * because that enumeration then predates the new contents.
     */
    private volatile int contentsGeneration;
    /**
     * Count of the last format list sent; an empty list is skipped when the previous one was empty
     * too. Monitor ready sets it to Integer.MAX_VALUE so the first list goes out even when empty.
     */
    private int lastFormatCount;
    /**
     * Component passed to SwingUtils.ensureImageLoaded when an image must be fully loaded before
     * BMP conversion.
     */
    private final Component syncPanel;
    /**
     * Last accepted server format list; a non-null serverFormatIds means this channel holds a
     * server list. serverFormatData has one slot per format: null until fetched, then the received
     * bytes, or emptyBytes after a timeout.
     */
    private int[] serverFormatIds;
    private String[] serverFormatNames;
    private byte[][] serverFormatData;
    private int serverFormatCount;
    /**
     * Set by requestSync so that at most one local-to-server sync is queued; cleared when that
     * sync finishes or when a list is written.
     */
    private volatile boolean requestPending;
    /**
     * Refreshed by every received chunk and every new data request. fetchServerData measures its
     * timeouts from it, so a transfer that keeps delivering chunks does not time out.
     */
    private long lastDataTime;
    private boolean initialized;
    /**
     * The constructor sets modeEnabled true, sessionMode 1 and capabilityMask 6; isModeFlagSet
     * combines the mask with sessionActive to decide which sync direction may run now.
     */
    private boolean modeEnabled;
    private int sessionMode;
    private int capabilityMask;
    private boolean sessionActive;
    /**
     * s2cSyncNeeded marks a server list that is stored but not yet applied locally (async op 6
     * applies it); c2sSyncNeeded marks a local list held back by the mode check; forcedC2sSync
     * lets the next sync skip that check once.
     */
    private boolean s2cSyncNeeded;
    private boolean c2sSyncNeeded;
    private boolean forcedC2sSync;
    /**
     * Set after this channel put emptyTransferable on the AWT clipboard. accept ignores change
     * callbacks while it is set; lostOwnership and a non-empty set-contents clear it.
     */
    private boolean emptyModeClipboard;

    /* padding digits for the HTML clipboard header numbers */
    private static final char[] zeroDigits = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
    /**
     * Single zero byte appended as the terminator of 8-bit text, URL and HTML clipboard data.
     */
    private static final byte[] nullByte = {0};

    /**
     * Pending async operations as Object[]{Integer op, data}; guarded by its own monitor rather
     * than by this object, and drained one item at a time by execute.
     */
    private Vector asyncQueue = new Vector();

    /**
     * CLIPBOARD setting 0 yields no channel, 2 a full-support channel, and any other value a
     * text-only one. The AWT poll interval property is set process-wide to 1000 ms before the
     * channel is built, and the new channel is registered as the session's handler.
     */
    static ClipboardChannel create(final RdpSettings2 session)
    {
        final boolean isFullSupport;

        switch (session.getInt("CLIPBOARD", 0)) {
            case 2:
                isFullSupport = true;
                break;
            case 0:
                return null;
            default:
                isFullSupport = false;
        }

        IoUtil.setSystemProperty("awt.datatransfer.clipboard.poll.interval", String.valueOf(1000));
        ClipboardChannel clipboardChannel = new ClipboardChannel(isFullSupport, session);
        session.setHandler(clipboardChannel);
        return clipboardChannel;
    }

    /**
     * Only records settings and identifiers; the clipboard is hooked up later by start, which runs
     * when the server sends monitor ready.
     */
    ClipboardChannel(boolean fullSupport, RdpSettings2 session)
    {
        super("cliprdr", 1151336448, 0);
        /* CLIPRDR initial state */
        modeEnabled = true;
        // With sessionMode 1, setSessionMode treats the session as active only from newMode 2
        // upward.
        sessionMode = 1;
        capabilityMask = 6;

        this.fullSupport = fullSupport;
        this.session = session;
        pendingRequests = new Vector();
        flavorFormatMap = new int[13];
        syncPanel = new Panel();
        debugEnabled = session.getBoolean("PROBLEMSNAPSHOT", false);

        String connectionId = this.session.getConfigName();
        // Each construction takes the next counter value, which numbers the channel in its log
        // identity.
        int counter = instanceCounter++;

        logIdentity = new StringBuffer().append('[').append(counter).append(',').append(connectionId).append(']').toString();
        logTag = new StringBuffer().append("#CLIP").append(logIdentity).append(": ").toString();
    }

    private static String describeOwner(final ClipboardChannel channel)
    {
        // Null-tolerant, for log messages where no owner may exist.
        return channel == null ? null : channel.logIdentity;
    }

    private void log(final String message)
    {
        // Every entry is prefixed with logTag, so entries from several channels in the shared ring
        // can be told apart.
        cache.add(new StringBuffer().append(logTag).append(message).toString());
    }

    public String[] getFormatNames()
    {
        return cache.getEntries();
    }

    private static String readFileText(final String filename)
    {
        // Returns the canonical path of an existing file or directory, and null for a null name or
        // for a path that does not exist.
        if (filename == null)
            return null;

        final File file = new File(filename);
        return file.exists() ? IoUtil.canonicalPath(file) : null;
    }

    private static String joinPath(final String base, final String part)
    {
        // Joins with exactly one backslash between the parts: ("C:\T\", "\x") and ("C:\T", "x")
        // both give "C:\T\x". A backslash doubled across the join is collapsed and a missing one
        // is added; only backslash counts, not File.separator.
        if (base.endsWith("\\"))
            return part.startsWith("\\") ? new StringBuffer().append(base).append(part.substring(1)).toString() : new StringBuffer().append(base).append(part).toString();
        else
            return part.startsWith("\\") ? new StringBuffer().append(base).append(part).toString() : new StringBuffer().append(base).append("\\").append(part).toString();
    }

    /* CLIPRDR server temporary directory */
    private String resolveTempDir()
    {
        // The body runs once per channel: the result, null included, is cached through
        // tempDirInitialized, and later calls return tempDirPath without retrying.
        if (tempDirInitialized)
            return tempDirPath;

        // Stays null, so no temporary-directory PDU is sent, unless the channel has full support
        // and a native notifier.
        String tempDir = null;
        String driveRoot = null;
        String smbBase = null;

        if (fullSupport && nativeNotifier != null) {
            final RdpSettings2 mgr = session;
            final EnvironmentSource environment = mgr.getPlatformHandle();

            if (environment != null) {
                // TEMP is tried first, then TMP; readFileText turns each into a canonical path
                // only when the path exists.
                tempDir = readFileText(environment.getEnvironmentValue("TEMP"));

                if (tempDir == null)
                    tempDir = readFileText(environment.getEnvironmentValue("TMP"));
            }

            File tempFile;

            // Falls back to "temp" under the session's home directory, creating it if needed; if
            // creation fails the lookup ends with null.
            if (tempDir == null || !(tempFile = new File(tempDir)).exists()) {
                tempDir = new StringBuffer().append(mgr.getHomeDir()).append(File.separator).append("temp").toString();
                tempFile = new File(tempDir);

                if (!tempFile.exists() && !tempFile.mkdirs())
                    tempDir = null;
            }

            if (tempDir != null) {
                // "never" maps the temp directory itself as a share; any other value maps the root
                // of the temp directory's file system.
                final String autoMapMode = mgr.getClipboardAutoMapDrive();
                String shareRoot = null;
                String uncPrefix = null;

                if (autoMapMode.equals("never")) {
                    shareRoot = tempDir;
                    uncPrefix = mgr.mapDrive(shareRoot, null, "ms", true, 0);
                } else {
                    final File rootFile = IoUtil.getRoot(tempFile);

                    if (rootFile != null) {
                        shareRoot = rootFile.getPath();
                        uncPrefix = mgr.mapDrive(shareRoot, shareRoot, "ms", false, 0);
                    }
                }

                // If the mapping failed, the temp directory is dropped and null is cached.
                if (uncPrefix != null && shareRoot != null) {
                    final int pos1 = uncPrefix.indexOf("\\\\");

                    // Without a "\\" in the mapping result, tempDir stays the local path and both
                    // share-root prefixes stay null, so file lists are later passed through
                    // without path rewriting.
                    if (pos1 >= 0) {
                        final int pos2 = uncPrefix.indexOf("\\", pos1 + 2);
                        final int pos3;

                        // The mapping result is read as "\\host\name\sub": the segment after the
                        // host becomes the drive name plus ":\", the rest becomes a subdirectory,
                        // and the temp path relative to the shared root is appended. Example:
                        // "\\H\D\" gives pos1 0, pos2 3, pos3 5, name "D" and empty subPath; with
                        // shareRoot "C:\" and tempDir "C:\Temp" the server sees "D:\Temp".
                        if (pos2 >= 0 && (pos3 = uncPrefix.indexOf("\\", pos2 + 1)) >= 0) {
                            // Computed before tempDir is overwritten, so tempShareRoot holds the
                            // local directory with a trailing backslash.
                            driveRoot = joinPath(tempDir, "\\");

                            final String driveLetter = uncPrefix.substring(pos2 + 1, pos3);
                            final String subPath = uncPrefix.substring(pos3 + 1);
                            final String relPath = tempDir.substring(shareRoot.length());
                            String mappedPath = new StringBuffer().append(driveLetter).append(":\\").toString();

                            if (subPath.length() > 0)
                                mappedPath = joinPath(mappedPath, subPath);

                            if (relPath.length() > 0)
                                mappedPath = joinPath(mappedPath, relPath);

                            /* local path -> path as seen by the server */
                            tempDir = mappedPath.replace(File.separatorChar, '\\');
                            // The server-side directory with a trailing backslash;
                            // remapFileListPaths looks for this prefix.
                            smbBase = joinPath(tempDir, "\\");
                        }
                    }
                } else
                    tempDir = null;
            }
        }

        tempDirInitialized = true;
        tempDirPath = tempDir;
        tempShareRoot = driveRoot;
        tempShareRootSlash = smbBase;
        return tempDir;
    }

    protected void onStatus(final String name)
    {
        // Restores the default capability values 1 and 1 until the server's capability PDU
        // overrides them.
        super.onStatus(name);
        /* CLIPRDR assume default capabilities */
        serverCapability = 1;
        serverCapabilityFlags = 1;
    }

    /* CLIPRDR initialize clipboard */
    private void start()
    {
        // Idempotent; stop clears initialized so that a later monitor ready can run it again.
        if (initialized)
            return;

        contentsGeneration = 0;
        final RdpSettings2 settings = session;

        // A native notifier is tried only when NATIVECLIPBOARD is false and the connector accepts
        // this channel as system handler; short-circuiting means registration is not attempted
        // otherwise. An existing notifier is kept.
        if (!settings.getBoolean("NATIVECLIPBOARD", false) && settings.getConnector().registerSystemHandler(this) && nativeNotifier == null)
            nativeNotifier = NativeNotif.create(settings, 2);

        final boolean nativeMode = nativeNotifier != null;

        // Without a native notifier the AWT system clipboard is used, and the registration token
        // from WindowSupport is kept for stop.
        if (!nativeMode) {
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            final WindowSupport windowSupport = WindowSupport.getInstance();
            final Object owner = windowSupport.invokeClipboardCallback(clipboard, this, null);
            systemClipboard = clipboard;
            clipboardOwnerToken = owner;
        }

        initialized = true;
        // Reports the chosen mode to the settings: 3 for native, 2 for the AWT clipboard.
        settings.setFeature(0, nativeMode ? 3 : 2);
    }

    /* CLIPRDR uninitialize clipboard */
    private void stop()
    {
        if (!initialized)
            return;

        // Cleared first so that callbacks checking initialized (accept, process, lostOwnership)
        // stop acting during teardown.
        initialized = false;
        final int oldFlavorCount;

        synchronized (this) {
            clearPendingFlags();
            // Records, under the lock and before availableFlavors is dropped, whether server
            // formats were published locally (1) or not (0).
            oldFlavorCount = availableFlavors != null ? 1 : 0;
            availableFlavors = null;
        }

        final NativeNotif nativeNotifier = this.nativeNotifier;
        session.getConnector().unregisterSystemHandler(this);

        if (nativeNotifier != null) {
            nativeNotifier.release();
            this.nativeNotifier = null;
        } else if (systemClipboard != null) {
            final Clipboard clipboard = systemClipboard;
            final Object owner = clipboardOwnerToken;

            if (owner != null) {
                WindowSupport.getInstance().setClipboardData(clipboard, owner);
                clipboardOwnerToken = null;
            }

            // Only when this channel had published flavors is the AWT clipboard overwritten with
            // an empty string, so the clipboard no longer holds this channel as its contents.
            if (oldFlavorCount != 0) {
                final StringSelection data = new StringSelection("");
                clipboard.setContents(data, data);
            }

            systemClipboard = null;
        }

        /* remove from session list before clearing owner session */
        unregisterSessionOwner(this);
        // The session list entry is removed first; clearCurrentOwner then clears the static owner
        // only if it is this channel.
        clearCurrentOwner(this);
    }

    protected void onReset()
    {
        // Reset and open both tear the clipboard down; start runs again on the next monitor ready.
        stop();
    }

    protected void onOpen()
    {
        stop();
    }

    /* CLIPRDR set session mode */
    public synchronized void setSessionMode(int newMode)
    {
        // Does nothing unless modeEnabled; the whole method runs under this object's lock.
        if (!modeEnabled)
            return;

        final boolean oldModeActive = sessionActive;
        final boolean newModeActive;

        // Maps newMode to an active flag: with sessionMode 0 any mode from 1 up is active,
        // otherwise from 2 up. For example with sessionMode 1, newMode 1 is inactive and newMode 2
        // active.
        switch (sessionMode) {
            case 0:
                newModeActive = newMode >= 1;
                break;
            default:
                newModeActive = newMode >= 2;
        }

        // Only a change of the active state is acted on; repeated calls with the same state return
        // here.
        if (newModeActive == oldModeActive)
            return;

        sessionActive = newModeActive;

        if (debugEnabled)
            log(new StringBuffer().append("session_mode_changed:").append(" df=").append(availableFlavors).append(" active=").append(newModeActive).append(" owner=").append(isOwner()).append(" native=").append(holdsNativeOwnership()).append(" initialized=").append(initialized).append(" sync_c2s_needed=").append(c2sSyncNeeded).append(" sync_s2c_needed=").append(s2cSyncNeeded).toString());

        if (!initialized)
            return;

        // When this channel holds no server list, the current owner, if any, is asked through op 6
        // to apply a server list it had postponed, and a session that becomes active pushes its
        // local list at once.
        if (serverFormatIds == null) {
            boolean oldOwnerReset = true;
            final ClipboardChannel owner = currentOwner();

            if (owner != null) {
                if (debugEnabled)
                    log("session_mode_changed: owner_session=" + describeOwner(owner));

                oldOwnerReset = false;
                owner.postAsync(6, null);
            }

            if (newModeActive) {
                /* session becomes active: send the current client format list */
                formatRejectCount = 0;
                // forcedC2sSync and flag bit 1 both let this sync pass the isModeFlagSet(0) check
                // in the async handler.
                forcedC2sSync = true;
                requestSync(1);
            }

            // onClipboardReset runs only when no channel owned the clipboard and the AWT path is
            // in use.
            if (oldOwnerReset && nativeNotifier == null)
                onClipboardReset();
        } else {
            // With a server list held, becoming inactive posts op 6 so that a postponed server
            // list is applied now.
            if (!newModeActive)
                postAsync(6, null);
        }
    }

    //
    // Clipboard state management methods (data + flavors are associated with clipboard session)
    //

    /* CLIPRDR check clipboard owner */
    private boolean isOwner()
    {
        // True only while this channel holds a server list and is also the static current owner.
        if (serverFormatIds != null) {
            final ClipboardChannel owner = currentOwner();
            return owner == this;
        }

        return false;
    }

    /* CLIPRDR check clipboard owner and valid data */
    private boolean holdsNativeOwnership()
    {
        // Without a static owner, ownership falls back to the native notifier's hasNoChange
        // result, or in AWT mode to whether the clipboard is not in empty mode.
        if (serverFormatIds != null) {
            final ClipboardChannel owner = currentOwner();

            if (owner != null)
                return owner == this;

            final NativeNotif nativeNotifier = this.nativeNotifier;

            if (nativeNotifier != null)
                return nativeNotifier.hasNoChange();

            return !emptyModeClipboard;
        } else
            return false;
    }

    /* CLIPRDR check session mode mask */
    private boolean isModeFlagSet(int mode)
    {
        // With mode gating off, every mode is allowed.
        if (!modeEnabled)
            return true;

        // The visible bit (1 inactive, 2 active) is shifted by mode and tested against
        // capabilityMask. With mask 6: inactive gives mode 0 → 1&6 = 0 (blocked) and mode 2 → 4&6
        // = 4 (allowed); active gives mode 0 → 2&6 = 2 (allowed) and mode 2 → 8&6 = 0 (blocked).
        final int visible = sessionActive ? 2 : 1;
        return (capabilityMask & visible << mode) != 0;
    }

    private void onClipboardReset()
    {
    }

    private void clearPendingFlags()
    {
    }

    //
    // Network data/data stream handling methods
    //

    /* CLIPRDR data from server */
    protected int handleData(byte[] data, int offset, final int length, int chunkPos, int packetFlags)
    {
        // A hex dump of at most the first 128 bytes is logged, and only for chunks whose flags
        // carry bit 0 or bit 1.
        if (debugEnabled && (packetFlags & 3) != 0) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            pw.println(new StringBuffer().append("data_received total=").append(chunkPos).append(" len=").append(length).append(" flags=").append(packetFlags).toString());
            pw.print(CoreUtils.hexDump(data, offset, Math.min(length, 128), 0, 16));
            log(sw.toString());
        }

        // Every chunk moves lastDataTime forward, which extends the deadlines fetchServerData is
        // waiting on.
        lastDataTime = System.currentTimeMillis();
        // Bit 0 and bit 1 of packetFlags become the first two booleans for submit, and any bit
        // within 0xff0000 the third.
        return submit(0, data, offset, length, chunkPos, (packetFlags & 1) != 0, (packetFlags & 2) != 0, (packetFlags & 0xff0000) != 0);
    }

    /* CLIPRDR send data */
    public void writeWithFlags(byte[] data, int length1, int length2, int flags)
    {
        // Logs at most 128 outgoing bytes, then delegates unchanged.
        if (debugEnabled) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            pw.println(new StringBuffer().append("vc_senddata im_length=").append(length2).toString());
            pw.print(CoreUtils.hexDump(data, length1, Math.min(length2, 128), 0, 16));
            log(sw.toString());
        }

        super.writeWithFlags(data, length1, length2, flags);
    }

    /* CLIPRDR process a PDU from the server */
    protected int processBuffer(ChunkBuffer chunk, boolean last)
    {
        // Every PDU starts with an 8-byte little-endian header: 16-bit type, 16-bit flags and
        // 32-bit body length. The method returns 0 for every message type.
        final ByteReader reader = new ByteReader(chunk);
        final int msgType = reader.readUint16LEAt();
        final int msgFlags = reader.readUint16LEAt();
        final int dataLen = reader.readInt32LEAt();

        switch (msgType) {
            case 1: {
                /* monitor ready: reply with client capabilities */
                final ProtoOutput writer = new ProtoOutput(62);
                // Output starts at offset 38 of the buffer; the reply is an 8-byte header plus a
                // 16-byte body (count, padding, 12-byte general capability set), so 38 + 24 = 62.
                writer.setStart(38);
                writer.writeInt16LE(7);
                writer.writeInt16LE(0);
                writer.writeInt32LE(16);
                writer.writeInt16LE(1); /* number of capability sets */
                writer.writeInt16LE(0);
                writer.writeInt16LE(1); /* general capability set */
                writer.writeInt16LE(12);
                writer.writeInt32LE(2); /* version */
                // Value 10 combines bits 8 and 2; bit 2 is the same long-format-names bit this
                // code checks in the server's flags.
                writer.writeInt32LE(8 | 2); /* flags */
                writer.markLimit();
                writeBytes(writer.getBuffer(), writer.getStart(), writer.size());
                // start must run before resolveTempDir, which only resolves a directory once start
                // has created a native notifier.
                start();
                final String tempDir = resolveTempDir();

                if (tempDir != null) {
                    /* temporary directory PDU */
                    final ProtoOutput tempWriter = new ProtoOutput(566);
                    // A fixed 520-byte path field follows the 8-byte header: 38 + 8 + 520 = 566.
                    // The position is set to the field's end whatever the string length, so the
                    // PDU is always 528 bytes.
                    tempWriter.setStart(38);
                    tempWriter.writeInt16LE(6);
                    tempWriter.writeInt16LE(0);
                    tempWriter.writeInt32LE(520);
                    final int end = tempWriter.getPosition() + 520;
                    tempWriter.writeCharsAll(tempDir);
                    tempWriter.setPosition(end);
                    tempWriter.markLimit();
                    writeBytes(tempWriter.getBuffer(), tempWriter.getStart(), tempWriter.size());
                }

                // Monitor ready resets all per-connection sync state, so pending flags and
                // counters from an earlier connection cannot block the first exchange.
                formatListPending = false;
                requestPending = false;
                lastFormatCount = Integer.MAX_VALUE;
                pendingDataRequests = 0;
                formatRejectCount = 0;
                resetClipboardState();
                // Flags 3: bit 1 skips the mode check and bit 2 makes sendFormatList send an empty
                // list even when the local clipboard cannot be read.
                requestSync(3);

                if (nativeNotifier == null)
                    onClipboardReset();

                // Joining the static session list lets this channel receive op 3 when another
                // channel takes ownership.
                registerSessionOwner(this);
                break;
            }
            case 2: {
                /* format list */
                final int[] formatIds;
                final String[] formatNames;
                int count;

                // Long names: each entry is a 32-bit id followed by a NUL-terminated UTF-16 name,
                // at least 6 bytes, so available/6 bounds the entry count.
                if ((serverCapabilityFlags & 2) != 0) {
                    /* long format names */
                    final int maxCount = reader.available() / 6;
                    formatIds = new int[maxCount];
                    formatNames = new String[maxCount];
                    count = 0;

                    while (reader.available() >= 6) {
                        formatIds[count] = reader.readInt32LEAt();
                        final String name = reader.readUtf16Z(reader.available() >> 1);

                        // An empty name is left null, which the name-based mapping in
                        // setClipboardFormats skips.
                        if (name.length() > 0)
                            formatNames[count] = name;

                        count++;
                    }
                } else {
                    /* short format names */
                    final int maxCount = reader.available() / 36;
                    // Short names: fixed 36-byte entries, a 32-bit id and a 32-byte name field.
                    formatIds = new int[maxCount];
                    formatNames = new String[maxCount];
                    count = 0;
                    // Names are read as Latin-1 when the PDU flags have bit 4 set, or when the
                    // server capability is 1 with flag bit 0; otherwise as UTF-16 of up to 16
                    // chars. With the onStatus defaults 1 and 1, Latin-1 is used until a
                    // capability PDU says otherwise.
                    final boolean asciiNames = !((msgFlags & 4) == 0 && (serverCapability != 1 || (serverCapabilityFlags & 1) == 0));

                    while (reader.available() >= 36) {
                        formatIds[count] = reader.readInt32LEAt();
                        // The next entry's offset is taken up front so each entry advances exactly
                        // 36 bytes wherever the name's terminator was.
                        final int next = reader.position() + 32;
                        final String name = asciiNames ? reader.readLatin1Z(32) : reader.readUtf16Z(16);

                        if (name.length() > 0)
                            formatNames[count] = name;

                        count++;
                        reader.seekTo(next);
                    }
                }

                // After filtering, array entries past count are stale; only the first count
                // entries are used.
                if (!fullSupport)
                    count = keepTextFormats(count, formatIds, formatNames);

                final int formatCount = removeShellIdList(count, formatIds, formatNames);

                synchronized (this) {
                    final boolean nativeOwner = holdsNativeOwnership();
                    boolean accepted = true;

                    // An empty server list is stored only while this channel holds the clipboard,
                    // so an empty list arriving while another owner holds it leaves local state
                    // untouched. A response is sent either way.
                    if (formatCount != 0 || nativeOwner) {
                        serverFormatCount = formatCount;
                        serverFormatIds = formatIds;
                        serverFormatNames = formatNames;
                        formatRejectCount = 0;
                        serverFormatData = new byte[formatCount][];
                        // When mode 2 is blocked the list is only stored, and s2cSyncNeeded lets a
                        // later op 6 apply it.
                        final boolean active = isModeFlagSet(2);
                        s2cSyncNeeded = !active;

                        if (active)
                            accepted = setClipboardFormats(formatCount, formatIds, formatNames, false);
                    }

                    /* format list response */
                    final ProtoOutput writer = new ProtoOutput(46);
                    writer.setStart(38);
                    writer.writeInt16LE(3);
                    // Flags 1 report acceptance and 2 rejection, the bit case 3 reads from the
                    // server's response; only the native path can return a rejection from
                    // setClipboardFormats.
                    writer.writeInt16LE(accepted ? 1 : 2);
                    writer.writeInt32LE(0);
                    writer.markLimit();
                    writeBytes(writer.getBuffer(), writer.getStart(), writer.size());
                    break;
                }
            }
            case 3:
                /* format list response */
                synchronized (this) {
                    // Any response, accepted or not, lets sendFormatList send again.
                    formatListPending = false;

                    if ((msgFlags & 2) != 0) {
                        session.reportError("CLIPRDR - format list not accepted by server");
                        formatRejectCount++;

                        // The list is resent after each of the first three consecutive rejections;
                        // the fourth in a row, which raises the count to 4, is only reported.
                        if (formatRejectCount <= 3)
                            requestSync(3);
                    } else
                        formatRejectCount = 0;

                    break;
                }
            case 4: {
                /* format data request */
                final int format = reader.readInt32LEAt();

                synchronized (this) {
                    // Counted before the async request is queued, so a format list triggered in
                    // between is held back until this request is answered.
                    pendingDataRequests++;
                }

                // The data is produced on the worker thread, since reading the local clipboard or
                // another session's data can block.
                postAsync(2, new Integer(format));
                break;
            }
            case 5: {
                /* format data response */
                final Object[] request;

                synchronized (this) {
                    // Responses carry no format id, so the oldest outstanding request is taken as
                    // answered; a response with nothing outstanding is only reported.
                    if (pendingRequests.isEmpty()) {
                        session.reportError("CLIPRDR - unexpected CB_FORMAT_DATA_RESPONSE");
                        break;
                    }

                    request = (Object[]) pendingRequests.elementAt(0);
                    pendingRequests.removeElementAt(0);
                }

                byte[] data = null;
                final byte[][] dataSlots = (byte[][]) request[2];

                // Data is taken only if the request is still active, the response is not flagged
                // as failed (bit 2) and the declared length fits in the chunk; otherwise null is
                // stored and the waiting fetch ends with "no data".
                if (request[0] != null && (msgFlags & 2) == 0 && dataLen >= 0 && dataLen <= reader.available()) {
                    final int format = ((Integer) request[0]).intValue();
                    data = new byte[dataLen];
                    reader.readBytes(data, 0, dataLen);

                    // In file lists, server-side temp paths are rewritten to the local temp
                    // directory.
                    if (format == 15)
                        data = remapFileListPaths(data, tempShareRootSlash, tempShareRoot);
                }

                synchronized (this) {
                    // Clearing request[0] is the completion signal fetchServerData polls for; the
                    // slot write fills serverFormatData so later fetches of this format reuse the
                    // result.
                    request[0] = null;
                    request[1] = data;

                    if (dataSlots != null)
                        dataSlots[((Integer) request[3]).intValue()] = data;

                    // Wakes every thread waiting in fetchServerData, including those waiting only
                    // for the queue to drain.
                    notifyAll();
                    break;
                }
            }
            case 7: {
                /* capabilities */
                final int capCount = reader.readUint16LEAt();
                reader.skip(2);

                for (int i = 0; i < capCount; i++) {
                    final int capType = reader.readUint16LEAt();
                    final int capLength = reader.readUint16LEAt();
                    // Each set's length includes its 4-byte type and length header, so next points
                    // past the whole set and unknown or longer sets are skipped.
                    final int next = reader.position() + capLength - 4;

                    switch (capType) {
                        case 1:
                            serverCapability = reader.readInt32LEAt();
                            serverCapabilityFlags = reader.readInt32LEAt();
                            break;
                        default:
                            session.reportError(new StringBuffer().append("CLIPRDR - unknown capability type ").append(capType).toString());
                            break;
                    }

                    reader.seekTo(next);
                }

                break;
            }
            default:
                break;
        }

        return 0;
    }

    //
    // Format mapping handling methods
    //

    /* CLIPRDR helper method */
    private static DataFlavor createFlavor(String mime, String name)
    {
        // A malformed MIME string gives null instead of failing class initialisation;
        // setClipboardFormats and formatToFlavor skip null flavors.
        try {
            return new DataFlavor(mime, name);
        } catch (IllegalArgumentException e) {
            System.err.println(new StringBuffer().append("Failed to create DataFlavor: ").append(mime).toString());
            return null;
        }
    }

    private static final DataFlavor rtfFlavor = createFlavor("text/rtf; class=\"[B\"", null);
    private static final DataFlavor richTextFlavor = createFlavor("text/richtext; class=java.lang.String", null);
    private static final DataFlavor htmlFlavor = createFlavor("text/html; class=java.lang.String", null);
    private static final DataFlavor imageFlavor = createFlavor("image/x-java-image; class=java.awt.Image", "Image");
    private static final DataFlavor pngFlavor = createFlavor("image/png; class=java.io.InputStream", "PNG");
    private static final DataFlavor tiffFlavor = createFlavor("image/tiff; class=java.io.InputStream", "TIFF");
    private static final DataFlavor jpegFlavor = createFlavor("image/jpeg; class=java.io.InputStream", "JPEG");
    private static final DataFlavor fileListFlavor = createFlavor("application/x-java-file-list; class=java.util.List", null);
    private static final DataFlavor kdeUriListFlavor = createFlavor("application/x-kde-urilist; class=java.io.InputStream", null);
    private static final DataFlavor gnomeFilesFlavor = createFlavor("x-special/gnome-copied-files; class=java.io.InputStream", null);
    private static final DataFlavor uriListFlavor = createFlavor("text/uri-list; class=java.lang.String", null);
    private static final DataFlavor urlFlavor = createFlavor("application/x-java-url; class=java.net.URL", null);

    /**
     * Both are null; getLocalClipboardData uses them as the candidate flavors for ids 49163 and
     * 49164.
     */
    private static final DataFlavor reservedFlavorA = null;
    private static final DataFlavor reservedFlavorB = null;

    /* CLIPRDR helper method */
    private static boolean isTextFormat(int format)
    {
        // The three ids handled as text: getTransferData decodes 1 as Cp1252, 7 as Cp437 and 13 as
        // UTF-16LE.
        switch (format) {
            case 1:
            case 7:
            case 13:
                return true;
            default:
                return false;
        }
    }

    /* CLIPRDR helper method */
    private static int keepTextFormats(int count, int[] formatIds, String[] formatNames)
    {
        // Compacts text ids to the front in place, keeping their order and names, and returns
        // their count; for example ids [13, 49153, 1] with count 3 become [13, 1, ...] and 2 is
        // returned. Entries past the new count are not cleared.
        int textCount = 0;

        for (int i = 0; i < count; i++) {
            final int format = formatIds[i];

            if (isTextFormat(format)) {
                if (textCount != i) {
                    formatIds[textCount] = format;
                    formatNames[textCount] = formatNames[i];
                }

                textCount++;
            }
        }

        return textCount;
    }

    /* CLIPRDR drop "Shell IDList Array" when a file list is present */
    private int removeShellIdList(int count, int[] formatIds, String[] formatNames)
    {
        // Acts only once a temp directory has been resolved and the list contains id 15; an entry
        // named "Shell IDList Array" is then removed by shifting the rest down.
        if (tempDirPath != null) {
            int pos = CoreUtils.indexOfInt(formatIds, 15);

            if (pos >= 0) {
                pos = CoreUtils.indexOf((Object[]) formatNames, (Object) "Shell IDList Array");

                if (pos >= 0) {
                    // Example: count 4 with the name at position 1 gives count 3 and moves the 2
                    // entries after it; the last array slot keeps its old value.
                    final int moveCount = --count - pos;
                    System.arraycopy(formatIds, pos + 1, formatIds, pos, moveCount);
                    System.arraycopy(formatNames, pos + 1, formatNames, pos, moveCount);
                }
            }
        }

        return count;
    }

    /* CLIPRDR map a flavor to clipboard formats */
    private static int flavorToFormats(DataFlavor flavor, int[] formats, String[] formatNames, int index, boolean strictMode)
    {
        // Writes the ids for one flavor starting at index and returns how many: 3 for strings, 2
        // for HTML, PNG, TIFF, JPEG and URL, 1 for image and RTF, 0 for anything else, so callers
        // reserve three slots per flavor. Names are written only when formatNames is non-null.
        if (flavor.equals(DataFlavor.stringFlavor)) {
            int pos = index;
            // Strings expand to 13, 1 and 7 in that order, so getTransferData tries UTF-16 first.
            formats[pos] = 13;

            if (formatNames != null)
                formatNames[pos] = null;

            pos++;
            formats[pos] = 1;

            if (formatNames != null)
                formatNames[pos] = null;

            pos++;
            formats[pos] = 7;

            if (formatNames != null)
                formatNames[pos] = null;

            pos++;
            return pos - index;
        } else if (flavor.equals(imageFlavor)) {
            formats[index] = 8;

            if (formatNames != null)
                formatNames[index] = null;

            return 1;
        } else if (flavor.equals(rtfFlavor) || flavor.equals(richTextFlavor)) {
            // RTF and rich text share the local registered id 49152.
            formats[index] = 49152;

            if (formatNames != null)
                formatNames[index] = "Rich Text Format";

            return 1;
        } else if (flavor.equals(htmlFlavor)) {
            formats[index] = 49153;

            if (formatNames != null)
                formatNames[index] = "HTML (HyperText Markup Language)";

            index++;
            formats[index] = 49154;

            if (formatNames != null)
                formatNames[index] = "HTML Format";

            return 2;
        } else if (flavor.equals(pngFlavor)) {
            formats[index] = 49155;

            if (formatNames != null)
                formatNames[index] = "PNG";

            index++;
            formats[index] = 49156;

            if (formatNames != null)
                formatNames[index] = "image/png";

            return 2;
        } else if (flavor.equals(tiffFlavor)) {
            formats[index] = 49157;

            if (formatNames != null)
                formatNames[index] = "TIFF";

            index++;
            formats[index] = 49158;

            if (formatNames != null)
                formatNames[index] = "image/tiff";

            return 2;
        } else if (flavor.equals(jpegFlavor)) {
            formats[index] = 49159;

            if (formatNames != null)
                formatNames[index] = "JPEG";

            index++;
            formats[index] = 49160;

            if (formatNames != null)
                formatNames[index] = "image/jpeg";

            return 2;
        } else if (flavor.equals(urlFlavor)) {
            // For URLs the wide id 49162 is listed before 49161, so the wide variant is tried
            // first.
            formats[index] = 49162;

            if (formatNames != null)
                formatNames[index] = "UniformResourceLocatorW";

            index++;
            formats[index] = 49161;

            if (formatNames != null)
                formatNames[index] = "UniformResourceLocator";

            return 2;
        } else {
            return 0;
        }
    }

    /* CLIPRDR map a standard clipboard format to a flavor */
    private static int formatToFlavor(int format, DataFlavor[] result, int offset, boolean strictMode)
    {
        // Only standard ids map directly: the three text ids to stringFlavor and 8 to imageFlavor.
        // Everything else, 15 included, returns 0, so callers fall back to name-based mapping for
        // registered ids.
        switch (format) {
            case 1:
            case 7:
            case 13:
                result[offset] = DataFlavor.stringFlavor;
                return 1;
            case 8:
                if (imageFlavor == null)
                    return 0;

                result[offset] = imageFlavor;
                return 1;
            case 15:
                return 0;
            default:
                return 0;
        }
    }

    /* CLIPRDR set session format mapping */
    private void setFormatMapping(int format, int mapped)
    {
        // The index is format minus 49152, valid for 49152 to 49164; any other id throws
        // ArrayIndexOutOfBoundsException.
        flavorFormatMap[format - 49152] = mapped;
    }

    /* CLIPRDR get session format mapping */
    private int getFormatMapping(int format)
    {
        return flavorFormatMap[format - 49152];
    }

    //
    // Clipboard refresh (sync) handling methods
    //

    /* CLIPRDR queue async operation */
    private synchronized void requestSync(int flags)
    {
        /* clipboard operation pending */
        if (requestPending)
            return;

        // Flag bit 1 bypasses the session-mode check and bit 2 forces a list even when enumeration
        // fails. A request arriving while one is pending is dropped together with its flags.
        requestPending = true;
        postAsync(0, new Integer(flags));
    }

    //
    // Native clipboard event handling
    //

    /* CLIPRDR process clipboard callback */
    public int process(int eventType, Object eventObj, int eventFlags)
    {
        // Events are handled only while initialized and connected; eventFlags is returned
        // unchanged in every case.
        if (initialized && isConnected()) {
            switch (eventType) {
                case 0:
                    if (debugEnabled)
                        log(new StringBuffer().append("sysevent_notification: CLIPBOARD_CHANGED id=0x").append(Long.toHexString(((Long) eventObj).longValue())).append(" self=0x").append(Long.toHexString(nativeNotifier.getHandle())).toString());

                    // A change event carrying this notifier's own handle is ignored; any other
                    // clears the held server list and triggers a sync.
                    if (nativeNotifier.getHandle() != ((Long) eventObj).longValue()) {
                        synchronized (this) {
                            resetClipboardState();
                        }

                        requestSync(0);
                    }

                    break;
                case 1:
                    if (debugEnabled) {
                        final int format = ((Integer) eventObj).intValue();
                        log(new StringBuffer().append("sysevent_notification: CLIPBOARD_RENDER provider=").append(nativeNotifier.hasNoChange()).append(" format=0x").append(Integer.toHexString(format)).append(" bo_fullsupport=").append(fullSupport).append(" is_text_format=").append(isTextFormat(format)).toString());
                    }

                    // Render requests are served only while the notifier reports hasNoChange, and
                    // in text-only mode only for the three text ids.
                    if (nativeNotifier.hasNoChange()) {
                        final int format = ((Integer) eventObj).intValue();

                        if (fullSupport || isTextFormat(format))
                            postAsync(5, eventObj);
                    }

                    break;
                default:
                    break;
            }

            return eventFlags;
        }

        return eventFlags;
    }

    //
    // Windows clipboard event handling
    //

    /* CLIPRDR check clipboard contents */
    public void accept(final Object user, final Object clip)
    {
        if (!initialized)
            return;

        // While the clipboard holds this channel's empty contents, change callbacks do not trigger
        // a sync.
        if (emptyModeClipboard)
            return;

        requestSync(0);
    }

    public void handle(TimerJob unused)
    {
    }

    //
    // Clipboard flavor conversion methods
    //

    /* CLIPRDR clipboard conversion method: HTML flavor */
    private static String parseHtmlClipboard(byte[] data) throws UnsupportedEncodingException
    {
        // Offsets in the header are byte positions in data, which is why the fragment is decoded
        // from the byte array rather than from the decoded string.
        final String html = new String(data, "UTF8");
        StringTokenizer st = new StringTokenizer(html, "\r\n", false);
        float version = -1.0F;
        int startHTML = -1;
        int endHTML = -1;
        int startFragment = -1;
        int endFragment = -1;

        // Scanning stops once all four offsets are known, so later lines that merely look like
        // header fields are not read.
        while (st.hasMoreTokens()) {
            final String line = st.nextToken();

            if (line.startsWith("Version:")) {
                final String part = line.substring("Version:".length()).trim();
                version = CoreUtils.parseFloatOrDefault(part, 1.0F);
            } else if (line.startsWith("StartHTML:")) {
                final String part = line.substring("StartHTML:".length()).trim();
                // A non-numeric value throws NumberFormatException, which getTransferData turns
                // into an IOException.
                startHTML = Integer.parseInt(part);
            } else if (line.startsWith("EndHTML:")) {
                final String part = line.substring("EndHTML:".length()).trim();
                endHTML = Integer.parseInt(part);
            } else if (line.startsWith("StartFragment:")) {
                final String part = line.substring("StartFragment:".length()).trim();
                startFragment = Integer.parseInt(part);
            } else if (line.startsWith("EndFragment:")) {
                final String part = line.substring("EndFragment:".length()).trim();
                endFragment = Integer.parseInt(part);
            }

            if (startHTML != -1 &&
                    endHTML != -1 &&
                    startFragment != -1 &&
                    endFragment != -1)
                break;
        }

        // StartHTML is the only required field; a missing EndHTML becomes the data length, and
        // missing fragment bounds fall back to the HTML bounds.
        if (startHTML == -1)
            throw new IllegalArgumentException("bad HTML format");

        if (endHTML == -1)
            endHTML = data.length;

        // Example: StartHTML 105 with EndHTML and both fragment fields missing decodes bytes 105
        // up to the end of data.
        if (startFragment == -1)
            startFragment = startHTML;

        if (endFragment == -1)
            endFragment = endHTML;

        String dataFlavor = new String(data, startFragment, endFragment - startFragment, "UTF8");
        int start = 0;
        final int length = dataFlavor.length();

        // Leading CR and LF characters of the fragment are skipped.
        while (start < length) {
            final char ch = dataFlavor.charAt(start);

            if (ch != '\r' && ch != '\n')
                break;

            start++;
        }

        if (start > 0)
            dataFlavor = dataFlavor.substring(start);

        // The meta tag declares UTF-8 for the Java consumer of the string.
        return new StringBuffer().append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n").append(dataFlavor).toString();
    }

    /* CLIPRDR clipboard conversion method: HTML flavor */
    private static String decodeUtf16Prefixed(final String encoded, final boolean strictLengthCheck)
    {
        // Strings no longer than 2 chars or not starting with two U+FFFD characters pass through
        // unchanged. Otherwise the rest is converted with CoreUtils.toUtf16Bytes and read as
        // UTF-32LE, one code point per four bytes; in strict mode a replacement character in the
        // result yields null.
        if (encoded.length() <= 2 || !encoded.startsWith("\ufffd\ufffd"))
            return encoded;

        String html = encoded.substring(2);
        byte[] chars = CoreUtils.toUtf16Bytes(html);
        html = ByteReader.readUtf32LE(chars, 0, chars.length, chars.length >> 2);
        return strictLengthCheck && html.indexOf(65533) >= 0 ? null : html;
    }

    /* CLIPRDR clipboard conversion method: HTML flavor */
    private static byte[] encodeHtmlClipboard(final String html, final boolean strictLengthCheck) throws UnsupportedEncodingException
    {
        // The header is always 128 bytes: 13 for the version line, 22 for StartHTML, 20 for
        // EndHTML, 26 for StartFragment, 24 for EndFragment and 23 for SourceURL, each number
        // padded to ten digits, so its length is known before the numbers are written.
        final byte[] htmlBytes = html.getBytes("UTF8");

        /* header length */
        final int headerSize =
                "Version:".length() +
                        "1.0".length() +
                        "\r\n".length() +
                        "StartHTML:".length() +
                        10 +
                        "\r\n".length() +
                        "EndHTML:".length() +
                        10 +
                        "\r\n".length() +
                        "StartFragment:".length() +
                        10 +
                        "\r\n".length() +
                        "EndFragment:".length() +
                        10 +
                        "\r\n".length() +
                        "SourceURL:".length() +
                        "about:blank".length() +
                        "\r\n".length();

        /* build html clipboard prefix */
        final StringBuffer sb = new StringBuffer(headerSize);

        /* metadata version */
        sb.append("Version:");
        sb.append("1.0");
        sb.append("\r\n");

        /* metadata start header */
        sb.append("StartHTML:");
        final String startHeader = String.valueOf(headerSize);
        // Zero-padding to ten digits keeps the header exactly headerSize long; 128 is written as
        // "0000000128".
        sb.append(zeroDigits, 0, 10 - startHeader.length());
        sb.append(startHeader);
        sb.append("\r\n");

        /* metadata end header */
        final int endHeader = headerSize + htmlBytes.length;
        // With a 50-byte UTF-8 body, EndHTML and EndFragment are both 178; the whole body is the
        // fragment, so StartFragment equals StartHTML.
        sb.append("EndHTML:");
        final String endHeaderStr = String.valueOf(endHeader);
        sb.append(zeroDigits, 0, 10 - endHeaderStr.length());
        sb.append(endHeaderStr);
        sb.append("\r\n");

        /* metadata start fragment */
        sb.append("StartFragment:");
        final String startFragmentStr = String.valueOf(headerSize);
        sb.append(zeroDigits, 0, 10 - startFragmentStr.length());
        sb.append(startFragmentStr);
        sb.append("\r\n");

        /* metadata end fragment */
        sb.append("EndFragment:");
        final String endFragmentStr = String.valueOf(headerSize + htmlBytes.length);
        sb.append(zeroDigits, 0, 10 - endFragmentStr.length());
        sb.append(endFragmentStr);
        sb.append("\r\n");

        /* metadata URL */
        sb.append("SourceURL:");
        sb.append("about:blank");
        sb.append("\r\n");
        final String headerString = new String(sb);
        // The header holds only ASCII, so the platform default encoding yields one byte per char
        // and the offsets stay correct.
        final byte[] headerBytes = headerString.getBytes();
        // The result is header, body and one terminating zero byte that the end offsets do not
        // count.
        return CoreUtils.concatThreeBytes(headerBytes, htmlBytes, nullByte);
    }

    /* CLIPRDR clipboard conversion method: UTF8 flavor */
    private static String decodeUtf8(byte[] utf8) throws UnsupportedEncodingException
    {
        return new String(utf8, "UTF8");
    }

    /* CLIPRDR convert EOL to CRLF */
    private static String normalizeNewlines(String text)
    {
        // Converts every line ending to CRLF and returns the original string when nothing changes;
        // a buffer is created lazily at the first change, with the unchanged prefix copied in.
        final String eol = PlatformInfo.getLineSeparator();
        StringBuffer sb = null;
        int textLength = text.length();

        // Only on platforms whose separator is a lone CR: each CR not followed by LF becomes CRLF
        // first, so "a\rb" becomes "a\r\nb".
        if (eol.equals("\r")) {
            /* CR only environment */
            for (int i = 0; i < textLength; i++) {
                final char chFull = text.charAt(i);

                if (chFull == '\r') {
                    /* lone CR becomes CRLF */
                    if (i + 1 == textLength || text.charAt(i + 1) != '\n') {
                        if (sb == null) {
                            sb = new StringBuffer(textLength * 2);
                            sb.append(text.substring(0, i));
                        }

                        sb.append('\r');
                        sb.append('\n');
                        continue;
                    }
                }

                if (sb != null)
                    sb.append(chFull);
            }

            if (sb != null) {
                text = sb.toString();
                sb = null;
                textLength = text.length();
            }
        }

        char prev = 0;

        for (int i = 0; i < textLength; i++) {
            final char chFull = text.charAt(i);

            // Every LF not preceded by CR gets a CR inserted: "a\nb\r\nc" becomes "a\r\nb\r\nc",
            // while existing CRLF pairs are kept.
            if (chFull == '\n' && prev != '\r') {
                if (sb == null) {
                    sb = new StringBuffer(textLength * 2);
                    sb.append(text.substring(0, i));
                }

                sb.append('\r');
            }

            if (sb != null)
                sb.append(chFull);

            prev = chFull;
        }

        return sb != null ? sb.toString() : text;
    }

    /* CLIPRDR convert receiving text */
    private static String stripAndConvertEol(String str)
    {
        // Drops everything from the first NUL on, then replaces CRLF with the platform line
        // separator unless that already is CRLF; on an LF platform "x\r\ny\0z" becomes "x\ny".
        final int pos = str.indexOf(0);

        if (pos >= 0)
            str = str.substring(0, pos);

        final String eol = PlatformInfo.getLineSeparator();
        return eol.equals("\r\n") ? str : CoreUtils.replaceAll(str, "\r\n", eol);
    }

    /* CLIPRDR clipboard conversion method: image flavor */
    private static byte[] encodeImageAsBmp(Image source)
    {
        /* get raw pixel data (and color model) */
        final ColorModel[] cms = new ColorModel[1];
        // The grabbed array type selects the branch: int[] for 24/32-bit, short[] for 16-bit,
        // byte[] for palette images. Any other type, failed grabbing, or a palette flag that does
        // not fit the array type yields null.
        final WindowSupport windowSupport = WindowSupport.getInstance();
        final Object pixels = windowSupport.grabPixels(source, cms);

        if (pixels == null)
            return null;

        final PixelFormat pixelFormat = PixelFormats.formatOf(cms[0]);
        final int width = source.getWidth(null);
        final int height = source.getHeight(null);

        int bpp;
        PixelConverter pc;
        PixelFormat result;

        if (pixels instanceof int[]) { /* 24 or 32 bpp */
            if (pixelFormat.isPalette())
                return null;

            // Images without alpha target opaque RGB24, others ARGB32; the converter rewrites the
            // grabbed int array in place before it is written out.
            if (!pixelFormat.hasAlpha())
                result = PixelFormats.RGB24Opaque;
            else
                result = PixelFormats.ARGB32;

            pc = result.findConverter(pixelFormat);
            final int[] rawData = (int[]) pixels;
            pc.convert(rawData, 0, rawData.length);
            bpp = result.getDepth();

            return buildDibData(bpp, width, height, pixels, null, 0);
        } else if (pixels instanceof short[]) { /* 16 bpp */
            if (pixelFormat.isPalette())
                return null;

            // 16-bit pixels are converted in place to RGB555.
            result = PixelFormats.RGB555;
            pc = result.findConverter(pixelFormat);
            final short[] shortData = (short[]) pixels;
            pc.convert(shortData, 0, shortData.length);
            bpp = result.getDepth();

            return buildDibData(bpp, width, height, pixels, null, 0);
        } else if (pixels instanceof byte[]) { /* 8 bpp */
            if (!pixelFormat.isPalette())
                return null;

            // For 8-bit images only the palette is converted to ARGB32; the byte pixels are
            // written unchanged as palette indices.
            final int[] palette = pixelFormat.getPalette();
            final int paletteSize = pixelFormat.getPaletteSize();

            result = PixelFormats.ARGB32;
            pc = result.findConverter(pixelFormat.getParent());
            pc.convert(palette, 0, paletteSize);

            return buildDibData(8, width, height,
                    pixels, palette, paletteSize);
        } else {
            return null;
        }
    }

    private static byte[] buildDibData(int bitCount, int width, int height, Object pixels, int[] palette, int paletteSize)
    {
        // The pixel array type must match bitCount; an unsupported depth or a mismatched type
        // yields null.
        int paletteLength = 0;

        switch (bitCount) {
            case 8:
                if (!(pixels instanceof byte[]))
                    return null;

                // Four bytes per palette entry.
                paletteLength = paletteSize * 4; /* palette output size */
                break;
            case 16:
                if (!(pixels instanceof short[]))
                    return null;
                break;
            case 24:
                if (!(pixels instanceof int[]))
                    return null;
                break;
            case 32:
                if (!(pixels instanceof int[]))
                    return null;
                break;
            default:
                return null;
        }

        // Rows are padded to a multiple of four bytes: width 3 at 24 bits gives rowBytes 9 and
        // stride 12, so 3 pad bytes follow each row.
        final int rowBytes = width * (bitCount >> 3);
        final int stride = rowBytes + 3 >> 2 << 2; /* DWORD alignment */
        // Sized exactly: the 40-byte header, the palette and stride times height pixel bytes.
        final ProtoOutput writer = new ProtoOutput(40 + paletteLength + stride * height);
        writer.writeInt32LE(40); /* biSize */
        writer.writeInt32LE(width); /* biWidth */
        writer.writeInt32LE(height); /* biHeight */
        writer.writeInt16LE(1); /* biPlanes */
        writer.writeInt16LE(bitCount); /* biBitCount */
        writer.writeInt32LE(0); /* biCompression (none) */
        writer.writeInt32LE(stride * height); /* biSizeImage */
        writer.writeInt32LE(0); /* biXPelsPerMeter */
        writer.writeInt32LE(0); /* biYPelsPerMeter */
        // The palette entry count is stored only for 8-bit images.
        writer.writeInt32LE(bitCount <= 8 ? paletteSize : 0); /* biClrUsed */
        writer.writeInt32LE(0); /* biClrImportant */

        /* DIB rows are stored bottom up */
        int offset = width * (height - 1);
        // Rows go out from last to first: offset starts at the first pixel of the bottom row and
        // moves back one width per row, so width 4 and height 3 give offsets 8, 4 and 0.
        final int rowPadBytes = stride - rowBytes;

        switch (bitCount) {
            case 8:
                for (int i = 0; i < paletteSize; i++)
                    writer.writeInt32LE(palette[i]);

                for (int row = height - 1; row >= 0; row--) {
                    writer.writeBytesRange((byte[]) pixels, offset, width);
                    writer.advance(rowPadBytes);
                    offset -= width;
                }

                break;
            case 16:
                for (int row = height - 1; row >= 0; row--) {
                    writer.writeShortArray((short[]) pixels, offset, width);
                    writer.advance(rowPadBytes);
                    offset -= width;
                }

                break;
            case 24:
                for (int row = height - 1; row >= 0; row--) {
                    writer.writeInt24Array((int[]) pixels, offset, width);
                    writer.advance(rowPadBytes);
                    offset -= width;
                }

                break;
            case 32:
                for (int row = height - 1; row >= 0; row--) {
                    writer.writeInt32Array((int[]) pixels, offset, width);
                    writer.advance(rowPadBytes);
                    offset -= width;
                }

                break;
            default:
                return null;
        }

        // Returns the writer's whole buffer, whose size equals the computed total.
        return writer.getBuffer();
    }

    /* CLIPRDR clipboard conversion method: file list from server */
    private static byte[] remapFileListPaths(byte[] file, final String oldPathPrefix, final String newPathPrefix)
    {
        // Rewrites the NUL-terminated UTF-16 path list of a file-list block; the first 32-bit
        // value is that list's offset. Data is returned unchanged when shorter than 4 bytes, when
        // either prefix is null, or when the offset points inside that first value or past the
        // data.
        final ByteReader reader = new ByteReader(file, 0, file.length);

        if (reader.available() < 4 || oldPathPrefix == null || newPathPrefix == null)
            return file;

        final int startTag = reader.position();
        final int endTag = startTag + reader.available();

        final int pathOffset = reader.readInt32LEAt();
        final int pathStart = startTag + pathOffset;

        if (pathStart < reader.position() || pathStart > endTag)
            return file;

        reader.seekTo(pathStart);

        final Vector paths = new Vector();
        int newFileSize = pathOffset;

        // Paths are read while at least 4 bytes remain, so the final 2-byte list terminator is not
        // taken as a path; it is copied by the trailing range write.
        for (; ; ) {
            final int availableDword = reader.available();

            if (availableDword < 4)
                break;

            String path = reader.readUtf16Z(availableDword >> 1);

            // A path starting with the server-side temp prefix gets the local temp prefix instead;
            // backslashes then become the local separator.
            if (path.startsWith(oldPathPrefix))
                path = new StringBuffer().append(newPathPrefix).append(path.substring(oldPathPrefix.length())).toString();

            path = path.replace('\\', File.separatorChar);
            paths.addElement(path);
            // Each path needs (length + 1) × 2 bytes including its terminator, so 10 chars take
            // 22; the shift binds looser than the addition.
            newFileSize += path.length() + 1 << 1;
        }

        final ProtoOutput writer = new ProtoOutput(newFileSize + reader.available());
        writer.setStart(0);
        // The block's header up to the path list is copied unchanged, its offset field included.
        writer.writeBytesRange(file, startTag, pathOffset);

        for (int i = 0, cnt = paths.size(); i < cnt; i++)
            writer.writeCharsNul((String) paths.elementAt(i));

        writer.writeBytesRange(file, reader.position(), reader.available());
        writer.markLimit();
        // Trimmed to the bytes actually written.
        return CoreUtils.truncateBytes(writer.getBuffer(), writer.size());
    }

    /* CLIPRDR clipboard conversion method: file list to server */
    private static byte[] resolveFileListPaths(byte[] file, final SessionRegistry registry)
    {
        // Same layout handling as remapFileListPaths, but each path goes through the registry:
        // paths for which openSession returns no redirector are dropped, and the rest are replaced
        // by RdpSettings2.toLocalPath.
        final ByteReader reader = new ByteReader(file, 0, file.length);

        if (reader.available() < 4)
            return file;

        final int startTag = reader.position();
        final int endTag = startTag + reader.available();

        final int pathOffset = reader.readInt32LEAt();
        final int pathStart = startTag + pathOffset;

        if (pathStart < reader.position() || pathStart > endTag)
            return file;

        reader.seekTo(pathStart);

        final Vector pathList = new Vector();
        int newFileSize = pathOffset;

        for (; ; ) {
            final int availableDword = reader.available();

            if (availableDword < 4)
                break;

            final String uncPath = reader.readUtf16Z(availableDword >> 1);
            /* only paths on a redirected drive are kept */
            final DeviceRedirector provider = registry.openSession(uncPath, false, 0);

            if (provider == null)
                continue;

            final String localPath = RdpSettings2.toLocalPath(provider, uncPath);

            pathList.addElement(localPath);
            newFileSize += localPath.length() + 1 << 1;
        }

        final ProtoOutput writer = new ProtoOutput(newFileSize + reader.available());
        writer.setStart(0);
        writer.writeBytesRange(file, startTag, pathOffset);

        for (int i = 0, cnt = pathList.size(); i < cnt; i++)
            writer.writeCharsNul((String) pathList.elementAt(i));

        writer.writeBytesRange(file, reader.position(), reader.available());
        writer.markLimit();
        return CoreUtils.truncateBytes(writer.getBuffer(), writer.size());
    }

    /* CLIPRDR clipboard conversion method: file list (DROPFILES) */
    private static byte[] buildFileListData(final Vector files)
    {
        // Builds a file-list block whose 20-byte header holds five 32-bit fields: path offset 20,
        // two zero coordinates, zero, and 1 marking wide characters. Only File entries are
        // written; nulls and other types are skipped.
        int newFileSize = 20;
        final Vector paths = new Vector();
        final int nFiles = files.size();

        for (int i = 0; i < nFiles; i++) {
            final Object ref = files.elementAt(i);

            if (ref == null)
                continue;

            if (ref instanceof File) {
                final String path = ((File) ref).getPath();
                paths.addElement(path);
                // Each path adds (length + 1) × 2 bytes; with paths of 5 and 7 chars the total is
                // 20 + 12 + 16 + 2 = 50.
                newFileSize += path.length() + 1 << 1;
            }
        }

        newFileSize += 2;
        final ProtoOutput writer = new ProtoOutput(newFileSize);
        writer.setStart(0);
        writer.writeInt32LE(20); /* pFiles */
        writer.writeInt32LE(0); /* pt.x */
        writer.writeInt32LE(0); /* pt.y */
        writer.writeInt32LE(0); /* fNC */
        writer.writeInt32LE(1); /* fWide */

        for (int i = 0, cnt = paths.size(); i < cnt; i++)
            writer.writeCharsNul((String) paths.elementAt(i));

        // An extra zero 16-bit char ends the list after the last path's own terminator.
        writer.writeInt16LE(0);
        writer.markLimit();
        return CoreUtils.truncateBytes(writer.getBuffer(), writer.size());
    }

    /* CLIPRDR clipboard conversion method: gnome-files flavor */
    private static Vector parseGnomeFiles(final InputStream inputStream) throws IOException
    {
        // Reads the whole stream as UTF-8, drops the first line and parses the rest as a URI list.
        final byte[] bytes = IoUtil.readAll(inputStream);
        String html = new String(bytes, 0, bytes.length, "UTF8");
        final int pos = html.indexOf('\n');

        /* skip the operation line */
        if (pos >= 0)
            html = html.substring(pos + 1);

        return parseUriList(html);
    }

    /* CLIPRDR clipboard conversion method: kde uri list flavor */
    private static Vector parseUriListStream(final InputStream inputStream) throws IOException
    {
        // Reads the whole stream as UTF-8 and parses it as a URI list.
        final byte[] bytes = IoUtil.readAll(inputStream);
        final String html = new String(bytes, 0, bytes.length, "UTF8");
        return parseUriList(html);
    }

    /* CLIPRDR clipboard conversion method: uri list */
    private static Vector parseUriList(final String text) throws MalformedURLException
    {
        final StringTokenizer st = new StringTokenizer(text, "\r\n");
        final Vector result = new Vector();
        final IoUtil fileSystemExt = IoUtil.getInstance();

        while (st.hasMoreTokens()) {
            final String line = st.nextToken();

            if (line.length() == 0)
                continue;

            if (line.startsWith("file://")) {
                final File file = fileSystemExt.urlToFile(new URL(line));

                if (file != null)
                    result.addElement(file);
            }
        }

        return result;
    }

    /* CLIPRDR clipboard conversion method: plist of file URLs */
    private static Vector parsePlistFiles(final String text) throws IOException
    {
        try {
            final XmlNode root = XmlNode.parse(text, false);

            if (root.getName().equals("plist")) {
                final XmlNode array = root.findChild("array");

                if (array != null) {
                    final IoUtil io = IoUtil.getInstance();
                    final int nItems = array.getChildCount();
                    final Vector items = new Vector();

                    for (int i = 0; i < nItems; i++) {
                        final XmlNode node = array.getChild(i);

                        if (node.getName().equals("string")) {
                            final String item = node.getContent();

                            if (item.startsWith("file://")) {
                                final File file = io.urlToFile(new URL(item));

                                if (file != null)
                                    items.addElement(file);
                            }
                        }
                    }

                    return items;
                }
            }
        } catch (ParseException exception) {
            /* Ignored. */
        }

        throw new IOException("invalid XML text/uri-list");
    }

    //
    // Server interaction methods
    //

    /* CLIPRDR receive server data (synchronously) */
    private byte[] fetchServerData(int format) throws IOException, InterruptedException
    {
        /* wait for pending requests */
        final int clipboardTimeoutMillis = 3000;
        // Callers must hold this object's monitor, since wait is used: getServerDataChecked and
        // getTransferData are synchronized and op 5 calls it inside synchronized(this). It first
        // waits until earlier requests are answered, because responses are matched in order.
        while (!pendingRequests.isEmpty()) {
            // The deadline is 3 seconds after lastDataTime, which each received chunk refreshes;
            // with the last chunk 2000 ms ago it waits at most 1000 ms more. notifyAll can end a
            // wait early, and the loop then recomputes.
            final int remaining = clipboardTimeoutMillis - (int) (System.currentTimeMillis() - lastDataTime);

            if (remaining > 0)
                wait(remaining);
            else
                throw new InterruptedIOException("RDP timeout occurred");
        }

        // Captured once so that the timeout handling below can tell whether a new server list
        // replaced it while waiting.
        final int[] formatIds = serverFormatIds;

        if (formatIds == null)
            throw new IOException("RDP-CLIPRDR no data");

        final int formatCount = serverFormatCount;

        for (int i = 0; i < formatCount; i++) {
            if (formatIds[i] == format) {
                byte[] data = serverFormatData[i];

                // A cached slot is returned directly; emptyBytes, compared by identity, marks a
                // format that timed out before and fails at once without asking the server again.
                if (data != null) {
                    /* previously received data or a previous timeout */
                    if (data == emptyBytes)
                        throw new InterruptedIOException("RDP timeout occurred");

                    return data;
                }

                /* request new data and wait for the response */
                final int formatIndex = i;
                lastDataTime = System.currentTimeMillis();
                // The slot array and index let the response handler fill the cache even after this
                // wait has timed out.
                final Object[] request = queueFormatRequest(format, serverFormatData, formatIndex);
                int timeout = 3000;

                // File lists get 10 seconds instead of 3.
                if (format == 15)
                    timeout = 10000;

                while (request[0] != null) {
                    final int remaining = timeout - (int) (System.currentTimeMillis() - lastDataTime);

                    if (remaining > 0)
                        wait(remaining);
                    else {
                        // The slot is marked timed out only while serverFormatIds is still the
                        // array captured above, so a timeout does not mark a slot of a newer list.
                        if (serverFormatIds == formatIds)
                            serverFormatData[formatIndex] = emptyBytes;

                        throw new InterruptedIOException("RDP timeout occurred");
                    }
                }

                data = (byte[]) request[1];

                // The response handler stores null for failed or malformed responses.
                if (data == null)
                    throw new IOException("RDP-CLIPRDR no data");

                return data;
            }
        }

        // Null means the server did not list the format at all.
        return null;
    }

    /**
     * Wraps fetchServerData for the async data-request path: an unlisted format and every failure
     * are reported through the session and returned as null, with ThreadDeath rethrown first.
     */
    private synchronized byte[] getServerDataChecked(int format)
    {
        try {
            final byte[] data = fetchServerData(format);

            if (data == null) {
                session.reportError(new StringBuffer().append("CLIPRDR - invalid server format requested 0x").append(Integer.toHexString(format)).toString());
                return null;
            }

            return data;
        } catch (Throwable t) {
            CoreUtils.rethrowIfThreadDeath(t);
            session.reportErrorWithCause("CLIPRDR - server data request failed", t);
        }

        return null;
    }

    //
    // Transferable, ClipboardOwner interface methods
    //

    public synchronized Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        // Only flavors published by setClipboardFormats are served. UnsupportedFlavorException
        // covers a missing flavor list or cache, a null flavor and an unknown flavor; otherwise
        // the flavor's position in availableFlavors indexes the cache.
        if (debugEnabled)
            log(new StringBuffer().append("getTransferData A: ds_flavor=").append(flavor).append(" this.dsr_dataflavors=").append(availableFlavors).append(" dsr_srvdata_cache=").append(cachedServerData).toString());

        final DataFlavor[] flavors = availableFlavors;
        final Object[] values = cachedServerData;
        int index;

        if (flavors == null || values == null ||
                flavor == null || (index = CoreUtils.indexOf(flavors, flavor)) < 0)
            throw new UnsupportedFlavorException(flavor);

        if (debugEnabled)
            log(new StringBuffer().append("getTransferData B: dsr_srvdata_cache[").append(index).append("]=").append(values[index]).toString());

        // A value converted by an earlier call is returned as is; stream flavors are never cached
        // and are rebuilt on each call.
        final Object cached = values[index];

        /* check cached data */
        if (cached != null)
            return cached;

        /* find the server format for this flavor */
        final int[] flavorFormats = new int[3];
        // Standard ids are chosen by the first one the server lists, so strings try 13, then 1,
        // then 7; registered ids use the first one with a nonzero server mapping. A server
        // offering only id 1 gives hintFormatId 1 for strings.
        final int flavorFormatsCount = flavorToFormats(flavor, flavorFormats, null, 0, false);
        int hintFormatId = 0;
        int hintMappedFormatId = 0;

        for (int i = 0; i < flavorFormatsCount; i++) {
            hintFormatId = flavorFormats[i];

            // If no standard id is listed, the loop ends with the last candidate, 7 for strings,
            // and fetchServerData then returns null.
            if (hintFormatId < 49152) {
                hintMappedFormatId = hintFormatId;

                if (hasServerFormat(hintFormatId))
                    break;

                continue;
            }

            // If no registered id is mapped, hintMappedFormatId stays 0 and the fetch below finds
            // no such format.
            hintMappedFormatId = getFormatMapping(hintFormatId);

            /* registered format offered by the server */
            if (hintMappedFormatId != 0)
                break;
        }

        // Zero only when flavorToFormats knows no ids for the flavor.
        if (hintFormatId == 0)
            throw new UnsupportedFlavorException(flavor);

        try {
            // Blocks under this object's lock until the server answers or the timeout passes.
            final byte[] rawData = fetchServerData(hintMappedFormatId);

            if (rawData == null) {
                // A missing text format gives an empty string rather than an error. Other
                // missing formats throw.
                if (flavor.equals(DataFlavor.stringFlavor))
                    return "";

                throw new IOException(new StringBuffer().append("RDP-CLIPRDR invalid format 0x").append(Integer.toHexString(hintMappedFormatId)).toString());
            }

            /* convert clipboard raw data to java clipboard data */
            Object javaData;

            if (flavor.equals(DataFlavor.stringFlavor)) {
                String text;

                switch (hintFormatId) {
                    case 1:
                        // The 8-bit variants drop the last byte, the terminator, before decoding,
                        // and empty data gives an empty string; id 13 drops the last 16-bit char.
                        text = new String(rawData, 0, Math.max(rawData.length - 1, 0), "Cp1252");
                        break;
                    case 7:
                        text = new String(rawData, 0, Math.max(rawData.length - 1, 0), "Cp437");
                        break;
                    case 13:
                        text = ByteReader.readUtf16LE(rawData, 0, rawData.length, Math.max((rawData.length >> 1) - 1, 0));
                        break;
                    default:
                        throw new Error(new StringBuffer().append("invalid text format 0x").append(Integer.toHexString(hintFormatId)).toString());
                }

                /* Convert EOL from remote format to platform format */
                javaData = stripAndConvertEol(text);
            } else if (flavor.equals(rtfFlavor)) {
                javaData = rawData;
            } else if (flavor.equals(richTextFlavor)) {
                // Decoded with the platform default charset.
                javaData = new String(rawData);
            } else if (flavor.equals(htmlFlavor)) {
                String html;

                switch (hintFormatId) {
                    case 49153:
                        // 49153 is plain UTF-8; 49154 is the HTML clipboard format with its
                        // header, parsed by parseHtmlClipboard.
                        html = decodeUtf8(rawData);
                        break;
                    case 49154:
                        try {
                            html = parseHtmlClipboard(rawData);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new IOException(e.getMessage());
                        }

                        break;
                    default:
                        throw new Error(new StringBuffer().append("invalid HTML format 0x").append(Integer.toHexString(hintFormatId)).toString());
                }

                /* remove trailing NUL character */
                javaData = html.endsWith("\0") ? html.substring(0, html.length() - 1) :
                        html;
            } else if (flavor.equals(imageFlavor)) {
                // Decoded through ImageDecoder into an AWT Image.
                final ImageProducer producer = ImageDecoder.readImage(new ByteArrayInputStream(rawData));
                javaData = Toolkit.getDefaultToolkit().createImage(producer);
            } else if (flavor.equals(pngFlavor) || flavor.equals(tiffFlavor) || flavor.equals(jpegFlavor)) {
                // Returned without caching, since a stream can be read only once.
                return new ByteArrayInputStream(rawData);
            } else if (flavor.equals(urlFlavor)) {
                String urlText;

                switch (hintFormatId) {
                    case 49161:
                        // 49161 is Cp1252 text cut at the first NUL; 49162 is UTF-16 up to its
                        // terminator.
                        urlText = CoreUtils.fieldAt(new String(rawData, 0, Math.max(rawData.length - 1, 0), "Cp1252"), '\0', 0);
                        break;
                    case 49162:
                        urlText = ByteReader.readUtf16Z(rawData, 0, rawData.length, Math.max(rawData.length >> 1, 0));
                        break;
                    default:
                        throw new Error(new StringBuffer().append("invalid URL format 0x").append(Integer.toHexString(hintFormatId)).toString());
                }

                javaData = new URL(urlText);
            } else {
                return null;
            }

            if (debugEnabled)
                log(new StringBuffer().append("getTransferData C: ds_data=").append(javaData).toString());

            /* cache data */
            values[index] = javaData;
            // Stored into the cache array captured at entry, so a value fetched for a replaced
            // flavor list never lands in the current cache.
            return javaData;
        } catch (InterruptedIOException e) {
            if (debugEnabled)
                log(new StringBuffer().append("getTransferData D: ds_e=").append(e).toString());

            // A timeout gives null instead of an exception.
            return null;
        } catch (InterruptedException e) {
            if (debugEnabled)
                log(new StringBuffer().append("getTransferData E: ds_e=").append(e).toString());

            throw new IOException(e.getMessage());
        }
    }

    private boolean hasServerFormat(int format)
    {
        // Only the first serverFormatCount ids count; later array entries may be stale.
        final int[] ids = serverFormatIds;

        for (int i = 0; ids != null && i < serverFormatCount; i++)
            if (ids[i] == format)
                return true;

        return false;
    }

    public synchronized DataFlavor[] getTransferDataFlavors()
    {
        // Returns a copy, so callers cannot change the published list.
        if (availableFlavors == null)
            return new DataFlavor[0];
        else
            return (DataFlavor[]) availableFlavors.clone();
    }

    public synchronized boolean isDataFlavorSupported(final DataFlavor dataFlavor)
    {
        final DataFlavor[] flavors = availableFlavors;
        return flavors != null &&
                (dataFlavor != null && CoreUtils.indexOf(flavors, dataFlavor) != -1);
    }

    public void lostOwnership(final Clipboard clipboard, final Transferable previousContents)
    {
        if (debugEnabled)
            log(new StringBuffer().append("lostOwnership: ds_clipboard=").append(clipboard).append(" ds_contents=").append(previousContents).append(" bo_jclip_empty_mode=").append(emptyModeClipboard).append(" java_owner=").append(getClipboardOwner(clipboard)).append(" rdp_owner=").append(describeOwner(currentOwner())).toString());

        boolean clear = true;

        synchronized (this) {
            if (!initialized)
                return;

            // Another owner took the AWT clipboard: empty mode ends, and the held server list and
            // static ownership are dropped, which also sets c2sSyncNeeded.
            emptyModeClipboard = false;
            resetClipboardState();

            if (clear)
                onClipboardReset();
        }
    }

    //
    // Clipboard work thread implementation methods
    //

    static ClipboardOwner getClipboardOwner(final Clipboard clipboard)
    {
        // Returns null in every case; only debug log lines call it.
        return null;
    }

    /* CLIPRDR queue async operation */
    private void postAsync(int operation, Object data)
    {
        // Appends under the queue's own lock and dispatches the worker only when the queue was
        // empty. execute keeps the current request queued while it runs, so a request posted
        // meanwhile is picked up by that same loop instead of starting a second worker.
        final Vector asyncQueue = this.asyncQueue;
        boolean wasEmpty;

        synchronized (asyncQueue) {
            wasEmpty = this.asyncQueue.isEmpty();
            asyncQueue.addElement(new Object[]{new Integer(operation), data});
        }

        if (wasEmpty)
            WorkDispatcher.dispatch(this, 2, null);
    }

    /* CLIPRDR process async operation */
    private void handleAsyncRequest(Object[] data)
    {
        // Operations: 0 local sync, 1 set AWT contents, 2 answer a server data request, 3 sync
        // asked for by another session, 5 native render, 6 apply a postponed server list.
        final int asyncOperation = ((Integer) data[0]).intValue();
        final Object eventObj = data[1];

        switch (asyncOperation) {
            case 0:
            case 3: {
                try {
                    final int flags = ((Integer) eventObj).intValue();
                    final boolean forced;

                    synchronized (this) {
                        if (debugEnabled)
                            log(new StringBuffer().append("ASYNC_CHECK_CONTENTS: im_force=").append(flags).append(" RDP_CLIPBOARD_CHANGE=").append(asyncOperation == 3).append(" is_owner=").append(isOwner()).append(" bo_sync_c2s_forced=").append(forcedC2sSync).toString());

                        if (asyncOperation == 3)
                            clearPendingFlags();

                        // When this channel owns the clipboard, its contents came from its own
                        // server, so no list is sent back.
                        if (isOwner())
                            return;

                        // Without flag bit 1, a forced sync is consumed once; otherwise a blocked
                        // mode 0 only records c2sSyncNeeded and stops.
                        if ((flags & 1) == 0) {
                            if (forcedC2sSync)
                                forcedC2sSync = false;
                            else if (!isModeFlagSet(0)) {
                                /* postpone format list sync */
                                c2sSyncNeeded = true;
                                return;
                            }
                        }

                        forced = (flags & 2) != 0;
                    }

                    sendFormatList(forced);
                } finally {
                    // requestPending is cleared on every exit, early returns included, so later
                    // requestSync calls are not blocked.
                    synchronized (this) {
                        /* clipboard operation ends here */
                        requestPending = false;
                    }
                }

                break;
            }
            case 1: {
                DataFlavor[] flavors = (DataFlavor[]) eventObj;
                boolean empty = false;
                Clipboard clipboard;

                synchronized (this) {
                    clipboard = systemClipboard;

                    if (debugEnabled)
                        log(new StringBuffer().append("ASYNC_SET_CONTENTS: ds_c=").append(clipboard).append(" dsr_dfs=").append(flavors).append(" this.dsr_dataflavors=").append(availableFlavors).append(" java_owner=").append(getClipboardOwner(clipboard)).toString());

                    /* skip outdated requests */
                    if (clipboard == null || (flavors != null && availableFlavors != flavors))
                        return;

                    // A request is stale when the clipboard is gone or a newer flavor list
                    // replaced the one it carries; null flavors mean the clipboard is set empty.
                    if (flavors == null) {
                        flavors = new DataFlavor[0];
                        empty = true;
                    }

                    clearPendingFlags();
                    // Clearing lastClipboardData makes the next enumeration send its list even if
                    // the first format's bytes match the previous ones.
                    lastClipboardData = null;
                    contentsGeneration++;
                }

                // Up to 10 attempts, 100 ms apart, while the clipboard throws
                // IllegalStateException; an interrupt ends the retries.
                for (int i = 0; i < 10; i++)
                    try {
                        if (empty) {
                            clipboard.setContents(ClipboardChannel.emptyTransferable,
                                    this);
                            emptyModeClipboard = true;
                        } else {
                            clipboard.setContents(this, this);
                            emptyModeClipboard = false;
                        }

                        /* break on success */
                        break;
                    } catch (IllegalStateException e) {
                        session.reportErrorWithCause("CLIPRDR - set contents failed", e);

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }

                break;
            }
            case 2: {
                final ClipboardChannel owner;
                byte[] serverData;
                final int format = ((Integer) eventObj).intValue();

                // When any channel owns the clipboard the data comes from that channel's server;
                // otherwise it is read from the local clipboard.
                if ((owner = currentOwner()) != null) {
                    /* data comes from the owning session */
                    if (debugEnabled)
                        log(new StringBuffer().append("ASYNC_DATA_REQ: im_reqformat=0x").append(Integer.toHexString(format)).append(" rdp_owner=").append(owner).toString());

                    serverData = owner.getServerDataChecked(format);
                } else {
                    if (debugEnabled)
                        log(new StringBuffer().append("ASYNC_DATA_REQ: im_reqformat=0x").append(Integer.toHexString(format)).toString());

                    /* read local clipboard data */
                    serverData = getLocalClipboardData(format, false);
                }

                // File lists go through resolveFileListPaths with the "ms" provider.
                if (serverData != null && format == 15)
                    serverData = resolveFileListPaths(serverData, session.findProvider("ms"));

                /* format data response */
                final int dataLength = serverData != null ? serverData.length : 0;
                // 46 is the 38-byte offset plus the 8-byte header. Flags are 1 with data and 2
                // with an empty body; a response is always sent, even when no data was found.
                final ProtoOutput writer = new ProtoOutput(46 + dataLength);
                writer.setStart(38);
                writer.writeInt16LE(5);
                writer.writeInt16LE(serverData != null ? 1 : 2);
                writer.writeInt32LE(dataLength);

                if (serverData != null)
                    writer.writeBytes(serverData);

                writer.markLimit();
                writeBytes(writer.getBuffer(), writer.getStart(), writer.size());

                synchronized (this) {
                    // Decremented only after the response is written, which lets sendFormatList
                    // send lists again.
                    pendingDataRequests--;
                }

                break;
            }
            case 5: {
                final int format = ((Integer) eventObj).intValue();
                final NativeNotif nativeNotifier = this.nativeNotifier;

                if (nativeNotifier == null)
                    break;

                try {
                    byte[] renderData;

                    synchronized (this) {
                        if (debugEnabled)
                            log(new StringBuffer().append("ASYNC_NATIVE_CLIPBOARD_RENDER: is_owner=").append(isOwner()).append(" im_srvformat=0x").append(Integer.toHexString(format)).toString());

                        // A render request arriving after ownership was lost breaks out of the
                        // case without rendering anything.
                        if (!isOwner())
                            break;

                        // Fetched under this object's lock; may wait for the server.
                        renderData = fetchServerData(format);
                    }

                    if (debugEnabled)
                        log(new StringBuffer().append("ASYNC_NATIVE_CLIPBOARD_RENDER: byr_data=").append(renderData).toString());

                    if (renderData != null) {
                        nativeNotifier.renderData(format, renderData, renderData.length);
                        break;
                    }
                } catch (Exception e) {
                    /* data may be unavailable or timeout occurred */
                    if (debugEnabled)
                        log(new StringBuffer().append("ASYNC_NATIVE_CLIPBOARD_RENDER: EXC ds_e=").append(e).toString());
                }

                // Reached when the fetch failed, timed out or returned null, so the request is
                // answered with no data.
                nativeNotifier.renderData(format, null, 0);
                break;
            }
            case 6:
                synchronized (this) {
                    if (debugEnabled)
                        log(new StringBuffer().append("ASYNC_SYNCHRONIZE_S2C_DATA: bo_sync_s2c_needed=").append(s2cSyncNeeded).append(" imr_srvformat_ids=").append(serverFormatIds).append(" im_nformats=").append(serverFormatCount).toString());

                    // Runs only when a server list was stored without being applied; the flag is
                    // cleared first, so a repeated op 6 does nothing until it is set again.
                    if (!s2cSyncNeeded)
                        break;

                    s2cSyncNeeded = false;
                    final int[] formats = serverFormatIds;
                    final int nformats = serverFormatCount;
                    final String[] formatNames = serverFormatNames;

                    /* apply current server formats if they exist */
                    if (formats != null)
                        setClipboardFormats(nformats, formats, formatNames, false);
                }

                break;
            default:
                break;
        }
    }

    /* CLIPRDR work thread main processing method */
    public void execute(int eventType, Object eventObj)
    {
        // Event 2 drains asyncQueue in order; any other event goes to the base class.
        switch (eventType) {
            case 2:
                final Vector queue = asyncQueue;

                while (true) {
                    final Object[] request;

                    /* keep the request queued while it is processed */
                    synchronized (queue) {
                        // The head is read but not removed, so postAsync sees a non-empty queue
                        // and does not dispatch a second worker.
                        if (!queue.isEmpty())
                            request = (Object[]) queue.elementAt(0);
                        else
                            break;
                    }

                    try {
                        handleAsyncRequest(request);
                    } catch (Throwable t) {
                        // A failing operation is reported and the loop moves on to the next one.
                        session.reportErrorWithCause("CLIPRDR - async request failed", t);

                        if (debugEnabled)
                            log(new StringBuffer().append("workthread_run: EXC ds_e=").append(t).toString());
                    }

                    synchronized (queue) {
                        if (!queue.isEmpty()) {
                            // Removed by identity after processing; the loop ends as soon as the
                            // queue is empty.
                            queue.removeElement(request);

                            if (queue.isEmpty())
                                break;
                        } else
                            break;
                    }
                }

                break;
            default:
                super.execute(eventType, eventObj);
        }
    }

    /* CLIPRDR get clipboard owner session */
    private static synchronized ClipboardChannel currentOwner()
    {
        // Ownership is held through a weak reference, so a collected channel reads as no owner.
        if (ownerHandle == null)
            return null;

        final IoUtil fileSystemExt = IoUtil.getInstance();
        return (ClipboardChannel) fileSystemExt.dereference(ownerHandle);
    }

    /**
     * Static, shared by all channels and guarded by the class lock.
     */
    private static Object ownerHandle;

    /* CLIPRDR set clipboard owner session */
    private static synchronized void setCurrentOwner(final ClipboardChannel owner)
    {
        ownerHandle = IoUtil.getInstance().createWeakReference(owner);
    }

    /* CLIPRDR clear clipboard owner session */
    private static synchronized void clearCurrentOwner(final ClipboardChannel owner)
    {
        /* clipboard already cleared */
        if (ownerHandle == null)
            return;

        // Cleared only when the given channel is still the owner, so a former owner cannot clear a
        // newer one.
        final IoUtil fileSystemExt = IoUtil.getInstance();

        if (owner == fileSystemExt.dereference(ownerHandle))
            ownerHandle = null;
    }

    private static final Vector sessionOwners = new Vector();

    /* CLIPRDR add to session list */
    private static synchronized void registerSessionOwner(final ClipboardChannel channel)
    {
        // Prunes entries whose channel was collected while scanning, and adds the channel only if
        // it is not yet listed.
        final Vector list = sessionOwners;
        final IoUtil io = IoUtil.getInstance();
        int count = list.size();

        for (int i = 0; i < count; i++) {
            final Object handle = list.elementAt(i);
            final Object entry = io.dereference(handle);

            if (entry == null) {
                list.removeElementAt(i);
                count--;
            } else if (entry == channel)
                return;
        }

        list.addElement(io.createWeakReference(channel));
    }

    /* CLIPRDR remove from session list */
    private static synchronized void unregisterSessionOwner(final ClipboardChannel channel)
    {
        // Removes the channel's entry, pruning collected entries on the way.
        final Vector list = sessionOwners;
        final IoUtil io = IoUtil.getInstance();
        int count = list.size();

        for (int i = 0; i < count; i++) {
            final Object handle = list.elementAt(i);
            final Object entry = io.dereference(handle);

            if (entry == null) {
                list.removeElementAt(i);
                count--;
            } else if (entry == channel) {
                list.removeElementAt(i);
                return;
            }
        }
    }

    /* CLIPRDR ask the other sessions to check their clipboard contents */
    private static synchronized void notifyOtherSessions(final ClipboardChannel session, final boolean refresh)
    {
        // Posts op 3 to every other live channel, so each can send the new owner's formats to its
        // own server.
        final Vector list = sessionOwners;
        final IoUtil io = IoUtil.getInstance();
        int count = list.size();

        for (int i = 0; i < count; i++) {
            final Object handle = list.elementAt(i);
            final ClipboardChannel entry = (ClipboardChannel) io.dereference(handle);

            if (entry == null) {
                list.removeElementAt(i);
                count--;
            } else if (entry != session) {
                entry.postAsync(3, new Integer(0));
            }
        }
    }

    /* CLIPRDR send client format list */
    private void sendFormatList(boolean internal)
    {
        // The generation is read before enumerating, so contents set during enumeration can be
        // detected.
        final int currentGeneration = contentsGeneration;
        final Object[] clipboardSnapshot = new Object[2];
        int newFormatCount = fetchClipboardFormats(clipboardSnapshot);

        // A negative count (no contents, an error or unchanged contents) cancels the send, unless
        // internal is set, in which case an empty list goes out.
        if (newFormatCount < 0) {
            if (internal)
                newFormatCount = 0;
            else
                return;
        }

        // Copied because keepTextFormats compacts in place and the arrays may be another channel's
        // serverFormatIds.
        final int[] newFormatIds = clipboardSnapshot[0] != null ? (int[]) ((int[]) clipboardSnapshot[0]).clone() : null;
        final String[] newFormatNames = clipboardSnapshot[1] != null ? (String[]) ((String[]) clipboardSnapshot[1]).clone() : null;

        /* text formats only without full support */
        if (!fullSupport)
            newFormatCount = keepTextFormats(newFormatCount, newFormatIds, newFormatNames);

        synchronized (this) {
            // Cleared even when nothing is sent below.
            c2sSyncNeeded = false;

            /* clipboard contents changed meanwhile */
            if (currentGeneration != contentsGeneration)
                return;

            /* ignore empty format list update */
            final int oldFormatCount = lastFormatCount;

            // Suppresses a second empty list in a row.
            if (newFormatCount == 0 && oldFormatCount == 0)
                return;

            // Waits for the server's response to the previous list and for outstanding data
            // requests.
            if (formatListPending)
                return;

            if (pendingDataRequests > 0)
                return;

            lastFormatCount = newFormatCount;

            ProtoOutput writer;

            // Long names: each entry is the 32-bit id followed by the UTF-16 name and its
            // terminator, a null name counting as empty.
            if ((serverCapabilityFlags & 2) != 0) {
                /* send format list with long format names (unicode) */
                int dataFormatSize = 0;

                for (int i = 0; i < newFormatCount; i++) {
                    final String formatName = newFormatNames[i];

                    if (formatName != null)
                        dataFormatSize += formatName.length();

                    dataFormatSize++; // null terminated
                }

                // Example: a nameless id plus "HTML Format" count 1 + 12 chars, so the body is 2 ×
                // 4 + 13 × 2 = 34 bytes.
                dataFormatSize = newFormatCount * 4 + dataFormatSize * 2;

                writer = new ProtoOutput(46 + dataFormatSize);
                writer.setStart(38);
                writer.writeInt16LE(2);
                writer.writeInt16LE(0);
                writer.writeInt32LE(dataFormatSize);

                for (int i = 0; i < newFormatCount; i++) {
                    writer.writeInt32LE(newFormatIds[i]);
                    writer.writeCharsNul(CoreUtils.nullToEmpty(newFormatNames[i]));
                }
            } else {
                /* send format list with short format names */
                int flags = 4;

                // Short names: flag 4 (ASCII names) is kept unless some name contains a char of
                // 128 or above, in which case all names go out as UTF-16.
                nameFormats:
                for (int i = 0; i < newFormatCount; i++) {
                    final String formatName = newFormatNames[i];

                    if (formatName == null)
                        continue;

                    for (int j = 0, cnt = formatName.length(); j < cnt; j++) {
                        if (formatName.charAt(j) >= 128) {
                            flags = 0;
                            break nameFormats;
                        }
                    }
                }

                // Each short entry is 36 bytes: the id plus a 32-byte name field holding 31 ASCII
                // chars or 15 UTF-16 chars with terminator.
                writer = new ProtoOutput(46 + newFormatCount * 36);
                writer.setStart(38);
                writer.writeInt16LE(2);
                writer.writeInt16LE(flags);
                writer.writeInt32LE(newFormatCount * 36);

                for (int i = 0; i < newFormatCount; i++) {
                    writer.writeInt32LE(newFormatIds[i]);
                    final String formatName = CoreUtils.nullToEmpty(newFormatNames[i]);

                    if ((flags & 4) != 0)
                        writer.writeFixedAscii(formatName, 31);
                    else
                        writer.writeFixedUtf16Nul(formatName, 15);
                }
            }

            writer.markLimit();
            // Blocks further lists until the server responds.
            formatListPending = true;
            requestPending = false;
            writeBytes(writer.getBuffer(), writer.getStart(), writer.size());
        }
    }

    /* CLIPRDR send format data request */
    private Object[] queueFormatRequest(int format, byte[][] data, int formatIndex)
    {
        // A 12-byte request PDU, the 8-byte header plus the 32-bit format, in a 50-byte buffer
        // that starts writing at offset 38.
        final ProtoOutput writer = new ProtoOutput(50);
        writer.setStart(38);
        writer.writeInt16LE(4);
        writer.writeInt16LE(0);
        writer.writeInt32LE(4);
        writer.writeInt32LE(format);
        writer.markLimit();

        /* requested format, received data, data slots, slot index */
        final Object[] properties = {new Integer(format), null, data, new Integer(formatIndex)};
        // Queued before the PDU is written, since the response handler pops records in order and
        // needs this one to exist.
        pendingRequests.addElement(properties);
        writeBytes(writer.getBuffer(), writer.getStart(), writer.size());
        return properties;
    }

    /* CLIPRDR clear server clipboard state */
    private void resetClipboardState()
    {
        // Drops the held server list and published flavors, marks the local list for resending and
        // gives up static ownership if this channel holds it.
        availableFlavors = null;
        cachedServerData = null;
        serverFormatCount = 0;
        serverFormatIds = null;
        s2cSyncNeeded = false;
        c2sSyncNeeded = true;

        if (debugEnabled)
            log("clear_ownership!");

        clearCurrentOwner(this);
    }

    /* CLIPRDR apply server clipboard formats to the local clipboard */
    private boolean setClipboardFormats(int nFormats, final int[] formatIds, final String[] formatNames, boolean forced)
    {
        // formatCountOverride is what other channels read as this list's size; a forced empty
        // apply sets it to 0.
        formatCountOverride = forced ? 0 : nFormats;

        final ClipboardChannel oldOwner;
        // The previous owner channel drops its server list before this channel takes over, and
        // every other channel is then told to resync.
        oldOwner = currentOwner();

        /* clipboard owner session changed */
        if (oldOwner != null && oldOwner != this)
            oldOwner.resetClipboardState();

        if (debugEnabled)
            log(new StringBuffer().append("set_clipboard_formats: SESS-CB ds_old=").append(describeOwner(oldOwner)).append(" new=").append(describeOwner(this)).append(" bo_empty=").append(forced).toString());

        setCurrentOwner(this);
        notifyOtherSessions(this, !forced);

        if (this.nativeNotifier != null) {
            if (forced)
                nFormats = 0;

            if (debugEnabled)
                log(new StringBuffer().append("set_clipboard_formats: NAT-CB bo_empty=").append(forced).toString());

            // Native mode hands the list to the notifier, and its result becomes the acceptance
            // reported to the server.
            return this.nativeNotifier.setData(nFormats, formatIds, formatNames, null, null);
        }

        final DataFlavor[] convertedFlavors = new DataFlavor[4];
        final Vector flavorSet = new Vector();
        // stringFlavor is always offered; without any server text format, getTransferData returns
        // an empty string for it.
        flavorSet.addElement(DataFlavor.stringFlavor);

        // The mapping table is cleared so only formats in this list carry server ids.
        CoreUtils.fillInts(flavorFormatMap, 0, 13, 0);

        for (int i = 0; i < nFormats; i++) {
            final int clipFormatId = formatIds[i];
            int flavorCount = formatToFlavor(clipFormatId, convertedFlavors, 0, false);

            // Standard ids map by number; registered ids (49152 and up) map by name onto a local
            // slot that records the server id. A server id 49300 named "HTML Format" yields
            // htmlFlavor and slot 49154 holding 49300.
            if (flavorCount == 0) {
                /* only registered formats are mapped by name */
                if (clipFormatId < 49152)
                    continue;

                final String clipFormatName = formatNames[i];

                if (clipFormatName == null)
                    continue;

                if (clipFormatName.equals("Rich Text Format")) {
                    if (rtfFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = rtfFlavor;
                    setFormatMapping(49152, clipFormatId);
                } else if (clipFormatName.equals("HTML (HyperText Markup Language)")) {
                    if (htmlFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = htmlFlavor;
                    setFormatMapping(49153, clipFormatId);
                } else if (clipFormatName.equals("HTML Format")) {
                    if (htmlFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = htmlFlavor;
                    setFormatMapping(49154, clipFormatId);
                } else if (clipFormatName.equals("PNG")) {
                    if (pngFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = pngFlavor;
                    setFormatMapping(49155, clipFormatId);
                } else if (clipFormatName.equals("image/png")) {
                    if (pngFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = pngFlavor;
                    setFormatMapping(49156, clipFormatId);
                } else if (clipFormatName.equals("TIFF")) {
                    if (tiffFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = tiffFlavor;
                    setFormatMapping(49157, clipFormatId);
                } else if (clipFormatName.equals("image/tiff")) {
                    if (tiffFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = tiffFlavor;
                    setFormatMapping(49158, clipFormatId);
                } else if (clipFormatName.equals("JPEG")) {
                    if (jpegFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = jpegFlavor;
                    setFormatMapping(49159, clipFormatId);
                } else if (clipFormatName.equals("image/jpeg")) {
                    if (jpegFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = jpegFlavor;
                    setFormatMapping(49160, clipFormatId);
                } else if (clipFormatName.equals("UniformResourceLocator")) {
                    if (urlFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = urlFlavor;
                    setFormatMapping(49161, clipFormatId);
                } else if (clipFormatName.equals("UniformResourceLocatorW")) {
                    if (urlFlavor == null)
                        continue;

                    convertedFlavors[flavorCount++] = urlFlavor;
                    setFormatMapping(49162, clipFormatId);
                } else
                    continue;
            }

            /* add flavors not yet listed */
            for (int j = 0; j < flavorCount; j++) {
                // Each flavor is kept once, in first-seen order.
                final int index = flavorSet.indexOf(convertedFlavors[j]);
                if (index < 0)
                    flavorSet.addElement(convertedFlavors[j]);
            }
        }

        final int flavorCount = flavorSet.size();
        DataFlavor[] newDataFlavors = new DataFlavor[flavorCount];
        final Object[] newServerData = new Object[flavorCount];
        flavorSet.copyInto(newDataFlavors);
        // A new cache array comes with each list, so conversions cached for the previous list are
        // no longer reachable from getTransferData.
        availableFlavors = newDataFlavors;
        cachedServerData = newServerData;

        /* empty local clipboard */
        if (forced)
            newDataFlavors = null;

        if (debugEnabled)
            log(new StringBuffer().append("set_clipboard_formats: JAVA-CB bo_empty=").append(forced).append(" data_flavors=").append(flavorSet).toString());

        // A forced apply posts null, which op 1 turns into emptyTransferable; otherwise the new
        // flavor array is posted and op 1 checks its identity against availableFlavors.
        postAsync(1, newDataFlavors);
        // The AWT path reports acceptance in every case.
        return true;
    }

    //
    // Clipboard data transfer methods
    //

    /* CLIPRDR convert local clipboard contents to a clipboard format */
    private byte[] getLocalClipboardData(final int format, final boolean strictTextCheck)
    {
        // Native mode reads the data from the notifier. In AWT mode the requested id, one this
        // client announced, selects candidate flavors that are tried in order until one is
        // supported.
        if (this.nativeNotifier != null)
            return this.nativeNotifier.getFormatData(format, null);

        final DataFlavor[] convertedFlavors = new DataFlavor[4];
        int convertedCount = formatToFlavor(format, convertedFlavors, 0, true);

        if (convertedCount == 0)
            switch (format) {
                // Registered ids map back to flavors; RTF tries the byte flavor first and then
                // rich text.
                case 49152:
                    convertedFlavors[convertedCount++] = rtfFlavor;
                    convertedFlavors[convertedCount++] = richTextFlavor;
                    break;
                case 49153:
                case 49154:
                    convertedFlavors[convertedCount++] = htmlFlavor;
                    break;
                case 49155:
                case 49156:
                    convertedFlavors[convertedCount++] = pngFlavor;
                    break;
                case 49157:
                case 49158:
                    convertedFlavors[convertedCount++] = tiffFlavor;
                    break;
                case 49159:
                case 49160:
                    convertedFlavors[convertedCount++] = jpegFlavor;
                    break;
                case 49161:
                case 49162:
                    convertedFlavors[convertedCount++] = urlFlavor;
                    break;
                case 49163:
                    convertedFlavors[convertedCount++] = reservedFlavorA;
                    break;
                case 49164:
                    convertedFlavors[convertedCount++] = reservedFlavorB;
                    break;
                default:
                    return null;
            }

        // Without a system clipboard, as in native mode or after stop, there is nothing to read.
        final Clipboard clipboard = systemClipboard;

        if (clipboard == null)
            return null;

        Transferable javaData;

        try {
            javaData = clipboard.getContents(this);

            if (javaData == null)
                return null;
        } catch (IllegalStateException e) {
            session.reportErrorWithCause("CLIPRDR - get_clipboard_data - clipoard unavailable", e);
            return null;
        }

        for (int i = 0; i < convertedCount; i++) {
            final DataFlavor altFlavor = convertedFlavors[i];

            if (javaData.isDataFlavorSupported(altFlavor)) {
                try {
                    final Object originalData = javaData.getTransferData(altFlavor);

                    if (originalData != null) {
                        // The Java type of the data and the requested id pick the conversion; an
                        // id that does not fit the type throws Error, which the Exception handler
                        // below does not catch.
                        if (originalData instanceof String) {
                            final String clipboardText = (String) originalData;

                            switch (format) {
                                case 1:
                                    // Text gets CRLF endings, then the encoding matching the id
                                    // and a zero byte, or for 13 a zero 16-bit char.
                                    return CoreUtils.concatBytes(normalizeNewlines(clipboardText).getBytes("Cp1252"), nullByte);
                                case 7:
                                    return CoreUtils.concatBytes(normalizeNewlines(clipboardText).getBytes("Cp437"), nullByte);
                                case 13: {
                                    final String text = normalizeNewlines(clipboardText);
                                    // Sized for the text plus one 16-bit terminator.
                                    final byte[] rawData = new byte[(text.length() + 1) * 2];
                                    ProtoOutput.writeUtf16(rawData, 0, text);
                                    return rawData;
                                }
                                case 15:
                                    return buildFileListData(PlatformInfo.isUnixReserved() ?
                                            parsePlistFiles(clipboardText) : parseUriList(clipboardText));
                                case 49152:
                                    // Default platform encoding, without terminator.
                                    return clipboardText.getBytes();
                                case 49153: {
                                    // HTML strings first pass through decodeUtf16Prefixed; a
                                    // strict-mode null means no data for this format.
                                    final String html = decodeUtf16Prefixed(clipboardText, strictTextCheck);

                                    if (html == null)
                                        return null;

                                    return html.getBytes("UTF8");
                                }
                                case 49154: {
                                    final String html = decodeUtf16Prefixed(clipboardText, strictTextCheck);

                                    if (html == null)
                                        return null;

                                    // Wrapped in the HTML clipboard header with offsets.
                                    return encodeHtmlClipboard(html, strictTextCheck);
                                }
                                default:
                                    throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(format)).toString());
                            }
                        }

                        if (originalData instanceof byte[]) {
                            final byte[] clipboardBytes = (byte[]) originalData;

                            switch (format) {
                                case 49152:
                                case 49163:
                                case 49164:
                                    return clipboardBytes;
                                default:
                                    throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(format)).toString());
                            }
                        }

                        if (originalData instanceof Image) {
                            final Image image = (Image) originalData;

                            switch (format) {
                                case 8:
                                    // The image must finish loading before BMP conversion;
                                    // otherwise no data is returned.
                                    if (!SwingUtils.ensureImageLoaded(image, syncPanel))
                                        return null;

                                    return encodeImageAsBmp(image);
                                default:
                                    throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(format)).toString());
                            }
                        }

                        if (originalData instanceof InputStream) {
                            final InputStream clipboardStream = (InputStream) originalData;

                            switch (format) {
                                case 15: {
                                    final Vector files;

                                    if (altFlavor.equals(kdeUriListFlavor)) {
                                        files = parseUriListStream(clipboardStream);
                                    } else {
                                        if (!altFlavor.equals(gnomeFilesFlavor))
                                            throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(format)).toString());

                                        files = parseGnomeFiles(clipboardStream);
                                    }

                                    return buildFileListData(files);
                                }
                                default:
                                    // Other stream flavors, PNG, TIFF or JPEG, are sent as their
                                    // raw bytes.
                                    return IoUtil.readAndClose(clipboardStream);
                            }
                        }

                        if (originalData instanceof URL) {
                            final String urlText = ((URL) originalData).toString();

                            switch (format) {
                                case 49161:
                                    // URLs go out as Cp1252 bytes plus a zero byte, or as UTF-16
                                    // with terminator.
                                    return CoreUtils.concatBytes(urlText.getBytes("Cp1252"), nullByte);
                                case 49162: {
                                    final byte[] rawData = new byte[(urlText.length() + 1) * 2];
                                    ProtoOutput.writeUtf16(rawData, 0, urlText);
                                    return rawData;
                                }
                                default:
                                    throw new Error(new StringBuffer().append("unsupported format 0x").append(Integer.toHexString(format)).toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading or converting is reported and ends the search
                    // with null, without trying further flavors.
                    session.reportErrorWithCause(new StringBuffer().append("CLIPRDR - get_clipboard_data - data unavailable for flavor ").append(altFlavor).toString(), e);
                    return null;
                }
            }
        }

        return null;
    }

    /* CLIPRDR enumerate clipboard formats */
    private int fetchClipboardFormats(final Object[] properties)
    {
        int formatIds[], nformats;
        String[] formatNames;
        // Three sources: another channel owning the clipboard, the native notifier, or the AWT
        // clipboard.
        final ClipboardChannel owner = currentOwner();

        if (owner == null) {
            if (nativeNotifier != null) {
                int tries = 0;
                int expected;

                // Repeats up to 3 times while the notifier returns a different number of formats
                // than it counted just before.
                do {
                    tries++;
                    expected = nativeNotifier.countFormats();
                    formatIds = new int[expected];
                    formatNames = new String[expected];
                    nformats = nativeNotifier.getFormats(formatIds, formatNames);
                } while (nformats != expected && tries < 3);
            } else {
                Transferable javaData = null;

                try {
                    // The AWT transfer timeout property is lowered to 1000 ms while reading and
                    // set to 3000 ms in finally on every exit.
                    IoUtil.setSystemProperty("sun.awt.datatransfer.timeout", String.valueOf(1000));

                    // Up to 10 attempts, 100 ms apart, while the clipboard throws
                    // IllegalStateException; an interrupted sleep ends the loop.
                    for (int i = 0; i < 10; ) {
                        try {
                            javaData = systemClipboard.getContents(this);
                        } catch (IllegalStateException e) {
                            session.reportErrorWithCause("CLIPRDR - get contents failed", e);

                            try {
                                Thread.sleep(100);
                                i++;
                                continue;
                            } catch (InterruptedException ie) {
                            }
                        }

                        break;
                    }

                    // An empty or unreadable clipboard gives -1.
                    if (javaData == null)
                        return -1;
                } catch (Throwable t) {
                    CoreUtils.rethrowIfThreadDeath(t);
                    session.reportErrorWithCause("CLIPRDR - failed to get format list", t);
                    return -1;
                } finally {
                    IoUtil.setSystemProperty("sun.awt.datatransfer.timeout", String.valueOf(3000));
                }

                final DataFlavor localFlavors[];
                localFlavors = javaData.getTransferDataFlavors();
                final int count = localFlavors.length;
                // Three slots per flavor, the most flavorToFormats writes for one flavor.
                formatIds = new int[count * 3];
                formatNames = new String[count * 3];
                int found = 0;

                for (int i = 0; i < count; i++) {
                    final DataFlavor localFlavor = localFlavors[i];
                    final int newCount = flavorToFormats(localFlavor, formatIds,
                            formatNames, found, true);

                    if (newCount != 0 && (newCount != 1 || formatIds[found] != 15 || !PlatformInfo.isWindows() || localFlavor.equals(fileListFlavor)))
                        found += newCount;
                }

                if (!fullSupport)
                    found = keepTextFormats(found, formatIds, formatNames);

                nformats = removeShellIdList(found, formatIds, formatNames);

                final byte[] oldClipboardData = lastClipboardData;
                final int oldFormat = lastFormatId;

                try {
                    // Probes the first format: formats whose data cannot be converted are dropped
                    // from the front, so [8, 13, 1, 7] with an unconvertible image becomes [13, 1,
                    // 7]. Only the first convertible format's bytes are compared with those last
                    // sent.
                    while (nformats > 0) {
                        final int formatId = formatIds[0];
                        final byte[] data = getLocalClipboardData(formatId, true);

                        if (data == null) {
                            /* drop formats that cannot be converted */
                            if (--nformats > 0) {
                                System.arraycopy(formatIds, 1, formatIds, 0, nformats);
                                System.arraycopy(formatNames, 1, formatNames, 0, nformats);
                            }

                            continue;
                        }

                        /* unchanged clipboard contents */
                        if (formatId == oldFormat && CoreUtils.bytesEqual(oldClipboardData, data))
                            return -1;

                        // Remembered for the next enumeration; when id and bytes matched the
                        // previous pair, -1 was returned just above instead.
                        lastClipboardData = data;
                        lastFormatId = formatId;
                        break;
                    }
                } catch (Exception e) {
                    // A failure while probing is reported, but the list found so far is still
                    // returned.
                    session.reportErrorWithCause("CLIPRDR - unable to get contents", e);
                }
            }
        } else
            synchronized (owner) {
                /* formats of the owning session */
                nformats = owner.formatCountOverride;
                // Read under the owner's lock: its reported count (0 after a forced apply) and its
                // own server arrays, which sendFormatList clones before filtering.
                formatIds = owner.serverFormatIds;
                formatNames = owner.serverFormatNames;
            }

        // properties receives ids and names, possibly null, and the return value is the number of
        // formats to send.
        properties[0] = formatIds;
        properties[1] = formatNames;
        return nformats;
    }

    //
    // Static members & fields
    //

    /* marks a timed out format request */
    private static final byte[] emptyBytes = new byte[0];

    /**
     * Placed on the AWT clipboard when a server list is applied forced-empty; emptyModeClipboard
     * then marks that state.
     */
    private static final EmptyTransferable emptyTransferable = new EmptyTransferable();
    /**
     * Read by other channels in fetchClipboardFormats; set by setClipboardFormats.
     */
    private int formatCountOverride;
}
