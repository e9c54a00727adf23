/*
 * Finds remote session servers by sending load-balancing queries and reports them to a listener.
 * Queries go over UDP, either broadcast on every local subnet or unicast to a shuffled host list,
 * or over an already-authenticated WSP socket. A start method records the parameters and launches
 * a thread whose run loop sends requests through WorkDispatcher, waits for datagrams or framed
 * stream replies, and turns each reply into a Peer through parseResponse. Found servers,
 * application entries, errors and the final action are posted as CallbackEvents and delivered to
 * the listener in accept. The action field is shared across these threads: -2 before the first
 * start, -1 while collecting, and 0, 1, 2 or 3 as the result, with 3 set by stop.
 */
package hob.rdpsound;

import app.io.ActionCallback;
import app.io.BufferedInput;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.ProtoOutput;
import app.io.TraceWriter;
import app.io.TracingInputStream;
import app.io.TracingOutputStream;
import hob.task.WorkDispatcher;
import hob.task.WorkHandler;
import hob.ui.CallbackEvent;
import hob.ui.WindowSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;
import hob.hltc.RdpConstants;

public class LoadBalancer implements ActionCallback, WorkHandler, Runnable {
   /**
    * Milliseconds the whole run may take; a negative value means no overall deadline, which start
    * turns into Long.MAX_VALUE.
    */
   private final int overallTimeout;
   /**
    * Milliseconds to keep waiting after the latest reply; a negative value disables this limit, so
    * only the overall deadline applies.
    */
   private final int activityTimeout;
   /**
    * Delay before the request is sent again; a negative value means no resend.
    */
   private final int resendTimeout;
   /**
    * Number of sends made in this run, reset by start; a send that pushes it past maxResends
    * schedules no further resend.
    */
   private int resendCount;
   private final int maxResends;
   /**
    * Wait after the last listed host has answered; it is used only when an application name is
    * set, and without one the wait is 0.
    */
   private final int hostListTimeout;
   private TraceWriter trace;
   private String appName;
   private String userName;
   private String password;
   /**
    * -2 until the first start, -1 while running or after the finished event was handled, 3 after
    * stop, and otherwise the result of the run.
    */
   private int action;
   private RdpSoundListener listener;
   /**
    * Destination port for broadcasts; -1 when a host list or WSP is used.
    */
   private int broadcastPort;
   private String[] hosts;
   /**
    * Port for each entry of hosts, at the same index.
    */
   private int[] ports;
   /**
    * Address each host index resolved to, so consumeHost can match a reply's sender; sendRequests
    * sets it under hostLock.
    */
   private Object[] resolvedAddresses;
   /**
    * Guards hostOrder, nextHost, retiredHosts and resolvedAddresses, which both the sender task
    * and the receiver thread change.
    */
   private final Object hostLock;
   /**
    * Permutation of host indexes. Positions below retiredHosts are done (answered or
    * unresolvable), positions from retiredHosts up to nextHost have been sent to in the current
    * round, and the rest are still waiting.
    */
   private int[] hostOrder;
   private int nextHost;
   private int retiredHosts;
   private int hostCount;
   /**
    * Absolute time in ms at which runUdp gives up.
    */
   private long deadline;
   /**
    * Socket the receive loop uses; it is set under the instance lock so stop can close it and
    * sendRequests can reject work meant for an older socket.
    */
   private DatagramSocket udpSocket;
   private int requestCounter;
   private int socketRetries;
   /**
    * How often runUdp may reopen its socket on a fresh port after rebinding fails; it equals the
    * host count, and is 0 for broadcast.
    */
   private int maxSocketRetries;
   /**
    * Every peer accepted in this run, in arrival order; getServers copies it.
    */
   private Vector servers;
   /**
    * Last error code taken from a tag 73 or 74 reply.
    */
   private int errorCode;
   private Socket wspSocket;
   /**
    * Flags sent in the WSP request; buildRequest writes them as item 64 when they are not
    * negative.
    */
   private int connectFlags;
   /**
    * Set once a connect request has gone out; after that, a target reply ends the run with 1
    * without recording the peer.
    */
   private boolean connectSent;
   /**
    * Peers with an application query in progress; queryServerApps removes its peer when it is
    * done.
    */
   private Hashtable pendingQueries;
   /**
    * True from thread start until accept handles the finished event; connect starts a new thread
    * only when this is false.
    */
   private volatile boolean running;
   /**
    * Set by closeUdpSocket; runUdp checks it at the top of each pass and again before opening a
    * socket.
    */
   private volatile boolean stopRequested;
   /**
    * Event type codes carried in the posted CallbackEvent data and decoded by accept.
    */
   private static final Integer EVENT_MESSAGE;
   private static final Integer EVENT_ERROR;
   private static final Integer EVENT_SERVER;
   private static final Integer EVENT_APP;
   private static final Integer EVENT_FINISHED;
   private static final Integer EVENT_APP_REMOVED;

   /**
    * Builds a balancer from connection settings. It returns null unless CONNTYPE is wsplb or
    * loadbalancing, or is wspsocks with _wsp_lb enabled; the match ignores case. Negative timeouts
    * fall back to their defaults, and a zero activity or resend timeout becomes -1, which disables
    * that limit. One resend and a 500 ms last-host wait are fixed. For pubapp or seamless startup
    * the published app name, possibly empty, is set, which adds it to every request and makes
    * parseResponse accept tag 48 entries.
    */
   static LoadBalancer fromSettings(RdpSettings2 settings) {
      String connType = settings.getOrDefault("CONNTYPE", "").toLowerCase();
      if(!connType.equals("wsplb")) {
         if(connType.equals("wspsocks")) {
            if(!settings.isYesOption("_wsp_lb")) {
               return null;
            }
         } else if(!connType.equals("loadbalancing")) {
            return null;
         }
      }

      int selectionMode = getSelectionMode(settings);
      int overall = settings.getInt("LBOVERALLTIMEOUT", 20000);
      if(overall < 0) {
         overall = 20000;
      }

      int activity = -1;
      // In selection mode 2 (LBSELECTION show) no activity timeout is used, so the run collects
      // until the overall timeout, 20000 ms by default.
      if(selectionMode != 2) {
         activity = settings.getInt("LBACTIVITYTIMEOUT", 4000);
         if(activity < 0) {
            activity = 4000;
         } else if(activity == 0) {
            activity = -1;
         }
      }

      int resend = settings.getInt("LBRESENDTIMEOUT", 2000);
      if(resend < 0) {
         resend = 2000;
      } else if(resend == 0) {
         resend = -1;
      }

      LoadBalancer balancer = new LoadBalancer(overall, activity, resend, 1, 500, settings.getTraceLogger());
      String startupMode = settings.getOrDefault("STARTUPMODE", "").toLowerCase();
      if(startupMode.equals("pubapp") || startupMode.equals("seamless")) {
         String pubAppName = settings.getOrDefault("PUBAPPNAME", "");
         if(pubAppName.equals("")) {
            pubAppName = "";
         }

         balancer.setAppName(pubAppName);
      }

      return balancer;
   }

