/*
 * Base class that turns a resource object into Java serialization bytes and back. On reading, only
 * classes whose names pass isPermittedClass are resolved and every proxy class is refused.
 * Subclasses just add public fields.
 */
package com.norvanix.oam.protocol.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AbstractResource implements Serializable {

	/**
	 * Prefixes accepted besides java.lang; each ends with a dot, so only classes in these packages
	 * or their subpackages match.
	 */
	private static final String[] PERMITTED_PACKAGES = {
			"com.norvanix.oam.protocol.",
			"com.norvanix.server.commons.rmi.data.",
			"java.util.",
			"java.math."
	};

	private static boolean isPermittedClass(String className) {
		String name = className;
		int dims = 0;
		// Counts leading '[' characters, which mark array dimensions, e.g. "[[Ljava.util.List;"
		// gives 2.
		while (dims < name.length() && name.charAt(dims) == '[') {
			dims++;
		}
		if (dims > 0) {
			// Object arrays are judged by their element class name; arrays of primitives, such as
			// "[I", are accepted here.
			if (dims < name.length() && name.charAt(dims) == 'L' && name.endsWith(";")) {
				name = name.substring(dims + 1, name.length() - 1);
			} else {
				return true;
			}
		}
		// Accepts classes directly in java.lang but not in subpackages such as java.lang.reflect.
		if (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0) {
			return true;
		}
		for (String prefix : PERMITTED_PACKAGES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public static <T> T deserialize(byte[] b) {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(b);
			 ObjectInput in = new ObjectInputStream(bis) {
				 @Override
				 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					 if (!isPermittedClass(desc.getName())) {
						 throw new InvalidClassException(desc.getName(), "Unexpected class in resource stream");
					 }
					 return super.resolveClass(desc);
				 }

				 @Override
				 protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					 throw new InvalidClassException("Proxy classes are not expected in resource stream");
				 }
			 }) {

			@SuppressWarnings("unchecked")
			T object = (T) in.readObject();
			return object;
		} catch (IOException | ClassNotFoundException e) {
			// Failures, including a refused class, are only logged and the caller gets null.
			System.err.println("Can not deserialize StreamResource: " + e.getMessage());
		}
		return null;
	}

	public byte[] serialize() throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			try (ObjectOutput out = new ObjectOutputStream(bos)) {
				out.writeObject(this);
				return bos.toByteArray();
			}
		}
	}

}
