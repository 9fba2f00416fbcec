/*
 * Serves three stream queries (history, stream list and per-stream metrics) over both HTTP POST
 * and STOMP messaging. Each pair of endpoints shares one *AsEvent method. That method calls
 * StreamService or MetricHistoryService and wraps the outcome in a ServiceEvent: the result as
 * payload, or a ResponseReason and message, so no failure escapes as an exception. HTTP handlers
 * return that event as the body with the status it reports. Messaging handlers stamp the caller's
 * request id on it, and Spring delivers it to the sending user's /service destination.
 */
package com.norvanix.oam.controller;

import com.norvanix.oam.dto.stream.StreamFindDto;
import com.norvanix.oam.dto.stream.StreamMetricDto;
import com.norvanix.oam.service.MetricHistoryService;
import com.norvanix.oam.service.ObjectNotFoundException;
import com.norvanix.oam.service.StreamService;
import com.norvanix.oam.utils.Request;
import com.norvanix.oam.utils.ResponseReason;
import com.norvanix.oam.utils.ServiceEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/stream")
@RestController
public class RestStreamController {
    private static final Logger log = LoggerFactory.getLogger(RestStreamController.class);

    private final StreamService streamService;

    /**
     * Stays null when no MetricHistoryService bean is present, since the constructor injects it as
     * not required; getMetricsAsEvent must check it before use.
     */
    private final MetricHistoryService metricHistoryService;

    public RestStreamController(@Autowired StreamService streamService,
                                @Autowired(required = false) MetricHistoryService metricHistoryService) {
        this.streamService = streamService;
        this.metricHistoryService = metricHistoryService;
    }

    /**
     * HTTP form of the history query: the response status is taken from the returned event, and
     * that same event is the JSON body.
     */
    @RequestMapping(value = "/history", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<?> listHistory(@RequestBody StreamFindDto dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request /stream/history " + dto);
        }
        ServiceEvent event = listHistoryAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    /**
     * Messaging form of the history query; the payload inside the Request envelope is the same
     * StreamFindDto the HTTP form takes.
     */
    @MessageMapping("/api/stream/history")
    @SendToUser("/service")
    @ResponseBody
    public ServiceEvent listHistory(Request<StreamFindDto> dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request ws /stream/history " + dto);
        }
        // Copying the request id lets the client match this reply, which arrives asynchronously on
        // its /service destination, to the message it sent.
        return listHistoryAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    @RequestMapping(value = "/list", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<?> listStreamQuery(@RequestBody StreamFindDto dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request /stream/list " + dto);
        }
        ServiceEvent event = listStreamAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/stream/list")
    @SendToUser("/service")
    public ServiceEvent listStream(Request<StreamFindDto> dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request /stream/list " + dto);
        }
        return listStreamAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    @RequestMapping(value = "/metrics", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<?> listMetric(@RequestBody StreamMetricDto dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request /stream/metrics "+ dto);
        }
        ServiceEvent event = getMetricsAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/stream/metrics")
    @SendToUser("/service")
    @ResponseBody
    public ServiceEvent listMetric(Request<StreamMetricDto> dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request ws /stream/metrics "+ dto);
        }
        return getMetricsAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Returns an event with METRIC_HISTORY_DISABLED when the optional service is absent. Otherwise
     * it fetches metrics for one node and media id, passing limit and offset through unchanged.
     */
    public ServiceEvent getMetricsAsEvent
            (StreamMetricDto dto) {
        ServiceEvent event = new ServiceEvent();
        if (metricHistoryService == null) {
            event.setReason(ResponseReason.METRIC_HISTORY_DISABLED);
            event.setInfo("Can not list stream history: Metric history disabled");
            log.error("Can not list stream history: Metric history disabled");
            return event;
        }
        try {
            event.setPayload(metricHistoryService.getMetrics(dto.getNode(), dto.getMediaId(), dto.getLimit(), dto.getOffset()));
        } catch (ObjectNotFoundException e) {
            // An ObjectNotFoundException yields OBJECT_NOT_FOUND with its message in info. The
            // next catch turns every other exception into PERSIST_EXCEPTION, so the method returns
            // an event instead of throwing.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not list stream metrics: " + e.getMessage());
            log.error("Can not list stream metrics", e);
        } catch (Exception e) {
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not list stream metrics: " + e.getMessage());
            log.error("Can not list stream metrics", e);
        }
        return event;
    }


    /**
     * Same wrapping as getMetricsAsEvent but with no availability check, because StreamService is
     * a required dependency; the DTO goes to listHistory unchanged.
     */
    public ServiceEvent listHistoryAsEvent(StreamFindDto dto) {
        ServiceEvent event = new ServiceEvent();
        try {
            event.setPayload(streamService.listHistory(dto));
        } catch (ObjectNotFoundException e) {
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not list stream history: " + e.getMessage());
            log.error("Can not list stream history", e);
        } catch (Exception e) {
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not list stream history: " + e.getMessage());
            log.error("Can not list stream history", e);
        }
        return event;
    }

    /**
     * Differs from listHistoryAsEvent only in calling listStream and in the wording of the info
     * text.
     */
    public ServiceEvent listStreamAsEvent(StreamFindDto dto) {
        ServiceEvent event = new ServiceEvent();
        try {
            event.setPayload(streamService.listStream(dto));
        } catch (ObjectNotFoundException e) {
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not list stream: " + e.getMessage());
            log.error("Can not list stream", e);
        } catch (Exception e) {
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not list stream: " + e.getMessage());
            log.error("Can not list stream", e);
        }
        return event;
    }

}
