/*
 * Lists metric kinds whose ordinal serves as a numeric type id, with a table from id back to
 * constant and a mapping from each kind to the kind of value it carries. The static block fills
 * the table once at class load, so reordering or inserting constants changes every later id.
 */
package com.norvanix.oam.protocol.logflow;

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
	VIDEO_B_FRAMES,
	VIDEO_K_FRAMES,
	VIDEO_P_FRAMES,
	VIDEO_GOP_SIZE,
	VIDEO_LOST;

	private static MetricType[] map;
	private static int max;
    
	static {
		// With 21 constants the highest ordinal is 20, so map gets 21 slots and getMax returns 20.
		int max = 0;
	    MetricType[] mt = MetricType.values();
	    for (int i = 0; i < mt.length; i++) {
	        if(mt[i].ordinal() > max) {
	        	max = mt[i].ordinal();
	        }
	    }

	    map = new MetricType[max+1];
	    for (int i = 0; i < mt.length; i++) {
	        MetricType t = mt[i];
	        map[t.ordinal()] = t;
	    }
	    MetricType.max = max;

	    // type ids must fit into a signed byte
	    if(MetricType.max > Byte.MAX_VALUE) {
	    	System.err.println("Metric type value great then " + Byte.MAX_VALUE);
	    	System.exit(1);
	    }
	}
    
	public static int getMax() {
		return max;
	}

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
            case VIDEO_NACK:
            case VIDEO_RATE:
            case VIDEO_FPS:
            case VIDEO_PLI:
            case VIDEO_SYNC:
            case AUDIO_SYNC:
            case AUDIO_RATE:
            case VIDEO_B_FRAMES:
            case VIDEO_K_FRAMES:
            case VIDEO_P_FRAMES:
                return MetricVariableType.LONG;
            case VIDEO_LOST:
            case AUDIO_LOST:
				return MetricVariableType.INT;
			
		}
        // Constants with no case, such as VIDEO_GOP_SIZE, reach here and get null.
        return null;
    }

    public static MetricType getMetricTypeById(int id) {
        // Ids outside 0..max give null; e.g. 20 gives VIDEO_LOST and 21 gives null.
        if(id<0 || id>=MetricType.map.length) {
        	return null;
        }

        return MetricType.map[id];
    }
}
