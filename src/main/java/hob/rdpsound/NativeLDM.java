/*
 * Exposes a set of static native bindings for file attributes, disk space, file-system watches,
 * device handles and smart cards, with a gate deciding whether callers get an instance. load
 * checks a policy through the settings only on its first call and records the outcome in static
 * fields; every later call returns a new instance or null from that outcome alone. The native
 * methods are static, so the instance serves only as evidence that the gate passed.
 */
package hob.rdpsound;

import app.io.CoreUtils;

public class NativeLDM
{
	/**
	 * Set before the check, so a refused policy or a thrown error is never retried.
	 */
	private static boolean loaded;
	public static boolean available = false;
	
	/**
	 * Returns null when the policy is refused or loading failed; callers must check before using
	 * the bindings.
	 */
	public static NativeLDM load(final RdpSettings2 config) {
		if (!loaded) {
			loaded = true;
			try {
				if (!config.checkPolicy("hob.hltc.jnidr")) {
					return null;
				}
				available = true;
			}
			catch (Throwable th) {
				CoreUtils.rethrowIfThreadDeath(th);
				// The failure is reported through the settings and available stays false, so this
				// and later calls return null.
				config.reportErrorWithCause("failed to load IDHWTSS1.dll", th);
			}
		}
		// The result is decided by the public available flag, which other code can also set.
		return (available ? new NativeLDM() : null);
	}
	
	private NativeLDM () {}
	
    public static native boolean NativeGetFileAttrib(String fileName,
                                                     int[] attributes,
                                                     long[] creationTime,
                                                     long[] lastAccessTime,
                                                     long[] lastWriteTime,
                                                     char[] shortFileName);
    public static native boolean NativeSetFileAttr(String fileName,
                                                     byte fileMode,
                                                     long creationTime,
                                                     long lastAccessTime,
                                                     long lastWriteTime,
                                                     long changeTime,
                                                     int options);
    public static native boolean NativeMoveFile(String lpszSrc, String lpszDest);
    public static native boolean NativeGetDiskFreeSpace(String sDir, int[] SectorsPerCluster,
						int[] BytesPerSector, long[] FreeClusters, long[] Clusters);
    public static native boolean NativeSetEndOfFile(String sFile, long FilePointer);
    public static native String[] NativeListFiles(String sDir);
    
    // file system watch bindings
    public static native boolean NativeCheckVersion(String version);
    /**
     * The watch functions pass an instance value returned by FSInit back into FSAddWatch,
     * FSRemoveWatch and FSReadChanges.
     */
    public static native long FSInit(long version, int eolChar);
    public static native long FSAddWatch(long pInstance, String path, int fileFilter, int filter, int recursive, long context);
    public static native boolean FSRemoveWatch(long pInstance, int FsId, long pWatch,  boolean bCompletely);
    public static native int FSReadChanges(long pInstance, int[] params);
    
    // Windows device bindings
    public static native long NativeWinOpen(String lpszName, int desiredAccess);
    public static native boolean NativeWinDevice(long hDevice, short ioControlCode,
                                                 short portNum, byte[] lpInBuf,
                                                 int nInBufSize, byte[] lpOUTBuf,
                                                 int nOUTBufSize );
    public static native int NativeWinRead(long hDevice, byte[] lpBuf, int nNumberOfBytesToRead);
    public static native int NativeWinWrite(long hDevice, byte[] lpBuf, int nNumberOfBytesToWrite);
    public static native void NativeWinClose(long hDevice);
    // Smart card specific
    public static native int NativeGetSmartCardID(int[] pRetLenght);
    public static native byte[] NativeSmart(int lenght, short maxBufferLen, short opcode, byte[] inData, int startPos);
    public static native void NativeSmartCancelPending(int reasonType);
}
