/*
 * Stand-in for db4o's Db4oEmbedded (db4o is not served by any reachable registry): opens a file
 * of stored objects, which XStream reads and writes by their fields.
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Db4oEmbedded {

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration() {
		};
	}

	@SuppressWarnings("unchecked")
	public static ObjectContainer openFile(EmbeddedConfiguration configuration, String path) {
		XStream xStream = new XStream();
		xStream.addPermission(AnyTypePermission.ANY);
		// The stored classes are the app's, so they are looked up where this class was loaded.
		xStream.setClassLoader(Db4oEmbedded.class.getClassLoader());
		File file = new File(path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		// Reads every stored object into memory when the file opens, unlike db4o, which reads its
		// file as objects are needed.
		List<Object> objects = file.exists() ? (List<Object>) xStream.fromXML(file) : new ArrayList<Object>();
		return new ObjectContainer(file, xStream, objects);
	}
}
