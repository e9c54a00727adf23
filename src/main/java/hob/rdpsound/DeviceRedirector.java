/*
 * Serves one redirected client device over an RDP device-redirection channel. open() queues each
 * incoming request and execute() drains the queue on a worker. handleRequest parses the common
 * header, and dispatchIrp routes the request by major function to a handler that writes the reply
 * body into a pooled ByteWriter and returns an NT status; sendResponse stores that status in the
 * header and writes the reply to the channel. Drives (type 0) map request paths below rootPath,
 * resolving case and 8.3 short names when configured; ports use WinPortDevice; smart card requests
 * are deferred to a DeferredWrite that answers through transmitSmartCard. Open handles live in the
 * handles pool, addressed by file ids that carry handleTag in the high byte and the pool index
 * plus one in the low 24 bits.
 */
package hob.rdpsound;

import a.collections.LinkedSequence;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.ObjectPool;
import app.io.PlatformInfo;
import app.io.ProtoOutput;
import app.tools.ByteWriter;
import hob.task.WorkDispatcher;
import hob.task.WorkHandler;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * redirected client device (drive, port or smart card)
 */
class DeviceRedirector extends ChannelEndpoint implements WorkHandler {
       /**
        * Set when the constructor flag is non-zero; it decides whether create, set-information,
        * directory and announce replies carry their extra fields (usage flags, file info, drive
        * letter, "another file" byte).
        */
       private final boolean unicode;



  //-------------------------------------------------------------------
  //
  // instance variables
  //
  //-------------------------------------------------------------------

  protected final boolean allowWrite;
  /**
   * For drives, allowRead and allowWrite come from prefs bits 1 and 2; every other device type
   * gets both set to true.
   */
  protected final boolean allowRead;
  /**
   * 1 lowercases and 2 uppercases names that cannot be matched on disk (applyCaseMode); any other
   * value leaves them as received.
   */
  protected final int caseMode;
  /**
   * prefs bit 4; makes isUnderRoot compare case-sensitively and, together with exactNames, sets
   * bit 1 of the protocol flags in writeProtocolInfo.
   */
  protected final boolean exclusive;
  /**
   * When false, path resolution may pick an on-disk entry that differs only in case
   * (findCaseInsensitiveName).
   */
  protected final boolean exactNames;
  /**
   * prefs bit 0x10; enables resolving '~' names through generated 8.3 short names, and reporting
   * short names in class 3 directory listings.
   */
  protected final boolean wildcardNames;

  // 0 = drive, 1/2 = ports, 3 = smart card
  protected final int deviceType;
  /**
   * Always ends with File.separator, because the constructor appends one; toLocalPath simply
   * concatenates request names onto it.
   */
  protected final String rootPath;
  protected final File rootDir;
  /**
   * prefs bit 0x20, exposed only through isDeleteAllowed.
   */
  protected final boolean allowDelete;

  /**
   * Only the first 7 characters are sent in the device announce written by read().
   */
  protected final String deviceName;
  /**
   * Sent in the announce only when unicode is set; otherwise 0 is written.
   */
  private   final char   driveLetter;
  /**
   * Recorded by read(); when unicode is set and this is below 4097, writeDirectoryEntry skips two
   * extra request bytes.
   */
  private   int serverPacketLimit;
  
  /**
   * -1 means no smart card handle; poll() obtains a new one and close() cancels and clears it.
   */
  protected int  smartCardHandle = -1;
  /**
   * Set by close() and cleared at the end of poll(); transmitSmartCard drops its reply while it is
   * set, so a reply never reaches a channel that has since been closed.
   */
  protected boolean cancelled = false;
    /**
     * Static and set before the load attempt, so native loading is tried at most once per process,
     * even when the load fails.
     */
    protected static volatile boolean nativeLoaded = false;

  // recycle pools for file handles and reply buffers
  private static final Vector fileAccessPool = new Vector(10);
  /**
   * fileAccessPool reuses closed FileAccess objects and has no size cap; packetPool reuses reply
   * writers and recycleWriter keeps it at 3 or fewer.
   */
  private static final Vector packetPool = new Vector(3);

  // open handles of this device
  protected final ObjectPool handles = new ObjectPool(15, true);
  // high byte of all file ids handed out by this device
  private int handleTag;

  // NT status codes, most significant byte first
  public static final byte[] STATUS_SUCCESS = {0, 0, 0, 0};
  /**
   * Each status is stored most significant byte first; writeStatus reverses the bytes. dispatchIrp
   * and handleCreateEx test results by identity (status != STATUS_SUCCESS), so a handler must
   * return these array instances themselves, never a copy.
   */
  public static final byte[] STATUS_INVALID_DEVICE_REQUEST = {-64, 0, 0, 16};
  public static final byte[] STATUS_NO_SUCH_FILE = {-64, 0, 0, 15};
  public static final byte[] STATUS_NO_MORE_FILES = {-128, 0, 0, 6};
  public static final byte[] STATUS_ACCESS_DENIED = {-64, 0, 0, 34};
  public static final byte[] STATUS_INFO_LENGTH_MISMATCH = {-64, 0, 0, 4};
  public static final byte[] STATUS_NOT_SUPPORTED = {-64, 0, 0, -69};
  public static final byte[] STATUS_OBJECT_NAME_NOT_FOUND = {-64, 0, 0, 52};
  public static final byte[] STATUS_OBJECT_NAME_COLLISION = {-64, 0, 0, 53};
  public static final byte[] STATUS_FILE_IS_A_DIRECTORY = {-64, 0, 0, -70};
  public static final byte[] STATUS_NOT_A_DIRECTORY = {-64, 0, 1, 3};
  public static final byte[] STATUS_REQUEST_NOT_ACCEPTED = {-64, 0, 0, -48};
  public static final byte[] STATUS_INVALID_PARAMETER = {-64, 0, 0, 13};
  public static final byte[] STATUS_UNSUCCESSFUL = {-64, 0, 0, 1};
  public static final byte[] STATUS_DEVICE_NOT_READY = {-64, 0, 0, -93};
  public static final byte[] STATUS_DIRECTORY_NOT_EMPTY = {-64, 0, 1, 1};
  public static final byte[] STATUS_INVALID_HANDLE = {-64, 0, 0, 8};
  /**
   * Value 1; handleCreateEx reports this in the header once it has placed the real error inside
   * the reply body.
   */
  public static final byte[] STATUS_PENDING_OK = {0, 0, 0, 1};
  public static final byte[] STATUS_WAIT_2 = {0, 0, 0, 2};
  public static final byte[] STATUS_WAIT_16 = {0, 0, 0, 16};
  public static final byte[] STATUS_WAIT_17 = {0, 0, 0, 17};
  public static final byte[] STATUS_WAIT_18 = {0, 0, 0, 18};
  
  //-------------------------------------------------------------------
  //
  // work dispatching
  //
  //-------------------------------------------------------------------
  
  private final LinkedSequence queue = new LinkedSequence();
  /**
   * True from the moment open() queues a request until execute() finds the queue empty; it is read
   * and written only while holding the queue monitor.
   */
  private boolean draining;
  /**
   * The failure recorded by execute(). The next open() rethrows it instead of queuing more work,
   * and poll() clears it for a fresh session.
   */
  private Throwable pendingError;
  
  /**
   * Takes from the end of the vector (LIFO) under its monitor and returns null when the pool is
   * empty, so callers must allocate a new object in that case.
   */
  static Object takeFromPool(Vector pool)
  {
    synchronized (pool)
    {
      int i = pool.size();
      if (i == 0) return null;
      i--;
      Object o = pool.elementAt(i);
      pool.removeElementAt(i);
      return o;
    }
  }
  

