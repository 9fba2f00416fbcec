/*
 * Serializable stream record with name, id, parent, provider, media type and StreamStatus; both
 * packages pass AbstractResource's allowlist.
 */
package com.norvanix.oam.protocol.resource;

import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

public class StreamResource extends AbstractResource {

	private static final long serialVersionUID = 9148519647829448840L;

	public String name;
	public String id;
	public String parent;
	public String provider;
	public String mediaType;
	public StreamStatus status;
}
