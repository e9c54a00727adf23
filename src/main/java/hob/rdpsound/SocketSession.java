/*
 * Connects to a WSP gateway over SSL and authenticates through a SOCKS-style session before the
 * RDP connection goes on. init stores the callback and calls startConnect, which either starts a
 * connect thread on the WSP route or passes this object to RemoteSupport.startAsync; run hands the
 * manager's socket to onSocket. onSocket does the SSL handshake with password retries, then runs
 * the session with the chosen credentials and turns its result into success or failure. Waiting
 * and notifying use the callback's monitor from getLock, and a one-element cancelFlag array shared
 * with the connect thread carries cancellation.
 */
package hob.rdpsound;

import app.io.CoreUtils;
import app.io.CredentialCallback;
import app.io.EndpointList;
import hob.task.JobHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import hob.hltc.RdpConstants;

public abstract class SocketSession extends TcpLogger implements CredentialCallback, JobHandler, Runnable
{
 protected RdpSettings2 settings;
 protected SessionCallback listener;
 private RemoteSupport connector;
 /**
  * Null means no attempt is running, which isDone also counts as done.
  */
 private boolean[] cancelFlag;
 private Socket socket;
 private boolean closed;
 private boolean waiting;

 static void clearSocksSettings(RdpSettings2 config)
 {
  // The SOCKS user is dropped only when WSP_SELECTION is set; the SOCKS selection is always
  // dropped.
  if (config.get("WSP_SELECTION") != null)
   config.remove("WSP_SOCKS_USER");
  config.remove("WSP_SOCKS_SELECTION");
 }

 protected SocketSession()
 {
  super(0);
 }

 protected Object getLock()
 {
  return listener.getMonitor();
 }

 protected void init(SessionCallback callback, RemoteSupport support)
 {
  listener = callback;
  connector = support;
  // settings must already be set, because startConnect reads its WSP client.
  startConnect();
 }

 protected synchronized boolean isDone()
 {
  return closed || cancelFlag == null || cancelFlag[0];
 }

 private void finish()
 {
  // Marks the shared array cancelled before dropping it, so a thread still holding it sees the
  // cancel; notifyAll needs the caller to hold the monitor.
  cancelTimer();
  if (cancelFlag != null)
  {
   cancelFlag[0] = true;
   cancelFlag = null;
  }
  getLock().notifyAll();
  ConnectionManager manager = settings.getWspClient();
  manager.close();
 }

 protected void restart()
 {
  finish();
  startConnect();
 }

 public synchronized void onReset()
 {
  // While a thread is blocked in waitForWakeup, only closed is set and the socket stays open.
  closed = true;
  if (waiting)
   return;
  Socket current = socket;
  if (current != null)
  {
   // Clearing the field first means a second call finds no socket to close.
   socket = null;
   try
   {
    current.close();
   }
   catch (IOException ignored)
   {
   }
  }
 }

 private synchronized void setWaiting(boolean value)
 {
  waiting = value;
 }

 protected final void closeConnection()
 {
  Socket current = socket;
  // Read before finish sets cancelFlag to null.
  boolean cancelled[] = cancelFlag;
  if (current != null)
  {
   socket = null;
   try
   {
    current.close();
   }
   catch (IOException ignored)
   {
   }
  }
  if (cancelled != null)
   cancelled[0] = true;
  finish();
 }

 public int storeSettings(RdpSettings2 config, int i)
 {
  // Wakes a thread blocked in waitForWakeup; this always returns 0.
  if (waiting)
   getLock().notifyAll();
  return 0;
 }

 protected void waitForWakeup()
 {
  setWaiting(true);
  try
  {
   // The caller must hold the getLock monitor; an interrupt is printed and handled like a wakeup.
   getLock().wait();
  }
  catch (InterruptedException e)
  {
   e.printStackTrace();
  }
  finally
  {
   setWaiting(false);
  }
 }

 protected boolean waitAndContinue()
 {
  listener.flush();
  waitForWakeup();
  // True only if the wakeup left the attempt neither closed nor cancelled.
  if (isDone())
   return false;
  return true;
 }

 protected boolean waitAndCheckSuccess()
 {
  listener.flush();
  waitForWakeup();
  return !isDone();
 }

 private void startConnect()
 {
  RdpSettings2 config = settings;
  ConnectionManager manager = config.getWspClient();
  listener.setStep(0);
  onState(1, RdpConstants.connectingWsp);
  EndpointList endpointlist = manager.getWspRoute();
  // Cleared so that an earlier reset does not make the new attempt look done at once.
  closed = false;
  if (manager.matchesRoute(endpointlist))
  {
   // With a matching route, the connect thread supplies the cancel array; otherwise a new one is
   // made for the async start.
   cancelFlag = ConnectionManager.startConnectThread(endpointlist, this,
     getLock(), config.getInt("RECEIVEBUFFERSIZE", 8192), 10000);
  }
  else
  {
   cancelFlag = new boolean[1];
   RemoteSupport.startAsync(this, getLock(), cancelFlag);
  }
 }

