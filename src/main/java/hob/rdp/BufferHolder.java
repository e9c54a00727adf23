package hob.rdp;

/**
 * State of {@link LzCompressor}: the history buffer and the hash table of positions in it.
 */
final class BufferHolder {
	/** History buffer. */
	byte[] bytes;
	/** Hash table of positions in the history buffer, or null. */
	short[] shorts;
	/** Highest history position written so far. */
	int offset;
	/** Current write position in the history buffer. */
	int length;
	/** Size of the history buffer. */
	int capacity;
	/** Number of slots of the hash table. */
	int mark;
	/** Pending block flags; 0x80 asks for a flush after an uncompressed block. */
	int limit;
}