   /**
    * Refused for wspsocks without _wsp_lb, when LBQUERYUSER is yes, or when a USERID is already
    * set.
    */
   static boolean isLoadBalancingAllowed(RdpSettings2 settings) {
      if(settings.equalsValue("CONNTYPE", "wspsocks") && !settings.isYesOption("_wsp_lb")) {
         return false;
      } else if(settings.isYesOption("LBQUERYUSER")) {
         return false;
      } else {
         return !settings.hasValue("USERID");
      }
   }

   private static int getSelectionMode(RdpSettings2 settings) {
      // 2 when LBSELECTION is show, otherwise 3.
      return settings.equalsValue("LBSELECTION", "show")?2:3;
   }

   static boolean isBroadcastDisabled(RdpSettings2 settings) {
      return !settings.isYesOption("BROADCAST");
   }

   static boolean usesAdjustment(RdpSettings2 settings) {
      // True only in show mode, and false whenever ADJUSTMENT is minimal.
      return settings.equalsValue("ADJUSTMENT", "minimal")?false:getSelectionMode(settings) == 2;
   }

   /**
    * Stores the timing limits; action starts at -2, the only state in which start is accepted.
    */
   public LoadBalancer(int overallTimeout, int activityTimeout, int resendTimeout, int maxResends, int hostListTimeout, TraceWriter trace) {
      this.overallTimeout = overallTimeout;
      this.activityTimeout = activityTimeout;
      this.resendTimeout = resendTimeout;
      this.maxResends = maxResends;
      this.hostListTimeout = hostListTimeout;
      this.trace = trace;
      this.action = -2;
      this.hostLock = new Object();
      this.pendingQueries = new Hashtable();
   }

   public void setAppName(String appName) {
      this.appName = appName;
   }

   public String getAppName() {
      return this.appName;
   }

   public void setCredentials(String userName, String password) {
      this.userName = userName;
      this.password = password;
   }

   public boolean hasHostList() {
      return this.hosts != null;
   }

   public boolean hasAppName() {
      return this.appName != null;
   }

   /**
    * An empty name, unlike null, makes parseResponse accept application entries of any name.
    */
   public boolean isAppNameEmpty() {
      return this.appName != null && this.appName.equals("");
   }

   public int getConnectFlags() {
      return this.connectFlags;
   }

   private boolean isLoggerAvailable() {
      return this.trace != null;
   }

   /**
    * Writes to the trace only; unlike logError, nothing reaches the listener.
    */
   private void logInfo(String message, Throwable error) {
      if(this.trace != null) {
         if(error != null) {
            message = (new StringBuffer()).append(message).append(" (").append(error).append(")").toString();
         }

         this.trace.writePair("info.lb", message);
      }

   }

   /**
    * Traces the message with the error appended, and posts it to the listener as an error event
    * even when there is no trace writer.
    */
   private void logError(String message, Throwable error) {
      if(this.trace != null) {
         if(error != null) {
            message = (new StringBuffer()).append(message).append(" (").append(error).append(")").toString();
         }

         this.trace.writePair("error.lb", message);
      }

      this.postLog(message, error);
   }

   /**
    * Sets stopRequested first, so the receive loop ends instead of reopening a socket after this
    * close makes its receive fail.
    */
   private void closeUdpSocket() {
      this.stopRequested = true;
      DatagramSocket socket = this.udpSocket;
      if(socket != null) {
         socket.close();
         this.udpSocket = null;
      }

   }

   /**
    * Builds a request: the header strings QRX LB and Q, then items, each written as a length
    * prefix, a type byte and data. The content starts at offset 5, so callers can later prepend a
    * length prefix in front of it. The user item holds the NUL-terminated name and optional
    * password; for user ab and password xy its length is 1+2+1+2+1 = 7. Non-negative flags go out
    * as item 64; otherwise a non-zero reply port goes out as item 7 in big-endian 16 bits. A given
    * nonce becomes item 8.
    */
   private ProtoOutput buildRequest(int flags, int replyPort, byte[] nonce) {
      ProtoOutput request = new ProtoOutput(512);
      request.setStart(5);
      request.writeAsciiNul("QRX LB");
      request.writeAsciiNul("Q");
      // The first item differs between negative flags, which the UDP starts pass, and non-negative
      // ones.
      if(flags < 0) {
         request.writeLengthPrefix(2);
         request.writeRawByte(0);
         request.writeRawByte(32);
      } else {
         request.writeLengthPrefix(1);
         request.writeRawByte(0);
      }

      String user = this.userName;
      if(user != null && user.length() > 0) {
         byte[] userBytes = CoreUtils.toUtf8Bytes(user);
         String pass = this.password;
         byte[] passBytes = null;
         int length = 1 + userBytes.length + 1;
         if(pass != null && pass.length() > 0) {
            passBytes = CoreUtils.toUtf8Bytes(pass);
            length += passBytes.length + 1;
         }

         request.writeLengthPrefix(length);
         request.writeRawByte(1);
         request.writeBytes(userBytes);
         request.writeRawByte(0);
         if(passBytes != null) {
            request.writeBytes(passBytes);
            request.writeRawByte(0);
         }
      }

      String app = this.appName;
      if(app != null) {
         byte[] appBytes = CoreUtils.toUtf8Bytes(app);
         // The app name is not NUL-terminated, because the prefix gives its length; an empty name
         // produces a one-byte item.
         request.writeLengthPrefix(1 + appBytes.length);
         request.writeRawByte(2);
         request.writeBytes(appBytes);
      }

      if(flags >= 0) {
         request.writeLengthPrefix(2);
         request.writeRawByte(64);
         request.writeRawByte(flags);
      } else if(replyPort != 0) {
         request.writeLengthPrefix(3);
         request.writeRawByte(7);
         request.writeInt16BE(replyPort);
      }

      if(nonce != null) {
         request.writeLengthPrefix(1 + nonce.length);
         request.writeRawByte(8);
         request.writeBytes(nonce);
      }

      // Fixes the end of the request, so size and writeTo cover exactly the bytes written.
      request.markLimit();
      return request;
   }

   /**
    * Copies the bytes from the start offset when it is not zero, because this DatagramPacket
    * constructor sends from index 0 of the array it is given.
    */
   private static DatagramPacket toDatagramPacket(ProtoOutput request, InetAddress address, int port) {
      byte[] buffer = request.getBuffer();
      int start = request.getStart();
      int size = request.size();
      if(start > 0) {
         buffer = CoreUtils.copyOfRangeBytes(buffer, start, size);
      }

      return new DatagramPacket(buffer, size, address, port);
   }

