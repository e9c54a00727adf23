/*
 * Wraps a natively loaded virtual channel library. open checks once per process that the JNI
 * support library is available, then creates the native handle and passes the host, free-library
 * and send-priority settings to a new instance. getChannel creates channels on first use, and each
 * channel keeps a reference back to this object. Those channels report connection progress through
 * setStage, which moves a small level counter up or down and sends the native init event for each
 * level passed. close releases the handle once, and finalize calls it as a fallback.
 */
package hob.rdpsound;

import app.io.CoreUtils;

/**
 * Class representing a native loaded library.
 */
class c_libmsvcapi
{
  /**
   * Native library handle returned by n_init; close sets it to 0, so any later close call does
   * nothing.
   */
  long handle;
  private int  channelCount;
  private String ipAddress;
  private int priority;
  /**
   * stage is the current level, 0 to 3, starting at 1; stageEvents records, for each level, the
   * event code to send when unwinding back through that level.
   */
  private int stage, stageEvents[];
  /**
   * Event codes sent for intermediate levels that are skipped on the way up, indexed by level.
   */
  private static final int[] stageCodes= { -1, 0, 1, 5 };

  private c_vcmsvcapi[] channels;

  /**
   * Shared by all instances and guarded by the class lock in open: 0 not yet checked, 1 available,
   * -1 deactivated, so the availability check runs at most once.
   */
  static int loadState;
  static Class libraryClass= null;

  /**
   * Load the given library.
   */
  static c_libmsvcapi open (final RdpSettings2 o_settings, final String s_libraryName)
  {
    // The lock is the Class object of this type, looked up once through loadClass and cached in
    // libraryClass.
    synchronized (libraryClass != null ? libraryClass :
                  (libraryClass= loadClass ("hob.rdpsound.c_libmsvcapi")))
    {
      if (loadState == 0)
        try
        {
          if (o_settings.isLibraryAvailable ("hob.hltc.jnivcapi"))
            loadState= 1; /* marked as loaded */
          else
          {
            loadState= -1; /* marked as deactivated */

            return null;
          }
        }
        catch (Throwable o_t)
        {
          CoreUtils.logError (o_t);

          loadState= -1; // marked as inactivated

          return null;
        }
      else
        if (loadState == -1)
          return null; // marked as inactivated
    }

    final String s_host= o_settings.getOrDefault ("IPADDRESS", "");
    // VCFREELIBRARY=true gives bo_sleep false; the default false gives bo_sleep true, which the
    // constructor passes as option 0 with value 1.
    final boolean bo_sleep=!o_settings.getBoolean ("VCFREELIBRARY", false);
    final int i_prio= o_settings.getInt ("VCSENDPRIORITY", -1);
    // A zero handle means the load failed, so the failure is traced and null is returned.
    final long l_curHandle= n_init (s_libraryName);
    
    if (l_curHandle == 0)
    {
      o_settings.traceMessage ("Could not load library " + s_libraryName);
    }
    else
    {
      return new c_libmsvcapi (l_curHandle, s_host, bo_sleep, i_prio);
    }

    return null;
  }


  private c_libmsvcapi (final long l_handle, final String s_host, final boolean bo_sleep, final int i_prio)
  {
    this.handle = l_handle;
    n_set_additional_option (handle, 0, bo_sleep? 1 : 0);
    stage= 1;
    channelCount = n_get_channels (handle);
    this.ipAddress=s_host;
    this.priority = i_prio;
    stageEvents= new int[4];
    // With zero channels the array stays null, but the index check in getChannel means it is never
    // read.
    if (channelCount > 0) channels = new c_vcmsvcapi[channelCount];
  }

  /**
   * Return the number of virtual channels supported by this library.
   */
  int getChannelCount ()
  {
    return channelCount;
  }

