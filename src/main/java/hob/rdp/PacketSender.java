/*
 * Sends queued channel packets on a background thread that enqueue starts on demand. Channels form
 * a FIFO linked through linkedChannel under this object's lock. The loop takes a channel, checks
 * its credit against pendingBytes, and sends that channel's head packet outside the lock. close
 * blocks until the loop exits.
 */
package hob.rdp;

import java.io.IOException;

final class PacketSender
implements Runnable {
	
	private RdpConnection owner;
	private boolean closed,  running;
	private Channel head,  tail;
	private volatile boolean waiting;
	private int pendingBytes;

	PacketSender(RdpConnection owner) {
		this.owner = owner;
	}

	/**
	 * Links ch at the tail and returns true only when the queue was empty before, which tells
	 * enqueue that a wake-up may be needed.
	 */
	private boolean appendToQueue(Channel ch) {
		if (head == null) {
			head = ch;
			tail = ch;
			return true;
		} else {
			tail.linkedChannel = ch;
			tail = ch;
			return false;
		}
	}

	synchronized void enqueue(Channel ch, int packetSize) {
		if (closed)
			throw new IllegalStateException("not connected");
		if (!running) {
			Thread thread = new Thread(this,
					"RDP sender (" + owner.getSettings().hostname + ")");
			running = true;
			thread.start();
		}
		// Notifies only when the queue goes from empty to non-empty while the loop is parked in
		// wait.
		if (appendToQueue(ch) && waiting)
			notify();
		pendingBytes += packetSize;
	}

	synchronized boolean isQueueEmpty() {
		return head == null;
	}

	private void sendLoop() {
		McsWriter p = new McsWriter(1630);
		byte[] buf = p.getBuffer();
		try {
			while (true) {
				Channel ch;
				synchronized (this) {
					while (true) {
						if (closed)
							return;
						ch = head;
						if (ch != null) {
							head = ch.linkedChannel;
							if (head == null) {
								tail = null;
							}
							ch.linkedChannel = null;
							// A negative result puts the channel back at the tail and tries the
							// next one; otherwise the returned value replaces pendingBytes.
							int newbytes = ch.computeCredit(pendingBytes);
							if (newbytes < 0) {
								appendToQueue(ch);
							} else {
								pendingBytes = newbytes;
								break;
							}
						} else {
							long ts = System.currentTimeMillis();
							waiting = true;
							try {
								wait(5000);
							} finally {
								waiting = false;
							}
							if (closed)
								return;
							// stop the thread after about five idle seconds; enqueue starts a new one
							if (head == null) {
								if (System.currentTimeMillis() - ts > 4950) {
									running = false;
									return;
								}
							}
						}
					}
				}
				Packet dp = ch.getQueueHead();
				try {
					if (ch.isKeepAlive()) {
						owner.sendChannelData((NamedChannel) ch, dp, p);
					} else {
						owner.sendSecurityData(ch, dp, p);
					}
					p.reset(buf, 0, 0);
					ch.completePacket(dp);
				} catch (IOException e) {
					ch.clearQueue();
					return;
				}
			}
		} catch (InterruptedException e) {
			System.err.println("c_rdp.c_sender::run() err: " + e);
		} finally {
			// On any exit, empties the remaining queue and wakes close, which waits for running to
			// turn false.
			synchronized (this) {
				running = false;
				Channel next;
				for (Channel ch = head; ch != null; ch = next) {
					next = ch.linkedChannel;
					ch.linkedChannel = null;
					ch.clearQueue();
				}
				head = null;
				tail = null;
				notify();
			}
		}
	}

	public void run() {
		sendLoop();
	}

	public synchronized void close()
			throws InterruptedException {
		closed = true;
		notify();
		while (running)
			wait();
	}
}
