/*
 * Callback interface that reports log messages, errors, peer messages, entry events and their
 * ends, and level changes, each tagged with the LoadBalancer that raised it.
 */
package hob.rdpsound;

public interface RdpSoundListener
{

	public void logMessage(LoadBalancer source, String message, String detail);

	public void logError(LoadBalancer source, String message, Throwable error);
	
	public void onMessage(LoadBalancer source, Peer peer);
	
	public void onEvent(LoadBalancer source, AppEntry entry);

	public void setLevel(LoadBalancer source, int level);
	
	public void onEventEnd(LoadBalancer p, AppEntry e);
}
