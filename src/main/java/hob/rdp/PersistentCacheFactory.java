/*
 * Opens per-index cache files: the index is substituted into the path template by
 * CoreUtils.fillTemplateOne, and the resulting file is opened as a PersistentCacheFile with the
 * configured reset flag.
 */
package hob.rdp;

import app.io.CoreUtils;

import java.io.File;
import java.io.IOException;

public class PersistentCacheFactory extends ChannelFactory
{
    private final String cachePath;
    private final boolean resetOnOpen;

    public PersistentCacheFactory(int id, String cachePath, boolean resetOnOpen)
    {
        super(id);
        this.cachePath = cachePath;
        this.resetOnOpen = resetOnOpen;
    }

    public ChannelStream openStream(int index) throws IOException
    {
        String path = CoreUtils.fillTemplateOne(cachePath, "" + index);
        return new PersistentCacheFile(new File(path), resetOnOpen);
    }
}
