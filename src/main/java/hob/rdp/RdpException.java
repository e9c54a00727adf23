package hob.rdp;

/**
 * Failure of the RDP exchange that is reported to the user: code and subcode select the message.
 */
public class RdpException extends CodedException
{
	/**
	 * Reports a coded failure without an underlying cause.
	 */
	public RdpException(int code, int subcode, String message)
	{
		super(code, subcode, message, false);
	}

	/**
	 * Keeps the underlying failure as detail next to the coded message.
	 */
	public RdpException(int code, int subcode, String message, Throwable detail)
	{
		super(code, subcode, message, detail);
	}
}
