package hob.rdpsound;

import app.audio.AudioManager;
import hob.comm.Hobjni;
import app.io.ActionCallback;
import app.io.BaseRegistry;
import app.io.ByteReader;
import app.io.Config;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.KeyValuePair;
import app.io.PlatformInfo;
import app.io.PropertyMap;
import app.io.RegistryAccessException;
import app.io.RegistryException;
import app.io.Settings;
import app.io.WebResourceManager;
import app.io.WinRegistry;
import app.io.XmlRegistry;
import app.io.c_winjni;
import app.tools.AppHelper;
import app.tools.HOBException;
import app.tools.Registry;
import hob.ui.WindowSupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;
import hob.hltc.RdpConstants;

/**
 * Base class of the JWT client.
 * <p>
 * It keeps track of the client sessions, loads the native libraries through
 * the web resource manager and delivers native system events to registered
 * handlers.
 * <p>
 * It also defines the descriptors of the JWT objects that are passed as
 * callback arguments.
 */
abstract class JwtClientBase implements Config, Runnable
{
    private static final Object[] nameAttrs = { "name", null };

    /**
     * This self-reference must be set before classAttr is built. The array is cyclic, so code that
     * walks descriptors needs to stop at _extends.
     */
    static
    {
        /* the second member refers back to the attribute list itself */
        nameAttrs[1] = new KeyValuePair("_extends",nameAttrs);
    }

    /* The attribute naming the class of a JWT object.
     */
    public static final KeyValuePair classAttr = new KeyValuePair("_class",nameAttrs);

    /* This is the descriptor for the base class from which the JWT classes are
     * derived. It does not need to be visible outside the client.
     * The first member of this set is the descriptor name, the element defines
     * the parent class.
     */
    private static final Object[] jwtObjectDesc = makeDescriptor(
                        /* new */           "JWTObject",
                        /* of */            null);

    /* This is the descriptor that describes JWT classes without associating any
     * values to the instance.
     */
    private static final Object[] classOnlyDesc = {
                        /* element
                         */              classAttr
    };

    private static final Object[] jwtEventDesc = makeNamedDescriptor("JWTEvent");

    /* This is the descriptor that describes JWT event arguments.
     */
    private static final Object[] eventArgsDesc = {
                        /* element
                         */              classAttr,
                        /* element
                         */              "name",
                        /* element
                         */              "return_values"
    };

    /* The descriptor of a JWT session event, derived from JWTEvent.
     */
    private static final Object[] jwtSessionEventDesc=makeDescriptor(
                        /* new */           "JWTSessionEvent",
                        /* of */            jwtEventDesc);

    private static final Object[] jwtSessionDesc = makeNamedDescriptor("JWTSession");

    /* The arguments and descriptor for a JWT session.
     */
    private static final Object[] sessionArgsDesc = {
                        /* element
                         */              classAttr,
                        /* element
                         */              "profile",
                        /* element
                         */              "unique_id"
    };

    private static final Object[] sessionEventArgsDesc = {
                        /* element
                         */              classAttr,
                        /* element
                         */              "name",
                        /* element
                         */              "return_values",
                        /* element
                         */              new KeyValuePair("session",sessionArgsDesc)
    };

    /* This is the descriptor for JWT session states.
     */
    private static final Object[] jwtSessionStateDesc = makeNamedDescriptor("JWTSessionState");

    /* The arguments and descriptor for a JWT session state notification.
     */
    private static final Object[] sessionStateArgsDesc = {
                        /* element
                         */              classAttr,
                        /* element
                         */              "state",
                        /* element
                         */              "reason"
    };

    private URL baseUrl;
    private URL configUrl;

    public JwtClientBase()
    {
    }

