/*
 * Checks the bulk decompressor on a hand-made stream, and on LzCompressor output fed through one
 * InflateDecoder across packets, so later packets may refer back into history kept from earlier
 * ones. output copies the decoded bytes out of the decoder's buffer from its start offset.
 */
package hob.rdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BulkCompressionTest {

    private static byte[] output(InflateDecoder d) {
        byte[] out = new byte[d.getOutputLength()];
        System.arraycopy(d.getOutputBuffer(), d.getOutputStart(), out, 0, out.length);
        return out;
    }

    /** "abc" as literals, then a copy of offset 3 and length 6, in the 8K history format. */
    @Test
    public void inflatesKnownStream() {
        InflateDecoder d = new InflateDecoder();
        byte[] src = {0x61, 0x62, 0x63, (byte) 0xF0, (byte) 0xE8};
        // Flags 0x20 is the compressed bit with type 0, the 8K format; 0 is the success return.
        assertEquals(0, d.inflate(src, 0, src.length, (byte) 0x20));
        assertArrayEquals("abcabcabc".getBytes(), output(d));
    }

    /** Compressed packets share the history: later packets refer back into earlier ones. */
    @Test
    public void compressedPacketsInflateBack() {
        LzCompressor c = new LzCompressor(65536, 4096);
        InflateDecoder d = new InflateDecoder();
        for (int round = 0; round < 3; round++) {
            byte[] in = new byte[3000];
            for (int i = 0; i < in.length; i++)
                in[i] = (byte) ("a line of text to compress ".charAt(i % 27) + i / 700);
            byte[] out = new byte[4000];
            int r = c.compress(in, 0, in.length, out, 0, out.length);
            // The result's high 16 bits carry the flags, its low 16 bits the compressed length.
            int flags = r >>> 16;
            // Mask 0x2F ignores bits 0x40 and 0x80; the rest must be compressed (0x20) with type
            // 1.
            assertEquals(0x21, flags & 0x2F);
            assertEquals(0, d.inflate(out, 0, r & 0xFFFF, (byte) flags));
            assertArrayEquals(in, output(d));
        }
    }
}
