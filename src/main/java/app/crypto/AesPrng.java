package app.crypto;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AesPrng - counter-mode pseudo-random number generator built on BlockCipher
 * with 128-bit keys.
 *
 * Each generate call encrypts the incremented counter under the current key
 * and afterwards replaces key and counter with fresh cipher output.
 * A known-answer self-test runs before seeding and after every 128 generate
 * calls; a failing self-test disables the generator.
 *
 * Usage:
 *   initialize()   - gather entropy and seed the generator
 *   addEntropy()   - mix application-specific entropy into the generator
 *   fillRandom()   - produce pseudo-random bytes
 */
public class AesPrng {

    // === State Variables ===

    private static CipherContext state = new CipherContext();
    private static int initialized = 0;

    // Fixed 16-byte key (0x00..0x0f) used by deriveKeyMaterial to compress
    // the formatted entropy input.
    private static byte[] seedIndexBytes = {
        0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
        0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f
    };

    // Self-test seed: ASCII "abcdbcdecdefdefgefghfghighijhijk"
    private static byte[] selfTestKey = {
        0x61, 0x62, 0x63, 0x64, 0x62, 0x63, 0x64, 0x65,
        0x63, 0x64, 0x65, 0x66, 0x64, 0x65, 0x66, 0x67,
        0x65, 0x66, 0x67, 0x68, 0x66, 0x67, 0x68, 0x69,
        0x67, 0x68, 0x69, 0x6a, 0x68, 0x69, 0x6a, 0x6b
    };

    // Expected self-test output (only the first 16 bytes are compared)
    private static byte[] selfTestExpected = {
        (byte)0xc0, (byte)0x66, (byte)0x78, (byte)0xeb, (byte)0x62, (byte)0x7e, (byte)0x8e, (byte)0x6d,
        (byte)0x2f, (byte)0x20, (byte)0x92, (byte)0x8b, (byte)0x89, (byte)0xf0, (byte)0x0f, (byte)0x42,
        (byte)0xa2, (byte)0x8c, (byte)0xf6, (byte)0xa4, (byte)0xa8, (byte)0x72, (byte)0xaa, (byte)0x75,
        (byte)0xb2, (byte)0xc8, (byte)0x23, (byte)0xc5, (byte)0x9a, (byte)0x0a, (byte)0x67, (byte)0x73
    };

    // Cached class objects used for the reflective SecureRandom.getInstance lookup
    static Class stringClass;
    static Class secureRandomClass;

    // === Helper Methods ===

