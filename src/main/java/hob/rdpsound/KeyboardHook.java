/*
 * Installs a native keyboard hook through jilhinput for a session window and turns hooked key
 * events into key sends on the base handler. onKeyPressed and onKeyReleased take a scan code and a
 * virtual key code, map the virtual code through keyTable, update local modifier copies, test
 * hotkeys, rewrite a few keys and call sendKey. The hook's lifecycle rests on hookStale: resetHook
 * and deferred installs set it, and resync(true) reinstalls a stale hook. pollAsyncKeys and
 * updateModifiers copy the base class's modifier state back into the local copies.
 */
package hob.rdpsound;

import app.io.PlatformInfo;
import app.io.Settings;
import hob.rdp.FrameEncoder;
import hob.ui.BaseComponent;
import hob.ui.SwingUtils;
import hob.ui.WindowSupport;

import java.io.IOException;

class KeyboardHook extends KeyHotkeyHandler
{

    /**
     * Native hook wrapper created with this handler; closeKeyHook on it is how releaseHook and
     * resetHook stop the hook.
     */
    private final jilhinput input;
    /**
     * Mode 0 means no hook: setHookMode rejects it and resync never reinstalls it. On Win9x any
     * nonzero mode is forced to 1.
     */
    private int hookMode;
    /**
     * Either 3 or 0, from the boolean given to setHookMode or installHook; resync turns a nonzero
     * value back into that boolean.
     */
    private int hookFlags;
    /**
     * True while no hook is open, because resetHook closed it or its install was deferred for a
     * background window; cleared only after openKeyHook succeeds.
     */
    private boolean hookStale = false;
    /**
     * Modifier state as seen by the hook, set in mapModifierKey and overwritten from the base
     * class's altDown, ctrlDown, leftCtrlDown and shiftDown in pollAsyncKeys and updateModifiers.
     */
    private boolean altDown2;
    private boolean ctrlDown2;
    /**
     * Set only by case 29 in mapModifierKey, never by 285, so it tells which ctrl key is held; it
     * decides whether 312 counts as alt.
     */
    private boolean leftCtrlDown2;
    private boolean shiftDown2;
    // Maps Windows virtual key codes to Java key codes; -1 and 0 keep the incoming code.
    static final int keyTable[] = {
        -1, -1, -1, 3, -1, -1, -1, -1, 8, 9, 
        -1, -1, 12, 10, -1, -1, 16, 17, 18, -1, 
        20, -1, -1, -1, -1, -1, -1, 27, -1, -1, 
        -1, -1, 32, 33, 34, 35, 36, 37, 38, 39, 
        40, -1, -1, -1, 154, 155, 127, 156, 48, 49, 
        50, 51, 52, 53, 54, 55, 56, 57, -1, -1, 
        -1, -1, -1, -1, -1, 65, 66, 67, 68, 69, 
        70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 
        80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 
        90, 524, 524, 525, -1, 0, 96, 97, 98, 99, 
        100, 101, 102, 103, 104, 105, 106, 107, -1, 109, 
        110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 
        120, 121, 122, 123, 61440, 61441, 61442, 61443, 61444, 61445, 
        61446, 61447, 61448, 61449, 61450, 61451, -1, -1, -1, -1, 
        -1, -1, -1, -1, 144, 145, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        16, 16, 17, 17, 18, 65406, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, -1, -1, 0, 521, 44, 45, 
        46, 520, 0, 0, 0, -1, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        0, 130, 129, 0, -1, -1, -1, 153, -1, -1, 
        -1, -1, -1, -1, 0, 0, 0, -1, 0, 0, 
        -1, -1, 241, -1, 244, -1, 245, -1, -1, -1, 
        0, -1, 0, -1, -1, -1
    };


    public KeyboardHook(SessionWindow2 sessionwindow2, FrameEncoder frameencoder)
    {
        super("Hook", sessionwindow2, frameencoder, 12, true);
        input = new jilhinput(this);
        Settings settings = getConfig();
        // A KEYBOARDHOOK value for which equalsValue matches gives mode 0; otherwise the setting
        // is read as an integer defaulting to 3.
        if(settings.equalsValue("KEYBOARDHOOK", ""))
            hookMode = 0;
        else
            hookMode = settings.getInt("KEYBOARDHOOK", 3);
        // _USERHOOKMODE is read with the result above as its default, so it overrides that result.
        hookMode = settings.getInt("_USERHOOKMODE", hookMode);
        // Mode 0 survives on Win9x; only nonzero modes are clamped.
        if(PlatformInfo.isWin9x() && hookMode != 0)
            hookMode = 1;
    }

    boolean setHookMode(int i, boolean flag)
    {
        if(PlatformInfo.isWin9x() && i != 0)
            i = 1;
        // Mode 0 is refused before anything changes, so a running hook stays as it is.
        if(i == 0)
            return false;
        int j = flag ? 3 : 0;
        // Only a change in mode or flags touches the hook: resetHook closes it and marks it stale,
        // so reinstallHook below really calls installHook with the new values instead of returning
        // early.
        if(hookMode != i || hookFlags != j)
        {
            resetHook();
            hookMode = i;
            hookFlags = j;
            reinstallHook(flag);
        }
        return true;
    }

