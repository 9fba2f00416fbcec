package com.norvanix.server.commons.oam.dto;

import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

/**
 * Stream resource
 * {@link StreamResource#name} is stream name
 * {@link StreamResource#id} is stream's uri in webrtc gateway
 * {@link StreamResource#parent} is parent uri, if stream is a derived
 * {@link StreamResource#provider} is provider of stream
 * {@link StreamResource#status} contains stream's statistics
 * 
 */
public class StreamResource extends AbstractResource {

	/**
	 * Must match on both sides, or deserialize returns null.
	 */
	private static final long serialVersionUID = 9148519647829448840L;

	public String name;
	public String id;
	public String parent;
	public String provider;
	/**
	 * Serialized along with the resource, so StreamStatus must be Serializable when set.
	 */
	public StreamStatus status;
}
