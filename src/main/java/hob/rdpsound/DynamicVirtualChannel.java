/*
 * Inbound data enters through handleData: a PDU that arrives in one chunk goes straight to
 * processPdu, while chunked PDUs are handed to submit, and processBuffer flattens a collected
 * ChunkBuffer into one array for processPdu. processPdu splits the header byte into a command
 * (high nibble), a length-size code (bits 2–3) and an id-size code (bits 0–1), then dispatches.
 * Open channels live in a map from Integer id to channel, and every access to it is synchronized
 * on the map. Outbound messages go through sendData, or the reply paths, into send and then
 * writeWithTag.
 */
package hob.rdpsound;

import app.io.ByteReader;
import app.io.ChunkBuffer;

import java.util.Hashtable;

/**
 * The static channel "drdynvc" that carries the dynamic virtual channels: answers the server's
 * capability request, opens the channels registered by name when the server asks for them, and
 * passes their messages on (Data First / Data PDUs, each at most 1600 bytes).
 */
class DynamicVirtualChannel extends PooledWriter
{
	/**
	 * These command codes occupy the high nibble of each PDU's header byte.
	 */
	private static final int CMD_CREATE = 1;
	private static final int CMD_DATA_FIRST = 2;
	private static final int CMD_DATA = 3;
	private static final int CMD_CLOSE = 4;
	private static final int CMD_CAPABILITY = 5;
	/** Largest PDU the static channel carries in one chunk. */
	private static final int MAX_PDU = 1600;

	/**
	 * A level above 1 logs channel creation, and a level above 2 logs unknown commands.
	 */
	private final int logLevel;
	private final Hashtable factories = new Hashtable();
	/**
	 * Reads and writes are wrapped in synchronized blocks on this map, so the snapshot and clear
	 * in onOpen happen as one step.
	 */
	private final Hashtable channels = new Hashtable();

	static DynamicVirtualChannel create(RdpSettings2 settings)
	{
		return new DynamicVirtualChannel(settings.getTraceLevel());
	}

	DynamicVirtualChannel(int logLevel)
	{
		super("drdynvc", 1207959552, 0);
		this.logLevel = logLevel;
	}

	/** Lets the factory create the channels the server opens under this name. */
	void register(String name, VirtualChannelFactory factory)
	{
		factories.put(name, factory);
	}

	/** The static channel is gone: every dynamic channel is closed. */
	protected void onOpen()
	{
		VirtualChannel[] open;
		synchronized (channels)
		{
			open = new VirtualChannel[channels.size()];
			channels.values().toArray(open);
			channels.clear();
		}
		// Release and close run outside the lock, so channel callbacks never execute while the map
		// is held.
		for (int i = 0; i < open.length; i++)
		{
			open[i].release();
			open[i].close(false);
		}
	}

	/** Collects the chunks of one channel PDU (flag 1 first, 2 last) and handles it. */
	public int handleData(byte[] data, int offset, int length, int total, int flags)
	{
		// When both flags are set, the chunk is a whole PDU (flags 3) and skips the buffering in
		// submit.
		if ((flags & 3) == 3)
		{
			processPdu(data, offset, length);
			return 0;
		}
		return submit(0, data, offset, length, total, (flags & 1) != 0, (flags & 2) != 0, true);
	}

	protected int processBuffer(ChunkBuffer chunks, boolean direct)
	{
		ByteReader reader = new ByteReader(chunks);
		byte[] pdu = new byte[reader.available()];
		reader.readBytes(pdu, 0, pdu.length);
		processPdu(pdu, 0, pdu.length);
		return 0;
	}

	private static int fieldSize(int code)
	{
		// Code 0 gives 1 byte, code 1 gives 2 bytes, and codes 2 and 3 both give 4 bytes.
		return code == 0 ? 1 : code == 1 ? 2 : 4;
	}

