/*
 * Holds a left and top position and an array of int values.
 */
package app.crypto;

public class Segment {
    public int left;

    public int top;

    public int[] values;
}
