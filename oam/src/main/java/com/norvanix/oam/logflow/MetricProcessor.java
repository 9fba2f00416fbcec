/*
 * Decodes binary metric packets for one node, updates the live stream snapshot and alarms, and
 * batches decoded values for STOMP subscribers. Metric descriptions arrive through
 * processMetricResource and are stored by sequence number. processMetric resolves each packet id
 * against them and drops packets whose description is unknown. listenStream and muteStream share a
 * reference-counted map of per-media batch containers with processMetric under one lock.
 * refreshFilteredConfig separately pushes the node's metric configuration to it over REST.
 */
package com.norvanix.oam.logflow;

import com.norvanix.oam.protocol.dto.ServerConfigDto;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.protocol.resource.MetricResource;
import com.norvanix.oam.service.MetricHistoryService;
import com.norvanix.oam.service.NodeService;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@Scope("prototype")
public class MetricProcessor {
    private static final Logger log = LoggerFactory.getLogger(MetricProcessor.class);

    /**
     * Batch size and age limit in ms, passed to MetricMonitorContainer.readyToSent. With the
     * defaults, a batch goes out at 10 samples, or after more than 500 ms with at least one
     * sample.
     */
    @Value("${stomp_max_metrics:10}")
    private Long stompMaxMetrics;
    @Value("${stomp_max_timeout:500}")
    private Long stompMaxTimeout;
    @Value("${wcs_rest_port:8081}")
    private Integer wcsRestPort;

    @Autowired
    private SimpMessagingTemplate wsEndpoint;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private RestTemplate rest;

    /**
     * Optional. Every use checks for null, so history saving and closing are skipped when no such
     * bean exists.
     */
    @Autowired(required = false)
    private MetricHistoryService metricHistoryService;

    /**
     * Set by the owning PullService in its init. processMetric calls it for each decoded value, so
     * it must be set before packets arrive.
     */
    private AlarmStateManager alarmStateManager;

    private final Object metricStorageLock = new Object(); // protect metric storage (monitorStream)

    /**
     * Keyed by MetricResource.seq, which processMetric matches against the packet id. It is
     * guarded by synchronizing on the map itself.
     */
    private final HashMap<Long, MetricResource> metricResources = new HashMap<>();

    private final Map<String, MetricMonitorContainer> monitorStream = new HashMap<>();


    private long lastTimestamp = 0;
    private long counter = 0;

