/*
 * Handles the client side of a sound output channel. create() reads the settings and builds the
 * channel, and onStatus() makes it ready with a fresh RdpSound output. handleData() parses
 * incoming commands, reassembling fragmented ones in chunkBuffer. It routes chunk info and the
 * wave data after it into writeChunk, which feeds SoundChunk packets to the output. A formats
 * command is copied and queued on WorkDispatcher; execute() then runs testFormats, which keeps
 * playable formats, narrows them by rate or quality, opens a player and sends the reply. stop()
 * clears ready, the output and pendingFormats, which cancels any format test still in flight.
 */
package hob.rdpsound;

import a.collections.LinkedSequence;
import app.audio.AudioFormat;
import app.audio.AudioManager;
import app.audio.AudioPlayer2;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.ProtoOutput;
import hob.task.WorkDispatcher;

import java.net.DatagramPacket;
import java.util.Date;
import java.util.Vector;

class RdpSoundChannel extends PooledWriter {

  private int logLevel;
  private RdpSound output;
  /**
   * These are the formats sent in the last format reply, in reply order, and getFormat() indexes
   * into them. The field stays null until a reply has been sent.
   */
  private Vector chosenFormats;

  protected boolean udpAllowed;

  private AudioPlayer2 player;

  /**
   * accumulating means the next block continues the current command or wave chunk. chunkStarted
   * means wave data of the current chunk is being streamed. chunkPending means chunk info was read
   * and its wave data comes next.
   */
  private boolean accumulating, chunkStarted, chunkPending;

  /**
   * This buffer reassembles a fragmented command, and chunkLength counts how many of its bytes are
   * filled.
   */
  private byte[] chunkBuffer;
  private int chunkLength;

  /**
   * This is the number of wave bytes the current chunk must reach before it goes to the player,
   * taken from chunk info minus 8.
   */
  private int chunkSize;
  private byte chunkFlags;

  /**
   * packetSeq numbers the intermediate packets of a chunk, and bytesReceived counts the wave bytes
   * seen so far; chunk info resets both.
   */
  private int packetSeq;
  private int bytesReceived;
  /**
   * These four bytes are copied from chunk info at offset 12 and written over the start of the
   * chunk's first wave block.
   */
  private byte[] chunkHeader = new byte[4];

  /**
   * onStatus sets this flag and stop clears it; handleData ignores all data while it is false.
   */
  private boolean ready;

  /**
   * These are average byte-rate bounds for choosing formats, where a negative value means unset;
   * testFormats may fill them in from the quality name.
   */
  private int minRate,maxRate;
  private String quality;

  /**
   * This holds the format block received most recently. execute and testFormats compare it by
   * identity, so a newer block or stop() makes an older test drop its reply.
   */
  private byte[] pendingFormats;

  /**
   * Returns null unless AUDIODEVOUT is rdpsound and playback is supported. Otherwise feature 9 is
   * set from the player API: 0 or 1 give 2, 2 gives 3, and anything else gives 1.
   */
  static RdpSoundChannel create(RdpSettings2 features) {
    int logLevel = features.getTraceLevel();
    if(!features.equalsValue("AUDIODEVOUT", "rdpsound"))
      return null;

    features.isConnectorReady();

    boolean hasOutput = supportsPlayback(logLevel);
    int playerApi = AudioManager.getInstance().getPlayerApi();
    if(!hasOutput) {
      features.setFeature(9, 1);
      return null;
    }

    switch(playerApi) {
      case 0:
      case 1:
        features.setFeature(9, 2);
        break;

      case 2:
        features.setFeature(9, 3);
        break;

      default:
        features.setFeature(9, 1);
        break;
    }

    // UDP is turned off when RDPSOUNDCHANNEL is vc or when the connection is a WSP type.
    boolean udpAllowed = !features.equalsValue("RDPSOUNDCHANNEL", "vc");
    if(ConnectionManager.isWspConnType(features)) {
      udpAllowed = false;
    }


    // A value of -1 marks an unset bound, and the constructor and testFormats treat any negative
    // value as absent.
    int minRate = features.getInt("AUDIOQUALITYOUTMIN", -1);
    int maxRate = features.getInt("AUDIOQUALITYOUTMAX", -1);
    String quality = features.get("AUDIOQUALITYOUT");

    return new RdpSoundChannel(logLevel, udpAllowed, minRate, maxRate, quality, null);
  }

