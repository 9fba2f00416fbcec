/*
 * Value kinds that MetricType.getType assigns to metric types.
 */
package com.norvanix.oam.protocol.logflow;

public enum MetricVariableType {
    BYTE,
    SHORT,
    LONG,
    DOUBLE,
    OBJECT,
    INT;
}
