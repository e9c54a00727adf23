/*
 * Multiplexes up to 128 numbered sub-channels over one virtual channel and manages the printer and
 * drive redirection announced over it. Outgoing payloads are cut into chunks led by a one-byte
 * header (low seven bits the sub-channel, bit 7 set on every chunk but the last), and incoming
 * chunks are reassembled per sub-channel before they are submitted. A handshake on sub-channel 0
 * records the server version, replies with a capability record built from flags, may send server
 * configuration and application-open requests, and may enable printer announcement. Endpoints
 * built by createChannel sit in devices and get ids and are listed to the server only once their
 * type bit is in enabledMask. A start-request timer and an idle-disconnect timer with a
 * confirmation dialog run on the JobTimer singleton and come back through handle and testRow.
 */
package hob.rdpsound;

import hob.ui.IndexedTree;
import hob.ui.RowPredicate;
import hob.ui.TreeComponent;
import hob.ui.TreeContainer;
import app.io.ActionCallback;
import app.io.BaseRegistry;
import app.io.ByteReader;
import app.io.ChunkBuffer;
import app.io.CoreUtils;
import app.io.ObjectPool;
import app.io.PlatformInfo;
import app.io.ProtoOutput;
import app.io.RegistryAccessException;
import app.io.Settings;
import hob.rdp.Codec;
import hob.task.JobHandler;
import hob.task.JobTimer;
import hob.task.TimerJob;
import hob.hltc.RdpConstants;
import hob.hltc.compress.TrueWindowsPeer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class HobChannel extends PooledWriter implements RowPredicate, JobHandler, DataSink, SessionRegistry, EventProcessor
{
    /**
     * Payload tag for the five-second timer started by connect; handle treats it as the end of the
     * wait for a result.
     */
    private static final String TIMER_POLL_JOB = "P";
    /**
     * Payload tag for the idle timer; onStatus schedules with the equal literal, so the equals
     * test in handle and testRow still matches.
     */
    private static final String TIMER_DISCONNECT_JOB = "X";

    /**
     * Static, so every instance hands the same table to the PooledWriter constructor.
     */
    private static final int[] crcTable = new int[128];

    private final RdpSettings2 host;
    private final RdpSession transport;
    /**
     * Per sub-channel byte count of the message being reassembled; zero means the next chunk
     * starts a new message. It is allocated in onStatus, which must run before handleData indexes
     * it.
     */
    private int[] pendingCounts;
    /**
     * Printer names already in use, consulted by uniqueName; release removes a printer's entry.
     */
    private final Hashtable pathCache;
    /**
     * Drive names already handed out by allocateDosName.
     */
    private final Hashtable localPathCache;
    /**
     * Every printer and drive endpoint in creation order; read and changed only while holding the
     * idPool monitor.
     */
    private final Vector devices;
    /**
     * channelFlags types the server has enabled (4 printers, 8 drives); cleared by onStatus and
     * grown only by enableFlags.
     */
    private int enabledMask;
    /**
     * Maps numeric ids to endpoints; its monitor also guards devices and enabledMask.
     */
    private final ObjectPool idPool;
    /**
     * Drive slots; a drive's handle tag is its slot plus 2, and getDeviceSlot subtracts the 2
     * again.
     */
    private final ObjectPool slotPool;
    /**
     * Capability bits: 8 controls system-handler registration, 2 enables the idle timer, and bits
     * 1 to 32 are echoed in the handshake reply.
     */
    private int flags;
    private TrueWindowsPeer handler;
    /**
     * Read during the handshake; gates the reply mask, the config byte and how endpoints encode
     * themselves.
     */
    private int serverVersion;
    /**
     * True once a handshake has been handled, so onReset only answers after that; cleared by
     * onStatus.
     */
    private boolean started;
    /**
     * Written and tested under the pendingOpens monitor so queueOpen either queues before the
     * replay or sends directly after it.
     */
    private boolean ready;
    /**
     * Lets sendServerConfig send at most once until onStatus or the handshake clears it.
     */
    private boolean serverConfigSent;
    /**
     * Two-element name/parameter arrays held until the handshake sets ready.
     */
    private final Vector pendingOpens;
    /**
     * Bumped by sendFileOpen; allClosed compares it with closeCount.
     */
    private int openCount;
    private int closeCount;

    /**
     * Callback waiting for the start result; non-null makes connect refuse a second request.
     */
    private ActionCallback pendingCallback;
    private Object callbackArg;
    private TimerJob startTimer;
    /**
     * Last delivered result; null means none yet, an empty array means the start timer expired.
     */
    private Object[] resultData;

    /**
     * One private monitor per sub-channel so senders on different indexes do not block each other
     * or synchronized methods on this object.
     */
    private final Object[] locks;
    /**
     * Encoding stream that currently owns a sub-channel; while non-null, sendDataFlags waits.
     */
    private EncodingStream[] channels;
    /**
     * Set by a waiting sender so releaseChannel knows it must notify.
     */
    private boolean[] waiting;
    private TimerJob idleTimer;
    private IndexedTree dialog;
    /**
     * Seconds, read from settings with a default of 10 and multiplied by 1000 when scheduling;
     * zero or less disables the idle timer.
     */
    private final int timeoutSeconds;
    private NativeNotif nativeNotif;

    /**
     * Builds a channel and registers it with the settings both as a provider under a fixed key and
     * as the listener.
     */
    static HobChannel create(RdpSettings2 settings, RdpSession transport) {
        HobChannel channel = new HobChannel(settings, transport);
        settings.addProvider("hob", channel);
        settings.setListener(channel);
        return channel;
    }

    public HobChannel(RdpSettings2 settings, RdpSession transport)
    {
        super("HOB1", 1207959552, crcTable);
        this.host = settings;
        this.transport = transport;
        this.pathCache = new Hashtable();
        this.localPathCache = new Hashtable();
        this.devices = new Vector();
        this.idPool = new ObjectPool(128);
        this.slotPool = new ObjectPool(55, false);
        this.pendingOpens = new Vector();

        // Plain objects serve as monitors only; wait and notifyAll on them never touch this
        // object's monitor.
        Object[] os = new Object[128];
        for(int i = 0; i < 128; i++)
        {
            os[i] = new Object();
        }
        this.locks = os;
        this.channels = new EncodingStream[128];
        this.waiting = new boolean[128];
        this.timeoutSeconds = settings.getInt("HOBXPERTTIMEOUT", 10);
    }

    /**
     * Creates the native notifier and, only when flag 8 is set, registers as a system handler;
     * onDrain undoes both, so the two are paired.
     */
    public void obtainPacket()
    {
        nativeNotif = NativeNotif.create(host, 0);
        if((flags & 8) != 0) {
            host.getConnector().registerSystemHandler(this);
        }
    }

    /**
     * Resets per-connection state: fresh reassembly counts, no enabled types, not ready, config
     * unsent. onResult(null) stops the start timer and answers any waiting callback with null.
     * With flag 2 and a positive timeout, for example 10, the idle timer is scheduled for 10000
     * ms.
     */
    public void onStatus(String s)
    {
        pendingCounts = new int[128];
        enabledMask = 0;
        ready = false;
        serverConfigSent = false;
        onResult((Object[])null);
        started = false;
        if((flags & 2) != 0 && timeoutSeconds > 0)
        {
            // Taken because resetTimers, which reads and replaces idleTimer, is synchronized on
            // this object too.
            synchronized(this)
            {
                idleTimer = JobTimer.getInstance().schedule(timeoutSeconds * 1000, -1, this, "X");
            }
        }
    }

    /**
     * Cancels the idle timer without rescheduling, closes any timeout dialog, and answers a
     * waiting start callback with null before flushing the handler.
     */
    public void onOpen()
    {
        ChannelEndpoint.dispatchAll(idPool);
        resetTimers(true);
        onResult((Object[])null);
        if(handler != null) {
            handler.flush();
        }
    }

    /**
     * Mirrors obtainPacket: unregisters under the same flag test and releases the notifier once,
     * nulling it.
     */
    public void onDrain()
    {
        if((flags & 8) != 0) {
            host.getConnector().unregisterSystemHandler(this);
        }
        if(nativeNotif != null)
        {
            nativeNotif.release();
            nativeNotif = null;
        }
    }

    void addFlags(int i)
    {
        flags |= i;
    }

    /**
     * Cancels a pending idle timer; with flag false a fresh full-length timer replaces it, so the
     * countdown restarts, while with true none is left. A timer that was not pending is never
     * started here.
     */
    private synchronized void resetTimers(boolean flag)
    {
        TimerJob timer = idleTimer;
        if(timer != null)
        {
            idleTimer = null;
            JobTimer.getInstance().cancel(timer);
            if(!flag)
            {
                idleTimer = JobTimer.getInstance().schedule(timeoutSeconds * 1000, -1, this, TIMER_DISCONNECT_JOB);
            }
        }
        // The field is cleared before selectRow is called, so a callback reached from it sees no
        // dialog.
        TreeComponent treecomponent = dialog;
        if(treecomponent != null)
        {
            dialog = null;
            treecomponent.selectRow(0);
        }
    }

    /**
     * Bit 7 of the header byte set means more chunks follow, so header >= 0 marks the last one.
     * Continuation chunks lose their header, the first keeps it. Example: 0x85 with 1569 bytes
     * gives index 5, count 1569, size Integer.MAX_VALUE; then 0x05 with 101 bytes is trimmed to
     * 100, count 1669, last, submitted with 1669 and reset to 0. The flags parameter shadows the
     * field.
     */
    public int handleData(byte[] data, int offset, int length, int extra, int flags)
    {
        byte header = data[offset];
        int channelIndex = header & 127;
        boolean first = pendingCounts[channelIndex] == 0;
        if(!first)
        {
            offset++;
            length--;
        }
        pendingCounts[channelIndex] += length;
        boolean last = header >= 0;
        int result = submit(channelIndex, data, offset, length, last ? pendingCounts[channelIndex] : Integer.MAX_VALUE, first, last, (flags & 0xff0000) != 0);
        if(last) {
            pendingCounts[channelIndex] = 0;
        }
        return result;
    }

    /**
     * The kept header byte is read first; only sub-channel 0 carries the handshake, other buffers
     * are dropped, and 0 is always returned.
     */
    protected int processBuffer(ChunkBuffer buffer, boolean flag)
    {
        ByteReader reader = new ByteReader(buffer);
        if((reader.readByte() & 127) == 0) {
            processHandshake(reader);
        }
        reader.close();
        return 0;
    }

    /**
     * Reads a varint body length, a record type (type 0 is followed by a 32-bit little-endian
     * server version), then an optional tag 1 with a byte: 0 gives mode 1, anything else mode 0.
     * Without it mode stays -1 and the config flag is cleared so it is sent again. Replies with
     * the capability record, then acts on the startup mode.
     */
    void processHandshake(ByteReader reader)
    {
        started = true;
        resetTimers(true);
        Settings settings = host;
        int bodyLength = reader.readVarInt();
        int end = reader.position() + bodyLength;
        int recordType = reader.readUnsignedByte();
        int mode = -1;
        if(recordType == 0) {
            serverVersion = reader.readInt32LEAt();
        }
        if(reader.position() < end && reader.readUnsignedByte() == 1) {
            mode = reader.readByte() == 0 ? 1 : 0;
        }
        if(mode < 0) {
            serverConfigSent = false;
        }
        // The payload starts at 39 so sendDataFlags can put its header at 38 in place; byte 39
        // holds 12, matching the 12 bytes after it.
        byte[] bs = new byte[52];
        bs[39] = 12;
        bs[40] = 0;
        ProtoOutput.writeLE32(bs, 41, 1);
        int m = flags;
        // In mode 1 the echoed mask is cut: version 4098 or later keeps bits 1 and 2, older keeps
        // only bit 2. Example: version 4097 with flags 0x0B leaves m = 2.
        if(mode > 0)
        {
            if(serverVersion >= 4098) {
                m &= 3;
            } else {
                m &= 2;
            }
        }
        // Each capability bit becomes 0x80 or 0 in its own byte; byte 48 stays 0 and no bit maps
        // to it.
        bs[45] = (m & 1) != 0 ? (byte)-128 : 0;
        bs[46] = (m & 2) != 0 ? (byte)-128 : 0;
        bs[47] = (m & 4) != 0 ? (byte)-128 : 0;
        bs[48] = 0;
        bs[49] = (m & 8) != 0 ? (byte)-128 : 0;
        bs[50] = (m & 16) != 0 ? (byte)-128 : 0;
        bs[51] = (m & 32) != 0 ? (byte)-128 : 0;
        write(0, bs, 39, 13, false);
        // Single-server seamless mode sends the config with the forced form; it returns early when
        // APPNAME is not set at all, falls back to PUBAPPNAME when no application name is set, and
        // fails with an Error when both are missing.
        if(settings.equalsValue("STARTUPMODE", "seamless"))
        {
            String appName = settings.get("_applicationname");
            if(settings.isYesOption("TWSINGLESERVER"))
            {
                serverConfigSent = false;
                sendServerConfig(true);
                if(!settings.hasValue("APPNAME")) {
                    return;
                }
                if(appName == null)
                {
                    appName = settings.get("PUBAPPNAME");
                    if(appName == null) {
                        throw new Error("True windows single server, no start application");
                    }
                }
            }
            // Names and parameters are split on commas and paired by index; a name without a
            // parameter gets null. A failing open is logged and the loop moves on.
            if(mode != 1)
            {
                openCount = 0;
                closeCount = 0;
                String appParam = settings.get("_applicationparam");
                // With no application name, ready stays false and later queueOpen calls keep
                // queueing.
                if(appName != null)
                {
                    String[] names = CoreUtils.split(appName, ',');
                    String[] params = null;
                    if(appParam != null) {
                        params = CoreUtils.split(appParam, ',');
                    }
                    try
                    {
                        int length = names.length;
                        for(int k = 0; k < length; k++)
                        {
                            String param;
                            if(params == null || k >= params.length) {
                                param = null;
                            } else {
                                param = params[k];
                            }
                            try
                            {
                                sendFileOpen(names[k], param);
                            }
                            catch(IOException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        // Setting ready under the queue's monitor means no queueOpen call can add
                        // an entry after the replay below has read the size.
                        synchronized(pendingOpens)
                        {
                            ready = true;
                        }
                        int size = pendingOpens.size();
                        for(int k = 0; k < size; k++)
                        {
                            String[] pending = (String[])pendingOpens.elementAt(k);
                            sendFileOpen(pending[0], pending[1]);
                        }
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                    }
                    finally
                    {
                        // Runs even when the replay throws, so queued requests are never sent
                        // twice.
                        pendingOpens.removeAllElements();
                    }
                }
            }
        }
        // The handler syncs unless mode is 1, and commits only in mode 0.
        if(handler != null)
        {
            if(mode != 1) {
                handler.sync();
            }
            if(mode == 0) {
                handler.commit();
            }
        }
        // m equals flags unless mode is 1, so capability bit 8 enables printer announcement
        // whenever mode 1 did not occur.
        if(mode != 1 && (m & 8) != 0) {
            enableFlags(4);
        }
    }

    /**
     * Only after a handshake, sends the two-byte record 1, 0xFF on sub-channel 0, with the usual
     * 39-byte prefix.
     */
    protected void onReset()
    {
        if(started)
        {
            byte[] bs = new byte[41];
            int i = 39;
            bs[i++] = 1;
            bs[i++] = -1;
            write(0, bs, 39, 2, false);
        }
    }

    /**
     * Types 0, 2, 3 and 4 build printers, type 5 a drive, others yield null. A name clash that
     * cannot be resolved also yields null. If the new device's type is already enabled it is given
     * an id and announced at once; otherwise enableFlags does this later.
     */
    public ChannelEndpoint createChannel(int type, Settings settings, int index)
    {
        ChannelEndpoint channel;
        switch(type)
        {
            case 0: // '\0'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                {
                    String driver = settings.get("DRIVER");
                    if(driver == null) {
                        throw new IllegalArgumentException("missing DRIVER field for configured printer");
                    }
                    // Backslashes become slashes so the name is usable in a slash-separated
                    // registry path.
                    String name = settings.getNonEmpty("NAME", driver).replace('\\', '/');
                    String configured = PooledWriter.uniqueName(name, pathCache, name);
                    if(configured == null) {
                        return null;
                    }
                    int printFlags = 0;
                    RdpSettings2 rdp = host;
                    // Bit 512 is set when the hide-session-id option is yes; bit 1 unless
                    // compression is explicitly no.
                    if(rdp.isYesOption("HOBPPMHIDESESSIONID")) {
                        printFlags |= 512;
                    }
                    if(!rdp.isNoOption("HOBPPMCOMPRESSION")) {
                        printFlags |= 1;
                    }
                    byte[] bs = null;
                    // Saved settings come from the native notifier only for type 0; otherwise, or
                    // when it has none, from a per-configuration, per-printer registry key where
                    // slashes in names become '!' so they do not split the path.
                    if(nativeNotif != null && type == 0) {
                        bs = nativeNotif.getPrinterSettings(name);
                    }
                    if(bs == null)
                    {
                        BaseRegistry registry = null;
                        try {
                            registry = rdp.openConnection(true);
                            String configName = rdp.getConfigName();
                            String path = new StringBuffer().append("Software/HOBSoftware/Terminal Server Client/").append(configName.replace('/', '!')).append("/AddIns/HOB1/").append(name.replace('/', '!')).toString();
                            bs = registry.getBytesFromKey(registry.getRootKey(2), path, "AutoPrinterCacheData");
                        } catch (RegistryAccessException r) {
                        } catch (Exception e) {
                            rdp.reportErrorWithCause("failed to read printer settings", e);
                        } finally {
                            if(registry != null) {
                                registry.dispose();
                            }
                        }
                    }
                    PpmPrinter p = new PpmPrinter(type, name, driver, configured, printFlags, 0, bs, rdp, transport, settings);
                    p.setName(configured);
                    // channelFlags 4 marks a printer for assignIds, sendDeviceList, release and
                    // process.
                    p.channelFlags = 4;
                    channel = p;
                    break;
                }

            case 5: // '\005'
                {
                    String localPath = settings.get("LOCALPATH");
                    String shareName = settings.get("SHARENAME");
                    // A missing, empty or literal "null" share name falls back to the local path.
                    if(shareName == null || shareName.length() == 0 || shareName.equalsIgnoreCase("null")) {
                        shareName = localPath;
                    }

                    String key = DeviceRedirector.allocateDosName(shareName, index, localPathCache);
                    if(key == null) {
                        return null;
                    }

                    char driveLetter = '\0';
                    String drive = settings.getOrDefault("DRIVELETTER", "");
                    if(drive.length() >= 1) {
                        driveLetter = drive.charAt(0);
                    }

                    // Access bits: 1 read, 2 write, 4 case-sensitive (SYSTEM means sensitive off
                    // Windows), 8 strict, 16 for the 16-bit option, 32 temporary. Example: read
                    // and write yes, SYSTEM on a non-Windows host gives 7.
                    int accessFlags = 0;
                    if(settings.isYesOption("READACCESS")) {
                        accessFlags |= 1;
                    }
                    if(settings.isYesOption("WRITEACCESS")) {
                        accessFlags |= 2;
                    }

                    boolean caseSensitive;
                    if(settings.equalsValue("CASESENSITIVE", "SYSTEM")) {
                        caseSensitive = !PlatformInfo.isWindows();
                    } else {
                        caseSensitive = settings.isYesOption("CASESENSITIVE");
                    }
                    if(caseSensitive) {
                        accessFlags |= 4;
                    }
                    if(settings.isYesOption("STRICTCASESENSITIVITY")) {
                        accessFlags |= 8;
                    }
                    if(settings.isYesOption("_16BIT")) {
                        accessFlags |= 16;
                    }
                    if(settings.isYesOption("TEMPORARY")) {
                        accessFlags |= 32;
                    }

                    channel = new DeviceRedirector(4096, 0, localPath, key, driveLetter, accessFlags, settings.getInt("CASETYPE", 0), host);
                    // channelFlags 8 marks a drive.
                    channel.channelFlags = 8;
                    channel.setName(key);
                    break;
                }

            default:
                return null;
        }

        synchronized(idPool)
        {
            this.devices.addElement(channel);
            int typeFlags = channel.channelFlags;
            if((enabledMask & typeFlags) != 0) {
                int last = this.devices.size() - 1;
                // Only the new last element is passed, so earlier devices are not given ids again.
                assignIds(devices, last, last, typeFlags);
                sendDeviceList(devices, last, last, typeFlags);
            }
        }
        return channel;
    }

    /**
     * Returns the first drive, in creation order, for which isUnderRoot accepts the name; option
     * bit 1 restricts the search to drives whose device name is a drive letter. Returns null when
     * none matches.
     */
    public DeviceRedirector openSession(String name, boolean flag, int options)
    {
        synchronized(idPool)
        {
            int size = devices.size();
            for(int index = 0; index < size; index++)
            {
                ChannelEndpoint endpoint = (ChannelEndpoint)devices.elementAt(index);
                if(endpoint.channelFlags != 8) {
                    continue;
                }
                DeviceRedirector redirector = (DeviceRedirector)endpoint;
                if(((options & 1) == 0 || DeviceRedirector.isDriveLetter(redirector.getDeviceName())) && redirector.isUnderRoot(name, flag)) {
                    return redirector;
                }
            }
            return null;
        }
    }

    /**
     * For each device in the inclusive range whose type is in flags, takes an id; printers get the
     * id in both halves, drives also take a slot and get id << 16 | (slot + 2). Example: id 3,
     * slot 0 gives tag 2 and 0x00030002. Without a free slot the value is -1, is still attached,
     * and the id goes back.
     */
    private void assignIds(Vector list, int i, int j, int flags)
    {
        for(int index = i; index <= j; index++)
        {
            ChannelEndpoint endpoint = (ChannelEndpoint)list.elementAt(index);
            if((endpoint.channelFlags & flags) == 0) {
                continue;
            }
            int id = idPool.add(endpoint);
            int value;
            switch(endpoint.channelFlags)
            {
                case 4: // '\004'
                    value = id << 16 | id;
                    break;

                case 8: // '\b'
                    int slot = slotPool.add(endpoint);
                    if(slot != -1)
                    {
                        int tag = slot + 2;
                        value = id << 16 | tag;
                        ((DeviceRedirector)endpoint).setHandleTag((byte)tag);
                    }
                    else
                    {
                        value = -1;
                    }
                    break;

                default:
                    value = -1;
                    break;
            }
            endpoint.attach(value, this);
            if(value == -1) {
                idPool.remove(id);
            }
        }
    }

    /**
     * First pass measures each eligible endpoint by calling read with a null buffer and counts per
     * type, skipping negative lengths. Drives then go to sub-channel 1 as a 32-bit count plus
     * entries of type, id and data; printers to sub-channel 96 as 1, a one-byte count, then 16-bit
     * id and data. Only the low 16 bits of an id are sent: the tag for drives, the id for
     * printers.
     */
    private void sendDeviceList(Vector list, int i, int j, int k)
    {
        int len8 = 4;
        int count8 = 0;
        int len4 = 8;
        int count4 = 0;
        for(int index = i; index <= j; index++)
        {
            ChannelEndpoint endpoint = (ChannelEndpoint)list.elementAt(index);
            if(endpoint.getChannelId() != -1 && (k & endpoint.channelFlags) != 0)
            {
                int length = endpoint.read(null, 0, serverVersion, true);
                if(length >= 0) {
                    switch(endpoint.channelFlags)
                    {
                        case 4: // '\004'
                            len4 += 2 + length;
                            count4++;
                            break;

                        case 8: // '\b'
                            len8 += 8 + length;
                            count8++;
                            break;
                    }
                }
            }
        }

        if(count8 != 0)
        {
            int start = 39;
            int pos = start;
            byte[] bs = new byte[39 + len8];
            ProtoOutput.writeLE32(bs, pos, count8);
            pos += 4;
            for(int index = i; index <= j; index++)
            {
                ChannelEndpoint endpoint = (ChannelEndpoint)list.elementAt(index);
                int channelId = endpoint.getChannelId();
                if(channelId != -1 && endpoint.channelFlags == 8)
                {
                    // Data is written eight bytes further on, leaving room for the type and id
                    // written in front of it.
                    int length = endpoint.read(bs, pos + 8, serverVersion, true);
                    if(length >= 0)
                    {
                        ProtoOutput.writeLE32(bs, pos, endpoint.channelFlags);
                        pos += 4;
                        ProtoOutput.writeLE32(bs, pos, channelId & 65535);
                        pos += 4 + length;
                        // Each announced endpoint passes through states 1 and 2 and is polled;
                        // release uses state 0 to tell never-announced devices apart.
                        endpoint.setState(1);
                        endpoint.setState(2);
                        endpoint.poll();
                    }
                }
            }
            write(1, bs, start, pos - start, false);
        }

        if(count4 != 0)
        {
            int start = 39;
            int pos = start;
            byte[] bs = new byte[39 + len4];
            ProtoOutput.writeLE32(bs, pos, 1);
            pos += 4;
            bs[pos++] = (byte)count4;
            for(int index = i; index <= j; index++)
            {
                ChannelEndpoint endpoint = (ChannelEndpoint)list.elementAt(index);
                int channelId = endpoint.getChannelId();
                if(channelId != -1 && endpoint.channelFlags == 4)
                {
                    int length = endpoint.read(bs, pos + 2, serverVersion, true);
                    if(length >= 0)
                    {
                        ProtoOutput.writeLE16(bs, pos, channelId & 65535);
                        pos += 2 + length;
                        endpoint.setState(1);
                        endpoint.setState(2);
                        endpoint.poll();
                    }
                }
            }
            write(96, bs, start, pos - start, false);
        }
    }

    /**
     * The unknown-device check runs after state and id are read. A never-announced device is just
     * dropped. A printer is withdrawn on sub-channel 96 with the record 2, count 1 and its 16-bit
     * id, then its name, id and list entry are freed. Drives stay listed and nothing is sent;
     * other types throw an Error.
     */
    public void release(ChannelEndpoint channel)
    {
        synchronized(idPool)
        {
            int indexOf = devices.indexOf(channel);
            int state = channel.getState();
            int id = channel.getChannelId() >>> 16;
            if(indexOf < 0) {
                throw new IllegalArgumentException("Unknown device");
            }
            if(state == 0)
            {
                devices.removeElementAt(indexOf);
                return;
            }
            switch(channel.channelFlags)
            {
                case 4: // '\004'
                    byte[] bs = new byte[46];
                    int pos = 39;
                    ProtoOutput.writeLE32(bs, pos, 2);
                    pos += 4;
                    bs[pos++] = 1;
                    ProtoOutput.writeLE16(bs, pos, id);
                    pos += 2;
                    write(96, bs, 39, pos - 39, false);
                    pathCache.remove(channel.getName());
                    idPool.remove(id);
                    devices.removeElementAt(indexOf);
                    break;

                case 8: // '\b'
                    break;

                default:
                    throw new Error((new StringBuffer()).append("unsupported type: ").append(channel.channelFlags).toString());
            }
        }
    }

    private final Object lockFor(int i)
    {
        return locks[i];
    }

    /**
     * Returns null after clearing the slot, and wakes senders only if one was waiting. A stream
     * that no longer owns the slot must have had a later stream chained to it by dispatch; that
     * later stream is returned instead.
     */
    EncodingStream releaseChannel(int i, EncodingStream stream)
    {
        Object lock = lockFor(i);
        synchronized(lock)
        {
            if(stream != channels[i])
            {
                if(stream.parent == null) {
                    throw new IllegalStateException((new StringBuffer()).append("invalid data input in channel ").append(i).toString());
                }
                return stream.parent;
            }
            channels[i] = null;
            if(waiting[i]) {
                lock.notifyAll();
            }
        }
        return null;
    }

    /**
     * true maps to flags 3, which copies every chunk; false maps to 0, which writes in place.
     */
    public void sendData(int i, byte[] data, int offset, int length, boolean flag, DataHandler handler, Object o)
    {
        sendDataFlags(i, data, offset, length, flag ? 3 : 0, handler, o);
    }

    /**
     * Waits until no encoding stream owns the sub-channel; an interrupt is swallowed and the loop
     * simply checks again.
     */
    public void sendDataFlags(int i, byte[] data, int offset, int length, int flags, DataHandler handler, Object o)
    {
        byte[] out = null;
        int end = offset + length;
        int channel = i & 127;
        int header = channel | 128;
        Object lock = lockFor(channel);
        synchronized(lock)
        {
            while(channels[channel] != null)
            {
                try
                {
                    waiting[channel] = true;
                    lock.wait();
                } catch(InterruptedException ignored) { }
                waiting[channel] = false;
            }

            // Sends the payload in chunks of at most 1568 bytes; the header's high bit is cleared on the last chunk.
            int pos = offset;
            while(pos < end)
            {
                int chunk = end - pos;
                if(chunk > 1568) {
                    chunk = 1568;
                } else {
                    header &= -129;
                }
                // Bit 0 never reaches the writer; bit 1 survives only on the in-place path.
                int chunkFlags = flags & -2;
                int start;
                // Flag bit 1 forces a copy for the first chunk, bit 1 or 2 for later ones.
                // Otherwise the header goes in place at pos - 1 of the caller's array, which is
                // why callers leave a 39-byte prefix. Example: 3000 bytes at 39, flags 0: headers
                // at 38 (with bit 7) and 1606 (without), chunks of 1568 and 1432.
                if(!(pos == offset ? (flags & 1) != 0 : (flags & 3) != 0) && pos > 0)
                {
                    start = pos - 1;
                    out = data;
                }
                else
                {
                    start = 38;
                    chunkFlags &= -4;
                    if(out == null) {
                        // Allocated once at the first chunk's size; later chunks are never larger,
                        // so they fit.
                        out = new byte[39 + chunk];
                    }
                    System.arraycopy(data, pos, out, start + 1, chunk);
                }
                out[start] = (byte)header;
                // Only the final chunk carries a PendingSend, so onSent and onReceive run once per
                // payload.
                if(handler != null) {
                    // The completion callback is attached only to the final chunk, the one whose
                    // header has bit 7 cleared, so it fires once per payload.
                    writeWithTag(out, start, chunk + 1, chunkFlags, (header & 128) == 0 ? new PendingSend(handler, data, o) : null);
                } else {
                    writeWithFlags(out, start, chunk + 1, chunkFlags);
                }
                pos += chunk;
            }
        }
    }

    /**
     * Does nothing for a non-positive length. If a stream already owns the sub-channel, the new
     * one is chained as its parent and made current without being started; releaseChannel hands it
     * on later. Otherwise the new stream claims the slot and starts writing with the first chunk
     * size plus the header byte.
     */
    public void dispatch(int i, ProtoOutput out, Codec codec, int length)
    {
        int channel = i & 127;
        int header = channel | 128;
        Object lock = lockFor(channel);
        synchronized(lock)
        {
            if(length <= 0) {
                return;
            }
            int chunk = length;
            if(chunk > 1568) {
                chunk = 1568;
            } else {
                header &= -129;
            }
            EncodingStream current = channels[channel];
            EncodingStream created = new EncodingStream(codec, channel, this, length, 0);
            if(current != null)
            {
                current.parent = created;
                channels[channel] = created;
            }
            else
            {
                channels[channel] = created;
                writeSegments(created, chunk + 1, 0, null);
            }
        }
    }

    /**
     * The tag is the PendingSend attached in sendDataFlags; null tags from earlier chunks are
     * ignored.
     */
    public void onSent(byte[] data, Object o) {
        if(o != null) {
            PendingSend send = (PendingSend)o;
            send.handler.onComplete(send.data, send.state);
        }
    }

    public void onReceive(byte[] data, Object o)
    {
        if(o != null) {
            PendingSend send = (PendingSend)o;
            send.handler.onReceive(send.data, send.state);
        }
    }

    /**
     * Sends with no completion callback.
     */
    public void write(int channel, byte[] data, int offset, int length, boolean flag)
    {
        sendData(channel, data, offset, length, flag, (DataHandler)null, (Object)null);
    }

    /**
     * The cast assumes the id belongs to a printer.
     */
    PpmPrinter getDevice(int i)
    {
        return (PpmPrinter)idPool.get(i);
    }

    /**
     * Only newly enabled bits trigger id assignment, but the list is resent for every requested
     * type. Example: mask 4 and a call with 12 adds 8, gives ids to drives, then lists both
     * printers and drives.
     */
    void enableFlags(int i)
    {
        synchronized(idPool)
        {
            int added = ~enabledMask & i;
            if(added != 0)
            {
                enabledMask |= added;
                assignIds(devices, 0, devices.size() - 1, added);
            }
            sendDeviceList(devices, 0, devices.size() - 1, i);
        }
    }

    /**
     * A zero return from the native notifier counts as stored; otherwise the bytes go to the same
     * registry key createChannel reads, then the registry is flushed. Access failures are ignored,
     * others reported.
     */
    void writePrinterSettings(int i, byte[] bs)
    {
        PpmPrinter printer = getDevice(i);
        if(printer == null) {
            return;
        }
        String s = printer.getPrinterName();
        boolean flag = false;
        if(nativeNotif != null && printer.channelFlags == 0) {
            flag = nativeNotif.setPrinterSettings(s, bs) == 0;
        }
        if(!flag)
        {
            RdpSettings2 settings = host;
            BaseRegistry registry = null;
            try {
                registry = host.openConnection(false);
                String configName = host.getConfigName();
                String path = new StringBuffer().append("Software/HOBSoftware/Terminal Server Client/").append(configName.replace('/', '!')).append("/AddIns/HOB1/").append(s.replace('/', '!')).toString();
                registry.setBytesAt(registry.getRootKey(2), path, "AutoPrinterCacheData", bs, 0, bs.length);
                registry.flush();
            } catch(RegistryAccessException r) {
            } catch(Exception e) {
                settings.reportErrorWithCause("failed to write printer settings", e);
            } finally {
                if(registry != null) {
                    registry.dispose();
                }
            }
        }
    }

    /**
     * Nothing is sent when no notifier exists, it has no settings, or replaceData reports a length
     * of 0; writeBlock returns the end position, so subtracting 39 gives the block length.
     */
    private void sendPrinterSettings(PpmPrinter channel)
    {
        if(nativeNotif == null) {
            return;
        }
        byte[] bs = nativeNotif.getPrinterSettings(channel.getPrinterName());
        if(bs == null) {
            return;
        }
        int length = channel.replaceData(bs);
        if(length == 0) {
            return;
        }
        byte[] devData = new byte[39 + length];
        write(96, devData, 39, channel.writeBlock(devData, 39) - 39, false);
    }

    /**
     * Event 4 carries a printer name; the first printer matching it case-insensitively gets its
     * settings pushed. The result argument is returned unchanged for all events.
     */
    public int process(int event, Object arg, int result)
    {
        switch(event)
        {
            case 4:
                String name = (String)arg;
                synchronized(idPool)
                {
                    int size = devices.size();
                    for(int index = 0; index < size; index++)
                    {
                        ChannelEndpoint endpoint = (ChannelEndpoint)devices.elementAt(index);
                        if(endpoint.channelFlags != 4) {
                            continue;
                        }
                        PpmPrinter p = (PpmPrinter)endpoint;
                        if(name.equalsIgnoreCase(p.getPrinterName()))
                        {
                            sendPrinterSettings(p);
                            break;
                        }
                    }
                }
                break;
        }
        return result;
    }

    ChannelEndpoint getDeviceSlot(int i)
    {
        return (ChannelEndpoint)slotPool.get(i - 2);
    }

    TrueWindowsPeer getHandler()
    {
        return handler;
    }

    /**
     * Setting a handler turns on flag 2 so onStatus starts the idle timer; setting null leaves the
     * bit set.
     */
    void setHandler(TrueWindowsPeer trueWindowsPeer)
    {
        handler = trueWindowsPeer;
        if(trueWindowsPeer != null) {
            flags |= 2;
        }
    }

    /**
     * The check and the enqueue share the queue's monitor with the handshake; the direct send
     * happens outside it.
     */
    public void queueOpen(String name, String param)
        throws IOException
    {
        synchronized(pendingOpens)
        {
            if(!ready)
            {
                pendingOpens.addElement(new String[] {
                    name, param
                });
                return;
            }
        }
        sendFileOpen(name, param);
    }

    /**
     * Writes 16-bit little-endian lengths for extra, name, parameter and optional local name, then
     * the UTF-8 bytes in that order. Starting at 44 leaves up to five bytes below it for the
     * varint body length. A local file that mapDrive cannot map throws IOException. Goes to
     * sub-channel 72, or 73 with a local file.
     */
    public void sendFileInfo(String name, String param, String extra, String localFile)
        throws IOException
    {
        byte[] nameBytes = CoreUtils.toUtf8Bytes(name);
        byte[] paramBytes = CoreUtils.toUtf8Bytes(param);
        byte[] extraBytes = CoreUtils.toUtf8Bytes(extra == null ? "" : extra);
        byte[] localBytes = null;
        if(localFile != null)
        {
            String mappedName = host.mapDrive(localFile, null, null, false, 0);
            if(mappedName == null) {
                throw new IOException((new StringBuffer()).append("Could not transform local filename ").append(localFile).toString());
            }
            localBytes = CoreUtils.toUtf8Bytes(mappedName);
        }
        int total = 11 + extraBytes.length + nameBytes.length + paramBytes.length + (localBytes != null ? 2 + localBytes.length : 0);
        
        ProtoOutput out = new ProtoOutput(39 + total);
        out.setStart(44);
        out.writeInt16LE(extraBytes.length);
        out.writeInt16LE(nameBytes.length);
        out.writeInt16LE(paramBytes.length);
        if(localBytes != null) {
            out.writeInt16LE(localBytes.length);
        }
        out.writeBytes(extraBytes);
        out.writeBytes(nameBytes);
        out.writeBytes(paramBytes);
        if(localBytes != null) {
            out.writeBytes(localBytes);
        }
        out.markLimit();
        int startPos = out.getStart();
        out.setPosition(startPos);
        out.unwriteVarint32(out.getLimit() - startPos);
        out.markStart();
        write(localBytes == null ? 72 : 73, out.getBuffer(), out.getStart(), out.size(), false);
    }

    /**
     * Allows one outstanding request. A cached result answers the callback at once on the caller's
     * thread; otherwise the init record is sent and a five-second timer bounds the wait.
     */
    public synchronized boolean connect(ActionCallback actioncallback, Object obj)
    {
        if(pendingCallback != null)
        {
            return false;
        }
        if(resultData != null)
        {
            actioncallback.accept(resultData, obj);
        }
        else
        {
            pendingCallback = actioncallback;
            callbackArg = obj;
            sendInit();
            startTimer = JobTimer.getInstance().schedule(5000, 1, this, TIMER_POLL_JOB);
        }
        return true;
    }

    /**
     * On the start timeout, answers a waiting callback with whatever result is cached, then caches
     * an empty array so later connect calls answer at once. On idle timeout, shows the
     * disconnect/continue dialog, or collapses it if already shown.
     */
    public void handle(TimerJob job)
    {
        Object tag = job.getPayload();
        if(tag == null) {
            return;
        }
        if(tag.equals(TIMER_POLL_JOB))
        {
            synchronized(this)
            {
                onResult(resultData);
                resultData = new Object[0];
            }
            return;
        }
        if(tag.equals(TIMER_DISCONNECT_JOB))
        {
            synchronized(this)
            {
                TreeComponent treecomponent = dialog;
                if(treecomponent == null)
                {
                    boolean flag[] = new boolean[1];
                    TreeContainer container = transport.createFrame(flag);
                    String title = CoreUtils.fillTemplate(RdpConstants.timeoutPrompt, new String[] {
                        RdpConstants.disconnectLabel, RdpConstants.continueLabel, Integer.toString(10)
                    });
                    IndexedTree tree = container.getFactory().createFrameFromText(container, 4, RdpConstants.timeoutTitle, title, new String[] {
                        RdpConstants.disconnectLabel, RdpConstants.continueLabel
                    }, 1);
                    dialog = tree;
                    // Routes the button choice back to testRow with the same tag.
                    tree.traverse(this, TIMER_DISCONNECT_JOB);
                    return;
                }
                treecomponent.collapseAll();
            }
            return;
        }
    }

    /**
     * Index 0, the disconnect button, cancels the idle timer for good and calls
     * setCloseAllowed(false), reporting an IOException. Any other choice restarts the timer. It
     * always returns true.
     */
    public boolean testRow(int i, Object obj)
    {
        if(obj.equals(TIMER_DISCONNECT_JOB))
        {
            resetTimers(i == 0);
            if(i == 0) {
                try {
                    transport.setCloseAllowed(false);
                } catch(IOException e) {
                    host.reportErrorWithCause("failed to disconnect session", e);
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Cancels the start timer, caches the result and delivers it once to any waiting callback,
     * which is then cleared; synchronized with connect.
     */
    synchronized void onResult(Object[] results)
    {
        if(startTimer != null)
        {
            JobTimer.getInstance().cancel(startTimer);
            startTimer = null;
        }
        resultData = results;
        if(pendingCallback != null)
        {
            pendingCallback.accept(results, callbackArg);
            pendingCallback = null;
            callbackArg = null;
        }
    }

    String getServerConfName()
    {
        return host.getNonEmpty("TWSINGLESERVERCONF", "default");
    }

    /**
     * Sends nothing if already sent. The first byte is 5 only for an unforced send to a server of
     * version 4097 or later, else 0, followed by the counted UTF-8 name. The buffer allows three
     * bytes per character for UTF-8, and the message goes to sub-channel 75.
     */
    private void sendServerConfig(boolean flag)
    {
        if(serverConfigSent) {
            return;
        }
        String confName = getServerConfName();
        ProtoOutput out = new ProtoOutput(39 + 6 + confName.length() * 3);
        out.setStart(44);
        out.writeByte(!flag && serverVersion >= 4097 ? (byte)5 : 0);
        out.writeUtf8Counted(confName);
        out.markLimit();
        out.setPosition(44);
        out.unwriteVarint32(out.getLimit() - out.getStart());
        out.markStart();
        write(75, out.getBuffer(), out.getStart(), out.size(), false);
        serverConfigSent = true;
    }

    /**
     * Makes sure the config precedes the record of byte 1 and varint 1, both on sub-channel 75.
     */
    private void sendInit()
    {
        sendServerConfig(false);
        ProtoOutput out = new ProtoOutput(50);
        out.setStart(44);
        out.writeByte((byte)1);
        out.writeVarint32Direct(1);
        out.markLimit();
        out.setPosition(44);
        out.unwriteVarint32(out.getLimit() - out.getStart());
        out.markStart();
        write(75, out.getBuffer(), out.getStart(), out.size(), false);
    }

    /**
     * Sends the config first and maps a local name through mapDrive, throwing IOException if that
     * fails. The body is built backwards from the buffer's end: with a local name, record 3
     * followed by length-prefixed name and local name; without, record 2 followed by the bare
     * name. The open is counted before it is sent.
     */
    void sendFileOpen(String name, String localName)
        throws IOException
    {
        sendServerConfig(false);
        if(localName != null)
        {
            String mapped = host.mapDrive(localName, null, null, false, 0);
            if(mapped == null) {
                throw new IOException((new StringBuffer()).append("Could not transform local filename ").append(localName).toString());
            }
            localName = mapped;
        }
        int localLength = localName != null ? localName.length() : 0;
        ProtoOutput out = new ProtoOutput(50 + name.length() * 3 + 5 + localLength * 3);
        out.setLimit(out.capacity());
        if(localLength > 0) {
            out.unwriteVarint32(out.prependUtf8(localName));
            out.unwriteVarint32(out.prependUtf8(name));
            out.prependByte((byte)3);
        } else {
            out.prependUtf8(name);
            out.prependByte((byte)2);
        }
        out.unwriteVarint32(out.getLimit() - out.getPosition());
        out.markStart();
        incrementOpen(name);
        write(75, out.getBuffer(), out.getStart(), out.size(), false);
    }

    synchronized void incrementOpen(String s)
    {
        openCount++;
    }

    /**
     * Counts a close and reports whether every open has been matched. Example: after two opens the
     * first close gives false, the second true.
     */
    synchronized boolean allClosed(String s)
    {
        closeCount++;
        return openCount == closeCount;
    }

    /**
     * Byte 12 then three 32-bit little-endian values, 13 bytes on sub-channel 74.
     */
    public void sendTimeout(int i, int j, int k)
    {
        byte[] bs = new byte[52];
        int pos = 39;
        bs[pos++] = 12;
        ProtoOutput.writeLE32(bs, pos, i);
        pos += 4;
        ProtoOutput.writeLE32(bs, pos, j);
        pos += 4;
        ProtoOutput.writeLE32(bs, pos, k);
        pos += 4;
        write(74, bs, 39, 13, false);
    }

    /**
     * Byte 20 then five 32-bit little-endian values, 21 bytes on sub-channel 74.
     */
    public void sendLimits(int i, int j, int k, int l, int m)
    {
        byte[] bs = new byte[60];
        int pos = 39;
        bs[pos++] = 20;
        ProtoOutput.writeLE32(bs, pos, i);
        pos += 4;
        ProtoOutput.writeLE32(bs, pos, j);
        pos += 4;
        ProtoOutput.writeLE32(bs, pos, k);
        pos += 4;
        ProtoOutput.writeLE32(bs, pos, l);
        pos += 4;
        ProtoOutput.writeLE32(bs, pos, m);
        pos += 4;
        write(74, bs, 39, 21, false);
    }

    /**
     * values[1] is the count, written as a varint after the 39-byte prefix; entries come from
     * values[2] onward as 32-bit little-endian words, and the message ends count bytes after the
     * varint.
     */
    public void sendArray(int values[])
    {
        int count = values[1];
        byte[] bs = new byte[44 + count + 3];
        int pos = 39;
        int cursor = pos + ProtoOutput.writeVarint32(bs, pos, count);
        int index = 2;
        int end = cursor + count;
        while(cursor < end) {
            ProtoOutput.writeLE32(bs, cursor, values[index]);
            cursor += 4;
            index++;
        }
        write(74, bs, 39, end - 39, false);
    }

}
