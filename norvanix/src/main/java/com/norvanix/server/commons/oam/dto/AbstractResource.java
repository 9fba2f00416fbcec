/*
 * Converts resource objects to and from byte arrays using Java object streams.
 */
package com.norvanix.server.commons.oam.dto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class contains implementation of {@link Serializable} for Resource classes
 * 
 */
public class AbstractResource implements Serializable {
	/**
	 * The caller's expected type drives the unchecked cast, so a mismatch fails at the caller's
	 * assignment. Stream or class-lookup errors print a message and return null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] data) {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
				ObjectInput in = new ObjectInputStream(bis)) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			System.err.println("Can not deserialize StreamResource: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the whole object graph, so each referenced field object must be serializable or an
	 * IOException propagates.
	 */
	public byte[] serialize() throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutput out = new ObjectOutputStream(bos);) {
			out.writeObject(this);
			return bos.toByteArray();
		}
	}
}
