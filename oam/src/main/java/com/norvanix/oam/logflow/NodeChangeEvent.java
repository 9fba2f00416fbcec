/*
 * Carries a node change notification: the event type, the node id, an optional related id, and
 * optionally the socket channel and header resource of the connection involved.
 */
package com.norvanix.oam.logflow;

import com.norvanix.oam.protocol.resource.HeaderResource;

import java.nio.channels.SocketChannel;

public class NodeChangeEvent {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EventType getEvent() {
        return event;
    }

    public void setEvent(EventType event) {
        this.event = event;
    }

    /**
     * Leaves id and relatedId null. No constructor sets client or headerResource; they come only
     * from their setters.
     */
    public NodeChangeEvent(EventType event) {
        this.event = event;
    }

    public NodeChangeEvent(Long id, EventType event) {
        this.id = id;
        this.event = event;
    }

    public NodeChangeEvent(Long id, EventType event, Long relatedId) {
        this.id = id;
        this.event = event;
        this.relatedId = relatedId;
    }

    /**
     * Stays null unless the three-argument constructor or setRelatedId supplies it.
     */
    private Long relatedId = null;
    private EventType event;

    private SocketChannel client;
    private HeaderResource headerResource;

    public Long getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(Long relatedId) {
        this.relatedId = relatedId;
    }

    public SocketChannel getClient() {
        return client;
    }

    public void setClient(SocketChannel client) {
        this.client = client;
    }

    public HeaderResource getHeaderResource() {
        return headerResource;
    }

    public void setHeaderResource(HeaderResource headerResource) {
        this.headerResource = headerResource;
    }
}
