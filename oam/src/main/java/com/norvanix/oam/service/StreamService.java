/*
 * Answers stream queries for one node from two sources: the live streams held by that node's
 * PullService, and the stored history in the stream repository. Both queries pick the node by
 * hostname first, then by IP, then by node id, and treat empty strings as unset. Both then apply
 * optional exact-match filters on media id, name and status. A third method deletes, in the
 * background, a node together with its stream rows and their status rows, using direct SQL.
 */
package com.norvanix.oam.service;

import com.norvanix.oam.dto.stream.StreamDto;
import com.norvanix.oam.dto.stream.StreamFindDto;
import com.norvanix.oam.logflow.PullService;
import com.norvanix.oam.logflow.PullServiceManager;
import com.norvanix.oam.logflow.StreamItem;
import com.norvanix.oam.model.Node;
import com.norvanix.oam.model.Stream;
import com.norvanix.oam.repository.NodeRepository;
import com.norvanix.oam.repository.StreamRepository;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class StreamService extends AbstractDtoService<Stream, StreamDto> {
    private static final Logger log = LoggerFactory.getLogger(StreamService.class);

    @Autowired
    private StreamRepository streamRepository;
    @Autowired
    private NodeRepository nodeRepository;
    @Autowired
    private PullServiceManager pullServiceManager;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    protected Type getDirectType() {
        return Stream.class;
    }

    @Override
    protected Type getReverseType() {
        return StreamDto.class;
    }


    /**
     * Returns live streams as maps made by StreamItem::createDto. If no PullService is found for
     * the chosen node, it throws ObjectNotFoundException, which means the node is not connected.
     */
    public List<Map<String, Object>> listStream(StreamFindDto dto) throws ObjectNotFoundException {
        PullService service;
        // A hostname wins over an IP, and an IP wins over the node id. If both strings are blank,
        // the node id is used even when it is null.
        if (dto.getNodeHostName() != null && !dto.getNodeHostName().isEmpty()) {
            service = pullServiceManager.getPullByHostName(dto.getNodeHostName());
        } else if (dto.getNodeIp() != null && !dto.getNodeIp().isEmpty()) {
            service = pullServiceManager.getPullByIp(dto.getNodeIp());
        } else {
            service = pullServiceManager.getPullById(dto.getNode());
        }
        List<StreamItem> result = new ArrayList<>();
        if (service != null) {
            // With a media id, only that single active stream is taken, and the closed flag is not
            // checked on this path.
            if (dto.getMediaId() != null && !dto.getMediaId().isEmpty()) {
                StreamItem item = service.getActiveStreamByMediaId(dto.getMediaId());
                if (item != null) {
                    result.add(item);
                }
            } else {
                // Without a media id, closed streams are dropped unless showClosed is set.
                result.addAll(service.getActiveStream().stream().filter(i -> !i.closed || dto.getShowClosed()).collect(Collectors.toList()));
            }
            // Each filter is active only for a non-empty value. Status must equal the stream
            // status enum's name() exactly, with the same case.
            boolean mediaIsFiltered = dto.getMediaId() != null && !dto.getMediaId().isEmpty();
            boolean nameIsFiltered = dto.getName() != null && !dto.getName().isEmpty();
            boolean statusIsFiltered = dto.getStatus() != null && !dto.getStatus().isEmpty();
            return result.stream()
                    .filter(e -> !mediaIsFiltered || e.mediaId.equals(dto.getMediaId()))
                    .filter(e -> !nameIsFiltered || e.name.equals(dto.getName()))
                    .filter(e -> !statusIsFiltered || dto.getStatus().equals(e.status.name()))
                    .map(StreamItem::createDto)
                    .collect(Collectors.toList());
        } else {
            throw new ObjectNotFoundException("Node with id " + dto.getNode() + " is not connected");
        }
    }

    /**
     * All streams of the matched node or nodes are loaded with offset 0 and limit Long.MAX_VALUE,
     * and then filtered and paged in memory. Total counts therefore stay right under filtering,
     * but the cost grows with the size of the history.
     */
    public List<StreamDto> listHistory(StreamFindDto dto) throws ObjectNotFoundException {
        List<Stream> result = new ArrayList<>();
        // A limit that is null or 0 becomes 100, and a null offset becomes 0. For example, limit
        // 20 with offset 40 returns matches 41 to 60.
        long limit = dto.getLimit() == null || dto.getLimit() == 0 ? 100 : dto.getLimit();
        long offset = dto.getOffset() == null ? 0 : dto.getOffset();
        if (dto.getNodeHostName() != null && !dto.getNodeHostName().isEmpty()) {
            // Only a node that is not marked deleted matches the hostname.
            Node node = nodeRepository.findNodeByHostNameAndDeletedIsFalse(dto.getNodeHostName());
            if (node == null) {
                throw new ObjectNotFoundException("Can not find node with hostname " + dto.getNodeHostName());
            }
            result.addAll(streamRepository.findByNode(node.getId(), 0, Long.MAX_VALUE));
        } else if (dto.getNodeIp() != null && !dto.getNodeIp().isEmpty()) {
            // One IP can match several nodes. Their histories are joined in the order the nodes
            // come back, before filtering and paging.
            List<Node> nodes = nodeRepository.findNodeByIp(dto.getNodeIp());
            if (nodes == null || nodes.isEmpty()) {
                throw new ObjectNotFoundException("Can not find node with ip " + dto.getNodeIp());
            }
            nodes.forEach(n -> result.addAll(streamRepository.findByNode(n.getId(), 0, Long.MAX_VALUE)));
        } else {
            // With no hostname, IP or node id, the query is refused rather than reading every
            // node's history.
            if (dto.getNode() != null) {
                Node node = nodeRepository.findById(dto.getNode()).orElseThrow(() -> new ObjectNotFoundException("Can not find node with id " + dto.getNode()));
                result.addAll(streamRepository.findByNode(node.getId(), 0, Long.MAX_VALUE));
            } else {
                throw new ObjectNotFoundException("Specify host criteria");
            }
        }
        boolean mediaIsFiltered = dto.getMediaId() != null && !dto.getMediaId().isEmpty();
        boolean nameIsFiltered = dto.getName() != null && !dto.getName().isEmpty();
        // Only a positive publisher id turns the filter on. While it is on, streams that have no
        // publisher are excluded.
        boolean publisherIsFiltered = dto.getPublisher() != null && dto.getPublisher() > 0;
        boolean statusIsFiltered = dto.getStatus() != null && !dto.getStatus().isEmpty();
        return result.stream()
                .filter(e -> !mediaIsFiltered || e.getMediaId().equals(dto.getMediaId()))
                .filter(e -> !nameIsFiltered || e.getName().equals(dto.getName()))
                .filter(e -> !publisherIsFiltered || (e.getPublisher() != null && Objects.equals(e.getPublisher().getId(), dto.getPublisher())))
                .filter(e -> !statusIsFiltered || dto.getStatus().equals(e.getStatus()))
                // the page is taken from the matching streams
                .skip(offset)
                .limit(limit)
                .map(e -> {
                    StreamDto d = new StreamDto();
                    d.setCreateDate(e.getCreateDate());
                    d.setName(e.getName());
                    d.setId(e.getId());
                    d.setMediaId(e.getMediaId());
                    d.setStatus(e.getStatus());
                    d.setNode(e.getNode().getId());
                    d.setDuration(e.getDuration());
                    // A missing publisher is reported as 0, the same value the publisher filter
                    // treats as "no filter".
                    d.setPublisher(e.getPublisher() == null ? 0 : e.getPublisher().getId());
                    // Null subscribers stay null in the DTO rather than becoming an empty list.
                    d.setSubscribers(e.getSubscribers() == null ? null : e.getSubscribers().stream().map(Stream::getId).collect(Collectors.toList()));
                    return d;
                })
                .collect(Collectors.toList());
    }

    @Async
    public void clearHistoryByNodeIdAndDelete(Long id) {
        log.info("Clear stream history for node " + id);
        // Status rows go first because they are found through the stream table's ids. Once the
        // streams are deleted, this subquery would match nothing.
        int count = jdbcTemplate.update("delete from stream_status where stream_id in (select id from stream where node_id = ?)", id);
        log.info("Delete " + count + " streams status for node " + id);
        count = jdbcTemplate.update("delete from stream where node_id = ?", id);
        log.info("Delete " + count + " streams for node " + id);
        // The node row is removed last, after its stream history.
        nodeRepository.deleteById(id);
        log.info("Node " + id + " deleted");
    }
}