    /** Initializes the objects used for web installation and loads the
     * native code.
     * @param baseUrl is used to tell the webResource manager where to look for
     * resources delivered via HTTP. If this is null, the local resource manager
     * is used.
     * @param libDir is passed to the resource manager.
     * @param baseDir specifies the base directory for the client installation.
     * If set to null, a directory below the data directory is used, otherwise
     * the lib subdirectory of baseDir.
     * @param libTable is passed to the resource manager as filters.
     */
    protected void initWebResources(URL baseUrl, String libDir, File baseDir, String libTable[])
    {
        File libDirPtr;

        if (baseDir != null)
        {
            libDirPtr = new File(baseDir,"lib".replace('/',File.separatorChar));
            // An existing help server setting is kept. Otherwise it points at baseDir/www with
            // forward slashes and a trailing slash.
            if ((String)Registry.lookup("HOB_Help_Server") == null)
            {
                String helpBasePath = new File(baseDir,"www").getAbsolutePath();
                Registry.store("HOB_Help_Server",
                               (helpBasePath+"/")
                               .replace('\\','/'));
            }
        } else
        {
            libDirPtr = new File(RdpConstants.getDataDirectory(),"addwebres");
            libDirPtr.mkdirs();
        }

        WebResourceManager resourceManager;
        resourceManager = new WebResourceManager(baseUrl, libDir, libDirPtr,
                                                 IoUtil.createDigest(1));
        if (libTable != null)
        {
            resourceManager.setFilters(libTable);
        }
        webResources = resourceManager;

        if (baseUrl != null)
        {
            try
            {
                /* external configuration */
                resourceManager.loadXml("hob.xml");
            } catch(Exception e)
            {
                System.err.println("Could not load web resource hob.xml: "+e);
            }

            // In Java Web Start mode, every listed library is installed up front and baseUrl stays
            // null, so isLibraryAvailable then takes the local path branch. One failed install is logged
            // and does not stop the others.
            if (AppHelper.webStart)
            {
                /* in Java Web Start mode, install all JNI libraries */
                configUrl = baseUrl;
                String libraries[] = new String[]
                {
                    "hob.comm.jnisyswin",
                    "hob.cuc.jnisyswin",
                    "hob.comm.jnisyslin",
                    "hob.comm.jnisysmac",
                    "hob.audio.jnimms",
                    "hob.keyboard.jnihkctrl",
                    "hob.hltc.jnivcapi",
                    "hob.hltc.jnidr",
                    "hob.hltc.jniprt",
                    "hob.hltc.jnitw",
                    "hob.hltc.jnichlpr2",
                    "hob.rdp.ui.sys.rdpui",
                    "hob.hltc.jnitwain",
                    "hob.cuc.jniiconwin",
                    "hob.sec.jnissl",
                    "hob.sec.mscapics",
                    "hob.sec.mscapiap",
                    "hob.hltc.vc.speechmike",
                    "hob.hltc.shutdown",
                    "hob.cuc.sec.jnisspi"
                };
                for (int i=0;i<libraries.length;i++)
                {
                    try
                    {
                        resourceManager.installLibraryChecked(libraries[i], true);
                    } catch(IOException e)
                    {
                        System.err.println("JWS: failed to install JNI - "+
                                           e.getLocalizedMessage());
                    }
                }
            } else
            {
                this.baseUrl = baseUrl;
            }
        }
        /* load the native communication library through ourselves */
        loadHobjni(this);
        // The native window is passed on only if c_winjni could be created. Callers of getWinJni
        // must accept null.
        winJni = c_winjni.getInstance(this);

        if (winJni != null)
        {
            WindowSupport.getInstance().setNativeWindow(winJni);
        }
    }

    /** Searches the known listeners for one that is associated with
     * the specified profile and unique id.
     * @param profileId is the profile to search.
     * @param uniqueId is the id to search.
     * @return the associated client session or null.
     */
    private RdpSession2 findListener(String profileId, int uniqueId)
    {
        int i,cnt;

        /* step 1: search for the id */
        for (i=0,cnt=listeners.size();i<cnt;i++)
        {
            RdpSession2 session = (RdpSession2)listeners.elementAt(i);
            if (session.matchesAddress(profileId, uniqueId))
                return session;
        }
        return null;
    }

