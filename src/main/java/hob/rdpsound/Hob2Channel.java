package hob.rdpsound;

import app.io.ByteReader;
import app.io.ChunkBuffer;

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
		// The sink is created at most once, and TWAIN is checked only while there is none. Later
		// connections restart the same sink.
		if (sink == null && settings.isYesOption("TWAIN"))
			sink = c_twain.create(settings, redirection, redirection);
		if (sink != null)
			sink.start();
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
		return submit(0, data, offset, length, total, (flags & 1) != 0, (flags & 2) != 0, true);
	}

	protected int processBuffer(ChunkBuffer message, boolean direct)
	{
		KeyEventSink s = sink;
		// Messages that arrive while there is no sink are dropped.
		if (s != null)
			s.handleEvent(new ByteReader(message));
		return 0;
	}
}
