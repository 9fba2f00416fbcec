/*
 * Estimates a bit rate: update adds size plus two bytes per call, and after more than 1000 ms rate
 * reports that window's bytes times 8.
 */
package com.norvanix.oam.logflow;

public class BitrateStatistic {
    private long ts = System.currentTimeMillis();
    private int byteCount = 0;
    private int bitRate = 0;

    public void update(int size) {
        long now = System.currentTimeMillis();
        if (now - ts > 1000) {
            ts = now;
            bitRate = byteCount * 8;
            byteCount = 0;
        }
        byteCount += size;
        byteCount += 2;
    }

    public int rate() {
        return bitRate;
    }
}