    /** Records a change in the state of a listener session.
     * @param listener is the session whose state changed.
     * @param operation is the kind of change.
     * @param setSession is not used.
     */
    public void updateListener(final RdpSession2 listener, int operation, String setSession)
    {
        ActionCallback notifyCallback;
        Object notifyArg;

        // start or stop a new listener synchronized
        synchronized(this)
        {
            switch (operation)
            {
            // Case 0 appends without checking, so registering the same listener twice leaves two
            // entries. removeElement drops only one entry per call.
            case 0:
                /* record the profile */
                listeners.addElement(listener);

                /* and mark it as registered */
                registeredListeners.addElement(listener);
                return;

            case 1:
            case 2:
                /* the listener no longer counts as registered */
                registeredListeners.removeElement(listener);
                return;

            case 4:
                /* the first seamless listener starts the watcher */
                if (listener.isSeamless())
                {
                    // The watcher starts only when the first seamless listener becomes active.
                    // Adding the same listener again is ignored, so one stop in case 6 balances
                    // it.
                    if (activeListeners.isEmpty())
                    {
                        startShutdownWatcher();
                    }
                    if (!activeListeners.contains(listener))
                    {
                        activeListeners.addElement(listener);
                    }
                }
                return;

            case 6:
                /* the object has been shut down. The instance will be invalid
                 * now. Get rid of it.
                 */

                /* reset the profile and the instance */
                listeners.removeElement(listener);
                registeredListeners.removeElement(listener);

                if (listener.isSeamless())
                {
                    activeListeners.removeElement(listener);
                    // The watcher stops once the last active seamless listener is gone.
                    if (activeListeners.isEmpty())
                    {
                        stopShutdownWatcher();
                    }
                }

                /* if there are more listeners, there's no need to notify anyone */
                if (listeners.size() != 0)
                {
                    return;
                }

                /* keep the callback, we may invoke it */
                notifyCallback = pendingCallback;

                // shutdownSystem ends with System.exit. When a shutdown was requested, the pending
                // callback is therefore never invoked.
                if (shutdownRequested)
                {
                    shutdownSystem();
                }

                if (notifyCallback == null)
                {
                    return;
                }
                notifyArg = pendingArg;
                pendingCallback = null;
                pendingArg = null;
                break;

            default:
                /* nothing to do */
                return;
            }
        }
        // The callback runs outside the lock, so it can call back into this object without
        // deadlock. Its fields are cleared first, so it runs once per startListeners call.
        notifyCallback.accept(null, notifyArg);
    }

    private void shutdownSystem()
    {
        // installLibrary returns a path or null. A null path makes the code fall back to the
        // platform commands.
        String execPath = getWebResources().installLibrary("hob.hltc.shutdown", true);

        String shutdownCommand = null;
        if (execPath != null)
        {
            // A shutdown helper that the resource manager installed is preferred over the platform
            // commands below.
            shutdownCommand = execPath+" /L /Y /T:0";
        } else if (PlatformInfo.isWindows())
        {
            if (PlatformInfo.isWinNtFamily())
            {
                shutdownCommand = "shutdown.exe /s /f /t 0";
            } else
            {
                shutdownCommand = "RUNDLL32 SHELL32.DLL,SHExitWindowsEx 5";
            }
        } else if (PlatformInfo.isUnixLike())
        {
            shutdownCommand = "shutdown -h";
        }
        if (shutdownCommand != null)
        {
            try
            {
                if (execPath != null)
                {
                    Runtime.getRuntime().exec(new String[] { execPath, "/L", "/Y", "/T:0" });
                } else
                {
                    Runtime.getRuntime().exec(shutdownCommand);
                }
            }
            catch(IOException e)
            {
                System.err.println("shutdown '"+shutdownCommand+"' failed: "+e);
            }
        }
        // The JVM exits even when no shutdown command fits the platform or the command fails.
        System.exit(0);
    }

    /** Shuts down the system and exits.
     */
    public synchronized void requestShutdown()
    {
        shutdownRequested = true;
        shutdownSystem();
    }

    /** Called when a logon event is to be handled.
     * @param sourceSession is the session that was the source of the event.
     * @param features is the list of features.
     * @param defaultArgs is the list of the default arguments.
     * @param result receives results.
     * @return always -1.
     */
    public int handleLogon(RdpSession2 sourceSession, String[] features,
                           Object[][] defaultArgs, Object result[][])
    {
        return -1;
    }

