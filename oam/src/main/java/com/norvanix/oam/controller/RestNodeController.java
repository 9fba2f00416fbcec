/*
 * Exposes node update, delete and listing through two transports: HTTP POST endpoints under
 * /api/node, and STOMP message mappings whose replies go to the sending user's /service
 * destination. For each operation, both entry points call one shared *AsEvent method. That method
 * calls NodeService and turns the outcome into a ServiceEvent, catching exceptions and recording a
 * ResponseReason and an info text instead of throwing. HTTP handlers use the event's status as the
 * response status and send the event as the body. Message handlers copy the request id from the
 * incoming Request envelope onto the event, so the client can match the reply.
 */
package com.norvanix.oam.controller;

import com.norvanix.oam.dto.node.NodeDeleteDto;
import com.norvanix.oam.dto.node.NodeFindDto;
import com.norvanix.oam.dto.node.NodeUpdateDto;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Responsible for handling all incoming requests to /api/node section
 * Data Transfer objects:
 * {@link NodeDeleteDto}
 * {@link NodeFindDto}
 * {@link NodeUpdateDto}
 */
@RequestMapping("/api/node")
@RestController
public class RestNodeController {

    /**
     * slf4j instance for self logging
     */
    private static final Logger log = LoggerFactory.getLogger(RestNodeController.class);

    /**
     * Service object for provide such operations as update, delete, list node
     */
    private final NodeService nodeService;

    /**
     * Spring supplies the NodeService through this constructor; the field is final, so the service
     * is fixed for the controller's lifetime.
     */
    public RestNodeController(@Autowired NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /**
     * Update node information
     *
     * @param dto NodeUpdateDto as provided data to update
     * @return result of update
     */
    @RequestMapping(value = "/update", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<?> updateNode(@RequestBody NodeUpdateDto dto) {
        // The isDebugEnabled guard skips building the concatenated message, including dto's
        // toString, when debug logging is off.
        if(log.isDebugEnabled()) log.debug("handle request /node/update " + dto);
        // The work is done in updateNodeAsEvent so that the HTTP and message variants report
        // success and failure identically.
        ServiceEvent event = updateNodeAsEvent(dto);
        // The HTTP status comes from the event, so a failure recorded on it is reflected in the
        // response code rather than raised as an exception.
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    /**
     * WebSocket counterpart of the HTTP update; the returned event is serialized and sent only to
     * the user who sent the message, at /service.
     */
    @MessageMapping("/api/node/update")
    @SendToUser("/service")
    public ServiceEvent updateNode(Request<NodeUpdateDto> dto) {
        if(log.isDebugEnabled()) log.debug("handle request /node/update " + dto);
        // setRequestId returns the event, so the request id from the envelope is attached and the
        // same event is returned in one step.
        return updateNodeAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Delete node
     *
     * @param dto NodeDeleteDto Data Transfer Object which provide data to delete node
     * @return state of deleting
     */
    @RequestMapping(value = "/delete", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<?> deleteNode(@RequestBody NodeDeleteDto dto) {
        if(log.isDebugEnabled()) log.debug("handle request /node/delete");
        ServiceEvent event = deleteNodeAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/node/delete")
    @SendToUser("/service")
    public ServiceEvent deleteNode(Request<NodeDeleteDto> dto){
        if(log.isDebugEnabled()) log.debug("handle request ws /node/delete");
        // Unwraps the payload for the shared delete logic and echoes the caller's request id on
        // the reply.
        return deleteNodeAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Provide information about nodes by condition
     *
     * @param dto NodeFindDto Data Transfer Object which provide data to search nodes
     * @return info about nodes by filter
     */
    @RequestMapping(value = "/list", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<?> listNode(@RequestBody NodeFindDto dto) {
        if(log.isDebugEnabled()) log.debug("handle request /node/list " + dto);
        ServiceEvent event = listNodeAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/node/list")
    @SendToUser("/service")
    public ServiceEvent listNode(Request<NodeFindDto> dto){
        if(log.isDebugEnabled()) log.debug("handle request /node/list " + dto);
        return listNodeAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Runs the search and returns an event that carries either the result list as payload or a
     * reason and message describing the failure.
     */
    public ServiceEvent listNodeAsEvent(NodeFindDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try{
            // The payload is set only when listNode returns normally; on either catch branch it is
            // left as the new event had it.
            event.setPayload(nodeService.listNode(dto));
        } catch (ObjectNotFoundException e){
            // The ObjectNotFoundException catch is listed first, so it is matched before the
            // general Exception catch below.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            // The message uses the id from the request, not the exception text, so a missing node
            // is reported by the id the client searched for.
            event.setInfo("Can not find node by id: " + dto.getId());
            log.error("Can not find node by id " + dto.getId(), e);
        } catch (Exception e){
            // Any other exception is reported as PERSIST_EXCEPTION; concatenating e gives its
            // toString, that is, the exception class name plus its message.
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not find node: " + e);
            log.error("Can not find node", e);
        }
        return event;
    }

    /**
     * On success no reason, info or payload is set, so the caller receives the event in its
     * freshly constructed state.
     */
    public ServiceEvent deleteNodeAsEvent(NodeDeleteDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try {
            nodeService.deleteNode(dto);
        } catch (ObjectNotFoundException e){
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not delete node: " + e);
            log.error("Can not delete node", e);
        } catch (Exception e){
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not delete node: " + e);
            log.error("Can not delete node", e);
        }
        return event;
    }

    /**
     * Same shape as deleteNodeAsEvent: a not-found and a general branch set the reason and info,
     * and success returns the event untouched.
     */
    public ServiceEvent updateNodeAsEvent(NodeUpdateDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try{
            nodeService.updateNode(dto);
        } catch (ObjectNotFoundException e){
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not update node: " + e);
            log.error("Can not update node", e);
        } catch (Exception e){
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not update node: " + e);
            log.error("Can not update node", e);
        }
        return event;
    }
}