  /**
   * Return name of given virtual channel.
   */
  String getChannelName (final int i_channelIndex)
  {
    if (i_channelIndex >= 0 && i_channelIndex < channelCount)
    {
      return n_get_channel_name (handle, i_channelIndex);
    }
    else
      throw new IllegalArgumentException ("invalid channel index");
  }
  /**
   * Return the channel for the given index, creating it on first use.
   */
  c_vcmsvcapi getChannel (final int i_channelIndex)
  {
    if (i_channelIndex >= 0 && i_channelIndex < channelCount)
    {
      c_vcmsvcapi o_channel= channels [i_channelIndex];

      // The channel is built on its first request and cached, so each index maps to one
      // c_vcmsvcapi for the life of this object.
      if (o_channel == null)
      {
        final String s_channelName= n_get_channel_name (handle, i_channelIndex);
        final int i_flags= n_get_channel_options (handle, i_channelIndex);

        channels [i_channelIndex]= o_channel= new c_vcmsvcapi (s_channelName, i_flags, this, i_channelIndex, priority);
      }

      return o_channel;
    }
    else
      throw new IllegalArgumentException ("invalid channel index");
  }

  /**
   * Change stage for connection (for notifying channel).
   */
  void setStage (final int i_stage)
  {
    // Maps event i_stage to a target level i_num and, for upward moves, to the code i_num2 stored
    // for unwinding; unknown values are ignored. For example, at level 1, setStage(5) targets
    // level 3: level 2 records and sends stageCodes[2]=1, level 3 records 6, then event 5 is sent
    // and stage becomes 3.
    int i_num= -1, i_num2= -1;
    switch (i_stage)
    {
      case 0: i_num= 1; i_num2= 0; break;
      case 1:
      case 2: i_num= 2; i_num2= 3; break;
      case 3: i_num= 1; break;
      case 4: i_num= 0; break;
      case 5: i_num= 3; i_num2= 6; break;
      case 6: i_num= 2; break;
      default: return;
    }
    // Moving up needs an unwind code, so events 3, 4 and 6 can only lower the level.
    if (i_num > stage && i_num2 != -1)
    {
      int i_curStage= stage;

      while (++i_curStage < i_num)
      {
        stageEvents[i_curStage]= stageCodes [i_curStage];
        n_send_init_event (this.handle, stageCodes [i_curStage], this.ipAddress);
      }
      stageEvents[i_curStage]= i_num2;
      n_send_init_event (this.handle, i_stage, this.ipAddress);
      stage= i_num;
    }
    else
      if (i_num < stage)
      {
        // Unwinding sends the recorded codes of the levels above the target, highest first, then
        // the event itself; from level 3, setStage(4) sends stageEvents[3], then stageEvents[2],
        // then 4, and leaves stage at 0.
        int i_curStage= stage;

        while (--i_curStage > i_num)
          n_send_init_event (this.handle, stageEvents[i_curStage + 1], this.ipAddress);
        n_send_init_event (this.handle, i_stage, this.ipAddress);
        stage= i_num;
      }
  }

  /**
   * Release the resources associated with this library.
   */
  void close ()
  {
    if (handle != 0)
    {
      n_dispose (handle);

      handle= 0;
    }
  }

  protected void finalize ()
  {
    close ();
  }

  /** Initialisation method that returns the library handle */
  private static native long n_init (String s_libName);
  private static native boolean n_set_additional_option (long l_handle, int i_optionIndex, int i_optionValue);
  private static native int n_get_channels (long l_handle);
  private static native String n_get_channel_name (long l_handle, int i_channelNo);
  private static native int n_get_channel_options (long l_handle, int i_channelNo);
  private static native boolean n_send_init_event (long l_handle, int i_eventType, String s_ip);

  private static native void n_dispose (long l_handle);

  static Class loadClass (final String s_cl)
  {
    try
    {
      return Class.forName (s_cl);
    }
    catch (final ClassNotFoundException o_e)
    {
      // Rethrown as NoClassDefFoundError, an unchecked error that keeps the ClassNotFoundException
      // message.
      throw new NoClassDefFoundError (o_e.getMessage ());
    }
  }
}
