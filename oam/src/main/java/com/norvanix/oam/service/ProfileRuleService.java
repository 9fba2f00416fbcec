/*
 * Creates, updates, deletes and lists profile rules, each linked to profiles by id through JPA
 * references. Only updateRule announces the change to PullServiceManager, with a RULE_EDIT event;
 * creation and deletion queue no event. Listing can narrow first by rule id and then by profile
 * id.
 */
package com.norvanix.oam.service;

import com.norvanix.oam.dto.rule.RuleCreateDto;
import com.norvanix.oam.dto.rule.RuleDeleteDto;
import com.norvanix.oam.dto.rule.RuleDto;
import com.norvanix.oam.dto.rule.RuleFindDto;
import com.norvanix.oam.dto.rule.RuleUpdateDto;
import com.norvanix.oam.logflow.EventType;
import com.norvanix.oam.logflow.NodeChangeEvent;
import com.norvanix.oam.logflow.PullServiceManager;
import com.norvanix.oam.model.Profile;
import com.norvanix.oam.model.ProfileRule;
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
public class ProfileRuleService extends AbstractDtoService<ProfileRule, RuleDto> {

    @Autowired
    private ProfileRepository profileRepository;

    @Autowired
    private ProfileRuleRepository profileRuleRepository;

    @Autowired
    private PullServiceManager pullServiceManager;

    @Override
    protected Type getDirectType() {
        return ProfileRule.class;
    }

    @Override
    protected Type getReverseType() {
        return RuleDto.class;
    }

    public void createRule(@RequestBody RuleCreateDto dto) throws ObjectNotFoundException {
        // Name uniqueness is enforced by scanning every rule in memory; a duplicate name aborts
        // with ObjectNotFoundException before anything is saved.
        List<ProfileRule> list = profileRuleRepository.findAll();
        if (list != null) {
            //find profile rule with the same name
            for (ProfileRule profileRule : list) {
                if (profileRule.getName().equals(dto.getName())) {
                    throw new ObjectNotFoundException("Can not find Profile with name: " + dto.getName());
                }
            }
        }
        ProfileRule rule = new ProfileRule();
        rule.setType(dto.getType());
        rule.setName(dto.getName());
        rule.setValue(dto.getValue());
        // Profile ids become getOne references, so unknown ids are not checked at this point.
        rule.setProfiles(dto.getProfiles().stream().map(e -> profileRepository.getOne(e)).collect(Collectors.toList()));
        profileRuleRepository.save(rule);
    }

    public void updateRule(RuleUpdateDto dto) throws ObjectNotFoundException {
        ProfileRule rule = profileRuleRepository.findById(dto.getId()).orElseThrow(() -> new ObjectNotFoundException("Can not find rule with id " + dto.getId()));
        rule.setName(dto.getName());
        rule.setValue(dto.getValue());
        rule.setType(dto.getType());
        // The profile links are replaced wholesale, so profile ids missing from the request are
        // unlinked from the rule.
        rule.setProfiles(dto.getProfiles().stream().map(e -> profileRepository.getOne(e)).collect(Collectors.toList()));
        profileRuleRepository.save(rule);
        // The event is queued only after the save and carries the rule id.
        pullServiceManager.addEvent(new NodeChangeEvent(rule.getId(), EventType.RULE_EDIT));
    }

    public void deleteRule(RuleDeleteDto dto) throws ObjectNotFoundException {
        // existsById is checked first, so a missing id is reported as ObjectNotFoundException.
        if (profileRuleRepository.existsById(dto.getId())) {
            profileRuleRepository.deleteById(dto.getId());
        } else {
            throw new ObjectNotFoundException("Can not find Rule with id: " + dto.getId());
        }
    }

    public List<RuleDto> listRule(RuleFindDto dto) throws ObjectNotFoundException {
        List<ProfileRule> list = new ArrayList<>();
        // A given id must exist or ObjectNotFoundException is thrown; otherwise all rules are
        // taken.
        if(dto.getId() != null) {
            ProfileRule p = profileRuleRepository.findById(dto.getId()).orElseThrow(() -> new ObjectNotFoundException("Can not find rule with id " + dto.getId()));
            list.add(p);
        } else {
            list.addAll(profileRuleRepository.findAll());
        }
        // The profile filter runs after the id step, so asking for rule 4 with profile 2 returns
        // [rule 4] only if rule 4 is linked to profile 2, and an empty list otherwise.
        if (dto.getProfile() != null) {
            list = list.stream().filter(e -> e.getProfiles().stream().filter(p -> p.getId() == dto.getProfile()).count() > 0).collect(Collectors.toList());
        }
        return list.stream().map(item -> {
            RuleDto r = new RuleDto();
            r.setId(item.getId());
            r.setName(item.getName());
            r.setType(item.getType());
            r.setValue(item.getValue());
            // Profiles are returned as ids only.
            r.setProfiles(item.getProfiles().stream().map(Profile::getId).collect(Collectors.toList()));
            return r;
        }).collect(Collectors.toList());
    }
}
