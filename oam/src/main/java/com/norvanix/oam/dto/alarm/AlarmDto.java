/*
 * Flat record of an alarm: the entity's fields, with metric and node given by id.
 */
package com.norvanix.oam.dto.alarm;

public class AlarmDto {

    private Long id;
    private String name;
    /**
     * value, type and time are primitives that default to 0, while id, metric and node are
     * nullable Longs.
     */
    private long value;
    /**
     * AlarmTypeEnum.getNameById turns this int into a condition name, or into null when it is out
     * of range.
     */
    private int type;
    private Long metric;
    private Long node;
    private long time;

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

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getMetric() {
        return metric;
    }

    public void setMetric(Long metric) {
        this.metric = metric;
    }

    public Long getNode() {
        return node;
    }

    public void setNode(Long node) {
        this.node = node;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
