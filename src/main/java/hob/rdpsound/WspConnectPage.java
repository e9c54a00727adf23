/*
 * Runs the WSP connection step of the wizard for connection types that are not SOCKS, and asks for
 * the SSL password while it connects. loadSettings accepts the session and remembers it.
 * writeDefaults stores the navigator, then starts either a connect thread or an asynchronous run
 * of this object. The connection work ends in onSocket, which retries RemoteSupport.openSocket and
 * calls prompt to wait for a password on the navigator's monitor. storeSettings, checkStatus and
 * onReset wake or cancel that wait through waiting, cancelled and the shared doneFlag array.
 */
package hob.rdpsound;

import hob.ui.ValueComponent;
import hob.hltc.RdpConstants;
import hob.ui.PasswordComponent;
import hob.ui.TextFormatter;
import hob.ui.TextComponent2;
import hob.ui.WidgetFactory;
import app.io.CoreUtils;
import app.io.EndpointList;

import java.net.Socket;

/**
 * Handles WSP connection establishment.
 */
class WspConnectPage extends TcpLogger implements TextFormatter, SessionController, Runnable
{  
  private RdpSettings2           session;
  private FormPanel             page;
  private ValueComponent                content;
  private PasswordComponent                    passwordField;
  private PasswordComponent                    logArea;
  private SessionCallback       nav;
  private RemoteSupport         flow;
  private boolean               waiting;
  /**
   * Shared one-element array that the connect code sets when the attempt is over. It is null
   * before writeDefaults and after fail, and isDone treats null as finished.
   */
  private boolean[]            doneFlag;
  /**
   * Set by onReset and cleared in writeDefaults; isDone reads it so that a cancelled prompt
   * returns null.
   */
  private boolean               cancelled;
  
  protected WspConnectPage()
  {
    super(0);
  }
  
  /**
   * @see SessionController#attach(ValueComponent, Object, RdpSettings2)
   */
  public void attach(ValueComponent panel, Object hints, RdpSettings2 session)
  {
    RdpConstants.initialize();
    WidgetFactory  model = panel.getFactory();
    page         = FormPanel.build(panel, hints, RdpConstants.WSP_TITLE, "/hob/cuc/rdvpn2.jpg", true);
    ValueComponent      panel2 = model.createContainer(page.getContentPanel(), "Center", model.readValue(5, 5));
    ValueComponent      panel3 = model.createContainer(panel2, "North", model.createEmpty(), null, 2);
    model.createLabel(panel3, model.createLayoutCell(0, 0, 1, 1, 17, 2), RdpConstants.HEADER_TEXT);
    passwordField      = model.createSpinner(panel3, model.createLayoutCell(1, 0, 1, 1, 1.0, 0.0, 17, 2), 10, 1);
    logArea      = model.createSpinner(panel2, "Center", 10, 20, 4);
    logArea.setMasked(false);
    content      = panel3;
    passwordField.setFormatter(this, RdpConstants.clientSession);
  }

  /**
   * @return the wizard's monitor, which the connect thread and the prompt wait on
   */
  protected Object getWaitLock()
  {
    // nav is assigned only in writeDefaults, so this lock is not available before that call.
    return nav.getMonitor(); 
  }

  /**
   * @see SessionController#onReset()
   */
  public synchronized void onReset()
  {
    cancelled = true;
    // While a prompt is blocked waiting, the client is not closed here; the caller wakes the
    // prompt instead, and prompt then sees cancelled through isDone.
    if (waiting) return;
    session.getWspClient().close();
  }

  /**
   * Marks whether a password prompt is waiting for input.
   */
  private synchronized void setWaiting(boolean flag) 
  { waiting = flag; 
  }  

  /**
   * Marks the connection attempt as done, wakes up a waiting prompt and closes the connection.
   */
  public int checkStatus(RdpSettings2 session, int status)
  { 
   // Marks the attempt finished before waking the prompt, so prompt returns null rather than the
   // field text.
   if (doneFlag != null) doneFlag[0] = true;
   getWaitLock().notify();
   onReset();
   return 0; 
  }

  /**
   * @see SessionController#storeSettings(RdpSettings2, int)
   */
  public int storeSettings(RdpSettings2 session, int status)
  {
    // Confirming the page while a prompt waits releases that wait so prompt can read the entered
    // password.
    if (waiting) getWaitLock().notify();
    return 0; 
  }
  
