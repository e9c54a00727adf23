/*
 * Runs the client side of an audio-input virtual channel: onData reads the first byte of each
 * server message as its id, answers ids 1, 2, 3 and 7, and treats anything else as an Error.
 * Message 2 picks which offered formats can be recorded within the quality range and stores them
 * in codecs, so messages 3 and 7 only work after it, since their codec indices are checked against
 * that array. Message 3 opens an AudioRecorder and starts one background thread, which reads
 * captured audio and sends it as id-6 packets. onData, the recording thread and close share
 * recorder, running and a command queue whose monitor guards running. Outgoing sends are
 * serialized through the instance monitor.
 */
package hob.rdpsound;

import a.collections.LinkedSequence;
import app.audio.AudioFormat;
import app.audio.AudioManager;
import app.audio.AudioRecorder;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.ProtoOutput;

import java.util.Vector;

class AudioInputChannel extends VirtualChannel implements Runnable {
   private final int verbosity;
   private final RdpSettings2 session;
   /**
    * Formats sent in the last format reply, in reply order, so a server codec index selects one of
    * them; null until message 2 arrives.
    */
   private AudioFormat[] codecs;
   /**
    * Integer commands for the recording thread; its monitor also guards running.
    */
   private final LinkedSequence queue;
   /**
    * Set by close; from then on sendPacket drops every packet and returns false.
    */
   private boolean closed;
   /**
    * True while a recording thread is alive; read and written only under the queue lock, so at
    * most one thread is started at a time.
    */
   private boolean running;
   private AudioRecorder recorder;
   private AudioFormat currentFormat;
   private int currentCodecIndex;
   private int framesPerPacket;
   /**
    * Prebuilt one-byte id-5 message, sent just before the format reply and before every audio
    * packet.
    */
   private final ProtoOutput probeBuffer;
   /**
    * Bounds on a format's average bytes per second, used to filter the server's format list.
    */
   private final int minQuality;
   private final int maxQuality;

   public AudioInputChannel(RdpSettings2 session) {
      this.session = session;
      this.verbosity = session.getTraceLevel();
      this.queue = new LinkedSequence();
      // An explicit setting of zero or more wins; a negative value means unset and falls back to
      // the range parsed from AUDIOQUALITYIN.
      int codecMin = session.getInt("AUDIOQUALITYINMIN", -1);
      int codecMax = session.getInt("AUDIOQUALITYINMAX", -1);
      int[] range = RdpSettings2.getAudioQualityRange(session.get("AUDIOQUALITYIN"));
      if (codecMin < 0) {
         codecMin = range[0];
      }

      if (codecMax < 0) {
         codecMax = range[1];
      }

      // Keeps the range non-empty, e.g. min 16000 and max 8000 become 16000..16000.
      if (codecMax < codecMin) {
         codecMax = codecMin;
      }

      this.minQuality = codecMin;
      this.maxQuality = codecMax;
      // The message body starts at offset 47 of a 52-byte buffer, leaving 5 bytes for it; every
      // reply below is built the same way.
      ProtoOutput probe = new ProtoOutput(52);
      probe.setStart(47);
      probe.writeRawByte(5);
      probe.markLimit();
      this.probeBuffer = probe;
      session.isConnectorReady();
   }

   protected void onOpen() {
   }

   /**
    * When splitResponse is set, the id-5 message goes out first with tag 2, then the packet with
    * formatTag. Being synchronized keeps that pair together against sends from the other thread.
    * Returns false when closed or when sending throws; ThreadDeath is rethrown instead.
    */
   private synchronized boolean sendPacket(ProtoOutput packet, boolean splitResponse, int formatTag) {
      if (this.closed) {
         return false;
      } else {
         try {
            if (splitResponse) {
               ProtoOutput probe = this.probeBuffer;
               this.sendToManager(probe.getBuffer(), probe.getStart(), probe.size(), 2);
            }

            this.sendToManager(packet.getBuffer(), packet.getStart(), packet.size(), formatTag);
            return true;
         } catch (Throwable t) {
            CoreUtils.rethrowIfThreadDeath(t);
            return false;
         }
      }
   }

