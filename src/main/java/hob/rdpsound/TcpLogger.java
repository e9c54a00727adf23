package hob.rdpsound;

import app.io.ConnectListener;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Base of the pages that open a TCP connection through a connect thread: it writes the thread's
 * progress (servers, addresses, failures) to the page's log and lets the thread connect each
 * address itself. The subclass takes the socket in onSocket.
 */
abstract class TcpLogger implements ConnectListener
{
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

 private String prefix()
 {
  return kind == 0 ? "WSP: " : "";
 }

 public boolean onServer(String host, int port)
 {
  log(new StringBuffer().append(prefix()).append("connecting to ")
    .append(RdpSettings.joinHostPortWithPort(host, port)).toString());
  return true;
 }

 /**
  * Event 1 is a host that could not be resolved; it is logged and the next server is tried.
  */
 public boolean onServerEvent(String host, int event, String detail)
 {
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
