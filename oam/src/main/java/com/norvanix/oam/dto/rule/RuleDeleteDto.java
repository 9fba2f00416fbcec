/*
 * Carries only the id of the rule to delete.
 */
package com.norvanix.oam.dto.rule;

public class RuleDeleteDto {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
