/*
 * Carries only the id of the node whose status is asked for.
 */
package com.norvanix.oam.dto.node;

public class NodeGetStatusDto {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
