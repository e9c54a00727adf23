/*
 * Streams print data to a TCP endpoint on a worker thread. run() connects first, then takes
 * buffers handed over by write(), sends each one, clears it and calls notifyState(0). A
 * zero-length buffer ends the loop, closes the connection if it is still up, and reports
 * notifyState(1). The target defaults to localhost:9000 with any local port.
 */
package pcl.print.impl;

import app.tools.ConfigItem;
import hob.print.PrintOutput;
import hob.print.PrintStateListener;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SocketPrinter implements PrintOutput,Runnable {
	private PrintStateListener listener;
	private boolean connected;
	private byte[] buffer;		// current buffer data to be written to printer
	private int bufferOffset;	// offset to start of data
	private int bufferLength;	// length of data.
    private String host="localhost";
    private int port=9000;
    private int localPort=0;
    private Socket socket;
	private BufferedOutputStream output;


	public SocketPrinter (PrintStateListener listener, Object session)
	{
		this.listener=listener;
		buffer=null;
	}

	public SocketPrinter() {}

	// --------------  Runnable ------------------

	public void run()
	{
		// Connecting happens before the monitor is taken and may retry for minutes. A write made
		// meanwhile stays in buffer and is handled once the loop starts, because the loop checks
		// buffer before waiting.
		if (connect()==0) {
			connected=true;
		}
		synchronized(this){
			while (true) {
				if (buffer == null) {
					try	{this.wait();}
					catch (InterruptedException ie) { System.out.println("Error 999: "+ie); }
					continue;
				}
				if (bufferLength == 0) break;
				// With no connection, or after a send failure, data is dropped but still
				// acknowledged.
				if (!connected) {
					buffer=null;
					listener.notifyState(0);	// ready for more data
					continue;
				}
				if (send(buffer, bufferOffset, bufferLength)!=0)
					connected=false;
				buffer=null;
				listener.notifyState(0);	// ready for more data
			}
		}
		if (connected)
			disconnect();
		listener.notifyState(1);	// output closed
	}

	// ---------------- Communication ----------------

	public int connect(){
		// Makes up to 10 attempts with 30-second pauses between them. Returns 0 on success, -20
		// when every attempt fails, and -23 when the output stream cannot be obtained.
		int tryCounter=10;
		socket=null;
		while (--tryCounter>=0 && socket==null){
			try	{
				if (localPort == 0)
					socket=new Socket(host, port);
				else
					socket=new Socket(host, port, InetAddress.getLocalHost(), localPort);
			}
			catch (IOException io){
				socket=null;
				if (tryCounter>0) {
					System.out.println("Retrying after 30 seconds");
					try {Thread.sleep(30*1000);} catch (InterruptedException e){}
				}
				else{
					System.out.println("Max Retries reached, aborted");
					return -20;
				}
			}
		}
		try	{
			output = new BufferedOutputStream(socket.getOutputStream());}
		catch (IOException io){
			System.out.println("Error while start printing on port "+host+":"+port);
			return -23;
		}

		return 0;
	}

	/**
	 * Output is buffered, so bytes may stay in memory until disconnect closes the stream; returns
	 * -35 on failure.
	 */
	public int send(byte[] buffer, int offset, int length) {
		try	{
			output.write(buffer,offset,length);
		}
		catch (IOException io)	{
			System.out.println("Error while sending data on port "+host+":"+port);
			return -35;
		}
		return 0;
	}

	private int disconnect() {
		try {
			output.close();
			socket.close();
		} catch (IOException e) {
			return -99;
		}
		return 0;
	}

	// --------------  Output ------------------

	public synchronized void write(byte[] buffer, int offset, int length) {
		this.buffer = buffer;
		this.bufferOffset = offset;
		this.bufferLength = length;
		this.notifyAll();
	}

	public void setProperty(int key, Object value)
	{
		switch(key)
		{
			case 25:
				listener = (PrintStateListener)value;
				break;
			// A ConfigItem sets the host from its label and the port from its kind in one step.
			case 48:
				ConfigItem ci = (ConfigItem)value;
				host = new String(ci.label);
				port = ci.kind;
				break;
			case 42:
				host = (String)value;
				break;
			case 44:
				port = (Integer)value;
				break;
			case 41:
				localPort = (Integer)value;
				break;
		}
	}

	public void start()
	{
		if(listener!=null)
		{
			buffer=null;
			Thread job=new Thread(this,"IP printer");
			job.setPriority(4);
			job.start();
		}
	}
}
