/*
 * Accepts node change events on a bounded queue and handles them one at a time on this thread,
 * keeping one live PullService per node id in a map. CREATE finds or creates the node record for
 * the connecting host and starts a service on its socket. EDIT, PROFILE_EDIT and RULE_EDIT refresh
 * the affected live services, and alarm events are routed to the services whose node gains or
 * loses the alarm. DELETE marks the node deleted, stops its service and clears its stream history.
 * The map is read and changed only inside methods synchronized on this object, and a service
 * removes itself through a terminate listener when it ends.
 */
package com.norvanix.oam.logflow;

import com.norvanix.oam.dto.node.NodeStatusDto;
import com.norvanix.oam.model.Alarm;
import com.norvanix.oam.model.Node;
import com.norvanix.oam.model.Profile;
import com.norvanix.oam.protocol.resource.HeaderResource;
import com.norvanix.oam.repository.AlarmRepository;
import com.norvanix.oam.repository.NodeRepository;
import com.norvanix.oam.repository.ProfileRepository;
import com.norvanix.oam.service.NodeService;
import com.norvanix.oam.service.StreamService;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class PullServiceManager extends Thread {

	private static final Logger log = LoggerFactory.getLogger(PullServiceManager.class);

	@Autowired
	private ApplicationContext context;

	@Autowired
	private NodeRepository nodeRepository;

	@Autowired
	private ProfileRepository profileRepository;

	@Autowired
	private NodeService nodeService;

	@Autowired
	private AlarmRepository alarmRepository;

	@Autowired
	private StreamService streamService;

	/**
	 * Maps node id to its running service, so there is at most one service per node; it is a plain
	 * HashMap, so every access goes through a synchronized method.
	 */
	private HashMap<Long, PullService> pulls = new HashMap<>();

	/**
	 * Holds up to 100 events; add throws IllegalStateException when the queue is full instead of
	 * waiting, so addEvent fails at the caller in that case.
	 */
	private BlockingQueue<NodeChangeEvent> queue = new ArrayBlockingQueue<>(100);

	/**
	 * Volatile because shutdown is called from another thread while run polls this flag.
	 */
	private volatile boolean running = true;

	public void addEvent(NodeChangeEvent event) {
		queue.add(event);
	}

	/**
	 * Not synchronized itself; only the registration in addToPull takes the monitor.
	 */
	private void startPullService(SocketChannel client, HeaderResource headerResource) {
		// Create node or get current node from DB
		Node node = nodeRepository.findNodeByHostNameAndDeletedIsFalse(headerResource.hostname);
		// A host with no live (non-deleted) node record gets a new one linked to the "default"
		// profile, and it is saved before its id is handed to the service.
		if (node == null) {
			// Create node and get from default profile
			List<Profile> profileList = new ArrayList<>();
			profileList.add(profileRepository.findByName("default"));
			node = new Node();
			node.setHostName(headerResource.hostname);
			node.setIp(headerResource.ip);
			node.setProfiles(profileList);
			node.setDeleted(false);
			nodeRepository.save(node);
		}

		try {
			// The client is passed as a creation argument to the bean; if any step here fails, the
			// socket is closed so the connection is not left open without a reader.
			PullService pullService = context.getBean(PullService.class, client);
			pullService.setSocketChannel(client);
			pullService.setNodeId(node.getId());
			pullService.setHostName(node.getHostName());
			pullService.setIp(node.getIp());
			pullService.start();
			addToPull(pullService);
		} catch (Exception e) {
			if (client != null) {
				try {
					client.close();
				} catch (Exception ce) {
					log.error("Can not close socket", ce);
				}
			}
			log.error("Can not start new pull service", e);
		}
	}

	private synchronized void removeFromPull(PullService service) {
		log.info("Remove service from connection pull: " + service.getHostName() + "(" + service.getIp() + ")");
		// The two-argument remove only drops the entry while it still maps to this service, so an
		// old connection that ends after being replaced cannot evict its replacement.
		pulls.remove(service.getNodeId(), service);
	}

	private synchronized void addToPull(PullService service) {
		log.info("Add service from connection pull: " + service.getHostName() + "(" + service.getIp() + ")");
		// a node that connects again replaces its previous connection
		PullService previous = pulls.put(service.getNodeId(), service);
		if (previous != null) {
			previous.shutdown();
		}
		service.setTerminateListener(pull -> {
			removeFromPull(pull);
		});
	}

	/**
	 * A refresh is sent only when the node has a live service and its record still exists in the
	 * repository.
	 */
	private synchronized void updatePullService(Long id) {
		try {
			PullService service = pulls.get(id);
			if (service != null) {
				nodeRepository.findById(id).ifPresent(e -> service.doRefresh());
			}
		} catch (Exception e) {
			log.error("Can not update node pull setting", e);
		}
	}

	private synchronized void deleteAlarmFromPullService(Long id, Long relatedId) {
		if (relatedId != null) {
			PullService service = pulls.get(relatedId);
			if (service != null) {
				service.doDeleteAlarm(id);
			}
		}
	}

	/**
	 * Example: an alarm now on node 7 with relatedId 5 sends an update to node 7's service and a
	 * delete to node 5's service; if the alarm has no node, or is still on node 5, only node 5's
	 * service gets the update.
	 */
	private synchronized void updateAlarmFromPullService(Long id, Long relatedId) {
		if (relatedId != null) {
			alarmRepository.findById(id).ifPresent(a -> {
					// if alarm is assigned to custom node
					// then send to node notification event to update alarm on node
					PullService service = pulls.get(relatedId);
					if ((a.getNode() != null && !relatedId.equals(a.getNode().getId()))) {
						// this pull service is not affected. Need to check previous service
						PullService newService = pulls.get(a.getNode().getId());
						if (newService != null) {
							// send to affected node pull
							newService.doUpdateAlarm(id);
						}
						if (service != null) {
							// send to previous node to remove
							service.doDeleteAlarm(id);
						}
					} else if (service != null) {
						// send update to affected node notification to custom alarm
						service.doUpdateAlarm(id);
					}
			});
		}
	}

	@Deprecated
	private synchronized void refreshAlarmPullService(Long id, Long relatedId) {
		Alarm a = alarmRepository.getOne(id);
		// With no related node, or an alarm that has no node, every live service refreshes its
		// alarms; otherwise only the related node's service and the alarm's own node's service do.
		if ((a != null && a.getNode() == null) || (relatedId == null)) {
			// affect all nodes
			pulls.values().forEach(e -> e.doRefreshAlarm());

		} else {
			if (relatedId != null) {
				// affect only from relates alarm
				PullService service = pulls.get(relatedId);
				if (service != null) {
					service.doRefreshAlarm();
				}
			}
			// Also refresh from actual alarm node
			if (a != null && a.getNode().getId() != null) {
				PullService service = pulls.get(a.getNode().getId());
				if (service != null) {
					service.doRefreshAlarm();
				}
			}
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				// The timed poll makes the loop check the running flag at least every 100 ms even
				// when no events arrive.
				NodeChangeEvent event = queue.poll(100, TimeUnit.MILLISECONDS);
                // Events taken after shutdown has cleared the flag are dropped.
                if (event != null && running) {
					switch (event.getEvent()) {
						case CREATE:
							startPullService(event.getClient(), event.getHeaderResource());
							break;
						case EDIT:
							updatePullService(event.getId());
							break;
						case DELETE:
							deletePullService(event.getId());
							break;
						case PROFILE_EDIT:
							searchAffectedPullPerProfile(event.getId());
							break;
						case RULE_EDIT:
							searchAffectedPullPerRule(event.getId());
							break;
						case ALARM_EDIT:
							updateAlarmFromPullService(event.getId(), event.getRelatedId());
							break;
						case ALARM_DELETE:
							deleteAlarmFromPullService(event.getId(), event.getRelatedId());
							break;
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop; any other exception is logged and the next event is
				// still handled.
				break;
			} catch (Exception e) {
				log.error("ServiceManager exception", e);
			}
		}
	}

	/**
	 * Not synchronized, so the wait of up to 5 seconds below does not hold the monitor that the
	 * other map methods need.
	 */
	private void deletePullService(Long id) {
		try {
			Node node = nodeRepository.findById(id).orElse(null);
			node.setDeleted(true);
			nodeRepository.save(node);
			PullService service = getPullById(id);
			if (service != null) {
				service.shutdown();
				// The service thread gets up to 5000 ms to end after shutdown before it is stopped
				// forcibly.
				service.join(5000);
				if (service.isAlive()) {
					service.stop();
				}
			}
			// clear all stream info for node
			streamService.clearHistoryByNodeIdAndDelete(id);

		} catch (Exception e) {
			log.error("Can not update node pull setting", e);
		}
	}

	private synchronized void searchAffectedPullPerProfile(Long id) {
		// Only nodes that use the profile and have a live service are refreshed.
		nodeService.findNodePerProfile(id).stream().filter(e -> pulls.containsKey(e.getId())).forEach(e -> pulls.get(e.getId()).doRefresh());
	}

	private synchronized void searchAffectedPullPerRule(Long id) {
		nodeService.findNodePerRule(id).stream().filter(e -> pulls.containsKey(e.getId())).forEach(e -> pulls.get(e.getId()).doRefresh());
	}

	private NodeStatusDto createNodeStatusDto(PullService service) {
		NodeStatusDto dto = new NodeStatusDto();
		dto.setId(service.getNodeId());
		dto.setRate(service.getBitRate());
		return dto;
	}

	/**
	 * Returns a new list with the node id and bit rate of each service live at the time of the
	 * call.
	 */
	public synchronized List<NodeStatusDto> getNodeStatus() {
		return pulls.values().stream().map(this::createNodeStatusDto).collect(Collectors.toList());
	}

	public synchronized PullService getPullById(Long id) {
		return pulls.get(id);
	}

	public synchronized PullService getPullByHostName(String hostName) {
		// If several services share a host name, which one is returned depends on HashMap
		// iteration order.
		return pulls.values().stream().filter(e -> e.getHostName().equals(hostName)).findFirst().orElse(null);
	}

	public synchronized PullService getPullByIp(String ip) {
		return pulls.values().stream().filter(e -> e.getIp().equals(ip)).findFirst().orElse(null);
	}

	/**
	 * Asks each service to stop without waiting for it, then clears the flag so run leaves its
	 * loop after the current poll.
	 */
	public synchronized void shutdown() {
		pulls.values().forEach(PullService::shutdown);
		running = false;
	}
}