    /** Called when a logoff event is to be handled.
     * @see #handleLogon(RdpSession2,String[],Object[][],Object[][])
     */
    public int handleLogoff(RdpSession2 source, String[] names,
                            Object[][] values, Object[][] result)
    {
        return -1;
    }

    /** Checks whether the specified profile is already being handled by some
     * instance.
     * @param profileId is the profile to search.
     * @param uniqueId is the id to search.
     * @return true if the instance can be located.
     */
    public synchronized boolean hasListener(String profileId, int uniqueId)
    {
        return (findListener(profileId, uniqueId) != null);
    }

    /** Returns a set from the configuration pre experts section.
     * @return the set of defaults that should be used by RDP sessions.
     */
    public Settings getPreExperts()
    {
        return readExperts("preexperts");
    }

    /** Returns a set from the configuration post experts section.
     * @return the set of defaults that should be used by RDP sessions.
     */
    public Settings getPostExperts()
    {
        return readExperts("postexperts");
    }

    /** Opens the global configuration file.
     * @return the stream or null if there is none.
     */
    protected InputStream openConfigStream()
    {
        return null;
    }

    protected Settings readExperts(String section)
    {
        InputStream rdr;
        
        if ((rdr = openConfigStream()) != null)
        {
            try
            {
                RdpSettings set;
                set = new RdpSettings(rdr, RdpSettings.getTrueWindowsDefaults());

                String pairs = set.getString(section);
                // An empty section gives null, the same result as a missing file or a read error.
                if (pairs.equals(""))
                {
                    return null;
                }
                PropertyMap ret = new PropertyMap(32);
                RdpSettings.loadLines(pairs, ret, true);
                return ret;
            } catch(Exception e)
            {
                System.err.println("Could not read global configuration file: "+
                                   e.getLocalizedMessage());
            }
        }
        return null;
    }
    
    /** Passes an event to the listener of the specified profile.
     * @param profileId is the profile of the listener that should receive this event.
     * @param uniqueId is the id of the listener that should receive this event.
     * @param event is the kind of event.
     * @param arg is the single argument associated with the event.
     * @return false in case there was no matching session available.
     */
    public synchronized boolean dispatchEvent(String profileId, int uniqueId,
                                 String event, String arg)
    {
        RdpSession2 session;
        session = findListener(profileId, uniqueId);

        if (session == null)
        {
            /* there is no associated session, we cannot deliver any event */
            return false;
        }

        return session.sendCredentials(event, arg);
    }

    /** Returns whether there is at least one active listener session.
     * @return true if at least one session is active.
     */
    public synchronized boolean hasActiveListeners()
    {
        return (!activeListeners.isEmpty());
    }

    /** Returns the session that accepts the specified interface object, if any.
     * @param icpt is the object to check.
     * @return the session instance, or null.
     */
    public synchronized RdpSession2 findListenerFor(JSSEWIC1 icpt)
    {
        int i,cnt;
        RdpSession2 s;

        /* step 1: search for the id */
        for (i=0,cnt=listeners.size();i<cnt;i++)
        {
            s = (RdpSession2)listeners.elementAt(i);
            if (s.checkCertificate(icpt))
            {
                return s;
            }
        }
        return null;
    }

    /** Reads the mask of the truewindows settings from the configuration file.
     * @return a combination of the TW-flags.
     */
    protected int readTrueWindowsFlags()
    {
        InputStream in;

        if ((in = openConfigStream()) != null)
        {
            try
            {
                RdpSettings set = new RdpSettings(in, RdpSettings.getTrueWindowsDefaults());

                int flags = 0;

                if (set.getBoolean("connection/truewindows/twuseclientsettings"))
                {
                    flags |= 1;
                }
                if (set.getBoolean("connection/truewindows/twdrawframeonclient"))
                {
                    flags |= 2;
                }
                if (set.getBoolean("connection/truewindows/twshowtrayicons"))
                {
                    flags |= 8;
                }
                if (set.getBoolean("connection/truewindows/twam"))
                {
                    // twam sets two bits at once: 0x4 and 0x10000. startShutdownWatcher tests
                    // 0x10000, so the watcher is created only when this option is on or the
                    // configuration cannot be read.
                    flags |= 0x10004;
                }
                if (set.getBoolean("connection/truewindows/twamendapp"))
                {
                    flags |= 0x20000;
                }
                if (set.getBoolean("connection/truewindows/twamstartapp"))
                {
                    flags |= 0x40000;
                }
                return flags;
            } catch(Exception e)
            {
                System.err.println("Could not read global configuration file: "+
                                   e.getLocalizedMessage());
            }
        }
        // Returned when the configuration stream is missing or unreadable. 458767 is 0x7000F,
        // which sets every bit the flags above can set: 1, 2, 8, 0x10004, 0x20000 and 0x40000.
        return 458767;
    }

