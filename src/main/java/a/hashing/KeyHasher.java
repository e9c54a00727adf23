/*
 * Contract that turns any object into an int hash value.
 */
package a.hashing;

public interface KeyHasher
{
    int hash( Object obj );
}
