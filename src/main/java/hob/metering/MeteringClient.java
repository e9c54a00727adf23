/*
 * A background thread that periodically reports the counts of active requests to a metering
 * server, and warns the user through a dialog when reports go unacknowledged. Callers register and
 * release requests with adjustRequest, which may interrupt the thread's timed wait so that a
 * report goes out early. Each loop builds one packet from the shared count table. It tries UDP up
 * to twice, then falls back to a framed TCP exchange, and after an acknowledgement it adopts the
 * interval the server returns. Warnings travel as a posted ItemEvent to the event dispatch thread,
 * and the metering thread blocks on a lock until itemStateChanged has shown the message.
 */
package hob.metering;

import app.tools.AppHelper;
import app.tools.MessageDialog;

import java.awt.Choice;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

//! Metering client
/*! Periodically sends the registered request counts to the metering server (UDP and/or TCP)
    and warns the user when no acknowledgement is received.
*/
public class MeteringClient extends Thread implements ItemListener
{
      /**
       * Checked only after the timed wait returns and at the top of each loop. Setting it does not
       * wake the thread, so pair it with wakeUp() to stop without waiting out the current
       * interval.
       */
      public boolean stopRequested;
      /**
       * Size of the UDP response buffer; also used as the chunk size when reading a TCP frame.
       */
      private final static   int    UDP_RECEIVE_BUFFER_SIZE    = 500;

      /**
       * Default of 15 minutes in milliseconds, used until an acknowledgement supplies the server's
       * interval.
       */
      private final static   int    DEFAULT_METERING_INTERVAL = 15 * 60 * 1000;
      /**
       * A 5-minute wait used whenever the time left until the next report is zero or negative.
       * This includes the first loop, because the last request time starts at 0.
       */
      private final static   int    DEFAULT_WAITFORSERVER_INTERVAL = 5 * 60 * 1000;
      /**
       * 20 seconds; applied both as the UDP receive timeout on udpSocket and as the TCP read
       * timeout.
       */
      private final static   int    DEFAULT_TCP_TIMEOUT = 20000;

      /**
       * Set once a TCP connection is established and reset at the start of each TCP attempt. When
       * true, the warning dialog appends detailMessage.
       */
      private boolean tcpConnected = false;
      /**
       * Long-lived socket on which UDP responses are received; its local port is placed into each
       * request.
       */
      private DatagramSocket udpSocket = null;
      private DataInputStream input;
      private DataOutputStream output;

      /**
       * Maps a request id to its number of current users. Entries whose count drops to zero or
       * below are removed, so the table holds only positive counts.
       */
      private Hashtable<Integer, Integer> requestCounts;

      private InetAddress       meterAddress;

      private int                  intervalMillis         = DEFAULT_METERING_INTERVAL;  //!< Metering interval in milliseconds
      private int                  port;
      /**
       * Sent in the TCP frame header and compared by hundreds against the server's version.
       */
      private static int           protocolVersion        = 1300;

      private MeteringConfig  config;                //!< metering relevant config parameters

      private String host, failureMessage, detailMessage = "";
      private String clientName;
      /**
       * True while a TCP connection is being opened, so that adjustRequest does not interrupt the
       * thread during the connect.
       */
      private boolean tcpInProgress;

      /**
       * Used only as the source of the ItemEvent that carries a warning to the event dispatch
       * thread.
       */
      private Choice choice;
      /**
       * Monitor shared by run and itemStateChanged; the metering thread waits on it until the
       * warning has been shown.
       */
      private Object lock = new Object();

	static public MeteringClient create(String host, int port, String clientName, Frame parentFrame, String failureMessage, int metering)
	{
		// The mode value is copied into a fresh config; run uses its bits to select UDP and TCP.
		MeteringConfig config = new MeteringConfig();
		config.meteringMode = metering;
		return new MeteringClient(host, port, clientName, parentFrame, failureMessage, config);
	}

	public MeteringClient(String host, int port, String clientName, Frame parentFrame, String failureMessage, MeteringConfig config)

