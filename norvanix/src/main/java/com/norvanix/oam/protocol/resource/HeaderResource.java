/*
 * Serializable node record with id, host name, IP, signature bytes, license key, REST user name
 * and password, and a NodeConfigDto, whose package passes the deserialize allowlist.
 */
package com.norvanix.oam.protocol.resource;

import com.norvanix.oam.protocol.dto.NodeConfigDto;

public class HeaderResource extends AbstractResource {

	private static final long serialVersionUID = -6728808131584179314L;

	public String nodeId;
	public String hostname;
	public String ip;
	public byte[] signature;
	public String licenseKey;
	public String restUsername;
	public String restPassword;
	public NodeConfigDto nodeConfig;
}
