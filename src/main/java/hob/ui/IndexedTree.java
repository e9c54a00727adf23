package hob.ui;

/**
 * Tree whose rows are visited by index.
 */
public interface IndexedTree extends TreeComponent
{
	int getCount();
	void traverse(RowPredicate pred, Object data);
}
