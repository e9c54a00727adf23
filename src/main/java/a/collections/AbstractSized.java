/*
 * Base type that derives isEmpty from the size a subclass reports, true exactly at zero.
 */
package a.collections;

public abstract class AbstractSized
{
    public abstract int size();

    public boolean
    isEmpty()
    {
        return size() == 0;
    }
}
