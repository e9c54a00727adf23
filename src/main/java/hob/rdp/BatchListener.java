package hob.rdp;

import java.io.IOException;

/**
 * Listener for batched cache updates.
 */
public interface BatchListener {

    /**
     * Called when a list of rectangles is available for execution.
     *
     * @param rects the rectangle array
     * @param count the number of rectangles
     * @throws IOException if an I/O error occurs
     */
    public abstract void onRects(Rect[] rects, int count) throws IOException;

    /**
     * Called when a list of offsets is available for execution.
     *
     * @param offsets the offset array
     * @param count the number of offsets
     * @throws IOException if an I/O error occurs
     */
    public abstract void onOffsets(Offset[] offsets, int count) throws IOException;
}
