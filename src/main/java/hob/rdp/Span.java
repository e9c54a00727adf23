package hob.rdp;

/**
 * Holds a start and an end value, both set within the package.
 */
public final class Span
{
	int start;
	int end;

	Span()
	{
	}

	/**
	 * @return the start
	 */
	public int getStart()
	{
		return start; 
	}

	/**
	 * @return the end
	 */
	public int getEnd()
	{
		return end; 
	}
}
