package hob.rdpsound;

import a.collections.LinkedSequence;
import app.audio.AudioPlayer2;

import java.net.DatagramPacket;

/**
 * Plays the sound chunks of an {@link RdpSound} in sequence order: handles the UDP packets the
 * receiver has queued, writes each chunk to its player once it is complete (an ordered chunk also
 * while it arrives) and confirms every chunk to the server with a Wave Confirm PDU once its player
 * has played it.
 */
class PlaybackThread extends Thread
{
	/** An incomplete chunk older than this is played with what has arrived, then dropped. */
	private static final int DROP_MS = 2000;
	/** Ordered (UDP) chunks are streamed to the player once they are this old. */
	private static final int STREAM_MS = 200;
	private static final int IDLE_WAIT_MS = 100;

	/** Notified when packets or chunks arrive; {@link #waiting} tells whether anyone waits. */
	final Object lock = new Object();
	/**
	 * True only while this thread sits in lock.wait below.
	 */
	boolean waiting;
	/** The {@link PlayInfo} of each chunk written whose confirmation is not sent yet, in order. */
	final LinkedSequence queue = new LinkedSequence();
	/** Sends the confirmations over UDP once the server's address is known. */
	final DatagramPacket target = new DatagramPacket(new byte[8], 8);

	private final RdpSound owner;
	private final RdpSoundChannel channel;
	private final LinkedSequence packets;
	private final LinkedSequence chunks;
	/**
	 * Volatile because other threads set these flags and the loop reads them without the lock.
	 */
	private volatile boolean halted;
	private volatile boolean resetPending;
	private AudioPlayer2 current;
	/**
	 * Reused for every chunk; only this thread touches it.
	 */
	private final byte[] writeBuffer = new byte[16384];

	protected PlaybackThread(RdpSound owner)
	{
		super("JWT - RDPSound playback");
		this.owner = owner;
		this.channel = owner.virtualChannel;
		this.packets = owner.usedPackets;
		this.chunks = owner.chunks;
	}

	/** Drops all chunks not played yet and resets the players; done on the playback thread. */
	void resetQueue()
	{
		synchronized (lock)
		{
			resetPending = true;
			lock.notify();
		}
	}

	void halt()
	{
		halted = true;
		synchronized (lock)
		{
			lock.notify();
		}
	}

	public void run()
	{
		try
		{
			while (!halted)
			{
				if (resetPending)
					reset();
				boolean worked = receivePackets();
				worked |= playChunk();
				long playing = sendConfirmations();
				if (worked)
					continue;
				synchronized (lock)
				{
					// Checked again under the lock, so a halt or reset signalled since the top of
					// the loop is not slept through.
					if (halted || resetPending)
						continue;
					waiting = true;
					try
					{
						// Sleeps until the next chunk should have played, or at most 100 ms;
						// playing 40 waits 40 ms, playing 0 waits 100.
						lock.wait(playing > 0 && playing < IDLE_WAIT_MS ? playing : IDLE_WAIT_MS);
					}
					finally
					{
						waiting = false;
					}
				}
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (RuntimeException e)
		{
			// the sound objects are released while the thread ends
			if (!halted)
				throw e;
		}
		if (owner.debugLevel > 1)
			System.out.println("RDPSound: Playback.run() exited!");
	}

	private void reset()
	{
		// Cleared first, so a reset asked for while this one runs is done on the next pass.
		resetPending = false;
		synchronized (chunks)
		{
			while (chunks.size() > 0)
				((SoundChunk) chunks.removeFirst()).flushTo(owner);
		}
		synchronized (queue)
		{
			queue.clear();
		}
		current = owner.resetPlayers(current);
	}

	private boolean receivePackets()
	{
		boolean any = false;
		for (;;)
		{
			DatagramPacket pkt;
			synchronized (packets)
			{
				// The lock is held only to take a packet; handling it happens outside the lock.
				if (packets.size() == 0)
					return any;
				pkt = (DatagramPacket) packets.removeFirst();
			}
			owner.handleUdpData(pkt);
			any = true;
		}
	}

	/** Writes the first chunk as far as it can be played; true if that made progress. */
	private boolean playChunk()
	{
		SoundChunk chunk;
		synchronized (chunks)
		{
			if (chunks.size() == 0)
				return false;
			chunk = (SoundChunk) chunks.getFirst();
		}
		AudioPlayer2 player = chunk.getPlayer();
		int age = chunk.getAgeMs();
		boolean complete = chunk.isComplete();
		// Plays when there is a player and the chunk is complete, or it is ordered and at least
		// 200 ms old, or it is at least 2000 ms old. A younger chunk without a player waits.
		if (player != null && (complete || (chunk.ordered && age >= STREAM_MS) || age >= DROP_MS))
		{
			int written;
			synchronized (player)
			{
				written = chunk.writeSoundData(writeBuffer, owner.debugLevel);
			}
			current = player;
			// A partly written chunk stays first. It counts as progress only if bytes were
			// written.
			if (!complete && !chunk.isFinished() && age < DROP_MS)
				return written > 0;
		}
		else if (age < DROP_MS)
			return false;

		synchronized (chunks)
		{
			chunks.remove(chunk);
		}
		chunk.flushTo(owner);
		chunk.finished = true;
		owner.queuedBytes = chunk.seqNum;
		// the chunk has played once its player has played up to the bytes written so far; a chunk
		// without a player is confirmed at once
		synchronized (queue)
		{
			queue.addLast(player != null ? new PlayInfo(player.getBytesPlayed(), false, chunk.seqNum, player)
				: new PlayInfo(0, true, chunk.seqNum, null));
		}
		return true;
	}

	/**
	 * Sends a Wave Confirm PDU, stamped with the time it is sent, for every chunk that has played,
	 * in order; returns the milliseconds until the next chunk will have played, 0 if none waits.
	 */
	private long sendConfirmations()
	{
		for (;;)
		{
			PlayInfo info;
			synchronized (queue)
			{
				if (queue.size() == 0)
					return 0;
				info = (PlayInfo) queue.getFirst();
				if (!info.ready)
				{
					AudioPlayer2 player = info.getPlayer();
					// Bytes still ahead converted to ms: 17640 bytes at 176400 bytes/s gives 100.
					long left = (info.getTime() - player.getBaseOffset()) * 1000 / player.getPcmFormat().getAvgBytesPerSec();
					// a player closed since plays no more: what it had counts as played
					if (left > 0 && player.isReady())
						return left;
					info.ready = true;
				}
				// Removed only once ready, so chunks are confirmed in the order they were queued.
				queue.removeFirst();
			}
			int time = (int) (System.currentTimeMillis() - owner.timeOffset);
			// The low 8 bits of the sequence number, so seq 257 gives block 1.
			int block = info.getSeq() & 0xff;
			// msgType 5, pad, body size 4 as little-endian, the 16-bit little-endian timestamp,
			// the block number and a pad byte.
			byte[] pdu = { 5, 0, 4, 0, (byte) time, (byte) (time >> 8), (byte) block, 0 };
			try
			{
				if (owner.sendSocket != null && target.getAddress() != null)
				{
					target.setData(pdu, 0, pdu.length);
					owner.sendSocket.send(target);
				}
				else
					channel.sendReply(pdu, 0, pdu.length);
			}
			catch (Exception e)
			{
				if (owner.debugLevel > 1)
					System.out.println("RDPSound: Playback.sendConfirmations() - " + e);
			}
		}
	}
}