    /** Returns the global TW decision flags.
     * @return the flags as DWORD value.
     */
    public synchronized int getFlags()
    {
        // While seamless listeners are active, the value cached at their start is kept. The
        // configuration is read again only when none are active, so the watcher decision stays the
        // same during a session.
        if (!hasActiveListeners())
        {
            cachedFlags = readTrueWindowsFlags();
        }
        return cachedFlags;
    }

    /** Dispatch native calls to JSSE.
     * @param index is the method index.
     * @param data is a an array of the data that will be passed to the method.
     * @return false if no JSSEWIC1 instance can be created or the call fails.
     */
    public boolean callNative(int index, int[] data)
    {
        JSSEWIC1 s = JSSEWIC1.create(this);

        if (s == null)
            return false;
        // Only the low byte of the index is passed on. The call counts as successful only when it
        // returns 5, the same value passed as the first argument.
        return (s.m_00_0004(5,index & 0xFF, data)==5);
    }
    
    /** Delivers native system events to the registered handlers until the
     * notifier stops.
     */
    public void run()
    {
        try
        {
            eventLoop();
        } finally
        {
            // The reference is read before the field is cleared, so it can still be released.
            // Clearing the field under the lock makes the next registerSystemHandler create a new
            // notifier and start a new thread.
            NativeNotif notif = nativeNotif;
            synchronized(this)
            {
                nativeNotif = null;
            }
            notif.release();
        }
    }
    
    /** Waits for native notifications and passes each to the registered handlers.
     */
    private void eventLoop()
    {
        final int[] out = new int[3];
        for (;;)
        {
            byte[] buf = nativeNotif.waitForChange(out);
            int event;
            Object arg;
            switch (out[0])
            {
            // Codes 0 and 4 end the loop, and run() then clears and releases the notifier. Unknown
            // codes are skipped without calling any handler.
            case 0:
            case 4:
                return;
            case 1:
                event = 0;
                // The 64-bit argument is built from two ints: out[1] is the low word, masked so
                // its sign does not spread into the high word, and out[2] is the high word. For
                // example, out[1]=-1 and out[2]=1 give 0x1FFFFFFFF.
                arg = new Long(((long)out[1] & 0xFFFFFFFFL) | ((long)out[2]<<32L));
                break;
            case 2:
                event = 1;
                arg = new Integer(out[1]);
                break;
            case 5:
                if (out[2] != 0)
                {
                    event = 2;    
                }
                else
                {
                    event = 3;
                }
                // out[1] is an offset from 'A', so 0 gives 'A' and 2 gives 'C'. out[2] selects
                // event 2 when nonzero and event 3 when zero.
                arg = new Character((char)('A'+out[1]));
                break;
            case 6:
                if (buf == null)
                    continue;
                event = 4;
                // The buffer holds UTF-16LE text, two bytes per char, so a 10-byte buffer gives 5
                // characters. A null buffer skips the notification without calling any handler.
                arg = ByteReader.readUtf16LE(buf,0,buf.length,buf.length>>1);
                break;
            default:
                continue;
            }
            EventProcessor[] list;
            int result = 0;
            int i;
            // The handler list is copied under the lock, so handlers run without holding it.
            // Handlers may register or unregister during delivery, and the change takes effect
            // from the next event.
            synchronized(this)
            {
                i = systemEventHandlers.size();
                list = new EventProcessor[i];
                systemEventHandlers.copyInto(list);
                i = 0;
            }
            for (;i<list.length;i++)
            {
                try
                {
                    // Each handler receives the result of the previous one, and the first handler
                    // receives 0. If bit 4 is set, the remaining handlers are skipped for this
                    // event.
                    result = list[i].process(event,arg,result);
                    /* a handler may end the delivery of this event */
                    if ((result & 4) != 0)
                    {
                        break;
                    }
                } catch(Throwable t)
                {
                    // Any other failure in one handler is logged and delivery goes on to the next
                    // handler. Only ThreadDeath ends the loop.
                    CoreUtils.rethrowIfThreadDeath(t);
                    System.err.println("system event notification failed: "+t.getLocalizedMessage());
                    t.printStackTrace();
                }
            }
        }
    }
    