   /**
    * Returns null for an unknown codec index or when the manager cannot create a recorder for that
    * codec.
    */
   private AudioRecorder openRecorder(int formatIndex, int framesPerPacket, AudioFormat captureFormat) throws Exception {
      if (!this.isValidCodecIndex(formatIndex)) {
         return null;
      } else {
         AudioFormat requestedFormat = this.codecs[formatIndex];
         AudioRecorder newRecorder = AudioManager.getInstance().createRecorder(requestedFormat);
         if (newRecorder == null) {
            return null;
         } else {
            // One packet of the server's line format in bytes, rescaled to the recorder's input
            // rate. For example, 441 frames at block align 4 give 1764 bytes; with a line rate of
            // 176400 and an input rate of 88200 bytes per second that becomes 882, which is
            // aligned before checkCodec.
            int framePacketSize = framesPerPacket * captureFormat.getBlockAlign();
            AudioFormat inputFormat = newRecorder.getInputFormat();
            int inputFrameSize = CoreUtils.multiplyDivide(inputFormat.getAvgBytesPerSec(), framePacketSize, captureFormat.getAvgBytesPerSec());
            newRecorder.checkCodec(inputFormat.alignSize(inputFrameSize, true));
            return newRecorder;
         }
      }
   }

   protected void onData(byte[] packet, int offset, int length) {
      ByteReader reader = new ByteReader(packet, offset, offset + length);
      int msgId = reader.readUnsignedByte();
      switch(msgId) {
      case 1:
         int version = reader.readInt32LEAt();
         ProtoOutput rdsOpenCmd = new ProtoOutput(52);
         rdsOpenCmd.setStart(47);
         rdsOpenCmd.writeRawByte(1);
         rdsOpenCmd.writeInt32LE(1);
         rdsOpenCmd.markLimit();
         this.sendPacket(rdsOpenCmd, false, 0);
         break;
      case 2:
         int formats = reader.readInt32LEAt();
         int flags = reader.readUint16LEAt();
         int volume = reader.readUint16LEAt();
         int BUFFER_SIZE = 1024;
         AudioManager manager = AudioManager.getInstance();
         // At least 1024 bytes, and never less than the request length plus the 9 trailing zero
         // bytes written below.
         int responseCapacity = Math.max(length + 9, BUFFER_SIZE);
         ProtoOutput RDSoundAudioFmt = new ProtoOutput(47 + responseCapacity);
         RDSoundAudioFmt.setStart(47);
         RDSoundAudioFmt.writeRawByte(2);
         // Leaves room for the count and size fields, which are filled in once the list is
         // written.
         RDSoundAudioFmt.advance(8);
         Vector supported = new Vector();
         AudioFormat closestToMinQuality = null;
         AudioFormat closestToMaxQuality = null;

         // Stops at the declared count or when the message runs out of bytes, whichever comes
         // first.
         for(int index = 0; index < formats && reader.available() > 0; ++index) {
            AudioFormat comparisonFormat = AudioFormat.read(reader, true);
            if (manager.canRecord(comparisonFormat)) {
               if (this.verbosity > 1) {
                  System.out.println("RDPSoundRec["
                     + this.getId()
                     + "]: Supported - "
                     + comparisonFormat
                     + (comparisonFormat.isChanged() ? " (changed)" : ""));
               }

               int quality = comparisonFormat.getAvgBytesPerSec();
               if (quality >= this.minQuality && quality <= this.maxQuality) {
                  supported.addElement(comparisonFormat);
               }

               // Among recordable formats, tracks the one nearest minQuality and the one nearest
               // maxQuality; on a tie the earlier format is kept.
               int currentQualityDiff = Math.abs(this.minQuality - comparisonFormat.getAvgBytesPerSec());
               if (closestToMinQuality == null) {
                  closestToMinQuality = comparisonFormat;
               } else {
                  int closestToMinQualityDiff = Math.abs(this.minQuality - closestToMinQuality.getAvgBytesPerSec());
                  if (currentQualityDiff < closestToMinQualityDiff) {
                     closestToMinQuality = comparisonFormat;
                  }
               }

               currentQualityDiff = Math.abs(this.maxQuality - comparisonFormat.getAvgBytesPerSec());
               if (closestToMaxQuality == null) {
                  closestToMaxQuality = comparisonFormat;
               } else {
                  int closestToMaxQualityDiff = Math.abs(this.maxQuality - closestToMaxQuality.getAvgBytesPerSec());
                  if (currentQualityDiff < closestToMaxQualityDiff) {
                     closestToMaxQuality = comparisonFormat;
                  }
               }
            } else if (this.verbosity > 2) {
               System.out.println("RDPSoundRec[" + this.getId() + "]: NOT Supported - " + comparisonFormat);
            }
         }

         // nothing in the configured range: fall back to the format nearest to it
         if (supported.isEmpty() && closestToMinQuality != null && closestToMaxQuality != null) {
            int clostestToMinQualityDiff = Math.abs(this.minQuality - closestToMinQuality.getAvgBytesPerSec());
            int closestToMaxQualityDiff = Math.abs(this.maxQuality - closestToMaxQuality.getAvgBytesPerSec());
            // A tie goes to the side nearest the minimum. With a range of 8000..16000 and
            // recordable rates 4000 and 22050, the distances are 4000 and 6050, so the 4000 format
            // is offered. If nothing was recordable, the list stays empty.
            if (clostestToMinQualityDiff <= closestToMaxQualityDiff) {
               supported.addElement(closestToMinQuality);
            } else {
               supported.addElement(closestToMaxQuality);
            }
         }

         int supportedCount = supported.size();

         for(int i = 0; i < supportedCount; ++i) {
            AudioFormat format = (AudioFormat)supported.elementAt(i);
            RDSoundAudioFmt.advance(format.writeTo(RDSoundAudioFmt.getBuffer(), RDSoundAudioFmt.getPosition(), true));
         }

         RDSoundAudioFmt.writeZeros(9);
         int endPosition = RDSoundAudioFmt.getPosition();
         RDSoundAudioFmt.setLimit(endPosition);
         // Rewinds to just after the id byte at 47. The size written is endPosition - 56, which
         // counts the bytes after the size field.
         RDSoundAudioFmt.setPosition(48);
         RDSoundAudioFmt.writeInt32LE(supportedCount);
         RDSoundAudioFmt.writeInt32LE(endPosition - RDSoundAudioFmt.getPosition() - 4);
         this.sendPacket(RDSoundAudioFmt, true, 0);
         // Replaces the codec table, so later indices refer to this reply's order.
         this.codecs = new AudioFormat[supportedCount];
         supported.copyInto(this.codecs);
         break;
      case 3:
         int framesPerPacket = reader.readInt32LEAt();
         int codecIndex = reader.readInt32LEAt();
         AudioFormat lineFormat = AudioFormat.read(reader, true);
         if (this.verbosity > 2) {
            AudioFormat codec = this.isValidCodecIndex(codecIndex) ? this.codecs[codecIndex] : null;
            System.out.println("RDPSoundRec["
               + this.getId()
               + "]: Open - line("
               + lineFormat
               + ") - codec("
               + codec
               + ") - "
               + framesPerPacket
               + " frames per packet");
         }

         // A line format with tag 65534 is rebuilt as tag 1, keeping channels, rate, byte rate,
         // block align and bit depth.
         if (lineFormat.getFormatTag() == 65534) {
            lineFormat = new AudioFormat(1, lineFormat.getChannels(), lineFormat.getSampleRate(), lineFormat.getAvgBytesPerSec(), lineFormat.getBlockAlign(), lineFormat.getBitsPerSample(), 0, null);
         }

         ProtoOutput openReply = new ProtoOutput(52);
         openReply.setStart(47);
         openReply.writeRawByte(4);
         // Stays -1 unless a recorder is created; a null result or an exception both report
         // failure.
         int result = -1;

         try {
            // A running recording thread closes the stopped recorder once its read returns.
            AudioRecorder previousRecorder = this.recorder;
            if (previousRecorder != null) {
               previousRecorder.stop();
            }

            this.recorder = this.openRecorder(codecIndex, framesPerPacket, lineFormat);
            if (this.recorder != null) {
               result = 0;
            }
         } catch (Exception ex) {
            this.session.reportErrorWithCause("c_dynvc_audio_input: open failed", ex);
         }

         openReply.writeInt32LE(result);
         openReply.markLimit();
         // The format ack is sent before the open reply, even when opening failed.
         this.sendFormatAck(codecIndex);
         this.sendPacket(openReply, false, 0);
         // Channel state and the thread change only after a successful open.
         if (result == 0) {
            this.currentCodecIndex = codecIndex;
            this.framesPerPacket = framesPerPacket;
            this.currentFormat = lineFormat;
            LinkedSequence queue = this.queue;
            synchronized(queue) {
               // Pending commands are dropped, so the thread begins with a fresh start command. A
               // new thread is created only if none is running, decided under the same lock that
               // run uses to clear running.
               this.queue.clear();
               this.queue.addLast(new Integer(0));
               if (!this.running) {
                  this.running = true;
                  new Thread(this).start();
               }
            }
         }
         break;
      case 7:
         int newCodecIndex = reader.readInt32LEAt();
         // Unknown indices are ignored without a reply.
         if (!this.isValidCodecIndex(newCodecIndex)) {
            break;
         }

         AudioFormat newCodec = this.codecs[newCodecIndex];
         if (this.verbosity > 2) {
            System.out.println("RDPSoundRec["
               + this.getId()
               + "]: Format change - codec("
               + newCodec
               + ")");
         }

         LinkedSequence commandQueue = this.queue;
         // The command and its index are queued under one lock, so run always takes them as a
         // pair.
         synchronized(commandQueue) {
            this.queue.addLast(new Integer(2));
            this.queue.addLast(new Integer(newCodecIndex));
         }
         break;
      // Any other message id aborts with an Error.
      default:
         throw new Error("unsupported message id 0x" + Integer.toHexString(msgId));
      }
   }

