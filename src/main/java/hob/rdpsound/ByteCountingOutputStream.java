/*
 * Wraps an output stream and, once each write to the underlying stream has returned, reports its
 * byte count to the shared RdpSettings2 counter, flagged false as outgoing traffic.
 */
package hob.rdpsound;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ByteCountingOutputStream extends FilterOutputStream
{
	private final RdpSettings2 counter;

	ByteCountingOutputStream(RdpSettings2 counter, OutputStream destination)
	{
		super(destination);
		this.counter=counter;
	}

	public void write(int octet) throws IOException
	{
		// Counting comes after the write, so a write that throws is not recorded.
		out.write(octet);
		counter.recordTraffic(1, false);
	}
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		out.write(buffer, offset, length);
		if(length>0) counter.recordTraffic(length, false);
	}
}
