/*
 * Serves create, update, delete and list operations for profile rules, both over HTTP under
 * /api/rule and through STOMP message mappings that reply to the sender's /service destination.
 * For each operation, the two entry points share one *AsEvent method. That method calls
 * ProfileRuleService and records the outcome on a ServiceEvent instead of letting an exception
 * escape. HTTP handlers derive the response status from the event and return it as the body.
 * Message handlers echo the request id from the Request envelope onto the event.
 */
package com.norvanix.oam.controller;

import com.norvanix.oam.dto.rule.RuleCreateDto;
import com.norvanix.oam.dto.rule.RuleDeleteDto;
import com.norvanix.oam.dto.rule.RuleFindDto;
import com.norvanix.oam.dto.rule.RuleUpdateDto;
import com.norvanix.oam.service.ObjectNotFoundException;
import com.norvanix.oam.service.ProfileRuleService;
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
 * Responsible for handling all incoming requests to /api/rule section
 * Data Transfer objects:
 * {@link RuleCreateDto}
 * {@link RuleDeleteDto}
 * {@link RuleFindDto}
 * {@link RuleUpdateDto}
 */
@RequestMapping("/api/rule")
@RestController
public class RestProfileRuleController {

    /**
     * slf4j instance for self logging
     */
    private static final Logger log = LoggerFactory.getLogger(RestProfileRuleController.class);

    /**
     * Service for rule create, update, delete and list; it is set once by the constructor.
     */
    private final ProfileRuleService profileRuleService;

    /**
     * Spring passes the ProfileRuleService bean here when it builds the controller.
     */
    public RestProfileRuleController(@Autowired ProfileRuleService profileRuleService) {
        this.profileRuleService = profileRuleService;
    }

    /**
     * Create new rule
     *
     * @param dto RuleCreateDto Data Transfer Object which provide data to create rule
     * @return state of rule creation
     */
    @RequestMapping("/create")
    @ResponseBody
    public ResponseEntity<?> createRule(@RequestBody RuleCreateDto dto){
        // The create, update and delete mappings name no HTTP method or content type, so unlike
        // /list they accept any HTTP method.
        if(log.isDebugEnabled()) log.debug("handle request /rule/create " + dto);
        ServiceEvent event = createRuleAsEvent(dto);
        // The event's status becomes the HTTP response code and the event is the body, matching
        // what the message route returns.
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/rule/create")
    @SendToUser("/service")
    public ServiceEvent createRule(Request<RuleCreateDto> dto){
        if(log.isDebugEnabled()) log.debug("handle request ws /rule/create " + dto);
        // Only the payload goes to the shared logic; the envelope's request id is put on the reply
        // so the client can pair it with its message.
        return createRuleAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Update rule
     *
     * @param dto RuleUpdateDto Data Transfer Object which provide data to update rule
     * @return state of rule updating
     */
    @RequestMapping("/update")
    @ResponseBody
    public ResponseEntity<?> updateRule(@RequestBody RuleUpdateDto dto){
        if(log.isDebugEnabled()) log.debug("handle request /rule/update " + dto);
        ServiceEvent event = updateRuleAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/rule/update")
    @SendToUser("/service")
    public ServiceEvent updateRule(Request<RuleUpdateDto> dto){
        if(log.isDebugEnabled()) log.debug("handle request ws /rule/update " + dto);
        return updateRuleAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Delete rule
     *
     * @param dto RuleDeleteDto Data Transfer Object which provide data to delete rule
     * @return state of rule deleting
     */
    @RequestMapping("/delete")
    @ResponseBody
    public ResponseEntity<?> deleteRule(@RequestBody RuleDeleteDto dto){
        // The debug message here does not include the DTO, unlike the message-based delete below.
        if(log.isDebugEnabled()) log.debug("handle request /rule/delete");
        ServiceEvent event = deleteRuleAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/rule/delete")
    @SendToUser("/service")
    public ServiceEvent deleteRule(Request<RuleDeleteDto> dto){
        if(log.isDebugEnabled()) log.debug("handle request ws /rule/delete " + dto);
        return deleteRuleAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Provide list of rules by condition
     *
     * @param dto RuleFindDto Data Transfer Object which provide data to search rules
     * @return list of rules
     */
    @RequestMapping(value = "/list", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<?> listRule(@RequestBody RuleFindDto dto) {
        if(log.isDebugEnabled()) log.debug("handle request /rule/list " + dto);
        ServiceEvent event = listRuleAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/rule/list")
    @SendToUser("/service")
    @ResponseBody
    public ServiceEvent listRule(Request<RuleFindDto> dto){
        if(log.isDebugEnabled()) log.debug("handle request ws /rule/list " + dto);
        // The listing result, or the failure reason, reaches the user at /service tagged with the
        // incoming request id.
        return listRuleAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Creates the rule; on success the event is returned with nothing set, and on failure it
     * carries a reason and the exception text.
     */
    public ServiceEvent createRuleAsEvent(RuleCreateDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try{
            profileRuleService.createRule(dto);
        } catch (ObjectNotFoundException e){
            // ObjectNotFoundException is caught first so it is matched before the general
            // Exception catch.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not create rule: " + e);
            log.error("Can not create rule", e);
        } catch (Exception e){
            // Any other exception from createRule is also reported here with the OBJECT_NOT_FOUND
            // reason and its toString text.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not create rule: " + e);
            log.error("Can not create rule", e);
        }
        return event;
    }

    /**
     * Update follows the same shape as create: no payload, only a reason and info when the service
     * throws.
     */
    public ServiceEvent updateRuleAsEvent(RuleUpdateDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try{
            profileRuleService.updateRule(dto);
        } catch (ObjectNotFoundException e){
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not update rule: " + e);
            log.error("Can not update rule", e);
        } catch (Exception e){
            // Other exceptions from updateRule are reported with the same OBJECT_NOT_FOUND reason
            // as a lookup miss.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not update rule: " + e);
            log.error("Can not update rule", e);
        }
        return event;
    }

    /**
     * Deletes the rule described by the DTO and reports the outcome on a new event.
     */
    public ServiceEvent deleteRuleAsEvent(RuleDeleteDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try{
            profileRuleService.deleteRule(dto);
        } catch (ObjectNotFoundException e){
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not delete rule: " + e);
            log.error("Can not delete rule", e);
        } catch (Exception e){
            // Non-lookup failures from deleteRule also end with the OBJECT_NOT_FOUND reason and
            // the exception's toString as info.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not delete rule: " + e);
            log.error("Can not delete rule", e);
        }
        return event;
    }

    /**
     * Returns an event whose payload is the matching rules, or whose reason and info describe why
     * the search failed.
     */
    public ServiceEvent listRuleAsEvent(RuleFindDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try{
            // The payload is assigned only after listRule returns, so a thrown exception leaves it
            // as the new event had it.
            event.setPayload(profileRuleService.listRule(dto));
        } catch (ObjectNotFoundException e){
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not find rule: " + e);
            log.error("Can not find rule", e);
        } catch (Exception e){
            // Any other exception from listRule is also reported as OBJECT_NOT_FOUND, with its
            // class name and message in the info text.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not find rule: " + e);
            log.error("Can not find rule", e);
        }
        return event;
    }
}
