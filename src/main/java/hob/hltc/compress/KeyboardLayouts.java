/*
 * Wraps a FrameEncoder with up to three optional behaviours that create picks from settings:
 * dropping the writeSimple, writeSigned and writePositive calls, swapping two button codes in the
 * flag-carrying write calls, and batching rectangle and offset events before they reach the real
 * listener. For batching, attach puts this object between the encoder and the listener. onRects
 * and onOffsets copy entries into ten preallocated slots and forward them when the slots are full,
 * when the other kind arrives, or when a JobTimer job calls run. For the auto setting,
 * isLeftHanded reads the platform's swapped-button preference.
 */
package hob.hltc.compress;

import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.PlatformInfo;
import app.io.Settings;
import app.io.c_macjni;
import app.io.c_winjni;
import hob.rdpsound.RdpSettings2;
import hob.rdpsound.X11Util;
import hob.rdp.BatchListener;
import hob.rdp.FrameEncoder;
import hob.rdp.Offset;
import hob.rdp.Rect;
import hob.task.JobTimer;
import hob.task.TimerJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 InputFilter implementation to correct for mouse direction
 (typically used for left-handed mice) and to filter
 spurious mouse-move events.*/

public class KeyboardLayouts extends FrameEncoder
implements BatchListener, Runnable {

	private boolean filterMoves;
	private boolean swapButtons;
	private boolean queueEvents;
	private BatchListener downstream;
	private TimerJob flushJob;
	private Rect [] pendingRects;
	private int pendingRectCount;
	private Offset [] pendingOffsets;
	private int pendingOffsetCount;

	/**
	 * Bracketed lines set the current section and other lines split at the first '='. Returns the
	 * first value whose trimmed key matches inside the named section, or null if none matches or
	 * reading fails; lines before any section never match.
	 */
	private static final String readIniValue(File file, String section, String key) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String sect = null;
			for(;;) {
				String line = r.readLine();
				if(line == null)
					break;
				line = line.trim();
				if(line.startsWith("[") && line.endsWith("]")) {
					sect = line.substring(1, line.length() - 1).trim();
				} else {
					int eq = line.indexOf('=');
					if(eq < 0)
						continue;
					String ikey = line.substring(0, eq).trim();
					String value = line.substring(eq + 1).trim();
					if(section.equals(sect) && ikey.equals(key))
						return value;
				}
			}
		} catch(IOException x) {
			System.err.println("Failed to parse rc-file '" + file + "': " + x);
		} finally {
			if(in != null)
				IoUtil.closeQuietly(in);
		}
		return null;
	}
	private static final String readDefaultsValue(String file, String key) {
		try {
			Runtime rt = Runtime.getRuntime();
			// Returns the first output line only when the command exits with 0; any failure is
			// printed and yields null.
			Process p = rt.exec(new String [] { "defaults", "read", file, key });
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try {
				if(p.waitFor() == 0)
					return r.readLine();
			} finally {
				IoUtil.closeQuietly(r);
			}
		} catch(Exception x) {
			System.err.println("Failed to read defaults from file '" + file + "': " + x);
		}
		return null;
	}
	private static String readGconfValue(String key) {
		try {
		    Runtime rt = Runtime.getRuntime();
		    // Follows the same pattern as readDefaultsValue, using gconftool-2 -g.
		    Process p = rt.exec(new String [] { "gconftool-2", "-g", key });
		    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		    try {
		    	if(p.waitFor() == 0)
		    		return r.readLine();
		    } finally {
		    	IoUtil.closeQuietly(r);
		    }
		} catch(Exception x) {
			System.err.println("Failed to read property with gconftool-2: " + x);
		}
		return null;
	}
	private static boolean isLeftHanded(RdpSettings2 set) {
		if(PlatformInfo.isWindows()) {
			c_winjni winJni = set.getWinJni();
			if(winJni != null)
				return winJni.getSystemMetrics(23 /* SM_SWAPBUTTON */) != 0;
		} else if(PlatformInfo.isUnixOrLinux()) {
			byte [] mapping = new byte[3];
			/* first try X11 */
			int ncount = X11Util.getPointerMapping(set.getJsLinJni(), mapping, set.getTraceLogger());
			// The X11 answer wins when at least three buttons are mapped: left-handed means button
			// 1 maps to 3 and button 3 maps to 1.
			if(ncount >= 3)
				return mapping[0] == 3 && mapping[2] == 1;
			/* then try KDE configuration */
			File file = new File(PlatformInfo.getHomeDir(), ".kde4/share/config/kcminputrc");
			// If the KDE file exists, its answer is final even when the key is missing, and gconf
			// is asked only when the file is absent.
			if(file.exists()) {
				String value = readIniValue(file, "Mouse", "MouseButtonMapping");
				return value != null ? value.equals("LeftHanded") : false;
			}
			/* try with gconftool-2 */
			String value = readGconfValue("/desktop/gnome/peripherals/mouse/left_handed");
			return value != null ? value.equals("true") : false;
		} else if(PlatformInfo.isUnixReserved()) {
			c_macjni macJni = set.getMacJni();
			if(macJni == null)
				return false;
			String id = macJni.getHostUuid();
			if(id == null)
				return false;
			// The host UUID, cut with nthFieldFromEnd on '-', names the per-host preferences file;
			// defaults read takes the path without .plist and reports 1 for swapped buttons.
			id = CoreUtils.nthFieldFromEnd(id, '-', 0);
			File file = new File(PlatformInfo.getHomeDir(), "Library/Preferences/ByHost/.GlobalPreferences." + id + ".plist");
			if(file.exists()) {
				String path = file.getPath();
				path = path.substring(0, path.length() - ".plist".length());
				String value = readDefaultsValue(path, "com.apple.mouse.swapLeftRightButton");
				return value != null ? value.equals("1") : false;
			}
		}
		return false;
	}
	public static FrameEncoder create(RdpSettings2 set) {
		boolean filterMoves = set.isYesOption("MOUSEMOVES");
		boolean swapButtons;
		// Lowercasing lets "AUTO" match auto; any value that is neither yes nor auto disables
		// swapping.
		String type = set.getOrDefault("SWAPMOUSEBUTTONS", "no").toLowerCase();
		if(Settings.isYes(type)) {
			swapButtons = true;
		} else if(type.equals("auto")) {
			swapButtons = isLeftHanded(set);
		} else {
			swapButtons = false;
		}
		boolean queueEvents = set.isYesOption("QUEUE_EVENTS");
		// With all three options off, a plain FrameEncoder is returned and none of these overrides
		// run.
		if(filterMoves||queueEvents||swapButtons)
			return new KeyboardLayouts(filterMoves, swapButtons, queueEvents);
		else
			return new FrameEncoder();
	}
	protected KeyboardLayouts(boolean filterMoves, boolean swapButtons, boolean queueEvents) {
		this.filterMoves = filterMoves;
		this.swapButtons = swapButtons;
		this.queueEvents = queueEvents;
		// The queues hold at most 10 entries; onRects and onOffsets forward a full batch as
		// soon as the count reaches 10, so the index never passes 9.
		pendingRects = new Rect[10];
		pendingOffsets = new Offset[10];
		for(int i=0; i<10; i++) {
			pendingRects[i] = new Rect();
			pendingOffsets[i] = new Offset();
		}
	}
	protected void attach(BatchListener listener, int version) {
		// When queueing, the real listener is kept as downstream and this object is attached in
		// its place, so every batch passes through onRects and onOffsets. Resetting the counts
		// drops entries still queued for the previous listener.
		if(queueEvents) {
			synchronized(this) {
				pendingRectCount = pendingOffsetCount = 0;
				/* [should i send anything remaining before the change?] */
				downstream = listener;
				if(flushJob != null) {
					JobTimer.getInstance().cancel(flushJob);
					flushJob = null;
				}
			}
			listener = this;
		}
		super.attach(listener, version);
	}
	/* mouse-move events are dropped while filtering is enabled */
	public void writeSimple(int ltor, int rtol, int buttons) throws IOException {
		if(!filterMoves)
			super.writeSimple(ltor, rtol, buttons);
	}
	public void writeSigned(int samples, int ltor, int rtol, int buttons) throws IOException {
		if(!filterMoves)
			super.writeSigned(samples, ltor, rtol, buttons);
	}

	public void writePositive(int samples, int ltor, int rtol, int buttons) throws IOException {
		if(!filterMoves)
			super.writePositive(samples, ltor, rtol, buttons);
	}
	public void writeWithFlags(int ltor, int rtol, int tick, int buttons) throws IOException {
		// Only the exact values 4096 and 8192 are exchanged, so 4096 goes on as 8192; any other
		// value, including both combined, passes unchanged.
		if(swapButtons) {
			if(buttons == 4096)
				buttons = 8192;
			else if(buttons == 8192)
				buttons = 4096;
		}
		super.writeWithFlags(ltor, rtol, tick, buttons);
	}
	public void writeAndFlush(int ltor, int rtol, int tick, int buttons) throws IOException {
		if(swapButtons) {
			if(buttons == 4096)
				buttons = 8192;
			else if(buttons == 8192)
				buttons = 4096;
		}
		super.writeAndFlush(ltor, rtol, tick, buttons);
	}
	/**
	 * Does the same exchange as writeWithFlags, but for the values 1 and 2.
	 */
	public void writeMarker(int ltor, int rtol, int tick, int buttons) throws IOException {
		if(swapButtons) {
			if(buttons == 1)
				buttons = 2;
			else if(buttons == 2)
				buttons = 1;
		}
		super.writeMarker(ltor, rtol, tick, buttons);
	}
	public void writeFlagged(int ltor, int rtol, int tick, int buttons) throws IOException {
		if(swapButtons) {
			if(buttons == 1)
				buttons = 2;
			else if(buttons == 2)
				buttons = 1;
		}
		super.writeFlagged(ltor, rtol, tick, buttons);
	}

	public synchronized void onRects(Rect [] rects, int rc) throws IOException {
		// Until a queueing attach has set downstream, events are dropped.
		if(downstream == null)
			return;
		// Queued offsets go out first so the listener sees both kinds in arrival order; this keeps
		// at most one queue non-empty.
		if(pendingOffsetCount != 0) {
			downstream.onOffsets(pendingOffsets, pendingOffsetCount);
			pendingOffsetCount = 0;
		}
		Rect [] arects = pendingRects;
		int rcount = pendingRectCount;
		for(int count=0; count<rc; count++) {
			// Entries are copied into the preallocated slots. Example: with 3 queued and 12
			// incoming, the seventh copy fills the queue and ten are forwarded; the other 5 copies
			// stay queued.
			arects[rcount++].copyFrom(rects[count]);
			if(rcount == 10) {
				downstream.onRects(arects, rcount);
				if(flushJob != null) {
					JobTimer.getInstance().cancel(flushJob);
					flushJob = null;
				}
				rcount = 0;
			}
		}
		pendingRectCount = rcount;
		// Only one flush job exists at a time: it is scheduled only when entries remain and none
		// is pending.
		if(rcount != 0 && flushJob == null)
			flushJob = JobTimer.getInstance().schedule(50, 1, this);
	}

	/**
	 * Mirrors onRects for offsets: queued rectangles are sent first, and full batches of ten are
	 * forwarded.
	 */
	public synchronized void onOffsets(Offset [] offsets, int oc) throws IOException {
		if(downstream == null)
			return;
		if(pendingRectCount != 0) {
			downstream.onRects(pendingRects, pendingRectCount);
			pendingRectCount = 0;
		}
		Offset [] aoffsets = pendingOffsets;
		int ocount = pendingOffsetCount;
		for(int count=0; count<oc; count++) {
			aoffsets[ocount++].copyFrom(offsets[count]);
			if(ocount == 10) {
				downstream.onOffsets(aoffsets, ocount);
				if(flushJob != null) {
					JobTimer.getInstance().cancel(flushJob);
					flushJob = null;
				}
				ocount = 0;
			}
		}
		pendingOffsetCount = ocount;
		if(ocount != 0 && flushJob == null)
			flushJob = JobTimer.getInstance().schedule(50, 1, this);
	}

	/**
	 * Runs on the timer. It is synchronized like the counter reset in attach, onRects and
	 * onOffsets, so the pending counts are changed by one thread at a time.
	 */
	public synchronized void run() {
		/* flushes queued events that have not been sent yet */
		flushJob = null;
		if(downstream == null)
			return;
		// Clearing flushJob lets the next partial batch schedule a new job. Checking one queue
		// suffices because onRects and onOffsets empty the other queue before filling their own;
		// on an IOException the entries are discarded.
		if(pendingRectCount != 0) {
			try { downstream.onRects(pendingRects, pendingRectCount); } catch(IOException x) { }
			pendingRectCount = 0;
		} else if(pendingOffsetCount != 0) {
			try { downstream.onOffsets(pendingOffsets, pendingOffsetCount); } catch(IOException x) { }
			pendingOffsetCount = 0;
		}
	}
}
