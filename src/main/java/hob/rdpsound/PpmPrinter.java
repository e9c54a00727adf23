/*
 * Adds a printer device that can receive print jobs in plain or zlib-compressed chunks and reports
 * progress back to the session. The constructor fixes a flags word that writeBlock and read put
 * into two different announcement layouts. processCommand drives each job: a start bit opens the
 * printer and sets up the inflater chain, each chunk goes to writeData, and an end bit drops the
 * inflater state and closes the printer. writeRaw counts the bytes actually written, and setState
 * reports that count in a status reply. Failures are sent back as a type-6 error reply through
 * writeError.
 */
package hob.rdpsound;

import hob.zlib.ZBuffer;
import hob.zlib.ZInflater;
import app.io.ByteReader;
import app.io.ChunkBuffer;
import app.io.CoreUtils;
import app.io.ProtoOutput;
import app.io.Settings;

import java.io.IOException;

class PpmPrinter extends BasePrinter {

  /**
   * Written by read as the first UTF-16 name, after its byte length.
   */
  private String    name3;
  private byte[]    data;
  private int       flags;
  private int       extraValue;
  /**
   * Reset when a job starts and sent back by setState.
   */
  private int       bytesWritten;
  private ZInflater inflater;
  /**
   * Head and tail of a linked list of compressed input chunks; the whole list is passed to the
   * inflater each time.
   */
  private ZBuffer   headBuffer;
  private ZBuffer   tailBuffer;
  private boolean pending;

  public PpmPrinter(int type, String name, String  name2,
                    String  name3,   int   flags, int extraValue,
                    byte[]     data,  RdpSettings2 settings,
                    RdpSession    session, Settings cfg
                   ) {
    super(type, name, name2, settings, session, cfg);

    // Type 3 turns on bit 0x400, which read may later use to pick a fixed alternate name.
    if(type==3) {
          flags |=  0x400;
	       }

    this.name3 = name3;
    // Bits 0x8000 and 0x02 always mirror whether extraValue is nonzero and whether data is
    // present. For example, caller flags 0, type 3, extraValue 5, data present and not default
    // gives 0x8402.
    flags = extraValue != 0 ?  (flags | 0x8000) : (flags & ~0x8000);
    flags = data       != null ?  (flags | 0x02) : (flags & ~0x02);
    if (isDefaultPrinter())  flags |= 0x04;

    this.flags      = flags;
    this.extraValue = extraValue;
    this.data       = data;
  }

/**
* Replaces the data bytes.
*
* @param data     new data bytes
* @return 0 if the data is unchanged, else 14 plus the new data length
*/

  int replaceData(byte[] data) {
    // The argument must not be null, since its length is read. Data is replaced when there is no
    // old data, the lengths differ, or compareBytesFrom returns anything other than -1; for a
    // 20-byte replacement the result is 34.
    byte[] oldData = this.data;
    if (oldData == null || oldData.length != data.length ||
        CoreUtils.compareBytesFrom( oldData, 0, oldData.length, data, 0, data.length )!= -1) {
          this.data = data;
          return (14 + data.length);
         }
    return 0;
  }

  /**
   * Writes LE32 3, byte 1, LE16 channel id, LE16 flags, an optional LE32 extraValue and then the
   * data. It returns the position after the last byte, so the caller's buffer needs 9 bytes plus 4
   * when bit 0x8000 is set, plus the data length.
   */
  protected int writeBlock(byte[] buffer, int position) {
    ProtoOutput.writeLE32(buffer, position, 3);  position += 4;
    buffer[position++]  = 1;
    ProtoOutput.writeLE16(buffer, position, getChannelId());  position += 2;
    int    flags = this.flags;
    byte[] data = this.data;
    // Empty data counts as absent, so bit 0x02 is cleared for it in this copy of the flags only.
    if (data != null && data.length == 0)  data = null;
    flags = data != null? (flags | 0x02) : (flags & ~0x02);
    ProtoOutput.writeLE16(buffer, position, flags);  position += 2;
    if((flags & 0x8000) != 0){
           ProtoOutput.writeLE32(buffer, position, extraValue);
           position += 4;
    }
    if (data != null) {
      System.arraycopy(data, 0, buffer, position, data.length);
      position += data.length;
    }
    return position;
  }

