/*
 * JPA entity for a kind of metric, with an id that is set by hand rather than generated.
 */
package com.norvanix.oam.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A metric a node can send; the id is the ordinal of its MetricType.
 */
@Entity
public class Metric {

    @Id
    private Long id;
    private String name;
    private String enumName;
    private String note;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnumName() {
        return enumName;
    }

    public void setEnumName(String enumName) {
        this.enumName = enumName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
