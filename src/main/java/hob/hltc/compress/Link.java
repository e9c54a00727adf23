package hob.hltc.compress;

/** A link in a closed chain. */

class Link {

	Link prev;
	Link next;
	int pos;
	boolean horizontal;
	boolean positive;
	private final BlockCodec owner;

	/* When 'a' is given, the new link is inserted after it. */

	Link(BlockCodec owner, int pos, boolean horizontal, Link a) {
		this.owner = owner;
		this.pos = pos;
		this.horizontal = horizontal;
		if (a != null) {
			linkNext(a.next);
			a.linkNext(this);
			positive = pos > a.pos;
		}
	}

	Link(BlockCodec owner, boolean positive, boolean horizontal, Link a) {
		this.owner = owner;
		this.positive = positive;
		this.horizontal = horizontal;
		if (a != null) {
			linkNext(a.next);
			a.linkNext(this);
		}
	}

	boolean matches(Link other) {
		return pos == other.pos && horizontal == other.horizontal
				&& positive == other.positive;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Link))
			return false;
		Link other = (Link) obj;
		Link l1 = this;
		Link l2 = other;
		// Two chains are equal only if they have the same length and every link matches, starting
		// from these two links.
		for (;;) {
			if (!l1.matches(l2))
				return false;
			l1 = l1.next;
			l2 = l2.next;
			if (l1 == this)
				return l2 == other;
			if (l2 == other)
				return false;
		}
	}

	String describe() {
		int pi = pos / owner.getWidth();
		int pj = pos % owner.getWidth();

		// A position on column 0 that was reached moving rightward, or moving down after a
		// rightward step, is shown as the right edge of the previous row.
		if (pj == 0 && (horizontal ? positive : prev.positive)) {
			pi--;
			pj = owner.getWidth();
		}

		return (horizontal ? (positive ? "right" : "left")
				: (positive ? "down" : "up"))
				+ " to (" + pj + "," + pi + ")";
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Output is capped at 50 links, so a broken chain that never closes cannot loop forever.
		int count = 50;
		Link l = this;
		do {
			sb.append(l.describe());
			sb.append('\n');
			l = l.next;
			if (--count == 0) {
				sb.append("[too many iterations; breaking]\n");
				break;
			}
		} while (l != this);
		return sb.toString();
	}

	boolean parity() {
		return horizontal ^ positive ^ next.positive;
	}

	boolean collapse() {
		// A link that returns to its predecessor's position is removed together with the next one,
		// and the direction of the merged link is recomputed.
		if (pos == prev.pos) {
			prev.pos = next.pos;
			prev.linkNext(next.next);
			prev.positive = prev.pos > prev.prev.pos;
			return true;
		}
		return false;
	}

	void linkNext(Link a) {
		if (a != null) {
			next = a;
			a.prev = this;
		}
	}

	Link find(int pos, boolean horizontal, boolean positive) {
		Link link = this;
		do {
			// This compares the predecessor's position, meaning the point where this link starts.
			if (link.prev.pos == pos && link.horizontal == horizontal
					&& link.positive == positive)
				return link;
			link = link.next;
		} while (link != this);
		return null;
	}
}
