/*
 * Kinds of NodeChangeEvent; BinFlowServerService queues CREATE for each verified connection.
 */
package com.norvanix.oam.logflow;

public enum EventType {
    CREATE, EDIT, DELETE, PROFILE_EDIT, RULE_EDIT, ALARM_EDIT, ALARM_DELETE
}
