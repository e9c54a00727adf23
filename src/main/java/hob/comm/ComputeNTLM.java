package hob.comm;

import app.crypto.DES;

/**
 *
 * Computes the LM and NT Response fields for NTLM authentication.
 *
 */
public class ComputeNTLM {
    /**
     * The fixed 8-byte plaintext encrypted with each half of the LM key.
     */
    protected static final byte[] LM_MAGIC = {'K', 'G', 'S', '!', '@', '#', '$', '%'};

    /**
     * Calling this constructor will compute the LM and NT responses for the given parameters. (<b>Assuming the
     * 8-byte challenge starts at offset 24 of chal.</b>)
     *
     * @param pass the password to pass in as a result of the challenge.
     * @param chal an array that contains the challenge at offset 24
     * @param lmResponse a return buffer that holds the LM response
     * @param ntResponse a return buffer that hold the NT response
     */
    public ComputeNTLM(String pass, byte[] chal, byte[] lmResponse, byte[] ntResponse) {
        this(pass, chal, 24, lmResponse, ntResponse);
    }

    /**
     * Calling this constructor will compute the LM and NT responses for the given parameters. Note that this
     * constructor allows the challenge to be at an offset in an array.
     *
     * @param pass the password to pass in as a result of the challenge.
     * @param chal an array that contains the challenge
     * @param challengePos the offset of the 8-byte challenge in <b>chal</b>
     * @param lmResponse a return buffer that holds the LM response
     * @param ntResponse a return buffer that hold the NT response
     */
    public ComputeNTLM(String pass, byte[] chal, int challengePos, byte[] lmResponse, byte[] ntResponse) {
        try {
            // The NT hash is computed from the UTF-16LE password bytes through HashDigest, giving
            // 16 bytes.
            byte[] bytes = toUnicode(pass);
            byte[] rc = new byte[16];
            int[] ctx = new int[24];
            HashDigest.init(ctx);
            HashDigest.update(ctx, bytes, 0, bytes.length);
            HashDigest.finish(ctx, rc, 0);
            byte[] tmp = new byte[14];
            // The LM key uses at most the first 14 ISO-8859-1 bytes of the upper-cased password,
            // zero-padded to 14; a longer password is silently truncated.
            byte[] curBytes = pass.toUpperCase().getBytes("8859_1");
            int length = pass.length();
            if (length > 14) {
                length = 14;
            }
            int pos;
            for (pos = 0; pos < length; pos++) {
                tmp[pos] = curBytes[pos];
            }
            for (; pos < 14; pos++) {
                tmp[pos] = 0;
            }
            byte[] lmHash = new byte[16];
            int[] dctx1 = expandKey(tmp, 0);
            encryptBlocks(LM_MAGIC, 0, lmHash, 0, dctx1, 1, 0);
            int[] dctx2 = expandKey(tmp, 7);
            encryptBlocks(LM_MAGIC, 0, lmHash, 8, dctx2, 1, 0);
            // Both 16-byte hashes are zero-padded to 21 bytes so they split into three 7-byte DES
            // keys.
            byte[] lms = new byte[21];
            byte[] nts = new byte[21];
            System.arraycopy(lmHash, 0, lms, 0, 16);
            System.arraycopy(rc, 0, nts, 0, 16);
            for (int i = 16; i < 21; i++) {
                lms[i] = 0;
                nts[i] = 0;
            }

            // Response:
            byte[] lmRspns = this.computeResponse(lms, chal, challengePos);
            byte[] ntRspns = this.computeResponse(nts, chal, challengePos);
            // The caller's response buffers must hold at least 24 bytes each.
            System.arraycopy(lmRspns, 0, lmResponse, 0, 24);
            System.arraycopy(ntRspns, 0, ntResponse, 0, 24);
        } catch (Exception ex) {
            System.out.println("Encountered exception:" + ex.toString());
        }
    }

    protected byte[] computeResponse(byte[] keybytes, byte[] chal, int challengePos) {
        byte[] rspns = new byte[24];
        // The same 8-byte challenge is encrypted under key bytes 0–6, 7–13 and 14–20, giving 24
        // response bytes.
        encryptBlocks(chal, challengePos, rspns, 0, expandKey(keybytes, 0), 1, 0);
        encryptBlocks(chal, challengePos, rspns, 8, expandKey(keybytes, 7), 1, 0);
        encryptBlocks(chal, challengePos, rspns, 16, expandKey(keybytes, 14), 1, 0);
        return rspns;
    }

