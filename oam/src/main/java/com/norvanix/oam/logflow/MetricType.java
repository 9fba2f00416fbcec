/*
 * Lists the metric kinds, gives each the variable type of its value, and builds an ordinal-indexed
 * table when the class loads so numeric ids map back to constants. Ids must fit in a signed byte.
 */
package com.norvanix.oam.logflow;

public enum MetricType {
    METRIC_RESOURCE,
    STREAM_RESOURCE,
    VIDEO_HEIGHT,
    VIDEO_WIDTH,
    VIDEO_RATE,
    VIDEO_SYNC,
    VIDEO_FPS,
    VIDEO_NACK,
    VIDEO_PLI,
    VIDEO_CODEC,
    AUDIO_SYNC,
    AUDIO_RATE,
    AUDIO_LOST,
    AUDIO_CODEC,
    HEADER_RESOURCE,
    KEEP_ALIVE,
    ;

    // lookup table indexed by ordinal
    private static MetricType[] map;

    static {
        // The largest ordinal among the sixteen constants is 15, which gives a 16-slot table.
        int max = 0;
        for (MetricType t : MetricType.values()) {
            if (t.ordinal() > max) max = t.ordinal();
        }
        map = new MetricType[max + 1];
        for (MetricType t : MetricType.values()) {
            map[t.ordinal()] = t;
        }
        maxIndex = max;
        // Ordinals above 127 would not fit a signed byte id, so class loading stops the process.
        if (max > Byte.MAX_VALUE) {
            System.err.println("Metric type value great then " + Byte.MAX_VALUE);
            System.exit(1);
        }

    }

    private static int maxIndex;
    /**
     * Returns the largest valid id, which is 15 for the current constants.
     */
    public static int getMax() {
        return maxIndex;
    }
    /**
     * Gives the size class of the value this metric carries; constants not listed yield null.
     */
    public MetricVariableType getType() {
        switch (this) {
            case STREAM_RESOURCE:
            case METRIC_RESOURCE:
            case HEADER_RESOURCE:
            case KEEP_ALIVE:
                return MetricVariableType.OBJECT;
            case VIDEO_HEIGHT:
            case VIDEO_WIDTH:
            case VIDEO_CODEC:
            case AUDIO_CODEC:
                return MetricVariableType.SHORT;
            case AUDIO_LOST:
                return MetricVariableType.INT;
            case AUDIO_SYNC:
            case AUDIO_RATE:
            case VIDEO_SYNC:
            case VIDEO_PLI:
            case VIDEO_FPS:
            case VIDEO_NACK:
            case VIDEO_RATE:
                return MetricVariableType.LONG;
            default:
                return null;
        }
    }

    public static MetricType getMetricTypeById(int id) {
        // Out-of-range ids such as -1 or 16 return null instead of throwing.
        return (id < 0 || id >= map.length) ? null : map[id];
    }
}