    public synchronized boolean registerSystemHandler(EventProcessor handler)
    {
        if (nativeNotif == null)
        {
            try
            {
                nativeNotif = NativeNotif.create(this,1);
                if (nativeNotif == null)
                {
                    return false;
                }
            } catch(UnsatisfiedLinkError err)
            {
                return false;
            }
            // Only one notifier thread runs at a time. A new one starts only while nativeNotif is
            // null, and this happens under the object lock.
            new Thread(this,"System event notifier").start();
        }
        if (systemEventHandlers == null)
        {
            systemEventHandlers = new Vector();
        } else if (systemEventHandlers.contains(handler))
        {
            return true;
        }
        systemEventHandlers.addElement(handler);
        return true;
    }
    
    public synchronized void unregisterSystemHandler(EventProcessor handler)
    {
        if (systemEventHandlers != null)
        {
            systemEventHandlers.removeElement(handler);
        }
    }
    
    /** Returns whether any listener is known.
     */
    protected synchronized boolean hasListeners()
    {
        return (listeners.size()!=0);
    }
    
    /** Tells all running instances to close their connections. The callback
     * is invoked once the last listener has been removed.
     */
    protected synchronized void startListeners(ActionCallback cb, Object arg)
    {
        pendingCallback = cb;
        pendingArg = arg;
        // The list is walked from the end. disconnect may remove this listener from the list
        // through updateListener, and removing the current last element does not shift the ones
        // still to be visited.
        for (int i=listeners.size()-1;i>=0;i--)
        {
            ((RdpSession2)listeners.elementAt(i)).dispose();
        }
    }

    protected WebResourceManager getWebResources()
    {
        return webResources;
    }
    
    public URL getBaseUrl()
    {
        return baseUrl;
    }

    public URL getDocumentBase()
    {
        return getBaseUrl();
    }

    c_winjni getWinJni()
    {
        return winJni;
    }

    /** Installs and loads the specified native library.
     */
    public boolean isLibraryAvailable(String library)
    {
        // baseUrl is set only outside Java Web Start. In Web Start mode the libraries were already
        // installed by initWebResources, so this branch loads the local path.
        if (baseUrl!=null)
        {
            try
            {
                String path;
                path = webResources.installAndLoadLibrary(library, true);
                if (path==null)
                {
                    return false;
                }
            } catch(IOException e)
            {
                // An installation failure is reported as a link error, so callers handle it the
                // same way as a library that could not be found.
                throw new UnsatisfiedLinkError(e.getLocalizedMessage());
            }
        } else
        {
            String capFile;

            capFile = webResources.getLibraryPath(library);
            if (capFile==null)
            {                        
                return false;
            }
            WebResourceManager.loadLibrary(capFile);
        }
        return true;
    }

    /** Loads the MMS library and initializes the audio manager.
     * @return true if the library was loaded.
     */
    public boolean initMms()
    {
        boolean streams = false;

        try
        {
            if (isLibraryAvailable("hob.audio.jnimms"))
            {
                streams = true;
            }
        } catch(Throwable t)
        {
            CoreUtils.rethrowIfThreadDeath(t);
            System.err.println("HOBJNIMMS.DLL was not installed");
        }
        AudioManager.setLibraryLoaded("hobjnimms",streams);
        AudioManager.getInstance();
        return streams;
    }

