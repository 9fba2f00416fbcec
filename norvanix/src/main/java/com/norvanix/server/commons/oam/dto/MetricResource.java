package com.norvanix.server.commons.oam.dto;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Metric resource class
 * {@link MetricResource#id} is specific id of resource, such as uri of stream,
 * connection, etc. Use getNextSeq for fill {@link MetricResource#seq}
 * {@link MetricResource#clazz} is name of extending class
 */
public class MetricResource extends AbstractResource {

	private static final long serialVersionUID = 4702043948685452742L;

	/**
	 * Atomic increment keeps values unique across threads, but only within this JVM.
	 */
	public static long getNextSeq() {
		return SEQ.incrementAndGet();
	}

	public String clazz;
	public long seq;
	public String id;
	/**
	 * Starts at 1, so the first getNextSeq call returns 2.
	 */
	private static AtomicLong SEQ = new AtomicLong(1);
}
