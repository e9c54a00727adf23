package app.view.render;

// Regions taken from a bucket, tracked on a list until released.
public final class RegionPool {

	private final RegionBucket     bucket;
	private final RegionList list;

	public RegionPool (RegionBucket bucket) {
		this.bucket = bucket;

		list = new RegionList();
	}

	/**
	 * Returns null when the bucket is empty; callers must then create a region themselves.
	 */
	public Region take () {
		Region obj;

		obj = bucket.pop();

		if (obj == null) {
			return null;
		}
		return obj;
	}

	// Returns all listed regions to the bucket.
	void release () {
		list.releaseAllTo (bucket);
	}

	public void recycle (Region r) {
		list.addRegion (r);
	}

	// Moves the listed regions into mp2, right after mp.
	int moveTo (Region mp, RegionList mp2) {
		RegionList own = list;

		mp2.appendFrom (mp, own);
		return 0;
	}

	boolean isNotEmpty () {
		return !list.isEmpty();
	}
}