  //-------------------------------------------------------------------
  //
  // ctor
  //
  //-------------------------------------------------------------------
  public DeviceRedirector(int flag, int type, String path, String name,
                          char letter, int prefs, int ntCase,
                          RdpSettings2 settings) {
       // Any non-zero flag selects the unicode reply layouts.
       unicode = (flag != 0);
    this.deviceType = type;
       // Native helpers are loaded once, on Windows or in beta test. On a successful load the
       // library's version is checked and the native file watcher is initialised; a version
       // mismatch is reported but loading goes on.
       if (!nativeLoaded && (PlatformInfo.isWindows() || settings.isBetaTest())) {
           nativeLoaded = true;
           if (NativeLDM.load(settings) != null) {
               if (!NativeLDM.NativeCheckVersion ("2.0.0b")) {
                   settings.reportError ("c_devredir: invalid dll version - 2.0.0b");
               }
               FileAccess.initNativeWatcher ();
           }
       }
       // The feature value given to settings depends on whether the native library is available:
       // drives pass 3 or 2, smart cards 3 or 1.
       if (type == 0) {
           settings.setFeature(1, NativeLDM.available ? 3 : 2);
       } else if (type == 3) {
           settings.setFeature(3, NativeLDM.available ? 3 : 1);
       }
    // An empty path shares the canonical current directory.
    if (path.length() == 0)
      path = IoUtil.canonicalPath(new File("."));
    // normalize the root path
    if (!path.endsWith(File.separator))
      path = path + File.separator;
    this.rootPath = path;
    this.rootDir = new File(rootPath);
    this.deviceName = name;
    this.driveLetter = letter;
       // Only drives honour the read/write preference bits.
       if (type == 0) {
           allowRead = (prefs & 1) != 0;
           allowWrite = (prefs & 2) != 0;
       } else {
           allowRead = true;
           allowWrite = true;
       }
    this.wildcardNames = (prefs&0x10)!=0;
    this.caseMode = ntCase;
    this.allowDelete = (prefs & 0x20) != 0;
    //
    // names are matched exactly unless the drive is exclusive and
    // loose names were requested without an NT case mode
    //
    this.exclusive  = (prefs & 4) != 0;
    // Example: prefs 4 with caseMode 0 gives exclusive=true with bit 8 clear, so exactNames=false;
    // prefs 0x0C with caseMode 0 gives true; prefs 0x0C with caseMode 1 gives false. A
    // non-exclusive device always matches names exactly.
    this.exactNames = !exclusive || (((prefs&8) != 0) && caseMode == 0);
  }//ctor

    /**
     * Only the low 8 bits of tnum are used; for example tnum 0x05 gives handleTag 0x05000000, and
     * file ids 0x05000001, 0x05000002 and so on.
     */
    void setHandleTag (byte tnum) {
       handleTag = (tnum & 0xff) << 24;
    }
    /**
     * Starts a new session: a previous worker failure no longer blocks open(). For smart cards the
     * old handle is closed before the new id is stored, because close() resets smartCardHandle to
     * -1. cancelled is cleared last, since close() sets it.
     */
    public void poll () {
       super.poll ();
       pendingError = null;
       int sc = -1;
       if (deviceType == 3) {
           if (NativeLDM.available) {
               int [] handle = new int [1];
               // The native return value, not the array, becomes the new smart card handle; it
               // stays -1 when the native library is not available.
               sc = NativeLDM.NativeGetSmartCardID(handle);
           }
           if (smartCardHandle != -1) {
               close ();
           }
           smartCardHandle = sc;
       }
       cancelled = false;
    }//poll
   /**
    * Closes every queued reader; callers hold the queue monitor so that open() cannot add readers
    * meanwhile.
    */
   private static void drainQueue(LinkedSequence queue) {
       while (!queue.isEmpty()) {
           ((ByteReader) queue.removeFirst()).close();
       }
   }
    
    /**
     * Sets cancelled before anything else so a pending smart card reply is suppressed. Queued
     * requests are closed unprocessed. Non-smart-card devices take every handle out of the pool
     * and deactivate it, so later ids no longer resolve. Smart cards cancel the pending native
     * call instead.
     */
    public void close () {
       cancelled = true;
       LinkedSequence queue = this.queue;
       synchronized (queue) {
           drainQueue(queue);
       }
       if (deviceType != 3) {
           // deactivate all file handles
           Object [] handles = this.handles.drain();
           for (int i=0; i<handles.length; i++) {
               AudioDataSource fa = (AudioDataSource) handles[i];
               fa.closeHandle(false);
           }
       } else {
           if (NativeLDM.available) {
               if (smartCardHandle != -1) {
                   NativeLDM.NativeSmartCancelPending(smartCardHandle);
                   smartCardHandle = -1;
               }
           }
       }
    }//close


    /**
     * With clone set, the remaining bytes are copied into a private reader so the caller may reuse
     * its buffer; the method returns the clone flag as given.
     */
    public boolean open(ByteReader data, boolean clone) {

    if (clone) {
      // clone input data
      int length = data.available();
      byte[] array = new byte[length];
      data.readBytes(array, 0, length);
      data = new ByteReader(array,0,length);
    }
    //
    // we defer non-trivial processing in a work thread
    //

    LinkedSequence queue = this.queue;
    boolean trigger;
    synchronized (queue) {
        // A failure left by execute() is rethrown through CoreUtils.rethrowUnchecked before the
        // request is queued.
        if (pendingError != null) {
            CoreUtils.rethrowUnchecked(pendingError);
            return true;
        }
        // Only the caller that switches draining from false to true dispatches a worker. Because
        // execute() clears draining under the same monitor when it finds the queue empty, every
        // queued request is either seen by the running worker or triggers a new dispatch.
        trigger = draining;
        draining = true;
        queue.addLast(data);
    }
    // Dispatched outside the monitor so the worker is not blocked by this thread.
    if (!trigger) WorkDispatcher.dispatch(this, 0, null);
    return clone;
  }//receive

    /**
     * The request is read in order: file id, a value copied unchanged into the reply, major
     * function, then handler fields. The reply begins with 46 reserved bytes, the copied int at
     * offset 46 and the status placeholder at 50..53. A null status means the handler has taken
     * over the writer and replies later.
     */
    private void handleRequest(ByteReader data) {
    ByteWriter out;
    // Reuses a pooled writer when there is one, resetting its size; otherwise allocates a
    // 2094-byte writer.
    if ((out=(ByteWriter)takeFromPool(packetPool)) == null)
      out = new ByteWriter(2094);
    else
      out.size = 0;
    int fileId = data.readInt32LEAt();
    // reserve the reply header
    out.writeZeros(46);
    // copied from the request
    out.writeInt(data.readInt32LEAt());
    // room for the status code
    out.writeInt(0);
    // a null status means the reply is sent later
    byte[] status = dispatchIrp(data.readInt32LEAt(),fileId,data,out);
    if (status != null)
      sendResponse(out,status);
    //
  }//handleRequest

    /**
     * Takes requests one at a time under the monitor but handles them outside it, so open() can
     * keep queuing. On any Throwable the error is stored, draining is cleared and the remaining
     * queue is closed, so later open() calls rethrow instead of waiting on a dead worker.
     */
    public void execute(int what, Object arg) {
       LinkedSequence queue = this.queue;
       try {
           while (true) {
               ByteReader buf;
               synchronized (queue) {
                   if (queue.isEmpty()) {
                       draining = false;
                       break;
                   }
                   buf = (ByteReader) queue.removeFirst();
               }
               handleRequest(buf);
               buf.close();
           }
       } catch (Throwable e) {
           synchronized (queue) {
               pendingError = e;
               draining = false;
               drainQueue(queue);
           }
           // After recording the failure, e is handed to CoreUtils.rethrowIfThreadDeath.
           CoreUtils.rethrowIfThreadDeath(e);
       }
    }//execute
    
   /**
    * Reverses the big-endian constant into little-endian order at offsets 50..53; for example
    * STATUS_ACCESS_DENIED {-64,0,0,34} is stored as 34,0,0,-64.
    */
   static void writeStatus(ByteWriter out, byte[] status) {
    final byte[] data = out.data;
    // store the status code (little endian) in the reply header
    data[53] = status[0];
    data[52] = status[1];
    data[51] = status[2];
    data[50] = status[3];
   }//writeStatus
   
   static void recycleWriter(ByteWriter out) {
    // Writers whose buffer grew past 1 MiB are dropped, and the pool holds at most 3; both rules
    // bound the memory kept between requests.
    if (packetPool.size() < 3 && out.data.length <= 1048576)
      packetPool.addElement(out);
   }

   /**
    * Synchronized so that worker replies and deferred smart card replies do not interleave on the
    * channel. Only bytes from offset 46 on are sent; the writer goes back to the pool afterwards
    * and must not be used by the caller again.
    */
   public synchronized void sendResponse (ByteWriter out, byte[] status) {
    final byte[] data = out.data;
    writeStatus(out,status);
    channelManager.write(channelId, data, 46, out.size - 46, false);
    // recycle the reply buffer (if not too large)
    recycleWriter(out);
  }//sendResponse

