/*
 * JPA entity for a node. It has a deleted flag, a many-to-many link to profiles, and a one-to-many
 * view of the alarms that point at it.
 */
package com.norvanix.oam.model;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

/**
 * A media-server node that has connected.
 */
@Entity
public class Node {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String hostName;
    private String ip;
    /**
     * Only a flag: setting it keeps the row, so the node's alarms are not removed the way a JPA
     * remove would take them.
     */
    private boolean deleted;

    /**
     * Also mapped from the profile side by Profile.nodes; Node has no join table annotation of its
     * own.
     */
    @ManyToMany
    private List<Profile> profiles;

    // the alarms bound to a node go with it
    @OneToMany(mappedBy = "node", cascade = CascadeType.REMOVE)
    private List<Alarm> alarms;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
    }
}
