/*
 * Implements the client end of an audio control protocol carried on four sub-channels, 80 to 83,
 * which dispatch separates. The main control and mixer channels are handled here, while playback
 * and recording data go to two handler objects that share this instance through their callbacks
 * field. Main and mixer commands may arrive in fragments. Each channel collects them in its own
 * buffer until a piece with a false end flag arrives, and then the whole command is parsed with
 * CommandHeader and answered. Replies get a variable-length header from encodePacket, placed
 * directly in front of the payload when the buffer leaves room, and are written to the channel
 * object. The main channel also keeps a clock offset, set by the sync commands, that stamps
 * outgoing headers and answers time queries; create returns null when neither device selects this
 * channel.
 */
package hob.rdpsound;

import app.audio.AudioFormat;
import app.audio.AudioManager;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.ProtoOutput;
import java.util.Random;

/**
 * HOB audio channel.
 * <p>
 * Provides a {@link #dispatch} method to process an incoming packet from the server. The corresponding reply is generated & sent immediately from
 * this method, by calling {@link #sendPacket}.
 */
class AudioChannel {

    /**
     * Stores the settings in fields after normalising them. A negative rate or minimum becomes 0,
     * and a negative rate maximum becomes Integer.MAX_VALUE. A negative quality maximum is taken
     * from element 1 of the range RdpSettings2 reports for the quality name. A quality maximum
     * below its minimum is raised to the minimum, so min 5 and max 3 are stored as 5 and 5.
     */
    AudioChannel(HobChannel channel, String deviceOut, String deviceIn,
            int rateOut, int rateOutMin, int rateOutMax,
            int rateIn, int rateInMin, int rateInMax,
            String qualityOut, int qualityOutMin, int qualityOutMax,
            String qualityIn, int qualityInMin, int qualityInMax,
            boolean debug) {

        this.channel = channel;
        this.playback = new AudioOutputHandler();
        this.recording = new AudioInputHandler();
        // Both handlers get a reference back to this channel before any packet can be dispatched
        // to them.
        this.playback.callbacks = this;
        this.recording.callbacks = this;

        audio = AudioManager.getInstance();

        // Through parseRate, the device strings decide whether playback and recording are reported
        // as available in the client properties; 0x8000 marks a device this channel does not
        // drive.
        outputRate = parseRate(deviceOut);
        inputRate = parseRate(deviceIn);
        mainEnabled = true;
        
        if (rateOut < 0) rateOut = 0;
        if (rateIn < 0) rateIn = 0;
        if (rateOutMin < 0) rateOutMin = 0;
        if (rateInMin < 0) rateInMin = 0;
        if (rateOutMax < 0) rateOutMax = Integer.MAX_VALUE;
        if (rateInMax < 0) rateInMax = Integer.MAX_VALUE;
        
        if (qualityOutMin < 0) qualityOutMin = 0;
        if (qualityInMin < 0) qualityInMin = 0;
        if (qualityOutMax < 0) qualityOutMax = RdpSettings2.getAudioQualityRange(qualityOut)[1];
        if (qualityInMax < 0) qualityInMax = RdpSettings2.getAudioQualityRange(qualityIn)[1];

        if (qualityOutMax < qualityOutMin) qualityOutMax = qualityOutMin;
        if (qualityInMax < qualityInMin) qualityInMax = qualityInMin;

        this.rateOut = rateOut;
        this.rateOutMin = rateOutMin;
        this.rateOutMax = rateOutMax;
        this.qualityOutMin = qualityOutMin;
        this.qualityOutMax = qualityOutMax;
        this.rateIn = rateIn;
        this.rateInMin = rateInMin;
        this.rateInMax = rateInMax;
        this.qualityInMin = qualityInMin;
        this.qualityInMax = qualityInMax;

        this.debug = debug;
    }

    
    /**
     * For a name with the prefix tested here, returns the integer after the first colon, or -1
     * when there is no colon or the text after it is not a number; the prefix followed by ':22050'
     * gives 22050. Any other name gives 0x8000, the value the WAVEOUT and WAVEIN property answers
     * test for.
     */
    private static int parseRate(String device) {
        if (device.startsWith("hobaudio")) {
            int rate = -1;
            int colon = device.indexOf(":");
            if (colon != -1) rate = CoreUtils.parseIntOrDefault(device.substring(colon + 1), -1);
            return rate;
        }
        return 0x8000; // Device not handled by HOB audio
    }
    
    
    /**
     * Builds the channel from the connection settings, or returns null when neither AUDIODEVOUT
     * nor AUDIODEVIN starts with the prefix parseRate tests; with both keys unset, the defaults
     * 'rdpsound' and 'no' give null. Device names are lowercased first, so the prefix test ignores
     * case. Missing min/max values default to -1, which the constructor turns into 0 or an upper
     * limit.
     */
    static AudioChannel create(RdpSettings2 settings, HobChannel channel) {
        
        String deviceOut = settings.getOrDefault("AUDIODEVOUT", "rdpsound").toLowerCase();
        String deviceIn = settings.getOrDefault("AUDIODEVIN", "no").toLowerCase();
        if (!deviceOut.startsWith("hobaudio") && !deviceIn.startsWith("hobaudio")) {
            return null; // Disabled
        }

        int rateOut = settings.getInt("HOBAUDIORATEOUT", 0);
        int rateOutMin = settings.getInt("HOBAUDIORATEOUTMIN", -1);
        int rateOutMax = settings.getInt("HOBAUDIORATEOUTMAX", -1);
        int rateIn = settings.getInt("HOBAUDIORATEIN", 0);
        int rateInMin = settings.getInt("HOBAUDIORATEINMIN", -1);
        int rateInMax = settings.getInt("HOBAUDIORATEINMAX", -1);

        String qualityOut = settings.get("AUDIOQUALITYOUT");
        String qualityIn = settings.get("AUDIOQUALITYIN");
        int qualityOutMin = settings.getInt("AUDIOQUALITYOUTMIN", -1);
        int qualityOutMax = settings.getInt("AUDIOQUALITYOUTMAX", -1);
        int qualityInMin = settings.getInt("AUDIOQUALITYINMIN", -1);
        int qualityInMax = settings.getInt("AUDIOQUALITYINMAX", -1);

        boolean debug = settings.getBoolean("DEBUGHOBAUDIO", false);

        settings.isConnectorReady();
        
        // Report the level of recording support, depending on the recorder API
        switch (AudioManager.getInstance().getRecorderApi()) {
            case 0: case 1:
                settings.setFeature(9, 2);
                break;
            case 2:
                settings.setFeature(9, 3);
                break;
            default:
                settings.setFeature(9, 1);
        }

        return new AudioChannel(channel, deviceOut, deviceIn,
                rateOut, rateOutMin, rateOutMax,
                rateIn, rateInMin, rateInMax,
                qualityOut, qualityOutMin, qualityOutMax,
                qualityIn, qualityInMin, qualityInMax,
                debug
                );
    }


