/*
 * Creates, updates, deletes and lists alarms, turning request DTOs into Alarm entities through the
 * repositories. Each change is written first and then announced to PullServiceManager as a
 * NodeChangeEvent carrying the alarm id, the event type and the id of the node involved, or null
 * for an alarm bound to no node. Listing returns AlarmDto objects that carry metric and node as
 * plain ids.
 */
package com.norvanix.oam.service;

import com.norvanix.oam.dto.alarm.AlarmCreateDto;
import com.norvanix.oam.dto.alarm.AlarmDeleteDto;
import com.norvanix.oam.dto.alarm.AlarmDto;
import com.norvanix.oam.dto.alarm.AlarmFindDto;
import com.norvanix.oam.dto.alarm.AlarmUpdateDto;
import com.norvanix.oam.logflow.EventType;
import com.norvanix.oam.logflow.NodeChangeEvent;
import com.norvanix.oam.logflow.PullServiceManager;
import com.norvanix.oam.model.Alarm;
import com.norvanix.oam.repository.AlarmRepository;
import com.norvanix.oam.repository.MetricRepository;
import com.norvanix.oam.repository.NodeRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlarmService {

    @Autowired
    private AlarmRepository alarmRepository;

    @Autowired
    private MetricRepository metricRepository;

    @Autowired
    private NodeRepository nodeRepository;

    @Autowired
    private PullServiceManager pullServiceManager;

    public Alarm createAlarm(AlarmCreateDto dto) {
        Alarm alarm = new Alarm();
        alarm.setName(dto.getName());
        alarm.setValue(dto.getValue());
        alarm.setType(dto.getType());
        // getOne returns a JPA reference rather than loading the metric, so an unknown metric id
        // is not detected at this point.
        alarm.setMetric(metricRepository.getOne(dto.getMetric()));
        // A null node id leaves the alarm unbound to any node, which
        // AlarmRepository.findAllByNodeOrNodeIsNull also matches.
        alarm.setNode(dto.getNode() != null ? nodeRepository.getOne(dto.getNode()) : null);
        alarm.setTime(dto.getTime());
        Long relatedId = alarm.getNode() == null ? null : alarm.getNode().getId();
        alarmRepository.save(alarm);
        // The event is built after save, so alarm.getId() is read once the entity has been
        // persisted.
        pullServiceManager.addEvent(new NodeChangeEvent(alarm.getId(), EventType.ALARM_EDIT, relatedId));
        return alarm;
    }

    public void updateAlarm(AlarmUpdateDto dto) throws ObjectNotFoundException {

        Alarm alarm = alarmRepository.findById(dto.getId()).orElseThrow(() -> new ObjectNotFoundException("Alarm with id " + dto.getId() + " not found"));
        // relatedId is captured before the node is overwritten, so the event names the node the
        // alarm had before this update; moving an alarm from node 3 to node 5 sends 3.
        Long relatedId = alarm.getNode() == null ? null : alarm.getNode().getId();

        alarm.setName(dto.getName());
        alarm.setValue(dto.getValue());
        alarm.setType(dto.getType());
        alarm.setMetric(metricRepository.getOne(dto.getMetric()));
        alarm.setNode(dto.getNode() != null ? nodeRepository.getOne(dto.getNode()) : null);
        alarm.setTime(dto.getTime());

        alarmRepository.save(alarm);
        pullServiceManager.addEvent(new NodeChangeEvent(alarm.getId(), EventType.ALARM_EDIT, relatedId));
    }

    public void deleteAlarm(AlarmDeleteDto dto) throws ObjectNotFoundException {

        Alarm alarm = alarmRepository.findById(dto.getId()).orElseThrow(() -> new ObjectNotFoundException("Alarm with id " + dto.getId() + " not found"));
        Long relatedId = alarm.getNode() == null ? null : alarm.getNode().getId();

        alarmRepository.delete(alarm);
        // The id is read from the removed entity object and relatedId was captured beforehand, so
        // the event still identifies the deleted alarm and its node.
        pullServiceManager.addEvent(new NodeChangeEvent(alarm.getId(), EventType.ALARM_DELETE, relatedId));
    }

    public List<AlarmDto> listAlarm(AlarmFindDto dto) {
        List<Alarm> list = new ArrayList<>();
        // With an id, a missing alarm yields an empty list rather than an exception; without an
        // id, every alarm is listed.
        if (dto.getId() != null) {
            alarmRepository.findById(dto.getId()).ifPresent(list::add);
        } else {
            list.addAll(alarmRepository.findAll());
        }

        return list.stream().map(e-> {
            AlarmDto alarm = new AlarmDto();
            alarm.setId(e.getId());
            alarm.setMetric(e.getMetric().getId());
            alarm.setTime(e.getTime());
            alarm.setName(e.getName());
            alarm.setType(e.getType());
            alarm.setValue(e.getValue());
            alarm.setNode(e.getNode() != null ? e.getNode().getId() : null);
            return alarm;
        }).collect(Collectors.toList());
    }

}
