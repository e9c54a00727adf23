/*
 * View of bytes[offset..end) set by ByteReader.fillSlice, with backing kept as its reusable copy
 * buffer.
 */
package app.io;

public
class ByteSlice
{
    protected byte[] backing;
    protected byte[] bytes;
    protected int offset;
    protected int end;

    public final
    byte[] getBytes() { return this.bytes; }

    public final
    int getOffset() { return this.offset; }

    public final
    int getLength() { return this.end - this.offset; }
}
