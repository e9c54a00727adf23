/*
 * Adds a printer device driven by numbered printer orders. open reads a 16-byte header holding a
 * status value and a command, then opens (0), closes (2), streams print data (4), or answers an
 * error (14); any other command throws. setState builds the reply and echoes the stored status,
 * and read lays out the device announcement with the user id, names and extra data.
 */
package hob.rdpsound;

import app.io.ByteReader;
import app.io.ProtoOutput;
import app.io.Settings;

import java.io.IOException;

class PrinterOrderJob extends BasePrinter {

    private String    userId;
    private byte[]    data;
        /**
         * Copied from each order's header and echoed as the first field of every setState reply.
         */
        public  int status;

    public PrinterOrderJob(int type, String name, String name2,
                           String id, byte[] data,
                           RdpSettings2 settings, RdpSession session, Settings cfg) {
        super(type, name, name2, settings, session, cfg);
        this.userId = id;
        this.data   = data;
    }

    protected boolean open(ByteReader reader, boolean user) {
        reader.skip(4);
        status = reader.readInt32LEAt();
        int command = reader.readInt32LEAt();
        reader.skip(4);
        switch (command) {

          case 0:  {
              int errorCode = 0;
              try {
                  open();
              } catch (IOException ioex) {
                  // The same value as 0xC0000001, the unsuccessful status code PpmPrinter uses.
                  errorCode = -1073741823;
              }
              // A negative index gives the 12-byte reply form with the error code; the code is 0
              // when the open succeeded.
              setState(-1, errorCode);
              return true;
          }

          case 2:
              try {
                  // A close failure is ignored and the order still returns true.
                  close2();
              } catch (IOException ioex) {
              }
              return true;

          case 4:  { // print data
              int len = reader.readInt32LEAt();
              // Everything left after this 28-byte skip is written as print data; an empty
              // remainder is accepted without writing. Exceptions from writing are printed and the
              // order still succeeds.
              reader.skip(28);
              int limit = reader.available();
              if (limit == 0)  return true;
              try {
                  writeStream(reader, limit, true, true);
              } catch(Exception e) { e.printStackTrace(); }
              return true;
          }

          case 14:
          { setState(-1, -1073741823);
            return true;
          }

          default:
              throw new Error("Unknown Printer Order: " + command);
        }
    }

    /**
     * The reply is status, error and 4 zero bytes, 12 bytes in all, when index is negative. With
     * index 0 or more it is 13 bytes, with index in bytes 8 to 11 and a final zero byte. The
     * buffer leaves 46 unused bytes before the reply.
     */
    protected void setState(int index, int error) {
            int l = 12;
          if (index >= 0)  l += 1;
        byte[] buffer = new byte[8 + 38 + l];
        int position = 8 + 38;
        ProtoOutput.writeLE32(buffer, position, status);  position += 4;
        ProtoOutput.writeLE32(buffer, position, error);   position += 4;
        if (index >= 0) {
          ProtoOutput.writeLE32(buffer, position, index);
        }
        send(buffer, 8 + 38, buffer.length - (8 + 38));
    }

    protected int read(byte[] buffer, int position, int len, boolean flag) {
            if (!flag)  return -1;

          // userId must have at most 8 characters, since it is zero-padded to a fixed 8-byte
          // field.
          int l5 = userId.length();
          String name2 = getDefaultName();
          int l2 = (name2.length() + 1) << 1;
          String name1 = getPrinterName();
          int l3 = (name1.length() + 1) << 1;
          int l4 = data != null?  data.length : 0;
          // l counts the bytes after the length field: options (4), 8 zero bytes, three lengths
          // (12), the two UTF-16 names and the data. The return value adds the 8-byte id and the
          // 4-byte length itself.
          int l = 8 + 4 + 12 + l2 + l3 + l4;
          if (buffer != null) {
            ProtoOutput.writeAscii(buffer, position, userId);
            ProtoOutput.zeroFill(buffer, position + l5, 8 - l5);
            position += 8;
            ProtoOutput.writeLE32(buffer, position, l);  position += 4;
            int options = 0;
             // Bit 2 marks the default printer.
             if (isDefaultPrinter()) options |= 2;
            ProtoOutput.writeLE32(buffer, position, options);  position += 4;
            ProtoOutput.zeroFill(buffer, position, 8);   position += 8;
            ProtoOutput.writeLE32(buffer, position, l2);
                                                  position += 4;
            ProtoOutput.writeLE32(buffer, position, l3);
                                                  position += 4;
            ProtoOutput.writeLE32(buffer, position, l4);
                                                  position += 4;
            position += ProtoOutput.writeUtf16Nul(buffer, position, name2);
            position += ProtoOutput.writeUtf16Nul(buffer, position, name1);
            if (data != null) {
              System.arraycopy(data, 0, buffer, position, l4);
                     }
                   }
               return 12 + l;
          }
        }