  /**
   * @see SessionController#loadSettings(RdpSettings2, boolean, int, int, int)
   */
  public boolean loadSettings(RdpSettings2 session, boolean isDefault, int lastEvent, int initialStatus, int step)
  {
    // The page applies only to WSP connections that do not use SOCKS. Event 2 always skips it, and
    // event 3 skips it unless the client still matches its route.
    if (!ConnectionManager.isWspConnType(session)) return false;
    if (ConnectionManager.isWspSocksType(session)) return false;
    if (lastEvent == 2) return false;
    if (lastEvent == 3)
    { ConnectionManager client = session.getWspClient();
      if (!client.matchesRoute(client.getWspRoute())) return false;
    }
    if (!isDefault)
    { content.setEnabled(false);
      logArea.setText(null);
      page.setText(RdpConstants.CONNECTING_TEXT);
      this.session = session;
    }
    return true;
  }

  /**
   * @see SessionController#writeDefaults(SessionCallback, RemoteSupport)
   */
  public void writeDefaults(SessionCallback callback, RemoteSupport connector)
  {
    nav  = callback;
    flow = connector;
    callback.setStep(0);
    showPage("/hob/hltc/information2.raw", RdpConstants.CONNECT_INFO_TEXT);
    // session is set only by a non-default loadSettings, which must run before this.
    ConnectionManager client = session.getWspClient();
    EndpointList route  = client.getWspRoute();
    cancelled    = false;
    // A matching route opens the socket on a connect thread with the session's receive buffer size
    // (8192 by default) and a timeout of 10000. Otherwise this object is started asynchronously
    // with a new done flag.
    if (client.matchesRoute(route)) 
    { doneFlag = ConnectionManager.startConnectThread(route, this, getWaitLock(), session.getInt("RECEIVEBUFFERSIZE", 1024*8), 10000);
    }
    else
    { doneFlag = new boolean[1];
      RemoteSupport.startAsync(this, getWaitLock(), doneFlag);
    }
  }

  /**
   * @see SessionController#resume()
   */
  public void resume()
  {
   RdpConstants.showHelpPage("Content/PgStartWSPConn.html");
  }

  /**
   * @return true if the connection attempt was cancelled or has finished
   */
  private synchronized boolean isDone()
  {
    return cancelled || doneFlag == null || doneFlag[0]; 
  }

  /**
   * Shows an error message and ends the connection attempt.
   */
  private void fail(String text)
  {
    content.setEnabled(false);
    if (text == null) text = RdpConstants.DEFAULT_ERROR_TEXT;
    showPage("/hob/hltc/error.raw", text);
    // Step 9 is set only if the attempt is still running, so a cancelled or finished attempt is
    // not reported a second time.
    if (!isDone()) nav.setStep(9); 
    // Clearing the shared flag makes every later isDone call return true.
    doneFlag = null;
    nav.flush();
  }

  /**
   * Asks for a password and waits until it is entered.
   * @param message prompt text
   * @param page image resource shown with the prompt
   * @return the entered password, or null if the attempt is done
   */
  private String prompt(String message, String page)
  {
    content.setEnabled(true);
    PasswordComponent field = passwordField;
    this.page.setMessage(message, page);
    // The field is flagged while input is expected and unflagged after the wait, and isNavigable
    // and the formatter callbacks read that flag.
    RemoteSupport.setFlag(field, true);
    field.requestFocus();
    // The navigation state is set before waiting, so the wizard can be confirmed as soon as the
    // field holds valid text.
    setNavState(isNavigable(null));
    nav.flush();
    setWaiting(true);
    try
    { getWaitLock().wait(); }
    catch (InterruptedException ee) { }
    finally
    { setWaiting(false); }
    RemoteSupport.setFlag(field, false);
    // A wake-up caused by checkStatus, onReset or fail returns null, so onSocket stops instead of
    // retrying.
    if (isDone()) return null;
    nav.setStep(0);
    return field.getFormattedText();
  }
  
  /**
   * Open a TCP connection (thread method).
   */
  public void run()
  { Socket socket = session.getWspClient().getSocket();
    // A missing socket is passed on as result code 2, which onSocket treats as a failure.
    onSocket(socket != null ? 0 : 2, socket);
  }
    