 private void fail(String message, boolean silent)
 {
  // A null message becomes the generic failure text; a silent failure only reports the state,
  // while a loud one also sets step 9 and closes everything.
  if (message == null)
   message = RdpConstants.connectionFailed;
  onState(2, message);
  if (silent)
   return;
  listener.setStep(9);
  closeConnection();
 }

 public void run()
 {
  RdpSettings2 config = settings;
  ConnectionManager manager = config.getWspClient();
  Socket sock = manager.getSocket();
  // Status 0 means a socket is present; 2 makes onSocket fail.
  int i = (sock != null) ? 0 : 2;
  onSocket(i, sock);
 }

 public boolean onServer(String host, int port)
 {
  RdpSettings2 config = settings;
  ConnectionManager manager = config.getWspClient();
  // If the balancer changed and the route no longer matches, step 11 is set and the server is
  // refused.
  if (manager.setLoadBalancer(host, port) && !manager.matchesRoute(manager.getWspRoute()))
  {
   listener.setStep(11);
   return false;
  }
  else
   return super.onServer(host, port);
 }

 public boolean onSocket(int status, Socket sock)
 {
  // Any non-zero status fails loudly.
  if (status != 0)
  {
   fail(null, false);
   return false;
  }
  // Kept in a local because finish sets the field to null.
  boolean cancelled[] = cancelFlag;
  RdpSettings2 config = settings;
  ConnectionManager manager = config.getWspClient();
  String host = manager.getWspRoute().getCurrent().getHost();
  try
  {
   String sslPassword = config.get("_ssl_password");
   boolean verbose = manager.needsSsl();
   if (verbose)
   {
    log(new StringBuffer().append("WSP: ").append(RdpConstants.sslHandshakeStart).toString());
   }
   // Counts failed handshakes of code 5 or 6; each one adds to it.
   int attempt = 0;
   do
   {
    Socket sslSocket;
    try
    {
     sslSocket = RemoteSupport.openSocket(connector, getLock(), manager, sock, sslPassword, host, connector
       .getEnvironment(), listener);
     // A cancel or reset during the handshake ends the attempt silently.
     if (cancelled[0])
     {
      fail(null, true);
      return false;
     }
     if (isDone())
     {
      fail(null, true);
      return false;
     }
    }
    catch (PrintException ex)
    {
     int code = ex.getCode();
     // Code 5 prompts with no limit of its own; code 6 prompts only while attempt is below 3,
     // showing attempt plus one, so the fourth code 6 falls through to the error branch.
     if (code == 5)
     {
      sslPassword = promptPassword(RdpConstants.passwordPrompt, 3);
      if (sslPassword == null)
      {
       onState(2, RdpConstants.passwordCancelled);
       return false;
      }
     }
     else
     {
      if (code == 6 && attempt < 3)
      {
       sslPassword = promptPassword(new StringBuffer().append(RdpConstants.passwordPrompt).append(" (").append(
         CoreUtils.fillTemplateOne(RdpConstants.attemptTemplate, new StringBuffer().append("").append(
           attempt + 1).toString())).append(")").toString(), 4);
       if (sslPassword == null)
       {
        onState(2, RdpConstants.passwordCancelled);
        return false;
       }
      }
      else
      {
       // Other failures are logged and fail with the full text, with the detail code added when it
       // is non-zero, silently if already cancelled.
       String text = RdpConstants.errorPrefix;
       text = new StringBuffer().append(text).append(": ").append(ex.getLocalizedMessage()).toString();
       log(text);
       int detail = ex.getDetailCode();
       if (detail != 0)
       {
        text = ex.getFullMessage();
        text = new StringBuffer().append(text).append(" (").append(RdpConstants.errorCodeLabel).append(" ")
          .append(detail).append(")").toString();
        fail(text, cancelled[0]);
        return false;
       }
       fail(ex.getFullMessage(), cancelled[0]);
       return false;
      }
     }
     attempt++;
     // Retries the handshake with the newly entered password.
     continue;
    }
    if (verbose)
    {
     log(new StringBuffer().append("WSP: ").append(RdpConstants.sslHandshakeDone).toString());
    }
    // Stored after a successful handshake so later attempts start with it.
    config.put("_ssl_password", sslPassword);
    InputStream inputstream = sslSocket.getInputStream();
    OutputStream outputstream = sslSocket.getOutputStream();
    if (config.isTracing())
    {
     inputstream = config.wrapInput(inputstream, 5);
     outputstream = config.wrapOutput(outputstream, 6);
    }
    String password = config.getOrDefault("WSP_SOCKS_PASSWORD", "");
    String selection = config.get("WSP_SELECTION");
    String user;
    // A SOCKS password selects the SOCKS user and selection; otherwise an SSO token or the WSP
    // user and password are sent.
    if (password.length() != 0)
    {
     user = config.get("WSP_SOCKS_USER");
     if (selection == null)
      selection = config.get("WSP_SOCKS_SELECTION");
    }
    else
    {
     String token;
     if ((token = config.getOrDefault("SSO_TOKEN", "")).length() != 0)
     {
      user = config.get("WSP_USERID");
      // An SSO token is passed as password with a marker prefix.
      password = "\t\r" + token;
     }
     else
     {
      user = config.get("WSP_USERID");
      password = config.get("WSP_PASSWORD");
     }
    }
    String connType = ConnectionManager.connectionTypeName(config);
    // A SOCKS connection type sends no selection.
    if (connType.equals("SOCKS"))
     selection = null;
    // Held during runSession so that onReset or closeConnection can close it and abort the
    // session.
    socket = sslSocket;
    int result = RemoteSupport.runSession(connector, getLock(), inputstream, outputstream, user, password, this, selection, 0, 2, connType,
      config.getMap());
    socket = null;
    // The result counts only if the attempt was not cancelled or reset meanwhile.
    if (!cancelled[0] && !isDone())
    {
     boolean success = false;
     String error = null;
     switch (result)
     {
     // Results 0 and 2 succeed, with _wsp_lb false and true; 5 and 6 are access denied; 7 fails
     // without logging; any other value is logged with its number.
     case 0:
      success = true;
      config.putBoolean("_wsp_lb", false);
      config.put("_displaytarget", config.get("WSP_SOCKS_SELECTION"));
      break;
     case 5: // '\005'
     case 6: // '\006'
      error = "Access denied by SOCKS proxy.";
      break;
     case 7: // '\007'
      break;
     case 2: // '\002'
      success = true;
      config.putBoolean("_wsp_lb", true);
      break;
     default:
      error = new StringBuffer().append("Error during SOCKS proxy authentication: ").append(result).toString();
      break;
     }
     if (success)
     {
      config.releaseAuthSession();
      // The SSL socket is handed to the manager only while the route still matches.
      if (manager.matchesRoute(manager.getWspRoute()))
       manager.setSocket(sslSocket);
      // Copies the SOCKS login into the RDP login only when both values are present.
      if (config.isYesOption("USE_WSP_ACCOUNT"))
      {
       String socksUser = config.getOrDefault("WSP_SOCKS_USER", null);
       String socksPassword = config.getOrDefault("WSP_SOCKS_PASSWORD", null);
       if (socksUser != null && socksPassword != null)
       {
        config.put("USERID", socksUser);
        config.put("PASSWORD", socksPassword);
        config.putBoolean("AUTOLOGON", true);
       }
      }
      log(RdpConstants.connectedWsp);
      // Step 1 is set before step 2.
      listener.setStep(1);
      listener.setStep(2);
      return true;
     }
     if (error != null)
     {
      log(new StringBuffer().append(RdpConstants.errorPrefix).append(": ").append(error).toString());
     }
     // On a first connection the selection is dropped so the next try does not reuse it.
     if (config.getReconnectCount() == 0)
      config.remove("WSP_SOCKS_SELECTION");
     break;
    }
    fail(null, cancelled[0]);
    return false;
   } while (true);
  }
  catch (Throwable throwable)
  {
   // ThreadDeath is rethrown; anything else is logged and ends in the loud or silent failure
   // below.
   CoreUtils.rethrowIfThreadDeath(throwable);
   throwable.printStackTrace();
   String text = RdpConstants.errorPrefix;
   text = new StringBuffer().append(text).append(": ").append(throwable.getLocalizedMessage()).toString();
   log(text);
  }
  fail(null, cancelled[0]);
  return false;
 }

 protected abstract String promptPassword(final String pwdPrompt, final int mode);

 protected abstract void onProgress(final String statusText, final int position, final int range);

 protected void onState(int policy, String message)
 {
  // Only policies 2 to 4 flush the callback; all others are ignored unless a subclass overrides
  // this.
  switch (policy)
  {
  default:
   return;

  case 2: // '\002'
  case 3: // '\003'
  case 4: // '\004'
   listener.flush();
   return;
  }
 }

 public int getFlags()
 {
  // Reads the done state under the monitor: 1 when done, 0 while running.
  synchronized (getLock())
  {
   if (isDone())
    return 1;
   return 0;
  }
 }

 public void report(String message, int flags)
 {
  showReport(listener, message, flags);
 }
}
