/*
 * Encrypts each byte written with an Rc4 key schedule that is built once from the key, and passes
 * the result to the wrapped stream. The schedule in table carries over from one write to the next,
 * so the output is one continuous keystream however the data is split.
 */
package crypto.sec;

import app.crypto.Rc4;

import java.io.IOException;
import java.io.OutputStream;

class EncryptingOutputStream
    extends OutputStream
{
    private OutputStream out;
    private byte[] table;
    private byte[] buffer;

    EncryptingOutputStream(final OutputStream out, final byte[] key)
    {
        this.out = out;
        // Holds 258 bytes of cipher state, filled by setupKey.
        this.table = new byte[258];
        this.buffer = new byte[1024];
        Rc4.setupKey(this.table, key, 0, key.length);
    }

    public void write(final int b)
        throws IOException
    {
        final byte[] buf = new byte[1];
        buf[0] = (byte) b;
        write(buf, 0, 1);
    }

    public void write(final byte[] data, int offset, int size)
        throws IOException
    {
        final byte[] buffer = this.buffer;
        // Data passes through the 1024-byte scratch buffer in pieces, so the caller's array is
        // left unchanged. For example, 2500 bytes go out as 1024, 1024 and 452.
        int chunkSize = 1024;
        while (size > 0) {
            if (size < 1024) {
                chunkSize = size;
            }
            Rc4.process(data, offset, chunkSize, buffer, 0, this.table);

            this.out.write(buffer, 0, chunkSize);

            offset += chunkSize;
            size -= chunkSize;
        }
    }

    public void flush()
        throws IOException
    {
        this.out.flush();
    }

    public void close()
        throws IOException
    {
        this.out.close();
    }
}
