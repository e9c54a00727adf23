package hob.rdpsound;

import a.collections.LinkedSequence;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Receives UDP datagrams into packets from the owner's free list until stopped is set.
 */
class ReceiverThread extends Thread
{
	boolean stopped;
	private final RdpSound owner;

	protected ReceiverThread(RdpSound owner)
	{
		super("JWT - RDPSound UDP receiver");
		this.owner = owner;
		stopped = false;
	}

	public void run()
	{
		DatagramPacket dp = null;
		LinkedSequence vs = owner.usedPackets;
		int retryCount = 0;

		while (!stopped)
		{
			try
			{
				dp = owner.obtainPacket();
				owner.recvSocket.receive(dp);

				/* This is the first step of UDP handling; Synchronize packets will be handled
				 * here. All other data will be appended to usedPackets and handled by the
				 * playback thread
				 */
				if (dp.getData()[0] == 6)
				{
					owner.handleSynchronize(dp, true);
					owner.releasePacket(dp);
				}
				else
				{
					synchronized (vs)
					{
						vs.addLast(dp);
					}
					owner.wakePlayback();
				}
			}
			catch (SocketException e)
			{
				// Closing the socket during shutdown raises SocketException; stopped tells that
				// apart from a real failure.
				if (stopped)
					break;
				// At most five socket re-creations; the sixth socket error ends the thread.
				if (retryCount > 4) /* limit the number of socket re-creations */
					break;
				else
					retryCount++;
				if (owner.debugLevel > 1)
				{
					System.out.println("RDPSound: Receiver.run() - " + e);
				}
				try
				{
					// recreate DatagramSocket if necessary.
					owner.recvSocket.close();
					owner.recvSocket = new DatagramSocket(owner.localPort);
				}
				catch (SocketException se)
				{
					if (owner.debugLevel > 1)
					{
						System.out.println("RDPSound: Receiver.run() - Recreate socket failed / " + se);
					}
					// localPort 0 is the same value openSockets reports when UDP is unusable.
					owner.localPort = 0;
					owner.recvSocket = null;
					break;
				}
			}
			catch (IOException e)
			{
				if (stopped)
					break;
				if (owner.debugLevel > 1)
				{
					System.out.println("RDPSound: Receiver.run() - " + e);
				}
			}
		}
		if (owner.debugLevel > 1)
			System.out.println("RDPSound: Receiver.run() exited!");
	}
}
