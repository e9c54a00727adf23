/*
 * Records audio for one channel and streams it back through the session as packets. handleCommand
 * runs on the caller's thread. It opens the recorder itself for command 7 and passes close, stop,
 * start and reset to the session's own thread through commandQueue, signalling the queue each
 * time. run() takes one queued command per loop pass and, while recording, reads chunks sized from
 * chunkTime and sends each one with the header saved by command 12. chunkTime and activeCommand
 * are shared under this object's monitor, the recorder under its own monitor, and lock carries the
 * close handshake; command 7 must precede 10, and audio flows only once 12 has set a non-zero
 * chunk time.
 */
package hob.rdpsound;

import app.audio.AudioFormat;
import app.audio.AudioRecorder;
import app.io.ByteReader;
import app.io.ProtoOutput;

class AudioSession extends Thread implements VolumeListener {
    protected static long[] crcTable = new long[256];
    /**
     * Owner whose sessions list holds this session; command 8 removes the session from that list.
     */
    private AudioInputHandler owner;
    protected AudioChannel session;
    /**
     * Recorder opened by command 7, null before that and after a successful close; reads, stops
     * and closes all hold its monitor.
     */
    protected AudioRecorder line;
    /**
     * Volume node whose effective levels are copied into each newly opened recorder; set to null
     * once the line closes.
     */
    private VolumeControl parentNode;
    private boolean debugEnabled;
    /**
     * Monitor for the close handshake: command 8 waits on it and run() notifies it when its loop
     * ends.
     */
    private final Object lock;
    /**
     * Chunk length in milliseconds from command 12; while it is zero the thread does not read
     * audio.
     */
    private int chunkTime;
    protected int channelIndex;
    protected int channelCount;
    /**
     * Header of the command 12 request, reused as the header of every audio packet sent
     * afterwards.
     */
    private CommandHeader activeCommand;
    private int pendingCount;
    private long bytesSent;
    private long timeoutMillis;
    /**
     * Set by start (10) and cleared by stop, reset and close; run() reads audio only while it is
     * true.
     */
    private boolean recording;
    /**
     * Keeps run() looping; set when a line opens and cleared only when the thread processes a
     * close.
     */
    private boolean running;
    /**
     * Hands device commands from handleCommand and requestClose to the session thread.
     */
    MessageQueue commandQueue;
    
