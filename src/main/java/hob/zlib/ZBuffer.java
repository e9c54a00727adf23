/*
 * Linked chain node holding a byte array with position markers.
 */
package hob.zlib;

/**
 * @exclude 
 */
public class ZBuffer {
	public ZBuffer next;
	public byte[] data;
	public int start;
	public int limit;
	public int pos;
	public int size;
	public boolean pending;
}
