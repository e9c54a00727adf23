package hob.rdpsound;

import app.io.CoreUtils;
import app.io.CredentialCallback;
import app.io.EndpointList;
import app.io.ProxyEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import hob.hltc.RdpConstants;

/**
 * Connects through the HTTP or SOCKS proxy of the route: opens the socket to the proxy, tunnels
 * it to the next hop (the WSP, else the RDP server) and hands it to the connection manager. The
 * page shows the progress and asks for the proxy credentials through prompt.
 */
abstract class ProxyConnector extends TcpLogger implements CredentialCallback, Runnable
{
 private final boolean http;
 private final boolean allowDirect;
 protected SessionCallback status;
 protected RdpSettings2 settings;
 private RemoteSupport connector;
 /**
  * Element 0 is the cancel flag shared with the connect thread. A fresh array is made for each
  * attempt, and null means no attempt is running.
  */
 private boolean[] cancelFlag;
 private Socket socket;
 private boolean closed;
 /**
  * True only while waitForWakeup blocks on the lock.
  */
 private boolean waiting;
 private int state;

 /**
  * @param http true for the HTTP proxy page, false for the SOCKS proxy page
  * @param allowDirect true when the SOCKS handshake runs on the open WSP connection instead of a
  *            proxy connection
  */
 protected ProxyConnector(boolean http, boolean allowDirect)
 {
  super(1);
  this.http = http;
  this.allowDirect = allowDirect;
 }

 protected boolean isHttp()
 {
  return http;
 }

 protected boolean isAllowDirect()
 {
  return allowDirect;
 }

 /**
  * True when the settings give this page something to connect: a proxy route, or in direct mode
  * the open WSP connection. A proxy mode that has detected no proxy yet has no route.
  */
 protected boolean isInputValid(RdpSettings2 config)
 {
  ConnectionManager manager = config.getWspClient();
  if (allowDirect)
   return manager.getActiveSocket() != null;
  return manager.getProxyRoute() != null;
 }

 protected Object getLock()
 {
  return status.getMonitor();
 }

 /**
  * Shows the credentials on the page and waits in waitForConnect; true when the user confirmed,
  * then values holds the user and the password.
  */
 protected abstract boolean prompt(int status, String msg, int editables, String[] values);

 /**
  * Called before each connection attempt.
  */
 protected void onRetry()
 {
 }

 /**
  * Records the state: 1 working, 2 failed, 3 asking for credentials.
  */
 protected void onStateChange(int status, String msg)
 {
  state = status;
 }

 protected synchronized boolean isDone()
 {
  // A null flag array counts as done, so before resume and after closeSocket every check reports
  // the attempt as over.
  return closed || cancelFlag == null || cancelFlag[0];
 }

 private synchronized void setBlocked(boolean value)
 {
  waiting = value;
 }

 /**
  * Starts the connection attempt for the page.
  */
 protected void resume(SessionCallback callback, RemoteSupport support)
 {
  status = callback;
  connector = support;
  ConnectionManager manager = settings.getWspClient();
  EndpointList route = manager.getProxyRoute();
  // Cleared so that an onReset from an earlier attempt does not end this one.
  closed = false;
  onRetry();
  callback.setStep(0);
  onStateChange(1, RdpConstants.connectingMessage);
  // Direct mode, or a proxy mode with no route yet, runs run() on the open WSP connection instead
  // of opening a proxy connection.
  if (!allowDirect && route != null)
  {
   cancelFlag = ConnectionManager.startConnectThread(route, this, getLock(),
     settings.getInt("RECEIVEBUFFERSIZE", 8192), 10000);
  }
  else
  {
   cancelFlag = new boolean[1];
   RemoteSupport.startAsync(this, getLock(), cancelFlag);
  }
 }

 /**
  * Runs the SOCKS handshake on the open WSP connection.
  */
 public void run()
 {
  Socket sock = settings.getWspClient().getActiveSocket();
  onSocket(sock != null ? 0 : 2, sock);
 }

 /**
  * Must be called with the monitor held; false when the attempt ended while waiting.
  */
 protected boolean waitForConnect()
 {
  // Flushed before blocking so the page shows the prompt before this thread waits.
  status.flush();
  waitForWakeup();
  return !isDone();
 }

 protected void waitForWakeup()
 {
  setBlocked(true);
  try
  {
   // Object.wait needs the caller to hold the monitor. An interrupt only ends the wait, and the
   // caller then checks isDone.
   getLock().wait();
  }
  catch (InterruptedException e)
  {
  }
  finally
  {
   setBlocked(false);
  }
 }

 protected void onState(int state, String message)
 {
  onStateChange(state, message);
 }

 /**
  * The page shows the countdown as its message.
  */
 protected void onProgress(String text, int position, int range)
 {
  onStateChange(1, text);
 }

 /**
  * Wakes a prompt waiting for the user's input.
  */
 public int storeSettings(RdpSettings2 config, int nextPage)
 {
  // notifyAll throws IllegalMonitorStateException unless the caller holds the lock monitor.
  if (waiting)
   getLock().notifyAll();
  return 0;
 }

 public synchronized void onReset()
 {
  closed = true;
  // A blocked prompt keeps its socket open; closed makes it return false once it is woken.
  if (waiting)
   return;
  closeCurrent();
 }

