package hob.rdpsound;

import a.collections.LinkedSequence;
import app.audio.AudioManager;
import app.audio.AudioPlayer2;
import app.crypto.Rc4;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.PlatformInfo;
import crypto.sec.ProtocolBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Client-side channel for Microsoft Terminal Services audio redirection.
 */
class RdpSound
{
	/**
	 * Size of each new receive buffer. The field is static, so it is shared by all instances.
	 */
	private static int bufferSize = 3000;

	//standard debug variables
	int debugLevel;
	private boolean closed;

	/* rdpsnd PDU handling */
	RdpSoundChannel virtualChannel;
	DatagramSocket recvSocket, sendSocket;
	int localPort = -1;
	private ReceiverThread receiver;

	/* Used to recycle exhausted datagram-packets */
	private LinkedSequence freePackets;

	/* UDP packet handling */
	LinkedSequence usedPackets;
	long timeOffset; // difference between local time and the server's 16-bit time value
	private InetAddress remoteAddress;
	private int remotePort = -1;

	/* Playback of already formatted audio-chunks */
	private PlaybackThread playback;

	/* Audio chunks in creation (to be played back soon) */
	LinkedSequence chunks;
	/**
	 * Compared against sequence values in toSequence to detect the 8-bit wrap; resetPlayers sets
	 * it back to 0.
	 */
	int queuedBytes;
	private int wrapOffset; // overflow correction for seq.numbers

	/* AudioPlayer handling */
	private AudioPlayer2[] players;
	private boolean formatKnown;
	// we only support one mixer/volume, not separate for each player
	private int volumeLeft = 0xffff;
	/**
	 * Both stay at 0xffff until the first created player reports its own volume.
	 */
	private int volumeRight = 0xffff;

	/* Encryption */
	private final byte[] seedBuffer, keyBuffer, decryptBuffer;
	private final ProtocolBuffer cipher;
	private int rdpVersion;

	/* debugging */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss,SSS");

	/**
	 * Class constructor
	 * 
	 * @param vc
	 *            RDPSound virtual channel object
	 * @param debugLevel
	 *            debug level to use
	 */
	public RdpSound(RdpSoundChannel vc, int debugLevel)
	{
		virtualChannel = vc;
		this.debugLevel = debugLevel;

		usedPackets = new LinkedSequence();
		freePackets = new LinkedSequence();
		chunks = new LinkedSequence();

		// The playback thread starts here, before any socket exists. As a daemon it never keeps
		// the VM alive.
		playback = new PlaybackThread(this);
		playback.setDaemon(true);
		queuedBytes = 0;
		wrapOffset = 0;
		playback.start();

		cipher = IoUtil.createDigest(2);
		seedBuffer = new byte[36];
		keyBuffer = new byte[20];
		decryptBuffer = new byte[258];
	}

	/**
	 * Open UDP-sockets; Return the UDP-Port used or 0 to indicate channel-operation (socket could
	 * not be created)
	 */
	protected int openSockets()
	{
		// After the first call the same port is returned, including 0 after a failure.
		if (localPort >= 0)
			return localPort;

		try
		{
			recvSocket = new DatagramSocket();
			IoUtil.getInstance().configureDatagramSocket(recvSocket, 131072);
			sendSocket = new DatagramSocket();

			receiver = new ReceiverThread(this);
			receiver.setDaemon(true);
			receiver.setPriority(Thread.NORM_PRIORITY + 2);
			receiver.start();

			localPort = recvSocket.getLocalPort();
		}
		catch (IOException e)
		{
			if (debugLevel > 1)
				System.out.println("RDPSound: Creating DatagramSocket failed! Using sound over virtual channel.");
			localPort = 0;
		}

		return localPort;
	}

