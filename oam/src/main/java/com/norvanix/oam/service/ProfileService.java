/*
 * Keeps profiles, each a name, a rate and linked metrics and rules, in the profile repository, and
 * gives them out as DTOs. The DTOs carry only the ids of the linked metrics and rules, and those
 * ids are resolved back to entities on create and update. Update and delete send a PROFILE_EDIT
 * NodeChangeEvent to the PullServiceManager after the repository call, but creation sends none.
 */
package com.norvanix.oam.service;

import com.norvanix.oam.dto.profile.ProfileCreateDto;
import com.norvanix.oam.dto.profile.ProfileDeleteDto;
import com.norvanix.oam.dto.profile.ProfileDto;
import com.norvanix.oam.dto.profile.ProfileFindDto;
import com.norvanix.oam.dto.profile.ProfileUpdateDto;
import com.norvanix.oam.logflow.EventType;
import com.norvanix.oam.logflow.NodeChangeEvent;
import com.norvanix.oam.logflow.PullServiceManager;
import com.norvanix.oam.model.Metric;
import com.norvanix.oam.model.Profile;
import com.norvanix.oam.model.ProfileRule;
import com.norvanix.oam.repository.MetricRepository;
import com.norvanix.oam.repository.ProfileRepository;
import com.norvanix.oam.repository.ProfileRuleRepository;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Service
public class ProfileService extends AbstractDtoService<Profile, ProfileDto> {

    @Autowired
    private ProfileRepository profileRepository;
    @Autowired
    private MetricRepository metricRepository;
    @Autowired
    private PullServiceManager pullServiceManager;
    @Autowired
    private ProfileRuleRepository profileRuleRepository;

    @Override
    protected Type getDirectType() {
        return Profile.class;
    }

    @Override
    protected Type getReverseType() {
        return ProfileDto.class;
    }

    /**
     * A non-null id selects one profile and throws ObjectNotFoundException if it is absent; a null
     * id returns every profile. Each profile is mapped field by field, so a profile linked to
     * metrics 3 and 7 yields metrics [3, 7].
     */
    public List<ProfileDto> listProfile(ProfileFindDto dto) throws ObjectNotFoundException {
        List<Profile> list = new ArrayList<>();
        if (dto.getId() != null) {
            Profile p = profileRepository.findById(dto.getId()).orElseThrow(() -> new ObjectNotFoundException("Can not find profile with id: " + dto.getId()));
            list.add(p);
        } else {
            list.addAll(profileRepository.findAll());
        }

        return list.stream().map(item -> {
            ProfileDto d = new ProfileDto();
            d.setId(item.getId());
            d.setName(item.getName());
            d.setRate(item.getRate());
            d.setMetrics(item.getMetrics().stream().map(Metric::getId).collect(Collectors.toList()));
            d.setRules(item.getRules().stream().map(ProfileRule::getId).collect(Collectors.toList()));
            return d;
        }).collect(Collectors.toList());

    }

    /**
     * Name, rate, metrics and rules are all replaced, not merged. An empty metrics list in the DTO
     * therefore unlinks every metric, and a null list fails with NullPointerException before
     * anything is saved.
     */
    public void updateProfile(ProfileUpdateDto dto) throws ObjectNotFoundException {
        Profile profile = profileRepository.findById(dto.getId()).orElse(null);
        if (profile == null) {
            throw new ObjectNotFoundException("Profile with id " + dto.getId() + " not found ");
        }
        profile.setName(dto.getName());
        profile.setRate(dto.getRate());
        profile.setMetrics(dto.getMetrics().stream().map(e -> metricRepository.getOne(e)).collect(Collectors.toList()));
        profile.setRules(dto.getRules().stream().map(e -> profileRuleRepository.getOne(e)).collect(Collectors.toList()));
        profileRepository.save(profile);
        // The event is queued only after save returns, so a save that throws sends no event.
        pullServiceManager.addEvent(new NodeChangeEvent(profile.getId(), EventType.PROFILE_EDIT));
    }

    public void deleteProfile(ProfileDeleteDto dto) throws ObjectNotFoundException {
        // The existence check turns a missing id into ObjectNotFoundException and keeps an event
        // from being sent for a profile that was never there.
        if (profileRepository.existsById(dto.getId())) {
            profileRepository.deleteById(dto.getId());
            // Deletion reports the same PROFILE_EDIT event type that update uses.
            pullServiceManager.addEvent(new NodeChangeEvent(dto.getId(), EventType.PROFILE_EDIT));
            return;
        }
        throw new ObjectNotFoundException("Profile with id " + dto.getId() + " not found ");

    }


    /**
     * Every stored profile is loaded and compared by exact, case-sensitive name. Any match throws
     * ObjectNotFoundException before anything is saved, so two profiles never share a name through
     * this method.
     */
    public void createProfile(@RequestBody ProfileCreateDto dto) throws ObjectNotFoundException {
        List<Profile> list = profileRepository.findAll();
        if (list != null) {
            for (Profile profile : list) {
                if (profile.getName().equals(dto.getName())) {
                    throw new ObjectNotFoundException("Profile with id " + dto.getId() + " not found ");
                }
            }
        }
        Profile p = new Profile();
        p.setRate(dto.getRate());
        p.setName(dto.getName());
        p.setMetrics(dto.getMetrics().stream().map(e -> metricRepository.getOne(e)).collect(Collectors.toList()));
        p.setRules(dto.getRules().stream().map(e -> profileRuleRepository.getOne(e)).collect(Collectors.toList()));
        // Unlike update and delete, creation queues no NodeChangeEvent.
        profileRepository.save(p);
    }
}
