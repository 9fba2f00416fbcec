/*
 * Rule fields to change, keyed by id, with profiles given as a list of ids.
 */
package com.norvanix.oam.dto.rule;

import java.util.List;

public class RuleUpdateDto {

    private Long id;
    private String name;
    /**
     * Boxed Long, so an update can carry a null type.
     */
    private Long type;
    private String value;
    /**
     * Profile ids are kept as the list given; null and empty are not told apart here.
     */
    private List<Long> profiles;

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

    public List<Long> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Long> profiles) {
        this.profiles = profiles;
    }
}
