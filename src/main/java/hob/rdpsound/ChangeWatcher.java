/*
 * Keeps one native change-watch handle and a pool that maps descriptors to FileAccess channels.
 * addWatch registers a new native watch or re-arms an existing one, and hands the watcher to
 * WorkDispatcher when the first watch is added. execute then reads changed descriptors from the
 * native layer until it returns -2, and completes each channel's stored request with a success
 * reply. removeWatch frees the pool slot and tells the native layer when no counted watches
 * remain.
 */
package hob.rdpsound;

import app.io.ObjectPool;
import hob.task.WorkDispatcher;
import hob.task.WorkHandler;
import app.tools.ByteWriter;

/**
 * Watches files and folders for changes through the native layer and
 * completes the pending notification requests
 */
class ChangeWatcher implements WorkHandler {
	
	private long handle;
	private int watchCount;
	/**
	 * Pool index is the descriptor passed to the native layer and reported back by FSReadChanges.
	 */
	private ObjectPool watches;
	
	private boolean hasWatches() {
		return watchCount != 0;	
	}
	
	private void registerSelf() {
		WorkDispatcher.dispatch(this, 0, null);
	}
	
	public ChangeWatcher() {
		this.handle = 0;
		this.watchCount = 0;
		this.watches = new ObjectPool(50);
		this.handle = NativeLDM.FSInit(this.handle, 1);
	}
	
	protected void finalize() {
		NativeLDM.FSInit(this.handle, 2);
	}

	public synchronized void addWatch(FileAccess channelData, byte action, short filter) {
		WatchRecord watch = channelData.getWatch();
		String fileName = channelData.target.getPath();
		if (!watch.isWatched()) {
			watch.setDescriptor(watches.add(channelData));
			watch.setMask(action);
			watch.setFilter(filter);
			try {
				watch.setWatchId(NativeLDM.FSAddWatch(handle, fileName, watch.getMask(), watch.getFilter(), watch.getDescriptor(), -1));
			}
			catch (Throwable ex) {
				// Releases the pool slot and tells the caller, without counting.
				watches.remove(watch.getDescriptor());
				watch.reset();
				throw ex;
			}
			// The count is still zero before the increment, so the watcher is dispatched only for
			// the first watch.
			if (!hasWatches()) {
				registerSelf();
			}
			watchCount++;
		}
		else {
			NativeLDM.FSAddWatch(handle, fileName, watch.getMask(), watch.getFilter(), watch.getDescriptor(), watch.getWatchId());
		}
	}

	public synchronized void removeWatch(FileAccess channelData) {
		WatchRecord watch = channelData.getWatch();
		if (!watch.isWatched()) {
			return;
		}
		int watchd = watch.getDescriptor();
		long watchId = watch.getWatchId();
		watches.remove(watchd);
		watch.reset();
		// Only a watch holding a native id is counted down; the last argument reports that none
		// remain.
		if (watchId != (long)-1) {
			watchCount--;
			NativeLDM.FSRemoveWatch(this.handle, watchd, watchId, watchCount == 0);
		}
	}

	public void execute(int state, Object object) {
		int n, i;
		FileAccess channelData;
		ByteWriter S;
		int L = 256;
		// Receives up to 256 changed descriptors per native read.
		int[] L1 = new int[L];
		
		while (true) {
			
			n = NativeLDM.FSReadChanges(this.handle, L1);
			
			// -2 ends the loop; any other value is the number of descriptors filled in L1.
			if (n == - 2) {
				break;
			}

			for (i = 0; i < n; i++) {
				// A descriptor whose watch was already removed yields null and is skipped.
				channelData = (FileAccess)watches.getOrDefault(L1[i], null);
				if (channelData != null) {
					S = channelData.getWatch().getRequest();
					S.writeInt(channelData.bufferSize);
					S.writeZeros(9);
					channelData.options.sendResponse(S, DeviceRedirector.STATUS_SUCCESS);
				}
			}
		}
		
	}
	
}
