package hob.rdpsound;

import a.collections.LinkedSequence;

/**
 * FIFO of QueueItems that also keeps a running byte count. Waiters block on this object's monitor.
 */
class MessageQueue extends LinkedSequence
{
	/**
	 * Changed only by enqueue, dequeue and clear2. Items from pushMessage and pushObject have
	 * length 0.
	 */
	private long bytesQueued = 0;
	private volatile int notifyCount;

	public MessageQueue()
	{
		super();

	}

	protected synchronized void enqueue(final QueueItem item, final boolean notify)
	{
		addLast(item);
		bytesQueued += item.length;

		if (notify) {
			try {
				signalAll();
			}
			catch (final Exception e)
			{	System.out.println("push:notify 1 failed"); }
		}
	}

	protected synchronized QueueItem dequeue()
	{
		// Retrieve next item from the front of the queue
		// Return null if the queue is empty

		final QueueItem item = size()>0? (QueueItem)removeFirst(): null;
		if (item != null)
			bytesQueued -= item.length;
		return item;
	}

	protected synchronized void clear2()
	{
		clear();
		bytesQueued=0;
	}


	public long getBytesQueued()
	{
		return bytesQueued;
	}

	public synchronized void notifyQueue()
	{
		try {
			signalAll();
		}
		catch (final Exception e2)
		{ System.out.println("notifyQueue failed");}
	}

	/**
	 * Adds a new QueueItem to the back of the queue.
	 */
	public synchronized void pushMessage(final byte type, final int procId, final int deviceId)
	{

		final QueueItem item = new QueueItem(type);

		item.procId = procId;
		item.deviceId = deviceId;

		addLast(item);
	}

	public synchronized void pushObject(final byte type, final int procId, final int deviceId)
	{
		final QueueItem item = new QueueItem(type);

		item.procId = procId;
		item.deviceId = deviceId;

		// Added at the front, so it is dequeued ahead of queued data.
		addFirst(item);
	}
	
		/**
	 * Adds the specified <CODE>QueueItem</CODE> to the back of the queue.
	 *
	 * @param item the QueueItem to be added.
	 */
	public synchronized void push(final QueueItem item)
	{
		addLast(item);
	}


	/**
	 * The caller must hold this monitor. Returns true only if signal or signalAll ran during the
	 * wait; false means a timeout or a wakeup with no signal.
	 */
	public boolean awaitChange(final long timeout) throws InterruptedException {
		int readVersion = this.notifyCount;
		wait(timeout);
		return (this.notifyCount != readVersion);
	}

	/**
	 * The caller must hold this monitor, as enqueue and notifyQueue do.
	 */
	public void signal() {
		this.notifyCount++;
		notify();
	}

	public void signalAll() {
		this.notifyCount++;
		notifyAll();
	}
}
