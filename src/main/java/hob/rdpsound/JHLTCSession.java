/*
 * Runs one audio playback session as its own thread and serves the protocol commands addressed to
 * it. handleRequest runs on the caller's thread. It parses each command, copies wave data into
 * pooled chunks queued on replyQueue, pushes device commands (close, pause, restart, reset, drain,
 * format change) onto pendingCommands, and answers with positions or status. The run loop takes
 * one command and one data chunk at a time and feeds audio to the current AudioPlayer2. It gates
 * each command on the reset counter, the format update id and playback positions. An Open (0x7)
 * must come first, because most other commands use the player it creates.
 */
package hob.rdpsound;

import a.collections.LinkedSequence;
import app.audio.AudioFormat;
import app.audio.AudioPlayer2;
import app.audio.Codec;
import app.audio.SequencePlayer;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.ProtoOutput;

/**
 * Also a VolumeListener, so changes to the session's own VolumeControl are passed on to whichever
 * player is current.
 */
class JHLTCSession extends Thread implements VolumeListener {

    /**
     * Counts successful Open commands across all sessions; it is only printed in trace output.
     */
    private static int sessionCounter = 0;
    private AudioOutputHandler server;
    private AudioChannel channel;
    /**
     * Current player. run swaps it inside synchronized(this), which is the same lock
     * getPlayPosition holds, so that method never pairs a new player with an old rateRatio.
     */
    protected AudioPlayer2 player = null;
    /**
     * Player that the next format change starts from; set on Open and replaced by every accepted
     * format change.
     */
    private AudioPlayer2 defaultPlayer;
    /**
     * Byte rate taken from the Open payload; rateRatio is this divided by the player's own average
     * byte rate.
     */
    private int bytesPerSecond;
    protected int deviceId;
    protected int channelId;
    private VolumeControl parentVolumeControl;
    private VolumeControl volumeControl;
    /**
     * Bytes the player accepted since the last Open or Reset; writeStatus compares it with
     * receivedBytes to report that all data has been played.
     */
    private int bytesWritten;
    private int driverStateChanges;
    /**
     * Current reset generation. Reset sets it to the command's counter plus one, and run drops
     * every data chunk tagged with a lower counter.
     */
    private int resetCounter;
    /**
     * Smallest buffered byte count seen since the last status reply; writeStatus reports it and
     * sets it back to Integer.MAX_VALUE.
     */
    private int minRest;
    private int minBufferMs;
    /**
     * Sum and count of buffered-byte samples between status replies, used only for the traced
     * average.
     */
    private int restSum = 0;
    private int restSamples = 0;
    /**
     * Converts player byte counts into the server's byte units. For example, a server rate of
     * 176400 and a player rate of 88200 give 2.0, so 1000 played bytes count as 2000 server bytes.
     */
    private double rateRatio;
    /**
     * Total wave payload bytes received since the last Open or Reset; also sent in each status
     * reply.
     */
    private long receivedBytes = 0;
    private int spareCounter = 0;
    private long bufferBytes = 8820;
    /**
     * Server position at which the current player's counters start. A format change that swaps
     * players adds the old player's position into it, so positions carry on across players. Open
     * and Reset set it to 0.
     */
    private long playOffset = 0;
    private long underrunDeadline;
    private long lastCloseTime;
    /**
     * Holds incoming wave data chunks. It is also the monitor the playback thread waits on and the
     * signal for driver-state replies.
     */
    private MessageQueue replyQueue;
    /**
     * Ordered device commands. run only peeks at the head and dequeues a command once it has been
     * carried out, so a command whose condition is not met yet stays at the head and is retried.
     */
    private MessageQueue pendingCommands;
    /**
     * Ends the run loop once set by closeDevice or close.
     */
    private boolean closed;
    private boolean traceAsync, traceDevice, traceWave = false;

    // when set, a format change always creates a new player
    private boolean useFallbackFormat;
    /**
     * Pool of spent wave data chunks, guarded by chunkLock and refilled by recycleChunk once a
     * chunk has been fully written.
     */
    private LinkedSequence chunkPool;
    private Object chunkLock;
    /**
     * Largest payload size requested so far; new chunks are allocated at this size, so that later
     * chunks of up to that size fit.
     */
    private int maxChunkSize;
    /**
     * Counts sessions whose run loop has started.
     */
    private static int activeSessions = 0;

    protected JHLTCSession(AudioOutputHandler server, VolumeControl parentVolumeControl, int deviceId, int channelId) {
        super("JWT - SoundLink playback");
        replyQueue = new MessageQueue();
        pendingCommands = new MessageQueue();
        this.server = server;
        // The server's callbacks object serves as the channel for sending packets and for access
        // to the audio backend.
        this.channel = server.callbacks;
        this.deviceId = deviceId;
        this.channelId = channelId;
        start();
        this.parentVolumeControl = parentVolumeControl;
        this.volumeControl = new VolumeControl(parentVolumeControl);
        volumeControl.label = "Volume_SESSION";
        volumeControl.addListener(this);
        chunkLock = new Object();
        chunkPool = new LinkedSequence();
        maxChunkSize = 0;
        // Starting at Integer.MAX_VALUE lets the first sample become the minimum.
        minRest = Integer.MAX_VALUE;
        rateRatio = 1.0;
        // All three trace flags follow the channel's debug setting.
        traceAsync = channel.debug;
        traceWave = channel.debug;
        traceDevice = channel.debug;
    }

    /**
     * Converts a server byte position into milliseconds at bytesPerSecond, then subtracts
     * player.getPosition(), treated as milliseconds, and clamps at 0. Example: position 88200 at
     * 44100 B/s is 2000 ms; if getPosition gives 1500, the result is 500.
     */
    private int msUntilPosition(int bytePosition) {
        long inClient = player.getPosition();
        int msUntil = (int) (((long) bytePosition * 1000 / bytesPerSecond) - inClient);
        if (msUntil < 0) {
            return 0;
        } else {
            return msUntil;
        }
    }

