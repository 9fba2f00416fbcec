/*
 * Handles profile create, update, delete and list requests arriving either as HTTP POST under
 * /api/profile or as STOMP messages whose replies go to the sender's /service destination. Each
 * pair of entry points calls one shared *AsEvent method. That method calls ProfileService inside a
 * try block and records any failure on a ServiceEvent as a ResponseReason and an info string, so
 * exceptions from the service do not leave these methods. HTTP handlers map the event's status
 * onto the response code. Message handlers copy the incoming request id onto the returned event.
 */
package com.norvanix.oam.controller;

import com.norvanix.oam.dto.profile.ProfileCreateDto;
import com.norvanix.oam.dto.profile.ProfileDeleteDto;
import com.norvanix.oam.dto.profile.ProfileFindDto;
import com.norvanix.oam.dto.profile.ProfileUpdateDto;
import com.norvanix.oam.service.ObjectNotFoundException;
import com.norvanix.oam.service.ProfileService;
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
 * Responsible for handling all incoming requests to /api/profile section
 * Data Transfer objects:
 * {@link ProfileCreateDto}
 * {@link ProfileDeleteDto}
 * {@link ProfileFindDto}
 * {@link ProfileUpdateDto}
 */
@RequestMapping("/api/profile")
@RestController
public class RestProfileController {

    /**
     * slf4j instance for self logging
     */
    private static final Logger log = LoggerFactory.getLogger(RestProfileController.class);

    /**
     * Service object for provide such operations as delete, create, update and list profiles
     */
    private final ProfileService profileService;

    /**
     * Spring injects the ProfileService through this constructor; being package-private does not
     * stop Spring from calling it.
     */
    RestProfileController(@Autowired ProfileService profileService) {
        this.profileService = profileService;
    }