	private static int readField(byte[] data, int pos, int size)
	{
		// Fields are little-endian: the bytes 0x34 0x12 with size 2 read as 0x1234.
		int value = 0;
		for (int i = 0; i < size; i++)
			value |= (data[pos + i] & 0xff) << (8 * i);
		return value;
	}

	private static int writeField(byte[] data, int pos, int size, int value)
	{
		for (int i = 0; i < size; i++)
			data[pos + i] = (byte) (value >> (8 * i));
		return pos + size;
	}

	/** Size code (0, 1, 2) of the smallest field holding the value. */
	private static int sizeCode(int value)
	{
		// For example, 0xff gives 0, 0x100 gives 1 and 0x10000 gives 2; negative ids or lengths
		// have high bits set and so give 2.
		return (value & 0xffffff00) == 0 ? 0 : (value & 0xffff0000) == 0 ? 1 : 2;
	}

	void processPdu(byte[] data, int offset, int length)
	{
		if (length < 1)
			return;
		int end = offset + length;
		int header = data[offset] & 0xff;
		int cmd = header >> 4;
		int sp = (header >> 2) & 3;
		int idSize = fieldSize(header & 3);
		int pos = offset + 1;
		if (cmd == CMD_CAPABILITY)
		{
			// A capability PDU needs the header, one pad byte and the 2-byte version at offset+2.
			if (length < 4)
				return;
			int version = readField(data, offset + 2, 2);
			// versions above 2 allow compressed data, which is not supported here
			byte[] reply = { (byte) 0x50, 0, (byte) Math.min(version, 2), 0 };
			send(reply, reply.length);
			return;
		}
		// A PDU too short for its id is dropped without any reply.
		if (pos + idSize > end)
			return;
		int id = readField(data, pos, idSize);
		pos += idSize;
		switch (cmd)
		{
			case CMD_CREATE:
				openChannel(id, header & 3, readName(data, pos, end));
				break;
			case CMD_DATA_FIRST:
			{
				int lenSize = fieldSize(sp);
				if (pos + lenSize > end)
					return;
				int total = readField(data, pos, lenSize);
				pos += lenSize;
				VirtualChannel vc = lookup(id);
				if (vc == null)
					return;
				// A message that fits entirely in this PDU is delivered at once, e.g. a total of
				// 100 with 100 bytes present, and no buffer is created.
				if (total <= end - pos)
				{
					vc.onData(data, pos, end - pos);
					return;
				}
				// Otherwise a buffer of the announced total is started, replacing any unfinished
				// one, and later Data PDUs fill it.
				vc.pending = new byte[total];
				vc.pendingLength = 0;
				append(vc, data, pos, end - pos);
				break;
			}
			case CMD_DATA:
			{
				VirtualChannel vc = lookup(id);
				if (vc == null)
					return;
				// With no buffer pending, a Data PDU is taken as a complete message.
				if (vc.pending == null)
					vc.onData(data, pos, end - pos);
				else
					append(vc, data, pos, end - pos);
				break;
			}
			case CMD_CLOSE:
			{
				VirtualChannel vc = lookup(id);
				if (vc != null)
					closeChannel(vc, true);
				break;
			}
			default:
				if (logLevel > 2)
					System.out.println("DRDYNVC: unknown command " + cmd);
		}
	}

