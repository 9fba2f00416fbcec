/*
 * Carries a node id and a new list of profile ids; unlike NodeDto it has no host name or ip.
 */
package com.norvanix.oam.dto.node;

import java.util.List;

public class NodeUpdateDto {

    private Long id;
    private List<Long> profiles;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Long> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Long> profiles) {
        this.profiles = profiles;
    }
}
