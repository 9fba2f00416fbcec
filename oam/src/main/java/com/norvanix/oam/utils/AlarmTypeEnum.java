/*
 * Maps int alarm types to conditions by ordinal, and returns null for ids out of range.
 */
package com.norvanix.oam.utils;

/**
 * Alarm conditions; an alarm's type is the ordinal.
 */
public enum AlarmTypeEnum {
    LESS,
    MORE,
    EQUAL,
    MONOTONIC_UP,
    MONOTONIC_DOWN;

    public static AlarmTypeEnum getEnumById(int id) {
        // With five constants, an id of 5 or -1 gives null, while 0 to 4 index into values().
        if (id < 0 || id >= values().length) {
            return null;
        }
        return values()[id];
    }

    public static String getNameById(int id) {
        AlarmTypeEnum type = getEnumById(id);
        return type == null ? null : type.name();
    }
}