    /**
     * Routes one received piece by sub-channel id: 80 main, 81 playback, 82 recording, 83 mixer;
     * other ids are only logged. The end flag is passed on unchanged. For main and mixer data,
     * true means more fragments follow.
     */
    public void dispatch(int channelId, byte[] src, int offset, int length, boolean end) {

        switch (channelId) {
            case 80 :
                handleMainData(src, offset, length, end);
                break;
            case 81 :
                playback.receive(src, offset, length, end);
                break;
            case 82 :
                recording.receive(src, offset, length, end);
                break;
            case 83 :
                handleMixerData(src, offset, length, end);
                break;
            default:
                System.err.println("HOBChannel: ID=" + channelId + " not implemented");
        }
    }


    /**
     * Collects fragments, then decodes one main-channel command and answers it. A true end flag
     * marks a piece that is not the last. The first such piece is stored whole, header included,
     * and later ones lose their 1-byte fragment header. A false flag either completes the
     * reassembly or carries a whole command by itself. The common reply is sent only when the
     * request has PDUSNDHDR_FF set.
     */
    private void handleMainData(byte[] buf, int offset, int length, boolean end) {

        CommandHeader header = null;
        // While reassembling, the piece is a continuation with no command header of its own, so it
        // is not parsed.
        if (!reassembling) header = new CommandHeader(buf, offset, length);

        if (end) {
            if (!reassembling) {
                // First fragment: analyse header
                if (header.payloadLength > 0) {
                    // If packet size is known, use it to minimize reallocation during following fragments
                    this.reassemblyBuffer = new byte[header.payloadLength + (header.payloadOffset - offset)];
                } else {
                    // With the length unknown, twice this fragment's size is the starting size,
                    // and appendMainData doubles it as needed.
                    this.reassemblyBuffer = new byte[length * 2];
                }
                // In the known-length case the buffer holds the header bytes plus the payload, so
                // the finished command can be reparsed from offset 0; a 9-byte header with
                // payloadLength 1000 gives 1009 bytes.
                this.reassemblyLength = 0;
                reassembling = true;
            } else {
                offset++; length--; // Skip the 1-byte fragment header
            }
            appendMainData(buf, offset, length);
            return;
        }

        // If reassembling, append data and use that buffer. If not, use supplied buffer and header.
        if (reassembling) {
            appendMainData(buf, offset + 1, length - 1); // Append the last fragment payload (after 1-byte header)
            offset = 0;
            length = reassemblyLength;
            buf = reassemblyBuffer;
            // The header is parsed again from the reassembled buffer, because only there is the
            // whole payload present, with payloadOffset relative to that buffer.
            header = new CommandHeader(buf, offset, length);
            // Clearing the state here lets the next piece start a new command.
            reassemblyBuffer = null;
            reassemblyLength = 0;
            reassembling = false;
        }


        byte[] ansBuf = null;
        // Reply payloads start at HEADER_SIZE, leaving room for the largest header so sendPacket
        // can write it in place in front. Reply buffers are sized HEADER_SIZE plus payload, e.g.
        // 23 = 15 + 8.
        int ansOffset = HEADER_SIZE;
        int ansLen = 0;
        // 0 means success, 1 an unknown command and 2 a rejected test-data size.
        int ansError = 0;
        int payloadEnd = header.payloadOffset + header.payloadLength;

        switch (header.cmd) {
            case MAIN_CommError:
                // Fixed layout: sub-channel byte at 0, command byte at 1, 32-bit process id at 2,
                // text byte at 6 and 32-bit device id at 7. Both handlers receive the same report.
                final byte bErrSubCh = buf[header.payloadOffset];
                final byte bErrCmd = buf[header.payloadOffset + 1];
                final int iErrProcId = ByteReader.readInt32LE(buf, header.payloadOffset + 2, payloadEnd);
                final byte bErrText = buf[header.payloadOffset + 6];
                final int iErrDevId = ByteReader.readInt32LE(buf, header.payloadOffset + 7, payloadEnd);

                System.out.println("MAIN_CommError: bErrSubCh=" + bErrSubCh + " bErrCmd=" + bErrCmd + " iErrProcId=" + iErrProcId + " iErrDevId=" + iErrDevId);
                playback.handleError(bErrCmd, iErrProcId, bErrText, iErrDevId);
                recording.handleError(bErrCmd, iErrProcId, bErrText, iErrDevId);

                break;
            case MAIN_TestCodecSupport:
                if (debug) System.out.println("HandleMainData - TestCdcSupport");
                handleQueryDrivers(header, buf);
                // handleQueryDrivers already sent its own answer, so clearing the flag keeps the
                // common reply below from sending a second one.
                header.flags &= ~PDUSNDHDR_FF; // Disable reply
                break;
            case MAIN_SyncTimeSCS: {
                // Starts a sync by choosing the offset so that currentServerTime now returns the
                // low 16 bits of the server's send time. With send time 0x00012345 and local time
                // 1000, timeOffset becomes 1000 - 0x2345 and currentServerTime gives 0x2345. The
                // reply echoes the send time and the local time.
                final int SRV_SEND_AT = ByteReader.readInt32LE(buf, header.payloadOffset, payloadEnd);
                final int sync_time = SRV_SEND_AT & 0xffff;
                serverTime = AudioManager.currentTime();
                this.timeOffset = this.serverTime - sync_time;
                ansBuf = new byte[23];
                ProtoOutput.writeLE32(ansBuf, ansOffset, SRV_SEND_AT);
                ProtoOutput.writeLE32(ansBuf, ansOffset + 4, (int) serverTime);
                ansLen = 8;
                if (debug) {
                    System.out.println("HandleMainData() - SyncTimeSCS: iSrvSendAt=" + Integer.toHexString(SRV_SEND_AT));
                    System.out.println("HandleMainData() - SyncTimeSCS: iSyncTime=" + sync_time);
                    System.out.println("HandleMainData() - SyncTimeSCS: CURRENT=" + Integer.toHexString((int) serverTime));
                    CoreUtils.printHexDumpRange(ansBuf, ansOffset, ansLen);
                    System.out.println();
                }
                // Resetting it lets the next MAIN_QueryServerTime record the wall-clock time after
                // this sync.
                lastSyncMillis = 0;
                break; }
            case MAIN_SyncTimeCSC: {
                // Second sync step: timeShift is set to the difference between the low 16 bits of
                // the server's send time and those of the client's send time. currentClientTime
                // adds it to local time when stamping headers.
                final long CUR_TIME_UL = AudioManager.currentTime();
                final int SRV_SEND_AT = ByteReader.readInt32LE(buf, header.payloadOffset, payloadEnd);
                final int CLI_SEND_TIME_UL = ByteReader.readInt32LE(buf, header.payloadOffset + 4, payloadEnd);
                // Masking widens the 32-bit client time to an unsigned value before it is
                // subtracted from the 64-bit local time.
                final long CLI_SEND_TIME_UL_INT64 = 0x00000000FFFFFFFFL & CLI_SEND_TIME_UL;
                this.timeShift = (SRV_SEND_AT & 0xffff) - (CLI_SEND_TIME_UL & 0xffff);
                final int CLI_RECV_TIME_US = (int) (CUR_TIME_UL - CLI_SEND_TIME_UL_INT64);
                final int CLI_TO_SRV_DELTA = ByteReader.readUint16LE(buf, header.payloadOffset + 8, payloadEnd);
                if (debug) {
                    System.out.println("HandleMainData() - SyncTimeCSC: Client Send Time=0x" + Integer.toHexString((int) CLI_SEND_TIME_UL_INT64));
                    System.out.println("HandleMainData() - SyncTimeCSC: Received here at=0x" + Integer.toHexString((int) CUR_TIME_UL));
                    System.out.println("HandleMainData() - SyncTimeCSC: CurSrvTime=0x" + Integer.toHexString(currentServerTime()));
                    System.out.println("HandleMainData() - SyncTimeCSC: SrvSendAt=0x" + Integer.toHexString(SRV_SEND_AT));
                    System.out.println("HandleMainData() - SyncTimeCSC: CliToSrvDelta=" + CLI_TO_SRV_DELTA);
                }
                // Adding half the reported client-to-server delta to the offset lowers
                // currentServerTime by that half; a delta of 10 moves it back by 5.
                this.timeOffset += (long) (CLI_TO_SRV_DELTA >> 1);
                if (debug) {
                    System.out.println("HandleMainData() - SyncTimeCSC: after change CurSrvTime=0x" + Integer.toHexString(currentServerTime()));
                }
                break; }
            case MAIN_GetClientProperties:
                if (debug) System.out.println("HandleMainData - GetClientProperties");
                handleGetProperties(header, buf);
                // handleGetProperties sends the answer itself, so the common reply is suppressed.
                header.flags &= ~PDUSNDHDR_FF; // Disable reply
                break;
            case MAIN_QueryServerTime: {
                // The reply carries the echoed send time plus the low 16 bits of the current
                // server time, the same value currentServerTime computes.
                final int SRV_SEND_AT = ByteReader.readInt32LE(buf, header.payloadOffset, payloadEnd);
                ansBuf = new byte[21];
                ProtoOutput.writeLE32(ansBuf, ansOffset, SRV_SEND_AT);
                ProtoOutput.writeLE16(ansBuf, ansOffset + 4, (int) (AudioManager.currentTime() - timeOffset) & 0xffff);
                // Only the first query after a MAIN_SyncTimeSCS sets this, since that command
                // resets it to 0.
                if (lastSyncMillis == 0) {
                    lastSyncMillis = System.currentTimeMillis();
                }
                ansLen = 6;
                break; }
            case MAIN_AdjustServerTime: {
                // Subtracting a quarter of the drift from the offset moves currentServerTime
                // forward by that amount; a drift of 40 advances it by 10.
                final int drift = ByteReader.readInt32LE(buf, header.payloadOffset, payloadEnd);
                ByteReader.readInt32LE(buf, header.payloadOffset + 4, payloadEnd);
                this.timeOffset -= (long) (drift >> 2);
                break; }
            case MAIN_EchoFixed:
                ansBuf = new byte[23];
                // Echoes exactly the first 8 payload bytes, behind 15 bytes of header room.
                System.arraycopy(buf, header.payloadOffset, ansBuf, ansOffset, 8);
                ansLen = 8;
                break;
            case MAIN_Echo:
                // Echoes the whole payload, however long, behind HEADER_SIZE bytes of header room.
                ansBuf = new byte[HEADER_SIZE + header.payloadLength];
                System.arraycopy(buf, header.payloadOffset, ansBuf, ansOffset, header.payloadLength);
                ansLen = header.payloadLength;
                break;
            case MAIN_MeasureThroughput: {
                // Counts the bytes received between the first and the last marker, and replies the count and the elapsed time
                final byte marker = buf[header.payloadOffset];
                // FIRST starts a measurement, and its own bytes are not counted. FIRST and MIDDLE
                // store no answer, so if they ask for a reply, only a header is sent.
                if (marker == RDPSNDCTL_FIRST) {
                    startMillis = AudioManager.currentTime();
                    bytesSent = 0;
                    break;
                }
                // Each MIDDLE packet adds its payload length and moves the end time, so the span
                // runs from FIRST to the latest MIDDLE.
                if (marker == RDPSNDCTL_MIDDLE) {
                    endMillis = AudioManager.currentTime();
                    bytesSent += header.payloadLength;
                    break;
                }
                // Elapsed is the absolute difference between the stored times. If no MIDDLE came
                // since FIRST, endMillis still holds its earlier value. The reply carries the byte
                // count and the elapsed time, 32 bits each.
                if (marker == RDPSNDCTL_LAST) {
                    long elapsed = endMillis - startMillis;
                    if (elapsed < 0) elapsed = startMillis - endMillis;
                    if (elapsed <= 0) elapsed = 0;
                    ansBuf = new byte[23];
                    ProtoOutput.writeLE32(ansBuf, ansOffset, bytesSent);
                    ProtoOutput.writeLE32(ansBuf, ansOffset + 4, (int) elapsed);
                    ansLen = 8;
                    startMillis = -1;
                    bytesSent = 0;
                }
                break; }
            case MAIN_SendTestData: {
                // Sends a start marker, then the requested count of packets filled with random data
                int packetSize = ByteReader.readInt32LE(buf, header.payloadOffset, payloadEnd);
                int packetCount = ByteReader.readInt32LE(buf, header.payloadOffset + 4, payloadEnd);
                if (packetSize < 1 || packetSize > 0xFFFFFF) { // Room for the marker, and a length that fits in 3 bytes
                    ansError = 2;
                    break;
                }
                // The random fill covers whole 4-byte words only. With packetSize 10, payload
                // bytes 0 to 7 are filled and the last 2 keep their earlier contents, zero at
                // first.
                int last_pkt_offset = ansOffset + (packetSize - packetSize % 4);
                AudioManager.currentTime();
                Random random = new Random();

                // One buffer is reused for every packet, and sendPacket writes each header into
                // the HEADER_SIZE bytes in front of the payload.
                byte[] pbuf = new byte[HEADER_SIZE + packetSize];
                pbuf[ansOffset] = RDPSNDCTL_FIRST;

                // The FIRST marker goes out as a 1-byte payload before the data packets.
                sendPacket(header, pbuf, ansOffset, 1, ansError);

                for (int packet = 0; packet < packetCount; packet++) {
                    for (int pos = ansOffset; pos < last_pkt_offset; pos += 4) {
                        ProtoOutput.writeLE32(pbuf, pos, random.nextInt());
                    }
                    // The marker overwrites the first random byte. With packetCount 3 the markers
                    // are MIDDLE, MIDDLE, LAST; with a count of 0 or less, only the FIRST packet
                    // is sent.
                    if (packet + 1 < packetCount) {
                        pbuf[ansOffset] = RDPSNDCTL_MIDDLE;
                    } else {
                        pbuf[ansOffset] = RDPSNDCTL_LAST;
                    }
                    sendPacket(header, pbuf, ansOffset, packetSize, ansError);
                }
                AudioManager.currentTime();
                // Returning here skips the common reply, since every packet has already been sent.
                return; }

            default:
                // Return "not implemented"
                ansError = 1;
        }

        // The reply reuses the request's header fields, so it carries the same command, process id
        // and device id. With ansBuf still null and ansLen 0, sendPacket builds a header-only
        // packet.
        if ((header.flags & PDUSNDHDR_FF) != 0) {
            if (debug) System.out.println("JHLTCAudioMain Sending reply for cmd=0x" + Integer.toHexString(header.command) + " iExtraLen=" + ansLen);
            sendPacket(header, ansBuf, ansOffset, ansLen, ansError);
        }
    }

