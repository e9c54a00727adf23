/*
 * Each write call is encrypted on its own by sspi.encryptMessage and written to the base stream at
 * once, so nothing is held back; flush and close go straight to the base stream.
 */
package crypto.sec;

import app.io.ProtoOutput;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts what is written through the SSPI context and writes the
 * resulting records to the base stream.
 */
class RecordOutputStream extends OutputStream
{
    private final c_sspi sspi;
    private final OutputStream base;

    RecordOutputStream(final c_sspi sspi, final OutputStream base)
    {
        this.sspi = sspi;
        this.base = base;
    }

    public void write(final int b)
        throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(final byte[] b, final int off, final int len)
        throws IOException
    {
        // A new buffer for each call keeps the output of one write apart from that of the next.
        final ProtoOutput sealed = new ProtoOutput(0);
        sspi.encryptMessage(b, off, len, sealed);
        base.write(sealed.getBuffer(), sealed.getStart(), sealed.size());
    }

    public void flush()
        throws IOException
    {
        base.flush();
    }

    public void close()
        throws IOException
    {
        base.close();
    }
}
