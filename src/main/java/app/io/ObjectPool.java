package app.io;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Integer-keyed object registry.
 * <p>
 * Hands out small non-negative int IDs mapped to arbitrary objects and
 * recycles freed IDs through a free-slot stack. Optionally auto-grows the
 * backing arrays when no free ID is left.
 * <p>
 * {@code freeIds[0..freeCount)} holds the free IDs, {@code freeIds[freeCount..]}
 * the active ones. {@code freeIndex[id]} is {@code freeIndex.length} minus the
 * id's slot in {@code freeIds} while the id is active, 0 while it is free.
 */
public class ObjectPool {
	private boolean autoGrow;
	private Object[] values;
	private int[]    freeIds;               // free ids below freeCount, active ids from freeCount on
	private int      freeCount;             // number of free ids
	private int[]    freeIndex;             // per id: length minus slot in freeIds; 0 = free

	public ObjectPool(int capacity) {
		this(capacity, true);
	}

	public ObjectPool(int capacity, boolean autoGrow) {
		this.autoGrow = autoGrow;
		// The capacity is raised to at least 8. Ids are stacked in descending order, so the first
		// add returns 0.
		if (capacity < 8) capacity = 8;
		values    = new Object[capacity];
		freeIds   = new int[capacity];
		for (int i = 0, cursor = capacity; i < capacity; i++) freeIds[i] = --cursor;
		freeCount = capacity;
		freeIndex = new int[capacity];
	}

	/** Doubles value/id capacity; returns first newly-available free-stack index. */
	protected int grow() {
		int capacity = values.length;
		Object[] newValues   = new Object[capacity << 1];
		int[]    newFreeIds  = new int[capacity << 1];
		System.arraycopy(values, 0, newValues, 0, capacity);
		// The old stack moves to the upper half, keeping active ids at slots offset by capacity.
		// The stored freeIndex value, the array length minus the slot, keeps each active id's real
		// slot valid after the length doubles.
		System.arraycopy(freeIds, 0, newFreeIds, capacity, capacity);

		int[] newFreeIndex = new int[capacity << 1];
		System.arraycopy(freeIndex, 0, newFreeIndex, 0, capacity);
		// The new ids capacity to 2*capacity-1 fill the lower half, with the smallest at the top.
		for (int i = 0, cursor = newFreeIds.length; i < capacity; i++) {
			cursor--;
			newFreeIds[i] = cursor;
		}

		values    = newValues;
		freeIds   = newFreeIds;
		// This is capacity minus 1 because add has already consumed the top slot, which grow
		// returns.
		freeCount = capacity - 1;
		freeIndex = newFreeIndex;
		return freeCount;
	}

	/** Stores an object and returns its id, growing storage if allowed; returns -1 when full and growth is off. */
	public int add(Object value) {
		// Underflow is detected after the decrement; when growth is off, the count is restored to
		// 0.
		int candidateIndex = --freeCount;
		if (candidateIndex < 0) {
			if (!autoGrow) {
				freeCount = 0;
				return -1;
			}
			candidateIndex = grow();
		}

		int id = freeIds[candidateIndex];
		freeIndex[id] = freeIndex.length - candidateIndex;
		values[id] = value;
		return id;
	}

	/** Returns the value mapped to {@code id}. Throws {@code ArrayIndexOutOfBoundsException} if unmapped. */
	public Object get(int id) {
		if (freeIndex[id] == 0) throw new ArrayIndexOutOfBoundsException("invalid id " + id);
		return values[id];
	}

	/** Returns the value mapped to {@code id}, or {@code defaultValue} if out-of-range, negative, or unmapped. */
	public Object getOrDefault(int id, Object defaultValue) {
		return (id >= 0 && id < values.length && freeIndex[id] != 0) ? values[id] : defaultValue;
	}

	/** Removes the entry at {@code id}, recycles its slot, returns the stored object. */
	public Object remove(int id) {
		Object value = values[id];
		int freeIdx = freeIndex[id];
		if (freeIdx == 0) throw new ArrayIndexOutOfBoundsException("invalid id " + id);

		// The slot just above the free region holds an active id, which is swapped into the
		// removed id's slot so the active region stays contiguous.
		int top = freeIds[freeCount];
		int bottom = freeIndex.length;
		// Reaching this slot means the active and free bookkeeping disagree.
		if (bottom - freeIndex[top] != freeCount) throw new Error("invalid map state");

		freeIds[bottom - freeIdx] = top;
		freeIndex[id] = 0;
		freeIndex[top] = freeIdx;
		freeIds[freeCount++] = id;
		values[id] = null;
		return value;
	}

	/** Removes all entries and returns them in active-slot order. */
	public Object[] drain() {
		int n = size();
		Object[] out = new Object[n];
		// Always removes slot 0; each removal refills it by the swap, so n calls empty the pool.
		for (int i = 0; i < n; i++) out[i] = remove(idAt(0));
		return out;
	}

	/**
	 * Snapshot of current values in active-slot order.
	 */
	public Enumeration elements() {
		int n = size();
		Vector snap = new Vector(n);
		for (int i = 0; i < n; i++) snap.addElement(get(idAt(i)));
		return snap.elements();
	}

	/** Number of active entries. */
	public int size() { return freeIndex.length - freeCount; }

	/** ID at active slot {@code i}. */
	public int idAt(int i) { return freeIds[freeCount + i]; }
}
