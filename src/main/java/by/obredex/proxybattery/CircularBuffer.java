/*
 * Fixed-size ring of objects in which each store overwrites the oldest slot once the ring is full,
 * with text views that list entries oldest-first or newest-first; every method except size locks
 * on the buffer.
 */
package by.obredex.proxybattery;

import java.io.Serializable;

public class CircularBuffer implements Serializable {

	public static final long serialVersionUID = 2L;
	public Object[] data = null;
	public int head, tail;

	public CircularBuffer(int size) {
		// At most data.length - 1 entries are ever visible, so a floor of two leaves room for one.
		if (size < 2)
			size = 2;
		data = new Object[size];
		clear();
	}

	private int nextPos(int pos) {
		return ++pos == data.length ? 0 : pos;
	}

	private int prevPos(int pos) {
		return --pos < 0 ? data.length - 1 : pos;
	}

	public synchronized void clear() {
		if (data != null) {
			for (int i = 0; i < data.length; i++)
				data[i] = null;
			head = tail = 0;
		}
	}

	/**
	 * Returns the array capacity, not the number of entries stored.
	 */
	public int size() {
		return data == null ? 0 : data.length;
	}

	public synchronized void store(Object o) {
		// Tail moves before the write, so with size 3, storing A, B and C fills slots 1, 2 and 0;
		// the third store meets head at 0 and pushes head to 1, which drops A from view.
		data[tail = nextPos(tail)] = o;
		if (tail == head)
			head = nextPos(head);
	}

	/**
	 * Oldest first. Walks on from the slot after head, the empty one, up to and including tail.
	 */
	@Override
	public synchronized String toString() {
		if (head == tail)
			return "";
		StringBuffer sb = new StringBuffer("");
		int i;
		for (i = nextPos(head); i != nextPos(tail); i = nextPos(i)) {
			sb.append(data[i]);
			sb.append("\n");
		}
		return sb.toString();
	}

	public synchronized String toString_reverse() {
		if (head == tail)
			return "";
		StringBuffer sb = new StringBuffer("");
		int i;
		for (i = tail; i != head; i = prevPos(i)) {
			sb.append(data[i]);
			sb.append("\n");
		}
		return sb.toString();
	}
}
