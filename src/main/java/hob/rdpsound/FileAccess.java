package hob.rdpsound;

import app.io.ByteReader;
import app.io.IoUtil;
import app.io.ObjectPool;
import app.io.PlatformInfo;
import app.io.ProtoOutput;
import hob.rdp.Codec;
import app.tools.ByteWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;

/**
 * Provides access to the local file system
 */
class FileAccess extends AudioDataSource implements Codec {

	/**
	 * Access flags checked before each operation: allowRead for reads, allowWrite for creating,
	 * writing, moving and deleting.
	 */
	protected DeviceRedirector options;
	private ByteWriter pendingRead;
	/**
	 * Set while a queued read still has bytes to deliver; read refuses a second read until
	 * finishRead clears it.
	 */
	private volatile boolean reading;
	private ProtoOutput buffer;

	private RandomAccessFile randomAccess;

	private ObjectPool openFiles;

	public WatchRecord getWatch() {
		return watch;
	}
	private WatchRecord watch = new WatchRecord();

	private boolean created;

	private volatile boolean waiting;

	public static synchronized void initNativeWatcher() {
		if (NativeLDM.available && !PlatformInfo.isUnixReserved()) {
			try {
				if (watcher == null) {
					watcher = new ChangeWatcher();
				}
			}
			catch (Throwable ex) {
			}
		}
	}
	static ChangeWatcher watcher;

	private int listIndex;
	private boolean[] consumed;
	private String pattern;
	private int caseMode;
	private String[] mappedNames;
	private String[] entryNames;

	/**
	 * File data still owed to the queued read, counted down by decode.
	 */
	private int pendingBytes;

    /**
     * listIndex starts at -1 so findFileOrDefault returns null until findFile has built a listing.
     */
    public FileAccess(DeviceRedirector options, ObjectPool openFiles, int id, boolean active, String name, File target, int offset, int length) {
		super(id, active, name, target, offset, length);
		this.options = options;
		this.listIndex = -1;
		this.openFiles = openFiles;
	}

    /**
     * Resets every per-open field so a pooled instance starts like a freshly constructed one;
     * watch is not touched here.
     */
    public void reinit(DeviceRedirector options, ObjectPool openFiles, int id, boolean active, String name, File target, int offset, int length) {
		this.id = id;
		this.active = active;
		this.target = target;
		this.startOffset = offset;
		this.length = length;
		this.name = name;
		this.options = options;
		this.bufferSize = 0;

		this.listIndex = -1;
		this.openFiles = openFiles;

		this.mappedNames = null;
		this.consumed = null;
		this.pattern = null;
		this.randomAccess = null;
		this.entryNames  = null;
		this.created = false;
    }

	/**
	 * Tries to open the file/folder in the specified mode
	 * @return 1 on success, 0 or 2 on failure
	 */
	int openHandle(int mode) {
		//  the same file is already held by another channel
		if (!isOpenElsewhere(target)) {
			// isOpenElsewhere returns false on a conflict, so this 0 means the file is held by
			// another channel with an active flag.
			return 0;
		}
		switch (mode) {
			case 1:  return openFile();
			case 2:  return createFile();
			case 3:  return openOrCreate();
			case 4:  return openTruncated();
			case 5:  return openTruncatedOrCreate();
			default: return 0;
		}
	}

	/**
	 * Opens existing folder or file, for writing if the access flags ask for it
	 * @return 1 on success, 0 if it cannot be opened, 2 if access is refused
	 */
	int openFile() {
		boolean done = true;
		// id 1 is handled as a file opened through RandomAccessFile; any other id only needs
		// target to be an existing folder.
		if (id == 1) {
			String mode ="";
			// Bit 2 of startOffset asks for write access, which needs allowWrite and both read and
			// write permission on the file.
			if ((startOffset & 2) != 0) {
				if (!options.allowWrite) {
					return 2;
				}
				if (!target.canRead() || !target.canWrite()) {
					return 2;
				}
				mode = "rw";
			}
			else {
				if (!options.allowRead) {
					return 2;
				}
				if (!target.canRead()) {
					return 2;
				}
				mode = "r";
			}
			try {
				randomAccess = new RandomAccessFile(target, mode);
			}
			catch (IOException ex) {
				done = false;
 			}
		}
		else {
			if (!target.isDirectory()) {
				done = false;
			}
		}
		return done ? 1 : 0;
	}