  byte[] dispatchIrp(final int majorFunction, final int fileId,
                     ByteReader data, ByteWriter out) {

    // Unknown major functions answer STATUS_NOT_SUPPORTED with no body after the status.
    byte[] status = STATUS_NOT_SUPPORTED; // default
    
    switch (majorFunction) {
    case 0:  // create
      status = handleCreate(data,out);
      break;
    case 2:  // close
      status = handleClose(fileId,data,out);
      break;
    case 3:  // read
      status = handleRead(fileId,data,out);
      break;
    case 4:  // write
      status = handleWrite(fileId,data,out);
      break;
    case 5:  // query information
      status = handleQueryInformation(fileId,data,out);
      // Failed query-information handlers write nothing themselves, so the empty buffer length is
      // added here; a null status is passed through untouched.
      if (status != null && status != STATUS_SUCCESS)
        out.writeInt(0); // buffer length
      break;
    case 6:  // set information
        status = handleSetInformation(fileId,data,out);
        break;
    case 10:
      status = handleDeviceControl(fileId,data,out);
      break;
    case 12: // directory control
      status = handleDirectoryControl(fileId,data,out);
      // As with query information, a failed directory control gets an empty length and a zero byte
      // appended here.
      if (status != null && status != STATUS_SUCCESS) {
        out.writeInt(0); // length
        out.writeRawByte(0);
      }
      break;
    case 14:
        status = handleSmartCardIo(fileId,data,out);
        break;
    case 17:
        status = handleNotifyChange(fileId,data,out);
        break;
    case 80:
        status = handleCreateEx(data,out);
        break;
        
    case 82:
        status = handleQueryPath(fileId,data,out);
        break;
    case 83:
        status = handleSetPath(fileId,data,out);
        break;
    }

    return status;

  }//dispatchIrp

  /**
   * Every failure path of handleCreate has written exactly an int 0 and a byte 0. Those 5 bytes
   * are taken back, the error status is written little-endian into the body followed by 9 zero
   * bytes, and the header reports STATUS_PENDING_OK.
   */
  byte[] handleCreateEx(ByteReader data, ByteWriter out) {
      byte[] status = handleCreate(data, out);

      if (status != STATUS_SUCCESS) {
          // patch the status code with the returned error
          out.size -= 5;
          byte [] buf = out.data;
          int pos = out.size;
          buf [pos++] = status [3];
          buf [pos++] = status [2];
          buf [pos++] = status [1];
          buf [pos++] = status [0];
          out.size = pos;
          out.writeInt(0);
          out.writeInt(0);
          out.writeRawByte(0);

          status = STATUS_PENDING_OK;
      }
      return status;
  }

    /**
     *  opens or creates a file handle
     */
    byte[] handleCreate(ByteReader data, ByteWriter out) {
    byte observedType = 0;
        
    // The request layout is 4 skipped bytes, desired access, 8 skipped, attributes for a new file,
    // 4 skipped, create disposition, options, then the path length in bytes.
    data.skip(4);
    final int desiredAccess = data.readInt32LEAt();
    data.skip(8);
    // attributes if new file created
    int  reqAttributes = data.readInt32LEAt();
    data.skip(4);
    final int fileMode = data.readInt32LEAt();
    final int options = data.readInt32LEAt();
    final int length = data.readInt32LEAt();
    byte usageFlags = 0;
    // Only unicode requests carry a usage-flags byte before the path; it later chooses between
    // full path and bare name in the reply.
    if (isUnicode()) {
        usageFlags = data.readByte();
    }
    String path = "";
    byte [] status = STATUS_SUCCESS;
    // The length is in bytes and includes the terminating zero: 10 bytes means 4 characters. A
    // length of 0 leaves path empty, which opens the device root.
    if (length > 0) {
        // strip off the terminating 0
        path = data.readUtf16 ((length >>> 1) - 1);
    }
    // Checked before the name is mapped to a local path, so ".." components cannot climb out of
    // rootPath.
    if (!staysBelowRoot(path)) {
        out.writeInt(0);
        out.writeRawByte(0);
        return STATUS_ACCESS_DENIED;
    }
    path = toLocalPath(path);
    // One trailing backslash is removed unless it follows a colon, so "\\docs\\" loses it but a
    // root like "C:\\" keeps it.
    int plen = path.length();
    // "trim" off trailing "\"
    if (plen >= 2 && path.charAt(plen - 1) == '\\' && path.charAt(plen-2) != ':') 
        path = path.substring(0, plen  - 1);
    
    // 1 = file required, 2 = directory required, 0 = either
    int reqTarget = (options & 0x40) != 0 ? 1 :
    (options & 1) != 0 ? 2 : 0;
    // Options bit 0x1000; refused on a device without write permission.
    final boolean deleteOnClose = (options & 0x1000) != 0;
    if (deleteOnClose && !allowWrite) {
        out.writeInt(0);
        out.writeRawByte(0);
        return STATUS_ACCESS_DENIED;
    }
    
    final File localFile = new File(path);
    int infoOut = 0;
    AudioDataSource handle = null;
    
    if (deviceType == 0) {

        // Disposition 1 needs an existing object; it fails here before any type checks.
        if (fileMode == 1 && !localFile.exists()) {
            out.writeInt(0);
            out.writeRawByte(0);
            return STATUS_OBJECT_NAME_NOT_FOUND;
        }
        // anything "normal" if neither given, fail if target!=given
        if (localFile.isDirectory()) {
          if (reqTarget == 1) {
            status = STATUS_FILE_IS_A_DIRECTORY;
          } else {
            infoOut = 1;
            observedType = 2;
          }
        } else if (localFile.isFile()) {
            if (reqTarget==2) {
                status = STATUS_NOT_A_DIRECTORY;
            } else {
            observedType = 1;
            infoOut = 1;
            }
        }
        // With nothing on disk, dispositions 1 and 4 fail and the others may create. In every
        // other case disposition 2 gives OBJECT_NAME_COLLISION, even over an earlier type
        // mismatch: an existing directory opened as a file with disposition 2 reports a collision.
        if (observedType==0 && status == STATUS_SUCCESS) { // File does not exist yet
          if (fileMode==1 || fileMode==4)
            status = STATUS_OBJECT_NAME_NOT_FOUND;
        } else if (fileMode == 2) {
          // doesn't matter if target given
          status = STATUS_OBJECT_NAME_COLLISION;
        }
        if (status != STATUS_SUCCESS) {
            out.writeInt(0);
            out.writeRawByte(0);
            return status;
        }
        // if no target option was given, use the observed type
        if (reqTarget == 0) reqTarget = observedType;
        
        // A pooled FileAccess is reinitialised rather than allocated; handleClose returns drive
        // handles to this pool.
        if ((handle = (FileAccess)takeFromPool(fileAccessPool)) == null)
            handle = new FileAccess(this, handles,
                                    reqTarget, deleteOnClose,
                                    path, localFile, desiredAccess, reqAttributes);
        else
            ((FileAccess)handle).reinit(this,handles,
                                        reqTarget, deleteOnClose,
                                        path, localFile, desiredAccess, reqAttributes);
    } else if ((deviceType == 2 ||
                deviceType == 1) &&
               PlatformInfo.isWindows () && ! PlatformInfo.isWin9x() &&
               NativeLDM.available)
    {
        // Ports are served only on NT-family Windows with the native library; for any other
        // combination handle stays null and the create fails with STATUS_UNSUCCESSFUL.
        handle = new WinPortDevice(this, 
                                   reqTarget, deleteOnClose,
                                   path, localFile, desiredAccess, reqAttributes);
    }

    
    int result = 0;
    if (handle != null) {
        result = handle.openHandle(fileMode);
    }
    // openHandle result 1 means success; 0 maps to STATUS_UNSUCCESSFUL and any other value to
    // STATUS_ACCESS_DENIED.
    if (result != 1) {
        out.writeInt(0);
        out.writeRawByte(0);
        if (result == 0)
            return STATUS_UNSUCCESSFUL;
        else
            return STATUS_ACCESS_DENIED;
        }
    
    
    // add handle + make sure to activate it
    handle.setPriority(handles.add((Object) handle)+1 | handleTag); 
    // success: set up file create information

    
        out.writeInt(handle.bufferSize);
    // 1 when an existing file or directory was opened, 0 when the create step made a new one.
    out.writeRawByte(infoOut);
        // Unicode replies add file info, then the name length in bytes including the terminator
        // and the name: the full local path when usageFlags is 1, else the last component, so
        // "a.txt" gives length 12.
        if (isUnicode()) {
            writeFileInfo (handle.target, data, out);
            // write the short/full path
            if (usageFlags == 1) {
                out.writeInt((path.length()+1)*2);
                out.writeString(path);
            } else {
                out.writeInt((localFile.getName().length()+1)*2);
                out.writeString(localFile.getName());
            }
            out.writeInt(0);
        }
        return STATUS_SUCCESS;
        
    }// handleCreate