    /**
     * Registers with parentNode right away, so volume and mute changes reach the recorder once one
     * is open; debug output follows the channel's debug flag.
     */
    public AudioSession(AudioInputHandler owner, VolumeControl parentNode, int channelIndex, int channelCount) {
        super("JWT - ExampleAudio recording");
        this.lock = new Object();
        this.pendingCount = 0;
        this.bytesSent = 0L;
        this.timeoutMillis = 8820L;
        this.owner = owner;
        this.session = owner.callbacks;
        this.parentNode = parentNode;
        this.channelIndex = channelIndex;
        this.channelCount = channelCount;
        this.commandQueue = new MessageQueue();
        this.line = null;
        this.chunkTime = 0;
        
        parentNode.addListener(this);
        this.debugEnabled = session.debug;
        
    }
    
    
    /**
     * Handles one request and sets err to 0 on success, 1 for an unknown command, or openLine's 3
     * or 4. A reply is sent only when bit 0 of header.flags is set, with extraLen bytes taken from
     * reply starting at offset 15. Only command 7 fills reply, so every other command replies with
     * no extra data.
     */
    protected void handleCommand(CommandHeader header, byte[] payload, int offset, int length) {
        
        byte[] reply = null;
        // Offset of the extra data in reply, after the 15 bytes left for the packet header.
        int iExtraLen = 15;
        int extraLen = 0;
        int err = 0;
        
        switch (header.cmd) {
            
        case 7: // open audio channel
            // The 15 header bytes plus the 4-byte rate written below.
            reply = new byte[19];
            err = openLine(payload, header.payloadOffset, header.payloadLength);
            if (err == 0) {
                // Only the bytes-per-second value is returned, as the 4 bytes at offset 15.
                ProtoOutput.writeLE32(reply, iExtraLen, this.line.getInputFormat().getAvgBytesPerSec());

                extraLen = 4;
                // The line is open but not capturing yet; recording begins only when a queued
                // start command is processed.
                this.running = true;
                this.recording = false;
                // start() throws IllegalThreadStateException if the thread was started before, so
                // a second open swaps the line while the existing loop keeps running.
                try {
                    this.start();
                } catch (IllegalThreadStateException ignored) {
                    // thread is already running
                }
            }
            break;
       
        case 8: // close audio channel
            // The close itself runs on the session thread, which may be inside a read that holds
            // the line's monitor.
            commandQueue.pushMessage((byte) 8, 0, 0);
            commandQueue.notifyQueue();
            if ( debugEnabled )
                System.out.println("*** WIN_CloseAudioChannel ***");
            // Waits at most 500 ms for run() to signal that its loop has ended; if the wait times
            // out, the session is removed anyway.
            try {
                synchronized(lock) {
                   lock.wait( 500);
                }
            } catch (Exception e) {
                System.err.println("JHLTCaudioIn::run "+e);
                e.printStackTrace();
            }           
            this.owner.sessions.removeElement(this);
            break;
            
        case 9: // stop device
            commandQueue.pushMessage((byte) 9, 0, 0);
            commandQueue.notifyQueue();
            if ( debugEnabled )
                System.out.println("*** WIN_StopDevice ***");
            break;
            
        case 10: // start device
            commandQueue.pushMessage((byte) 10, 0, 0);
            commandQueue.notifyQueue();
            if (debugEnabled)
                System.out.println("*** WIN_StartDevice ***");
            break;
            
        case 11: // reset device
            commandQueue.pushMessage((byte) 11, 0, 0);
            commandQueue.notifyQueue();
            if (debugEnabled)
                System.out.println("*** WIN_ResetDevice ***");
            break;
            
        case 12: // register for record device
            synchronized (this) {
                // Reads the chunk time as a little-endian 32-bit value; run() copies chunkTime and
                // activeCommand under the same monitor, so it never sees one without the other.
                this.chunkTime = ByteReader.readInt32LE(payload, header.payloadOffset, header.payloadOffset + header.payloadLength);
                this.activeCommand = header;
                if (debugEnabled)
                        System.out.println("WIN_RegForRecordDevice chunktime=" + chunkTime);
            }
            
            // Signals the queue even though nothing was queued, so a thread waiting in awaitChange
            // can pick up the new chunk time.
            commandQueue.notifyQueue();
            break;
        default:
            System.out.println("WIN Unknown command cmd=" + Integer.toHexString(header.cmd));
            err = 1;
            break;
        }
        
        if ((header.flags & 1) != 0) {
            if (err != 0)
                System.out.println("JHLTCSessionIn: Sending reply for cmd=" + header.cmd +
                        " iExtraLen=" + extraLen + " iErr=" + err);

            session.sendPacket(header, reply, iExtraLen, extraLen, err);
        }
    }

