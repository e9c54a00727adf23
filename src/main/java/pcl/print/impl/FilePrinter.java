/*
 * Sends print data to a file, a port device or a printer opened through a native bridge, on its
 * own worker thread. start() launches run(), which sleeps on the object monitor until write()
 * hands it a buffer, opens the destination on the first non-empty buffer, writes it, then clears
 * buffer and calls notifyState(0) so the producer can send more. A zero-length write closes the
 * destination, ends the thread and reports notifyState(1). Settings arrive through setProperty;
 * nativePrinter must be set before start(), because run() copies it once when it begins.
 */
package pcl.print.impl;

import hob.print.PrintOutput;
import hob.print.PrintStateListener;
import hob.ui.BaseComponent;
import hob.ui.SwingUtils;
import hob.ui.TreeContainer;
import app.io.c_winjni;
import app.tools.HOBException;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FilePrinter implements PrintOutput, Runnable {
	private PrintStateListener listener;
	private Frame frame;
	private byte[] buffer;		// current buffer data to be written to printer
	private int bufferOffset;	// offset to start of data
	private int bufferLength;	// length of data.
	private boolean finished;
	private c_winjni nativePrinter;
	private TreeContainer session;
	private String outputName;
	private String jobUser = "";
	private String jobName = "Demo Print";

	/**
	 * man is cast straight to Frame, so it must be a Frame or null; a null frame is filled in
	 * later by getDialogFrame.
	 */
	public FilePrinter(PrintStateListener listener, Object man)
	{
		this.listener=listener;
		frame = (Frame)man;
	}

	public FilePrinter() 
	{
	}

	// -----------------------

	private TreeContainer getSession()
	{ listener.notifyState(2);	// request the session from the listener
		return this.session; }

	/**
	 * Picks the parent for the file dialog: an explicit frame first, then the frame of the
	 * session's component, and last a new frame, which is cached in frame. The session path is not
	 * cached, so each such call asks the listener again.
	 */
	private Frame getDialogFrame() {
		if(frame != null)
			return frame;
		BaseComponent session = getSession();
		if (session != null)
			return SwingUtils.frameOf((Component) session.getValue());
		frame = (Frame) new Frame();
		frame.setTitle("Demo Print");
		frame.pack();
		return frame;
	}

	/**
	 * Decides whether run() opens the name as a file instead of through the native printer. Any
	 * name starting with FILE: counts. COM or LPT names count only when nothing but spaces follows
	 * the colon, so LPT1: gives true and LPT1:x gives false. A name without a colon gives false.
	 */
	private static boolean isLocalPort( String name ) {
		if (name == null) return false;
		int colon = name.indexOf(':');
		if (colon < 0) return false;
		String drv = name.substring(0, colon).toUpperCase();
		if (drv.equals("FILE")) return true;
		String rest = name.substring(colon+1).trim();
		if (rest.length() != 0) return false;
		if (!drv.startsWith("COM") && !drv.startsWith("LPT") )
			return false;
		else
			return true;
	}
	// --------------  Runnable ------------------

	public void run()
	{
		FileOutputStream outstream = null;
		c_winjni nativeprinter = nativePrinter;
		long printerId = 0;
		boolean started = false;
		// finished stays true until the user cancels the file dialog or opening fails. After that,
		// every later buffer is dropped but still acknowledged, so the producer keeps going until
		// its zero-length end.
		finished=true;
		// The monitor is held for the whole loop and released only inside wait(), so write() can
		// get in only while the worker is idle with no pending buffer.
		synchronized(this){
			while (true) {
				if (buffer == null) {
					try	{this.wait();}
					catch (InterruptedException ie) { System.out.println("Error 999: "+ie); }
					continue;
				}
				// A zero-length write ends the job; the destination is closed only if it was ever
				// opened.
				if (bufferLength == 0) {
					if (started) {
                        try	{
                        	if (outstream != null)
                            	outstream.close();
                        	else if (nativeprinter != null) {
                        		nativeprinter.closePrinter( printerId );
                        	}
                        }
                        catch (Exception io) {System.out.println("Error 803: "+io);}
					}
					break;
				}
				if (!finished) {
					buffer = null;
					listener.notifyState(0);	// ready for more data
					continue;
				}
				try {
					if(!started) {
						String name = this.outputName;
						if (name!=null && name.equalsIgnoreCase("FILE:")) {
							FileDialog fd=new FileDialog((Frame)getDialogFrame(),"Select File to Print to",FileDialog.SAVE);
							fd.setVisible(true);
							String filename=fd.getFile();
							// Cancelling leaves buffer set, so the continue lands in the !finished
							// branch, which drops the buffer and acknowledges it.
							if (filename == null) {
								finished = false;
								continue;
							} else
								name = "FILE:" + fd.getDirectory() + File.separator + filename;
						}

						// Names that are not ports try the native printer first. If it is absent
						// or openPrinter throws, started stays false and the name is opened as a
						// file below.
						if (nativeprinter != null && !isLocalPort( name )) {
							try	{
								printerId =	nativeprinter.openPrinter( jobUser, name, jobName);
								started = true;
							}
							catch (Exception he)	{
								System.out.println("Native Open failed: "+he);
							}
						}
						if(!started) {
							String filename = name;
							if (filename == null)
								throw new IOException("No output name");
	  						// The prefix is stripped, so FILE:out.prn opens out.prn.
	  						if (filename.toUpperCase().startsWith("FILE:"))
								filename = filename.substring(5).trim();
							outstream=new FileOutputStream(filename);
							started = true;
						}
					}
					if (started) {
						try	{
							if (outstream != null)
								outstream.write(buffer, bufferOffset, bufferLength);
							else if (nativeprinter != null) {
								nativeprinter.printRaw( printerId, buffer, bufferOffset, bufferLength );
							}
						}
						catch (Exception io) {
							// Write failures are only logged; started and finished stay set, so
							// later buffers are still attempted.
							System.out.println("Error 802: "+io);
						}
					}
				} catch (IOException io) { System.out.println("Error 801: "+io); finished=false;}
				buffer=null;
				listener.notifyState(0);	// ready for more data
			}
		}
		listener.notifyState(1);	// output closed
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
			case 47:
				session = (TreeContainer)value;
				break;
			case 25:
				listener = (PrintStateListener)value;
				break;
			case 15:
				frame = (Frame)value;
				break;
			case 65536:
				this.nativePrinter = (c_winjni)value;
				break;
			case 22:
				outputName = (String)value;
				break;
			case 3:
				jobUser = (String)value;
				break;
			case 49:
				jobName = (String)value;
				break;
		}
	}

	/**
	 * Nothing starts without a listener, because the worker reports every buffer through it.
	 */
	public void start()
	{ 
		if(listener!=null)
		{
			buffer=null;
			Thread job=new Thread(this,"File printer");
			job.setPriority(4);
			job.start();
		}
	}

}
