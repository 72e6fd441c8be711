/*
 * Keeps the latest objects in a fixed-size ring, overwriting the oldest, and reads them back
 * counting from the newest; each access locks the array.
 */
package by.obredex.proxybattery;

import java.io.Serializable;

public class TailCircularBuffer implements Serializable {
	public static final long serialVersionUID = 0;

	public Object data[] = null;
	public int head;
	public int tail;

	private void init() {
		synchronized (data) {
			for (int i = 0; i < data.length; i++)
				data[i] = null;
			head = tail = 0;
		}
	}

	private int nextPos(int from) {
		int to = from + 1;
		if (to == data.length)
			to = 0;
		return to;
	}

	public TailCircularBuffer(int length) {
		// Capacity is never below 2.
		data = new Object[length < 2 ? 2 : length];
		init();
	}

	private int prevPos(int from) {
		int to = from - 1;
		if (to < 0)
			to = data.length - 1;
		return to;
	}

	/**
	 * Place 0 is the newest entry and larger values step back, wrapping modulo capacity: with
	 * capacity 3 and tail 0, place 1 reads slot 2. Slots never written read as null.
	 */
	public Object getFromTail(int place) {
		synchronized (data) {
			place = place % data.length;
			int match = tail - place;
			if (match < 0)
				match += data.length;
			return data[match];
		}
	}

	/**
	 * Returns capacity, not the number of stored objects.
	 */
	public int size() {
		return data.length;
	}

	public void storeToTail(Object object) {
		synchronized (data) {
			// Tail advances before the write, so after init the first object lands in slot 1.
			tail = nextPos(tail);
			data[tail] = object;
			if (tail == head) {
				head = nextPos(head);
			}
		}
	}
}
