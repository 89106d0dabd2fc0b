/*
 * Stand-in for db4o's ObjectSet (db4o is not served by any reachable registry): the result of a
 * query, read once with hasNext and next.
 */
package com.db4o;

import java.util.Iterator;
import java.util.List;

public class ObjectSet<T> {

	private final Iterator<T> iterator;

	ObjectSet(List<T> matches) {
		iterator = matches.iterator();
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	/**
	 * Only hasNext and next exist here; db4o's ObjectSet is also a List.
	 */
	public T next() {
		return iterator.next();
	}
}
