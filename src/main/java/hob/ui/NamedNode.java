/*
 * Tree node whose name can be set.
 */
package hob.ui;

public interface NamedNode extends TreeComponent
{
	void setNodeName(String nodeName);
}
