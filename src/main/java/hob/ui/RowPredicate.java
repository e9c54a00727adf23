/*
 * Test applied to a row index together with caller-supplied data.
 */
package hob.ui;

public interface RowPredicate
{
	boolean testRow(int row, Object data);
}
