/*
 * Runs one node connection as a daemon thread. It reads length-prefixed binary packets from a
 * non-blocking socket through a selector and dispatches them by type code to MetricProcessor or
 * StreamResourceProcessor. Stream descriptions update a cache of live streams keyed by media id,
 * which metric processing reads; streams in a final status are evicted after a delay. Other
 * threads set volatile flags that the loop acts on before each packet. setSocketChannel and
 * setTerminateListener must be called before start, since run uses both.
 */
package com.norvanix.oam.logflow;

import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.protocol.resource.StreamResource;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PullService extends Thread {

    /**
     * With the default of 3000 ms, a stream that reaches a final status stays visible for at least
     * that long.
     */
    @Value("${stream_cache_final_status_lifetime_ms:3000}")
    private Long cacheTimeout; // period in ms to keep finished streams in cache

    private static final Logger log = LoggerFactory.getLogger(PullService.class);

    private final BitrateStatistic bitRate = new BitrateStatistic();

    private volatile boolean running = true;

    private String ip;

    private String hostName;

    private Long nodeId;

    /**
     * Both start true, so the first loop pass pushes the metric config and loads alarms for this
     * node.
     */
    private volatile boolean refreshRequire = true;
    private volatile boolean refreshAlarmRequire = true;

    private SocketChannel socketChannel = null;

    private Consumer<PullService> listener = null;

    @Autowired
    private MetricProcessor metricProcessor;

    @Autowired
    private StreamResourceProcessor streamResourceProcessor;

    @Autowired
    private AlarmStateManager alarmStateManager;

    /**
     * Written only by the pull thread, but read by other threads through getActiveStream and
     * getActiveStreamByMediaId.
     */
    private Map<String, StreamItem> streamCache = new ConcurrentHashMap<>(); // mediaId to active stream
    private DelayQueue<DelayedStream> clearCacheQueue = new DelayQueue<>(); // defines removal order

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Becomes available from DelayQueue.poll once its removal time has passed; that time is fixed
     * at creation as now plus delay in ms.
     */
    class DelayedStream implements Delayed {
        StreamItem stream;
        long removeTime;
        DelayedStream(StreamItem stream, long delay) {
            this.stream = stream;
            this.removeTime = System.currentTimeMillis() + delay;
        }
        @Override
        public long getDelay(TimeUnit unit) {
            long diff = removeTime - System.currentTimeMillis();
            return unit.convert(diff, TimeUnit.MILLISECONDS);
        }
        @Override
        public int compareTo(Delayed o) {
            return (int) (this.removeTime - ((DelayedStream)o).removeTime);
        }
    }

    /**
     * Runs after injection: starts the stream resource processor and hands the alarm manager to
     * the metric processor before any packet is read.
     */
    @PostConstruct
    public void init() {
        streamResourceProcessor.start();
        metricProcessor.setAlarmStateManager(alarmStateManager);
    }

    public PullService() {
        setName("BinFlow pull thread");
        setDaemon(true);
    }

    public PullService(SocketChannel socketChannel) {
        this();
        this.socketChannel = socketChannel;
    }

    /**
     * Clears previously selected keys so that select reports fresh readiness, then waits up to 10
     * s. A shutdown request, or a wait with no readable data, throws an IOException that ends run
     * and closes the connection.
     */
    private void checkSocket(Selector selector) throws IOException {
        selector.selectedKeys().clear();
        if (!running || selector.select(10000) == 0) {
            throw new IOException("Terminate pull");
        }
    }

    /**
     * Returns a copy, so later cache changes do not affect the caller's list.
     */
    public List<StreamItem> getActiveStream() {
        return new ArrayList<>(streamCache.values());
    }

    public StreamItem getActiveStreamByMediaId(String media) {
        return streamCache.get(media);
    }

    // delete items with expired cache timeout
    private void clearCache() {
        // Drains only entries whose delay has expired, and also drops their alarm state. It runs
        // only when a stream resource arrives, so expired streams stay visible until then.
        for(DelayedStream item = clearCacheQueue.poll(); item != null; item = clearCacheQueue.poll()) {
            streamCache.remove(item.stream.mediaId);
            alarmStateManager.removeResource(item.stream.mediaId);
        }
    }

    /**
     * Reads the 2-byte big-endian size, which counts itself, then reads the remaining size - 2
     * bytes over the buffer start. After flip, the buffer begins at the 8-byte id. Example: size
     * 30 reads 28 bytes: the id, the timestamp, then 12 bytes starting with the type code.
     */
    private int receiveWholePacket(ByteBuffer buff, Selector selector) throws IOException {
        buff.position(0);
        buff.limit(2);

        while (buff.hasRemaining()) {
            int result = socketChannel.read(buff);
            if (result == -1) {
                throw new IOException("Channel error");
            }
            if (buff.hasRemaining()) {
                checkSocket(selector);
            }
        }
        short size = buff.getShort(0);
        // The lower bound guarantees the 16 bytes of id and timestamp after the prefix. The upper
        // bound keeps the packet within the 1000-byte buffer.
        if (size < 18 || size > 1000) {
            throw new IOException("Invalid packet size");
        }

        buff.position(0); // skip size 16bits
        buff.limit(size - 2);
        while (buff.hasRemaining()) {
            int result = socketChannel.read(buff);
            if (result == -1) {
                throw new IOException("Channel error");
            }
            if (buff.hasRemaining()) {
                checkSocket(selector);
            }
        }
        buff.flip();
        return size;
    }

    @Override
    public void run() {
        log.info("Starting pull service....");
        // closing the selector first lets the socket close for real in finally
        try (Selector selector = Selector.open()) {

            socketChannel.configureBlocking(false);

            socketChannel.register(selector, SelectionKey.OP_READ);

            ByteBuffer buff = ByteBuffer.allocateDirect(1000);

            while (running) {
                if (refreshRequire) {
                    refreshRequire = false;
                    metricProcessor.refreshFilteredConfig(ip, hostName);
                }

                if (refreshAlarmRequire) {
                    refreshAlarmRequire = false;
                    refreshAlarmList();
                }

                // A packet that ends after its timestamp (size 18) has no type code and is
                // skipped. Resource descriptions go to their processors. Anything else is a metric
                // value packet, whose id names its metric description.
                int size = receiveWholePacket(buff, selector);
                bitRate.update(size);
                long id = buff.getLong();
                long timestamp = buff.getLong();
                if (!buff.hasRemaining()) {
                    continue;
                }
                int type = buff.get();

                if (type == MetricType.METRIC_RESOURCE.ordinal()) {
                    metricProcessor.processMetricResource(buff, size);
                    continue;
                }

                if (type == MetricType.STREAM_RESOURCE.ordinal()) {
                    StreamResource streamResource = streamResourceProcessor.processStreamResource(getNodeId(), buff, size, timestamp);
                    if (streamResource != null) {
                        refreshStreamCache(streamResource);
                    }
                    continue;
                }

                metricProcessor.processMetric(getNodeId(), buff, type, id, timestamp, k -> streamCache.get(k));

            }
        } catch (Exception e) {
            log.error("Client error", e);
        } finally {
            // Runs on every exit, including shutdown and read errors: the socket closes, the
            // metric processor closes, the terminate listener is told, and the stream resource
            // processor stops.
            if (socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error("Can not close socket chanel", e);
                }
            }
            metricProcessor.close();
            listener.accept(this);
            streamResourceProcessor.terminate();
        }
    }

    private boolean isFinalStatus(StreamStatus s) {
        return (s == StreamStatus.FAILED)||(s==StreamStatus.UNPUBLISHED)||(s==StreamStatus.STOPPED);
    }

    /**
     * Updates a cached item in place, so existing references such as another item's publisher link
     * see the new values. The publisher is the cached parent, or null if the parent is not cached.
     * The closed flag queues one removal per stream even if a final status repeats. Example:
     * FAILED with cacheTimeout 3000 schedules removal 3000 ms later.
     */
    private void updateStreamItem(StreamResource streamResource) {
        StreamItem streamItem = streamCache.get(streamResource.id);
        boolean exists = true;
        if (streamItem == null) {
            streamItem = new StreamItem();
            exists = false;
        }

        streamItem.name = streamResource.name;
        streamItem.mediaId = streamResource.id;
        streamItem.publisher = streamResource.parent == null ? null : streamCache.get(streamResource.parent);
        streamItem.status = streamResource.status;

        if(!streamItem.closed && isFinalStatus(streamItem.status)) {
            streamItem.closed = true;
            clearCacheQueue.add(new DelayedStream(streamItem, cacheTimeout));
        }

        if(!exists) {
            streamCache.put(streamResource.id, streamItem);
        }
    }

    /**
     * Expired streams are purged first, so a description for an evicted media id creates a fresh
     * item.
     */
    private void refreshStreamCache(StreamResource streamResource) {
        if (streamResource == null) return;
        clearCache();
        updateStreamItem(streamResource);
    }

    public void setTerminateListener(Consumer<PullService> listener) {
        this.listener = listener;
    }

    public void setSocketChannel(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }

    /**
     * Only sets a flag. The pull thread sends the config at the top of its next loop pass, after
     * the current packet wait returns.
     */
    public void doRefresh() {
        refreshRequire = true;
    }

    public void doRefreshAlarm() {
        this.refreshAlarmRequire = true;
    }

    public void doDeleteAlarm(long id) {
        alarmStateManager.removeAlarm(id);
    }

    public void doUpdateAlarm(long id) {
        alarmStateManager.updateAlarm(id);
    }

    private void refreshAlarmList() {
        alarmStateManager.refreshAlarmList(getNodeId());
    }

    public void listenStream(String mediaId) {
        metricProcessor.listenStream(mediaId);
    }

    public void muteStream(String mediaId) {
        metricProcessor.muteStream(mediaId);
    }

    public int getBitRate() {
        return bitRate.rate();
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long id) {
        this.nodeId = id;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isConnected() {
        return true;
    }

    /**
     * The flag is seen only at the loop top or when checkSocket is entered, so a wait already in
     * progress may last up to 10 s first.
     */
    public void shutdown() {
        running = false;
    }
}
