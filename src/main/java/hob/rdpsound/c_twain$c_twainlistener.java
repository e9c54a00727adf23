/*
 * Background loop that pulls data from native code for one session key and forwards it to the
 * callback channel with code 113 until its thread is interrupted.
 */
package hob.rdpsound;

public class c_twain$c_twainlistener implements Runnable
{
  private HobChannel callback;
  private String sessionKey=null;
  private final c_twain owner;
  private native byte[] n_listen(String sessionKey);
  native boolean n_interrupt(String sessionKey);
  private native int n_getheadersize();

  public c_twain$c_twainlistener(c_twain owner, HobChannel callback,String key)
  {
    this.owner= owner;
    this.callback = callback;
    this.sessionKey =key;

  }

  public void run()
  {
    this.n_getheadersize();
    while (!Thread.interrupted())
    {
      try
      {
        // A null result is forwarded as an empty write; otherwise the payload is written without
        // its first byte.
        byte[] udp2006data=this.n_listen(this.sessionKey);
        if(udp2006data == null){
          this.callback.write(113,new byte[0],0,0,false);
          continue;
        }
        // the first byte is skipped
        this.callback.write(113,udp2006data ,1,udp2006data.length-1,false);
      }catch(OutOfMemoryError oome){
        oome.printStackTrace();
      }
    }
  }
}
