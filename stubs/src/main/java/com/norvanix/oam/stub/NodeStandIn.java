package com.norvanix.oam.stub;

import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.protocol.resource.HeaderResource;
import com.norvanix.oam.protocol.resource.MetricResource;
import com.norvanix.oam.protocol.resource.StreamResource;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a media-server node, which can't be had here. It connects to the OAM server's
 * listening_port, sends the signed header, then the stream and metric packets it is told to
 * send, in the format PullService reads: size (short, the whole packet), id (long),
 * timestamp (long), type (byte), body. It also serves POST /rest-api/api/metric_config,
 * where the server pushes the node's config.
 *
 * Run: java -cp norvanix/target/classes:stubs/target/classes com.norvanix.oam.stub.NodeStandIn [key=value ...]
 * keys: server, listening_port, node_id, hostname, ip, security_key, wcs_rest_port.
 * Input lines: "stream mediaId name STATUS [parentMediaId]" and "metric mediaId TYPE value [TYPE value ...]".
 */
public class NodeStandIn implements Closeable {

    private final Socket socket;
    private final DataOutputStream out;
    private final Map<String, Long> metricResources = new HashMap<>(); // mediaId to MetricResource seq

    public NodeStandIn(String server, int port, String nodeId, String hostname, String ip, String securityKey)
            throws IOException, NoSuchAlgorithmException {
        socket = new Socket(server, port);
        out = new DataOutputStream(socket.getOutputStream());
        HeaderResource header = new HeaderResource();
        header.nodeId = nodeId;
        header.hostname = hostname;
        header.ip = ip;
        header.signature = MessageDigest.getInstance("SHA-256")
                .digest((nodeId + hostname + securityKey).getBytes(StandardCharsets.UTF_8));
        send(0, MetricType.HEADER_RESOURCE.ordinal(), header.serialize());
    }

    public synchronized void send(long id, int type, byte[] body) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(packet);
        data.writeShort(19 + body.length);
        data.writeLong(id);
        data.writeLong(System.currentTimeMillis());
        data.writeByte(type);
        data.write(body);
        out.write(packet.toByteArray());
        out.flush();
    }

    public void stream(String mediaId, String name, StreamStatus status, String parent) throws IOException {
        StreamResource resource = new StreamResource();
        resource.id = mediaId;
        resource.name = name;
        resource.status = status;
        resource.parent = parent;
        send(0, MetricType.STREAM_RESOURCE.ordinal(), resource.serialize());
    }

    /**
     * Sends values of one stream, each in the width of its type; the first time for a stream,
     * the MetricResource that describes it goes first.
     */
    public void metric(String mediaId, Map<MetricType, Long> values) throws IOException {
        Long seq = metricResources.get(mediaId);
        if (seq == null) {
            MetricResource resource = new MetricResource();
            resource.id = mediaId;
            resource.clazz = StreamResource.class.getSimpleName();
            resource.seq = MetricResource.getNextSeq();
            send(0, MetricType.METRIC_RESOURCE.ordinal(), resource.serialize());
            metricResources.put(mediaId, resource.seq);
            seq = resource.seq;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        int first = -1;
        for (Map.Entry<MetricType, Long> value : values.entrySet()) {
            if (first < 0) {
                first = value.getKey().ordinal();
            } else {
                data.writeByte(value.getKey().ordinal());
            }
            long v = value.getValue();
            switch (value.getKey().getType()) {
                case LONG:
                    data.writeLong(v);
                    break;
                case INT:
                    data.writeInt((int) v);
                    break;
                case SHORT:
                    data.writeShort((int) v);
                    break;
                case BYTE:
                    data.writeByte((int) v);
                    break;
                default:
                    throw new IllegalArgumentException(value.getKey() + " is not a value metric");
            }
        }
        send(seq, first, body.toByteArray());
    }

    public void keepAlive() throws IOException {
        send(0, MetricType.KEEP_ALIVE.ordinal(), new byte[0]);
    }

    /**
     * Runs one input line: "stream mediaId name STATUS [parent]" or "metric mediaId TYPE value [TYPE value ...]".
     */
    public void handle(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("stream") && w.length >= 4) {
            stream(w[1], w[2], StreamStatus.valueOf(w[3]), w.length > 4 ? w[4] : null);
        } else if (w[0].equals("metric") && w.length >= 4 && w.length % 2 == 0) {
            Map<MetricType, Long> values = new LinkedHashMap<>();
            for (int i = 2; i < w.length; i += 2) {
                values.put(MetricType.valueOf(w[i]), Long.parseLong(w[i + 1]));
            }
            metric(w[1], values);
        } else if (!w[0].isEmpty()) {
            System.err.println("Unknown line: " + line);
        }
    }

    /**
     * Serves POST /rest-api/api/metric_config on the port, handing each body to the consumer.
     */
    public static HttpServer serveConfig(int port, Consumer<String> configs) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/rest-api/api/metric_config", exchange -> {
            configs.accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        http.start();
        return http;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            settings.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        HttpServer http = serveConfig(Integer.parseInt(settings.getOrDefault("wcs_rest_port", "8081")),
                body -> System.out.println("config " + body));
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        try (NodeStandIn node = new NodeStandIn(settings.getOrDefault("server", "localhost"),
                Integer.parseInt(settings.getOrDefault("listening_port", "7777")),
                settings.getOrDefault("node_id", "node-1"),
                settings.getOrDefault("hostname", "node-1"),
                settings.getOrDefault("ip", "127.0.0.1"),
                settings.getOrDefault("security_key", "SECURITY_KEY_PLACEHOLDER"))) {
            timer.scheduleAtFixedRate(() -> {
                try {
                    node.keepAlive();
                } catch (IOException e) {
                    System.err.println("Keep-alive failed: " + e.getMessage());
                }
            }, 3, 3, TimeUnit.SECONDS);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                node.handle(line);
            }
        } finally {
            timer.shutdownNow();
            http.stop(0);
        }
    }
}
