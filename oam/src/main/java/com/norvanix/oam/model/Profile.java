/*
 * JPA entity for a profile: a name, an int rate, and many-to-many links to metrics, rules and
 * nodes. The rule and node links name their join tables outright, so they line up with
 * ProfileRule.profiles and Node.profiles. Neither link uses mappedBy, so a change on either entity
 * writes to the shared table.
 */
package com.norvanix.oam.model;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

@Entity
public class Profile {

    /**
     * Primitive long id, so a new Profile reads 0, not null, until the database assigns the real
     * value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    private String name;
    private int rate;

    /**
     * Uses default join table naming; Metric has no field that points back to profiles.
     */
    @ManyToMany
    private List<Metric> metrics;

    // both sides write the link: ProfileRule.profiles maps the same table
    @ManyToMany
    @JoinTable(name = "profile_rules", joinColumns = @JoinColumn(name = "profile_id"),
            inverseJoinColumns = @JoinColumn(name = "rule_id"))
    private List<ProfileRule> rules;

    // a deleted profile leaves its nodes: Node.profiles maps the same table
    @ManyToMany
    @JoinTable(name = "node_profiles", joinColumns = @JoinColumn(name = "profiles_id"),
            inverseJoinColumns = @JoinColumn(name = "node_id"))
    private List<Node> nodes;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public List<Metric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<Metric> metrics) {
        this.metrics = metrics;
    }

    public List<ProfileRule> getRules() {
        return rules;
    }

    /**
     * Stores the given list as is, so later changes the caller makes to that list show up in the
     * entity.
     */
    public void setRules(List<ProfileRule> rules) {
        this.rules = rules;
    }
}
