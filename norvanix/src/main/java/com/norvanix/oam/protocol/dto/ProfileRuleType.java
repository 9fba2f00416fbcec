/*
 * Profile rule kinds, looked up by ordinal through getById.
 */
package com.norvanix.oam.protocol.dto;

public enum ProfileRuleType {
    STREAM_NAME_MATCH,
    STREAM_ID,
    SESSION_ID;

    /**
     * Ordinal to constant, e.g. 2 gives SESSION_ID; negative or too-large ids give null.
     */
    public static ProfileRuleType getById(int id) {
        if(id<0 || id>=ProfileRuleType.values().length) {
            return null;
        }

        return ProfileRuleType.values()[id];
    }
}
