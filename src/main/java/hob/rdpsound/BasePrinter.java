/*
 * Adapts a stream of print data to one of four PrintOutput backends (file, LPD, socket or Easy
 * printing), chosen by type and configured from the options in the constructor. open() starts the
 * job and marks the output ready, writeStream() cuts the data into chunks, and writeChunk() either
 * writes one straight away or queues it. Each notifyState(0) callback from the output releases the
 * next queued chunk or marks it ready again. Lengths are reported through the abstract setState()
 * as their chunk is handed to the output, and close2() ends the job with a zero-length write, sent
 * at once or after the queue drains.
 */
package hob.rdpsound;

import a.collections.LinkedSequence;

import app.io.ByteReader;
import app.io.ByteSlice;
import app.io.CoreUtils;
import app.io.Settings;

import hob.print.PrintOutput;
import hob.print.PrintStateListener;
import pcl.print.impl.EasyPrinter;
import pcl.print.impl.FilePrinter;
import pcl.print.impl.JIPrt;
import pcl.print.impl.LpdPrinter;
import pcl.print.impl.SocketPrinter;

import java.io.IOException;

abstract class BasePrinter
  extends ChannelEndpoint
  implements PrintStateListener {
  private final String printerName;
  private final String defaultName;
  private final RdpSession context;
  private final PrintOutput printJob;
  private final boolean defaultPrinter;

  /**
   * True while the output can take exactly one write now; set by open() and by notifyState(0) with
   * an empty queue, and cleared by each direct write.
   */
  private boolean started;
  /**
   * A reported length held back because more queued chunks followed its chunk; delivered by
   * setState on the next state-0 callback.
   */
  private int pendingValue;

  /**
   * Holds Object[] {expect, data, ofs, len} chunks waiting for the output; it must be empty before
   * open() succeeds.
   */
  private final LinkedSequence queue;
  private boolean open;

  /**
   * Backslashes in the override become slashes before a case-insensitive match, so an override of
   * Srv\Lp matches the name srv/lp; a null override never matches, and the name itself is not
   * converted.
   */
  private static boolean matchesName(RdpSettings2 settings,
  String name) {
    final String s = settings.getNameOverride();
    return s == null ? false
      : s.replace('\\', '/')
        .equalsIgnoreCase(name);
  }

  /**
   * An unknown type throws IllegalArgumentException before any field is assigned.
   */
  public BasePrinter(int type, String name, String defaultName,
  RdpSettings2 settings, RdpSession context, Settings options) {
    final PrintOutput printJob;

    switch (type) {
      case 0:
      {
        String port = options.getNonEmpty("PORT", "");
        // With TYPE=file the port gets a FILE: prefix unless it already has one, so PORT out.prn
        // becomes FILE:out.prn.
        if (options.equalsValue("TYPE", "file")
        && !port.startsWith("FILE:"))
          port = "FILE:" + port;

        printJob = new FilePrinter(this, null);
        // LOCALNAME wins over NAME, which falls back to the defaultName argument.
        String name2 = options.getNonEmpty("LOCALNAME", null);
        if (name2 == null)
          name2 = options.getNonEmpty("NAME", defaultName);
        printJob.setProperty(3, name2);
        printJob.setProperty(22, port);
        printJob.setProperty(65536, settings.getWinJni());
        printJob.setProperty(49, "Remote Client Printer");
      }
      break;

      case 2:
      {
        printJob = new LpdPrinter(this, null);
        int localPort = options.getInt("LOCALPORT", -1);
        String address = options.get("IPADDRESS");
        int ipPort = options.getInt("IPPORT", 9100);
        String queue = options.get("QUEUE");
        int mode = options.getInt("MODE", -1);

        // Local port, address, queue and mode are set only when given, while the IP port is always
        // set and defaults to 9100.
        if (localPort != -1)
          printJob.setProperty(41,
          new Integer(localPort));
        if (address != null)
          printJob.setProperty(42, address);
        if (queue != null)
          printJob.setProperty(43, queue);
        printJob.setProperty(44,
        new Integer(ipPort));
        if (mode != -1)
          printJob.setProperty(45,
          new Integer(mode));
      }
      break;

      case 4:
      {
        printJob = new SocketPrinter(this, null);
        int localPort = options.getInt("LOCALPORT", -1);
        String address = options.get("IPADDRESS");
        int ipPort = options.getInt("IPPORT", 9100);

        if (localPort != -1)
          printJob.setProperty(41,
          new Integer(localPort));
        if (address != null)
          printJob.setProperty(42, address);
        printJob.setProperty(44,
        new Integer(ipPort));
      }
      break;

      case 3:
      {
        printJob = new EasyPrinter(this, null);
        // A failed JIPrt lookup is reported and the printer is still built without it; ThreadDeath
        // is rethrown.
        try {
          final JIPrt jip = JIPrt.getInstance(settings);
          if (jip != null)
            printJob.setProperty(65536, jip);
        } catch (Throwable exc) {
          CoreUtils.rethrowIfThreadDeath(exc);
          settings.reportError("printer[" + name +
            "] - JIPrt failed (" + exc + ")");
        }

        printJob.setProperty(65538, settings.getWinJni());
        int implType = 0; // auto
        // EASYPRINTIMPL comes from the settings, not the options: native gives 1, java2d 2,
        // java2d_img 3, and anything else, auto included, 0.
        String ipStr = settings.getOrDefault("EASYPRINTIMPL", "auto").toLowerCase();
        if (ipStr.equals("native"))
          implType = 1; // native
        else if (ipStr.equals("java2d"))
          implType = 2; // jdk
        else if (ipStr.equals("java2d_img"))
          implType = 3; // jdk using images

        printJob.setProperty(65539, new Integer(implType));
        int selectMode = 1;
        // SELECTPRINTER falls back to PRINTER; default gives 0, promptalways 2, and any other
        // value 1.
        ipStr = options.getOrDefault("SELECTPRINTER",
        options.getOrDefault("PRINTER", "")).toLowerCase();
        if (ipStr.equals("default"))
          selectMode = 0;
        else if (ipStr.equals("promptalways"))
          selectMode = 2; // prompt-always
        printJob.setProperty(65540,
        new Integer(selectMode));

        String name2 = options.getNonEmpty("DEFAULTPRINTER", null);
        if (name2 != null)
          printJob.setProperty(22, name2);

        // The option takes precedence over the setting, and only system (any case) selects mode 1.
        name2 = options.getNonEmpty("PRINTDLGMODE", null);
        if (name2 == null)
          name2 = settings.getOrDefault("PRINTDLGMODE", "");
        int dlgMode = 0;
        if (name2.equalsIgnoreCase("system"))
          dlgMode = 1; // system
        printJob.setProperty(65541, new Integer(dlgMode));
      }
      break;

      default:
      throw new IllegalArgumentException("unknown printer type " + type);
    }

    this.printerName = name;
    this.defaultName = defaultName;
    this.context = context;
    this.printJob = printJob;

    this.defaultPrinter = matchesName(settings, name);
    this.queue = new LinkedSequence();
  }

  public final String getPrinterName() {
    return printerName;
  }

  public final String getDefaultName() {
    return defaultName;
  }

  public final boolean isDefaultPrinter() {
    return defaultPrinter;
  }

  protected RdpSettings2 getSession() {
    return context.getSettings();
  }

  // input
  //----------------------------------------------------------------

  protected void open()
    throws IOException {
    // Refuses to start while chunks from an earlier job remain queued or the printer is already
    // open.
    if (!queue.isEmpty())
      throw new IOException("not ready");
    if (open)
      throw new IOException("duplicate open");
    printJob.start();
    started = true;
    open = true;
  }

  protected void writeStream(ByteReader in, int length,
  boolean readAll, boolean reportLength)
    throws IOException {

    // An empty or negative length writes nothing and reports no length.
    if (length <= 0)
      return;

    int expect = reportLength ? length : -1;

    // readAll copies the whole length into a fresh array and sends it as one chunk.
    if (readAll) {
      final byte[] bytes = new byte[length];
      in.readBytes(bytes, 0, length);
      writeChunk(bytes, 0, length, expect);
    } else {
      final ByteSlice slice = new ByteSlice();
      // Otherwise the reader's slices are written one by one, each clipped to what is left, so a
      // length of 100 read in 64-byte slices goes out as 64 then 36.
      for (int ofs = 0; ofs < length;) {
        final boolean hasData =
          in.fillSlice(slice, 0, -1);

        final byte[] bytes = slice.getBytes();
        int sliceOfs = slice.getOffset();
        int sliceLen = slice.getLength();
        if (sliceLen > length - ofs)
          sliceLen = length - ofs;

        if (!hasData)
          in.skip(sliceLen);

        writeChunk(bytes, sliceOfs, sliceLen, expect);
        ofs += sliceLen;
        // Only the first chunk carries the length, so setState reports it once per stream.
        expect = -1;
      }
    }
  }

  /**
   * Synchronized with notifyState and close2 so that started and the queue change together.
   */
  private synchronized void writeChunk(
  byte[] data, int ofs, int len,
  int expect)
    throws IOException {
    if (!open)
      throw new IOException("not open");

    // A direct write uses up the ready flag and reports the length at once; otherwise the chunk is
    // queued by reference with its length.
    if (started) {
      started = false;
      writeRaw(data, ofs, len);
      if (expect >= 0)
        setState(expect, 0);
    } else
      queue.addLast(new Object[] {
          new Integer(expect), data,
          new Integer(ofs),
          new Integer(len)
        });
  }

  protected void writeRaw(byte[] data, int ofs, int len) {
    printJob.write(data, ofs, len);
  }

  // close
  //----------------------------------------------------------------

  protected synchronized void close2()
    throws IOException {
    if (!open)
      throw new IOException("not open");

    // If the output is idle the end-of-job empty write goes now; otherwise clearing open makes
    // notifyState(0) send it once the queue is empty.
    if (started)
      writeRaw(new byte[0], 0, 0);
    open = false;
  }

  /**
   * Does nothing when not open and reports close errors instead of throwing them.
   */
  public void close() {
    if (!open)
      return;
    try {
      close2();
    } catch (IOException exc) {
      getSession().reportError("printer[" +
        getPrinterName() + "] - shutdown failed (" +
        exc + ")");
    }
  }

  // notify
  //----------------------------------------------------------------

  public void setOption(int key, Object value) {
    printJob.setProperty(key, value);
  }

  protected abstract void setState(int state, int code);

  /**
   * State 3 reports a failure code, 1 reports completion with code 0, 2 passes the session's main
   * frame to the output, 0 sends the next chunk, and any other state throws Error.
   */
  public synchronized void notifyState(int state) {
    switch (state) {
      case 3:
      setState(-1, -1073741823);
      break;

      case 0:
      if (pendingValue > 0) {
        setState(pendingValue, 0);
        pendingValue = 0;
      }

      if (queue.isEmpty()) {
        started = true;
        if (!open)
          writeRaw(new byte[0], 0, 0);
      } else {
        final Object[] elem = (Object[]) queue
          .removeFirst();
        final int expect = ((Integer) elem[0])
          .intValue();
        final byte[] data = (byte[]) elem[1];
        final int ofs = ((Integer) elem[2])
          .intValue();
        final int len = ((Integer) elem[3])
          .intValue();

        // The length is reported now only when this was the last queued chunk; otherwise it waits
        // in pendingValue until the next state 0.
        if (expect >= 0) {
          if (queue.isEmpty())
            setState(expect, 0);
          else
            pendingValue = expect;
        }
        writeRaw(data, ofs, len);
      }
      break;

      case 1:
      setState(-1, 0);
      break;

      case 2:
      printJob.setProperty(47,
      context.getMainFrame());
      break;

      default:
      throw new Error("invalid state " + state);
    }
  }
}
