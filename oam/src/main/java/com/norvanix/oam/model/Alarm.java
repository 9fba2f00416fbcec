/*
 * JPA entity for an alarm, with a generated id and many-to-one links to a Metric and to an
 * optional Node.
 */
package com.norvanix.oam.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Alarm on a metric: type is an AlarmTypeEnum id, time the ms the condition must hold.
 * With no node it applies to every node.
 */
@Entity
public class Alarm {

    /**
     * IDENTITY lets the database assign the id on insert, so it stays null until the alarm is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    /**
     * AlarmTypeEnum.getEnumById maps this int to a condition and gives null for any value outside
     * 0 to 4.
     */
    private int type;
    /**
     * value and time are primitive longs, so both start at 0 on a new Alarm.
     */
    private long value;
    private long time;

    @ManyToOne
    private Metric metric;

    /**
     * Owning side of Node.alarms: this column holds the link, and a Node removed through JPA takes
     * these alarms with it.
     */
    @ManyToOne
    private Node node;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Metric getMetric() {
        return metric;
    }

    public void setMetric(Metric metric) {
        this.metric = metric;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }
}
