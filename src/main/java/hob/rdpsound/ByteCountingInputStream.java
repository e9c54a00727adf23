/*
 * Wraps an input stream and reports each byte that read or skip actually delivers to the shared
 * RdpSettings2 counter, flagged true as incoming traffic.
 */
package hob.rdpsound;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class ByteCountingInputStream extends FilterInputStream
{
	private final RdpSettings2 counter;

	ByteCountingInputStream(RdpSettings2 counter, InputStream source)
	{
		super(source);
		this.counter=counter;
	}

	public int read() throws IOException
	{
		int octet=in.read();
		// read returns -1 at end of stream, so only a real byte is counted.
		if(octet>=0) counter.recordTraffic(1, true);
		return octet;
	}

	public int read(byte[] buffer, int offset, int length)
	throws IOException
	{
		int n=in.read(buffer, offset, length);
		if(n>0) counter.recordTraffic(n, true);
		return n;
	}

	public long skip(long n) throws IOException
	{
		n=in.skip(n);
		if(n>0) counter.recordTraffic((int)n, true);
		return n;
	}
}