    /**
     * Appends a fragment, doubling the buffer until its free space fits it. A 200-byte buffer with
     * 150 used and a 120-byte fragment grows once, to 400. The first fragment in handleMainData
     * must already have created reassemblyBuffer.
     */
    private void appendMainData(byte[] srcBuf, int offset, int length) {
        while (length > reassemblyBuffer.length - reassemblyLength) { // Grow if needed to fit new fragment
            byte[] dstBuf = reassemblyBuffer;
            reassemblyBuffer = new byte[dstBuf.length << 1];
            System.arraycopy(dstBuf, 0, reassemblyBuffer, 0, reassemblyLength);
        }
        System.arraycopy(srcBuf, offset, reassemblyBuffer, reassemblyLength, length);
        reassemblyLength += length;
    }


    /**
     * Local time minus the sync offset, cut to 16 bits, so it wraps every 65536 units of
     * AudioManager.currentTime.
     */
    protected int currentServerTime() {
        return (int) ((AudioManager.currentTime() - timeOffset) & 0xFFFF);
    }


    /**
     * Local time plus the shift from MAIN_SyncTimeCSC, cut to 16 bits; encodePacket stamps it into
     * headers that carry the time flag. Before any sync, timeShift is 0 and this is the local
     * time.
     */
    protected int currentClientTime() {
        return (int) ((AudioManager.currentTime() + timeShift) & 0xFFFF);
    }


