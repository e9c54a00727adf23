/*
 * Checks ZInflater on ZBuffer chains. Deflated input split across two linked buffers has to
 * inflate back to the original bytes through a chain of output buffers. Corrupt input has to give
 * an error code.
 */
package hob.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import hob.zlib.ZBuffer;
import hob.zlib.ZInflater;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.junit.Test;

public class ZLibTest {

    private static ZBuffer buffer(byte[] data, int pos, int limit) {
        ZBuffer b = new ZBuffer();
        b.data = data;
        b.pos = pos;
        b.limit = limit;
        return b;
    }

    /** A zlib stream split over two input buffers inflates into a chain of small outputs. */
    @Test
    public void inflatesChainedBuffers() {
        byte[] text = new byte[1000];
        for (int i = 0; i < text.length; i++)
            text[i] = (byte) ("compressed text " + i / 16).charAt(i % 16);
        Deflater d = new Deflater();
        d.setInput(text);
        d.finish();
        byte[] z = new byte[2000];
        int n = d.deflate(z);
        // Splits the deflated stream at n / 2 into two linked input buffers, so inflating has to
        // carry on across the join.
        ZBuffer in = buffer(z, 0, n / 2);
        in.next = buffer(z, n / 2, n);
        ZBuffer out = new ZBuffer();
        // out.size is 300 while the text is 1000 bytes; the result is then gathered from every
        // buffer reachable through next.
        out.size = 300;
        assertEquals(1, new ZInflater(0).inflate(in, out));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (ZBuffer o = out; o != null; o = o.next)
            all.write(o.data, o.pos, o.limit - o.pos);
        assertArrayEquals(text, all.toByteArray());
    }

    @Test
    public void corruptStreamFails() {
        byte[] bad = {0x78, (byte) 0x9C, (byte) 0xFF, (byte) 0xFF, 0x00, 0x01};
        ZBuffer out = new ZBuffer();
        out.size = 64;
        // The corrupt input has to make inflate return -3.
        assertEquals(-3, new ZInflater(0).inflate(buffer(bad, 0, bad.length), out));
    }
}
