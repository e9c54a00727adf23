/*
 * Tree node contract covering node filters, expansion and collapse, row visibility and selection,
 * lookup by node name, and a root test.
 */
package hob.ui;

public interface TreeComponent extends TreeContainer
{
	void addFilter(NodePredicate pred);
	void removeFilter(NodePredicate pred);
	void setExpanded(boolean expanded);
	void expandAll();
	boolean isRowVisible(int row);
	void collapseAll();
	boolean isRowSelected(int row);
	void selectRow(int row);
	boolean hasNode(String nodeName);
	boolean isRoot();
}
