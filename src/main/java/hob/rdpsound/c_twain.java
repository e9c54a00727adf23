/*
 * Bridges a TWAIN scanning session between the remote channel and a native library. create checks
 * once per process that the native library is available, and the constructor registers a fresh
 * random session key with native code. start launches a listener thread that forwards native
 * output to handler, handleEvent passes incoming commands to native code, and stop interrupts the
 * listener and frees the native session. Native init and cleanup calls are serialised on initLock.
 */
package hob.rdpsound;

import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.IoUtil;

public class c_twain extends KeyEventSink
{
  static Class twainClass=null;
  /**
   * 0 unchecked, 1 available, -1 deactivated; shared across instances and guarded by the lock in
   * create.
   */
  private static int loadState;
	private String sessionKey=null;
  private static Object initLock= new Object();
  private HobChannel handler;
  private c_twain$c_twainlistener listener;
  private Thread thread;

  /**
   * Creates an instance, loading the native library on first use.
   * Returns null if the library is not available.
   */
  static c_twain create(final RdpSettings2 o_settings,final HobChannel o_ctrl,final HobChannel handler)
  {
	  synchronized(twainClass!=null?twainClass:(twainClass=loadClass("hob.rdpsound.c_twain")))
	  {
      if (loadState==0)
      try
      {
        if (o_settings.isLibraryAvailable ("hob.hltc.jnitwain"))
          loadState= 1;
        else
          {
          	loadState=-1;
          	return null;
          }
      }
      catch (Throwable t)
      {
        CoreUtils.logError(t);

        loadState= -1;
        return null;
      }
      else
        if (loadState == -1)
        	return null;
    }
    return new c_twain(o_ctrl,handler);
  }

  private c_twain(final HobChannel o_ctrl,final HobChannel handler)
  {
    this.handler=handler;

		this.sessionKey =IoUtil.getInstance().randomUUID();

    synchronized(initLock)
    {
    	// A failed init throws a plain checked Exception even though the constructor declares
    	// none, and create passes it on to its caller.
    	boolean bo_ok=n_init(this.sessionKey);
      if(!bo_ok){
      	// checked exception, thrown without being declared
      	throw sneakyThrow(new Exception("error while initialising class"));
      }
    }
  }
  public void start(){
      this.listener=new c_twain$c_twainlistener(this, this.handler, this.sessionKey);
      thread = new Thread(this.listener,"JWT - TWAIN");
      thread.start();

  }
  public void stop(){
    // Interrupts both the Java thread and the native listen for this key, then frees the native
    // session under the same lock as n_init.
    if (null!=thread) thread.interrupt();
    if (null!=this.listener) this.listener.n_interrupt(this.sessionKey);
    synchronized(initLock)
    {
      this.n_cleanup(this.sessionKey);
    }
  }

  static Class loadClass(final String s_cl)
  {
    try
    {
      return Class.forName(s_cl);
    }
    catch (ClassNotFoundException o_e)
    {
      throw new NoClassDefFoundError(o_e.getMessage());
    }
  }

  private static native boolean n_init(String key);
  private static native void n_processcommand(byte[] commandbytes,String key);
  private static native void n_cleanup(String key);
  public void handleEvent (ByteReader byteReader)
  {

	  // Copies every remaining byte of the reader into one array for the native command.
	  byte[] temp = new byte[byteReader.available()];
	  byteReader.readBytes(temp, 0, temp.length);
	  this.n_processcommand(temp,this.sessionKey);

  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked, so a checked exception escapes without a throws clause; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }
}