    /**
     * Answers each property record in place and sends the whole request payload back. A record is
     * a type byte, a 16-bit length and that many bytes. The loop moves by the length, so an
     * unsupported type is skipped but echoed unchanged. Each answer begins with PROPERTY_HEADER
     * and an enabled byte.
     */
    private void handleGetProperties(CommandHeader header, byte[] buf) {
        // The properties are answered in place, in the received buffer
        final int end = header.payloadOffset + header.payloadLength;
        int length;
        for (int pos = header.payloadOffset; pos < end; pos += length) {
            // pos moves past the type and length bytes here, and the loop update then adds the
            // record length, which lands on the next record.
            byte pflType = buf[pos++];
            length = ByteReader.readUint16LE(buf, pos, end);
            pos += 2;
            int pldEnd = pos + length;
            int out = pos; // Write position inside the property
            switch (pflType) {
                // Writes 28 bytes: the header word, the enabled byte, a reserved byte, then the
                // six 32-bit playback and recording rate limits as normalised by the constructor.
                case PROPERTY_MAIN:
                    if (debug) System.out.println("GetClientProperties PROPERTY_MAIN");
                    ProtoOutput.writeLE16(buf, out, PROPERTY_HEADER); out += 2;
                    buf[out] = mainEnabled ? RDPSNDCTL_TRUE : RDPSNDCTL_FALSE; out++;
                    buf[out] = 0; // Reserved

                    out++;
                    ProtoOutput.writeLE32(buf, out, rateOut); out += 4;
                    ProtoOutput.writeLE32(buf, out, rateOutMin); out += 4;
                    ProtoOutput.writeLE32(buf, out, rateOutMax); out += 4;
                    ProtoOutput.writeLE32(buf, out, rateIn); out += 4;
                    ProtoOutput.writeLE32(buf, out, rateInMin); out += 4;
                    ProtoOutput.writeLE32(buf, out, rateInMax);
                    break;

                case PROPERTY_WAVEOUT:
                    if (debug) System.out.println("GetClientProperties PROPERTY_WAVEOUT");
                    ProtoOutput.writeLE16(buf, out, PROPERTY_HEADER); out += 2;
                    // Playback is reported off when parseRate does not handle the output device or
                    // the audio manager cannot play. The player API number follows as one byte,
                    // then the two 32-bit quality limits.
                    if (outputRate == 0x8000 || !audio.supportsPlayback()) {
                        buf[out] = RDPSNDCTL_FALSE; out++;
                    } else {
                        buf[out] = RDPSNDCTL_TRUE; out++;
                    }
                    buf[out] = (byte) audio.getPlayerApi(); out++;
                    ProtoOutput.writeLE32(buf, out, qualityOutMin); out += 4;
                    ProtoOutput.writeLE32(buf, out, qualityOutMax);
                    break;

                case PROPERTY_WAVEIN:
                    if (debug) System.out.println("GetClientProperties PROPERTY_WAVEIN");
                    ProtoOutput.writeLE16(buf, out, PROPERTY_HEADER); out += 2;
                    // Same rule for recording, using the input device, the recorder API and the
                    // input quality limits.
                    if (inputRate == 0x8000 || !audio.supportsRecording()) {
                        buf[out] = RDPSNDCTL_FALSE; out++;
                    } else {
                        buf[out] = RDPSNDCTL_TRUE; out++;
                    }
                    buf[out] = (byte) audio.getRecorderApi(); out++;
                    ProtoOutput.writeLE32(buf, out, qualityInMin); out += 4;
                    ProtoOutput.writeLE32(buf, out, qualityInMax);
                    break;

                // After a 16-bit count, the mixer record lists 5-byte lines, each a type byte and
                // 32-bit flags. Each line's flags are rewritten to the bits the client accepts. A
                // line that would run past the record ends the loop.
                case PROPERTY_MIXER:
                    if (debug) System.out.println("GetClientProperties PROPERTY_MIXER");
                    // Remembers the last master or recording line, so that balance, keyboard and
                    // program lines after it keep their flags.
                    int prevMxrLineType = -1;
                    ProtoOutput.writeLE16(buf, out, PROPERTY_HEADER); out += 2;
                    buf[out] = RDPSNDCTL_TRUE; out++;
                    buf[out] = RDPSNDCTL_RESERVED1; out++;
                    int numLines = ByteReader.readUint16LE(buf, out, pldEnd); out += 2;
                    for (int i = 0; i < numLines; i++, out += 5) {
                        if (out + 5 > pldEnd) break; // Buffer overflow
                        if (debug) System.out.println("GetClientProperties MxrLINETYPE=" +(buf[out] & 255));
                        switch (buf[out]) {
                            case MXR_MASTER:
                                prevMxrLineType = MXR_MASTER;
                                int flag = ByteReader.readInt32LE(buf, out + 1, pldEnd);
                                // Only the source and balance bits survive, so flags 0x7 become
                                // 0x3.
                                ProtoOutput.writeLE32(buf, out + 1, 0 | (flag & MXR_LINEF_SOURCE) | (flag & MXR_BALANCE_CONTROL)); break;
                            case MXR_BALANCE:
                                // A balance line keeps its bits only when a master line came
                                // before it; otherwise it is answered MXR_MONO. Balance lines do
                                // not reset the previous type, so several may follow one master.
                                if (prevMxrLineType == MXR_MASTER) {
                                    flag = ByteReader.readInt32LE(buf, out + 1, pldEnd);
                                    ProtoOutput.writeLE32(buf, out + 1, 0 | (flag & MXR_LINEF_SOURCE) | (flag & MXR_BALANCE_CONTROL));
                                } else {
                                    ProtoOutput.writeLE32(buf, out + 1, MXR_MONO);
                                }
                                break;
                            case MXR_REC:
                                prevMxrLineType = MXR_REC;
                                flag = ByteReader.readInt32LE(buf, out + 1, pldEnd);
                                // Recording lines also keep the loudness bit, so flags 0xF become
                                // 0x7.
                                ProtoOutput.writeLE32(buf, out + 1, 0 | (flag & MXR_LINEF_SOURCE) | (flag & MXR_BALANCE_CONTROL) | (flag & MXR_LINEF_LOUDNESS));
                                break;
                            case MXR_KEYBOARD: case MXR_PROGRAM:
                                if (prevMxrLineType == MXR_REC) {
                                    flag = ByteReader.readInt32LE(buf, out + 1, pldEnd);
                                    ProtoOutput.writeLE32(buf, out + 1, 0 | (flag & MXR_LINEF_SOURCE) | (flag & MXR_BALANCE_CONTROL));
                                } else {
                                    ProtoOutput.writeLE32(buf, out + 1, MXR_MONO);
                                }
                                break;
                            default:
                                // An unlisted line type below 20 breaks the chain, while types of
                                // 20 or above leave prevMxrLineType as is. MASTER, then type 50,
                                // then BALANCE still keeps the balance flags. Every unlisted line
                                // is answered MXR_MONO.
                                if ((buf[out] & 255) < 20) { // Forget the previous line type
                                    prevMxrLineType = -1;
                                }
                                ProtoOutput.writeLE32(buf, out + 1, MXR_MONO);
                        }
                    }
                    break;

                default:
                    System.err.println("GetClientProperties unsupported PROPERTY"); // Error and skip
            }
        }
        // The answer reuses the request buffer and payload position, so when the header fits in
        // front of the payload it is written there.
        sendPacket(header, buf, header.payloadOffset, header.payloadLength, RDPSNDCTL_OK);
    }