	/**
	 * Creates folder or file and opens it
	 * @return 1 on success, 0 or 2 on failure
	 */
	int createFile() {
		if (!options.allowWrite) {
			return 2;
		}
		if (id == 2) {
			// mkdir fails on an existing folder too, so create mode reports 2 rather than opening
			// it.
			if (!target.mkdir()) { //  returns false if folder exists
				return 2;
			}
		}
		else {
			boolean done = true;
			try {
				// Opening with "rw" creates the empty file; it is closed at once and reopened by
				// openFile with the mode the flags ask for.
				RandomAccessFile raf = new RandomAccessFile(target, "rw");
				raf.close();
				// Marks the file as created by this channel so closeHandle sets its attributes
				// when it is released.
				created = true;
			}
			catch (IOException ex) {
				done = false;
			}
			if (!done) {
				return 2;
			}
		}
		return openFile();
	}

	/**
	 * Opens existing folder or file or creates specified
	 * folder or file and opens it
	 * @return 1 on success, 0 or 2 on failure
	 */
	int openOrCreate() {
		if (openFile() == 1) {
			return 1;
		}
		// A refusal (2) from openFile also falls through to createFile.
		return createFile();		
	}

	/**
	 * Opens existing folder or file and truncates a file
	 * @return 1 on success, 0 on failure
	 */
	int openTruncated() {
		if (openFile() == 1) {
			if (id == 1) {
				// seek(0) cuts the file to zero length through the native layer and reopens it;
				// without the native layer nothing is cut.
				boolean done = seek(0);
				if (!done) {
					return 0;
				}
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Opens existing folder or file and truncates a file, or creates
	 * specified folder or file and opens it
	 * @return 1 on success, 0 or 2 on failure
	 */
	int openTruncatedOrCreate() {
		if (openTruncated() == 1) {
			return 1;
		}
		return createFile();		
	}

	/**
	 * Releases the file; unless {@code delete} is set, removes its change watch
	 * and deletes it if it is marked for deletion
	 * @return whether deletion succeeded (true if nothing was deleted)
	 */
	boolean closeHandle(boolean delete) {
		boolean b = true;
		// delete set skips watch removal and deletion; the stream is closed either way.
		if (!delete) {
			if (watcher != null) {
				try {
					watcher.removeWatch(this);
				}
				catch (Throwable ex) {
				}
			}
			if (active) {
				// The read-only attribute is cleared first so a file marked read-only can still be
				// deleted.
				if (!target.canWrite()) {
					setReadOnly(false);
				}
				b = deleteFile();
			}
		}
		closeStream();
		if (NativeLDM.available) {
			try {
				// Only a file this channel created gets its attributes set, using this.length as
				// the attribute value.
				if (created && !delete) {
					NativeLDM.NativeSetFileAttr(target.getPath(), (byte) 1, 0L, 0L, 0L, 0L, this.length);
				}
			}
			catch (Throwable ex) {
			}
		}
		return b;
	}

	/**
	 * Deletes file from local system
	 * @return whether file was deleted
	 */
	boolean deleteFile() {
		boolean done = false;
		if (options.allowWrite) {
			closeStream();
			// Clearing active means a later finalize does not try to delete the file again.
			this.active = false;
			done = target.delete();
		}
		return done;
	}

	void closeStream() {
		if (randomAccess != null) {
			try {
				randomAccess.close();
				randomAccess = null;
			}
			catch (IOException ex) {
			}
		}
	}

	/**
	 * Fills length bytes: buffered reply bytes first, then file data. A failed file read is
	 * zero-filled so the total always matches. Example: 30 buffered, length 100 gives 30 copied
	 * plus 70 from the file.
	 */
	public int decode(byte[] array, int index, int length, int state) {
		ProtoOutput b = buffer;
		//  buffered reply data goes first, the rest is read from the file
		int count = b.size();
		int read = length;
		if (count > 0) {
			if (count > read) {
				count = read;
			}
			int start = b.getStart();
			System.arraycopy(b.getBuffer(), start, array, index, count);
			b.setStart(start + count);
			index += count;
			read -= count;
		}
		if (read > 0) {
			try {
				randomAccess.readFully(array, index, read);
			}
			catch (IOException ex) {
				ProtoOutput.zeroFill(array, index, read);
			}
		}
		// Locked together with read, which sets pendingBytes before the packet is handed on.
		// The read ends once the reply prefix is out and no file data is owed, whatever header the
		// channel put in front of the prefix.
		synchronized (this) {
			pendingBytes -= read;
			if (pendingBytes <= 0 && b.size() == 0) {
				finishRead();
			}
		}
		return state;
	}

	/**
	 * Caller holds the monitor; notify wakes release() which waits on reading.
	 */
	private void finishRead() {
		buffer.setBuffer(null);
		if (pendingRead != null) {
			DeviceRedirector.recycleWriter(pendingRead);
			pendingRead = null;
		}
		if (waiting) {
			this.notify();
		}
		reading = false;
	}

	/**
	 * Ends the current read if its packet was canceled; a sent packet has ended it in decode
	 */
	public synchronized void release(boolean canceled) {
		if (canceled) {
			finishRead();
		}
	}

	/**
	 * Waits until the current read operation has released its resources
	 */
	protected synchronized void release() {
		// Loops because wait can return spuriously or on interrupt while reading is still true.
		while (reading) {
			waiting = true;
			try {
				wait();
			}
			catch (InterruptedException ex) {
			}
			waiting = false;
		}
	}

	/**
	 * Prepares the reply for a read at given offset and queues the file data
	 * @param position Offset in file
	 * @param amount Length to read
	 * @return null if the read was queued, else the status
	 */
	byte[] read(long position, int amount, ByteReader in, ByteWriter w) {
		int bytesRead = 0;

		if (options.allowRead) {
			// Only one queued read may be in flight per channel; the next waits for finishRead.
			if (reading) {
				throw new IllegalStateException("invalid consecutive read");
			}
			try {
				randomAccess.seek(position);
				// Position is reused to hold the bytes remaining after the offset. Example: length
				// 1000, offset 900, amount 500 gives 100. If seek or length fails, bytesRead stays
				// 0.
				position = randomAccess.length() - position;
				if (amount > position) {
					//  only the actual file amount will be read
					amount = position > 0 ? (int) position : 0;
				}
				bytesRead = amount;
			}
			catch (IOException ex) {
			}
			w.writeInt(bytesRead);
			DeviceRedirector.writeStatus(w, DeviceRedirector.STATUS_SUCCESS);
			ProtoOutput b = buffer;
			if (b == null) {
				buffer = b = new ProtoOutput(0);
			}
			//  the reply written so far, from offset 46, is sent ahead of the file data
			b.reset(w.data, 46, w.size);
			pendingRead = w;
			synchronized (this) {
				// The reply prefix and the file data are delivered through decode, so the length
				// queued is the prefix size plus the bytes to read. The read is set up before the
				// packet is handed on, as a channel may send it, and decode end it, on this thread.
				pendingBytes = bytesRead;
				reading = true;
				options.sendPacket(b, this, b.size() + bytesRead);
			}
			return null;
		}
		w.writeInt(bytesRead);
		// Without read permission, the size is still advanced by bytesRead, which is 0 here.
		w.size += bytesRead;
		return DeviceRedirector.STATUS_SUCCESS;
	}

	/**
	 * Writes data from the stream to the file at given offset
	 * @param amount Length to read from stream and write to file
	 * @param position Offset in file
	 */
	byte[] write(ByteReader in, int amount, long position, ByteWriter w) {
		int bytesWritten = 0;

		if (options.allowWrite) {
			try {
				randomAccess.seek(position);
				in.writeTo(randomAccess, amount);
				// The count written is taken from the file pointer moved by the write. Any
				// shortfall, including a missing allowWrite, becomes access denied.
				bytesWritten = (int) (randomAccess.getFilePointer() - position);
			}
			catch (IOException ex) {
			}
		}
		if (bytesWritten != amount) {
			return DeviceRedirector.STATUS_ACCESS_DENIED;
		}
		w.writeInt(bytesWritten);
		w.writeRawByte(0);
		return DeviceRedirector.STATUS_SUCCESS;
	}

	/**
	 * Sets file position pointer in a file for next read operation
	 * @param pos New file pointer
	 **/
	void skip(long pos) {
		try {
			randomAccess.seek(pos);
		}
		catch (Throwable ex) {
		}
	}

	/**
	 * Gets file position pointer in a file for next read
	 * @return Current file pointer
	 **/
	long getPosition() {
		long pos = 0;
		try {
			pos = randomAccess.getFilePointer();
		}
		catch (Throwable ex) {
		}
		return pos;
	}

	/**
	 * Checks that the file is writable, a folder is empty and the file can be
	 * moved away and back, then continues in the base class
	 * @return status
	 */
	byte[] getPayload() {
		byte[] error = null;
		File target  = this.target;
		if (target.canWrite()) {
			if (target.isDirectory()) {
				String[] list = this.target.list();
				// A folder that is not empty yields a directory-not-empty error; a null listing is
				// not treated as an error.
				if (list != null && list.length > 0) {
					error = DeviceRedirector.STATUS_DIRECTORY_NOT_EMPTY;
				}
			}
		}
		else {
			error = DeviceRedirector.STATUS_ACCESS_DENIED;
		}
		if (error == null) {
			File temp = IoUtil.getTempFile(target, false);
			// Moves the file to a temporary name and back to check it can be moved; a failed move
			// gives access denied.
			boolean to = open(temp.getPath());
			if (to) {
				open(target.getPath());
			}
			else {
				error = DeviceRedirector.STATUS_ACCESS_DENIED;
			}
		}
		if (error == null) {
			error = super.getPayload();
		}
		return error;
	}

	/**
	 * Sets or clears the read-only attribute on Windows
	 * @return whether the attribute was set by the native layer
	 */
	boolean setReadOnly(boolean set) {
		if (NativeLDM.available && PlatformInfo.isWindows()) {
			try {
				int[] fileAttributes = new int[1];
				long[] creationTime = new long[1];
				long[] lastAccessTime = new long[1];
				long[] lastWriteTime = new long[1];
				char[] fileName = new char[14];
				boolean done = 
					NativeLDM.NativeGetFileAttrib(target.getPath(), fileAttributes,
						creationTime, lastAccessTime, lastWriteTime, fileName);
				if (done) {
					int attributes = fileAttributes[0];
					if (set) {
						//  read-only on, normal (0x80) off
						attributes |= 1;
						// Normal (0x80) cannot be combined with other attributes, so it is cleared
						// when read-only is set.
						attributes &= ~0x80;
					}
					else {
						attributes &= ~1;
						//  no attribute left: use normal
						if (attributes == 0) {
							attributes = 128;
						}
					}
					return NativeLDM.NativeSetFileAttr(target.getPath(),
							(byte) 1, 0L, 0L, 0L, 0L, attributes);
				}
			}
			catch (Throwable ex) {
			}
		}
		return false;
	}

	/**
	 * Moves the file to the given path and reopens it at the previous file pointer
	 * @param path Destination full path
	 * @return whether file was moved
	 */
	boolean open(String path) {
		if (!options.allowWrite) {
			return false;
		}
		boolean done = false;
		long pointer = 0;
		// The file pointer is saved so it can be restored after the file is reopened at its new
		// path.
		if (id == 1) {
			try {
				pointer = randomAccess.getFilePointer();
			}
			catch (Throwable ex) {
			}
		}
		if (NativeLDM.available) {
			closeStream();
			try {
				done = NativeLDM.NativeMoveFile(target.getPath(), path);
				if (done) {
					target = new File(path);
				}
			}
			catch (Throwable ex) {
			}
			if (id == 1) {
				openFile();
			}
		}
		// Fallback when the native move is unavailable or failed; do/while(false) only forms a
		// block.
		do if (!done) {
			try {
				boolean writable = target.canWrite();
				File to = new File(path);
				if (id == 1) {
					randomAccess.close();
					try {
						done = IoUtil.moveFile(target, to);
						if (done) {
							target = to;
						}
					}
					catch (IOException ex) {
					}
					finally {
						openFile();
						if (done) {
							if (!writable) {
								// The copy may not keep the read-only state, so it is set again on
								// the moved file.
								setReadOnly(true);
							}
						}
						else {
							// A failed move may leave a partial destination, which is removed.
							to.delete();
						}
					}
				}
				else {
					closeStream();
					done = target.renameTo(to);
					if (done) {
						target = to;
					}
					openFile();
				}
			}
			catch (IOException msg) {
			}
		} while (false);
		try {
			// A pointer of 0 needs no seek since a reopened file starts there.
			if (randomAccess != null && pointer != 0) {
				randomAccess.seek(pointer);
			}
		}
		catch (Throwable ex) {
		}
		return done;
	}

	/**
	 * Sets the end of the file through the native layer and reopens the file
	 * @param pos New end of file
	 * @return always true
	 */
    boolean seek(long pos) {
		boolean done = true;
		if (NativeLDM.available) {
			boolean success = false;
			closeStream();
			try {
				success = 
					NativeLDM.NativeSetEndOfFile(target.getPath(), pos);
			}
			catch (Throwable ex) {
			}
			// A new File object is built after the end of file changes, so cached file details are
			// not reused.
			target = new File(target.getPath());
			if (id == 1) {
				openFile();
			}
			if (success) {
				done = true;
			}
		}
		return done;
	}

	/**
	 * Starts listing the files in this folder that match the given name pattern
	 * @param name Wildcard pattern for file names returned
	 * @param shortNameOut Receives the short name of the match, if not null
	 * @return First matching file or null
	 */
	File findFile(String name, String[] shortNameOut) {
		String[] list = null;
		boolean wasFilled = false;
		String pattern;
		mappedNames = null;
		consumed = null;

		pattern = name;
		do if (NativeLDM.available) {
			try {
				String listPattern = pattern;
				String primary = null;
				// Exact, case-insensitive matching lists everything with "*" and keeps the name as
				// the pattern; otherwise the native call lists folder\* and the given pattern is
				// used.
				if (!options.wildcardNames && options.exactNames) {
					primary = target + File.separator + name;
					listPattern = "*";
				}
				else {
					StringBuffer tempPath = new StringBuffer(target.getPath());
					int length = tempPath.length();
					if (length >= 2 && tempPath.charAt(length - 1) != '\\') {
						tempPath.append("\\");
					}
					tempPath.append("*");
					primary = tempPath.toString();
				}
				list = NativeLDM.NativeListFiles(primary);
				if (list == null) {
					return null;
				}
				wasFilled = true;
				pattern = listPattern;
			}
			catch (Throwable ex) {
			}
		} while (false);
		if (!wasFilled) {
			list = target.list();
		}
		if (list == null) {
			return null;
		}
		this.entryNames  = list;
		if (options.exclusive) {
			caseMode = 0;
		}
		else {
			caseMode = 1;
		}
		int secondary = 0;
		String current = null;
		String parent = null;
		// "." is always offered when it matches; ".." only below rootDir, so the listing cannot
		// climb above the root.
		if (matchesPattern(".", name)) {
			current = ".";
			secondary++;
		}
		if (!target.equals(options.rootDir)) {
			if (matchesPattern("..", name)) {
				parent = "..";
				secondary++;
			}
		}
		if (secondary > 0) {
			String[] items = new String[list.length + secondary];
			int offset = 0;
			if (current != null) {
				items[offset++] = current;
			}
			if (parent != null) {
				items[offset++] = parent;
			}
			System.arraycopy(list, 0, items, offset, list.length);
			entryNames = items;
		}
		//  entries already returned are tracked when further matching passes may follow
		boolean wildcarded = options.wildcardNames;
		if (options.exclusive && !options.exactNames) {
			wildcarded = true;
		}
		if (pattern.equals("*")) {
			wildcarded = false;
		}
		if (wildcarded) {
			// consumed marks entries already returned so the later case-insensitive and short-name
			// passes skip them.
			consumed = new boolean[entryNames .length];
		}
		if (caseMode != 0) {
			pattern = pattern.toLowerCase();
		}
		this.pattern = pattern;
		listIndex = 0;
		return findFileOrDefault(false, shortNameOut);
	}

	/**
	 * Returns the next file of the listing that matches the pattern; at the end
	 * of the list, matching is repeated ignoring case and then on short names
	 * @param increment If false, the match is marked as returned and the position advances
	 * @param nameOut Receives the short name of the match, if not null
	 * @return Matching file or null
	 */
	File findFileOrDefault(boolean increment, String[] nameOut) {
		if (listIndex < 0) {
			return null;
		}
		boolean[] ignore = consumed;
		int type = caseMode;
		String[] names = entryNames ;
		int count = names.length;
		// "*" returns every entry in order with no matching.
		if (pattern.equals("*")) {
			if (type > 0 && ignore != null) {
				while (listIndex < count && ignore[listIndex]) {
					++listIndex;
				}
			}
			int offset = listIndex;
			if (offset >= count) {
				return null;
			}
			String sub = buildPath(names[offset], target.getPath());
			if (nameOut != null) {
				nameOut[0] = nameAt(offset);
			}
			if (!increment) {
				if (ignore != null) {
					ignore[offset] = true;
				}
				++listIndex;
			}
			return new File(sub);
		}
		String pattern = this.pattern;
		int offset = listIndex;
		for (; offset < count; offset++) {
			if (type > 0 && ignore != null && ignore[offset]) {
				continue;
			}
			String sub = names[offset];
			// caseMode 2 matches short names; entries without one are skipped.
			String candidate = type == 2 ? nameAt(offset) : sub;
			if (candidate != null && matchesPattern(candidate, pattern)) {
				String path = buildPath(sub, target.getPath());
				if (nameOut != null) {
					nameOut[0] = nameAt(offset);
				}
				if (!increment) {
					if (ignore != null) {
						ignore[offset] = true;
					}
					listIndex = offset + 1;
				}
				return new File(path);
			}
		}
		// Retry order: exact case (0), then ignoring case (1), then short names (2), each only
		// when consumed exists. listIndex is then set to the end so the next call returns null.
		if (!increment) {
			// caseMode 0 with !exactNames and wildcardNames false cannot occur here, since consumed
			// is only created when wildcardNames is set or exclusive and !exactNames.
			if (ignore != null && (type == 0 || type == 1)) {
				if (type == 0 && !options.exactNames) {
					caseMode = 1;
					this.pattern = pattern.toLowerCase();
					listIndex = 0;
					return findFileOrDefault(increment, nameOut);
				}
				if (options.wildcardNames) {
					caseMode = 2;
					this.pattern = pattern.toLowerCase();
					listIndex = 0;
					return findFileOrDefault(increment, nameOut);
				}
			}
			listIndex = names.length;
		}
		return null;
	}

	/**
	 * Device I/O control is not supported
	 */
	byte[] deviceControl(ByteReader in, ByteWriter w) {
		w.writeInt(0);
		return DeviceRedirector.STATUS_NOT_SUPPORTED;
	}

	/**
	 * Returns whether the name matches the wildcard pattern ('*' and '?')
	 */
	boolean matchesPattern(String name, String pattern) {
		int beg = 0;
		int i = 0;
		int j = 0;
		char key1 = '\0';
		char key2 = '\0';
		char key3 = '\0';
		// Only the name is lowered; findFile has already lowered the pattern when caseMode is not
		// 0.
		if (caseMode != 0) {
			name = name.toLowerCase();
		}
		if (name.compareTo(pattern) == 0) {
			return true;
		}
		if (pattern.indexOf('*') == -1 && pattern.indexOf('?') == -1) {
			return false;
		}
		int patternLength = pattern.length();
		int nameLength = name.length();
		int lastDot = name.lastIndexOf(".");
		// key2 holds the character after a '*'; beg is 1 while '*' is consuming name characters
		// until key2 shows up again.
		while (i < nameLength) {
			if (i < nameLength) {
				key1 = name.charAt(i);
			}
			if (j < patternLength) {
				key3 = pattern.charAt(j);
			}
			if (key3 == '*' && beg == 0) {
				int next = j;
				if (++next < patternLength) {
					key2 = pattern.charAt(next);
				}
				if (key1 == key2) {
					// A dot that is not the last dot in the name is taken by '*' instead of ending
					// it.
					if (lastDot != i && key1 == '.') {
						beg = 1;
					}
					else {
						j++;
					}
				}
				else {
					beg = 1;
				}
			}
			else if (key3 == '?' && j != patternLength) {
				if (key3 == '.') {
					return false;
				}
			}
			else {
				if ((key2 == key1 && beg != 0 || i == nameLength)
						&& (lastDot == i && key1 == '.' || key1 != '.')) {
					if (j < patternLength) {
						j++;
					}
					beg = 0;
				}
				if (key3 != key1 && key3 != '*') {
					return false;
				}
			}
			if (i < nameLength) {
				i++;
			}
			if (beg == 0 && j < patternLength) {
				j++;
			}
		}
		// A pattern ending in ".*" still matches a name that has run out before it.
		if (j < patternLength - 1) {
			if (pattern.substring(j + 1).compareTo(".*") == 0) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Joins folder path and name, using the platform separator
	 */
	final String buildPath(String name, String dir) {
		StringBuffer buffer = new StringBuffer(125);
		buffer.append(dir);
		// Backslash is the working separator and is turned into the platform separator at the end.
		if (!dir.endsWith("\\")) {
			buffer.append("\\");
		}
		buffer.append(name);
		String path = buffer.toString();
		if (File.separatorChar != '\\') {
			path = path.replace('\\', File.separatorChar);
		}
		return path;
	}

	/**
	 * Returns false if another open channel on the same file exists and either
	 * that channel or this one is marked active
	 */
	boolean isOpenElsewhere(File target) {
		FileAccess channel;

		for (Enumeration en = openFiles.elements(); en.hasMoreElements();) {
			 channel = (FileAccess) en.nextElement();
			 if (channel != null && target.equals(channel.target)) {
				if (channel.active || active) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Deletes the file if marked for deletion and closes it
	 */
	protected void finalize() {
		if (active) {
			deleteFile();
		}
		closeStream();
	}

	/**
	 * Returns the short name of the listed entry, or null if it has none
	 */
	final String nameAt(int index) {
		// Short names are built for the whole listing only once. If the first asked entry is
		// already a short name, null is returned without building them.
		if (mappedNames == null) {
			if (DeviceRedirector.isLegal8dot3(entryNames[index])) {
				return null;
			}
			mappedNames = DeviceRedirector.buildShortNames(entryNames);
		}
		String shortName = mappedNames[index];
		if (shortName.length() > 0) {
			return shortName;
		}
		return null;
	}

	/**
	 * Registers a change notification for this file or folder
	 */
	byte[] watchChanges(byte datatype, short attributes, ByteReader in, ByteWriter w) {
		// The request is kept so the watcher can complete it when a change arrives; with no
		// watcher the request stays pending.
		watch.setRequest(w);
		if (watcher != null) {
			try {
				watcher.addWatch(this, datatype, attributes);
				return null;
			}
			catch (Throwable ex) {
				return DeviceRedirector.STATUS_UNSUCCESSFUL;
			}
		}
		return null;
	}

}