    @Override
    public void run() {
        QueueItem cmd = null;
        QueueItem iqi = null;
        // Leftover bytes the player did not accept: iRestLen bytes of restbuf, starting at
        // iRestPos. They are written before or together with the next chunk.
        int iRestPos = 0;
        int iRestLen = 0;
        int writeArrayLen = 0;
        byte[] restbuf = null;
        byte[] writebuf = null;
        // Server position of the last chunk written (the chunk's deviceId). Close waits until this
        // reaches its target, and Restart measures time to play from it.
        int im_cursrvfmtpos = 0;
        // While set, each data write queues a Restart unless one is already pending. Pause and
        // Restart clear it; Reset sets it again.
        boolean autostart = true;
        // Set by the -1 marker that forceRestart inserts. It makes the automatic Restart carry -1,
        // which skips the 200 ms buffer check.
        boolean autostart_force = false;
        boolean bQueryDriverState = false;
        // Time of the last driver-state query; queries are sent at most once every 5 seconds.
        long outbps_late = 0;
        // Buffered server position after the last chunk write. Pause and Reset use it as an upper
        // limit for their target position.
        long bwtos_max = 0;
        // Number of format changes carried out. A chunk whose reserved field differs is neither
        // written nor dropped, and stays held in iqi until the matching format change has run.
        int fmt_updateid = 0;
        activeSessions++;
        try {
            resetCounter = 0;
            minBufferMs = Integer.MAX_VALUE;
            while (!closed) {
                // 1 means sleep up to 50 ms at the end of the pass. A command that completes sets
                // 0, so the loop runs again at once.
                int wait = 1;
                if (bQueryDriverState) {
                    long millis = System.currentTimeMillis();
                    if (outbps_late == 0 || millis - outbps_late > 5000) {
                        outbps_late = millis;
                        // The request is built into a 23-byte array: deviceId as little-endian at
                        // offset 15, two fixed bytes, then channelId. The 8 bytes from offset 15
                        // are sent as payload.
                        byte[] iWPacket = new byte[23];
                        int iWPos = 15;
                        ProtoOutput.writeLE32(iWPacket, iWPos, deviceId);
                        iWPos += 4;
                        iWPacket[iWPos++] = 0x51;
                        iWPacket[iWPos++] = 0x12;
                        iWPacket[iWPos] = (byte) channelId;
                        System.out.println("Sending Request: MAIN_GetDriverState");
                        boolean disconnect;
                        // Sending and waiting under the replyQueue monitor means the
                        // SetDriverState handler, which signals under the same monitor, cannot
                        // signal before the wait has begun. A false result from awaitChange(10000)
                        // is treated as no answer within 10 seconds.
                        synchronized (replyQueue) {
                            channel.sendWithPayload((byte) 80, (byte) 79, (byte) 0, 0, (byte) 0, -1, iWPacket, 15, 8);
                            try {
                                disconnect = !replyQueue.awaitChange(10000);
                            } catch (InterruptedException e) {
                                // An interrupt while waiting is not taken as a lost driver.
                                disconnect = false;
                            }
                        }
                        if (disconnect) {
                            System.out.println("JHLTCSession.run(): Driver state timeout!");
                            // With no driver answer, the player is paused and the session closed,
                            // which ends the loop.
                            pausePlayer();
                            close();
                            break;
                        }
                    }
                    bQueryDriverState = false;
                }
                if (cmd == null) {
                    // Only peeks at the head; the command is removed by its case once it has been
                    // carried out.
                    synchronized (pendingCommands) {
                        if (pendingCommands.size() > 0) {
                            cmd = (QueueItem) pendingCommands.getFirst();
                        }
                    }
                }
                if (iqi == null) {
                    iqi = replyQueue.dequeue();
                }
                // With no command and no data, wait up to 10 seconds. A timeout makes the next
                // pass query the driver state.
                if (cmd == null && iqi == null) {
                    synchronized (replyQueue) {
                        try {
                            if (!replyQueue.awaitChange(10000)) { // no data for 10 seconds: ask the driver for its state
                                bQueryDriverState = true;
                            }
                        } catch (InterruptedException e) {
                            System.out.println(">>> JHLTCSession.run() wait1 err: " + e);
                        }
                        continue;
                    }
                }
                if (cmd != null) {
                    long curts = System.currentTimeMillis();
                    // True when the held chunk belongs to the current reset and format and so is
                    // still waiting to be written. Format change, Close and Drain are held back
                    // while it is true, so that data is written first.
                    boolean reset_match = iqi != null && iqi.procId == resetCounter && iqi.reserved == fmt_updateid;
                    // A command still pending after 10 seconds also triggers a driver-state query.
                    if (curts - cmd.timestamp > 10000) {
                        bQueryDriverState = true;
                    }
                    switch (cmd.type) {
                        // The marker inserted by forceRestart: it only sets autostart_force.
                        case -1:
                            autostart_force = true;
                            pendingCommands.dequeue();
                            wait = 0;
                            break;
                        // Format change, queued by the 0x10 request with the player and codec
                        // chain to use.
                        case 16:
                            if (traceDevice) {
                                System.out.println("ASYNC: WOUT_ChangeFmtDevice delay=" + (curts - cmd.timestamp));
                                System.out.println("   ### im_resetctr=" + cmd.procId + " im_doat=" + cmd.deviceId);
                            }
                            if (reset_match) {
                                System.out.println("########################################");
                                System.out.println("CAN'T CHANGE FORMAT: il_bwto2srv_max=" + bwtos_max);
                                System.out.println("########################################");
                                break;
                            }
                            AudioCommand adq_cmd = (AudioCommand) cmd;
                            AudioPlayer2 ap_cmdlineinfo = adq_cmd.lineInfo;
                            // A different player means the old one is replaced. When the old
                            // player is not playing, the new one is wrapped in a SequencePlayer
                            // together with the old one.
                            if (player != ap_cmdlineinfo) {
                                boolean oldPlaying = player.isPlaying();
                                // The old player is playing, so the new player is started and
                                // stopped once, and the old player is closed rather than
                                // chained.
                                if (oldPlaying) {
                                    ap_cmdlineinfo.start();
                                    ap_cmdlineinfo.stop();
                                }
                                // Taken before the swap. getPlayPosition already includes the
                                // previous playOffset, so the offset accumulates. Example: offset
                                // 1000, base 500, ratio 2 gives 2000.
                                playOffset = getPlayPosition();
                                if (traceDevice) {
                                    System.out.println(" BWTO: " + player.getBytesPlayed() + " CBPOS: " + player.getBaseOffset());
                                }
                                player.decodeFrame();
                                player.stop();
                                synchronized (this) {
                                    if (oldPlaying) {
                                        player.closeCodec();
                                    } else {
                                        ap_cmdlineinfo = new SequencePlayer(player, ap_cmdlineinfo);
                                    }
                                    player = ap_cmdlineinfo;
                                    // The ratio must follow the new player's byte rate, or
                                    // positions reported afterwards would be scaled wrongly.
                                    rateRatio = (double) bytesPerSecond / player.getPcmFormat().getAvgBytesPerSec();
                                }
                            } else {
                                ap_cmdlineinfo.decodeFrame();
                                // Same player: it is reconfigured with the new format and codec
                                // chain (null when no conversion was needed).
                                ap_cmdlineinfo.reconfigure(adq_cmd.format, adq_cmd.device);
                            }
                            // Counting the change releases chunks tagged with the new id. Leftover
                            // bytes of the old format are dropped.
                            fmt_updateid++;
                            iRestPos = 0;
                            iRestLen = 0;
                            restbuf = null;
                            writebuf = null;
                            pendingCommands.dequeue();
                            wait = 0;
                            break;
                        // Close runs only when no current data is held, and only once the last
                        // written chunk's position has reached the target in deviceId. It then
                        // stops and closes the session and returns from run.
                        case 8: // Close
                            if (!reset_match) {
                                if (traceAsync) {
                                    System.out.println("ASYNC: WOUT_CloseAudioChannel delay=" + (curts - cmd.timestamp) + " restlen=" + iRestLen);
                                    System.out.println("@@@ ASYNC: CLOSE bwto=" + player.getBytesPlayed());
                                }
                                if (im_cursrvfmtpos < cmd.deviceId) {
                                    if (traceAsync) {
                                        System.out.println("########################################");
                                        System.out.println("CAN'T CLOSE: im_cursrvfmtpos=" + im_cursrvfmtpos);
                                        System.out.println("########################################");
                                    }
                                    break;
                                }
                                if (traceDevice) {
                                    System.out.println("@@@ ASYNC: CLOSE resetctr=" + resetCounter + " delay=" + (curts - cmd.timestamp));
                                }
                                player.decodeFrame();
                                player.stop();
                                pausePlayer();
                                close();
                                activeSessions--;
                                if (traceDevice) {
                                    System.out.println("@@@ ASYNC: CLOSE done! time=" + (System.currentTimeMillis() - lastCloseTime));
                                }
                                return;
                            }
                            break;
                        // Restart starts the player once enough audio is queued. A target of -1
                        // marks it as forced.
                        case 10: // RestartDevice
                        {
                            // Milliseconds until the last written position is reached; this is how
                            // much written audio is still ahead.
                            int timetoplay = msUntilPosition(im_cursrvfmtpos);
                            autostart = false;
                            if (traceAsync) {
                                System.out.println("ASYNC: WOUT_RestartDevice delay=" + (curts - cmd.timestamp));
                                System.out.println("   ### im_resetctr=" + cmd.procId + " im_doat=" + cmd.deviceId
                                        + " timetoplay=" + timetoplay + " bo_autostart_force=" + autostart_force);
                            }
                            // An unforced restart with less than 200 ms ahead stays at the head
                            // and is retried after more data is written. Example: 150 ms ahead
                            // blocks it; 250 ms lets it run.
                            if (cmd.deviceId != -1 && timetoplay < 200) {
                                if (traceAsync) {
                                    System.out.println("########################################");
                                    System.out.println("CAN'T RESTART: il_bwto=" + im_cursrvfmtpos + " session="
                                            + this + " time=" + System.currentTimeMillis());
                                    System.out.println("########################################");
                                }
                                break;
                            }
                            if (traceDevice) {
                                System.out.println("@@@ ASYNC: START resetctr=" + resetCounter + " delay=" + (curts - cmd.timestamp));
                            }
                            player.start();
                            if (traceDevice) {
                                System.out.println("@@@ ASYNC: START done!");
                            }
                            pendingCommands.dequeue();
                            wait = 0;
                            break;
                        }
                        // Pause waits until playback reaches the target position in deviceId
                        // before pausing.
                        case 9: // PauseDevice
                        {
                            if (traceAsync) {
                                System.out.println("ASYNC: WOUT_PauseDevice delay=" + (curts - cmd.timestamp));
                                System.out.println("   ### im_resetctr=" + cmd.procId + " im_doat=" + cmd.deviceId);
                            }
                            long bo_obp2srv = getServerPosition();
                            long im_resetto_late = cmd.deviceId;
                            // Without current data held, the target is limited to what has been
                            // buffered. Example: target 50000 with bwtos_max 40000 becomes 40000;
                            // a server position of 30000 is still early, so the pause waits.
                            if (!reset_match && im_resetto_late > bwtos_max) {
                                im_resetto_late = bwtos_max;
                            }
                            boolean bo_obp2srv_early = bo_obp2srv < im_resetto_late;
                            if (traceAsync) {
                                System.out.println("   ### il_obp2srv=" + bo_obp2srv + " im_doat=" + cmd.deviceId + " resetto=" + im_resetto_late);
                            }
                            // autostart is cleared even when the pause is held back, so writes
                            // during the wait queue no new Restart.
                            autostart = false;
                            if (bo_obp2srv_early) {
                                if (cmd.deviceId != -1) {
                                    if (traceAsync) {
                                        System.out.println("########################################");
                                        System.out.println("CAN'T PAUSE: il_obp2srv=" + bo_obp2srv);
                                        System.out.println("########################################");
                                    }
                                    break;
                                }
                                player.stop();
                            }
                            if (traceDevice) {
                                System.out.println("@@@ ASYNC: PAUSE resetctr=" + resetCounter + " delay="
                                        + (curts - cmd.timestamp) + " apAkt=" + player);
                            }
                            player.pause();
                            if (traceDevice) {
                                System.out.println("@@@ ASYNC: PAUSE done!");
                            }
                            pendingCommands.dequeue();
                            wait = 0;
                            break;
                        }
                        // Reset waits, like Pause, until playback reaches the limited target. It
                        // then discards the buffered audio and starts a new reset generation.
                        case 11: // Reset
                        {
                            if (traceAsync) {
                                System.out.println("ASYNC: WOUT_ResetDevice delay=" + (curts - cmd.timestamp));
                                System.out.println("   ### im_resetctr=" + cmd.procId + " im_doat=" + cmd.deviceId);
                            }
                            long bo_obp2srv_11late = getServerPosition();
                            long im_resetto_11late = cmd.deviceId;
                            if (!reset_match && im_resetto_11late > bwtos_max) {
                                im_resetto_11late = bwtos_max;
                            }
                            boolean bo_obp2srv_11early = bo_obp2srv_11late < im_resetto_11late;
                            if (traceAsync) {
                                System.out.println("   ### il_obp2srv=" + bo_obp2srv_11late + " im_doat=" + cmd.deviceId + " resetto=" + im_resetto_11late);
                            }
                            if (bo_obp2srv_11early) {
                                if (traceAsync) {
                                    System.out.println("########################################");
                                    System.out.println("CAN'T RESET: il_obp2srv=" + bo_obp2srv_11late + " session=" + this);
                                    System.out.println("########################################");
                                }
                                break;
                            }
                            // Done under the replyQueue monitor because writeStatus reads
                            // resetCounter and the player counters under the same monitor. A
                            // status reply therefore never mixes the old and new generation.
                            synchronized (replyQueue) {
                                receivedBytes = 0;
                                bytesWritten = 0;
                                // Chunks still tagged with the command's own counter or lower are
                                // now stale and are dropped.
                                resetCounter = cmd.procId + 1;
                                if (traceDevice) {
                                    System.out.println("@@@ ASYNC: RESET resetctr=" + resetCounter + " delay=" + (curts - cmd.timestamp));
                                }
                                resetDevice();
                                if (traceDevice) {
                                    System.out.println("@@@ ASYNC: RESET done!");
                                }
                            }
                            // reset the playback state
                            im_cursrvfmtpos = 0;
                            bwtos_max = 0;
                            autostart = true;
                            autostart_force = false;
                            minBufferMs = Integer.MAX_VALUE;
                            iRestPos = 0;
                            iRestLen = 0;
                            restbuf = null;
                            writebuf = null;
                            pendingCommands.dequeue();
                            wait = 0;
                            break;
                        }
                        // Drain is held back while current data is held. It then makes sure the
                        // player is started, so queued audio plays out, before stopping it.
                        case 17: // DrainDevice
                            if (reset_match) {
                                break;
                            }
                            if (traceDevice) {
                                System.out.println("@@@ ASYNC: WOUT_DrainDevice delay=" + (curts - cmd.timestamp));
                            }
                            if (!player.isPlaying()) {
                                player.start();
                            }
                            player.decodeFrame();
                            player.stop();
                            if (traceDevice) {
                                System.out.println("@@@ ASYNC: WOUT_DrainDevice done!");
                            }
                            pendingCommands.dequeue();
                            wait = 0;
                            break;
                        // Unknown command types are removed so they cannot block the queue.
                        default:
                            pendingCommands.dequeue();
                            wait = 0;
                            break;
                    }
                    // Even a command that was held back is released here. The next pass peeks at
                    // the head again and retries it.
                    cmd = null;
                }
                // A chunk from an earlier reset generation is dropped without being recycled, and
                // the loop goes on to the next chunk.
                if (iqi != null && iqi.procId < resetCounter) {
                    // data from before the last reset is dropped
                    iqi = null;
                    continue;
                }
                // write data if it belongs to the current reset and format, or if rest data is still pending
                if (iqi != null && iqi.procId == resetCounter && iqi.reserved == fmt_updateid
                        || player.isPrepared() && iqi == null && iRestLen > 0) {
                    byte[] writeArray;
                    int writeArrayPos;
                    if (iqi == null) {
                        writeArray = restbuf;
                        writeArrayPos = iRestPos;
                        writeArrayLen = iRestLen;
                    } else if (iRestLen > 0) {
                        if (traceAsync) {
                            System.out.println("iRestLen=" + iRestLen);
                        }
                        // writebuf only grows. It receives the leftover bytes followed by the new
                        // chunk, so they are written in order.
                        if (writebuf == null || writebuf.length < iRestLen + iqi.length) {
                            writebuf = new byte[iRestLen + iqi.length];
                        }
                        System.arraycopy(restbuf, iRestPos, writebuf, 0, iRestLen);
                        System.arraycopy(iqi.data, 0, writebuf, iRestLen, iqi.length);
                        writeArray = writebuf;
                        writeArrayPos = 0;
                        writeArrayLen = iRestLen + iqi.length;
                        // The chunk's bytes now live in writebuf, so its length is set to 0.
                        iqi.length = 0;
                    } else {
                        writeArray = iqi.data;
                        writeArrayPos = 0;
                        writeArrayLen = iqi.length;
                    }
                    // Only whole blocks are offered. Example: blockAlign 4 and 1027 bytes give
                    // 1024; the 3 bytes left over stay as rest, because iRestLen is computed from
                    // the full length.
                    int iSubLen = writeArrayLen - writeArrayLen % player.getFormat().getBlockAlign();
                    long loc_bwto = player.getBaseOffset();
                    long loc_bufbwto = player.getBytesPlayed();
                    int loc_buftimms = (int) player.getPositionMillis();
                    if (traceDevice) {
                        // The played counter and the base offset are equal when nothing is
                        // buffered, which the trace reports as an underrun.
                        if (loc_bwto == loc_bufbwto) {
                            System.out.println(">>> BUFFER UNDERRUN at pos=" + player.getBytesPlayed() + " time=" + System.currentTimeMillis());
                        } else {
                            System.out.println(">>> REST is " + loc_bwto + " (" + loc_buftimms + " ms) time=" + System.currentTimeMillis());
                        }
                    }
                    // Tracks the lowest buffered duration seen while the player is playing. A
                    // reset clears it.
                    if (loc_bufbwto > 0 && player.isPlaying() && loc_buftimms < minBufferMs) {
                        minBufferMs = loc_buftimms;
                    }
                    if (traceAsync) {
                        System.out.println(">>> write_in=" + iSubLen + " available=" + player.available()
                                + " bufminms=" + minBufferMs + " bufcurms=" + loc_buftimms);
                    }
                    // Returns the number of bytes the player accepted, or -1 when it took nothing.
                    int written = player.decodeInto(writeArray, writeArrayPos, iSubLen);
                    if (traceAsync) {
                        System.out.println(">>> WRITE_RES=" + written + " bwto=" + player.getBytesPlayed());
                        long bufferedMs = player.getPositionMillis();
                        if (bufferedMs > 0) {
                            underrunDeadline = System.currentTimeMillis() + bufferedMs;
                            System.out.println("expected buffer underrun at: " + underrunDeadline);
                        }
                    }
                    // Only a real chunk moves the written position forward; a rest-only write does
                    // not.
                    if (iqi != null) {
                        im_cursrvfmtpos = iqi.deviceId;
                        bwtos_max = getBufferedPosition();
                    }
                    // Before queuing an automatic Restart, scan the commands of the current
                    // generation. A -1 marker forces the restart; an existing Restart is forced
                    // instead of adding another. The scan stops at the first command of a later
                    // generation.
                    if (autostart) {
                        if (traceAsync) {
                            System.out.println(">>> AUTOSTART: session=" + this);
                        }
                        synchronized (pendingCommands) {
                            int loc_listlen = pendingCommands.size();
                            for (int i = 0; i < loc_listlen; i++) {
                                QueueItem cmd_check = (QueueItem) pendingCommands.get(i);
                                if (cmd_check.procId == resetCounter) {
                                    if (cmd_check.type == -1) {
                                        autostart_force = true;
                                    }
                                    if (cmd_check.type == 10) {
                                        autostart = false;
                                        cmd_check.deviceId = -1;
                                        break;
                                    }
                                }
                                if (cmd_check.procId > resetCounter) {
                                    break;
                                }
                            }
                            // autostart stays set after queuing. If another write happens before
                            // the Restart runs, the scan finds it and forces it.
                            if (autostart) {
                                pendingCommands.pushMessage((byte) 10, resetCounter, autostart_force ? -1 : 0);
                            }
                        }
                    }
                    // Nothing accepted: the whole array becomes rest and is tried again on a later
                    // pass.
                    if (written == -1) {
                        iRestPos = writeArrayPos;
                        iRestLen = writeArrayLen;
                        restbuf = writeArray;
                    } else {
                        bytesWritten += written;
                        // A partial write keeps the unwritten tail in restbuf, starting just after
                        // the written bytes.
                        iRestPos = writeArrayPos + written;
                        iRestLen = writeArrayLen - written;
                        if (traceAsync && iqi != null) {
                            System.out.println("### iRestLen=" + iRestLen
                                    + " srvobps=" + iqi.deviceId
                                    + " bwto=" + player.getBytesPlayed()
                                    + " insrv=" + (long) ((double) rateRatio * player.getBytesPlayed()));
                        }
                        // The chunk goes back to the pool only once all of its bytes are written.
                        // Otherwise restbuf may still refer to its data array.
                        if (iRestLen > 0) {
                            restbuf = writeArray;
                        } else if (iqi != null) {
                            recycleChunk(iqi);
                        }
                    }
                    iqi = null;
                    continue;
                }
                // Sleep up to 50 ms, or less if the queue changes, before retrying leftovers or
                // held commands.
                if (wait != 0) {
                    synchronized (replyQueue) {
                        try {
                            replyQueue.awaitChange(50);
                        } catch (InterruptedException e) {
                            System.out.println(">>> JHLTCSession.run() wait2 err: " + e);
                        }
                    }
                }
            }
        } catch (Throwable x) {
            // Any error ends the loop after being logged.
            CoreUtils.logError(x);
        } finally {
            activeSessions--;
        }
    }

