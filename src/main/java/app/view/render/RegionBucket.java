package app.view.render;

// LIFO stack of spare regions, linked through next.
public final class RegionBucket {

	private Region head;
	
	private int level;

	public RegionBucket (int level) {
		this.level = level;
	}


	Region pop () {
		if (head != null) {
			Region obj = head;
			head = obj.next;
			obj.prev = null;
			obj.next = null;
			return obj;
		}
		return null;
	}

        /**
         * r.next is only set when the stack is non-empty, so r should arrive with next null.
         */
        public void push (Region r) {
		Region ex = head;
		if (ex != null) {
			r.next = ex;
		}
		head = r;
	}

	public void pushChain (Region mp, Region mp2) {
		pushChainAt (mp, mp2, 0);
	}

	// Pushes the chain mp..mp2; the count is not used.
        public void pushChainAt (Region mp, Region mp2, int level) {
		Region ex = head;
		if (ex != null) {
			mp2.next = ex;
		}
		head = mp;
	}
}