      {
                ResourceBundle rsBundle = null;
                this.clientName = clientName;
         	this.host = host;
         	this.port =  port;
                this.failureMessage = failureMessage;
                this.config = config;
                
		// A missing bundle is only logged, and the built-in texts below are used instead.
		try {
			rsBundle = AppHelper.getBundle("hob.hlc.res.RcHlSet");
		} catch (MissingResourceException e) {
			e.printStackTrace();
		}
                
		if (rsBundle != null)
		{
			// An explicit failure message from the caller takes precedence over the bundle text.
			if (this.failureMessage == null || this.failureMessage.equals(""))
				this.failureMessage = rsBundle.getString("\u8050");

			detailMessage = rsBundle.getString("\u8051");
		}
		if (this.failureMessage == null || this.failureMessage.equals(""))
			this.failureMessage = "Metering failed.\n" + "For error details see the Java Console.";
		if (detailMessage.length() == 0)
			detailMessage = "Check whether 'Users statistics' is activated on EA Server.";

		// Mode 12 sets both the UDP bit 4 and the TCP bit 8.
		if (this.config == null)
		{
			this.config = new MeteringConfig();
			this.config.meteringMode = 12;
		}

                requestCounts = new Hashtable<Integer, Integer>(32);
		choice = new Choice();
		choice.addItemListener(this);
                // The thread is started last because run reads config, host, port and
                // requestCounts right away.
                start();
      }


//!   Modify the list of requests which are to be sent with the metering packet.
/*!     \param wakeUpOnAdd: true adds one to the request's count and wakes up the metering thread,
        false removes one.
*/
public void adjustRequest(int hsslRequest, boolean wakeUpOnAdd)
{
        if (requestCounts == null)
                return;
        Integer request = new Integer(hsslRequest);
        Integer count = (Integer)requestCounts.get(request);
        if (count == null)
                count = new Integer(0);
        // Example: a request added for the first time gets count 1. Releasing it once gives 0,
        // which removes the entry rather than storing zero or a negative count.
        count = new Integer(count.intValue() + (wakeUpOnAdd ? 1 : -1));

        if (count.intValue() > 0) 
        {
                requestCounts.put(request, count);
                // Interrupting ends the wait(timeRest) in run early, so a newly added request is
                // reported right away. The interrupt is skipped while a TCP connect is in
                // progress.
                if (wakeUpOnAdd && !tcpInProgress)
                    try {
                        interrupt();   // kick MeteringClient to wake him up because there is a reason to send metering
                    }
                    catch (Exception ex){
                            AppHelper.logError (1, ex, 1, "wakeUp");
                    }
        }
        else
        {
            // Es gibt diesen Request nicht mehr, lösche den Eintrag wieder aus der Tabelle
            requestCounts.remove(request);
        }
}


//!   interrupt the metering thread
public void wakeUp()
{
    // Wakes run from its timed wait; combined with stopRequested, this ends the loop promptly.
    try{
        interrupt();
    }
    catch (Exception ex){}
}


//!   The main loop of Metering client
/*! Sends all registered requests with one metering packet (UDP, TCP as fallback).
        Update intervalMillis (depending on server response).
*/
public synchronized void run()
  {
		String hostNameLcl = "";
                byte[] rspPkt, reqPkt;
		boolean metUdpOk        = true;
		boolean useTcpOnly      = false;          // set after a successful TCP exchange, UDP is skipped then


                // initialization of metering
                // mode bits: 4 = UDP, 8 = TCP; modes 1 and 2 enable both
                int metMode             = config.meteringMode;
                int tcpTimeout          = DEFAULT_TCP_TIMEOUT;

                // Mode 0 ends the thread before any socket is opened, so requests registered later
                // are never reported.
                if (metMode == 0)
                {
                  System.out.println("Metering is not activated.");
                  return;
                }
                // Modes 1 and 2 are promoted to both transports; for example, 1 becomes 1|4|8 =
                // 13.
                if (metMode == 1 || metMode == 2)
                  metMode = metMode | 4 | 8;

                // try UDP connection when enabled
                if ((metMode & 4) == 4)
                {
                        try {
                                // Creating the socket and a packet for the resolved host tests
                                // whether UDP is usable. The test packet is never sent, and the
                                // socket is kept for receiving responses.
                                udpSocket = new DatagramSocket();
                                udpSocket.setSoTimeout(tcpTimeout);
                                new DatagramPacket(new byte[UDP_RECEIVE_BUFFER_SIZE], UDP_RECEIVE_BUFFER_SIZE,
                                        InetAddress.getByName(host), this.port);
                        } 
                        catch ( Throwable exc )
                        {
				// If UDP fails and TCP is enabled, only bit 4 is cleared. With UDP alone, metUdpOk
				// false disables all sending, and every loop goes straight to the warning path.
				if ((metMode & 8) == 8)
                                {
					System.out.println("Test for DatagramPacket failed -> bit pattern changed to TCP only");
                                        metMode = metMode & (~4);
                                }
				else
					metUdpOk = false;
                        }
                }


                // local address and metering server address
                InetAddress iAddrLcl;
                try 
                {
                        iAddrLcl = InetAddress.getLocalHost();
                        System.out.println("InetAddress: " + iAddrLcl.toString());
                        hostNameLcl = iAddrLcl.getHostAddress();
                        System.out.println("Local IP address: " + hostNameLcl);
                } 
                catch (Exception e) 
                {
                        e.printStackTrace();
                        // Without a local address no packets are sent, since metUdpOk gates the
                        // whole send step.
                        metUdpOk = false;
                        System.out.println("Cannot detect local IP address");
                }
                try 
                {
                        meterAddress = InetAddress.getByName(host);
                } 
                catch (Exception e) 
                {
                        e.printStackTrace();
                        metUdpOk = false;
                }
                if (meterAddress == null) 
                {
                        System.out.println("Invalid metering address: " + host);
                }
                else
                {
                        System.out.println("Metering to: " + host + ":" + port + " as " + clientName);
                }
                  stopRequested = false;


		long metRequestTime = 0;
                boolean wasAckEverReceived = false;
                // Hauptschleife ***********************************************************************
                while(!stopRequested) 
                {
                        boolean wasAckReceivedAgain = false;
                        // Example: an acknowledgement at time T with interval 900 s gives timeRest
                        // = T + 900000 - now, about 900000 ms right after T. A zero metRequestTime
                        // makes the value negative, so 5 minutes are used.
                        long timeRest = (metRequestTime + this.intervalMillis - System.currentTimeMillis());
			timeRest = (timeRest > 0 ? timeRest : DEFAULT_WAITFORSERVER_INTERVAL);

                        try 
                        {
                            // run is synchronized, so wait releases this monitor. An interrupt
                            // from adjustRequest or wakeUp lands in the catch, and the loop goes
                            // on to send.
                            wait(timeRest);
                        } catch (Exception e) {}

                        if (stopRequested)
                            break;

                        // all collected and registered requests are sent together with a metering packet
                        if (metUdpOk) 
                        {
                            // An empty table yields null, and the loop waits again without sending
                            // or warning.
                            if((reqPkt = buildRequest(hostNameLcl, clientName)) == null)
				continue;   // nothing to meter

                            rspPkt = null;
                            if ((metMode & 4) == 4 && !useTcpOnly) 
                            {
                                  // UDP is tried twice before falling back to TCP. Once TCP has
                                  // succeeded, useTcpOnly skips UDP until an exchange fails.
                                  rspPkt = exchangeUdp(reqPkt);
                                  if (rspPkt == null)
                                        rspPkt = exchangeUdp(reqPkt);
                            }
                            if ((rspPkt == null) && ((metMode & 8) == 8) ) 
                            {
				  rspPkt = exchangeTcp(reqPkt, tcpTimeout);
				  if (rspPkt != null) 
                                  {
					useTcpOnly = true;
                                  }
                            }

                            int[] result = null;
                            try {
                                    // A decoding error also clears useTcpOnly, so UDP is tried
                                    // again on the next loop.
                                    result = HlcCodec.decodeResponse(rspPkt, null, false);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    useTcpOnly = false;
                            }
                            if (result != null) 
                            {
                                    // The server gives the interval in seconds; for example, 600
                                    // becomes 600000 ms and sets the next wait.
                                    this.intervalMillis = 1000 * result[HlcCodec.intervalIndex];
                                    wasAckReceivedAgain = true;
                                    wasAckEverReceived = true;
                                    metRequestTime = System.currentTimeMillis();
                                    System.out.println("Metering acknowledged; interval " + this.intervalMillis / 1000);
                            } 
                            else 
                            {
				// Zero forces the 5-minute retry wait on the next loop.
				metRequestTime  = 0;
                                System.out.println( "No contact with MeteringServer: " +
                                        meterAddress.getHostAddress() + ":" + port);
                                useTcpOnly = false;
                            }
			}		// if(metUdpOk)

			// if no acknowledgement, warn user unless the previous metering was ok.
                        if (!stopRequested && !wasAckReceivedAgain) 
                        {
				// The first missed acknowledgement after a success only clears the flag. A warning
				// appears on a second consecutive miss, or on any miss before the first success.
				if (wasAckEverReceived) 
                                {
                                        wasAckEverReceived = false;
				}
				else 
                                {
					// The event is posted while holding lock, so itemStateChanged cannot call
					// notifyAll before this thread is waiting. lock.wait releases the lock and
					// resumes only after the dialog call has returned, which also pauses metering
					// until then.
					synchronized ( lock ) 
                                        {
                                            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
						new ItemEvent(choice, ItemEvent.ITEM_FIRST, null, -1));
						try {
                                                    lock.wait();
						} catch (Exception ex) {}
                                        }
                                }
                        }
                  }
                  System.out.println( "Metering terminated (" + meterAddress.getHostAddress() + ":" + port 
                          + " as " + clientName + ")");
        } 



