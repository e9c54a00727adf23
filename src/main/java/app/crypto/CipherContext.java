/*
 * Holds a 16-byte key, a 16-byte counter, two counts and flags.
 */
package app.crypto;

public final class CipherContext {
    public byte[] key = new byte[16];

    public byte[] counter = new byte[16];

    public int callCount;

    public int outputCount;

    public int flags;
}