    //--------------------------------------------------------------
    //
    // handleClose
    //
    //--------------------------------------------------------------
    byte[] handleClose(int fid, ByteReader data, ByteWriter writer) {
    // Id 0 names no handle and is answered with STATUS_INVALID_DEVICE_REQUEST. An id carrying
    // another device's tag throws an Error, which execute() records as the pending failure.
    if (fid != 0) {
      int ltag = fid & 0xff000000;
      if (ltag != handleTag) {
          throw new Error ("invalid file handle used in LDM 0x" + Integer.toHexString (fid));
      }
      // Reverses the id scheme: 0x05000003 with tag 0x05000000 becomes pool index 2.
      fid = (fid&0xffffff)-1;
      AudioDataSource fa = (AudioDataSource)handles.remove(fid);
      if (fa != null) {
        final boolean success = fa.closeHandle (false);
        // Drive handles are offered back to fileAccessPool for reuse by handleCreate; port handles
        // are not.
        if (deviceType == 0) {
          //  try migrating to the pool
          fileAccessPool.addElement(fa);
        }
        //
        // success:
        //
        // struct size 0
        writer.writeInt(0);
        if (success)
          return STATUS_SUCCESS;
        return STATUS_UNSUCCESSFUL;
      }
    }
    // error
      return STATUS_INVALID_DEVICE_REQUEST;
  }//handleClose

    byte[] handleRead(int fileId, ByteReader data, ByteWriter out) {

    // The request carries 4 skipped bytes, the read length, a 64-bit offset and 20 bytes of
    // padding.
    data.skip(4);
    // read length and offset
    final int  length = data.readInt32LEAt();
      final long  offset = data.readInt64LE();
    data.skip(20);  // padding

    // read handle for this file
    AudioDataSource  handle = findHandle (fileId, 1, handles);
    
    byte[] status = null;
    if (handle != null) {
       status = handle.read (offset, length, data, out);
    } else {
       out.writeInt(0);
       status = STATUS_INVALID_HANDLE;
    }
    return status;
  }//handleRead


    byte [] handleWrite (int fileId, ByteReader data, ByteWriter out) {

    // Same layout as a read request; the data to write follows the padding and is consumed by the
    // handle.
    data.skip(4);
    // requested length
    int length = data.readInt32LEAt();
    final long spos = data.readInt64LE();
    // skip padding
    data.skip(20);
        
    final AudioDataSource fl = findHandle(fileId, 1, handles);
    if (fl != null) {
        // The handle writes its own length field and status; only the lookup failure writes the
        // 5-byte empty reply here.
        return fl.write(data, length, spos, out);
    }
    // write length: error
        out.writeInt(0);
        out.writeRawByte(0);
        return STATUS_INVALID_HANDLE;
    }

    //--------------------------------------------------------------
    //
    // QueryInformation handling
    //
    //--------------------------------------------------------------
    byte[] handleQueryInformation(int fileId, ByteReader data, ByteWriter out) {

    // read handle for this file
    AudioDataSource  handle = findHandle (fileId, 0, handles);
    // No body is written; dispatchIrp appends the empty buffer length.
    if (handle == null) {
      return STATUS_INVALID_HANDLE;
    }
    byte[] result = null;

    data.skip(4);
    // information class
    switch (data.readInt32LEAt()) {
    case 4:
      result = queryBasicInfo(handle, data, out);
      break;
    case 5:
      result = queryStandardInfo(handle, data, out);
      break;
    case 35:
      result = queryAttributeInfo(handle, data, out);
      break;
    case 82:
      result = writeFileInfo(handle.target, data, out);
      break;
    default:
      result = STATUS_INVALID_DEVICE_REQUEST;
    }

    return result;
  }//QueryInformation

    byte[] queryBasicInfo(AudioDataSource handle, ByteReader data, ByteWriter out) {
    //
    // success:
    //
    // set up server response size + struct
    final int fileAttrs;
    // 36 bytes: four 8-byte times plus 4 bytes of attributes.
    out.writeInt(36); // size of the information

    fileAttrs = writeFileTimes(handle.target, false, out);
    // directory handles report the directory attribute
    if (handle.id == 2)
      out.writeInt(0x10);
    else
      out.writeInt(fileAttrs);
    return STATUS_SUCCESS;
  }//queryBasicInfo

    byte[] queryStandardInfo (AudioDataSource handle, ByteReader data, ByteWriter out)   {

    // set up server response size + struct
    out.writeInt(22); // size of the information
    // 22 bytes: allocation size and end of file (both the current length), link count, then a
    // delete-pending byte taken from handle.active and a directory byte.
    long len = handle.target.length();
    out.writeLong(len);
    out.writeLong(len);
    final boolean is_file = handle.target.isFile();
    // number of links
    out.writeInt(is_file?1:0);
    // delete pending?
    out.writeRawByte(handle.active?1:0);
    out.writeRawByte(is_file?0:1);
    
    return STATUS_SUCCESS;
  }//queryStandardInfo

  byte[] queryAttributeInfo(AudioDataSource handle, ByteReader data, ByteWriter out) {

    //
    // success:
    //
    // set up server response size + struct
    out.writeInt(8);  // size of the information
    // directory handles report the directory attribute
    if (handle.id == 2)
      out.writeInt(0x10);
    else
      out.writeInt(getFileAttributes(handle.target));
    // reparse tag (no reparse data returned)
    out.writeInt(0);
    return STATUS_SUCCESS;
  }//queryAttributeInfo

    byte [] handleSetInformation (int fid, ByteReader data, ByteWriter out) {

    // The handle is looked up before the class is known, so a foreign tag throws even for requests
    // that would be rejected.
    AudioDataSource  fa = findHandle (fid, 0, handles);

    data.skip (4);        // byteCnt
    int info_class = data.readInt32LEAt ();

    byte[] status;
    // Unicode class 13 is answered straight away, before length and padding are read and without
    // the null-handle and write-permission checks.
    if (isUnicode() && info_class == 13) {
        status = queryPayload (fa, data, 0, out);
        out.writeInt(0); // buffer length
        out.writeRawByte(0);
        return status;
    }
    
    // The buffer length, then 24 bytes of padding before the class data.
    int length = data.readInt32LEAt ();
    data.skip (24);

    if (fa == null)
        status = STATUS_INVALID_HANDLE;
    else if (!allowWrite)
        status = STATUS_ACCESS_DENIED;
    else {

        switch (info_class) {
        case  4:
            status = applyBasicInfo (fa, data, length, out);
            break;
        case 10:
            status = applyRename (fa, data, length, out);
            break;
        case 13:
            status = queryPayload (fa, data, length, out);
            break;
        case 19:
        case 20:
            status = applySeek (fa, data, length, out);
            break;
        default:
            status = STATUS_INVALID_PARAMETER;
        }
    }
    // Every outcome ends with the request's length echoed and a zero byte, including the error
    // cases.
    out.writeInt(length);  // buffer length
    out.writeRawByte(0);
    return status;
    }

    private byte[] applyBasicInfo (AudioDataSource fa, ByteReader data, int length, ByteWriter out) {

    // The class data must be exactly four 8-byte times plus a 4-byte attribute word.
    if (length != 36) return STATUS_INFO_LENGTH_MISMATCH; 

    long creation_ticks = data.readInt64LE();
    long last_access_ticks = data.readInt64LE();
    long last_write_ticks = data.readInt64LE();
    long change_ticks = data.readInt64LE();
    int attr = data.readInt32LEAt();
        
    // A request that leaves all four times at -1 and gives no attributes is refused.
    if (creation_ticks == -1 && last_access_ticks == -1 &&
        last_write_ticks == -1 && change_ticks == -1 && attr == 0)
        return STATUS_ACCESS_DENIED;

    if (! setNativeAttributes (fa, (byte) 0,
                               creation_ticks, last_access_ticks,
                               last_write_ticks, change_ticks,
                               attr)) {
        return STATUS_ACCESS_DENIED;
    }
    return STATUS_SUCCESS;
    }

    /**
     * Reads 2 skipped bytes, then the new name as a byte length including the terminator and its
     * UTF-16 text; the target goes through the same root check and local mapping as create, and an
     * existing target gives a collision.
     */
    private byte[] applyRename(AudioDataSource fa, ByteReader data, int length, ByteWriter out) {

    data.skip(2);
        
    String name = data.readUtf16 ((data.readInt32LEAt () >>> 1) - 1);
    if (!staysBelowRoot(name))
        return STATUS_ACCESS_DENIED;
    String path = toLocalPath (name);

    if (new File(path).exists())
        return STATUS_OBJECT_NAME_COLLISION;

    if (fa.open(path)) 
        return STATUS_SUCCESS;
    else
        return STATUS_ACCESS_DENIED;

    }

