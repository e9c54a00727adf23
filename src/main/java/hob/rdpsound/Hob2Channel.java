package hob.rdpsound;

import app.io.ByteReader;

/**
 * The control channel "HOB2" that goes with the redirection channel "HOB1": it carries the
 * commands for the local devices bridged over the redirection channel (the TWAIN scanner when
 * TWAIN is on). Each message is handed whole to the device's event sink, which answers over the
 * redirection channel.
 */
class Hob2Channel extends PooledWriter
{
	private final RdpSettings2 settings;
	private final HobChannel redirection;
	private KeyEventSink sink;
	private byte[] chunkBuffer;
	private int chunkLength;

	static Hob2Channel create(RdpSettings2 settings, HobChannel redirection, RdpSession session)
	{
		return new Hob2Channel(settings, redirection);
	}

	Hob2Channel(RdpSettings2 settings, HobChannel redirection)
	{
		super("HOB2", 1207959552, 0);
		this.settings = settings;
		this.redirection = redirection;
	}

	/** The channel is up: the device sink is created once and started. */
	protected void obtainPacket()
	{
		if (sink == null && settings.isYesOption("TWAIN"))
			sink = c_twain.create(settings, redirection, redirection);
		if (sink != null)
			sink.start();
	}

	protected void onStatus(String status)
	{
		chunkBuffer = null;
		chunkLength = 0;
	}

	/** The channel is gone: the device sink stops. */
	protected void onOpen()
	{
		if (sink != null)
			sink.stop();
	}

	/** Collects the chunks of one message (flag 1 first, 2 last) and passes it to the sink. */
	public int handleData(byte[] data, int offset, int length, int total, int flags)
	{
		if ((flags & 1) != 0 || chunkBuffer == null)
		{
			chunkBuffer = new byte[Math.max(total, length)];
			chunkLength = 0;
		}
		if (chunkLength + length > chunkBuffer.length)
		{
			byte[] grown = new byte[(chunkLength + length) * 2];
			System.arraycopy(chunkBuffer, 0, grown, 0, chunkLength);
			chunkBuffer = grown;
		}
		System.arraycopy(data, offset, chunkBuffer, chunkLength, length);
		chunkLength += length;
		if ((flags & 2) != 0)
		{
			byte[] message = chunkBuffer;
			chunkBuffer = null;
			KeyEventSink s = sink;
			if (s != null)
				s.handleEvent(new ByteReader(message, 0, chunkLength));
		}
		return 0;
	}
}
