/*
 * Wraps a native notification handle created through a library check shared by all instances.
 * create returns null when the library is unavailable, and the RdpSettings2 overload also reports
 * any thrown error. Each instance owns one handle from Initialize, used by the wait, data and
 * format calls until release or finalize clears it. A static lastChangeHandle records which
 * instance last set data, so hasNoChange compares across instances.
 */
package hob.rdpsound;

import app.io.Config;
import app.io.CoreUtils;

public class NativeNotif {

	/**
	 * Set only after a successful availability check, so a refused check is retried on the next
	 * create.
	 */
	private static boolean libraryLoaded = false;

	private long handle = 0;
	public long getHandle() {
		return handle;
	}

	private static long lastChangeHandle = 0;
	private static int nameCounter = 0;

	private static boolean loadLibrary(final Config config) {
		if (!libraryLoaded) {
			if (!config.isLibraryAvailable("hob.hltc.jnichlpr2")) {
				return false;
			}
			libraryLoaded = true;
		}
		return true;
	}

	public static NativeNotif create(final Config config, final int flags) {
		if (!loadLibrary(config)) {
			return null;
		}
		return new NativeNotif(flags);
	}

	public static NativeNotif create(final RdpSettings2 settings, final int flags) {
		try {
			return create((Config)settings, flags);
		} catch (Throwable th) {
			CoreUtils.rethrowIfThreadDeath(th);
			settings.reportErrorWithCause("failed to load NativNotif.dll", th);
		}
		return null;
	}

	private NativeNotif(final int flags) {
		String name = null;
		// bit 0 requests a named object
		if ((flags & 1) > 0) {
			final StringBuffer sb = new StringBuffer();
			sb.append("JWT").append(nameCounter);
			name = sb.toString();
		}
		nameCounter++;

		// A zero handle means initialization failed and the constructor throws, so a constructed
		// instance starts with a non-zero handle.
		handle = Initialize(name, flags);

		if (handle == 0) {
			throw new Error("Failed to initialize native notif");
		}
	}

	boolean hasNoChange() {
		// True when this instance was the last to call setData, since lastChangeHandle is shared
		// by all instances.
		return lastChangeHandle==getHandle();
	}


	public byte[] waitForChange(int[] changeFlags) {
		// After release the handle is 0; the caller then gets null and a change flag of 0 instead
		// of a native call.
		if (handle==0) {
			changeFlags[0] = 0;
			return null;
		}
		return WaitChange(handle, changeFlags);
	}


	/**
	 * Relies on release being safe to repeat, so an explicit release followed by finalization
	 * calls Uninitialize once.
	 */
	protected void finalize() {
		release();
	}

	public boolean setData(final int formatsCount,
			final int[] idArray, final String[] formatArray,
			final byte[] dataArray, final int[] formatLengths) {
		long handle = getHandle();
		if (handle == 0) {
			lastChangeHandle = 0;
		}
		
		lastChangeHandle = getHandle();
		SetData(handle, formatsCount, idArray, formatArray, dataArray, formatLengths);
		return true;
	}

	public void release() {
		// The field is zeroed before Uninitialize, so a second release finds 0 and does nothing.
		long oldHandle = getHandle();
		if (oldHandle!=0) {
			handle = 0;
			Uninitialize(oldHandle);
		}
	}

	public boolean renderData(final int format, final byte[] data, final int dataLen) {
		return RenderData(handle, format, data, dataLen);
	}

	public int getFormats(final int[] formatIds, final String[] formatNames) {
		return GetFormats(handle, formatIds, formatNames);
	}

	/**
	 * Out-of-memory and negative-size errors from the native call become null, so callers must
	 * handle a null result.
	 */
	public byte[] getFormatData(final int dataType, final String name) {
		try {
			return GetFormatData(handle, dataType, name);
		}
		catch (final OutOfMemoryError e) {
			return null;
		}
		catch (final NegativeArraySizeException e2) {
			return null;
		}
	}

	public int setPrinterSettings(final String printer,
								  final byte[] settings) {
		return SetPrinterSettings(printer, settings);
	}

	public byte[] getPrinterSettings(final String name) {
		return GetPrinterSettings(name);
	}

	public int countFormats() {
		return CountFormats();
	}

	private static native long Initialize(String name, int flags);
	private static native boolean Uninitialize(long handle);
	private static native byte[] WaitChange(long handle, int[] changeFlags);
	private static native int SetData(long handle, int formatsCount, int[] idArray, String[] formatArray, byte[] dataArray, int[] formatLengths);
	private static native int CountFormats();
	private static native int GetFormats(long handle, int[] idArray, String[] formatArray);
	private static native byte[] GetFormatData(long handle, int dataType, String name);
	private static native boolean RenderData(long handle, int format, byte[] pBuffer, int nDataLen);
	private static native byte[] GetPrinterSettings(String printerName);
	private static native int SetPrinterSettings(String printerName, byte[] data);
}
