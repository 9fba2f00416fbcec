/*
 * Lookup by rule id or by profile id; both fields are nullable, so either can be left out.
 */
package com.norvanix.oam.dto.rule;

public class RuleFindDto {

    private Long id;
    private Long profile;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProfile() {
        return profile;
    }

    public void setProfile(Long profile) {
        this.profile = profile;
    }
}
