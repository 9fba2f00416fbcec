/*
 * Carries only the id of the profile to delete.
 */
package com.norvanix.oam.dto.profile;

public class ProfileDeleteDto {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
