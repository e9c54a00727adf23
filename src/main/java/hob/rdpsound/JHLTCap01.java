package hob.rdpsound;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.ms.util.SystemVersionManager;
import app.io.ActionCallback;
import app.io.CoreUtils;
import app.io.PlatformInfo;
import app.io.PropertyMap;
import crypto.sec.SecureFetch;
import app.tools.Registry;
import hob.ui.AppletFrame;
import hob.ui.IndexedTree;
import hob.ui.RowPredicate;
import hob.ui.SwingUtils;
import hob.ui.WidgetFactory;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import hob.hltc.RdpConstants;

/**
  * This class is the loader applet for the JWT client.
  * Nothing more than a wrapper.
  *
  * <p>The HTML applet tag uses these parameters:</p>
  * <dl>
  *   <dt>PROFILE</dt>
  *   <dd>The profile to be used. The applet attempts to load
  *       the profile 'configs/<i>profile</i>.xml'.
  *       This parameter may be omitted -
  *       then <i>default</i> is used.</dd>
  *   <dt>SECPROFILEURL</dt>
  *   <dd>The URL (relative to the applet codebase) from which the
  *        profile is to be loaded instead of the local profile.
  *        This parameter may be omitted - then a local profile is used,
  *        see <i>PROFILE</i>.</dd>
  *   <dt>SECPROFILEPARAMS</dt>
  *   <dd>The comma separated parameters to be passed to <i>SECPROFILEURL</i>.
  *        This parameter must be specified if <i>SECPROFILEURL</i>
  *        is specified.</dd>
  *   <dt>PRTFILE</dt>
  *   <dd>If specified, this string provides the settings for printer instances
  *        assigned automatically. A single line starting with '[' is split
  *        at ';' into separate lines.</dd>
  *  </dl>
  *
  * <p>Example applet tag:</p>
  *  <pre>
  *  &lt;applet code=CODE codebase=CODEBASE width=200 height=20 archive=ARCHIVE&gt;
  *  &lt;param name=PROFILE value="profile"&gt;
  *  &lt;/applet&gt;
  *  </pre>
  *
  */
