/*
 * Holds one stream row's fields in memory, plus its publisher's media id.
 */
package com.norvanix.oam.logflow;

public class StreamEntityCache {
    Long id;
    String mediaId;
    String name;
    Long node;
    String parent;
    Long parentId;
    String status;
    Long createTimestamp;
    Long duration;
}