private Object closeQuietly(Object resource)
{
	// Returns null so that callers can write sock = closeQuietly(sock) and drop the reference in
	// one step.
	if ( resource != null )
	{
		try 
                {
			if ( resource instanceof DatagramSocket )
				((DatagramSocket)resource).close();
                        else 
                        {
	                        // For a TCP socket, the stream fields are closed and cleared before
	                        // the socket itself.
	                        if (output != null) 
                                {
                                    output.close();
                                    output = null;
	                        }
	                        if (input != null) 
                                {
                                    input.close();
                                    input = null;
	                        }
	                        ((Socket)resource).close();
				
			}
		} catch ( Exception e ) {e.printStackTrace();}
	}
	return null;
}

private byte[] buildRequest(String senderHostName, String senderHostCanonName)
{
        // Hashtable synchronizes on itself, so holding its monitor blocks put and remove from
        // adjustRequest. Both passes therefore see the same entries, and the array size matches
        // the entries written.
        synchronized (requestCounts)
        {
        // Count all requests reported with a count > 0
        int activeRequests = 0;
        for (Enumeration<Integer> e = requestCounts.keys(); e.hasMoreElements();) 
        {
                Integer request = (Integer)e.nextElement();
                Integer count = (Integer)requestCounts.get(request);
                if (count.intValue() > 0)
                        activeRequests++;
        }

        if (activeRequests <= 0) 
        {
		// nothing to meter
                return null;
        }

        // Four bytes per active request: the id's high and low byte, then the count's high and low
        // byte, so only the low 16 bits of each are sent. Example: id 0x0102 with count 3 gives 01
        // 02 00 03.
        byte metRequest[] = new byte[4 * activeRequests];
        int ixRequestCount = 0;
        for (Enumeration<Integer> e = requestCounts.keys(); e.hasMoreElements();) 
        {
                Integer request = (Integer)e.nextElement();
                Integer count = (Integer)requestCounts.get(request);
                if (count.intValue() > 0) 
                {
                        metRequest[ixRequestCount++] = (byte) ((request.intValue() >> 8) & 0xff);
                        metRequest[ixRequestCount++] = (byte) (request.intValue() & 0xff);
                        metRequest[ixRequestCount++] = (byte) ((count.intValue() >> 8) & 0xff);
                        metRequest[ixRequestCount++] = (byte) (count.intValue() & 0xff);
                }
        }
        // The request carries udpSocket's local port (or 0 without a socket), the current interval
        // in seconds and the host names.
        return HlcCodec.encodeRequest(5, udpSocket != null ? udpSocket.getLocalPort() : 0,
                senderHostName, senderHostCanonName, this.intervalMillis / 1000, metRequest);
        }

}


