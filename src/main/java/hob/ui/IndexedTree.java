/*
 * Tree with a count and a row traversal driven by a RowPredicate.
 */
package hob.ui;

public interface IndexedTree extends TreeComponent
{
	int getCount();
	int traverse(RowPredicate pred, Object data);
}
