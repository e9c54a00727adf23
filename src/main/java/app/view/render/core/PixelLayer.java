/*
 * Draws a movable block of pixels from a PixelSource onto a component over a stored background,
 * and repaints what the block leaves behind. attach must run first: it fixes the display format
 * and color model from the component and builds the converters drawRegion uses. The background
 * arrives through the setters as an int or byte array, row-major with the layer width as stride.
 * Each drawRegion clips the block to the layer, composites it over a copy of the background,
 * converts the result to the display buffer type, repaints the uncovered part of the previous area
 * via the LayerPainter, draws the new image and records its rectangle; eraseRegion repaints that
 * rectangle and empties it.
 */
package app.view.render.core;

import app.io.PixelConverter;
import app.io.PixelFormat;
import app.view.render.FillRegion;
import app.view.render.Region;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

public class PixelLayer {
    private Component target;
    private ColorModel colorModel;
    private int bufferType;
    private PixelFormat format;
    /**
     * Applied to the background before masked (XOR) compositing.
     */
    private PixelConverter alphaOp;
    /**
     * Applied to the background before alpha blending, which works on RGB24Opaque values.
     */
    private PixelConverter opaqueOp;
    /**
     * The display format paired with itself; final conversion after masked compositing, whose
     * pixels are already in the display format.
     */
    private PixelConverter overlayOp;
    /**
     * Final conversion after blending, whose result is in RGB24Opaque.
     */
    private PixelConverter plainOp;
    private PixelFormat sourceFormat;
    private LayerPainter painter;
    /**
     * Background snapshot; drawRegion reads intPixels first, then shortPixels, then bytePixels, so
     * the first non-null array wins.
     */
    private int[] intPixels;
    private short[] shortPixels;
    private byte[] bytePixels;
    private int width;
    private int height;
    /**
     * Rectangle drawn by the last drawRegion, repainted on the next draw or erase; null before the
     * first draw.
     */
    private Region dirtyRegion;
    /**
     * Working buffer of bufferWidth by bufferHeight composited pixels, kept between calls while
     * the clipped size stays the same.
     */
    private int[] pixels;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Output buffer offered to convertPixels for reuse; dropped whenever the working buffer is
     * reallocated.
     */
    private Object cachedBuffer;

    public void attach(Component target, PixelFormat sourceFormat, LayerPainter painter) {
        this.target = target;
        ColorModel cm = target.getColorModel();
        PixelFormat format;
        try {
            // If formatOf throws for the component's model, the layer falls back to 24-bit RGB
            // with a matching direct model of buffer type 3, for which bufferTypeOf below also
            // gives 3.
            format = PixelFormats.formatOf(cm);
        } catch (Exception e) {
            // unsupported display color model: fall back to 24-bit RGB
            format = new PixelFormat(24, 0xFF0000, 0x00FF00, 0x0000FF, 0);
            cm = PixelFormats.colorModelFor(format, 3);
        }
        this.colorModel = cm;
        // The buffer type comes from the model actually used, not from formatFor.
        bufferType = PixelFormats.bufferTypeOf(cm);
        this.format = format;
        this.sourceFormat = sourceFormat;
        // All four converters are fixed here from sourceFormat, so a different source format needs
        // another attach.
        alphaOp = format.findConverter(sourceFormat);
        opaqueOp = PixelFormats.RGB24Opaque.findConverter(sourceFormat);
        overlayOp = format.findConverter(format);
        plainOp = format.findConverter(PixelFormats.RGB24Opaque);
        this.painter = painter;
    }

    /**
     * Only the array reference is kept, so later writes by the caller show in the next draw; width
     * and height also bound the clipping. A byte background does not clear an earlier int one,
     * which still takes precedence.
     */
    public void setBytePixels(byte[] pixels, int width, int height) {
        this.bytePixels = pixels;
        this.width = width;
        this.height = height;
    }

    public void setIntPixels(int[] pixels, int width, int height) {
        this.intPixels = pixels;
        this.width = width;
        this.height = height;
    }

