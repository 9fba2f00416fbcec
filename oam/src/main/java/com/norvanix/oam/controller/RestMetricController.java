/*
 * Serves metric lookups as an HTTP POST to /api/metric/list and as a STOMP message to the same
 * path, answered on the calling user's /service destination. Both entry points share
 * findMetricAsEvent. It puts MetricService's result into a ServiceEvent and converts exceptions
 * into a reason and text instead of throwing. The HTTP form uses the event's status as the
 * response code, and the message form tags the event with the request id.
 */
package com.norvanix.oam.controller;

import com.norvanix.oam.dto.metric.MetricFindDto;
import com.norvanix.oam.service.MetricService;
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

@RequestMapping("/api/metric")
@RestController
public class RestMetricController {

    private static final Logger log = LoggerFactory.getLogger(RestMetricController.class);

    private final MetricService metricService;

    public RestMetricController(@Autowired MetricService metricService) {
        this.metricService = metricService;
    }

    @RequestMapping(value = "/list", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<?> listMetric(@RequestBody MetricFindDto dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request /metric/list " + dto);
        }
        ServiceEvent<?> event = findMetricAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    /**
     * Performs the same lookup as the HTTP form and copies the request id so the client can pair
     * the reply with its request.
     */
    @MessageMapping("/api/metric/list")
    @SendToUser("/service")
    public ServiceEvent listMetric(Request<MetricFindDto> dto) {
        if (log.isDebugEnabled()) {
            log.debug("handle request ws /metric/list " + dto);
        }
        return findMetricAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * ObjectNotFoundException maps to OBJECT_NOT_FOUND and has to be caught before the general
     * case; any other exception maps to PERSIST_EXCEPTION. In both cases the payload stays unset
     * and the exception message goes into info.
     */
    public ServiceEvent findMetricAsEvent(MetricFindDto dto) {
        ServiceEvent event = new ServiceEvent<>();
        try {
            event.setPayload(metricService.getMetrics(dto));
        } catch (ObjectNotFoundException e) {
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not list metric: " + e.getMessage());
            log.error("Can not list metric", e);
        } catch (Exception e) {
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not list metric: " + e.getMessage());
            log.error("Can not list metric", e);
        }
        return event;
    }

}
