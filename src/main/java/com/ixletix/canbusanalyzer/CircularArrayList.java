/*
 * Entries sit in m_Items from slot m_Head onward, wrapping past the end, so logical index i lives
 * at (m_Head + i) % capacity. Add, remove and clear each bump modCount, which lets AbstractList's
 * iterators fail fast.
 */
package com.ixletix.canbusanalyzer;

import java.util.AbstractList;

/**
 * Fixed-capacity list on an array that is used circularly, so removing the first entry (the ring
 * buffer of the trace) moves nothing. Adding to a full list drops the oldest entry.
 */
public class CircularArrayList<E> extends AbstractList<E> {

	private final Object[] m_Items;
	private int m_Head = 0;
	private int m_Size = 0;

	/**
	 * Capacity must be at least 1: with 0, add calls remove(0) on an empty list, and get throws
	 * IndexOutOfBoundsException.
	 */
	public CircularArrayList(int Capacity) {
		m_Items = new Object[Capacity];
	}

	@Override
	public int size() {
		return m_Size;
	}

	@Override
	@SuppressWarnings("unchecked")
	public E get(int Index) {
		if (Index < 0 || Index >= m_Size)
			throw new IndexOutOfBoundsException("Index: " + Index + ", Size: " + m_Size);
		return (E) m_Items[(m_Head + Index) % m_Items.length];
	}

	@Override
	public boolean add(E Item) {
		// For example, with capacity 3, head 0 and size 3, remove(0) makes head 1 and size 2, so
		// the write below lands in slot (1 + 2) % 3 = 0, the slot just freed.
		if (m_Size == m_Items.length)
			remove(0);
		m_Items[(m_Head + m_Size) % m_Items.length] = Item;
		m_Size++;
		modCount++;
		return true;
	}

	@Override
	public E remove(int Index) {
		E Removed = get(Index);
		if (Index == 0) {
			// The ring buffer's case: the head moves on and no entry is copied.
			m_Items[m_Head] = null;
			m_Head = (m_Head + 1) % m_Items.length;
		} else {
			// Close the gap by shifting the entries after Index one place towards the head.
			for (int i = Index; i < m_Size - 1; i++)
				m_Items[(m_Head + i) % m_Items.length] = m_Items[(m_Head + i + 1) % m_Items.length];
			m_Items[(m_Head + m_Size - 1) % m_Items.length] = null;
		}
		m_Size--;
		modCount++;
		return Removed;
	}

	@Override
	public void clear() {
		java.util.Arrays.fill(m_Items, null);
		m_Head = 0;
		m_Size = 0;
		modCount++;
	}
}