   private synchronized void sendRequests(DatagramSocket[] sockets, ProtoOutput[] requests) {
      // The socket array is shared with runUdp, which puts its current socket at index 0; a task
      // queued for a socket that has since been closed or replaced returns here without sending.
      if(sockets[0] != this.udpSocket) {
         return;
      }

      String[] hostList = this.hosts;
      TraceWriter traceWriter = this.trace;
      if(hostList == null) {
         int sent = 0;
         for(int index = 0; index < sockets.length; ++index) {
            DatagramSocket socket = sockets[index];
            if(socket != null) {
               socket.getLocalAddress();
               if(this.isLoggerAvailable()) {
                  this.logInfo((new StringBuffer()).append("sending request started with socket ").append(socket.getLocalAddress()).toString(), (Throwable)null);
               }

               InetAddress broadcast;
               try {
                  broadcast = InetAddress.getByName("255.255.255.255");
               } catch (UnknownHostException e) {
                  this.logError("failed to get broadcast address", e);
                  return;
               }

               int port = this.broadcastPort;
               ProtoOutput request = requests[index];
               if(this.isLoggerAvailable()) {
                  this.logInfo((new StringBuffer()).append("sending broadcast to ").append(broadcast).append(":").append(port).toString(), (Throwable)null);
                  if(traceWriter != null) {
                     traceWriter.writeStreamBytes(8, request.getBuffer(), request.getStart(), request.size());
                  }
               }

               try {
                  socket.send(toDatagramPacket(request, broadcast, port));
                  ++sent;
               } catch (IOException e) {
                  // Clearing the slot in the shared array keeps later rounds from using a socket
                  // that failed; runUdp skips null slots when it closes sockets.
                  sockets[index] = null;
                  this.logError((new StringBuffer()).append("failed to send load balancing request on socket ").append(socket.getLocalAddress()).toString(), e);
               }
            }
         }

         // If no socket could send, the run is stopped, so it ends with action 0 unless a result
         // was already set, instead of waiting for replies.
         if(sent == 0) {
            this.closeUdpSocket();
         }

         return;
      }

      DatagramSocket socket = sockets[0];
      ProtoOutput request = requests[0];
      int[] portList = this.ports;
      Object[] addresses = this.resolvedAddresses;
      // -1 marks the first pass through the loop.
      int position = -1;
      if(this.isLoggerAvailable()) {
         this.logInfo((new StringBuffer()).append("sending request started with socket ").append(socket).toString(), (Throwable)null);
      }

      while(true) {
         int hostIndex;
         synchronized(this.hostLock) {
            // each round restarts after the hosts that are already done
            if(position < 0) {
               this.nextHost = this.retiredHosts;
            }

            // The lock is held only while picking the next position. DNS lookup and sending happen
            // outside it, so the receiver can retire hosts in the meantime.
            position = this.nextHost;
            if(position >= this.hostCount) {
               break;
            }

            hostIndex = this.hostOrder[position];
         }

         String hostName = hostList[hostIndex];

         InetAddress address;
         try {
            address = InetAddress.getByName(hostName);
         } catch (UnknownHostException e) {
            if(this.isLoggerAvailable()) {
               this.logInfo((new StringBuffer()).append("failed to resolve hostname ").append(hostName).toString(), e);
            }

            // An unresolvable host is retired from the position it was taken from, so resends skip
            // it; nextHost moves first so the loop goes on to the next host.
            synchronized(this.hostLock) {
               ++this.nextHost;
               this.retireHost(position);
               continue;
            }
         }

         // Storing the address before the send lets consumeHost match a reply that arrives right
         // after it.
         synchronized(this.hostLock) {
            addresses[hostIndex] = address;
            ++this.nextHost;
         }

         int port = portList[hostIndex];

         try {
            if(this.isLoggerAvailable()) {
               this.logInfo((new StringBuffer()).append("sending request to ").append(address).append(":").append(port).toString(), (Throwable)null);
               if(traceWriter != null) {
                  traceWriter.writeStreamBytes(8, request.getBuffer(), request.getStart(), request.size());
               }
            }

            socket.send(toDatagramPacket(request, address, port));
         } catch (IOException e) {
            if(this.isLoggerAvailable()) {
               this.logInfo((new StringBuffer()).append("failed to send request to ").append(address).append(":").append(port).toString(), e);
            }

            // A failed send ends the whole round; later hosts get the request only when the next
            // resend starts again from retiredHosts.
            return;
         }
      }
   }

   /**
    * Shared by the three public start methods, which call it under the instance lock. Action is -2
    * only before the first start, so each instance runs this once and a second call throws. It
    * resets the per-run state, sends the first WSP request synchronously when a socket is given,
    * and starts the receiver thread; run chooses UDP or WSP by whether wspSocket is null.
    */
   private void start(RdpSoundListener listener, int broadcastPort, String[] hosts, int[] ports, Socket socket, int connectFlags) {
      if(this.action != -2) {
         throw new IllegalStateException("load balancing is already running");
      } else {
         this.listener = listener;
         this.broadcastPort = broadcastPort;
         this.hosts = hosts;
         this.ports = ports;
         // With the default 20000 ms the run ends 20 s after start.
         this.deadline = this.overallTimeout >= 0?System.currentTimeMillis() + (long)this.overallTimeout:Long.MAX_VALUE;
         this.resendCount = 0;
         this.socketRetries = 0;
         if(hosts != null) {
            int count = hosts.length;
            // Each host allows one socket reopen; for example, three hosts permit three retries
            // after rebinding fails.
            this.maxSocketRetries = count;
            this.resolvedAddresses = new InetAddress[count];
            int[] order = new int[count];
            this.hostOrder = order;

            for(int index = 0; index < count; ++index) {
               order[index] = index;
            }

            // shuffle the order in which the hosts are asked
            int remaining = count;

            // Walks from the end, swapping the last slot not yet shuffled with the slot
            // randomBelow(bound) picks among the remaining ones.
            while(remaining > 0) {
               int bound = remaining--;
               int swapIndex = CoreUtils.randomBelow(bound);
               int picked = order[swapIndex];
               int last = order[remaining];
               order[remaining] = picked;
               order[swapIndex] = last;
            }

            this.nextHost = 0;
            this.retiredHosts = 0;
            this.hostCount = count;
         } else {
            this.maxSocketRetries = 0;
         }

         this.servers = new Vector();
         this.action = -1;
         this.wspSocket = socket;
         this.connectFlags = connectFlags;
         this.connectSent = false;
         this.errorCode = 0;
         if(socket != null) {
            try {
               OutputStream output = socket.getOutputStream();
               if(this.trace != null) {
                  this.logInfo("WSP connected and authenticated, start loadbalancing now.", (Throwable)null);
                  output = new TracingOutputStream(output, this.trace, 8);
               }

               // The WSP request carries the connect flags instead of a reply port or nonce, and a
               // length prefix is prepended in the reserved bytes so the stream receiver can frame
               // it.
               ProtoOutput request = this.buildRequest(connectFlags, 0, (byte[])null);
               request.setPosition(request.getStart());
               request.prependLengthPrefix(request.size());
               request.markStart();
               request.writeTo(output);
               output.flush();
            } catch (IOException e) {
               this.logError("failed to send LB request to WSP", e);
               // On a send failure no thread is started, but the listener still gets a finished
               // event with action 2.
               this.postFinished(2);
               return;
            }
         }

         Thread thread = new Thread(this, (new StringBuffer()).append("JWT - Load balancing (").append(socket == null?"UDP":"WSP").append(")").toString());
         // stopRequested is cleared and running is set before the thread starts, so the run loop
         // and connect see the new run.
         this.stopRequested = false;
         this.running = true;
         thread.start();
      }
   }

   public synchronized void startBroadcast(RdpSoundListener listener, int port) {
      this.start(listener, port, (String[])null, (int[])null, (Socket)null, -1);
   }

