/*
 * Records one received packet piece: its sequence number, the packet and its byte array, plus
 * where the payload starts and how long it is.
 */
package hob.rdpsound;

import java.net.DatagramPacket;

class PacketEntry
{
	protected int seq;
	protected DatagramPacket packet;
	protected byte[] data;
	protected int offset, length;

	protected PacketEntry(int seq, DatagramPacket p, int offset, int len)
	{
		this.seq = seq;
		packet = p;
		data = p.getData();
		this.offset = offset;
		length = len;
	}
}
