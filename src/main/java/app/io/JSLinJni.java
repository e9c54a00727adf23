package app.io;

/**
 * Linux native wrapper over Xlib. A context is an open X display; every native fails with an
 * UnsatisfiedLinkError when the library is not loaded, and callers then use their own fallback.
 */
public class JSLinJni {

	/**
	 * This throws UnsatisfiedLinkError too when the library is missing.
	 */
	public native boolean isAvailable();
	/**
	 * The handle goes to the other natives; closeContext releases it.
	 */
	public native long openContext();
	public native void closeContext(long ctx);
	public native int queryDevice(long ctx);
	public native int resolveDevice(long ctx, int device);
	public native int queryLockState(long ctx, int device);
	public native int[] getLockMasks(long ctx);
	public native boolean ioctl(long ctx, int request, int mask, int value);
	public native int getPointerMapping(long ctx, byte[] map);
}