    /**
     * Create new profile
     *
     * @param dto ProfileCreateDto Data Transfer Object which provide data to create profile
     * @return state of profile creating
     */
    @RequestMapping(value = "/create", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<?> createProfile(@RequestBody ProfileCreateDto dto) {
        // The guard keeps dto's toString and the string concatenation from running unless debug
        // logging is on.
        if (log.isDebugEnabled()) log.debug("handle request /profile/create " + dto);
        ServiceEvent event = createProfileAsEvent(dto);
        // The event is both the response body and the source of the HTTP status, so success and
        // failure are told apart by the status the event reports.
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    /**
     * Message-based create: the Request envelope carries the DTO as payload plus a request id that
     * is echoed back on the reply.
     */
    @MessageMapping("/api/profile/create")
    @SendToUser("/service")
    public ServiceEvent createProfile(Request<ProfileCreateDto> dto){
        if (log.isDebugEnabled()) log.debug("handle request ws /profile/create " + dto);
        // setRequestId returns the same event, which lets the reply be tagged and returned in one
        // expression.
        return createProfileAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Update profile
     *
     * @param dto ProfileUpdateDto Data Transfer Object which provide data to update profile
     * @return state of profile updating
     */
    @RequestMapping(value = "/update", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<?> updateProfile(@RequestBody ProfileUpdateDto dto) {
        if (log.isDebugEnabled()) log.debug("handle request /profile/update " + dto);
        ServiceEvent event = updateProfileAsEvent(dto);
        // Same pattern as create: the event's status decides the HTTP response code and the event
        // itself is the body.
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/profile/update")
    @SendToUser("/service")
    public ServiceEvent updateProfile(Request<ProfileUpdateDto> dto){
        if (log.isDebugEnabled()) log.debug("handle request ws /profile/update " + dto);
        return updateProfileAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Delete profile
     *
     * @param dto ProfileDeleteDto Data Transfer Object which provide data to delete profiles
     * @return state of profile deleting
     */
    @RequestMapping(value = "/delete", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<?> deleteProfile(@RequestBody ProfileDeleteDto dto) {
        if (log.isDebugEnabled()) log.debug("handle request /profile/delete " + dto);
        ServiceEvent event = deleteProfileAsEvent(dto);
        // The delete outcome is reported only through the event; this method itself has no
        // separate success path.
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    @MessageMapping("/api/profile/delete")
    @SendToUser("/service")
    public ServiceEvent deleteProfile(Request<ProfileDeleteDto> dto){
        if (log.isDebugEnabled()) log.debug("handle request ws /profile/delete " + dto);
        return deleteProfileAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Provide list of profiles by condition
     *
     * @param dto ProfileFindDto Data Transfer Object which provide data to search profiles
     * @return list of profiles
     */
    @RequestMapping(value = "/list", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public ResponseEntity<?> listProfile(@RequestBody ProfileFindDto dto) {
        if (log.isDebugEnabled()) log.debug("handle request /profile/list " + dto);
        ServiceEvent event = listProfileAsEvent(dto);
        return ResponseEntity.status(event.getStatus()).body(event);
    }

    /**
     * Message-based listing; the reply goes to the calling user's /service destination with the
     * request id attached.
     */
    @MessageMapping("/api/profile/list")
    @SendToUser("/service")
    @ResponseBody
    public ServiceEvent listProfile(Request<ProfileFindDto> dto){
        if (log.isDebugEnabled()) log.debug("handle request ws /profile/list " + dto);
        return listProfileAsEvent(dto.getPayload()).setRequestId(dto.getRequestId());
    }

    /**
     * Fetches profiles matching the filter; the event holds the list on success or a reason and
     * info text on failure.
     */
    public ServiceEvent listProfileAsEvent(ProfileFindDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try {
            // The payload is set only if listProfile returns; if it throws, the catch branches
            // below fill in the reason instead.
            event.setPayload(profileService.listProfile(dto));
        } catch (ObjectNotFoundException e){
            // A missing object is reported as OBJECT_NOT_FOUND; the info text appends the
            // exception's toString, its class name and message.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not find profile: " + e);
            log.error("Can not find profile", e);
        } catch (Exception e){
            // Every other exception becomes PERSIST_EXCEPTION, so callers can tell a lookup miss
            // from other failures.
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not find profile: " + e);
            log.error("Can not find profile", e);
        }
        return event;
    }

    /**
     * Applies the update and reports success as an event with nothing set on it; failures fill in
     * reason and info from the caught exception.
     */
    public ServiceEvent updateProfileAsEvent(ProfileUpdateDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try{
            profileService.updateProfile(dto);
        } catch (ObjectNotFoundException e){
            // This catch is listed before the general Exception catch, so not-found failures get
            // their own reason rather than PERSIST_EXCEPTION.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not update profile: " + e);
            log.error("Can not update profile", e);
        } catch (Exception e){
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not update profile: " + e);
            log.error("Can not update profile", e);
        }
        return event;
    }

    /**
     * Same structure as updateProfileAsEvent, with delete-specific messages.
     */
    public ServiceEvent deleteProfileAsEvent(ProfileDeleteDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try{
            profileService.deleteProfile(dto);
        } catch (ObjectNotFoundException e){
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not delete profile: " + e);
            log.error("Can not delete profile", e);
        } catch (Exception e){
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not delete profile: " + e);
            log.error("Can not delete profile", e);
        }
        return event;
    }

    /**
     * Creation returns no payload; the event tells only whether ProfileService accepted the new
     * profile.
     */
    public ServiceEvent createProfileAsEvent(ProfileCreateDto dto){
        ServiceEvent event = new ServiceEvent<>();
        try {
            profileService.createProfile(dto);
        } catch (ObjectNotFoundException e){
            // A create can also end in OBJECT_NOT_FOUND when ProfileService throws
            // ObjectNotFoundException.
            event.setReason(ResponseReason.OBJECT_NOT_FOUND);
            event.setInfo("Can not create profile: " + e);
            log.error("Can not create profile", e);
        } catch (Exception e){
            event.setReason(ResponseReason.PERSIST_EXCEPTION);
            event.setInfo("Can not create profile: " + e);
            log.error("Can not create profile", e);
        }
        return event;
    }
}
