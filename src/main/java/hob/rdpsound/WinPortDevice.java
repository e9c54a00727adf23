/*
 * Adds a device that forwards reads, writes and control requests to a native handle opened by
 * name. read, write and control code 72 on device type 2 are queued on WorkDispatcher and return
 * null, so the reply is sent later by dispatch through owner.sendResponse. Other control requests
 * run at once and return a status. The file-style methods return neutral values or do nothing, and
 * finalize closes the handle.
 */
package hob.rdpsound;

import app.io.ByteReader;
import hob.task.WorkDispatcher;
import app.tools.ByteWriter;

import java.io.File;

class WinPortDevice extends AudioDataSource {

  private DeviceRedirector owner;
  /**
   * Zero means no native handle is open.
   */
  private long            handle;
  private byte[]          readBuffer;
  private byte[]          writeBuffer;

  public WinPortDevice(DeviceRedirector owner,
                       int channel, boolean active,
                       String hostSlotName, File cacheFile, int options, int index) {
    super(channel, active, hostSlotName, cacheFile, options, index);
    this.owner = owner;
    this.handle = 0;
  }

  int openHandle(int type) {
    handle = NativeLDM.NativeWinOpen(target.getName(), owner.deviceType);
    // Returns 1 when the native open gave a nonzero handle, otherwise 0.
    return handle != 0 ? 1 : 0;
  }

  boolean closeHandle(boolean flag) {
    // Safe to call repeatedly: the handle is zeroed after closing, so later calls return right
    // away.
    if (handle == 0)  return true;
    NativeLDM.NativeWinClose(handle);
     handle = 0;
    return true;
  }

  byte[] read(long offset, int amount, ByteReader reader, ByteWriter writer) {
    // Passes input length 0, so no bytes are taken from the reader; amount becomes the output
    // length for request type 3.
    WinDeviceRequest req = new WinDeviceRequest(this, (short) 0, reader, 0, amount);
    WorkDispatcher.dispatch(req, 3, writer);
    return null;
  }

  byte[] write(ByteReader reader, int size, long offset, ByteWriter writer) {
    // If size exceeds the available bytes no data is copied, and dispatch then replies with count
    // 0 and success.
    WorkDispatcher.dispatch(new WinDeviceRequest(this, (short) 0, reader, size, 0),
                            4, writer);
    return null;
   }

  byte[] deviceControl(ByteReader reader, ByteWriter writer) {
    // The header holds the output length, the input length, two 16-bit codes and 20 skipped bytes,
    // after the first 4 bytes.
    reader.skip(4);
    int outputLength = reader.readInt32LEAt();
    int inputLength = reader.readInt32LEAt();
    short code = (short) reader.readUint16LEAt();
    short code2 = (short) reader.readUint16LEAt();
    reader.skip(20);
    if (code2 == 34) {
      writer.writeInt( 0);
      return DeviceRedirector.STATUS_INVALID_DEVICE_REQUEST;
    } else if (inputLength < 0 || outputLength < 0 || inputLength > reader.available()) {
      writer.writeInt( 0);
      return DeviceRedirector.STATUS_INVALID_PARAMETER;
    } else if (owner.deviceType == 2 && code == 72) {
      WorkDispatcher.dispatch(new WinDeviceRequest(this, code2, reader,
                                                   inputLength, outputLength),
                              code, writer);
      return null;
    } else {
      // The scratch buffers only grow and are reused; the native call gets the exact lengths, so
      // any extra capacity is ignored.
      if (readBuffer == null || readBuffer.length < inputLength)
        readBuffer = new byte[inputLength];
      reader.readBytes(readBuffer, 0, inputLength);
      if (writeBuffer == null || writeBuffer.length < outputLength)
        writeBuffer = new byte[outputLength];
      // On success the reply is the full output length followed by that many bytes from
      // writeBuffer.
      if (NativeLDM.NativeWinDevice(handle, code, code2,
                                    readBuffer, inputLength,
                                    writeBuffer, outputLength)) {
        writer.writeInt( outputLength);
        writer.writeBytes(writeBuffer, 0, outputLength);
        return DeviceRedirector.STATUS_SUCCESS;
      } else {
        writer.writeInt( 0);
        return DeviceRedirector.STATUS_INVALID_PARAMETER;
      }
    }
   }

  byte[] watchChanges(byte request, short filter, ByteReader reader, ByteWriter writer) {
    return null;
  }

  boolean open(String windowsPath) {
    return false;
  }

  boolean seek(long p0) {
    return false;
  }

  File findFile(String mask, String[] accessCodes) {
    return null;
  }

  File findFileOrDefault(boolean flag, String[] accessCodes) {
    return null;
  }

  void skip(long p0) {}

  long getPosition() {
    return 0;
  }

  protected void finalize() {
    closeHandle( false );
  }

  // runs a queued device request and completes it unless cancelled
  void dispatch(short command,
                short code, byte[] data, int length, ByteWriter writer) {
    byte[] interpath = null;
    byte[] result = null;
    switch (command) {
      case 3: { // read
        if (length < 0) {
          writer.writeInt( 0);
          result = DeviceRedirector.STATUS_INVALID_PARAMETER;
          break;
        }
        byte[] buffer = new byte[length];
        int count = NativeLDM.NativeWinRead(handle, buffer, length);
        writer.writeInt( count);
        if (count != 0)  writer.writeBytes(buffer, 0, count);
        result = DeviceRedirector.STATUS_SUCCESS;
        break;
       }

      case 4: { // write
        // No input data gives count 0 and a success reply without calling the native write.
        int count = (data == null) ? 0 : NativeLDM.NativeWinWrite(handle, data, data.length);
        if (count == -1) {
          writer.writeInt( 0);
          result = DeviceRedirector.STATUS_UNSUCCESSFUL;
        } else {
          writer.writeInt( count);
          // A write reply is the count followed by one zero byte.
          writer.writeRawByte( 0);
          result = DeviceRedirector.STATUS_SUCCESS;
         }
        break;
       }

      // Reached for queued control requests: for code 72, command is 72 and code is the second
      // control code, so this matches the direct call in deviceControl.
      default: {

        if (length < 0) {
          writer.writeInt( 0);
          result = DeviceRedirector.STATUS_INVALID_PARAMETER;
          break;
        }
        byte[] result2 = new byte[length];
        if (NativeLDM.NativeWinDevice(handle, command, code,
                                      data, (data == null) ? 0 : data.length,
                                      result2, length)) {
          writer.writeInt( result2.length);
          writer.writeBytes(result2, 0, result2.length);
          result = DeviceRedirector.STATUS_SUCCESS;
        } else {
          writer.writeInt( 0);
          result = DeviceRedirector.STATUS_INVALID_PARAMETER;
         }
        break;
       }

     }

    // A cancelled owner gets no reply, so whatever was written to writer is not sent.
    if (owner.cancelled)
      return;
    owner.sendResponse(writer, result);
   }

}
