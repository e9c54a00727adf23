package hob.rdp;

/**
 * One target rectangle of a glyph drawing call: left, top, width and height.
 */
public class GlyphRect {

    /** Left edge */
    public int x;

    /** Upper edge */
    public int y;

    /** Width in pixels */
    public int w;

    /** Height in pixels */
    public int h;

    public GlyphRect() {
    }

    /**
     * w and h are sizes, not edges; the right edge is x + w. Fields stay public and mutable.
     */
    public GlyphRect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }
}
