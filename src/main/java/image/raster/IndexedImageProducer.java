/*
 * Holds an 8-bit indexed frame and serves it to AWT as an image producer. drawRegion keeps the
 * byte array and passes it to the display list. selectFormat checks the host's colour model; for
 * an IndexColorModel it builds a lookup from session pixel values to local indices. deliverPixels
 * then translates each requested region through that lookup into a chunked row buffer before
 * calling setPixels. Without a lookup, the raw bytes go out with the surface's own model. paint
 * and startProduction both go through deliverPixels, so selectFormat must run before painting for
 * the lookup and row buffer to exist.
 */
package image.raster;

import app.io.PixelFormat;
import app.view.render.core.PixelFormats;
import hob.ui.ImageFilter;
import hob.ui.ImageFilterSource;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;

class IndexedImageProducer extends RenderSurface
{
    /**
     * The same array the display list receives in drawRegion; read in place by deliverPixels.
     */
    private byte[] pixelData;
    /**
     * Lookup from session pixel value to local palette index; null when the host model is not
     * indexed.
     */
    private byte[] palette2;
    private ColorModel paletteModel2;
    /**
     * Scratch space for translated rows; allocated only while a lookup exists.
     */
    private byte[] rowBuffer;


    IndexedImageProducer( HostPanel host )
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
     *  Remember the pixel data and pass it on to the display list.
     */

    public synchronized void drawRegion( Object mems, int imageWidth,
                                         int imageHeight )
    {
        this.pixelData = (byte[])mems;

        super.drawRegion( mems, imageWidth, imageHeight );

        this.displayList.setBytePixels( this.pixelData, imageWidth, imageHeight );
    }


    /**
     *  Prepare a buffer to contain a number of rows of pixels.
     */

    protected void recreateBuffer( Object mems, int w, int h )
    {
        if ( this.palette2 != null )
        {
            // Sized to about a tenth of the rows, and never less than one row. For example, w=800,
            // h=600 gives 48000 bytes (60 rows), while h=5 gives 800 bytes.
            int alloc = w * ( h / 10 );

            if ( alloc < w )
                alloc = w;

            if ( this.rowBuffer == null ||
                 this.rowBuffer.length != alloc )
            {
                this.rowBuffer = new byte[alloc];
            }
        }

        super.recreateBuffer( mems, w, h );
    }


    /**
     *  Prepare the model.
     */

    public PixelFormat selectFormat( PixelFormat sessionFormat )
    {
        ColorModel model = this.getColorModel();

        if ( model instanceof IndexColorModel )
        {
            try
            {
                PixelFormat localFormat = PixelFormats.formatOf( model );

                this.palette2 = super.buildLookup( sessionFormat, localFormat );

                // If the model supports a palette then set it up.
                this.palette = super.buildPalette( sessionFormat );

                this.paletteModel2 = model;
            }
            catch ( Exception ex )
            {
                // Only the message survives; the original exception and its stack trace are
                // dropped.
                throw new Error( ex.getMessage() );
            }
        }
        else
        {
            this.palette2 = null;
            this.palette = null;
        }

        int flags = 0;
        super.prepareSource( sessionFormat, null, flags );

        // The lookup may have just appeared, so the row buffer is sized now for pixels already
        // received.
        if ( this.pixelData != null && this.palette2 != null )
            recreateBuffer( this.pixelData, this.width, this.height );

        return sessionFormat;
    }


    /**
     *  Send a rectangle of pixels to the consumer, making any colour
     *  mapping where necessary.
     */

    private void deliverPixels( ImageConsumer ic, int x, int y, int w, int h )
    {
        int stride = this.width;
        byte[] copy = this.palette2;
        int dataOffset = y * stride + x;

        if ( copy != null )
        {
            byte[] source = this.pixelData;
            byte[] data = this.rowBuffer;
            int bytes = data.length;
            int destOffset = 0;
            int rows = 0;
            int gap = stride - w;

            int targetRow = y + h;

            for ( int scanlines = y; scanlines < targetRow; )
            {
                int offsetTarget = dataOffset + w;

                // The 0xff mask turns the signed byte into an index from 0 to 255, so byte -1
                // reads entry 255.
                while ( dataOffset < offsetTarget )
                    data[destOffset++] = copy [source[dataOffset++] & 0x00ff];

                rows++;
                // Skips the part of the stride outside the region, landing on the region's left
                // edge in the next row.
                dataOffset += gap;
                scanlines++;

                // Flushes when another row would overflow the buffer or the last row is done. The
                // y argument points back to the first row of the batch. For example, a full-width
                // 800x600 region with a 48000-byte buffer is sent as ten batches of 60 rows.
                if ( destOffset + w > bytes || scanlines == targetRow )
                {
                    ic.setPixels( x, scanlines - rows, w, rows,
                                  this.paletteModel2, data, 0, w );

                    destOffset = 0;
                    rows = 0;
                }
            }
        }
        else
        {
            ic.setPixels( x, y, w, h, this.colorModel, this.pixelData, dataOffset, stride );
        }
    }


    /**
     *  Override a renderer method to paint using the memory buffer.
     */

    public void paint( Graphics g, int x, int y, int w, int h )
    {
        this.deliverPixels( this.consumer, x, y, w, h );

        // The whole back buffer is drawn, but the clip limits it to the refreshed rectangle; the
        // clip is then reset to the full surface.
        g.setClip( x, y, w, h );
        g.drawImage( this.backBuffer, 0, 0, null );
        g.setClip( 0, 0, this.width, this.height );
    }


    /**
     *  Create an image of the current contents, mapped through the
     *  colour lookup when one is in use.
     */

    public Image createSnapshot()
    {
        if ( this.palette2 == null )
            return super.createSnapshot();

        ImageFilterSource source = new ImageFilterSource();
        ImageFilter filter = new ImageFilter( this, source );

        Rectangle r = new Rectangle( this.width, this.height );
        filter.setSourceBounds( r );
        filter.setTargetBounds( r );

        // The filter reads pixels from this producer, so the snapshot is built from the translated
        // indices.
        return this.host.createImage( filter );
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
        ic.setDimensions( this.width, this.height );
        ic.setHints( ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);

        // The model matches the array deliverPixels will send: raw bytes use the surface model,
        // translated bytes use the host's palette model.
        if ( this.palette2 == null )
        {
            ic.setColorModel( this.colorModel );
        }
        else
        {
            ic.setColorModel( this.paletteModel2 );
        }

        this.deliverPixels( ic, 0, 0, this.width, this.height );

        ic.imageComplete( ImageConsumer.SINGLEFRAMEDONE );
    }
}
