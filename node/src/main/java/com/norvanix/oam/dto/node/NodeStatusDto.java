/*
 * Pairs a node id with an int rate; rate is primitive, so it reads 0 when unset.
 */
package com.norvanix.oam.dto.node;

public class NodeStatusDto {

    private Long id;
    private int rate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }
}