    /**
     * Replaces any open recorder with one for the format encoded in buffer[offset, offset+length).
     * It returns 0 on success, 4 when the audio layer gives no recorder for that format, and 3
     * when parsing or opening throws.
     */
    private int openLine(byte[] buffer, int offset, int length) {
        int result;
        try {
            if (this.line != null) {
                this.line.close();
            }
            
            AudioFormat formatInfo = AudioFormat.fromBytes(buffer, offset, offset + length, false);
            if ( debugEnabled )
                System.out.println("JHLTCSessionIn.OpenLine(): " + formatInfo);
            this.line = session.audio.createRecorder(formatInfo);
            if (this.line == null) {
                // no recorder for this format
                return 4;
            } else {
                // A new recorder starts at the node's current effective volume and mute, because
                // the listener callbacks report only later changes.
                line.setVolume(this.parentNode.effectiveLeft, this.parentNode.effectiveRight);
                line.setMuted(this.parentNode.effectiveMuted);               
                line.checkCodecBuffer();
                result = 0;
                return result;
            }
        } catch (Exception e) {
            System.out.println("OpenLine " + e);
            result = 3;
        }

        return result;
    }
    
    
    /**
     * Body of the session thread. Each pass dequeues at most one command, then either reads and
     * sends one chunk if recording or waits up to 100 ms for the queue to change. When the loop
     * ends after a close, it notifies lock to release the wait in handleCommand.
     */
    public void run() {
        int bytesSend = 0;
        byte[] audioReply = null;
        CommandHeader activeCommand = null;
        QueueItem commandQueueItem;      
        
        this.setPriority(Thread.NORM_PRIORITY + 1);
        int chunkTime;
        
        while (this.running) {
            commandQueueItem = null;
            // Dequeues under the queue's monitor, the same monitor held while waiting on the
            // queue.
            synchronized( commandQueue ) {
                if (commandQueue.size() > 0) {
                    commandQueueItem = commandQueue.dequeue();
                }
            }
            if (commandQueueItem != null) {
                switch (commandQueueItem.type) {
                case 8: {
                    if (debugEnabled) System.out.println("JHLTCSessionIn: Close begin");
                    closeLine();
                    this.running = false;
                    this.recording = false;
                    if (debugEnabled) System.out.println("JHLTCSessionIn: Close successful");
                } break;
                case 9: {
                    if (debugEnabled) System.out.println("JHLTCSessionIn: Stop begin");
                    this.recording = false;
                    if (this.line != null) {
                        this.line.stop();
                    }

                    if (debugEnabled) System.out.println("JHLTCSessionIn: Stop successful");
                } break;
                case 10: {
                    if (debugEnabled) System.out.println("JHLTCSessionIn: Start begin");
                    this.line.start();
                    this.recording = true;
                    if (debugEnabled) System.out.println("JHLTCSessionIn: Start successful");
                } break;
                case 11: {
                    if (debugEnabled) System.out.println("JHLTCSessionIn: Reset begin");
                    try {
                        // A failed reset is only logged; recording stops either way.
                        this.line.reset();
                    } catch (Exception e) {
                        System.out.println("JHLTCSessionIn: Reset failed");
                    }

                    this.recording = false;
                    if (debugEnabled) System.out.println("JHLTCSessionIn: Reset successful");
                    
                } break;
                default: {
                } break;
                }
                
            }
            if (this.running && this.recording && this.line != null) {
                try {
                    // Audio is placed after the 15-byte header area, the same offset used for
                    // command replies.
                    int payloadOffset = 15;
                    // Copies the registration made by command 12 as one consistent pair.
                    synchronized( this ) {
                        chunkTime = this.chunkTime;
                        activeCommand = this.activeCommand;
                    }
                    if (chunkTime != 0 && activeCommand != null) {
                        int recorded = 0;
                        // Holding the line's monitor stops closeLine from stopping or closing the
                        // recorder in the middle of a read.
                        synchronized( this.line ){
                            // Bytes per chunk = milliseconds × bytes per second / 1000, computed
                            // as a long; for example, 20 ms at 176400 B/s gives 3528 bytes.
                            long chunkBytes = ((long) chunkTime * this.line.getInputFormat().getAvgBytesPerSec()) / 1000L;
                            // A negative size, or one too large to fit in an int-sized buffer
                            // together with the 15-byte header, falls back to 0, so nothing is
                            // read on this pass.
                            if ( chunkBytes < 0 || chunkBytes > (long) Integer.MAX_VALUE - payloadOffset )
                                chunkBytes = 0;
                            int chunkSize = (int) chunkBytes;
                        
                            // The packet buffer is reused across passes and only ever grows.
                            if ( audioReply==null || audioReply.length<(chunkSize+payloadOffset) )
                                audioReply = new byte[chunkSize+payloadOffset];
                            
                            
                            AudioFormat  formatInfo = this.line.getInputFormat();
                            // The last argument is chunkSize rounded down to whole blocks: 3530
                            // bytes with a block align of 4 gives 3528.
                            if ( chunkSize>0 )
                                recorded = this.line.readInto(audioReply, payloadOffset, chunkSize, chunkSize-(chunkSize%formatInfo.getBlockAlign()) );
                        }
                        // Only a read that returned data produces a packet; bytesSend totals the
                        // audio bytes for the exit log.
                        if ( recorded>0 ) {
                            audioReply[11] = (byte) 0;
                            session.sendPacket(activeCommand, audioReply, payloadOffset, recorded, 0);
                            bytesSend += recorded;
                        }
                    }
                    else {
                        // Recording but not yet registered: waits up to 50 ms for a queue change,
                        // then checks again.
                        try {
                            synchronized(commandQueue) {
                                commandQueue.awaitChange(50L);
                            }
                        } catch (Exception e) {
                            System.err.println("JHLTCaudioIn::run "+e);
                            e.printStackTrace();  
                        }
                    }
                } catch (Exception e) {
                    System.err.println("JHLTCaudioIn::run "+e);
                    e.printStackTrace();
                }
                // Skips the idle wait below, so recording passes run back to back.
                continue;
           } 
            
           try {
                 // Not recording: waits up to 100 ms for a new command.
                 synchronized( commandQueue ) {
                     if ( debugEnabled ) System.out.println("> run() wait in");
                     commandQueue.awaitChange(100L);
                     if ( debugEnabled ) System.out.println("> run() wait done");
                 }
           } catch (Exception e) {
               System.out.println("JHLTCaudioIn::run "+e);
               e.printStackTrace();
           }
                  
        }
        
        try {
            // Releases the close handler's wait on lock.
            synchronized(lock) { lock.notify(); }
        } catch (Exception e) {
            System.err.println("JHLTCaudioIn::run " + e);
            e.printStackTrace();
        }
        if ( debugEnabled )
            System.out.println("JHLTCaudioIn::run leave BytesSend=" + bytesSend);
    }
    