  /**
   * Sets up the WSP connection on the opened socket, prompting for passwords as needed.
   */
  public boolean onSocket(int resultCode, Socket sock)
  {
    if (resultCode != 0)
    { fail(null);
      return false;
    }
    // A local copy is kept because fail sets the field to null while the loop may still be reading
    // it.
    boolean[]   isDone   = doneFlag;
    ConnectionManager client = session.getWspClient();
    String           host   = client.getWspRoute().getCurrent().getHost();
    try
    { String pwInfo        = session.get("_ssl_password");
      ValueComponent wspPanel = page.getTopPanel();
      boolean          hasSSL   = client.needsSsl();
      if (hasSSL) log("WSP: " + RdpConstants.WSP_TRACE_START_TEXT);
      // test counts every pass, including code-5 retries. Code 6 is retried only while test is
      // below 3: failures on passes 0, 1 and 2 prompt with attempt numbers 1, 2 and 3, and a
      // fourth one ends in fail.
      for (int test=0;;test++)
      { try
        { RemoteSupport.openSocket(flow, getWaitLock(), client, sock, pwInfo, host, wspPanel, nav);
          if (isDone[0]) 
          { showPage("/hob/hltc/error.raw", RdpConstants.CONNECT_ERROR_TEXT);
            return false; // stopped
          }
          break;
        }
        catch (PrintException ee)
        { int code = ee.getCode();
          // Code 5 prompts for the password and retries with no limit on the number of passes.
          if (code == 5)
          { pwInfo = prompt(RdpConstants.LOCK_PROMPT_TEXT, "/hob/hltc/lock.raw");
            if (pwInfo == null) 
            { showPage("/hob/hltc/error.raw", RdpConstants.CONNECT_ERROR_TEXT);
              return false; // cancelled
            }
          }
          else if (code == 6 && test < 3)
          { pwInfo = prompt(RdpConstants.LOCK_PROMPT_TEXT + " (" + CoreUtils.fillTemplateOne(RdpConstants.ATTEMPT_TEMPLATE, (test+1) + "") + ")", "/hob/hltc/lock_error.raw");
            if (pwInfo == null) 
            { showPage("/hob/hltc/error.raw", RdpConstants.CONNECT_ERROR_TEXT);
              return false; // cancelled
            }
          }
          else
          { log(RdpConstants.ERROR_PREFIX + ": " + ee.getLocalizedMessage()); 
            int val = ee.getDetailCode();
            if (val != 0) // has a code
              fail(ee.getFullMessage() + " (" + RdpConstants.CODE_PREFIX + " " + val + ")");
            else
              fail(ee.getFullMessage());
            return false;
          }
        }
      }
      if (hasSSL) log("WSP: " + RdpConstants.WSP_TRACE_END_TEXT);
      // The accepted password is stored so a later connection can start with it.
      session.put("_ssl_password", pwInfo);
      showPage("/hob/hltc/information2.raw", RdpConstants.CONNECT_OK_TEXT);
      // Steps 1 and 2 are set one after the other once the connection is ready.
      nav.setStep(1);
      nav.setStep(2);
      return true;
    }
    catch (Throwable ex)
    { if (isDone())
      { showPage("/hob/hltc/error.raw", RdpConstants.CONNECT_ERROR_TEXT);
        return false;
      }
      log(RdpConstants.ERROR_PREFIX + ": " + ex.getLocalizedMessage());
      fail(null);
      // The Throwable goes to CoreUtils.rethrowIfThreadDeath before its stack trace is printed.
      CoreUtils.rethrowIfThreadDeath(ex);
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Shows a message with the given image resource.
   */
  private void showPage(String resName, String message)
  {
    page.setMessage(message, resName);
    page.getTopPanel().validate();
  }
  
  /**
   * @see TcpLogger#log(java.lang.String)
   */
  protected void log(String text)
  {
    String old = logArea.getText();
    // Entries are separated by a newline, and the first entry has none in front of it.
    if (old.length() > 0) old += "\n";
    logArea.setText(old+text);
  }

  /**
   * @param source
   * @return true if navigation possible after update
   */
  private boolean isNavigable(TextComponent2 source)
  { return source == passwordField || passwordField.isTextValid(); 
  }
  
  /**
   * @param isValid
   */
  private void setNavState(boolean isValid)
  { int status = isValid ? 4 : 0; 
    // Step 4 marks the page as confirmable and 0 as not.
    nav.setStep(status); 
  }
  
  /**
   * @see hob.ui.TextFormatter#format(hob.ui.TextComponent2, java.lang.Object)
   */
  public String format(TextComponent2 source, Object context)
  { return RemoteSupport.invokeString(source, context); 
  }

  /**
   * @see hob.ui.TextFormatter#isValid(hob.ui.TextComponent2, java.lang.Object)
   */
  public boolean isValid(TextComponent2 source, Object context)
  {
    boolean flag = RemoteSupport.invokeBoolean(source, context);
    // Validation can run before writeDefaults has set nav, so the navigation state is updated only
    // once it exists.
    if (nav != null)
      setNavState(flag && isNavigable(source));
    return flag; 
  }

  /**
   * @see hob.ui.TextFormatter#formatText(java.lang.String, java.lang.Object)
   */
  public String formatText(String s, Object params)
  { return RemoteSupport.invokeStringWith(s, params); 
  }

}
