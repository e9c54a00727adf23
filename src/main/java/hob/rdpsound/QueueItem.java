/*
 * Holds one queued message: a type, its creation time, optional data with its length, and the
 * process and device ids it belongs to.
 */
package hob.rdpsound;

class QueueItem
{
	protected byte type;
	protected long timestamp;
	protected byte[] data;
	protected int length;
	protected int procId;
	protected int deviceId;
        protected int reserved; 
  


	public QueueItem(final byte type)
	{
		this.type = type;
		timestamp = System.currentTimeMillis();
	}

	public QueueItem(final byte type, final int size)
	{
		this.type = type;
		data = new byte[size];
		length = size;

		// Record the time
		timestamp = System.currentTimeMillis();

	}
}