  private RdpSoundChannel(int logLevel, boolean udpAllowed, int minRate, int maxRate, String quality, String encCaps) {
    super("rdpsnd", 1207959552, 0);

    this.logLevel = logLevel;

    this.udpAllowed = udpAllowed;

    // A quality other than the six known names, compared case-insensitively, leaves the default of
    // auto.
    this.quality = "auto";
    if(quality != null) {
      quality = quality.toLowerCase();
      if(quality.equals("max"))
        this.quality = quality;
      else if(quality.equals("high"))
        this.quality = quality;
      else if(quality.equals("medium"))
        this.quality = quality;
      else if(quality.equals("low"))
        this.quality = quality;
      else if(quality.equals("min"))
        this.quality = quality;
      else if(quality.equals("auto"))
        this.quality = quality;
    }

    this.minRate = minRate;
    this.maxRate = maxRate;

    // For example, a min of 8000 with a max of -1 or 0 becomes 8000 to Integer.MAX_VALUE, and a
    // min of 9000 with a max of 4000 becomes 9000 to 9000. A negative min leaves max as given.
    if(this.minRate >= 0 && this.maxRate <= 0) {
      this.maxRate = Integer.MAX_VALUE;
    }
    if(this.maxRate < this.minRate) {
      this.maxRate = this.minRate;
    }
  }

  /**
   * Clears the reassembly flags, drops any player and creates a new RdpSound output. handleData
   * accepts data only after this has set ready.
   */
  protected void onStatus(String status) {

    ready = true;

    accumulating = false;
    chunkStarted = false;
    chunkPending = false;
    player = null;
    output = new RdpSound(this, logLevel);

    // The rate bounds are logged only when tracing is above 1 and at least one bound is set.
    if(logLevel > 1 && (minRate >= 0 || maxRate >= 0)) {
      if(minRate <= -1) {
        System.out.println("RDPSound: Using minimum byr_data rate.");
      }
      else if(maxRate <= -1) {
        System.out.println("RDPSound: Using maximum byr_data rate.");
      }
      else if(minRate == 0) {
        if(maxRate == Integer.MAX_VALUE) {
          System.out.println("RDPSound: Using server suggested byr_data rate.");
        }
        else {
          System.out.println("RDPSound: Using byr_data rates up to "+maxRate+" bytes/s.");
        }
      }
      else if(maxRate == Integer.MAX_VALUE) {
        System.out.println("RDPSound: Using byr_data rates over "+minRate+" bytes/s.");
      }
      else if(minRate != maxRate) {
        System.out.println("RDPSound: Using byr_data rates between "+minRate+" and "+maxRate+" bytes/s.");
      }
      else {
        System.out.println("RDPSound: Using byr_data rate of "+minRate+" bytes/s.");
      }
    }
  }

  protected static boolean supportsPlayback(int logLevel) {
    boolean ok = (AudioManager.getInstance().supportsPlayback());

    if (logLevel > 1) {
        System.out.println("RDPSound: output supported=" + ok);
    }

    return ok;
  }


  /**
   * Doubles chunkBuffer until the new bytes fit, keeping the filled prefix. For example, with
   * capacity 20, 12 bytes filled and 30 more to add, capacity 40 leaves 28 free, so it grows to
   * 80, then copies, giving chunkLength 42.
   */
  private void appendBuffer(byte[] data, int offset, int length) {
    while(length > (chunkBuffer.length - chunkLength)) {
      byte[] newbuffer = new byte[chunkBuffer.length << 1];
      System.arraycopy(chunkBuffer, 0, newbuffer, 0, chunkLength);
      chunkBuffer = newbuffer;
    }
    System.arraycopy(data, offset, chunkBuffer, chunkLength, length);
    chunkLength += length;
  }