    int getHookMode()
    {
        return hookMode;
    }

    boolean switchHookMode(int i, boolean flag)
    {
        boolean flag1 = PlatformInfo.isProtectedMode(getConfig().getHomeDir());
        if(PlatformInfo.isWin9x() && i != 0)
            i = 1;
        // In protected mode any mode above 1 drops to 1 after a warning is printed.
        if(flag1 && i > 1)
        {
            System.out.println("Warning: Switching the keyboard settings, since JWT is running within Internet Explorer's protected mode!");
            System.out.println("   Hence, the windows key combinations can't applied on the server!");
            i = 1;
        }
        // installHook records hookFlags itself; hookMode is updated only when it reports success,
        // which includes a deferred install.
        if(!installHook(i, flag))
            return false;
        hookMode = i;
        return true;
    }

    void releaseHook()
    {
        input.closeKeyHook();
    }

    protected boolean resync(boolean flag)
    {
        if(!super.resync(flag))
            return false;
        FrameEncoder frameencoder = getStateStore();
        // On resync(true), keys 347, 348 and 349 that the state store shows as set are sent with
        // flag true, the same flag onKeyReleased uses.
        if(flag && frameencoder != null)
        {
            if(frameencoder.isSet(347))
                sendKey(347, true);
            if(frameencoder.isSet(348))
                sendKey(348, true);
            if(frameencoder.isSet(349))
                sendKey(349, true);
        }
        // A stale hook is reinstalled only when a mode above 0 is set; resync(false) closes the
        // hook and marks it stale so the next resync(true) opens it again.
        if(flag)
        {
            if(getHookMode() > 0 && isHookStale() && !reinstallHook(hookFlags != 0))
                return false;
        } else
        {
            resetHook();
        }
        return true;
    }

    private void resetHook()
    {
        input.closeKeyHook();
        hookStale = true;
    }

    private boolean installHook(int i, boolean flag)
    {
        java.awt.Component component = null;
        SessionWindow2 sessionwindow2 = host;
        // With flag true the toolbar component is preferred when it exists; otherwise the
        // session's AWT component is used.
        if(flag)
        {
            BaseComponent basecomponent = sessionwindow2.getExistingToolbar();
            if(basecomponent != null)
                component = (java.awt.Component)basecomponent.getValue();
        }
        if(component == null)
            component = sessionwindow2.getAwtComponent();
        // l stays 0 when there is no component; the jilhinput lookup on the containing window is
        // tried first and WindowSupport's handle is the fallback.
        long l = 0L;
        if(component != null)
        {
            java.awt.Window window = SwingUtils.windowOf(component);
            if(window != null)
                l = input.findWindowHandle(window, System.getProperty("java.home"));
            if(l == 0L)
                l = WindowSupport.getInstance().getWin32Hwnd(sessionwindow2.getAwtComponent());
        }
        hookFlags = flag ? 3 : 0;
        // The hook is installed later when the window is not in the foreground.
        if(l != 0L && !jilhinput.isWindowForeground(getConfig(), l) && WindowSupport.getInstance().isNativeSupported())
        {
            // Returning true while stale lets a later resync(true) finish the install through
            // reinstallHook.
            hookStale = true;
            return true;
        }
        // A failed openKeyHook returns false and leaves hookStale as it was.
        if(input != null && !input.openKeyHook(i, hookFlags))
            return false;
        hookStale = false;
        return true;
    }

    private boolean reinstallHook(boolean flag)
    {
        // A hook that is already open counts as success and is left alone.
        if(!hookStale)
            return true;
        return installHook(hookMode, flag);
    }

    private boolean isHookStale()
    {
        return hookStale;
    }

    public void postKeyEvent(int i)
    {
        try
        {
            FrameEncoder frameencoder = getStateStore();
            // The current time is truncated to int; negative codes go through writeSigned, zero
            // and positive ones through writePositive. An IOException is dropped, so a failed
            // write loses the event.
            if(i < 0)
                frameencoder.writeSigned((int)System.currentTimeMillis(), 0, 0, i);
            else
                frameencoder.writePositive((int)System.currentTimeMillis(), 0, 0, i);
        }
        catch(IOException _ex) { }
    }

    public void postMouseEvent(int i, int j, int k, boolean flag)
    {
        try
        {
            FrameEncoder frameencoder = getStateStore();
            // flag picks writeFlagged over writeMarker; the time stamp is truncated as in
            // postKeyEvent and write failures are dropped.
            if(!flag)
                frameencoder.writeMarker((int)System.currentTimeMillis(), j, k, i);
            else
                frameencoder.writeFlagged((int)System.currentTimeMillis(), j, k, i);
        }
        catch(IOException _ex) { }
    }

