/*
 * Test applied to a tree node together with its index.
 */
package hob.ui;

public interface NodePredicate
{
	boolean test(TreeComponent node, int index);
}
