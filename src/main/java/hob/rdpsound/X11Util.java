/*
 * Reads the pointer mapping into a byte array, either through a JSLinJni native context or, when
 * that is unavailable, through methods and a field looked up reflectively once by loadX11.
 * getPointerMapping opens a display with openDisplay, which also returns flags saying whether to
 * take the AWT lock and whether to close the display. It then reads the mapping inside the lock
 * and closes the display in a finally block. The class is also a KeyHotkeyHandler whose sendKey
 * traces each key before delegating and whose isReady reports isActive.
 */
package hob.rdpsound;

import app.io.CoreUtils;
import app.io.JSLinJni;
import app.io.TraceWriter;
import app.text.StringTable;
import app.view.render.StatusCheck;

import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class X11Util extends KeyHotkeyHandler
    implements StatusCheck
{

    /**
     * -1 before the first loadX11 call, 1 once every reflective member was found, 0 after a
     * failure; the result is kept, so loading is attempted only once.
     */
    private static int loadState = -1;
    /**
     * Reflective members filled only by a successful loadX11; getDisplayMethod may stay null when
     * the toolkit lacks getDisplay.
     */
    private static Method awtLockMethod;
    private static Method awtUnlockMethod;
    private static Method getDisplayMethod;
    private static Method xOpenDisplayMethod;
    private static Method xCloseDisplayMethod;
    private static Method xKeycodeToKeysymMethod;
    private static Method xKeysymToKeycodeMethod;
    private static Method xGetPointerMappingMethod;
    private static Field ibufferField;
    private static Method toBytesMethod;
    /**
     * Boxed zero passed as the argument of XOpenDisplay.
     */
    private static final Long zeroLong;
    private static final int G = "".length();
    private static final int H;
    private static final int I;
    private static final int J;
    private static final String stringTable[] = {
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", ""
    };
    /**
     * Expected return class for toBytes, loaded lazily through loadClass on first use.
     */
    static Class cachedClass;

    public X11Util(String s, SessionWindow2 sessionwindow2, hob.rdp.FrameEncoder frameencoder, int i, boolean flag)
    {
        super(s, sessionwindow2, frameencoder, i, flag);
    }

    /**
     * Synchronized so concurrent callers share a single attempt; returns false only after a failed
     * load.
     */
    private static synchronized boolean loadX11()
    {
        if(loadState < 0)
        {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            try
            {
                Class class1 = toolkit.getClass();
                Method method = class1.getMethod("", null);
                // Each return-type mismatch throws NoSuchMethodException or NoSuchFieldException,
                // so it ends in the catch below with loadState 0, just like a missing member.
                if(method.getReturnType() != Void.TYPE)
                    throw new NoSuchMethodException("void awtLock()");
                Method method1 = class1.getMethod("awtUnlock", null);
                if(method1.getReturnType() != Void.TYPE)
                    throw new NoSuchMethodException("void awtUnlock()");
                // A missing getDisplay is tolerated: method2 stays null and openDisplay opens its
                // own display instead.
                Method method2 = null;
                try
                {
                    method2 = class1.getDeclaredMethod("getDisplay", null);
                    if(method2.getReturnType() != Long.TYPE)
                        throw new NoSuchMethodException("long getDisplay()");
                    method2.setAccessible(true);
                }
                catch(NoSuchMethodException _ex) { }
                Class class2 = Class.forName("");
                Method method3 = class2.getDeclaredMethod("XOpenDisplay", new Class[] {
                    Long.TYPE
                });
                if(method3.getReturnType() != Long.TYPE)
                    throw new NoSuchMethodException("long XOpenDisplay(long)");
                // XCloseDisplay's return type is not checked, because closeDisplay ignores the
                // result.
                Method method4 = class2.getDeclaredMethod("XCloseDisplay", new Class[] {
                    Long.TYPE
                });
                Method method5 = class2.getDeclaredMethod("", new Class[] {
                    Long.TYPE, Integer.TYPE, Integer.TYPE
                });
                if(method5.getReturnType() != Long.TYPE)
                    throw new NoSuchMethodException("long XKeycodeToKeysym(long,int,int)");
                Method method6 = class2.getDeclaredMethod("", new Class[] {
                    Long.TYPE, Long.TYPE
                });
                if(method6.getReturnType() != Integer.TYPE)
                    throw new NoSuchMethodException("int XKeysymToKeycode(long,long)");
                Method method7 = class2.getDeclaredMethod("XGetPointerMapping", new Class[] {
                    Long.TYPE, Long.TYPE, Integer.TYPE
                });
                if(method7.getReturnType() != Integer.TYPE)
                    throw new NoSuchMethodException("int XGetPointerMapping(long,long,int)");
                Field field = class2.getDeclaredField("ibuffer");
                if(field.getType() != Long.TYPE)
                    throw new NoSuchFieldException("long ibuffer");
                Method method8 = Class.forName("").getDeclaredMethod("toBytes", new Class[] {
                    Long.TYPE, Integer.TYPE
                });
                if(method8.getReturnType() != (cachedClass != null ? cachedClass : (cachedClass = loadClass("")))) 
                    throw new NoSuchMethodException("byte[] toBytes(long,int)");
                // Members are made accessible and stored only after every check passed, so
                // loadState 1 means all of them are set except possibly getDisplayMethod.
                method3.setAccessible(true);
                method4.setAccessible(true);
                method5.setAccessible(true);
                method6.setAccessible(true);
                method7.setAccessible(true);
                field.setAccessible(true);
                method8.setAccessible(true);
                awtLockMethod = method;
                awtUnlockMethod = method1;
                getDisplayMethod = method2;
                xOpenDisplayMethod = method3;
                xCloseDisplayMethod = method4;
                xKeycodeToKeysymMethod = method5;
                xKeysymToKeycodeMethod = method6;
                xGetPointerMappingMethod = method7;
                ibufferField = field;
                toBytesMethod = method8;
                loadState = 1;
            }
            catch(Throwable throwable)
            {
                // Any failure is reported, passed to rethrowIfThreadDeath and recorded as 0, so
                // later calls fail at once.
                System.err.println(new StringBuffer().append("load_x11util: failed - ").append(throwable).toString());
                CoreUtils.rethrowIfThreadDeath(throwable);
                loadState = 0;
            }
        }
        return loadState != 0;
    }

    private static Long getDisplayHandle()
        throws IllegalAccessException, InvocationTargetException
    {
        // null means no shared toolkit display is available; the method is invoked statically.
        if(getDisplayMethod == null)
            return null;
        else
            return (Long)getDisplayMethod.invoke(null, null);
    }

    private static void lockAwtIfNeeded(int i)
        throws IllegalAccessException, InvocationTargetException
    {
        // Bit 1 of the flags from openDisplay selects locking; the 0 from the JSLinJni path skips
        // it.
        if((i & 1) == 0)
        {
            return;
        } else
        {
            awtLockMethod.invoke(null, null);
            return;
        }
    }

    private static void unlockAwtIfNeeded(int i)
        throws IllegalAccessException, InvocationTargetException
    {
        if((i & 1) == 0)
        {
            return;
        } else
        {
            awtUnlockMethod.invoke(null, null);
            return;
        }
    }

    // Bit 1 of the returned flags asks for the AWT lock, bit 2 marks a display that must not be closed.
    private static Long openDisplay(JSLinJni jslinjni, int ai[])
        throws IllegalAccessException, InvocationTargetException
    {
        // Flags are reset first so the JSLinJni path returns 0: no AWT lock, and the context is
        // closed afterwards.
        ai[0] = 0;
        if(jslinjni != null)
            return new Long(jslinjni.openContext());
        Long long1 = getDisplayHandle();
        if(long1 != null)
        {
            // The toolkit's own display gives 3: locked, with bit 2 keeping closeDisplay from
            // closing a display this class did not open.
            ai[0] = 3;
            return long1;
        } else
        {
            // A freshly opened display gives 1: locked and closed afterwards.
            ai[0] = 1;
            return (Long)xOpenDisplayMethod.invoke(null, zeroLong);
        }
    }

    private static void closeDisplay(JSLinJni jslinjni, Long long1, int i)
        throws IllegalAccessException, InvocationTargetException
    {
        // Flags with bit 2, such as 3 for the toolkit display, leave the handle open.
        if((i & 2) != 0)
            return;
        if(jslinjni != null)
        {
            jslinjni.closeContext(long1.longValue());
            return;
        } else
        {
            xCloseDisplayMethod.invoke(null, long1);
            return;
        }
    }

    private static int readPointerMapping(JSLinJni jslinjni, Long long1, byte abyte0[])
        throws IllegalAccessException, InvocationTargetException
    {
        if(jslinjni != null)
            return jslinjni.getPointerMapping(long1.longValue(), abyte0);
        // The reflective path reads at most 32 entries: a 64-byte buffer asks for 32, a 10-byte
        // one for 10.
        int i = abyte0.length;
        if(i > 32)
            i = 32;
        // The read goes through the static native buffer held in ibuffer; a zero buffer address
        // yields -1 without calling the pointer-mapping method.
        Long long2 = (Long)ibufferField.get(null);
        if(long2.longValue() == 0L)
            return -1;
        Integer integer = (Integer)xGetPointerMappingMethod.invoke(null, new Object[] {
            long1, long2, new Integer(i)
        });
        // Zero or negative results are returned as they are and nothing is copied.
        if(integer.intValue() <= 0)
            return integer.intValue();
        int j = integer.intValue();
        // The count is clamped to the requested size before copying; e.g. a result of 5 with i of
        // 32 copies 5 bytes into the front of abyte0.
        if(j > i)
            j = i;
        byte abyte1[] = (byte[])toBytesMethod.invoke(null, new Object[] {
            long2, new Integer(j)
        });
        System.arraycopy(abyte1, 0, abyte0, 0, j);
        return j;
    }

    public static int getPointerMapping(JSLinJni jslinjni, byte abyte0[], TraceWriter tracewriter)
    {
        // An absent or unavailable JSLinJni is dropped to null, so every helper below takes the
        // reflective path, which needs a successful loadX11; otherwise the result is -1.
        if(jslinjni == null || !jslinjni.isAvailable())
        {
            if(tracewriter != null)
                tracewriter.writePair("", new StringBuffer().append("JSLinJni-Xlib is not supported (").append(jslinjni).append(")").toString());
            jslinjni = null;
            if(!loadX11())
            {
                if(tracewriter != null)
                    tracewriter.writePair("", "sun.awt.X11.XlibWrapper is not supported");
                return -1;
            }
        }
        Long long1 = null;
        // i stays 0 and long1 null if openDisplay throws, so the finally block closes nothing.
        int i = 0;
        try
        {
            int ai[] = new int[1];
            long1 = openDisplay(jslinjni, ai);
            i = ai[0];
            int k;
            try
            {
                // The inner finally unlocks before the outer finally closes the display, so
                // closing happens outside the AWT lock.
                lockAwtIfNeeded(i);
                k = readPointerMapping(jslinjni, long1, abyte0);
            }
            finally
            {
                unlockAwtIfNeeded(i);
            }
            return k;
        }
        catch(InvocationTargetException invocationtargetexception)
        {
            // Failures inside invoked methods are unwrapped; the stack trace is printed except for
            // UnsatisfiedLinkError, and -1 is returned.
            Throwable throwable = invocationtargetexception.getTargetException();
            System.err.println(new StringBuffer().append("get_x11_pointer_mapping: failed(1) - ").append(throwable).toString());
            if(!(throwable instanceof UnsatisfiedLinkError))
                throwable.printStackTrace();
            return -1;
        }
        catch(IllegalAccessException illegalaccessexception)
        {
            System.err.println(new StringBuffer().append("get_x11_pointer_mapping: failed(2) - ").append(illegalaccessexception).toString());
            illegalaccessexception.printStackTrace();
            return -1;
        }
        finally
        {
            // Close errors are reported and swallowed, apart from what rethrowIfThreadDeath
            // rethrows, so they do not replace the returned value.
            if(long1 != null)
            {
                try
                {
                    closeDisplay(jslinjni, long1, i);
                }
                catch(Throwable throwable1)
                {
                    System.err.println(new StringBuffer().append("get_x11_pointer_mapping: failed(3) - ").append(throwable1).toString());
                    CoreUtils.rethrowIfThreadDeath(throwable1);
                }
            }
        }
    }

    protected void sendKey(int i, boolean flag)
    {
        // Trace type 3 marks a release and 2 a press, as in KeyboardHook's sendKey.
        if(getTraceLog() != null)
            traceEvent(flag ? (byte)3 : 2, i);
        super.sendKey(i, flag);
    }

    /**
     * StatusCheck readiness follows isActive from the base handler.
     */
    public boolean isReady()
    {
        return isActive();
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so callers need not catch a checked
     * exception.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Runs at class load, so zeroLong is set before openDisplay can pass it to XOpenDisplay.
     */
    static 
    {
        zeroLong = new Long(0L);
        H = "".length();
        I = StringTable.blankRow.length;
        J = StringTable.blankTriple.length;
    }
}
