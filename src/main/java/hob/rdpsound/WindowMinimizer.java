/*
 * Registers, at most once per class load, a WindowSupport command handler that minimizes windows
 * through jilhinput using their native handle.
 */
package hob.rdpsound;

import app.io.Config;
import app.io.CoreUtils;
import hob.ui.WindowCommandHandler;
import hob.ui.WindowSupport;

import java.awt.Window;

class WindowMinimizer
    implements WindowCommandHandler
{

    private static boolean installed = false;

    static synchronized void install(Config config)
    {
        // installed is set before the attempt, so a failed install is not retried; other
        // throwables go to rethrowIfThreadDeath and are otherwise ignored.
        if(installed)
            return;
        try
        {
            installed = true;
            if(config.isLibraryAvailable(""))
                WindowSupport.getInstance().setWindowHandler(new WindowMinimizer());
        }
        catch(Throwable throwable)
        {
            CoreUtils.rethrowIfThreadDeath(throwable);
        }
    }

    private WindowMinimizer()
    {
    }

    public boolean handleCommand(Window window, int i)
    {
        long l = WindowSupport.getInstance().getWin32Hwnd(window);
        if(l == 0L)
            return false;
        // Any command returns true once a handle exists.
        if((i & 1) != 0)
            jilhinput.minimizeWindow(l);
        return true;
    }

}