    // Writes the command header into 'buf', at 'offset' and returns the written count of bytes, or -1 if 'payloadLength' does not fit in 3 bytes.
    // A non-zero 'errorStatus' is written as a 16-bit field; 'payloadLength' is written in 0 to 3 bytes, whose count is kept in the top 2 bits of the flags.
    protected int writePacket(CommandHeader header, byte[] buf, int offset, int errorStatus, int payloadLength) {
        return encodePacket(header.cmd, header.flags, header.procId, header.reserved, header.deviceId, buf, offset, errorStatus, payloadLength);
    }


    /**
     * Header layout: command byte, flags byte, 32-bit process id and reserved byte. Optional
     * fields follow: 16-bit client time (TM), 16-bit error (ERR), 1-byte device id (DEVID), and 0
     * to 3 little-endian length bytes. The largest case is 1+1+4+1+2+2+1+3 = 15 bytes, equal to
     * HEADER_SIZE. Of the given flags, only the time bit is copied.
     */
    protected int encodePacket(byte command, byte flags, int procId, byte reserved, int deviceId,
                byte[] buf, int offset, int errorStatus, int payloadLength) {

        byte[] lengthBytes;
        int byteStart = offset;

        buf[offset++] = command;
        int fPos = offset;
        buf[offset] = 0x00;

        if ((flags & PDUSNDHDR_TM) != 0) {
            buf[offset] |= PDUSNDHDR_TMBIT;
        }
        // Only a positive status adds the error field; 0 and negative values add none.
        if (errorStatus > 0) {
            buf[offset] |= PDUSNDHDR_ERR;
        }
        // -1 means no device; any other id is sent as its low byte only.
        if (deviceId != -1) {
            buf[offset] |= PDUSNDHDR_DEVID;
        }
        // Length sizes: 0 needs no bytes, 200 one byte, 300 two bytes (0x2C, 0x01) and 70000
        // three. Anything above 0xFFFFFF returns -1 before the header is complete.
        if (payloadLength == 0) {
            lengthBytes = new byte[0];
        } else if (payloadLength <= 0xFF) {
            lengthBytes = new byte[1];
            lengthBytes[0] = (byte) payloadLength;
        } else if (payloadLength <= 0xFFFF) {
            lengthBytes = new byte[2];
            lengthBytes[0] = (byte) payloadLength;
            lengthBytes[1] = (byte) (payloadLength >> 8);
        } else if (payloadLength <= 0xFFFFFF) {
            lengthBytes = new byte[3];
            lengthBytes[0] = (byte) payloadLength;
            lengthBytes[1] = (byte) (payloadLength >> 8);
            lengthBytes[2] = (byte) (payloadLength >> 16);
        } else {
            return -1;
        }
        int opNumFlag = offset++;
        // The count of length bytes goes into the top two bits of the flags: 1 gives 0x40, 2 gives
        // 0x80, 3 gives 0xC0. Length 300 with the time flag, no error and no device gives flags
        // 0x82 and an 11-byte header.
        buf[opNumFlag] |= lengthBytes.length << 6 & 0xFFFFFFC0;

        ProtoOutput.writeLE32(buf, offset, procId); offset += 4;
        buf[offset++] = reserved;
        // The optional fields follow in the fixed order time, error, device id, length, each
        // present only when its bit is set in the flags byte just written.
        if ((buf[fPos] & PDUSNDHDR_TMBIT) != 0) {
            ProtoOutput.writeLE16(buf, offset, currentClientTime()); offset += 2;
        }
        if ((buf[fPos] & PDUSNDHDR_ERR) != 0) {
            ProtoOutput.writeLE16(buf, offset, errorStatus); offset += 2;
        }
        if ((buf[fPos] & PDUSNDHDR_DEVID) != 0) {
            buf[offset] = (byte) deviceId; offset++;
        }
        if (lengthBytes.length > 0) {
            System.arraycopy(lengthBytes, 0, buf, offset, lengthBytes.length);
            offset += lengthBytes.length;
        }
        int encodedSize = offset - byteStart;
        return encodedSize;
    }


