/*
 * Runs a load-balancing search for a target server and writes the chosen peer into the shared
 * connection settings. startLoadBalancing reads the RdpSettings2 held in connect, sets up its auth
 * session and starts the search in one of three ways: over the existing WSP SSL socket, over an
 * explicit server list, or by broadcast. It also records the SSL option, which selectPort later
 * reads when applyTargetSettings fills in the target port, so the search must be started first.
 * Errors reported through logError are shown as one message built from joined lines.
 */
package hob.rdpsound;

import app.io.CoreUtils;
import hob.hltc.RdpConstants;

public abstract class BaseSession implements RdpSoundListener
{
 protected RdpSettings2 connect;
 private boolean sslEnabled;

 protected BaseSession()
 {
 }

 protected void startLoadBalancing(int mode, SessionCallback callback)
 {
  // Kept for selectPort, which picks the peer's port once a target is applied.
  sslEnabled = connect.isYesOption("SSL");
  setConnecting(true);
  RdpSettings2 config = connect;
  // Releases the held auth session before getAuthSession supplies the one this search uses.
  config.releaseAuthSession();
  LoadBalancer app = config.getAuthSession();
  app.setCredentials(
    config.get("USERID"),
    config.get("DOMAIN"));
  showMessage(2, (app.getAppName() != null) ? RdpConstants.searchingApplication : RdpConstants.searchingServer);
  if (ConnectionManager.isWspConnType(config))
  {
   // For a WSP connection, step 9 is set and the search runs over the WSP client's existing SSL
   // socket, not over new connections.
   callback.setStep(9);
   app.startOverSocket(this, config.getWspClient().getSslSocket(), mode);
   return;
  }
  if (LoadBalancer.isBroadcastDisabled(config))
  {
   // Using load balancing servers.
   final String[] servers = CoreUtils.split(config.getOrDefault("SERVERLIST", ""), ',');
   final int[] len = new int[servers.length];
   // Fills servers and len in place, with ports in len, and returns how many entries are usable;
   // only the first count entries are passed on.
   int count = ConnectionManager.parseHostList(servers, 4095, servers, len);
   if (count == 0)
   {
    showMessage(1, RdpConstants.noServerList);
    return;
   }
   // The default RDP port is replaced by the default gateway port.
   for (int i = 0; i < count; ++ i)
   {
    // For example, an entry given as port 3389 is searched on port 4095 instead.
    if (len[i] == 3389)
     len[i] = 4095;
   }
   app.startWithHosts(this, CoreUtils.truncateStrings(servers, count), CoreUtils.truncateInts(len, count));
   return;
  }
  // With broadcast enabled, the search runs on GATEPORT, or on 4095 when that key is absent.
  app.startBroadcast(this, config.getInt("GATEPORT", 4095));
 }

 public void onStarted()
 {
 }

 protected void stopLoadBalancing()
 {
  LoadBalancer app = connect.getAuthSession();
  app.stop();
 }

 protected abstract void showMessage(final int mask, String arg);

 protected void showMessages(final int mask, final String[] arg)
 {
  // arg must hold at least one line; {"a", "b"} becomes "a\nb".
  String text = arg[0];
  for (int i = 1; i < arg.length; ++ i)
   text = text + "\n" + arg[i];
  showMessage(mask, text);
 }

 protected void setConnecting(boolean connecting)
 {
 }

 public void logError(LoadBalancer app, String message, Throwable t)
 {
  // Writes into slot 2 of the shared errorLines array, so the text stays there for every later
  // user of that array.
  RdpConstants.errorLines[2] = message;
  showMessages(1, RdpConstants.errorLines);
 }

 public void onMessage(LoadBalancer app, Peer peer)
 {
 }

 public void onEvent(LoadBalancer app, AppEntry appentry)
 {
 }

 public void setLevel(LoadBalancer app, int level)
 {
 }

 public void onEventEnd(LoadBalancer app, AppEntry appentry)
 {
 }

 protected final int selectPort(Peer peer)
 {
  // With SSL on, the peer's priority value serves as the port, otherwise its rank.
  if (sslEnabled)
   return peer.getPriority();
  return peer.getRank();
 }

 protected static String selectName(Peer peer)
 {
  // Prefers the reverse name and falls back to the display name; displayName below does the same
  // with the label.
  String name = peer.getReverseName();
  if (name != null)
   return name;
  return peer.getDisplayName();
 }

 protected static String displayName(Peer peer)
 {
  String name = peer.getLabel();
  if (name != null)
   return name;
  return peer.getDisplayName();
 }

 protected boolean applyTargetSettings(Peer peer, AppEntry appentry, RdpSettings2 config, int mode)
 {
  // Address, port and names always come from the peer; the application keys depend on appentry and
  // the startup mode.
  config.put("IPADDRESS", peer.getIpText());
  config.putInt("IPPORT", selectPort(peer));
  config.put("RDPTARGETNAME", selectName(peer));
  config.putStrings("_rdp_target_names", peer.getAllNames());
  String target = displayName(peer);
  if (appentry != null)
   if (config.equalsValue("STARTUPMODE", "seamless"))
   {
    config.put("APPNAME", peer.getBrand());
    config.put("WORKINGDIR", peer.getModel());
    config.put("_applicationname", appentry.getTitle());
   }
   else
   {
    // Otherwise the title wraps the target, for example "Editor" on "srv1" gives "Editor (srv1)",
    // and the entry's command and directory are used.
    target = new StringBuffer().append(appentry.getTitle()).append(" (").append(target).append(")").toString();
    config.put("APPNAME", appentry.getCommand());
    config.put("WORKINGDIR", appentry.getWorkingDir());
    config.remove("_applicationname");
   }
  config.put("_displaytarget", target);
  // Every path returns true.
  return true;
 }
}
