/*
 * Holds seven buckets of spare regions, indexed by region type, and creates pools on demand that
 * draw from those buckets. Pools are cached in a table and looked up by a header and a target
 * slot. Regions given back are pushed onto the bucket for their type, either one at a time or as a
 * chain split into runs of equal type.
 */
package app.view.render;

final class PoolSet {

	private RegionBucket[] buckets;
	private RegionPool[]   pools;

	PoolSet () {
		// One bucket for each type value 0 to 6, so any region pushed here must have a type in
		// that range.
		buckets = new RegionBucket[7];

      		for (int i = 0; i<7; i++) {
        		buckets [i] = new RegionBucket(i);
        	}

    		// 6 slots per header multiplied by 7 headers gives 42 entries.
    		pools = new RegionPool[6*7];
	}

    	RegionPool getPool (int header, int target) {
    		// For example, header 2 and target 3 give index 15. Target must be below 6, or the
    		// index would land in the next header's row.
    		final int index = header * 6 + target;

		RegionPool retval = pools [index];
        	if (retval != null) {
	            return retval;
        	}

		// All pools for one header share that header's bucket, so they hand out the same spare
		// regions.
		RegionBucket leaf = buckets [header];
		retval = new RegionPool(leaf);
        	pools [index] = retval;

		return retval;
	}

    	RegionPool getDefaultPool (int key) {
    		// Uses the first row of the table, so getDefaultPool(k) and getPool(0, k) share the
    		// same slot and return the same pool.
    		int index = 0 + key;

		RegionPool defaultPool = pools [index];
		if (defaultPool != null) {
			return defaultPool;
		}

		if (buckets[0] == null) {
			buckets [0] = new RegionBucket (0);
		}

		defaultPool = new RegionPool (buckets[0]);
		pools[index] = defaultPool;
		
		return defaultPool;
	}

    	private void recycleRegion(Region obj) {
        	// The region's type picks the bucket, so the type must index buckets.
        	int header = obj.type;
		buckets [header].push (obj);
	}

	void releaseTo (Region target, RegionList invoc) {
    		// Unlinking first clears next; push only sets next when the bucket already has a head,
    		// so without this a region could keep a stale link.
    		invoc.removeRegion (target);
        	recycleRegion (target);
	}

	Region takeBucket (int size) {
		// The argument is used as a bucket index, that is, a region type.
		return buckets[size].pop();
	}

	// Returns the chain starting at pre to the buckets, one run of equal type at a time.
	void releaseChain(Region pre, Region post) {
		// Walks forward along next from pre. For example, types 1, 1, 2 push a run of two regions
		// to bucket 1 and then one region to bucket 2. pre must not be null.
		Region cur = pre;
		int header = cur.type;

		// First and last region of the current run
		Region runStart = cur;
		Region runEnd  = null;
	
		int size = 0;
		int level;

		do {
			level = cur.type;
			if (level != header) {
				// Cutting both ends detaches the finished run from its neighbours before it is
				// pushed.
				runStart.prev = null;
				runEnd.next = null;

				buckets[header].pushChainAt(runStart, runEnd, size);

				runStart = cur;
				header   = level;
				size     = 0;
			}

			size++;
			runEnd = cur;
			cur    = cur.next;
		} while (cur != null);

		// The last run is pushed after the loop, because the loop only pushes a run when the type
		// changes.
		runStart.prev = null;
		runEnd.next   = null;
		buckets [header].pushChain (runStart, runEnd);
	}
}
