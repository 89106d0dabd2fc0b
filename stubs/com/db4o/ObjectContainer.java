/*
 * Stand-in for db4o's ObjectContainer (db4o is not served by any reachable registry): keeps the
 * stored objects in memory and writes them to the container's file when it closes.
 */
package com.db4o;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class ObjectContainer {

	private final File file;
	private final XStream xStream;
	private final List<Object> objects;

	ObjectContainer(File file, XStream xStream, List<Object> objects) {
		this.file = file;
		this.xStream = xStream;
		this.objects = objects;
	}

	public <T> ObjectSet<T> query(Class<T> clazz) {
		List<T> matches = new ArrayList<T>();
		for (Object object : objects)
			if (clazz.isInstance(object))
				matches.add(clazz.cast(object));
		return new ObjectSet<T>(matches);
	}

	// Objects are told apart by identity, as db4o does: storing one twice keeps one copy.
	public void store(Object object) {
		if (indexOf(object) < 0)
			objects.add(object);
	}

	public void delete(Object object) {
		int index = indexOf(object);
		if (index >= 0)
			objects.remove(index);
	}

	/**
	 * Changes reach the file only here; db4o also writes them on commit, which this stub does not
	 * have.
	 */
	public void close() {
		try (OutputStream out = new FileOutputStream(file)) {
			xStream.toXML(objects, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private int indexOf(Object object) {
		for (int i = 0; i < objects.size(); i++)
			if (objects.get(i) == object)
				return i;
		return -1;
	}
}