    // joins the decompressed chunks into one reader

  private ByteReader collectBuffers(ZBuffer buffer) {
	  
    // Sums the free bytes from pos to limit of every node in the output chain into one reader;
    // nodes with no data or no free bytes are skipped.
    ChunkBuffer collector = new ChunkBuffer(ChunkBuffer.nullSink,
                                         Integer.MAX_VALUE);
    boolean    pending   = this.pending;
    for (ZBuffer buffer2 = buffer;  buffer2 != null;  buffer2 = buffer2.next) {
      byte[] data = buffer2.data;
      int    size = buffer2.limit - buffer2.pos;
      if (data != null && size > 0)
      collector.enqueue(data, buffer2.pos, size, 0);
    }
    collector.finish();
    return new ByteReader(collector);
  }

  /**
   * position is a bit field: 0x80 starts a job, 0x01 marks zlib chunks, 0x100 ends the job, and
   * 0x40 is handed on to writeStream. Any command other than 4 throws.
   */
  protected boolean processCommand(int command, int position,
                                   ByteReader reader, boolean networkLayer) {
    if (command != 4)
      throw new Error("PPM unknown command " + command);
    // 0x80: start of a job, the printer is opened
    if ((position & 0x80) != 0) {
      // The LE32 is the name's byte length including its 2-byte terminator; 12 bytes gives 12>>1 -
      // 1 = 5 characters, and the terminator is then skipped.
      String  name = reader.readUtf16((reader.readInt32LEAt() >> 1) - 1);
      reader.skip(2);
      if ((position & 0x01) != 0)  // zlib-compressed job
      {
        inflater   = new ZInflater( 0 );
        headBuffer = new ZBuffer();
        tailBuffer = headBuffer;
         }
      setOption(49, name);
      bytesWritten = 0;
      try {
        // On open failure an error reply is sent and the method returns at once, so this command's
        // data is not written and the end bit is not handled.
        open();
      } catch (IOException ioex) {
            getSession().reportErrorWithCause("printer[" + getPrinterName() + "] - open failed", ioex);
            writeError(0xC0000001); // STATUS_UNSUCCESSFUL
            return true;
           }
     }

    int size = reader.readInt32LEAt();
    boolean result = true;

    // Compressed data needs an inflater created by an earlier start command, otherwise this
    // throws.
    if ((position & 0x01) != 0)
    {
      if (inflater == null)  throw new Error("PPM - ZLIB decompression unexpected");
      ZBuffer buffer = tailBuffer;
      // A tail that already holds bytes is kept and a new node is chained after it, so input that
      // was not yet handed on stays in the list.
      if (buffer.data != null)
           {
        ZBuffer next = new ZBuffer();
        next.start = 0;
        tailBuffer = next;
        buffer.next = next;
        buffer      = next;
            }

      byte[] data = new byte[size];
      reader.readBytes(data, 0, size);

      buffer.data  = data;
      buffer.start = 0;
      buffer.pos   = 0;
      buffer.limit = size;

      ZBuffer result2 = new ZBuffer();
      result2.size = 100000;
      // Inflates the whole chain from headBuffer into a fresh output buffer of size 100000. A
      // negative result throws.
      int chunkResult = inflater.inflate(headBuffer, result2);
      if (chunkResult < 0)
           {
        throw new Error("PPM - ZLIB decompress failed " + chunkResult);
            }

      // A nonzero, non-negative inflate result always counts as pending. When pending is false
      // nothing is written, and the next chunk is appended to the chain before inflating again.
      boolean pending = chunkResult == 0 ? result2.pending : true;

      if (pending) {
        reader = collectBuffers(result2);
        result2 = null;
        result = writeData(position, reader.available(), reader, false);

        // After output has been written, the chain is reduced to a single empty head node that is
        // reused for the next chunk.
        headBuffer.data = null;
        headBuffer.next = null;
        tailBuffer = headBuffer;
            }
     }
    else
    {
      result = writeData(position, size, reader, true);
    }

    // 0x100: end of a job, the printer is closed
    if ((position & 0x0100) != 0) {
      // The inflater state is cleared before closing, so a later compressed chunk without a new
      // start bit throws. A close failure is only reported and does not change the result.
      inflater   = null;
      headBuffer = null;
      tailBuffer = null;
      try {
        close2();
      } catch (IOException ioex) {
        getSession().reportErrorWithCause("printer[" + getPrinterName() + "] - close failed", ioex);
           }
    }
    return result;
  }