    byte[] queryPayload (AudioDataSource fa, ByteReader data, int length, ByteWriter out) {
            return fa.getPayload ();
    }


    /**
     * The class data is a single 64-bit position, so its length must be 8.
     */
    byte[] applySeek(AudioDataSource fa, ByteReader data, int length, ByteWriter out) {

    if (length != 8) return STATUS_INFO_LENGTH_MISMATCH;

    if (fa. seek (data.readInt64LE()))
        return STATUS_SUCCESS; 
    else
        return STATUS_ACCESS_DENIED;

    }


    //--------------------------------------------------------------
    //
    // DeviceControl handling
    //
    //--------------------------------------------------------------
    byte[] handleDeviceControl(int fid, ByteReader data, ByteWriter out) {

    // Device control needs an open handle; id 0 is refused.
    if (fid == 0)
      return STATUS_INVALID_DEVICE_REQUEST;

    // read control command
    data.skip(4);        // length
    // Supported operation bytes are 1 (volume label), 3 and 7 (volume sizes, short and full) and 5
    // (protocol info).
    byte op = data.readByte();
    switch(op) {
    case 1:
      return writeDriveName(data, out);
    case 3:
      return writeVolumeInfo(false, data, out);
    case 5:
      return writeProtocolInfo(data, out);
    case 7:
      return writeVolumeInfo(true, data, out);
    default:
      return STATUS_INVALID_DEVICE_REQUEST;
    }
  }

    /**
     * With the 9-character label the body length is 4*4 + 1 + 18 = 35. The layout is total length,
     * 12 reserved zero bytes, label length in bytes, a zero byte, then the label.
     */
    byte[] writeDriveName(ByteReader data, ByteWriter out) {

    final String POSIX_VOLUME_LABEL = "RDP Drive";

    // total length = fixed part + name length * 2
    out.writeInt(4 * 4 + 1 + POSIX_VOLUME_LABEL.length() * 2);
    out.writeZeros(12);   // reserved
    // length of volume name
    out.writeInt(POSIX_VOLUME_LABEL.length() * 2);
    out.writeRawByte(0);
    out.writeString(POSIX_VOLUME_LABEL);
    return STATUS_SUCCESS;
  }

    /**
     * shared handling of VolumeInformation and FullVolumeInformation
     */
    byte[] writeVolumeInfo(boolean full, ByteReader data, ByteWriter out) {
       boolean success = false;
    if (NativeLDM.available) {
                        int[] bytesPerSector = new int[1];
                        int[] sectorsPerUnit = new int[1];
                        long[] freeUnits     = new long[1];
                        long[] totalUnits    = new long[1];
                        success = NativeLDM.NativeGetDiskFreeSpace(rootPath,
                                                                   bytesPerSector,
                                                                   sectorsPerUnit,
                                                                   freeUnits,
                                                                   totalUnits);
                        if (success) {
            out.writeInt(full?32:24);   // length of body
            out.writeLong(totalUnits[0]);
            if (full) {
                out.writeLong(freeUnits[0]);
            }
            out.writeLong(freeUnits[0]);
            out.writeInt(sectorsPerUnit[0]);
            out.writeInt(bytesPerSector[0]);
        }
    }
       // Without native sizes the values come from IoUtil for the root, in units of 8 sectors of
       // 512 bytes. When either value is -1, fixed byte counts of 1,000,000,000 and 500,000,000
       // units of 4096 bytes are used, which the division turns back into those unit counts.
       if (! success) {
        out.writeInt(full?32:24);   // length of body
        final File file = new File(rootPath);
        final IoUtil ioutil = IoUtil.getInstance();
        int  bytesPerUnit  = 8*512; // sectorsPerUnit*bytesPerSector
        
        long totalBytes= ioutil.lastModified (file);
        long freeBytes = ioutil.getFileLength(file);
        if (totalBytes == -1 || freeBytes == -1) {
            // sizes unknown: report fixed values
            totalBytes= 1000000000L * bytesPerUnit;
            freeBytes = 500000000L  * bytesPerUnit;
        }
        totalBytes /= bytesPerUnit;
        freeBytes  /= bytesPerUnit;
                
        out.writeLong(totalBytes);
        if (full) {
            out.writeLong(freeBytes);
        }
        out.writeLong(freeBytes);
        out.writeInt(8);   // sectorsPerUnit
        out.writeInt(512); // bytesPerSector
    }
    return STATUS_SUCCESS;
    
  }

    byte[] writeProtocolInfo(ByteReader data, ByteWriter out) {

    final String PROTO_NAME = "RDP";
    // length of body
    out.writeInt(3 * 4 + PROTO_NAME.length() * 2);
    // flags
    int protoFlags = 6;
    // Flag bit 1 is added only for exclusive devices with exact names; the base value is 6.
    if (exclusive && exactNames) {
      protoFlags |= 1;
    }
    out.writeInt(protoFlags);
    // output buffer size
    out.writeInt(255);
    // length of protocol name
    out.writeInt(PROTO_NAME.length() * 2);
    out.writeString(PROTO_NAME);

    return STATUS_SUCCESS;
  }

    byte[] handleDirectoryControl (final int fid, ByteReader data, ByteWriter out) {

    byte[] status;
    // 1 = query directory, 2 = change notification
    final int lcode = data.readInt32LEAt();
    if (lcode == 1){
      status = handleQueryDirectory(fid, data, out);
    } else if (lcode == 2) {
      status = handleDirectoryRead(fid, data, out);
    } else {
      status = STATUS_INVALID_DEVICE_REQUEST;
    }
      return status;
  }

    byte[] handleQueryDirectory (int fid, ByteReader data, ByteWriter out) {

    final int fsi_class = data.readInt32LEAt(); // information class
    // Only classes 1, 2, 3 and 12 are produced.
    switch (fsi_class) {
    case 1:
    case 2:
    case 3:
    case 12:
        return writeDirectoryEntry (fid, fsi_class, data, out);
    default:
        return STATUS_INVALID_DEVICE_REQUEST;
      }
    }

    byte[] writeDirectoryEntry (int fid, int fsi_class, ByteReader data, ByteWriter out) {

    // level 0 continues an enumeration; level 1 starts one with the pattern that follows.
    final byte  level          = data.readByte ();
    int  plen           = data.readInt32LEAt () / 2; // length of optional path
    data.skip (23); // skip padding
    // Unicode requests under a server packet limit below 4097 carry 2 more bytes before the path.
    if (isUnicode() && serverPacketLimit < 4097) {
        data.skip(2);
    }

    int                 pos = 0;
    File local_file = null;
        
    AudioDataSource handle = findHandle (fid, 0, handles);
    if (handle == null)
        return STATUS_INVALID_HANDLE;
    // read symbolic name from the query
    StringBuffer  query = new StringBuffer();

    String shortPtr = null;
    // only provide shortnames if wildcards are allowed
    String []snarray = (fsi_class == 3 && this.wildcardNames)?
        new String[1]:null;
        
    switch (level) {
    case 0:
        local_file = handle.findFileOrDefault(false, snarray);
        break;
    case 1:
        // Only the last backslash-separated component is kept and zero characters are dropped, so
        // "\\docs\\*.txt" becomes the pattern "*.txt".
        while (pos < plen) {
            char c = data.readChar();
            if (c == '\\') { // a backslash starts a new path component
                query = new StringBuffer();
            } else if (c != '\0') {
                query.append (c);
            }
            pos++;
        }
        local_file = handle.findFile(query.toString(), snarray);
        break;
    default:
        return STATUS_INVALID_DEVICE_REQUEST;
    }

    // No entry means no match for a new pattern, or the end of a running enumeration.
    if (local_file == null) {
        return level==1?
            STATUS_NO_SUCH_FILE : STATUS_NO_MORE_FILES;
    }
        // Unicode replies start with the file id and a byte that is 1 when findFileOrDefault(true,
        // null) returns null.
        if (isUnicode()) {
            out.writeInt(fid);
            // flags: is there ANOTHER file?
            if (handle.findFileOrDefault(true, null) == null) 
                out.writeRawByte (1);
            else 
                out.writeRawByte (0);
        }

    // Fixed part plus the name in UTF-16; for example "a.txt" under class 1 gives 64 + 10 = 74.
    int cursize;
    switch (fsi_class) {
    case 1:
        cursize = 64 + local_file.getName().length() * 2;
        break;
    case 2:
        cursize = 68 + local_file.getName().length() * 2;
        break;
    case 3:
        // includes the short name area
        cursize = 93 + local_file.getName().length() * 2;
        break;
    case 12:
        cursize = 12 + local_file.getName().length() * 2;
        break;
    default:
        return  STATUS_INVALID_DEVICE_REQUEST;
    }
    out.writeInt(cursize);
    out.writeInt(0); // file index
    out.writeInt(0); // reserved
    if (fsi_class == 12) {
        out.writeInt(local_file.getName().length()*2);
        out.writeString(local_file.getName ());
        return STATUS_SUCCESS;
    }

    // When requesting information for ".." return the handle's own directory info instead
    File target = (local_file.getName().equals("..")? handle.target : local_file);
    final int fileAttrs = writeFileTimes(target, true, out);
        
    // file size = 0 for "directory size"
    final long len = (fileAttrs & 0x10) != 0? 0 : local_file.length();
    out.writeLong(len);
    out.writeLong(len);
    out.writeInt(fileAttrs);
    out.writeInt(local_file.getName().length() * 2);
    switch (fsi_class) {
    case 2:
        out.writeInt(0);
        break;
    case 3:
        // The class 3 tail is 29 bytes: EA size, short name length and a 24-byte name area.
        // Without a short name it is all zeros; otherwise the name is padded to 12 characters, so
        // "AB~1" is followed by 16 zero bytes.
        if (snarray == null || snarray[0] == null) {
        out.writeZeros(29);
        } else {
        String sn = snarray[0];
        int len2= sn.length();
        out.writeInt(0); // EA size
        out.writeRawByte((byte)(len2*2)); // shortname size
        out.writeString(sn);
        if (len2<12) out.writeZeros((12-len2)*2);
        }
        break;
    }
    out.writeString(local_file.getName());
    return STATUS_SUCCESS;
    }//writeDirectoryEntry

