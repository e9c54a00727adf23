/*
 * Reads bytes from an InputStream in two modes. In streaming mode position is negative and bytes
 * come from the stream through a scratch buffer. In buffered mode getFormat has already copied all
 * remaining input into data, and position and limit walk that array, so the stream is no longer
 * read. accepts and writeHeader hand bytes to a ByteReader by attaching an array range, and the
 * writeTo methods copy a counted run of bytes to an output. IOExceptions in the methods that
 * declare none are rethrown as Error carrying only the message.
 */
package app.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BufferedInput extends XmlWriter {
    private InputStream input;
    /**
     * Scratch array for streamed reads and for bytes attached to a reader; writeHeader swaps in a
     * larger one when minimum exceeds its length.
     */
    private byte[] buffer;
    private byte[] data;
    /**
     * Negative means streaming mode; zero or more is the next index into data. It starts at -1.
     */
    private int position;
    private int limit;

    public BufferedInput(InputStream input, int bufferSize) {
        this.input = input;
        this.buffer = new byte[bufferSize];
        this.position = -1;
    }

    void flush() {
        try {
            input.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * In buffered mode this is the exact count left; in streaming mode it is only the stream's own
     * estimate.
     */
    int available() {
        if (position >= 0) {
            return limit - position;
        } else {
            try {
                return input.available();
            } catch (IOException ex) {
                throw new Error(ex.getMessage());
            }
        }
    }

    /**
     * The first call reads the whole rest of the stream into memory, presized by available(), and
     * switches to buffered mode. Every call returns the bytes left, so limit 100 and position 40
     * give 60.
     */
    int getFormat() {
        if (position < 0) {
            ByteArrayBuffer buf = new ByteArrayBuffer(available());

            try {
                IoUtil.copyStream(input, buf);
            } catch (IOException ex) {
                throw new Error(ex.getMessage());
            }

            data = buf.toByteArray();
            position = 0;
            limit = buf.size();
        }

        return limit - position;
    }

    /**
     * In streaming mode a positive available() answers true without reading. Otherwise one
     * blocking read decides, and a byte that arrives is stored in buffer[0] and attached as a
     * one-byte range.
     */
    boolean accepts(ByteReader reader) {
        if (position >= 0) {
            return position < limit;
        } else {
            try {
                if (input.available() > 0) {
                    return true;
                } else {
                    int b = input.read();

                    if (b < 0) {
                        // End of stream switches to buffered mode with limit still at its default
                        // 0, so later calls see no bytes left.
                        position = 0;
                        return false;
                    } else {
                        buffer[0] = (byte) b;
                        reader.attach(buffer, 0, 1);
                        return true;
                    }
                }
            } catch (IOException ex) {
                throw new Error(ex.getMessage());
            }
        }
    }

    /**
     * Makes the reader hold at least minimum bytes, first moving the numRead bytes it still has to
     * the start of buffer. With minimum 4 and numRead 1 in streaming mode, one byte is carried
     * over and reads fill from index 1 until 4 or more are held.
     */
    void writeHeader(ByteReader reader, int numRead, int minimum) {
        byte[] buf = buffer;
        int cnt = 0;

        if (numRead != 0) {
            if (buf.length < minimum) {
                buffer = buf = new byte[minimum];
            }

            // carry over the bytes the reader still holds
            byte[] src = reader.getData();
            int ix = reader.getPos();

            do {
                buf[cnt++] = src[ix++];
            } while (--numRead != 0);

            int pos = position;

            if (pos >= 0) {
                if ((cnt + (limit - pos)) < minimum) {
                    throw new Error("eof reached");
                }

                src = data;
                // Advances only past the bytes the loop below takes from data.
                position += minimum - cnt;

                while (cnt < minimum) {
                    buf[cnt++] = src[pos++];
                }

                reader.attach(buf, 0, cnt);
                return;
            }
        } else if (position >= 0) {
            // With nothing to carry over, the reader gets the remaining data array directly,
            // without copying, and all of it counts as consumed.
            int pos = position;
            int end = limit;

            if ((cnt + (end - pos)) < minimum) {
                throw new Error("eof reached");
            }

            reader.attach(data, pos, end);
            position = end;
            return;
        }

        InputStream in = input;

        try {
            if (buf.length < minimum) {
                buffer = buf = new byte[minimum];
            }

            // A single read may return fewer bytes than minimum, so reads repeat until minimum is
            // held; a read of zero or fewer bytes is an error here.
            do {
                int numb_read = in.read(buf, cnt, buf.length - cnt);

                if (numb_read <= 0) {
                    throw new Error("eof reached");
                }

                cnt += numb_read;
            } while (cnt < minimum);

            reader.attach(buf, 0, cnt);
        } catch (IOException ex) {
            throw new Error(ex.getMessage());
        }
    }

    /**
     * Buffered mode copies exactly numAvail bytes and throws if fewer are left. Streaming mode
     * copies chunks of at most the buffer length and stops quietly if the stream ends first.
     */
    void writeTo(ByteReader reader, OutputStream out, int numAvail)
            throws IOException {
        InputStream in = input;

        if (position >= 0) {
            // Shadows the field and holds the count left, not the end index.
            int limit = this.limit - position;

            if (limit < numAvail) {
                throw new Error("read out of bounds");
            }

            out.write(data, position, numAvail);
            position += numAvail;
        } else {
            int numb_read;
            byte[] buf = buffer;
            int buf_len = buf.length;

            while (numAvail > 0) {
                numb_read = in.read(buf, 0, (numAvail < buf_len) ? numAvail : buf_len);

                if (numb_read <= 0) {
                    break;
                }

                out.write(buf, 0, numb_read);
                numAvail -= numb_read;
            }
        }
    }

    void writeTo(ByteReader reader, DataOutput out, int numAvail)
            throws IOException {
        InputStream in = input;

        if (position >= 0) {
            int limit = this.limit - position;

            if (limit < numAvail) {
                throw new Error("read out of bounds");
            }

            out.write(data, position, numAvail);
            position += numAvail;
        } else {
            int numb_read;
            byte[] buf = buffer;
            int buf_len = buf.length;

            while (numAvail > 0) {
                numb_read = in.read(buf, 0, (numAvail < buf_len) ? numAvail : buf_len);

                if (numb_read <= 0) {
                    break;
                }

                out.write(buf, 0, numb_read);
                numAvail -= numb_read;
            }
        }
    }
}