  /**
   * Always returns 0. A block either continues a fragmented command or chunk, is the wave block
   * that follows chunk info, or starts a new command. A block with flag bit 1 set, bit 2 clear and
   * a nonzero first byte starts reassembly, and collection ends at a block with bit 2 set.
   */
  public int handleData(byte[] data, int offset, int length, int total, int flags) {
    if((!ready))
      return 0;

    int end;
    byte cmd = data[offset];
    if(accumulating) {

      // Wave data of the current chunk goes straight to the player.
      if(chunkStarted) {
        writeChunk(data, offset, length);
        return 0;
      }

      // Otherwise collect the fragments until the last one has arrived
      // and then handle the whole command.
      appendBuffer(data, offset, length);
      if((flags & 2) == 0)
        return 0;

      // The reassembled command replaces the arguments, so the switch below reads it from offset 0
      // like an unfragmented one.
      data = chunkBuffer;
      offset = 0;
      length = chunkLength;
      accumulating = false;
      cmd = data[offset];
    }
    else if(chunkPending) {
      // After chunk info the next block is always wave data.
      if(cmd != 0) {
        // Forcing cmd to 0 sends the block to the wave data case whatever its first byte is.
        cmd = 0;
      }
    }
    else if((flags & 3) == 1 && cmd != 0) {
      // For example, a first fragment of 100 bytes gets a 200-byte buffer, and later fragments
      // grow it through appendBuffer.
      chunkBuffer = new byte[length << 1];
      chunkLength = 0;
      accumulating = true;
      chunkStarted = false;
      appendBuffer(data, offset, length);
      return 0;
    }

    end = offset + length;
    switch(cmd) {

      case 0: // wave data
        // Setting these flags sends the following blocks straight to writeChunk until chunkSize is
        // reached; writeChunk then clears them.
        accumulating = true;
        chunkStarted = true;
        chunkPending = false;
        writeChunk(data, offset, length);
        break;

      case 7: // formats, tested later in execute()
        // The copy gives this request its own array, whose identity marks it. pendingFormats is
        // set before dispatch, so execute finds it still current.
        byte[] buffer = CoreUtils.copyOfRangeBytes(data, offset, length);
        pendingFormats = buffer;
        WorkDispatcher.dispatch(this, 2, buffer);
        break;

      case 1: // reset line
        if (logLevel > 2) {
          System.out.println("RDPSound: HandleRDPSndData() - Command ResetLine!");
        }
        if (output != null) {
          output.reset();
        }
        break;

      case 3: // set volume
        if(logLevel > 2) {
          System.out.println("RDPSound: HandleRDPSndData() - Command SetVolume! at "
            + output.timeFormat.format(new Date()));
        }
        // The left volume is read at offset 4 and the right at offset 6, so at least 8 bytes are
        // needed.
        if (length < 8) {
          break;
        }
        int volumeLeft = ByteReader.readUint16LE(data, offset + 4, end);
        int volumeRight = ByteReader.readUint16LE(data, offset + 6, end);
        output.setVolume(volumeLeft, volumeRight);
        break;

      case 6: // synchronize
        if (logLevel > 2) {
          System.out.println("RDPSound: HandleRDPSndData() - Command Synchronize!");
        }
        if (length < 8) {
          break;
        }
        // The first 8 bytes are copied into a new array, so the packet does not share the caller's
        // buffer.
        byte[] syncData = new byte[8];
        System.arraycopy(data, offset, syncData, 0, 8);
        output.handleSynchronize(new DatagramPacket(syncData, 8), false);
        break;

      case 2: // chunk info
        if (length < 16) {
          break;
        }
        // For example, a 16-bit value of 1008 at offset 2 gives a chunkSize of 1000. The counters
        // restart for the new chunk.
        chunkSize = ByteReader.readUint16LE(data, offset + 2, end) - 8;
        chunkFlags = data[offset + 8];
        bytesReceived = 0;
        packetSeq = 0;
        chunkPending = true;
        System.arraycopy(data, offset + 12, chunkHeader, 0, 4);
        try {
          // The 16-bit value at offset 6 is passed to getPlayer. If that call throws, player keeps
          // its previous value, and the chunk is later given that player.
          player = output.getPlayer(ByteReader.readUint16LE(data, offset + 6, end), false);
          if (logLevel > 2) {
            System.out.println("RDPSound: HandleRDPSndData() - Command ChunkInfo!" + " apAkt=" + player);
          }
        } catch (Exception e) {
          if (logLevel > 1) {
            System.out.println("RDPSound: HandleRDPSndData() - Command ChunkInfo!" + " failed to create player " + e);
          }
        }
        break;

      case 8: // set RC4 key
        if (logLevel > 2)
          System.out.println("RDPSound: HandleRDPSndData() - Command SetRC4Key!");
        // The key material is the 32 bytes from offset 8, so 40 bytes are required.
        if (output != null && length >= 40) {
          output.setSeed(data, offset + 8, 32);
        }
        break;

      default:
        if (logLevel > 2) {
          System.out.println("RDPSound: HandleRDPSndData() - Unknown command " + (data[offset] & 0xff));
          System.out.println("formatted byr_data length= "+length+"  ");
          CoreUtils.printHexDumpRange(data, offset, length);
          System.out.println("");
        }
        break;
    }

    return 0;
  }