   /**
    * Detaches from the volume tree first, so no later callbacks reach this session. It then stops,
    * flushes and closes the recorder under the recorder's monitor, which makes it wait for any
    * read in progress. Errors are only logged, and line becomes null only when closing did not
    * throw.
    */
   private synchronized void closeLine() {
        if ( this.parentNode != null ) {
            this.parentNode.removeListener(this);
            this.parentNode = null;
        }

        try {
            if (this.line != null) {
                if (debugEnabled) System.out.println("close() sync arAkt");
                synchronized(this.line){
                    if ( debugEnabled ) System.out.println("close() sync in");
                    line.stop();
                    line.flush();
                    line.close();
                    
                }
                if ( debugEnabled )
                    System.out.println("Device closed()");
               
                line = null;
            }
        } catch (Exception e) {
            System.out.println("CloseDevice " + e);
        }
   }
    
   
   /**
    * Queues a close without calling notifyQueue, so the thread sees it on a later loop pass once
    * its current wait ends.
    */
   protected void requestClose () {
       commandQueue.pushMessage((byte) 8, 0, 0);
   }
   


   /**
    * Called by VolumeControl with the node's effective levels; a change that arrives before a line
    * is open is not stored here, but openLine later copies the levels from the node.
    */
   public void onVolumeChanged(int left, int right) {
       if ( this.line != null )
           this.line.setVolume( left, right);
   }

   public void onMuteChanged(boolean mute) {
       if (this.line != null)
           this.line.setMuted( mute);
       
   }
   
}