    static BaseRegistry openRegistry(boolean writeable)
            throws IOException, InterruptedException
    {
        String kbdDir = RdpConstants.getDataDirectory();
        File dir = new File(kbdDir);
        dir.mkdirs();
        // Writable opens use mode 1 and read-only opens use mode 6. The same mapping is used for
        // the Windows registry.
        return new XmlRegistry(new File(dir,"registry.xml"),
                               writeable ? 1 : 6, 0, "JWT");
    }

    /** Opens the registry, preferring the Windows registry.
     * @return the registry.
     */
    BaseRegistry openRegistryStore(boolean writeable)
            throws IOException, InterruptedException
    {
        WinRegistry winReg = openWinRegistry(writeable);
        if (winReg != null)
        {
            return winReg;
        } else
        {
            return openRegistry(writeable);
        }
    }

    WinRegistry openWinRegistry(boolean writeable)
            throws RegistryException, RegistryAccessException
    {
        if (!PlatformInfo.isWindows())
        {
            return null;
        }

        String kbdDir = RdpConstants.getDataDirectory();
        File dir = new File(kbdDir);
        dir.mkdirs();

        c_winjni jni = getWinJni();

        if (jni != null)
        {
            return new WinRegistry(jni,
                                   writeable ? 1 : 6, "JWT");
        }
        return null;
    }
    
    protected abstract void onInit();
    
    protected abstract void onSystemEvent(int event, long parameter);
    
    public int getCredentials(String[] ret, boolean callCallback)
    {
        c_winjni winJni = getWinJni();
        if (winJni != null)
        {
            try
            {
                String[] sso = winJni.getSSO();
                if (sso != null)
                {
                    String ssoUser = sso[0];
                    if (ssoUser != null)
                    {
                        ret[0] = ssoUser;
                        ret[1] = sso[1];
                        ret[2] = sso[2];
                        // 1610612736 is 0x60000000 and is returned whenever a user name was found.
                        // 1073741824 is 0x40000000 and is returned when none was found.
                        return 1610612736;
                    }
                }

                String username = winJni.getUsernameEx(2);
                if (username != null)
                {
                    int idx = username.lastIndexOf('\\');
                    ret[0] = username.substring(idx+1);
                    if (idx>=0)
                    {
                        String domain = username.substring(0,idx);
                        ret[2] = domain.substring(domain.lastIndexOf('\\')+1);
                    }
                    return 1610612736;
                }
            } catch(Exception e)
            {
                // no username supported
            }
        }
        // This is the fallback when native lookups are missing or fail. Only the user name is
        // filled in.
        String user = System.getProperty("user.name");
        
        if (user != null)
        {
            ret[0] = user;
            return 1610612736;
        }
        return 1073741824;
    }

    public void onIdle()
    {
    }

    /** Drops single sign-on credentials after the server refused them. Nothing is kept here:
     * getCredentials asks the platform on every call, so there is nothing to drop.
     */
    public void reset()
    {
    }
        
    private void startShutdownWatcher()
    {
        if (!PlatformInfo.isWindows())
        {
            return;
        }

        JSSEWIC1 s = JSSEWIC1.create(this);
        if (s == null)
        {
            return;
        }
        
        // A watcher that already exists is reused. The JSSEWIC1 instance created above is then not
        // used.
        if (shutdownWatcher != null)
        {
            return;
        }
        
        int flags = getFlags();
        if ((flags & 0x10000) != 0)
        {
            shutdownWatcher = new TwamEventHandler(this,s);
        }
    }
    
    private void stopShutdownWatcher()
    {
        if (shutdownWatcher!=null)
        {
            shutdownWatcher.stop();
            shutdownWatcher = null;
        }
    }
    
    public static Object[][] pairArray(Object[] first, Object[] second)
    {
        return new Object[][]{first,second};
    }
    
    /** Builds a class descriptor from a name and the parent descriptor.
     * @param elem is the name of the type to define.
     * @param parent is the parent descriptor or null.
     * @return a class descriptor.
     */
    public static final Object[] makeDescriptor(String elem, Object[] parent)
    {
        return new Object[]
        {
            elem,parent
        };
    }