//!   exchange an UDP packet
/*
        Sends the metering request from a new socket and receives the response on udpSocket.
        return: Metering response message, null on failure
*/
private byte[] exchangeUdp(byte[] metRequest)
{
        System.out.println("Metering: start UDP...");
	Object sock = null;
	byte[] rspPkt = null;
        try
        {
        	// The request is sent from a throwaway socket, closed in finally, while the reply is
        	// awaited on udpSocket, whose port the request carries.
        	DatagramPacket udpPkt = new DatagramPacket(metRequest, 0, meterAddress, this.port);
        	udpPkt.setLength(udpPkt.getData().length);
        	sock = new DatagramSocket();
                ((DatagramSocket) sock).send(udpPkt);
        } catch (Throwable e) {
                e.printStackTrace();
                System.out.println("Metering: send on UDP failed" );
                return null;
        }
        try 
        {
                DatagramPacket rspDgrm = new DatagramPacket(new byte[UDP_RECEIVE_BUFFER_SIZE], UDP_RECEIVE_BUFFER_SIZE);
		// Blocks up to the 20-second timeout set on udpSocket; a timeout arrives as an
		// InterruptedIOException.
		udpSocket.receive(rspDgrm);
		if ( rspDgrm.getLength() > 0 ) 
                {
			// The whole 500-byte buffer is returned, not just the received length.
			rspPkt = rspDgrm.getData();
                }
        } 
        catch (InterruptedIOException e) 
        {
                // Der UDP Timeout ist abgelaufen
                System.out.println( "MeterCl: UDP timeout elapsed...");
                rspPkt = null;
        } catch ( IOException e )
	{
		e.printStackTrace();
            	rspPkt = null;
        }
        catch ( Throwable e ) 
        {
		e.printStackTrace();
            	rspPkt = null;
                // Any other throwable pauses the thread for one second before returning null.
                try {Thread.sleep(1000);} catch (Exception ee){}
        }
        finally 
        {
		sock = closeQuietly(sock);
        }

	return rspPkt;
}