	private static String readName(byte[] data, int pos, int end)
	{
		int stop = pos;
		while (stop < end && data[stop] != 0)
			stop++;
		return new String(data, pos, stop - pos, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private void append(VirtualChannel vc, byte[] data, int pos, int len)
	{
		// Bytes beyond the announced total are dropped. The pending field is cleared before
		// delivery, so the next Data PDU starts a new message.
		len = Math.min(len, vc.pending.length - vc.pendingLength);
		System.arraycopy(data, pos, vc.pending, vc.pendingLength, len);
		vc.pendingLength += len;
		if (vc.pendingLength == vc.pending.length)
		{
			byte[] message = vc.pending;
			vc.pending = null;
			vc.onData(message, 0, message.length);
		}
	}

	private VirtualChannel lookup(int id)
	{
		synchronized (channels)
		{
			return (VirtualChannel) channels.get(Integer.valueOf(id));
		}
	}

	private void openChannel(int id, int idCode, String name)
	{
		VirtualChannelFactory factory = (VirtualChannelFactory) factories.get(name);
		// The factory may put a status into opt[0] when it returns null; -1 remains if there is no
		// factory or it sets nothing.
		int[] opt = { -1 };
		VirtualChannel vc = factory == null ? null : factory.createChannel(name, opt);
		int status = vc != null ? 0 : opt[0];
		if (logLevel > 1)
			System.out.println("DRDYNVC: create " + name + " id=" + id + " status=" + status);
		// The buffer is sized for a 4-byte id, but only pos bytes are sent: with idCode 0 that is
		// 1+1+4 = 6.
		byte[] reply = new byte[1 + 4 + 4];
		reply[0] = (byte) ((CMD_CREATE << 4) | idCode);
		int pos = writeField(reply, 1, fieldSize(idCode), id);
		pos = writeField(reply, pos, 4, status);
		if (vc != null)
		{
			// The channel is registered before the reply is sent, so data the server sends after
			// the reply can be found by lookup.
			vc.attach(this, id);
			synchronized (channels)
			{
				channels.put(Integer.valueOf(id), vc);
			}
		}
		send(reply, pos);
		if (vc != null)
			vc.onOpen();
	}

	/** Removes the channel, tells the server while connected and closes the channel. */
	void closeChannel(VirtualChannel vc, boolean closedByUser)
	{
		int id = vc.getId();
		synchronized (channels)
		{
			// This identity check makes a second close, or a close for an id now held by another
			// channel, do nothing.
			if (channels.get(Integer.valueOf(id)) != vc)
				return;
			channels.remove(Integer.valueOf(id));
		}
		vc.release();
		if (isConnected())
		{
			// The id size for the close PDU comes from the id's value, not from the size code used
			// in the create request.
			int idCode = sizeCode(id);
			byte[] pdu = new byte[5];
			pdu[0] = (byte) ((CMD_CLOSE << 4) | idCode);
			send(pdu, writeField(pdu, 1, fieldSize(idCode), id));
		}
		vc.close(closedByUser);
	}

	/** Sends one message of a channel, split into a Data First and Data PDUs when it is long. */
	void sendData(int id, byte[] data, int offset, int length)
	{
		int idCode = sizeCode(id);
		int idSize = fieldSize(idCode);
		int first = 1 + idSize;
		// Short messages go as one Data PDU; with id 3, first is 2, so up to 1598 bytes fit.
		if (first + length <= MAX_PDU)
		{
			byte[] pdu = new byte[first + length];
			pdu[0] = (byte) ((CMD_DATA << 4) | idCode);
			writeField(pdu, 1, idSize, id);
			System.arraycopy(data, offset, pdu, first, length);
			send(pdu, pdu.length);
			return;
		}
		int lenCode = sizeCode(length);
		int head = first + fieldSize(lenCode);
		int end = offset + length;
		int pos = offset;
		while (pos < end)
		{
			// Only the first PDU carries the total length. For id 3 and 3000 bytes, lenCode is 1
			// and head is 4, so the first PDU holds 1596 bytes and the second holds the remaining
			// 1404.
			int h = pos == offset ? head : first;
			int n = Math.min(MAX_PDU - h, end - pos);
			byte[] pdu = new byte[h + n];
			pdu[0] = (byte) (pos == offset ? (CMD_DATA_FIRST << 4) | (lenCode << 2) | idCode : (CMD_DATA << 4) | idCode);
			int p = writeField(pdu, 1, idSize, id);
			if (pos == offset)
				writeField(pdu, p, fieldSize(lenCode), length);
			System.arraycopy(data, pos, pdu, h, n);
			send(pdu, pdu.length);
			pos += n;
		}
	}

	private void send(byte[] pdu, int length)
	{
		writeWithTag(pdu, 0, length, 0, null);
	}
}
