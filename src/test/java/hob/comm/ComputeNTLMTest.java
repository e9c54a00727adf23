/*
 * Checks ComputeNTLM against the NTLMv1 example of MS-NLMP: given the password and a message
 * holding the server challenge, it has to fill the 24-byte LM and NT responses with the published
 * values.
 */
package hob.comm;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ComputeNTLMTest {

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** MS-NLMP 4.2.2 (NTLMv1): password "Password", server challenge 0123456789abcdef. */
    @Test
    public void msNlmpVersion1Example() {
        byte[] message = new byte[32];
        // The server challenge goes at offset 24 of the challenge message, where ComputeNTLM reads
        // it.
        System.arraycopy(unhex("0123456789abcdef"), 0, message, 24, 8);
        byte[] lm = new byte[24];
        byte[] nt = new byte[24];
        new ComputeNTLM("Password", message, lm, nt);
        assertArrayEquals(unhex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13"), lm);
        assertArrayEquals(unhex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"), nt);
    }
}