  /**
   * Always returns true. A write failure is reported and answered with an error reply instead of
   * being passed up.
   */
  private boolean writeData(int position, int size,
                            ByteReader reader, boolean bool) {
    try {
      writeStream(reader, size, bool, (position & 0x40) != 0);
    } catch (IOException ioex) {
      getSession().reportErrorWithCause("printer[" + getPrinterName() + "] - write failed", ioex);
      writeError(0xC0000001); // STATUS_UNSUCCESSFUL
     }
    return true;
  }

  protected boolean open(ByteReader reader, boolean bool) {
    return true;
  }

  protected void writeRaw(byte[] buffer, int position, int size) {
    super.writeRaw(buffer, position, size);
    // Counts every byte passed down so setState can report the total for the current job.
    bytesWritten += size;
  }

  protected void setState(int state, int result) {
    // A negative state sends result as an error code instead of a status reply.
    if (state < 0) {
      writeError(result);
      return;
     }
    // Leaves the first 46 bytes unused and passes only the final 8 to send: LE32 5 followed by the
    // bytes-written count.
    byte[] buffer = new byte[8 + 8 + 38];
    int position = 8 + 38;
    ProtoOutput.writeLE32(buffer, position, 5);    position += 4;
    ProtoOutput.writeLE32(buffer, position, bytesWritten);
    send(buffer, 8 + 38, buffer.length - (8 + 38));
  }

  private void writeError(int error){
        byte[] buffer = new byte[8 + 8 + 38];
        int position = 8 + 38;
        ProtoOutput.writeLE32(buffer, position, 6);
        position += 4;
        ProtoOutput.writeLE32(buffer, position, error);
        send(buffer, 8 + 38, buffer.length - (8 + 38));
   }

  /**
   * Returns -1 when flag is false. With a null buffer it only computes the size, so the same call
   * can size the buffer and then fill it.
   */
  protected int read(byte[] buffer, int position, int eax, boolean flag) {
    if (!flag)  return -1;

    int    l = (name3.length() + 1) << 1;
    int    flags   = PpmPrinter.this.flags;
    int    l2 = (flags & 0x8000) != 0 ? 4 : 0;
    int    l3 = data != null ? data.length : 0;
    int    l4 = 0;
    String name2 = getDefaultName();
    // Bit 0x400 survives only when eax is at least 4097; then a fixed name replaces the default
    // and an LE32 1 is appended. Otherwise the bit is cleared in the written flags only, not in
    // the field.
    if ((flags & 0x400) != 0) {
      if (eax >= 4096 + 1) {
        name2 = "HOB PCL Printer";
        l4 = 4;
      } else {
        flags &= ~0x400;
       }
     }

    int l1 = (name2.length() + 1) << 1;
    if (buffer != null) {

      ProtoOutput.writeLE16(buffer, position, flags);  position += 2;
      ProtoOutput.writeLE32(buffer, position, l);      position += 4;
      position += ProtoOutput.writeUtf16Nul( buffer, position, name3);
      ProtoOutput.writeLE32(buffer, position, l1);     position += 4;
      position += ProtoOutput.writeUtf16Nul( buffer, position, name2);
      if(l2 != 0){
           ProtoOutput.writeLE32( buffer, position, extraValue);
           position += l2;
                 }
      if(l3 != 0){
           System.arraycopy(data, 0, buffer, position, l3);
           position += l3;
                 }
      if (l4!=0){
           ProtoOutput.writeLE32(buffer, position, 1);
           position += 4;
                 }
    }
    // Example: name3 "P1" gives l = 6, a default name of 8 characters gives l1 = 18, and with no
    // extra value, data or marker the total is 2+4+6+4+18 = 34.
    return 2 + 4 + l + 4 + l1 + l2 + l3 + l4;
  }
}
