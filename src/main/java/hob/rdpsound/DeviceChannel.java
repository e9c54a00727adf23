/*
 * Implements the client side of a device redirection channel that the parent writer opens under
 * the name "rdpdr". Incoming chunks are parsed in processBuffer and routed by component and packet
 * id: the server's capability sets are answered, the client id and name are sent, the device list
 * is announced, and I/O requests go to the device registered under the id they carry. Devices are
 * added with createChannel and dropped with release; both, like the lookups, share the devices
 * vector and deviceIdTable under the deviceIdTable lock. Ids are handed out on the first announce;
 * devices created after that are announced one at a time as they are added.
 */
package hob.rdpsound;

import app.io.BaseRegistry;
import app.io.ByteReader;
import app.io.ChunkBuffer;
import app.io.ObjectPool;
import app.io.PlatformInfo;
import app.io.ProtoOutput;
import app.io.RegistryAccessException;
import app.io.Settings;
import hob.rdp.Codec;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Outgoing packets are built with the first 38 bytes left free, and only the bytes from offset 38
 * on are passed to writeBytes.
 */
class DeviceChannel extends PooledWriter implements DataSink, SessionRegistry {
    private final RdpSettings2 session;
    private final RdpSession   options;
    private final String       clientName;
    /**
     * Each map holds the names already used for one device kind, so that uniqueName and
     * allocateDosName can avoid duplicates; release removes the entries again.
     */
    private final Hashtable    printerNameMap;
    private final Hashtable    printerPortMap;
    private final Hashtable    driveMap;
    private final Hashtable    serialPortMap;
    private final Hashtable    parallelPortMap;
    private final Hashtable    smartCardMap;
    /**
     * Every created device, in creation order; the ranges given to updateDeviceIds and
     * sendDeviceList are indexes into this vector.
     */
    private final Vector       devices;
    /**
     * Becomes true on the first notifyDevices, once ids are assigned, and is reset by onOpen;
     * while it is true, createChannel announces each new device at once.
     */
    private       boolean      announced;
    /**
     * Passed to every device's read call when the device list is built, so a device's entry can
     * depend on whether the client counts as ready.
     */
    private       boolean      clientReady;
    private final boolean      ignoreInvalidDevices;
    /**
     * Maps the ids sent to the server onto devices; it also serves as the lock for devices,
     * announced and the name maps.
     */
    private final ObjectPool   deviceIdTable;
    private       int          majorVersion;
    private       int          minorVersion;
    /**
     * Flags from the server's general capability set, stored by handleClientCaps; they stay 0
     * until that packet arrives.
     */
    private       int          clientCapabilityFlags;

    static DeviceChannel
    create(RdpSettings2 session, RdpSession options) {
        // Registers the new channel with the session under the key "ms" before returning it.
        final DeviceChannel dc = new DeviceChannel(session, options, session.getClientName());
        session.addProvider("ms", dc);
        return dc;
    }

