/*
 * Holds one channel's native watch state: descriptor, native id, mask, filter and the pending
 * reply writer. A descriptor of -1 means not watched; reset restores the constructor's values, so
 * isWatched turns false after a watch is removed.
 */
package hob.rdpsound;

import app.tools.ByteWriter;

/**
 * Native change watch registered for a file or folder
 */
class WatchRecord {
	
	long watchId;
	int descriptor;
	int mask;
	int filter;
	/**
	 * Reply writer completed by ChangeWatcher.execute when a change arrives.
	 */
	ByteWriter request;
	
	public long getWatchId() {
		return watchId;
	}
	
	public void setWatchId(long watchId) {
		this.watchId = watchId;
	}
	
	public int getDescriptor() {
		return descriptor;
	}
	
	public void setDescriptor(int destriptor) {
		this.descriptor = destriptor;
	}
	
	public int getMask() {
		return mask;
	}
	
	public void setMask(int mask) {
		this.mask = mask;
	}
	
	public int getFilter() {
		return filter;
	}
	
	public void setFilter(int filter) {
		this.filter = filter;
	}
	
	public ByteWriter getRequest() {
		return request;
	}
	
	public void setRequest(ByteWriter request) {
		this.request = request;
	}

	boolean isWatched() {
		return descriptor != -1;
	}
	
	void reset() {
		setWatchId(-1);
		setDescriptor(-1);
		setMask(0);
		setFilter(0);
		setRequest(null);
	}
	
	public WatchRecord() {
		watchId = -1;
		descriptor = -1;
		mask = 0;
		filter = 0;
		request = null;
	}

}