    byte[] handleDirectoryRead(int fid, ByteReader data,  ByteWriter out) {
    AudioDataSource  fa = findHandle (fid, 0, handles);
    if (fa == null) return STATUS_INVALID_HANDLE;
    // The watch-tree byte and the 16-bit notify filter are read here; the handle writes the reply
    // and chooses the status.
    final byte  watch_tree = data.readByte();
    final short notify_filter = data.readShort();
    return fa.watchChanges (watch_tree, notify_filter, data, out);
    }


    //--------------------------------------------------------------
    //
    // helper routines
    //
    //--------------------------------------------------------------

    /** check if this is a legal 8.3 file name */
    final static boolean isLegal8dot3(String filename) {
    // Only lengths are checked, not characters or case: "readme.txt" passes, "longfilename.c"
    // fails (dot at index 12) and "a.html" fails (4-character extension).
    if (filename.equals(".") || filename.equals("..")) return true;
    int index = filename.lastIndexOf('.');
    if (index == -1) {
      if (filename.length()>8) return false;
    } else {
      if (index > 8 || filename.length()-index>4)
        return false;
    }
    return true;
  }


    byte [] handleSmartCardIo (int fid, ByteReader data, ByteWriter out) {

    // On a smart card device the request is read here (size, two function codes, 20 padding bytes,
    // command) and passed to a DeferredWrite together with the writer.
    if (deviceType == 3) {
        if (!NativeLDM.available) {
            out.writeInt(0);
            return STATUS_INVALID_PARAMETER;
        }
        byte[] command;
        data.skip(4); // zero
        data.skip(4); // padding
        int cmd_size = data.readInt32LEAt();
        short fun1 = data.readShort();
        short fun2 = data.readShort();
        data.skip(20);
        command = new byte[cmd_size]; 
        data.readBytes(command, 0, cmd_size);
    
        // the reply is sent from the work thread
        WorkDispatcher.dispatch(new DeferredWrite(this, fun1, fun2, command, out,
                                                  cmd_size), 0, null);
        // Returning null stops handleRequest from replying; from here the writer belongs to the
        // deferred work, which replies through transmitSmartCard.
        return null;
        }
    // read handle for this file
    final AudioDataSource handle = findHandle (fid, 1, handles);
    if (handle != null) {
       return handle.deviceControl(data, out);
        }
    // write length: error
    out.writeInt(0);
    return STATUS_INVALID_HANDLE;
    }

    byte[] handleNotifyChange(int fid, ByteReader data, ByteWriter out) { 
    // Accepted with an empty body; no watch is registered.
    out.writeInt(0);
    out.writeRawByte(0);
    return STATUS_SUCCESS;
    }

    /**
     * handles a path query, returns the file information for the path
     */
    byte[] handleQueryPath (int fid, ByteReader data,  ByteWriter out)  {

    // name length in bytes, including the terminating 0
    final int len = data.readInt32LEAt()/2 - 1;
    StringBuffer sb = new StringBuffer(50);
    for (int i=0;i<len; i++) {
      char c = data.readChar();
      if (c != '\0') sb.append(c);
    }
    final String filename = sb.toString();
    if (!staysBelowRoot(filename))
      return STATUS_ACCESS_DENIED;
    File file = new File (toLocalPath(filename));
    return writeFileInfo(file, data, out);
    }

  /**
   * Directories report only 0x10; files get their native or derived attributes; anything that is
   * neither fails with nothing written. Directories also get 32 zero bytes of times, because
   * writeFileTimes is called with use_dir false.
   */
  byte [] writeFileInfo (final File file, ByteReader data, ByteWriter out) {
    int file_attr=0;
    if (file.isDirectory())
      file_attr |= 0x10; // 0x10 ==> directory
    else if (file.isFile())
      file_attr = getFileAttributes(file);
    else
      return STATUS_INVALID_DEVICE_REQUEST;

    out.writeInt(file_attr);
    writeFileTimes(file, false, out);

    out.writeLong(file.length());
    out.writeLong(file.length());
    // number of links
    out.writeInt(file.isFile()?1:0);
    // delete pending
    out.writeRawByte(0);
    // is directory
    out.writeRawByte(file.isFile()?0:1);

    return STATUS_SUCCESS;
  }

  byte[] handleSetPath(final int fid, ByteReader data, ByteWriter out) {

      // Id 0 and unknown handles give STATUS_INVALID_PARAMETER here, not STATUS_INVALID_HANDLE.
      if (fid == 0) {
          return STATUS_INVALID_PARAMETER;
      }
    // read handle for this file
        AudioDataSource handle = findHandle (fid, 0, handles);
        if (handle == null) {
            return STATUS_INVALID_PARAMETER;
        }

        if (!allowWrite) {
            return STATUS_ACCESS_DENIED;
        }

        
        // read command arguments
        byte fileOp = data.readByte();
        long creationTime = data.readInt64LE ();
        long lastAccessTime = data.readInt64LE ();
        long lastWriteTime = data.readInt64LE ();
        // CHANGE time
        long changeTime = data.readInt64LE ();
        int attr = data.readInt32LEAt ();

        if (! setNativeAttributes (handle, fileOp,
                                   creationTime, lastAccessTime,
                                   lastWriteTime, changeTime, attr)) {
            return STATUS_ACCESS_DENIED;
        }

        return STATUS_SUCCESS;
  }

  /**
   * returns the AudioDataSource given by the specified file ID, or null
   * if there is no such handle or its index does not match
   */
  private AudioDataSource findHandle(int rid, int req_index, ObjectPool htable) {
    // Ids carrying another device's tag throw an Error rather than returning null.
    int ltag = rid & 0xff000000;
    if (ltag != handleTag) {
        throw new Error ("invalid file handle used in LDM 0x" + Integer.toHexString (rid));
    }
    AudioDataSource  fa = (AudioDataSource) htable.getOrDefault((rid & 0xffffff)-1, null);
    if (fa == null) return null;
    // req_index 0 accepts a handle with any id; any other value must equal the handle's id.
    if (req_index != 0 && req_index != fa.id) {
      return null;
    }
    // release() is called on each handle found before it is returned.
    fa.release ();
    return fa;
  }

  /**
   * Only the attribute word is kept; the times and short name filled in by the lookup are
   * discarded.
   */
  private final static int getFileAttributes(File file) {
    int[] attribute = new int[1];
    long[] dummy = new long[1];
    char[] shortName = new char[14];
    getNativeFileAttribs(file,attribute,dummy,dummy,dummy,shortName);
    return attribute[0];
  }


  /**
   * writes creation, last access and last write time plus a zero change time
   * (or 32 zero bytes for non-files unless use_dir is set) and returns
   * the file attributes
   */
  private final static int writeFileTimes(File file, boolean use_dir, ByteWriter out) {
    int[]  attribute = new int[1];
    long[] creationTime = new long[1];
    long[] lastAccessTime = new long[1];
    long[] lastWriteTime = new long[1];
    char[] shortName = new char[14];
    getNativeFileAttribs(file,attribute,creationTime,lastAccessTime,lastWriteTime,shortName);

    // Always writes 32 bytes: the three times plus a zero change time, or all zeros for a non-file
    // when use_dir is false. The attributes are returned either way.
    if (file.isFile() || use_dir) {
      out.writeLong(creationTime[0]);
      out.writeLong(lastAccessTime[0]);
      out.writeLong(lastWriteTime[0]);
        out.writeLong(0);  // CHANGE TIME
    } else {
        out.writeZeros(32);
          
        }
        
        return attribute[0];
  }

