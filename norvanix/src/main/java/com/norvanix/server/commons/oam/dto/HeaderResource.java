package com.norvanix.server.commons.oam.dto;

/**
 * This class is used to declare node's signature. Fill it and add to Map of
 * {@link com.norvanix.oam.logflow.MetricType#HEADER_RESOURCE}
 * 
 */
public class HeaderResource extends AbstractResource {

	/**
	 * Writer and reader must agree on this value. A mismatch makes deserialize return null.
	 */
	private static final long serialVersionUID = -6728808131584179314L;

	/**
	 * Unique node id
	 */
	public String nodeId;
	/**
	 * Hostname
	 */
	public String hostname;
	/**
	 * Node ip, if there is no, just put null
	 */
	public String ip;
	/**
	 * Signature to validate that metric was created by predefined source
	 */
	public byte[] signature;

}