    /**
     * Zero the first len bytes of a buffer.
     */
    private static void zeroFill(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            buf[i] = 0;
        }
    }

    /**
     * Returns current Unix time in seconds.
     */
    public static int unixTimeSeconds() {
        return (int)(System.currentTimeMillis() / 1000L);
    }

    /**
     * Mix current system time (milliseconds) as entropy into the pool.
     * Returns 8 (the number of bytes mixed).
     */
    private static int mixTimeEntropy(int[] pool) {
        byte[] timeBytes = new byte[8];
        long ms = System.currentTimeMillis();
        timeBytes[0] = (byte)((int)ms & 0xff);
        timeBytes[1] = (byte)((int)ms >> 8 & 0xff);
        timeBytes[2] = (byte)((int)ms >> 16 & 0xff);
        timeBytes[3] = (byte)((int)ms >> 24 & 0xff);
        timeBytes[4] = (byte)((int)(ms >> 32) & 0xff);
        timeBytes[5] = (byte)((int)(ms >> 32) >> 8 & 0xff);
        timeBytes[6] = (byte)((int)(ms >> 32) >> 16 & 0xff);
        timeBytes[7] = (byte)((int)(ms >> 32) >> 24 & 0xff);
        EntropyPool.update(pool, timeBytes, 0, 8);
        return 8;
    }

    /**
     * Fill buf[offset..offset+len) with the same byte value.
     */
    private static void fillBytes(byte[] buf, int offset, int len, int value) {
        for (int i = len; i > 0; i--) {
            buf[offset++] = (byte)value;
        }
    }

    /**
     * Increment a 16-byte big-endian counter block, propagating the carry
     * from byte 15 down to byte 0.
     */
    private static void incrementCounter(byte[] ctrBlock) {
        // Only the last byte gets the initial +1. Every later byte adds the carry left by the byte
        // after it, so the loop always visits all 16 bytes.
        int carry = 1;
        int idx = 15;
        do {
            // Read and update current byte, saving carry
            int val = (ctrBlock[idx] & 0xff) + carry;
            ctrBlock[idx--] = (byte)val;
            // Worked example: a counter ending ..00 ff becomes ..01 00. A counter of all 0xff
            // wraps to all zeros.
            carry = val >> 8 & 0xff; // propagate carry
        } while (idx >= 0);
    }

    /**
     * Update the context: the incremented counter, encrypted under the current
     * key, becomes the new key; the counter, incremented again and encrypted,
     * becomes the new counter. If keyEnc is given, its first 16 bytes are XORed
     * into the new key and the next 16 bytes into the new counter.
     */
    private static void rekeyWithSeed(CipherContext ctx, byte[] keyEnc) {
        byte[] tempBlock = new byte[16];
        int[] roundKeys = new int[240];

        // Expand the current key
        BlockCipher.expandKey(ctx.key, 0, 4, roundKeys);
        // New key from the encrypted incremented counter
        incrementCounter(ctx.counter);
        // Each call advances the counter by two, once for the new key and once for the new
        // counter.
        BlockCipher.processBlocks(ctx.counter, 0, ctx.key, 0, roundKeys, 1, tempBlock, 0, 10, 0);
        incrementCounter(ctx.counter);
        // New counter from the encrypted incremented counter (tempBlock zeroed first)
        fillBytes(tempBlock, 0, 16, 0);
        BlockCipher.processBlocks(ctx.counter, 0, ctx.counter, 0, roundKeys, 1, tempBlock, 0, 10, 0);

        // If a seed is provided, XOR it into the new key and counter.
        if (keyEnc != null) {
            for (int i = 0; i < 16; i++) {
                ctx.key[i] = (byte)(ctx.key[i] ^ keyEnc[i]);                 // key ^= seed[0..15]
                ctx.counter[i] = (byte)(ctx.counter[i] ^ keyEnc[i + 16]);    // counter ^= seed[16..31]
            }
        }
    }

    /**
     * Derive 32 bytes of key material from 32 bytes of entropy. The formatted
     * input is processed twice under the fixed key seedIndexBytes (with block
     * counter 0 and 1); the first result becomes a key, the second a block that
     * is encrypted twice under that key to give the output.
     */
    private static void deriveKeyMaterial(byte[] entropy, byte[] keyMaterial) {
        byte[] block0 = new byte[16];   // result of the pass with block counter 0
        byte[] block1 = new byte[16];   // result of the pass with block counter 1
        byte[] block2 = new byte[16];   // zeroed block for the output step
        byte[] expandBuf0 = new byte[64];   // 4x16 formatted input
        byte[] expandBuf1 = new byte[64];   // 4x16 buffer for batch encrypt output
        int[] roundKeys = new int[240];

        // Bytes 0..15: block counter; bytes 16..19 and 20..23: big-endian lengths (32 each)
        expandBuf0[19] = 32; expandBuf0[18] = 0; expandBuf0[17] = 0; expandBuf0[16] = 0;
        expandBuf0[23] = 32; expandBuf0[22] = 0; expandBuf0[21] = 0; expandBuf0[20] = 0;
        // Copy entropy into expandBuf0[24..55]
        System.arraycopy(entropy, 0, expandBuf0, 24, 32);
        // Padding marker after the input
        expandBuf0[56] = (byte)0x80;

        // Expand the fixed key seedIndexBytes
        BlockCipher.expandKey(seedIndexBytes, 0, 4, roundKeys);

        // Process the 4 input blocks; block0 receives the result
        BlockCipher.processBlocks(expandBuf0, 0, expandBuf1, 0, roundKeys, 4, block0, 0, 10, 0);

        // Block counter = 1
        expandBuf0[3] = 1;
        expandBuf0[2] = 0;
        expandBuf0[1] = 0;
        expandBuf0[0] = 0;

        // Process the modified input again; block1 receives the result
        BlockCipher.processBlocks(expandBuf0, 0, expandBuf1, 0, roundKeys, 4, block1, 0, 10, 0);

        // Use block0 as the key for the output step
        BlockCipher.expandKey(block0, 0, 4, roundKeys);
        // block1 is encrypted in place. Its first output becomes the input to the second
        // encryption at line 190.
        BlockCipher.processBlocks(block1, 0, block1, 0, roundKeys, 1, block2, 0, 10, 0);

        // keyMaterial[0..15] = first output block
        System.arraycopy(block1, 0, keyMaterial, 0, 16);

        // block2 is cleared again so that the second output step starts from the same zero state
        // as the first.
        fillBytes(block2, 0, 16, 0);
        BlockCipher.processBlocks(block1, 0, block1, 0, roundKeys, 1, block2, 0, 10, 0);

        // keyMaterial[16..31] = second output block
        System.arraycopy(block1, 0, keyMaterial, 16, 16);
    }

    // === Reseed Methods ===

    /**
     * Full reseed - clear key and counter, reset state counters, derive new
     * key material and apply it via rekeyWithSeed.
     */
    private static void reseed(CipherContext ctx, byte[] entropy) {
        byte[] threeBlocks = new byte[32];
        // Reset counter and key to zero
        fillBytes(ctx.counter, 0, 16, 0);
        fillBytes(ctx.key, 0, 16, 0);
        // callCount starts at 1 because a value of 0 means a reseed is needed. outputCount starts
        // at 1 so the self-test comes after 128 calls.
        ctx.callCount = 1;
        ctx.outputCount = 1;
        ctx.flags = 1;  // enabled
        // Derive 256-bit key material from entropy, then apply to rekey the context
        deriveKeyMaterial(entropy, threeBlocks);
        rekeyWithSeed(ctx, threeBlocks);
        // The derived key material is wiped once it has been folded into ctx.
        zeroFill(threeBlocks, 32);
    }

    /**
     * Refresh key only - derive key material and rekey without clearing
     * key, counter or the output count.
     */
    private static void refreshKey(CipherContext ctx, byte[] entropy) {
        // Unlike reseed, the existing key and counter are kept, and the new material is XORed on
        // top. outputCount is not touched here.
        byte[] threeBlocks = new byte[32];
        // Derive 256-bit key material from entropy and apply it
        deriveKeyMaterial(entropy, threeBlocks);
        rekeyWithSeed(ctx, threeBlocks);
        zeroFill(threeBlocks, 32);
        // callCount is reset to 1 so that generateBlocks stops returning 2.
        ctx.callCount = 1;
        ctx.flags = 1;  // enabled
    }

    // === Block Generation ===

    /**
     * Generate up to 16 bytes of counter-mode keystream.
     * Returns 0 (success), 1 (generator disabled), 2 (reseed needed),
     * -1 (null argument) or -2 (length out of range).
     */
    private static int generateBlocks(CipherContext ctx, byte[] output, int outOffset, int blockCount) {
        byte[] nonce = new byte[16];
        byte[] keystreamBlock = new byte[16];
        int[] roundKeys = new int[240];
        // A null argument is checked before the flags, so it returns -1 even for a disabled
        // context.
        if (ctx == null || output == null) return -1;
        if (blockCount < 0 || blockCount > 16) return -2;
        // Must be enabled (bit 0 of flags set)
        if ((ctx.flags & 1) == 0) return 1;
        // A wrapped call counter means a reseed is needed
        if (ctx.callCount == 0) return 2;
        // Expand the current 16-byte key
        BlockCipher.expandKey(ctx.key, 0, 4, roundKeys);
        // Generate keystream blocks
        while (blockCount != 0) {
            int bytesThisIter = blockCount;
            if (bytesThisIter > 16) bytesThisIter = 16;
            incrementCounter(ctx.counter);
            fillBytes(nonce, 0, 16, 0);
            // The keystream is the encryption of the freshly incremented counter under the current
            // key. nonce is cleared before each use.
            BlockCipher.processBlocks(ctx.counter, 0, keystreamBlock, 0, roundKeys, 1, nonce, 0, 10, 0);
            // Copy keystream to output
        System.arraycopy(keystreamBlock, 0, output, outOffset, bytesThisIter);
            blockCount -= bytesThisIter;
            outOffset += 16;
        }
        // Update key and counter after each call
        rekeyWithSeed(ctx, null);
        ctx.callCount++;
        return 0;
    }

    // === Self-Test ===

    /**
     * Seed a fresh context with selfTestKey, generate 16 bytes and compare
     * them with selfTestExpected. Returns 0 on success, -9995 if generation
     * failed, -9996 on a mismatch.
     */
    private static int runSelfTest() {
        // runSelfTest uses its own local context, so the shared state and its counters are never
        // disturbed by a test.
        byte[] ctEncBuf = new byte[16];

        // Create a local context for the self-test
        CipherContext testCtx = new CipherContext();
        // The tables are set up before the first reseed. initialize runs the self-test first, so
        // this also prepares them for the generator.
        BlockCipher.initTables();
        reseed(testCtx, selfTestKey);
        int err = generateBlocks(testCtx, ctEncBuf, 0, 16);
        if (err != 0) return -9995;

        // Compare output to expected
        for (int i = 0; i < 16; i++) {
            // Only the first 16 of the 32 expected bytes are compared.
            if (ctEncBuf[i] != selfTestExpected[i]) {
                return -9996;
            }
        }
        return 0;
    }

    // === Generation ===

    /**
     * Generate totalLen pseudo-random bytes in calls of up to 16 bytes,
     * running the self-test after every 128 calls.
     * Returns 0 on success, otherwise the error of generateBlocks or runSelfTest.
     */
    private static int generateWithReseed(CipherContext ctx, byte[] output, int offset, int totalLen) {
        // Worked example: totalLen 40 gives fullBlocks 2 and remainder 8, so generateBlocks is
        // called three times with 16, 16 and 8.
        int fullBlocks = totalLen / 16;
        int remainder = totalLen - fullBlocks * 16;

        // Generate full 16-byte blocks first
        while (fullBlocks != 0) {
            int err;
            // On error, the bytes already written to output stay in place. The caller gets only
            // the error code.
            if ((err = generateBlocks(ctx, output, offset, 16)) != 0) {
                return err;
            }
            fullBlocks--;
            offset += 16;
            ctx.outputCount++;  // output count - triggers self-test every 128 blocks
            // outputCount starts at 1 and counts generate calls, so every 128th call triggers a
            // self-test.
            if (ctx.outputCount > 128) {
                // Reset counter and run self-test
                ctx.outputCount = 1;
                int testErr = runSelfTest();
                if (testErr != 0) {
                    // Self-test failed - disable the generator
                    ctx.flags &= ~1;  // remove bit 0 (enabled flag)
                    return testErr;
                }
            }
        }

        // Generate remaining partial block
        if (remainder != 0) {
            int err;
            if ((err = generateBlocks(ctx, output, offset, remainder)) != 0) {
                return err;
            }
            ctx.outputCount++;
        // The partial block counts toward the 128-call self-test interval just like a full one.
        if (ctx.outputCount > 128) {
                ctx.outputCount = 1;
                int testErr = runSelfTest();
                if (testErr != 0) {
                    ctx.flags &= ~1;
                    return testErr;
                }
            }
        }
        return 0;
    }

    /**
     * Encode the JVM vendor (bits 24 and up), the OS family (bits 16..23)
     * and the OS version (bits 8..15) as platform flags.
     */
    private static int platformFlags() {
        int platformId = 0;
        String property;

        // Vendor string detection
        if ((property = System.getProperty("java.vendor")) != null) {
            if (property.indexOf("Microsoft", 0) >= 0) {
                // Vendor bits sit above bit 23. gatherEntropy masks them out, so they never affect
                // the choice of random device.
                platformId = 0x01000000;
            } else if (property.indexOf("Netscape", 0) >= 0) {
                platformId = 0x02000000;
            }
        }

        // OS detection
        if ((property = System.getProperty("os.name")) != null) {
            String osUpper = property.toUpperCase();

        // The order of checks matters: the first matching substring wins. For example, "NT" is
        // tested before "XP" and "VISTA".
        if (osUpper.indexOf("WINDOWS") >= 0) {
            platformId |= 1 << 16;  // 0x00010000
            if (osUpper.indexOf("95") >= 0) {
                platformId |= 0x100;
            } else if (osUpper.indexOf("98") >= 0) {
                platformId |= 0x200;
            } else if (osUpper.indexOf("2000") >= 0) {
                platformId |= 0x500;
            } else if (osUpper.indexOf("NT") >= 0) {
                // NT variants - check os.version
                String version;
                if ((version = System.getProperty("os.version")) != null) {
                    if (version.indexOf("5.1") >= 0) {
                        platformId |= 0x600;
            } else if (version.indexOf("5.0") >= 0) {
                        platformId |= 0x500;
            } else if (version.indexOf("6.0") >= 0) {
                        platformId |= 0xa00;
                    } else {
                        platformId |= 0x300;
                    }
                } else {
                    platformId |= 0x300;
                }
            } else if (osUpper.indexOf("2003") >= 0) {
                platformId |= 0x900;
            } else if (osUpper.indexOf("XP") >= 0) {
                platformId |= 0x600;
            } else if (osUpper.indexOf("VISTA") >= 0) {
                platformId |= 0xa00;
            }

        } else if (osUpper.indexOf("LINUX") >= 0) {
            platformId |= 2 << 16;  // 0x00020000
        } else if (osUpper.indexOf("OS/2") >= 0) {
            platformId |= 3 << 16;  // 0x00030000
        } else if (osUpper.indexOf("MAC OS") >= 0) {
            platformId |= 4 << 16;  // 0x00040000
            // For a name containing "9", the "9" test wins before "X" is considered.
            if (osUpper.indexOf("9") >= 0) {
                platformId |= 0x100;
            } else if (osUpper.indexOf("X") >= 0) {
                platformId |= 0x200;
            }
        } else if (osUpper.indexOf("SUNOS") >= 0 || osUpper.indexOf("SUN") >= 0) {
            platformId |= 5 << 16;  // 0x00050000
        } else if (osUpper.indexOf("SOLARIS") >= 0) {
            platformId |= 6 << 16;  // 0x00060000
        } else if (osUpper.indexOf("AIX") >= 0) {
            platformId |= 7 << 16;  // 0x00070000
        } else if (osUpper.indexOf("HP-UX") >= 0) {
            platformId |= 8 << 16;  // 0x00080000
        } else if (osUpper.indexOf("FREEBSD") >= 0) {
            platformId |= 0xa0000;
        }
        }

        return platformId;
    }

    /**
     * Read 32 bytes of entropy from /dev/random (or /dev/urandom when
     * platformFlags is 0x80) and mix them into the pool.
     * Returns 32 on success, 0 on a short read, -1 if the device cannot be
     * opened, -2 if reading fails.
     */
    private static int readDevRandom(int platformFlags, int[] pool) {
        byte[] readBuf = new byte[32];
        int bytesRead = 0;
        String devPath;

        // The only value selecting /dev/urandom is 0x80. From gatherEntropy this happens for OS
        // family 7 (1 << 7).
        if (platformFlags != 0x80) {
            devPath = "/dev/random";
        } else {
            devPath = "/dev/urandom";
        }

        java.io.FileInputStream file;
        try {
            file = new java.io.FileInputStream(devPath);
        } catch (FileNotFoundException e) {
            return -1;
        }

        try {
            // A single read may return fewer than 32 bytes, or -1. Either case counts as a short
            // read.
            bytesRead = file.read(readBuf, 0, 32);
        } catch (IOException e) {
            try { file.close(); } catch (IOException ignored) {}
            return -2;
        }

        try { file.close(); } catch (IOException ignored) {}

        // A short read mixes nothing into the pool and earns no confidence bonus.
        if (bytesRead != 32) return 0;

        EntropyPool.update(pool, readBuf, 0, 32);
        return 32;
    }

    /**
     * Collect initial entropy from multiple sources: timestamps, Runtime
     * memory info, a SecureRandom probe and, outside Windows, a random device.
     * Writes 32 bytes to output and the number of mixed bytes to confArray[0];
     * returns the confidence coefficient.
     */
    private static int gatherEntropy(byte[] output, int[] confArray) {
        byte[] digestBuf = new byte[32];
        int[] pool = new int[27];
        int bytesCollected = 0;

        EntropyPool.init(pool);

        Runtime rt = Runtime.getRuntime();
        bytesCollected += mixTimeEntropy(pool);

        // Mix memory info
        int offset = 0;
        long memVal64 = rt.totalMemory();
        // Both memory values and the hash code are stored least significant byte first. offset
        // ends at 20 (8 + 8 + 4).
        digestBuf[offset++] = (byte)((int)memVal64 & 0xff);
        digestBuf[offset++] = (byte)((int)memVal64 >> 8 & 0xff);
        digestBuf[offset++] = (byte)((int)memVal64 >> 16 & 0xff);
        digestBuf[offset++] = (byte)((int)memVal64 >> 24 & 0xff);
        digestBuf[offset++] = (byte)((int)(memVal64 >> 32) & 0xff);
        digestBuf[offset++] = (byte)((int)(memVal64 >> 32) >> 8 & 0xff);
        digestBuf[offset++] = (byte)((int)(memVal64 >> 32) >> 16 & 0xff);
        digestBuf[offset++] = (byte)((int)(memVal64 >> 32) >> 24 & 0xff);

        memVal64 = rt.freeMemory();
        digestBuf[offset++] = (byte)((int)memVal64 & 0xff);
        digestBuf[offset++] = (byte)((int)memVal64 >> 8 & 0xff);
        digestBuf[offset++] = (byte)((int)memVal64 >> 16 & 0xff);
        digestBuf[offset++] = (byte)((int)memVal64 >> 24 & 0xff);
        digestBuf[offset++] = (byte)((int)(memVal64 >> 32) & 0xff);
        digestBuf[offset++] = (byte)((int)(memVal64 >> 32) >> 8 & 0xff);
        digestBuf[offset++] = (byte)((int)(memVal64 >> 32) >> 16 & 0xff);
        digestBuf[offset++] = (byte)((int)(memVal64 >> 32) >> 24 & 0xff);

        int rtHash = rt.hashCode();
        digestBuf[offset++] = (byte)(rtHash & 0xff);
        digestBuf[offset++] = (byte)(rtHash >> 8 & 0xff);
        digestBuf[offset++] = (byte)(rtHash >> 16 & 0xff);
        digestBuf[offset++] = (byte)(rtHash >> 24 & 0xff);

        EntropyPool.update(pool, digestBuf, 0, offset);
        bytesCollected += offset;

        // Mix time again
        bytesCollected += mixTimeEntropy(pool);
        // Try SecureRandom via reflection
        int[] confResult = new int[1];
        // Base confidence before the SecureRandom probe
        confResult[0] = 4;

        int srResult = probeSecureRandom(pool, confResult);
        int confWeight = confResult[0];

        // Mix time again
        bytesCollected += mixTimeEntropy(pool);

        if (srResult < 0) {
            System.out.println("SR erroneous return from method A = " + String.valueOf(srResult) + ".");

        } else {
            confWeight += 50; // bonus for a working SecureRandom probe
        }

        // Check platform
        int platFlags = platformFlags();
        // devResult is 1 shifted by the OS family. Windows (family 1) gives 2 and skips the
        // device. Linux (2) gives 4, an unrecognised OS (0) gives 1, FreeBSD (0x0a) gives 1024,
        // and all of these use /dev/random.
        int devResult = 1 << ((platFlags & 0x00ff0000) >> 16);

        if (devResult != 2) {
            // Not Windows - try reading the random device
            int devBytes = readDevRandom(devResult, pool);
            if (devBytes > 0) {
                confWeight += 20; // Bonus for a successful device read
                // bytesCollected counts the time and memory bytes (8 + 20 + 8 + 8 = 44) plus 32
                // for the device. SecureRandom bytes are not counted, so the total is 44 or 76.
                bytesCollected += devBytes;
            }
        }

        // Produce 32-byte output
        EntropyPool.finish(pool, output, 0);
        // confArray receives the byte count, while the return value is the confidence, which is a
        // separate quantity.
        confArray[0] = bytesCollected;
        return confWeight;
    }

    // === Public API ===

    /**
     * Gather initial entropy and seed the generator.
     * Returns the confidence coefficient on success, -670 if the self-test
     * failed, -671 if the coefficient is not positive, -672 if it is below 50.
     */
    public static int initialize() {
        int[] entropySize = new int[1];
        byte[] initialSeed = new byte[32];

        // Run the self-test
        if (runSelfTest() != 0) {
            return -670;  // self-test failed
        }

        // Get a 32-byte seed and the entropy size from the gathering
        int coeff = gatherEntropy(initialSeed, entropySize);
        System.out.println("Confirmation coefficient in method A = " + String.valueOf(coeff) + ".");

        if (coeff <= 0) {
            return -671;  // no usable entropy
        }
        if (coeff < 50) {
            // Confidence too low
            return -672;
        }

        // Set up the generator with new key from the entropy seed
        reseed(state, initialSeed);

        // Zero the seed immediately
        zeroFill(initialSeed, 32);

        initialized = 1;
        return coeff;
    }

    /**
     * Generate pseudo-random bytes.
     * Returns 0 on success, negative on error.
     */
    public static int fillRandom(byte[] output, int offset, int length) {
        int[] entropySize = new int[1];
        byte[] randomKey = new byte[32];

        if (initialized == 0) return -674;  // not initialized

        // Attempt generation
        int rc = generateWithReseed(state, output, offset, length);
        if (rc == 0) return 0;  // success

        // Only code 2, a wrapped call counter, leads to the refresh path. A disabled generator (1)
        // or a bad argument maps to -674.
        if (rc != 2) {
            return -674;  // hard failure (not a reseed condition)
        }

        // Reseed condition (call counter wrapped): re-run self-test and refresh key
        if (runSelfTest() != 0) {
            return -670;  // self-test failed
        }

        // outputCount is reset here because refreshKey leaves it alone.
        state.outputCount = 1;  // reset output count

        // Gather fresh entropy; a confidence of at least 50 is required
        int entropyOK = gatherEntropy(randomKey, entropySize);
        // The same confidence threshold of 50 applies as in initialize.
        if (entropyOK < 50) {
            return -673;  // not enough entropy for the refresh
        }

        // Use the gathered entropy to re-key the generator
        refreshKey(state, randomKey);

        zeroFill(randomKey, 32);

        // Attempt generation again
        if (generateWithReseed(state, output, offset, length) != 0) {
            return -674;  // failed even after refresh
        }
        return 0;
    }

    /**
     * Mix application-specific entropy (at least 16 bytes) into the generator.
     * A 32-byte input is used directly and wiped afterwards; other lengths are
     * hashed to 32 bytes first. Returns 0, or -1 for null, -2 if too short.
     */
    public static int addEntropy(byte[] entropy) {
        byte[] inputBuf = new byte[32];    // hash output for inputs not 32 bytes long
        byte[] keyMaterial = new byte[32]; // output: 256-bit derived key material
        int[] entropyPool = new int[27];

        if (entropy == null) return -1;
        int entLen = entropy.length;
        // Inputs of 16 to 31 bytes, or longer than 32, are hashed first. Only an input of exactly
        // 32 bytes is used as is.
        if (entLen < 16) return -2;  // too small

        // Use raw entropy if exactly 32 bytes, else hash through entropy pool
        byte[] workBuf;
        if (entLen == 32) {
            // workBuf aliases the caller's array here, so line 659 wipes the caller's 32 bytes.
            workBuf = entropy;
        } else {
            // Hash the input through the entropy pool to produce 32 bytes
            EntropyPool.init(entropyPool);
            EntropyPool.update(entropyPool, entropy, 0, entLen);
            EntropyPool.finish(entropyPool, inputBuf, 0);
            workBuf = inputBuf;
        }

        deriveKeyMaterial(workBuf, keyMaterial);

        // Wipe the input
        zeroFill(workBuf, 32);

        // Mix the derived material into the generator's key and counter
        rekeyWithSeed(state, keyMaterial);

        zeroFill(keyMaterial, 32);
        return 0;
    }

    // === SecureRandom Probe ===

    /**
     * Mix provider information and output of every available SecureRandom
     * implementation into the entropy pool, falling back to the default
     * SecureRandom. Adds 15 to confidence[0] per working instance.
     * Returns 0 if some SecureRandom produced bytes, otherwise -1.
     */
    public static int probeSecureRandom(int[] pool, int[] confidence) {
        boolean hasSecureRandom = false;
        Class collectionsCls = null;
        Class collectionCls = null;
        java.lang.reflect.Method collectionsEnum = null;
        java.lang.reflect.Method providerGetType = null;
        java.lang.reflect.Method providerGetAlg = null;
        java.lang.reflect.Method secureRandomGetInst = null;
        java.security.Provider[] providers = null;

        // With a null confidence array the increments go to a local array and are lost to the
        // caller.
        if (confidence == null) {
            confidence = new int[1];
        }

        // Step 1: Resolve reflection classes
        try {
            collectionsCls = Class.forName("java.util.Collections");
            try {
                collectionCls = Class.forName("java.util.Collection");
                try {
                    collectionsEnum = collectionsCls.getMethod("enumeration", new Class[]{collectionCls});
                    Class serviceCls;
                    try {
                        serviceCls = Class.forName("java.security.Provider$Service");
                        try {
                            providerGetType = serviceCls.getMethod("getType", (Class[]) null);
                            try {
                                providerGetAlg = serviceCls.getMethod("getAlgorithm", (Class[]) null);
                                try {
    // This resolves SecureRandom.getInstance(String, String), so each instance is requested by
    // algorithm name and provider name. classForName turns a missing class into an Error, and the
    // enclosing catch handles it.
    secureRandomGetInst = (secureRandomClass == null ? (secureRandomClass = classForName("java.security.SecureRandom")) : secureRandomClass).getMethod("getInstance", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass});
                                    try {
                                        providers = java.security.Security.getProviders();
                                        hasSecureRandom = true;
                                    } catch (Throwable t5) {
                                        String s = t5.toString();
                                        EntropyPool.update(pool, s.getBytes(), 0, s.getBytes().length);
                                    }
                                } catch (Throwable t4) {
                                    String s = t4.toString();
                                    EntropyPool.update(pool, s.getBytes(), 0, s.getBytes().length);
                                }
                            } catch (Throwable t3) {
                                String s = t3.toString();
                                EntropyPool.update(pool, s.getBytes(), 0, s.getBytes().length);
                            }
                        } catch (Throwable t2) {
                            String s = t2.toString();
                            EntropyPool.update(pool, s.getBytes(), 0, s.getBytes().length);
                        }
                    } catch (Throwable t1) {
                        String s = t1.toString();
                        EntropyPool.update(pool, s.getBytes(), 0, s.getBytes().length);
                    }
                } catch (Throwable t) {
                    String s = t.toString();
                    EntropyPool.update(pool, s.getBytes(), 0, s.getBytes().length);
                }
            } catch (Throwable t0) {
                String s = t0.toString();
                EntropyPool.update(pool, s.getBytes(), 0, s.getBytes().length);
            }
        } catch (Throwable t) {
            String s = t.toString();
            EntropyPool.update(pool, s.getBytes(), 0, s.getBytes().length);
        }

        // Step 2: Iterate providers
        int providerCount = 0;
        if (providers != null) {
            providerCount = providers.length;
        }
        // With no providers, hasSecureRandom becomes false here, and step 3 falls back to the
        // default SecureRandom.
        if (providerCount <= 0) hasSecureRandom = false;

        byte[] randomBytes = new byte[32];

        if (hasSecureRandom) {
            // The flag is reset and becomes true again only if at least one provider actually
            // produces bytes.
            hasSecureRandom = false;
            for (int pi = 0; pi < providerCount; pi++) {
                java.security.Provider prov = providers[pi];

                // Get provider identity strings and mix into entropy
                String provName = prov.getName();
                String provVer = String.valueOf(prov.getVersion());
                EntropyPool.update(pool, provName.getBytes(), 0, provName.getBytes().length);
                EntropyPool.update(pool, provVer.getBytes(), 0, provVer.getBytes().length);
                String provInfo = prov.getInfo();
                EntropyPool.update(pool, provInfo.getBytes(), 0, provInfo.getBytes().length);

                // Find SecureRandom algorithm name
                String algorithmName = findSecureRandomAlgorithm(prov, collectionsEnum,
                        providerGetType, providerGetAlg, pool);
                if (algorithmName == null) continue;

                // Get a SecureRandom instance
                java.security.SecureRandom sr;
                try {
                    sr = (java.security.SecureRandom) secureRandomGetInst.invoke((Object) null, algorithmName, provName);
                } catch (Throwable e) {
                    String errMsg = e.toString();
                    EntropyPool.update(pool, errMsg.getBytes(), 0, errMsg.getBytes().length);
                    sr = null;
                }
                if (sr == null) continue;

                // Get 32 bytes from SecureRandom and mix into entropy
                for (int bi = 0; bi < randomBytes.length; bi++) {
                    randomBytes[bi] = 0;
                }
                sr.nextBytes(randomBytes);
                EntropyPool.update(pool, randomBytes, 0, randomBytes.length);
                // Each provider that yields an instance adds 15, so the confidence grows with the
                // number of SecureRandom providers.
                confidence[0] = confidence[0] + 15;
                hasSecureRandom = true;
            }
        }

        // Step 3: Default SecureRandom fallback
        if (!hasSecureRandom) {
            java.security.SecureRandom sr = null;
            try {
                sr = new java.security.SecureRandom();
            } catch (Throwable e) {
                String errMsg = e.toString();
                EntropyPool.update(pool, errMsg.getBytes(), 0, errMsg.getBytes().length);
            }
            if (sr != null) {
                for (int bi = 0; bi < randomBytes.length; bi++) {
                    randomBytes[bi] = 0;
                }
                sr.nextBytes(randomBytes);
                EntropyPool.update(pool, randomBytes, 0, randomBytes.length);
                confidence[0] = confidence[0] + 15;
                hasSecureRandom = true;
            }
        }

        return hasSecureRandom ? 0 : -1;
    }

    /**
     * Return the algorithm name of the provider's first service of type
     * "SecureRandom", or null. Hash codes and errors met on the way are mixed
     * into the entropy pool.
     */
    private static String findSecureRandomAlgorithm(java.security.Provider provider,
            java.lang.reflect.Method collectionsEnum, java.lang.reflect.Method providerGetType,
            java.lang.reflect.Method providerGetAlg, int[] entropyPool) {
        // Mix the hash code of the provider's class
        Class providerCls;
        try {
            providerCls = provider.getClass();
            int hash = providerCls.hashCode();
            String hashStr = String.valueOf(hash);
            EntropyPool.update(entropyPool, hashStr.getBytes(), 0, hashStr.getBytes().length);
        } catch (Throwable e) {
            String errStr = e.toString();
            EntropyPool.update(entropyPool, errStr.getBytes(), 0, errStr.getBytes().length);
            return null;
        }

        // Get the "getServices" method
        java.lang.reflect.Method getServices;
        try {
            getServices = providerCls.getMethod("getServices", (Class[]) null);
        } catch (Throwable e) {
            String errStr = e.toString();
            EntropyPool.update(entropyPool, errStr.getBytes(), 0, errStr.getBytes().length);
            return null;
        }

        // Invoke it
        Object services;
        try {
            services = getServices.invoke(provider, (Object[]) null);
            int hash = services.hashCode();
            String hashStr = String.valueOf(hash);
            EntropyPool.update(entropyPool, hashStr.getBytes(), 0, hashStr.getBytes().length);
        } catch (Throwable e) {
            String errStr = e.toString();
            EntropyPool.update(entropyPool, errStr.getBytes(), 0, errStr.getBytes().length);
            return null;
        }

        // Check the class name is java.util.Collections...
        if (!services.getClass().getName().startsWith("java.util.Collections")) {
            return null;
        }

        // Convert Collection → Enumeration via Collections.enumeration()
        Object enumg;
        try {
            enumg = collectionsEnum.invoke((Object) null, services);
            int hash = enumg.hashCode();
            String hashStr = String.valueOf(hash);
            EntropyPool.update(entropyPool, hashStr.getBytes(), 0, hashStr.getBytes().length);
        } catch (Throwable e) {
            String errStr = e.toString();
            EntropyPool.update(entropyPool, errStr.getBytes(), 0, errStr.getBytes().length);
            return null;
        }

        // Iterate enumeration looking for type "SecureRandom"
        while (true) {
            if (!((java.util.Enumeration) enumg).hasMoreElements()) {
                return null;  // Enumeration exhausted, type not found
            }

            Object service;
            try {
                service = ((java.util.Enumeration) enumg).nextElement();
            } catch (Throwable e) {
                String errStr = e.toString();
                EntropyPool.update(entropyPool, errStr.getBytes(), 0, errStr.getBytes().length);
                return null;
            }

            // Invoke service.getType()
            String typeName;
            try {
                Object result = providerGetType.invoke(service, (Object[]) null);
                int hash = result.hashCode();
                String hashStr = String.valueOf(hash);
                EntropyPool.update(entropyPool, hashStr.getBytes(), 0, hashStr.getBytes().length);
                typeName = result.toString();
            } catch (Throwable e) {
                String errStr = e.toString();
                EntropyPool.update(entropyPool, errStr.getBytes(), 0, errStr.getBytes().length);
                return null;
            }

            // The first service of type SecureRandom wins. Later ones in the same provider are
            // never tried.
            if (typeName.equals("SecureRandom")) {
                // Found SecureRandom type — get the algorithm name
                try {
                    Object result = providerGetAlg.invoke(service, (Object[]) null);
                    result.hashCode();
                    return result.toString();  // Return algorithm name
                } catch (Throwable e) {
                    String errStr = e.toString();
                    EntropyPool.update(entropyPool, errStr.getBytes(), 0, errStr.getBytes().length);
                    // If getAlgorithm fails, the search ends for this provider instead of trying
                    // the next service.
                    break;  // Return null from algorithm resolution
                }
            }
        }

        return null;
    }

    // Load a class by name, turning a missing class into NoClassDefFoundError
    static java.lang.Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