    /**
     * returns false if the "." and ".." components of the given
     * device-relative name lead above the device root
     */
    private static boolean staysBelowRoot (String filename) {
    int depth = 0;
    int start = 0;
    final int len = filename.length();
    while (start <= len) {
      int end = start;
      while (end < len && filename.charAt(end) != '\\' && filename.charAt(end) != '/')
        end++;
      String part = filename.substring(start, end);
      if (part.equals("..")) {
        if (--depth < 0) return false;
      } else if (part.length() > 0 && !part.equals(".")) {
        depth++;
      }
      start = end + 1;
    }
    return true;
  }

    private final String toLocalPath (String filename) {

    // One leading backslash is removed so the name joins rootPath, which already ends with a
    // separator: "\\Docs\\A.txt" with root "/srv/share/" gives "/srv/share/Docs/A.txt".
    if (filename.length() > 0 && filename.charAt(0) == '\\')
        filename = filename.substring(1);
    String lpath = rootPath + filename;
    if (File.separatorChar != '\\') {
      lpath = lpath.replace('\\', File.separatorChar);
    }


    // resolve names only for drives with inexact or wildcard names
    if (deviceType == 0 && (!exactNames || wildcardNames) &&
        filename.length() > 1) {
      lpath = resolveCaseInsensitivePath(lpath,rootPath.length());
    }
    return lpath;
  }

  /**
   * An existing path is returned unchanged. If only the last component is missing and its parent
   * exists, that component alone is resolved. Otherwise the path is rebuilt one component at a
   * time starting at pos.
   */
  private final String resolveCaseInsensitivePath(String filename, int pos) {
    File file= new File(filename);
    if (file.exists()) return filename;
    String parent = file.getParent();
    if (parent != null) {
      File parentDir = new File(parent);
      if (parentDir.exists()) {
      // don't resolve if exact names without case mode and wildcards are used
      if (exactNames && caseMode == 0 && !wildcardNames) {
          return filename;
      }
          String[] cands = parentDir.list();
          if (cands != null) {
              String name = file.getName();
              String rname= null;
              // The order is: a unique case-insensitive match, then a short-name match for names
              // containing '~', then the name with the case mode applied.
              if (!exactNames)
                  rname = findCaseInsensitiveName(cands, name);
              if (rname == null) {
                  if (wildcardNames && name.indexOf('~') != -1)
                      rname = findMatchingName (cands, name);
                  if (rname == null)
                      rname = applyCaseMode(name);
              }
              return new File(parentDir, rname).getPath(); 
          }
      }
    }

    // try to resolve the rest of the filename
    final int lastPos = filename.length(); 
    // it is now necessary to dechunk the full path, and do a "list" on the
    // partial directory
    StringBuffer sb = new StringBuffer(lastPos);
    int start = pos;
    // The root's trailing separator is removed from the prefix, because each component is appended
    // with its own separator.
    if (start > 0 && filename.charAt(start-1) == File.separatorChar) {
      start--;
    }
    sb.append(filename.substring(0, start));
    String name = filename.substring(pos, lastPos);
    for (;;) {
      String fname;
      if (name.length() == 0) break;
      int newpos = name.indexOf(File.separatorChar);
      if (newpos == -1) {
        fname = name; name = "";
      } else {
        fname = name.substring(0, newpos);
        name = name.substring(newpos+1, name.length());
      }
      // look if the file "name" is in the path we have collected so far
      File current = new File(sb.toString());
      File test = new File(current, fname);
      // A component is appended as given if it exists, else as a listing match. The first
      // component that cannot be matched is appended with the case mode, followed by the whole
      // unresolved remainder in the same case, and the walk stops there.
      if (test.exists()) {
        sb.append(File.separatorChar);
        sb.append(fname); 
        continue;
      }
      String entries[] = current.list();
      if (entries != null) {
        if (!exactNames) {
          String match = findCaseInsensitiveName(entries, fname);
          if (match != null) {
            sb.append(File.separatorChar);
            sb.append(match); 
            continue;
          }
        }
        if (wildcardNames && fname.indexOf('~') != -1) {
          String match = findMatchingName (entries, fname);
          if (match != null) {
              sb.append(File.separatorChar);
              sb.append(match);
              continue;
          }
        }
      }
      // not in path - fill up sb
      sb.append(File.separatorChar);
      sb.append(applyCaseMode(fname));
      if (name.length() > 0) {
        sb.append(File.separatorChar);
        sb.append(applyCaseMode(name));
      }
      break;
    }
    // A trailing separator in the input is kept.
    if (filename.endsWith(File.separator)) {
      sb.append(File.separator);
    }
    return sb.toString();
  }//resolveCaseInsensitivePath


  /**
   * returns the filename in "names" which is represented by the short name "sname",
   * or null if there is no match
   */
  final static String findMatchingName (String[] names, String sname) {
    // An exact long name wins. Otherwise the generated short names are compared ignoring case, and
    // the short name at index i maps back to names[i]; legal 8.3 names have empty short names, so
    // they match only exactly.
    for (int i=0; i<names.length; i++) {
      if (names[i].equals(sname))
        return names[i];
    }
    String[] snames = buildShortNames(names);
    for (int i=0; i<snames.length; i++) {
      if (snames[i].equalsIgnoreCase(sname))
        return names[i];
    }
    return null;
  }

  /**
   * returns an array of short names which are guaranteed to be unique within "names"
   */ 
  final static String[] buildShortNames (String[] names) {
    // The short names depend on list order: each one is checked only against earlier short names,
    // so an earlier entry keeps the lower round.
    String sn[] = new String[names.length];

    for (int i=0; i<names.length; i++) {
      int round = 0;
      String oname = names[i];
      if (isLegal8dot3(oname)) {
        // legal 8.3 names need no short name
        sn[i] = "";
      } else {
        // generate short name
        boolean repeat;
        // A clash with any long name extends oname with the candidate, which changes the hash
        // input. A clash with an earlier short name moves to the next round. The loop ends once
        // round passes 3, keeping the last candidate.
        do {
          repeat = false;
          sn[i] = generate8dot3Name (oname, round);
          for (int j=0; j<names.length; j++) {
            if (names[j].equalsIgnoreCase(sn[i])) {
              // short name already present, re-try with
              // modified name
              repeat = true;
              oname += sn[i];
              break;
            }
          }
          // short name does not clash with long , check if
          // other short name clash with same initial name
          if (!repeat) {
              repeat = false;
              for (int j=0; j<i; j++) {
                  if (sn[j].equals(sn[i])) {
                      // short name already present, re-try with
                      // the next round
                      repeat = true;
                      round++;
                      break;
                  }
              }
          }
        } while (repeat && round <= 3);
      }
    }
    return sn;
  }

  private final static String generate8dot3Name (String filename, int round) {


    int len = filename.length();
    if (isLegal8dot3(filename)) return "";
    {
      // 1. strip off any extension, maximum is 3 letters
      String ext = ".";
      // The extension keeps its dot and at most 3 lowercase characters: "report.backup" gives
      // ".bac".
      String pfile = filename;
      int epos = filename.lastIndexOf('.');
      String filename2= filename.toLowerCase();
      if (epos != -1) {
        int elen = len - (epos+1);
        if (elen > 3) {
          ext = filename2.substring(epos,epos+4);
        } else {
          ext = filename2.substring(epos,epos+elen+1);
        }
        pfile = filename2.substring(0,epos);
        len = pfile.length();
      }
      // Short base names are padded with the whole lowercase name: "a.html" gives "a" + "a.html" +
      // "a.html", i.e. "aa.htmla.html", which becomes "aa_htmla_html" below.
      if (len < 8) {
        // append name until at least 8 characters long
        do {
          pfile += filename2;
          len = pfile.length();
        } while (len < 8);
      }

      // replace '.' in the middle and ' '
      pfile = pfile.replace('.', '_');
      pfile = pfile.replace(' ', '#');
      
      // take the first 3+round characters followed by "~"
      final String pre = pfile.substring(0,3+round)+"~";

      // hash the rest of the name
      int   hash  = len;

      // The hash starts at the base length and covers only the characters after the kept prefix.
      for (int i=3+round; i< len; i++) {
        hash =  (hash*977) ^ pfile.charAt(i);
      }
      // Each range is just below a power of 36 (36^4, 36^3, 36^2, 36), so the id has at most 4, 3,
      // 2 or 1 base-36 digits. Prefix plus '~' plus id therefore stays within 8 characters in
      // every round, for example "aa_~" plus up to 4 digits in round 0.
      int range;
      switch (round) {
      case 1: range = 46649; break;
      case 2: range = 1291;  break;
      case 3: range = 31;    break;
      default: range = 1679609;
      }

      // Masking to an unsigned 32-bit value keeps the remainder non-negative before base-36
      // conversion.
      hash = (int)((hash&0xffffffffL) % range);
      final String id = Long.toString(hash, 36);
      String sn = (pre+id);

      if (epos!=-1) {
        sn = sn+ext;
      }
      return sn;
    } 
  }

