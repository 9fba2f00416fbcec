/*
 * Fields for a new profile: a name, an int rate, and metrics and rules given as lists of ids.
 */
package com.norvanix.oam.dto.profile;

import java.util.List;

public class ProfileCreateDto {

    private Long id;
    private String name;
    /**
     * Primitive int, so an unset rate reads 0.
     */
    private int rate;
    /**
     * Both lists are kept as given, without a copy or null check, so a null list and an empty one
     * both pass through unchanged.
     */
    private List<Long> metrics;
    private List<Long> rules;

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

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public List<Long> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<Long> metrics) {
        this.metrics = metrics;
    }

    public List<Long> getRules() {
        return rules;
    }

    public void setRules(List<Long> rules) {
        this.rules = rules;
    }
}
