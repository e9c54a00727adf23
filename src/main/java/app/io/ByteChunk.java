/*
 * Byte array with range counters, chained to further chunks through next.
 */
package app.io;

class ByteChunk {
		byte[] data;
		int start;
		int end;
		int length;
		int position;
		ByteChunk next;
}
