/*
 * Flat form of a node: id, host name, ip, and profiles given as a list of ids rather than
 * entities.
 */
package com.norvanix.oam.dto.node;

import java.util.List;

public class NodeDto {

    private Long id;
    private String hostName;
    private String ip;
    /**
     * Ids of profiles, not Profile objects; the list is stored as given, with no copy or null
     * check.
     */
    private List<Long> profiles;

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

    public List<Long> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Long> profiles) {
        this.profiles = profiles;
    }
}
