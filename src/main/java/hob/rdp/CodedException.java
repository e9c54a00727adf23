package hob.rdp;

/**
 * Protocol failure with a code, a subcode and an optional cause. A fatal exception ends the
 * session without a further error dialog.
 */
public class CodedException extends Exception
{
	private int code;
	private int subcode;
	private boolean fatal;
	private Throwable detail;

	/**
	 * This constructor leaves the detail null.
	 */
	public CodedException(int code, int subcode, String message, boolean fatal)
	{
		super(message);
		this.code = code;
		this.subcode = subcode;
		this.fatal = fatal;
	}

	/**
	 * This constructor never sets fatal. The detail is not the Throwable cause, so getCause()
	 * stays null; use getDetail().
	 */
	public CodedException(int code, int subcode, String message, Throwable detail)
	{
		super(message);
		this.code = code;
		this.subcode = subcode;
		this.detail = detail;
	}

	public int getCode()
	{
		return code;
	}

	public int getSubcode()
	{
		return subcode;
	}

	public Throwable getDetail()
	{
		return detail;
	}

	public boolean isFatal()
	{
		return fatal;
	}
}
