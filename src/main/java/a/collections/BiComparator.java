/*
 * Contract for comparing two arbitrary objects and returning an int result.
 */
package a.collections;

public interface BiComparator
{
    int compare( Object obj1, Object obj2 );
}