    /**
     * buff is positioned just after the first type code, which arrives as type. cache maps a media
     * id to its live StreamItem or to null.
     */
    public void processMetric(long nodeId, ByteBuffer buff, int type, long metricId, long timestamp, Function<String, StreamItem> cache) {
        MetricResource metricResource;
        synchronized(metricResources) {
            metricResource = metricResources.get(metricId);
        }
        if (metricResource == null) {
            return;
        }
        // Keep-alive packets carry no values, so they touch neither the stream snapshot, the
        // alarms nor the subscribers.
        if (type == MetricType.KEEP_ALIVE.ordinal()) {
            log.info("Receive Keep alive for " + metricResource.id);
            return;
        }

        StreamItem stream = cache.apply(metricResource.id);

        long currentTimestamp = System.currentTimeMillis();
        Map<String, Object> m = new HashMap<>();
        // A packet may hold several values. Each pass reads one value whose width comes from the
        // current type code, then reads the next one-byte type code if bytes remain. Example: a
        // LONG value followed by an INT value takes 8 + 1 + 4 bytes after the first type code.
        while(buff.hasRemaining()) {
            MetricType t = MetricType.getMetricTypeById(type);

            // For a code with no MetricType or no value width, no value bytes are read, so the
            // following byte is taken as the next type code.
            if (t != null) {
                if (t.getType() != null) {
                    long lastValue = 0;

                    switch (t.getType()) {
                        case LONG:
                            long l = buff.getLong();
                            m.put(t.name(), l);
                            lastValue = l;
                            break;
                        case INT:
                            int i = buff.getInt();
                            m.put(t.name(), i);
                            lastValue = i;
                            break;
                        case SHORT:
                            short s = buff.getShort();
                            m.put(t.name(), s);
                            lastValue = s;
                            break;
                        case BYTE:
                            byte b = buff.get();
                            m.put(t.name(), b);
                            lastValue = b;
                            break;
                    }

                    // The snapshot arrays are indexed by type code, so codes outside either
                    // array's bounds are not stored.
                    if(stream != null && type >= 0 && type < stream.metricTimestamps.length && type < stream.metrics.length) {
                        stream.metricTimestamps[type] = currentTimestamp;
                        stream.metrics[type] = lastValue;
                    }

                    alarmStateManager.checkAlarm(t.ordinal(), lastValue, metricResource.id);
                }
            }

            // Records when this stream last received data from this metric resource class, and
            // refreshes the stream's overall timestamp.
            if(stream != null) {
                if(!stream.sourceTimestamp.containsKey(metricResource.clazz)) {
                    stream.sourceTimestamp.put(metricResource.clazz, new AtomicLong(currentTimestamp));
                } else {
                    stream.sourceTimestamp.get(metricResource.clazz).set(currentTimestamp);
                }
                stream.timestamp = currentTimestamp;
            }

            if (buff.hasRemaining()) {
                // если в пакете записано больше одной переменной
                type = buff.get();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Receive metrics from nodeId: " + nodeId + " metrics: " + m);
        }

        MetricMonitorContainer metrics;
        synchronized (metricStorageLock) {
            metrics = monitorStream.get(metricResource.id);
        }

        if (metricHistoryService != null) {
            metricHistoryService.saveMetric(nodeId, metricResource.id, metricResource.seq, timestamp, m);
        }

        // A container exists only while some subscriber listens to this media id. The stored
        // timestamp comes from the node, while readiness is judged by local receive time. After
        // sending, the batch is cleared and its timer restarts at currentTimestamp.
        if (metrics != null) {
            m.put("timestamp", timestamp);
            metrics.addHistory(m);
            if (metrics.readyToSent(currentTimestamp, stompMaxMetrics, stompMaxTimeout)) {
                if (log.isDebugEnabled()) {
                    log.debug("Send metrics to ws metric listener: /stream/" + nodeId + "/" + metricResource.id);
                }
                wsEndpoint.convertAndSend("/stream/" + nodeId + "/" + metricResource.id,  metrics.getHistory());
                metrics.clearHistory(currentTimestamp);
            }
        }
        // About every 3 s, the count of metric packets is logged divided by 3 as a per-second rate
        // and then reset.
        long elapsed = System.currentTimeMillis() - lastTimestamp;
        if (elapsed > 3000) {
            lastTimestamp = System.currentTimeMillis();
            log.info("MPS id " + nodeId + ": " + counter / 3);
            counter = 0;
        }
        counter++;

    }

    public void close() {
        if (metricHistoryService != null) {
            metricHistoryService.close();
        }
    }

    /**
     * size is the full packet length from its 2-byte prefix. The 2 size bytes, 8 id bytes, 8
     * timestamp bytes and 1 type byte precede the payload, so the description is size - 19 bytes;
     * size 60 gives 41 bytes. A later description with the same seq replaces the earlier one.
     */
    public void processMetricResource(ByteBuffer buff, int size) {
        byte[] b = new byte[size - 19];
        buff.get(b, 0, b.length);
        MetricResource description = MetricResource.deserialize(b);
        synchronized(metricResources) {
            metricResources.put(description.seq, description);
        }
    }

    /**
     * Each call adds one subscriber. The container is created on the first call, and batching
     * starts with the next metric packet for that media id.
     */
    public void listenStream(String mediaId) {
        synchronized (metricStorageLock) {
            if (!monitorStream.containsKey(mediaId)) {
                if (log.isDebugEnabled()) {
                    log.debug("Add mediaId " + mediaId + " for listening through STOMP");
                }
                monitorStream.put(mediaId, new MetricMonitorContainer());
            }
            monitorStream.get(mediaId).incRefCounter();
        }
    }

    /**
     * Removes one subscriber and drops the container, including any unsent batch, once none
     * remain. Unknown media ids are ignored.
     */
    public void muteStream(String mediaId) {
        synchronized (metricStorageLock) {
            if (monitorStream.containsKey(mediaId)) {
                monitorStream.get(mediaId).decRefCounter();
                if (!monitorStream.get(mediaId).isHaveListener()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Remove mediaId " + mediaId + " for listening through STOMP");
                    }
                    monitorStream.remove(mediaId);
                }
            }
        }
    }

    public void setAlarmStateManager(AlarmStateManager alarmStateManager) {
        this.alarmStateManager = alarmStateManager;
    }

    /**
     * Looks up the node's config by host name and POSTs it as JSON over http to the given ip, on
     * wcsRestPort, at path /rest-api/api/metric_config. The future completes normally in every
     * case: with the response body, with "Error: " plus the exception message on failure, or with
     * "Profile not found" when the lookup returns null.
     */
    @Async
    public CompletableFuture<String> refreshFilteredConfig(String ip, String hostname) {
        List<ServerConfigDto> config = nodeService.getServerConfigByHostName(hostname);
        if (config != null) {
            final HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<List<ServerConfigDto>> entity = new HttpEntity<>(config, headers);
            UriComponentsBuilder builder = UriComponentsBuilder.newInstance().
                    host(ip).
                    port(wcsRestPort).
                    scheme("http").
                    path("/rest-api/api/metric_config");
            try {
                log.debug("Send new config to server " + ip + " - " + config);
                ResponseEntity<String> response = rest.exchange(builder.toUriString(), HttpMethod.POST, entity, new ParameterizedTypeReference<String>() {});
                return CompletableFuture.completedFuture(response.getBody());
            } catch (Exception e) {
                log.error("Error while REST query to", e);
                return CompletableFuture.completedFuture("Error: " + e.getMessage());
            }
        } else {
            log.error("Can not update server config: node not found for ip " + ip);
            return CompletableFuture.completedFuture("Profile not found");
        }
    }
}
