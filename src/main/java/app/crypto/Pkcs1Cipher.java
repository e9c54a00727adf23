/*
 * Builds a PKCS#1 v1.5 type 2 block around a message and runs the RSA operation on it. crypt sizes
 * everything from keyLength, fills the padding with non-zero random bytes from AesPrng, and copies
 * the message after a zero separator. It then turns the block into a number, exponentiates it
 * through BigNumOps and writes the result. Each failure returns its own negative code.
 */
package app.crypto;

public final class Pkcs1Cipher {
    private static String stateText = "";
    private static String errorText = "";
    private static String cacheText = "";

    /**
     * Returns 0 when the key or its first segment is missing, so crypt then rejects any
     * non-negative inputLength with -711.
     */
    public static int keyLength(SegmentPair cell) {
        if (cell == null || cell.first == null) {
            return 0;
        }
        return BigNumOps.bitLength(cell.first);
    }

    // Pads the input as a PKCS#1 v1.5 block type 2 (0x00 0x02 PS 0x00 M) and applies the RSA operation.
    public static int crypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset, int[] outputLength, SegmentPair key, int mode) {
        int unusedInt = 0;
        int pos = 0;
        Object unusedObj = null;
        Object unusedObj1 = null;
        int keyLen = keyLength(key);
        // At least 11 bytes are held back for the two header bytes, eight or more padding bytes
        // and the separator; with keyLen 128 the message may be at most 117 bytes.
        if (inputLength > keyLen - 11) {
            return -711;
        }
        // Mode 0 needs outputLength[0] strictly greater than keyLen, and any other mode needs
        // keyLen or more.
        if (mode == 0 && outputLength[0] <= keyLen || mode != 0 && outputLength[0] < keyLen) {
            return -712;
        }
        byte[] em;
        if ((em = new byte[keyLen]) == null) {
            return -710;
        }
        em[pos++] = 0;
        em[pos++] = 2;
        // Whatever the header, separator and message leave over is padding: keyLen 128 and
        // inputLength 100 give 25 padding bytes, so 2 + 25 + 1 + 100 = 128.
        int psLen = keyLen - inputLength - 3;
        int result = AesPrng.fillRandom(em, pos, psLen);
        if (result == 0) {
            int psIndex = 0;
            while (true) {
                // pos only moves past non-zero padding bytes, so when the padding is done it
                // points at the separator slot.
                if (psIndex < psLen) {
                    if (em[pos] != 0) {
                        pos++;
                        psIndex++;
                        continue;
                    }
                    // Padding bytes must be non-zero: redraw a zero byte, giving up after a bounded number of tries.
                    int retries = 1000;
                    int unusedCount = 0;
                    do {
                        result = AesPrng.fillRandom(em, pos, 1);
                        if (result != 0) {
                            break;
                        }
                        retries--;
                    } while (em[pos] == 0 && retries != 0);
                    if (result != 0) {
                        result = -713;
                    } else {
                        if (em[pos] != 0) {
                            pos++;
                            psIndex++;
                            continue;
                        }
                        result = -713;
                    }
                }
                if (result != 0) {
                    break;
                }
                em[pos++] = 0;
                int srcPos = inputOffset;
                for (int j = 0; j < inputLength; j++) {
                    em[pos++] = input[srcPos++];
                }
                // Capacity is keyLen divided by 4, rounded up: 128 gives 32 and 130 gives 33.
                Segment m = BigNumOps.newBigNum((keyLen + 4 - 1) / 4);
                Segment c = BigNumOps.newBigNum((keyLen + 4 - 1) / 4);
                if (m == null || c == null) {
                    result = -714;
                    break;
                } else {
                    if (BigNumOps.setFromBytes(m, em, 0, keyLen) != 0) {
                        result = -715;
                        break;
                    }
                    // key.first is the same value that keyLength measured to size the block.
                    if (BigNumOps.modPow(c, m, key.second, key.first, null, null, null) != 0) {
                        result = -716;
                        break;
                    } else if (mode != 0) {
                        if (BigNumOps.writeBytesFixed(output, outputOffset, outputLength, c, keyLen) != 0) {
                            result = -717;
                        }
                    } else if (BigNumOps.writeBytes(output, outputOffset, outputLength, c, 0) != 0) {
                        result = -717;
                    }
                    // Once the padding is done, every path leaves the outer loop through a break.
                    break;
                }
            }
        } else {
            result = -713;
        }
        // Wipe the padded plaintext block.
        do {
            keyLen--;
            em[keyLen] = 0;
        } while (keyLen != 0);
        return result;
    }
}