 private void closeCurrent()
 {
  // The field is cleared before closing, so a second call does nothing.
  Socket current = socket;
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
 }

 /**
  * Ends the attempt: wakes a waiting prompt and closes the connection.
  */
 protected void closeSocket()
 {
  // The flag is raised and dropped before the waiters are woken, so they find isDone true.
  cancelTimer();
  closeCurrent();
  if (cancelFlag != null)
  {
   cancelFlag[0] = true;
   cancelFlag = null;
  }
  // Before resume there is no callback, and getLock would dereference null.
  if (status != null)
   synchronized (getLock())
   {
    getLock().notifyAll();
   }
  settings.getWspClient().close();
 }

 private void fail(String message, boolean silent)
 {
  if (message == null)
   message = RdpConstants.connectionFailed;
  onStateChange(2, message);
  // A silent failure only records state 2. Cancelled attempts take this path, so they show no
  // failure step.
  if (silent)
   return;
  status.setStep(9);
  status.flush();
  closeCurrent();
 }

 public boolean onSocket(int result, Socket sock)
 {
  if (result != 0)
  {
   fail(null, false);
   return false;
  }
  // Captured before the handshake, because closeSocket sets the field to null while this thread
  // still has to read the cancel.
  boolean[] cancelled = cancelFlag;
  ConnectionManager manager = settings.getWspClient();
  EndpointList route = manager.selectRoute(allowDirect);
  ProxyEndpoint target = route.getCurrent();
  // With no current endpoint, iteration restarts at the first one; an empty route fails.
  if (target == null)
  {
   route.resetIteration();
   if (!route.nextEndpoint())
   {
    fail(null, false);
    return false;
   }
   target = route.getCurrent();
  }
  try
  {
   // Stored so onReset and closeSocket can close it during the handshake.
   socket = sock;
   InputStream in = sock.getInputStream();
   OutputStream out = sock.getOutputStream();
   int code;
   if (http)
   {
    String user = settings.get("_httpproxyuser");
    String password = settings.get("_httpproxypassword");
    // Sent as "user:password" only when both are set; for example "a" and "b" give "a:b".
    String auth = (user != null && password != null)
      ? new StringBuffer().append(user).append(':').append(password).toString() : null;
    code = RemoteSupport.executeRequest(connector, getLock(), settings, in, out,
      target.getHost(), target.getPort(), auth, this);
   }
   else
   {
    // Receives credentials entered during the handshake; they are saved back only on success.
    Hashtable context = new Hashtable();
    // SOCKS4 sends only a user id; any other mode offers SOCKS5 user/password.
    int version = settings.equalsValue("PROXYMODE", "socks4") ? 0 : 1;
    code = RemoteSupport.runSession(connector, getLock(), in, out,
      settings.get("SOCKSPROXYUSER"), settings.get("SOCKSPROXYPASSWORD"), this,
      target.getHost(), target.getPort(), version, null, context);
    // A countdown the proxy reported ends with the handshake.
    cancelTimer();
    if (code == 0)
    {
     String user = (String) context.get("SOCKSPROXYUSER");
     String password = (String) context.get("SOCKSPROXYPASSWORD");
     if (user != null)
      settings.put("SOCKSPROXYUSER", user);
     if (password != null)
      settings.put("SOCKSPROXYPASSWORD", password);
    }
   }
   // Cancellation is checked before the result code, so a cancelled attempt ends silently even if
   // the handshake failed.
   if (cancelled[0] || isDone())
   {
    fail(null, true);
    return false;
   }
   if (code != 0)
   {
    log(new StringBuffer().append(RdpConstants.errorPrefix).append(": ")
      .append(RdpConstants.connectionFailed).append(" (").append(code).append(")").toString());
    fail(null, false);
    return false;
   }
   // The socket now belongs to the connection manager.
   socket = null;
   manager.setSocket(sock);
   onStateChange(1, RdpConstants.connectingMessage);
   status.setStep(1);
   status.setStep(2);
   return true;
  }
  catch (Throwable ex)
  {
   CoreUtils.rethrowIfThreadDeath(ex);
   log(new StringBuffer().append(RdpConstants.errorPrefix).append(": ")
     .append(ex.getLocalizedMessage()).toString());
   // An error after cancellation is silent.
   fail(null, cancelled[0]);
   return false;
  }
 }

 /**
  * Asks the page for the proxy user (request bit 1) and password (request bit 2).
  */
 public boolean getCredentials(String realm, String user, int request, String[] actual)
 {
  String[] values = new String[] { user, null };
  boolean ok;
  synchronized (getLock())
  {
   // Only request bits 1 and 2 are passed on. prompt runs with the monitor held, as waitForConnect
   // requires.
   ok = prompt(3, realm, request & 3, values);
  }
  // On refusal, actual is left unchanged.
  if (ok)
  {
   actual[0] = values[0];
   actual[1] = values[1];
  }
  return ok;
 }

 /**
  * The page has no choice of methods to offer, so it refuses.
  */
 public int selectMethod(String realm, String[] choices)
 {
  return -1;
 }

 public void report(String realm, int code)
 {
  showReport(status, realm, code);
 }

 /**
  * Bit 1 tells the SOCKS handshake that the attempt was cancelled.
  */
 public int getFlags()
 {
  return isDone() ? 1 : 0;
 }
}
