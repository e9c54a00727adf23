/*
 * Singly linked run holding a start position and a length that starts at 0.
 */
package hob.hltc.compress;

class Run {
	int start;
	int length;
	Run next;

	Run(int start) {
		this.next = null;
		this.start = start;
	}
}
