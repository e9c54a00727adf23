/*
 * Holds a width, a height and an array of Segment rows.
 */
package app.crypto;

public class EntryTable {
    public int width;

    public int height;

    public Segment[] rows;
}
