package app.crypto;

public final class CipherContext {
    public byte[] inputBlock = new byte[16];

    public byte[] outputBlock = new byte[16];

    public int offset;

    public int length;

    public int count;
}
