/*
 * Answers node status queries over HTTP POST at /api/node_status/list and over a STOMP message
 * mapping that replies to the sender's /service destination. Both routes call nodeStatusAsEvent,
 * which asks NodeService for the status and wraps either the result or a not-found reason in a
 * ServiceEvent. The HTTP route turns the event's status into the response code. The message route
 * copies the request id from the Request envelope onto the reply.
 */
package com.norvanix.oam.controller;

import com.norvanix.oam.dto.node.NodeGetStatusDto;
import com.norvanix.oam.service.NodeService;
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
import org.springframework.web.bind.annotation.RestController;

/**
 * Responsible for handling all incoming requests to /api/node_status section
 * Data Transfer object:
 * {@link NodeGetStatusDto}
 */
@RequestMapping("/api/node_status")
@RestController
public class RestNodeStatusController {

    /**
     * slf4j instance for self logging
     */
    private static final Logger log = LoggerFactory.getLogger(RestNodeStatusController.class);

    /**
     * Service object for provide status of nodes
     */
    private final NodeService nodeService;

    /**
     * Constructor injection: Spring passes the NodeService bean when it creates the controller.
     */
    public RestNodeStatusController(@Autowired NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /**
     * Return status of nodes to client
     *
     * @param dto NodeGetStatusDto Data Transfer Object which provide data to search node
     * @return status of nodes
     */
    @RequestMapping(value = "/list", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<?> nodeStatus(@RequestBody NodeGetStatusDto dto) {
        if(log.isDebugEnabled()) log.debug("handle request /node/node_status/list " + dto);
        ServiceEvent event = nodeStatusAsEvent(dto);
        // The body is the whole ServiceEvent, so HTTP clients receive the same object that message
        // clients receive.
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/node_status/list")
    @SendToUser("/service")
    public ServiceEvent nodeStatus(Request<NodeGetStatusDto> dto){
        if(log.isDebugEnabled()) log.debug("handle ws request /node/node_status/list " + dto);
        // Only the payload of the envelope reaches the service; the envelope's request id is set
        // on the reply for correlation.
        return nodeStatusAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Queries NodeService for node status and packages the answer, or the not-found outcome, in a
     * new ServiceEvent.
     */
    public ServiceEvent nodeStatusAsEvent(NodeGetStatusDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try{
            // On success the status data becomes the event payload; nothing else on the event is
            // changed.
            event.setPayload(nodeService.nodeStatus(dto));
        } catch (ObjectNotFoundException e){
            // Only ObjectNotFoundException is caught here.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            // The info text names the id from the request, so the client sees which node could not
            // be found.
            event.setInfo("Can not find node: " + dto.getId());
            log.error("Can not find node", e);
        }
        return event;
    }
}
