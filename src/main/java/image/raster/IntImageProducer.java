package image.raster;

import app.io.PixelFormat;
import app.view.render.core.PixelFormats;

import java.awt.Graphics;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;

/**
 * Surface that keeps pixels as an int array and paints them through a direct colour model.
 */
class IntImageProducer extends RenderSurface
{
    private int[] pixelData;


    IntImageProducer( HostPanel host )
    {
        super( host );
    }



    /*
     *  ------------------------------------------------------------------
     *
     *  Overrides
     *
     *  ------------------------------------------------------------------
     */


    /**
     *  Override a renderer method.  Remember the pixel data and pass
     *  it on to the display list.
     */

    public synchronized void drawRegion( Object mems, int imageWidth,
                                         int imageHeight )
    {
        // The cast requires an int array; any other buffer type fails here with a
        // ClassCastException.
        this.pixelData = (int[])mems;

        super.drawRegion( mems, imageWidth, imageHeight );
        this.displayList.setIntPixels( pixelData, imageWidth, imageHeight );
    }


    /**
     *  Prepare the model.
     */

    public synchronized PixelFormat selectFormat( PixelFormat sessionFormat )
    {
        ColorModel model = getColorModel();

        // Anything other than a direct model of at least 24 bits is replaced by 24-bit RGB with
        // red, green and blue in the upper, middle and low bytes.
        if ( ! ( model instanceof DirectColorModel ) || model.getPixelSize() < 24 )
            model = new DirectColorModel( 24, 0x00ff0000, 0x0000ff00, 0x000000ff, 0 );

        try
        {
            PixelFormat localFormat = PixelFormats.formatOf( model );
            int flags = 3;
            return super.prepareSource( localFormat, model, flags );
        }
        catch ( Exception ex )
        {
            // Any failure while preparing becomes an Error carrying only the message, so the
            // original cause and stack are dropped.
            throw new Error( ex.getMessage() );
        }
    }


    /**
     *  Override a renderer method to paint using the memory buffer.
     */

    public void paint( Graphics g, int x, int y, int w, int h )
    {
        // drawImage takes corner coordinates rather than a size, so the right and bottom edges are
        // computed here.
        int xy = x + w;
        int xh = y + h;

        // Offset y * width + x with the surface width as scan size addresses the top-left pixel of
        // the rectangle in the full buffer.
        this.consumer.setPixels( x, y, w, h, this.colorModel,
                                 this.pixelData, y * this.width + x, this.width );

        g.drawImage( this.backBuffer, x, y, xy, xh, x, y, xy, xh, null );
    }


    /**
     *  Free the array associated with this buffer (to help garbage
     *  collection).
     */

    public synchronized void close()
    {
        super.close();

        this.pixelData = null;
    }



    /*
     *  ------------------------------------------------------------------
     *
     *  ImageProducer implementation.
     *
     *  ------------------------------------------------------------------
     */


    /**
     *  Start production of an image.
     *
     *  @param ic   the image consumer which will consume the pixel data
     */

    public void startProduction( ImageConsumer ic )
    {
        addConsumer( ic );
        // Sends the whole frame in one pass, so the consumer gets the complete buffer each time
        // production starts.
        ic.setDimensions( this.width, this.height );
        ic.setHints( ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
        ic.setColorModel( this.colorModel );
        ic.setPixels( 0, 0, this.width, this.height, this.colorModel, this.pixelData, 0, this.width );
        ic.imageComplete( ImageConsumer.SINGLEFRAMEDONE );
    }
}