    /**
     * Encodes the header into a scratch array, then sends header and payload as one contiguous
     * run. When at least headerSize bytes come before offset in buf, the header is copied there,
     * overwriting those bytes, and buf itself is sent. Otherwise a new array holds both. A null
     * buf requires packetLength 0. The channel id passed on is header.command.
     */
    protected void sendPacket(CommandHeader header, byte[] buf, int offset, int packetLength, int errorStatus) {
        byte[] headerBuf = new byte[HEADER_SIZE];
        int headerSize = writePacket(header, headerBuf, 0, errorStatus, packetLength);

        int dstOffset;
        byte[] packet;
        // With a 23-byte reply buffer, the payload at 15 and an 11-byte header, 19 bytes are sent
        // from offset 4.
        if (headerSize <= offset && buf != null) { // There is room for the header at buffer front
            dstOffset = offset - headerSize;
            System.arraycopy(headerBuf, 0, buf, dstOffset, headerSize);
            packet = buf;
        } else {
            packet = new byte[headerSize + packetLength];
            dstOffset = 0;
            System.arraycopy(headerBuf, 0, packet, dstOffset, headerSize);
            if (packetLength > 0) {
                System.arraycopy(buf, offset, packet, headerSize, packetLength);
            }
        }
        sendToChannel(header.command, packet, dstOffset, headerSize + packetLength);
    }


    /**
     * Sends on the given channel id with error status 0. When the payload starts at HEADER_SIZE or
     * later, the header is encoded at the start of buf and then copied to end exactly where the
     * payload begins, overwriting bytes before payloadOffset. An 11-byte header with the payload
     * at 15 is sent from offset 4. System.arraycopy handles the overlap when the gap is smaller
     * than the header.
     */
    protected void sendWithPayload(byte channelId, byte command, byte flags, int procId, byte reserved, int deviceId, byte[] buf, int payloadOffset, int payloadLength) {
        if (payloadOffset < HEADER_SIZE || buf == null) { // The payload can not be moved to make room for header - use new buffer and copy contents
            byte[] headerBuf = new byte[HEADER_SIZE + payloadLength];
            int headerSize = encodePacket(command, flags, procId, reserved, deviceId, headerBuf, 0, 0, payloadLength);
            if (payloadLength > 0) {
                System.arraycopy(buf, payloadOffset, headerBuf, headerSize, payloadLength);
            }
            sendToChannel(channelId, headerBuf, 0, headerSize + payloadLength);
        } else { // Header can be safely prepended
            int headerSize = encodePacket(command, flags, procId, reserved, deviceId, buf, 0, 0, payloadLength);
            int offset = payloadOffset - headerSize;
            if (offset > 0) {
                System.arraycopy(buf, 0, buf, offset, headerSize);
            }
            sendToChannel(channelId, buf, offset, headerSize + payloadLength);
        }
    }


    private void sendToChannel(byte channelId, byte[] buf, int offset, int length) {
        this.channel.write(channelId, buf, offset, length, false);
    }


