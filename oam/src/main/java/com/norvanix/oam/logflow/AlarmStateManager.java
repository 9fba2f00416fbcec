/*
 * Evaluates alarms against incoming metric values and pushes RAISED or CLEARED notices to the
 * /alarms messaging destination. Alarms are indexed by metric id, then alarm id. Debounce state is
 * kept per resource string, then alarm id, so one alarm tracks each resource independently.
 * refreshAlarmList loads one node's alarms, updateAlarm and removeAlarm patch that index, and
 * removeResource drops a resource's state, all under lockAlarms. Being prototype-scoped, each
 * injection point gets its own instance.
 */
package com.norvanix.oam.logflow;

import com.norvanix.oam.model.Alarm;
import com.norvanix.oam.repository.AlarmRepository;
import com.norvanix.oam.repository.NodeRepository;
import com.norvanix.oam.utils.AlarmTypeEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AlarmStateManager {
    private static final Logger log = LoggerFactory.getLogger(AlarmStateManager.class);
    @Autowired
    private AlarmRepository alarmRepository;
    @Autowired
    private NodeRepository nodeRepository;
    @Autowired
    private SimpMessagingTemplate wsEndpoint;

    private Map<Long, Map<Long, Alarm>> alarms = new HashMap<>();
    /**
     * Entries are created lazily in checkAlarm and are untouched by refreshAlarmList, so a
     * reloaded alarm with the same id keeps its debounce progress.
     */
    private Map<String, Map<Long, AlarmState>> state = new HashMap<>();

    private final Object lockAlarms = new Object();

    /**
     * The type argument is looked up as a metric id key; a metric with no alarms returns at once
     * without creating state for the resource. Each alarm whose debounced state flips sends one
     * notice, stamped with the time its current condition was first seen.
     */
    public void checkAlarm(long type, long lastValue, String resource) {
        synchronized (lockAlarms) {
            Map<Long, Alarm> alarmList = alarms.get(type);
            if (alarmList == null) {
                return;
            }
            if (!state.containsKey(resource)) {
                state.put(resource, new HashMap<>());
            }
            Map<Long, AlarmState> stat = state.get(resource);
            for (Alarm item : alarmList.values()) {
                if (!stat.containsKey(item.getId())) {
                    stat.put(item.getId(), new AlarmState());
                }
                AlarmState alarmState = stat.get(item.getId());
                if (checkAlarm(item, alarmState, lastValue)) {
                    sendAlarmToQueue(item, alarmState, lastValue, alarmState.timestamp.get(), resource);
                }
            }
        }
    }

    /**
     * Returns true only when underAlarm changes. The timer restarts whenever the raw condition
     * differs from the previous sample, and underAlarm adopts the condition only once it has held
     * longer than alarm.getTime() milliseconds. Example: with time 5000, a crossing at t=0 resets
     * the timer. A sample at t=3000 leaves underAlarm false; one at t=6000 sets it true and
     * returns true.
     */
    private boolean checkAlarm(Alarm alarm, AlarmState state, long value) {
        boolean prevAlarmState = state.underAlarm;
        boolean result;
        switch (AlarmTypeEnum.getEnumById(alarm.getType())) {
            case LESS:
                result = value < alarm.getValue();
                break;
            case MORE:
                result = value > alarm.getValue();
                break;
            case EQUAL:
                result = value == alarm.getValue();
                break;
            case MONOTONIC_UP:
                // Monotonic kinds compare with the previous sample, so UP is true when the value
                // drops. The Long.MIN_VALUE start keeps the first sample from counting as a drop.
                result = state.counter > value;
                state.counter = value;
                break;
            case MONOTONIC_DOWN:
                result = state.counter < value;
                state.counter = value;
                break;
            default:
                return false;
        }

        if (result != state.prevState) {
            state.timestamp.set(System.currentTimeMillis());
        }
        if (System.currentTimeMillis() - state.timestamp.get() > alarm.getTime()) {
            state.underAlarm = result;
        }
        state.prevState = result;
        return state.underAlarm != prevAlarmState;
    }

    /**
     * The mediaId parameter receives the resource string from checkAlarm; an alarm without a node
     * reports a null nodeHostName.
     */
    private void sendAlarmToQueue(Alarm alarm, AlarmState state, long lastValue, long timestamp, String mediaId) {
        HashMap<String, Object> alertMessage = new HashMap<>();
        alertMessage.put("alarmName", alarm.getName());
        alertMessage.put("alarmType", AlarmTypeEnum.getNameById(alarm.getType()));
        alertMessage.put("alarmValue", alarm.getValue());
        alertMessage.put("timestamp", timestamp);
        alertMessage.put("status", state.underAlarm ? "RAISED" : "CLEARED");
        alertMessage.put("nodeHostName", alarm.getNode() == null ? null : alarm.getNode().getHostName());
        alertMessage.put("mediaId", mediaId);
        alertMessage.put("metricEnumName", alarm.getMetric().getEnumName());
        alertMessage.put("metricValue", lastValue);
        wsEndpoint.convertAndSend("/alarms", alertMessage);
        log.info("New alarm  - " + alertMessage);
    }

    /**
     * The repository query runs before the lock is taken so it does not stall checkAlarm. The
     * index is then cleared and rebuilt in one locked step, so readers see only the old or the new
     * map.
     */
    @Async
    public void refreshAlarmList(Long id) {
        List<Alarm> list = alarmRepository.findAllByNodeOrNodeIsNull(nodeRepository.getOne(id));
        synchronized (lockAlarms) {
            alarms.clear();
            list.stream().forEach(e -> {
                if (!alarms.containsKey(e.getMetric().getId())) {
                    alarms.put(e.getMetric().getId(), new HashMap<>());
                }
                alarms.get(e.getMetric().getId()).put(e.getId(), e);
            });
            log.info("Refresh alarm list for node " + id + " - " + alarms);
        }
    }

    public void updateAlarm(long id) {
        Alarm alarm = alarmRepository.findById(id).orElse(null);
        if (alarm == null) {
            return;
        }
        synchronized (lockAlarms) {
            long newMetricId = alarm.getMetric().getId();
            // An edited alarm may have moved to another metric, so it is taken out of whichever
            // bucket holds it before it is put under its current metric id.
            alarms.values().stream().filter(e -> e.containsKey(alarm.getId())).findFirst().ifPresent(e -> e.remove(alarm.getId()));
            if (!alarms.containsKey(newMetricId)) {
                alarms.put(newMetricId, new HashMap<>());
            }
            log.info("Update or create new alarm type " + alarm.getName());
            alarms.get(newMetricId).put(alarm.getId(), alarm);
        }
    }

    public void removeAlarm(long id) {
        synchronized (lockAlarms) {
            alarms.values().forEach(e -> {
                Alarm a = e.remove(id);
                if (a != null) {
                    log.info("Remove alarm " + a.getName() + " from node: " + (a.getNode() == null ? null : a.getNode().getId()));
                }
            });
        }
    }

    public void removeResource(String mediaId) {
        synchronized (lockAlarms) {
            Object removedState = state.remove(mediaId);
            if (removedState != null) {
                log.info("Free alarm resource for: " + mediaId);
            }
        }
    }
}