    public
    DeviceChannel(RdpSettings2 session, RdpSession options, String clientName) {
        super("rdpdr", 0x42800000, 0);

        this.session    = session;
        this.options    = options;
        this.clientName = clientName;

        this.printerNameMap   = new Hashtable();
        this.printerPortMap   = new Hashtable();
        this.driveMap         = new Hashtable();
        this.serialPortMap    = new Hashtable();
        this.parallelPortMap  = new Hashtable();
        this.smartCardMap     = new Hashtable();
        this.devices          = new Vector();
        this.deviceIdTable    = new ObjectPool(256);

        // Unknown device ids in server packets are skipped quietly only when this option is set;
        // otherwise they raise an Error.
        this.ignoreInvalidDevices = session.isYesOption("RDPDRIGNOREINVALIDDEVS");
        int majorVersion = 2;
        int minorVersion = 5;
        // The general capability reports version 2.5 unless the beta option is on and the host
        // runs Windows; in that case the major and minor bytes of the Windows version are reported
        // instead.
        if (session.isBetaTest() && PlatformInfo.isWindows()) {
            int version  = PlatformInfo.getWindowsVersion();
            majorVersion = PlatformInfo.getMajorByte(version);
            minorVersion = PlatformInfo.getMinorByte(version);
        }
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    protected int
    handleData(byte[] buf, int pos, int len, int ctl, int channel_flags) {
        // Bit 0 and bit 1 of channel_flags each become one boolean, and any bit in 0xff0000
        // becomes the third.
        return submit(0, buf, pos, len, ctl,
		              (channel_flags & 1) != 0,
		              (channel_flags & 2) != 0,
		              (channel_flags & 0xff0000) != 0);
    }

    protected int
    processBuffer(ChunkBuffer buffer, boolean compressed) {
        final ByteReader st = new ByteReader(buffer);
        // Every packet starts with two little-endian 16-bit values, the component type and then
        // the packet id.
        final int capid  = st.readUint16LEAt();
        final int pktid  = st.readUint16LEAt();

        // An unknown component throws an Error, while an unknown packet id within a known
        // component is only reported and the packet is dropped.
        switch (capid) {
            case RDPDR_CTYP_CORE:
                switch (pktid) {
                    case PAKID_CORE_CLIENTID_CONFIRM:
                        handleServerAnnounce(st);
                        break;

                    case PAKID_CORE_SERVER_ANNOUNCE:
                        sendClientAnnounce(st);
                        break;

                    case PAKID_CORE_SERVER_CAPABILITY:
                        handleClientCaps(st);
                        break;

                    case PAKID_CORE_USER_LOGGEDON:
                        handleUserLoggedOn(st);
                        break;

                    case PAKID_CORE_DEVICE_REPLY:
                        handleDeviceReply(st);
                        break;

                    case PAKID_CORE_DEVICE_IOREQUEST:
                        // When the device refuses the request, 1 is returned at once and the
                        // reader is not closed here.
                        if (!handleDeviceIo(st, compressed)) {
                            return 1;
                        }
                        break;

                    default:
                        session.reportError("unknown core packet 0x" + Integer.toHexString(pktid));
                        break;
                }
                break;

            case RDPDR_CTYP_PRN:
                switch (pktid) {
                    case PAKID_PRN_CACHE_DATA:
                        handlePrinterCache(st);
                        break;

                    default:
                        session.reportError("unknown printing packet 0x" + Integer.toHexString(pktid));
                        break;
                }
                break;

            default:
                throw new Error("RDPDR unknown component 0x" + Integer.toHexString(capid) +
                        " packetid 0x" + Integer.toHexString(pktid));
        }

        st.close();
        return 0;
    }

    public void
    writeWithFlags(byte[] buf, int pos, int len, int channel_flags) {
        super.writeWithFlags(buf, pos, len, channel_flags);
    }

    protected void
    onOpen() {
        // Reopening hands the id table to the endpoints and clears announced, so the next
        // notifyDevices assigns ids again and resends the whole list.
        ChannelEndpoint.dispatchAll(deviceIdTable);
        this.announced = false;
    }

    private byte[]
    readPrinterSettings(String name) {
        BaseRegistry reg = null;

        try {
            final RdpSettings2 session = this.session;
            try {
                reg = session.openTransport(true);

                // The printer name becomes a registry subkey, with '/' turned into '!'; for
                // example, the configured name "\\srv\lp1" arrives as "//srv/lp1" and is looked up
                // as "!!srv!lp1".
                final String path = "Software/Microsoft/Terminal Server Client/Default/AddIns/RDPDR/" +
                                    name.replace('/', '!');
                return reg.getBytesFromKey(reg.getRootKey(2),
                                            path, "AutoPrinterCacheData");
            }
            catch (RegistryAccessException accex) {
                // ignored
            }
            catch (Exception ex) {
                session.reportErrorWithCause("failed to read printer settings", ex);
            }
            // A RegistryAccessException gives null quietly, and any other failure is reported
            // first; in either case the printer is created without cached data.
            return null;
        }
        finally {
            if (reg != null) {
                try {
                    reg.close();
                }
                catch (IOException ex) {
                    // ignored
                }
            }
        }
    }

    public ChannelEndpoint
    createChannel(int type, Settings config, int fuseValue) {

        final RdpSettings2 session = this.session;
        ChannelEndpoint dev;
        String name;

        switch (type) {
            case 0:
            case 2:
            case 3:
            case 4:
                // Types 0, 2, 3 and 4 all create printers, and the type is passed on to
                // PrinterOrderJob; a printer without a DRIVER value is rejected with an exception.
                final String printerModel = config.get("DRIVER");
                if (printerModel == null) {
                    throw new IllegalArgumentException("missing DRIVER field for configured printer");
                }
                // NAME falls back to the driver name, and backslashes become '/' so the name can
                // later be mapped to a registry key.
                final String printerName = config.getNonEmpty("NAME", printerModel).replace('\\', '/');
                final String uniquePrinterName = uniqueName(printerName, printerNameMap, printerName);
                // The port name is built from the base "PRN" and shown to the server with a colon
                // appended; if no name can be had, no device is created.
                name = uniqueName(null, printerPortMap, "PRN");
                if (   name == null) {
                    return null;
                }
                // Loads any settings blob the server cached for this printer earlier through
                // handlePrinterCache.
                final byte[] data = readPrinterSettings(uniquePrinterName);
                dev = new PrinterOrderJob(type, uniquePrinterName, printerModel, name + ":", data, session, options, config);
                dev.channelFlags = CHANNEL_FLAG_PRINTER;
                break;

            case 1:
                String comPort = config.get("LOCALPATH");
                // A serial port needs a LOCALPATH value, and its share name defaults to the base
                // "locCOM" when SHARENAME is not set.
                if (    comPort == null || comPort.length() == 0) {
                    return null;
                }
                name = uniqueName(config.get("SHARENAME"), serialPortMap, "locCOM");
                if (name == null) {
                    return null;
                }
                dev = new DeviceRedirector(
                            0,
                            2,
                            comPort, name,
                            '\0',
                            3,
                            0,
                            session);
                dev.channelFlags = CHANNEL_FLAG_COM;
                break;

            case 5:
                String root = config.get("LOCALPATH");
                String mountPoint = config.get("SHARENAME");
                // An empty SHARENAME, or the literal text "null" in any case, means the local path
                // itself is used as the mount point.
                if (    mountPoint == null || mountPoint.length() == 0 ||
                        mountPoint.equalsIgnoreCase("null")) {
                    mountPoint = root;
                }
                // When no DOS name is free, the drive is not created.
                name = DeviceRedirector.allocateDosName(mountPoint, fuseValue, driveMap);
                if (name == null) {
                    return null;
                }
                // The access bits are 0x01 read, 0x02 write, 0x04 case sensitive, 0x08 strict
                // case, 0x10 16-bit and 0x20 temporary; READACCESS and WRITEACCESS with
                // CASESENSITIVE=SYSTEM on a non-Windows host give 0x07.
                int accessFlags = 0;
                if (config.isYesOption("READACCESS")) {
                    accessFlags |= 0x01;
                }
                if (config.isYesOption("WRITEACCESS")) {
                    accessFlags |= 0x02;
                }
                boolean caseSensitive;
                // The value "SYSTEM" follows the host, so a share is case sensitive everywhere but
                // on Windows.
                if (config.equalsValue("CASESENSITIVE", "SYSTEM")) {
                    caseSensitive = !PlatformInfo.isWindows();
                }
                else {
                    caseSensitive = config.isYesOption("CASESENSITIVE");
                }
                if (caseSensitive) {
                    accessFlags |= 0x04;
                }
                if (config.isYesOption("STRICTCASESENSITIVITY")) {
                    accessFlags |= 0x08;
                }
                if (config.isYesOption("_16BIT")) {
                    accessFlags |= 0x10;
                }
                if (config.isYesOption("TEMPORARY")) {
                    accessFlags |= 0x20;
                }
                dev = new DeviceRedirector(0, 0,
                            root, name,
                            '\0',
                            accessFlags,
                            config.getInt("CASETYPE", 0),
                            session);
                dev.channelFlags = CHANNEL_FLAG_DRIVE;
                break;

            case 6:
                String lptPort = config.get("LOCALPATH");
                if (lptPort == null || lptPort.length() == 0) {
                    return null;
                }
                name = uniqueName(config.get("SHARENAME"), parallelPortMap, "locLPT");
                if (name == null) {
                    return null;
                }
                dev = new DeviceRedirector(0, 1,
                            lptPort, name,
                            '\0',
                            3,
                            0,
                            session);
                dev.channelFlags = CHANNEL_FLAG_LPT;
                break;

            case 7:
                name = "SCARD";
                // At most one smart card device can exist: put returns the earlier entry, and a
                // second request then yields null.
                if (smartCardMap.put(name, name) != null) {
                    return null;
                }
                dev = new DeviceRedirector(0, 3,
                    "", name, '\0',
                    3,
                    0, session);
                dev.channelFlags = CHANNEL_FLAG_SMARTCARD;
                break;

            default:
                return null;
        }

        // The name chosen above is set on every kind of device, and release later uses it to free
        // the map entry.
        dev.setName(name);

        /* register the device; announce it at once if the device list was already sent */
        synchronized (deviceIdTable) {
            // Before the first announce the device only waits in the list; notifyDevices then
            // gives it an id along with the others.
            this.devices.addElement(dev);
            // Once the list has gone out, the new device, which is the last element, gets its id
            // at once and is sent in a list of its own.
            if (announced) {
                final int lastindex = this.devices.size() - 1;
                updateDeviceIds(devices, lastindex, lastindex);
                sendDeviceList(devices, lastindex, lastindex);
            }
        }

        return dev;
    }

    public void
    release(ChannelEndpoint dev) {
        synchronized (deviceIdTable) {
            // A device that was never created here, or was already released, gives an
            // IllegalArgumentException.
            final int index = this.devices.indexOf(dev);
            if (index < 0) {
                throw new IllegalArgumentException("Unknown device");
            }

            final int devid = dev.getChannelId();
            // A nonzero state means the device was announced to the server, so a removal packet
            // with a count of 1 and the device's id is sent before the device is detached.
            if (dev.getState() != 0) {
                final byte[] buf = new byte[50];
                // The 12 bytes of payload go at offset 38, which fills the 50-byte buffer exactly.
                int pos = 26 + 12;

                /* send device list remove: RDPDR_CTYP_CORE, PAKID_CORE_DEVICELIST_REMOVE */
                ProtoOutput.writeBE32(buf, pos, 0x72444D44);
                pos += 4;
                ProtoOutput.writeLE32(buf, pos, 1);
                pos += 4;
                ProtoOutput.writeLE32(buf, pos, devid);
                pos += 4;
                this.writeBytes(buf, 26 + 12, 12);

                /* detach device */
                dev.setState(0);
                deviceIdTable.remove(devid);
            }
            // The name is freed by device kind, so that a later createChannel can use it again.
            this.devices.removeElementAt(index);

            /* clean up names */
            switch (dev.channelFlags) {
                case CHANNEL_FLAG_COM:
                    serialPortMap.remove(dev.getName());
                    break;

                case CHANNEL_FLAG_LPT:
                    parallelPortMap.remove(dev.getName());
                    break;

                case CHANNEL_FLAG_DRIVE:
                    driveMap.remove(dev.getName());
                    break;

                case CHANNEL_FLAG_PRINTER:
                    // A printer holds two names, its printer name and its port name, and both are
                    // released.
                    this.printerNameMap.remove(((PrinterOrderJob) dev).getPrinterName());
                    this.printerPortMap.remove(dev.getName());
                    break;

                case CHANNEL_FLAG_SMARTCARD:
                    smartCardMap.remove(dev.getName());
                    break;
            }
        }
    }

    public DeviceRedirector
    openSession(String path, boolean write_access, int open_flags) {
        synchronized (deviceIdTable) {
            // The lock is held for the whole search, so devices cannot be added or released
            // meanwhile.
            for (int i = 0, size = this.devices.size(); i < size; i++) {
                final ChannelEndpoint dev = (ChannelEndpoint) this.devices.elementAt(i);
                if (dev.channelFlags != CHANNEL_FLAG_DRIVE) {
                    continue;
                }
                final DeviceRedirector drive = (DeviceRedirector) dev;

                // bit 0 of open_flags restricts the search to drive letter shares
                if (    (open_flags & 1) != 0 &&
                         !DeviceRedirector.isDriveLetter(drive.getDeviceName())) {
                    continue;
                }
                // The first matching drive wins, in creation order, and null is returned when no
                // drive takes the path.
                if (drive.isUnderRoot(path, write_access)) {
                    return drive;
                }
            }
        }
        return null;
    }

    private void
    updateDeviceIds(Vector devices, int startIndex, int endIndex) {
        for (int i = startIndex; i <= endIndex; ++i) {
            final ChannelEndpoint dev = (ChannelEndpoint) devices.elementAt(i);
            // The pool chooses the id, and attach gives the device that id and this channel as the
            // target for its completions.
            final int objid = deviceIdTable.add(dev);
            dev.attach(objid, this);
        }
    }

    private void
    sendDeviceList(Vector devices, int startIndex, int endIndex) {
        // The flag is read once, so that the sizing pass and the writing pass see the same value.
        final boolean clientReady = this.clientReady;

        //
        // Calculate length first
        //
        int len = 12 + 4 + 4;
        // First pass: read with a null buffer returns the size of each device's entry, and a
        // negative size leaves that device out of the list.
        ChannelEndpoint[] active = new ChannelEndpoint[endIndex - startIndex + 1];
        int num_devices = 0;
        for (int i = startIndex; i <= endIndex; ++i) {
            final ChannelEndpoint dev = (ChannelEndpoint) devices.elementAt(i);
            // The length counts 12 + 4 + 4 fixed bytes plus 8 + dlen per device; two devices of 20
            // and 30 bytes give 86.
            int dlen = dev.read(null, 0, 0, clientReady);
            if (dlen >= 0) {
                len += 4 + 4 + dlen;
                active[num_devices] = dev;
                ++num_devices;
            }
        }
        // An empty range, such as 0 to -1 for an empty list, or a list where every device was
        // skipped, sends nothing.
        if (num_devices == 0) {
            return;
        }

        //
        // Build and deliver packet.
        //
        int pos = 26 + 12;
        // The buffer is 26 + len, and the 38 + (len - 12) bytes written fill it exactly; the
        // example above gives 112 bytes, of which 74 are sent.
        final byte[] buf = new byte[26 + len];

        /* Client device list announce: RDPDR_CTYP_CORE, PAKID_CORE_DEVICELIST_ANNOUNCE */
        ProtoOutput.writeBE32(buf, pos, 0x72444144);
        pos += 4;
        ProtoOutput.writeLE32(buf, pos, num_devices);
        pos += 4;

        for (int i = 0; i < num_devices; ++i) {
            final ChannelEndpoint dev = active[i];
            // Each device writes its entry after the 8 bytes left for its type and id, which are
            // filled in next.
            final int dlen = dev.read(buf, pos + 8, 0, clientReady);
            if (dlen < 0) {
                // should not happen
                throw new IllegalStateException("unexpected device status");
            }
            ProtoOutput.writeLE32(buf, pos, dev.channelFlags); pos += 4;
            ProtoOutput.writeLE32(buf, pos, dev.getChannelId()); pos += 4 + dlen;
            // State 1 marks the device as announced; release relies on it to send the removal
            // packet.
            dev.setState(1);
        }

        this.writeBytes(buf, 26 + 12, pos - (26 + 12));
    }

    /* answers the server announce with the client id confirm and the client name */
    private void
    sendClientAnnounce(ByteReader st) {
        st.readUint16LEAt(); // versionMajor;
        // The server's minor version picks the client id sent back, and the server's major version
        // is read only to move past it.
        final int versionMinor = st.readUint16LEAt();
        final int clientid = st.readInt32LEAt();
        final boolean beta = session.isBetaTest();

        {
            final ProtoOutput out = new ProtoOutput(50);
            out.setStart(38);

            /* RDPDR_CTYP_CORE, PAKID_CORE_CLIENTID_CONFIRM */
            out.writeInt16LE(RDPDR_CTYP_CORE);
            out.writeInt16LE(PAKID_CORE_CLIENTID_CONFIRM);
            out.writeInt16LE(1);
            // The reply claims version 1.12 with the beta option and 1.10 without it.
            out.writeInt16LE(beta ? 12 : 10);
            // Servers with a minor version below 12 get the first four bytes of the local address,
            // read as a little-endian int, instead of their own client id.
            if (versionMinor < 12) {
                out.writeInt32LE(ByteReader.readInt32LE(this.session.getLocalAddressBytes(), 0, 4));
            }
            else {
                out.writeInt32LE(clientid);
            }

            out.markLimit();
            this.writeBytes(out.getBuffer(), out.getStart(), out.size());
        }

        {
            final String name = this.clientName;
            // The length in bytes of the UTF-16 name including its terminating NUL; "PC1" gives (3
            // + 1) * 2 = 8.
            final int strlen = (name.length() + 1) << 1;

            final ProtoOutput out = new ProtoOutput(28 + strlen + 8 + 18);

            out.setStart(38);

            /* RDPDR_CTYP_CORE, PAKID_CORE_CLIENT_NAME */
            out.writeInt16LE(RDPDR_CTYP_CORE);
            out.writeInt16LE(PAKID_CORE_CLIENT_NAME);
            out.writeInt32LE(1);
            out.writeInt32LE(0);
            out.writeInt32LE(strlen);
            out.writeCharsNul(name);

            out.markLimit();
            this.writeBytes(out.getBuffer(), out.getStart(), out.size());
        }
    }

    private void
    handleServerAnnounce(ByteReader st) {
        st.readUint16LEAt(); // versionMajor;
        st.readUint16LEAt(); // versionMinor;
        st.readInt32LEAt();  // clientID;

        // without the user logged-on PDU flag the client counts as ready right away
        if ((this.clientCapabilityFlags & RDPDR_ENABLE_USER_LOGGEDON_PDU) == 0) {
            this.clientReady = true;
        }
        // Whether or not the client is ready yet, the device list goes out now; for a client that
        // is not yet ready, handleUserLoggedOn sends it once more later.
        this.notifyDevices();
    }

    private void
    handleUserLoggedOn(ByteReader st) {
        this.clientReady = true;
        this.notifyDevices();
    }

    private void
    notifyDevices() {
        // device ids are assigned on the first announce, then the device list is sent
        synchronized (deviceIdTable) {
            if (!this.announced) {
                this.announced = true;
                this.updateDeviceIds(this.devices, 0, this.devices.size() - 1);
            }
            this.sendDeviceList(this.devices, 0, this.devices.size() - 1);
        }
    }

    private boolean
    handleDeviceIo(ByteReader st, boolean compressed) {
        final int deviceid = st.readInt32LEAt();
        final ChannelEndpoint device;

        synchronized (deviceIdTable) {
            // The lookup is made under the lock, but the request itself is handled outside it.
            device = (ChannelEndpoint) this.deviceIdTable.getOrDefault(deviceid, null);
        }
        if (device != null) {
            // The device's result is passed on, and false makes processBuffer return 1.
            return device.open(st, compressed);
        }

        // Requests for unknown ids are dropped only when invalid devices are ignored; otherwise
        // the Error ends processing.
        if (ignoreInvalidDevices) {
            // Ignore
            return true;
        }

        throw new Error("invalid device id 0x" + Integer.toHexString(deviceid));
    }

    private void
    handleClientCaps(ByteReader st) {
        /* Server Core Capability Request */
        int maxCount    = st.readUint16LEAt();
        st.skip(2); // padding

        // read all capability sets, keeping the flags of the general one
        int remoteClientCaps = 0;
        // Each set begins with type (2 bytes), length (2 bytes) and version (4 bytes), and the
        // length includes those 8 header bytes.
        for (int count = 0; count < maxCount; ++count) {
            final int caplen;
            int capid = st.readUint16LEAt();
            caplen = st.readUint16LEAt() - 8;
            final int capversion = st.readInt32LEAt();

            // Seeking to the end of each set after handling it skips any fields that were not
            // read, so unknown or longer sets do not break parsing.
            final int end_of_set = st.position() + caplen;
            switch (capid) {
                case CAPTYPE_GENERAL:
                    st.readInt32LEAt();
                    st.readInt32LEAt();
                    st.readUint16LEAt();
                    st.readUint16LEAt();
                    st.readInt32LEAt();
                    st.readInt32LEAt();
                    // Only this seventh field of the general set is kept; later general sets
                    // replace it, and with none the flags end up as 0.
                    remoteClientCaps = st.readInt32LEAt();
                    st.readInt32LEAt();
                    st.readInt32LEAt();
                    // Version 2 and later general sets carry one more 32-bit field.
                    if (capversion > 1) {
                        st.readInt32LEAt();
                    }
                    break;

                case CAPTYPE_PRINTER:
                case CAPTYPE_PORT:
                case CAPTYPE_DRIVE:
                case CAPTYPE_SMARTCARD:
                    break;

                default:
                    System.out.println("unknown caps type" + capid);
                    break;
            }
            st.seekTo(end_of_set);
        }
        // handleServerAnnounce reads these flags to decide whether the client must wait for the
        // user-logged-on packet.
        this.clientCapabilityFlags = remoteClientCaps;

        /* Send Client Core Capability */
        final boolean beta = session.isBetaTest();

        // 38 bytes of headroom, an 8-byte header, a 40 or 44-byte general set and four 8-byte sets
        // give 118 or 122 bytes.
        final ProtoOutput out = new ProtoOutput(122);
        out.setStart(38);

        out.writeInt16LE(RDPDR_CTYP_CORE);
        out.writeInt16LE(PAKID_CORE_CLIENT_CAPABILITY);
        out.writeInt16LE(5);  /* numCapabilities */
        out.writeInt16LE(0);  /* Padding */

        /* general capability */
        out.writeInt16LE(1);  /* CAPTYPE_GENERAL */
        // The length is 8 header bytes plus 32 bytes of fields, and the beta version's extra
        // 32-bit field makes it 44.
        out.writeInt16LE(beta ? 44 : 40); /* CAPLEN_GENERAL */
        out.writeInt32LE(beta?2:1); /* capability version */
        out.writeInt32LE(this.majorVersion);
        out.writeInt32LE(this.minorVersion);
        out.writeInt16LE(1);
        out.writeInt16LE(beta?0xc:5);
        out.writeInt32LE(0xffff);
        out.writeInt32LE(0);
        // The client tells the server it supports device removal packets, the display name packet
        // and the user-logged-on packet.
        out.writeInt32LE(RDPDR_DEVICE_REMOVE_PDUS | RDPDR_CLIENT_DISPLAY_NAME_PDU | RDPDR_ENABLE_USER_LOGGEDON_PDU);
        out.writeInt32LE(0);
        out.writeInt32LE(0);
        if (beta) {
            out.writeInt32LE(0);
        }

        /* printer capability */
        out.writeInt16LE(2);
        out.writeInt16LE(8);
        out.writeInt32LE(1);

        /* port */
        out.writeInt16LE(3);
        out.writeInt16LE(8);
        out.writeInt32LE(1);

        /* drive */
        out.writeInt16LE(4);
        out.writeInt16LE(8);
        out.writeInt32LE(1);

        /* smartcard capability */
        out.writeInt16LE(5);
        out.writeInt16LE(8);
        out.writeInt32LE(1);

        out.markLimit();
        this.writeBytes(out.getBuffer(),out.getStart(), out.size());
    }

    private void
    handleDeviceReply(ByteReader st) {
        /* server reply to an announced device */
        final int deviceid   = st.readInt32LEAt();
        final int reply_code = st.readInt32LEAt();

        final ChannelEndpoint dev;
        synchronized (deviceIdTable) {
            dev = (ChannelEndpoint) this.deviceIdTable.getOrDefault(deviceid, null);
        }
        // Replies for unknown ids are dropped when invalid devices are ignored, and raise an Error
        // otherwise.
        if (dev == null) {
            if (!ignoreInvalidDevices) {
                throw new Error("invalid device id 0x" + Integer.toHexString(deviceid));
            }
            return;
        }
        // Only reply code 0 changes anything; any other code leaves the device in its announced
        // state.
        if (reply_code == 0) {
            // A device already in state 2 is closed first, so a repeated success reply restarts it
            // before it is polled again.
            if (dev.getState() == 2) {
                dev.close();
            }
            dev.setState(2);
            dev.poll();
        }
    }

    private void
    handlePrinterCache(ByteReader st) {
        final int printerCacheOp = st.readInt32LEAt();
        switch (printerCacheOp) {
            case CUSTOMPAKOP_PRN_CACHE_REQ:
            case CUSTOMPAKOP_PRN_CACHE_REPLY:
                final int printerModelLen = st.readInt32LEAt();
                final int printerOptionsLen = st.readInt32LEAt();
                // The length is in bytes and includes the terminator: 14 bytes give (14 >> 1) - 1
                // = 6 characters, and the 2-byte NUL is skipped after them.
                final String printerName =
                        st.readUtf16((printerModelLen >> 1) - 1);
                st.skip(2);

                RdpSettings2 session = this.session;
                BaseRegistry reg    = null;
                try {
                    // Opened with false here, where readPrinterSettings passes true; the path and
                    // value name match that method, so the blob written here is what a later
                    // createChannel reads.
                    reg = session.openTransport(false);
                    final String path =
                        "Software/Microsoft/Terminal Server Client/Default/AddIns/RDPDR/" + printerName.replace('/', '!');

                    // The options blob is stored as the raw bytes the server sent.
                    final byte[] data = new byte[printerOptionsLen];
                    st.readBytes(data, 0, printerOptionsLen);
                    reg.setBytesAt(reg.getRootKey(2),
                                            path, "AutoPrinterCacheData", data, 0, printerOptionsLen);
                    reg.flush();
                }
                catch (RegistryAccessException accex) {
                    // ignorable
                }
                catch (Exception ex) {
                    session.reportErrorWithCause("failed to write printer settings", ex);
                }
                finally {
                    if (reg != null) {
                        try {
                            reg.close();
                        }
                        catch (IOException ex) {
                            // ignorable
                        }
                    }
                }

                break;

            case CUSTOMPAKOP_PRN_CACHE_UPDATE_DATA:
                // This event and UPDATE_DATAEX only read past their strings, so the reader is left
                // after the packet; nothing is stored.
                st.readUtf16((st.readInt32LEAt() >> 1) - 1);
                st.skip(2);
                break;

            case CUSTOMPAKOP_PRN_CACHE_UPDATE_DATAEX:
                final int printerModelLen1 = st.readInt32LEAt();
                final int printerOptionsLen1 = st.readInt32LEAt();

                st.readUtf16((printerModelLen1 >> 1) - 1);
                st.skip(2);
                st.readUtf16((printerOptionsLen1 >> 1) - 1);
                st.skip(2);
                break;

            default:
                // An unknown cache event escapes processBuffer as an exception.
                throw new IllegalArgumentException("unknown server printer cache event " + printerCacheOp);
        }
    }

    public void
    write(int deviceId, byte[] b, int off, int len, boolean residual) {
        final int hdrlen = 8;
        final byte[] pkt;
        // The 8-byte completion header goes just before the data when the caller's buffer has room
        // there; otherwise the data is copied.
        int pos = off - hdrlen;
        // With residual set, or an offset below 8, the data is copied into a new buffer after 38
        // free bytes and the 8 header bytes, so the header lands at offset 38.
        if (residual || pos < 0) {
            /* copy the data into a new buffer with room for the headers */
            pos = 38;
            pkt = new byte[38 + hdrlen + len];
            System.arraycopy(b, off, pkt, 38 + hdrlen, len);
        }
        else {
            // Writing in place overwrites the caller's 8 bytes before off; for example, off = 46
            // puts the header at 38 through 45.
            pkt = b;
        }

        /* device I/O completion header */
        ProtoOutput.writeLE16(pkt, pos, RDPDR_CTYP_CORE); pos += 2;
        ProtoOutput.writeLE16(pkt, pos, PAKID_CORE_DEVICE_IOCOMPLETION); pos += 2;
        ProtoOutput.writeLE32(pkt, pos, deviceId); pos += 4;
        // pos has moved past the header, so pos - hdrlen is where the header starts.
        this.writeBytes(pkt, pos - hdrlen, hdrlen + len);
    }

    public void
    dispatch(int deviceId, ProtoOutput packet, Codec c, int len0) {
        // The fields are prepended in reverse, so they end up as component type, packet id and
        // device id, 8 bytes in all.
        packet.prependInt32BE(deviceId);
        packet.prependInt16BE(PAKID_CORE_DEVICE_IOCOMPLETION);
        packet.prependInt16BE(RDPDR_CTYP_CORE);

        /* prepend the device I/O completion header */
        packet.markStart();
        // The 8 header bytes are added to the caller's payload length.
        this.writeBuffer(c, len0 + 8, 0, null);
    }

    /* RDPDR_CTYP_CORE, Client capability flags */
    private static final int RDPDR_DEVICE_REMOVE_PDUS           = 0x00000001;
    /**
     * These flags are sent by handleClientCaps and read back from the server in the same field.
     */
    private static final int RDPDR_CLIENT_DISPLAY_NAME_PDU      = 0x00000002;
    private static final int RDPDR_ENABLE_USER_LOGGEDON_PDU     = 0x00000004;

    /* printer cache events */
    private static final int CUSTOMPAKOP_PRN_CACHE_REQ             = 0x0001;
    private static final int CUSTOMPAKOP_PRN_CACHE_REPLY           = 0x0002;
    private static final int CUSTOMPAKOP_PRN_CACHE_UPDATE_DATA     = 0x0003;
    private static final int CUSTOMPAKOP_PRN_CACHE_UPDATE_DATAEX   = 0x0004;

    /* component types */

    static final int RDPDR_CTYP_CORE                        = 0x4472;
    static final int RDPDR_CTYP_PRN                         = 0x5052;

    /* PAKID_CORE RDPDR Packet types */

    private static final int PAKID_CORE_SERVER_ANNOUNCE             = 0x496E;
    private static final int PAKID_CORE_CLIENTID_CONFIRM            = 0x4343;
    private static final int PAKID_CORE_CLIENT_NAME                 = 0x434E;
    private static final int PAKID_CORE_DEVICE_REPLY                = 0x6472;
    private static final int PAKID_CORE_DEVICE_IOREQUEST            = 0x4952;
    private static final int PAKID_CORE_DEVICE_IOCOMPLETION         = 0x4943;
    private static final int PAKID_CORE_SERVER_CAPABILITY           = 0x5350;
    private static final int PAKID_CORE_CLIENT_CAPABILITY           = 0x4350;
    private static final int PAKID_CORE_USER_LOGGEDON               = 0x554C;

    /* PAKID_PRN */
    private static final int PAKID_PRN_CACHE_DATA                   = 0x5043;

    /* Device Types */
    static final int CHANNEL_FLAG_DRIVE            = 8;
    /**
     * These device types are written ahead of each entry in the device list, and release also uses
     * them to find which map holds the device's name.
     */
    static final int CHANNEL_FLAG_PRINTER          = 4;
    static final int CHANNEL_FLAG_SMARTCARD        = 32;
    static final int CHANNEL_FLAG_COM              = 1;
    static final int CHANNEL_FLAG_LPT              = 2;

    /* Capability type */
    private static final int CAPTYPE_GENERAL        = 1;
    /**
     * The four capability types after the general one are accepted without reading their contents.
     */
    private static final int CAPTYPE_PRINTER        = 2;
    private static final int CAPTYPE_PORT           = 3;
    private static final int CAPTYPE_DRIVE          = 4;
    private static final int CAPTYPE_SMARTCARD      = 5;
}
