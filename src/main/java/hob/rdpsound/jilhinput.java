/*
 * Gives access to a native keyboard hook and window helpers. The static helpers first make sure
 * the loaded flag is set through loadNativeLibrary, which returns false when the settings policy
 * refuses it. An instance opens a hook of a chosen type and starts one listener thread. That
 * thread polls getNextEvent while active and turns each event into a key or mouse call on the
 * handler. closeKeyHook clears active, closes the native hook and waits up to two seconds for the
 * thread.
 */
package hob.rdpsound;

import app.io.PlatformInfo;

import java.awt.Window;

/**
 * Native keyboard hook and window helpers.
 */

public class jilhinput implements Runnable {

  static private boolean libraryLoaded = false;

  static boolean loadNativeLibrary(RdpSettings2 settings) {

  try {
    // A policy refusal returns false without setting the flag, so the check is repeated on every
    // later call.
    if (!settings.checkPolicy("hob.keyboard.jnihkctrl")) {
       return false;
          }

    System.out.println("jilhinput.dll loaded successfully.");
    libraryLoaded = true;

  } catch(UnsatisfiedLinkError err) {
    settings.reportErrorWithCause("failed to load jilhinput.dll", err);
     return false;

  } catch(SecurityException se) {
    settings.reportErrorWithCause("failed to load jilhinput.dll", se);
    return false;
   }

  return true;
 }

  static boolean getKeyboardLayout(RdpSettings2 settings, int outBuffer[]) {
  // Returns false, without calling the native method, when the library cannot be marked loaded.
  if(!libraryLoaded) if(!loadNativeLibrary(settings))return false;
  return getKeyboardLayoutID(outBuffer) != 0;
 }

  static String getImeFile(RdpSettings2 settings, int layoutID) {
  if(!libraryLoaded) if(!loadNativeLibrary(settings)) return null;
  return getImeFileName(layoutID);
 }

  long findWindowHandle(Window window, String windowTitle) {
    return getSunVM14Hwnd( window, windowTitle );
  }

  static boolean isWindowForeground(RdpSettings2 settings, long winHandle) {
   if(!libraryLoaded) if(!loadNativeLibrary(settings)) return false;
   return isForegroundWindow(winHandle);
  }

  private KeyboardHook handler;
  private Thread   thread;
  private boolean  active;
  private int      hookType;
  private int      hookOption;

  public jilhinput(KeyboardHook handler) {
    // The constructor throws when the library cannot be marked loaded, so every instance can use
    // the native hook methods.
    if(!libraryLoaded) if(!loadNativeLibrary(handler.getConfig()))
      throw new RuntimeException("Could not create hook");
    this.handler = handler;
   }

  boolean openKeyHook(int type, int mode) {
    // Type 1 gives hook 1 and type 2 gives hook 2. Type 3 gives hook 2 only in mode 3, else hook
    // 1, and any other type fails.
    switch(type) {
      case 1:    hookType = 1;  break;
      case 3:    hookType = mode == 3 ? 2 : 1; break;
      case 2:    hookType = 2;  break;
      default:
        System.out.println("openKeyHook wrong type: " + type);
        return false;
     }

    // hookOption becomes 1 on platforms other than Win9x and NT, or on Java older than 1.4;
    // otherwise it keeps its earlier value, 0 at first.
    if (!PlatformInfo.isWin9x() && !PlatformInfo.isWinNt()) {
      hookOption = 1;
    } else if (!PlatformInfo.isJavaAtLeast14()) {
      hookOption = 1;
     }

    boolean result = openHook( hookType,  hookOption );
    if (result) {
      active = true;
      // Only one listener thread is started; a thread that is still running is reused when the
      // hook is opened again.
      if (thread == null) {
        thread = new Thread( this, "Keyboard hook listener" );
        thread.start();
      }
     }
    return result;
  }

  void closeKeyHook() {
    if(!active)  return;
    // The thread is copied first because run sets the field to null when it exits.
    Thread thread = this.thread;
    active = false;
    closeHook();
    if (thread != null)
      try {
        thread.join(2000);
       } catch (Exception ex) {
        System.out.println("jilhinput closeKeyHook(): " + ex);
           }
   }

  // polls the native hook and forwards its events to the handler
  public void run() {
     int evntBuff[] = new int[3];

      // When no event is ready the loop polls again at once. Slot 2 holds the event type and slots
      // 0 and 1 its arguments. Types 0 and 1 call pressed and released with the slots in the order
      // 1, 0; type 3 posts slot 0; types 4 to 7 post mouse events of kind 1 or 2 with the flag
      // false or true; any other type is ignored.
      while (active) {
             if (!getNextEvent(evntBuff)) continue;

             if (evntBuff[2] == 0) handler.onKeyPressed(evntBuff[1], evntBuff[0]);
        else if (evntBuff[2] == 1) handler.onKeyReleased(evntBuff[1], evntBuff[0]);
        else if (evntBuff[2] == 3) handler.postKeyEvent(evntBuff[0]);
        else if (evntBuff[2] == 4) handler.postMouseEvent( 1, evntBuff[0], evntBuff[1], false );
        else if (evntBuff[2] == 5) handler.postMouseEvent( 1, evntBuff[0], evntBuff[1], true  );
        else if (evntBuff[2] == 6) handler.postMouseEvent( 2, evntBuff[0], evntBuff[1], false  );
        else if (evntBuff[2] == 7) handler.postMouseEvent( 2, evntBuff[0], evntBuff[1], true  );
     }
    // Clearing the field lets a later openKeyHook start a new listener.
    thread = null;
  }

  private native boolean openHook(int type, int remoteCtl);
  private native boolean closeHook();
  private native boolean getNextEvent(int outBuff[]);

  private static native int    getKeyboardLayoutID(int outBuff[]);
  private static native String getImeFileName(int layoutID);

  native static int minimizeWindow(long winHandle);
  private static native long getSunVM14Hwnd(Window panel, String title);
  private static native boolean isForegroundWindow(long winHandle);

}
