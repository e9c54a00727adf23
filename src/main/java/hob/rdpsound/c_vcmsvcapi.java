/*
 * Represents one virtual channel of a c_libmsvcapi library. The constructor asks native code for a
 * channel handle and applies the send priority. Incoming data goes to native code through
 * handleData, and outgoing application data goes through write_trapped into the pooled writer.
 * Connection callbacks from the writer become stage events 0 to 6 on the shared library object, so
 * all channels of one library drive the same level counter.
 */
package hob.rdpsound;

import app.io.CoreUtils;

/**
 * Class to represent one MSVCAPI virtual channel.
 */
class c_vcmsvcapi extends PooledWriter
{
  /**
   * Set to true for verbose debug output.
   */
  private static boolean debug= false;

  /**
   * Reference to our parent objects.
   */
  private c_libmsvcapi library;
  private long libraryHandle, channelHandle;

  c_vcmsvcapi (final String s_channelName, final int i_flags, final c_libmsvcapi o_library, final int i_channelIndex, final int i_prio)
  {
    super (s_channelName, i_flags, 0);

    this.library= o_library;
    libraryHandle= o_library.handle;
    // A zero handle aborts construction with an Error; option 0 then receives the priority, which
    // is -1 when VCSENDPRIORITY is unset.
    channelHandle= n_assign (libraryHandle, i_channelIndex);

    if (channelHandle == 0)
        throw new Error ("Could not assign channel");
    n_set_additional_option (channelHandle, 0, i_prio);
  }

  public int handleData (final byte[] a_buffer, final int i_off, final int i_len, final int i_tot, final int i_flags)
  {
    if (debug)
    {
      System.out.println ("#MSVCAPI-CHANNEL: data_received total=" + i_tot + " len=" + i_len + " flags=0x" +
                          Integer.toHexString (i_flags));
      CoreUtils.printHexDumpRange (a_buffer, i_off, i_len);
    }

    // Only the low 16 flag bits reach native code, and the native result is printed only in debug
    // mode, never returned: the method always returns 0.
    final boolean bo_res= n_data_received (channelHandle, a_buffer, i_off, i_len, i_tot, i_flags &0xffff);

    if (debug)
      System.out.println ("#MSVCAPI-CHANNEL: done! bo_res=" + bo_res);

    return 0;
  }

  protected void obtainPacket ()
  {
    library.setStage (0);
  }

  protected void onStatus (final String s_status)
  {
    library.setStage (1);
  }

  protected void onOpen ()
  {
    library.setStage (3);
  }

  protected void onIdle ()
  {
    library.setStage (5);
  }

  protected void onFlush ()
  {
    library.setStage (6);
  }

  protected void onDrain ()
  {
    library.setStage (4);
  }

  protected void onConnect ()
  {
    library.setStage (2);
  }

  protected void onReset ()
  {
    // Requests stage event 3, which lowers the library to level 1 if it is higher, before the
    // native channel is shut down.
    library.setStage (3);
    n_shutdown (channelHandle);
  }


  /**
   * Used to send data at application level.
   */
  protected boolean write_trapped (final byte[] data, final int im_offset, final int num)
  {
    boolean suc;

    if (debug)
    {
      System.out.println ("#MSVCAPI-CHANNEL: write_trapped len=" + num + " im_offset=" + im_offset);
      CoreUtils.printHexDumpRange (data, im_offset, num);
    }

    try
    {
      // Any Throwable from the write is logged and reported as false instead of propagating.
      writeWithFlags (data, im_offset, num, 0);

      suc= true;

      if (debug)
        System.out.println ("#MSVCAPI-CHANNEL: write_trapped done!");
    }
    catch (final Throwable o_t)
    {
      CoreUtils.logError (o_t);
      suc= false;
    }

    return suc;
  }

  private native long n_assign (long l_libHandle, int i_channelNo);
  private static native boolean n_set_additional_option (long i_channelHandle, int i_optionIndex, int i_optionValue);
  private static native boolean n_data_received (long i_channelHandle, byte[] data, int i_off, int i_len, int i_tot, int i_flags);
  private static native boolean n_shutdown (long l_channelHadnle);
}