   public synchronized void startWithHosts(RdpSoundListener listener, String[] hosts, int[] ports) {
      this.start(listener, -1, hosts, ports, (Socket)null, -1);
   }

   public synchronized void startOverSocket(RdpSoundListener listener, Socket socket, int connectFlags) {
      this.start(listener, -1, (String[])null, (int[])null, socket, connectFlags);
   }

   /**
    * Returns a snapshot array; replies that arrive later do not change it.
    */
   public synchronized Peer[] getServers() {
      Vector list = this.servers;
      Peer[] result = new Peer[list.size()];
      list.copyInto(result);
      return result;
   }

   public synchronized boolean hasServers() {
      return !this.servers.isEmpty();
   }

   /**
    * Picks the peer with the smallest port field, which parseResponse fills from tag 0 and caps at
    * 10000. A tie keeps the first peer, and a count of 0 gives null.
    */
   private static Peer findLowestLoadServer(Peer[] peers, int count) {
      Peer best = null;
      int lowest = Integer.MAX_VALUE;

      for(int index = 0; index < count; ++index) {
         Peer peer = peers[index];
         if(peer.port < lowest) {
            lowest = peer.port;
            best = peer;
         }
      }

      return best;
   }

   /**
    * Same choice as findLowestLoadServer, comparing the port field of each entry's peer and
    * returning the entry.
    */
   private static AppEntry findLowestLoadApp(AppEntry[] apps, int count) {
      AppEntry best = null;
      int lowest = Integer.MAX_VALUE;

      for(int index = 0; index < count; ++index) {
         Peer peer = apps[index].getPeer();
         if(peer.port < lowest) {
            lowest = peer.port;
            best = apps[index];
         }
      }

      return best;
   }

   /**
    * Prefers peers whose retries field is positive and falls back to all peers when none is. Peers
    * with port fields 300, 500 and 400 and retries 0, 2 and 1 yield the one with 400, although 300
    * is lower. An empty array gives null.
    */
   public static Peer selectServer(Peer[] peers) {
      Peer[] candidates = new Peer[peers.length];
      int count = 0;

      for(int index = 0; index < peers.length; ++index) {
         Peer peer = peers[index];
         if(peer.retries > 0) {
            candidates[count++] = peer;
         }
      }

      if(count == 0) {
         return findLowestLoadServer(peers, peers.length);
      } else {
         return findLowestLoadServer(candidates, count);
      }
   }

   /**
    * Fills result with each peer's binding for name and returns how many were found; result needs
    * room for peers.length entries.
    */
   public static int collectApps(Peer[] peers, String name, AppEntry[] result) {
      int count = 0;

      for(int index = 0; index < peers.length; ++index) {
         AppEntry app = peers[index].findBinding(name);
         if(app != null) {
            result[count++] = app;
         }
      }

      return count;
   }

   /**
    * Same preference as selectServer, using each entry's load field: entries with a load above 0
    * are compared first, and all entries only if none qualifies.
    */
   public static AppEntry selectApp(AppEntry[] apps, int count) {
      AppEntry[] candidates = new AppEntry[count];
      int found = 0;

      for(int index = 0; index < count; ++index) {
         AppEntry app = apps[index];
         if(app.load > 0) {
            candidates[found++] = app;
         }
      }

      if(found == 0) {
         return findLowestLoadApp(apps, count);
      } else {
         return findLowestLoadApp(candidates, found);
      }
   }

   /**
    * Action 3 means cancelled; accept then drops every event except the finished one.
    */
   public synchronized void stop() {
      // Closing the socket makes a blocked receive in runUdp throw. With stopRequested set, the
      // loop then exits and posts the finished event. A WSP run is not interrupted here.
      this.action = 3;
      this.closeUdpSocket();
   }

   /**
    * Sends item 65, holding the raw address bytes and a 16-bit port, over the WSP socket, framed
    * like the start request. The host must be a literal IPv4 or IPv6 address; otherwise it prints
    * to stderr and returns false. connectSent is set before writing, so any target reply that
    * follows is treated as the answer to this request.
    */
   boolean sendConnectRequest(String host, int port) {
      byte[] addressBytes = CoreUtils.parseIpAddress(host);
      if(addressBytes == null) {
         System.err.println((new StringBuffer()).append("ulb_connect error: IPv4 or IPv6 address expected '").append(host).append("'").toString());
         return false;
      } else {
         ProtoOutput request = new ProtoOutput(37);
         request.setStart(5);
         request.writeAsciiNul("QRX LB");
         request.writeAsciiNul("Q");
         request.writeLengthPrefix(1 + addressBytes.length + 2);
         request.writeRawByte(65);
         request.writeBytes(addressBytes);
         request.writeInt16BE(port);
         request.markLimit();
         request.setPosition(request.getStart());
         request.prependLengthPrefix(request.size());
         request.markStart();

         try {
            OutputStream output = this.wspSocket.getOutputStream();
            if(this.trace != null) {
               this.logInfo((new StringBuffer()).append("sending connect request to WSP (destination ").append(host).append(":").append(port).append(")").toString(), (Throwable)null);
               output = new TracingOutputStream(output, this.trace, 8);
            }

            this.connectSent = true;
            request.writeTo(output);
            return true;
         } catch (IOException e) {
            this.logError("failed to send connect request to WSP", e);
            return false;
         }
      }
   }

   /**
    * Reuses the instance for a connect step over the WSP socket taken from the settings, replacing
    * the listener and trace. A receiver thread is started only when none is running, that is,
    * after accept has handled the previous finished event.
    */
   synchronized boolean connect(String host, int port, RdpSettings2 settings, RdpSoundListener listener) {
      this.listener = listener;
      this.trace = settings.getTraceLogger();
      this.wspSocket = settings.getWspClient().getSocket();
      if(!this.running) {
         Thread thread = new Thread(this, (new StringBuffer()).append("JWT - Load balancing (").append(this.wspSocket == null?"UDP":"WSP").append(")").toString());
         this.stopRequested = false;
         this.running = true;
         thread.start();
      }

      return this.sendConnectRequest(host, port);
   }

