package hob.rdp;

/**
 * An image with fixed edges that is stretched or tiled into target rectangles: its pixels
 * (an int[] of ARGB values or a raster of the surface's own type), its size, the sizes of the
 * left, top, right and bottom edges kept unscaled, drawing flags and an extra value that
 * selects a colour remapping.
 */
public class Glyph {

    private Object source;
    private int width;
    private int height;
    private int flags;
    private int leftSize;
    private int topSize;
    private int rightSize;
    private int bottomSize;
    private int extra;

    /**
     * The values are stored as given, with no check that the edges fit the width or height. The
     * source is kept by reference, so later changes to it show through.
     */
    public Glyph(Object source, int width, int height, int flags,
            int leftSize, int topSize, int rightSize, int bottomSize, int extra) {
        this.source = source;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.leftSize = leftSize;
        this.topSize = topSize;
        this.rightSize = rightSize;
        this.bottomSize = bottomSize;
        this.extra = extra;
    }

    public Object getSource() {
        return source;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFlags() {
        return flags;
    }

    public int getLeftSize() {
        return leftSize;
    }

    public int getTopSize() {
        return topSize;
    }

    public int getRightSize() {
        return rightSize;
    }

    public int getBottomSize() {
        return bottomSize;
    }

    public int getExtra() {
        return extra;
    }
}
