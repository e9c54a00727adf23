/*
 * Forms a closed, doubly linked chain of edges, each ending at a position that the owning
 * BlockCodec's block size splits into a row (pos / size) and a column (pos % size). collapse
 * merges links, find searches the chain, and equals and toString walk once around it from a
 * starting link.
 */
package hob.hltc.compress;

/** A link in a closed chain. */

class Link {

	Link prev;
	Link next;
	int pos;
	/* true when the edge ending here runs along a row, so that sweeping it moves it vertically */
	boolean vertical;
	boolean forward;
	private final BlockCodec owner;

	/* When 'a' is given, the new link is inserted after it. */

	Link(BlockCodec owner, int pos, boolean vertical, Link a) {
		this.owner = owner;
		this.pos = pos;
		this.vertical = vertical;
		if (a != null) {
			setNext(a.next);
			a.setNext(this);
			// A pos larger than that of the preceding link means forward.
			forward = pos > a.pos;
		}
	}

	Link(BlockCodec owner, boolean forward, boolean vertical, Link a) {
		this.owner = owner;
		this.forward = forward;
		this.vertical = vertical;
		if (a != null) {
			setNext(a.next);
			a.setNext(this);
		}
	}

	boolean matches(Link other) {
		return pos == other.pos && vertical == other.vertical
				&& forward == other.forward;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Link))
			return false;
		Link other = (Link) obj;
		Link l1 = this;
		Link l2 = other;
		for (;;) {
			if (!l1.matches(l2))
				return false;
			l1 = l1.next;
			l2 = l2.next;
			// Both chains advance together and are equal only if they return to their starts on
			// the same step, so chains of different length differ.
			if (l1 == this)
				return l2 == other;
			if (l2 == other)
				return false;
		}
	}

	String describe() {
		int pi = pos / owner.getBlockSize();
		int pj = pos % owner.getBlockSize();

		// A column of 0 reached moving forward is shown as the end of the previous row: with block
		// size 8, pos 16 gives (8,1), not (0,2).
		if (pj == 0 && (vertical ? forward : prev.forward)) {
			pi--;
			pj = owner.getBlockSize();
		}

		return (vertical ? (forward ? "right" : "left")
				: (forward ? "down" : "up"))
				+ " to (" + pj + "," + pi + ")";
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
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

	boolean isReady() {
		return vertical ^ forward ^ next.forward;
	}

	boolean collapse() {
		// When this link repeats the previous position, the previous link takes the next link's
		// pos, and both this link and the next leave the chain; positions 5, 5, 9 become one link
		// at 9.
		if (pos == prev.pos) {
			prev.pos = next.pos;
			prev.setNext(next.next);
			prev.forward = prev.pos > prev.prev.pos;
			return true;
		}
		return false;
	}

	void setNext(Link a) {
		if (a != null) {
			next = a;
			a.prev = this;
		}
	}

	Link find(int pos, boolean vertical, boolean forward) {
		Link link = this;
		do {
			// The match uses the previous link's pos, not this link's own.
			if (link.prev.pos == pos && link.vertical == vertical
					&& link.forward == forward)
				return link;
			link = link.next;
		} while (link != this);
		return null;
	}
}
