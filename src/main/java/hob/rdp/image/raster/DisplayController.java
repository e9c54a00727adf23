package hob.rdp.image.raster;

import hob.rdp.FrameEncoder;
import app.view.render.StatusCheck;
import image.raster.HostPanel;
import image.raster.ImageSourceFactory;

import java.awt.event.KeyListener;

/**
 * The display factory as the session window creates it: builds the display driver of a
 * session on the given panel.
 */
public class DisplayController extends ImageSourceFactory
{
    /**
     * Adds nothing to ImageSourceFactory: every argument, including width, height and
     * pendingCount, goes unchanged to the superclass constructor.
     */
    public DisplayController(HostPanel host, KeyListener keyListener,
                             StatusCheck source, FrameEncoder config,
                             int width, int height, int pendingCount)
    {
        super(host, keyListener, source, config, width, height, pendingCount);
    }
}
