/*
 * JPA entity for one stream's record on a node. Each record can point at a publisher stream and
 * list the streams that subscribe to it. The link refers back to the same entity: publisher holds
 * the column, and subscribers is its inverse, read-only view.
 */
package com.norvanix.oam.model;

import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Stream history of a node; rows are inserted by StreamResourceProcessor with plain JDBC.
 */
@Entity
public class Stream {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Stored as a full date and time, not just a date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;
    /**
     * Boxed Long, so duration may be null.
     */
    private Long duration;
    private String mediaId;
    private String name;
    /**
     * A plain string column; no set of allowed values is enforced here.
     */
    private String status;

    /**
     * A plain many-to-one; Node has no field listing its streams.
     */
    @ManyToOne
    private Node node;

    /**
     * Points at another Stream row, and is null when no publisher is set.
     */
    @ManyToOne
    private Stream publisher;

    /**
     * Inverse of publisher: changing this list alone writes nothing, so set publisher on each
     * subscriber to link them.
     */
    @OneToMany(mappedBy = "publisher")
    private List<Stream> subscribers;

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

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Stream getPublisher() {
        return publisher;
    }

    public void setPublisher(Stream publisher) {
        this.publisher = publisher;
    }

    public List<Stream> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<Stream> subscribers) {
        this.subscribers = subscribers;
    }
}
