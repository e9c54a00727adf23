/*
 * Submits a print job to an LPD server over TCP: a receive-job command for the queue, a control
 * file, then a data file ended by a zero byte, with the server acknowledging each step by a zero
 * byte. Data arrive from another thread through write(), which hands over one buffer and wakes the
 * worker thread begun by start(). run() consumes each buffer and calls notifyState(0); a
 * zero-length write ends the job, followed by notifyState(1). Job type 0 collects everything in
 * memory so the data file can announce its exact size, while types 1 and 2 connect first and
 * stream each buffer as it comes.
 */
package pcl.print.impl;

import hob.print.PrintOutput;
import hob.print.PrintStateListener;
import app.tools.ConfigItem;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class LpdPrinter implements PrintOutput,Runnable
{
  /**
   * Listener told when a buffer has been consumed (0) and when the job is finished (1).
   */
  private PrintStateListener ps;
  
  /**
   * True while the connection and the protocol exchange have succeeded; cleared on a send failure
   * or by closeConnection.
   */
  private boolean             success;
  /**
   * Buffer handed over by write, or null while the worker waits for the next one.
   */
  private byte[]        buffer;
  private int           bufferOffset, bufferLength;
  private String        hostName = "LPR-CLIENT", userName = "LPR-USER";
  private String        serverHost = "localhost", queueName = "";
  private int           serverPort = 515, localPort = 0;
  /**
   * The job number and hostName form the control and data file names, e.g. cfA001LPR-CLIENT.
   */
  private String        jobNumber = "001";
  private Socket        theSocket;
  private DataInputStream   din;
  private BufferedOutputStream   dout;

  private int          jobType        = 0;
  
  public LpdPrinter(PrintStateListener ps,Object jobTicket)
  {
    this.ps = ps;
    buffer  = null;
  }

  /**
   * Leaves ps unset, so start does nothing until a listener is set through setProperty code 25.
   */
  public LpdPrinter()
  {
  }

   /**
   * Started by the <CODE>start</CODE> method to run in a separate thread;
   * sends the written data as a job to the LPD server.
   */
  public void run()
  {
    int totalSize = 0, sizePassed = 0;
    
    Vector passed = new Vector();  // job type 0: data are collected in memory
    
    // Types 1 and 2 connect, send the control file and open the data file with a fixed size string
    // before any data arrive; a failure leaves success false.
    switch(jobType)
    {
      case 0:
	;                           //  connection is opened when the first data arrive
        break;
      case 1:
	if ( connect()              == 0 &&
             sendControlFile()      == 0 &&
             startDataFile("0")     == 0    ) success = true;
        break;
      case 2:
	if ( connect()              == 0 &&
             sendControlFile()      == 0 &&
             startDataFile("125899906843000")== 0) 
                                                           success = true;
        break;
    }
    	
    // The worker holds the monitor while processing; wait() releases it so write() can deliver the
    // next buffer.
    synchronized(this)
    {
      for(;;)
      {
	  while(buffer==null)
          {
            try
            {
	      wait();
            }
            catch(InterruptedException e)
            {
	      System.out.println("Error 999: "+e);
            }
          }

	  // A zero-length write ends the job.
	  if (bufferLength==0) break;

          // Type 0 connects on the first non-empty buffer; if that fails the loop ends with
          // success false and no data file is sent.
          if ( jobType == 0 && !success )
	  {
	    if ( connect()         != 0 || 
                 sendControlFile() != 0    ) break;
            success = true;
	  }
	  
	  if ( !success )  // we have some input but no connection,
	  {                 // so we do nothing and continue reading the input.
	    buffer = null;
	    ps.notifyState(0);
	    continue;
	  }
	  
	  switch(jobType)
	  {
	    case 0:
	      // A whole array is cloned and a slice is copied, because the caller may reuse its array
	      // after notifyState(0).
	      if (bufferOffset==0 && 
                  bufferLength == buffer.length) passed.addElement(buffer.clone());
	      else
	      {
	        byte[] copied = new byte[bufferLength];
	        System.arraycopy(buffer,bufferOffset,copied,0,bufferLength);
	        passed.addElement(copied);
	      }
	      totalSize += bufferLength;
	      break;
	    default:
              // After a failed send success is false, and later buffers are only released.
              if(sendData(buffer,bufferOffset,bufferLength)!=0) success = false;
	  }   
	  // Clearing buffer before notifyState(0) lets the next write be awaited by the wait loop.
	  buffer = null;
	  ps.notifyState(0);
      }
    }

    if ( success) switch (jobType)
    {
    	case 0:
          // An empty type 0 job sends no data file; otherwise the collected chunks go out in order
          // after a command announcing their total size.
          if( totalSize > 0      && 
	      startDataFile(Integer.toString(totalSize)) == 0  )
          {
	    for ( int i = 0; i < passed.size(); i++ )
	    {
	      byte[] bbuf = (byte[]) passed.elementAt(i); 
	      if(sendData(bbuf,0,bbuf.length)!=0) break;
	    }
            byte[] bbuf = null;
            endData();
          }
          break;
     	case 1:
        case 2:  
          // Types 1 and 2 already opened the data file, so only the terminating zero byte is left.
          endData();
    }
    // closeConnection also clears success.
    if (success) closeConnection();
    // Sent whether the job succeeded or not.
    ps.notifyState(1);
  }
  
  /**
   * Opens the socket in up to 10 attempts, 30 seconds apart, then sends the receive-job command
   * for queueName and checks the one-byte reply. Returns 0, -20 when no socket opened, -22 when
   * the server refuses the queue, -23 on an I/O error.
   */
  public int connect()
  {
    theSocket = null;
    int cTries = 10;
    while (--cTries >=0 && theSocket==null)
    {
      // localPort 721 tries each source port from 721 through 731, the reserved range LPD servers
      // may require; another non-zero value binds that exact local port, and 0 lets the system
      // choose.
      if(localPort==721)
      {
        for(int tport = 721; theSocket == null && tport <= 731; tport++)
        {
          try
          {
            theSocket = new Socket(serverHost,serverPort,
                                   InetAddress.getLocalHost(),tport);
          }
          catch (IOException e)
          {
            theSocket = null;
            if(tport==731)
              System.out.println("LPR Connect failed. reason:"+e);            
          }
        }
      }
      else if(localPort==0)
      {
        try
        {
          theSocket      = new Socket(serverHost,serverPort);
        }
        catch (IOException e)
        {
          theSocket = null;
          System.out.println("LPR Connect failed. reason:"+e);
        }
      }
      else
      {
        try
        {
          theSocket      = new Socket(serverHost,serverPort,
                                      InetAddress.getLocalHost(),localPort);
        }
        catch (IOException e)
        {
          theSocket = null;
          System.out.println("LPR Connect failed. reason:"+e);
        }
      }
      
      // No sleep follows the last failed attempt.
      if (theSocket==null && cTries > 0)
      {
        System.out.println("Retrying after 30 seconds");
        try { Thread.sleep(30000);} catch (InterruptedException ie) {}
      }
    }

    if (theSocket==null) 
    {
      System.out.println("LPR Connection failed, no or no more Retries.");
      return -20;
    }

    String cmd = "";
    try
    {
      din  = new DataInputStream    (theSocket.getInputStream());
      dout = new BufferedOutputStream(theSocket.getOutputStream());
      cmd = "\02"+queueName+"\n";
      dout.write(cmd.getBytes(),0,cmd.length());
      dout.flush();
      if (din.readByte()!=0)
      {
        System.out.println("Error while start printing on queue "+
                            queueName);
        return -22;
      }
    }
    catch (IOException e)
    {
      System.out.println("Error while start printing on queue "+
                          queueName);
      return -23;
    }
    return 0;
  }
  
  /**
   * Sends the data file subcommand with the given byte count and the name dfA+jobNumber+hostName;
   * returns -31 if not acknowledged, -32 on an I/O error.
   */
  public int startDataFile(String size)
  {
    try
    {
      String cmd = "\003"+size+" dfA"+jobNumber+hostName+"\n";
      dout.write(cmd.getBytes(),0,cmd.length());
      dout.flush();
      if (din.readByte()!=0)
      {
        System.out.println("Error while start sending data file");
        return -31;
      }
    }
    catch (IOException e)
    {
      System.out.println("Error while start sending data file");
      return -32;
    }
    return 0;
  }
  
  /**
   * Writes into the buffered stream without flushing, so bytes may leave only at the flush in
   * endData; returns -35 on an I/O error.
   */
  public int sendData(byte[]data,int offset,int len)
  {
    try
    {
      dout.write(data,offset,len);
    }
    catch (IOException e)
    {
      System.out.println("Error while sending data on queue "+
                          queueName);
      return -35;
    }
    return 0;
  }
  
  /**
   * Writes the zero byte ending the data file and flushes; only type 0 jobs read the
   * acknowledgement here. Returns -36 or -37 on failure.
   */
  public int endData()
  {
    try
    {
      byte[] eodMark = {0};
      dout.write(eodMark,0,1);
      dout.flush();
      if (jobType==0 && din.readByte()!=0)
      {
        System.out.println("Error while sending data file");
        return -36;
      }
    }
    catch (IOException e)
    {
      System.out.println("Error while sending data file");
      return -37;
    }
    return 0;
  }
  
  /**
   * Builds the control file with user name (P), the data file to print literally (l) and to unlink
   * afterwards (U), and host (H), announces its length, then sends it followed by a zero byte.
   * Each step needs a zero reply; returns -41, -42 or -43 on failure.
   */
  private int sendControlFile()
  {
    StringBuffer buf = new StringBuffer();
    appendControlLine(buf, 'P', userName);
    appendControlLine(buf, 'l', "dfA"+jobNumber+hostName);
    appendControlLine(buf, 'U', "dfA"+jobNumber+hostName);
    appendControlLine(buf, 'H', hostName);
    try
    {
      // The announced count excludes the zero byte sent after the content.
      String cmd = "\002"+buf.length()+" cfA"+jobNumber+hostName+"\n";
      dout.write(cmd.getBytes(),0,cmd.length());
      dout.flush();
      if (din.readByte()!=0)
      {
        System.out.println("Error while start sending control file");
        return -41;
      }
      cmd = buf.toString()+"\0";
      dout.write(cmd.getBytes(),0,cmd.length());
      dout.flush();
      if (din.readByte()!=0)
      {
        System.out.println("Error while sending control file");
        return -42;
      }
    }
    catch (IOException e)
    {
      System.out.println("Error while sending control file");
      return -43;
    }
    return 0;
  }
  
  private void appendControlLine(StringBuffer buf, char c, Object line )
  { // add one line to control file
    buf.append(c);
    buf.append(line);
    buf.append('\n');
  }
  
  /**
   * Returns -99 if closing fails.
   */
  private int closeConnection()
  {
    success = false;
    try
    {
      if (dout!=null       )dout.close();
      if (din !=null       )din.close();
      if ( theSocket!=null )theSocket.close();
    }
    catch (IOException e)
    {
      return -99;
    }
    return 0;
  }
    
  /**
   * Only one buffer is held: a call before the worker clears it replaces the pending one, so each
   * write should follow the previous notifyState(0). The array is not copied here and must stay
   * unchanged until then.
   */
  public synchronized void write(byte[]buf,int offset,int len)
  {
    buffer = buf;
    bufferOffset = offset;
    bufferLength = len;
    notifyAll();
  }

  /**
   * Unknown codes are ignored; a value of the wrong type throws ClassCastException.
   */
  public    void setProperty(int code,Object value)
  {
    switch (code)
    {
      case 45:
        jobType = ((Integer)value).intValue();
        break;
      case 48:
        // Code 48 sets local port, server host, queue, server port and job type from one
        // ConfigItem.
        ConfigItem config = (ConfigItem) value;
        localPort = config.flags;
        serverHost = new String(config.label);
        queueName  = new String(config.description);
        serverPort = config.kind;
        jobType = config.priority;
        break;
      case 41:
        localPort = ((Integer)value).intValue();
        break;
      case 42:
        serverHost = (String)value;
        break;
      case 25:
        ps = (PrintStateListener)value; 
        break;
      case 44:
        serverPort = ((Integer)value).intValue();
        break;
      case 43:
        queueName = (String)value;
        break;
    }
  }
  
  public void start()
  {
    // Without a listener no worker starts, so written buffers are never consumed.
    if ( ps != null )
    {
      buffer = null;
      Thread thread = new Thread(this,"LPD printer");
      // The worker runs just below normal priority.
      thread.setPriority(Thread.NORM_PRIORITY - 1);
      thread.start();
    }
  }
}