	/**
	 * Open one of (possibly) multiple audio-players.
	 */
	protected AudioPlayer2 openPlayer(int formatNo, int numberOfFormats)
	{
		// Each call allocates a fresh table of numberOfFormats entries, which bounds every later
		// formatNo.
		players = new AudioPlayer2[numberOfFormats];

		try
		{
			// verify checks the codec now. Any failure, including an out-of-range formatNo, yields
			// null.
			return getPlayer(formatNo, true);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Supply the session seed; it is combined with a per-packet byte to derive the key used to
	 * decrypt and verify the audio data
	 * 
	 * @param data
	 *            security packet's array
	 * @param offset
	 *            offset at which the session key starts
	 * @param len
	 *            part of the session key used
	 */
	protected void setSeed(byte[] data, int offset, int len)
	{
		// At most 32 bytes, since index 32 takes the per-packet byte. A shorter seed leaves the
		// older bytes after it in place.
		if (len > 32)
			len = 32;
		System.arraycopy(data, offset, seedBuffer, 0, len);
	}

	/**
	 * Obtain a DatagramPacket. If one of the packets in the free-list is available it will be used
	 * again, else a new packet will be created; a fully used packet should be returned using
	 * releasePacket!
	 * 
	 * @return new or previously used packet object (reset for reuse)
	 */
	protected DatagramPacket obtainPacket()
	{
		// Both the receiver and the playback side take and return packets, so freePackets is
		// locked.
		synchronized (freePackets)
		{
			if (freePackets.size() > 0)
				return (DatagramPacket) freePackets.removeFirst();
		}
		return new DatagramPacket(new byte[bufferSize], bufferSize);
	}

	/**
	 * Releases a DatagramPacket to the free-list
	 * 
	 * @param dp
	 *            the finished packet object
	 */
	protected void releasePacket(DatagramPacket dp)
	{
		// receive() shrinks the length to the datagram size. Restoring it lets the next receive
		// use the whole buffer.
		dp.setLength(bufferSize);
		synchronized (freePackets)
		{
			freePackets.addLast(dp);
		}
	}

	/**
	 * Reset the playback queue.
	 */
	protected void reset()
	{
		if (debugLevel > 2)
		{
			System.out.println("RDPSound: reset() at " + timeFormat.format(new Date()) + " - Used=" + usedPackets.size()
					+ " Chunks=" + chunks.size() + " Send=" + playback.queue.size());
		}
		playback.resetQueue();
	}

	/**
	 * Check if the packet's source is OK. The first sender seen is remembered; later packets must
	 * come from the same port.
	 */
	private boolean isValidSender(DatagramPacket pkt)
	{
		// Packets without an address always pass. After the first sender is stored, only its port
		// is compared.
		if (pkt.getAddress() != null)
		{
			if (remoteAddress != null)
				return (pkt.getPort() == remotePort);
			else
			{
				remoteAddress = pkt.getAddress();
				remotePort = pkt.getPort();
			}
		}
		return true;
	}

	/**
	 * Reset audio playback; this is implemented by closing all opened audio-players, but once
	 * instance (the current one). That one is reset(), but kept running.
	 */
	AudioPlayer2 resetPlayers(AudioPlayer2 apAkt)
	{
		AudioPlayer2 ap;

		if (debugLevel > 2)
		{
			System.out.println("RDPSound: resetPlayers() - Free packets=" + freePackets.size() + " apAkt=" + apAkt);
		}

		// remove old players
		try
		{
			for (int i = 0; i < players.length; i++)
			{
				ap = players[i];
				if (ap == null)
					continue;

				// synchronize on the player so it is not closed while another thread uses it
				synchronized (ap)
				{
					try
					{
						if (ap == apAkt)
						{ // current, continue playback
							if (debugLevel > 2)
							{
								System.out.println("RDPSound: resetPlayers() - Reset current player, Format="
										+ apAkt.getFormat());
							}
							ap.reset();
						}
						else
						{ // close playback channel
							if (debugLevel > 2)
							{
								System.out.println("RDPSound: resetPlayers() - Close old player, Format="
										+ players[i].getFormat());
							}
							// Paused and removed from the table before its codec is closed.
							ap.pause();
							players[i] = null;
							ap.closeCodec();
						}
					}
					catch (Exception e)
					{
						if (debugLevel > 1)
						{
							System.out.println("RDPSound: resetPlayers() - " + e);
						}
						if (ap == apAkt)
							apAkt = null;
						if (players[i] != null)
							ap.closeCodec();
					}
				}
			}
		}
		catch (Exception e)
		{
			if (debugLevel > 1)
			{
				System.out.println("RDPSound: resetPlayers() - " + e);
			}
		}

		queuedBytes = 0;
		wrapOffset = 0;
		return apAkt;
	}

	/**
	 * Notify playback-thread that data has arrived
	 */
	protected void wakePlayback()
	{
		// playback is null once RDPSound has been shut down
		if (playback == null)
			return;

		synchronized (playback.lock)
		{
			if (playback.waiting)
				playback.lock.notify();
		}
	}

	/**
	 * Handle Synchronize PDUs, send back a Synchronize PDU on the same interface this PDU has been
	 * received. Also update the time-offset between the local system and the value in the server
	 * PDU.
	 * 
	 * @param pkt
	 *            pdu
	 * @param onUDP
	 *            should the reply be sent back on UDP
	 */
	protected void handleSynchronize(DatagramPacket pkt, boolean onUDP)
	{
		// Needs 8 bytes: the 4-byte header rewritten below and the 16-bit server time at offset 4.
		if (pkt.getLength() < 8)
			return;

		if (onUDP)
		{
			if (!isValidSender(pkt))
			{
				if (debugLevel > 2)
				{
					System.out.println("RDPSound: HandleSynchronize() - Packet from wrong sender!");
				}
				return;
			}
		}

		if (debugLevel > 2)
		{
			System.out.println("RDPSound: HandleSynchronize() at " + timeFormat.format(new Date()));
		}

		byte[] data = pkt.getData();

		/* rewrite header and return on given connection */
		data[0] = (byte) 6;
		data[1] = 0;
		data[2] = (byte) 0x04;
		data[3] = 0;

		// Example: local 1000000 ms and server time 500 give timeOffset 999500.
		timeOffset = System.currentTimeMillis() - ByteReader.readUint16LE(data, 4, pkt.getLength());

		pkt.setLength(8);
		try
		{
			if (onUDP)
			{
				sendSocket.send(pkt);
				// Later playback replies go to the address of the last UDP Synchronize.
				playback.target.setAddress(pkt.getAddress());
				playback.target.setPort(pkt.getPort());
			}
			else
				virtualChannel.sendReply(data, 0, pkt.getLength());
		}
		catch (Exception e)
		{
			if (debugLevel > 1)
			{
				System.out.println("RDPSound: HandleSynchronize() - " + e);
			}
		}
	}

	/**
	 * Audio data received on a UDP packet; packets shorter than 8 bytes are ignored.
	 * 
	 * @param pkt
	 *            the packet
	 */
	void handleUdpData(DatagramPacket pkt)
	{
		SoundChunk asc;
		int command, transport, length = pkt.getLength();

		if (length < 8)
			return;

		if (!isValidSender(pkt))
		{
			if (debugLevel > 2)
			{
				System.out.println("RDPSound: HandleUDPData() - Packet from wrong sender!");
			}
			releasePacket(pkt);
			return;
		}

		byte[] data = pkt.getData();

		command = data[0];
		switch (command)
		{
			case 2:
			case 9: // wave data, command 9 is encrypted
				AudioPlayer2 ap;

				if (length < 12)
					return;

				// DECRYPT IF NECESSARY [before offset got incremented]
				transport = data[8];
				byte[] seed = seedBuffer;
				// The transport byte completes the seed, so each chunk gets its own key.
				seed[32] = data[8];
				ProtocolBuffer context = cipher;
				byte[] salt = keyBuffer;
				// Audio starts after a 12-byte header, plus the 8-byte signature from RDP 5 on.
				int offset = 12;
				/* RDP 5 and later carry an 8 byte signature */
				if (rdpVersion >= 5)
				{
					offset += 8;
					if (offset > length)
						return;
				}
				// Decrypts in place before the signature check, which hashes the decrypted bytes.
				if (command == 9) // Decrypt
				{
					context.reset();
					context.append(seed, 0, seed.length);
					context.appendPrefix(salt, 0);
					Rc4.setupKey(decryptBuffer, salt, 0, 20);
					Rc4.process(data, offset, length - offset, data, offset, decryptBuffer);
				}

				// COMPUTE/CHECK SIGNATURE IF NECESSARY
				if (rdpVersion >= 5)
				{
					context.reset();
					context.append(seed, 0, seed.length);
					context.append(data, offset, length - offset);
					context.appendPrefix(salt, 0);

					// now verify that the signature is correct
					if (CoreUtils.mismatchIndex(data, 12, salt, 0, 8) != -1)
					{
						if (debugLevel > 1)
						{
							System.out.println("RDPSound: HandleUDPData() - Invalid signature");
						}
						return;
					}
				}

				int formatNo = ByteReader.readUint16LE(data, 6, length);
				try
				{
					ap = getPlayer(formatNo, false);
				}
				catch (Exception e)
				{
					if (debugLevel > 1)
					{
						System.out.println("RDPSound: HandleUDPData() - " + e);
					}
					return;
				}

				// The whole chunk is in one packet, so it uses seq 256, and expectedLength equals
				// its payload, so it completes at once.
				asc = getChunk(toSequence((byte) transport), true);
				asc.addPacket(256, pkt, offset, length - offset);
				asc.setPlayer(length - offset, ap);
				break;
			case 10:

				// Fragment 0 has an 11-byte header, later fragments 3. Byte 1 is the chunk
				// sequence, byte 2 the fragment index.
				transport = (data[2] == 0 ? 11 : 3);
				if (length < transport)
				{
					releasePacket(pkt);
					return;
				}
				if (length > bufferSize)
					bufferSize = length;
				asc = getChunk(toSequence(data[1]), true);
				asc
						.addPacket(data[2] & 0xff, pkt, transport,
								length - transport);
				break;
			case 11:
				// The length at offset 1 includes 8 non-audio bytes. Example: 1008 gives
				// expectedLength 1000.
				if (length < 11 || ByteReader.readUint16LE(data, 1, length) < 8)
				{
					releasePacket(pkt);
					return;
				}
				try
				{
					ap = getPlayer(ByteReader.readUint16LE(data, 5, length), false);
				}
				catch (Exception e)
				{
					if (debugLevel > 1)
					{
						System.out.println("RDPSound: HandleUDPData() - " + e);
					}
					return;
				}

				asc = getChunk(toSequence(data[7]), true);
				asc.addPacket(256, pkt, 11, length - 11);
				asc.setPlayer(ByteReader.readUint16LE(data, 1, length) - 8, ap);
				break;
			default:
				releasePacket(pkt);
				if (debugLevel > 1)
				{
					System.out.println("RDPSound: HandleUDPData() - Unknown Command=" + (command & 0xff) + " Len="
							+ length);
				}
				return;
		}
	}

	/**
	 * Convert the 1-byte sequence number in the PDU into an (modulo 256 wrapped) sequence.
	 */
	protected int toSequence(byte seq)
	{
		// Example: wrapOffset 0, queuedBytes 300, byte 10. Since 10+128 < 300, wrapOffset becomes
		// 256 and the result is 266.
		int ret = wrapOffset + (seq & 0xff);
		if (ret + 128 < queuedBytes)
		{
			wrapOffset += 256;
			ret = wrapOffset + (seq & 0xff);
		}
		return ret;
	}

	/**
	 * Return the player for a format, creating it if necessary; an index outside of the previously
	 * declared available-formats throws an exception.
	 * 
	 * @param formatNo
	 *            the format number which has been requested
	 * @param verify
	 *            verifying supported format if previously not known
	 */
	protected AudioPlayer2 getPlayer(int formatNo, boolean verify) throws Exception
	{
		// players must have been allocated by openPlayer. The first created player's volume is
		// adopted; later players get the stored volume.
		synchronized (players)
		{
			/* formatNo out of valid range [0...players.length-1] throws exception */
			if (players[formatNo] == null)
			{
				AudioPlayer2 thisPlayer = AudioManager.getInstance().createPlayer(
						virtualChannel.getFormat(formatNo));
				players[formatNo] = thisPlayer;
			
				if (verify)
					thisPlayer.verifyCodec();
				
				if (formatKnown == true)
					thisPlayer.setVolume(volumeLeft, volumeRight);
				else
				{
					volumeLeft = thisPlayer.getVolume(0);
					volumeRight = thisPlayer.getVolume(1);
					formatKnown = true;
				}
			}
			return players[formatNo];
		}
	}

	/**
	 * Obtain active audio-players
	 */
	private AudioPlayer2[] activePlayers()
	{
		// Copied under the lock so volumes can be set on the copy without holding it.
		LinkedSequence v = new LinkedSequence();
		synchronized (players)
		{
			for (int i = 0; i < players.length; i++)
				if (players[i] != null)
					v.addLast(players[i]);
		}
		AudioPlayer2[] ret = new AudioPlayer2[v.size()];
		v.toArray(ret);
		return ret;
	}

	/**
	 * Query current volume
	 */
	protected int getVolumeLeft()
	{
		return volumeLeft;
	}

	/**
	 * Query current volume
	 */
	protected int getVolumeRight()
	{
		return volumeRight;
	}

	/**
	 * Set current volume on all active players
	 */
	protected void setVolume(int left, int right)
	{
		if (left != volumeLeft || right != volumeRight)
		{
			volumeLeft = left;
			volumeRight = right;
			AudioPlayer2[] p = activePlayers();
			for (int i = 0; i < p.length; i++)
				p[i].setVolume(left, right);
		}
	}

	protected void setRdpVersion(int version)
	{
		rdpVersion = version;
	}

	/**
	 * Obtain an Audio-Chunk, if none previously created create and register one.
	 * 
	 * @param seq
	 *            the chunk's sequence
	 * @param created
	 *            flag passed on to a newly created chunk
	 * @return corresponding chunk
	 */
	protected SoundChunk getChunk(int seq, boolean created)
	{
		LinkedSequence v = chunks;
		synchronized (v)
		{
			int i = v.size();
			SoundChunk asc = null;
			// The list is kept sorted by seqNum. Scanning from the end finds new, usually highest,
			// sequences fast.
			while (i-- >= 1)
			{
				asc = (SoundChunk) v.get(i);
				if (asc.seqNum < seq)
					break;
				if (asc.seqNum == seq)
					return asc;
			}

			asc = new SoundChunk(seq, created);
			v.insert(i + 1, asc);
			return asc;
		}
	}

	protected void shutdown() // get rid of all resources
	{
		// Only the first call releases anything.
		if (closed)
			return;

		closed = true;

		if (receiver != null)
			receiver.stopped = true;

		// Playback is halted before the sockets close.
		playback.halt();

		if (recvSocket != null)
		{
			// send an empty packet to the socket itself before closing it
			if (PlatformInfo.isHpux())
			{
				try
				{
					recvSocket.send(new DatagramPacket(new byte[0], 0, recvSocket.getLocalAddress(), recvSocket
							.getLocalPort()));
				}
				catch (Throwable t)
				{
					// Other errors from this send are ignored; ThreadDeath is rethrown.
					CoreUtils.rethrowIfThreadDeath(t);
				}
			}
			
			recvSocket.close();
			recvSocket = null;
		}

		if (sendSocket != null)
		{
			sendSocket.close();
			sendSocket = null;
		}

		receiver = null;
		// With playback null, later wakePlayback calls return at once.
		playback = null;

		if (players != null)
		{
			for (int i = 0; i < players.length; i++)
			{
				if (players[i] != null)
				{
					// close under the player's lock so no other thread is using it
					synchronized (players[i])
					{
						players[i].closeCodec();
					}
					players[i] = null;
				}
			}
		}
		players = null;
		freePackets = null;
		usedPackets = null;
		virtualChannel = null;
	}
}