    /**
     * x and y locate the source's origin point; subtracting originX and originY gives the block's
     * top-left corner on the layer.
     */
    public void drawRegion(PixelSource source, int x, int y) {
        int sw  = source.width;
        int sh  = source.height;
        int dx0 = x - source.originX;
        int dy0 = y - source.originY;

        int srcOx = 0;
        int srcOy = 0;
        int copyW = sw;
        int copyH = sh;
        int lw = width;
        int lh = height;

        // clip the source rectangle to the layer bounds
        if(dx0 < 0) { srcOx -= dx0; copyW += dx0; dx0 = 0; }
        // Example: with originX 8 and x 5, dx0 starts at -3, so three source columns are skipped
        // and copyW shrinks by 3; with layer width 100, dx0 90 and copyW 20, copyW becomes 10. A
        // block wholly outside leaves copyW or copyH at zero or below and skips compositing.
        if(dx0 + copyW > lw) copyW = lw - dx0;
        if(dy0 < 0) { srcOy -= dy0; copyH += dy0; dy0 = 0; }
        if(dy0 + copyH > lh) copyH = lh - dy0;

        Image image = null;
        boolean ownsImage = false;
        if(copyW > 0 && copyH > 0) {
            int n       = copyW * copyH;
            byte[] mask       = source.mask;
            int[] pixels      = this.pixels;

            // Reallocating also drops cachedBuffer, whose size belonged to the old rectangle.
            if(bufferWidth != copyW || bufferHeight != copyH || pixels == null) {
                this.pixels = pixels = new int[n];
                bufferWidth  = copyW;
                bufferHeight = copyH;
                cachedBuffer = null;
            }

            // dstIdx walks the background and srcIdx the source; each row end skips the columns
            // outside the copy (lw - copyW and sw - copyW).
            int dstIdx = dy0 * lw + dx0;
            int dstStride    = lw - copyW;
            int srcIdx = srcOy * sw + srcOx;
            // Alpha mask of the display format, set on every pixel of the masked path.
            int alpha  = format.getAlphaMask();

            // copy the layer background under the drawn area
            if(intPixels != null) {
                int[] srcPixels = intPixels;
                int out = 0;
                for(int row = 0; row < copyH; row++) {
                    for(int col = 0; col < copyW; col++) {
                        pixels[out++] = srcPixels[dstIdx++];
                    }
                    dstIdx += dstStride;
                }
            } else if(shortPixels != null) {
                short[] srcPixels = shortPixels;
                int out = 0;
                for(int row = 0; row < copyH; row++) {
                    for(int col = 0; col < copyW; col++) {
                        pixels[out++] = srcPixels[dstIdx++];
                    }
                    dstIdx += dstStride;
                }
            } else {
                byte[] srcPixels = bytePixels;
                int out = 0;
                // A depth-8 source stores one value per byte, masked with 0xFF so values above 127
                // are not sign-extended.
                if(sourceFormat.getDepth() == 8) {
                    for(int row = 0; row < copyH; row++) {
                        for(int col = 0; col < copyW; col++) {
                            pixels[out++] = srcPixels[dstIdx++] & 0xFF;
                        }
                        dstIdx += dstStride;
                    }
                } else {
                    // three bytes per pixel
                    int srcNs = dstIdx * 3;
                    int stride3 = dstStride * 3;
                    for(int row = 0; row < copyH; row++) {
                        for(int col = 0; col < copyW; col++) {
                            // The first byte lands in the lowest bits: bytes 0x10, 0x20, 0x30 give
                            // 0x302010.
                            pixels[out++] = srcPixels[srcNs++] & 0xFF | (srcPixels[srcNs++] & 0xFF) << 8 | (srcPixels[srcNs++] & 0xFF) << 16;
                        }
                        srcNs += stride3;
                    }
                }
            }

            PixelConverter lastOp;
            if(mask != null) {
                // The background is converted only when the converter reports itself exact;
                // otherwise it is composited as stored.
                if(alphaOp.isExact()) {
                    alphaOp.convert(pixels, 0, n);
                }
                // The source is fetched in the display format; PixelSource keeps that copy until a
                // different format object is asked for.
                int[] srcP = source.pixelsFor(format);
                int out = 0;
                for(int row = 0; row < copyH; row++) {
                    for(int col = 0; col < copyW; col++) {
                        // masked pixels are XOR-combined with the background
                        if(mask[srcIdx] != 0) {
                            // ^ binds tighter than |, so this is (background XOR source) with the
                            // alpha bits then set; the mask uses the source's indexing, one byte
                            // per source pixel.
                            pixels[out] = pixels[out] ^ srcP[srcIdx] | alpha;
                        } else {
                            pixels[out] = srcP[srcIdx] | alpha;
                        }
                        out++;
                        srcIdx++;
                    }
                    srcIdx += sw - copyW;
                }
                lastOp = overlayOp;
            } else {
                if(opaqueOp.isExact()) {
                    opaqueOp.convert(pixels, 0, n);
                }
                int[] srcP = source.pixelsFor(PixelFormats.RGB24Opaque);
                int out = 0;
                for(int row = 0; row < copyH; row++) {
                    for(int col = 0; col < copyW; col++) {
                        int src = srcP[srcIdx++];
                        int a = (src & 0xFF000000) >>> 24;
                        // Alpha 255 copies the source, alpha 0 leaves the background, anything
                        // else blends.
                        if(a == 0xFF) {
                            pixels[out] = src;
                        } else if(a != 0) {
                            // blend the premultiplied source over the background
                            int r = (src & 0x00FF0000) >>> 16;
                            int g = (src & 0x0000FF00) >>> 8;
                            int b = (src & 0x000000FF) >>> 0;
                            int d = pixels[out];
                            int dr = (d & 0x00FF0000) >>> 16;
                            int dg = (d & 0x0000FF00) >>> 8;
                            int idb = (d & 0x000000FF) >>> 0;
                            int ia = 255 - a;
                            // Each background channel is scaled by 255 - a and the source channel
                            // added unscaled: with a = 128, background red 200 and source red 64,
                            // 200 * 127 / 255 = 99, giving 163. The blended pixel carries no alpha
                            // bits.
                            pixels[out] = (dr * ia / 255 + r) << 16 | (dg * ia / 255 + g) << 8 | (idb * ia / 255 + b) << 0;
                        }
                        out++;
                    }
                    srcIdx += sw - copyW;
                }
                lastOp = plainOp;
            }

            // For buffer type 3 the working array itself goes to the image source; other types are
            // packed into cachedBuffer or a new array.
            Object squeezed = PixelFormats.convertPixels(pixels, lastOp, bufferType, cachedBuffer, copyW * copyH);
            if(image == null) {
                MemoryImageSource imageSource = null;
                // Only byte[] and int[] results get an image source; any other result leaves image
                // null, so only the restore step below runs.
                if(squeezed instanceof byte[]) {
                    imageSource = new MemoryImageSource(copyW, copyH, colorModel, (byte[]) squeezed, 0, copyW);
                } else if(squeezed instanceof int[]) {
                    imageSource = new MemoryImageSource(copyW, copyH, colorModel, (int[]) squeezed, 0, copyW);
                }
                if(imageSource != null) {
                    image = Toolkit.getDefaultToolkit().createImage(imageSource);
                    ownsImage = true;
                }
            }
        }

        Graphics g = target.getGraphics();
        // Inclusive corners: a 10 by 4 copy at (2, 3) spans (2, 3) to (11, 6).
        Region painted = new FillRegion(dx0, dy0, dx0+copyW-1, dy0+copyH-1, 1);
        if(dirtyRegion != null && !dirtyRegion.isEmpty()) {
            // restore whatever of the previous area is not covered by the new one
            Region remainder = dirtyRegion.subtract(painted, true);
            // A non-null remainder is walked from remainder.next, each piece repainted separately;
            // a null result repaints the whole previous area.
            if(remainder != null) {
                Region r = remainder.next;
                while(r != null) {
                    painter.paintLayer(g, r);
                    r = r.next;
                }
            } else {
                painter.paintLayer(g, dirtyRegion);
            }
        }
        if(image != null) {
            // The clip keeps drawImage inside the new rectangle; a new image is built on every
            // call and flushed right after drawing.
            g.setClip(dx0, dy0, copyW, copyH);
            g.drawImage(image, dx0, dy0, dx0+copyW, dy0+copyH, 0, 0, copyW, copyH, null);
            if(ownsImage) image.flush();
        }
        g.dispose();
        // The new rectangle is recorded even when nothing was drawn, so the next draw or erase
        // repaints it.
        dirtyRegion = painted;
    }

    public void eraseRegion(PixelSource source) {
        if(dirtyRegion != null && !dirtyRegion.isEmpty()) {
            Graphics g = target.getGraphics();
            // Repaints the whole last-drawn area and empties the region in place, so a following
            // drawRegion restores nothing.
            painter.paintLayer(g, dirtyRegion);
            g.dispose();
            dirtyRegion.makeEmpty();
        }
    }

    public void onResize(int x, int y, int width, int height) {}

    /**
     * Returns the live region, so eraseRegion's makeEmpty shows through it.
     */
    public final Region getDirtyRegion() { return dirtyRegion; }
}
