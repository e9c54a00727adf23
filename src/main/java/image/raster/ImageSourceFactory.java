/*
 * Builds the display driver for a session and wires it to the on-screen panel. The constructor
 * stores the session settings, writes the panel's pending count and resets the shared region cost
 * tables. createDisplay then picks an indexed-byte or int-pixel surface from the panel's colour
 * model and the requested depth. It pairs that surface with a matching producer and registers it
 * as the panel's renderer. Finally it attaches the key listener, status check and encoder to the
 * surface.
 */
package image.raster;

import app.io.TraceWriter;
import hob.rdp.DisplayDriver;
import hob.rdp.DisplayFactory;
import hob.rdp.FrameEncoder;
import app.view.render.Region;
import app.view.render.StatusCheck;
import app.view.render.core.PixelFormats;

import java.awt.event.KeyListener;
import java.awt.image.ColorModel;

public class ImageSourceFactory extends DisplayFactory
{
    private final HostPanel host;
    private final KeyListener keyListener;
    private final StatusCheck source;
    private final FrameEncoder config;
    private final int width;
    private final int height;
    /**
     * Only handed to a producer inside createDisplay, so setTrace must be called first for a new
     * display to be traced.
     */
    private TraceWriter observer;
    private int observerId;

    public static boolean enabled;



    public ImageSourceFactory(HostPanel host, KeyListener keyListener,
                               StatusCheck source, FrameEncoder config,
                               int width, int height, int pendingCount)
    {
        this.host = host;
        this.keyListener = keyListener;
        this.source = source;
        this.config = config;
        this.width = width;
        this.height = height;

        // HostPanel.isReady reports true whenever this count is non-zero.
        host.pendingCount = pendingCount;

        // These cost tables are static and shared by every factory, so each construction
        // overwrites the same global limits and weights.
        Region.DEFAULT_COST.setLimit( 180000 );
        Region.DEFAULT_COST.setWeight( 76 );
        Region.FILL_COST.setLimit( 180000 );
        Region.FILL_COST.setWeight( 1 );
        Region.SOLID_COST.setLimit( 5000 );
        Region.SOLID_COST.setWeight( 5 );
        Region.LINE_COST.setLimit( 5000 );
        Region.LINE_COST.setWeight( 1 );
    }


    /**
     *  Set an observer for this session.
     */

    public void setTrace( TraceWriter newObserver, int newObserverId )
    {
        observer = newObserver;
        observerId = newObserverId;
    }


    /**
     *  Choose a producer type from the colour model's pixel size and
     *  the requested depth.
     */

    protected static int computeDepth( int requestedDepth, ColorModel model,
                                       int mode )
    {
        final int LIMITED = 1;

        // Maps the colour model's bits per pixel to a producer type: 8 gives 0, 15 or 16 give 1,
        // and any other size gives 3.
        int depth = model.getPixelSize();
        int pixelMode = PixelFormats.bufferTypeFor( requestedDepth, false );

        switch( depth )
        {
            case  8:  depth = 0;  break;

            case 16:
            case 15:  depth = 1;  break;

            case 32:
            case 24:
            default:  depth = 3;  break;
        }

        switch( mode )
        {
            case LIMITED:
                // Never go beyond what the requested depth allows.
                depth = Math.min( pixelMode, depth );
                break;

            default:
                break;
        }

        // An 8-bit display keeps type 0 only when the requested depth also maps to buffer type 0;
        // otherwise the requested type wins. So an 8-bit screen can still get an int surface.
        if (depth == 0 && pixelMode != 0)
            depth = pixelMode;

        return depth;
    }



    /*
     *  ------------------------------------------------------------------
     *
     *  DisplayFactory implementation.
     *
     *  ------------------------------------------------------------------
     */

    public DisplayDriver createDisplay( int width, int height, int depth )
    {
        PixelBufferProducer producer;
        RenderSurface image;

        // A requested depth of 0 selects mode 1, which caps the type at what bufferTypeFor gives
        // for that depth. Any other depth selects mode 2, which applies no cap.
        int pixelDepth = depth != 0 ? 2 : 1;
        pixelDepth = computeDepth( depth, host.getColorModel(), pixelDepth );

        switch( pixelDepth )
        {
            case 0:
                image = new IndexedImageProducer( host );
                producer = new IndexedSurface( image, config, width,
                                               height, depth );
                break;

            case 1:
            case 2:
            case 3:
                image = new IntImageProducer( host );
                producer = new IntRaster( image, config, width,
                                          height, depth );
                break;

            // Any other type, such as a value from bufferTypeFor outside 0 to 3, yields no driver.
            default:
                return null;
        }

        // The factory's "width" and "height" are no display size: the session window passes its
        // refresh timeout (-1 for the default) and the priority of the driver's worker thread.
        producer.setPriority( this.width );
        producer.setThreadPriority( this.height );
        producer.setTrace( observer, observerId );
        // From here on HostPanel.update and paint draw through this surface whenever it has a
        // consumer.
        host.setRenderer( image );

        image.attach( keyListener, source, config );

        return producer;
    }


    public void open()
    {
    }

    public void close()
    {
    }
}
