/*
 * Wraps a read-write RandomAccessFile guarded by a sibling file with a ".lock" suffix. The
 * constructor opens the lock before the data file and treats a null handle as the file being in
 * use. flush releases the lock and closes the file, so the object can't be used afterwards. Reads
 * and writes go straight to the file.
 */
package hob.rdp;

import app.io.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PersistentCacheFile extends ChannelStream
{
    private Object lockHandle;
    private RandomAccessFile file;

    public PersistentCacheFile(File path, boolean resetOnError) throws IOException
    {
        File lockPath = new File(path.getPath() + ".lock");
        this.lockHandle = IoUtil.getInstance().openOutputWithBackup(lockPath, ".renamed", -1);
        if (lockHandle == null)
            throw new IOException("persistent cache file '" + path + "' is already in use");
        this.file = new RandomAccessFile(path, "rw");
        // With resetOnError, a file that fails isSeekable at offset 0 is closed, deleted and
        // reopened empty; a file that can't be deleted throws.
        if (resetOnError && !IoUtil.getInstance().isSeekable(this.file, 0L))
        {
            this.file.close();
            if (!path.delete())
                throw new IOException("failed to reset delete file " + path);
            this.file = new RandomAccessFile(path, "rw");
        }
    }

    public void flush() throws IOException
    {
        IoUtil.getInstance().closeStream(this.lockHandle);
        this.file.close();
    }

    public void setTimeout(int value) throws IOException
    {
        file.seek(value);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        file.write(buffer, offset, length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        return file.read(buffer, offset, length);
    }

    public long getPosition() throws IOException
    {
        return file.length();
    }
}
