/*
 * States held in StreamResource.status; Java serialization writes each constant by name.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum StreamStatus {
    NEW,
    PENDING,
    PUBLISHING,
    PLAYING,
    PAUSED,
    UNPUBLISHED,
    STOPPED,
    FAILED,
    RESIZE,
    SNAPSHOT_COMPLETE,
    NOT_ENOUGH_BANDWIDTH;
}
