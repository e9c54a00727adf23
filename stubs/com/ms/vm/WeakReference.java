package com.ms.vm;

/**
 * Stand-in for the Microsoft VM's weak reference, handing on to the JDK's.
 */
public class WeakReference extends java.lang.ref.WeakReference<Object>
{
    public WeakReference(Object referent)
    {
        super(referent);
    }

    public Object getReferent()
    {
        return get();
    }
}