    /** This is a helper function to make the static JWT definitions shorter.
     * @param elem is the name (and type) of the type to define.
     * @return a class descriptor derived from JWTObject.
     */
    public static final Object[] makeNamedDescriptor(String elem)
    {
        return makeDescriptor(elem,jwtObjectDesc);
    }

    /** This generates a session event arguments record.
     * @param name is the event name
     * @param retnames is the string array containing returned arguments.
     * @param session_args is the session argument object.
     * @return a new event representing an object including a session object.
     */
    public static Object[][] buildSessionEventArgs(String name, String[] retnames,
                                                    Object session_args[][])
    {
        // Only the values half, session_args[1], is stored. The descriptor half is already
        // supplied by sessionEventArgsDesc.
        return pairArray(
                    sessionEventArgsDesc,
                    new Object[]
                    {
                        jwtSessionEventDesc,
                        name,
                        retnames,
                        session_args[1]
                    });
    }

    /** Builds a session object that contains the profile name and the unique id of the profile.
     * @param profile is the profile name.
     * @param uniqueId is the current session's unique id.
     * @return the session arguments object structure. It is suitable for filling
     * into other arrays.
     */
    public static Object[][] buildSessionArgs(String profile, int uniqueId)
    {
        return pairArray(
                    sessionArgsDesc,
                    new Object[]
                    {
                        jwtSessionDesc,
                        profile,
                        new Integer(uniqueId)
                    });
    }

    /** Builds a state object from the passed in arguments.
     * @param state is the state name.
     * @param reason is the reason for this state (if any)
     * @return the state arguments object structure. It is suitable for filling
     * into other arrays.
     */
    public static Object[][] buildStateArgs(String state, String reason)
    {
        return pairArray(
                    sessionStateArgsDesc,
                    new Object[]
                    {
                        jwtSessionStateDesc,
                        state,
                        reason
                    });
    }

    /** The resource manager used to install native libraries.
     */
    private WebResourceManager webResources;


    private c_winjni winJni;

    /** The list of known listeners.
     */
    private Vector listeners = new Vector();

    /** The list of registered listeners.
     */
    private Vector registeredListeners = new Vector();

    /** The list of active seamless listener sessions.
     */
    private Vector activeListeners = new Vector();

    /** The callback to notify when the last listener has been removed.
     */
    private ActionCallback pendingCallback;
    private Object pendingArg;

    /** The list of system event handlers.
     */
    private Vector systemEventHandlers;
    
    /** (while set) the native connection to receive notifications.
     */
    private NativeNotif nativeNotif;
    
    /** The TWAM event handler while seamless listeners are active.
     */
    private TwamEventHandler shutdownWatcher;   

    /** The cached flags from the configuration file.
     */
    private int cachedFlags;
    
    /** Set when the shutdown needs to be done,
     */
    private boolean shutdownRequested;
    
    private static int jniState;
    
    /** Attempts to get a hold of the <code>Hobjni</code> interface that is used
     * to communicate with the native system code and returns it or null if it fails.
     */
    private static Hobjni loadHobjni(Config resolver)
    {
        synchronized(Hobjni.class)
        {
            // jniState is 0 until the first attempt, then 1 on success or -1 on failure. A failure
            // is final, and later calls return null without trying again.
            if (jniState == 0)
            {
                try
                {
                    // The resolver's isLibraryAvailable decides between web installation and a local path.
                    // A thrown UnsatisfiedLinkError is caught below and also counts as failure.
                    if (!resolver.isLibraryAvailable("hob.comm.jnisyswin"))
                    {
                        jniState = -1;
                        return null;
                    }
                    jniState = 1;
                } catch (Throwable e)
                {
                    CoreUtils.rethrowIfThreadDeath(e);
                    System.err.println("Unable to load class hob.comm.Hobjni. "+
                                       "Reason: "+e);
                    jniState = -1;
                    return null;
                }
            }
            if (jniState < 0)
            {
                return null;
            }
        }
        
        // Init and construction run outside the class lock, on every call that gets past the state
        // check.
        Hobjni.markInitialized();
        try
        {
            return new Hobjni(AppHelper.homeDir);
        } catch(Exception e)
        {
            System.err.println("Unable to load class hob.comm.Hobjni. Reason: "+e);
            return null;
        }
    }
}
