/*
 * Stages outgoing bytes for a channel in per-slot ChunkBuffers, reusing byte arrays and buffers
 * from two pools shared between threads. submit() starts or continues a slot's buffer, optionally
 * copies the data into a pooled array, and either processes a finished buffer inline or hands it
 * to WorkDispatcher. execute() runs that dispatched work, draining a slot's pending queue in
 * order. Per-slot flags choose the path: bit 1 always schedules, bit 2 schedules except for a
 * buffer started and finished in one call, and bit 4 together with either of them keeps buffers in
 * a per-slot queue. writeOrRecycle() and recycleBuffer() feed arrays and buffers back into the
 * pools.
 */
package hob.rdpsound;

import app.io.ByteSink;
import app.io.ChunkBuffer;

import hob.rdp.Codec;
import hob.rdp.NamedChannel;
import hob.task.WorkDispatcher;
import hob.task.WorkHandler;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

abstract class PooledWriter
  extends NamedChannel
  implements ByteSink, WorkHandler {
  /**
   * Each pool is guarded by synchronizing on itself.
   */
  private final Stack bytePool;
  private final Stack bufferPool;

  /**
   * Indexed by slot, with the slot count fixed by flagsPerSlot; pending queues are created on
   * first use.
   */
  private final Vector[] pendingQueues;
  private final ChunkBuffer[] buffers;
  private final int[] flagsPerSlot;

  /**
   * Stored as each buffer's attachment: TRUE when it holds caller arrays, FALSE when it holds only
   * pooled copies.
   */
  private final static Boolean FALSE_VALUE = new Boolean(false);
  private final static Boolean TRUE_VALUE = new Boolean(true);

  /**
   * Uses the name if it is non-empty and not already in the table; otherwise it tries prefix1 to
   * prefix128 and takes the first free one, so PRN1 if free. The chosen name is registered in
   * names, and null comes back when all 128 are taken.
   */
  protected static String uniqueName(String name,
  Hashtable names, String prefix) {

    String uniqueName = null;
    if (name != null
    && name.length() > 0)
      uniqueName = name;

    if (uniqueName != null
    && names.put(uniqueName, uniqueName) != null)
      uniqueName = null;

    if (uniqueName == null) {
      for (int ctr = 1; ctr <= 128; ctr++) {
        String candName = prefix + ctr;
        if (names.put(candName, candName) == null) {
          uniqueName = candName;
          break;
        }
      }
    }

    return uniqueName;
  }

  protected PooledWriter(
  String name, int type, int flags) {
    this(name, type, new int[] { flags });
  }

  protected PooledWriter(
  String name, int type, int[] flagsPerSlot) {
    super(name, type);

    this.bytePool = new Stack();
    this.bufferPool = new Stack();
    final int length = flagsPerSlot.length;
    this.flagsPerSlot = flagsPerSlot;
    this.buffers = new ChunkBuffer[length];
    this.pendingQueues = new Vector[length];
  }

  public final void writeBytes(byte[] bytes,
  int ofs, int len) {
    writeWithFlags(bytes, ofs, len, 0);
  }

  /**
   * IllegalStateException passes through unchanged; any other exception becomes an Error carrying
   * only its message.
   */
  public void writeWithFlags(byte[] bytes,
  int ofs, int len, int setFlags) {
    try {
      writeBlocking(bytes, ofs, len, setFlags);
    } catch (IllegalStateException ill) {
      throw ill;
    } catch (Exception exc) {
      throw new Error(exc.getLocalizedMessage());
    }
  }

  public void writeWithTag(byte[] bytes,
  int ofs, int len, int flags, Object tag) {
    writeAsync(bytes, ofs, len, flags, tag);
  }

  public void writeBuffer(Codec codec,
  int slot, int mode, Object tag) {
    writeSegments(codec, slot, mode, tag);
  }

  protected void onStatus(String reason) { }
  protected void onOpen() { }
  protected void obtainPacket() { }
  protected void onActivate() { obtainPacket(); }
  protected void onIdle() { }
  protected void onFlush() { }
  protected void onDrain() { }
  protected void onConnect() { }
  protected void onSent(byte[] bytes, Object tag) { }
  protected void onReceive(byte[] bytes, Object tag) { }

  protected int processBuffer(ChunkBuffer buffer,
  boolean copy) { return 0; }

  /**
   * initial starts a new buffer for the slot and flush finishes it. The result is 0 when the data
   * was copied; otherwise 1 when scheduled or not flushed, else what processBuffer returns.
   */
  protected int submit(int slot, byte[] bytes,
  int ofs, int len, int elements,
  boolean initial, boolean flush,
  boolean copy) {

    final int setFlags =
      flagsPerSlot[slot];
    boolean scheduled = false;
    boolean useCopy = copy;

    // A buffer started and finished in one call is never copied.
    if (initial && flush)
      useCopy = false;

    boolean direct = !useCopy;
    ChunkBuffer buffer;
    if (initial) {
      buffer = null;
      synchronized (bufferPool) {
        if (bufferPool.size() != 0)
          buffer = (ChunkBuffer)
            bufferPool.pop();
      }

      if (buffer == null)
        buffer = new ChunkBuffer(this, elements);
      else
        buffer.reset(elements);
      buffer.setAttachment(useCopy ?
        FALSE_VALUE : TRUE_VALUE);
      buffers[slot] = buffer;
    } else {
      buffer = buffers[slot];
      boolean bufDirect = ((Boolean)
        buffer.getAttachment()).booleanValue();
      // On later chunks a direct buffer stays direct even for a copied chunk, and a copied buffer
      // turns direct once an uncopied chunk joins it.
      if (useCopy) {
        if (bufDirect)
          direct = true;
      } else {
        if (!bufDirect)
          buffer.setAttachment(TRUE_VALUE);
      }
    }

    Vector pendingQueue = null;
    boolean wasEmpty = false;
    if ((setFlags
    & 3) != 0) {
      if ((setFlags & 4) == 0)
        ;
      else {
        pendingQueue = pendingQueues[slot];
        if (pendingQueue == null)
          pendingQueues[slot] = pendingQueue = new Vector();

        synchronized (pendingQueue) {
          wasEmpty = pendingQueue.isEmpty();
          pendingQueue.addElement(buffer);
        }
        // If buffers were already queued this one must wait behind them, so it is not processed
        // inline; the running drain reaches it.
        if (!wasEmpty)
          scheduled = true;
      }

      if ((setFlags & 1) != 0)
        scheduled = true;
      else if ((setFlags & 2) != 0
      && !(initial && flush))
        scheduled = true;
    }

    if (useCopy) {
      byte[] buf = null;
      synchronized (bytePool) {
        if (bytePool.size() != 0)
          buf = (byte[]) bytePool.pop();
      }

      // A pooled array is reused only if big enough; otherwise a new one of at least 1600 bytes is
      // made, so len 200 gets 1600 and len 4000 gets 4000.
      if (buf == null
      || buf.length < len)
        buf = new byte[
          len < 1600 ? 1600 : len
        ];

      System.arraycopy(bytes, ofs, buf, 0, len);
      buffer.enqueue(buf, 0, len, 1);
    } else
      buffer.enqueue(bytes, ofs, len, scheduled ?
        0 :
        2);
    if (flush)
      buffer.finish();

    if (scheduled) {
      // Dispatch happens only on the initial call: signal 0 with the buffer alone, or signal 1
      // with the queue only when it was empty, so one drain runs per queue.
      if (initial) {
        if (pendingQueue == null)
          WorkDispatcher.dispatch(this, 0, buffer);
        else if (wasEmpty)
        WorkDispatcher.dispatch(this, 1, pendingQueue);
      }
      return useCopy ? 0 : 1;
    }

    if (!flush)
      return useCopy ? 0 : 1;

    final int result = processBuffer(buffer, direct);
    return useCopy ? 0 : result;
  }

  public void execute(int signal, Object arg) {

    switch (signal) {
      case 0: {
        final ChunkBuffer buffer = (ChunkBuffer) arg;
        processBuffer(buffer, ((Boolean)
          buffer.getAttachment()).booleanValue());
      }
      break;

      case 1: {
        final Vector pendingQueue = (Vector) arg;
        // The head is processed outside the lock and removed only afterwards, so submit() keeps
        // seeing a non-empty queue and does not start a second drain.
        for (;;) {
          ChunkBuffer buffer;
          synchronized (pendingQueue) {
            if (pendingQueue.isEmpty())
              break;

            buffer = (ChunkBuffer) pendingQueue.elementAt(0);
          }

          processBuffer(buffer, ((Boolean)
            buffer.getAttachment()).booleanValue());

          synchronized (pendingQueue) {
            pendingQueue.removeElementAt(0);
            if (pendingQueue.isEmpty())
              break;
          }
        }
      }
      break;
    }
  }

  public void writeOrRecycle(byte[] bytes,
  int ofs, int len, int consumeMode) {
    // Mode 0 sends the bytes on, mode 1 returns the array to the byte pool, and other modes do
    // nothing.
    switch (consumeMode) {
      case 0:
      sendDirect(bytes, ofs, len);
      break;

      case 1:
      synchronized (bytePool) {
        bytePool.push(bytes);
      }
      break;

      default:
      break;
    }
  }

  public void recycleBuffer(ChunkBuffer buffer) {
    synchronized (bufferPool) {
      bufferPool.push(buffer);
    }
  }

  public void onData(byte[] bytes, int ofs, int len, int consumeMode) {
    writeOrRecycle(bytes, ofs, len, consumeMode);
  }

  public void onEvent(ChunkBuffer buffer) {
    recycleBuffer(buffer);
  }
}
