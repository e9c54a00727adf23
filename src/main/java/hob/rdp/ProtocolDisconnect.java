/*
 * Disconnect exception that keeps a protocol reason code and a reconnect flag, passing coreReason
 * up to CodedException.
 */
package hob.rdp;

public class ProtocolDisconnect extends CodedException
{
	private int reason;
	private boolean reconnectable;
	
	ProtocolDisconnect(int coreReason, int reason_, boolean reconnect)
	{
		super(coreReason, 0, "disconnect", true);
		reason = reason_;
		reconnectable = reconnect;
	}
	
	public int getReason()
	{
		return reason;
	}
	
	boolean isReconnectable()
	{
		return reconnectable;
	}
}