    /**
     * Handles one request for this session. The payload lies at header.payloadOffset with length
     * header.payloadLength. Replies are built from offset 15 of their array, replyPos, and are
     * sent only when bit 0 of header.flags is set; errCode goes with them.
     */
    protected void handleRequest(CommandHeader header, byte[] data, int dataOffset, int dataLen) {
        byte[] reply = null;
        int replyPos = 15;
        int replyDataSize = 0;
        int errCode = 0;
        int dataPos = header.payloadOffset;
        int dataEnd = dataPos + header.payloadLength;
        switch (header.cmd) {
            // The Open payload is a 32-bit little-endian server byte rate followed by the format
            // that openLine parses.
            case 0x7:       // Open
                reply = new byte[19];
                bytesPerSecond = ByteReader.readInt32LE(data, dataPos, dataEnd);
                errCode = openLine(data, dataPos + 4, header.payloadLength - 4);
                if (errCode == 0) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    if (traceDevice) {
                        System.out.println("Output BytesPerSecond: " + player.getPcmFormat().getAvgBytesPerSec() + " SESSCTR=" + sessionCounter + " concurrent_sess=" + activeSessions);
                    }
                    sessionCounter++;
                    ProtoOutput.writeLE32(reply, replyPos, bytesPerSecond);
                    replyDataSize = 4;
                    // Data queued for an earlier stream is discarded, and all position counters
                    // start again at zero.
                    replyQueue.clear2();
                    playOffset = 0;
                    receivedBytes = 0;
                    bytesWritten = 0;
                    rateRatio = (double) bytesPerSecond / player.getPcmFormat().getAvgBytesPerSec();
                }
                break;

            // forceRestart and the push happen under one lock, so the playback thread sees the
            // restart marker and the Close together. The session leaves the server list here; the
            // thread closes the device later.
            case 0x8:	// WOUT_CloseAudioChannel
            {
                try {
                    lastCloseTime = System.currentTimeMillis();
                    int im_resetctr = ByteReader.readInt32LE(data, dataPos, dataEnd);
                    int im_srvfmtpos = ByteReader.readInt32LE(data, dataPos + 4, dataEnd);
                    int dw_flags = ByteReader.readInt32LE(data, dataPos + 8, dataEnd);
                    if (traceDevice) {
                        System.out.println("*** WOUT_CloseAudioChannel im_resetctr=" + im_resetctr + " im_doat_outbps=" + im_srvfmtpos);
                    }
                    synchronized (pendingCommands) {
                        forceRestart(im_resetctr);
                        pendingCommands.pushMessage((byte) 0x8, im_resetctr, im_srvfmtpos);
                    }
                    replyQueue.notifyQueue();
                    server.sessions.removeElement(this);
                } catch (Exception e) {
                    System.out.println("CloseDevReq " + e);
                    releaseDevice();
                    errCode = 0x2;
                }
            }
            break;

            // The payload is reset counter, target server position and flags, each 32-bit
            // little-endian. The reply carries the current play position.
            case 0x9:	// WOUT_PauseDevice
            {
                reply = new byte[19];
                if (traceDevice) {
                    System.out.println("WOUT_PauseDevice: q.size=" + replyQueue.size() + " q.rec=" + replyQueue.getBytesQueued() + " BWTO=" + player.getBytesPlayed() + " BPOS=" + player.getBaseOffset());
                }
                int im_resetctr = ByteReader.readInt32LE(data, dataPos, dataEnd);
                int im_srvfmtpos = ByteReader.readInt32LE(data, dataPos + 4, dataEnd);
                int dw_flags = ByteReader.readInt32LE(data, dataPos + 8, dataEnd);
                if (traceDevice) {
                    System.out.println("*** WOUT_PauseDevice im_resetctr=" + im_resetctr + " im_doat_outbps=" + im_srvfmtpos);
                }
                // The difference in bytes between the target and the base offset; it is converted
                // to milliseconds only for the trace line.
                int millisp = (int) (im_srvfmtpos - player.getBaseOffset());
                if (traceDevice) {
                    System.out.println(">>> must be delayed " + (millisp * 1000 / player.getPcmFormat().getAvgBytesPerSec()));
                }
                synchronized (pendingCommands) {
                    forceRestart(im_resetctr);
                    pendingCommands.pushMessage((byte) 0x9, im_resetctr, im_srvfmtpos);
                }
                replyQueue.notifyQueue();
                ProtoOutput.writeLE32(reply, replyPos, (int) (getPlayPosition()));
                replyDataSize = 4;
                break;
            }

            case 0xA:	// WOUT_RestartDevice
            {
                reply = new byte[19];
                int im_resetctr = ByteReader.readInt32LE(data, dataPos, dataEnd);
                int im_srvfmtpos = ByteReader.readInt32LE(data, dataPos + 4, dataEnd);
                if (traceDevice) {
                    System.out.println("*** WOUT_RestartDevice im_resetctr=" + im_resetctr + " im_srvfmtpos=" + im_srvfmtpos);
                }
                // Restart is queued without forceRestart; its target becomes cmd.deviceId, which
                // run compares against the 200 ms rule.
                pendingCommands.pushMessage((byte) 0xA, im_resetctr, im_srvfmtpos);
                replyQueue.notifyQueue();
                ProtoOutput.writeLE32(reply, replyPos, (int) (getPlayPosition()));
                replyDataSize = 4;
                break;
            }

            case 0xB:	// WOUT_ResetDevice
            {
                reply = new byte[19];
                int im_resetctr = ByteReader.readInt32LE(data, dataPos, dataEnd);
                int im_srvfmtpos = ByteReader.readInt32LE(data, dataPos + 4, dataEnd);
                // The third field is read only for tracing.
                int obpsreal = ByteReader.readInt32LE(data, dataPos + 8, dataEnd);
                if (traceDevice) {
                    System.out.println("*** WOUT_ResetDevice im_doat_outbps=" + im_srvfmtpos + " im_resetctr=" + im_resetctr + " obpsreal=" + obpsreal);
                }
                int millisr = (int) (im_srvfmtpos - player.getBaseOffset());
                if (traceDevice) {
                    System.out.println(">>> must be delayed " + (millisr * 1000 / player.getPcmFormat().getAvgBytesPerSec()));
                }
                synchronized (pendingCommands) {
                    forceRestart(im_resetctr);
                    pendingCommands.pushMessage((byte) 0xB, im_resetctr, im_srvfmtpos);
                }
                replyQueue.notifyQueue();
                ProtoOutput.writeLE32(reply, replyPos, (int) (getPlayPosition()));
                replyDataSize = 4;
                break;
            }

            // The payload holds left and right volume as unsigned 16-bit little-endian values.
            case 0xC:	// WOUT_SetVolumeControl
                setVolume(data, dataPos, header.payloadLength);
                break;

            case 0xD:	// WOUT_GetVolumeControl
                reply = new byte[19];
                // Right volume in the high 16 bits, left in the low. Example: left 0x1000 and
                // right 0x2000 give 0x20001000.
                ProtoOutput.writeLE32(reply, replyPos, getVolumeWord());
                replyDataSize = 4;
                break;

            // Wave data. subId bit 0 is play and bit 4 is more data (both only traced); bit 1 asks
            // for a status reply. The payload starts with reset counter, server position and
            // format update id, then the audio bytes.
            case 0xE: // WOUT_WaveData
            {
                if (header.subId == -1) {
                    System.out.println("Warning: No iDeviceState specified");
                }
                boolean bPlay = (header.subId & 1) != 0;
                boolean bMore = (header.subId & 0x10) != 0;
                try {
                    int im_writePos = dataPos + 12;
                    int im_writeLen = header.payloadLength - 12;
                    int im_resetctr = ByteReader.readInt32LE(data, dataPos, dataEnd);
                    int im_srvfmtpos = ByteReader.readInt32LE(data, dataPos + 4, dataEnd);
                    int dw_flags = ByteReader.readInt32LE(data, dataPos + 8, dataEnd);
                    if (traceWave) {
                        System.out.println("WOUT_WaveData: im_resetctr=" + im_resetctr + " im_srvfmtpos=" + im_srvfmtpos + " chunk=" + dw_flags + " bMore=" + bMore + " time=" + System.currentTimeMillis() + " devstate=0x" + Integer.toHexString(header.subId));
                    }
                    if (im_writeLen > 0) {
                        // The audio is copied into a pooled chunk so it outlives the request
                        // buffer. Its tags decide in run whether it is dropped, held or written.
                        QueueItem chunk = obtainChunk(im_writeLen);
                        chunk.procId = im_resetctr;
                        chunk.deviceId = im_srvfmtpos;
                        chunk.reserved = dw_flags;
                        receivedBytes += im_writeLen;
                        System.arraycopy(data, im_writePos, chunk.data, 0, im_writeLen);
                        if ((header.subId & 2) != 0) {
                            reply = new byte[50];
                            replyDataSize = writeStatus(reply, replyPos, 50, header.seqNo, im_srvfmtpos, im_resetctr);
                        } else {
                            // Without a status request, the buffered byte count is still sampled
                            // into the statistics that the next status reply reports.
                            int msminrest = (int) (player.getBytesPlayed() - player.getBaseOffset());
                            if (msminrest < 0) {
                                msminrest = 0;
                            }
                            if (msminrest < minRest) {
                                minRest = msminrest;
                            }
                            restSum += msminrest;
                            restSamples++;
                        }
                        replyQueue.enqueue(chunk, true);
                        if (traceWave) {
                            System.out.println("moredata=" + bMore + " bPlay=" + bPlay);
                        }
                        break;
                    }
                    // An empty payload queues nothing; it is only logged, with a status reply if
                    // one was asked for.
                    System.out.println("DirectPause: q.size=" + replyQueue.size() + " q.rec=" + replyQueue.getBytesQueued() + " BWTO=" + player.getBytesPlayed() + " BPOS=" + player.getBaseOffset());
                    if ((header.subId & 2) != 0) {
                        System.out.print("WOUT_WaveData-> ");
                        reply = new byte[50];
                        replyDataSize = writeStatus(reply, replyPos, 50, header.seqNo, im_srvfmtpos, im_resetctr);
                    }
                } catch (Exception e) {
                    System.out.println("WaveDataReq Error: " + e);
                    e.printStackTrace();
                    // A parse or copy failure closes the player and answers with error 2.
                    releaseDevice();
                    errCode = 0x2;
                }
            }
            break;

            case 0xF:	// WOUT_GetPosDevice
                try {
                    int im_resetctr = ByteReader.readInt32LE(data, dataPos, dataEnd);
                    int im_srvfmtpos2 = ByteReader.readInt32LE(data, dataPos + 4, dataEnd);
                    // Wakes the playback thread, so pending commands and data are handled
                    // promptly, and then answers with a status.
                    if (!closed) {
                        replyQueue.notifyQueue();
                    }
                    reply = new byte[50];
                    if (traceWave) {
                        System.out.println("WOUT_GetPosDevice: im_srvfmtpos=" + im_srvfmtpos2);
                    }
                    replyDataSize = writeStatus(reply, replyPos, 50, header.seqNo, im_srvfmtpos2, im_resetctr);
                } catch (Exception e) {
                    System.out.println("GetPosReq " + e);
                    releaseDevice();
                    errCode = 0x2;
                }
                break;

            // Format change. If the backend can play the format, the change either reuses
            // defaultPlayer with a codec chain that converts into its PCM format, or uses a new
            // player. Error 3 means unsupported and 2 means failure.
            case 0x10:	// WOUT_ChangeFmtDevice
            {
                System.out.println("JHLTCSession ChangeFmtDevice at=" + System.currentTimeMillis());
                AudioFormat af = null;
                try {
                    int im_resetctr = ByteReader.readInt32LE(data, dataPos, dataEnd);
                    int im_srvfmtpos = ByteReader.readInt32LE(data, dataPos + 4, dataEnd);
                    af = AudioFormat.fromBytes(data, dataPos + 8, dataEnd, false);
                    if (channel.audio.canPlay(af)) {
                        System.out.println("JHLTCSession: ChangeFormat - Format supported." + af);
                        AudioPlayer2 ap_cmdlineinfo = null;
                        Codec cdc_new = null;
                        // A new player is used when useFallbackFormat is set or when no conversion
                        // chain can be built. Matching formats keep the default player with a null
                        // chain.
                        boolean bSoundNoDefault = useFallbackFormat;
                        if (!bSoundNoDefault) {
                            AudioFormat af_ads = defaultPlayer.getPcmFormat();
                            System.out.println("   ads_wfxline=" + af_ads);
                            ap_cmdlineinfo = defaultPlayer;
                            if (!af.matchesFormat(af_ads)) {
                                cdc_new = channel.audio.buildChain(af, af_ads);
                                if (cdc_new == null) {
                                    bSoundNoDefault = true;
                                }
                            }
                            System.out.println("   ads_cdcnew=" + cdc_new);
                        }
                        if (bSoundNoDefault) {
                            ap_cmdlineinfo = createPlayer(af);
                        }
                        AudioCommand adq_cmd = new AudioCommand((byte) 0x10);
                        adq_cmd.procId = im_resetctr;
                        adq_cmd.deviceId = im_srvfmtpos;
                        adq_cmd.lineInfo = ap_cmdlineinfo;
                        adq_cmd.device = cdc_new;
                        adq_cmd.format = af;
                        // Updated at once, so a second change queued before this one runs already
                        // builds on the player chosen here.
                        defaultPlayer = ap_cmdlineinfo;
                        pendingCommands.push(adq_cmd);
                        replyQueue.notifyQueue();
                        reply = new byte[19];
                        ProtoOutput.writeLE32(reply, replyPos, bytesPerSecond);
                        replyDataSize = 4;
                        System.out.println("*** WOUT_ChangeFmtDevice im_resetctr=" + im_resetctr + " im_srvfmtpos=" + im_srvfmtpos);
                    } else {
                        errCode = 3;
                    }
                } catch (Exception e) {
                    System.out.println("ChangeSendFormatReq Error: " + e);
                    errCode = 0x2;
                }
                if (errCode != 0) {
                    System.out.println("SoundLink: ChangeFormat - Format not supported." + af);
                }
                break;
            }

            case 0x11:	// WOUT_DrainDevice
            {
                int im_resetctr = ByteReader.readInt32LE(data, dataPos, dataEnd);
                if (traceDevice) {
                    System.out.println("WOUT_DrainDevice: im_resetctr=" + im_resetctr + " time=" + System.currentTimeMillis());
                }
                synchronized (pendingCommands) {
                    forceRestart(im_resetctr);
                    // Drain has no target position, so it carries -1.
                    pendingCommands.pushMessage((byte) 0x11, im_resetctr, -1);
                }
                replyQueue.notifyQueue();
                break;
            }

            case 0x12:	// WOUT_SetDriverState
            {
                // Any state value signals the monitor and ends run's 10-second wait for a driver
                // answer; only state 1 is counted.
                int iDri_state = ByteReader.readInt32LE(data, dataPos, dataEnd);
                System.out.println("WOUT_SetDriverState: im_state=" + iDri_state);
                synchronized (replyQueue) {
                    if (iDri_state == 1) {
                        driverStateChanges++;
                    }
                    replyQueue.signal();
                }
                break;
            }

            default:
                System.out.println("WOUT Unknown command cmd=" + Integer.toHexString(header.cmd));
                // Unknown commands answer with error 1.
                errCode = 0x1;
        }
        if ((header.flags & 1) != 0) {
            if (errCode != 0) {
                System.out.println("JHLTCSession Sending reply for cmd=" + header.cmd + " iExtraLen=" + replyDataSize + " iErr=" + errCode + " at=" + System.currentTimeMillis());
            }
            channel.sendPacket(header, reply, replyPos, replyDataSize, errCode);
        }
    }

    /**
     * Must be called with pendingCommands locked. If a Restart for the same reset counter is
     * queued, it is forced by setting its target to -1. Otherwise a -1 marker is inserted just
     * after the last command of an earlier generation. Example: with [Reset r2, Pause r3] and
     * counter 3, the marker goes to index 1.
     */
    private void forceRestart(int resetCounter) {
        int loc_listlen = pendingCommands.size();
        if (traceDevice) {
            System.out.println("force_restart(): session=" + this + " adq_cmd.size=" + loc_listlen + " time=" + System.currentTimeMillis() + " im_resetctr=" + resetCounter);
        }
        int replace_index = -1;
        for (int i = 0; i < loc_listlen; i++) {
            QueueItem cmd_check = (QueueItem) pendingCommands.get(i);
            if (traceDevice) {
                System.out.println("force_restart(): aqe_cmd.by_cmd=" + cmd_check.type + " aqe_cmd.im_resetctr=" + cmd_check.procId);
            }
            if (cmd_check.procId < resetCounter) {
                replace_index = i;
            } else if (cmd_check.procId == resetCounter) {
                if (cmd_check.type == 0xA) { // a pending restart is forced instead
                    cmd_check.deviceId = -1;
                    return;
                }
            }
        }
        QueueItem adq_cmd = new QueueItem((byte) -1);
        adq_cmd.procId = resetCounter;
        pendingCommands.insert(replace_index + 1, adq_cmd);
    }

    /**
     * Replaces any existing player with one for the format in the payload. It returns 0 on
     * success, 3 when the format cannot be played, and 4 on any error.
     */
    private int openLine(byte[] data, int off, int len) {
        int errCode = 0;
        try {
            if (traceDevice) {
                System.out.println("OpenLine: ExtraLen=" + len);
            }
            if (player != null) {
                player.closeCodec();
                player = null;
                defaultPlayer = null;
            }
            AudioFormat af = AudioFormat.fromBytes(data, off, off + len, false);
            if (traceDevice) {
                System.out.println("OpenLine: c_waveformatex=" + af);
            }
            if (channel.audio.canPlay(af)) {
                if (traceDevice) {
                    System.out.println("OpenLine: createPlayer");
                }
                player = createPlayer(af);
                defaultPlayer = player;
            } else {
                System.err.println("SoundLink: Open - Format not supported." + af);
                errCode = 3;
            }
        } catch (Throwable e) {
            System.err.println("SoundLink: OpenLine -  " + e);
            errCode = 4;
        }
        return errCode;
    }

    /**
     * The new player takes the session's current effective volume and mute state, and starts
     * paused and inactive until a Restart starts it.
     */
    protected AudioPlayer2 createPlayer(AudioFormat af) throws Exception {
        AudioPlayer2 ap = channel.audio.createPlayer(af);
        if (traceDevice) {
            System.out.println("JHLTCSession.createPlayer LeftVol=" + volumeControl.effectiveLeft + " RightVol=" + volumeControl.effectiveRight);
        }
        ap.setVolume(volumeControl.effectiveLeft, volumeControl.effectiveRight);
        ap.setMuted(volumeControl.effectiveMuted);
        ap.setPaused(true);
        ap.verifyCodec();
        ap.setActive(false);
        return ap;
    }

    private void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * closed is set even when no player exists, so the loop still ends.
     */
    private void closeDevice() {
        try {
            if (traceDevice) {
                System.out.println("CloseDevice() apAkt=" + player);
            }
            if (player != null) {
                replyQueue.clear2();
                player.closeCodec();
                player = null;
            }
            closed = true;
        } catch (Exception e) {
            System.err.println("SoundLink: CloseDevice - " + e);
        }
    }

    /**
     * Discards buffered audio, starts the player again and zeroes playOffset. A failure releases
     * the player.
     */
    protected void resetDevice() {
        try {
            if (player != null) {
                player.reset();
                player.start();
                playOffset = 0;
            }
        } catch (Exception e) {
            System.out.println("ResetDevice " + e);
            releaseDevice();
        }
    }

    /**
     * Pauses, flushes and closes the player and drops queued data. Later commands must not expect
     * a player after this.
     */
    private void releaseDevice() {
        if (player != null) {
            player.pause();
            player.flush();
            replyQueue.clear2();
            player.closeCodec();
            player = null;
        }
    }

    /**
     * Writes the 35-byte status at dataPos and returns its length. Fields: play position, buffered
     * bytes and minimum buffered bytes (both scaled by rateRatio), a flags byte, 16-bit sequence
     * number, echoed server position, acknowledged reset counter, requested counter, received
     * bytes, and a zero word.
     */
    private int writeStatus(byte[] statapack, int dataPos, int respLength, int seqNo, int im_srvfmtpos, int iProcCtr) {
        int iBytesPerSec;
        long iBytesPlayed;
        long iBasePos;
        int iPlayDataPos;
        int iAckedProcCtr;
        // These are read under the replyQueue monitor, so a concurrent Reset cannot show up
        // halfway.
        synchronized (replyQueue) {
            iBytesPerSec = player.getPcmFormat().getAvgBytesPerSec();
            iBytesPlayed = player.getBytesPlayed();
            iBasePos = player.getBaseOffset();
            iPlayDataPos = (int) getPlayPosition();
            iAckedProcCtr = resetCounter;
        }
        int rest = (int) (iBytesPlayed - iBasePos);
        if (rest < 0) {
            rest = 0;
        }
        // Buffered audio in milliseconds, used only for tracing. Example: 8820 bytes at 88200 B/s
        // is 100 ms.
        int iWR = 1000 * rest / iBytesPerSec;
        if (rest < minRest) {
            minRest = rest;
        }
        restSum += rest;
        restSamples++;
        if (traceDevice && iWR < 50) {
            System.out.println("STREAMPOS BytePos=" + iPlayDataPos + " iRest=" + rest + " iRestInMillis=" + iWR + " ms iRestMin=" + minRest + " q.size()=" + replyQueue.size() + " iAvgRest=" + restSum / restSamples);
        }
        // Scaled into server units. Example: 8820 buffered bytes at ratio 2.0 are reported as
        // 17640.
        int iRestTemp = (int) (rateRatio * rest);
        int iRestMinTemp = (int) (rateRatio * minRest);
        ProtoOutput.writeLE32(statapack, dataPos, iPlayDataPos);
        ProtoOutput.writeLE32(statapack, dataPos + 4, iRestTemp);
        ProtoOutput.writeLE32(statapack, dataPos + 8, iRestMinTemp);
        // The statistics cover only the span since the previous status reply.
        minRest = Integer.MAX_VALUE;
        restSum = 0;
        restSamples = 0;
        // Bit 0 of the flags byte is set when the player is playing.
        if (player.isPlaying()) {
            // The flag bits are OR-ed into the byte, so it must start at zero; each caller passes
            // a freshly allocated array.
            statapack[dataPos + 12] |= 0x1;
        }
        if (rest == 0 && bytesWritten == receivedBytes) {
            statapack[dataPos + 12] |= 0x8; // everything received has been played
            System.out.println("STREAMPOS: All work done " + iBasePos);
        }
        ProtoOutput.writeLE16(statapack, dataPos + 13, seqNo);
        ProtoOutput.writeLE32(statapack, dataPos + 15, im_srvfmtpos);
        ProtoOutput.writeLE32(statapack, dataPos + 19, iAckedProcCtr);
        ProtoOutput.writeLE32(statapack, dataPos + 23, iProcCtr);
        ProtoOutput.writeLE32(statapack, dataPos + 27, (int) receivedBytes);
        ProtoOutput.writeLE32(statapack, dataPos + 31, 0);
        return 35; // length of the status payload
    }

    /**
     * Played position in server units: the base offset scaled by rateRatio plus playOffset.
     * Example: base 44100, ratio 2 and offset 10000 give 98200. The result is 0 without a player.
     */
    protected synchronized long getPlayPosition() {
        long lt = 0;
        if (player != null) {
            lt = (long) (rateRatio * player.getBaseOffset());
            lt += playOffset;
        }
        return (int) lt;
    }

    /**
     * Same value as getPlayPosition, but without the lock and without a null check; only the
     * playback thread calls it.
     */
    private long getServerPosition() {
        long outbps = (long) (rateRatio * player.getBaseOffset());
        return playOffset + outbps;
    }

    /**
     * Position of everything handed to the player so far, in server units; it becomes bwtos_max
     * after each write.
     */
    private long getBufferedPosition() {
        long inbps = (long) (rateRatio * player.getBytesPlayed());
        return playOffset + inbps;
    }

    /**
     * Returns false and logs the error when the payload is too short to read.
     */
    private boolean setVolume(byte[] data, int dataOffset, int dataLen) {
        try {
            int dataEnd = dataOffset + dataLen;
            int left = ByteReader.readUint16LE(data, dataOffset, dataEnd);
            int right = ByteReader.readUint16LE(data, dataOffset + 2, dataEnd);
            volumeControl.setVolume(left, right);
            return true;
        } catch (Exception e) {
            System.out.println("SetVolumeControl " + e);
            return false;
        }
    }

    private int getVolumeWord() {
        return volumeControl.rightVolume << 16 | volumeControl.leftVolume;
    }

    /**
     * closeDevice already sets closed. Setting it again under the monitor, with a signal, wakes a
     * run loop that is waiting. The session then stops listening to volume changes and leaves the
     * server's session list.
     */
    protected void close() {
        if (traceDevice) {
            System.out.println("JHLTCSession.close() entered");
        }
        closeDevice();
        synchronized (replyQueue) {
            closed = true;
            replyQueue.signal();
        }
        if (parentVolumeControl != null) {
            parentVolumeControl.removeChild(volumeControl);
            parentVolumeControl = null;
        }
        if (volumeControl != null) {
            volumeControl.removeListener(this);
            volumeControl = null;
        }
        server.sessions.removeElement(this);
        if (traceDevice) {
            System.out.println("JHLTCSession.close() successful");
        }
    }

    private void recycleChunk(QueueItem qi) {
        synchronized (chunkLock) {
            chunkPool.addLast(qi);
        }
    }

    /**
     * Takes the first pooled chunk and reuses it if it is large enough. A chunk that is too small
     * is dropped, and a new one of maxChunkSize is allocated. Example: requests of 1000 and then
     * 4000 bytes; the 1000-byte chunk is dropped and a 4000-byte one is made.
     */
    private QueueItem obtainChunk(int minimumSize) {
        QueueItem qi = null;
        if (chunkPool.size() > 0) {
            synchronized (chunkLock) {
                qi = (QueueItem) chunkPool.removeFirst();
            }
            if (minimumSize <= qi.data.length) {
                qi.length = minimumSize;
                return qi;
            }
        }
        if (minimumSize > maxChunkSize) {
            maxChunkSize = minimumSize;
        }
        qi = new QueueItem((byte) 0xE, maxChunkSize);
        qi.length = minimumSize;
        return qi;
    }

    /**
     * Forwards the session volume to the current player, if any; a player created later gets the
     * volume in createPlayer.
     */
    @Override
    public void onVolumeChanged(int vl, int vr) {
        System.out.println("JHLTCSession.volumeHasChanged: iMSVolL=" + vl + " iMSVolR=" + vr);
        if (player != null) {
            player.setVolume(vl, vr);
        }
    }

    /**
     * Forwards mute state the same way as the volume.
     */
    @Override
    public void onMuteChanged(boolean m) {
        System.out.println("JHLTCSession.muteHasChanged: bMute=" + m);
        if (player != null) {
            player.setMuted(m);
        }
    }
}
