/*
 * Defines the single comparison SortableTable uses to order two rows by a column.
 */
package app.tools;

public interface RowComparator {
    public int compareRows (ListItem[] one, ListItem[] two, int column, boolean ascending);
}
