/*
 * Serializable metric record naming a class, an id and a sequence number.
 */
package com.norvanix.oam.protocol.resource;

import java.util.concurrent.atomic.AtomicLong;

public class MetricResource extends AbstractResource {
	
	private static final long serialVersionUID = 4702043948685452742L;

	public String clazz;
	public String id;
	public long seq;
	private static AtomicLong SEQ = new AtomicLong(1);
    
	/**
	 * SEQ starts at 1 and is incremented before returning, so the first call gives 2; AtomicLong
	 * keeps values distinct across threads.
	 */
	public static long getNextSeq() {
		return SEQ.incrementAndGet();
	}
}
