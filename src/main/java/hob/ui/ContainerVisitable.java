/*
 * Tree node that can accept a NodeContainer handed to it.
 */
package hob.ui;

public interface ContainerVisitable extends TreeComponent
{
	void acceptNodeContainer(NodeContainer nodeContainer);
}
