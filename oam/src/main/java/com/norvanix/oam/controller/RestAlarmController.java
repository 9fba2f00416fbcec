/*
 * Exposes alarm create, update, delete and list in two ways: over HTTP under /api/alarm, and as
 * STOMP messages answered on the calling user's /service destination. Each pair of handlers passes
 * its payload to a shared *AsEvent method. That method calls AlarmService and turns any exception
 * into a ResponseReason and info text on a ServiceEvent, so nothing escapes. HTTP handlers use the
 * event's status as the response code and return the event as the body, while message handlers
 * copy the request id onto it. Only /list is limited to POST with a JSON result; the other HTTP
 * mappings accept any method.
 */
package com.norvanix.oam.controller;

import com.norvanix.oam.dto.alarm.AlarmCreateDto;
import com.norvanix.oam.dto.alarm.AlarmDeleteDto;
import com.norvanix.oam.dto.alarm.AlarmFindDto;
import com.norvanix.oam.dto.alarm.AlarmUpdateDto;
import com.norvanix.oam.service.AlarmService;
import com.norvanix.oam.service.ObjectNotFoundException;
import com.norvanix.oam.utils.Request;
import com.norvanix.oam.utils.ResponseReason;
import com.norvanix.oam.utils.ServiceEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/alarm")
@RestController
public class RestAlarmController {

    private static final Logger log = LoggerFactory.getLogger(RestAlarmController.class);

    private final AlarmService alarmService;

    /**
     * Spring calls this private constructor through reflection to inject the service.
     */
    private RestAlarmController(@Autowired AlarmService alarmService) {
        this.alarmService = alarmService;
    }

    @RequestMapping("/create")
    @ResponseBody
    public ResponseEntity<?> createAlarm(@RequestBody AlarmCreateDto dto) {
        // The guard skips building the message, including the DTO's toString, when debug logging
        // is off.
        if (log.isDebugEnabled()) {
            log.debug("handle request /alarm/create " + dto);
        }
        ServiceEvent<?> event = createAlarmAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/alarm/create")
    @SendToUser("/service")
    public ServiceEvent createAlarm(Request<AlarmCreateDto> dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request ws /alarm/create " + dto);
        }
        // The request id is copied onto the reply so the client can match it with its request.
        return createAlarmAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    @RequestMapping("/update")
    @ResponseBody
    public ResponseEntity<?> updateAlarm(@RequestBody AlarmUpdateDto dto){
        if (log.isDebugEnabled()) {
            log.debug("handle request /alarm/update " + dto);
        }
        ServiceEvent<?> event = updateAlarmAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/alarm/update")
    @SendToUser("/service")
    public ServiceEvent updateAlarm(Request<AlarmUpdateDto> dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request ws /node/update " + dto);
        }
        return updateAlarmAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    @RequestMapping("/delete")
    @ResponseBody
    public ResponseEntity<?> deleteAlarm(@RequestBody AlarmDeleteDto dto){
        if (log.isDebugEnabled()) {
            log.debug("handle request /alarm/delete " + dto);
        }
        ServiceEvent<?> event = deleteAlarmAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/alarm/delete")
    @SendToUser("/service")
    public ServiceEvent deleteAlarm(Request<AlarmDeleteDto> dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request ws /alarm/delete");
        }
        return deleteAlarmAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    @RequestMapping(value = "/list", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<?> listAlarm(@RequestBody AlarmFindDto dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request /alarm/list " + dto);
        }
        ServiceEvent<?> event = listAlarmAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/alarm/list")
    @SendToUser("/service")
    public ServiceEvent listAlarm(Request<AlarmFindDto> dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request ws /alarm/list " + dto);
        }
        return listAlarmAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * The payload is whatever AlarmService.listAlarm returns. Any exception leaves the payload
     * unset and marks the event PERSIST_EXCEPTION, with the exception message in info.
     */
    public ServiceEvent listAlarmAsEvent(AlarmFindDto dto) {
        ServiceEvent event = new ServiceEvent<>();
        try {
            event.setPayload(alarmService.listAlarm(dto));
        } catch (Exception e) {
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not list alarm: " + e.getMessage());
            log.error("Can not list alarm", e);
        }
        return event;
    }

    /**
     * ObjectNotFoundException is caught first and reported as OBJECT_NOT_FOUND. Every other
     * exception becomes PERSIST_EXCEPTION and is logged with its message only, without the stack
     * trace. On success nothing is set on the event.
     */
    public ServiceEvent deleteAlarmAsEvent(AlarmDeleteDto dto) {
        ServiceEvent<Void> event = new ServiceEvent<>();
        try {
            alarmService.deleteAlarm(dto);
        } catch (ObjectNotFoundException e) {
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not delete alarm, object not found: " + e.getMessage());
            log.error("Can not delete alarm, object not found", e);
        } catch (Exception e) {
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not delete alarm");
            log.error("Can not delete alarm: " + e.getMessage());
        }
        return event;
    }

    /**
     * Creation has no not-found case, so every failure maps to PERSIST_EXCEPTION; on success the
     * event is returned as built.
     */
    public ServiceEvent createAlarmAsEvent(AlarmCreateDto dto) {
        ServiceEvent<Void> event = new ServiceEvent<>();
        try {
            alarmService.createAlarm(dto);
        } catch (Exception e) {
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not create alarm: " + e.getMessage());
            log.error("Can not create alarm", e);
        }
        return event;
    }

    /**
     * Uses the same mapping as delete: a missing alarm gives OBJECT_NOT_FOUND and any other
     * failure gives PERSIST_EXCEPTION, both logged with the stack trace.
     */
    public ServiceEvent updateAlarmAsEvent(AlarmUpdateDto dto) {
        ServiceEvent<Void> event = new ServiceEvent<>();
        try {
            alarmService.updateAlarm(dto);
        } catch (ObjectNotFoundException e) {
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not update alarm, object not found: " + e.getMessage());
            log.error("Can not update alarm, object not found", e);
        } catch (Exception e) {
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not update alarm, object not found: " + e.getMessage());
            log.error("Can not update alarm", e);
        }
        return event;
    }

}
