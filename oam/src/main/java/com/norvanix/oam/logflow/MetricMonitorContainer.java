/*
 * Buffers metric samples for one media id between pushes to subscribers, and counts how many
 * subscribers hold it. Callers add samples, ask readyToSent whether the batch is due, then send
 * getHistory and call clearHistory with the send time.
 */
package com.norvanix.oam.logflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Metric container for certain mediaId
 *
 */
public class MetricMonitorContainer {
    private List<Map<String, Object>> history = new ArrayList<>();
    /**
     * Never drops below zero, because decRefCounter ignores calls made at zero.
     */
    private int refCounter = 0;
    private long lastSentTimestamp = System.currentTimeMillis();

    public MetricMonitorContainer() {
    }

    public void incRefCounter() {
        refCounter++;
    }

    public void decRefCounter() {
        if (refCounter > 0) {
            refCounter--;
        }
    }

    public List<Map<String, Object>> getHistory() {
        return history;
    }

    public void clearHistory(long timestamp) {
        history.clear();
        lastSentTimestamp = timestamp;
    }

    public void addHistory(Map<String, Object> item) {
        history.add(item);
    }

    public boolean isHaveListener() {
        return refCounter > 0;
    }

    /**
     * Example with maxSize 10 and maxTimeout 500: ten buffered samples are due at once, while
     * three samples are due only after more than 500 ms since the last clear or since
     * construction. An empty buffer is never due.
     */
    public boolean readyToSent(long currentTimestamp, long maxSize, long maxTimeout) {
        if (history.size() >= maxSize) return true;
        long elapsed = currentTimestamp - lastSentTimestamp;
        return history.size() > 0 && elapsed > maxTimeout;
    }
}
