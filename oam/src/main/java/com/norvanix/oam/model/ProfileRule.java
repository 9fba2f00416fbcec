/*
 * JPA entity for a profile rule: a name, a Long type and a string value, tied to profiles through
 * the profile_rules table.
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

/**
 * Rule of a profile; type is a ProfileRuleType id.
 */
@Entity
public class ProfileRule {

    /**
     * Primitive long id, which reads 0 until the database's identity column assigns the real
     * value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    private String name;
    /**
     * Boxed Long, so a rule can be saved with no type.
     */
    private Long type;
    private String value;

    // both sides write the link: Profile.rules maps the same table
    @ManyToMany
    @JoinTable(name = "profile_rules", joinColumns = @JoinColumn(name = "rule_id"),
            inverseJoinColumns = @JoinColumn(name = "profile_id"))
    private List<Profile> profiles;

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

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    /**
     * Replacing the list on a managed rule rewrites its rows in profile_rules on flush;
     * Profile.rules on profiles already loaded is not refreshed by this.
     */
    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
    }
}