public class JHLTCap01 extends Applet implements RowPredicate, ActionCallback
  {
    private AppletSession controller;
    private IndexedTree stopToken;

    public JHLTCap01()
      {
        setLayout(new BorderLayout());
      }

    static WidgetFactory createContext(Applet applet)
      {
        Frame toplevel = SwingUtils.frameOf(applet);
        // Without an enclosing frame, a standalone frame is created so dialogs still have an
        // owner.
        if (toplevel == null)
            toplevel = new AppletFrame("HOBLink JWT 3.3.0669", applet);
        WidgetFactory wf = DialogFactory.createDialog(toplevel, applet.getParameter("LOOKANDFEEL"));
        wf.getLayout().hasNode("/hob/hltc/jwt33_32.gif");
        return wf;
      }

    /**
     * Returns the profile stream from SECPROFILEURL when that parses as a URL relative to the
     * codebase, otherwise from configs/<PROFILE>.xml relative to the document base.
     */
    static InputStream openProfileStream(JwtClientBase jh, Applet appl) throws Exception
      {
        String profileName = appl.getParameter("PROFILE");
        if (profileName == null) profileName = "default";
        URL docbase = appl.getCodeBase();

        String profileUrlSpec = appl.getParameter("SECPROFILEURL");
        URL profileUrl = null;
        // A malformed SECPROFILEURL is logged and ignored, which falls back to the local profile
        // instead of failing.
        if (profileUrlSpec != null)
          {
            try
              { profileUrl = new URL(docbase, profileUrlSpec); }
            catch (Exception e)
              {
                System.err.println("invalid parameter SECPROFILEURL - " + e);
              }
          }

        InputStream is;
        if (profileUrl != null)
          {
            String profileParams = appl.getParameter("SECPROFILEPARAMS");
            // When a remote profile is used, a missing SECPROFILEPARAMS is fatal; the exception
            // propagates to start(), which prints it and does not launch.
            if (profileParams == null)
                throw new Exception("missing parameter SECPROFILEPARAMS");

            String[] s = CoreUtils.split(profileParams, ',');
            PropertyMap pm = new PropertyMap(8);

            CoreUtils.applyKeyValues(s, pm, 2);
            is = SecureFetch.open(profileUrl, pm);
          }
        else
          {
            String profileResource = "configs/"+profileName;
            // The ".xml" suffix is added only if it is absent, so "default" and "default.xml" both
            // resolve to configs/default.xml.
            if (!profileResource.endsWith(".xml"))
                profileResource += ".xml";
            is = jh.getWebResources().openEntry(jh.getDocumentBase(), profileResource);
          }
        return is;
      }

    public void start()
      {
        try
          {
            // This is only available on the VM that provides com.ms.security; elsewhere the
            // Throwable is swallowed and startup continues.
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
          }
        catch (Throwable t)
          { }

        PlatformInfo.initialize();
        RdpConstants.initialize();
        Registry.store("applet", this);
        Hashtable directives = new Hashtable();

        // Only parameters named in configKeys are copied into the directives, and absent ones are
        // left out of the table.
        for (int i = 0; i < RdpConstants.configKeys.length; i++)
          {
            String key = RdpConstants.configKeys[i];
            String tmp = getParameter(key);
            if (tmp != null)
              directives.put(key, tmp);
          }
        String tmp2 = (String) directives.get("PRTFILE");
        // Only a single-line value whose trimmed text starts with '[' is rewritten. For example
        // "[a];x=1" becomes "[a]\r\nx=1"; values that already contain '\n' are kept as given.
        if (tmp2 != null && tmp2.indexOf('\n') == -1 && tmp2.trim().startsWith("["))
          {
            String[] parts = CoreUtils.split(tmp2, ';');
            StringBuffer sb = new StringBuffer();
            for (int  i=0; i<parts.length; i++)
              {
                if (i>0) sb.append("\r\n");
                sb.append(parts[i]);
              }
            directives.put("PRTFILE", sb.toString());
          }

        String key = getParameter("PROFILE");
        if (key == null)
            key = "default";

        WidgetFactory wf = createContext(this);
        controller = new AppletSession(this, wf, null);
        controller.shutdownSystem();

        Properties vi = SystemVersionManager.getVMVersion();
        if (vi != null)
          {
            String pn = "BuildIncrement";
            int build = CoreUtils.parseIntRadixOrDefault(vi.getProperty(pn, "0"), 10, 0);
            System.out.println("VM version: " + build);
            // older VM builds: ask the user whether to continue
            if (build != 0 && build < 3168)
              {
                if (wf.createFrameFromText(wf.getLayout(),
                    2,
                    RdpConstants.vmWarningTitle, RdpConstants.vmWarningText,
                    new String[] { RdpConstants.vmWarningPrimaryButton, RdpConstants.vmWarningSecondaryButton },
                    1).getCount() != 0)
                    return;
              }
          }

        try
          {
            InputStream profile = openProfileStream(controller, this);

            JHLTCap01 component = null;
            Dimension size = getSize();
            // The client is embedded in this applet only when it has a real area; at 1 pixel or
            // less a null component and null constraint are passed to launch.
            if (size.width > 1 && size.height > 1)
                component = this;
            RdpSession2.launch(
                profile, key, directives,
                controller, null, wf.getLayout(),
                component,
                component != null ? "Center" : null,
                null);
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    public void stop()
      {
        AppletSession wh = controller;
        // With no session, or an inactive one, there is nothing to shut down and no dialog is
        // shown.
        if (wh == null || !wh.hasListeners())
            return;
        WidgetFactory wf = wh.eventLoop();

        IndexedTree tree = wf.createFrameFromText(wf.getLayout(), 1, RdpConstants.stopDialogTitle, RdpConstants.stopDialogText, new String[] { RdpConstants.stopDialogButton }, 0);
        stopToken = tree;
        wh.startListeners(this, tree);
        try
          {
            // stopToken is set before this block and cleared under the same monitor by testRow() and
            // accept(), so a dismissal that lands before the wait starts is seen here and no
            // wakeup is lost.
            synchronized (this)
              {
                if (stopToken != null)
                  {
                    // Give the stop dialog one second to be dismissed on its own; only after that
                    // is the tree traversed with "D", and the thread then blocks until testRow() or
                    // accept() clears stopToken.
                    wait(1000);
                    if (stopToken != null)
                      {
                        tree.traverse(this, "D");
                        while (stopToken != null)
                          wait();
                      }
                  }
              }
          }
        catch (InterruptedException eIntr)
          {
          }
      }

    public boolean testRow(int iRow, Object arg)
      {
        // The marker is compared by reference, so only the "D" literal passed from stop() matches;
        // an equal string built elsewhere would not release the waiting thread.
        if (arg == "D")
          {
            synchronized (this)
              {
                stopToken = null;
                notifyAll();
              }
          }
        return true;
      }

    /**
     * Cancels the returned tree with -1, then clears stopToken and wakes stop(), so stop() also
     * returns when the session reports that it has stopped.
     */
    public void accept(Object arg, Object result)
      {
        ((IndexedTree) result).isRowVisible(-1);
        synchronized (this)
          {
            stopToken = null;
            notifyAll();
          }
      }
    public void destroy()
      {
      }

    public Point getLocationOnScreen()
      {
        // getLocationOnScreen throws while the applet is not showing; in that case the applet's
        // size is centered on the screen instead.
        try {
            return super.getLocationOnScreen();
        }
        catch (java.awt.IllegalComponentStateException e) {
            Dimension size = getSize();
            return SwingUtils.centerOffset(getToolkit().getScreenSize(), size);
        }
      }

    public boolean isFocusTraversable()
      {
        return false;
      }
  }
