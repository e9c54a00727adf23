/*
 * Holds top, bottom, left and right Segment references plus region width and height.
 */
package app.crypto;

public class SegmentSet {
    public Segment topSegment;

    public Segment bottomSegment;

    public Segment leftSegment;

    public Segment rightSegment;

    public int regionWidth;

    public int regionHeight;
}