  /**
   * For id 2, a buffer that is no longer pendingFormats is skipped, because a newer format block
   * or stop() replaced it. A failed test stops the channel, and other ids go to the superclass.
   */
  public void execute(int id, Object o) {
    switch(id) {
      case 2:
        byte[] buffer = (byte[])o;
        if(buffer != pendingFormats) return;

        boolean ok;
        ok = testFormats(buffer, 0, buffer.length);
        if(logLevel > 2) {
          System.out.println("RDPSound: HandleRDPSndData() - Command TestFormats! -> "+(ok ? "successful!" : "failed!"));
        }

        if (!ok) {
          stop();
        }
        break;
      default:
        super.execute(id, o);
    }
  }

  /**
   * Builds the reply in temp, which has the request's length. It reads the header, writes the
   * reply header and opens UDP for version 5 or lower. It then keeps playable formats, chooses
   * among them by rate range or quality and opens a player. Finally it writes the chosen formats
   * from offset 24, patches the length, volumes and count, and sends the reply under the lock.
   */
  private boolean testFormats(byte[] data, int offset, int length) {

    int end = offset + length;

    byte[] temp = new byte[data.length];
    int procis = 0;
    int y = 0;
    int availableFormats = 0;
    LinkedSequence procis2 = new LinkedSequence();
    AudioManager manager = AudioManager.getInstance();
    // Read once, since stop() may clear the field while this list is being checked.
    RdpSound output = this.output;
    // Returning true here keeps execute from calling stop() when the output is already gone.
    if (output == null) {
      return true;
    }

    // In the request, the format count is read at 18, the version at 21, and the first format
    // starts at 24.
    offset = offset + 18;
    int count = ByteReader.readUint16LE(data, offset, end);

    offset = offset + 2;
    ++offset;
    int version = ByteReader.readUint16LE(data, offset, end);
    offset += 3;
    // In the reply header, bytes 8 to 11 are later overwritten with the volumes, and the length at
    // byte 2 is filled in at the end.
    temp[y++] = 7;
    temp[y++] = 0;
    ++y;
    ++y;
    ProtoOutput.writeLE32(temp, y, 3);
    y += 4;
    ProtoOutput.writeLE32(temp, y, 0xf74ff74f);
    y += 4;
    ProtoOutput.writeLE32(temp, y, 0);
    y += 4;
    int udpPort = 0;
    AudioFormat audioFormat;
    // The returned port, or 0 when no sockets were opened, is written big-endian at byte 16.
    if (udpAllowed && version <= 5) {
      udpPort = output.openSockets();
    }

    // Versions above 6 are clamped to 6, and the version-6 check near the end uses the clamped
    // value.
    if(version > 6) {
      version = 6;
    }
    output.setRdpVersion(version);

    ProtoOutput.writeBE16(temp, y, udpPort);
    if (logLevel > 1)
      if (udpPort > 0) {
        System.out.println("RDPSound: Using sound with UDP!");
      } else {
        System.out.println("RDPSound: Using sound without UDP!");
      }
    y = 24;

    Vector procis3 = new Vector();
    int formatSize;
    // The loop stops after count formats or at the end of the data, whichever comes first, and
    // each step advances by the parsed format's header size. A parse failure is rethrown as an
    // Error.
    for (;
         offset < end && procis < count;
         offset += formatSize, procis++) {
      try {
        audioFormat = AudioFormat.fromBytes(data, offset, end, false);
      } catch (Exception e) {
        throw new Error(e.getMessage());
      }

      formatSize = audioFormat.getHeaderSize(true);
      if (manager.canPlay(audioFormat)) {
        if (logLevel > 1)
          System.out.println("RDPSound: Supported - " + audioFormat);
        ++availableFormats;
        procis2.addLast(audioFormat);
      } else if (logLevel > 2)
        System.out.println("RDPSound: NOT Supported - " + audioFormat);
    }

    // Returning false makes execute stop the channel.
    if (procis2.size() == 0) {
      if (logLevel > 1) {
        System.out.println("RDPSound: No formats supported!");
      }

      return false;
    }

    // Without explicit rates the quality names map to rate ranges.
    if (minRate < 0 && maxRate < 0) {
      if (quality.equals("high")) {
        if (logLevel > 1) {
          System.out.println("RDPSound: Using high quality");
        }
        maxRate = Integer.MAX_VALUE;
        minRate = 22051;
      } else if (quality.equals("medium")) {
        if (logLevel > 1) {
          System.out.println("RDPSound: Using medium quality");
        }
        maxRate = 22050;
        minRate = 8001;
      } else if (quality.equals("low")) {
        if (logLevel > 1) {
          System.out.println("RDPSound: Using low quality");
        }
        maxRate = 8000;
        minRate = 0;
      }
    }

    int procis4;
    // If a minimum or maximum rate is set, choose the formats
    // that match it.
    if (minRate >= 0 || maxRate >= 0) {
      // While choosing, also keep track of the two formats that didn't
      // match minRate and maxRate, but were closest to them.
      AudioFormat altformat = null;
      AudioFormat altformat2 = null;
      procis4 = -1;

      while(procis2.size() > 0) {
        AudioFormat f5 = (AudioFormat)procis2.removeFirst();
        if(f5.getAvgBytesPerSec() >= minRate && f5.getAvgBytesPerSec() <= maxRate) {
          procis3.addElement(f5);
        } else {

          // Keep the low alternative, if we have none so far, or if
          // this format is closer to what we want than the previous
          // low alternative.
          if(f5.getAvgBytesPerSec() < minRate && (altformat == null || f5.getAvgBytesPerSec() >= altformat.getAvgBytesPerSec())) {
            altformat = f5;
          }

          // Keep the high alternative, if we have none so far, or if
          // this format is closer to what we want than the previous
          // high alternative.
          if(f5.getAvgBytesPerSec() > maxRate && (altformat2 == null || f5.getAvgBytesPerSec() <= altformat2.getAvgBytesPerSec())) {
            altformat2 = f5;
          }
        }
      }

      // Did we match nothing in the search? Then we select either
      // the low or high alternative, depending on which of them
      // is closest to what we are searching for.
      if(procis3.size() == 0) {
        if(altformat == null) {
          // No low alternative? Choose the high alternative, if we had one.
          if(altformat2 != null) {
            procis3.addElement(altformat2);
          }


        } else if(altformat2 == null) {
          // No high alternative? Choose the low one, if we had one.
          if(altformat != null)
            procis3.addElement(altformat);
        } else if(minRate - altformat.getAvgBytesPerSec() < altformat2.getAvgBytesPerSec() - maxRate) {
          // If we have both alternatives, choose the lowest one if the
          // difference between its rate and minRate is smaller than
          // the difference between the highest alternative and maxRate.
          procis3.addElement(altformat);
        } else {
          // A tie or a win for the highest alternative.
          procis3.addElement(altformat2);
        }

        // No suitable alternative at all? Return false.
        if(procis3.size() == 0) {
          if(logLevel > 1) {
            System.out.println("RDPSound: No formats supported!");
          }
          return false;
        }
      }

      // procis4 is always -1 at this point, so openPlayer receives the last chosen index together
      // with the count.
      if(procis4 == -1) {
        procis4 = procis3.size() - 1;
      }

      player = output.openPlayer(procis4, procis3.size());

    } else if (quality.equals("max")) {
      if(logLevel > 1) {
        System.out.println("RDPSound: Using maximum quality");
      }
      procis4 = 0;
      // If no player is open yet, use the first supported format.
      if(procis2.size() > 0 && player == null) {

        procis3.removeAllElements();
        procis3.addElement((AudioFormat)procis2.removeFirst());
        player = output.openPlayer(procis4, procis3.size());
      }
    } else if (quality.equals("min")) {
      if(logLevel > 1) {
        System.out.println("RDPSound: Using minimum quality");
      }
      procis4 = 0;
      // If no player is open yet, use the last supported format.
      if(procis2.size() > 0 && player == null) {

        procis3.removeAllElements();
        procis3.addElement((AudioFormat)procis2.removeLast());
        player = output.openPlayer(procis4, procis3.size());
      }
    } else if (quality.equals("auto")) {
      if(logLevel > 1) {
        System.out.println("RDPSound: Using automatic quality");
      }
      procis4 = -1;

      while(procis2.size() > 0) {
        procis3.addElement((AudioFormat)procis2.removeFirst());
      }
      if(procis4 == -1) {
        procis4 = procis3.size() - 1;
      }
      player = output.openPlayer(procis4, procis3.size());
    }

    // Each chosen format is written after the 24-byte header, and y advances by its written size.
    for (int idx = 0; idx < procis3.size(); idx++) {

      AudioFormat fmt = (AudioFormat)procis3.elementAt(idx);

      if (logLevel > 1) {
        System.out.println("RDPSound: Used - " + fmt);
      }

      y += fmt.writeTo(temp, y, true);
    }

    int sizeavf = procis3.size();


    // The volumes go at bytes 8 and 10, over the earlier value, and the length at byte 2 excludes
    // the first 4 bytes. For example, two formats of 18 and 22 bytes give a len of 64 and write 60
    // at byte 2.
    int sysVolLeft = output.getVolumeLeft();
    int sysVolRight = output.getVolumeRight();
    ProtoOutput.writeLE16(temp, 8, sysVolLeft);
    ProtoOutput.writeLE16(temp, 10, sysVolRight);

    int len = y;
    ProtoOutput.writeLE16(temp, 2, len-4);
    y = 18;
    ProtoOutput.writeLE16(temp, y, sizeavf);
    y += 2;
    temp[y++] = 0;
    ProtoOutput.writeLE16(temp, y, 6);
    y += 2;
    temp[y++] = 0;

    // dump the reply
    if (logLevel > 3) {
      System.out.println("RDPSound: Reply array - Length=" + len);
      CoreUtils.printHexDumpRange(temp, 0, len);
      System.out.println();
    }

    // A request that was replaced, or cancelled by stop(), while this ran is dropped without a
    // reply. Returning true keeps execute from stopping the channel.
    synchronized (this) {
      if (data != pendingFormats) {
        return true;
      }

      chosenFormats = procis3;

      this.sendReply(temp, 0, len);

      // Version 6 also gets a second 8-byte message of type 12, whose 16-bit field is 0 when more
      // than one format was chosen and 2 otherwise.
      if(version >= 6) {
        ProtoOutput wto = new ProtoOutput(46);
        wto.setStart(38);
        wto.writeByte((byte)12);
        wto.writeByte((byte)0);
        wto.writeInt16LE(4);
        wto.writeInt16LE(procis3.size() > 1 ? 0 : 2);
        wto.writeInt16LE(0);
        wto.markLimit();
        this.sendReply(wto.getBuffer(), wto.getStart(), wto.size());
      }
    }

    return true;
  }

