/*
 * Contract for metric history storage: reading a page of one node and media pair's metric rows as
 * maps, saving one timestamped sample, and closing.
 */
package com.norvanix.oam.service;

import java.util.List;
import java.util.Map;

public interface MetricHistoryService {

    List<Map<String, Object>> getMetrics(Long nodeId, String mediaId, int limit, int offset) throws ObjectNotFoundException;

    void saveMetric(long nodeId, String mediaId, long sequence, long timestamp, Map<String, Object> metrics);

    void close();
}
