/*
 * Enumerates a node's connection states: connected, disconnected or disabled.
 */
package com.norvanix.oam.dto.node;

public enum NodeConnectionState {
    CONNECTED, DISCONNECTED,
    DISABLED;
}