   /**
    * Entry point for WorkDispatcher: task 0 sends requests, and task 1 fetches application details
    * for a Peer. If the query throws, the peer's pending jobs are drained and each is still posted
    * as removed, so every job ends with a removed event either way.
    */
   public void execute(int task, Object argument) {
      switch(task) {
      case 0:
         Object[] parts = (Object[])argument;
         this.sendRequests((DatagramSocket[])parts[0], (ProtoOutput[])parts[1]);
         break;
      case 1:
         Peer peer = (Peer)argument;
         AppEntry[] apps;
         try {
            apps = this.queryServerApps(peer);
         } catch (Throwable e) {
            apps = peer.drainJobs();
         }

         // Null means queryServerApps already posted each job itself.
         if(apps == null) {
            break;
         }

         for(int index = 0; index < apps.length; ++index) {
            this.postAppRemoved(apps[index]);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Connects over TCP to the peer's connect port and handles its jobs one at a time. For each job
    * it sends a request for the app name and stores the icon, alternative icon and text list from
    * the reply in the entry. Without a connect port or address, it returns the drained jobs for
    * the caller to report.
    */
   private AppEntry[] queryServerApps(Peer peer) throws IOException {
      if(peer.connectPort != -1 && peer.address != null) {
         Socket socket = new Socket(peer.address, peer.connectPort);

         try {
            AppEntry entry;
            while((entry = peer.nextJob(socket)) != null) {
               // Each reply must arrive within 3 s; otherwise the read throws and execute reports
               // the remaining jobs.
               socket.setSoTimeout(3000);
               ProtoOutput request = new ProtoOutput(512);
               request.setStart(0);
               // Two bytes are skipped for the length, which is written at offset 0 once the limit
               // is known; the length counts these two bytes too.
               request.advance(2);
               request.writeRawByte(3);
               request.writeUtf8Counted(entry.getName());
               request.markLimit();
               request.setPosition(0);
               request.writeInt16BE(request.getLimit());
               OutputStream output = socket.getOutputStream();
               request.writeTo(output);
               output.flush();
               InputStream input = socket.getInputStream();
               BufferedInput buffered = new BufferedInput(input, 8192);
               ByteReader reader = new ByteReader(buffered);
               // The 32-bit reply length includes its own four bytes, so 4 means an empty body; a
               // value whose upper three bytes match a fixed pattern is also treated as empty.
               int length = reader.readInt32BEAt();
               if((length & -256) == 327424) {
                  length = 4;
               }

               length -= 4;
               if(length > 0) {
                  ByteReader body = new ByteReader(reader, length);

                  while(body.hasMore()) {
                     // Each item's 16-bit length includes its own two bytes, hence the
                     // subtraction.
                     int itemLength = body.readUint16BEAt() - 2;
                     ByteReader item = new ByteReader(body, itemLength);
                     switch(item.readUnsignedByte()) {
                     case 3:
                        byte[] iconBytes = new byte[item.available()];
                        item.readBytes(iconBytes, 0, iconBytes.length);
                        entry.iconData = iconBytes;
                        break;
                     case 4:
                        byte[] altIconBytes = new byte[item.available()];
                        item.readBytes(altIconBytes, 0, altIconBytes.length);
                        entry.altIconData = altIconBytes;
                        break;
                     case 5:
                        Vector texts = new Vector();

                        // Texts are NUL-terminated, and an empty one ends the list early.
                        while(item.hasMore()) {
                           String text = item.readUtf8Z(item.available());
                           if(text.length() == 0) {
                              break;
                           }

                           texts.addElement(text);
                        }

                        entry.textList = CoreUtils.toStringArray(texts);
                        break;
                     case 255:
                        if(this.isLoggerAvailable()) {
                           this.logInfo((new StringBuffer()).append("failed to load icon from ").append(socket.getInetAddress()).append(":").append(socket.getPort()).append(" (errcode=").append(item.readUnsignedByte()).append(")").toString(), (Throwable)null);
                        }
                        break;
                     default:
                        break;
                     }
                  }
               }

               // The job is dropped only after its reply was read, so on a failure it is still
               // among the jobs that execute drains.
               peer.dropFirstJob();
               this.postAppRemoved(entry);
            }

            return null;
         } finally {
            // Done under the instance lock so that pendingQueries and the peer's connection change
            // together, even when the loop throws.
            synchronized(this) {
               peer.disconnect(socket);
               this.pendingQueries.remove(peer);
            }

            socket.close();
         }
      } else {
         return peer.drainJobs();
      }
   }

   // moves the host at the given position into the range of finished hosts
   private void retireHost(int position) {
      // Swaps the host into slot retiredHosts and grows that range; a position already below it is
      // left alone, so retiring twice does nothing. For example, with order [4,1,3], retiredHosts
      // 0 and position 2, order becomes [3,1,4] and retiredHosts becomes 1.
      int retired = this.retiredHosts;
      if(position >= retired) {
         this.retiredHosts++;
         int[] order = this.hostOrder;
         int moved = order[position];
         int other = order[retired];
         order[retired] = moved;
         order[position] = other;
      }
   }

   /**
    * Finds the host a reply came from by scanning the positions below nextHost from the highest
    * down, matching both resolved address and port, and then retires it. False means no host sent
    * to so far matches, and runUdp drops the packet.
    */
   private boolean consumeHost(InetAddress address, int port) {
      int[] order = this.hostOrder;
      Object[] addresses = this.resolvedAddresses;
      int[] portList = this.ports;
      synchronized(this.hostLock) {
         int position = this.nextHost;

         int hostIndex;
         do {
            --position;
            if(position < 0) {
               return false;
            }

            hostIndex = order[position];
         } while(!addresses[hostIndex].equals(address) || portList[hostIndex] != port);

         this.retireHost(position);
         return true;
      }
   }

   /**
    * Thread body; a null wspSocket means UDP discovery.
    */
   public void run() {
      Socket socket = this.wspSocket;
      if(socket == null) {
         this.runUdp();
      } else {
         this.runWsp(socket);
      }

   }

   /**
    * Receive loop for UDP. Each pass reopens the socket if needed, builds the per-subnet socket
    * array once, triggers a send or resend through WorkDispatcher, sets the receive timeout from
    * the nearest deadline, and handles one datagram. It ends on the overall or activity deadline,
    * a final parse result, stop, or socket failure, then closes every socket and posts the
    * finished event.
    */
   private void runUdp() {
      byte[] buffer = new byte[1536];
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      DatagramSocket socket = null;
      long deadline = this.deadline;
      int activityTimeout = this.activityTimeout;
      int resendTimeout = this.resendTimeout;
      // -1 for broadcast, meaning no last-host wait. 0 for a host list without an app name, so the
      // run ends as soon as every host has answered. hostListTimeout when an app name is set.
      int lastHostTimeout = this.hasHostList()?(this.hasAppName()?this.hostListTimeout:0):-1;
      int localPort = 0;
      long activityDeadline = Long.MAX_VALUE;
      long resendAt = Long.MAX_VALUE;
      // 1 for the first send, 2 for a resend, 0 when nothing is due.
      int sendMode = 1;
      // Action reported when the loop ends without a result, for example on timeout.
      int finishAction = 0;
      DatagramSocket[] sockets = null;

      while(!this.stopRequested) {
         try {
            if(socket == null) {
               try {
                  // Creating the socket under the same lock as stop means stop either sees the new
                  // socket and closes it, or runs first so this check ends the loop.
                  synchronized(this) {
                     if(this.stopRequested) {
                        break;
                     }

                     // localPort is 0 the first time, which gives an ephemeral port; after an I/O
                     // error the socket is reopened on the same port, so replies to earlier
                     // requests can still arrive.
                     socket = new DatagramSocket(localPort);
                     localPort = socket.getLocalPort();
                     this.udpSocket = socket;
                     if(this.isLoggerAvailable()) {
                        this.logInfo((new StringBuffer()).append("UDP socket created ").append(socket.getLocalAddress()).append(":").append(localPort).toString(), (Throwable)null);
                     }
                  }
               } catch (SocketException e) {
                  this.logError("unable to open datagram socket", e);
                  // Rebinding the old port failed, so the loop falls back to a new ephemeral port
                  // and sends again, so that requests name the new port. This happens at most
                  // maxSocketRetries times, and a failure on port 0 ends the loop.
                  if(localPort != 0 && ++this.socketRetries <= this.maxSocketRetries) {
                     localPort = 0;
                     sendMode = 1;
                     continue;
                  }
                  break;
               }
            }

            if(sockets == null) {
               if(!this.hasHostList()) {
                  // one extra socket per subnet so broadcasts go out on every interface
                  Object[] subnets = IoUtil.getInstance().getAttachment();
                  Vector subnetSockets = new Vector(subnets != null?subnets.length:0);
                  if(subnets != null) {
                     for(int index = 0; index < subnets.length; ++index) {
                        Object subnet = subnets[index];
                        InetAddress[] addresses = IoUtil.getInstance().resolveAddresses(subnet);

                        for(int addressIndex = 0; addressIndex < addresses.length; ++addressIndex) {
                           InetAddress address = addresses[addressIndex];
                           // Addresses for which isAllowed returns true are skipped. Among the
                           // others, the first one that binds is used and the subnet's remaining
                           // addresses are not tried.
                           if(IoUtil.getInstance().isAllowed(address)) {
                              if(this.isLoggerAvailable()) {
                                 this.logInfo((new StringBuffer()).append("skipping IPv6 address for subnet [").append(address).append("]/").append(subnet).toString(), (Throwable)null);
                              }
                           } else {
                              if(this.isLoggerAvailable()) {
                                 this.logInfo((new StringBuffer()).append("try to open datagram socket for subnet [").append(address).append("]/").append(subnet).toString(), (Throwable)null);
                              }

                              try {
                                 subnetSockets.addElement(new DatagramSocket(0, address));
                                 break;
                              } catch (SocketException e) {
                                 if(this.isLoggerAvailable()) {
                                    this.logInfo((new StringBuffer()).append("unable to open datagram socket for subnet [").append(address).append("]/").append(subnet).toString(), e);
                                 }
                              }
                           }
                        }
                     }
                  }

                  // Slot 0 is reserved for the main socket, which is set again on every pass.
                  sockets = new DatagramSocket[1 + subnetSockets.size()];
                  CoreUtils.copyFromVector(subnetSockets, 0, sockets, 1, subnetSockets.size());
               } else {
                  sockets = new DatagramSocket[1];
               }
            }

            sockets[0] = socket;
            long now = System.currentTimeMillis();
            // When the resend time has passed, the request is resent unless every listed host has
            // already answered or failed.
            if(resendAt != Long.MAX_VALUE && now >= resendAt) {
               int resend;
               synchronized(this.hostLock) {
                  resend = this.hasHostList() && this.retiredHosts >= this.hostCount?0:1;
               }

               if(resend != 0) {
                  sendMode = 2;
               }

               resendAt = Long.MAX_VALUE;
            }

            if(sendMode != 0) {
               // Every send, including a resend, gets a fresh 8-byte nonce.
               byte[] nonce = new byte[8];
               IoUtil.fillRandom(nonce, 0, nonce.length);
               ProtoOutput primaryRequest;
               ProtoOutput subnetRequest;
               // For broadcast, the main socket's request carries no reply port, while the subnet
               // sockets' request names the port of the socket this loop reads from. With a host
               // list only socket 0 is used.
               if(!this.hasHostList()) {
                  primaryRequest = this.buildRequest(-1, 0, nonce);
                  subnetRequest = this.buildRequest(-1, localPort, nonce);
               } else {
                  primaryRequest = this.buildRequest(-1, localPort, nonce);
                  subnetRequest = primaryRequest;
               }

               int count = sockets.length;
               ProtoOutput[] requests = new ProtoOutput[count];
               requests[0] = primaryRequest;

               for(int index = 1; index < count; ++index) {
                  requests[index] = subnetRequest;
               }

               // Sending runs on a worker, so DNS lookups and sends do not delay receiving.
               WorkDispatcher.dispatch(this, 0, new Object[]{sockets, requests});
               resendAt = Long.MAX_VALUE;
               // With maxResends 1, the first send schedules one resend and the resend schedules
               // none; a negative resend timeout schedules nothing.
               if(resendTimeout >= 0 && ++this.resendCount <= this.maxResends) {
                  resendAt = System.currentTimeMillis() + (long)resendTimeout;
               }

               sendMode = 0;
            }

            // Before any reply, activityDeadline is Long.MAX_VALUE, so only the overall deadline
            // applies; after a reply the wait ends activityTimeout ms later, for example 4000 ms
            // after the last one.
            long nextDeadline = Math.min(activityDeadline, deadline);
            if(nextDeadline != 0L) {
               long timeout = nextDeadline - now;
               if(timeout <= 0L) {
                  if(this.isLoggerAvailable()) {
                     this.logInfo("UDP timeout occurred.", (Throwable)null);
                  }
                  break;
               }

               // A pending resend shortens the wait, but never below 1 ms, since a timeout of 0
               // would block without limit.
               if(resendAt < nextDeadline) {
                  timeout = Math.max(resendAt - now, 1L);
               }

               // Capped to the int range, because a Long.MAX_VALUE deadline leaves a difference
               // too large for the cast.
               socket.setSoTimeout((int)Math.min(timeout, (long)Integer.MAX_VALUE));
            }

            // The length must be reset before each receive, because receive shrinks it to the size
            // of the last datagram.
            packet.setLength(buffer.length);
            socket.receive(packet);
            InetAddress address = packet.getAddress();
            byte[] data = packet.getData();
            int offset = 0;
            int length = packet.getLength();
            if(this.isLoggerAvailable()) {
               this.logInfo((new StringBuffer()).append("received response from ").append(address).append(":").append(packet.getPort()).toString(), (Throwable)null);
               if(this.trace != null) {
                  this.trace.writeStreamBytes(7, data, offset, length);
               }
            }

            try {
               // Replies from senders that do not match a host sent to so far are ignored.
               if(this.hasHostList() && !this.consumeHost(address, packet.getPort())) {
                  continue;
               }

               int result = this.parseResponse(new ByteReader(data, offset, offset + length), address);
               if(result < 0) {
                  // Once every listed host is retired, only the last-host wait remains; with a
                  // wait of 0, the next pass finds the deadline reached and ends the loop.
                  if(lastHostTimeout >= 0 && this.retiredHosts == this.hostCount) {
                     activityDeadline = System.currentTimeMillis() + (long)lastHostTimeout;
                     continue;
                  }

                  if(activityTimeout >= 0) {
                     activityDeadline = System.currentTimeMillis() + (long)activityTimeout;
                  }
                  continue;
               }

               // A non-negative result is final; leaving this block reaches the break below.
               this.action = result;
            } catch (Throwable e) {
               CoreUtils.rethrowIfThreadDeath(e);
               if(this.isLoggerAvailable()) {
                  this.logInfo((new StringBuffer()).append("failed to parse response packet from ").append(address.getHostAddress()).toString(), e);
               }
               continue;
            }
         } catch (InterruptedIOException e) {
            if(this.isLoggerAvailable()) {
               this.logInfo("timeout occurred", e);
            }

            long now = System.currentTimeMillis();
            if(now < deadline && now < activityDeadline && now >= resendAt) {
               continue;
            }
         } catch (IOException e) {
            if(socket != null) {
               socket.close();
               socket = null;
            }
            continue;
         }

         break;
      }

      if(socket != null) {
         socket.close();
      }

      if(sockets != null) {
         // Index 0 is the main socket, which was already closed above.
         for(int index = 1; index < sockets.length; ++index) {
            DatagramSocket subnetSocket = sockets[index];
            if(subnetSocket != null) {
               subnetSocket.close();
            }
         }
      }

      // A parsed result, or the 3 set by stop, is kept; otherwise the run ends with finishAction
      // 0.
      if(this.action < 0) {
         this.action = finishAction;
      }

      // The finished event carries the action stored above.
      this.postFinished(this.action);
   }

   /**
    * Reads responses framed by a varint length from the WSP stream until parseResponse returns a
    * final result. A read or parse failure ends the run with 2. A stop before the end keeps action
    * 3, because only a negative action is replaced.
    */
   private void runWsp(Socket socket) {
      TraceWriter traceWriter = this.trace;

      int result;
      try {
         InputStream input = socket.getInputStream();
         if(traceWriter != null) {
            this.logInfo("LB receiver for WSP started", (Throwable)null);
            input = new TracingInputStream(input, traceWriter, 7);
         }

         ByteReader reader = new ByteReader(new BufferedInput(input, 2048));

         do {
            int length = reader.readVarIntSpan();
            result = this.parseResponse(new ByteReader(reader, length), (InetAddress)null);
         } while(result < 0);
      } catch (Throwable e) {
         CoreUtils.rethrowIfThreadDeath(e);
         this.logError("WSP connection failed", e);
         result = 2;
      }

      if(this.action < 0) {
         this.action = result;
      }

      this.postFinished(this.action);
   }

   // returns -1 to keep waiting for responses, otherwise the final action
   private int parseResponse(ByteReader reader, InetAddress source) {
      if(!reader.readLatin1Z(7).equals("QRX LB")) {
         if(this.isLoggerAvailable()) {
            this.logInfo("invalid header in response", (Throwable)null);
         }

         return -1;
      } else if(!reader.readLatin1Z(2).equals("R")) {
         if(this.isLoggerAvailable()) {
            this.logInfo("invalid type in response", (Throwable)null);
         }

         return -1;
      } else {
         int result = -1;
         Peer peer = new Peer(source);

         while(reader.hasMore()) {
            int tagLength = reader.readVarIntSpan();
            ByteReader tag = new ByteReader(reader, tagLength);
            int tagType = tag.readUnsignedByte();
            switch(tagType) {
            case 0:
               // The value is capped at 10000; selectServer later compares this field across
               // peers.
               peer.port = Math.min(tag.readUint16BEAt(), 10000);
               break;
            case 1:
               peer.cpuLoad = tag.readUint16BEAt();
               peer.memoryLoad = tag.readUint16BEAt();
               peer.diskLoad = tag.readUint16BEAt();
               break;
            case 8:
               peer.retries = tag.readUint16BEAt();
               peer.maxSessions = tag.readUint16BEAt();
               peer.freeSlots = tag.readUint16BEAt();
               break;
            case 10:
               peer.loadKind = tag.readUnsignedByte();
               break;
            case 11:
               peer.sessionCount = tag.readUint16BEAt();
               break;
            case 12:
               peer.brand = tag.readUtf8Fixed(tag.available());
               break;
            case 13:
               peer.model = tag.readUtf8Fixed(tag.available());
               break;
            case 14:
               peer.label = tag.readUtf8Fixed(tag.available());
               break;
            case 15:
            case 32:
            case 33:
               break;
            case 16:
               peer.rank = tag.readUint16BEAt();
               break;
            case 17:
               peer.priority = tag.readUint16BEAt();
               break;
            case 18:
               // The address fills all but the last two bytes, which hold the rank, so 6 bytes
               // give a 4-byte address; an address that cannot be formatted leaves the rank
               // unread.
               byte[] addressBytes = new byte[tag.available() - 2];
               tag.readBytes(addressBytes, 0, addressBytes.length);
               String addressText = CoreUtils.formatIpAddress(addressBytes, 0, addressBytes.length);
               if(addressText == null) {
                  if(this.isLoggerAvailable()) {
                     this.logInfo("invalid IP address", (Throwable)null);
                  }
                  break;
               }

               peer.ipText = addressText;
               peer.rank = tag.readUint16BEAt();
               break;
            case 26:
               peer.reverseName = tag.readUtf8Fixed(tag.available());
               break;
            case 48:
               // Application items are accepted only when this run asked for an application.
               if(!this.hasAppName()) {
                  if(this.isLoggerAvailable()) {
                     this.logInfo("invalid application tag", (Throwable)null);
                  }
                  break;
               }

               AppEntry app = new AppEntry();
               // Defaults to the requested name when the item carries none.
               app.name = this.appName;

               while(tag.hasMore()) {
                  int itemLength = tag.readVarIntSpan();
                  ByteReader item = new ByteReader(tag, itemLength);
                  switch(item.readUnsignedByte()) {
                  case 0:
                     app.name = item.readUtf8Fixed(item.available());
                     break;
                  case 1:
                     app.title = item.readUtf8Fixed(item.available());
                     break;
                  case 2:
                     app.path = item.readUtf8Fixed(item.available());
                     break;
                  case 8:
                     app.load = item.readUint16BEAt();
                     app.priority = item.readUint16BEAt();
                     app.rank = item.readUint16BEAt();
                     break;
                  default:
                     break;
                  }
               }

               // An empty requested name accepts any application; otherwise the reply's name must
               // match exactly.
               if(!this.isAppNameEmpty() && !this.appName.equals(app.name)) {
                  if(this.isLoggerAvailable()) {
                     this.logInfo("invalid application name", (Throwable)null);
                  }
                  break;
               }

               peer.addBinding(app);
               break;
            case 56:
               peer.extraName = tag.readUtf8Fixed(tag.available());
               break;
            case 57:
               peer.connectPort = tag.readUint16BEAt();
               break;
            case 72:
               byte[] targetBytes = new byte[tag.available() - 2];
               tag.readBytes(targetBytes, 0, targetBytes.length);
               String targetText = CoreUtils.formatIpAddress(targetBytes, 0, targetBytes.length);
               if(targetText == null) {
                  this.logError("invalid IP address", (Throwable)null);
                  // A target address that cannot be formatted ends the run as an error.
                  return 2;
               }

               int targetRank = tag.readUint16BEAt();
               peer.ipText = targetText;
               peer.rank = targetRank;
               result = 1;
               break;
            case 73:
            case 74:
               int code = tag.readUint16BEAt();
               this.errorCode = code;
               // Code 1 gets the joined multi-line message; other codes get the prefix followed by
               // the number.
               this.logError(code == 1?RdpConstants.joinLines(RdpConstants.LB_ERROR_MESSAGE):(new StringBuffer()).append(RdpConstants.LB_ERROR_PREFIX).append(code).toString(), (Throwable)null);
               return 2;
            default:
               if(this.isLoggerAvailable()) {
                  this.logInfo((new StringBuffer()).append("unknown tag 0x").append(Integer.toHexString(tagType)).toString(), (Throwable)null);
               }
               break;
            }
         }

         if(result == 1) {
            // After a connect request, the target reply only confirms it, so the peer is neither
            // recorded nor posted.
            if(this.connectSent) {
               return 1;
            }

            this.servers.addElement(peer);
            if(!this.hasAppName()) {
               this.postServer(peer);
            } else {
               // With an app name, the listener gets this peer's binding for the requested name
               // instead of the peer.
               this.postApp(peer.findBinding(this.getAppName()));
            }

            return 1;
         }

         // Without an address tag the sender's address is used; on WSP there is no sender, so such
         // a reply is dropped.
         if(peer.ipText == null) {
            if(source == null) {
               if(this.isLoggerAvailable()) {
                  this.logInfo("no address in response", (Throwable)null);
               }

               return -1;
            }

            peer.ipText = source.getHostAddress();
         }

         // A port of -1 is taken to mean no load tag (0) was read, and such replies are ignored.
         if(peer.port == -1) {
            if(this.isLoggerAvailable()) {
               this.logInfo("no load tag in response", (Throwable)null);
            }

            return -1;
         }

         Vector list = this.servers;
         int size = list.size();
         String label = peer.label;

         for(int index = 0; index < size; ++index) {
            Peer known = (Peer)list.elementAt(index);
            // For a known server, only new application entries are posted; a repeat with no
            // applications, or in a run without an app name, is only logged.
            if(known.matches(peer)) {
               Vector bindings = peer.bindings;
               if(bindings == null || !this.hasAppName()) {
                  if(this.isLoggerAvailable()) {
                     this.logInfo((new StringBuffer()).append("duplicate server response from ").append(peer.getIpText()).toString(), (Throwable)null);
                  }

                  return -1;
               }

               int bindingCount = bindings.size();

               for(int bindingIndex = 0; bindingIndex < bindingCount; ++bindingIndex) {
                  AppEntry app = (AppEntry)bindings.elementAt(bindingIndex);
                  if(!known.addBinding(app)) {
                     if(this.isLoggerAvailable()) {
                        this.logInfo((new StringBuffer()).append("duplicate application response '").append(app.getName()).append("' from ").append(peer.getIpText()).toString(), (Throwable)null);
                     }
                  } else {
                     if(this.isLoggerAvailable()) {
                        this.logInfo((new StringBuffer()).append("new application entry '").append(app.getName()).append("' from ").append(peer.getIpText()).append("/").append(peer.getLabel()).toString(), (Throwable)null);
                     }

                     this.postApp(app);
                  }
               }

               return -1;
            }
         }

         // A server sharing a label with a known one marks both as isVerified but is still added.
         if(label != null) {
            for(int index = 0; index < size; ++index) {
               Peer known = (Peer)list.elementAt(index);
               if(label.equals(known.label)) {
                  known.isVerified = true;
                  peer.isVerified = true;
                  if(this.isLoggerAvailable()) {
                     this.logInfo((new StringBuffer()).append("ambiguous NETBIOS name '").append(label).append("' found between ").append(known.getLabel()).append(" and ").append(peer.getLabel()).toString(), (Throwable)null);
                  }
               }
            }
         }

         list.addElement(peer);
         if(!this.hasAppName()) {
            if(this.isLoggerAvailable()) {
               this.logInfo((new StringBuffer()).append("new server entry ").append(peer.getIpText()).append("/").append(peer.getLabel()).toString(), (Throwable)null);
            }

            this.postServer(peer);
            return -1;
         }

         // A server without application entries is kept, but nothing is posted for it when an app
         // name was requested.
         Vector bindings = peer.bindings;
         if(bindings == null) {
            return -1;
         }

         int bindingCount = bindings.size();

         for(int index = 0; index < bindingCount; ++index) {
            AppEntry app = (AppEntry)bindings.elementAt(index);
            if(this.isLoggerAvailable()) {
               this.logInfo((new StringBuffer()).append("new application entry '").append(app.getName()).append("' from ").append(peer.getIpText()).append("/").append(peer.getLabel()).toString(), (Throwable)null);
            }

            this.postApp(app);
         }

         return -1;
      }
   }

   /**
    * Every event goes through WindowSupport as a CallbackEvent that later calls accept with a data
    * array of listener, event type, then payload; this one is an error event whose fourth slot
    * holds the Throwable, as accept's case 1 expects.
    */
   void postLog(String message, Throwable error) {
      WindowSupport.getInstance().postEvent2(new CallbackEvent(this, this, new Object[]{this.listener, EVENT_ERROR, message, error}));
   }

   void postServer(Peer peer) {
      WindowSupport.getInstance().postEvent2(new CallbackEvent(this, this, new Object[]{this.listener, EVENT_SERVER, peer}));
   }

   void postApp(AppEntry app) {
      WindowSupport.getInstance().postEvent2(new CallbackEvent(this, this, new Object[]{this.listener, EVENT_APP, app}));
   }

   void postFinished(int result) {
      if(this.isLoggerAvailable()) {
         this.logInfo((new StringBuffer()).append("load balancing finished with action ").append(result).toString(), (Throwable)null);
      }

      // The result is logged before posting; the listener sees the action only when accept runs.
      WindowSupport.getInstance().postEvent2(new CallbackEvent(this, this, new Object[]{this.listener, EVENT_FINISHED, new Integer(result)}));
   }

   void postAppRemoved(AppEntry app) {
      WindowSupport.getInstance().postEvent2(new CallbackEvent(this, this, new Object[]{this.listener, EVENT_APP_REMOVED, app}));
   }

   /**
    * Delivers a posted event to the listener stored in it, not the current listener field. The
    * action is read once, so the cancel check and the finished handling agree.
    */
   public void accept(Object source, Object data) {
      Object[] parts = (Object[])data;
      RdpSoundListener target = (RdpSoundListener)parts[0];
      int eventType = ((Integer)parts[1]).intValue();
      int currentAction = this.action;
      if(eventType != 4 && currentAction == 3) {
         return;
      } else {
         switch(eventType) {
         case 0:
            target.logMessage(this, (String)parts[2], (String)parts[3]);
            return;
         case 1:
            target.logError(this, (String)parts[2], (Throwable)parts[3]);
            return;
         case 2:
            target.onMessage(this, (Peer)parts[2]);
            return;
         case 3:
            target.onEvent(this, (AppEntry)parts[2]);
            return;
         case 4:
            // After stop, the listener receives 3 whatever result the thread posted.
            if(currentAction != 3) {
               currentAction = ((Integer)parts[2]).intValue();
            }

            target.setLevel(this, currentAction);
            // Resetting action to -1 and running to false lets connect start a new receiver
            // thread; start still refuses, since it needs -2.
            this.action = -1;
            this.running = false;
            return;
         case 5:
            target.onEventEnd(this, (AppEntry)parts[2]);
            return;
         default:
         }
      }
   }

   static {
      // Codes 0 to 5 match the cases in accept.
      EVENT_MESSAGE = new Integer(0);
      EVENT_ERROR = new Integer(1);
      EVENT_SERVER = new Integer(2);
      EVENT_APP = new Integer(3);
      EVENT_FINISHED = new Integer(4);
      EVENT_APP_REMOVED = new Integer(5);
   }
}
