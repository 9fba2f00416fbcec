/*
 * Flat record of a stream: its node and publisher are given as ids, and its subscribers as a list
 * of ids.
 */
package com.norvanix.oam.dto.stream;

import java.util.Date;
import java.util.List;

public class StreamDto {

    private Long id;
    /**
     * A mutable java.util.Date; the getter returns the very object held here.
     */
    private Date createDate;
    private String name;
    private String mediaId;
    /**
     * A plain string; nothing here limits which status values it can hold.
     */
    private String status;
    private Long node;
    /**
     * Boxed Long, so duration may be null, while publisher below is a primitive long that reads 0
     * when unset.
     */
    private Long duration;
    private long publisher;
    /**
     * Ids of subscriber streams, kept as given, with no copy.
     */
    private List<Long> subscribers;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getNode() {
        return node;
    }

    public void setNode(Long node) {
        this.node = node;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public long getPublisher() {
        return publisher;
    }

    public void setPublisher(long publisher) {
        this.publisher = publisher;
    }

    public List<Long> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<Long> subscribers) {
        this.subscribers = subscribers;
    }
}
