package hob.rdpsound;

import app.io.ConnectListener;
import app.io.CoreUtils;
import hob.hltc.RdpConstants;
import hob.task.JobHandler;
import hob.task.JobTimer;
import hob.task.TimerJob;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Base of the pages that open a TCP connection through a connect thread: it writes the thread's
 * progress (servers, addresses, failures) to the page's log and lets the thread connect each
 * address itself. The subclass takes the socket in onSocket. For the pages that run a SOCKS
 * handshake it shows what the handshake reports (showReport).
 */
abstract class TcpLogger implements ConnectListener, JobHandler
{
 /**
  * The countdown job started by showReport, or null when none is running; cancelTimer clears it.
  */
 private TimerJob timerHandle;

 /**
  * 0 for a connection to a WSP, which tags its log lines; other kinds log untagged lines.
  */
 private final int kind;

 protected TcpLogger(int kind)
 {
  this.kind = kind;
 }

 /**
  * Appends a line to the page's log.
  */
 protected abstract void log(String text);

 /**
  * Shows a state and its message on the page: 1 working, 2 failed.
  */
 protected void onState(int state, String message)
 {
 }

 /**
  * Shows a countdown on the page; position and range are the seconds left.
  */
 protected void onProgress(String text, int position, int range)
 {
 }

 /**
  * Must be called with the monitor held; returns when the page wakes the monitor.
  */
 protected void waitForWakeup()
 {
 }

 protected void cancelTimer()
 {
  // Reads the field once, so the null check and the cancel act on the same job.
  TimerJob timerJob = timerHandle;
  if (timerJob != null)
  {
   JobTimer.getInstance().cancel(timerJob);
   timerHandle = null;
  }
 }

 /**
  * Shows what a SOCKS handshake reports (CredentialCallback.report) on the page of callback.
  */
 protected void showReport(SessionCallback callback, String message, int flags)
 {
  synchronized (callback.getMonitor())
  {
   if ((flags & 2) != 0)
   {
    // The upper 16 bits carry the countdown in seconds.
    int seconds = flags >> 16;
    // Ends any running countdown first, so only one countdown updates the page at a time.
    cancelTimer();
    callback.flush();
    onProgress(CoreUtils.fillTemplateOne(RdpConstants.countdownText, Integer.toString(seconds)), seconds, seconds);
    // The first value is shown right away; no timer is started for a countdown of 0 or less.
    if (seconds > 0)
     timerHandle = JobTimer.getInstance().schedule(1000, seconds - 1, this, null);
    return;
   }
   // Bit 1 blocks this thread at step 4 until woken, then returns to step 0.
   if ((flags & 1) != 0)
   {
    onState(2, message);
    callback.flush();
    callback.setStep(4);
    waitForWakeup();
    callback.setStep(0);
   }
   else
   {
    onState(1, message);
   }
  }
 }

 /**
  * Counts the countdown of showReport down.
  */
 public void handle(TimerJob timerJob)
 {
  int i = timerJob.getRepeatCount();
  // The timer's repeat count is shown as the seconds left, as both position and range.
  onProgress(CoreUtils.fillTemplateOne(RdpConstants.countdownText, Integer.toString(i)), i, i);
 }

 private String prefix()
 {
  // Only kind 0 gets the prefix; for example, "WSP: connecting to ...".
  return kind == 0 ? "WSP: " : "";
 }

 public boolean onServer(String host, int port)
 {
  log(new StringBuffer().append(prefix()).append("connecting to ")
    .append(RdpSettings.joinHostPortWithPort(host, port)).toString());
  // Always true, so the connect thread goes on after logging.
  return true;
 }

 /**
  * Event 1 is a host that could not be resolved; it is logged and the next server is tried.
  */
 public boolean onServerEvent(String host, int event, String detail)
 {
  // Other server events are not logged but still return true.
  if (event == 1)
   log(new StringBuffer().append(prefix()).append("unable to resolve '").append(host)
     .append("': ").append(detail).toString());
  return true;
 }

 public boolean onAddress(InetAddress address)
 {
  log(new StringBuffer().append(prefix()).append("trying ").append(address.getHostAddress())
    .toString());
  return true;
 }

 /**
  * Event 0 is a connected address, event 1 a failed one; after a failure the next address is
  * tried.
  */
 public boolean onAddressEvent(InetAddress address, int event, String detail)
 {
  // Any event other than 0 is logged as a failure.
  if (event == 0)
   log(new StringBuffer().append(prefix()).append("connected to ")
     .append(address.getHostAddress()).toString());
  else
   log(new StringBuffer().append(prefix()).append("unable to connect to ")
     .append(address.getHostAddress()).append(": ").append(detail).toString());
  return true;
 }

 /**
  * Returns 0, so the connect thread opens the socket itself.
  */
 public int connectAddress(InetAddress address, int port, boolean lastEndpoint,
   boolean lastAddress, Socket[] out)
 {
  return 0;
 }
}
