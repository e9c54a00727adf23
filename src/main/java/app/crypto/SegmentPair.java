/*
 * Groups two Segment references, first and second, with no behavior.
 */
package app.crypto;

public final class SegmentPair {
    public Segment first;

    public Segment second;
}
