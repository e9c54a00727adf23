/*
 * Package-private list cell holding a value plus next and previous links.
 */
package a.collections;

class Node
{
    Object value;
    Node next;
    Node prev;

    Node( Object val, Node nxt, Node prv ) {
        value = val;
        next = nxt;
        prev = prv;
    }
}
