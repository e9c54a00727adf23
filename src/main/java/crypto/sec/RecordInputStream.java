/*
 * Turns a stream of TLS records into plain bytes: when the buffered plaintext between pos and end
 * is used up, read takes the next record (a 5-byte header, then the body of the length it gives)
 * and passes the whole record to sspi.decryptMessage, which fills plain.
 */
package crypto.sec;

import app.io.ProtoOutput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads TLS records from the base stream and hands out their contents as
 * decrypted by the SSPI context.
 */
class RecordInputStream extends InputStream
{
    private final c_sspi sspi;
    private final InputStream base;
    private final ProtoOutput plain = new ProtoOutput(0);
    private int pos;
    private int end;

    RecordInputStream(final c_sspi sspi, final InputStream base)
    {
        this.sspi = sspi;
        this.base = base;
    }

    public int read()
        throws IOException
    {
        final byte[] one = new byte[1];
        // The array form returns -1 or at least one byte, so one[0] is set whenever it is used.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(final byte[] b, final int off, final int len)
        throws IOException
    {
        // A loop, not an if: a record that leaves plain empty keeps pos equal to end, so another
        // record is read.
        while (pos == end) {
            final byte[] header = new byte[5];
            // Only a clean end before the header's first byte ends the stream with -1; a partial
            // header or a short body throws EOFException.
            if (!readFully(header, 0, 5, true)) {
                return -1;
            }
            // Header bytes 3 and 4 hold the body length big-endian, e.g. 0x01 0x00 gives 256.
            final int length = (header[3] & 0xff) << 8 | header[4] & 0xff;
            final byte[] record = new byte[5 + length];
            System.arraycopy(header, 0, record, 0, 5);
            readFully(record, 5, length, false);
            sspi.decryptMessage(record, 0, record.length, plain);
            pos = plain.getStart();
            end = pos + plain.size();
        }
        final int n = Math.min(len, end - pos);
        System.arraycopy(plain.getBuffer(), pos, b, off, n);
        pos += n;
        return n;
    }

    // false at a clean end of stream before the first byte, if allowed
    private boolean readFully(final byte[] b, int off, int len, final boolean atStart)
        throws IOException
    {
        final int first = off;
        while (len > 0) {
            final int n = base.read(b, off, len);
            if (n < 0) {
                if (atStart && off == first) {
                    return false;
                }
                throw new EOFException("truncated record");
            }
            off += n;
            len -= n;
        }
        return true;
    }

    public void close()
        throws IOException
    {
        base.close();
    }
}