   private boolean isValidCodecIndex(int index) {
      return this.codecs != null && index >= 0 && index < this.codecs.length;
   }

   private void sendFormatAck(int formatIndex) {
      ProtoOutput RDSoundAudioFormatAck = new ProtoOutput(52);
      RDSoundAudioFormatAck.setStart(47);
      RDSoundAudioFormatAck.writeRawByte(7);
      RDSoundAudioFormatAck.writeInt32LE(formatIndex);
      RDSoundAudioFormatAck.markLimit();
      this.sendPacket(RDSoundAudioFormatAck, false, 0);
   }

   public void run() {
      LinkedSequence queue = this.queue;
      // Starts small; its capacity is raised after each recorder start.
      ProtoOutput audioInPkt = new ProtoOutput(47);
      // Both values are recomputed after each start or codec change and stay 0 until the first
      // start command is handled.
      int bufferLimit = 0;
      int fmtTag = 0;

      try {
         while(this.isAttached()) {
            // queued commands: 0 start, 1 record (when queue is empty), 2 change codec, 3 stop
            int cmd = 1;
            int codecIndex = 0;
            synchronized(queue) {
               if (!queue.isEmpty()) {
                  cmd = ((Integer)queue.removeFirst()).intValue();
                  // The codec index follows command 2 and is taken under the same lock.
                  if (cmd == 2) {
                     codecIndex = ((Integer)queue.removeFirst()).intValue();
                  }
               }
            }

            switch(cmd) {
            case 0:
               break;
            // Audio is read straight into the packet after the id-6 byte, up to the buffer's
            // remaining capacity, with bufferLimit passed through.
            case 1:
               audioInPkt.setStart(47);
               audioInPkt.writeRawByte(6);
               int voicePos = audioInPkt.getPosition();
               int len = audioInPkt.capacity() - voicePos;
               AudioRecorder reading = this.recorder;
               int readLen = reading.readInto(audioInPkt.getBuffer(), voicePos, len, bufferLimit);
               // If onData swapped in a new recorder during the read, the old one is closed here
               // and its data is dropped.
               if (reading != this.recorder) {
                  reading.close();
                  continue;
               }
               // A negative length becomes an exception, which is reported and detaches the
               // channel.
               if (readLen < 0) {
                  throw new Exception("read from recorder failed");
               }

               if (readLen == 0) {
                  continue;
               }

               audioInPkt.setLimit(voicePos + readLen);
               if (this.verbosity > 3) {
                  System.out.println("RDPSoundRec[" + this.getId() + "]: Audio data - length " + readLen);
               }

               // A false return (closed or send failed) ends the thread; the finally block closes
               // the recorder.
               if (!this.sendPacket(audioInPkt, true, fmtTag)) {
                  return;
               }
               continue;
            case 2:
               // Asking for the current codec only repeats the ack.
               if (this.currentCodecIndex == codecIndex) {
                  this.sendFormatAck(codecIndex);
                  continue;
               }

               AudioRecorder oldRecorder = this.recorder;
               oldRecorder.stop();
               oldRecorder.close();
               // Reopens with the framesPerPacket and line format saved by the last successful
               // open, then falls through to the start code below.
               this.recorder = this.openRecorder(codecIndex, this.framesPerPacket, this.currentFormat);
               this.currentCodecIndex = codecIndex;
               if (this.verbosity > 3) {
                  System.out.println("RDPSoundRec[" + this.getId() + "]: Format changed - id " + codecIndex);
               }

               this.sendFormatAck(codecIndex);
               break;
            case 3:
               // Stop command from close.
               return;
            default:
               throw new Error("invalid internal command " + cmd);
            }

            // Reached after a start or a codec change: starts the recorder and recomputes the
            // packet sizing for its formats.
            this.recorder.start();
            int packetBytes = this.framesPerPacket * this.currentFormat.getBlockAlign();
            AudioFormat inputFormat = this.recorder.getInputFormat();
            AudioFormat outputFormat = this.recorder.getOutputFormat();
            bufferLimit = CoreUtils.multiplyDivide(inputFormat.getAvgBytesPerSec(), packetBytes, this.currentFormat.getAvgBytesPerSec());
            // Room for the 47-byte offset plus id byte, and twice the output bytes that
            // bufferLimit input bytes produce. For example, with output 16000, bufferLimit 882 and
            // input 88200, that is 2*16000*882/88200 = 320 bytes before alignment.
            audioInPkt.ensureCapacity(48 + outputFormat.alignSize(CoreUtils.multiplyDivide(2 * outputFormat.getAvgBytesPerSec(), bufferLimit, inputFormat.getAvgBytesPerSec()), true));
            // Input tags 1 and 65534 send audio with tag 0; any other tag sends it with tag 4.
            switch(inputFormat.getFormatTag()) {
            case 1:
            case '\ufffe':
               fmtTag = 0;
               break;
            default:
               fmtTag = 4;
            }

            if (this.verbosity > 2) {
               System.out.println("RDPSoundRec[" + this.getId() + "]: Started - recorder line " + inputFormat);
            }
         }
      } catch (Throwable t) {
         CoreUtils.rethrowIfThreadDeath(t);
         this.session.reportErrorWithCause("c_dynvc_audio_input: recording failed", t);
         this.detach();
      } finally {
         try {
            this.recorder.close();
         } catch (Throwable closeError) {
            CoreUtils.rethrowIfThreadDeath(closeError);
         }

         // Cleared under the queue lock so that a later open message starts a new thread.
         synchronized(queue) {
            this.running = false;
         }

         if (this.verbosity > 3) {
            System.out.println("RDPSoundRec[" + this.getId() + "]: Thread closed");
         }

      }

   }

   /**
    * Shares the monitor with sendPacket, so once closed is set no packet can go out.
    */
   protected synchronized void close(boolean closedByUser) {
      if (this.verbosity > 2) {
         System.out.println("RDPSoundRec[" + this.getId() + "]: Close - " + (closedByUser ? "default" : "abnormal"));
      }

      this.closed = true;
      LinkedSequence queue = this.queue;
      synchronized(queue) {
         // Only a running thread is told to stop: the recorder is stopped and command 3 is queued,
         // and the thread acts on it when it next takes a command.
         if (this.running) {
            this.recorder.stop();
            queue.addLast(new Integer(3));
         }

      }
   }
}
