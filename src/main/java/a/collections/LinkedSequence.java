/*
 * Circular doubly linked list built around a sentinel header node, whose next is the first element
 * and whose prev is the last. An empty list has the header pointing at itself. Every structural
 * change goes through insertBefore or unlink, which keep size and modCount in step. Index access
 * walks in from whichever end is nearer. clone builds a fresh chain of nodes, and toArray copies
 * values in list order.
 */
package a.collections;

import java.lang.reflect.Array;
import java.util.NoSuchElementException;

public
class LinkedSequence extends AbstractSized implements Cloneable {
    /**
     * The sentinel's value is never returned as an element, and unlink refuses to remove the
     * sentinel itself.
     */
    private transient Node header = new Node(null, null, null);

    private transient int size = 0;
    /**
     * Incremented on each insert, unlink and clear, so it counts structural changes.
     */
    protected transient int modCount = 0;

    public LinkedSequence() {
        header.next = header.prev = header;
    }

    public Object
    getFirst() {
        if (size == 0)
            throw new NoSuchElementException();

        return header.next.value;
    }

    public Object
    removeFirst() {
        Object first = header.next.value;
        // On an empty list header.next is the header itself, so unlink throws
        // NoSuchElementException instead of returning null; removeLast relies on the same guard.
        unlink(header.next);
        return first;
    }

    public Object
    removeLast() {
        Object last = header.prev.value;
        unlink(header.prev);
        return last;
    }

    public void
    addFirst(Object o) {
        insertBefore(o, header.next);
    }

    public void
    addLast(Object o) {
        insertBefore(o, header);
    }

    public int
    size() {
        return size;
    }

    public boolean
    add(Object obj) {
        insertBefore(obj, header);
        return true;
    }

    public boolean
    remove(Object obj) {
        Node node;

        // Removes only the first match. null is matched by identity and anything else by
        // obj.equals, so the argument's equals decides.
        if (obj == null)
            for (node = header.next; node != header; node = node.next) {
                if (node.value == null) {
                    unlink(node);
                    return true;
                }
            }
        else
            for (node = header.next; node != header; node = node.next) {
                if (obj.equals(node.value)) {
                    unlink(node);
                    return true;
                }
            }
        return false;
    }

    public void
    clear() {
        modCount++;
        // Pointing the header at itself drops every node at once without walking the chain.
        header.next = header.prev = header;
        size = 0;
    }

    public Object
    get(int idx) {
        return node(idx).value;
    }

    public void
    insert(int idx, Object value) {
        // Inserts before the node at idx; idx equal to size appends.
        insertBefore(value, (idx==size ? header : node(idx)));
    }

    /**
     * Walks from the header in the shorter direction. For size 5, index 1 takes two next steps,
     * while index 3 takes two prev steps through index 4. Any index outside 0..size-1 throws.
     */
    private Node
    node(int index) {
        if (index >= 0 && index < size) {
            Node e = header;
            if (index < (size >> 1)) {
                for (int i = 0; i <= index; i++)
                    e = e.next;
            } else {
                for (int i = size; i > index; i--)
                    e = e.prev;
            }


            return e;
        } else {
            throw new IndexOutOfBoundsException("Index: "+index+
                                                ", Size: "+size);
        }
    }

    private Node
    insertBefore(Object e, Node successor)
    {
        // The new node gets its neighbours first, then both neighbours are pointed back at it. A
        // successor equal to the header appends.
        Node newbie = new Node(e, successor, successor.prev);
        newbie.prev.next = newbie;
        newbie.next.prev = newbie;
        size++;
        modCount++;

        return newbie;
    }

    private void
    unlink(Node n) {
        if (n == header)
            throw new NoSuchElementException();

        n.prev.next = n.next;
        n.next.prev = n.prev;
        size--;
        modCount++;
    }

    public Object
    clone() {
        Object vec = null;
        try {
            vec = super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }

        LinkedSequence newvec = (LinkedSequence) vec;

        // Give the copy its own empty list before refilling it.
        newvec.header = new Node(null, null, null);
        newvec.header.next = newvec.header.prev = newvec.header;
        newvec.size    = 0;
        newvec.modCount = 0;

        // Values are re-added by reference, so the copy shares element objects but owns its nodes,
        // and its modCount ends up equal to its size.
        for (Node e = header.next;  e != header;  e = e.next)
            newvec.add(e.value);

        return newvec;
    }

    public Object []
    toArray(Object a[])
      {
          // A too-small array is replaced by a new one of the same component type and exact size;
          // otherwise the given array is filled in place, and a mismatched element type raises
          // ArrayStoreException.
          if (a.length < size)
              a = (Object[])Array.
                  newInstance(a.getClass().getComponentType(), size);

          int i = 0;
          for (Node n = header.next;  n != header;  n = n.next)
              a[i++] = n.value;

          // When the array has room to spare, the slot after the last element is nulled to mark
          // the end.
          if (a.length > size)
              a[size] = null;

          return a;
      }
}