    /**
     * Spreads 56 key bits from k[pos..pos+6] over 8 bytes, 7 bits each, shifted left so bit 0 (the
     * parity slot) is always zero.
     */
    protected static int[] expandKey(byte[] k, int pos) {
        byte[] res = new byte[8];
        int[] tmp = new int[7];
        for (int cnt = 0; cnt < 7; cnt++) {
            tmp[cnt] = k[pos + cnt] & 0xff;
        }
        res[0] = (byte) ((tmp[0] >>> 1) << 1);
        res[1] = (byte) (((((tmp[0] & 1) << 6) | (tmp[1] >>> 2)) << 1));
        res[2] = (byte) (((((tmp[1] & 3) << 5) | (tmp[2] >>> 3)) << 1));
        res[3] = (byte) (((((tmp[2] & 7) << 4) | (tmp[3] >>> 4)) << 1));
        res[4] = (byte) (((((tmp[3] & 15) << 3) | (tmp[4] >>> 5)) << 1));
        res[5] = (byte) (((((tmp[4] & 31) << 2) | (tmp[5] >>> 6)) << 1));
        res[6] = (byte) (((((tmp[5] & 63) << 1) | (tmp[6] >>> 7)) << 1));
        res[7] = (byte) (((tmp[6] & 127) << 1));
        int[] ctx = new int[32];
        DES.setKey(res, 0, ctx, 0);
        return ctx;
    }

    /**
     * Only the low byte of each character is kept with a zero high byte, so this matches UTF-16LE
     * only for characters up to 0xFF.
     */
    protected byte[] toUnicode(String s) {
        byte[] ret = new byte[2 * s.length()];
        int pos = 0;
        for (int i = 0; i < s.length(); i++) {
            ret[pos++] = (byte) (0xff & (s.charAt(i)));
            ret[pos++] = 0;
        }
        return ret;
    }

    /**
     * Encrypt <b>count</b> 8-byte blocks of data according to <b>ctx</b>.
     *
     * @param input byte array containing data, read from <b>inputPos</b>
     * @param output an output array, written from <b>outputPos</b>
     * @param ctx the expanded key schedule
     * @param opMode the mode passed to the DES block function
     */
    static void encryptBlocks(byte[] input, int inputPos, byte[] output, int outputPos, int[] ctx, int count, int opMode) {
        int left, right;
        int[] block = new int[2];
        while (count > 0) {
            // The block halves are read and written little-endian, byte 0 being least significant.
            left = ((input[inputPos + 3] & 0xFF) << 24) | ((input[inputPos + 2] & 0xFF) << 16)
                    | ((input[inputPos + 1] & 0xFF) << 8) | (input[inputPos] & 0xFF);
            inputPos += 4;
            right = ((input[inputPos + 3] & 0xFF) << 24) | ((input[inputPos + 2] & 0xFF) << 16)
                    | ((input[inputPos + 1] & 0xFF) << 8) | (input[inputPos] & 0xFF);
            inputPos += 4;
            block[0] = left;
            block[1] = right;
            DES.encryptBlock(block, ctx, opMode);
            left = block[0];
            output[outputPos] = (byte) (left & 0xFF);
            output[outputPos + 1] = (byte) ((left >> 8) & 0xFF);
            output[outputPos + 2] = (byte) ((left >> 16) & 0xFF);
            output[outputPos + 3] = (byte) ((left >> 24) & 0xFF);
            outputPos += 4;
            right = block[1];
            output[outputPos] = (byte) (right & 0xFF);
            output[outputPos + 1] = (byte) ((right >> 8) & 0xFF);
            output[outputPos + 2] = (byte) ((right >> 16) & 0xFF);
            output[outputPos + 3] = (byte) ((right >> 24) & 0xFF);
            outputPos += 4;
            count--;
        }

        // Blank out working variables
        block[1] = 0;
        block[0] = 0;
    }
} // end class definition
