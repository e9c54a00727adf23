package hob.rdpsound;

import a.collections.LinkedSequence;
import app.audio.AudioPlayer2;

import java.net.DatagramPacket;

/**
 * Collects one audio chunk's packets, sorted by packet sequence, and writes them to its player in
 * whole frames. Sequence 256 marks the final or only packet.
 */
class SoundChunk
{
	protected int seqNum, expectedLength;
	protected boolean ordered, finished;
	private LinkedSequence packets;
	private int pendingBytes;
	private boolean complete;
	private int nextIndex;
	private AudioPlayer2 player;
	private int writeOffset;
	private int lastSeq = -1;
	private byte[] carry = null;
	private int carryLen = 0;

	private long createdAt = System.currentTimeMillis();

	protected SoundChunk(int seq, boolean ordered)
	{
		seqNum = seq;
		this.ordered = ordered;
		packets = new LinkedSequence();
		pendingBytes = 0;
		expectedLength = -1;
		complete = false;
		nextIndex = 0;
		finished = false;
		writeOffset = 0;
	}

	protected boolean isComplete()
	{
		if (complete)
			return true; // once complete, stays complete
		if (expectedLength == -1)
			return false; // expected length not yet known
		// Complete only when the stored bytes equal expectedLength exactly.
		complete = expectedLength == pendingBytes;
		return complete;
	}

	/**
	 * Estimate the Age of this packet in milli secs based on local time only
	 */
	protected int getAgeMs()
	{
		return (int) (System.currentTimeMillis() - createdAt);
	}

	/**
	 * True if finished (last packet written). The sequence-number 256 is used for this
	 */
	protected boolean isFinished()
	{
		return lastSeq == 256;
	}

	protected void setPlayer(int expectedLength, AudioPlayer2 player)
	{
		this.expectedLength = expectedLength;
		this.player = player;
	}

	protected void addPacket(int seq, DatagramPacket dp, int offset, int len)
	{
		// Scans from the end because packets usually arrive in order. A duplicate seq is not
		// stored.
		int i = packets.size();
		PacketEntry pe;
		while (i-- >= 1)
		{
			pe = (PacketEntry) packets.get(i);
			if (pe.seq < seq)
				break;
			if (pe.seq == seq)
				return; // discard packet
		}
		packets.insert(i + 1, new PacketEntry(seq, dp, offset, len));
		pendingBytes += len; // more data, stored but not yet decoded
	}

	protected AudioPlayer2 getPlayer()
	{
		return player;
	}

	protected void flushTo(RdpSound owner)
	{
		PacketEntry pe;
		while (packets.size() > 0)
		{
			pe = (PacketEntry) packets.removeFirst();
			owner.releasePacket(pe.packet);
		}
	}

	protected int writeSoundData(byte[] writeBuf, int debugLevel)
	{
		int i, total = 0;
		PacketEntry pe;
		// Every length written is a multiple of this frame size, except bytes held in carry.
		int frameSize = player.getFormat().getBlockAlign();

		/* fast-track, if we have received all data anyway ! */
		if (complete)
		{
			// A larger local array may replace writeBuf; the caller's buffer does not grow.
			if (writeBuf.length < pendingBytes)
				writeBuf = new byte[pendingBytes];

			for (i = 0; i < packets.size(); i++)
			{
				pe = (PacketEntry) packets.get(i);
				System.arraycopy(pe.data, pe.offset, writeBuf, total, pe.length);
				total += pe.length;
			}
			i = player.decodeInto(writeBuf, 0, total);
			if (debugLevel > 1 && i != total)
				System.out.println("RDPSound: writeSoundData incomplete " + i + "/" + total);

			// This makes isFinished true.
			lastSeq = 256;
			return total;
		}

		// not complete, we'll have to work for our data
		int needed = carryLen;
		for (i = nextIndex; i < packets.size(); i++)
			needed += ((PacketEntry) packets.get(i)).length;
		if (writeBuf.length < needed)
			writeBuf = new byte[needed];

		int expect = writeOffset;
		for (i = nextIndex; i < packets.size(); i++)
		{
			pe = (PacketEntry) packets.get(i);
			if (pe.seq <= lastSeq)
				continue; // duplicate?

			// calculate starting point for packet
			int start;
			// Example: seq 3 with 1000-byte packets starts at 3*1000-8 = 2992. The final packet is
			// placed so it ends at expectedLength.
			if (pe.seq == 0)
				start = 0;
			else if (pe.seq < 256)
				start = pe.seq * pe.length - 8; // deduct first header
			else
				start = expectedLength - pe.length; // final packet

			// align the starting point to the next frame boundary
			int diff = start % frameSize;
			if (diff == 0)
				expect = start;
			else
				expect = start + (frameSize - diff);
			diff = expect - start;

			/* Check if the packet-alignment leaves an overlap from the
			 * last packet which has been written only partially.
			 * The missing part of that frame has been saved in 'carry'
			 */
			if (expect - writeOffset > frameSize)
			{
				carryLen = 0;
				writeOffset = expect;
			}
			else if (carryLen > 0)
			{
				// The packet is too short to finish the carried frame. It is appended to carry, or
				// the carry is dropped if it would overflow.
				if (diff > pe.length)
				{
					if (carryLen + pe.length > carry.length)
					{
						carryLen = 0;
						lastSeq = pe.seq;
						continue;
					}
					System.arraycopy(pe.data, pe.offset, carry, carryLen, pe.length);
					carryLen += pe.length;
					lastSeq = pe.seq;
					continue;
				}
				System.arraycopy(carry, 0, writeBuf, total, carryLen);
				total += carryLen;
				System.arraycopy(pe.data, pe.offset, writeBuf, total, diff);
				total += diff;

				nextIndex = i;
				pendingBytes -= carry.length;
				carryLen = 0;
			}

			// carry empty, use packet's bytes for whatever fits ...
			int rest = pe.length - diff;
			// Only whole frames are copied. Example: rest 10 and frameSize 4 give len 8.
			int len = rest - (rest % frameSize);

			writeOffset = expect;
			if (len > 0)
			{
				System.arraycopy(pe.data, pe.offset + diff, writeBuf, total, len);
				total += len;
				pendingBytes -= len;
				nextIndex = i;
				expect += len;
				writeOffset += len;
			}

			// ... and save ending bytes for next.
			diff = pe.length - (expect - start);
			if (diff > 0)
			{
				if (carry == null)
					carry = new byte[frameSize];
				System.arraycopy(pe.data, pe.offset + pe.length - diff, carry, carryLen, diff);
				carryLen += diff;
			}

			lastSeq = pe.seq;
		}

		// Nothing is decoded when no new bytes were assembled.
		if (total > 0)
		{
			i = player.decodeInto(writeBuf, 0, total);
			if (debugLevel > 1 && i != total)
				System.out.println("RDPSound: writeSoundData incomplete " + i + "/" + total);
		}

		return total;
	}

}