//!   transfer metering as a TCP socket connection
/*  TCP metering packet parameters
        byte[] reqServer :       Metering request message
        int    i_tcpTimeout:     Time out value
        return: Metering response message, null on failure
*/
private byte[] exchangeTcp(byte[] reqServer, int i_tcpTimeout)
{
          System.out.println("Metering: start TCP...");
	Socket sock = null;
	DataInputStream in;
	DataOutputStream out;
        try 
        {
                // Marks the connect phase so that adjustRequest does not interrupt it; both flags
                // are reset on every path.
                tcpInProgress = true;
                tcpConnected = false;

                sock = connect(meterAddress.getHostName(), this.port);
                sock.setSoTimeout(i_tcpTimeout);
                in = new DataInputStream(sock.getInputStream());
                out = new DataOutputStream(sock.getOutputStream());

                System.out.println( "Metering: TCP socket established " +
                        sock.getInetAddress().getHostName() + ":" + sock.getPort());
                tcpInProgress = false;
                tcpConnected = true;
        } catch ( Throwable e ) {
          tcpInProgress = false;
          System.out.println( "Metering: TCP connect failed: " + e.getMessage());
          return null;
        }

        try 
        {
                byte[] sendPkt;
                // The request is wrapped in a frame whose header carries protocolVersion and
                // command 11, which the response must echo.
                sendPkt  = HlcCodec.encodeFrame(reqServer, new int []{0, protocolVersion, 1, 0, 11});
                out.write(sendPkt, 0, sendPkt.length);
        } catch ( Throwable e ) {e.printStackTrace(); return null;}

        try 
        {
            // Read frame length field, 4 bytes
            int received = 0;
            int iReceived;
            byte[] recBuf = new byte[4];
            // read may return fewer bytes than asked for, so the length field is read in a loop;
            // zero or end of stream aborts.
            while (received < 4) 
            {
                  iReceived = in.read(recBuf, received, 4 - received);
                  if (iReceived <= 0) 
                  {
                    System.out.println( "Metering(TCP) failed: iReceived=" + iReceived );
                    return null;
                  }
                  received += iReceived;
            }

            // Read frame from the server until whole frame received
            int iFrameLength = HlcCodec.readInt(recBuf, 0);
            // The length covers the whole frame, including its own 4 bytes, because the frame
            // buffer starts with them and reading stops when received reaches it. The 28-byte
            // header must be present to hold the version at offset 8 and the command at offset 20.
            if (iFrameLength < 28) 
            {
              System.out.println( "Metering(TCP) failed: Invalid frame length " + iFrameLength);
              return null;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(recBuf, 0, received);
            byte[] chunk = new byte[UDP_RECEIVE_BUFFER_SIZE];
            while (iFrameLength > received) 
            {
                  // Reads at most 500 bytes and never past the frame end, so no bytes beyond the
                  // frame are consumed.
                  iReceived = in.read(chunk, 0, Math.min(chunk.length, iFrameLength - received));
                  if (iReceived <= 0) 
                  {
                    System.out.println( "Metering(TCP) failed: iReceived(1)=" + iReceived );
                    return null;
                  }
                  frame.write(chunk, 0, iReceived);
                  received += iReceived;
            }
            byte[] response = frame.toByteArray();

            // Extract packet from the Frame
            int version = HlcCodec.readInt(response, 8);
            // Only the hundreds are compared. With 1300, a server version 1299 (12) is rejected,
            // while 1350 (13) or higher is accepted.
            if (protocolVersion/100 > version/100) 
            {
              System.out.println( "Metering(TCP) failed: Invalid version " + protocolVersion + " > " + version);
              return null;
            }
            int command = HlcCodec.readInt(response, 20);
            if (command != 11) 
            {
              System.out.println( "Metering(TCP) failed: Invalid command 11 != " + command);
              return null;
            }
	    // Example: a 40-byte frame yields a 12-byte packet copied from offset 28.
	    int len = iFrameLength - 28;
            byte[] packet = new byte[len];
            System.arraycopy(response, 28, packet, 0, len);
            return packet;
        } 
        catch ( Exception e ) 
        {
                System.out.println( "Metering(TCP) Exception: " + e.getMessage());
                return null;
        }
        catch ( Throwable e) 
        {
                e.printStackTrace();
                try {Thread.sleep(1000);} catch (Exception ee){}
                return null;
        } 
        finally 
        {
                // Closes the socket on every path after a successful connect, including the early
                // returns.
                sock = (Socket)closeQuietly(sock);
        }
}


//!   Open socket.
private Socket connect(String host, int port) throws Exception
{
	Socket socket;
	try 
        {
		socket = HlcCodec.openSocket(host, port, config, null);
	}
	catch (Throwable e)
	{
            String message = e.getMessage();
            // Messages containing the marker are rethrown unchanged; others get a prefix and are
            // logged with host and port.
            if (message.indexOf("HSSL-RET") != -1)
                    throw new Exception(message);

            String adviceText = "EA 7104 Server not found: " + e.getMessage();
            System.out.println( adviceText + " " + host + ":" + port + "  " + e.toString() );
            throw new Exception(adviceText);
	}

	return socket;
}

public void itemStateChanged(ItemEvent evt)
{
	// Handles only events whose source is the private choice, which only run posts.
	if ( evt.getSource() == choice )
		synchronized ( lock )
		{
			String addon = ""; 
			// detailMessage is appended only if the last TCP attempt reached the connected state.
			if ( tcpConnected ) addon = "\n" + detailMessage;
			MessageDialog.showMessage( null, "Remote Gateway Suite",
					failureMessage + addon, 1);
			// Releases the metering thread blocked in lock.wait in run.
			lock.notifyAll();
		}
}

}
