/*
 * Holds one cached bitmap and its bookkeeping: bits per pixel, stride, dimensions, last access and
 * usage count, all package-writable.
 */
package hob.rdp;

public final class BitmapCacheSlot
{
    Object bitmap;
    int bitsPerPixel;
    int stride;
    int lastAccess;
    int width;
    int height;
    int usageCount;

    BitmapCacheSlot(int bitsPerPixel)
    {
        this.bitsPerPixel = bitsPerPixel;
    }

    public Object getBitmap()
    {
        return bitmap;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
