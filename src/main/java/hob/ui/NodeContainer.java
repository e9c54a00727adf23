/*
 * Value widget to which tree nodes can be added and from which they can be removed.
 */
package hob.ui;

public interface NodeContainer extends ValueComponent
{
	void addNode(TreeComponent node);
	void removeNode(TreeComponent node);
}
