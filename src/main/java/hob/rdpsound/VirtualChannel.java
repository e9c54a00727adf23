package hob.rdpsound;

/**
 * One dynamic virtual channel the server opened through the {@link DynamicVirtualChannel}
 * manager. Subclasses handle the channel's messages; each message arrives whole in
 * {@link #onData}.
 */
abstract class VirtualChannel
{
	private DynamicVirtualChannel manager;
	/**
	 * Stays -1 until attach assigns the server's id.
	 */
	private int id = -1;

	/** Message parts of a message announced with a Data First PDU. */
	byte[] pending;
	int pendingLength;

	final void attach(DynamicVirtualChannel manager, int id)
	{
		this.manager = manager;
		this.id = id;
	}

	final void release()
	{
		manager = null;
		// The id is kept, so getId still returns it after release; isAttached turns false.
		pending = null;
	}

	/** The channel id the server assigned, -1 before the channel is open. */
	public final int getId()
	{
		return id;
	}

	public final boolean isAttached()
	{
		return manager != null;
	}

	/** Closes the channel from the client's side; the server is told and close(false) runs. */
	public void detach()
	{
		// Local copy, so a release between the check and the call cannot leave a null manager.
		DynamicVirtualChannel m = manager;
		if (m != null)
			m.closeChannel(this, false);
	}

	/**
	 * Sends one message on this channel.
	 *
	 * @param flags what the message holds (2 an announcement, 4 coded data); the manager does
	 *            not need it, messages are sent as they are.
	 * @throws IllegalStateException if the channel is closed
	 */
	protected final void sendToManager(byte[] data, int offset, int length, int flags)
	{
		DynamicVirtualChannel m = manager;
		if (m == null)
			throw new IllegalStateException("channel closed");
		// flags is not passed on; only id and the bytes reach the manager.
		m.sendData(id, data, offset, length);
	}

	/** The channel has been opened. */
	protected abstract void onOpen();

	/** A whole message has arrived. */
	protected abstract void onData(byte[] data, int offset, int length);

	/** The channel has been closed, by the server ({@code true}) or else. */
	protected abstract void close(boolean closedByUser);
}
