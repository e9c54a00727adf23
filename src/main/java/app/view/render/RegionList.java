package app.view.render;

// Sentinel head of a circular doubly linked list of regions.
public final class RegionList extends Region {

	int size;

	/**
	 * The bounds -1..-1 make the sentinel a 1x1 region; type -1 never matches a real region type.
	 */
	public RegionList () {
		super (-1, -1, -1, -1);

		type = -1;
		next = this;
		prev = this;
	}

	private void reset () {
		next = this;
		prev = this;
		size = 0;
	}


	// next is the first entry, prev the last.

	public void releaseAll (PoolSet pools) {
		Region top, bottom;

		top = this.next;
		if (top == this) {
			return;
		}

		bottom = this.prev;
		top.prev = null;
		bottom.next = null;

		pools.releaseChain (top, bottom);
		this.reset();               
	}

	/**
	 * The list is cut into an open chain before being pushed, so the bucket never sees the
	 * sentinel.
	 */
	public void releaseAllTo (RegionBucket bucket) {
		Region first;
		Region last;
		
		first = next;

		if (first == this) {
			return;
		}

		last = prev;
		first.prev = null;
		last.next = null;
		bucket.pushChainAt (first, last, size);
		reset();
	}

	public Region removeFirst () {
		Region obj;
		obj = next;
		if (obj == this) {
			return null;
		}
		removeRegion (obj);
		return obj;
	}

	public void removeRegion (Region obj) {
		obj.unlink();
		size--;
	}

	public void addRegion (Region obj) {
		prev.insertAfter (obj);
		size++;
	}

	// Moves all entries of travl to right after trav.
	public void appendFrom (Region trav, RegionList travl) {
		Region mp, mp2;
		mp = travl.next;
		// Compares with travl, so an empty travl returns here.
		if (mp == travl) {
			return;
		}
		mp2 = travl.prev;
		mp.prev = null;
		mp2.next = null;
		trav.insertSplit (mp,  mp2);
		// Only this list's count changes.
		size += travl.size;
		travl.reset();                
	}

}
