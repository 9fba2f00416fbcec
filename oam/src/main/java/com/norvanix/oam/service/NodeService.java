/*
 * Manages monitored nodes: it builds the server configuration a node fetches by host name, finds
 * nodes by profile or rule, lists nodes as DTOs and reports their status. updateNode saves new
 * profile links and then queues an EDIT event, while deleteNode only queues a DELETE event, both
 * through PullServiceManager. Status data comes from PullServiceManager, not from the repository.
 */
package com.norvanix.oam.service;

import com.norvanix.oam.dto.node.NodeDeleteDto;
import com.norvanix.oam.dto.node.NodeDto;
import com.norvanix.oam.dto.node.NodeFindDto;
import com.norvanix.oam.dto.node.NodeGetStatusDto;
import com.norvanix.oam.dto.node.NodeStatusDto;
import com.norvanix.oam.dto.node.NodeUpdateDto;
import com.norvanix.oam.logflow.EventType;
import com.norvanix.oam.logflow.NodeChangeEvent;
import com.norvanix.oam.logflow.PullServiceManager;
import com.norvanix.oam.model.Node;
import com.norvanix.oam.model.Profile;
import com.norvanix.oam.protocol.dto.ServerConfigDto;
import com.norvanix.oam.protocol.dto.ServerConfigRuleDto;
import com.norvanix.oam.repository.NodeRepository;
import com.norvanix.oam.repository.ProfileRepository;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;

@Service
public class NodeService extends AbstractDtoService<Node, NodeDto> {

    @Autowired
    private NodeRepository nodeRepository;

    @Autowired
    private PullServiceManager pullServiceManager;

    @Autowired
    private ProfileRepository profileRepository;

    @Override
    protected Type getDirectType() {
        return Node.class;
    }

    @Override
    protected Type getReverseType() {
        return NodeDto.class;
    }


    /**
     * Method returns configuration profile
     */
    @Transactional
    public List<ServerConfigDto> getServerConfigByHostName(String hostname) {
        // Deleted nodes are skipped, so an unknown or deleted host name returns null instead of an
        // empty list; the transaction keeps the profile, metric and rule collections readable
        // while they are walked.
        Node node = nodeRepository.findNodeByHostNameAndDeletedIsFalse(hostname);
        if (node == null) {
            return null;
        }
        List<ServerConfigDto> configs = new ArrayList<>();
        // One ServerConfigDto is built per profile, so a node with two profiles gets two configs,
        // each with its own rate, metric names and rules.
        node.getProfiles().forEach(profile -> {
            ServerConfigDto config = new ServerConfigDto();
            Set<String> metrics = new HashSet<>();
            // Metric enum names go into a set, so duplicates within one profile collapse into one
            // entry.
            profile.getMetrics().forEach(metric -> metrics.add(metric.getEnumName()));
            config.setRate(profile.getRate());
            config.setMetrics(metrics);
            // The rules set must exist before the loop below adds to it through config.getRules().
            config.setRules(new HashSet<>());
            profile.getRules().forEach(rule -> {
                ServerConfigRuleDto ruleConfig = new ServerConfigRuleDto();
                ruleConfig.setFilterType(rule.getType());
                ruleConfig.setFilterValue(rule.getValue());
                config.getRules().add(ruleConfig);
            });
            configs.add(config);
        });

        return configs;
    }

    /**
     * Finds all the nodes where is profile id
     */
    public List<Node> findNodePerProfile(Long id){
        // Loads every node and filters in memory, keeping each node that has at least one profile
        // matching the id.
        List<Node> list = nodeRepository.findAll();
        return list.stream().filter(node -> node.getProfiles().stream().filter(profile -> profile.getId() == id).count() > 0).collect(Collectors.toList());
    }

    /**
     * Finds all the nodes where is rule id
     */
    public List<Node> findNodePerRule(Long id){
        // Uses the same in-memory scan one level deeper: a node matches when any of its profiles
        // contains a rule with the id.
        List<Node> list = nodeRepository.findAll();
        return list.stream().filter(node -> node.getProfiles().stream().filter(profile -> profile.getRules().stream().filter(rule -> rule.getId() == id).count() > 0).count() > 0).collect(Collectors.toList());
    }

    public List<NodeDto> listNode(NodeFindDto dto) throws ObjectNotFoundException {
        List<Node> nodes = new ArrayList<>();
        // A given id must exist or ObjectNotFoundException is thrown; otherwise all nodes are
        // listed, including any whose deleted flag is set.
        if(dto.getId() != null) {
            Node node = nodeRepository.findById(dto.getId()).orElseThrow(() -> new ObjectNotFoundException("Can not find rule with id " + dto.getId()));
            nodes.add(node);
        } else {
            nodes.addAll(nodeRepository.findAll());
        }
        return nodes.stream().map(item -> {
            NodeDto n = new NodeDto();
            n.setHostName(item.getHostName());
            n.setIp(item.getIp());
            n.setId(item.getId());
            // Profiles are flattened to their ids in the DTO.
            n.setProfiles(item.getProfiles().stream().map(Profile::getId).collect(Collectors.toList()));
            return n;
        }).collect(Collectors.toList());
    }

    /**
     * Delete WebRTC-Server node
     */
    public void deleteNode(@RequestBody NodeDeleteDto dto) throws ObjectNotFoundException {
        // Only existence is checked here; this method does not remove the node row and only queues
        // the DELETE event for PullServiceManager.
        Node node = nodeRepository.findById(dto.getId()).orElseThrow(() -> new ObjectNotFoundException("Can not find node with id " + dto.getId()));
        pullServiceManager.addEvent(new NodeChangeEvent(node.getId(), EventType.DELETE));
    }

    public void updateNode(NodeUpdateDto dto) throws ObjectNotFoundException {
        Node node = nodeRepository.findById(dto.getId()).orElseThrow(() -> new ObjectNotFoundException("Can not find node with id " + dto.getId()));
        // The node's profile list is replaced wholesale by references to the given profile ids, so
        // ids left out are unlinked and an empty list removes all links.
        node.setProfiles(dto.getProfiles().stream().map(e -> profileRepository.getOne(e)).collect(Collectors.toList()));
        nodeRepository.save(node);
        pullServiceManager.addEvent(new NodeChangeEvent(node.getId(), EventType.EDIT));
    }

    /**
     * Method return node states
     */
    public List<NodeStatusDto> nodeStatus(NodeGetStatusDto dto) throws ObjectNotFoundException {
        List<NodeStatusDto> list = pullServiceManager.getNodeStatus();
        if (dto.getId() != null) {
            // With an id, an empty filtered list is an error; asking for node 9 when only nodes 1
            // and 2 report a status throws.
            List<NodeStatusDto> l = list.stream().filter(e -> e.getId().equals(dto.getId())).collect(Collectors.toList());
            if (l.isEmpty()) {
                throw new ObjectNotFoundException("Can not find node status with node id: " + dto.getId());
            }
            return l;
        }
        return list;
    }


}
