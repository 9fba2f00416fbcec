/*
 * Carries only the id of the metric to look up.
 */
package com.norvanix.oam.dto.metric;

public class MetricFindDto {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
