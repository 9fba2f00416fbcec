/*
 * Shared setup for the integration tests: one Spring Boot server on a random HTTP port, with a
 * fixed node port, config port and key. Helpers call the API over HTTP or STOMP. A static block
 * resets both PostgreSQL test databases and starts the config endpoint, which adds each pushed
 * config to a queue. post, list, byName and id build on one another. await and awaitConfig poll
 * for up to 15 s, because the server acts asynchronously.
 */
package com.norvanix.oam;

import com.norvanix.oam.stub.NodeStandIn;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * One server for all tests: Timescale metric store on the test databases, which are emptied
 * once before it starts, and the config endpoint of the node stand-ins.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/wcsoam_test",
        "metric_store=timescale",
        "timescale.url=jdbc:postgresql://127.0.0.1:5432/wcsstat_test",
        "timescale_batch_size=1",
        "listening_port=" + OamTestBase.NODE_PORT,
        "wcs_rest_port=" + OamTestBase.CONFIG_PORT,
        "security_key=" + OamTestBase.KEY,
        "stream_cache_final_status_lifetime_ms=1000"})
public abstract class OamTestBase {

    static final int NODE_PORT = 27777;
    static final int CONFIG_PORT = 28081;
    static final String KEY = "test-key";

    /** Configs the server pushed to the stand-ins, in order */
    static final BlockingQueue<String> configs = new LinkedBlockingQueue<>();

    static {
        // Runs when the class loads, before Spring builds the context, so the server's startup
        // seeding always meets empty databases.
        try (Connection main = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/wcsoam_test", "wcsoam", "wcsoam");
             Connection stat = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/wcsstat_test", "wcsoam", "wcsoam")) {
            // Drops the whole public schema, tables and sequences included; the stat database
            // loses only the conditions table, which is recreated from the classpath script.
            main.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
            stat.createStatement().execute("DROP TABLE IF EXISTS conditions");
            ScriptUtils.executeSqlScript(stat, new ClassPathResource("timescale/conditions.sql"));
            NodeStandIn.serveConfig(CONFIG_PORT, configs::add);
        } catch (Exception e) {
            // Any failure here stops every test, since the class cannot load.
            throw new IllegalStateException("Can not prepare the test databases", e);
        }
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate rest;

    /** POSTs to /api/{path}; the answer's "payload", "reason", and "httpStatus" */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(String path, Object body) {
        // TestRestTemplate does not throw on error statuses, so 404 and 501 answers still arrive
        // with their JSON body.
        var response = rest.postForEntity("/api/" + path, body, Map.class);
        Map<String, Object> answer = response.getBody();
        // Adds the HTTP status to the body map, so tests can check it next to reason.
        answer.put("httpStatus", response.getStatusCodeValue());
        return answer;
    }

    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> list(String path, Object body) {
        Map<String, Object> answer = post(path, body);
        // Any failure reason fails the test, so list is only for calls expected to succeed.
        if (answer.get("reason") != null) {
            throw new AssertionError(path + ": " + answer);
        }
        return (List<Map<String, Object>>) answer.get("payload");
    }

    protected static Map<String, Object> byName(List<Map<String, Object>> items, String name) {
        // First match or null; with duplicate names the first item wins.
        return items.stream().filter(i -> name.equals(i.get("name"))).findFirst().orElse(null);
    }

    /** Id of the item of that name in /api/{path} */
    protected long id(String path, String name) {
        // Throws NullPointerException when no item has that name.
        return ((Number) byName(list(path, Map.of()), name).get("id")).longValue();
    }

    protected NodeStandIn connect(String hostname, String key) throws Exception {
        // The node id sent is the hostname plus "-id", and the reported ip is always 127.0.0.1.
        return new NodeStandIn("localhost", NODE_PORT, hostname + "-id", hostname, "127.0.0.1", key);
    }

    /** Waits until the node is registered and connected; its id */
    protected long nodeId(String hostname) throws InterruptedException {
        Map<String, Object> node = await(() -> list("node/list", Map.of()).stream()
                .filter(n -> hostname.equals(n.get("hostName"))).findFirst().orElse(null));
        long id = ((Number) node.get("id")).longValue();
        await(() -> connected(id));
        return id;
    }

    protected boolean connected(long id) {
        // A node counts as connected while it has an entry in node status.
        return list("node_status/list", Map.of()).stream().anyMatch(s -> ((Number) s.get("id")).longValue() == id);
    }

    /** Waits for a pushed config that matches, sending keep-alives: a node's config is refreshed on its next packet */
    protected static String awaitConfig(NodeStandIn node, Predicate<String> match) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String config = configs.poll(200, TimeUnit.MILLISECONDS);
            if (config != null && match.test(config)) {
                return config;
            }
            // A keep-alive follows each miss, so the node sends a packet and the server refreshes
            // its config.
            node.keepAlive();
        }
        throw new AssertionError("no matching config pushed");
    }

    protected static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T v = value.get();
            // Accepts any non-null value except Boolean.FALSE, so one helper serves both value
            // waits and conditions; e.g. a supplier returning false keeps waiting, and one
            // returning a list returns that list.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time");
    }

    protected StompSession stomp() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // The Jackson converter sends and reads Map payloads as JSON.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        return client.connect("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
    }

    /** Subscribes, adding what arrives to the queue; waits a moment so the broker holds the subscription */
    protected StompSession.Subscription subscribe(StompSession session, String destination, Class<?> type, BlockingQueue<Object> into) throws InterruptedException {
        StompSession.Subscription subscription = session.subscribe(destination, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return type;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                into.add(payload);
            }
        });
        // Without this pause, a message sent right away could be answered before the subscription
        // is registered.
        Thread.sleep(300);
        return subscription;
    }
}
