/*
 * Value kinds a metric can carry, as returned by MetricType.getType.
 */
package com.norvanix.oam.logflow;

public enum MetricVariableType {
    BYTE,
    SHORT,
    LONG,
    DOUBLE,
    OBJECT,
    INT
}
