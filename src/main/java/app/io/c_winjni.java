/*
 * Wraps a native library that exposes system services: registry keys and values, printers, key
 * state, cursor position, environment values and system metrics. getInstance checks the library
 * once through Config and keeps the outcome in initState under a lock on the class object. Later
 * calls then return null at once, or build a new instance without asking again. Each instance
 * passes the exception class to native init at construction. The registry helpers fix the access
 * mask for a native call, so callers pass only the handle, path and name. Printing goes through
 * openPrinter, printRaw and closePrinter, in that order, with the returned handle.
 */
package app.io;

import app.tools.HOBException;

public class c_winjni implements EnvironmentSource {
	/**
	 * 0 means not yet checked, 1 means the library is available, and -1 means unavailable.
	 */
	private static int initState;
	/** class ref */
	static Class selfClass;
	/** class ref */
	static Class exceptionClass;

	public static c_winjni getInstance(Config signalSource) {
		// The lock object is loaded once through loadClass and reused on later calls.
		synchronized ((selfClass == null) ? selfClass = loadClass("app.io.c_winjni") : selfClass) {
			if (initState == 0) {
				try {
					// A false answer is remembered as -1, so the library is asked only once.
					if (!signalSource.isLibraryAvailable("hob.cuc.jnisyswin")) {
						initState = -1;
						return null;
					}
					initState = 1;
				} catch (Throwable tx) {
					// Any other failure is also remembered as -1 and its reason printed to
					// standard error.
					CoreUtils.rethrowIfThreadDeath(tx);
					initState = -1;
					System.err.println(new StringBuffer().append("Unable to load class hob.cuc.c_winjni. Reason: ").append(tx).toString());
					return null;
				}
			}
			if (initState < 0) {
				return null;
			}
		}
		return new c_winjni();
	}

	private c_winjni() {
		// Resolves the exception class once and hands it to the native side before any other
		// native call on this instance.
		this.init((exceptionClass == null) ? exceptionClass = loadClass("app.tools.HOBException") : exceptionClass);
	}

	private native void init(Class exc);
	public native byte[] getTimeZoneInfo();
	public native String[] getPrtList();
	public native String[] getDefaultPrt();
	public native String getComputerName();
	public native int getSystemMetrics(int index);
	public native String getUsernameEx(int extendedNamespace);
	public native String[] getSSO();
	public native int getKeyState(int code);
	public native int getAsyncKeyState(int code);
	public native void keybdEvent(int keyvalue, int flag);

	public String[] listRegistrySubkeys(long root, String path) throws HOBException {
		// Fixes the mask to 0x0008 so callers give only root and path.
		return this.getRegistrySubkeys(root, path, 0x0008 /* KEY_ENUMERATE_SUB_KEYS */);
	}

	public native String[] getRegistrySubkeys(long root, String path, int flags) throws HOBException;
	public native long createRegistryKey(long root, String path, int flags) throws HOBException;
	public native long openRegistryKey(long root, String path, int value) throws HOBException;
	public native void closeRegistryKey(long key) throws HOBException;
	public native boolean existRegistrySubKey(long root, String path, int flags);
	public int countRegistrySubkeys(long root, String path) throws HOBException {
		return this.getRegistrySubkeysCount(root, path, 0x0001 /* KEY_QUERY_VALUE */);
	}
	public native int getRegistrySubkeysCount(long root, String path, int flags) throws HOBException;

	public int countRegistryValues(long root, String path) throws HOBException {
		return this.getRegistryValuesCount(root, path, 0x0001 /* KEY_QUERY_VALUE */);
	}
	public native int getRegistryValuesCount(long root, String path, int flags) throws HOBException;
	public int deleteRegistryKey(long root, String path) throws HOBException {
		// The mask 0x0001 | 0x0008 is 0x0009, covering both rights named here.
		return this.deleteRegistryKeyTree(root, path, 0x0001 /* KEY_QUERY_VALUE */ | 0x0008 /* KEY_ENUMERATE_SUB_KEYS */);
	}
	public native int deleteRegistryKeyTree(long root, String path, int flags) throws HOBException;
	public int deleteRegistryValueNamed(long root, String path, String name) throws HOBException {
		return this.deleteRegistryValue(root, path, name, 0x0002 /* KEY_SET_VALUE */);
	}
	public native int deleteRegistryValue(long root, String path, String name, int flags) throws HOBException;
	public native long getRegistryRootkeyHandle(int code) throws HOBException;
	public native int getRegistryKeyAccessRight(long handle) throws HOBException;
	public Object[] readRegistryValue(long root, String path, String name) throws HOBException {
		return this.getRegistryValueEx(root, path, 0x0001 /* KEY_QUERY_VALUE */, name);
	}
	public native Object[] getRegistryValueEx(long root, String path, int flags, String name) throws HOBException;
	public void writeRegistryValue(long root, String path, String name, long code, Object val) throws HOBException {
		this.setRegistryValueEx(root, path, 0x0002 /* KEY_SET_VALUE */, name, code, val);
	}
	public native void setRegistryValueEx(long root, String path, int flags, String name, long code, Object val) throws HOBException;
	public native boolean isWindows32() throws HOBException;

	public long openPrinter(String printer, String user, String s1) {
		// The returned handle must be passed to printRaw and then to closePrinter.
		return hOpenPrinterEsc(printer, user, s1);
	}
	private static native long hOpenPrinterEsc(String printer, String user, String s1);
	public void printRaw(long w32_handle, byte[] ary, int oft, int ln) {
		// Reorders the arguments, because the native method takes the handle last.
		hPrintEsc(ary, oft, ln, w32_handle);
	}
	private static native void hPrintEsc(byte[] ary, int oft, int ln, long w32_handle);
	public void closePrinter(long w32_handle) {
		hClosePrinterEsc(w32_handle);
	}
	private static native void hClosePrinterEsc(long w32_handle);

	public native boolean setCursorPos(int x, int y);
	public native String getEnvironmentValue(String name);
	public native boolean setEnvironmentValue(String name, String data);
	/**
	 * @throws NoClassDefFoundError if the class cannot be found
	 */
	static Class loadClass(String name) {
		try {
			// A ClassNotFoundException is rethrown as NoClassDefFoundError with the same message,
			// so callers need no checked handler.
			return Class.forName(name);
		} catch (ClassNotFoundException ign) {
			throw new NoClassDefFoundError(ign.getMessage());
		}
	}

}
