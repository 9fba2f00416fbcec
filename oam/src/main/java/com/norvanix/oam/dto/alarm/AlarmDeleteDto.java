/*
 * Carries only the id of the alarm to delete.
 */
package com.norvanix.oam.dto.alarm;

public class AlarmDeleteDto {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