    // Tracks the modifier state from the scan code and returns the key code to use.
    private int mapModifierKey(int i, int j, boolean flag)
    {
        switch(i)
        {
        case 29: // '\035'
            // Sets both ctrl flags, while 285 below sets only ctrlDown2.
            leftCtrlDown2 = ctrlDown2 = flag;
            return 17;

        case 54: // '6'
        case 42: // '*'
            shiftDown2 = flag;
            return 16;

        case 56: // '8'
            altDown2 = flag;
            return 18;

        case 285: 
            ctrlDown2 = flag;
            return 17;

        case 312: 
            // With left ctrl held, 312 counts as alt only when disableAltGr is set; e.g.
            // leftCtrlDown2 true and disableAltGr false give altDown2 false even on press.
            altDown2 = flag && (!leftCtrlDown2 || disableAltGr);
            return 18;
        }
        // Any other scan code leaves the flags alone and keeps the mapped code j.
        return j;
    }

    public void onKeyPressed(int i, int j)
    {
        if(getTraceLog() != null)
            traceEvent((byte)0, i, j);
        int k = mapKeyCode(j);
        // Computed before mapModifierKey updates the flags, so a modifier key's own press does not
        // start hotkey matching; scan codes 59 to 68 are matched even with no modifier held.
        boolean flag = i >= 59 && i <= 68 || shiftDown2 || ctrlDown2 || altDown2;
        k = mapModifierKey(i, k, true);
        // Key code 127 with both alt and ctrl down is dropped without being sent.
        if(k == 127 && altDown2 && ctrlDown2)
            return;
        if(flag)
        {
            // Result 1 consumes the key; 2 consumes it and clears every local modifier flag; any
            // other result lets the key through.
            int l = matchHotkey(k, ctrlDown2, shiftDown2, altDown2);
            if(l == 1)
                return;
            if(l == 2)
            {
                altDown2 = ctrlDown2 = leftCtrlDown2 = shiftDown2 = false;
                return;
            }
        }
        // With disableAltGr, 312 is sent as 29 then 56, the same order onKeyReleased uses for the
        // release.
        if(i == 312 && disableAltGr)
        {
            sendKey(29, false);
            sendKey(56, false);
            return;
        }
        // Key code 19 is sent as 541 followed by 69.
        if(k == 19)
        {
            sendKey(541, false);
            sendKey(69, false);
            return;
        }
        // Scan code 325 is sent as 69.
        if(i == 325)
            i = 69;
        sendKey(i, false);
    }

    public void onKeyReleased(int i, int j)
    {
        if(getTraceLog() != null)
            traceEvent((byte)1, i, j);
        int k = mapKeyCode(j);
        // Releases never run hotkey matching; mapModifierKey clears the matching modifier flag
        // here.
        k = mapModifierKey(i, k, false);
        // While hasPending is set and consumeKey returns true for k, the release is swallowed and
        // nothing is sent.
        if(hasPending && consumeKey(k))
            return;
        if(i == 312 && disableAltGr)
        {
            sendKey(29, true);
            sendKey(56, true);
            return;
        }
        if(k == 19)
        {
            sendKey(541, true);
            sendKey(69, true);
            return;
        }
        if(i == 325)
            i = 69;
        sendKey(i, true);
    }

    protected void sendKey(int i, boolean flag)
    {
        // Trace type 3 marks a release (flag true) and 2 a press, written before delegating.
        if(getTraceLog() != null)
            traceEvent(flag ? (byte)3 : 2, i);
        super.sendKey(i, flag);
    }

    public int pollAsyncKeys()
        throws IOException
    {
        int j = super.pollAsyncKeys();
        if(nativeKeys != null)
        {
            // A negative async key state counts as down; when it differs from the base class's
            // scrollLockDown or capsLockDown, 347 or 348 is sent with the opposite of that flag.
            if(nativeKeys.getAsyncKeyState(91) < 0 != scrollLockDown)
                sendKey(347, !scrollLockDown);
            if(nativeKeys.getAsyncKeyState(92) < 0 != capsLockDown)
                sendKey(348, !capsLockDown);
        }
        // After polling, the base class's modifier state replaces the hook's copies, so both agree
        // again.
        altDown2 = altDown;
        ctrlDown2 = ctrlDown;
        leftCtrlDown2 = leftCtrlDown;
        shiftDown2 = shiftDown;
        return j;
    }

    protected void updateModifiers(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4)
    {
        // The base class updates its flags first; the hook's copies then take those values.
        super.updateModifiers(flag, flag1, flag2, flag3, flag4);
        altDown2 = altDown;
        ctrlDown2 = ctrlDown;
        leftCtrlDown2 = leftCtrlDown;
        shiftDown2 = shiftDown;
    }

    protected static int mapKeyCode(int i)
    {
        // Codes above 254 pass through unchanged; i must not be negative, because it indexes
        // keyTable directly.
        if(i > 254)
            return i;
        int j = keyTable[i];
        // Entries -1 and 0 both keep i, so index 0 (entry -1) returns 0, while index 46 returns
        // 127, the code onKeyPressed drops when ctrl and alt are down.
        if(j == -1 || j == 0)
            return i;
        else
            return j;
    }

}
