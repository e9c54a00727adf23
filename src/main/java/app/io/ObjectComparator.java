/*
 * Orders strings with String.compareTo, casting b to String; any other a must be a KeyHasher,
 * whose hash(b) is the result.
 */
package app.io;

import a.collections.BiComparator;
import a.hashing.KeyHasher;

class ObjectComparator implements BiComparator
{
    public int compare( Object a, Object b )
    {
        if( a instanceof String )
        {
            return ( (String) a ).compareTo( (String) b );
        }
        else
        {
            return ( (KeyHasher) a ).hash( b );
        }
    }
}