    /**
     * Parses the server's list of drivers and formats, keeps those the audio manager can play or
     * record, and sends the list back. Request: 2 ignored bytes, a 16-bit size followed by that
     * many skipped bytes, then a 16-bit driver count. Each driver has a 16-bit size, a block
     * starting with its tag and a 16-bit format count. Each format has a 16-bit size, data
     * starting with its tag, and 2 padding bytes.
     */
    private boolean handleQueryDrivers(CommandHeader header, byte[] buf) {
        int iCount = 0;
        int iSupported = 0;
        final int end = header.payloadOffset + header.payloadLength;

        int nPlayFormat = 0, nRecFormat = 0, nAskFormat = 0, nDriversSupported = 0;
        byte[] ansBuf = new byte[HEADER_SIZE + header.payloadLength];
        int pos = header.payloadOffset + 2; // The first 2 bytes are not used
        int iDrivers1_SizeEndianess = ByteReader.readUint16LE(buf, pos, end); pos += 2;
        pos += iDrivers1_SizeEndianess;
        int iDrivers = ByteReader.readUint16LE(buf, pos, end); pos += 2;

        // Fill the count later
        int offset2 = HEADER_SIZE;
        int driverCountAt = offset2;
        offset2 += 2;

        if (debug) System.out.println("iDrivers: " + iDrivers);

        for (int ix = 0; ix < iDrivers; ++ix) {
            int iDrvSize = ByteReader.readUint16LE(buf, pos, end); pos += 2;

            if (iDrvSize >= 2) {
                // Only the low 14 bits are the tag. pos then skips the whole driver block, which
                // includes these 2 tag bytes.
                int iDriverTag = ByteReader.readUint16LE(buf, pos, end) & 0x3FFF; pos += iDrvSize;

                int iDrvFormats = ByteReader.readUint16LE(buf, pos, end); pos += 2;
                if (debug) System.out.println("iDrvFormats: " + iDrvFormats);

                // The tag-and-count slot is reserved at the first kept entry, so a driver with
                // nothing supported leaves nothing in the reply.
                int formatTagAt = 0; // Where the tag and format count of this driver are written
                int formatsPerDriverCount = 0;
                int flagsDriverTag = 0;
                for (int jx = 0; jx < iDrvFormats; ++jx) {
                    int iPortionSize = ByteReader.readUint16LE(buf, pos, end); pos += 2;
                    // The upper two bits of the tag hold the play/record flags
                    int iFormatTag = ByteReader.readUint16LE(buf, pos, end) & 0x3FFF;
                    int flags = 0;
                    try {
                        // The format is parsed from just after its 2-byte tag. An exception loses
                        // only this format, because pos still advances past it.
                        AudioFormat format = AudioFormat.fromBytes(buf, pos + 2, end, false);
                        if (audio.canPlay(format)) {
                            flags |= PLAY_FLAG;
                            flagsDriverTag |= PLAY_FLAG;
                            ++nPlayFormat;
                        }

                        if (audio.canRecord(format)) {
                            // A recordable format reported as changed gets the marker 0x7FFF
                            // followed by the serialized format instead of a record flag. If it is
                            // also playable, it gets a second entry with only PLAY_FLAG. Both
                            // entries count toward the driver's total.
                            if (!format.isChanged()) {
                                flags |= RECORD_FLAG;
                                flagsDriverTag |= RECORD_FLAG;
                            }
                            else {
                                if (debug) System.out.println(" *** CODEC HAS CHANGED, ASK SERVER *** ");
                                if (formatsPerDriverCount == 0)
                                {
                                    formatTagAt = offset2;
                                    offset2 += 4;
                                }
                                formatsPerDriverCount++;
                                ProtoOutput.writeLE16(ansBuf, offset2, 0x7FFF);
                                offset2 += 2;

                                int wfxSize = format.writeTo(ansBuf, offset2, false);

                                if (debug) System.out.println(" adding Wfx with length=" + wfxSize);
                                offset2 += wfxSize;
                                iSupported++;
                                nAskFormat++;
                            }
                            ++nRecFormat;

                        }

                        if (flags != 0) {
                            if (debug) {
                                System.out.println(iDriverTag + "-" + jx + " Flags: " + Integer.toHexString(flags) + " Supported: " + format);
                                System.out.println("   FormatTag=" + format.getFormatTag());
                            }

                            if (formatsPerDriverCount == 0) {
                                formatTagAt = offset2;
                                offset2 += 4; // Tag and count, 2 bytes each
                            }
                            formatsPerDriverCount++;

                            // Each entry is the format tag with its flags in the top two bits, so
                            // tag 0x0001 that is both playable and recordable gives 0xC001.
                            ProtoOutput.writeLE16(ansBuf, offset2, flags | iFormatTag);
                            offset2 += 2;
                            ++iSupported;
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        System.err.println("testCodecSupport: " + ex);
                    }
                    pos += iPortionSize;
                    pos += 2; // Reserved padding
                }


                // flagsDriverTag gathers the flags of all kept entries, so a driver with one
                // playable and one recordable format is tagged with both bits.
                if (formatsPerDriverCount > 0) {
                    // Write the driver tag and its count of supported formats, and increment the number of drivers
                    if (debug) System.out.println("DriverTag: " + Integer.toHexString(iDriverTag|flagsDriverTag) + " at: " + (formatTagAt - driverCountAt));
                    ProtoOutput.writeLE16(ansBuf, formatTagAt, iDriverTag | flagsDriverTag);
                    formatTagAt += 2;
                    ProtoOutput.writeLE16(ansBuf, formatTagAt, formatsPerDriverCount);
                    formatTagAt += 2;
                    nDriversSupported++;
                }
                if (debug) System.out.println( "FormatsOut" );
            } else {
                pos += iDrvSize;
            }
        }

        if (debug) {
            System.out.println("End: " + iSupported + " Formats supported");
            System.out.println("End: " + nPlayFormat + " Formats for playing supported");
            System.out.println("End: " + nRecFormat + " Formats for record supported");
            System.out.println("End: " + nAskFormat + " Formats for asking the server");
        }

        // Fill the number of supported drivers
        ProtoOutput.writeLE16(ansBuf, driverCountAt, nDriversSupported);

        // The reply payload begins at offset 15, HEADER_SIZE, so sendPacket can place the header
        // in front of it inside ansBuf.
        sendPacket(header, ansBuf, 15, offset2 - 15, RDPSNDCTL_OK);

        return true;
    }


    /**
     * Reassembles mixer commands the same way handleMainData does, with separate buffer and flag,
     * so a pending main-channel reassembly does not disturb it. Lines are addressed by a source
     * and a destination id resolved through findLine. A missing line answers error 3, a failed
     * read error 2, and an unknown command error 1.
     */
    private void handleMixerData(byte[] buf, int offset, int length, boolean end) {

        CommandHeader header = null;
        if (!mixerReassembling) header = new CommandHeader(buf, offset, length);

        if (end) {
            if (!mixerReassembling) {
                // First fragment: analyse header
                if (header.payloadLength > 0) {
                    // If packet size is known, use it to minimize reallocation during following fragments
                    this.mixerBuffer = new byte[header.payloadLength + (header.payloadOffset - offset)];
                } else {
                    this.mixerBuffer = new byte[length * 2];
                }
                this.mixerBufferLength = 0;
                mixerReassembling = true;
            } else {
                offset++; length--; // Skip the 1-byte fragment header
            }
            appendMixerData(buf, offset, length);
            return;
        }

        // If reassembling, append data and use that buffer. If not, use supplied buffer and header.
        if (mixerReassembling) {
            appendMixerData(buf, offset + 1, length - 1); // Append the last fragment payload (after 1-byte header)
            offset = 0;
            length = mixerBufferLength;
            buf = mixerBuffer;
            header = new CommandHeader(buf, offset, length);
            mixerBuffer = null;
            mixerBufferLength = 0;
            mixerReassembling = false;
        }


        byte[] ansBuf = null;
        int ansOffset = HEADER_SIZE;
        int ansLen = 0;
        int ansError = 0;
        int payloadEnd = header.payloadOffset + header.payloadLength;

        switch (header.cmd) {
            case MXR_GetVolumeofLine:
                // The reply holds left and right volume, 16 bits each, after the header room: 17 +
                // 2 = 19 = HEADER_SIZE + 4.
                ansBuf = new byte[17 + 2];
                try {
                    int idSource = ByteReader.readUint16LE(buf, header.payloadOffset, payloadEnd);
                    int idDest = ByteReader.readUint16LE(buf, header.payloadOffset + 2, payloadEnd);
                    VolumeControl control = findLine(idSource, idDest);
                    if (control != null) {
                        ProtoOutput.writeLE16(ansBuf, ansOffset, control.leftVolume);
                        ProtoOutput.writeLE16(ansBuf, ansOffset + 2, control.rightVolume);
                        ansLen = 2 + 2;
                    } else {
                        ansError = 3;
                    }
                } catch (Exception ex) {
                    System.err.println("JHLTCAudioMain.HandleMixerData GetVolumeOfLine: " + ex);
                    ansError = 2;
                }
                break;

            case MXR_SetVolumeofLine:
                try {
                    int idSource = ByteReader.readUint16LE(buf, header.payloadOffset, payloadEnd);
                    int idDest = ByteReader.readUint16LE(buf, header.payloadOffset + 2, payloadEnd);
                    int left = ByteReader.readUint16LE(buf, header.payloadOffset + 4, payloadEnd);
                    int right = ByteReader.readUint16LE(buf, header.payloadOffset + 6, payloadEnd);
                    VolumeControl control = findLine(idSource, idDest);
                    if (control != null) {
                        control.setVolume(left, right);
                    } else {
                        ansError = 3;
                    }
                } catch (Exception ex) {
                    System.err.println("SetVolumeOfLine: " + ex);
                    ansError = 2;
                }
                break;

            case MXR_GetMuteofLine:
                ansBuf = new byte[17];
                try {
                    int idSource = ByteReader.readUint16LE(buf, header.payloadOffset, payloadEnd);
                    int idDest = ByteReader.readUint16LE(buf, header.payloadOffset + 2, payloadEnd);
                    VolumeControl control = findLine(idSource, idDest);
                    if (control != null) {
                        // Mute is answered as 1 or 0 in 16 bits.
                        ProtoOutput.writeLE16(ansBuf, ansOffset, control.muted ? 1 : 0);
                        ansLen = 2;
                    } else {
                        ansError = 3;
                    }
                } catch (Exception ex) {
                    System.err.println("GetMuteOfLine: " + ex);
                    ansError = 2;
                }
                break;

            case MXR_SetMuteofLine:
                try {
                    int idSource = ByteReader.readUint16LE(buf, header.payloadOffset, payloadEnd);
                    int idDest = ByteReader.readUint16LE(buf, header.payloadOffset + 2, payloadEnd);
                    int mute = ByteReader.readUint16LE(buf, header.payloadOffset + 4, payloadEnd);
                    VolumeControl control = findLine(idSource, idDest);
                    if (control != null) {
                        control.setMute(mute != 0);
                    } else {
                        ansError = 3;
                    }
                } catch (Exception ex) {
                    System.err.println("JHLTCAudioMain.HandleMixerData SetMuteOfLine: " + ex);
                    ansError = 2;
                }
                break;

            case MXR_GetRecSource:
                if (debug) System.out.println("GetRecSource iRecordingSource=  " + recording.pendingLength);
                ansBuf = new byte[17];
                // Returns the value last stored by MXR_SetRecSource in the recording handler's
                // pendingLength; only its low 16 bits are written.
                ProtoOutput.writeLE16(ansBuf, ansOffset, recording.pendingLength);
                ansLen = 2;
                break;

            case MXR_SetRecSource:
                recording.pendingLength = ByteReader.readUint16LE(buf, header.payloadOffset, payloadEnd);
                if (debug) System.out.println("SetRecSource iRecordingSource=  " + recording.pendingLength);
                break;

            default:
                ansError = 1;
        }

        if ((header.flags & PDUSNDHDR_FF) != 0) {
            // Replies are logged only when they carry an error.
            if (ansError != 0) System.out.println("JHLTCAudioMain.HandleMixerData  Sending reply for cmd=" + header.command + " iExtraLen=" + ansLen + " iErr=" + ansError);
            sendPacket(header, ansBuf, ansOffset, ansLen, ansError);
        }
    }


    /**
     * Same doubling growth as appendMainData, applied to mixerBuffer; handleMixerData must have
     * created the buffer first.
     */
    private void appendMixerData(byte[] srcBuf, int offset, int length) {
        while (length > mixerBuffer.length - mixerBufferLength) { // Grow if needed to fit new fragment
            byte[] dstBuf = mixerBuffer;
            mixerBuffer = new byte[dstBuf.length << 1];
            System.arraycopy(dstBuf, 0, mixerBuffer, 0, mixerBufferLength);
        }
        System.arraycopy(srcBuf, offset, mixerBuffer, mixerBufferLength, length);
        mixerBufferLength += length;
    }


    /**
     * Looks the source id up in the playback line map first, then in the recording one. The
     * destination must be in the same map as the source, so a source found in playback with a
     * destination only in recording gives null. Equal ids return the source's control.
     */
    private VolumeControl findLine(int source, int dest) {
        Integer src = new Integer(source);
        VolumeControl control = (VolumeControl) playback.lineTypes.get(src);
        if (control != null) {
            if (source == dest) return control;
            return (VolumeControl) playback.lineTypes.get(new Integer(dest));
        } else {
            control = (VolumeControl) recording.lineTypes.get(src);
            if (control != null) {
                if (source == dest) return control;
                return (VolumeControl) recording.lineTypes.get(new Integer(dest));
            }
        }
        return null;
    }


    /**
     * The largest header encodePacket can produce; reply buffers keep this many bytes free in
     * front of the payload.
     */
    static final int HEADER_SIZE = 15;

    static final byte MAIN_CommError = 0x40; // 64
    static final byte MAIN_TestCodecSupport = 0x41; // 65
    static final byte MAIN_SyncTimeSCS = 0x42; // 66
    static final byte MAIN_SyncTimeCSC = (byte) 'C'; // 67
    static final byte MAIN_GetClientProperties = 0x44; // 68
    static final byte MAIN_QueryServerTime = 0x4A; // 74
    static final byte MAIN_AdjustServerTime = 0x4B; // 75
    static final byte MAIN_EchoFixed = 0x4C; // 76
    static final byte MAIN_Echo = 0x4D; // 77
    static final byte MAIN_MeasureThroughput = 0x50; // 80
    static final byte MAIN_SendTestData = 0x51; // 81

    /**
     * Record types in the GetClientProperties request, matched against each record's type byte.
     */
    static final int PROPERTY_MAIN = 0, PROPERTY_WAVEOUT = 1, PROPERTY_WAVEIN = 2, PROPERTY_MIXER = 3;
    private final static int PROPERTY_HEADER = 0x0101; // First 16-bit field of each answered property
    /**
     * The top two bits of a 16-bit format or driver tag; the low 14 bits hold the tag itself.
     */
    private final static int RECORD_FLAG = 0x4000, PLAY_FLAG = 0x8000;

    private final static int RDPSNDCTL_OK = 0x00000000;
    private final static byte RDPSNDCTL_TRUE = 0x01;
    private final static byte RDPSNDCTL_FALSE = 0x00;
    // Markers of the test data packets
    private final static byte RDPSNDCTL_FIRST = 0x00;
    private final static byte RDPSNDCTL_MIDDLE = 0x01;
    private final static byte RDPSNDCTL_LAST = 0x02;
    private final static byte RDPSNDCTL_RESERVED1 = 0x00;

    /**
     * Header flag bits: FF in a request asks for a reply, TM/TMBIT adds the 16-bit client time,
     * ERR an error field and DEVID a device byte. The top two bits count the length bytes.
     */
    private final static int PDUSNDHDR_ERR = 0x04, PDUSNDHDR_FF = 0x01, PDUSNDHDR_TMBIT = 0x02, PDUSNDHDR_DEVID = 0x08, PDUSNDHDR_TM = 0x02;

    // Mixer sub-protocol commands
    final static byte MXR_GetVolumeofLine = 0x30; // 48
    final static byte MXR_SetVolumeofLine = 0x31; // 49
    final static byte MXR_GetMuteofLine = 0x32; // 50
    final static byte MXR_SetMuteofLine = 0x33; // 51
    final static byte MXR_GetRecSource = 0x34; // 52
    final static byte MXR_SetRecSource = 0x35; // 53

    // Mixer line types
    final static byte MXR_MASTER = 4, MXR_REC = 7, MXR_KEYBOARD = 103, MXR_PROGRAM = 105, MXR_BALANCE = 108;

    /**
     * Line flag bits kept when mixer properties are answered; all other bits are dropped.
     */
    private final static int MXR_LINEF_SOURCE = 0x00000001, MXR_BALANCE_CONTROL = 0x00000002, MXR_LINEF_LOUDNESS = 0x00000004;
    /**
     * The flags value answered for lines whose bits are not kept.
     */
    private final static int MXR_MONO = 0x00010000;

    // ---- Fields

    int outputRate, inputRate;
    boolean mainEnabled;
    /**
     * Normalised limits from the constructor, written unchanged into the PROPERTY_MAIN answer.
     */
    int rateOut, rateOutMin, rateOutMax, rateIn, rateInMin, rateInMax;
    int qualityOutMin, qualityOutMax, qualityInMin, qualityInMax;
    boolean debug;

    AudioManager audio;

    HobChannel channel;
    AudioOutputHandler playback;
    AudioInputHandler recording;

    // Throughput measurement
    long startMillis = -1, endMillis = -1;
    /**
     * Payload bytes summed over the MIDDLE packets since the last FIRST.
     */
    int bytesSent;

    /**
     * Per-channel reassembly state. The flag is set while pieces with a true end flag are being
     * collected. The buffer holds the first fragment whole, followed by the payloads of the rest.
     */
    boolean reassembling = false;
    byte[] reassemblyBuffer = null;
    int reassemblyLength = 0;
    boolean mixerReassembling = false;
    byte[] mixerBuffer = null;
    int mixerBufferLength = 0;

    /**
     * timeOffset is subtracted from local time to give server time. MAIN_SyncTimeSCS sets it, and
     * SyncTimeCSC and AdjustServerTime adjust it. serverTime keeps the local time at the last SCS.
     */
    private long timeOffset,serverTime;
    private double ratio = 0;
    /**
     * Added to local time to form the time stamp in outgoing headers.
     */
    private int timeShift;

    int sequenceNumber = 1;
    long lastSyncMillis; // Wall-clock time of the first time query after a sync, 0 if none yet

}