  /**
   * Each block is copied into a packet obtained from the output, and the first block of a chunk
   * has its first 4 bytes replaced by chunkHeader. Intermediate blocks get rising sequence
   * numbers. The block that brings bytesReceived to chunkSize gets 256, sets the player, wakes
   * playback and ends the chunk. For example, with chunkSize 1000 and blocks of 600 and 400, the
   * first is packet 0 and the second becomes 256.
   */
  private void writeChunk(byte[] data, int offset, int length) {
    DatagramPacket output = this.output.obtainPacket();

    // The packet's array is replaced only when it is too small, so it may be longer than the data,
    // and addPacket is given the length explicitly.
    if (output.getData().length < length) {
      output.setData(new byte[length]);
    }

    System.arraycopy(data, offset, output.getData(), 0, length);

    if (bytesReceived == 0) {
      System.arraycopy(chunkHeader, 0, output.getData(), 0, 4);
    }

    SoundChunk chunk = this.output.getChunk(this.output.toSequence(chunkFlags), false);

    bytesReceived += length;

    if (bytesReceived >= chunkSize) {
      chunk.addPacket(256, output, 0, length);
      chunk.setPlayer(chunkSize, player);
      this.output.wakePlayback();
      accumulating = false;
      chunkStarted = false;
    } else {
      chunk.addPacket(packetSeq++, output, 0, length);
    }

  }

  /**
   * Writes with flag value 1. Being synchronized on this keeps the two replies from testFormats
   * from interleaving with other sendReply calls.
   */
  protected synchronized void sendReply(byte[] data, int offset, int length) {
    writeWithFlags(data, offset, length, 1);
  }

  /**
   * Returns null for an index outside the chosen list.
   */
  protected AudioFormat getFormat(int idx) {
    return idx >= 0 && idx < chosenFormats.size() ? (AudioFormat)chosenFormats.elementAt(idx) : null;
  }

  /**
   * Clears ready so handleData drops data, and shuts down the output. It also clears
   * pendingFormats under the lock, which makes a running testFormats or a queued execute skip its
   * reply.
   */
  protected void stop() {
    ready = false;

    if (output != null) {
        output.shutdown();
        output = null;
    }

    synchronized (this) {
      pendingFormats = null;
    }
  }

  /**
   * Opening stops any current session, and data is accepted again only after onStatus sets ready.
   */
  protected void onOpen() {
    stop();
  }
}