  /**
   * returns the filename in "names" with the same case-insensitive name
   * as "filename"
   */
  private final static String findCaseInsensitiveName(final String[] names,
                                                      final String filename) {
    // An exact match wins. One case-insensitive match is returned, and two make the result null:
    // ["Readme","README"] with "readme" gives null, with "README" gives "README".
    final int len = names.length;
    String  cand= null;
    for (int i=0; i<len; i++) {
      String name = names[i];
      if (name.equals(filename))
        return name;
      if (name.equalsIgnoreCase(filename)) {
        if (cand == null)
          cand = names[i];
        else  // found TWO possible candidates!
          return null;
      }
    }
    return cand;
  }

  String applyCaseMode(String name) {
    if (caseMode == 1) {
      name = name.toLowerCase();
    } else if (caseMode == 2) {
      name = name.toUpperCase();
    }
    return name;
  }

  /**
   * returns file attributes and times (as Windows file time ticks) for the given file,
   * from the native library if available, else derived from the Java file
   */
  private static final boolean getNativeFileAttribs
    (File file, int[] attrib,
     long[] ticks1, long[] ticks2, long[] ticks3, char[] name) {
      boolean success = false;
      if (NativeLDM.available) {
          success = NativeLDM.NativeGetFileAttrib(file.getPath(), attrib, ticks1, ticks2, ticks3, name);
      }
      if (success) {
          return true;
      }
      int attr = 0;
      String fname = file.getName();
      if (fname.equals(".") || fname.equals("..")) {
          file = IoUtil.getInstance().safeCanonicalFile(file);
      }
      if (file.isDirectory()) {
          attr |= 0x10;
      }
      if (!file.canWrite()) {
          attr |= 1;
      }
      if (attr == 0) {
          attr = 128;
      }
      attrib[0] = attr;
      // milliseconds since 1970 -> 100ns ticks since 1601
      long ticks = file.lastModified() / 1000L * 10000000L + 116444736000000000L;
      ticks1[0] = ticks;
      ticks2[0] = ticks;
      ticks3[0] = ticks;
      return true;
  }


  private static final boolean setNativeAttributes (final AudioDataSource fa, byte mode,
                                                    long creation_ticks, long last_access_ticks,
                                                    long last_write_ticks, long change_ticks,
                                                    int attr) {       
      int rv = 0;
      // Only with the native library on Windows: the handle is closed, the native call sets times
      // and attributes by path, and the handle is reopened with mode 1 and advanced by the saved
      // position. On other platforms nothing on disk changes.
      if (NativeLDM.available && PlatformInfo.isWindows()) {
          fa.closeHandle (true);
          long pos = 0;
          pos = fa.getPosition ();
          int nativeMode = 3;
          if (mode == 1) {
              nativeMode = 2;
          }

          final boolean success = NativeLDM.NativeSetFileAttr(fa.target.getPath(),
                                                              (byte) nativeMode,
                                                              creation_ticks,
                                                              last_access_ticks,
                                                              last_write_ticks,
                                                              change_ticks,
                                                              attr);
          fa.openHandle (1);
          if (pos != 0) fa.skip (pos);
          if (success) {
              return true;
          }
      }
      return true;
  }


    /**
     * writes the device announce data (name and drive letter)
     *
     * @param data   buffer to write to, or null to only get the length
     * @param limit  the server's packet limit
     *
     * @return       length of the data, or -1 if not applicable
     */
    protected int read(byte[] data, int offset, final int limit, final boolean nt) {

        // Non-NT sessions get no announce data except for smart cards; -1 tells the caller to skip
        // this device.
        if (! nt && deviceType != 3) {
            return -1;
        }
        serverPacketLimit = limit;
        
        switch (deviceType) {
            case 3:
            case 0:
            case 1:
            case 2:
                // With a null buffer only the length 12 is returned. Otherwise an 8-byte name area
                // (at most 7 ASCII characters, zero-filled, so at least one zero follows) and a
                // 32-bit drive letter are written.
                if (data != null) {
                    final String name = deviceName;
                    final int maxlim = Math.min(name.length(), 7);
                    ProtoOutput.writeAsciiRange(data, offset, name, 0, maxlim); offset +=8;
                    // a 8 byte area for the device name
                    ProtoOutput.zeroFill(data, offset - 8 + maxlim, 8-maxlim);

                    ProtoOutput.writeLE32(data, offset, isUnicode()?driveLetter:0); offset += 4;
                }
                return 12;
        }
        return -1;
    }

    final String getRootPath () {
        return rootPath;
    }

    final String getDeviceName () {
        return deviceName;
    }

    /**
     * these are the names reported back
     */
     final String getProtocolName() {
    // Chooses one of two fixed names by the unicode flag.
    return isUnicode()?"jwt":"tsclient"; 
  }

  static boolean isDriveLetter (String letter) {
    // Exactly one character from 'A' to 'Z'; lowercase letters and digits are rejected.
    if (letter.length() != 1) return false;
    char c = letter.charAt(0);
    return c >= 'A' && c <= 'Z';
  }

  /**
   * allocate a dos name for the given drive
   */
  static String allocateDosName (String drivename, final int flags, Hashtable table) {
    String result;
    // drivename must be non-empty. Its first character, uppercased, is tried first; then digits
    // unless flags bit 1 is set; then letters. Hashtable.put returns null only for a new key, so
    // checking and reserving happen in one call: with "C" taken, "c:" yields "0". null means every
    // name is in use.
    char c = Character.toUpperCase(drivename.charAt(0));
    if ((c >= '0' && c <= '9') ||
        (c >= 'A' && c <= 'Z')) {
      result = String.valueOf(c);
      if (table.put(result, result) == null) return result;
    }
    if ((flags&1) == 0) {
      for (c='0'; c<='9'; c++) {
        result = String.valueOf(c);
        if (table.put(result, result) == null) return result;
      }
    }
    for (c='A'; c<='Z'; c++) {
      result = String.valueOf(c);
      if (table.put(result, result) == null) return result;
    }
    return null;
  }

    /**
     * Is the file specified by path below the root device?
     * @param exactSymbolic    require equality with the root instead of a prefix match
     */
     boolean isUnderRoot(String path, boolean exactSymbolic) {
    // A separator is appended first so "/share" equals root "/share/", while "/sharex/" does not
    // start with it. Non-exclusive devices compare without case; exactSymbolic needs the whole
    // path to match rather than a prefix.
    if (! path.endsWith(File.separator))
      path = path + File.separator;
    String root = rootPath;
    if (exactSymbolic) {
      if (! exclusive) {
        return path.equalsIgnoreCase(root);
      }
      return path.equals(root);
    }
    if (! exclusive) {
      path =path.toUpperCase();
      root = root.toUpperCase();
    }
    return path.indexOf(root) == 0;
  }

  public boolean isDeleteAllowed () {
    return allowDelete;
  }

    boolean isUnicode() {
        return unicode;
    }

    void transmitSmartCard(final short fun1, final short fun2, final byte[] command,
                           final int length, ByteWriter out) {
        final byte [] result;
        // A reply is formed only while a smart card handle exists; a null native result is
        // answered with an empty body and STATUS_INVALID_PARAMETER.
        if (smartCardHandle != -1) {
            result = NativeLDM.NativeSmart(smartCardHandle, fun1, fun2, command, length);
        } else {
            result = null;
        }
        // After close() the reply is not sent and the writer is not returned to the pool.
        if (cancelled) {
            // connection closed (and smart card handle freed)
        } else if (result == null) {
            out.writeInt(0);
            sendResponse(out, STATUS_INVALID_PARAMETER);
        } else {
            out.writeInt(result.length);
            out.writeBytes(result, 0, result.length);
            sendResponse(out, STATUS_SUCCESS);
        }
    }
}
