/*
 * Debounce state of one alarm for one resource, which AlarmStateManager updates while holding its
 * lock.
 */
package com.norvanix.oam.logflow;

import java.util.concurrent.atomic.AtomicLong;

public class AlarmState {
       AtomicLong timestamp = new AtomicLong(System.currentTimeMillis());
       boolean underAlarm = false;
       boolean prevState = false;
       long counter = Long.MIN_VALUE;
}
