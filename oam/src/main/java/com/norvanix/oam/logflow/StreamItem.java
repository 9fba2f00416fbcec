/*
 * Holds a stream's live state: name, media id, status, optional publisher, metric values and their
 * timestamps in arrays indexed by MetricType, and per-source timestamps. createDto turns the
 * identity, the age in milliseconds since timestamp, the status name and the publisher's media id
 * into a map.
 */
package com.norvanix.oam.logflow;

import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class StreamItem {
	public String name;
	public String mediaId;
	public StreamStatus status;
	public StreamItem publisher;

	public boolean closed = false;

	/**
	 * Sized getMax() + 1 so the largest metric index is a valid slot.
	 */
	public long[] metricTimestamps = new long[MetricType.getMax() + 1];

	public long timestamp;
	public Map<String, AtomicLong> sourceTimestamp = new HashMap<>();

	public long[] metrics = new long[MetricType.getMax() + 1];

	public Map<String, Object> createDto() {
		Map<String, Object> dto = new HashMap<>();
		dto.put("name", name);
		dto.put("mediaId", mediaId);
		dto.put("age", System.currentTimeMillis() - timestamp);
		dto.put("status", status.name());
		dto.put("publisher", this.publisher != null ? this.publisher.mediaId : null);
		return dto;
	}
}
